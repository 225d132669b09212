/*
 * Holds the settings of one wake-up alarm as public fields and works out from them when the alarm
 * next fires. getTriggerTime is the entry point: nextTriggerTime picks the next due day by the
 * repeat rule (one-time, daily, weekly or monthly) and places the trigger at that day's wake-up
 * time plus the earliest start offset of the active light, sound and vibration. toShiftedTrigger
 * then moves that trigger to a sunrise or sunset, or to a time-shift schedule. The week and month
 * helpers all work on Calendar in the device zone. load and save map fields to SharedPreferences
 * keys built from the field name plus a tag, copy builds a separate instance, and applyDefaults
 * fills texts and device-dependent values from a Context.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import app.audio.DeviceCapabilities;

import android.content.Context;
import android.content.SharedPreferences;

import app.main.AppHelper;
import camera.CameraInfoList;
import playlist.SoundRecord;

import com.gallatra.countdowns.R;

import app.location.SavedLocation;

import org.shredzone.commons.suncalc.SunTimes;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AlarmSettings implements Serializable {

    public String name = "";

    public boolean alarmActive = false;

    public int wakeUpHour = 7;
    public int wakeUpMinute = 0;
    public int maxWakeUpMinutes = 120;

    public String repeatProfile = "no";
    /**
     * nextTriggerTime recognises only "daily", "weekly" and "monthly". Any other value, including
     * the default "no", makes a one-time alarm that fires at the next wake-up time still to come.
     * isNoRepeat tests for exactly "no".
     */
    public String repeatFrequency = "no";
    /**
     * Number of days, weeks or months from one due period to the next, depending on
     * repeatFrequency; 1 means every period. nextTriggerTime takes a remainder by it, so on a
     * repeating alarm it must not be 0, because integer % 0 throws ArithmeticException.
     */
    public int repeatInterval = 1;
    /**
     * One bit per weekday at position Calendar.DAY_OF_WEEK, so bits 1 (Sunday) to 7 (Saturday) are
     * used and bit 0 is not. Monday plus Friday is (1 << 2) | (1 << 6) = 68. A value of 0 makes
     * isWeekdaySet accept every day.
     */
    public int repeatWeekdaysBits = 0;
    /**
     * Bit day - 1 for each day of the month from 1 to 31, so the default 1 selects only the 1st. A
     * value of 0 makes isMonthDaySet accept every day.
     */
    public int repeatMonthDaysBits = 1;
    /**
     * Date the repeat rule counts from, kept as Calendar fields in the device zone with a
     * zero-based month. The constructor fills it with today, and startDateMillis turns it back
     * into a time.
     */
    public int repeatStartDateDay;
    public int repeatStartDateMonth;
    public int repeatStartDateYear;

    public boolean snoozePossible = true;
    /**
     * The snooze length shrinks by snoozeShortenMinutes with each further attempt (see
     * snoozeMinutesForAttempt); with 5 and 0 every snooze lasts 5 minutes.
     */
    public int snoozeLengthMinutes = 5;
    public int snoozePossibleTimes = 10;
    public int snoozeShortenMinutes = 0;
    public String snoozeText = "Snooze";
    public float soundSnoozeVolume = 0.2f;
    public int rampDurationMinutesAfterSnooze = 5;
    public int snoozePossibleMinutes = 15;
    public float snoozeAlpha = 0.3f;
    /**
     * The (int) cast truncates 255 * 0.3 = 76.5 to 76, which is snoozeAlpha expressed on the 0–255
     * brightness scale.
     */
    public int snoozeBrightness = (int) (255 * 0.3);

    public String snoozeModes = "softAndFull";


    public boolean snoozeAutoEnabled;
    public int snoozeAutoTime = 5;

    public boolean lightActive = true;
    /**
     * Start offsets are minutes relative to the wake-up time, and a negative value means before
     * it. getMinStartOffset takes the earliest active start as the trigger offset, so with these
     * defaults the alarm triggers 20 minutes before wake-up.
     */
    public int lightStartMinutes = -20;
    public int lightRampDurationMinutes = 20;
    public float lightFinalAlpha = 1;
    public float lightStartAlpha = 0.08f;
    /**
     * Brightness uses a 0–255 scale; lightStartBrightness 20 is about lightStartAlpha 0.08 of 255.
     */
    public int lightFinalBrightness = 255;
    public int lightStartBrightness = 20;
    public boolean lightUseFlashlight = false;
    public String   flashLightCameraId = "";
    public boolean lightFinalPulse = false;
    public int lightFinalPulseInterval = 5000;
    public float lightFinalPulseAlpha = 0.3f;

    public boolean soundActive = true;
    public int soundStartMinutes = 0;
    public int soundRampDurationMinutes = 5;
    public float soundFinalVolume = 1;
    public boolean soundForceSpeakers = true;
    public boolean soundChangeFinal = false;

    public boolean vibrationActive = false;
    public int vibrationStartMinutes = 5;
    public int vibrationRampDurationMinutes = 5;
    /** In seconds:**/
    public int vibrationStartIntervalSeconds = 30;
    public int vibrationFinalIntervalSeconds = 5;
    public int vibrationStartLengthMilliseconds = 50;
    public int vibrationFinalLengthMilliseconds = 2000;


    public String alarmText = "";
    public String overTimeText = "";
    public boolean showInfo = true;
    public boolean keyboardLight = false;
    public String iconFile = "wakeup_nature";
    /** Alpha value of clock & info at wake-up time **/
    public float infoAlphaWakeupShow = 1;

    // Weather: show clothes & weather info at wake-up time
    public boolean weatherAnimation = true;
    public boolean showClothesSymbols = true;
    public int clothIndex = 0;

    public boolean showCountdowns = true;

    // Presentation durations for each info slide
    public int weatherPresentDuration = 8;
    public int countdownsPresentDuration = 8;

    // Slideshow: auto-slide or manual
    public boolean autoSlide = true;

    // Weather compact vs full view
    public boolean weatherCompactView = false;

    // Countdown compact vs full view
    public boolean countdownCompactView = false;

    public String startApp;
    public boolean startAppEnabled;

    public boolean showGoodMorning = true;
    public int goodMorningPresentDuration = 8;
    public String goodMorningText;
    public boolean lightOnAfterWakeup;

    public int forecastResolution = 0;

    public boolean showWorkout = true;
    public int workoutPresentDuration = 8;
    public boolean autoStartWorkout = false;

    /**
     * Two fixed entries. load and save address entry i under tag + "_" + i, and copy writes into
     * the two entries the new instance creates here, so the array length must stay the same in
     * both instances.
     */
    public SoundRecord[] soundEntries = new SoundRecord[] {
            new SoundRecord(SoundRecord.ProviderType.INTERN, "birds", "", "soundAll"),
            new SoundRecord(SoundRecord.ProviderType.INTERN, "melody", "", "soundAll")};

    // -------- sun and time shift (SundialSettingsActivity, TimeShiftSettingsActivity) --------

    /** How the wake-up time is moved: to the sunrise or sunset of a place, or day by day to another zone or time. */
    public enum ShiftType {NO, SUNRISE, SUNSET, TIME_SHIFT, TIME_CHANGE}
    public ShiftType shiftType = ShiftType.NO;
    /** Place whose sunrise or sunset is the wake-up time. */
    public SavedLocation sundialLocation;
    /** Minutes added to the sun time (negative: before it). */
    public int sundialDisplaceMinutes = 0;
    /** Zone of the sun time's day and clock, unless useDefaultTimeZone. */
    public String sundialTimeZone = TimeZone.getDefault().getID();
    /**
     * When true, getTimeZone ignores sundialTimeZone and uses the device zone.
     */
    public boolean useDefaultTimeZone = true;
    /** Zone the time shift moves the wake-up time to, and the date it is reached (month zero-based). */
    public String targetTimeZone = TimeZone.getDefault().getID();
    public int targetYear, targetMonth, targetDay;
    public boolean useSleepHours = false;
    public int sleepHours = 8;
    /** Minutes the wake-up time moves a day, in a time shift and in a gentle time change. */
    public int timeShiftStep = 30;
    public int timeChangeStep = 10;
    /** Wake-up time a gentle time change starts from; hour -1 while none is fixed. */
    public int timeChangeStartHour = -1;
    public int timeChangeStartMinute = 0;
    /** A time on the day the change starts at that time, fixed with it. */
    public long timeChangeStartDate;

    {
        // the target date starts a week ahead
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 7);
        // Calendar.add carries over into the next month and year, so seven days after the 28th of
        // December gives the 4th of January of the next year.
        targetYear = c.get(Calendar.YEAR);
        targetMonth = c.get(Calendar.MONTH);
        targetDay = c.get(Calendar.DATE);
    }

    /**
     * A sun type without a saved location counts as no sun alarm, so toShiftedTrigger leaves the
     * trigger where the repeat rule put it.
     */
    public boolean usesSundial() {
        return (shiftType == ShiftType.SUNRISE || shiftType == ShiftType.SUNSET) && sundialLocation != null;
    }

    /**
     * TimeZone.getTimeZone returns GMT for an unknown ID rather than failing, so an unrecognised
     * sundialTimeZone acts as GMT.
     */
    public TimeZone getTimeZone() {
        return useDefaultTimeZone ? TimeZone.getDefault() : TimeZone.getTimeZone(sundialTimeZone);
    }

    /** The next wake-up after time, moved as getTriggerTime moves it. */
    public long toDisplayTime(long time) {
        // Passing minus the earliest start offset undoes the offset that firstStartTime adds. With
        // the light starting 20 minutes early and a 07:00 wake-up, the trigger is 06:40 and the
        // returned time is 07:00.
        return getTriggerTime(time, -getMinStartOffset());
    }

    /**
     * The trigger of a day moved with its wake-up: on a sun alarm to the sunrise or sunset of that day (plus the
     * displacement), on a time shift or change to that day's wake-up of AppHelper.wakeupTimes (after the target day the target's).
     */
    long toShiftedTrigger(long trigger) {
        // A trigger is the wake-up time plus the earliest start offset. The offset is taken off
        // here so the code works on the wake-up time, and it is added back to the result.
        long offset = TimeUnit.MINUTES.toMillis(getMinStartOffset());
        long wakeUp = trigger - offset;
        if (shiftType == ShiftType.TIME_SHIFT || shiftType == ShiftType.TIME_CHANGE) {
            // times.get(0) below needs a non-empty list. Entry k is taken as the wake-up time k
            // days after entry 0.
            List<Long> times = AppHelper.wakeupTimes(this);
            // Rounding the day count absorbs the 23- or 25-hour days of a DST change; for example,
            // 2.96 days rounds to 3.
            int day = (int) Math.round((wakeUp - times.get(0)) / 86400000.0);
            // Days before the list's first entry keep their set trigger.
            if (day < 0) return trigger;
            // Within the list, day 2 takes entry 2 with no added days. Past the last entry, the
            // last wake-up time is repeated on later days: with 5 entries and day 7, it is entry 4
            // moved 3 calendar days ahead.
            return addDays(times.get(Math.min(day, times.size() - 1)), Math.max(day - times.size() + 1, 0)) + offset;
        }
        if (!usesSundial()) return trigger;
        // The sun time is looked up for the calendar date on which the wake-up falls in the
        // alarm's zone, and oneDay() limits the search to that day.
        ZoneId zone = getTimeZone().toZoneId();
        SunTimes sun = SunTimes.compute().on(Instant.ofEpochMilli(wakeUp).atZone(zone).toLocalDate()).timezone(zone)
                .at(sundialLocation.location.getLatitude(), sundialLocation.location.getLongitude()).oneDay().execute();
        ZonedDateTime sunTime = shiftType == ShiftType.SUNRISE ? sun.getRise() : sun.getSet();
        // no sunrise or sunset that day (polar day or night): the set wake-up time stays
        if (sunTime == null) return trigger;
        // Example: a sunrise at 06:12, a displacement of -10 and an earliest start of -20 give a
        // wake-up of 06:02 and a trigger of 05:42.
        return sunTime.toInstant().toEpochMilli() + TimeUnit.MINUTES.toMillis(sundialDisplaceMinutes) + offset;
    }

    /** The time whose device clock reads what the alarm's zone clock reads at time. */
    public long toLocalTime(long time) {
        // Example: with the alarm zone at UTC+2 and the device zone at UTC+0, the alarm clock
        // reads 12:00 at 10:00 UTC. The result is two hours later, when the device clock reads
        // 12:00. Both offsets are taken at time, so DST in either zone counts.
        return time + getTimeZone().getOffset(time) - TimeZone.getDefault().getOffset(time);
    }

    /**
     * TIME_CHANGE uses timeChangeStep; every other type uses timeShiftStep.
     */
    public int getStepMinutes() {
        return shiftType == ShiftType.TIME_CHANGE ? timeChangeStep : timeShiftStep;
    }

    /** How far the wake-up time moves on the device clock, in ms; negative when it moves earlier. */
    public long getShiftRange() {
        // For a gentle time change, the range is the current wake-up time minus the start time,
        // both in minutes of the day. Without a fixed start (hour -1), the start equals the
        // wake-up time and the range is 0.
        if (shiftType == ShiftType.TIME_CHANGE) {
            int start = timeChangeStartHour < 0 ? wakeUpHour * 60 + wakeUpMinute : timeChangeStartHour * 60 + timeChangeStartMinute;
            // Example: a start of 06:00 (360) and a wake-up of 07:30 (450) give +90 minutes, which
            // is 5,400,000 ms.
            return TimeUnit.MINUTES.toMillis(wakeUpHour * 60 + wakeUpMinute - start);
        }
        // For the other types, the range is the difference between the two zones' offsets at the
        // target time, so DST on the target date counts. Example: a device at UTC+1 and a target
        // at UTC-5 give 1 h - (-5 h) = +6 h, because 07:00 in the target zone is 13:00 on the
        // device clock.
        long target = getTargetTime();
        return TimeZone.getDefault().getOffset(target) - TimeZone.getTimeZone(targetTimeZone).getOffset(target);
    }

    /** Days the move takes at getStepMinutes() a day. */
    public int getShiftDays() {
        // This is a ceiling division: 90 minutes at 30 a day take 3 days, and 100 minutes take
        // (100 + 29) / 30 = 4. The step is raised to at least 1, so a step of 0 cannot divide by
        // zero.
        long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(getShiftRange()));
        int step = Math.max(getStepMinutes(), 1);
        return (int) ((minutes + step - 1) / step);
    }

    /** The final wake-up: in the target zone on the target date, or for a time change the day it is reached from its start. */
    public long getTargetTime() {
        Calendar c;
        // There is no call cycle. For TIME_CHANGE, getShiftDays uses getShiftRange, whose
        // TIME_CHANGE branch does not call this method. For the other types, getShiftRange calls
        // this method, but this else branch does not use getShiftDays.
        if (shiftType == ShiftType.TIME_CHANGE) {
            c = Calendar.getInstance();
            // Without a fixed start date (0), the days count from today in the device zone.
            if (timeChangeStartDate > 0) c.setTimeInMillis(timeChangeStartDate);
            c.add(Calendar.DATE, getShiftDays());
        } else {
            c = Calendar.getInstance(TimeZone.getTimeZone(targetTimeZone));
            // Calendar.set(year, month, day) leaves the time fields at the current instant's
            // values, and the lines below replace them with the wake-up time in the target zone.
            c.set(targetYear, targetMonth, targetDay);
        }
        c.set(Calendar.HOUR_OF_DAY, wakeUpHour);
        c.set(Calendar.MINUTE, wakeUpMinute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Takes the start of a gentle time change from defaults. */
    public void setFromDefaults(AlarmSettings defaults) {
        timeChangeStartHour = defaults.timeChangeStartHour;
        timeChangeStartMinute = defaults.timeChangeStartMinute;
        timeChangeStartDate = defaults.timeChangeStartDate;
    }

    /**
     * Copies every shift field. sundialLocation is assigned by reference, so afterwards both
     * settings hold the same SavedLocation object.
     */
    void copyShiftTo(AlarmSettings other) {
        other.shiftType = shiftType;
        other.sundialLocation = sundialLocation;
        other.sundialDisplaceMinutes = sundialDisplaceMinutes;
        other.sundialTimeZone = sundialTimeZone;
        other.useDefaultTimeZone = useDefaultTimeZone;
        other.targetTimeZone = targetTimeZone;
        other.targetYear = targetYear;
        other.targetMonth = targetMonth;
        other.targetDay = targetDay;
        other.useSleepHours = useSleepHours;
        other.sleepHours = sleepHours;
        other.timeShiftStep = timeShiftStep;
        other.timeChangeStep = timeChangeStep;
        other.timeChangeStartHour = timeChangeStartHour;
        other.timeChangeStartMinute = timeChangeStartMinute;
        other.timeChangeStartDate = timeChangeStartDate;
    }

    /**
     * Keys are the field name plus tag, matching saveShift, and a missing key keeps the current
     * value. ShiftType.valueOf throws IllegalArgumentException when the stored name is not a
     * ShiftType constant.
     */
    void loadShift(SharedPreferences preferences, String tag) {
        shiftType = ShiftType.valueOf(preferences.getString("shiftType" + tag, shiftType.name()));
        SavedLocation location = SavedLocation.load(preferences, "sundialLocation" + tag);
        // A null result from SavedLocation.load keeps the current location.
        if (location != null) sundialLocation = location;
        sundialDisplaceMinutes = preferences.getInt("sundialDisplaceMinutes" + tag, sundialDisplaceMinutes);
        sundialTimeZone = preferences.getString("sundialTimeZone" + tag, sundialTimeZone);
        useDefaultTimeZone = preferences.getBoolean("useDefaultTimeZone" + tag, useDefaultTimeZone);
        targetTimeZone = preferences.getString("targetTimeZone" + tag, targetTimeZone);
        targetYear = preferences.getInt("targetYear" + tag, targetYear);
        targetMonth = preferences.getInt("targetMonth" + tag, targetMonth);
        targetDay = preferences.getInt("targetDay" + tag, targetDay);
        useSleepHours = preferences.getBoolean("useSleepHours" + tag, useSleepHours);
        sleepHours = preferences.getInt("sleepHours" + tag, sleepHours);
        timeShiftStep = preferences.getInt("timeShiftStep" + tag, timeShiftStep);
        timeChangeStep = preferences.getInt("timeChangeStep" + tag, timeChangeStep);
        timeChangeStartHour = preferences.getInt("timeChangeStartHour" + tag, timeChangeStartHour);
        timeChangeStartMinute = preferences.getInt("timeChangeStartMinute" + tag, timeChangeStartMinute);
        timeChangeStartDate = preferences.getLong("timeChangeStartDate" + tag, timeChangeStartDate);
    }

    void saveShift(SharedPreferences.Editor editor, String tag) {
        editor.putString("shiftType" + tag, shiftType.name());
        if (sundialLocation != null) sundialLocation.writeTo(editor, "sundialLocation" + tag);
        editor.putInt("sundialDisplaceMinutes" + tag, sundialDisplaceMinutes);
        editor.putString("sundialTimeZone" + tag, sundialTimeZone);
        editor.putBoolean("useDefaultTimeZone" + tag, useDefaultTimeZone);
        editor.putString("targetTimeZone" + tag, targetTimeZone);
        editor.putInt("targetYear" + tag, targetYear);
        editor.putInt("targetMonth" + tag, targetMonth);
        editor.putInt("targetDay" + tag, targetDay);
        editor.putBoolean("useSleepHours" + tag, useSleepHours);
        editor.putInt("sleepHours" + tag, sleepHours);
        editor.putInt("timeShiftStep" + tag, timeShiftStep);
        editor.putInt("timeChangeStep" + tag, timeChangeStep);
        editor.putInt("timeChangeStartHour" + tag, timeChangeStartHour);
        editor.putInt("timeChangeStartMinute" + tag, timeChangeStartMinute);
        editor.putLong("timeChangeStartDate" + tag, timeChangeStartDate);
    }

    //----------------------------------------------------------------------------

    public long startDateMillis() {
        // Midnight of the repeat start date in the device zone. The six-argument Calendar.set
        // leaves the millisecond field as it was at the current instant.
        Calendar c = Calendar.getInstance();
        c.set(repeatStartDateYear, repeatStartDateMonth, repeatStartDateDay, 0, 0, 0);
        return c.getTimeInMillis();
    }

    // -------- public use --------

    /**
     * Next trigger time not before startDateTime, shifted by the given minutes
     * @param startDateTime minimal time the alarm may run
     */
    public long getTriggerTime(long startDateTime, int offsetMinutes) {
        // offsetMinutes is a shift in minutes. It is added after the repeat rule has picked the day, so it
        // never changes which day is chosen.
        // A sun or time-shift alarm moves each day's trigger (toShiftedTrigger), maybe before its set time: its
        // search starts a day earlier and takes the first moved trigger still to come.
        long setTime = nextTriggerTime(shiftType == ShiftType.NO ? startDateTime : addDays(startDateTime, -1));
        long triggerTime = toShiftedTrigger(setTime);
        // A moved trigger, or a day's start that a negative offset puts on the day before, can lie before
        // startDateTime: then search again from just after that day's wake-up time (or its start, when later).
        while (triggerTime < startDateTime) triggerTime = toShiftedTrigger(setTime = nextTriggerTime(Math.max(setTime, setTime - TimeUnit.MINUTES.toMillis(getMinStartOffset())) + 1));
        return triggerTime + TimeUnit.MINUTES.toMillis(offsetMinutes);

    }

    /** Snooze length for the given attempt.
     * May get negative for a very high number of attempts **/
    private int snoozeMinutesForAttempt(int attempt) {
        // Attempt 1 gets the full length. Example: with length 5 and shorten 2, attempts 1 to 4
        // give 5, 3, 1 and -1 minutes.
        return snoozeLengthMinutes - (attempt - 1) * snoozeShortenMinutes;
    }

    public int snoozeMinutesClamped(int attempt) {
        // In the example above, attempt 4 gives 0 instead of -1.
        return Math.max(snoozeMinutesForAttempt(attempt), 0);
    }

    /** Ramp duration after snooze, shortened once the snooze length gets negative; at least 1 minute **/
    public int rampDurationForAttempt(int attempt) {
        // The raw length minus the clamped length is 0 while the snooze length is not negative,
        // and equals the negative length otherwise. Example: a ramp of 5 with a length of -3 gives
        // 5 - 3 = 2, and a length of -6 gives -1, which is raised to 1.
        return Math.max(rampDurationMinutesAfterSnooze + snoozeMinutesForAttempt(attempt)
                - snoozeMinutesClamped(attempt), 1);
    }

    // -------- main algorithm --------

    /**
     * Triggertime is the date the alarm should run (maybe adjusted to other profile options)
     * @param startDateTime minimal time the alarm may run
     */
    private long nextTriggerTime(long startDateTime) {
        // Each branch looks for a trigger, meaning a due day's wake-up time plus
        // getMinStartOffset(), that lies later than startDateTime. A startDateTime equal to a
        // trigger counts as past it.
        if (repeatFrequency.equals("daily")) {
            // startDate is the first trigger the rule allows, on the repeat start date itself.
            long startDate = firstStartTime(startDateMillis());
            if (startDateTime < startDate) return startDate;
            // Calendar days (rounded, so a DST change keeps the count) since the start date's first start, modulo the interval. With interval 3,
            // a time 4 days later gives diff 1, so the next due day is 2 days ahead.
            int diff = (int)Math.round((firstStartTime(startDateTime) - startDate) / 86400000.0) % repeatInterval;
            // A due day whose trigger is still ahead is taken as it is. On a due day that is past
            // its trigger, days below equals repeatInterval, so interval 2 moves two days on.
            if (diff == 0 && startDateTime < firstStartTime(startDateTime)) return firstStartTime(startDateTime);
            int days = repeatInterval - diff;
            return firstStartTime(addDays(startDateTime, days));

        } else if (repeatFrequency.equals("weekly")) {
            long startWeek = startDateMillis();
            // The first selected weekday trigger from the start date onward anchors the week
            // count.
            startWeek = nextWeekTime(startWeek);
            if (startDateTime < startWeek) return startWeek;
            // Counts whole weeks between the two weeks, measured from the first selected weekday
            // in each (rounded days divided by 7), modulo the interval. With interval 2, weeks 3
            // apart give 1.
            int diff = (int) (Math.round((firstWeekdayTime(startDateTime) - firstWeekdayTime(startWeek)) / 86400000.0) / 7 % repeatInterval);
            // In a due week that still has a selected weekday ahead, nextWeekTime finds it.
            // Otherwise days counts weeks here, and the jump lands on the first selected weekday
            // of the next due week; for example, diff 1 at interval 2 moves one week on.
            if (diff == 0 && startDateTime < lastWeekdayTime(startDateTime)) return nextWeekTime(startDateTime);
            int days = repeatInterval - diff;
            return firstWeekdayTime(addDays(startDateTime, days * 7));

        } else if (repeatFrequency.equals("monthly")) {
            long startMonth = startDateMillis();
            // The anchor is the first matching month-day trigger from the repeat start date
            // onward.
            startMonth = nextMonthlyTime(startMonth);
            if (startDateTime < startMonth) return startMonth;
            // Calendar months between the anchor's month and the month of startDateTime, modulo
            // the interval.
            int diff = monthsBetween(firstMonthDayTime(startMonth), firstMonthDayTime(startDateTime)) % repeatInterval;
            if (diff == 0 && startDateTime < lastMonthDayTime(startDateTime)) return nextMonthlyTime(startDateTime);
            // addMonths lands on the 1st of the target month, and firstMonthDayTime then picks
            // that month's first matching day. Interval 3 with diff 1 jumps two months.
            int months = repeatInterval - diff;
            return  firstMonthDayTime(addMonths(startDateTime, months));

        } else {
            // One-time alarm: today's trigger while it is still ahead, otherwise tomorrow's.
            // Example: with a 07:00 wake-up and an offset of -20, asked at 06:50, 06:40 is past,
            // so the result is 06:40 tomorrow.
            int diff = 0;
            if (startDateTime >= firstStartTime(startDateTime)) diff++;
            return firstStartTime(addDays(startDateTime, diff));
        }
    }

    public int getMinStartOffset() {
        // The result is the earliest start among the active channels, or 0 when none is active.
        // The first pass raises the 0 seed to the latest active start, so the second pass, which
        // takes minima, can end above 0 when every active start is positive. Example: light at -20
        // and vibration at 5 give -20, while only sound at 3 gives 3.
        int earliestStart = 0;
        if (lightActive)     earliestStart = Math.max(lightStartMinutes, earliestStart);
        if (soundActive)     earliestStart = Math.max(soundStartMinutes, earliestStart);
        if (vibrationActive) earliestStart = Math.max(vibrationStartMinutes, earliestStart);
        if (lightActive)     earliestStart = Math.min(lightStartMinutes, earliestStart);
        if (soundActive)     earliestStart = Math.min(soundStartMinutes, earliestStart);
        if (vibrationActive) earliestStart = Math.min(vibrationStartMinutes, earliestStart);
        return earliestStart;
    }

    public int getMaxStartOffset() {
        // Mirror of getMinStartOffset: the latest end (start plus ramp) among the active channels,
        // or 0 when none is active. The defaults (light -20 + 20 = 0, sound 0 + 5 = 5) give 5, and
        // a lone light ending at -5 gives -5.
        int lastStart = 0;
        if (lightActive)     lastStart = Math.min(lightStartMinutes + lightRampDurationMinutes, lastStart);
        if (soundActive)     lastStart = Math.min(soundStartMinutes + soundRampDurationMinutes, lastStart);
        if (vibrationActive) lastStart = Math.min(vibrationStartMinutes + vibrationRampDurationMinutes, lastStart);
        if (lightActive)     lastStart = Math.max(lightStartMinutes + lightRampDurationMinutes, lastStart);
        if (soundActive)     lastStart = Math.max(soundStartMinutes + soundRampDurationMinutes, lastStart);
        if (vibrationActive) lastStart = Math.max(vibrationStartMinutes + vibrationRampDurationMinutes, lastStart);
        return lastStart;
    }

    public int getSoundStepCount() {
        return soundForceSpeakers ? 4 : 3;
    }

    // -------- week --------

    long nextWeekTime(long startDateTime) {
        // Three cases within the locale week of startDateTime. Before the trigger of its first
        // selected weekday, that trigger is returned. Before the trigger of its last selected
        // weekday, the next selected one is returned. Otherwise, the first selected weekday's
        // trigger a week later is returned.
        if (startDateTime < firstWeekdayTime(startDateTime)) return firstWeekdayTime(startDateTime);
        if (startDateTime < lastWeekdayTime(startDateTime)) {
            return nextWeekdayTime(startDateTime);
        } else {
            return firstWeekdayTime(addDays(startDateTime, 7));
        }
    }

    int dayOfWeek(long d) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(d);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    long weekdayTime(long startDateTime, int targetDay) {
        int dayOfWeek = dayOfWeek(startDateTime);
        Calendar c = Calendar.getInstance();
        // Both days are counted from the locale's first day of the week, so the result stays
        // inside the week containing startDateTime; firstDayOfWeek is then reused to hold the day
        // difference. Example with Monday first: from Wednesday (4), Friday (6) is 4 - 2 = +2 days
        // and Monday (2) is 0 - 2 = -2 days.
        int firstDayOfWeek = c.getFirstDayOfWeek();
        int nextDaysDiff = (7 + targetDay - firstDayOfWeek) % 7;
        int packetStartDaysDiff = (7 + dayOfWeek - firstDayOfWeek) % 7;
        firstDayOfWeek = nextDaysDiff - packetStartDaysDiff;
        return firstStartTime(addDays(startDateTime, firstDayOfWeek));
    }

    boolean isWeekdaySet(int day) {
        // day is a Calendar day-of-week constant, from 1 (Sunday) to 7 (Saturday).
        return ((1 << day) & repeatWeekdaysBits) > 0 || repeatWeekdaysBits == 0;
    }

    /**
     * Respect international week order to find the first day of the week, e.g. sunday or monday
     * Add offset days
     * @param firstDay: 1-7
     * @param offset: to add to firstDay
     * @return 1-7
     */
    int weekdayOffset(int firstDay, int offset) {
        // Example: firstDay 7 (Saturday) plus 3 gives (6 + 3) % 7 + 1 = 3, which is Tuesday.
        firstDay--; // 0-6
        int day = firstDay + offset; // 0-12
        day = day % 7; //0-6
        day++;
        return day;
    }


    long firstWeekdayTime(long startDateTime) {
        Calendar c = Calendar.getInstance();
        int firstWeekday = c.getFirstDayOfWeek();
        // Walks the seven days in locale order from the first day of the week and takes the first
        // selected one. It returns 0 only for a non-zero mask with none of bits 1 to 7 set.
        for (int i = 0; i < 7; i++) {
            if (isWeekdaySet(weekdayOffset(firstWeekday, i)))
                return weekdayTime(startDateTime, weekdayOffset(firstWeekday, i));
        }
        return 0;
    }
    long lastWeekdayTime(long startDateTime) {
        Calendar c = Calendar.getInstance();
        int firstWeekday = c.getFirstDayOfWeek();
        // The same walk, backwards from the last day of the locale week.
        for (int i = 6; i >= 0; i--) {
            if (isWeekdaySet(weekdayOffset(firstWeekday, i)))
                return weekdayTime(startDateTime, weekdayOffset(firstWeekday, i));
        }
        return 0;
    }

    long nextWeekdayTime(long startDateTime) {
        Calendar c = Calendar.getInstance();
        int dayOfWeek = dayOfWeek(startDateTime);
        // firstPacketDay is the number of days of the locale week before the day of startDateTime,
        // so the loop covers that day through the end of the week. With Monday first and a
        // Thursday, that is 7 - 3 = 4 days, Thursday to Sunday. A selected day today counts only
        // while its trigger is ahead, and the result is 0 when none remains.
        int firstPacketDay = (7 + dayOfWeek - c.getFirstDayOfWeek()) % 7;
        for (int i = 0; i < 7 - firstPacketDay; i++) {
            long targetTime = weekdayTime(startDateTime, weekdayOffset(dayOfWeek, i));
            if (isWeekdaySet(weekdayOffset(dayOfWeek, i)) && startDateTime < targetTime) return targetTime;
        }
        return 0;
    }

    // -------------- month --------------

    int daysInMonth(long d) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(d);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * @param day: 1-31
     */
    boolean isMonthDaySet(int day) {
        // The shift operator binds looser than minus, so 1 << day - 1 means 1 << (day - 1).
        return ((1 << day - 1) & repeatMonthDaysBits) > 0 || repeatMonthDaysBits == 0;
    }

    boolean hasMonthDayAfter(int currentDay) {
        // Checks only days up to 31, so for day 31 the result is false.
        for (int i = currentDay + 1; i <= 31; i++) {
            if (isMonthDaySet(i)) return true;
        }
        return false;
    }

    boolean matchesMonthDay(int day, int maxDayOfMonth) {
        // The last day of the month also stands in for selected days the month lacks. With only
        // the 31st selected, a 30-day month matches on the 30th and February on its 28th or 29th.
        // && binds tighter than ||.
        return isMonthDaySet(day) || day == maxDayOfMonth && hasMonthDayAfter(day);
    }

    int dayOfMonth(long d) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(d);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /** Moves to the target day of the same month and sets the start time of that day **/
    long monthDayTime(long startDateTime, int targetDay) {
        // Example: from the 10th, target 3 moves -7 days, and firstStartTime then sets the time of
        // day.
        int dayOfMonth = dayOfMonth(startDateTime);
        int daysDiff = targetDay - dayOfMonth;
        return firstStartTime(addDays(startDateTime, daysDiff));
    }
    long firstMonthDayTime(long startDateTime) {
        // Searches from the 1st for the first matching day in the month of startDateTime, and
        // returns 0 when no day of that month matches.
        int maxDayOfMonth = daysInMonth(startDateTime);
        for (int i = 1; i <= maxDayOfMonth; i++) {
            if (matchesMonthDay(i, maxDayOfMonth))
                return monthDayTime(startDateTime, i);
        }
        return 0;
    }
    long lastMonthDayTime(long startDateTime) {
        // The same search, backwards from the last day of the month.
        int maxDayOfMonth = daysInMonth(startDateTime);
        for (int i = maxDayOfMonth; i > 0; i--) {
            if (matchesMonthDay(i, maxDayOfMonth))
                return monthDayTime(startDateTime, i);
        }
        return 0;
    }
    long nextMonthDayAfter(long startDateTime) {
        int maxDayOfMonth = daysInMonth(startDateTime);
        int dayOfMonth = dayOfMonth(startDateTime);
        // Starts at today, so a matching today still counts while its trigger is ahead. Returns 0
        // when no matching day remains this month.
        for (int i = dayOfMonth; i <= maxDayOfMonth; i++) {
            long nextPacket = monthDayTime(startDateTime, i);
            if (matchesMonthDay(i, maxDayOfMonth) && startDateTime < nextPacket) return nextPacket;
        }
        return 0;
    }

    long nextMonthlyTime(long startDateTime) {
        // The same three cases as nextWeekTime, applied to the month of startDateTime.
        if (startDateTime < firstMonthDayTime(startDateTime)) return firstMonthDayTime(startDateTime);
        if (startDateTime < lastMonthDayTime(startDateTime)) {
            return nextMonthDayAfter(startDateTime);
        } else {
            return firstMonthDayTime(addMonths(startDateTime, 1));
        }
    }

    int monthsBetween(long milliseconds1, long milliseconds2) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds2);
        // Counts calendar month boundaries and ignores days. November of one year to February of
        // the next gives 3, and the 31st to the 1st of the next month gives 1.
        int allMonths = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
        c.setTimeInMillis(milliseconds1);
        allMonths -= c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
        return allMonths;
    }

    public boolean isNoRepeat() {
        return repeatFrequency.equals("no");
    }

    public boolean isWeekdaysOnly() {
        // With mask 0 every day counts as set, so this method and isWeekendOnly return false and
        // isAllWeekdays returns true.
        return !isWeekdaySet(Calendar.SUNDAY) && isWeekdaySet(Calendar.MONDAY) && isWeekdaySet(Calendar.TUESDAY) && isWeekdaySet(Calendar.WEDNESDAY)
                && isWeekdaySet(Calendar.THURSDAY) && isWeekdaySet(Calendar.FRIDAY) && !isWeekdaySet(Calendar.SATURDAY);
    }

    public boolean isWeekendOnly() {
        return isWeekdaySet(Calendar.SUNDAY) && !isWeekdaySet(Calendar.MONDAY) && !isWeekdaySet(Calendar.TUESDAY) && !isWeekdaySet(Calendar.WEDNESDAY)
                && !isWeekdaySet(Calendar.THURSDAY) && !isWeekdaySet(Calendar.FRIDAY) && isWeekdaySet(Calendar.SATURDAY);
    }

    public boolean isAllWeekdays() {
        return isWeekdaySet(Calendar.SUNDAY) && isWeekdaySet(Calendar.MONDAY) && isWeekdaySet(Calendar.TUESDAY) && isWeekdaySet(Calendar.WEDNESDAY)
                && isWeekdaySet(Calendar.THURSDAY) && isWeekdaySet(Calendar.FRIDAY) && isWeekdaySet(Calendar.SATURDAY);
    }

    public boolean isAllMonthDays() {
        // True for mask 0, or when bits 0 to 30 are all set.
        for (int i = 1; i <= 31; i++) {
            if (!isMonthDaySet(i)) return false;
        }
        return true;
    }


    void addWeekday(int day) {
        // Only sets a bit. Starting from mask 0, which accepts every day, the first call narrows
        // the selection to that one day.
        repeatWeekdaysBits = repeatWeekdaysBits | (1 << day);
    }
    void addMonthDay(int day) {
        // Days 1 to 31 go to bit day - 1, matching isMonthDaySet. The default mask 1 already holds
        // the 1st.
        repeatMonthDaysBits = repeatMonthDaysBits | (1 << (day - 1));
    }



    public void setStartDateFrom(long milliSeconds) {
        // Stores the date of milliSeconds in the device zone, with the month zero-based as
        // Calendar.MONTH gives it; startDateMillis reverses this.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliSeconds);
        repeatStartDateDay = c.get(Calendar.DATE);
        repeatStartDateMonth = c.get(Calendar.MONTH);
        repeatStartDateYear = c.get(Calendar.YEAR);
    }

    // -------- time-setting --------

    /**
     * @return wake-up time on the day of startDate, shifted by the earliest start offset
     */
    long firstStartTime(long startDate) {
        // Example: a 07:00 wake-up and an earliest start of -20 give 06:40 that day. A positive
        // offset can cross midnight: 23:55 plus 10 minutes is 00:05 the next day.
        return atWakeUpTime(startDate) + TimeUnit.MINUTES.toMillis(getMinStartOffset()) ;
    }

    public long atWakeUpTime(long startDate) {
       // Keeps the date of startDate in the device zone, sets the wake-up hour and minute, and
       // clears seconds and milliseconds.
       Calendar c = Calendar.getInstance();
       c.setTimeInMillis(startDate);
       c.set(Calendar.HOUR_OF_DAY, wakeUpHour);
       c.set(Calendar.MINUTE, wakeUpMinute);
       c.set(Calendar.SECOND, 0);
       c.set(Calendar.MILLISECOND, 0);
       return c.getTimeInMillis();
   }

    long addDays(long startDateTime, int days) {
        // Adding calendar days keeps the local time of day across a DST change, whereas adding
        // 86,400,000 ms per day would move it by an hour.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startDateTime);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }
    long addMonths(long startDateTime, int months) {
        // Returns the 1st of the month that lies months later, at 00:00 in the device zone; the
        // millisecond field keeps the input's value, and m % 12 is the zero-based month. Example:
        // month 10 (November) plus 3 gives month 1 (February) of the next year.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startDateTime);
        int m = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
        m += months;
        c.set(m / 12, m % 12,1,0,0,0);
        return c.getTimeInMillis();
    }

    @Override
    public String toString() {
        // Produces one line of the main fields. The sound entries are appended through their own
        // toString with no separator, and the text ends with two line breaks.
        return "AlarmSettings{" +
                "  name=" + name +
                ", alarmActive=" + alarmActive +
                ", wakeUpHour=" + wakeUpHour +
                ", wakeUpMinute=" + wakeUpMinute +
                ", maxWakeUpMinutes=" + maxWakeUpMinutes +
                ", repeatProfile=" + repeatProfile +
                ", repeatFrequency=" + repeatFrequency +
                ", repeatInterval=" + repeatInterval +
                ", repeatWeekdaysBits=" + repeatWeekdaysBits +
                ", repeatMonthDaysBits=" + repeatMonthDaysBits +
                ", repeatStartDateDay=" + repeatStartDateDay +
                ", repeatStartDateMonth=" + repeatStartDateMonth +
                ", repeatStartDateYear=" + repeatStartDateYear +
                ", snoozePossible=" + snoozePossible +
                ", snoozeAutoEnabled=" + snoozeAutoEnabled +
                ", snoozeAutoTime=" + snoozeAutoTime +
                ", snoozeLengthMinutes=" + snoozeLengthMinutes +
                ", snoozePossibleTimes=" + snoozePossibleTimes +
                ", snoozeShortenMinutes=" + snoozeShortenMinutes +
                ", snoozePossibleMinutes=" + snoozePossibleMinutes +
                ", snoozeText=" + snoozeText +
                ", snoozeAlpha=" + snoozeAlpha +
                ", snoozeBrightness=" + snoozeBrightness +
                ", snoozeModes=" + snoozeModes +
                ", rampDurationMinutesAfterSnooze=" + rampDurationMinutesAfterSnooze +
                ", lightActive=" + lightActive +
                ", lightStartMinutes=" + lightStartMinutes +
                ", lightRampDurationMinutes=" + lightRampDurationMinutes +
                ", lightFinalAlpha=" + lightFinalAlpha +
                ", lightStartAlpha=" + lightStartAlpha +
                ", lightFinalBrightness=" + lightFinalBrightness +
                ", lightStartBrightness=" + lightStartBrightness +
                ", lightUseFlashlight=" + lightUseFlashlight +
                ", flashLightCameraId=" + flashLightCameraId +
                ", lightFinalPulse=" + lightFinalPulse +
                ", lightFinalPulseInterval=" + lightFinalPulseInterval +
                ", lightFinalPulseAlpha=" + lightFinalPulseAlpha +
                ", soundActive=" + soundActive +
                ", soundStartMinutes=" + soundStartMinutes +
                ", soundRampDurationMinutes=" + soundRampDurationMinutes +
                ", soundFinalVolume=" + soundFinalVolume +
                ", soundSnoozeVolume=" + soundSnoozeVolume +
                ", soundForceSpeakers=" + soundForceSpeakers +
                ", soundChangeFinal=" + soundChangeFinal +
                ", vibrationActive=" + vibrationActive +
                ", vibrationStartMinutes=" + vibrationStartMinutes +
                ", vibrationRampDurationMinutes=" + vibrationRampDurationMinutes +
                ", vibrationStartIntervalSeconds=" + vibrationStartIntervalSeconds +
                ", vibrationFinalIntervalSeconds=" + vibrationFinalIntervalSeconds +
                ", vibrationStartLengthMilliseconds=" + vibrationStartLengthMilliseconds +
                ", vibrationFinalLengthMilliseconds=" + vibrationFinalLengthMilliseconds +
                ", alarmText=" + alarmText +
                ", overTimeText=" + overTimeText +
                ", weatherAnimation=" + weatherAnimation +
                ", showClothesSymbols=" + showClothesSymbols +
                ", clothIndex=" + clothIndex +
                ", showInfo=" + showInfo +
                ", keyboardLight=" + keyboardLight +
                soundEntriesToString() +
                ", showGoodMorning=" + showGoodMorning +
                ", showCountdowns=" + showCountdowns +
                ", goodMorningText=" + goodMorningText +
                ", goodMorningPresentDuration=" + goodMorningPresentDuration +
                ", startAppEnabled=" + startAppEnabled +
                ", startApp=" + startApp +
                ", lightOnAfterWakeup=" + lightOnAfterWakeup +
                ", iconFile=" + iconFile +
                ", infoAlphaWakeupShow=" + infoAlphaWakeupShow +
                ", weatherPresentDuration='" + weatherPresentDuration + '\'' +
                ", countdownsPresentDuration='" + countdownsPresentDuration + '\'' +
                ", autoSlide='" + autoSlide + '\'' +
                ", weatherCompactView='" + weatherCompactView + '\'' +
                ", countdownCompactView='" + countdownCompactView + '\'' +
                ", forecastResolution='" + forecastResolution + '\'' +
                ", showWorkout='" + showWorkout + '\'' +
                ", workoutPresentDuration='" + workoutPresentDuration + '\'' +
                ", autoStartWorkout='" + autoStartWorkout + '\'' +
                '}' + "\n\n";
    }


    // ------------ copy & load, save -----------
    public String soundEntriesToString() {
        // Concatenates the toString of each entry in array order.
        String soundEntriesString = "";
        for (int i = 0; i < soundEntries.length; i++) {
            soundEntriesString += soundEntries[i].toString();
        }
        return soundEntriesString;
    }

    public void copyDatesTo(AlarmSettings other) {
        // Copies only the wake-up time and the whole repeat rule; shift settings go through
        // copyShiftTo.
        other.wakeUpHour = wakeUpHour;
        other.wakeUpMinute = wakeUpMinute;
        other.repeatProfile = repeatProfile;
        other.repeatFrequency = repeatFrequency;
        other.repeatInterval = repeatInterval;
        other.repeatWeekdaysBits = repeatWeekdaysBits;
        other.repeatMonthDaysBits = repeatMonthDaysBits;
        other.repeatStartDateDay = repeatStartDateDay;
        other.repeatStartDateMonth = repeatStartDateMonth;
        other.repeatStartDateYear = repeatStartDateYear;
    }

    public AlarmSettings copy() {
        // The constructor gives the new instance the current start date and wake-up time, and
        // copyDatesTo then replaces them.
        AlarmSettings other = new AlarmSettings();
        other.name = name;
        copyDatesTo(other);

        other.maxWakeUpMinutes = maxWakeUpMinutes;
        other.snoozePossible = snoozePossible;
        other.snoozeAutoEnabled = snoozeAutoEnabled;
        other.snoozeAutoTime = snoozeAutoTime;
        other.snoozeLengthMinutes = snoozeLengthMinutes;
        other.snoozePossibleTimes = snoozePossibleTimes;
        other.snoozeShortenMinutes = snoozeShortenMinutes;
        other.snoozePossibleMinutes = snoozePossibleMinutes;
        other.snoozeAlpha = snoozeAlpha;
        other.snoozeBrightness = snoozeBrightness;
        other.snoozeModes = snoozeModes;
        other.rampDurationMinutesAfterSnooze = rampDurationMinutesAfterSnooze;


        other.lightActive = lightActive;
        other.lightStartMinutes = lightStartMinutes;
        other.lightRampDurationMinutes = lightRampDurationMinutes;
        other.lightFinalAlpha = lightFinalAlpha;
        other.lightStartAlpha = lightStartAlpha;
        other.lightFinalBrightness = lightFinalBrightness;
        other.lightStartBrightness = lightStartBrightness;
        other.lightUseFlashlight = lightUseFlashlight;
        other.flashLightCameraId = flashLightCameraId;
        other.lightFinalPulse = lightFinalPulse;
        other.lightFinalPulseInterval = lightFinalPulseInterval;
        other.lightFinalPulseAlpha = lightFinalPulseAlpha;
        other.soundActive = soundActive;
        other.soundStartMinutes = soundStartMinutes;
        other.soundRampDurationMinutes = soundRampDurationMinutes;
        other.soundFinalVolume = soundFinalVolume;
        other.soundSnoozeVolume = soundSnoozeVolume;
        other.soundForceSpeakers = soundForceSpeakers;
        other.soundChangeFinal = soundChangeFinal;
        other.vibrationActive = vibrationActive;
        other.vibrationStartMinutes = vibrationStartMinutes;
        other.vibrationRampDurationMinutes = vibrationRampDurationMinutes;
        other.vibrationStartIntervalSeconds = vibrationStartIntervalSeconds;
        other.vibrationFinalIntervalSeconds = vibrationFinalIntervalSeconds;
        other.vibrationStartLengthMilliseconds = vibrationStartLengthMilliseconds;
        other.vibrationFinalLengthMilliseconds = vibrationFinalLengthMilliseconds;
        other.alarmText = alarmText;
        other.snoozeText = snoozeText;
        other.overTimeText = overTimeText;
        other.showInfo = showInfo;
        other.keyboardLight = keyboardLight;
        // Entries are copied field by field into the new instance's own SoundRecord objects, so
        // changing a record of the copy leaves the records of this instance untouched.
        for (int i = 0; i < soundEntries.length; i++) {
            other.soundEntries[i].providerType = soundEntries[i].providerType;
            other.soundEntries[i].soundName = soundEntries[i].soundName;
            other.soundEntries[i].displayName = soundEntries[i].displayName;
            other.soundEntries[i].category = soundEntries[i].category;
        }
        other.weatherAnimation = weatherAnimation;
        other.showClothesSymbols = showClothesSymbols;
        other.clothIndex = clothIndex;
        other.showGoodMorning = showGoodMorning;
        other.showCountdowns = showCountdowns;
        other.goodMorningText = goodMorningText;
        other.goodMorningPresentDuration = goodMorningPresentDuration;
        other.startAppEnabled = startAppEnabled;
        other.startApp = startApp;
        other.lightOnAfterWakeup = lightOnAfterWakeup;
        other.iconFile = iconFile;
        other.infoAlphaWakeupShow = infoAlphaWakeupShow;
        other.weatherPresentDuration = weatherPresentDuration;
        other.countdownsPresentDuration = countdownsPresentDuration;
        other.autoSlide = autoSlide;
        other.weatherCompactView = weatherCompactView;
        other.countdownCompactView = countdownCompactView;
        other.forecastResolution = forecastResolution;
        other.showWorkout = showWorkout;
        other.workoutPresentDuration = workoutPresentDuration;
        other.autoStartWorkout = autoStartWorkout;
        copyShiftTo(other);
        return other;
    }

    public AlarmSettings() {
        // Field initializers and the instance initializer block run before this body. As a result,
        // the 07:00 default of wakeUpHour and wakeUpMinute is replaced by the current hour and
        // minute, and the repeat rule starts today.
        long now = System.currentTimeMillis();
        setStartDateFrom(now);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        wakeUpHour = c.get(Calendar.HOUR_OF_DAY);
        wakeUpMinute = c.get(Calendar.MINUTE);
    }

    public void load(SharedPreferences preferences, String tag) {
        // Each key is the field name plus tag, the same keys save writes. A missing key keeps the
        // field's current value, so loading into a new instance leaves unsaved fields at their
        // defaults. Sound entries use tag + "_" + index, and loadShift runs last.
        name = preferences.getString("name" + tag, name);

        alarmActive = preferences.getBoolean("alarmActive" + tag, alarmActive);

        wakeUpHour = preferences.getInt("wakeUpHour" + tag, wakeUpHour);
        wakeUpMinute = preferences.getInt("wakeUpMinute" + tag, wakeUpMinute);
        maxWakeUpMinutes = preferences.getInt("maxWakeUpMinutes" + tag, maxWakeUpMinutes);
        repeatProfile = preferences.getString("repeatProfile" + tag, repeatProfile);
        repeatFrequency = preferences.getString("repeatFrequency" + tag, repeatFrequency);
        repeatInterval = preferences.getInt("repeatInterval" + tag, repeatInterval);
        repeatWeekdaysBits = preferences.getInt("repeatWeekdaysBits" + tag, repeatWeekdaysBits);
        repeatMonthDaysBits = preferences.getInt("repeatMonthDaysBits" + tag, repeatMonthDaysBits);
        repeatStartDateDay = preferences.getInt("repeatStartDateDay" + tag, repeatStartDateDay);
        repeatStartDateMonth = preferences.getInt("repeatStartDateMonth" + tag, repeatStartDateMonth);
        repeatStartDateYear = preferences.getInt("repeatStartDateYear" + tag, repeatStartDateYear);

        snoozePossible = preferences.getBoolean("snoozePossible" + tag, snoozePossible);
        snoozeLengthMinutes = preferences.getInt("snoozeLengthMinutes" + tag, snoozeLengthMinutes);
        snoozePossibleTimes = preferences.getInt("snoozePossibleTimes" + tag, snoozePossibleTimes);
        snoozeShortenMinutes = preferences.getInt("snoozeShortenMinutes" + tag, snoozeShortenMinutes);
        snoozePossibleMinutes = preferences.getInt("snoozePossibleMinutes" + tag, snoozePossibleMinutes);
        snoozeBrightness = preferences.getInt("snoozeBrightness" + tag, snoozeBrightness);
        snoozeModes = preferences.getString("snoozeModes" + tag, snoozeModes);
        snoozeAlpha = preferences.getFloat("snoozeAlpha" + tag, snoozeAlpha);
        rampDurationMinutesAfterSnooze = preferences.getInt("rampDurationMinutesAfterSnooze" + tag, rampDurationMinutesAfterSnooze);

        snoozeAutoEnabled = preferences.getBoolean("snoozeAutoEnabled" + tag, snoozeAutoEnabled);
        snoozeAutoTime = preferences.getInt("snoozeAutoTime" + tag, snoozeAutoTime);

        lightActive = preferences.getBoolean("lightActive" + tag, lightActive);
        lightStartMinutes = preferences.getInt("lightStartMinutes" + tag, lightStartMinutes);
        lightRampDurationMinutes = preferences.getInt("lightRampDurationMinutes" + tag, lightRampDurationMinutes);
        lightFinalAlpha = preferences.getFloat("lightFinalAlpha" + tag, lightFinalAlpha);
        lightStartAlpha = preferences.getFloat("lightStartAlpha" + tag, lightStartAlpha);
        lightFinalBrightness = preferences.getInt("lightFinalBrightness" + tag, lightFinalBrightness);
        lightStartBrightness = preferences.getInt("lightStartBrightness" + tag, lightStartBrightness);
        lightUseFlashlight = preferences.getBoolean("lightUseFlashlight" + tag, lightUseFlashlight);
        flashLightCameraId = preferences.getString("flashLightCameraId" + tag, flashLightCameraId);
        lightFinalPulse = preferences.getBoolean("lightFinalPulse" + tag, lightFinalPulse);
        lightFinalPulseInterval = preferences.getInt("lightFinalPulseInterval" + tag, lightFinalPulseInterval);
        lightFinalPulseAlpha = preferences.getFloat("lightFinalPulseAlpha" + tag, lightFinalPulseAlpha);

        soundActive = preferences.getBoolean("soundActive" + tag, soundActive);
        soundStartMinutes = preferences.getInt("soundStartMinutes" + tag, soundStartMinutes);
        soundRampDurationMinutes = preferences.getInt("soundRampDurationMinutes" + tag, soundRampDurationMinutes);
        soundFinalVolume = preferences.getFloat("soundFinalVolume" + tag, soundFinalVolume);
        soundSnoozeVolume = preferences.getFloat("soundSnoozeVolume" + tag, soundSnoozeVolume);
        soundForceSpeakers = preferences.getBoolean("soundForceSpeakers" + tag, soundForceSpeakers);
        soundChangeFinal = preferences.getBoolean("soundChangeFinal" + tag, soundChangeFinal);

        vibrationActive = preferences.getBoolean("vibrationActive" + tag, vibrationActive);
        vibrationStartMinutes = preferences.getInt("vibrationStartMinutes" + tag, vibrationStartMinutes);
        vibrationRampDurationMinutes = preferences.getInt("vibrationRampDurationMinutes" + tag, vibrationRampDurationMinutes);
        vibrationStartIntervalSeconds = preferences.getInt("vibrationStartIntervalSeconds" + tag, vibrationStartIntervalSeconds);
        vibrationFinalIntervalSeconds = preferences.getInt("vibrationFinalIntervalSeconds" + tag, vibrationFinalIntervalSeconds);
        vibrationStartLengthMilliseconds = preferences.getInt("vibrationStartLengthMilliseconds" + tag, vibrationStartLengthMilliseconds);
        vibrationFinalLengthMilliseconds = preferences.getInt("vibrationFinalLengthMilliseconds" + tag, vibrationFinalLengthMilliseconds);

        alarmText = preferences.getString("alarmText" + tag, alarmText);
        snoozeText = preferences.getString("snoozeText" + tag, snoozeText);
        overTimeText = preferences.getString("overTimeText" + tag, overTimeText);
        showInfo = preferences.getBoolean("showInfo" + tag, showInfo);
        keyboardLight = preferences.getBoolean("keyboardLight" + tag, keyboardLight);

        for (int i = 0; i < soundEntries.length; i++) {
            soundEntries[i].load(preferences, tag + "_" + i);
        }
        weatherAnimation = preferences.getBoolean("weatherAnimation" + tag, weatherAnimation);
        showClothesSymbols = preferences.getBoolean("showClothesSymbols" + tag, showClothesSymbols);
        clothIndex = preferences.getInt("clothIndex" + tag, clothIndex);
        showGoodMorning = preferences.getBoolean("showGoodMorning" + tag, showGoodMorning);
        showCountdowns = preferences.getBoolean("showCountdowns" + tag, showCountdowns);
        goodMorningText = preferences.getString("goodMorningText" + tag, goodMorningText);
        goodMorningPresentDuration = preferences.getInt("goodMorningPresentDuration" + tag, goodMorningPresentDuration);
        startAppEnabled = preferences.getBoolean("startAppEnabled" + tag, startAppEnabled);
        startApp = preferences.getString("startApp" + tag, startApp);
        lightOnAfterWakeup = preferences.getBoolean("lightOnAfterWakeup" + tag, lightOnAfterWakeup);
        iconFile = preferences.getString("iconFile" + tag, iconFile);
        infoAlphaWakeupShow = preferences.getFloat("infoAlphaWakeupShow" + tag, infoAlphaWakeupShow);

        weatherPresentDuration = preferences.getInt("weatherPresentDuration" + tag, weatherPresentDuration);
        countdownsPresentDuration = preferences.getInt("countdownsPresentDuration" + tag, countdownsPresentDuration);
        autoSlide = preferences.getBoolean("autoSlide" + tag, autoSlide);
        weatherCompactView = preferences.getBoolean("weatherCompactView" + tag, weatherCompactView);
        countdownCompactView = preferences.getBoolean("countdownCompactView" + tag, countdownCompactView);
        forecastResolution = preferences.getInt("forecastResolution" + tag, forecastResolution);
        showWorkout = preferences.getBoolean("showWorkout" + tag, showWorkout);
        workoutPresentDuration = preferences.getInt("workoutPresentDuration" + tag, workoutPresentDuration);
        autoStartWorkout = preferences.getBoolean("autoStartWorkout" + tag, autoStartWorkout);
        loadShift(preferences, tag);
    }

    public void save(SharedPreferences.Editor editor, String tag) {
        // Writes the same keys that load reads; nothing is stored until the caller commits or
        // applies the editor.
        editor.putString("name" + tag, name);

        editor.putBoolean("alarmActive" + tag, alarmActive);

        editor.putInt("wakeUpHour" + tag, wakeUpHour);
        editor.putInt("wakeUpMinute" + tag, wakeUpMinute);
        editor.putInt("maxWakeUpMinutes" + tag, maxWakeUpMinutes);
        editor.putString("repeatProfile" + tag, repeatProfile);
        editor.putString("repeatFrequency" + tag, repeatFrequency);
        editor.putInt("repeatInterval" + tag, repeatInterval);
        editor.putInt("repeatWeekdaysBits" + tag, repeatWeekdaysBits);
        editor.putInt("repeatMonthDaysBits" + tag, repeatMonthDaysBits);
        editor.putInt("repeatStartDateDay" + tag, repeatStartDateDay);
        editor.putInt("repeatStartDateMonth" + tag, repeatStartDateMonth);
        editor.putInt("repeatStartDateYear" + tag, repeatStartDateYear);

        editor.putBoolean("snoozePossible" + tag, snoozePossible);
        editor.putInt("snoozeLengthMinutes" + tag, snoozeLengthMinutes);
        editor.putInt("snoozePossibleTimes" + tag, snoozePossibleTimes);
        editor.putInt("snoozeShortenMinutes" + tag, snoozeShortenMinutes);
        editor.putInt("snoozePossibleMinutes" + tag, snoozePossibleMinutes);
        editor.putFloat("snoozeAlpha" + tag, snoozeAlpha);
        editor.putInt("snoozeBrightness" + tag, snoozeBrightness);
        editor.putString("snoozeModes" + tag, snoozeModes);
        editor.putInt("rampDurationMinutesAfterSnooze" + tag, rampDurationMinutesAfterSnooze);

        editor.putBoolean("snoozeAutoEnabled" + tag, snoozeAutoEnabled);
        editor.putInt("snoozeAutoTime" + tag, snoozeAutoTime);

        editor.putBoolean("lightActive" + tag, lightActive);
        editor.putInt("lightStartMinutes" + tag, lightStartMinutes);
        editor.putInt("lightRampDurationMinutes" + tag, lightRampDurationMinutes);
        editor.putFloat("lightFinalAlpha" + tag, lightFinalAlpha);
        editor.putFloat("lightStartAlpha" + tag, lightStartAlpha);
        editor.putInt("lightFinalBrightness" + tag, lightFinalBrightness);
        editor.putInt("lightStartBrightness" + tag, lightStartBrightness);
        editor.putBoolean("lightUseFlashlight" + tag, lightUseFlashlight);
        editor.putString("flashLightCameraId" + tag, flashLightCameraId);
        editor.putBoolean("lightFinalPulse" + tag, lightFinalPulse);
        editor.putInt("lightFinalPulseInterval" + tag, lightFinalPulseInterval);
        editor.putFloat("lightFinalPulseAlpha" + tag, lightFinalPulseAlpha);

        editor.putBoolean("soundActive" + tag, soundActive);
        editor.putInt("soundStartMinutes" + tag, soundStartMinutes);
        editor.putInt("soundRampDurationMinutes" + tag, soundRampDurationMinutes);
        editor.putFloat("soundFinalVolume" + tag, soundFinalVolume);
        editor.putFloat("soundSnoozeVolume" + tag, soundSnoozeVolume);
        editor.putBoolean("soundForceSpeakers" + tag, soundForceSpeakers);
        editor.putBoolean("soundChangeFinal" + tag, soundChangeFinal);

        editor.putBoolean("vibrationActive" + tag, vibrationActive);
        editor.putInt("vibrationStartMinutes" + tag, vibrationStartMinutes);
        editor.putInt("vibrationRampDurationMinutes" + tag, vibrationRampDurationMinutes);
        editor.putInt("vibrationStartIntervalSeconds" + tag, vibrationStartIntervalSeconds);
        editor.putInt("vibrationFinalIntervalSeconds" + tag, vibrationFinalIntervalSeconds);
        editor.putInt("vibrationStartLengthMilliseconds" + tag, vibrationStartLengthMilliseconds);
        editor.putInt("vibrationFinalLengthMilliseconds" + tag, vibrationFinalLengthMilliseconds);

        editor.putString("alarmText" + tag, alarmText);
        editor.putString("snoozeText" + tag, snoozeText);
        editor.putString("overTimeText" + tag, overTimeText);
        editor.putBoolean("showInfo" + tag, showInfo);
        editor.putBoolean("keyboardLight" + tag, keyboardLight);
        editor.putInt("forecastResolution" + tag, forecastResolution);

        for (int i = 0; i < soundEntries.length; i++) {
            soundEntries[i].save(editor, tag + "_" + i);
        }
        editor.putBoolean("weatherAnimation" + tag, weatherAnimation);
        editor.putBoolean("showClothesSymbols" + tag, showClothesSymbols);
        editor.putInt("clothIndex" + tag, clothIndex);
        editor.putBoolean("showGoodMorning" + tag, showGoodMorning);
        editor.putBoolean("showCountdowns" + tag, showCountdowns);
        editor.putString("goodMorningText" + tag, goodMorningText);
        editor.putInt("goodMorningPresentDuration" + tag, goodMorningPresentDuration);
        editor.putBoolean("startAppEnabled" + tag, startAppEnabled);
        editor.putString("startApp" + tag, startApp);
        editor.putBoolean("lightOnAfterWakeup" + tag, lightOnAfterWakeup);
        editor.putString("iconFile" + tag, iconFile);
        editor.putFloat("infoAlphaWakeupShow" + tag, infoAlphaWakeupShow);

        editor.putInt("weatherPresentDuration" + tag, weatherPresentDuration);
        editor.putBoolean("autoSlide" + tag, autoSlide);
        editor.putBoolean("weatherCompactView" + tag, weatherCompactView);
        editor.putBoolean("countdownCompactView" + tag, countdownCompactView);
        editor.putInt("countdownsPresentDuration" + tag, countdownsPresentDuration);
        editor.putBoolean("showWorkout" + tag, showWorkout);
        editor.putInt("workoutPresentDuration" + tag, workoutPresentDuration);
        editor.putBoolean("autoStartWorkout" + tag, autoStartWorkout);
        saveShift(editor, tag);
    }

    public void applyDefaults(Context c) {
        // Overwrites the texts and the display names of both sound entries from the app resources,
        // taking the first item of each sound array as the entry's name.
        alarmText = c.getString(R.string.tapsun);
        snoozeText = c.getString(R.string.snooze_text);
        String[] soundTitles = c.getResources().getStringArray(R.array.soundNaturalWakeupEntries);
        soundEntries[0].displayName = soundTitles[0];
        soundTitles = c.getResources().getStringArray(R.array.soundInstrumentalWakeupEntries);
        soundEntries[1].displayName = soundTitles[0];
        // Vibration is switched on only when the device has a vibrator; otherwise the field keeps
        // its value.
        if (DeviceCapabilities.getInstance(c).hasVibrator())
            vibrationActive = true;
        CameraInfoList list = CameraInfoList.load(c);
        // With at least one camera listed and AppHelper.isProBuild() false, the flashlight is used
        // with the first listed camera.
        if (list.cameras.size() > 0 && !AppHelper.isProBuild()) {
            lightUseFlashlight = true;
            flashLightCameraId = list.cameras.get(0).id;
        }
        goodMorningText = c.getString(R.string.good_morning) + " :)";
    }

    public void applyQuickDefaults(Context c) {
        // Example with these values and vibration active: getMinStartOffset is min(-5, 0, 5) = -5,
        // so the trigger comes 5 minutes before wake-up, and getMaxStartOffset is max(0, 5, 10) =
        // 10.
        applyDefaults(c);
        lightStartMinutes = -5;
        lightRampDurationMinutes = 5;
        soundForceSpeakers = false;
        weatherAnimation = false;
        showGoodMorning = false;
        showCountdowns = false;
        showWorkout = false;
    }
}
