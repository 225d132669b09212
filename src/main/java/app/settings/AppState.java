/*
 * Carries the settings, alarm management, fullscreen alarm state and a product info object between
 * activities, through Intent extras or a saved Bundle. The Bundle path round-trips all four
 * objects. The Intent path leaves out alarm management and rebuilds it from preferences on
 * restore.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.main.AppHelper;
import app.main.InAppInfo;
import app.wakeup2.AlarmState;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

public class AppState {

    public AppSettings appSettings;
    public AlarmManagement alarmManagement;
    public AlarmState fullscreenSettings;
    public InAppInfo inAppInfo;

    // restore from an intent and reload the alarms
    public void restoreFromIntent(Intent data, Context context )
    {
        // Each cast throws ClassCastException if an extra holds another type; a missing extra
        // gives null.
        appSettings = (AppSettings) data.getSerializableExtra("appSettings");
        fullscreenSettings = (AlarmState) data.getSerializableExtra("fullscreenSettings");
        // Rebuilt instead of read, since saveToIntent puts no alarm management extra.
        alarmManagement = new AlarmManagement();
        alarmManagement.resetDefaultAlarm(context);
        SharedPreferences preferences = AppHelper.getAppPreferences(context);
        alarmManagement.loadAlarms(preferences,context);

        inAppInfo = (InAppInfo) data.getSerializableExtra("inAppInfo");
    }

    // restore from a saved bundle
    public void restoreFromBundle( Bundle savedState)
    {
        appSettings = (AppSettings) savedState.getSerializable("appSettings");
        // The key mAlarmManagement must match the one in saveToBundle.
        alarmManagement = (AlarmManagement) savedState.getSerializable("mAlarmManagement");
        fullscreenSettings = (AlarmState) savedState.getSerializable("fullscreenSettings");
        inAppInfo = (InAppInfo) savedState.getSerializable("inAppInfo");
    }

    public void saveToIntent(Intent intent)
    {
        intent.putExtra("appSettings",appSettings);
        intent.putExtra("fullscreenSettings",fullscreenSettings);
        intent.putExtra("inAppInfo", inAppInfo);
    }

    public void saveToBundle(Bundle savedState)
    {
        savedState.putSerializable("appSettings", appSettings);
        savedState.putSerializable("mAlarmManagement",alarmManagement);
        savedState.putSerializable("fullscreenSettings", fullscreenSettings);
        savedState.putSerializable("inAppInfo",inAppInfo);
    }
}
