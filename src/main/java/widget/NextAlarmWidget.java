/*
 * Home-screen widget that shows the next alarm. Each update loads app settings and saved alarms
 * from preferences and passes them with a fresh AlarmState to AppHelper.setupAlarms. It then fills
 * a RemoteViews with the alarm time, start minutes, icon and text colour, plus a tap that launches
 * the app. Four protected hooks supply the layout, inactive icon and both text colours, so
 * subclasses can restyle the widget without touching the update logic.
 */
package widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import app.main.AppHelper;
import app.settings.AppSettings;

import app.wakeup2.AlarmState;

public class NextAlarmWidget extends AppWidgetProvider {

	/**
	 * Hooks overridden by variants; the active icon is fixed in updateWidget and does not come
	 * from these hooks.
	 */
	protected int getActiveTextColor() {
		return 0xffff5050;
	}

	protected int getLayoutId() {
		return R.layout.next_alarm_widget;
	}

	protected int getIconResource() {
		return R.drawable.alarmoff;
	}

	protected int getInactiveTextColor() {
		return 0xff000000;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

	void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		var prefs = AppHelper.getAppPreferences(context);
        var settings = new AppSettings(context);
        settings.load(prefs);

        var alarmState = new AlarmState();
        var alarmManagement = new AlarmManagement();
        // The default alarm is reset on this AlarmManagement before the saved alarms are loaded
        // into it.
        alarmManagement.resetDefaultAlarm(context);
        alarmManagement.loadAlarms(prefs, context);

		// alarmState goes through setupAlarms before isAlarmActive reads it and before its
		// alarmTime and startMinutes fields are read below.
		AppHelper.setupAlarms(context, alarmManagement, alarmState, settings);
		var isActive = AppHelper.isAlarmActive(alarmState);

		RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
		// The time replaces "no alarm" only when an alarm is active and showNextAlarm is set. Start
		// minutes stay empty unless showNextAlarmStartMinutes is set.
		String nextAlarmText = "no alarm";
		String startMins = "";

		int labelColor;
		// An inactive alarm shows the hook icon and the inactive colour, with the fixed "no alarm"
		// text and empty start minutes.
		if (isActive) {
			if (settings.generalSettings.showNextAlarm) {
				nextAlarmText = AppHelper.formatAlarmTime(context, alarmState.alarmTime, settings);
			}
			if (settings.generalSettings.showNextAlarmStartMinutes) {
				startMins = AppHelper.formatStartMinutes(context, alarmState.startMinutes);
			}
			views.setImageViewResource(R.id.alarm, R.drawable.alarm);
			labelColor = getActiveTextColor();
		} else {
			views.setImageViewResource(R.id.alarm, getIconResource());
			labelColor = getInactiveTextColor();
		}

		views.setTextColor(R.id.nextAlarmText, labelColor);
		views.setTextViewText(R.id.nextAlarmText, nextAlarmText);
		views.setTextViewText(R.id.startMinutes, startMins);

		// Attach an on-click listener to the launch button
        var pIntent = AppHelper.buildStartAppIntent(context);
        // Request code 0 is shared by every instance, and all of them open the same start intent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, pIntent, AppHelper.withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.nextAlarmLayout, pi);

		// Tell the AppWidgetManager to perform an update on the current app widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}


	@Override
	public void onEnabled(Context context) {
	}


	@Override
	public void onDisabled(Context context) {
	}
}
