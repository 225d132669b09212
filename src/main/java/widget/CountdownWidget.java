/*
 * Home-screen countdown widget provider. Each update loads a per-widget CountdownConfig from app
 * preferences, has AppHelper draw the countdown bitmaps into a RemoteViews, and makes a tap open
 * the countdown settings activity before pushing the views to AppWidgetManager. The drawing
 * callback gives the time of the next redraw, and an AlarmManager broadcast is set for that
 * moment. That broadcast returns through onReceive and redraws only that widget. Boot, clock and
 * time-zone broadcasts redraw every widget of this provider class, and deleting a widget cancels
 * its pending alarm.
 */
package widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownEasyActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.main.AppHelper;
import app.main.CountdownCallback;

import countdown.CountdownConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class CountdownWidget extends AppWidgetProvider {

	@Override
    public void onReceive(Context context, Intent intent) {
        // The custom action carries the widget id set by buildUpdateIntent; -1 is the default when
        // the extra is missing, and then nothing is redrawn.
        if ("com.changemystle.action.COUNTDOWN_UPDATE".equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId >= 0) {
                refreshWidget(context, appWidgetId);
            } else {
                Log.d("", "onReceive: no widget id");
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            // AlarmManager alarms do not survive a reboot, and a clock or zone change alters the
            // time left, so every widget is redrawn.
            refreshAll(context);
        } else {
            // Other broadcasts, including the standard widget update and delete ones, go to
            // AppWidgetProvider, which dispatches them to onUpdate, onDeleted and the other
            // callbacks.
            super.onReceive(context, intent);
        }
    }

    private void refreshAll(Context context) {
        var mgr = AppWidgetManager.getInstance(context);
        // getClass() makes a subclass list only its own widget ids.
        var cn = new ComponentName(context.getPackageName(), getClass().getName());
        onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
    }

    private void refreshWidget(Context context, int appWidgetId) {
        var mgr = AppWidgetManager.getInstance(context);
        var cn = new ComponentName(context.getPackageName(), getClass().getName());
        updateWidget(context, mgr, appWidgetId, getClass());
    }

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId, this.getClass());
		}
	}

	@Override
	public void onEnabled(Context context) {
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
            // Builds the same PendingIntent that the scheduler used, so the cancel matches this
            // widget's alarm.
            cancelAlarm(context, appWidgetId, this.getClass());
		}
	}


	@Override
	public void onDisabled(Context context) {
	}

	private void cancelAlarm(Context context, int appWidgetId, Class<?> cls) {
		var am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(buildUpdateIntent(context, appWidgetId, cls));
	}

    private static PendingIntent buildUpdateIntent(Context context, int appWidgetId, Class<?> cls) {

        var intent = new Intent(context, cls);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Every alarm PendingIntent uses request code 0. Setting the intent's own URI as its data,
        // which encodes the component and the widget-id extra, makes the intents of different
        // widgets unequal. Without it they would share one PendingIntent, and FLAG_UPDATE_CURRENT
        // would overwrite one widget's id with another's.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        intent.setAction("com.changemystle.action.COUNTDOWN_UPDATE");

        int flags = AppHelper.withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT);
        return PendingIntent.getBroadcast(context,0,intent, flags);
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             final int appWidgetId, Class<?> widgetClass) {

        // Config is keyed by widget class, and preferences by widget id; for example, widget 42
        // uses the key countWidget42.
        var config = new CountdownConfig(widgetClass.getSimpleName());
        var prefs = AppHelper.getAppPreferences(context);
        final String widgetKey = "countWidget" + appWidgetId;
        var currenttime = System.currentTimeMillis();

        var savedSettingsPresent = config.hasSavedSettings(prefs, widgetKey);
        // Without saved settings, the key holds the time of the last analytics log. With 0 stored,
        // the difference counts the days since 1970, so the event is logged and the key is set to
        // now; after that it logs at most once per 24 hours.
        if (!savedSettingsPresent) {
            long firebaseTime = prefs.getLong(widgetKey, 0);
            var days = TimeUnit.MILLISECONDS.toDays(currenttime - firebaseTime);
            if (days >= 1) {
                Bundle cBundle = new Bundle();
                cBundle.putString("countdownStyle", config.style);
                var mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.logEvent("my_widget_countdown", cBundle);
                var prefsEditor = prefs.edit();
                Log.d("", "updateAppWidget");
                prefsEditor.putLong(widgetKey, currenttime);
                prefsEditor.apply();
            }
        }

        config.loadFromPreferences(prefs, widgetKey);

        var cal = Calendar.getInstance();

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.image_countdown);

        var inApp = false;
        AppHelper.drawCountdown(context, cal, config, appWidgetId, inApp,
                AppHelper.defaultCountdownMode, new CountdownCallback() {
                    @Override
                    public void onImage(int id, Bitmap bmp) {
                        // Bitmaps are placed into the RemoteViews by view id; they reach the
                        // screen only through updateAppWidget at the end of updateWidget.
                        views.setImageViewBitmap(id, bmp);
                    }

                    @Override
                    public void onNextUpdate(long nextTriggerTime) {
                        var am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        if (am == null) {
                            Log.d("", "Error: setNextTriggerTime AlarmManager null");
                            return;
                        }
                        var service = buildUpdateIntent(context, appWidgetId, widgetClass);
                        if (service != null) {
                            // Any earlier alarm for this widget is cancelled before the new one is
                            // set. RTC alarms do not wake the device, so one that falls due during
                            // sleep is delivered when the device next wakes.
                            am.cancel(service);
                            am.set(AlarmManager.RTC, nextTriggerTime, service);
                            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            String time = df1.format(nextTriggerTime);
                            String tagForDebug = "";
                            Log.d(tagForDebug, "nextTriggerTime: " + time + " for app id:"
                                    + appWidgetId);
                        }
                    }
                });

        Intent intent = new Intent(context, CountdownEasyActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("thisClass", widgetClass.getSimpleName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flags = AppHelper.withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT);

        // The widget id is the request code, so each widget keeps its own activity PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes that intent's widget-id and class-name extras.
        PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, intent, flags);
        views.setOnClickPendingIntent(R.id.countdownLayout, pi);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
