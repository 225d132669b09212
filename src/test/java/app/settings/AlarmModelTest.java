/*
 * Robolectric tests that pin down alarm scheduling. They check which active alarm fires next under
 * its repeat rule, how the earliest light, vibration or sound channel sets the trigger, and that
 * every-other-day repeats survive a clock change. They also cover sunrise-based alarms being
 * registered with the system AlarmManager, a skip timestamp pushing the next trigger, and settings
 * and alarms reading back what was saved. Wall-clock times are built with at() in Berlin time,
 * which is set before each test and restored after it.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.shredzone.commons.suncalc.SunTimes;

import app.location.SavedLocation;
import app.main.AppHelper;
import app.wakeup2.AlarmState;
import playlist.SoundRecord;

@RunWith(RobolectricTestRunner.class)
public class AlarmModelTest {
	/**
	 * Robolectric's application context, used for alarm defaults, preferences and the AlarmManager
	 * lookup.
	 */
	Context context = RuntimeEnvironment.getApplication();
	TimeZone zone;

	/**
	 * Fixes the default zone so at() and the alarm code agree on wall-clock times on any machine.
	 * The previous zone is kept for restore().
	 */
	@Before
	public void berlin() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	/**
	 * Puts back the zone saved by berlin(), also after the sundial test switched to Sydney.
	 */
	@After
	public void restore() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Returns epoch millis for a local wall-clock time in the default zone. The month is 1-based,
	 * so at(2026, 3, 2, 5, 30) is 2 March 2026 at 05:30. clear() zeroes seconds and millis, so
	 * results compare exactly with trigger times.
	 */
	static long at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	/**
	 * Builds an alarm with the app defaults, then turns light and vibration off and starts sound
	 * at the wake time. Its trigger therefore equals hour:minute unless a test changes a channel.
	 */
	AlarmSettings alarm(boolean active, int hour, int minute, String repeat) {
		AlarmSettings al = new AlarmSettings();
		al.applyDefaults(context);
		al.alarmActive = active;
		al.wakeUpHour = hour;
		al.wakeUpMinute = minute;
		al.repeatFrequency = repeat;
		al.lightActive = false;
		al.vibrationActive = false;
		al.soundStartMinutes = 0;
		return al;
	}

	@Test
	public void nextAlarmIsTheEarliestActiveOneUnderItsRepeatRule() {
		long now = at(2026, 3, 2, 5, 30); // a Monday
		AlarmManagement am = new AlarmManagement();
		am.alarmSettings.add(alarm(false, 6, 0, "no"));                 // inactive
		AlarmSettings sunday = alarm(true, 6, 15, "weekly");            // Sundays only
		// Calendar.SUNDAY is 1, so this sets bit 1 of the weekday mask.
		sunday.repeatWeekdaysBits = 1 << Calendar.SUNDAY;
		sunday.setStartDateFrom(at(2026, 3, 1, 0, 0));
		am.alarmSettings.add(sunday);
		AlarmSettings everyOther = alarm(true, 6, 20, "daily");         // every 2 days from yesterday
		everyOther.repeatInterval = 2;
		everyOther.setStartDateFrom(at(2026, 3, 1, 0, 0));
		am.alarmSettings.add(everyOther);
		AlarmSettings monthly = alarm(true, 6, 10, "monthly");          // the 15th
		// Bit 14 stands for the 15th, as the trigger assertion below confirms.
		monthly.repeatMonthDaysBits = 1 << 14;
		monthly.setStartDateFrom(at(2026, 3, 1, 0, 0));
		am.alarmSettings.add(monthly);
		am.alarmSettings.add(alarm(true, 7, 0, "no"));                  // today 07:00
		// Candidates at Monday 05:30: index 1 fires on Sunday 8 March, index 2 on 3 March (due 1,
		// 3, 5 … from its start), index 3 on 15 March, and index 4 today at 07:00. Index 0 is
		// inactive, so the earliest is 4. The result is an index into alarmSettings.
		assertEquals(4, am.findNextAlarm(now, false, -1, 0));

		assertEquals(at(2026, 3, 8, 6, 15), sunday.getTriggerTime(now, 0));
		assertEquals(at(2026, 3, 3, 6, 20), everyOther.getTriggerTime(now, 0));
		assertEquals(at(2026, 3, 15, 6, 10), monthly.getTriggerTime(now, 0));
		// With today's alarm off, the every-other-day alarm on 3 March is earliest. With none
		// active, the result is -1.
		am.alarmSettings.get(4).alarmActive = false;
		assertEquals(2, am.findNextAlarm(now, false, -1, 0));
		for (AlarmSettings al : am.alarmSettings) al.alarmActive = false;
		assertEquals(-1, am.findNextAlarm(now, false, -1, 0));
	}

	@Test
	public void triggerTimeStartsWithTheEarliestChannel() {
		AlarmSettings al = alarm(true, 7, 0, "no");
		al.lightActive = true;
		al.lightStartMinutes = -20;
		al.vibrationActive = true;
		al.vibrationStartMinutes = 5;
		long now = at(2026, 3, 2, 5, 0);
		// Light at -20 is the earliest of -20, +5 and 0, so 07:00 becomes 06:40 on the same day. A
		// start time equal to now already counts as passed.
		assertEquals(at(2026, 3, 2, 6, 40), al.getTriggerTime(now, 0));
		// the shift moves the trigger, not the day
		assertEquals(at(2026, 3, 2, 6, 50), al.getTriggerTime(now, 10));
		// once the first channel has started, the next day is due
		assertEquals(at(2026, 3, 3, 6, 40), al.getTriggerTime(at(2026, 3, 2, 6, 40), 0));
	}

	@Test
	public void everyOtherDayKeepsItsRhythmAcrossDaylightSaving() {
		AlarmSettings al = alarm(true, 7, 0, "daily");
		al.repeatInterval = 2;
		al.setStartDateFrom(at(2026, 3, 27, 0, 0)); // due 27, 29, 31; clocks change on the 29th
		// From 30 March 08:00 the next due day is the 31st at 07:00. Adding a fixed 96 hours to 27
		// March 07:00 would give 08:00, because 29 March is only 23 hours long.
		assertEquals(at(2026, 3, 31, 7, 0), al.getTriggerTime(at(2026, 3, 30, 8, 0), 0));
	}

	/**
	 * Reference sunrise for Sydney computed directly with suncalc, as epoch millis, so the
	 * expected values do not come from the alarm code under test.
	 */
	static long sydneySunrise(int year, int month, int day) {
		return SunTimes.compute().on(year, month, day).timezone("Australia/Sydney").at(-33.87, 151.21).oneDay().execute().getRise().toInstant().toEpochMilli();
	}

	@Test
	public void sundialAlarmIsScheduledAtTheSunriseStillToCome() {
		// Overrides Berlin for this test only, and restore() still puts back the original zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
		AlarmSettings al = alarm(true, 7, 0, "daily");
		al.setStartDateFrom(at(2030, 3, 4, 0, 0));
		al.lightActive = true;
		al.lightStartMinutes = -20;
		al.shiftType = AlarmSettings.ShiftType.SUNRISE;
		al.sundialDisplaceMinutes = -15;
		Location sydney = new Location("city");
		sydney.setLatitude(-33.87);
		sydney.setLongitude(151.21);
		al.sundialLocation = new SavedLocation(sydney, "Sydney, AU");
		AlarmManagement am = new AlarmManagement();
		am.alarmSettings.add(al);
		// Schedules through the app's own path, so the alarm clock registered with the shadow
		// AlarmManager can be read back.
		AppHelper.rescheduleAlarms(context, true, false, am, new AppSettings(context), new AlarmState(), false);
		// Expected first trigger: sunrise on 4 March 2030 minus the 15-minute displacement and the
		// 20-minute light lead, 35 minutes in all.
		long start = sydneySunrise(2030, 3, 4) - TimeUnit.MINUTES.toMillis(15 + 20);
		assertEquals(start, ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock().getTriggerTime());
		// once it has passed (before the set time 06:40), the next day's sunrise
		assertEquals(sydneySunrise(2030, 3, 5) - TimeUnit.MINUTES.toMillis(35), al.getTriggerTime(start + 1, 0));
	}

	@Test
	public void runningWakeupCountsOnlyWhenItsWindowIsConsidered() {
		AlarmManagement am = new AlarmManagement();
		// At 06:30 the 06:00 alarm is still inside its window. Passing true lets it count as the
		// running wakeup (index 0), while false moves on to 07:30 (index 1).
		am.alarmSettings.add(alarm(true, 6, 0, "no"));   // rang 30 minutes ago, window 120 minutes
		am.alarmSettings.add(alarm(true, 7, 30, "no"));
		long now = at(2026, 3, 2, 6, 30);
		assertEquals(0, am.findNextAlarm(now, true, -1, 0));
		assertEquals(1, am.findNextAlarm(now, false, -1, 0));
	}

	@Test
	public void skipMovesTheNextAlarmPastIt() {
		AppSettings settings = new AppSettings(context);
		AlarmManagement am = new AlarmManagement();
		am.alarmSettings.add(alarm(true, 7, 0, "daily"));
		// The start is three days ago on the real clock, so a daily trigger exists on every day
		// around now.
		am.alarmSettings.get(0).setStartDateFrom(System.currentTimeMillis() - 86400000L * 3);
		settings.skipTimeStamp = System.currentTimeMillis() + 86400000L * 2;
		AlarmState state = new AlarmState();
		AppHelper.setupAlarms(context, am, state, settings);
		assertTrue(AppHelper.isAlarmActive(state));
		// The trigger must be the first due time at or after the skip stamp, fall less than a day
		// after it, and not be passed yet.
		assertTrue(state.triggerTime >= settings.skipTimeStamp);
		assertTrue(state.triggerTime < settings.skipTimeStamp + 86400000L);
		assertFalse(AppHelper.isAlarmPassed(System.currentTimeMillis(), state));
	}

	@Test
	public void settingsAndAlarmsReadBackWhatWasSaved() {
		// Settings and alarms go into the same preferences through one editor committed once, so
		// both loads below read the same data.
		SharedPreferences prefs = AppHelper.getAppPreferences(context);
		AppSettings settings = new AppSettings(context);
		settings.show24hours = false;
		settings.infoAlpha = 0.3f;
		settings.generalSettings.showSeconds = !settings.generalSettings.showSeconds;
		settings.nightModeSettings.zoom = 0.6f;
		settings.nightModeSettings.sound = new SoundRecord(SoundRecord.ProviderType.PLAYLIST, "playlist4", "Sleep", "soundAll");
		settings.sleepTimerSound.durationMinutes = 45;
		settings.powerNapSound.sound.soundName = "fan";
		settings.alarmSettings.wakeUpMinute = 33;
		settings.snoozeBy = new java.util.HashSet<>(java.util.Arrays.asList("shake_device"));
		SharedPreferences.Editor editor = prefs.edit();
		settings.save(editor);
		AlarmManagement am = new AlarmManagement();
		am.alarmSettings.add(alarm(true, 5, 45, "weekly"));
		// Monday and Friday are bits 2 and 6, and the whole mask is compared after loading.
		am.alarmSettings.get(0).repeatWeekdaysBits = (1 << Calendar.MONDAY) | (1 << Calendar.FRIDAY);
		am.alarmSettings.get(0).soundEntries[0].soundName = "robin";
		am.alarmSettings.add(alarm(false, 8, 0, "monthly"));
		am.saveAlarms(editor);
		editor.commit();

		AppSettings loaded = new AppSettings(context);
		loaded.load(prefs);
		assertFalse(loaded.show24hours);
		// A delta of 0 demands that the float comes back exactly.
		assertEquals(0.3f, loaded.infoAlpha, 0);
		assertEquals(settings.generalSettings.showSeconds, loaded.generalSettings.showSeconds);
		assertEquals(0.6f, loaded.nightModeSettings.zoom, 0);
		assertEquals(SoundRecord.ProviderType.PLAYLIST, loaded.nightModeSettings.sound.providerType);
		assertEquals("playlist4", loaded.nightModeSettings.sound.soundName);
		assertEquals(45, loaded.sleepTimerSound.durationMinutes);
		assertEquals("fan", loaded.powerNapSound.sound.soundName);
		assertEquals(33, loaded.alarmSettings.wakeUpMinute);
		assertEquals(settings.snoozeBy, loaded.snoozeBy);

		AlarmManagement loadedAlarms = new AlarmManagement();
		// Loading starts after the default alarm is reset. Expecting exactly two entries means the
		// stored alarms take the place of whatever the default left.
		loadedAlarms.resetDefaultAlarm(context);
		loadedAlarms.loadAlarms(prefs, context);
		assertEquals(2, loadedAlarms.alarmSettings.size());
		AlarmSettings first = loadedAlarms.alarmSettings.get(0);
		assertTrue(first.alarmActive);
		assertEquals("weekly", first.repeatFrequency);
		assertEquals(am.alarmSettings.get(0).repeatWeekdaysBits, first.repeatWeekdaysBits);
		assertEquals("robin", first.soundEntries[0].soundName);
		assertEquals("monthly", loadedAlarms.alarmSettings.get(1).repeatFrequency);
	}
}
