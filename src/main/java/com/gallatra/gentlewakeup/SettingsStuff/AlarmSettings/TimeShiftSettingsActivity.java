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

import i2.ThemedActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import o2.ThemeUtils;

/**
 * Screen for a gradual time shift. In timeChangeMode it edits the gentle time change instead,
 * using the same layout with the target zone and target date rows removed.
 */
public class TimeShiftSettingsActivity extends ThemedActivity {

    TimeShiftFragment prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new TimeShiftFragment();
        attachFragment(prefs, savedInstanceState);
        prefs.prefStore = ThemeUtils.getSharedPrefs(this);

        // Swaps the title for time change mode; the fragment retitles its own rows the same way.
        if (prefs.state.timeChangeMode) {
            setTitle(R.string.gentle_time_change);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static class TimeShiftFragment extends AlarmPrefsBase {

        Preference targetZonePref, timeShiftDaysPref, stepPref, targetDatePref, wakeupTimesPref, sleepHoursPref, wakeupTimePref;
        SwitchPreference gentleShiftPref, useSleepHoursPref;

        public SharedPreferences prefStore;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_alarm_time_shift);

            wakeupTimePref = findPreference("wakeupTime");

            if (state.timeChangeMode) {
                wakeupTimePref.setTitle(R.string.final_wake_up_time);
            }
            ThemeUtils.setClickListener(context, wakeupTimePref, TimeShiftSettingsActivity.TimeShiftFragment.this::onWakeupTimeClick);

            gentleShiftPref = (SwitchPreference) findPreference("gentleTimeShift");
            if (state.timeChangeMode) {
                gentleShiftPref.setTitle(R.string.gentle_time_change);
                gentleShiftPref.setChecked(state.config.shiftType == AlarmConfig.ShiftType.TIME_CHANGE);
            } else {
                gentleShiftPref.setChecked(state.config.shiftType == AlarmConfig.ShiftType.TIME_SHIFT);
            }
            ThemeUtils.bindChangeListener(gentleShiftPref, context, activity, app, 901, TimeShiftSettingsActivity.TimeShiftFragment.this::onGentleShiftToggled, null);

            targetZonePref = findPreference("targetTimeZone");
            if (state.timeChangeMode) {
                ThemeUtils.removePreference(this, targetZonePref);
            } else {
                ThemeUtils.setClickListener(context, targetZonePref, TimeShiftSettingsActivity.TimeShiftFragment.this::onTargetRegionClick);
            }

            timeShiftDaysPref = findPreference("timeShiftDays");
            ThemeUtils.setClickListener(context, timeShiftDaysPref, TimeShiftSettingsActivity.TimeShiftFragment.this::onTimeShiftDaysClick);

            useSleepHoursPref = (SwitchPreference) findPreference("useSleepHours");
            useSleepHoursPref.setChecked(state.config.useSleepHours);
            ThemeUtils.bindChangeListener2(context, useSleepHoursPref, TimeShiftSettingsActivity.TimeShiftFragment.this::onUseSleepHoursToggled);

            sleepHoursPref = findPreference("timeShiftSleepHours");
            ThemeUtils.setClickListener(context, sleepHoursPref, TimeShiftSettingsActivity.TimeShiftFragment.this::onSleepHoursClick);

            stepPref = findPreference("timeShiftStep");
            ThemeUtils.setClickListener(context, stepPref, TimeShiftSettingsActivity.TimeShiftFragment.this::onStepClick);

            targetDatePref = findPreference("targetDate");
            if (state.timeChangeMode) {
                ThemeUtils.removePreference(this, targetDatePref);
            } else {
                ThemeUtils.setClickListener(context, targetDatePref, TimeShiftSettingsActivity.TimeShiftFragment.this::onTargetDateClick);
            }

            wakeupTimesPref = findPreference("wakeupTimesList");
            ThemeUtils.setClickListener(context, wakeupTimesPref, TimeShiftSettingsActivity.TimeShiftFragment.this::onWakeupTimesListClick);

            updateSummaries();
        }

        // returns an edited copy of the alarm config for the current mode
        AlarmConfig currentAlarm() {
            AlarmConfig alarm = state.config.copy();
            if (state.timeChangeMode) {
                alarm.shiftType = AlarmConfig.ShiftType.TIME_CHANGE;
                // In time change mode the copy is first saved under the key "no", then filled from
                // the defaults derived from state.config.
                ThemeUtils.saveAlarm("no", alarm);
                alarm.setFromDefaults(ThemeUtils.getDefaults(state.config));
            } else {
                alarm.shiftType = AlarmConfig.ShiftType.TIME_SHIFT;
            }
            return alarm;
        }

        private boolean onWakeupTimesListClick(Preference preference) {
            ThemeUtils.showScheduleDialog(ThemeUtils.buildWakeupSchedule(context, app.config, currentAlarm()), context);
            return true;
        }

        private boolean onGentleShiftToggled(Preference preference, Object newValue) {
            // On sets the shift type of the current mode. Off sets NO, which also replaces any
            // sunrise or sunset shift, since they share this field.
            if ((Boolean) newValue) {
                if (state.timeChangeMode) {
                    state.config.shiftType = AlarmConfig.ShiftType.TIME_CHANGE;
                } else {
                    state.config.shiftType = AlarmConfig.ShiftType.TIME_SHIFT;
                }
            } else {
                state.config.shiftType = AlarmConfig.ShiftType.NO;
            }
            updateSwitchState();
            return true;
        }

        @Override
        public void updateSummaries() {
            AlarmConfig alarm = currentAlarm();
            // The final wake-up summary uses whichever is later, the target time or now. A target
            // already past is therefore shown as of today.
            long matureUntil = state.config.toDisplayTime(System.currentTimeMillis());

            long target = alarm.getTargetTime();
            long day = Math.max(target, matureUntil);
            String finalDetail = ThemeUtils.formatDisplayTime(context, app.config, alarm, day, false);
            wakeupTimePref.setSummary(finalDetail);

            String zoneName = state.config.targetTimeZone;
            targetZonePref.setSummary(ThemeUtils.formatDate(zoneName, zoneName, System.currentTimeMillis()));

            gentleShiftPref.setSummary(describeTarget(alarm));

            timeShiftDaysPref.setSummary(String.format(context.getString(R.string.x_days), alarm.getShiftDays()));

            sleepHoursPref.setEnabled(state.config.useSleepHours);
            sleepHoursPref.setSummary(String.format(context.getString(R.string.x_hours), state.config.sleepHours));

            stepPref.setSummary(String.format(context.getString(R.string.num_min), alarm.getStepMinutes()));

            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based like DatePickerDialog's, so targetMonth holds 0 to
            // 11. Hours, minutes, seconds and milliseconds are zeroed to get midnight of that day.
            calendar.set(state.config.targetYear, state.config.targetMonth, state.config.targetDay, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            targetDatePref.setSummary(DateUtils.formatDateTime(context, calendar.getTimeInMillis(), 0));
        }

        // input fields

        private void setTimeOfDay(TimePicker view, int hourOfDay, int minute) {
            state.config.hour = hourOfDay;
            state.config.minute = minute;
            updateSwitchState();
        }

        private void onTargetDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            state.config.targetDay = dayOfMonth;
            state.config.targetMonth = month;
            state.config.targetYear = year;
            updateSwitchState();
        }

        private boolean onUseSleepHoursToggled(Preference preference, Object newValue) {
            state.config.useSleepHours = (Boolean) newValue;
            saveChanges();
            return true;
        }

        private void setSleepHoursValue(float f) {
            // Rounded to whole hours with a floor of 1, for example 0.4 becomes 1 and 7.6 becomes
            // 8.
            state.config.sleepHours = Math.round(Math.max(f, 1));
            updateSwitchState();
        }

        private boolean onSleepHoursClick(Preference preference) {
            ThemeUtils.showNumberInput(context, context.getString(R.string.enter_number), String.valueOf(state.config.sleepHours), true, true, this::setSleepHoursValue);
            return true;
        }

        private void setStepMinutes(float newValue) {
            // Rounded to whole minutes, at least 1 per step.
            setShiftMinutes(Math.round(Math.max(newValue, 1)));
            updateSwitchState();
        }

        private void setStepCount(float newValue) {
            // Turns a number of steps into minutes per step, rounded up. Example: a 180-minute
            // range over 4 steps gives 45, and over 7 steps gives ceil(25.7) = 26.
            long steps = (long) Math.round(Math.max(newValue, 1));
            // The range can be negative when shifting earlier, and only its size counts.
            long range = Math.abs(currentAlarm().getShiftRange());
            long rangeMinutes = TimeUnit.MILLISECONDS.toMinutes(range);
            // The floor of 1 keeps the step positive even for a zero range or more steps than
            // minutes.
            setShiftMinutes((int)Math.max(1, Math.ceil((float)rangeMinutes / steps)));
            updateSwitchState();
        }

        // the step is stored in a separate field for each mode
        private void setShiftMinutes(int newValue) {
            if (state.timeChangeMode) {
                state.config.timeChangeStep = newValue;
            } else {
                state.config.timeShiftStep = newValue;
            }
        }

        private void setTargetRegion(String region) {
            state.config.targetTimeZone = region;
            updateSwitchState();
        }

        // input handlers

        private boolean onWakeupTimeClick(Preference preference) {
            TimePickerDialog dialog = new TimePickerDialog(context, this::setTimeOfDay, state.config.hour, state.config.minute, app.config.use24HourFormat);
            // The dialog is not cancelable, so it closes only through its own buttons.
            dialog.setCancelable(false);
            dialog.show();
            return true;
        }

        private boolean onStepClick(Preference preference) {
            ThemeUtils.showNumberInput(context, context.getString(R.string.enter_number), String.valueOf(currentAlarm().getStepMinutes()), false, true, this::setStepMinutes);
            return true;
        }

        private boolean onTimeShiftDaysClick(Preference preference) {
            ThemeUtils.showNumberInput(context, context.getString(R.string.enter_number), String.valueOf(currentAlarm().getShiftDays()), false, true, this::setStepCount);
            return true;
        }

        private boolean onTargetDateClick(Preference preference) {
            new DatePickerDialog(context, this::onTargetDateSet, state.config.targetYear, state.config.targetMonth, state.config.targetDay).show();
            return true;
        }

        private boolean onTargetRegionClick(Preference preference) {
            ThemeUtils.showRegionPicker(context, context.getString(R.string.select_main_region), this::setTargetRegion);
            return true;
        }

        /**
         * The main switch is checked only when the shift type matches the current mode.
         */
        private void updateSwitchState() {
            if (state.timeChangeMode) {
                applyChecked(state.config.shiftType == AlarmConfig.ShiftType.TIME_CHANGE);
            } else {
                applyChecked(state.config.shiftType == AlarmConfig.ShiftType.TIME_SHIFT);
            }
        }

        /**
         * Time change mode gets the full alarm description, and time shift the short one.
         */
        public String describeTarget(AlarmConfig currentChanges) {
            if (state.timeChangeMode) {
                return ThemeUtils.describeAlarm(context, app.config, currentChanges);
            } else {
                return ThemeUtils.describeAlarmShort(context, app.config, currentChanges);
            }
        }
    }
}
