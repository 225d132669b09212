package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.Tools.ListPreferenceCustomInt;

import i2.ThemedActivity;

import java.text.SimpleDateFormat;

import o2.ThemeUtils;

import a3.GeoLocation;
import a3.LocationPickerCallback;
import y2.SunCalc;

public class SundialSettingsActivity extends ThemedActivity {

    SundialFragment prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new SundialFragment();
        attachFragment(prefs, savedInstanceState);
        prefs.prefStore = ThemeUtils.getSharedPrefs(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Settings for alarms shifted to sunrise or sunset at a chosen location, with an offset in
     * minutes and a time zone.
     */
    public static class SundialFragment extends AlarmPrefsBase implements LocationPickerCallback {

        SwitchPreference sunrisePref, sunsetPref, timeZoneDefaultPref;
        Preference targetLocationPref, targetTimeZonePref;
        public SunCalc sunCalc = new SunCalc();
        ListPreferenceCustomInt displaceMinutesPref;
        public SharedPreferences prefStore;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_alarm_sundial);

            // With no location of its own, the alarm takes the app's saved location. Then the
            // sunrise and sunset switches can be turned on without opening the picker.
            if (state.config.sundialLocation == null) {
                if (app.config.savedLocation.get() != null) {
                    state.config.sundialLocation = app.config.savedLocation.get();
                }
            }

            sunrisePref = (SwitchPreference) findPreference("sundialSunrise");
            ThemeUtils.bindChangeListener(sunrisePref, context, activity, app, 901, SundialSettingsActivity.SundialFragment.this::onSunriseToggled, null);

            sunsetPref = (SwitchPreference) findPreference("sundialSunset");
            ThemeUtils.bindChangeListener(sunsetPref, context, activity, app, 901, SundialSettingsActivity.SundialFragment.this::onSunsetToggled, null);

            displaceMinutesPref = (ListPreferenceCustomInt) findPreference("sundialDisplaceMinutes");
            // The list preference works on strings, while the config keeps the offset as an int
            // number of minutes.
            displaceMinutesPref.setValue(String.valueOf(state.config.sundialDisplaceMinutes));
            displaceMinutesPref.allowCustomValue = true;
            ThemeUtils.bindChangeListener2(context, displaceMinutesPref, this::onDisplaceChanged);

            targetTimeZonePref = findPreference("targetTimeZone");
            ThemeUtils.setClickListener(context, targetTimeZonePref, this::onTimeZoneClick);

            timeZoneDefaultPref = (SwitchPreference) findPreference("targetTimeZoneDefault");
            timeZoneDefaultPref.setChecked(state.config.useDefaultTimeZone);
            ThemeUtils.bindChangeListener2(context, timeZoneDefaultPref, this::onDefaultZoneToggled);

            targetLocationPref = findPreference("targetLocation");
            ThemeUtils.setClickListener(context, targetLocationPref, this::onLocationClick);

            updateSummaries();
        }

        private boolean onDisplaceChanged(Preference preference, Object newValue) {
            // Custom values are allowed, so any text reaches this line, and Integer.valueOf throws
            // NumberFormatException on non-numeric input.
            state.config.sundialDisplaceMinutes = Integer.valueOf((String)newValue);
            refreshState();
            return true;
        }

        private boolean onSunriseToggled(Preference preference, Object newValue) {
            // Sunrise and sunset share the single shiftType field. Turning one on replaces the
            // other, and turning either off sets NO.
            if ((Boolean) newValue) {
                if (state.config.sundialLocation != null) {
                    state.config.shiftType = AlarmConfig.ShiftType.SUNRISE;
                } else {
                    // Without a location, shiftType is left as it was and the picker opens
                    // instead. The switch state is then set by refreshState.
                    ThemeUtils.showLocationPicker(context, activity, this, activity, sunCalc, state.config.sundialLocation, this);
                }
            } else {
                state.config.shiftType = AlarmConfig.ShiftType.NO;
            }
            refreshState();
            return true;
        }

        private boolean onSunsetToggled(Preference preference, Object newValue) {
            if ((Boolean) newValue) {
                if (state.config.sundialLocation != null) {
                    state.config.shiftType = AlarmConfig.ShiftType.SUNSET;
                } else {
                    ThemeUtils.showLocationPicker(context, activity, this, activity, sunCalc, state.config.sundialLocation, this);
                }
            } else {
                state.config.shiftType = AlarmConfig.ShiftType.NO;
            }
            refreshState();
            return true;
        }

        private void applyLocation(boolean takeTimeZone, GeoLocation location) {
            // The location is stored only when takeTimeZone is true, but refreshState runs in both
            // cases.
            if (takeTimeZone) {
                state.config.sundialLocation = location;
            }
            refreshState();
        }

        @Override
        public void onLocationPicked(GeoLocation location, boolean takeTimeZone, boolean isFromMap) {
            // The picked location is applied only after the user confirms it.
            confirmLocation(context, location, () -> applyLocation(takeTimeZone, location));
        }

        private void onRegionChosen(String region) {
            state.config.sundialTimeZone = region;
            refreshState();
        }

        private boolean onTimeZoneClick(Preference preference) {
            ThemeUtils.showRegionPicker(context, context.getString(R.string.select_main_region), this::onRegionChosen);
            return true;
        }

        private boolean onDefaultZoneToggled(Preference preference, Object newValue) {
            // Saved directly, unlike the other handlers, which go through refreshState.
            state.config.useDefaultTimeZone = (Boolean) newValue;
            saveChanges();
            return true;
        }

        private boolean onLocationClick(Preference preference) {
            ThemeUtils.showLocationPicker(context, activity, this, activity, sunCalc, state.config.sundialLocation, this);
            return true;
        }

        private void refreshState() {
            applyChecked(state.config.usesSundial());
        }

        @Override
        public void updateSummaries() {
            int minutes = state.config.sundialDisplaceMinutes;
            // An offset of 0 shows the "no" text rather than a list entry.
            if (minutes != 0) {
                displaceMinutesPref.setSummary(ThemeUtils.formatSummary(String.valueOf(minutes), displaceMinutesPref.getEntries(), displaceMinutesPref.getEntryValues()));
            } else {
                displaceMinutesPref.setSummary(context.getString(R.string.no));
            }

            // The zone row can be edited only while the default time zone is off.
            targetTimeZonePref.setEnabled(!state.config.useDefaultTimeZone);
            String zoneName = state.config.getTimeZone().getID();
            targetTimeZonePref.setSummary(ThemeUtils.formatDate(zoneName, zoneName, System.currentTimeMillis()));

            sunrisePref.setSummary(describeSunTime(AlarmConfig.ShiftType.SUNRISE));
            sunsetPref.setSummary(describeSunTime(AlarmConfig.ShiftType.SUNSET));

            // Both checked states come from the one shiftType, so at most one of the two switches
            // is on.
            sunsetPref.setChecked(state.config.shiftType == AlarmConfig.ShiftType.SUNSET);
            sunrisePref.setChecked(state.config.shiftType == AlarmConfig.ShiftType.SUNRISE);

            String locationName = "";
            GeoLocation location = state.config.sundialLocation;
            if (location != null) {
                locationName = location.displayName;
            }
            targetLocationPref.setSummary(locationName);
        }

        public String describeSunTime(AlarmConfig.ShiftType shiftType) {
            // Works on a copy, so previewing a shift type leaves the edited config unchanged.
            AlarmConfig config = state.config.copy();
            config.shiftType = shiftType;
            long now = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat(app.config.dateFormat());
            long sunTime = config.toLocalTime(config.toDisplayTime(now));
            return sdf.format(sunTime) + "\n" + ThemeUtils.describeDetail(context, config);
        }
    }
}
