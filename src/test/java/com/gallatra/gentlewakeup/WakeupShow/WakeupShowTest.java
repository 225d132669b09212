/*
 * Robolectric tests that drive the wake-up show activity as a user would, checking page order,
 * auto-advance timing, the settings hub per page, countdown add, edit and delete, recreation and
 * returned results. Before each test, the fixture stores a location, serves a canned forecast from
 * a local weather server and points the weather URL preference at it. It also saves two
 * countdowns, "trip" and "party". The show is then opened through open(), which waits until
 * waitingForInit clears. Helpers tap the page dots, read page views and replay activity results by
 * hand through the activity shadow.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownEasyActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.location.SavedLocation;
import app.main.AppHelper;
import app.settings.AppSettings;
import app.settings.SettingsActivity;
import app.showweather.WeatherService;
import app.wakeup.ShowSettings;
import app.wakeup2.AlarmState;
import app.wakeup2.WakeupActivity;
import countdown.CountdownConfig;
import countdown.CountdownItem;
import weatherserver.WeatherServer;

/**
 * The wake-up show as the user meets it: opened when a ringing alarm is switched off (weather
 * from the local weather server), or as the countdown show with its settings, add and edit.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeupShowTest {
    Application context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = AppHelper.getAppPreferences(context);
    WeatherServer server;
    AppSettings settings;

    /**
     * Dates are taken relative to the current time, so the countdowns always lie in the future
     * whenever the tests run.
     */
    static CountdownConfig inMonths(int months, String text) {
        CountdownConfig config = new CountdownConfig("");
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MONTH, months);
        config.setDate(when);
        config.text = text;
        return config;
    }

    @Before
    public void weatherAndTwoCountdowns() throws Exception {
        // The weather page shows displayName as its title, as the first test asserts. The
        // constructor's argument is never shown on screen.
        SavedLocation berlin = new SavedLocation("Sunridge");
        berlin.location.setLatitude(52.52);
        berlin.location.setLongitude(13.405);
        berlin.displayName = "Berlin, DE";
        berlin.save(prefs, "Location");
        // The forecast is read from a file, so the weather values asserted later, such as the
        // maximum temperature and the umbrella, depend only on that file.
        server = WeatherServer.fromFile("src/test/resources/weather/forecast.txt");
        server.start(0);
        // commit() writes synchronously, so the URL is stored before any show or service reads the
        // preferences. url() is read after start() so it carries the port the server actually
        // bound.
        prefs.edit().putString(WeatherService.URL_KEY, server.url()).commit();
        // Settings are loaded only after the location and URL are stored. The countdowns are
        // appended in this order, so "trip" sits at index 0 and "party" at index 1, which the edit
        // test relies on.
        settings = new AppSettings(context);
        settings.load(prefs);
        settings.purchaseSettings.countdowns.add(inMonths(2, "trip"));
        settings.purchaseSettings.countdowns.add(inMonths(3, "party"));
        AppHelper.saveAppSettings(context, settings);
    }

    @After
    public void stopServer() {
        // The server started for each test is stopped here, so servers do not pile up across
        // tests.
        server.stop();
    }

    /** Builds the show, gives it the focus (which builds it) and waits for its sub-shows. */
    static ActivityController<WakeupShow> open(Intent intent) throws InterruptedException {
        // setup() runs the activity through create, start and resume, but the pages are built only
        // once the window gains focus.
        ActivityController<WakeupShow> controller = Robolectric.buildActivity(WakeupShow.class, intent).setup();
        controller.windowFocusChanged(true);
        // This polls for at most 250 × 20 ms = 5 s of wall time. Sleeping lets background work
        // finish, and idling the paused main looper runs the callbacks it posted. If
        // initialisation never finishes, the assertion below fails the test instead of letting it
        // hang.
        for (int i = 0; i < 250 && controller.get().waitingForInit; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(controller.get().waitingForInit);
        return controller;
    }

    /** The countdown show (CountdownsApp's main screen): the user's countdowns, editable. */
    Intent countdownShow() {
        Intent intent = new Intent(context, WakeupShow.class);
        // Show settings derived from the app settings go into the extras, with no alarm involved.
        // That is what makes this the editable countdown show, in contrast to alarmShow().
        AppHelper.createShowSettings(settings).writeToIntent(intent);
        intent.putExtra("appSettings", settings);
        return intent;
    }

    /** The show the alarm opens, started from an activity. */
    Intent alarmShow(AlarmSettings alarm) {
        // startWakeupShow needs an activity to start from, so a bare Activity is built. It returns
        // true only when there is something to show (see pageRules), and the intent is captured
        // from the shadow rather than launched.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AppHelper.startWakeupShow(from, settings, alarm));
        return shadowOf(from).getNextStartedActivity();
    }

    static void idle(long millis) {
        // The main looper is paused, so this moves its clock forward and runs every delayed post
        // that falls due. The auto-advance timers are driven this way instead of by real sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the page's dot and returns the page's view. */
    static View tapDot(WakeupShow show, int page) {
        // Idling after the click lets the pager process the page change. The returned view assumes
        // fragments is indexed like the pager's items.
        show.dotsLayout.getChildAt(page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, show.viewPager.getCurrentItem());
        return show.fragments.get(page).getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static List<String> pageKinds(WakeupShow show) {
        List<String> kinds = new ArrayList<>();
        // Simple class names let a test compare the order of page types as a plain list of
        // strings.
        for (Object page : show.fragments) kinds.add(page.getClass().getSimpleName());
        return kinds;
    }

    @Test
    public void switchingOffTheAlarmOpensTheShowWithItsPagesInOrder() throws Exception {
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.add(Calendar.MINUTE, 10); // the light has been on for 10 minutes
        AlarmManagement alarms = new AlarmManagement();
        AlarmSettings alarm = new AlarmSettings();
        // The alarm must be active and set to a known time so that rescheduling and the receiver
        // below treat it as ringing now.
        alarm.applyDefaults(context); // good morning, weather, workout and countdowns
        alarm.alarmActive = true;
        alarm.vibrationActive = false;
        alarm.wakeUpHour = wakeUp.get(Calendar.HOUR_OF_DAY);
        alarm.wakeUpMinute = wakeUp.get(Calendar.MINUTE);
        alarm.forecastResolution = 1; // days
        alarms.alarmSettings.add(alarm);
        SharedPreferences.Editor editor = prefs.edit();
        // The alarm is saved to the preferences because the receiver below builds its own
        // AlarmManagement and can only find the alarm there.
        alarms.saveAlarms(editor);
        editor.commit();
        AppHelper.rescheduleAlarms(context, true, true, alarms, settings, new AlarmState(), false);
        // An empty intent is enough here. The ringing screen the receiver starts is taken from the
        // application shadow and built as a real activity.
        new AlarmManagement().onReceive(context, new Intent());
        WakeupActivity ringing = Robolectric.buildActivity(WakeupActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
        assertTrue(ringing.findViewById(R.id.offSlider).isShown());

        // Sliding the off control is what starts the show, so the next activity started by the
        // ringing screen must be WakeupShow.
        app.wakeup2.AlarmRingTest.slideOff(ringing);
        Intent started = shadowOf(ringing).getNextStartedActivity();
        assertEquals(WakeupShow.class.getName(), started.getComponent().getClassName());
        ActivityController<WakeupShow> controller = open(started);
        WakeupShow show = controller.get();

        int flags = show.getWindow().getAttributes().flags;
        // Masking the flags with the constant and comparing against the same constant requires
        // every one of its bits to be set, while other window flags may vary.
        assertEquals(4718720, flags & 4718720); // screen on, over the lock screen, keyguard dismissed
        List<String> kinds = new ArrayList<>(Arrays.asList("GoodMorningPageFragment"));
        for (int i = 0; i < 7; i++) kinds.add("WeatherFragment"); // now + 6 days
        // Pages are 1 good morning + 7 weather + 1 workout + 2 countdowns = 11, matching the dot
        // count below. Each of the two saved countdowns gets its own page.
        kinds.addAll(Arrays.asList("WorkoutFragment", "CountdownPageFragment", "CountdownPageFragment"));
        assertEquals(kinds, pageKinds(show));
        assertEquals(11, show.dotsLayout.getChildCount());

        assertEquals("Good morning :)", text(show.fragments.get(0).getView(), R.id.titleText));
        View weather = tapDot(show, 1);
        assertEquals("Berlin, DE", text(weather, R.id.titleText));
        assertEquals("46°F", text(weather, R.id.maxTemp));
        assertEquals(View.VISIBLE, weather.findViewById(R.id.umbrella).getVisibility());
        // The period button pads its label with one space on each side, so the comparison includes
        // those spaces.
        assertEquals(" " + context.getString(R.string.days) + " ", show.periodButton.getText().toString());
        View workout = tapDot(show, 8);
        assertTrue(text(workout, R.id.quickStartWorkoutName).length() > 0);
        // Page 10 is the last page, the second countdown, and it lists exactly one countdown.
        View countdown = tapDot(show, 10);
        assertEquals(1, ((ViewGroup) countdown.findViewById(R.id.countdownListLayout)).getChildCount());
        // the list of the alarm show is read-only: no add, no compact toggle
        assertEquals(View.INVISIBLE, show.activityImage.getVisibility());
        assertEquals(View.INVISIBLE, show.compactImage.getVisibility());
        // back in focus (e.g. the screen was off) with a current forecast: the weather turns the show to its start
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        assertEquals(0, show.viewPager.getCurrentItem());
    }

    /** An alarm's show without weather, good morning shown for 2 s, sliding for 1 s. */
    AlarmSettings slidingShow() {
        AlarmSettings alarm = new AlarmSettings();
        alarm.applyDefaults(context);
        alarm.weatherAnimation = false;
        alarm.goodMorningPresentDuration = 2;
        // The slide duration is set on the shared fixture settings rather than on the alarm, so it
        // applies to every show that alarmShow() starts afterwards in the same test.
        settings.regionSettings.weatherSlideDuration = 1; // slide animation, s
        return alarm;
    }

    @Test
    public void autoAdvanceShowsEachPageForItsTimeEndsAfterTheLastAndStopsOnTouch() throws Exception {
        AlarmSettings alarm = slidingShow();
        alarm.workoutPresentDuration = 3;
        alarm.countdownsPresentDuration = 4;
        WakeupShow show = open(alarmShow(alarm)).get();
        assertEquals(Arrays.asList("GoodMorningPageFragment", "WorkoutFragment", "CountdownPageFragment", "CountdownPageFragment"), pageKinds(show));

        // each page for its time (s), plus 1 s of sliding after the first
        idle(1900);
        assertEquals(0, show.viewPager.getCurrentItem());
        idle(200);
        assertEquals(1, show.viewPager.getCurrentItem());
        idle(1000 + 3000);
        assertEquals(2, show.viewPager.getCurrentItem());
        idle(1000 + 4000);
        assertEquals(3, show.viewPager.getCurrentItem());
        assertFalse(show.isFinishing());
        // The last countdown page ends at 2 + 4 + 5 + 5 = 16 s, and the show finishes then instead
        // of wrapping to page 0.
        idle(1000 + 4000);
        assertTrue(show.isFinishing());

        show = open(alarmShow(alarm)).get();
        // The touch is stamped with the looper's uptime clock so that it counts as current input.
        // A single ACTION_DOWN is enough to stop advancing for a whole simulated minute.
        long now = SystemClock.uptimeMillis();
        show.viewPager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(60000);
        assertEquals(0, show.viewPager.getCurrentItem());
        assertFalse(show.isFinishing());
    }

    @Test
    public void backFromSettingsTheShowStartsAgainAtItsOwnPace() throws Exception {
        WakeupShow show = open(alarmShow(slidingShow())).get();
        // One second into the first page's 2 s, the settings hub is opened and answered with
        // RESULT_OK.
        idle(1000);
        Intent hub = new Intent(context, AppSettingsActivity.class);
        show.startActivityForResult(hub, 0);
        shadowOf(show).receiveResult(hub, Activity.RESULT_OK, null);
        // After the result, 1.5 s more (2.5 s since opening) still shows page 0, and 2.1 s after
        // the restart shows page 1. This proves the first page's timer was restarted rather than
        // resumed.
        idle(1500); // the first page stays its 2 s from the restart
        assertEquals(0, show.viewPager.getCurrentItem());
        idle(600);
        assertEquals(1, show.viewPager.getCurrentItem());
    }

    @Test
    public void pageRules() throws Exception {
        AlarmSettings alarm = new AlarmSettings();
        alarm.applyDefaults(context);
        // With all four features off, no intent is started at all, so the caller cannot open an
        // empty show.
        alarm.showGoodMorning = alarm.weatherAnimation = alarm.showWorkout = alarm.showCountdowns = false;
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(AppHelper.startWakeupShow(from, settings, alarm)); // nothing to show: no show
        assertNull(shadowOf(from).getNextStartedActivity());

        // the good-morning page belongs to the first run of the show only
        alarm.showGoodMorning = alarm.showCountdowns = true;
        // Good morning plus the two saved countdowns gives 3 pages. After refreshPage(1) only the
        // two countdown pages remain.
        WakeupShow show = open(alarmShow(alarm)).get();
        assertEquals(3, show.fragments.size());
        show.refreshPage(1);
        assertEquals(Arrays.asList("CountdownPageFragment", "CountdownPageFragment"), pageKinds(show));

        // the editable countdown show does not advance by itself
        Intent intent = countdownShow();
        // Even with autoSlide set explicitly, a full simulated minute leaves the countdown show on
        // page 0 and still open.
        intent.putExtra("autoSlide", true);
        show = open(intent).get();
        idle(60000);
        assertEquals(0, show.viewPager.getCurrentItem());
        assertFalse(show.isFinishing());
    }

    /** Taps the page's dot, then the settings icon: the hub that the show starts. */
    static ShadowActivity.IntentForResult settingsOn(WakeupShow show, int page) {
        tapDot(show, page);
        assertTrue(show.settingsImage.isShown());
        show.settingsImage.performClick();
        // Request code 0 is the hub request that the show also answers when the user comes back
        // from settings.
        ShadowActivity.IntentForResult toHub = shadowOf(show).getNextStartedActivityForResult();
        assertEquals(0, toHub.requestCode);
        assertEquals(AppSettingsActivity.class.getName(), toHub.intent.getComponent().getClassName());
        return toHub;
    }

    /** The feature settings entries that the hub lists. */
    static List<String> entries(ShadowActivity.IntentForResult toHub) {
        // The hub is built from the show's intent, and only the three feature keys are probed. The
        // result therefore lists which feature sections the show asked the hub to offer.
        PreferenceFragment hub = ((SettingsActivity) Robolectric.buildActivity(AppSettingsActivity.class, toHub.intent).setup().get()).settingsFragment;
        List<String> keys = new ArrayList<>();
        for (String key : Arrays.asList("weatherSettings", "workoutSettings", "countdownSettings"))
            if (hub.findPreference(key) != null) keys.add(key);
        return keys;
    }

    @Test
    public void settingsIconOpensTheHubForThePageOnScreen() throws Exception {
        AlarmSettings alarm = new AlarmSettings();
        alarm.applyDefaults(context); // good morning, weather, workout and countdowns
        alarm.forecastResolution = 1; // days: 7 weather pages
        WakeupShow show = open(alarmShow(alarm)).get();
        // Pages 0, 1, 8 and 9 are good morning, the first weather day, the workout and the first
        // countdown. Good morning is grouped with the countdown settings.
        assertEquals(Arrays.asList("countdownSettings"), entries(settingsOn(show, 0)));
        assertEquals(Arrays.asList("weatherSettings"), entries(settingsOn(show, 1)));
        assertEquals(Arrays.asList("workoutSettings"), entries(settingsOn(show, 8)));
        assertEquals(Arrays.asList("countdownSettings"), entries(settingsOn(show, 9)));

        // back from the hub, the show reloads the settings and is built again
        show = open(countdownShow()).get();
        ShadowActivity.IntentForResult toHub = settingsOn(show, 0);
        AppSettings changed = new AppSettings(context);
        changed.load(prefs);
        // Only the stored settings change here. The show sees the removal solely because a
        // RESULT_OK from the hub makes it reload and rebuild, leaving one countdown page.
        changed.purchaseSettings.countdowns.remove(1);
        AppHelper.saveAppSettings(context, changed);
        shadowOf(show).receiveResult(toHub.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("CountdownPageFragment"), pageKinds(show));
    }

    @Test
    public void addingACountdownFromTheShowReturnsToTheShowWithIt() throws Exception {
        WakeupShow show = open(countdownShow()).get();
        assertEquals(2, show.fragments.size());
        assertEquals(View.VISIBLE, show.activityImage.getVisibility()); // "plus"
        // The plus icon starts the countdown chooser with request code 9.
        show.activityImage.performClick();
        ShadowActivity.IntentForResult toChooser = shadowOf(show).getNextStartedActivityForResult();
        assertEquals(9, toChooser.requestCode);

        CountdownChooseActivity chooser = Robolectric.buildActivity(CountdownChooseActivity.class, toChooser.intent).setup().get();
        android.preference.Preference year = chooser.settingsFragment.findPreference("year_countdown");
        // Clicking the "year_countdown" entry makes the chooser start the style picker, which is
        // itself a WakeupShow in the pick-three-per-page mode.
        year.getOnPreferenceClickListener().onPreferenceClick(year);
        // the styles are picked in the show too, three to a page
        ShadowActivity.IntentForResult toPicker = shadowOf(chooser).getNextStartedActivityForResult();
        WakeupShow picker = open(toPicker.intent).get();
        assertEquals(AppHelper.modePickThreePerPage, picker.showState.countdownMode);
        View page = picker.fragments.get(picker.viewPager.getCurrentItem()).getView();
        ((ViewGroup) page.findViewById(R.id.countdownListLayout)).getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(chooser).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(chooser.isFinishing());

        shadowOf(show).receiveResult(toChooser.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // The new countdown makes 3 pages and is stored first in the list, and the saved count in
        // the preferences is 3 as well.
        assertEquals(3, show.fragments.size());
        assertEquals("year_countdown", show.appSettings.purchaseSettings.countdowns.get(0).iconFile);
        assertEquals(3, prefs.getInt("countdownCount", 0));
    }

    @Test
    public void tappingACountdownEditsOrDeletesIt() throws Exception {
        WakeupShow show = open(countdownShow()).get();
        View party = tapDot(show, 1);
        ((ViewGroup) party.findViewById(R.id.countdownListLayout)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult toEditor = shadowOf(show).getNextStartedActivityForResult();
        assertEquals(1, toEditor.requestCode);
        assertEquals(CountdownEasyActivity.class.getName(), toEditor.intent.getComponent().getClassName());
        CountdownItem item = new CountdownItem();
        item.restoreFromIntent(toEditor.intent, context);
        assertEquals("countdownListIndex1", item.tag);
        assertEquals("party", item.config.text);

        // the editor saves under the item's key and answers with the item
        item.config.text = "party!";
        // This stands in for the editor: the changed config is saved under the item's tag, and the
        // item is sent back in the result intent.
        SharedPreferences.Editor editor = prefs.edit();
        item.config.saveToPreferences(editor, item.tag);
        editor.commit();
        Intent answer = new Intent();
        item.saveToIntent(answer);
        shadowOf(show).receiveResult(toEditor.intent, Activity.RESULT_OK, answer);
        assertEquals("party!", show.appSettings.purchaseSettings.countdowns.get(1).text);

        // An answer whose item has no config is treated as a deletion. It removes the page and
        // lowers the stored count from 2 to 1.
        item.config = null; // deleted
        answer = new Intent();
        item.saveToIntent(answer);
        shadowOf(show).receiveResult(toEditor.intent, Activity.RESULT_OK, answer);
        assertEquals(1, show.fragments.size());
        assertEquals(1, prefs.getInt("countdownCount", 0));
    }

    @Test
    public void recreatedShowKeepsItsPageAndState() throws Exception {
        ActivityController<WakeupShow> controller = open(countdownShow());
        tapDot(controller.get(), 1);
        // State changed just before recreation must survive it. Focus is given again because the
        // pages are built on focus.
        controller.get().showState.goodMorningText = "kept";
        controller.recreate();
        controller.windowFocusChanged(true);
        WakeupShow show = controller.get();
        assertEquals(1, show.viewPager.getCurrentItem());
        assertEquals("kept", show.showState.goodMorningText);
    }

    @Test
    public void resultsGoBackToTheCountdownsAppAndWorkoutResultsReload() throws Exception {
        WakeupShow show = open(countdownShow()).get();
        // The compact toggle puts both countdowns on one page.
        show.compactImage.performClick(); // all countdowns on one page, saved (request code 4)
        assertEquals(1, show.fragments.size());
        // With a calling activity set, back returns RESULT_OK and a result intent holding the show
        // settings. Reading them back shows that the compact choice is included.
        shadowOf(show).setCallingActivity(new ComponentName("com.gallatra.countdowns", "Main"));
        show.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
        ShowSettings returned = new ShowSettings();
        returned.readFromIntent(shadowOf(show).getResultIntent(), context);
        assertTrue(returned.countdownCompact);

        show = open(countdownShow()).get();
        // Without a calling activity, back leaves RESULT_CANCELED.
        show.onBackPressed(); // started by this app: no result
        assertEquals(Activity.RESULT_CANCELED, shadowOf(show).getResultCode());

        show = open(countdownShow()).get();
        AppSettings changed = new AppSettings(context);
        changed.load(prefs);
        changed.workoutSettings.remindHour = 7;
        AppHelper.saveAppSettings(context, changed);
        // The target class does not matter for this result. The shadow matches the answer to the
        // started intent, and request code 10 is the one the show answers by reloading the workout
        // settings.
        Intent workout = new Intent(context, CountdownEasyActivity.class);
        show.startActivityForResult(workout, 10);
        shadowOf(show).receiveResult(workout, Activity.RESULT_OK, null);
        assertEquals(7, show.appSettings.workoutSettings.remindHour);
    }
}
