/*
 * Preference screen for workout reminders and start options that edits
 * purchaseHelper.appSettings.workoutSettings in place. onCreate copies the current values into the
 * reminder switch, the quicker-start switch, the reminder time and the weekday set. It then wires
 * listeners that write changes back and call finishPurchaseFlow; the reminder switch, the weekday
 * set and the reminder time also call WorkoutReminder.scheduleReminder. refreshUi shows the
 * reminder time in the app's time format and the weekday label. Two more entries only open
 * external web pages.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.TimePicker;

import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.Workout.WorkoutReminder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import app.main.AppHelper;

public class WorkoutsSettingsActivity extends SettingsActivity {

    public static class WorkoutsSettingsFragment extends BaseBillingFragment
            implements TimePickerDialog.OnTimeSetListener {
        SwitchPreference remindSwitch;
        SwitchPreference quickerStartSwitch;
        Preference remindTimePref;
        MultiSelectListPreference repeatDaysPref;

        @Override
        public void refreshUi() {
            // The pattern comes from the app settings; the time shown is today's date at the
            // stored reminder hour and minute.
            SimpleDateFormat parser = new SimpleDateFormat(purchaseHelper.
                    appSettings.getTimeFormat());
            String text = parser.format(purchaseHelper.appSettings.workoutSettings.
                    getRemindTimeMillis());
            remindTimePref.setSummary(text);
            repeatDaysPref.setSummary(purchaseHelper.appSettings.workoutSettings.
                    getRepeatDaysLabel(context));

            // The weekday and time entries are disabled while remindTraining is false.
            repeatDaysPref.setEnabled(purchaseHelper.appSettings.workoutSettings.
                    remindTraining);
            remindTimePref.setEnabled(purchaseHelper.appSettings.workoutSettings.
                    remindTraining);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_workouts);

            remindSwitch = (SwitchPreference)findPreference("remindTraining");
            remindSwitch.setChecked(purchaseHelper.appSettings.workoutSettings.
                    remindTraining);
            remindSwitch.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The new switch state is stored before scheduleReminder reads the
                            // updated settings.
                            purchaseHelper.appSettings.workoutSettings.remindTraining =
                                    (Boolean)newValue;
                            WorkoutReminder.scheduleReminder(purchaseHelper.appSettings,
                                    context);
                            finishPurchaseFlow();

                            return true;
                        }
                    });

            quickerStartSwitch = (SwitchPreference)findPreference("quickerStart");
            quickerStartSwitch.setChecked(purchaseHelper.appSettings.workoutSettings.
                    quickerStart);
            quickerStartSwitch.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Quicker start does not affect reminders, so unlike the reminder
                            // switch this listener does not call scheduleReminder.
                            purchaseHelper.appSettings.workoutSettings.quickerStart =
                                    (Boolean)newValue;
                            finishPurchaseFlow();

                            return true;
                        }
                    });

            remindTimePref = findPreference("workoutRemindTime");
            remindTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The fragment itself receives the picked time in onTimeSet. The
                            // dialog opens on the stored time and uses 24-hour mode when
                            // show24hours is set.
                            TimePickerDialog timeDialog = new TimePickerDialog(context,
                                    WorkoutsSettingsFragment.this,
                                    purchaseHelper.appSettings.workoutSettings.remindHour,
                                    purchaseHelper.appSettings.workoutSettings.remindMinute,
                                    purchaseHelper.appSettings.show24hours);
                            timeDialog.setCancelable(false); // do not close on outside touch
                            timeDialog.show();
                            return true;
                        }
                    });

            repeatDaysPref = (MultiSelectListPreference)findPreference("workoutRemindWeekdays");
            // Turns repeatWeekdaysBits into the set of key strings the preference shows.
            // removeRepeatDay reads the same keys back, so each day's key must stay identical in
            // both lists of calls.
            HashSet<String> repeatDays = new HashSet<>();
            addRepeatDay(Calendar.MONDAY, repeatDays, "repeatMondays");
            addRepeatDay(Calendar.TUESDAY, repeatDays, "repeatTuesdays");
            addRepeatDay(Calendar.WEDNESDAY, repeatDays, "repeatWednesdays");
            addRepeatDay(Calendar.THURSDAY, repeatDays, "repeatThursdays");
            addRepeatDay(Calendar.FRIDAY, repeatDays, "repeatFridays");
            addRepeatDay(Calendar.SATURDAY, repeatDays, "repeatSaturdays");
            addRepeatDay(Calendar.SUNDAY, repeatDays, "repeatSundays");
            repeatDaysPref.setValues(repeatDays);
            repeatDaysPref.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            HashSet<String> repeatDays = (HashSet<String>)newValue;
                            // Rebuilt from zero because setRepeatDay only sets bits, so an
                            // unchecked day ends cleared. Example: {repeatMondays, repeatFridays}
                            // gives (1 << 2) | (1 << 6) = 68.
                            purchaseHelper.appSettings.workoutSettings.repeatWeekdaysBits = 0;
                            removeRepeatDay(Calendar.MONDAY, repeatDays, "repeatMondays");
                            removeRepeatDay(Calendar.TUESDAY, repeatDays, "repeatTuesdays");
                            removeRepeatDay(Calendar.WEDNESDAY, repeatDays, "repeatWednesdays");
                            removeRepeatDay(Calendar.THURSDAY, repeatDays, "repeatThursdays");
                            removeRepeatDay(Calendar.FRIDAY, repeatDays, "repeatFridays");
                            removeRepeatDay(Calendar.SATURDAY, repeatDays, "repeatSaturdays");
                            removeRepeatDay(Calendar.SUNDAY, repeatDays, "repeatSundays");
                            // Runs after the whole mask is rebuilt, so the reminder is scheduled
                            // with the final set of days.
                            WorkoutReminder.scheduleReminder(purchaseHelper.appSettings, context);
                            finishPurchaseFlow();

                            return true;
                        }
                    });

            // Opens an external page through AppHelper.openUrl; no setting changes.
            Preference shareAchievementsPref = findPreference("shareAchievements");
            shareAchievementsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppHelper.openUrl(context,
                                    "https://www.facebook.com/examplepage");
                            return true;
                        }
                    });

            // Also opens an external page and leaves the settings untouched.
            Preference votePref = findPreference("vote");
            votePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppHelper.openUrl(context,
                                    "https://docs.google.com/forms/d/e/EXAMPLE_FORM_ID/viewform?usp=sf_link");
                            return true;
                        }
                    });

            refreshUi();
        }

        /**
         * Adds key when the day's bit is set in repeatWeekdaysBits.
         */
        void addRepeatDay(int day, Set<String> repeatDays, String key) {
            if (purchaseHelper.appSettings.workoutSettings.isRepeatDay(day)) {
                repeatDays.add(key);
            }
        }

        /**
         * Sets the day's bit when key is in the chosen set and never clears it, so the caller must
         * zero the mask first.
         */
        void removeRepeatDay(int day, Set<String> repeatDays, String key) {
            if (repeatDays.contains(key)) {
                purchaseHelper.appSettings.workoutSettings.setRepeatDay(day);
            }
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            purchaseHelper.appSettings.workoutSettings.remindHour = hourOfDay;
            purchaseHelper.appSettings.workoutSettings.remindMinute = minute;

            WorkoutReminder.scheduleReminder(purchaseHelper.appSettings, context);
            finishPurchaseFlow();
        }
    }

    WorkoutsSettingsFragment workoutsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the fall settings screens, this one reads nothing from the intent; the fragment
        // works directly on the shared app settings.
        workoutsFragment = new WorkoutsSettingsFragment();
        attachFragment(workoutsFragment, savedInstanceState);
    }
}
