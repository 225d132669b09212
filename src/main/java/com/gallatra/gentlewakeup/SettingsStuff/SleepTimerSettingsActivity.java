/*
 * Edits the sleep timer part of purchaseHelper.appSettings: duration, what happens when finished,
 * fall text and info switch. It also opens the sub-screens for light, sound, quick and meditation.
 * Each change listener writes the new value into the settings and then calls finishPurchaseFlow.
 * Every sub-screen starts through AppHelper.startFallSettings with request code 0. A returned
 * result replaces sleepTimerSound as a whole. Pro builds remove the when-finished, quick and
 * meditation entries. refreshUi reads the stored fields back into summaries, and onCreate calls it
 * only after every field is assigned.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsLightActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsMeditationActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsQuickActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsSoundActivity;

import sleep.FallSettingsData;

public class SleepTimerSettingsActivity extends SettingsActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        attachFragment(new SleepTimerSettingsFragment(), icicle);
    }

    public static class SleepTimerSettingsFragment extends BaseBillingFragment {

        /**
         * These preferences are kept as fields so refreshUi can rewrite their summaries. All are
         * assigned in onCreate before its closing refreshUi call.
         */
        ListPreference durationPref;
        ListPreference finishedPref;
        Preference lightPref;
        Preference soundPref;
        Preference quickPref;
        Preference meditationPref;
        EditTextPreference fallTextPref;

        @Override
        public void refreshUi() {
            // The summary is whatever entry title AppHelper finds in the list for the stored
            // minute count, so it follows the settings rather than the list's own selection.
            durationPref.setSummary(AppHelper.findIntEntryTitle(
                    purchaseHelper.appSettings.sleepTimerSound.durationMinutes, durationPref));

            finishedPref.setSummary(AppHelper.findStringEntryTitle(
                    purchaseHelper.appSettings.sleepTimerWhenFinished, finishedPref));

            // The sound summary uses startMinutes with soundActive. The light summary below uses
            // lightStartMinutes with lightActive.
            AppHelper.updateOptionSummary(context, soundPref, purchaseHelper.appSettings.sleepTimerSound.soundActive,
                    purchaseHelper.appSettings.sleepTimerSound.startMinutes);

            AppHelper.updateOptionSummary(context, lightPref, purchaseHelper.appSettings.sleepTimerSound.lightActive,
                    purchaseHelper.appSettings.sleepTimerSound.lightStartMinutes);

            AppHelper.updateQuickSummary(context, quickPref, purchaseHelper.appSettings.sleepTimerSound);

            // The fall text is shown as stored, with no formatting.
            fallTextPref.setSummary(purchaseHelper.appSettings.sleepTimerSound.fallText);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every sub-screen is launched with request code 0, so an OK result from any of them
            // lands here. A canceled result leaves the settings unchanged.
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                FallSettingsData reader = new FallSettingsData();
                reader.readFromIntent(data);
                // The returned object replaces sleepTimerSound wholesale instead of being merged
                // field by field. Anything the sub-screen did not write back is lost.
                purchaseHelper.appSettings.sleepTimerSound = reader.fallSettings;
                finishPurchaseFlow();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sleep_timer);

            finishedPref = (ListPreference)findPreference("sleepTimerWhenFinished");
            // On non-pro builds, the list is seeded from settings so it opens on the stored
            // choice.
            if (AppHelper.isProBuild()) {
                getPreferenceScreen().removePreference(finishedPref);
            }
            else {
                finishedPref.setValue(String.valueOf(purchaseHelper.appSettings.sleepTimerWhenFinished));
            }

            finishedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list value is stored as its raw String entry value.
                    purchaseHelper.appSettings.sleepTimerWhenFinished = (String)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });

            durationPref = (ListPreference)findPreference("sleepTimerDuration");
            // ListPreference values are strings. The minutes are written as text here and parsed
            // back by Integer.valueOf in the listener, e.g. "45" becomes 45.
            durationPref.setValue(String.valueOf(purchaseHelper.appSettings.sleepTimerSound.durationMinutes));
            // The duration list goes through AppHelper.showSoundPicker with request code 901, this
            // change listener, and a null click listener.
            AppHelper.showSoundPicker(durationPref, this, context, activity, purchaseHelper, 901,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            purchaseHelper.appSettings.sleepTimerSound.durationMinutes = Integer.valueOf((String) newValue);
                            finishPurchaseFlow();
                            return true;
                        }
                    }, null);


            lightPref = findPreference("sleepTimerLightSettings");
            lightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The current sleepTimerSound is passed out, and the sub-screen's copy comes
                    // back through onActivityResult under code 0.
                    AppHelper.startFallSettings(SleepTimerSettingsFragment.this, purchaseHelper,
                            purchaseHelper.appSettings.sleepTimerSound, 0,
                            FallSettingsLightActivity.class);
                    return true;
                }
            });

            soundPref = findPreference("sleepTimerSoundSettings");
            soundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.startFallSettings(SleepTimerSettingsFragment.this, purchaseHelper,
                            purchaseHelper.appSettings.sleepTimerSound, 0,
                            FallSettingsSoundActivity.class);
                    return true;
                }
            });

            quickPref = findPreference("sleepTimerQuickSettings");
            // In pro builds the entry is removed and gets no click listener.
            if (AppHelper.isProBuild()) {
                getPreferenceScreen().removePreference(quickPref);
            }
            else {
                quickPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppHelper.startFallSettings(SleepTimerSettingsFragment.this, purchaseHelper,
                                purchaseHelper.appSettings.sleepTimerSound, 0,
                                FallSettingsQuickActivity.class);
                        return true;
                    }
                });
            }

            meditationPref = findPreference("sleepTimerMeditationSettings");
            if (AppHelper.isProBuild()) {
                getPreferenceScreen().removePreference(meditationPref);
            }
            else {
                meditationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppHelper.startFallSettings(SleepTimerSettingsFragment.this, purchaseHelper,
                                purchaseHelper.appSettings.sleepTimerSound, 0,
                                FallSettingsMeditationActivity.class);
                        return true;
                    }
                });
            }

            fallTextPref = (EditTextPreference)findPreference("fallText");
            // The edit box is seeded with the stored text so the dialog opens on the current
            // value.
            fallTextPref.setText(purchaseHelper.appSettings.sleepTimerSound.fallText);
            fallTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.sleepTimerSound.fallText = (String)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });


            SwitchPreference fallShowInfoPref = (SwitchPreference) findPreference("fallShowInfo");
            // The switch reports its new state as a Boolean, which is stored straight into
            // showFallInfo.
            fallShowInfoPref.setChecked(purchaseHelper.appSettings.sleepTimerSound.showFallInfo);
            fallShowInfoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.sleepTimerSound.showFallInfo = (Boolean)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });


            Preference article = findPreference("article");
            article.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String url = "http://sleep-articles.example/articles/how-to-fall-asleep-faster";
                    // The open is logged through AppHelper before the URL is handed to openUrl.
                    AppHelper.logArticleOpen(context, "lull");
                    AppHelper.openUrl(context, url);
                    return true;
                }
            });

            // Called last, once every preference field it touches has been looked up.
            refreshUi();
        }


    }
}
