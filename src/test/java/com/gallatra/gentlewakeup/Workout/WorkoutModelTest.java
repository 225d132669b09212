/*
 * Tests WorkoutSettings and its store: a save and load round trip, day and week numbers relative
 * to the default locale's first weekday, when a day counts as achieved, and medals earned by runs
 * of complete weeks. Each test runs with the UK locale, so weeks start on Monday, and the previous
 * default is restored afterwards. The helpers build workouts whose stat slots all hold one value.
 * They also fill whole weeks relative to today, so the medal checks do not depend on the date the
 * tests run.
 */
package com.gallatra.gentlewakeup.Workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import app.main.AppHelper;
import i2.WorkoutItem;
import workouts.WorkoutStore;

/** Workout model: what is stored reads back, day and week numbers, medals. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutModelTest {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = AppHelper.getAppPreferences(context);
    /**
     * The previous default locale is kept here, so a locale changed inside a test cannot leak into
     * later tests.
     */
    Locale locale;

    @Before
    public void mondayFirst() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.UK);
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    /**
     * The month is 1-based and converted to Calendar's 0-based field. clear() zeroes minutes,
     * seconds and milliseconds, so at(2021, 1, 4, 12) is exactly noon on 4 January 2021, local
     * time.
     */
    static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** A workout done at time with every stat slot at value. */
    static WorkoutItem done(String id, long time, int value) {
        WorkoutItem w = new WorkoutItem(id, "workout_back", "Back", 0);
        w.timestamp = time;
        // Every stat slot gets the same value. With 10 per slot the day total is 80, so there are
        // eight slots, and values[7] is the last one.
        Arrays.fill(w.stats.values, value);
        return w;
    }

    /** Fills the store with one 100-in-every-slot workout on each day of the given weeks. */
    static void completeWeeks(WorkoutSettings ws, int... weeks) {
        for (int week : weeks) {
            for (int d = 0; d < 7; d++) {
                Calendar day = Calendar.getInstance();
                day.set(Calendar.HOUR_OF_DAY, 12);
                // Subtracting today's week index lands on the first day of the current week, so
                // week -1 covers the whole previous week. For example, on a Wednesday the index is
                // 2, and week -1 with d = 0 is 9 days back. Noon keeps each timestamp well inside
                // its day.
                day.add(Calendar.DAY_OF_MONTH, week * 7 + d - weekDayIndex(ws));
                ws.insertSorted(done("back_1", day.getTimeInMillis(), 100));
            }
        }
    }

    /** Index of today in this week (0 = first day of the week). */
    static int weekDayIndex(WorkoutSettings ws) {
        // This works because day numbers are aligned so that multiples of 7 fall on the week's
        // first day (Monday 4 January 2021 is day 7).
        return ws.getDayNumber(System.currentTimeMillis()) % 7;
    }

    @Test
    public void settingsAndStoreReadBackWhatWasWritten() {
        WorkoutSettings ws = new WorkoutSettings();
        ws.favorites.add(new WorkoutItem("back_2", "workout_back", "Back", 1));
        ws.quickStartWorkout = new WorkoutItem("p_start_3", "workout_28_days", "28 days", 2);
        ws.workout28DaysCategory = "plan_start";
        ws.workout28DaysCurrentDay = 5;
        ws.workout28DaysCurrentDayPerformed = 2;
        ws.remindTraining = true;
        ws.remindHour = 7;
        ws.remindMinute = 45;
        // One bit is set per Calendar weekday constant, so MONDAY alone makes only Monday a repeat
        // day.
        ws.repeatWeekdaysBits = 1 << Calendar.MONDAY;
        ws.store = new WorkoutStore();
        ws.insertSorted(done("legs_1", at(2024, 5, 1, 8), 30));
        ws.insertSorted(done("arms_2", at(2024, 5, 2, 8), 40));
        SharedPreferences.Editor editor = prefs.edit();
        // Settings and the workout store are written through two separate calls, and both are read
        // back below. Skipping either loses that half.
        ws.save(editor);
        editor.commit();
        ws.saveToPreferences(context);

        WorkoutSettings read = new WorkoutSettings();
        read.load(prefs);
        read.loadFromPreferences(context);
        assertEquals(1, read.favorites.size());
        assertEquals("back_2", read.favorites.get(0).id);
        // The favourite was stored with only an id, category and name. It reads back with a
        // display name, duration, stats and levels it was never given, so loading fills these in
        // by id.
        assertEquals("Back 2", read.favorites.get(0).displayName);
        assertEquals(15, read.favorites.get(0).durationMinutes);
        assertEquals(55, read.favorites.get(0).stats.values[3]);
        assertTrue(read.favorites.get(0).levels[0]);
        assertEquals("p_start_3", read.quickStartWorkout.id);
        assertTrue(read.quickStartWorkout.isDueOnDay(1));
        assertFalse(read.quickStartWorkout.isDueOnDay(0));
        assertEquals("plan_start", read.workout28DaysCategory);
        assertEquals(5, read.workout28DaysCurrentDay);
        assertTrue(read.isPerformedDay(1));
        assertTrue(read.remindTraining);
        assertEquals(7, read.remindHour);
        assertEquals(45, read.remindMinute);
        assertTrue(read.isRepeatDay(Calendar.MONDAY));
        assertFalse(read.isRepeatDay(Calendar.TUESDAY));
        // newest first
        assertEquals(Arrays.asList("arms_2", "legs_1"),
                Arrays.asList(read.store.workouts.get(0).id, read.store.workouts.get(1).id));
        assertEquals(at(2024, 5, 2, 8), read.store.workouts.get(0).timestamp);
        assertEquals(40, read.store.workouts.get(0).stats.values[7]);
    }

    @Test
    public void weeksStartOnTheLocalesFirstDay() {
        WorkoutSettings ws = new WorkoutSettings();
        // Day 4 is Friday 1 January 2021, so day 0 is Monday 28 December 2020. The week turns at
        // Monday midnight. One year later is 4 + 365 = 369, because the count continues across the
        // year end.
        assertEquals(4, ws.getDayNumber(at(2021, 1, 1, 12)));      // Friday
        assertEquals(7, ws.getDayNumber(at(2021, 1, 4, 12)));      // Monday starts week 1
        assertEquals(1, ws.getWeekNumber(at(2021, 1, 10, 23)));    // Sunday
        assertEquals(2, ws.getWeekNumber(at(2021, 1, 11, 0)));     // next Monday
        assertEquals(369, ws.getDayNumber(at(2022, 1, 1, 12)));    // across the year end

        // The locale is changed before the object is built, so the US instance counts weeks from
        // Sunday: 3 January 2021 falls in week 1 and the Saturday before it in week 0.
        Locale.setDefault(Locale.US);
        WorkoutSettings us = new WorkoutSettings();
        assertEquals(1, us.getWeekNumber(at(2021, 1, 3, 12)));     // Sunday starts week 1 here
        assertEquals(0, us.getWeekNumber(at(2021, 1, 2, 12)));
    }

    @Test
    public void aDayIsAchievedAtOneHundredInASlotOrInAll() {
        WorkoutSettings ws = new WorkoutSettings();
        ws.store = new WorkoutStore();
        long now = System.currentTimeMillis();
        int today = ws.getDayNumber(now);
        // Today's stored 80 falls short of 100. Adding a candidate of 3 in each slot gives 80 + 24
        // = 104, which reaches it, and a candidate with 100 in a single slot reaches it on its
        // own. A null candidate means the store alone is counted.
        WorkoutItem small = done("neck_1", now, 10);            // 80 in all slots
        ws.insertSorted(small);
        assertFalse(ws.isDayAchieved(today, null));
        assertTrue(ws.isDayAchieved(today, done("neck_2", now, 3)));  // 80 + 24
        WorkoutItem oneSlot = done("neck_3", now, 0);
        oneSlot.stats.values[0] = 100;
        assertTrue(ws.isDayAchieved(today, oneSlot));
        assertFalse(ws.isTodayPerformed());
    }

    @Test
    public void medalsFollowCompleteWeeksEndingThisWeekOrLast() {
        WorkoutSettings ws = new WorkoutSettings();
        ws.store = new WorkoutStore();
        // An empty store earns no medal, so the category is an empty string.
        assertEquals("", ws.getCategory());

        // One complete week (last week) gives bronze. Adding the week before gives silver, and
        // four in a row, weeks -4 to -1, give gold.
        completeWeeks(ws, -1);
        assertTrue(ws.isBronze());
        assertFalse(ws.isSilver());
        assertEquals("bronze", ws.getCategory());

        completeWeeks(ws, -2);
        assertTrue(ws.isSilver());
        assertFalse(ws.isGold());

        completeWeeks(ws, -4, -3);
        assertTrue(ws.isGold());
        assertEquals("gold", ws.getCategory());

        // an older run no longer counts
        WorkoutSettings old = new WorkoutSettings();
        old.store = new WorkoutStore();
        // A complete week three weeks back, with no complete week ending this week or last, earns
        // nothing.
        completeWeeks(old, -3);
        assertFalse(old.isBronze());

        // one slot short of 700 in the week: not complete
        WorkoutSettings shortWeek = new WorkoutSettings();
        shortWeek.store = new WorkoutStore();
        completeWeeks(shortWeek, -1);
        // Newest first, so index 0 is the last day of last week. Lowering one slot to 99 leaves
        // that slot at 6 × 100 + 99 = 699 for the week. All 7 days still count as achieved, yet
        // the week is not complete and there is no bronze.
        shortWeek.store.workouts.get(0).stats.values[5] = 99;
        assertFalse(shortWeek.isBronze());
        int lastWeek = shortWeek.getWeekNumber(System.currentTimeMillis()) - 1;
        assertEquals(699, shortWeek.getWeekStats(lastWeek).values[5]);
        assertEquals(7, shortWeek.getWeekStats(lastWeek).achievedDays);
    }
}
