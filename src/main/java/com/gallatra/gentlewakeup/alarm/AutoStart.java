/*
 * Rebuilds alarm scheduling from saved preferences on the broadcasts it receives: it loads
 * settings and alarms, lets AppHelper.setupAlarms fill the alarm state, and schedules the workout
 * reminder in non-pro builds. After boot, the state decides whether the alarm is scheduled again,
 * the wake-up starts now, or alarms are rescheduled. A time zone change always reschedules.
 */
package com.gallatra.gentlewakeup.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.main.AppHelper;
import app.settings.AppSettings;
import app.wakeup2.AlarmState;

import com.gallatra.gentlewakeup.Workout.WorkoutReminder;

public class AutoStart extends BroadcastReceiver {
    
    public AutoStart() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = AppHelper.getAppPreferences(context);
        AppSettings appSettings = new AppSettings(context);
        appSettings.load(prefs);

        AlarmState state = new AlarmState();
        AlarmManagement am = new AlarmManagement();
        // The default 6:30 alarm stays only when no alarm count was saved, because loadAlarms
        // clears the list only when that key exists.
        am.resetDefaultAlarm(context);
        am.loadAlarms(prefs, context);
        AppHelper.setupAlarms(context, am, state, appSettings);

        if(!AppHelper.isProBuild())
            WorkoutReminder.scheduleReminder(appSettings, context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d("AutoStart", "ACTION_BOOT_COMPLETED");

            // The boot handling runs only when setupAlarms left an active alarm in state.
            if (AppHelper.isAlarmActive(state)) {
                long timer = System.currentTimeMillis();
                // Three cases: a pending alarm not yet due is scheduled again; a passed alarm whose
                // wake-up window still runs starts now; anything else is rescheduled.
                if (!AppHelper.isAlarmPassed(timer, state)) {
                    am.scheduleNextAlarm(context, timer, state.alarm, appSettings.osNotification, appSettings, state);
                    // refresh widgets
                    AppHelper.refreshWidgets(context);
                } else if (AppHelper.isAlarmPassed(timer, state) && !AppHelper.isWakeupWindowOver(timer, state)) {
                    AppHelper.acquireWakeLockAndStart(context, this);
                } else {
                    AppHelper.rescheduleAlarms(context, true, true, am, appSettings, state, false);
                }

                // Runs after every boot branch that had an active alarm.
                AppHelper.notifyOverlayPermission(context);
            }
        } else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            Log.d("AutoStart", "ACTION_TIMEZONE_CHANGED");
            AppHelper.rescheduleAlarms(context, true, false, am, appSettings, state, true);
        }
    }
}
