package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.countdowns.R;

import androidx.core.content.pm.ShortcutManagerCompat;

import app.audio.SoundManager;

import app.main.AppHelper;

import base.BaseSettingsActivity;

import logging.Logger2;

/**
 * Screen for the alarm without a fixed time. It owns the SoundManager that plays the sound preview and
 * stops it when the user leaves with back.
 */
public class AlarmNoTimeEasyActivity extends BaseSettingsActivity {

    NoTimeEasyFragment prefs;

    @Override
    public void onBackPressed() {
        Logger2.ErrorLog.log("","AlarmNoTimeEasyActivity onBackPressed");
        // Stop the preview first, or the sound keeps playing after the screen closes.
        prefs.ringer.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A preview still playing when the screen goes (rotated, or left another way) ends here.
        prefs.ringer.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new NoTimeEasyFragment();
        attachFragment(prefs, savedInstanceState);
        // Both playSunriseSound and onBackPressed use this field, so it has to be set on every
        // creation, including recreation.
        prefs.ringer = new SoundManager(this);
    }

    public static class NoTimeEasyFragment extends BaseSettingsFragment {

        public SoundManager ringer;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_alarm_no_time_easy);

            // Preview only on a fresh open. After a rotation savedInstanceState is non-null and
            // the sound is not started again.
            if (savedInstanceState == null) {
                // first time opening this.
                if (settings.isNew) {
                    playSunriseSound();
                }
            }

            Preference preference = findPreference("article");
            AppHelper.setPreferenceClickListener(context, preference, NoTimeEasyFragment.this::onArticleClick);

            changePref = findPreference("change");
            AppHelper.setPreferenceClickListener(context, changePref, NoTimeEasyFragment.this::onChangeClick);

            preference = findPreference("settings");
            AppHelper.setPreferenceClickListener(context, preference, NoTimeEasyFragment.this::onSettingsClick );

            preference = findPreference("shortcutSunrise");
            // The shortcut row is dropped for an alarm kept outside the alarm list, or when the launcher pins no shortcuts.
            // Otherwise a click creates the home-screen shortcut.
            if (settings.readOnly || !ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                AppHelper.removePreferenceFromTree(this, preference);
            } else {
                AppHelper.setPreferenceClickListener(context, preference, NoTimeEasyFragment.this::onSunriseShortcutClick);
            }

            refreshUi();
        }

        private boolean onArticleClick(Preference preference) {
            AppHelper.logArticleOpen(context, "wakeup");
            AppHelper.openUrl(context, "http://articles.example/articles/waking-up-more-refreshed/");
            return true;
        }

        private boolean onChangeClick(Preference preference) {
            launchSettingsActivity(this, purchaseHelper, settings, 1, AlarmChooseActivity.class);
            return true;
        }

        private boolean onSettingsClick(Preference preference) {
            startSubActivity(AlarmSettingsActivity.class);
            return true;
        }

        private boolean onSunriseShortcutClick(Preference preference) {
            AppHelper.createSunriseShortcut(context, "sunriseShortcut",  R.drawable.wakeup_nature, R.string.sunrise, R.string.start_sunrise, "startSunrise");
            return true;
        }

        Preference changePref;
        @Override
        public void refreshUi() {
            // changePref is assigned in onCreate before the first refreshUi call, and its
            // icon tracks the current alarm type.
            changePref.setIcon(AppHelper.getDrawableId(context, settings.alarm.iconFile));
        }

        private void playSunriseSound() {
            if (settings.alarm.soundActive) {
                // Plays the first sound entry at volume 0.5, so soundEntries must hold at least one
                // entry whenever sound is enabled.
                ringer.playSound(context, 0.5f, false, false, false, settings.alarm.soundEntries[0].createSound(context), 3, true);
            } else {
                ringer.stop();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The base class has taken the chosen alarm into settings. Request code 1 (the chooser
            // opened by onChangeClick, and the settings screen) saves it. Cancelled results change nothing.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 1: {
                        applySettings();
                        break;
                    }
                }
            }
        }
    }
}
