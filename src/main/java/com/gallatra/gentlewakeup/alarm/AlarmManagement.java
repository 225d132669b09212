/*
 * Keeps the list of configured alarms, saves it to preferences under numbered keys, and schedules
 * the next alarm with the system AlarmManager. The same class is also the broadcast receiver that
 * the scheduled alarm fires. findNextAlarm uses isEarlier to pick the earliest active alarm,
 * asking each AlarmSettings for its trigger time. scheduleNextAlarm and cancelAlarm both use id 0,
 * so a new schedule replaces the pending one and a cancel removes it. setAlarm records the chosen
 * time in app preferences, and onReceive hands off to AppHelper.acquireWakeLockAndStart.
 */
package com.gallatra.gentlewakeup.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.main.AppHelper;
import app.settings.AppSettings;
import app.wakeup2.AlarmState;
import app.wakeup2.WakeupActivity;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;

import logging.Logger2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class AlarmManagement extends BroadcastReceiver implements Serializable {

    /**
     * The list's order sets the save keys and the indices used by findNextAlarm.
     */
    public ArrayList<AlarmSettings> alarmSettings = new ArrayList<>();

    // whether alarmA triggers earlier than alarmB
    public boolean isEarlier(long currentTimeInMillis, AlarmSettings alarmA, int orderA, AlarmSettings alarmB, int orderB, boolean considerWakeupDuration) {
        // With considerWakeupDuration, each alarm's trigger time is searched from now minus its
        // own maxWakeUpMinutes, for example 30 minutes back for a 30-minute wake-up. Equal times
        // return false.
        long alarmTriggerTimeA = currentTimeInMillis;
        long alarmTriggerTimeB = currentTimeInMillis;
        if(considerWakeupDuration) {
            alarmTriggerTimeA -= TimeUnit.MINUTES.toMillis(alarmA.maxWakeUpMinutes);
            alarmTriggerTimeB -= TimeUnit.MINUTES.toMillis(alarmB.maxWakeUpMinutes);
            alarmTriggerTimeA = alarmA.getTriggerTime(alarmTriggerTimeA, orderA);
            alarmTriggerTimeB = alarmB.getTriggerTime(alarmTriggerTimeB, orderB);
        }
        else {
            alarmTriggerTimeA = alarmA.getTriggerTime(alarmTriggerTimeA, orderA);
            alarmTriggerTimeB = alarmB.getTriggerTime(alarmTriggerTimeB, orderB);
        }
        return alarmTriggerTimeA < alarmTriggerTimeB;
    }

    /**
     * Only the alarm at alarmIndex uses alarmOrder; all others use order 0, and inactive alarms
     * are skipped. Returns -1 when no alarm is active. On ties the earlier index wins, because
     * isEarlier needs a strictly earlier time.
     */
    public int findNextAlarm(long currentTime, boolean considerWakeupDuration, int alarmIndex, int alarmOrder) {
        AlarmSettings nextAlarm = null;
        int nextAlarmIndex = -1;

        int i = 0;
        for (AlarmSettings als : alarmSettings) {
            int ai = i == alarmIndex ? alarmOrder : 0;
            // aj belongs to the current best candidate, so that candidate keeps alarmOrder when it
            // is the alarm at alarmIndex.
            int aj = nextAlarmIndex == alarmIndex ? alarmOrder : 0;
            if (als.alarmActive && (nextAlarm == null || isEarlier(currentTime, als, ai, nextAlarm, aj, considerWakeupDuration))) {
                nextAlarm = als;
                nextAlarmIndex = i;
            }
            i++;
        }
        return nextAlarmIndex;
    }

    public void loadAlarms(SharedPreferences prefs, Context context) {
        // The list is cleared only when a count was saved, so a default set up before this call
        // survives when nothing was stored.
        if (prefs.contains("numAlarmSettings")) {
            alarmSettings.clear();
        }
        int numAlarmSettings = prefs.getInt("numAlarmSettings", 0);
        // Each alarm starts from defaults and then reads keys suffixed "_0", "_1" and so on,
        // matching saveAlarms.
        for (int i = 0; i < numAlarmSettings; i++) {
            AlarmSettings al = new AlarmSettings();
            al.applyDefaults(context);
            al.load(prefs, "_" + String.valueOf(i));
            alarmSettings.add(al);
        }
    }

    /**
     * Sorts a copy so the stored order, which the save keys depend on, stays as it is. The key is
     * hour*100+minute, so 6:30 gives 630 and sorts before 7:05 at 705. The sort is stable, so
     * equal times keep their list order.
     */
    public ArrayList<AlarmSettings> getSortedAlarms() {
        ArrayList<AlarmSettings> sortedList = new ArrayList<>();
        for (AlarmSettings al : alarmSettings) {
            sortedList.add(al);
        }
        Collections.sort(sortedList, new Comparator<AlarmSettings>() {
            @Override
            public int compare(AlarmSettings l, AlarmSettings r) {
                return l.wakeUpHour * 100 + l.wakeUpMinute - (r.wakeUpHour * 100 + r.wakeUpMinute);
            }
        });
        return sortedList;
    }

    /**
     * Leaves exactly one alarm, at 6:30 with default settings.
     */
    public void resetDefaultAlarm(Context context) {
        alarmSettings.clear();
        AlarmSettings al = new AlarmSettings();
        al.applyDefaults(context);
        al.wakeUpHour = 6;
        al.wakeUpMinute = 30;
        alarmSettings.add(al);
    }

    public void saveAlarms(SharedPreferences.Editor editor) {
        // The caller has to apply or commit the editor for anything to be stored.
        editor.putInt("numAlarmSettings", alarmSettings.size());
        int i = 0;
        for (AlarmSettings al : alarmSettings) {
            al.save(editor, "_" + String.valueOf(i));
            i++;
        }
    }

    /*
    Alarm handling
     */

    public void scheduleNextAlarm(Context context, long currentTime, AlarmSettings alarm, boolean forceIndicator, AppSettings appSettings, AlarmState state) {
        if (alarm.alarmActive) {
            // Using the later of now and skipTimeStamp keeps the trigger from falling before the
            // skip ends.
            long timer = Math.max(currentTime, appSettings.skipTimeStamp);

            // appSettings.shiftMinutes is passed as the second argument of getTriggerTime.
            long triggerTimeInMillis = alarm.getTriggerTime(timer, appSettings.shiftMinutes);

            setAlarm(context, 0, triggerTimeInMillis);

            if (forceIndicator) {
                AppHelper.scheduleWakeupFollowUp(context, appSettings, state);
            }
        }
    }

    public void setAlarm(Context context, int alarmId, long triggerTimeInMillis) {
        // schedules alarm #alarmId to trigger at triggerTimeInMillis
        Intent intent = new Intent(context, AlarmManagement.class);
        // The same intent class and request code identify the pending alarm, so scheduling the
        // same id again replaces the earlier one.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, alarmId, intent, AppHelper.withMutableFlag(0));
        // API 21 and above register an alarm clock; older versions fall back to an exact
        // RTC_WAKEUP alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setAlarmClock(context, triggerTimeInMillis, pIntent);
        } else {
            setExactAlarm(context, triggerTimeInMillis, pIntent);
        }
        // AppHelper.setupAlarms keeps to this alarm while it rings, or after the device was off at its time
        AppHelper.getAppPreferences(context).edit().putLong("alarmScheduledTime", triggerTimeInMillis).apply();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(triggerTimeInMillis);
        // Calendar numbers days of the week from 1 for Sunday, and the log shows that value.
        int DAY_OF_WEEK = cal.get(Calendar.DAY_OF_WEEK);
        int HOUR_OF_DAY = cal.get(Calendar.HOUR_OF_DAY);
        int MINUTE = cal.get(Calendar.MINUTE);
        int SECOND = cal.get(Calendar.SECOND);
        int MILLISECOND = cal.get(Calendar.MILLISECOND);

        Logger2.ErrorLog.log("alarm", "addAlarm: Alarm id " + String.valueOf(alarmId) + " scheduled for android dayOfWeek: " + DAY_OF_WEEK + " " + HOUR_OF_DAY + ":" + MINUTE + ":" + SECOND + "." + MILLISECOND);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setExactAlarm(Context context, long triggerTimeInMillis, PendingIntent pIntent) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTimeInMillis, pIntent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setAlarmClock(Context context, long triggerTimeInMillis, PendingIntent pIntent) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The system opens this screen when the user taps the alarm-clock information.
        PendingIntent showOperation =
                PendingIntent.getActivity(context, 0, new Intent(context, WakeupActivity.class), AppHelper.withMutableFlag(0));

        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTimeInMillis, showOperation), pIntent);
    }

    public void cancelAlarm(Context context) {
        cancelAlarmById(context, 0);
    }

    public void cancelAlarmById(Context context, int alarmId) {
        Intent intent = new Intent(context, AlarmManagement.class);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // With FLAG_NO_CREATE the call returns null when nothing matching is pending, and then
        // nothing is cancelled or logged.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, alarmId, intent, AppHelper.withMutableFlag(PendingIntent.FLAG_NO_CREATE));
        if (pIntent != null) {
            am.cancel(pIntent);

            Logger2.ErrorLog.log("alarm", "cancelAlarm: Alarm id " + String.valueOf(alarmId) + " removed for android");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmManagement","onReceive started");
        // All alarm work is handed off here so that it runs under a wake lock.
        AppHelper.acquireWakeLockAndStart(context, this);

        Log.d("AlarmManagement","onReceive: end of onReceive");
    }
}
