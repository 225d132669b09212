package app.wakeup2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.main.AppHelper;
import app.settings.AppSettings;

/**
 * The clock screen: shows the time and the next alarm.
 */
public class WakeupActivity extends Activity {
	AppSettings appSettings;
	AlarmManagement alarmManagement;
	AlarmState alarmState = new AlarmState();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wakeup);
		AppHelper.storeInitialVersion(this);
		loadSettings();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadSettings();
		showTime();
	}

	void loadSettings() {
		SharedPreferences prefs = AppHelper.getAppPreferences(this);
		appSettings = new AppSettings(this);
		appSettings.load(prefs);
		alarmManagement = new AlarmManagement();
		alarmManagement.resetDefaultAlarm(this);
		alarmManagement.loadAlarms(prefs, this);
		AppHelper.setupAlarms(this, alarmManagement, alarmState, appSettings);
	}

	void showTime() {
		((TextView) findViewById(R.id.clockText)).setText(new SimpleDateFormat(appSettings.getTimeFormat(), Locale.getDefault()).format(new Date()));
		((TextView) findViewById(R.id.nextAlarmText)).setText(AppHelper.isAlarmActive(alarmState)
				? getString(R.string.next_alarm, AppHelper.formatAlarmTime(this, alarmState.alarmTime, appSettings))
				: getString(R.string.no_alarm_set));
	}
}
