/*
 * Schedules and shows a daily workout reminder. scheduleReminder sets a repeating RTC_WAKEUP alarm
 * whose broadcast returns to this receiver, or cancels that alarm when reminders are off.
 * onReceive rebuilds settings from preferences and posts notification 4 only on a configured
 * repeat day when today's workout is not done. cancelNotification removes that same id. Scheduling
 * and cancelling both build an explicit intent to this class with request code 1, so the cancel
 * matches the alarm that was set.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.main.AppHelper;
import app.settings.AppSettings;
import app.wakeup2.WakeupActivity;

import com.gallatra.countdowns.R;

import logging.Logger2;

import java.io.Serializable;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class WorkoutReminder extends BroadcastReceiver implements Serializable {

    public static void scheduleReminder(AppSettings config, Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);

        if (config.workoutSettings.remindTraining) {
            Intent intent = new Intent(context, WorkoutReminder.class);
            // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this intent and request
            // code, so rescheduling replaces the earlier alarm instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    1,
                    intent,
                    AppHelper.withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            // Schedule repeating
            long millis = config.workoutSettings.getRemindTimeMillis();
            // If the time was already reached, start the repeat for tomorrow
            if (System.currentTimeMillis() > millis) {
                // Only one day is added. For example, with a remind time of 07:00 today and a
                // current time of 09:00, the first trigger is 07:00 tomorrow, and it then repeats
                // every 86,400,000 ms.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(millis);
                c.add(Calendar.DAY_OF_MONTH, 1);
                millis = c.getTimeInMillis();
            }
            manager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    millis,
                    TimeUnit.DAYS.toMillis(1),
                    pendingIntent);
            Logger2.ErrorLog.logEvent("workout", "addRepeating");
        } else {
            Intent intent = new Intent(context, WorkoutReminder.class);
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Then nothing was
            // scheduled, so the method returns without cancelling or logging.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    1,
                    intent,
                    AppHelper.withMutableFlag(PendingIntent.FLAG_NO_CREATE));
            if (pendingIntent == null) {
                return;
            }
            manager.cancel(pendingIntent);
            Logger2.ErrorLog.logEvent("workout", "cancelRepeating");
        }
    }

    public static void cancelNotification(Context context) {
        NotificationManager notifier =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Logger2.ErrorLog.logEvent("notify", "osNotifyCancelTraining");
        // Uses id 4, the same id showNotification posts with.
        notifier.cancel(4);

    }

    public static void showNotification(Context context) {
        NotificationManager notifier =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = AppHelper.createNotification(
                context,
                context.getString(R.string.remind_training),
                2,
                notifier, WakeupActivity.class);
        Logger2.ErrorLog.logEvent("notify", "osNotifyTraining");
        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.workout_smallicon);
        // Put the notification into the status bar
        if (notifier != null) {
            notifier.notify(4, builder.build());
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Workout", "onReceive started");
        // The receiver may run with no app UI alive, so settings come fresh from stored
        // preferences. Workout settings need their own load after the general settings.
        SharedPreferences preferences = AppHelper.getAppPreferences(context);
        AppSettings settings = new AppSettings(context);
        settings.load(preferences);
        settings.workoutSettings.loadFromPreferences(context);
        // Show notification if today is a target day and the workout was not done
        Calendar c = Calendar.getInstance();
        // remindTraining is checked again because the alarm can still fire after the setting was
        // turned off. DAY_OF_WEEK runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
        if (settings.workoutSettings.remindTraining &&
                settings.workoutSettings.isRepeatDay(c.get(Calendar.DAY_OF_WEEK))
                && !settings.workoutSettings.isTodayPerformed()) {
            showNotification(context);
        }
        Log.d("Workout", "onReceive: end of onReceive");
    }
}
