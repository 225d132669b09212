/*
 * Holds the next or running alarm. It is passed as the "alarmState" extra to the wake-up screen,
 * which raises snoozeCount on each snooze.
 */
package app.wakeup2;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;

import java.io.Serializable;

/**
 * The alarm that is scheduled next, or that is running: which one, when it wakes up and when its
 * first channel starts, and how often it was snoozed.
 */
public class AlarmState implements Serializable {
	public AlarmSettings alarm;
	/**
	 * Stays -1 until an alarm is assigned.
	 */
	public int alarmIndex = -1;
	public boolean alarmActive;
	// wake-up time of the alarm
	public long alarmTime;
	// when the earliest channel starts (alarmTime + startMinutes)
	public long triggerTime;
	public int startMinutes;
	public int snoozeCount;
}
