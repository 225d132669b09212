/*
 * These tests start the no-time alarm screen, the sundial and time-shift screens, QuickSleepSetup
 * and the referrer receiver directly, using intents built by hand. They then check what each
 * screen shows, what it writes to the app preferences and what it hands back on Back. Alarms go in
 * through stored(), which saves them with AlarmManagement and returns edit data for the last one.
 * storedAlarm() reloads the first saved alarm to see what a screen persisted. Before each test the
 * default zone becomes Berlin and exact alarms are allowed; afterwards the zone is restored.
 */
package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmNoTimeEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.SundialSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.TimeShiftSettingsActivity;
import com.gallatra.gentlewakeup.Tools.ReferrerReceiver;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import alarm.AlarmEditData;
import app.location.SavedLocation;
import app.main.AppHelper;
import app.settings.AppSettings;
import app.settings.AppState;
import app.settings.SettingsActivity;

/**
 * The screens and handlers of another version that nothing in the app opens, each started
 * directly. The app package is instrumented so that the breath taps follow the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.gallatra.gentlewakeup"})
public class ExtrasTest {
	Context context = RuntimeEnvironment.getApplication();
	// The same preferences the screens save alarms and referrer values to, so the tests can read
	// back what was persisted.
	SharedPreferences prefs = AppHelper.getAppPreferences(context);
	TimeZone zone;

	@Before
	public void berlin() {
		// The zone is saved before it is overridden so that restoreZone can put it back after each
		// test.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		// Exact alarms are allowed so that edits are saved and switched on rather than held back
		// by a refusal.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	// ---- helpers ----

	/** The stored alarms; the last is edited by the screen. */
	AlarmEditData stored(AlarmSettings... alarms) {
		AlarmManagement am = new AlarmManagement();
		am.alarmSettings.addAll(java.util.Arrays.asList(alarms));
		SharedPreferences.Editor editor = prefs.edit();
		// The whole list is written through the editor and applied before the screen starts, so
		// the screen loads these alarms. Calling stored() with no alarms gives index -1, and
		// alarms[-1] throws.
		am.saveAlarms(editor);
		editor.apply();
		AlarmEditData data = new AlarmEditData();
		// The edit data points at the last alarm, so with two alarms the screen edits index 1.
		data.index = alarms.length - 1;
		data.alarm = alarms[data.index];
		return data;
	}

	AlarmSettings storedAlarm() {
		AlarmManagement am = new AlarmManagement();
		// Reloads from preferences and always returns the first alarm, which is the edited one
		// only when a single alarm was stored.
		am.loadAlarms(prefs, context);
		return am.alarmSettings.get(0);
	}

	Intent intent(Class<?> screen, AlarmEditData data) {
		Intent intent = new Intent(context, screen);
		AppState state = new AppState();
		state.appSettings = new AppSettings(context);
		// The 24-hour setting travels in the intent's AppState, so the summaries read "04:43"
		// rather than a 12-hour form.
		state.appSettings.show24hours = true;
		state.saveToIntent(intent);
		data.saveToIntent(intent);
		return intent;
	}

	static Preference pref(SettingsActivity activity, String key) {
		return activity.settingsFragment.findPreference(key);
	}

	static String summary(SettingsActivity activity, String key) {
		// String.valueOf turns a null summary into "null", so the test's assertion fails rather
		// than this helper throwing.
		return String.valueOf(pref(activity, key).getSummary());
	}

	static AlarmEditData backAndHandedBack(Activity activity) {
		// Back must finish with RESULT_OK; the edit data is then rebuilt from the result intent
		// the same way the caller would read it.
		activity.onBackPressed();
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		AlarmEditData data = new AlarmEditData();
		data.restoreFromIntent(shadow.getResultIntent());
		return data;
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The dialog delivers the button press through the main looper, so the looper is idled
		// before the test reads the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- alarm without a fixed time ----

	@Test
	public void noTimeScreenTakesTheChosenTypeAndHandsItBack() {
		AlarmSettings alarm = new AlarmSettings();
		alarm.applyDefaults(context);
		AlarmNoTimeEasyActivity screen = Robolectric.buildActivity(AlarmNoTimeEasyActivity.class, intent(AlarmNoTimeEasyActivity.class, stored(alarm))).setup().get();
		assertEquals(R.drawable.wakeup_nature, shadowOf(pref(screen, "change").getIcon()).getCreatedFromResId());

		Preference change = pref(screen, "change");
		change.getOnPreferenceClickListener().onPreferenceClick(change);
		// The click starts AlarmChooseActivity for a result; the test then plays the chooser's
		// part instead of running it.
		ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AlarmChooseActivity.class.getName(), chooser.intent.getComponent().getClassName());

		// the chooser hands back the beach preset
		AlarmEditData chosen = new AlarmEditData();
		chosen.restoreFromIntent(chooser.intent);
		// The preset is built on a copy of the alarm the chooser was started with, then given the
		// beach icon and the "waves" sound.
		chosen.alarm = chosen.alarm.copy();
		chosen.alarm.iconFile = "wakeup_beach";
		chosen.alarm.soundEntries[0].soundName = "waves";
		Intent result = new Intent();
		// A double-brace anonymous AppState fills in appSettings, so the result carries app state
		// alongside the edit data, as the screens expect.
		new AppState() {{ appSettings = new AppSettings(context); }}.saveToIntent(result);
		chosen.saveToIntent(result);
		// The result goes straight to the fragment, using the request code the screen itself
		// started the chooser with.
		screen.settingsFragment.onActivityResult(chooser.requestCode, Activity.RESULT_OK, result);

		assertEquals(R.drawable.wakeup_beach, shadowOf(pref(screen, "change").getIcon()).getCreatedFromResId());
		// The new icon is already in storage before Back, so the screen saves on receiving the
		// result and not only on leaving.
		assertEquals("wakeup_beach", storedAlarm().iconFile);
		assertEquals("waves", backAndHandedBack(screen).alarm.soundEntries[0].soundName);
	}

	@Test
	public void sunriseShortcutStartsTheWakeupOfTheEditedAlarm() {
		AlarmSettings alarm = new AlarmSettings();
		alarm.applyDefaults(context);
		alarm.alarmText = "Sunrise";
		// Two alarms are stored and the edited one is index 1, so the shortcut has to target the
		// edited alarm and not the first.
		AlarmNoTimeEasyActivity screen = Robolectric.buildActivity(AlarmNoTimeEasyActivity.class, intent(AlarmNoTimeEasyActivity.class, stored(new AlarmSettings(), alarm))).setup().get();
		Preference shortcut = pref(screen, "shortcutSunrise");
		shortcut.getOnPreferenceClickListener().onPreferenceClick(shortcut);
		// The intent of the first pinned shortcut is what the test then launches as
		// WakeupActivity.
		Intent started = context.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
		app.wakeup2.WakeupActivity run = Robolectric.buildActivity(app.wakeup2.WakeupActivity.class, started).setup().get();
		assertTrue(run.findViewById(R.id.offSlider).isShown());
		assertEquals("Sunrise", ((android.widget.TextView) run.findViewById(R.id.nextAlarmText)).getText().toString());
		// the shortcut of a removed alarm opens the clock
		stored(new AlarmSettings());
		// Once the stored list holds only a fresh alarm, the same shortcut intent opens the screen
		// without the off slider.
		assertFalse(Robolectric.buildActivity(app.wakeup2.WakeupActivity.class, started).setup().get().findViewById(R.id.offSlider).isShown());
	}

	// ---- sundial ----

	@Test
	public void sundialShowsTheSunriseOfThePlaceOnTheAlarmsDayAndKeepsTheShift() {
		AlarmSettings alarm = new AlarmSettings();
		alarm.applyDefaults(context);
		alarm.wakeUpHour = 7;
		alarm.wakeUpMinute = 0;
		alarm.repeatFrequency = "daily";
		alarm.repeatStartDateYear = 2030;
		alarm.repeatStartDateMonth = 5;   // June
		alarm.repeatStartDateDay = 21;
		alarm.shiftType = AlarmSettings.ShiftType.SUNRISE;
		Location berlin = new Location("city");
		berlin.setLatitude(52.52);
		berlin.setLongitude(13.405);
		alarm.sundialLocation = new SavedLocation(berlin, "Berlin, DE");

		SundialSettingsActivity screen = Robolectric.buildActivity(SundialSettingsActivity.class, intent(SundialSettingsActivity.class, stored(alarm))).setup().get();
		// Berlin, 21 June 2030: the sun rises at 04:43 CEST
		String sunrise = summary(screen, "sundialSunrise");
		// The summary is the sunrise time, a line break, then the place name.
		assertTrue(sunrise, sunrise.startsWith("04:43\n"));
		assertTrue(sunrise, sunrise.contains("Berlin, DE"));
		assertEquals("Berlin, DE", summary(screen, "targetLocation"));

		Preference displace = pref(screen, "sundialDisplaceMinutes");
		// A displacement of 15 minutes moves the shown time from 04:43 to 04:58, and the listener
		// saves it to storage at once.
		assertTrue(displace.getOnPreferenceChangeListener().onPreferenceChange(displace, "15"));
		assertTrue(summary(screen, "sundialSunrise").startsWith("04:58\n"));
		assertEquals(15, storedAlarm().sundialDisplaceMinutes);

		AlarmSettings back = backAndHandedBack(screen).alarm;
		assertEquals(15, back.sundialDisplaceMinutes);
		assertEquals(AlarmSettings.ShiftType.SUNRISE, back.shiftType);
		// The location comes back inside the handed-back alarm with its latitude intact.
		assertEquals(52.52, back.sundialLocation.location.getLatitude(), 1e-9);
	}

	@Test
	public void sundialTakesTheConfirmedCityOfTheSearch() {
		AlarmSettings alarm = new AlarmSettings();
		alarm.applyDefaults(context);
		SundialSettingsActivity screen = Robolectric.buildActivity(SundialSettingsActivity.class, intent(SundialSettingsActivity.class, stored(alarm))).setup().get();
		Preference place = pref(screen, "targetLocation");
		// The search takes four steps: open it, type the city, confirm, pick the first match from
		// the result list, then confirm again.
		place.getOnPreferenceClickListener().onPreferenceClick(place);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(search).getView()).setText("Berlin");
		press(search, DialogInterface.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Berlin, DE", summary(screen, "targetLocation"));
		assertEquals(52.52, storedAlarm().sundialLocation.location.getLatitude(), 1e-9);
	}

	// ---- time shift ----

	AlarmSettings tokyoTrip() {
		AlarmSettings alarm = new AlarmSettings();
		alarm.applyDefaults(context);
		alarm.wakeUpHour = 7;
		alarm.wakeUpMinute = 0;
		alarm.targetTimeZone = "Asia/Tokyo";
		alarm.targetYear = 2030;
		alarm.targetMonth = 6;   // July
		alarm.targetDay = 1;
		// The alarm shifts 60 minutes per day toward the target zone.
		alarm.timeShiftStep = 60;
		return alarm;
	}

	/** Enters the minutes a day in the step dialog and presses OK. */
	static void enterStep(SettingsActivity screen, String minutes) {
		// The step preference opens a text dialog, and the typed minutes take effect only through
		// OK.
		Preference step = pref(screen, "timeShiftStep");
		step.getOnPreferenceClickListener().onPreferenceClick(step);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText(minutes);
		press(input, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void timeShiftShowsTheDaysToTheTargetZoneAndKeepsANewStep() {
		TimeShiftSettingsActivity screen = Robolectric.buildActivity(TimeShiftSettingsActivity.class, intent(TimeShiftSettingsActivity.class, stored(tokyoTrip()))).setup().get();
		// Tokyo is 7 hours ahead of Berlin in summer: 7 days at 60 minutes
		assertEquals("7 days", summary(screen, "timeShiftDays"));
		assertEquals("60 min", summary(screen, "timeShiftStep"));
		assertTrue(summary(screen, "targetTimeZone").startsWith("Asia/Tokyo"));

		// The 7-hour gap is 420 minutes; at 30 minutes a day that is 420 / 30 = 14 days.
		enterStep(screen, "30");
		assertEquals("14 days", summary(screen, "timeShiftDays"));

		Preference times = pref(screen, "wakeupTimesList");
		times.getOnPreferenceClickListener().onPreferenceClick(times);
		String[] schedule = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).split("\n");
		// The schedule has the starting day plus 14 steps, giving 15 lines; 07:00 minus 14 × 30
		// minutes is 00:00.
		assertEquals(15, schedule.length);
		assertTrue(schedule[0], schedule[0].endsWith("07:00"));
		assertTrue(schedule[14], schedule[14].endsWith("00:00"));

		assertEquals(30, backAndHandedBack(screen).alarm.timeShiftStep);
	}

	@Test
	public void gentleTimeChangeRunsFromTheTimeTheAlarmHadToTheFinalTime() {
		AlarmEditData data = stored(tokyoTrip());
		// In time-change mode no change has been picked yet, so the screen starts at 0 days.
		data.timeChangeMode = true;
		TimeShiftSettingsActivity screen = Robolectric.buildActivity(TimeShiftSettingsActivity.class, intent(TimeShiftSettingsActivity.class, data)).setup().get();
		assertEquals("0 days", summary(screen, "timeShiftDays"));

		Preference time = pref(screen, "wakeupTime");
		time.getOnPreferenceClickListener().onPreferenceClick(time);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Moving the alarm from 07:00 to 06:00 is a 60-minute change, spread over days by the
		// step.
		picker.updateTime(6, 0);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		// 60 minutes earlier at 10 minutes a day
		assertEquals("6 days", summary(screen, "timeShiftDays"));
		assertEquals(6, storedAlarm().wakeUpHour);
		// The new hour is stored as the wake-up hour, and the old hour is kept as the point the
		// gentle change starts from.
		assertEquals(7, storedAlarm().timeChangeStartHour);

		// at 15 minutes a day, switched on today: rings a step earlier each day from tomorrow
		enterStep(screen, "15");
		Preference gentle = pref(screen, "gentleTimeShift");
		// Switching the gentle change on saves it, and it applies from tomorrow.
		gentle.getOnPreferenceChangeListener().onPreferenceChange(gentle, true);
		AlarmSettings changed = storedAlarm();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		// Each checked day starts at local midnight, so the expected time is midnight plus the
		// wake-up minutes.
		util.DateRules.setMidnight(day);
		// At 15 minutes a day from 07:00 to 06:00 the wake-ups are 06:45, 06:30, 06:15 and 06:00,
		// and then the time stays at 06:00.
		for (int minutes : new int[] {45, 30, 15, 0, 0}) {
			// getMinStartOffset minutes are subtracted from the trigger time to get back to the
			// wake-up time that trigger belongs to.
			long wakeUp = changed.getTriggerTime(day.getTimeInMillis(), 0) - TimeUnit.MINUTES.toMillis(changed.getMinStartOffset());
			assertEquals(day.getTimeInMillis() + TimeUnit.MINUTES.toMillis(6 * 60 + minutes), wakeUp);
			day.add(Calendar.DATE, 1);
		}
	}

	// ---- breath-rate measurement ----

	@Test
	public void tapsAtEachBreathGiveTheBreathRateAndHalfOfItAsTarget() {
		// The brightness extra becomes the alpha of the main frame, which is checked just below.
		Intent intent = new Intent(context, QuickSleepSetup.class)
				.putExtra("appSettings", new AppSettings(context))
				.putExtra("brightness", 0.7f);
		QuickSleepSetup screen = Robolectric.buildActivity(QuickSleepSetup.class, intent).setup().get();
		TextView rate = screen.findViewById(R.id.measured_breaths);
		assertEquals(0.7f, screen.findViewById(R.id.timeOfDayMainFrame).getAlpha(), 1e-6);

		// The first tap only starts the count, so no rate can be shown yet.
		screen.findViewById(R.id.determine_breath).performClick();
		assertEquals(context.getString(R.string.waiting_second_breath), rate.getText().toString());
		for (int i = 0; i < 4; i++) {
			// Four more taps 4 s apart make 4 intervals over 16 s, and 60 × 4 / 16 = 15 breaths
			// per minute; the target of 7 is half of 15 with the fraction dropped.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
			screen.findViewById(R.id.determine_breath).performClick();
		}
		// 4 breaths in 16 s
		assertEquals("15 breaths per minute", rate.getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.start_explain)).getText().toString().contains(" 7 breaths per minute over 20 minutes"));

		// a pause of more than 20 s starts the count again; a tap in the same instant is no breath rate of its own
		ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
		screen.findViewById(R.id.determine_breath).performClick();
		assertEquals(context.getString(R.string.waiting_second_breath), rate.getText().toString());
		screen.findViewById(R.id.determine_breath).performClick();
		assertEquals("40 breaths per minute", rate.getText().toString());

		// Start finishes the screen and hands back the last shown rate, 40, and half of it, 20,
		// inside the serialized AppSettings.
		screen.findViewById(R.id.start).performClick();
		assertTrue(screen.isFinishing());
		AppSettings result = (AppSettings) shadowOf(screen).getResultIntent().getSerializableExtra("appSettings");
		assertEquals(40, result.sleepTimerSound.quickStartBreathsPerMinute);
		assertEquals(20, result.sleepTimerSound.quickEndBreathsPerMinute);
	}

	// ---- install referrer ----

	@Test
	public void referrerBroadcastStoresItsUtmValues() {
		// The broadcast is addressed to the app's own package; utm values are stored URL-decoded
		// ("spring%20sale" becomes "spring sale") and other keys are ignored.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
				.putExtra("referrer", "utm_source=news&utm_medium=banner&utm_campaign=spring%20sale&other=1"));
		// Idling the main looper delivers the broadcast to the receiver before the preferences are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("news", prefs.getString("utm_source", null));
		assertEquals("spring sale", prefs.getString("utm_campaign", null));
		assertFalse(prefs.contains("other"));
		assertEquals("&referrer=utm_campaign%3Dspring sale%26utm_source%3Dnews_coun%26utm_medium%3Dbanner", ReferrerReceiver.getReferrerParams(context));

		// a broadcast without a referrer keeps what was stored
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName()));
		// Idling the looper delivers this second broadcast too, and the earlier values survive it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("news", prefs.getString("utm_source", null));
	}
}
