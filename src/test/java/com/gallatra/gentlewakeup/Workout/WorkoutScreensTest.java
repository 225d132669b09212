/*
 * Robolectric tests that walk the workout screens the way a user does. Each screen is built from
 * an intent carrying an AppSettings object that stored() reads back from the app's shared
 * preferences. After each tap, the test rebuilds settings from the same preferences to check what
 * the screen committed. The helpers share the one preferences instance, so whatever a test writes
 * there (an unlock, quickerStart, saved workouts) is seen by every screen it opens afterwards.
 * Screens that start other screens are not followed automatically: the test takes the started
 * intent and builds the next activity itself.
 */
package com.gallatra.gentlewakeup.Workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.applandeo.materialcalendarview.extensions.CalendarGridView;
import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutSettings;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import app.main.AppHelper;
import app.settings.AppSettings;
import app.settings.AppState;
import i2.WorkoutItem;

/** The workout screens as a user meets them: category list, finishing, the plan, history, settings and reminder. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutScreensTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the app reads through AppHelper; every helper and assertion goes
     * through this instance.
     */
    SharedPreferences prefs = AppHelper.getAppPreferences(context);

    /**
     * Builds a fresh AppSettings from what is committed now, so each call reflects the latest
     * saves. Workout settings are loaded by a separate call from the context, because
     * settings.load(prefs) alone does not fill them.
     */
    AppSettings stored() {
        AppSettings settings = new AppSettings(context);
        settings.load(prefs);
        settings.workoutSettings.loadFromPreferences(context);
        return settings;
    }

    /**
     * Only the write into the editor matters; the AppSettings object is thrown away. commit() is
     * synchronous, so a screen opened right after, through stored(), already sees the product as
     * unlocked.
     */
    void buyWorkouts() {
        AppSettings settings = new AppSettings(context);
        SharedPreferences.Editor editor = prefs.edit();
        settings.setUnlocked(settings.workoutsProduct.productId, editor, true);
        editor.commit();
    }

    /** As WorkoutActivity.createIntent: the settings travel along. */
    Intent intent(AppSettings settings, Class<?> screen) {
        return new Intent(context, screen).putExtra("appSettings", settings);
    }

    /**
     * setup() runs the activity through create, start and resume, so its rows exist before the
     * caller looks. The value is the category key the screen matches on; the entry is the shown
     * name.
     */
    CategoryWorkouts openCategory(String value, String entry) {
        Intent intent = intent(stored(), CategoryWorkouts.class);
        intent.putExtra("categoryValue", value);
        intent.putExtra("categoryEntry", entry);
        return Robolectric.buildActivity(CategoryWorkouts.class, intent).setup().get();
    }

    /**
     * The category value decides whether Done saves or asks for a purchase; see the paid-category
     * test.
     */
    WorkoutFinished finish(WorkoutItem item, String categoryValue) {
        Intent intent = intent(stored(), WorkoutFinished.class);
        intent.putExtra("workoutItem", item);
        intent.putExtra("categoryValue", categoryValue);
        return Robolectric.buildActivity(WorkoutFinished.class, intent).setup().get();
    }

    /**
     * Keeps only rows set to VISIBLE, so index 0 is the first row the user sees, not the first
     * child of workoutRows.
     */
    static ArrayList<View> visibleRows(CategoryWorkouts screen) {
        LinearLayout rows = screen.findViewById(R.id.workoutRows);
        ArrayList<View> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE) shown.add(rows.getChildAt(i));
        return shown;
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.workoutName)).getText().toString();
    }

    /**
     * Acts on the most recent dialog; if none was shown, getLatestDialog gives null and this
     * throws. Idling the main looper runs whatever the click posted, such as starting the next
     * screen, before the test checks it.
     */
    static void answerYes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void ownActivityIsConfirmedAndStoredWithDone() {
        CategoryWorkouts screen = openCategory("workout_my_activities", "My activities");
        ArrayList<View> rows = visibleRows(screen);
        // Both ends are checked because the sort is by shown name: the list starts with "Cycling"
        // and ends with "Yoga class".
        assertEquals("Cycling", name(rows.get(0)));              // sorted by name
        assertEquals("Yoga class", name(rows.get(rows.size() - 1)));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.date).getVisibility());
        assertEquals("Today", ((Button) rows.get(0).findViewById(R.id.date)).getText().toString());

        // The tap goes to the row's text view, not to the row; the screen asks before starting.
        rows.get(0).findViewById(R.id.workoutText).performClick();
        answerYes();                                              // "start the workout now?"
        // getNextStartedActivity removes the intent it returns, so later calls in the same test do
        // not see it again.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(WorkoutFinished.class.getName(), started.getComponent().getClassName());
        WorkoutItem item = (WorkoutItem) started.getSerializableExtra("workoutItem");
        assertEquals("own_cycling", item.id);

        // Building the finished screen from the very intent the category screen produced checks
        // that every extra it needs travels along.
        WorkoutFinished finished = Robolectric.buildActivity(WorkoutFinished.class, started).setup().get();
        // Index 0 is the start (left) drawable of the button; null means no lock icon for this
        // free category.
        assertNull(((Button) finished.findViewById(R.id.done)).getCompoundDrawables()[0]);  // free: no lock
        finished.findViewById(R.id.done).performClick();
        assertTrue(finished.isFinishing());
        // After Done, the first stored workout is the one just finished, because the store was
        // empty before.
        assertEquals("own_cycling", stored().workoutSettings.store.workouts.get(0).id);
    }

    @Test
    public void quickerStartSkipsTheQuestionAndATimedWorkoutWaits() {
        // Committed before the screen is built, because the screen reads the flag while it is
        // being created.
        prefs.edit().putBoolean("quickerStart", true).commit();
        CategoryWorkouts screen = openCategory("workout_stretch_bed", "Stretching in bed");
        // The second visible row, which the assertion below identifies as stretch_bed_2.
        visibleRows(screen).get(1).findViewById(R.id.workoutText).performClick();
        assertNull(ShadowAlertDialog.getLatestDialog());
        // a timed workout opens the finished screen only after half its time
        assertNull(shadowOf(screen).getNextStartedActivity());
        // While it waits, the screen has already saved the chosen workout as quickStartWorkout.
        assertEquals("stretch_bed_2", stored().workoutSettings.quickStartWorkout.id);
        // Getting focus back does not start the finished screen yet, because no time has passed on
        // the test clock.
        screen.onWindowFocusChanged(true);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aQuickStartIsAskedOnceAndKeptWhenTheScreenTurns() {
        // Index 1 of the category's workout list is the same stretch_bed_2 item as in the test
        // above.
        WorkoutItem item = AppHelper.getWorkouts(context, "workout_stretch_bed", "Stretching in bed", stored()).get(1);
        // A quickStart extra makes the screen ask its question as soon as it is created.
        Intent intent = intent(stored(), CategoryWorkouts.class).putExtra("quickStart", item);
        intent.putExtra("categoryValue", "workout_stretch_bed").putExtra("categoryEntry", "Stretching in bed");
        ActivityController<CategoryWorkouts> controller = Robolectric.buildActivity(CategoryWorkouts.class, intent).setup();
        AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        answerYes();                                              // "start the workout now?"
        // recreate() destroys the activity and builds it again from the same intent. A second
        // question would be a new dialog, so assertSame proves it was asked only once.
        controller.recreate();
        assertSame(asked, ShadowAlertDialog.getLatestDialog());
        // The answered workout survives the recreation as pendingWorkout.
        assertEquals("stretch_bed_2", controller.get().pendingWorkout.id);
    }

    @Test
    public void paidCategoryDoneOpensThePurchaseScreenUntilBought() {
        WorkoutItem item = AppHelper.getWorkouts(context, "workout_back", "Back", stored()).get(0);
        // A timestamp is set because the item is saved with it when Done succeeds.
        item.timestamp = System.currentTimeMillis();
        WorkoutFinished finished = finish(item, "workout_back");
        Button done = finished.findViewById(R.id.done);
        assertNotNull(done.getCompoundDrawables()[0]);            // lock icon
        done.performClick();
        ShadowActivity.IntentForResult started = shadowOf(finished).getNextStartedActivityForResult();
        assertEquals(PremiumPreferenceActivity.class.getName(), started.intent.getComponent().getClassName());
        // 901 is the request code the finished screen passes to PremiumPreferenceActivity.
        assertEquals(901, started.requestCode);
        // The screen stays open and nothing is stored while the category is locked.
        assertFalse(finished.isFinishing());
        assertTrue(stored().workoutSettings.store.workouts.isEmpty());

        buyWorkouts();
        // A new screen is built after buying, because the first one read the locked state when it
        // was created.
        finished = finish(item, "workout_back");
        assertNull(((Button) finished.findViewById(R.id.done)).getCompoundDrawables()[0]);
        finished.findViewById(R.id.done).performClick();
        assertEquals(item.id, stored().workoutSettings.store.workouts.get(0).id);
    }

    @Test
    public void aBackdatedActivityThatCompletesLastWeekShowsTheNewBronzeMedal() {
        AppSettings settings = stored();
        WorkoutSettings ws = settings.workoutSettings;
        // Uses WorkoutSettings' own week and day numbering. The loop assumes day numbers run seven
        // per week, so week w holds days 7w to 7w+6. For example, if today is day 100 in week 14,
        // days 91 to 97 are filled.
        int lastWeek = ws.getWeekNumber(System.currentTimeMillis()) - 1;
        long missingDay = 0;
        for (int day = lastWeek * 7; day < lastWeek * 7 + 7; day++) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 12);
            // Moves the calendar back by the difference between the target day number and today's.
            // Noon keeps the time clear of day edges.
            c.add(Calendar.DAY_OF_MONTH, day - ws.getDayNumber(System.currentTimeMillis()));
            // The fourth day of last week is left empty and remembered, so that the backdated swim
            // can complete the week.
            if (day == lastWeek * 7 + 3) { missingDay = c.getTimeInMillis(); continue; }
            WorkoutItem w = new WorkoutItem("back_1", "workout_back", "Back", 0);
            w.timestamp = c.getTimeInMillis();
            // Every stat of the filler workouts is set high so they count in full toward the week.
            Arrays.fill(w.stats.values, 100);
            ws.insertSorted(w);
        }
        // Saved so that the finished screen, which reads settings through stored(), sees last
        // week's six workouts.
        ws.saveToPreferences(context);

        // Index 3 of the own-activities list is swimming, as the next assertion confirms.
        WorkoutItem swim = AppHelper.getWorkouts(context, "workout_my_activities", "My activities", settings).get(3);
        assertEquals("own_swimming", swim.id);
        swim.timestamp = missingDay;
        swim.durationMinutes = 30;
        // Each of the first eight stats is multiplied by 4 (120 / 30). Multiplying before dividing
        // keeps small values: 7 becomes 28, where 7 / 30 * 120 would give 0.
        for (int i = 0; i < 8; i++) swim.stats.values[i] = swim.stats.values[i] * 120 / 30;
        WorkoutFinished finished = finish(swim, "workout_my_activities");
        // The new-award card shows and the next-award card is hidden, because completing last week
        // earned bronze.
        assertEquals(View.VISIBLE, finished.findViewById(R.id.newAwardCardView).getVisibility());
        assertEquals(View.GONE, finished.findViewById(R.id.nextAwardCardView).getVisibility());
        assertEquals(R.drawable.medal_bronze, shadowOf(((ImageView) finished.findViewById(R.id.newAwardImage)).getDrawable()).getCreatedFromResId());
        finished.findViewById(R.id.done).performClick();
        // The medal is written to the store only after Done.
        assertTrue(stored().workoutSettings.isBronze());
    }

    @Test
    public void aChosenPlanShowsTodaysRowsAndMovesOnWhenBothAreDone() {
        // The workouts product is unlocked before any screen reads settings.
        buyWorkouts();
        CategoryWorkouts screen = openCategory("workout_28_days", "28 days");
        ArrayList<View> plans = visibleRows(screen);
        assertEquals("28 days easy start", name(plans.get(0)));
        assertEquals("28 days", ((TextView) plans.get(0).findViewById(R.id.workoutDuration)).getText().toString());
        // In this category, tapping a row picks the plan rather than starting a workout.
        plans.get(0).findViewById(R.id.workoutText).performClick();   // chooses the plan

        assertEquals("plan_start", stored().workoutSettings.workout28DaysCategory);
        // Rows are read again because the same screen now shows the plan's day instead of the plan
        // list.
        ArrayList<View> today = visibleRows(screen);
        assertEquals(Arrays.asList("Workout 1.1", "Workout 1.2"), Arrays.asList(name(today.get(0)), name(today.get(1))));
        assertEquals(2, today.size());
        assertEquals("Remaining workouts: 2", ((TextView) screen.findViewById(R.id.workoutsLeft)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cancelled).getVisibility());

        // Each part is finished on its own screen; the row's tag holds its WorkoutItem.
        for (int part = 0; part < 2; part++) {
            WorkoutItem item = (WorkoutItem) today.get(part).getTag();
            item.timestamp = System.currentTimeMillis();
            finish(item, "workout_28_days").findViewById(R.id.done).performClick();
        }
        AppSettings settings = stored();
        // Finishing both parts moves the plan to day index 1 and resets the count of parts
        // performed that day to 0.
        assertEquals(1, settings.workoutSettings.workout28DaysCurrentDay);
        assertEquals(0, settings.workoutSettings.workout28DaysCurrentDayPerformed);

        CategoryWorkouts again = openCategory("workout_28_days", "28 days");
        assertEquals("Workout 2.1", name(visibleRows(again).get(0)));
        // The day just done was today, so the next day is labelled Tomorrow.
        assertEquals("Tomorrow", ((TextView) again.findViewById(R.id.tomorrow)).getText().toString());

        // a day later the second day is due today; one part of it done leaves one
        for (WorkoutItem w : settings.workoutSettings.store.workouts) w.timestamp -= 24 * 60 * 60 * 1000L;
        settings.workoutSettings.saveToPreferences(context);
        again = openCategory("workout_28_days", "28 days");
        assertEquals("Today", ((TextView) again.findViewById(R.id.tomorrow)).getText().toString());
        WorkoutItem part = (WorkoutItem) visibleRows(again).get(0).getTag();
        part.timestamp = System.currentTimeMillis();
        // Finishing one of the day's two parts leaves one, as the fresh screen shows.
        finish(part, "workout_28_days").findViewById(R.id.done).performClick();
        again = openCategory("workout_28_days", "28 days");
        assertEquals("Remaining workouts: 1", ((TextView) again.findViewById(R.id.workoutsLeft)).getText().toString());
    }

    @Test
    public void historyMarksWorkoutDaysAndATapListsThatDaysWorkouts() {
        AppSettings settings = stored();
        Calendar day = Calendar.getInstance();
        // Uses the 1st of this month, or the 2nd when today is the 1st. This keeps the workout in
        // the shown month and never on today, so the list that opens on today starts empty.
        day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        day.set(Calendar.HOUR_OF_DAY, 7);
        day.set(Calendar.MINUTE, 30);
        WorkoutItem w = new WorkoutItem("neck_2", "workout_neck", "Neck and shoulders", 1);
        w.timestamp = day.getTimeInMillis();
        settings.workoutSettings.insertSorted(w);
        settings.workoutSettings.saveToPreferences(context);

        WorkoutHistory history = Robolectric.buildActivity(WorkoutHistory.class,
                intent(settings, WorkoutHistory.class)).setup().get();
        LinearLayout list = history.findViewById(R.id.workoutsLayout);
        assertEquals(0, list.getChildCount());                   // opens on today

        CalendarGridView grid = monthGrid(history, day);
        int pos = position(grid, day);
        // Asks the adapter for a fresh cell view, since the pager's laid-out cells are not exposed
        // directly.
        View cell = grid.getAdapter().getView(pos, null, grid);
        assertNotNull(((ImageView) cell.findViewById(R.id.dayIcon)).getDrawable());
        View otherCell = grid.getAdapter().getView(pos + 1, null, grid);
        // The day after the workout has no icon.
        assertNull(((ImageView) otherCell.findViewById(R.id.dayIcon)).getDrawable());

        grid.performItemClick(cell, pos, pos);
        assertEquals(1, list.getChildCount());
        assertEquals("07:30", ((TextView) list.getChildAt(0).findViewById(R.id.workoutDate)).getText().toString());
        assertEquals("Neck and shoulders 2 - 10 min", ((TextView) list.getChildAt(0).findViewById(R.id.workoutText)).getText().toString());
    }

    /**
     * The pager keeps only some month pages as children, so this finds the page whose grid shows
     * the wanted month. If none is built it throws an AssertionError.
     */
    static CalendarGridView monthGrid(WorkoutHistory history, Calendar day) {
        ViewPager pager = history.findViewById(R.id.calendarViewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            CalendarGridView grid = (CalendarGridView) pager.getChildAt(i);
            Calendar middle = Calendar.getInstance();
            // Item 15 is taken because it falls well inside the month, away from the spill-over
            // days of the neighbouring months at each end.
            middle.setTime((Date) grid.getAdapter().getItem(15));
            if (middle.get(Calendar.MONTH) == day.get(Calendar.MONTH) && middle.get(Calendar.YEAR) == day.get(Calendar.YEAR))
                return grid;
        }
        throw new AssertionError("month page not built");
    }

    /**
     * Gives the first grid position with the same month and day; the year is not compared.
     */
    static int position(CalendarGridView grid, Calendar day) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) grid.getAdapter().getItem(i));
            if (c.get(Calendar.MONTH) == day.get(Calendar.MONTH) && c.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH))
                return i;
        }
        throw new AssertionError("day not in grid");
    }

    @Test
    public void reminderTimeAndDaysScheduleTheAlarmAndItNotifiesOnADueDay() {
        // The settings screen reads its state as an AppState from the intent, not from the
        // appSettings extra the workout screens use.
        Intent intent = new Intent(context, WorkoutsSettingsActivity.class);
        AppState state = new AppState();
        state.appSettings = stored();
        state.inAppInfo = state.appSettings.workoutsProduct;
        state.saveToIntent(intent);
        WorkoutsSettingsActivity screen = Robolectric.buildActivity(WorkoutsSettingsActivity.class, intent).setup().get();
        WorkoutsSettingsActivity.WorkoutsSettingsFragment fragment =
                (WorkoutsSettingsActivity.WorkoutsSettingsFragment) screen.settingsFragment;

        Preference remind = fragment.findPreference("remindTraining");
        // The listener is called directly, which is the path that saves the value; a click would
        // not be needed for that.
        remind.getOnPreferenceChangeListener().onPreferenceChange(remind, true);
        // Sets 6:30 as if chosen in the time picker; the picker argument is not needed.
        fragment.onTimeSet(null, 6, 30);
        Preference days = fragment.findPreference("workoutRemindWeekdays");
        // The weekday preference takes a set of keys; Monday and Friday are picked.
        days.getOnPreferenceChangeListener().onPreferenceChange(days,
                new java.util.HashSet<>(Arrays.asList("repeatMondays", "repeatFridays")));
        assertEquals("Mondays, Fridays", days.getSummary().toString());

        WorkoutSettings saved = stored().workoutSettings;
        assertTrue(saved.remindTraining);
        assertEquals(6, saved.remindHour);
        assertEquals(30, saved.remindMinute);
        assertTrue(saved.isRepeatDay(Calendar.FRIDAY));
        assertFalse(saved.isRepeatDay(Calendar.SUNDAY));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats daily. The weekday filter is applied when it fires, as the checks
        // below show.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // the alarm goes off: a notification only on a repeat day
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        new WorkoutReminder().onReceive(context, new Intent(context, WorkoutReminder.class));
        // 4 is the id the reminder posts its notification under.
        Notification n = shadowOf(nm).getNotification(4);
        // A notification exists only if today is Monday or Friday.
        assertEquals(today == Calendar.MONDAY || today == Calendar.FRIDAY, n != null);

        AppSettings everyDay = stored();
        // Bits 1 to 7 are set and bit 0 is clear. The check below expects a notification whatever
        // today is, so these bits cover all seven days.
        everyDay.workoutSettings.repeatWeekdaysBits = 0b11111110;
        // Saved through AppHelper, where the reminder reads its settings.
        AppHelper.saveAppSettings(context, everyDay);
        new WorkoutReminder().onReceive(context, new Intent(context, WorkoutReminder.class));
        n = shadowOf(nm).getNotification(4);
        assertEquals("Time for your workout", shadowOf(n).getContentText().toString());
        // Removes the notification posted under id 4.
        WorkoutReminder.cancelNotification(context);
        assertNull(shadowOf(nm).getNotification(4));
    }
}
