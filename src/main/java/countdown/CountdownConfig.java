/*
 * Holds the settings of one countdown widget as public fields: a target date and time, an optional
 * repeat period, a bit mask of display units and a bit mask of reminder flags. saveToPreferences
 * and loadFromPreferences store them under keys that end in the widget id. nextOccurrence rolls a
 * past target forward by the repeat period. computeElapsed splits the time between a reference
 * moment and that occurrence into the selected units and picks the next refresh moment.
 * computeMatchFlags runs both on throwaway copies from copyWithDate to decide which reminders fall
 * on a given day, and the describe and format methods turn the settings into localized text.
 */
package countdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import app.main.AlarmUtils;

import com.gallatra.countdowns.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Every setting is a public mutable field. clone() copies them field by field, so a copy's bit
 * masks and dates can change without touching the original.
 */
public class CountdownConfig implements Serializable, Cloneable {
    public int repeatStartDay = 1;
    /**
     * Zero-based month as in Calendar.MONTH: setDate copies Calendar.MONTH and getTargetDate
     * passes it back to Calendar.set, so 0 is January.
     */
    public int repeatStartMonth = 0;
    public int repeatStartYear = 2020;
    /**
     * Hour (0 to 23) and minute of the target moment; getTargetDate joins them to the date fields
     * with zero seconds. When both are 0, formatDateTime leaves the time out.
     */
    public int wakeUpHour = 0;
    public int wakeUpMinute = 0;
    public String text = "Counter";
    public String style = "countdown_beach_2_1";
    public String singleUnit = "days";
    public boolean showZeros = false;
    public boolean showDate = true;
    public boolean arrowUp = true;
    public boolean arrowDown = false;
    public boolean forward = true;
    public boolean showUnits = true;
    public boolean autoUnit = false;
    /**
     * Only "yearly", "monthly", "weekly" and "daily" make nextOccurrence roll a past target
     * forward; any other value, including the default "no", leaves a past target in place. This is
     * separate from the REPEAT_* bits kept in memorial.
     */
    public String repeat = "no";
    public String image;
    // bit mask of the selected display units (UNIT_*)
    public int multiUnit = 63;
    // bit mask of the reminder flags (REPEAT_*, LAST_*, EVERY_*, FUNNY_*, ANNIVERSARIES)
    public int memorial = 0;
    public String iconFile = "year_countdown";
    /**
     * Picks a badge style from the widget's file name; unknown names, including the empty string
     * copyWithDate passes, keep the default. It then sets the target to today plus two months and
     * 25 days at the default time of 00:00. Calendar.add applies the months first, so January 10
     * becomes March 10 and then April 4.
     */
    public CountdownConfig(String filename) {
        if("CountdownWidget_1_1".equals(filename)) {
            style = "countdown_beach_1_1";
        } else if("CountdownWidget_2_1".equals(filename)) {
            style = "countdown_beach_2_1";
        } else if("CountdownWidget_3_1".equals(filename)) {
            style = "countdown_beach_4_1";
        }
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MONTH, 2);
        now.add(Calendar.DAY_OF_MONTH, 25);
        setDate(now);
        // Runs last because setStyle overwrites multiUnit to suit the chosen style.
        setStyle(style);
    }


    /**
     * Bit positions in multiUnit, ordered from coarsest to finest. computeElapsed fills units in
     * this order, and getLargestUnit counts down from UNIT_SECOND, so the order must be kept.
     */
    public static int UNIT_YEAR = 0;
    public static int UNIT_MONTH = 1;
    public static int UNIT_WEEK = 2;
    public static int UNIT_DAY = 3;
    public static int UNIT_HOUR = 4;
    public static int UNIT_MINUTE = 5;
    public static int UNIT_SECOND = 6;

    /**
     * Bit positions in memorial, 0 through 23, read by computeMatchFlags and the describe methods.
     * Each index must stay distinct and below 31 so that 1 << flag fits in a positive int for
     * isBitSet's > 0 test.
     */
    public static int REPEAT_YEARLY = 0;
    public static int REPEAT_MONTHLY = 1;
    public static int REPEAT_WEEKLY = 2;
    public static int REPEAT_EVERY_25_DAYS = 3;
    public static int REPEAT_EVERY_10_DAYS = 4;
    public static int REPEAT_EVERY_5_DAYS = 5;

    public static int LAST_MONTH = 6;
    public static int LAST_4_WEEKS = 7;
    public static int LAST_3_WEEKS = 8;
    public static int LAST_2_WEEKS = 9;
    public static int LAST_WEEK = 10;
    public static int LAST_10_DAYS = 11;
    public static int EVERY_25_MONTHS = 12;
    public static int EVERY_10_MONTHS = 13;
    public static int EVERY_5_MONTHS = 14;
    public static int EVERY_25_WEEKS = 15;
    public static int EVERY_10_WEEKS = 16;
    public static int EVERY_5_WEEKS = 17;
    public static int ANNIVERSARIES = 18;

    public static int FUNNY_DAY_NUMBERS = 19;
    public static int FUNNY_WEEK_NUMBERS = 20;
    public static int FUNNY_MONTH_NUMBERS = 21;
    public static int FUNNY_YEAR_MONTH_DAY_NUMBERS = 22;
    public static int EVERY_100_DAYS = 23;

    /**
     * Tests bit power of a. For example, power 3 with a = 14 (binary 1110) gives 8 & 14 = 8, so
     * the result is true.
     */
    public boolean isBitSet(int power, int a) {
        return (a & (1 << power)) > 0;
    }
    public boolean isUnitSelected(int unit) {
        return isBitSet(unit, multiUnit);
    }
    /**
     * True when any "last ..." window or ANNIVERSARIES is set; computeMatchFlags uses it to decide
     * whether the repeating and funny-number checks run.
     */
    public boolean hasPastOrAnniversaryFlag() {
        return  hasFlag(LAST_MONTH) || hasFlag(LAST_4_WEEKS) || hasFlag(LAST_3_WEEKS) ||
                hasFlag(LAST_2_WEEKS) ||  hasFlag(LAST_WEEK) || hasFlag(LAST_10_DAYS) ||
                hasFlag(ANNIVERSARIES);
    }
    /**
     * Writes every persisted field under its key plus the id suffix, so several widgets can share
     * one preferences file. Key names must match loadFromPreferences exactly, and the caller still
     * has to commit or apply the editor.
     */
    public void saveToPreferences(SharedPreferences.Editor prefEdit, String id) {
        prefEdit.putInt("wakeUpHour" + id, wakeUpHour);
        prefEdit.putInt("wakeUpMinute" + id, wakeUpMinute);
        prefEdit.putInt("repeatStartDateDay" + id, repeatStartDay);
        prefEdit.putInt("repeatStartDateMonth" + id, repeatStartMonth);
        prefEdit.putInt("repeatStartDateYear" + id, repeatStartYear);
        prefEdit.putInt("countdownMultiUnit" + id, multiUnit);
        prefEdit.putString("countdownText" + id, text);
        prefEdit.putString("countdownStyle" + id, style);
        prefEdit.putString("countdownSingleUnit" + id, singleUnit);
        prefEdit.putString("countdownImage" + id, image);
        prefEdit.putBoolean("countdownShowZeros" + id, showZeros);
        prefEdit.putBoolean("countdownShowDate" + id, showDate);
        prefEdit.putBoolean("countdownArrowUp" + id, arrowUp);
        prefEdit.putBoolean("countdownArrowDown" + id, arrowDown);
        prefEdit.putBoolean("countdownForward" + id, forward);
        prefEdit.putBoolean("countdownShowUnits" + id, showUnits);
        prefEdit.putBoolean("countdownAutoUnit" + id, autoUnit);
        prefEdit.putString("countdownRepeat" + id, repeat);
        prefEdit.putInt("countdownMemorial" + id, memorial);
        prefEdit.putString("countdownIconFile" + id, iconFile);
    }

    /**
     * Checks only the style key, so any earlier saveToPreferences call for this id counts as saved
     * settings.
     */
    public boolean hasSavedSettings(SharedPreferences prefs, String id) {
        return prefs.contains("countdownStyle" + id);
    }

    /**
     * Clears one bit in memorial; for example, memorial 0b101 with flag 2 becomes 0b001.
     */
    public void clearFlag(int flag) {
        memorial &= ~(1<<flag);
    }

    public void addFlag(int flag) {
        memorial = withBit(flag, memorial);
    }

    /**
     * Replaces the whole mask with a single bit; for example, UNIT_DAY gives 8.
     */
    public void selectOnlyUnit(int unit) {
        multiUnit = 1 << unit;
    }
    public void clearUnit(int unit) {
        multiUnit = multiUnit & ~(1<<unit);
    }
    public void addUnit(int unit) {
        multiUnit = (1 << unit) | multiUnit;
    }
    public void clearUnits() {
        multiUnit = 0;
    }

    /**
     * Copies only year, month and day. The time of day stays in wakeUpHour and wakeUpMinute, which
     * setTime fills.
     */
    public void setDate(Calendar date) {
        repeatStartYear = date.get(Calendar.YEAR);
        repeatStartMonth = date.get(Calendar.MONTH);
        repeatStartDay = date.get(Calendar.DAY_OF_MONTH);
    }
    public void setTime(Calendar date) {
        wakeUpHour = date.get(Calendar.HOUR_OF_DAY);
        wakeUpMinute = date.get(Calendar.MINUTE);
    }

    /**
     * Returns a mask in memorial's bit layout of the reminder flags that fire on the day of date.
     * Both that day and the next occurrence are cut to midnight so every comparison is in whole
     * days. The helper nd has its fixed target at that midnight and measures the gap to the event
     * in five unit mixes: days, years+days, months+days, weeks+days and years+months+days.
     */
    public int computeMatchFlags(Calendar date) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(date.getTimeInMillis());
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Calendar targetDate = nextOccurrence(now);
        Calendar nextEvent = Calendar.getInstance();
        nextEvent.setTimeInMillis(targetDate.getTimeInMillis());
        nextEvent.set(Calendar.HOUR_OF_DAY, 0);
        nextEvent.set(Calendar.MINUTE, 0);
        nextEvent.set(Calendar.SECOND, 0);
        nextEvent.set(Calendar.MILLISECOND, 0);

        nextEvent.get(Calendar.DATE);
        nextEvent.get(Calendar.HOUR_OF_DAY);
        // nd has repeat "no" and forward true, so its computeElapsed measures the plain gap
        // whichever side the event is on. UNIT_HOUR is in every mix because computeElapsed steps
        // the earlier moment back by the finest selected unit when the event is not in the future.
        // That extra hour lands in hours, and days keep the whole-day gap.
        CountdownConfig nd = copyWithDate(now);
        nd.addUnit(UNIT_DAY);
        nd.addUnit(UNIT_HOUR);
        // Example: for June 10 and an event on June 30, et.days is 20 and etWD is 2 weeks 6 days.
        // So the 10-day and 5-day flags match, but weekly does not.
        ElapsedTime et = nd.computeElapsed(nextEvent);
        nd.clearUnits();

        nd.addUnit(UNIT_YEAR);
        nd.addUnit(UNIT_DAY);
        nd.addUnit(UNIT_HOUR);
        ElapsedTime etYD = nd.computeElapsed(nextEvent);
        nd.clearUnits();

        nd.addUnit(UNIT_MONTH);
        nd.addUnit(UNIT_DAY);
        nd.addUnit(UNIT_HOUR);
        ElapsedTime etMD = nd.computeElapsed(nextEvent);
        nd.clearUnits();

        nd.addUnit(UNIT_WEEK);
        nd.addUnit(UNIT_DAY);
        nd.addUnit(UNIT_HOUR);
        ElapsedTime etWD = nd.computeElapsed(nextEvent);
        nd.clearUnits();

        nd.addUnit(UNIT_YEAR);
        nd.addUnit(UNIT_MONTH);
        nd.addUnit(UNIT_DAY);
        nd.addUnit(UNIT_HOUR);
        ElapsedTime etYMD = nd.computeElapsed(nextEvent);

        boolean onFuture = now.getTimeInMillis() < nextEvent.getTimeInMillis();
        int res = 0;
        // repeating reminders only apply when no "last ..." flag is set, or anniversaries are wanted
        if(hasFlag(ANNIVERSARIES) || !hasPastOrAnniversaryFlag()) {
            // etYD counts whole years and then days, so zero days left means the day falls on the
            // event's month and day in some year.
            if(hasFlag(REPEAT_YEARLY)) if(etYD.months == 0 && etYD.days == 0) res = res | (1 << REPEAT_YEARLY);
            // On the event day itself every count is 0, so the monthly, weekly and EVERY_n checks
            // below all match when their flags are set, because 0 % n == 0.
            if(hasFlag(REPEAT_MONTHLY)) if(etMD.days == 0) res = res | (1 << REPEAT_MONTHLY);
            if(hasFlag(REPEAT_WEEKLY)) if(etWD.days == 0) res = res | (1 << REPEAT_WEEKLY);
            if(hasFlag(EVERY_25_MONTHS)) if(etMD.months % 25 == 0 && etMD.days == 0) res = res | (1 << EVERY_25_MONTHS);
            if(hasFlag(EVERY_10_MONTHS)) if(etMD.months % 10 == 0 && etMD.days == 0) res = res | (1 << EVERY_10_MONTHS);
            if(hasFlag(EVERY_5_MONTHS)) if(etMD.months % 5 == 0 && etMD.days == 0) res = res | (1 << EVERY_5_MONTHS);
            if(hasFlag(EVERY_25_WEEKS)) if(etWD.weeks % 25 == 0 && etWD.days == 0) res = res | (1 << EVERY_25_WEEKS);
            if(hasFlag(EVERY_10_WEEKS)) if(etWD.weeks % 10 == 0 && etWD.days == 0) res = res | (1 << EVERY_10_WEEKS);
            if(hasFlag(EVERY_5_WEEKS)) if(etWD.weeks % 5 == 0 && etWD.days == 0) res = res | (1 << EVERY_5_WEEKS);
            // et has no week or month unit, so et.days is the total gap in days. For example, 200
            // days matches the 100-, 25-, 10- and 5-day flags.
            if(hasFlag(EVERY_100_DAYS)) if(et.days % 100 == 0) res = res | (1 << EVERY_100_DAYS);
            if(hasFlag(REPEAT_EVERY_25_DAYS)) if(et.days % 25 == 0) res = res | (1 << REPEAT_EVERY_25_DAYS);
            if(hasFlag(REPEAT_EVERY_10_DAYS)) if(et.days % 10 == 0) res = res | (1 << REPEAT_EVERY_10_DAYS);
            if(hasFlag(REPEAT_EVERY_5_DAYS)) if(et.days % 5 == 0) res = res | (1 << REPEAT_EVERY_5_DAYS);
            // Funny numbers test the decimal digits of the count: 111, 123 or 321 days match,
            // while 7 days has a single digit and never does.
            if(hasFlag(FUNNY_DAY_NUMBERS))
                if(isConsecutiveDigits(toDigitList(String.valueOf(et.days).toCharArray())))
                    res = res | (1 << FUNNY_DAY_NUMBERS);
            if(hasFlag(FUNNY_WEEK_NUMBERS))
                if(isConsecutiveDigits(toDigitList(String.valueOf(etWD.weeks).toCharArray())) && etWD.days == 0)
                    res = res | (1 << FUNNY_WEEK_NUMBERS);
            if(hasFlag(FUNNY_MONTH_NUMBERS))
                if(isConsecutiveDigits(toDigitList(String.valueOf(etMD.months).toCharArray())) && etMD.days == 0)
                    res = res | (1 << FUNNY_MONTH_NUMBERS);
            // Unlike the other funny checks, this list holds the three counts themselves, not
            // their digits. So 1 year 2 months 3 days or 4 years 4 months 4 days match.
            ArrayList<Integer> yearMonthDay = new ArrayList<>();
            yearMonthDay.add((int) etYMD.years);
            yearMonthDay.add((int) etYMD.months);
            yearMonthDay.add((int) etYMD.days);
            if(hasFlag(FUNNY_YEAR_MONTH_DAY_NUMBERS))
                if(isConsecutiveDigits(yearMonthDay))
                    res = res | (1 << FUNNY_YEAR_MONTH_DAY_NUMBERS);
        }
        // The "last ..." windows are checked outside the gate above and only before the event
        // (onFuture). With etWD, weeks < n means fewer than n whole weeks remain. For example, 13
        // days is 1 week 6 days: it matches LAST_2_WEEKS and LAST_MONTH but not LAST_WEEK.
        if(hasFlag(LAST_MONTH)) if(etMD.months == 0 && onFuture) res = res | (1 << LAST_MONTH);
        if(hasFlag(LAST_4_WEEKS)) if(etWD.weeks < 4 && onFuture) res = res | (1 << LAST_4_WEEKS);
        if(hasFlag(LAST_3_WEEKS)) if(etWD.weeks < 3 && onFuture) res = res | (1 << LAST_3_WEEKS);
        if(hasFlag(LAST_2_WEEKS)) if(etWD.weeks < 2 && onFuture) res = res | (1 << LAST_2_WEEKS);
        if(hasFlag(LAST_WEEK)) if(etWD.weeks < 1 && onFuture) res = res | (1 << LAST_WEEK);
        // The <= here counts the tenth day ahead as inside the window, while the week checks use a
        // strict <.
        if(hasFlag(LAST_10_DAYS)) if(et.days <= 10 && onFuture) res = res | (1 << LAST_10_DAYS);
        return res;
    }

    /**
     * Replaces multiUnit with the style's default units and drops any earlier unit choice.
     * loadFromPreferences does not call this, so a stored mask survives a reload.
     */
    public void setStyle(String badgeStyle) {
        style = badgeStyle;
        Calendar.getInstance();
        // Styles ending in _2_1 show months, weeks and days: bits 1, 2 and 3, which is mask 14.
        if(style.endsWith("_2_1")) {
            clearUnits();
            addUnit(UNIT_MONTH);
            addUnit(UNIT_WEEK);
            addUnit(UNIT_DAY);
        } else {
            // 63 sets bits 0 to 5, years through minutes; UNIT_SECOND (bit 6, value 64) stays off.
            multiUnit = 63;
        }

    }

	/**
	 * Reads each field back from its id-suffixed key and falls back to the field's current value,
	 * so missing keys keep the constructor defaults. Keys must stay in step with
	 * saveToPreferences.
	 */
	public void loadFromPreferences(SharedPreferences prefs, String id) {
        wakeUpHour = prefs.getInt("wakeUpHour" + id, wakeUpHour);
        wakeUpMinute = prefs.getInt("wakeUpMinute" + id, wakeUpMinute);
        repeatStartDay = prefs.getInt("repeatStartDateDay" + id, repeatStartDay);
        repeatStartMonth = prefs.getInt("repeatStartDateMonth" + id, repeatStartMonth);
        repeatStartYear = prefs.getInt("repeatStartDateYear" + id, repeatStartYear);
        multiUnit = prefs.getInt("countdownMultiUnit" + id, multiUnit);
        text = prefs.getString("countdownText" + id, text);
        style = prefs.getString("countdownStyle" + id, style);
        singleUnit = prefs.getString("countdownSingleUnit" + id, singleUnit);
        image = prefs.getString("countdownImage" + id, image);
        showZeros = prefs.getBoolean("countdownShowZeros" + id, showZeros);
		showDate = prefs.getBoolean("countdownShowDate" + id, showDate);
        arrowUp = prefs.getBoolean("countdownArrowUp" + id, arrowUp);
        arrowDown = prefs.getBoolean("countdownArrowDown" + id, arrowDown);
        forward = prefs.getBoolean("countdownForward" + id, forward);
        showUnits = prefs.getBoolean("countdownShowUnits" + id, showUnits);
        autoUnit = prefs.getBoolean("countdownAutoUnit" + id, autoUnit);
        repeat = prefs.getString("countdownRepeat" + id, repeat);
        memorial = prefs.getInt("countdownMemorial" + id, memorial);
        iconFile = prefs.getString("countdownIconFile" + id, iconFile);
	}

    public boolean hasFlag(int flag) {
        return isBitSet(flag, memorial);
    }

    /**
     * Returns the target moment, rolled forward past date when the target lies before date and
     * repeat names a period. A helper dated at date and given one unit counts the periods between
     * the two moments. computeElapsed steps the earlier moment back one unit before counting, so
     * the count lands on the first occurrence after date. Yearly example: target Jan 1 2020 10:00
     * and date Jun 1 2022 give 3 years, so the result is Jan 1 2023 10:00.
     */
    public Calendar nextOccurrence(Calendar date) {

        Calendar diff = getTargetDate();
        // A target at or after date is returned unchanged, and so is a past target when repeat is
        // not one of the four periods.
        if(date.getTimeInMillis() > diff.getTimeInMillis()) {
            if(repeat.equals("yearly")) {
                CountdownConfig nd = copyWithDate(date);
                nd.addUnit(UNIT_YEAR);
                diff.add(Calendar.YEAR, (int) nd.computeElapsed(diff).years);
            } else if(repeat.equals("monthly")) {
                CountdownConfig nd = copyWithDate(date);
                nd.addUnit(UNIT_MONTH);
                // Calendar.add on months clamps the day to the month's length; for example, Jan 31
                // plus one month becomes the last day of February.
                diff.add(Calendar.MONTH, (int) nd.computeElapsed(diff).months);
            } else if(repeat.equals("weekly")) {
                CountdownConfig nd = copyWithDate(date);
                nd.addUnit(UNIT_WEEK);
                // Weekly counts whole weeks and moves the target by seven days for each one.
                diff.add(Calendar.DAY_OF_MONTH, (int) nd.computeElapsed(diff).weeks * 7);
            } else if(repeat.equals("daily")) {
                CountdownConfig nd = copyWithDate(date);
                nd.addUnit(UNIT_DAY);
                diff.add(Calendar.DAY_OF_MONTH, (int) nd.computeElapsed(diff).days);
            }
        }
        return diff;
    }

    /**
     * Returns flags with that bit set and changes no field; for example, unit 2 on flags 1 gives
     * 5.
     */
    public int withBit(int unit, int flags) {
        return (1 << unit) | flags;
    }

    /**
     * Joins, via AlarmUtils.appendItem, the localized names of each set repeating or funny-number
     * flag in a fixed order; the "last ..." flags are left to describeLastFlags. With none set it
     * returns the "no" string; otherwise a second sentence follows after ". ".
     */
    public String describeRepeat(Context ctx) {
        String rep = "";
        if(hasFlag(REPEAT_YEARLY)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.yearly));
        if(hasFlag(REPEAT_MONTHLY)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.montly));
        if(hasFlag(REPEAT_WEEKLY)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.weekly));
        if(hasFlag(EVERY_25_MONTHS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.every25month));
        if(hasFlag(EVERY_10_MONTHS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.every10month));
        if(hasFlag(EVERY_5_MONTHS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.every5month));
        if(hasFlag(EVERY_25_WEEKS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.every25week));
        if(hasFlag(EVERY_10_WEEKS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.every10week));
        if(hasFlag(EVERY_5_WEEKS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.every5week));
        if(hasFlag(EVERY_100_DAYS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.every100day));
        if(hasFlag(REPEAT_EVERY_25_DAYS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.every25day));
        if(hasFlag(REPEAT_EVERY_10_DAYS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.every10day));
        if(hasFlag(REPEAT_EVERY_5_DAYS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.every5day));
        if(hasFlag(FUNNY_DAY_NUMBERS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.funny_day_numbers));
        if(hasFlag(FUNNY_WEEK_NUMBERS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.funny_week_numbers));
        if(hasFlag(FUNNY_MONTH_NUMBERS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.funny_month_numbers));
        if(hasFlag(FUNNY_YEAR_MONTH_DAY_NUMBERS)) rep = AlarmUtils.appendItem(rep, ctx.getString(R.string.funny_year_month_day_numbers));
        if(rep.isEmpty()) rep = ctx.getString(R.string.no);
        else rep += ". " + ctx.getString(R.string.auto_adjust_units_remembrance_days);
        return rep;
    }

    /**
     * Builds the stored target on a fresh Calendar. The six-field set leaves the current
     * milliseconds in place, so they are cleared on the next line, making the target exact to the
     * minute.
     */
    public Calendar getTargetDate() {
        Calendar diff = Calendar.getInstance();
        diff.set(repeatStartYear, repeatStartMonth, repeatStartDay, wakeUpHour, wakeUpMinute, 0);
        diff.set(Calendar.MILLISECOND, 0);
        return diff;
    }

    // true if all digits are equal (2+ digits) or form an ascending or descending run (3+ digits)
    private boolean isConsecutiveDigits(ArrayList<Integer> digits) {
        // The equal-value test runs first: [5,5] and [7,7,7] pass, and [1,2] fails because runs
        // need three entries. Then come an ascending run such as [3,4,5] and a descending run such
        // as [5,4,3]. Empty or single-entry lists give false.
        boolean res = false;
        if(digits.size() >= 2) {
            int first = digits.get(0);
            res = true;
            for(int n = 1; n < digits.size(); n++) {
                if(digits.get(n) != first) res = false;
            }
        }
        if(digits.size() >= 3 && !res) {
            // prev is the value expected at index n: it starts one above the first entry and rises
            // with n.
            int prev = digits.get(0) + 1;
            res = true;
            for(int n = 1; n < digits.size(); n++, prev++) {
                if(digits.get(n) != prev) res = false;
            }
        }
        if(digits.size() >= 3 && !res) {
            int prev = digits.get(0) - 1;
            res = true;
            for(int n = 1; n < digits.size(); n++, prev--) {
                if(digits.get(n) != prev) res = false;
            }
        }
        return res;
    }

    /**
     * Maps each character to Character.getNumericValue; for the text of a count "201", this gives
     * [2,0,1].
     */
    ArrayList<Integer> toDigitList(char[] array) {
        ArrayList<Integer> digits = new ArrayList<>();
        for(int n = 0; n < array.length; n++) {
            digits.add(Character.getNumericValue(array[n]));
        }
        return digits;
    }

    /**
     * Builds a non-repeating, forward-counting helper whose target is newFromDate to the minute,
     * since getTargetDate zeroes seconds. Units are cleared, so callers must add the ones they
     * need, and memorial stays 0. With repeat "no", the helper's nextOccurrence always returns
     * that fixed moment, so computeElapsed on it measures a plain gap.
     */
    public CountdownConfig copyWithDate(Calendar newFromDate) {
        CountdownConfig nd = new CountdownConfig("");
        nd.setDate(newFromDate);
        nd.setTime(newFromDate);
        nd.forward = true;
        nd.repeat = "no";
        nd.clearUnits();
        return nd;
    }

    /**
     * Splits the time between elapsedSince and this countdown's next occurrence into the selected
     * units, fills larger units first and passes the remainder down. It also sets nextUpdateTime
     * to just after the next boundary of the finest selected unit. When the target has passed and
     * forward is false, the new ElapsedTime comes back untouched.
     */
    public ElapsedTime computeElapsed(Calendar elapsedSince) {
        Calendar fromDate = (Calendar) elapsedSince.clone();
        ElapsedTime elapsed = new ElapsedTime();
        Calendar diff = nextOccurrence(fromDate);
        boolean forwardToPast = false;
        // When counting down, the reference is stepped back by the finest selected unit, so a
        // partial unit rounds up. For example, 1 h 30 min left with hours as the finest unit gives
        // 2 hours. With no unit selected, nothing is shifted.
        if(fromDate.getTimeInMillis() <= diff.getTimeInMillis()) {
            if (isUnitSelected(UNIT_SECOND)) fromDate.add(Calendar.SECOND, -1);
            else if(isUnitSelected(UNIT_MINUTE)) fromDate.add(Calendar.MINUTE, -1);
            else if(isUnitSelected(UNIT_HOUR)) fromDate.add(Calendar.HOUR_OF_DAY, -1);
            else if(isUnitSelected(UNIT_DAY)) fromDate.add(Calendar.DAY_OF_MONTH, -1);
            else if(isUnitSelected(UNIT_WEEK)) fromDate.add(Calendar.DAY_OF_MONTH, -7);
            else if(isUnitSelected(UNIT_MONTH)) fromDate.add(Calendar.MONTH, -1);
            else if(isUnitSelected(UNIT_YEAR)) fromDate.add(Calendar.YEAR, -1);
        } else {
            // The target has passed: with forward set, the two moments swap so the same code
            // counts the time since the target. forwardToPast then tells the refresh code to take
            // the reference from diff.
            if(!forward) return elapsed;
            Calendar tmp = diff;
            diff = fromDate;
            fromDate = tmp;
            forwardToPast = true;
        }
        int fromYear = fromDate.get(Calendar.YEAR);
        int fromMonth = fromDate.get(Calendar.MONTH);
        int toYear = diff.get(Calendar.YEAR);
        int toMonth = diff.get(Calendar.MONTH);
        Calendar countedTo = (Calendar) fromDate.clone();
        Calendar helper = (Calendar) fromDate.clone();
        // Years start from the calendar-year difference minus one (never below 0), and one more is
        // added if a further year still fits before diff. From Nov 2020 to Mar 2023 the guess is
        // 2; Nov 2022 plus a year passes Mar 2023, so the count stays 2.
        if(isUnitSelected(UNIT_YEAR)) {
            elapsed.years = Math.max((long) toYear - (long) fromYear - 1, 0);
            countedTo.add(Calendar.YEAR, (int) elapsed.years);

            helper.setTimeInMillis(countedTo.getTimeInMillis());
            helper.add(Calendar.YEAR, 1);

            if(!helper.after(diff)) {
                elapsed.years += 1;
                countedTo.setTimeInMillis(helper.getTimeInMillis());
            }
            // getLargestUnit returns the finest selected unit, so this refresh time applies only
            // when years is the only unit: 00:00:00.001 on the next January 1 after the reference.
            // In both directions the reference is elapsedSince, because after the swap diff holds
            // its unshifted copy.
            if (getLargestUnit() == UNIT_YEAR) {
                helper.setTimeInMillis(!forwardToPast ? elapsedSince.getTimeInMillis() : diff.getTimeInMillis());
                helper.add(Calendar.YEAR, 1);
                helper.set(Calendar.MONTH, 0);
                helper.set(Calendar.DAY_OF_MONTH, 1);
                helper.set(Calendar.HOUR_OF_DAY, 0);
                helper.set(Calendar.MINUTE, 0);
                helper.set(Calendar.SECOND, 0);
                helper.set(Calendar.MILLISECOND, 1);
                elapsed.nextUpdateTime = helper.getTimeInMillis();
            }
        }
        // Months count on from where the whole years ended (countedTo). They use the same
        // guess-minus-one-then-check approach on the total month index, year*12+month.
        fromYear = countedTo.get(Calendar.YEAR);
        fromMonth = countedTo.get(Calendar.MONTH);
        if(isUnitSelected(UNIT_MONTH)) {
            elapsed.months = Math.max(((long) toYear * 12 + (long) toMonth - ((long) fromYear * 12 + (long) fromMonth))  - 1, 0);
            if(!isUnitSelected(UNIT_YEAR)) {
                elapsed.months += elapsed.years * 12;
                elapsed.years = 0;
            }
            countedTo.add(Calendar.MONTH, (int) elapsed.months);

            helper.setTimeInMillis(countedTo.getTimeInMillis());
            helper.add(Calendar.MONTH, 1);

            if(!helper.after(diff)) {
                elapsed.months += 1;
                countedTo.setTimeInMillis(helper.getTimeInMillis());
            }
            if (getLargestUnit() == UNIT_MONTH) {
                helper.setTimeInMillis(!forwardToPast ? elapsedSince.getTimeInMillis() : diff.getTimeInMillis());
                helper.add(Calendar.MONTH, 1);
                helper.set(Calendar.DAY_OF_MONTH, 1);
                helper.set(Calendar.HOUR_OF_DAY, 0);
                helper.set(Calendar.MINUTE, 0);
                helper.set(Calendar.SECOND, 0);
                helper.set(Calendar.MILLISECOND, 1);
                elapsed.nextUpdateTime = helper.getTimeInMillis();
            }
        }
        // What is left after years and months is split by fixed millisecond lengths, so a week is
        // 7 × 24 h and a day is 24 h. Each unit takes its floor and passes the rest on.
        long diffInMillies = diff.getTimeInMillis() - countedTo.getTimeInMillis();
        if(isUnitSelected(UNIT_WEEK)) {
            // With weeks, days and hours selected, 17 days 5 hours gives 2 weeks, 3 days and 5
            // hours; without weeks it gives 17 days.
            elapsed.weeks = TimeUnit.MILLISECONDS.toDays(diffInMillies) / 7;
            diffInMillies = diffInMillies - TimeUnit.DAYS.toMillis(7 * elapsed.weeks);
            // The refresh moment is seven days after the reference, at 00:00:00.001.
            if (getLargestUnit() == UNIT_WEEK) {
                helper.setTimeInMillis(!forwardToPast ? elapsedSince.getTimeInMillis() : diff.getTimeInMillis());
                helper.add(Calendar.DAY_OF_MONTH, 7);
                helper.set(Calendar.HOUR_OF_DAY, 0);
                helper.set(Calendar.MINUTE, 0);
                helper.set(Calendar.SECOND, 0);
                helper.set(Calendar.MILLISECOND, 1);
                elapsed.nextUpdateTime = helper.getTimeInMillis();
            }
        }
        if(isUnitSelected(UNIT_DAY)) {
            elapsed.days = TimeUnit.MILLISECONDS.toDays(diffInMillies);
            diffInMillies = diffInMillies - TimeUnit.DAYS.toMillis(elapsed.days);
            // The refresh moment is the next midnight plus 1 ms, so the display changes just after
            // the day boundary.
            if (getLargestUnit() == UNIT_DAY) {
                helper.setTimeInMillis(!forwardToPast ? elapsedSince.getTimeInMillis() : diff.getTimeInMillis());
                helper.add(Calendar.DAY_OF_MONTH, 1);
                helper.set(Calendar.HOUR_OF_DAY, 0);
                helper.set(Calendar.MINUTE, 0);
                helper.set(Calendar.SECOND, 0);
                helper.set(Calendar.MILLISECOND, 1);
                elapsed.nextUpdateTime = helper.getTimeInMillis();
            }
        }
        if(isUnitSelected(UNIT_HOUR)) {
            elapsed.hours = TimeUnit.MILLISECONDS.toHours(diffInMillies);
            diffInMillies = diffInMillies - TimeUnit.HOURS.toMillis(elapsed.hours);
            if (getLargestUnit() == UNIT_HOUR) {
                helper.setTimeInMillis(!forwardToPast ? elapsedSince.getTimeInMillis() : diff.getTimeInMillis());
                helper.add(Calendar.HOUR_OF_DAY, 1);
                helper.set(Calendar.MINUTE, 0);
                helper.set(Calendar.SECOND, 0);
                helper.set(Calendar.MILLISECOND, 1);
                elapsed.nextUpdateTime = helper.getTimeInMillis();
            }
        }
        if(isUnitSelected(UNIT_MINUTE)) {
            elapsed.minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillies);
            diffInMillies = diffInMillies - TimeUnit.MINUTES.toMillis(elapsed.minutes);
            if (getLargestUnit() == UNIT_MINUTE) {
                helper.setTimeInMillis(!forwardToPast ? elapsedSince.getTimeInMillis() : diff.getTimeInMillis());
                helper.add(Calendar.MINUTE, 1);
                helper.set(Calendar.SECOND, 0);
                helper.set(Calendar.MILLISECOND, 1);
                elapsed.nextUpdateTime = helper.getTimeInMillis();
            }
        }
        // Seconds is the finest unit, so when selected it always sets the refresh to the next
        // whole second plus 1 ms.
        if(isUnitSelected(UNIT_SECOND)) {
            elapsed.seconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillies);
            TimeUnit.SECONDS.toMillis(elapsed.seconds);
            helper.setTimeInMillis(!forwardToPast ? elapsedSince.getTimeInMillis() : diff.getTimeInMillis());
            helper.add(Calendar.SECOND, 1);
            helper.set(Calendar.MILLISECOND, 1);
            elapsed.nextUpdateTime = helper.getTimeInMillis();
        }
        return elapsed;
    }

    /**
     * Scans from UNIT_SECOND down to UNIT_MONTH and returns the first selected unit, which is the
     * finest one in use. When only years or no unit is selected it returns 0, equal to UNIT_YEAR.
     * For example, months+days (mask 10) gives UNIT_DAY.
     */
    public int getLargestUnit() {
        for(int unit = UNIT_SECOND; unit > UNIT_YEAR; unit--) {
            if(isUnitSelected(unit))
                return unit;
        }
        return 0;
    }

    @Override
    public CountdownConfig clone() {
        CountdownConfig copy;
        try {
            // The class implements Cloneable, so Object.clone copies every field here; the catch
            // branch would return null.
            copy = (CountdownConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            copy = null;
        }
        return copy;
    }

    /**
     * Formats getTargetDate(), the stored date rather than the next occurrence, with DateUtils
     * default flags.
     */
    public String formatDate(Context context, Calendar fromDate) {
        return DateUtils.formatDateTime(context, getTargetDate().getTimeInMillis(), 0);
    }

    public String formatTime(Calendar date) {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
        return fmt.format(getTargetDate().getTimeInMillis());
    }

    /**
     * Shows the next occurrence after fromDate, so a repeating countdown displays its upcoming
     * date. The HH:mm part is left out when the stored time is 00:00, and isYear switches to a
     * numeric, abbreviated date.
     */
    public String formatDateTime(Context context, Calendar fromDate, boolean isYear) {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
        String at = wakeUpMinute == 0 && wakeUpHour == 0
                ? ""
                : fmt.format(nextOccurrence(fromDate).getTimeInMillis());
        int flags = isYear ? DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL : 0;
        return
                DateUtils.formatDateTime(context, nextOccurrence(fromDate).getTimeInMillis(), flags) + " " + at;
    }

    /**
     * Follows the same pattern as describeRepeat for the "last ..." windows and ANNIVERSARIES, but
     * adds no trailing sentence.
     */
    public String describeLastFlags(Context ctx) {
        String res = "";
        if(hasFlag(LAST_MONTH)) res = AlarmUtils.appendItem(res, ctx.getString(R.string.lastMonth));
        if(hasFlag(LAST_4_WEEKS)) res = AlarmUtils.appendItem(res, ctx.getString(R.string.last4Weeks));
        if(hasFlag(LAST_3_WEEKS)) res = AlarmUtils.appendItem(res, ctx.getString(R.string.last3Weeks));
        if(hasFlag(LAST_2_WEEKS)) res = AlarmUtils.appendItem(res, ctx.getString(R.string.last2Weeks));
        if(hasFlag(LAST_WEEK)) res = AlarmUtils.appendItem(res, ctx.getString(R.string.lastWeek));
        if(hasFlag(LAST_10_DAYS)) res = AlarmUtils.appendItem(res, ctx.getString(R.string.last10Days));
        if(hasFlag(ANNIVERSARIES)) res = AlarmUtils.appendItem(res, ctx.getString(R.string.anniversaries));
        if(res.isEmpty()) res = ctx.getString(R.string.no);
        return res;
    }

    /**
     * Lists selected unit names from years to seconds; an empty mask gives the "none" string
     * instead of an empty result.
     */
    public String describeUnits(Context ctx) {
        String unitsStr;
        if(multiUnit == 0) unitsStr = ctx.getString(R.string.none);
        else {
            unitsStr = "";
            if (isUnitSelected(UNIT_YEAR)) unitsStr = AlarmUtils.appendItem(unitsStr, ctx.getString(R.string.years));
            if (isUnitSelected(UNIT_MONTH)) unitsStr = AlarmUtils.appendItem(unitsStr, ctx.getString(R.string.months));
            if (isUnitSelected(UNIT_WEEK)) unitsStr = AlarmUtils.appendItem(unitsStr, ctx.getString(R.string.weeks));
            if (isUnitSelected(UNIT_DAY)) unitsStr = AlarmUtils.appendItem(unitsStr, ctx.getString(R.string.days));
            if (isUnitSelected(UNIT_HOUR)) unitsStr = AlarmUtils.appendItem(unitsStr, ctx.getString(R.string.hours));
            if (isUnitSelected(UNIT_MINUTE)) unitsStr = AlarmUtils.appendItem(unitsStr, ctx.getString(R.string.minutes));
            if (isUnitSelected(UNIT_SECOND)) unitsStr = AlarmUtils.appendItem(unitsStr, ctx.getString(R.string.seconds));
        }
        return unitsStr;
    }

    @Override
    public String toString() {
        // Lists every persisted field under its preference key name, without the id suffix.
        return  ", wakeUpHour=" + wakeUpHour + ", wakeUpMinute=" + wakeUpMinute +
                ", repeatStartDateDay=" + repeatStartDay + ", repeatStartDateMonth=" + repeatStartMonth +
                ", repeatStartDateYear=" + repeatStartYear +
                ", countdownMultiUnit=" + multiUnit +
                ", countdownText=" + text +
                ", countdownStyle=" + style +
                ", countdownSingleUnit=" + singleUnit +
                ", countdownImage=" + image +
                ", countdownShowZeros=" + showZeros +
                ", countdownShowDate=" + showDate +
                ", countdownArrowUp=" + arrowUp +
                ", countdownArrowDown=" + arrowDown +
                ", countdownAutoUnit=" + autoUnit +
                ", countdownShowUnits=" + showUnits +
                ", countdownForward=" + forward +
                ", countdownRepeat=" + repeat +
                ", countdownMemorial=" + memorial +
                ", iconFile='" + iconFile + '\'';
    }

}
