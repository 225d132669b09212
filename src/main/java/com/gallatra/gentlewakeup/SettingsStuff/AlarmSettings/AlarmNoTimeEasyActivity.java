package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.countdowns.R;

import f2.Ringer;

import i2.SettingsState;
import i2.ThemedActivity;

import o2.ThemeUtils;

import logging.Logger2;

/**
 * Screen for the alarm without a fixed time. It owns the Ringer that plays the sound preview and
 * stops it when the user leaves with back.
 */
public class AlarmNoTimeEasyActivity extends ThemedActivity {

    NoTimeEasyFragment prefs;

    @Override
    public void onBackPressed() {
        Logger2.ErrorLog.log("","AlarmNoTimeEasyActivity onBackPressed");
        // Stop the preview first, or the sound keeps playing after the screen closes.
        prefs.ringer.stop();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new NoTimeEasyFragment();
        attachFragment(prefs, savedInstanceState);
        // Both playSunriseSound and onBackPressed use this field, so it has to be set on every
        // creation, including recreation.
        prefs.ringer = new Ringer(this);
    }

    public static class NoTimeEasyFragment extends AlarmPrefsBase {

        public Ringer ringer;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_alarm_no_time_easy);

            // Preview only on a fresh open. After a rotation savedInstanceState is non-null and
            // the sound is not started again.
            if (savedInstanceState == null) {
                // first time opening this.
                if (state.previewSound) {
                    playSunriseSound();
                }
            }

            Preference preference = findPreference("article");
            ThemeUtils.setClickListener(context, preference, NoTimeEasyFragment.this::onArticleClick);

            changePref = findPreference("change");
            ThemeUtils.setClickListener(context, changePref, NoTimeEasyFragment.this::onChangeClick);

            preference = findPreference("settings");
            ThemeUtils.setClickListener(context, preference, NoTimeEasyFragment.this::onSettingsClick );

            preference = findPreference("shortcutSunrise");
            // The shortcut row is dropped when shortcuts are hidden or sunrise is unsupported.
            // Otherwise a click creates the home-screen shortcut.
            if (state.shortcutsHidden || !ThemeUtils.isSunriseSupported(context)) {
                ThemeUtils.removePreference(this, preference);
            } else {
                ThemeUtils.setClickListener(context, preference, NoTimeEasyFragment.this::onSunriseShortcutClick);
            }

            updateSummaries();
        }

        private boolean onArticleClick(Preference preference) {
            ThemeUtils.trackEvent(context, "wakeup");
            ThemeUtils.openUrl(context, "http://articles.example/articles/waking-up-more-refreshed/");
            return true;
        }

        private boolean onChangeClick(Preference preference) {
            startChooser(activity.app, app, state, 1, AlarmChooseActivity.class);
            return true;
        }

        private boolean onSettingsClick(Preference preference) {
            openScreen(AlarmSettingsActivity.class);
            return true;
        }

        private boolean onSunriseShortcutClick(Preference preference) {
            ThemeUtils.createSunriseShortcut(context, "sunriseShortcut",  R.drawable.wakeup_nature, R.string.sunrise, R.string.start_sunrise, "startSunrise");
            return true;
        }

        Preference changePref;
        @Override
        public void updateSummaries() {
            // changePref is assigned in onCreate before the first updateSummaries call, and its
            // icon tracks the current alarm type.
            changePref.setIcon(ThemeUtils.getIconFor(context, state.config.alarmType));
        }

        private void playSunriseSound() {
            if (state.config.soundEnabled) {
                // Plays the first configured ring at volume 0.5, so rings must hold at least one
                // entry whenever sound is enabled.
                ringer.play(context, 0.5f, false, false, false, state.config.rings[0].getName(context), 3, true);
            } else {
                ringer.stop();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only request code 1, the chooser opened by onChangeClick, is handled. Cancelled
            // results change nothing.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 1: {
                        new SettingsState().readIntent(data);
                        refresh();
                        break;
                    }
                }
            }
        }
    }
}
