/*
 * Edits one alarm on a preference screen. The activity creates the fragment and gives it a
 * SoundManager, which previews the alarm sound and is stopped when the user goes back or the
 * activity is destroyed. Pickers and list preferences in the fragment write straight into fields
 * of settings.alarm and then call applySettings. refreshUi turns those fields into summary texts.
 * The repeat section is cleared and rebuilt by buildRepeatPrefs whenever the repeat profile or
 * frequency changes, so which child preferences exist depends on the current profile. Picking a
 * different sound goes through a child activity started with request code 4; its result replaces
 * the alarm but keeps the old alarm's dates.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import app.audio.SoundManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.gallatra.countdowns.R;

import app.main.ActionPreference;
import app.main.AppHelper;
import app.main.FloatCallback;

import alarm.AlarmEditData;
import base.BaseSettingsActivity;

import logging.Logger2;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Alarm settings screen with wakeup time, repeat options and sound choice.
 */
public class AlarmEasyActivity extends BaseSettingsActivity {

    /**
     * Assigned in onCreate. Both onBackPressed and onDestroy reach the sound controller through
     * this field, so they depend on onCreate having run first.
     */
    AlarmEasyFragment fragment;

    @Override
    public void onBackPressed() {
        Logger2.ErrorLog.log("", "AlarmEasyActivity onBackPressed");
        // Stops any running preview before the base class closes the screen, so the sound does not
        // go on playing afterwards.
        fragment.alarmController.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A preview still playing when the screen goes (rotated, or left another way) ends here.
        fragment.alarmController.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new fragment is made on every onCreate, including after a rotation. savedInstanceState
        // is handed on to attachFragment together with it.
        fragment = new AlarmEasyFragment();
        attachFragment(fragment, savedInstanceState);

        // This single controller is shared by updateAlarmPlayback in the fragment and by the stop
        // calls in this activity.
        fragment.alarmController = new SoundManager(this);
    }

    /**
     * The fragment is the listener for both picker types. onTimeSet and onDateSet below receive
     * the results of the dialogs opened from wakeupTimePref and startDatePref.
     */
    public static class AlarmEasyFragment extends BaseSettingsFragment
            implements
            TimePickerDialog.OnTimeSetListener,
            DatePickerDialog.OnDateSetListener {

        //---- UI elements
        Preference changePref;
        /**
         * Only wakeupTimePref and changePref come from the XML layout. The repeat-related fields
         * are created in code by buildRepeatPrefs, and only for the profiles that need them.
         */
        Preference wakeupTimePref;
        /**
         * Once created, the optional repeat fields keep their last object even after removeAll
         * drops it from the group. The null checks in refreshUi therefore skip them only until the
         * matching profile has been shown once.
         */
        Preference intervalPref;
        ListPreference repeatPref;
        ListPreference frequencyPref;
        MultiSelectListPreference weekdaysPref;
        MultiSelectListPreference monthDaysPref;
        Preference startDatePref;
        /**
         * The container that buildRepeatPrefs empties and fills again. It is looked up by the key
         * repeatCategory in onCreate and removed from the screen when settings are read-only.
         */
        PreferenceGroup repeatGroup;

        /**
         * Controls the alarm playback
         */
        public SoundManager alarmController;

        /**
         * Plays the alarm sound if the alarm sound is active, otherwise stops it.
         */
        private void updateAlarmPlayback () {
            // Only the first entry of soundEntries is previewed, and a fresh sound object is built
            // from it on each call. The numeric and boolean arguments are passed to playSound
            // unchanged.
            if (settings.alarm.soundActive) {
                alarmController.playSound(context, 0.5f, false, false, false,
                        settings.alarm.soundEntries[0].createSound(context), 3, true);
            }
            else {
                // With sound switched off, any preview that is still running is stopped, so
                // turning sound off in the child screen silences it here too.
                alarmController.stop();
            }
        }

        @Override
        public void refreshUi() {
            // In read-only mode repeatPref is never created and the time category is removed, so
            // both summaries are skipped here.
            if (!settings.readOnly) {
                wakeupTimePref.setSummary(AppHelper.formatWakeupTime(settings.alarm, purchaseHelper.appSettings));
                repeatPref.setSummary(AppHelper.findStringEntryTitle(settings.alarm.repeatProfile, repeatPref));
            }
            if (frequencyPref != null) {
                frequencyPref.setSummary(AppHelper.findStringEntryTitle(settings.alarm.repeatFrequency, frequencyPref));
            }
            if (intervalPref != null) {
                // With an interval of 1 a fixed text is used; otherwise a format string gets the
                // number. For example, weekly with interval 3 formats every_x_weeks with 3. Any
                // other frequency, such as "no", leaves the text empty, and formatting an empty
                // string still gives an empty summary.
                String summaryText = "";
                if (settings.alarm.repeatInterval==1) {
                    if (settings.alarm.repeatFrequency.equals("daily")) {
                        summaryText = context.getString(R.string.every_day);
                    } else if (settings.alarm.repeatFrequency.equals("monthly")) {
                        summaryText = context.getString(R.string.every_month);
                    } else if (settings.alarm.repeatFrequency.equals("weekly")) {
                        summaryText = context.getString(R.string.every_week);
                    }
                    intervalPref.setSummary(summaryText);
                }
                else {
                    if (settings.alarm.repeatFrequency.equals("daily")) {
                        summaryText = context.getString(R.string.every_x_days);
                    } else if (settings.alarm.repeatFrequency.equals("monthly")) {
                        summaryText = context.getString(R.string.every_x_months);
                    } else if (settings.alarm.repeatFrequency.equals("weekly")) {
                        summaryText = context.getString(R.string.every_x_weeks);
                    }
                    intervalPref.setSummary(String.format(summaryText, settings.alarm.repeatInterval));
                }
            }
            if (weekdaysPref!=null) {
                weekdaysPref.setSummary(AppHelper.describeWeekdays(context, settings.alarm));
            }
            if (monthDaysPref!=null) {
                monthDaysPref.setSummary(AppHelper.describeMonthDays(context, settings.alarm));
            }
            if (startDatePref!=null) {
                // Shows the stored start date through the platform's date formatting, so the text
                // follows the device locale.
                startDatePref.setSummary(DateUtils.formatDateTime(context, settings.alarm.startDateMillis(), 0));
            }
            // The icon is looked up by the alarm's iconFile name each time, so it follows a sound
            // change made in the child screen.
            changePref.setIcon(AppHelper.getDrawableId(context, settings.alarm.iconFile));
        }

        /**
         * Builds the repeat preferences for the current repeat profile.
         */
        void buildRepeatPrefs () {
            // Cleared first because both listeners below call this method again on each change.
            // Without the clear, a second set of repeat preferences would be added under the first
            // one.
            repeatGroup.removeAll();

            repeatPref = new ListPreference(context);
            repeatPref.setTitle(R.string.repeat);
            repeatPref.setEntries(R.array.repeatProfileEntries);
            repeatPref.setEntryValues(R.array.repeatProfileValues);
            // Preselects the stored profile so the list shows the current choice after every
            // rebuild.
            repeatPref.setValue(settings.alarm.repeatProfile);
            repeatGroup.addPreference(repeatPref);
            repeatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Each branch resets frequency, interval, start date and day bitmasks to the
                    // defaults of the chosen profile, with today as the start. For example,
                    // "workdays" sets weekly, interval 1 and Monday to Friday. "no" changes only
                    // the frequency, and a value matching no branch changes nothing beyond
                    // repeatProfile.
                    settings.alarm.repeatProfile = (String)newValue;

                    if (settings.alarm.repeatProfile.equals("no")) {
                        settings.alarm.repeatFrequency = "no";
                    }
                    else if (settings.alarm.repeatProfile.equals("daily")) {
                        settings.alarm.repeatFrequency = "daily";
                        settings.alarm.repeatInterval = 1;
                        settings.alarm.setStartDateFrom(System.currentTimeMillis());
                    }
                    else if (settings.alarm.repeatProfile.equals("workdays")) {
                        settings.alarm.repeatFrequency = "weekly";
                        settings.alarm.repeatInterval = 1;
                        settings.alarm.setStartDateFrom(System.currentTimeMillis());
                        // The bits are cleared before the days are added, so the set holds only
                        // this profile's days and none left over from an earlier profile.
                        settings.alarm.repeatWeekdaysBits = 0;
                        settings.alarm.addWeekday(Calendar.MONDAY);
                        settings.alarm.addWeekday(Calendar.TUESDAY);
                        settings.alarm.addWeekday(Calendar.WEDNESDAY);
                        settings.alarm.addWeekday(Calendar.THURSDAY);
                        settings.alarm.addWeekday(Calendar.FRIDAY);
                    }
                    else if (settings.alarm.repeatProfile.equals("individualWeekdays")) {
                        settings.alarm.repeatFrequency = "weekly";
                        settings.alarm.repeatInterval = 1;
                        settings.alarm.setStartDateFrom(System.currentTimeMillis());
                        // Starts with no day ticked; the user picks the days in the weekday list
                        // that buildRepeatPrefs shows for this profile.
                        settings.alarm.repeatWeekdaysBits = 0;
                    }
                    else if (settings.alarm.repeatProfile.equals("weekend")) {
                        settings.alarm.repeatFrequency = "weekly";
                        settings.alarm.repeatInterval = 1;
                        settings.alarm.setStartDateFrom(System.currentTimeMillis());
                        settings.alarm.repeatWeekdaysBits = 0;
                        settings.alarm.addWeekday(Calendar.SATURDAY);
                        settings.alarm.addWeekday(Calendar.SUNDAY);
                    }
                    else if (settings.alarm.repeatProfile.equals("moTillSa")) {
                        settings.alarm.repeatFrequency = "weekly";
                        settings.alarm.repeatInterval = 1;
                        settings.alarm.setStartDateFrom(System.currentTimeMillis());
                        settings.alarm.repeatWeekdaysBits = 0;
                        settings.alarm.addWeekday(Calendar.MONDAY);
                        settings.alarm.addWeekday(Calendar.TUESDAY);
                        settings.alarm.addWeekday(Calendar.WEDNESDAY);
                        settings.alarm.addWeekday(Calendar.THURSDAY);
                        settings.alarm.addWeekday(Calendar.FRIDAY);
                        settings.alarm.addWeekday(Calendar.SATURDAY);
                    }
                    else if (settings.alarm.repeatProfile.equals("individualDaysEverySecondWeek")) {
                        settings.alarm.repeatFrequency = "weekly";
                        // Every second week, starting from today. This profile also gets a
                        // start-date preference, so the user can move that anchor.
                        settings.alarm.repeatInterval = 2;
                        settings.alarm.setStartDateFrom(System.currentTimeMillis());
                        settings.alarm.repeatWeekdaysBits = 0;
                    }
                    else if (settings.alarm.repeatProfile.equals("everySecondDay")) {
                        settings.alarm.repeatFrequency = "daily";
                        settings.alarm.repeatInterval = 2;
                        settings.alarm.setStartDateFrom(System.currentTimeMillis());
                    }
                    else if (settings.alarm.repeatProfile.equals("individualDaysOfMonth")) {
                        settings.alarm.repeatFrequency = "monthly";
                        settings.alarm.repeatInterval = 1;
                        settings.alarm.setStartDateFrom(System.currentTimeMillis());
                        // Starts with no month day ticked; the days are chosen in the month-day
                        // list shown for this profile.
                        settings.alarm.repeatMonthDaysBits = 0;
                    }
                    else if (settings.alarm.repeatProfile.equals("customRepeat")) {
                        // The custom profile begins as daily with interval 1 and both day sets
                        // empty. The frequency and interval preferences added below let the user
                        // change these values.
                        settings.alarm.repeatFrequency = "daily";
                        settings.alarm.repeatInterval = 1;
                        settings.alarm.setStartDateFrom(System.currentTimeMillis());
                        settings.alarm.repeatWeekdaysBits = 0;
                        settings.alarm.repeatMonthDaysBits = 0;
                    }
                    // The group is rebuilt because the visible preferences depend on the new
                    // profile. Returning true lets the ListPreference keep the new value.
                    buildRepeatPrefs();
                    applySettings();
                    return true;
                }
            });

            // The frequency and interval preferences exist only for the custom profile; the fixed
            // profiles set those values themselves in the listener above.
            if (settings.alarm.repeatProfile.equals("customRepeat")) {
                frequencyPref = new ListPreference(context);
                frequencyPref.setTitle(R.string.frequency);
                frequencyPref.setEntries(R.array.repeatFrequencyEntries);
                frequencyPref.setEntryValues(R.array.repeatFrequencyValues);
                frequencyPref.setValue(settings.alarm.repeatFrequency);
                repeatGroup.addPreference(frequencyPref);
                frequencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Only the frequency changes here; interval, start date and day bits stay
                        // as they are. The rebuild swaps between the weekday list and the
                        // month-day list, or removes both for daily.
                        settings.alarm.repeatFrequency = (String)newValue;
                        buildRepeatPrefs();
                        applySettings();
                        return true;
                    }
                });
            }

            if (settings.alarm.repeatProfile.equals("customRepeat")) {
                intervalPref = new Preference(context);
                intervalPref.setTitle(R.string.interval);
                repeatGroup.addPreference(intervalPref);
                intervalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                String.valueOf(settings.alarm.repeatInterval), false, false,
                                new FloatCallback() {
                                    @Override
                                    public void onNumberEntered(float value) {
                                        // Clamped to at least 1 and then rounded. For example, 0
                                        // or -5 becomes 1, 2.6 becomes 3, and 1.4 becomes 1.
                                        settings.alarm.repeatInterval = Math.round(Math.max(value, 1));
                                        applySettings();
                                    }
                                });
                        return false;
                    }
                });
            }

            // Weekdays of the week
            if ((settings.alarm.repeatFrequency.equals("weekly") &&
                    settings.alarm.repeatProfile.equals("customRepeat")) ||
                    settings.alarm.repeatProfile.equals("individualWeekdays") ||
                    settings.alarm.repeatProfile.equals("individualDaysEverySecondWeek"))
            {
                weekdaysPref = new MultiSelectListPreference(context);
                weekdaysPref.setTitle(R.string.days_of_week);
                weekdaysPref.setEntries(R.array.repeatWeekdaysEntries);
                weekdaysPref.setEntryValues(R.array.repeatWeekdaysValues);
                Set<String> values = new HashSet<>();
                // When the alarm reports all weekdays, nothing is ticked, so the dialog opens with
                // an empty selection.
                if (!settings.alarm.isAllWeekdays()) {
                    if (settings.alarm.isWeekdaySet(Calendar.MONDAY)) {
                        // These value strings have to match the ones tested in the change listener
                        // below, or ticked days would not round-trip.
                        values.add("repeatMondays");
                    }
                    if (settings.alarm.isWeekdaySet(Calendar.TUESDAY)) {
                        values.add("repeatTuesdays");
                    }
                    if (settings.alarm.isWeekdaySet(Calendar.WEDNESDAY)) {
                        values.add("repeatWednesdays");
                    }
                    if (settings.alarm.isWeekdaySet(Calendar.THURSDAY)) {
                        values.add("repeatThursdays");
                    }
                    if (settings.alarm.isWeekdaySet(Calendar.FRIDAY)) {
                        values.add("repeatFridays");
                    }
                    if (settings.alarm.isWeekdaySet(Calendar.SATURDAY)) {
                        values.add("repeatSaturdays");
                    }
                    if (settings.alarm.isWeekdaySet(Calendar.SUNDAY)) {
                        values.add("repeatSundays");
                    }
                }
                weekdaysPref.setValues(values);
                repeatGroup.addPreference(weekdaysPref);
                weekdaysPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The bitmask is rebuilt from scratch from the ticked values, so unticking
                        // a day removes it. An empty selection leaves the bits at 0.
                        HashSet<String> newSet = (HashSet<String>) newValue;
                        settings.alarm.repeatWeekdaysBits = 0;
                        if (newSet.contains("repeatMondays")) {
                            settings.alarm.addWeekday(Calendar.MONDAY);
                        }
                        if (newSet.contains("repeatTuesdays")) {
                            settings.alarm.addWeekday(Calendar.TUESDAY);
                        }
                        if (newSet.contains("repeatWednesdays")) {
                            settings.alarm.addWeekday(Calendar.WEDNESDAY);
                        }
                        if (newSet.contains("repeatThursdays")) {
                            settings.alarm.addWeekday(Calendar.THURSDAY);
                        }
                        if (newSet.contains("repeatFridays")) {
                            settings.alarm.addWeekday(Calendar.FRIDAY);
                        }
                        if (newSet.contains("repeatSaturdays")) {
                            settings.alarm.addWeekday(Calendar.SATURDAY);
                        }
                        if (newSet.contains("repeatSundays")) {
                            settings.alarm.addWeekday(Calendar.SUNDAY);
                        }
                        applySettings();
                        return true;
                    }
                });
            }

            // Days of the month
            if ((settings.alarm.repeatFrequency.equals("monthly") &&
                    settings.alarm.repeatProfile.equals("customRepeat")) ||
                    settings.alarm.repeatProfile.equals("individualDaysOfMonth"))
            {
                monthDaysPref = new MultiSelectListPreference(context);
                monthDaysPref.setTitle(R.string.days_of_month);
                monthDaysPref.setEntries(R.array.repeatMonthDayEntries);
                monthDaysPref.setEntryValues(R.array.repeatMonthDayValues);
                Set<String> values = new HashSet<>();
                if (!settings.alarm.isAllMonthDays()) {
                    // Days 1 to 31 are stored as their decimal strings, for example day 5 as "5".
                    // When all month days are set, the selection is left empty, as with weekdays.
                    for (int i=1; i<=31; i++) {
                        if (settings.alarm.isMonthDaySet(i)) {
                            values.add(String.valueOf(i));
                        }
                    }
                }
                monthDaysPref.setValues(values);
                repeatGroup.addPreference(monthDaysPref);
                monthDaysPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        HashSet<String> newSet = (HashSet<String>) newValue;
                        settings.alarm.repeatMonthDaysBits = 0;
                        // The same string-to-day mapping as above; all bits are cleared first, so
                        // only the ticked days remain.
                        for (int i=1; i<=31; i++) {
                            if (newSet.contains(String.valueOf(i))) {
                                settings.alarm.addMonthDay(i);
                            }
                        }
                        applySettings();
                        return true;
                    }
                });
            }

            // Start date preference
            if (settings.alarm.repeatProfile.equals("customRepeat") ||
                    settings.alarm.repeatProfile.equals("individualDaysEverySecondWeek") ||
                    settings.alarm.repeatProfile.equals("everySecondDay")) {
                startDatePref = new Preference(context);
                startDatePref.setTitle(R.string.start_date);
                repeatGroup.addPreference(startDatePref);
                startDatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The stored month is passed straight to the picker. DatePickerDialog
                        // counts months from 0, like Calendar, and onDateSet hands the month back
                        // to Calendar the same way, so the value stays consistent.
                        DatePickerDialog dialog = new DatePickerDialog(context, AlarmEasyFragment.this,
                                settings.alarm.repeatStartDateYear,
                                settings.alarm.repeatStartDateMonth,
                                settings.alarm.repeatStartDateDay);
                        // Not cancelable, so only the dialog's buttons close it; outside taps and
                        // back presses are ignored.
                        dialog.setCancelable(false);
                        dialog.show();
                        return true;
                    }
                });
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request code 4 is the one passed by the change preference when it launches
            // AlarmChooseActivity.
            if ((requestCode==4) && (resultCode== Activity.RESULT_OK)) {
                // Child processed alarm file stuff. Use modified data.
                AlarmSettings toReplace = settings.alarm;
                AlarmEditData result = new AlarmEditData();
                // The edited alarm is read back from the result intent and replaces the current
                // one.
                result.restoreFromIntent(data);
                settings.alarm = result.alarm;

                // Keep the dates of the previous alarm.
                toReplace.copyDatesTo(settings.alarm);

                // The new sound or sound switch takes effect at once: the preview restarts with
                // the new sound or stops.
                updateAlarmPlayback();
                applySettings();
            }
            else {
                // Results with other codes or without RESULT_OK go to the base class unchanged.
                super.onActivityResult(requestCode, resultCode, data);
            }
            // Runs for both branches, so summaries and the icon reflect whatever the result
            // changed.
            refreshUi();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_alarm_easy);
            // The preview plays only on a fresh creation of a new alarm, not when the fragment is
            // restored after a rotation.
            if (savedInstanceState==null) {
                if (settings.isNew) {
                    updateAlarmPlayback();
                }
            }

            // Wakeup time preference
            wakeupTimePref = findPreference("wakeupTime");
            if (settings.readOnly) {
                // The time category is removed, but wakeupTimePref is still non-null.
                // refreshUi skips it through the readOnly check, not a null check.
                getPreferenceScreen().removePreference(findPreference("timeCategory"));
            }
            else {
                wakeupTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The picker starts at the stored time and uses the app's own 24-hour
                        // setting instead of the system one.
                        TimePickerDialog dialog = new TimePickerDialog(context, AlarmEasyFragment.this, settings.alarm.wakeUpHour,
                                settings.alarm.wakeUpMinute, purchaseHelper.appSettings.show24hours);
                        dialog.setCancelable(false);
                        dialog.show();
                        return true;
                    }
                });
            }

            // Looked up before the read-only check, because removing the category needs the same
            // reference.
            repeatGroup = (PreferenceGroup)findPreference("repeatCategory");
            if (settings.readOnly) {
                // With the repeat group removed, buildRepeatPrefs never runs and repeatPref stays
                // null. That is why refreshUi guards it with the same readOnly check.
                getPreferenceScreen().removePreference(repeatGroup);
            }
            else {
                // Builds the initial repeat preferences from the stored profile; later changes
                // rebuild them through the listeners.
                buildRepeatPrefs();
            }

            if (!settings.readOnly) {
                // "Remove" button
                Preference removePref = new ActionPreference(context, context.getString(R.string.remove),
                        false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dialog for security question "Are you sure".
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.sureDelete);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The alarm reference is cleared before deleteAlarm
                                        // receives settings. The host's onBackPressed then stops
                                        // the preview and closes the screen; the cast requires
                                        // this fragment to run inside AlarmEasyActivity.
                                        dialog.cancel();
                                        settings.alarm = null;
                                        AppHelper.deleteAlarm(context, purchaseHelper, settings);
                                        ((AlarmEasyActivity)context).onBackPressed();
                                    }
                                });
                        builder.setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                // The order value 99 is intended to place the remove action after the other
                // preferences on the screen.
                removePref.setOrder(99); // Last preference in list
                getPreferenceScreen().addPreference(removePref);
            }

            // Article preference
            findPreference("article").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The article open is logged before the page is opened in the browser.
                    AppHelper.logArticleOpen(context, "wakeup");
                    AppHelper.openUrl(context, "http://publisher.example/articles/waking-up-more-refreshed/");
                    return true;
                }
            });

            // Launches the sound chooser with request code 4; its result is handled in
            // onActivityResult above.
            changePref = findPreference("change");
            changePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    launchSettingsActivity(AlarmEasyFragment.this, purchaseHelper, settings, 4, AlarmChooseActivity.class);
                    return true;
                }
            });

            findPreference("settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the separate detailed alarm settings screen, with no result handled
                    // here.
                    startSubActivity(AlarmSettingsActivity.class);
                    return true;
                }
            });

            // Called last, once every preference it touches has been created or found.
            refreshUi();
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The picker gives the hour in 24-hour form whatever the display mode, so it can be
            // stored directly.
            settings.alarm.wakeUpHour = hourOfDay;
            settings.alarm.wakeUpMinute = minute;
            applySettings();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            // Builds midnight of the chosen day in the default time zone; monthOfYear counts from
            // 0, as Calendar does.
            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            settings.alarm.setStartDateFrom(calendar.getTimeInMillis());
            applySettings();
        }
    }
}
