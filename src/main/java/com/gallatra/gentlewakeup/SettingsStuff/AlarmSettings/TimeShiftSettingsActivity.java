/*
 * Edits a gradual move of the wake-up time. In normal mode the time shifts toward a target time
 * zone by a target date; when settings.timeChangeMode is set, it is a gentle time change and the
 * zone and date rows are removed. Number, time, date and region dialogs write their results into
 * settings.alarm, then updateSwitchState re-syncs the switch and calls applySettings. currentAlarm
 * builds a copy with the shift type forced to the mode's type, so summaries and the schedule
 * preview show values as if the shift were on, even while it is off. Steps and days are two views
 * of one stored step size.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.format.DateUtils;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.gallatra.countdowns.R;

import app.main.AppHelper;

import base.BaseSettingsActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TimeShiftSettingsActivity extends BaseSettingsActivity {

    TimeShiftFragment prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new TimeShiftFragment();
        attachFragment(prefs, savedInstanceState);
        prefs.prefStore = AppHelper.getAppPreferences(this);

        // Read right after attachFragment, so the mode flag must already be available on the
        // fragment's settings at that point.
        if (prefs.settings.timeChangeMode) {
            setTitle(R.string.gentle_time_change);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static class TimeShiftFragment extends BaseSettingsFragment {

        /**
         * Kept as fields because refreshUi and updateSwitchState update them after onCreate.
         */
        Preference targetZonePref, timeShiftDaysPref, stepPref, targetDatePref, wakeupTimesPref, sleepHoursPref, wakeupTimePref;
        SwitchPreference gentleShiftPref, useSleepHoursPref;

        public SharedPreferences prefStore;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_alarm_time_shift);

            wakeupTimePref = findPreference("wakeupTime");

            if (settings.timeChangeMode) {
                wakeupTimePref.setTitle(R.string.final_wake_up_time);
            }
            AppHelper.setPreferenceClickListener(context, wakeupTimePref, TimeShiftSettingsActivity.TimeShiftFragment.this::onWakeupTimeClick);

            gentleShiftPref = (SwitchPreference) findPreference("gentleTimeShift");
            if (settings.timeChangeMode) {
                gentleShiftPref.setTitle(R.string.gentle_time_change);
                // The switch counts as on only when the stored type matches this mode. A
                // TIME_SHIFT alarm opened in time change mode shows the switch off.
                gentleShiftPref.setChecked(settings.alarm.shiftType == AlarmSettings.ShiftType.TIME_CHANGE);
            } else {
                gentleShiftPref.setChecked(settings.alarm.shiftType == AlarmSettings.ShiftType.TIME_SHIFT);
            }
            AppHelper.showSoundPicker(gentleShiftPref, this, context, activity, purchaseHelper, 901, TimeShiftSettingsActivity.TimeShiftFragment.this::onGentleShiftToggled, null);

            targetZonePref = findPreference("targetTimeZone");
            if (settings.timeChangeMode) {
                // Time change mode has no target zone or date, so these rows are dropped from the
                // tree. refreshUi still sets summaries on the detached objects.
                AppHelper.removePreferenceFromTree(this, targetZonePref);
            } else {
                AppHelper.setPreferenceClickListener(context, targetZonePref, TimeShiftSettingsActivity.TimeShiftFragment.this::onTargetRegionClick);
            }

            timeShiftDaysPref = findPreference("timeShiftDays");
            AppHelper.setPreferenceClickListener(context, timeShiftDaysPref, TimeShiftSettingsActivity.TimeShiftFragment.this::onTimeShiftDaysClick);

            useSleepHoursPref = (SwitchPreference) findPreference("useSleepHours");
            useSleepHoursPref.setChecked(settings.alarm.useSleepHours);
            useSleepHoursPref.setOnPreferenceChangeListener(TimeShiftSettingsActivity.TimeShiftFragment.this::onUseSleepHoursToggled);

            sleepHoursPref = findPreference("timeShiftSleepHours");
            AppHelper.setPreferenceClickListener(context, sleepHoursPref, TimeShiftSettingsActivity.TimeShiftFragment.this::onSleepHoursClick);

            stepPref = findPreference("timeShiftStep");
            AppHelper.setPreferenceClickListener(context, stepPref, TimeShiftSettingsActivity.TimeShiftFragment.this::onStepClick);

            targetDatePref = findPreference("targetDate");
            if (settings.timeChangeMode) {
                AppHelper.removePreferenceFromTree(this, targetDatePref);
            } else {
                AppHelper.setPreferenceClickListener(context, targetDatePref, TimeShiftSettingsActivity.TimeShiftFragment.this::onTargetDateClick);
            }

            wakeupTimesPref = findPreference("wakeupTimesList");
            AppHelper.setPreferenceClickListener(context, wakeupTimesPref, TimeShiftSettingsActivity.TimeShiftFragment.this::onWakeupTimesListClick);

            refreshUi();
        }

        // returns an edited copy of the alarm config for the current mode
        AlarmSettings currentAlarm() {
            // A copy, so forcing the shift type for previews leaves settings.alarm as the user set
            // it.
            AlarmSettings alarm = settings.alarm.copy();
            if (settings.timeChangeMode) {
                alarm.shiftType = AlarmSettings.ShiftType.TIME_CHANGE;
                // In time change mode the copy takes the start of the change from settings.alarm,
                // fixed there the first time it is looked at.
                alarm.setFromDefaults(AppHelper.getDefaults(settings.alarm));
            } else {
                // Normal mode always previews as TIME_SHIFT, whatever the stored type is.
                alarm.shiftType = AlarmSettings.ShiftType.TIME_SHIFT;
            }
            return alarm;
        }

        private boolean onWakeupTimesListClick(Preference preference) {
            // Built from the forced copy, so the list of wake-up times can be viewed before the
            // switch is turned on.
            AppHelper.showInfoDialog(AppHelper.buildWakeupSchedule(context, purchaseHelper.appSettings, currentAlarm()), context);
            return true;
        }

        private boolean onGentleShiftToggled(Preference preference, Object newValue) {
            // Works like the sun switches: the mode picks the type to set, and off always means
            // NO.
            if ((Boolean) newValue) {
                if (settings.timeChangeMode) {
                    settings.alarm.shiftType = AlarmSettings.ShiftType.TIME_CHANGE;
                } else {
                    settings.alarm.shiftType = AlarmSettings.ShiftType.TIME_SHIFT;
                }
            } else {
                settings.alarm.shiftType = AlarmSettings.ShiftType.NO;
            }
            updateSwitchState();
            return true;
        }

        @Override
        public void refreshUi() {
            AlarmSettings alarm = currentAlarm();
            // The next real wake-up time comes from the live alarm, not the copy.
            long nextWakeUp = settings.alarm.toDisplayTime(System.currentTimeMillis());

            long target = alarm.getTargetTime();
            // Shows the target time unless it is already behind the next wake-up. For example,
            // with the target on Friday and the next wake-up on Monday, Monday is shown.
            long day = Math.max(target, nextWakeUp);
            String finalDetail = AppHelper.formatDisplayTime(context, purchaseHelper.appSettings, alarm, day, false);
            wakeupTimePref.setSummary(finalDetail);

            String zoneName = settings.alarm.targetTimeZone;
            targetZonePref.setSummary(AppHelper.formatTimeZone(zoneName, zoneName, System.currentTimeMillis()));

            gentleShiftPref.setSummary(describeTarget(alarm));

            // Days and step size come from the copy's getters, so they reflect the forced shift
            // type.
            timeShiftDaysPref.setSummary(String.format(context.getString(R.string.x_days), alarm.getShiftDays()));

            // Sleep hours can be edited only while useSleepHours is on. The value is shown either
            // way.
            sleepHoursPref.setEnabled(settings.alarm.useSleepHours);
            sleepHoursPref.setSummary(String.format(context.getString(R.string.x_hours), settings.alarm.sleepHours));

            stepPref.setSummary(String.format(context.getString(R.string.num_min), alarm.getStepMinutes()));

            Calendar calendar = Calendar.getInstance();
            // Month is the zero-based value stored from the DatePicker, which Calendar also
            // expects. The time is set to midnight.
            calendar.set(settings.alarm.targetYear, settings.alarm.targetMonth, settings.alarm.targetDay, 0, 0, 0);
            // Calendar.set leaves the millisecond field alone, so it is cleared here to get an
            // exact midnight.
            calendar.set(Calendar.MILLISECOND, 0);

            targetDatePref.setSummary(DateUtils.formatDateTime(context, calendar.getTimeInMillis(), 0));
        }

        // input fields

        private void setTimeOfDay(TimePicker view, int hourOfDay, int minute) {
            // Listener of the TimePickerDialog opened by onWakeupTimeClick.
            settings.alarm.wakeUpHour = hourOfDay;
            settings.alarm.wakeUpMinute = minute;
            updateSwitchState();
        }

        private void onTargetDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The DatePicker month (0 to 11) is stored unchanged and read back the same way in
            // refreshUi and onTargetDateClick.
            settings.alarm.targetDay = dayOfMonth;
            settings.alarm.targetMonth = month;
            settings.alarm.targetYear = year;
            updateSwitchState();
        }

        private boolean onUseSleepHoursToggled(Preference preference, Object newValue) {
            // Saved directly; the switch state does not depend on this flag.
            settings.alarm.useSleepHours = (Boolean) newValue;
            applySettings();
            return true;
        }

        private void setSleepHoursValue(float f) {
            // Rounds to whole hours and never goes below 1. For example, 0.4 gives 1 and 7.6 gives
            // 8.
            settings.alarm.sleepHours = Math.round(Math.max(f, 1));
            updateSwitchState();
        }

        private boolean onSleepHoursClick(Preference preference) {
            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(settings.alarm.sleepHours), true, true, this::setSleepHoursValue);
            return true;
        }

        private void setStepMinutes(float newValue) {
            // Minutes per step are rounded and kept at 1 or more. For example, 0 gives 1.
            setShiftMinutes(Math.round(Math.max(newValue, 1)));
            updateSwitchState();
        }

        private void setStepCount(float newValue) {
            // The dialog asks for a count of steps (shown as days), which is turned into minutes
            // per step over the whole shift range.
            long steps = Math.round(Math.max(newValue, 1));
            long range = Math.abs(currentAlarm().getShiftRange());
            long rangeMinutes = TimeUnit.MILLISECONDS.toMinutes(range);
            // Rounded up, at least 1. For example, a 3-hour range is 180 minutes: 4 steps give 45,
            // 7 steps give 180/7 = 25.7, so 26, and a zero range gives 1.
            setShiftMinutes((int)Math.max(1, Math.ceil((float)rangeMinutes / steps)));
            updateSwitchState();
        }

        // the step is stored in a separate field for each mode
        private void setShiftMinutes(int newValue) {
            // Each mode keeps its own step field, so editing one mode never alters the other.
            if (settings.timeChangeMode) {
                settings.alarm.timeChangeStep = newValue;
            } else {
                settings.alarm.timeShiftStep = newValue;
            }
        }

        private void setTargetRegion(String region) {
            settings.alarm.targetTimeZone = region;
            updateSwitchState();
        }

        // input handlers

        private boolean onWakeupTimeClick(Preference preference) {
            // The picker opens on the stored time, in 24-hour form when the app setting asks for
            // it. Not cancelable, so it can only be closed through its own buttons.
            TimePickerDialog dialog = new TimePickerDialog(context, this::setTimeOfDay, settings.alarm.wakeUpHour, settings.alarm.wakeUpMinute, purchaseHelper.appSettings.show24hours);
            dialog.setCancelable(false);
            dialog.show();
            return true;
        }

        private boolean onStepClick(Preference preference) {
            // Opens on the step size of the forced copy and feeds the answer to setStepMinutes.
            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(currentAlarm().getStepMinutes()), false, true, this::setStepMinutes);
            return true;
        }

        private boolean onTimeShiftDaysClick(Preference preference) {
            // Opens on the current day count; the answer goes to setStepCount, which stores it as
            // minutes per step.
            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(currentAlarm().getShiftDays()), false, true, this::setStepCount);
            return true;
        }

        private boolean onTargetDateClick(Preference preference) {
            // Opens on the stored target date, month zero-based.
            new DatePickerDialog(context, this::onTargetDateSet, settings.alarm.targetYear, settings.alarm.targetMonth, settings.alarm.targetDay).show();
            return true;
        }

        private boolean onTargetRegionClick(Preference preference) {
            AppHelper.showRegionPicker(context, context.getString(R.string.select_main_region), this::setTargetRegion);
            return true;
        }

        /**
         * Called after each dialog edit. It re-syncs the switch with the stored type without
         * changing that type, then applies the settings.
         */
        private void updateSwitchState() {
            if (settings.timeChangeMode) {
                gentleShiftPref.setChecked(settings.alarm.shiftType == AlarmSettings.ShiftType.TIME_CHANGE);
            } else {
                gentleShiftPref.setChecked(settings.alarm.shiftType == AlarmSettings.ShiftType.TIME_SHIFT);
            }
            applySettings();
        }

        public String describeTarget(AlarmSettings currentChanges) {
            // Time change mode uses the full alarm description, and normal mode uses the short
            // one. Both are given the forced copy from refreshUi.
            if (settings.timeChangeMode) {
                return AppHelper.describeAlarm(context, purchaseHelper.appSettings, currentChanges);
            } else {
                return AppHelper.describeAlarmShort(context, purchaseHelper.appSettings, currentChanges);
            }
        }
    }
}
