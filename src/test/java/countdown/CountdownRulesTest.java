/*
 * Robolectric tests for the countdown arithmetic and storage. CountdownConfig turns a target date
 * and the chosen units into an ElapsedTime, finds a repeat's next occurrence, and flags
 * remembrance days. CountdownData decides which countdowns are active and saves and loads them
 * through the app preferences. Every time is built by at() with seconds and milliseconds cleared,
 * so instants compare exactly.
 */
package countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import app.main.AppHelper;
import app.main.CountdownCallback;

/**
 * The rules the countdown screens rest on: elapsed time per unit, repeats, remembrance days,
 * which countdowns are active, and what is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownRulesTest {
    Context context = RuntimeEnvironment.getApplication();

    /**
     * The month is zero-based, as Calendar expects, so callers pass Calendar.MARCH and similar
     * constants.
     */
    static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Date and time are both taken from the same calendar; the config's text is left empty.
     */
    static CountdownConfig target(Calendar when) {
        CountdownConfig config = new CountdownConfig("");
        config.setDate(when);
        config.setTime(when);
        return config;
    }

    @Test
    public void elapsedCountsTheUnitInProgressAndSetsTheNextRedraw() {
        // Now is 1 March 10:00 and the target is 3 March 15:00, which leaves 2 days 5 hours.
        CountdownConfig config = target(at(2024, Calendar.MARCH, 3, 15, 0));
        config.selectOnlyUnit(CountdownConfig.UNIT_DAY);
        Calendar now = at(2024, Calendar.MARCH, 1, 10, 0);
        ElapsedTime et = config.computeElapsed(now);
        // 2 days 5 hours left: the day in progress counts
        assertEquals(3, et.days);
        // The next redraw is one millisecond after the coming midnight, 2 March 00:00.
        assertEquals(at(2024, Calendar.MARCH, 2, 0, 0).getTimeInMillis() + 1, et.nextUpdateTime);

        config.clearUnits();
        config.addUnit(CountdownConfig.UNIT_MONTH);
        config.addUnit(CountdownConfig.UNIT_DAY);
        config.addUnit(CountdownConfig.UNIT_HOUR);
        // From 1 January 10:00 to 3 March 15:00 is 2 months, 2 days and 5 hours. Weeks stay 0
        // because that unit was not added.
        et = config.computeElapsed(at(2024, Calendar.JANUARY, 1, 10, 0));
        assertEquals(2, et.months);
        assertEquals(2, et.days);
        assertEquals(6, et.hours); // the hour in progress counts
        assertEquals(0, et.weeks);
    }

    @Test
    public void passedTargetCountsUpOnlyWhenForward() {
        CountdownConfig config = target(at(2024, Calendar.MARCH, 1, 0, 0));
        config.selectOnlyUnit(CountdownConfig.UNIT_DAY);
        Calendar now = at(2024, Calendar.MARCH, 11, 12, 0);
        // Ten and a half days after the target gives 10 whole days when counting forward.
        assertEquals(10, config.computeElapsed(now).days);
        config.forward = false;
        ElapsedTime et = config.computeElapsed(now);
        // With forward off, a passed target shows nothing and asks for no redraw.
        assertEquals(0, et.days);
        assertEquals(ElapsedTime.NONE, et.nextUpdateTime);
    }

    @Test
    public void repeatsMoveAPassedTargetToItsNextOccurrence() {
        CountdownConfig config = target(at(2020, Calendar.JUNE, 15, 0, 0));
        Calendar now = at(2024, Calendar.MARCH, 1, 10, 0);
        config.repeat = "yearly";
        // Yearly moves 15 June 2020 to 15 June 2024, the first one after 1 March 2024. Monthly
        // gives 15 March 2024, and "no" keeps the date as set.
        assertEquals(at(2024, Calendar.JUNE, 15, 0, 0).getTimeInMillis(), config.nextOccurrence(now).getTimeInMillis());
        config.repeat = "monthly";
        assertEquals(at(2024, Calendar.MARCH, 15, 0, 0).getTimeInMillis(), config.nextOccurrence(now).getTimeInMillis());
        config.repeat = "no";
        assertEquals(at(2020, Calendar.JUNE, 15, 0, 0).getTimeInMillis(), config.nextOccurrence(now).getTimeInMillis());
    }

    /** Remembrance days fire on whole periods; funny month numbers need whole months; last days show only close to the target. */
    @Test
    public void remembranceFlagsMatchOnlyOnTheirDays() {
        CountdownConfig config = target(at(2024, Calendar.JANUARY, 10, 0, 0));
        config.addFlag(CountdownConfig.REPEAT_MONTHLY);
        config.addFlag(CountdownConfig.REPEAT_EVERY_10_DAYS);
        config.addFlag(CountdownConfig.ANNIVERSARIES);
        // From 10 January to 10 April 2024 is 31 + 29 + 31 = 91 days: a whole number of months,
        // but not a multiple of 10.
        int flags = config.computeMatchFlags(at(2024, Calendar.APRIL, 10, 9, 30));
        assertTrue(config.isBitSet(CountdownConfig.REPEAT_MONTHLY, flags));
        assertFalse(config.isBitSet(CountdownConfig.REPEAT_EVERY_10_DAYS, flags)); // 91 days
        // 19 April is 100 days after the target, a multiple of 10 but not a whole month.
        flags = config.computeMatchFlags(at(2024, Calendar.APRIL, 19, 9, 30));
        assertFalse(config.isBitSet(CountdownConfig.REPEAT_MONTHLY, flags));
        assertTrue(config.isBitSet(CountdownConfig.REPEAT_EVERY_10_DAYS, flags)); // 100 days

        // 11 whole months (334 days, not whole weeks) after the target
        config = target(at(2023, Calendar.JANUARY, 1, 0, 0));
        config.addFlag(CountdownConfig.FUNNY_MONTH_NUMBERS);
        // 1 December is exactly 11 months after 1 January 2023; one day later it is no longer a
        // whole month.
        flags = config.computeMatchFlags(at(2023, Calendar.DECEMBER, 1, 8, 0));
        assertTrue(config.isBitSet(CountdownConfig.FUNNY_MONTH_NUMBERS, flags));
        flags = config.computeMatchFlags(at(2023, Calendar.DECEMBER, 2, 8, 0));
        assertFalse(config.isBitSet(CountdownConfig.FUNNY_MONTH_NUMBERS, flags));

        config = target(at(2024, Calendar.MAY, 20, 0, 0));
        config.addFlag(CountdownConfig.LAST_WEEK);
        // 15 May is 5 days before 20 May, so a flag matches. 5 May is 15 days before and 21 May is
        // past the target, so none match.
        assertTrue(config.computeMatchFlags(at(2024, Calendar.MAY, 15, 10, 0)) != 0);
        assertEquals(0, config.computeMatchFlags(at(2024, Calendar.MAY, 5, 10, 0)));
        assertEquals(0, config.computeMatchFlags(at(2024, Calendar.MAY, 21, 10, 0)));
    }

    @Test
    public void inactiveCountdownsAreKeptAsMemorialDaysAndStored() {
        Calendar far = Calendar.getInstance();
        // Six months ahead is well outside the last week, so the LAST_WEEK countdown is not active
        // yet.
        far.add(Calendar.MONTH, 6);
        CountdownData data = new CountdownData();
        data.applyDefaults(context);
        CountdownConfig plain = target(far);
        plain.text = "plain";
        CountdownConfig lastWeek = target(far);
        lastWeek.text = "last week";
        lastWeek.addFlag(CountdownConfig.LAST_WEEK);
        lastWeek.iconFile = "count_last_week";
        data.countdowns.add(plain);
        data.countdowns.add(lastWeek);

        // In the default mode only the plain countdown is active, and it is the very object added.
        assertEquals(1, data.getActiveCountdowns().size());
        assertTrue(data.getActiveCountdowns().get(0) == plain);
        data.countdownMode = CountdownData.MODE_ALL;
        assertEquals(2, data.getActiveCountdowns().size());
        data.countdownMode = CountdownData.MODE_VISIBLE;

        // clear() leaves one countdown and one memorial day.
        data.clear();
        assertEquals(1, data.countdowns.size());
        assertEquals(1, data.memorialDays.size());

        SharedPreferences prefs = AppHelper.getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        data.enabled = true;
        // Saved with enabled set, so the load below can check that the flag comes back.
        data.save(editor);
        editor.commit();
        CountdownData loaded = new CountdownData();
        loaded.load(prefs);
        // After loading, both come back as two countdowns, with the flagged one second, keeping
        // its text, flag and icon file.
        assertEquals(2, loaded.countdowns.size());
        assertEquals("last week", loaded.countdowns.get(1).text);
        assertTrue(loaded.countdowns.get(1).hasFlag(CountdownConfig.LAST_WEEK));
        assertEquals("count_last_week", loaded.countdowns.get(1).iconFile);
        assertTrue(loaded.enabled);
        assertEquals(CountdownData.MODE_VISIBLE, loaded.countdownMode);
    }

    @Test
    public void drawingReportsARedrawLaterThanNow() {
        Calendar now = Calendar.getInstance();
        Calendar past = (Calendar) now.clone();
        past.add(Calendar.DAY_OF_MONTH, -3);
        CountdownConfig config = target(past);
        config.forward = false; // a passed target that is not counted up has no next unit boundary
        final long[] next = {0};
        final Bitmap[] image = {null};
        // The callback records the redraw time and the image the drawing hands over.
        Bitmap bitmap = AppHelper.drawCountdown(context, now, config, 0, false, AppHelper.defaultCountdownMode, new CountdownCallback() {
            @Override
            public void onNextUpdate(long updateTime) {
                next[0] = updateTime;
            }

            @Override
            public void onImage(int imageViewId, Bitmap bmp) {
                image[0] = bmp;
            }
        });
        assertTrue(next[0] > now.getTimeInMillis());
        // The returned bitmap is the same object given to onImage, and it is more than one pixel
        // wide.
        assertTrue(bitmap == image[0] && bitmap.getWidth() > 1);
    }
}
