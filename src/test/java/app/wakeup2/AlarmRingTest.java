/*
 * Runs the alarm flow end to end under Robolectric. Alarms are written to the app preferences, and
 * AppHelper.rescheduleAlarms or the boot receiver arms the AlarmManager. AlarmManagement.onReceive
 * then starts WakeupActivity, whose update, snooze and Off controls the tests drive with chosen
 * timestamps. wakeUp, set by saveAlarms, is the first alarm's wake-up instant that expected times
 * are measured from. type lets a test alter each alarm before it is saved, and ringing keeps the
 * controller of the last started wake-up screen so it can be destroyed.
 */
package app.wakeup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.gentlewakeup.alarm.AutoStart;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.GeneralSettingsActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import app.main.AppHelper;
import app.settings.AppSettings;
import widget.NextAlarmWidget;

@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {
	Application context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = AppHelper.getAppPreferences(context);
	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	long wakeUp;
	// the alarm type: changes to each alarm that saveAlarms makes
	java.util.function.Consumer<AlarmSettings> type = al -> { };
	// the wake-up screen that ring started
	ActivityController<WakeupActivity> ringing;

	@Before
	public void sounds() {
		// Every data source the shadow MediaPlayer meets reports a 60 s length and no preparation
		// delay; without registered info the shadow player fails when the alarm sets its sound
		// source.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Saves alarms waking up at now+offsets (minutes); the light starts 20 minutes early, the sound at wake-up. */
	AlarmManagement saveAlarms(int... offsets) {
		AlarmManagement am = new AlarmManagement();
		for (int offset : offsets) {
			Calendar c = Calendar.getInstance();
			// Only hour and minute are stored below, so the seconds are dropped: offset 90 at
			// 7:15:40, for example, gives an 8:45 alarm.
			c.setTimeInMillis(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(offset));
			AlarmSettings al = new AlarmSettings();
			al.applyDefaults(context);
			al.alarmActive = true;
			al.wakeUpHour = c.get(Calendar.HOUR_OF_DAY);
			al.wakeUpMinute = c.get(Calendar.MINUTE);
			al.vibrationActive = false;
			// Light begins 20 minutes before wake-up and ramps over those 20 minutes, so the ramp
			// ends exactly when the sound starts at wake-up.
			al.lightStartMinutes = -20;
			al.lightRampDurationMinutes = 20;
			al.soundStartMinutes = 0;
			// The test's hook runs after the defaults and these values, so it can override any of
			// them.
			type.accept(al);
			am.alarmSettings.add(al);
		}
		SharedPreferences.Editor editor = prefs.edit();
		// The editor is committed synchronously, so a later AppSettings, widget or AutoStart read
		// sees the alarms at once.
		am.saveAlarms(editor);
		editor.commit();
		// Only the first offset sets wakeUp, so every expected time is written relative to the
		// first alarm passed.
		wakeUp = am.alarmSettings.get(0).atWakeUpTime(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(offsets[0]));
		return am;
	}

	void reschedule(AlarmManagement am) {
		AppSettings settings = new AppSettings(context);
		settings.load(prefs);
		// A fresh AlarmState on each call means no earlier snooze or ring state carries over
		// between reschedules.
		AppHelper.rescheduleAlarms(context, true, true, am, settings, new AlarmState(), false);
	}

	/** An alarm of the given type, whose light starts in a minute, rings. */
	WakeupActivity ring(java.util.function.Consumer<AlarmSettings> alarmType) {
		type = alarmType;
		// Offset 21 puts the light start at 21 - 20 = 1 minute from now and the sound at 21
		// minutes.
		reschedule(saveAlarms(21));
		// The receiver gets an empty intent and still starts the wake-up screen; the intent it
		// started is then reused to build the activity.
		new AlarmManagement().onReceive(context, new Intent());
		ringing = Robolectric.buildActivity(WakeupActivity.class, shadowOf(context).getNextStartedActivity()).setup();
		return ringing.get();
	}

	@Test
	public void savedAlarmsScheduleTheEarliestStart() {
		// Alarms at 300 and 90 minutes: the 90-minute one lights first, at 70 minutes, which is
		// wakeUp (at 300) minus 300 - 90 + 20 = 230 minutes.
		reschedule(saveAlarms(300, 90));
		AlarmManager.AlarmClockInfo next = alarmManager.getNextAlarmClock();
		assertNotNull(next);
		assertEquals(wakeUp - TimeUnit.MINUTES.toMillis(300 - 90 + 20), next.getTriggerTime());
		android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// With OS notifications at their default, exactly one notification is posted for the
		// coming alarm.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void anAlarmAddedAfterItsTimeLeavesTheNextOneScheduledAndShown() {
		// at 0:52 alarms at 1:51 and 3:51; one at 0:22 is added
		AlarmManagement am = saveAlarms(59, 179, -30);
		AlarmState state = new AlarmState();
		AppHelper.rescheduleAlarms(context, true, true, am, new AppSettings(context), state, false);
		// The alarm 30 minutes back is not the next one; the 59-minute alarm's light at 39 minutes
		// is, and state.alarmTime holds its wake-up time, not its light start.
		assertEquals(wakeUp - TimeUnit.MINUTES.toMillis(20), alarmManager.getNextAlarmClock().getTriggerTime());
		assertEquals(wakeUp, state.alarmTime);
	}

	@Test
	public void noIndicatorWithoutOsNotification() {
		AppSettings settings = new AppSettings(context);
		settings.osNotification = false;
		AppHelper.rescheduleAlarms(context, true, true, saveAlarms(90), settings, new AlarmState(), false);
		assertNotNull(alarmManager.getNextAlarmClock());
		android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// With osNotification off, the alarm is still armed but no notification is posted.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void noActiveAlarmCancelsTheSchedule() {
		AlarmManagement am = saveAlarms(90);
		reschedule(am);
		// Changing the in-memory object is enough because reschedule hands am itself to
		// rescheduleAlarms; with no active alarm left, the alarm clock is cleared.
		am.alarmSettings.get(0).alarmActive = false;
		reschedule(am);
		assertEquals(null, alarmManager.getNextAlarmClock());
	}

	@Test
	public void firedAlarmRampsSnoozesAndEnds() {
		reschedule(saveAlarms(21));
		new AlarmManagement().onReceive(context, new Intent());
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(WakeupActivity.class.getName(), started.getComponent().getClassName());

		WakeupActivity activity = Robolectric.buildActivity(WakeupActivity.class, started).setup().get();
		// wakeup marks the screen as ringing an alarm; slideOff below turns it false.
		assertTrue(activity.wakeup);
		View light = activity.findViewById(R.id.lightView);
		long lightStart = wakeUp - TimeUnit.MINUTES.toMillis(20);
		// update takes the current time as an argument, so the test steps through the ramp without
		// waiting.
		activity.update(lightStart);
		assertEquals(activity.alarm.lightStartAlpha, light.getAlpha(), 0.001);
		activity.update(lightStart + TimeUnit.MINUTES.toMillis(10));
		// Halfway through the 20-minute ramp the alpha is the mean of the start and final alphas,
		// so the ramp is linear in time; start 0.1 and final 0.9, for example, would give 0.5.
		assertEquals((activity.alarm.lightStartAlpha + activity.alarm.lightFinalAlpha) / 2, light.getAlpha(), 0.001);
		assertFalse(activity.soundManager.playing);
		// Sound starts at soundStartMinutes 0: silent at the ramp midpoint, playing a minute past
		// wake-up.
		activity.update(wakeUp + TimeUnit.MINUTES.toMillis(1));
		assertTrue(activity.soundManager.playing);

		activity.snooze(wakeUp + TimeUnit.MINUTES.toMillis(1));
		assertFalse(activity.soundManager.playing);
		assertEquals(1, activity.alarmState.snoozeCount);
		// After a snooze at wakeUp + 1 min the sound returns snoozeLengthMinutes later; a 9-minute
		// snooze, for example, ends at wakeUp + 10 min.
		long snoozeEnd = wakeUp + TimeUnit.MINUTES.toMillis(1 + activity.alarm.snoozeLengthMinutes);
		// Two seconds before the end the alarm is silent and the light holds snoozeAlpha; one
		// second after the end, the sound is back.
		activity.update(snoozeEnd - 2000);
		assertFalse(activity.soundManager.playing);
		assertEquals(activity.alarm.snoozeAlpha, light.getAlpha(), 0.001);
		activity.update(snoozeEnd + 1000);
		assertTrue(activity.soundManager.playing);

		slideOff(activity);
		assertFalse(activity.wakeup);
		assertFalse(activity.soundManager.playing);
		// Off darkens the light fully, with zero tolerance, and the one-hour tolerance on the next
		// trigger allows for days that are not 24 hours long.
		assertEquals(0, light.getAlpha(), 0);
		// the next alarm is tomorrow's
		assertEquals(lightStart + TimeUnit.DAYS.toMillis(1), alarmManager.getNextAlarmClock().getTriggerTime(), TimeUnit.HOURS.toMillis(1));
	}

	@Test
	public void snoozeFollowsTheRulesOfTheAlarm() {
		AlarmSettings al = new AlarmSettings();
		al.snoozeLengthMinutes = 5;
		al.snoozeShortenMinutes = 2;
		al.rampDurationMinutesAfterSnooze = 5;
		// The expected values fit snoozeLength - shorten * (attempt - 1), floored at zero: 5 - 0 =
		// 5, then 5 - 4 = 1, then 5 - 6 = -1, which becomes 0.
		assertEquals(5, al.snoozeMinutesClamped(1));
		assertEquals(1, al.snoozeMinutesClamped(3));
		assertEquals(0, al.snoozeMinutesClamped(4));
		// The ramp per attempt stays 5 up to attempt 3, falls to 4 at attempt 4 and to 1 by
		// attempt 10, never reaching zero in these checks.
		assertEquals(5, al.rampDurationForAttempt(3));
		assertEquals(4, al.rampDurationForAttempt(4));
		assertEquals(1, al.rampDurationForAttempt(10));
	}

	@Test
	public void snoozeIsRefusedAfterItsCount() {
		// With snoozePossibleTimes 2, the third press of the snooze button is ignored and the
		// count stays at 2.
		WakeupActivity activity = ring(al -> al.snoozePossibleTimes = 2);
		for (int i = 0; i < 3; i++) activity.findViewById(R.id.snoozeButton).performClick();
		assertEquals(2, activity.alarmState.snoozeCount);
	}

	@Test
	public void pulsedLightPulsesAtFullWithTheFlashAndGoesOffWithOff() {
		CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		// The flashlight is addressed by flashLightCameraId, so a camera with that id must exist
		// first.
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		WakeupActivity activity = ring(al -> {
			al.lightFinalPulse = true;
			// With a 1000 ms pulse interval, the light is at full at wakeUp + 2000 and at the
			// pulse alpha one interval later, at wakeUp + 3000.
			al.lightFinalPulseInterval = 1000;
			al.lightUseFlashlight = true;
			al.flashLightCameraId = "0";
		});
		View light = activity.findViewById(R.id.lightView);
		activity.update(wakeUp + 2000);
		assertEquals(activity.alarm.lightFinalAlpha, light.getAlpha(), 0.001);
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		activity.update(wakeUp + 3000);
		assertEquals(activity.alarm.lightFinalPulseAlpha, light.getAlpha(), 0.001);
		slideOff(activity);
		// Off turns the torch off together with the screen light.
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals(0, light.getAlpha(), 0);

		// a flash kept on after the wake-up goes off with the screen
		java.util.function.Consumer<AlarmSettings> flash = al -> {
			al.lightUseFlashlight = true;
			al.flashLightCameraId = "0";
			// lightOnAfterWakeup keeps the torch on past Off; only destroying the activity turns
			// it off.
			al.lightOnAfterWakeup = true;
		};
		activity = ring(flash);
		// the alarm that rang before is done for today: this one rings tomorrow
		activity.update(activity.alarmState.alarmTime + 2000);
		slideOff(activity);
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		// Destroying the controller kept in ringing is what ends the torch here.
		ringing.destroy();
		assertFalse(shadowOf(cameras).getTorchMode("0"));

		// below the low-battery level the run is the low-energy alarm: no flash, no device brightness
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// The threshold goes straight into prefs before ring; with the sticky level at 10 of scale
		// 100 the battery is at 10 %, below 30.
		prefs.edit().putInt("batteryLowPercentage", 30).commit();
		activity = ring(flash);
		activity.update(activity.alarmState.alarmTime + 2000);
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		// BRIGHTNESS_OVERRIDE_NONE means the window leaves the device brightness alone, while the
		// on-screen light still reaches lightFinalAlpha.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0);
		assertEquals(activity.alarm.lightFinalAlpha, activity.findViewById(R.id.lightView).getAlpha(), 0.001);
	}

	@Test
	public void finalSoundFollowsTheRampAndTheOverTimeTextTheWakeupTime() {
		WakeupActivity activity = ring(al -> {
			al.soundChangeFinal = true;
			al.overTimeText = "Late";
		});
		TextView info = activity.findViewById(R.id.nextAlarmText);
		// A minute before wake-up the info line shows the alarm's own text; a minute after, it
		// switches to overTimeText.
		activity.update(wakeUp - 60000);
		assertEquals(activity.alarm.alarmText, info.getText().toString());
		activity.update(wakeUp + 60000);
		assertEquals("Late", info.getText().toString());
		// soundEntry picks the sound: 0 during the ramp, 1 once soundRampDurationMinutes have
		// passed after wake-up, since soundChangeFinal is set.
		assertEquals(0, activity.soundEntry);
		activity.update(wakeUp + TimeUnit.MINUTES.toMillis(activity.alarm.soundRampDurationMinutes));
		assertEquals(1, activity.soundEntry);
		assertTrue(activity.soundManager.playing);
	}

	@Test
	public void chosenAppStartsAfterOff() {
		android.content.ComponentName reader = new android.content.ComponentName("org.example.reader", "org.example.reader.Main");
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = reader.getPackageName();
		// The package, its activity and a MAIN/LAUNCHER filter are registered so that a launch of
		// that package resolves to reader.
		shadowOf(context.getPackageManager()).installPackage(info);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(reader);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(reader, new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		WakeupActivity activity = ring(al -> {
			al.startAppEnabled = true;
			al.startApp = "org.example.reader";
		});
		slideOff(activity);
		// the app is started last, over the wake-up show
		assertEquals(reader, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void snoozeModeSetsTheLightAfterTheSnooze() {
		WakeupActivity activity = ring(al -> { });
		View light = activity.findViewById(R.id.lightView);
		// The light is checked a minute past snoozeEnd under each snoozeModes value at the same
		// instant, so only the mode differs between checks.
		activity.snooze(wakeUp + 60000);
		long after = activity.snoozeEnd + 60000;
		activity.alarm.snoozeModes = "soft";
		activity.update(after);
		assertEquals(activity.alarm.snoozeAlpha, light.getAlpha(), 0.001);
		activity.alarm.snoozeModes = "full";
		activity.update(after);
		assertEquals(activity.alarm.lightFinalAlpha, light.getAlpha(), 0.001);
		activity.alarm.snoozeModes = "softAndFull";
		activity.update(after);
		// softAndFull lands strictly between the two alphas, so it blends them and does not pick
		// either end.
		assertTrue(light.getAlpha() > activity.alarm.snoozeAlpha && light.getAlpha() < activity.alarm.lightFinalAlpha);
	}

	@Test
	public void autoSnoozeAfterItsMinutesStopsTheVibration() {
		WakeupActivity activity = ring(al -> {
			al.snoozeAutoEnabled = true;
			al.snoozeAutoTime = 3;
			al.vibrationActive = true;
			al.vibrationStartMinutes = 0;
		});
		// Auto-snooze is set to 3 minutes: at minute 2 the alarm still rings and vibrates, and at
		// minute 3 it snoozes by itself and the vibration stops.
		activity.update(wakeUp + TimeUnit.MINUTES.toMillis(2));
		assertEquals(0, activity.alarmState.snoozeCount);
		assertTrue(shadowOf((android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		activity.update(wakeUp + TimeUnit.MINUTES.toMillis(3));
		assertEquals(1, activity.alarmState.snoozeCount);
		assertFalse(shadowOf((android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void widgetShowsTheNextAlarm() {
		saveAlarms(90);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Only saveAlarms ran, so the widget's text comes from the saved preferences, formatted
		// the same way as AppHelper.formatAlarmTime.
		int id = shadowOf(manager).createWidget(NextAlarmWidget.class, R.layout.next_alarm_widget);
		TextView text = shadowOf(manager).getViewFor(id).findViewById(R.id.nextAlarmText);
		AppSettings settings = new AppSettings(context);
		assertEquals(AppHelper.formatAlarmTime(context, wakeUp, settings), text.getText().toString());
	}

	@Test
	public void bootReArmsAComingAlarm() {
		saveAlarms(90);
		// Booting with a coming alarm re-arms its light start, 90 - 20 = 70 minutes ahead, and
		// opens no screen.
		new AutoStart().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(wakeUp - TimeUnit.MINUTES.toMillis(20), alarmManager.getNextAlarmClock().getTriggerTime());
		assertEquals(null, shadowOf(context).getNextStartedActivity());
	}

	@Test
	public void bootDuringAWakeupWindowStartsTheAlarm() {
		saveAlarms(10).setAlarm(context, 0, wakeUp - TimeUnit.MINUTES.toMillis(20)); // scheduled; its light was due 10 minutes ago
		// Booting inside the window between light start and wake-up opens the wake-up screen at
		// once and passes the state as the extra alarmState.
		new AutoStart().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(WakeupActivity.class.getName(), started.getComponent().getClassName());
		assertNotNull(started.getSerializableExtra("alarmState"));
	}

	@Test
	public void bootAfterTheAlarmWasStartedSchedulesTheNextOne() {
		saveAlarms(10).setAlarm(context, 0, wakeUp - TimeUnit.MINUTES.toMillis(20));
		new AlarmManagement().onReceive(context, new Intent());
		// Takes the activity the receiver started off the queue, so the check after boot sees only
		// what boot starts.
		shadowOf(context).getNextStartedActivity();
		new AutoStart().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(null, shadowOf(context).getNextStartedActivity());
		// The light start was already used, so boot arms tomorrow's: wakeUp + 1 day - 20 min, with
		// an hour's tolerance for days of another length.
		assertEquals(wakeUp + TimeUnit.DAYS.toMillis(1) - TimeUnit.MINUTES.toMillis(20), alarmManager.getNextAlarmClock().getTriggerTime(), TimeUnit.HOURS.toMillis(1));
	}

	@Test
	public void timeZoneChangeReschedules() {
		saveAlarms(90);
		// A time-zone change re-arms the same light start, 70 minutes ahead.
		new AutoStart().onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		assertEquals(wakeUp - TimeUnit.MINUTES.toMillis(20), alarmManager.getNextAlarmClock().getTriggerTime());
	}

	@Test
	public void launcherShowsTheNextAlarmAndOpensTheAlarmList() {
		saveAlarms(90);
		// Built without an alarm intent, WakeupActivity opens as the clock that shows the next
		// alarm.
		WakeupActivity clock = Robolectric.buildActivity(WakeupActivity.class).setup().get();
		String next = ((TextView) clock.findViewById(R.id.nextAlarmText)).getText().toString();
		assertTrue(next.contains(AppHelper.formatAlarmTime(context, wakeUp, clock.appSettings)));
		clock.findViewById(R.id.settingsButton).performClick();
		// The settings button starts its screen for a result, and that intent is reused to build
		// AppSettingsActivity.
		Intent hub = shadowOf(clock).getNextStartedActivityForResult().intent;
		AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class, hub).setup().get();
		// The screen is taken from the framework PreferenceFragment in android.R.id.content; any
		// other fragment there yields null and fails the assertion.
		android.preference.PreferenceScreen screen = settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof android.preference.PreferenceFragment
				? ((android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen() : null;
		assertNotNull(screen);
		// AppHelper.alarmTitle gives the row title for the first alarm, which find then looks for
		// at any depth of the screen.
		String title = AppHelper.alarmTitle(context, clock.alarmManagement.alarmSettings.get(0), clock.appSettings);
		assertNotNull(find(screen, title));
	}

	static void change(GeneralSettingsActivity screen, String key, Object value) {
		// Calls the change listener directly, as the preference UI would, and asserts that it
		// accepted the value.
		android.preference.Preference preference = screen.settingsFragment.findPreference(key);
		assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
	}

	@Test
	public void clockOpensTheGeneralSettingsAndFollowsThem() {
		prefs.edit().putBoolean("unlocked_gentlewakeup.alarm", true).commit();
		saveAlarms(90);
		ActivityController<WakeupActivity> controller = Robolectric.buildActivity(WakeupActivity.class).setup();
		WakeupActivity clock = controller.get();
		clock.findViewById(R.id.generalSettingsButton).performClick();
		Intent opened = shadowOf(clock).getNextStartedActivityForResult().intent;
		GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class, opened).setup().get();
		// Asks for a 12-hour clock with seconds, the date, the info area dimmed to 0.2, and Off by
		// the volume buttons only.
		change(general, "clockInfo", new HashSet<>(Arrays.asList("showTime", "showSeconds", "showDate", "showNextAlarm")));
		change(general, "show24hours", false);
		change(general, "infoAlpha", 0.2f);
		change(general, "alarmOffBy", new HashSet<>(Arrays.asList("volume_button")));
		general.onBackPressed();
		// Hands the settings screen's result back to the clock; the pause and resume that follow
		// make it apply the new settings.
		shadowOf(clock).receiveResult(opened, Activity.RESULT_OK, shadowOf(general).getResultIntent());
		controller.pause().resume();
		String time = ((TextView) clock.findViewById(R.id.clockText)).getText().toString();
		// The time must read in 12-hour form with seconds, such as 7:05:09 PM, and the date as
		// day, month name and four-digit year.
		assertTrue(time, time.matches("\\d{1,2}:\\d\\d:\\d\\d [AP]M"));
		assertTrue(((TextView) clock.findViewById(R.id.dateText)).getText().toString().matches("\\d{1,2} \\D+ \\d{4}"));
		assertEquals(0.2f, clock.findViewById(R.id.infoArea).getAlpha(), 0.001);
		// the clock at rest goes on by itself
		((TextView) clock.findViewById(R.id.clockText)).setText("");
		// The text was cleared first, so only a tick fired within that second can have refilled
		// it.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(((TextView) clock.findViewById(R.id.clockText)).getText().toString().matches("\\d{1,2}:\\d\\d:\\d\\d [AP]M"));

		WakeupActivity ringing = ring(al -> { });
		// With Off set to the volume button the slider stays hidden; a tap on the frame snoozes,
		// and volume down ends the alarm.
		assertFalse(ringing.findViewById(R.id.offSlider).isShown());
		ringing.findViewById(R.id.wakeupFrame).performClick();
		assertEquals(1, ringing.alarmState.snoozeCount);
		ringing.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(ringing.wakeup);
	}

	@Test
	public void offAndSnoozeTriggersAreTheOnesTheSettingsName() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered before ring, so the wake-up screen finds it when it
		// starts listening.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		WakeupActivity activity = ring(al -> { });
		SeekBar off = activity.findViewById(R.id.offSlider);
		// Before it is touched, the slider is faded to sliderMinAlpha.
		assertEquals(activity.appSettings.sliderMinAlpha, off.getAlpha(), 0.001);
		off.setProgress(off.getMax() / 2);
		// Released halfway, the slider springs back to 0 and the alarm keeps ringing; only a full
		// slide ends it.
		shadowOf(off).getOnSeekBarChangeListener().onStopTrackingTouch(off);
		assertTrue(activity.wakeup);
		assertEquals(0, off.getProgress());

		// appSettings on the live activity takes effect at once: with shake as the only snooze
		// trigger a tap no longer snoozes, but a 30 m/s² jolt on x does.
		activity.appSettings.snoozeBy = new HashSet<>(Arrays.asList("shake_device"));
		activity.findViewById(R.id.wakeupFrame).performClick();
		assertEquals(0, activity.alarmState.snoozeCount);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 0}).build());
		assertEquals(1, activity.alarmState.snoozeCount);

		activity.appSettings.alarmOffBy = new HashSet<>(Arrays.asList("screen_off_button"));
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The screen-off broadcast is delivered through the main looper, hence the idle before
		// checking.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(activity.wakeup);
	}

	/** Slides the Off slider to its end and lets go. */
	public static void slideOff(WakeupActivity activity) {
		// setProgress alone does not call onStopTrackingTouch, so the listener is called by hand
		// to copy a full drag and release.
		SeekBar off = activity.findViewById(R.id.offSlider);
		off.setProgress(off.getMax());
		shadowOf(off).getOnSeekBarChangeListener().onStopTrackingTouch(off);
	}

	static android.preference.Preference find(android.preference.PreferenceGroup group, String title) {
		// Searches depth first and in order, checking each group's own title before its children;
		// untitled rows are skipped, and null means no match anywhere.
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			android.preference.Preference p = group.getPreference(i);
			if (p.getTitle() != null && title.equals(p.getTitle().toString())) return p;
			if (p instanceof android.preference.PreferenceGroup) {
				android.preference.Preference found = find((android.preference.PreferenceGroup) p, title);
				if (found != null) return found;
			}
		}
		return null;
	}
}
