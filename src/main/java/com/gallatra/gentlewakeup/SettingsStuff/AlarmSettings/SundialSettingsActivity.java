/*
 * Lets the user tie an alarm to sunrise or sunset at a chosen place, with an offset in minutes and
 * a time zone. The activity attaches the fragment and hands it the app preference store. Each
 * preference handler in the fragment writes into the shared settings.alarm object, then passes the
 * change on through applySettings. refreshUi rebuilds every summary and switch state from
 * settings.alarm, so the screen shows what is stored rather than what was last clicked. A
 * sun-based shift needs a location; if none is stored, turning a switch on opens the location
 * picker instead.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.Tools.ListPreferenceCustomInt;

import app.location.LocationPickerCallback;
import app.location.SavedLocation;
import app.main.AppHelper;

import base.BaseSettingsActivity;

import java.text.SimpleDateFormat;

import org.shredzone.commons.suncalc.SunTimes;

public class SundialSettingsActivity extends BaseSettingsActivity {

    /**
     * Created and attached in onCreate; held so the activity keeps a direct handle on its
     * fragment.
     */
    SundialFragment prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new SundialFragment();
        attachFragment(prefs, savedInstanceState);
        prefs.prefStore = AppHelper.getAppPreferences(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Also acts as the location picker's callback, which is why it is passed as the last argument
     * of showLocationPicker.
     */
    public static class SundialFragment extends BaseSettingsFragment implements LocationPickerCallback {

        SwitchPreference sunrisePref, sunsetPref, timeZoneDefaultPref;
        Preference targetLocationPref, targetTimeZonePref;
        /**
         * A SunTimes.Parameters builder from the suncalc library, passed to the location picker
         * with each call.
         */
        public SunTimes.Parameters sunCalc = SunTimes.compute();
        ListPreferenceCustomInt displaceMinutesPref;
        public SharedPreferences prefStore;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_alarm_sundial);

            // An alarm with no sundial location of its own falls back to the location saved in the
            // app preferences under "Location". It stays null if none is saved there either.
            if (settings.alarm.sundialLocation == null) {
                if (SavedLocation.load(AppHelper.getAppPreferences(context), "Location") != null) {
                    settings.alarm.sundialLocation = SavedLocation.load(AppHelper.getAppPreferences(context), "Location");
                }
            }

            sunrisePref = (SwitchPreference) findPreference("sundialSunrise");
            // Both sun switches use request code 901 with the sound picker. Their change listeners
            // decide the shift type.
            AppHelper.showSoundPicker(sunrisePref, this, context, activity, purchaseHelper, 901, SundialSettingsActivity.SundialFragment.this::onSunriseToggled, null);

            sunsetPref = (SwitchPreference) findPreference("sundialSunset");
            AppHelper.showSoundPicker(sunsetPref, this, context, activity, purchaseHelper, 901, SundialSettingsActivity.SundialFragment.this::onSunsetToggled, null);

            displaceMinutesPref = (ListPreferenceCustomInt) findPreference("sundialDisplaceMinutes");
            // The list works with string values, so the stored integer is converted to its string
            // form. allowCustomValue lets the user enter minutes that are not among the list
            // entries.
            displaceMinutesPref.setValue(String.valueOf(settings.alarm.sundialDisplaceMinutes));
            displaceMinutesPref.allowCustomValue = true;
            displaceMinutesPref.setOnPreferenceChangeListener(this::onDisplaceChanged);

            targetTimeZonePref = findPreference("targetTimeZone");
            AppHelper.setPreferenceClickListener(context, targetTimeZonePref, this::onTimeZoneClick);

            timeZoneDefaultPref = (SwitchPreference) findPreference("targetTimeZoneDefault");
            timeZoneDefaultPref.setChecked(settings.alarm.useDefaultTimeZone);
            timeZoneDefaultPref.setOnPreferenceChangeListener(this::onDefaultZoneToggled);

            targetLocationPref = findPreference("targetLocation");
            AppHelper.setPreferenceClickListener(context, targetLocationPref, this::onLocationClick);

            refreshUi();
        }

        private boolean onDisplaceChanged(Preference preference, Object newValue) {
            // The list delivers the value as a String. Integer.valueOf throws
            // NumberFormatException on text that is not a number.
            settings.alarm.sundialDisplaceMinutes = Integer.valueOf((String)newValue);
            refreshState();
            return true;
        }

        private boolean onSunriseToggled(Preference preference, Object newValue) {
            // The alarm has only one shiftType field, so sunrise and sunset exclude each other.
            // Turning either switch off sets NO, even if the other type was the active one.
            if ((Boolean) newValue) {
                if (settings.alarm.sundialLocation != null) {
                    settings.alarm.shiftType = AlarmSettings.ShiftType.SUNRISE;
                } else {
                    // With no location, shiftType is left as it was and only the picker opens.
                    // Returning true still accepts the switch change.
                    AppHelper.showLocationPicker(context, activity, this, activity, sunCalc, settings.alarm.sundialLocation, this);
                }
            } else {
                settings.alarm.shiftType = AlarmSettings.ShiftType.NO;
            }
            refreshState();
            return true;
        }

        private boolean onSunsetToggled(Preference preference, Object newValue) {
            if ((Boolean) newValue) {
                if (settings.alarm.sundialLocation != null) {
                    settings.alarm.shiftType = AlarmSettings.ShiftType.SUNSET;
                } else {
                    AppHelper.showLocationPicker(context, activity, this, activity, sunCalc, settings.alarm.sundialLocation, this);
                }
            } else {
                settings.alarm.shiftType = AlarmSettings.ShiftType.NO;
            }
            refreshState();
            return true;
        }

        /**
         * Stores only the location; the shift type is not changed here.
         */
        private void applyLocation(boolean takeTimeZone, SavedLocation location) {
            settings.alarm.sundialLocation = location;
            refreshState();
        }

        @Override
        public void onLocationPicked(SavedLocation location, boolean takeTimeZone, boolean isFromMap) {
            // The location is stored only after the user confirms it in the dialog that
            // confirmLocation shows.
            AppHelper.confirmLocation(context, location, () -> applyLocation(takeTimeZone, location));
        }

        private void onRegionChosen(String region) {
            settings.alarm.sundialTimeZone = region;
            refreshState();
        }

        private boolean onTimeZoneClick(Preference preference) {
            AppHelper.showRegionPicker(context, context.getString(R.string.select_main_region), this::onRegionChosen);
            return true;
        }

        private boolean onDefaultZoneToggled(Preference preference, Object newValue) {
            // Saved directly; the other handlers save through refreshState.
            settings.alarm.useDefaultTimeZone = (Boolean) newValue;
            applySettings();
            return true;
        }

        private boolean onLocationClick(Preference preference) {
            AppHelper.showLocationPicker(context, activity, this, activity, sunCalc, settings.alarm.sundialLocation, this);
            return true;
        }

        private void refreshState() {
            applySettings();
        }

        @Override
        public void refreshUi() {
            int minutes = settings.alarm.sundialDisplaceMinutes;
            // An offset of 0 shows the "no" string. Any other value shows the list entry whose
            // value matches, so 15 shows the entry stored under "15".
            if (minutes != 0) {
                displaceMinutesPref.setSummary(AppHelper.lookupEntryByValue(String.valueOf(minutes), displaceMinutesPref.getEntries(), displaceMinutesPref.getEntryValues()));
            } else {
                displaceMinutesPref.setSummary(context.getString(R.string.no));
            }

            // The zone row is greyed out while the default zone is in use. Its summary still names
            // whatever zone getTimeZone returns.
            targetTimeZonePref.setEnabled(!settings.alarm.useDefaultTimeZone);
            String zoneName = settings.alarm.getTimeZone().getID();
            targetTimeZonePref.setSummary(AppHelper.formatTimeZone(zoneName, zoneName, System.currentTimeMillis()));

            sunrisePref.setSummary(describeSunTime(AlarmSettings.ShiftType.SUNRISE));
            sunsetPref.setSummary(describeSunTime(AlarmSettings.ShiftType.SUNSET));

            // Both checked states come from the single shiftType, so at most one switch ends up
            // on.
            sunsetPref.setChecked(settings.alarm.shiftType == AlarmSettings.ShiftType.SUNSET);
            sunrisePref.setChecked(settings.alarm.shiftType == AlarmSettings.ShiftType.SUNRISE);

            // With no location, the summary is empty.
            String locationName = "";
            SavedLocation location = settings.alarm.sundialLocation;
            if (location != null) {
                locationName = location.displayName;
            }
            targetLocationPref.setSummary(locationName);
        }

        /**
         * Works on a copy, so setting shiftType here never alters the live alarm. It gives the
         * next sun-based time counted from now, converted to local time and formatted with the
         * app's time format. A second line holds the detail text for the same copy.
         */
        public String describeSunTime(AlarmSettings.ShiftType shiftType) {
            AlarmSettings config = settings.alarm.copy();
            config.shiftType = shiftType;
            long now = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat(purchaseHelper.appSettings.getTimeFormat());
            long sunTime = config.toLocalTime(config.toDisplayTime(now));
            return sdf.format(sunTime) + "\n" + AppHelper.describeSunDetail(context, config);
        }
    }
}
