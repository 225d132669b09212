/*
 * Edits the display options of the alarm held in the shared settings. Each preference is first set
 * from settings.alarm, and its change handler writes the new value back and calls applySettings.
 * The handlers return true so the preference keeps the new value. refreshUi copies the two texts
 * into their summaries, and it depends on onCreate having assigned the two text preference fields.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.countdowns.R;

import app.main.AppHelper;

import base.BaseSettingsActivity;

public class AlarmDisplaySettingsActivity extends BaseSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseSettingsFragment fragment = new AlarmDisplayPrefsFragment();

        attachFragment(fragment, savedInstanceState);
    }

    public static class AlarmDisplayPrefsFragment extends BaseSettingsFragment {
        /**
         * Kept as fields so refreshUi can reach them; they stay null until onCreate assigns them,
         * so refreshUi must not run earlier.
         */
        EditTextPreference alarmTextPreference;
        EditTextPreference overTimeTextPreference;

        @Override
        public void refreshUi() {
            alarmTextPreference.setSummary(settings.alarm.alarmText);
            overTimeTextPreference.setSummary(settings.alarm.overTimeText);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_alarm_display);

            final SwitchPreference showInfoPreference = (SwitchPreference) findPreference("showInfo");
            showInfoPreference.setChecked(settings.alarm.showInfo);
            showInfoPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A SwitchPreference reports its new state as a Boolean, so this cast matches
                    // what the platform delivers.
                    settings.alarm.showInfo = (Boolean) newValue;
                    applySettings();
                    return true;
                }
            });

            alarmTextPreference = (EditTextPreference) findPreference("alarmText");
            alarmTextPreference.setText(settings.alarm.alarmText);
            alarmTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // An EditTextPreference reports the entered text as a String; an empty entry
                    // is stored as an empty text.
                    settings.alarm.alarmText = (String) newValue;
                    applySettings();
                    return true;
                }
            });
            overTimeTextPreference = (EditTextPreference) findPreference("overTimeText");
            overTimeTextPreference.setText(settings.alarm.overTimeText);
            overTimeTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.overTimeText = (String) newValue;
                    applySettings();
                    return true;
                }
            });

            final SwitchPreference lightOnAfterWakeupPreference = (SwitchPreference) findPreference("lightOnAfterWakeup");
            lightOnAfterWakeupPreference.setChecked(settings.alarm.lightOnAfterWakeup);
            // Unlike the other switches, this one is wired through AppHelper.showSoundPicker with
            // argument 901, a change listener that stores the value, and no click listener.
            AppHelper.showSoundPicker(lightOnAfterWakeupPreference, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.lightOnAfterWakeup = (Boolean) newValue;
                    applySettings();
                    return true;
                }
            }, null);

            final SwitchPreference keyboardLightPreference = (SwitchPreference) findPreference("keyboardLight");
            keyboardLightPreference.setChecked(settings.alarm.keyboardLight);
            keyboardLightPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.keyboardLight = (Boolean) newValue;
                    applySettings();
                    return true;
                }
            });

            // Called last so both text summaries start out showing the stored texts once the
            // fields are assigned.
            refreshUi();
        }
    }
}
