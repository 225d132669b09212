package app.wakeup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.gentlewakeup.alarm.AutoStart;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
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

	@Before
	public void sounds() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Saves alarms waking up at now+offsets (minutes); the light starts 20 minutes early, the sound at wake-up. */
	AlarmManagement saveAlarms(int... offsets) {
		AlarmManagement am = new AlarmManagement();
		for (int offset : offsets) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(offset));
			AlarmSettings al = new AlarmSettings();
			al.applyDefaults(context);
			al.alarmActive = true;
			al.wakeUpHour = c.get(Calendar.HOUR_OF_DAY);
			al.wakeUpMinute = c.get(Calendar.MINUTE);
			al.vibrationActive = false;
			al.lightStartMinutes = -20;
			al.lightRampDurationMinutes = 20;
			al.soundStartMinutes = 0;
			am.alarmSettings.add(al);
		}
		SharedPreferences.Editor editor = prefs.edit();
		am.saveAlarms(editor);
		editor.commit();
		wakeUp = am.alarmSettings.get(0).atWakeUpTime(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(offsets[0]));
		return am;
	}

	void reschedule(AlarmManagement am) {
		AppSettings settings = new AppSettings(context);
		settings.load(prefs);
		AppHelper.rescheduleAlarms(context, true, true, am, settings, new AlarmState(), false);
	}

	@Test
	public void savedAlarmsScheduleTheEarliestStart() {
		reschedule(saveAlarms(300, 90));
		AlarmManager.AlarmClockInfo next = alarmManager.getNextAlarmClock();
		assertNotNull(next);
		assertEquals(wakeUp - TimeUnit.MINUTES.toMillis(300 - 90 + 20), next.getTriggerTime());
		android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void noIndicatorWithoutOsNotification() {
		AppSettings settings = new AppSettings(context);
		settings.osNotification = false;
		AppHelper.rescheduleAlarms(context, true, true, saveAlarms(90), settings, new AlarmState(), false);
		assertNotNull(alarmManager.getNextAlarmClock());
		android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void noActiveAlarmCancelsTheSchedule() {
		AlarmManagement am = saveAlarms(90);
		reschedule(am);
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
		assertTrue(activity.wakeup);
		View light = activity.findViewById(R.id.lightView);
		long lightStart = wakeUp - TimeUnit.MINUTES.toMillis(20);
		activity.update(lightStart);
		assertEquals(activity.alarm.lightStartAlpha, light.getAlpha(), 0.001);
		activity.update(lightStart + TimeUnit.MINUTES.toMillis(10));
		assertEquals((activity.alarm.lightStartAlpha + activity.alarm.lightFinalAlpha) / 2, light.getAlpha(), 0.001);
		assertFalse(activity.soundManager.playing);
		activity.update(wakeUp + TimeUnit.MINUTES.toMillis(1));
		assertTrue(activity.soundManager.playing);

		activity.snooze(wakeUp + TimeUnit.MINUTES.toMillis(1));
		assertFalse(activity.soundManager.playing);
		assertEquals(1, activity.alarmState.snoozeCount);
		long snoozeEnd = wakeUp + TimeUnit.MINUTES.toMillis(1 + activity.alarm.snoozeLengthMinutes);
		activity.update(snoozeEnd - 2000);
		assertFalse(activity.soundManager.playing);
		assertEquals(activity.alarm.snoozeAlpha, light.getAlpha(), 0.001);
		activity.update(snoozeEnd + 1000);
		assertTrue(activity.soundManager.playing);

		activity.findViewById(R.id.offButton).performClick();
		assertFalse(activity.wakeup);
		assertFalse(activity.soundManager.playing);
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
		assertEquals(5, al.snoozeMinutesClamped(1));
		assertEquals(1, al.snoozeMinutesClamped(3));
		assertEquals(0, al.snoozeMinutesClamped(4));
		assertEquals(5, al.rampDurationForAttempt(3));
		assertEquals(4, al.rampDurationForAttempt(4));
		assertEquals(1, al.rampDurationForAttempt(10));
	}

	@Test
	public void snoozeIsRefusedAfterItsCount() {
		reschedule(saveAlarms(0));
		new AlarmManagement().onReceive(context, new Intent());
		WakeupActivity activity = Robolectric.buildActivity(WakeupActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
		activity.alarm.snoozePossibleTimes = 2;
		for (int i = 0; i < 3; i++) activity.findViewById(R.id.snoozeButton).performClick();
		assertEquals(2, activity.alarmState.snoozeCount);
	}

	@Test
	public void widgetShowsTheNextAlarm() {
		saveAlarms(90);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int id = shadowOf(manager).createWidget(NextAlarmWidget.class, R.layout.next_alarm_widget);
		TextView text = shadowOf(manager).getViewFor(id).findViewById(R.id.nextAlarmText);
		AppSettings settings = new AppSettings(context);
		assertEquals(AppHelper.formatAlarmTime(context, wakeUp, settings), text.getText().toString());
	}

	@Test
	public void bootReArmsAComingAlarm() {
		saveAlarms(90);
		new AutoStart().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(wakeUp - TimeUnit.MINUTES.toMillis(20), alarmManager.getNextAlarmClock().getTriggerTime());
		assertEquals(null, shadowOf(context).getNextStartedActivity());
	}

	@Test
	public void bootDuringAWakeupWindowStartsTheAlarm() {
		saveAlarms(10); // its light started 10 minutes ago
		new AutoStart().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(WakeupActivity.class.getName(), started.getComponent().getClassName());
		assertNotNull(started.getSerializableExtra("alarmState"));
	}

	@Test
	public void bootAfterTheAlarmWasStartedSchedulesTheNextOne() {
		saveAlarms(10);
		new AlarmManagement().onReceive(context, new Intent());
		shadowOf(context).getNextStartedActivity();
		new AutoStart().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(null, shadowOf(context).getNextStartedActivity());
		assertEquals(wakeUp + TimeUnit.DAYS.toMillis(1) - TimeUnit.MINUTES.toMillis(20), alarmManager.getNextAlarmClock().getTriggerTime(), TimeUnit.HOURS.toMillis(1));
	}

	@Test
	public void timeZoneChangeReschedules() {
		saveAlarms(90);
		new AutoStart().onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		assertEquals(wakeUp - TimeUnit.MINUTES.toMillis(20), alarmManager.getNextAlarmClock().getTriggerTime());
	}

	@Test
	public void launcherShowsTheNextAlarmAndOpensTheAlarmList() {
		saveAlarms(90);
		WakeupActivity clock = Robolectric.buildActivity(WakeupActivity.class).setup().get();
		String next = ((TextView) clock.findViewById(R.id.nextAlarmText)).getText().toString();
		assertTrue(next.contains(AppHelper.formatAlarmTime(context, wakeUp, clock.appSettings)));
		clock.findViewById(R.id.settingsButton).performClick();
		Intent hub = shadowOf(clock).getNextStartedActivityForResult().intent;
		AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class, hub).setup().get();
		android.preference.PreferenceScreen screen = settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof android.preference.PreferenceFragment
				? ((android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen() : null;
		assertNotNull(screen);
		String title = AppHelper.alarmTitle(context, clock.alarmManagement.alarmSettings.get(0), clock.appSettings);
		assertNotNull(find(screen, title));
	}

	static android.preference.Preference find(android.preference.PreferenceGroup group, String title) {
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
