/*
 * Shows the current sleep timer sound as a preference icon and opens a chooser to change it. The
 * chooser runs for result with request code 5. Its result is restored into the fragment's
 * purchaseHelper settings. The sound is then previewed through the activity-owned SoundManager, or
 * any preview is stopped. Back and destroy also stop the preview, and every result ends with a
 * refreshUi call on the same fragment.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;

import app.audio.SoundManager;
import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import com.gallatra.countdowns.R;

public class SleepTimerEasyActivity extends SettingsActivity {

    /**
     * The single fragment created in onCreate. onActivityResult, onBackPressed and onDestroy all
     * reach the fragment's purchaseHelper and SoundManager through this field.
     */
    EasySleepTimerFragment prefFragment;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        prefFragment = new EasySleepTimerFragment();
        attachFragment(prefFragment, icicle);
        // The player is handed to the fragment after attachment. Only the activity's result, back
        // and destroy paths use it.
        prefFragment.fader = new SoundManager(this);
    }

    public static class EasySleepTimerFragment extends BaseBillingFragment {

        Preference iconPref;
        SoundManager fader;

        @Override
        public void refreshUi() {
            // The icon is looked up from the chosen sound's preferenceKey, so it changes whenever
            // a new sound is restored from the chooser.
            iconPref.setIcon(AppHelper.getDrawableId(context,
                    purchaseHelper.appSettings.sleepTimerSound.preferenceKey));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sleep_timer_easy);

            iconPref = findPreference("change");
            iconPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 5 is the only code the activity's onActivityResult applies
                    // itself.
                    startActivityWithHelper(activity, purchaseHelper, 5, SleepTimerChooseActivity.class);
                    return true;
                }
            });

            Preference settingsPref = findPreference("settings");
            settingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 0 is not 5, so this result passes to super.onActivityResult in
                    // the activity.
                    startActivityForClass(0, SleepTimerSettingsActivity.class);
                    return true;
                }
            });

            Preference article = findPreference("article");
            article.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String url = "http://sleep-articles.example/articles/how-to-fall-asleep-faster";
                    AppHelper.logArticleOpen(context, "lull");
                    AppHelper.openUrl(context, url);
                    return true;
                }
            });

            // Runs last, after iconPref is assigned; refreshUi dereferences it.
            refreshUi();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 5 && resultCode == RESULT_OK) {
            // The settings must be restored before finishPurchaseFlow and before the sound flags
            // below are read. Otherwise both would act on the previous choice.
            prefFragment.purchaseHelper.restoreFromIntent(data, this);

            prefFragment.finishPurchaseFlow();
            // preview the chosen sound unless it is switched off
            if (prefFragment.purchaseHelper.appSettings.sleepTimerSound.soundActive &&
                    !prefFragment.purchaseHelper.appSettings.sleepTimerSound.sleepAidActive &&
                    !prefFragment.purchaseHelper.appSettings.sleepTimerSound.meditationActive) {
                // The preview plays at volume 0.5f on the music stream, using a sound object
                // freshly built from the stored choice.
                prefFragment.fader.playSound(this, 0.5f, false, false, false,
                        prefFragment.purchaseHelper.appSettings.sleepTimerSound.sound.createSound(this), AudioManager.STREAM_MUSIC, true);
            } else {
                // Stops any preview still playing when the new choice is silent, a sleep aid or a
                // meditation.
                prefFragment.fader.stop();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // refresh the preference summaries
        prefFragment.refreshUi();
    }

    @Override
    public void onBackPressed() {
        // Stops the preview before super.onBackPressed leaves the screen.
        prefFragment.fader.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A preview still playing when the screen goes (rotated, or left another way) ends here.
        prefFragment.fader.stop();
        super.onDestroy();
    }
}
