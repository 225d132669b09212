/*
 * Holds workout preferences (favorites, the quick-start workout, reminder time and weekdays, the
 * 28-day fields) and derives progress from the workouts in store. Each timestamp maps to a day
 * number counted from the start of 2021, aligned so that each block of seven days begins on the
 * locale's first day of week; a week number is the day number divided by 7. Achieved days,
 * complete weeks and the bronze, silver and gold levels build on one another, and each check scans
 * store.workouts, which must stay newest first as insertSorted keeps it.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallatra.countdowns.R;

import app.main.AlarmUtils;
import app.main.AppHelper;
import util.ItemFactory;
import util.PersistentObject;

import i2.ChartData;
import workouts.DayStats;
import i2.WorkoutItem;
import workouts.WorkoutStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;

public class WorkoutSettings extends PersistentObject implements Serializable, ItemFactory {
    public ArrayList<WorkoutItem> favorites = new ArrayList<>();
    public boolean remindTraining = false;
    public int remindHour = 20;
    public int remindMinute = 0;
    /**
     * Bit n stands for the Calendar day constant n (SUNDAY is 1 through SATURDAY 7). This default
     * sets bits 1 to 7, which is every weekday, and leaves bit 0 unused.
     */
    public int repeatWeekdaysBits = 0b11111110;
    public WorkoutItem quickStartWorkout;
    public boolean quickerStart;
    public WorkoutStore store;
    /**
     * Scratch calendar shared by daysBetween and getDayNumber, both of which move its time. Its
     * locale's first day of week also shapes the day numbering.
     */
    Calendar calendar = Calendar.getInstance();
    public String workout28DaysCategory = "";
    public int workout28DaysCurrentDay = 0;
    public int workout28DaysCurrentDayPerformed = 0;

    /**
     * This only sets a bit. Callers that rebuild the set of days must zero repeatWeekdaysBits
     * first, as the workouts settings screen does.
     */
    void setRepeatDay(int day) {
        repeatWeekdaysBits = repeatWeekdaysBits | (1 << day);
    }

    public boolean isRepeatDay(int day) {
        return ((1 << day) & repeatWeekdaysBits) > 0;
    }

    /**
     * Uses one bit per day index within workout28DaysCurrentDayPerformed; setPerformedDay sets
     * those bits.
     */
    public boolean isPerformedDay(int day) {
        return ((1 << day) & workout28DaysCurrentDayPerformed) > 0;
    }

    public void setPerformedDay(int day) {
        workout28DaysCurrentDayPerformed = workout28DaysCurrentDayPerformed | (1 << day);
    }

    public boolean isTodayPerformed() {
        return isDayAchieved(getDayNumber(System.currentTimeMillis()), null);
    }

    public boolean hasCategory() {
        return !workout28DaysCategory.isEmpty();
    }

    /**
     * Checks from the highest level down. Gold's four complete weeks include silver's two and
     * bronze's one, so the first match is the highest level reached. Returns an empty string when
     * none is met.
     */
    public String getCategory() {
        if (isGold()) {
            return "gold";
        } else if (isSilver()) {
            return "silver";
        } else if (isBronze()) {
            return "bronze";
        }

        return "";
    }

    /**
     * Find favorite workout by ID
     * @param id workout ID
     * @return index of favorite with given ID or -1
     */
    public int indexOfFavorite(String id) {
        int n = favorites.size();
        for (int i = 0; i < n; i++) {
            WorkoutItem w = favorites.get(i);
            if (w.id.equals(id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Walks store.workouts from newest to oldest, stops at the first entry dated before today, and
     * reports whether an entry with the same id falls on today's day number.
     */
    public boolean isRepeatedThisWeek(WorkoutItem item) {
        int today = getDayNumber(System.currentTimeMillis());
        ListIterator<WorkoutItem> it = store.workouts.listIterator();
        while (it.hasNext()) {
            WorkoutItem w = it.next();
            int day = getDayNumber(w.timestamp);
            if (today > day) {
                break; // sorted
            }

            if (day == today && w.id.equals(item.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the days from firstDayOfWeek forward to currDay, giving a value from 0 to 6. With
     * Sunday (1) first and Friday (6): (6 + 7 - 1) % 7 = 5.
     */
    public int dayOffset(int firstDayOfWeek, int currDay) {
        currDay += 7; // do not return negative result
        return (currDay - firstDayOfWeek) % 7;
    }

    /**
     * Returns the difference in calendar days with its sign: positive when late is after early,
     * negative when it is before, and 0 for the same day. It takes the later time's year and day
     * of year, subtracts the earlier day of year, then adds the length of each year while stepping
     * the earlier date up. Example: early 31 Dec 2021 (day 365) and late 2 Jan 2022 (day 2) give 2
     * - 365 = -363, plus 365 for 2021, which is 2.
     */
    public int daysBetween(long early, long late) {
        if (late > early) {
            calendar.setTimeInMillis(late);
        } else {
            calendar.setTimeInMillis(early);
        }
        int y = calendar.get(Calendar.YEAR);
        int d = calendar.get(Calendar.DAY_OF_YEAR);

        if (late > early) {
            calendar.setTimeInMillis(early);
        } else {
            calendar.setTimeInMillis(late);
        }

        d -= calendar.get(Calendar.DAY_OF_YEAR);

        while(calendar.get(Calendar.YEAR) < y) {
            d += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            calendar.add(Calendar.YEAR, 1);
        }

        return (late > early) ? d : -d;
    }

    // Days counted from 1.1.2021, shifted by the locale's first day of week.
    // 1.1.2021 was Friday and 3.1.2021 was Sunday
    public int getDayNumber(long time) {
        calendar.set(2021, Calendar.JANUARY, 1);
        long initTime = calendar.getTimeInMillis();
        // initTime must be read before this call, because daysBetween moves the shared calendar.
        int deltaDays = daysBetween(initTime, time);
        // Jan 1 2021 was a Friday. With Monday as first day the offset is 4, so Jan 1 2021 is day 4
        // and Monday Jan 4 is day 7, the start of week 1.
        return deltaDays + dayOffset(calendar.getFirstDayOfWeek(), Calendar.FRIDAY);
    }

    /**
     * In a Sunday-first locale, Sunday 3 Jan 2021 is day 7 (week 1), and Saturday 9 Jan is day 13,
     * still week 1.
     */
    public int getWeekNumber(long time) {
        int day = getDayNumber(time);
        return day / 7;
    }

    /**
     * Gives today's date at the reminder hour and minute, with seconds zeroed. The result is
     * earlier than now if that time has already passed today.
     */
    public long getRemindTimeMillis() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, remindHour);
        c.set(Calendar.MINUTE, remindMinute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Day names are added in a fixed Monday-to-Sunday order whatever the locale; an empty mask
     * gives an empty string.
     */
    public String getRepeatDaysLabel(Context context) {
        String result = "";
        if (isRepeatDay(Calendar.MONDAY)) {
            result = AlarmUtils.appendItem(result, context.getString(R.string.Mondays));
        }
        if (isRepeatDay(Calendar.TUESDAY)) {
            result = AlarmUtils.appendItem(result, context.getString(R.string.Tuesdays));
        }
        if (isRepeatDay(Calendar.WEDNESDAY)) {
            result = AlarmUtils.appendItem(result, context.getString(R.string.Wednesdays));
        }
        if (isRepeatDay(Calendar.THURSDAY)) {
            result = AlarmUtils.appendItem(result, context.getString(R.string.Thursdays));
        }
        if (isRepeatDay(Calendar.FRIDAY)) {
            result = AlarmUtils.appendItem(result, context.getString(R.string.Fridays));
        }
        if (isRepeatDay(Calendar.SATURDAY)) {
            result = AlarmUtils.appendItem(result, context.getString(R.string.Saturdays));
        }
        if (isRepeatDay(Calendar.SUNDAY)) {
            result = AlarmUtils.appendItem(result, context.getString(R.string.Sundays));
        }
        return result;
    }

    public ChartData getWeekStats(int week) {
        return getWeekStatsWith(week, null);
    }

    /**
     * week, numbered as getWeekNumber does, covers day numbers week*7 to week*7+6. The 8 stat slots are
     * summed over the week.
     */
    public ChartData getWeekStatsWith(int week, WorkoutItem extraWorkout) {
        ChartData result = new ChartData();
        for (int day = week * 7; day < week * 7 + 7; day++) { // 7 days

            // check if we meet daily goal
            ArrayList<WorkoutItem> dayWorkouts = getWorkoutsOnDay(day, extraWorkout);
            // Every workout on the day adds to the weekly totals slot by slot, whether or not the
            // day counts as achieved.
            for (WorkoutItem w : dayWorkouts) {
                for (int i = 0; i < 8; i++) {
                    result.values[i] = result.values[i] + w.stats.values[i];
                }
            }

            if (isDayAchieved(day, extraWorkout)) {
                result.achievedDays++;
            }
        }

        return result;
    }

    // a day is achieved when one stats slot or the sum of all slots reaches 100
    public boolean isDayAchieved(int day, WorkoutItem extra) {
        // The running per-slot sums return true as soon as one reaches 100; otherwise the grand
        // total decides. Example: one workout with 40 in one slot and 70 in another reaches no
        // slot of 100, but its total of 110 passes.
        ArrayList<WorkoutItem> dayWorkouts = getWorkoutsOnDay(day, extra);
        DayStats dayStats = new DayStats();
        ListIterator<WorkoutItem> it = dayWorkouts.listIterator();

        int timeSum = 0;
        while (it.hasNext()) {
            WorkoutItem w = it.next();
            for (int i = 0; i < 8; i++) {
                dayStats.values[i] = dayStats.values[i] + w.stats.values[i];
                timeSum += w.stats.values[i];

                if (dayStats.values[i] >= 100) {
                    return true;
                }
            }
        }

        if (timeSum >= 100) {
            return true;
        }

        return false;
    }

    public ArrayList<WorkoutItem> getWorkoutsOn(long time, WorkoutItem extraWorkout) {
        int day = getDayNumber(time);
        return getWorkoutsOnDay(day, extraWorkout);
    }

    /**
     * Relies on store.workouts being newest first. Entries newer than day are skipped, and the
     * loop stops at the first older one. extraWorkout is appended when it falls on the same day
     * and is not added to store.
     */
    public ArrayList<WorkoutItem> getWorkoutsOnDay(int day, WorkoutItem extraWorkout) {
        ArrayList<WorkoutItem> list = new ArrayList<>();

        for (WorkoutItem w : store.workouts) {
            int wday = getDayNumber(w.timestamp);
            if (day > wday) {
                break; // list is sorted by date
            }

            if (wday == day) {
                list.add(w);
            }
        }

        if (extraWorkout != null && getDayNumber(extraWorkout.timestamp) == day) {
            list.add(extraWorkout);
        }

        return list;
    }

    /**
     * Needs each of the 8 weekly slot totals at 700 or more and all 7 days achieved.
     */
    public boolean isWeekComplete(int week, WorkoutItem extraWorkout) {
        ChartData stats = getWeekStatsWith(week, extraWorkout);
        for (int i = 0; i < 8; i++) {
            if (stats.values[i] < 700) {
                return false;
            }
        }

        return stats.achievedDays >= 7;
    }

    public boolean isWeekCompleteFor(int week, WorkoutItem extraWorkout) {
        return isWeekComplete(week, extraWorkout);
    }

    public boolean isBronze() {
        return isBronzeWith(null);
    }

    /**
     * True when either the current week or the one before it is complete.
     */
    public boolean isBronzeWith(WorkoutItem extraWorkout) {
        // 1 complete week
        int week = getWeekNumber(System.currentTimeMillis());
        if (isWeekCompleteFor(week, extraWorkout) || isWeekCompleteFor(week - 1, extraWorkout)) {
            return true;
        }
        return false;
    }

    /**
     * Requires four consecutive complete weeks ending at week.
     */
    public boolean isFourWeeksComplete(int week, WorkoutItem extraWorkout) {
        if (isWeekComplete(week - 3, extraWorkout) &&
                isWeekComplete(week - 2, extraWorkout) &&
                isWeekComplete(week - 1, extraWorkout) &&
                isWeekComplete(week, extraWorkout)) {

            return true;
        }

        return false;
    }

    public boolean isGold() {
        return isGoldWith(null);
    }

    /**
     * The window may end this week or last week, so the weeks checked run from four weeks back
     * through the current one.
     */
    public boolean isGoldWith(WorkoutItem extraWorkout) {
        // 4 complete weeks
        int week = getWeekNumber(System.currentTimeMillis());
        if (isFourWeeksComplete(week, extraWorkout) ||
                isFourWeeksComplete(week - 1, extraWorkout)) {
            return true;
        }

        return false;
    }

    public boolean isTwoWeeksComplete(int week, WorkoutItem extra) {
        if (isWeekComplete(week - 1, extra) &&
                isWeekComplete(week, extra)) {

            return true;
        }

        return false;
    }

    public boolean isSilver() {
        return isSilverWith(null);
    }

    public boolean isSilverWith(WorkoutItem extraWorkout) {
        // 2 complete weeks
        int week = getWeekNumber(System.currentTimeMillis());
        // Same pattern as gold, with a two-week window ending this week or last week.
        if (isTwoWeeksComplete(week, extraWorkout) ||
                isTwoWeeksComplete(week - 1, extraWorkout)) {
            return true;
        }

        return false;
    }

    /**
     * Replaces store with a freshly loaded one; the other fields come through readFields instead.
     */
    public void loadFromPreferences(Context context) {
        SharedPreferences preferences = AppHelper.getAppPreferences(context);

        store = new WorkoutStore();
        store.load(preferences);
    }

    /**
     * Writes only store; apply commits the edit asynchronously.
     */
    public void saveToPreferences(Context context) {
        SharedPreferences preferences = AppHelper.getAppPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        store.save(editor);
        editor.apply();
    }

    @Override
    public PersistentObject createItem() {
        return new WorkoutItem();
    }

    @Override
    public void writeFields() {
        // store is not among these fields; it is persisted through loadFromPreferences and
        // saveToPreferences.
        writeList("workoutFavorites", favorites);
        writeObject("quickStartWorkout", quickStartWorkout);
        writeString("workout28DaysCategory", workout28DaysCategory);
        writeInt("workout28DaysCurrentDay", workout28DaysCurrentDay);
        writeInt("workout28DaysCurrentDayPerformed", workout28DaysCurrentDayPerformed);
        writeBoolean("remindTraining", remindTraining);
        writeBoolean("quickerStart", quickerStart);
        writeInt("workoutRemindHour", remindHour);
        writeInt("workoutRemindMinute", remindMinute);
        writeInt("workoutRepeatWeekdaysBits", repeatWeekdaysBits);
    }

    @Override
    public void readFields() {
        // Each key must match the one used in writeFields, or the value is not read back.
        favorites = readList("workoutFavorites", favorites, this);
        quickStartWorkout = (WorkoutItem)readObject("quickStartWorkout", quickStartWorkout);
        workout28DaysCategory = readString("workout28DaysCategory", workout28DaysCategory);
        workout28DaysCurrentDay = readInt("workout28DaysCurrentDay", workout28DaysCurrentDay);
        workout28DaysCurrentDayPerformed = readInt("workout28DaysCurrentDayPerformed", workout28DaysCurrentDayPerformed);
        remindTraining = readBoolean("remindTraining", remindTraining);
        quickerStart = readBoolean("quickerStart", quickerStart);
        remindHour = readInt("workoutRemindHour", remindHour);
        remindMinute = readInt("workoutRemindMinute", remindMinute);
        repeatWeekdaysBits = readInt("workoutRepeatWeekdaysBits", repeatWeekdaysBits);
    }

    @Override
    public String toString() {
        return ", lastWorkout:" + quickStartWorkout +
                ", numFavorites" + favorites.size() +
                ", workout28DaysCategory" + workout28DaysCategory +
                ", workout28DaysCurrentDay" + workout28DaysCurrentDay +
                ", workout28DaysCurrentDayPerformed" + workout28DaysCurrentDayPerformed +
                ", quickerStart" + quickerStart +
                ", workoutRemindHour" + remindHour +
                ", workoutRemindMinute" + remindMinute +
                ", workoutRepeatWeekdaysBits" + repeatWeekdaysBits +
                ", remindTraining" + remindTraining;
    }

    /**
     * Keeps store.workouts newest first. The new workout goes before the first entry with an
     * earlier timestamp and after any entries with equal or later ones. It is appended when no
     * entry is earlier or the list is empty.
     */
    public void insertSorted(WorkoutItem workout) {
        ListIterator<WorkoutItem> it = store.workouts.listIterator();
        while (it.hasNext()) {
            WorkoutItem current = it.next();
            if (workout.timestamp > current.timestamp) {
                // Steps back over current so that add places the new workout in front of it.
                it.previous();
                it.add(workout);
                return;
            }
        }

        it.add(workout);
    }
}
