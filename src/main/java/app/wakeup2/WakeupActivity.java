package app.wakeup2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.audio.BrightnessController;
import app.audio.DeviceCapabilities;
import app.audio.SoundManager;
import app.main.AppHelper;
import app.settings.AppSettings;
import app.settings.AppState;
import app.settings.BaseBillingFragment;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;

/**
 * The clock screen: shows the time and the next alarm. Started by the alarm (extra "alarmState")
 * it wakes up gently: the light, sound and vibration each start at their offset from the wake-up
 * time and ramp up, until Snooze pauses them or Off ends the alarm.
 */
public class WakeupActivity extends Activity {
	AppSettings appSettings;
	AlarmManagement alarmManagement;
	AlarmState alarmState = new AlarmState();

	// wake-up mode
	boolean wakeup;
	AlarmSettings alarm;
	SoundManager soundManager;
	BrightnessController brightnessController;
	DeviceCapabilities vibrator;
	// channels ramp from their offsets relative to this time (the wake-up time, or the end of a snooze)
	long rampBase;
	int rampMinutes;
	long snoozeEnd;
	long lastVibration;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable tick = new Runnable() {
		@Override
		public void run() {
			update(System.currentTimeMillis());
			if (wakeup) handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wakeup);
		AppHelper.storeInitialVersion(this);
		loadSettings();
		findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
		AlarmState started = (AlarmState) getIntent().getSerializableExtra("alarmState");
		if (started != null) startWakeup(started, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!wakeup) loadSettings();
		showTime();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (brightnessController != null) brightnessController.saveState(outState);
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
		SimpleDateFormat format = new SimpleDateFormat(appSettings.getTimeFormat(), Locale.getDefault());
		((TextView) findViewById(R.id.clockText)).setText(format.format(new Date()));
		String info;
		if (wakeup) info = snoozeEnd > System.currentTimeMillis()
				? getString(R.string.snoozed_until, format.format(new Date(snoozeEnd)))
				: alarm.alarmText;
		else info = AppHelper.isAlarmActive(alarmState)
				? getString(R.string.next_alarm, AppHelper.formatAlarmTime(this, alarmState.alarmTime, appSettings))
				: getString(R.string.no_alarm_set);
		((TextView) findViewById(R.id.nextAlarmText)).setText(info);
	}

	/** Opens the settings hub with the alarm list; the clock reloads what it saved on return. */
	void openSettings() {
		AppState state = new AppState();
		state.appSettings = appSettings;
		state.alarmManagement = alarmManagement;
		state.fullscreenSettings = alarmState;
		BaseBillingFragment.startActivityWithHelper(this, state, 0, AppSettingsActivity.class);
	}

	// -------- wake-up mode --------

	void startWakeup(AlarmState started, Bundle savedInstanceState) {
		alarmState = started;
		alarm = started.alarm;
		wakeup = true;
		rampBase = started.alarmTime;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		soundManager = new SoundManager(this);
		vibrator = DeviceCapabilities.getInstance(this);
		brightnessController = new BrightnessController(getContentResolver(), this, savedInstanceState);
		if (alarm.lightActive && appSettings.lightUseBrightness) brightnessController.storeAndControlBrightness();
		Button snooze = findViewById(R.id.snoozeButton);
		snooze.setText(alarm.snoozeText);
		snooze.setVisibility(alarm.snoozePossible ? View.VISIBLE : View.GONE);
		snooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snooze(System.currentTimeMillis());
			}
		});
		Button off = findViewById(R.id.offButton);
		off.setVisibility(View.VISIBLE);
		findViewById(R.id.settingsButton).setVisibility(View.GONE);
		off.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmOff();
			}
		});
		handler.post(tick);
	}

	/** How far a channel that starts at offsetMinutes and ramps over rampMinutes has come: 0 .. 1, or -1 before it starts. */
	float progress(long now, int offsetMinutes, int rampMinutes) {
		long start = rampBase + TimeUnit.MINUTES.toMillis(offsetMinutes);
		if (now < start) return -1;
		if (rampMinutes <= 0) return 1;
		return Math.min(1f, (now - start) / (float) TimeUnit.MINUTES.toMillis(rampMinutes));
	}

	int ramp(int defaultMinutes) {
		return alarmState.snoozeCount == 0 ? defaultMinutes : rampMinutes;
	}

	void update(long now) {
		if (!wakeup) return;
		if (now >= alarmState.alarmTime + TimeUnit.MINUTES.toMillis(alarm.maxWakeUpMinutes)) {
			alarmOff();
			return;
		}
		showTime();
		View light = findViewById(R.id.lightView);
		if (now < snoozeEnd) {
			light.setAlpha(alarm.snoozeAlpha);
			setBrightness(alarm.snoozeBrightness);
			return;
		}
		// after a snooze every channel starts again at once
		int lightOffset = alarmState.snoozeCount == 0 ? alarm.lightStartMinutes : 0;
		int soundOffset = alarmState.snoozeCount == 0 ? alarm.soundStartMinutes : 0;
		int vibrationOffset = alarmState.snoozeCount == 0 ? alarm.vibrationStartMinutes : 0;
		float f = progress(now, lightOffset, ramp(alarm.lightRampDurationMinutes));
		if (alarm.lightActive && f >= 0) {
			light.setAlpha(alarm.lightStartAlpha + f * (alarm.lightFinalAlpha - alarm.lightStartAlpha));
			setBrightness((int) (alarm.lightStartBrightness + f * (alarm.lightFinalBrightness - alarm.lightStartBrightness)));
		}
		f = progress(now, soundOffset, ramp(alarm.soundRampDurationMinutes));
		if (alarm.soundActive && f >= 0) {
			float startVolume = alarmState.snoozeCount == 0 ? 0 : alarm.soundSnoozeVolume;
			float volume = startVolume + f * (alarm.soundFinalVolume - startVolume);
			if (!soundManager.playing)
				soundManager.playSound(this, volume, true, false, false, alarm.soundEntries[0].createSound(this), alarm.getSoundStepCount(), false);
			else soundManager.setVolume(volume);
		}
		f = progress(now, vibrationOffset, ramp(alarm.vibrationRampDurationMinutes));
		if (alarm.vibrationActive && f >= 0) {
			long interval = TimeUnit.SECONDS.toMillis((long) (alarm.vibrationStartIntervalSeconds + f * (alarm.vibrationFinalIntervalSeconds - alarm.vibrationStartIntervalSeconds)));
			if (now - lastVibration >= interval) {
				lastVibration = now;
				vibrator.vibrateFor((int) (alarm.vibrationStartLengthMilliseconds + f * (alarm.vibrationFinalLengthMilliseconds - alarm.vibrationStartLengthMilliseconds)));
			}
		}
	}

	void setBrightness(int brightness) {
		if (!appSettings.lightUseBrightness) return;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = brightness / 255f;
		getWindow().setAttributes(params);
		if (brightnessController.isBrightnessControlled()) brightnessController.setSystemBrightness(brightness);
	}

	/** Pauses sound and vibration for the snooze length of this attempt; the ramps then start again, shortened by the rules of AlarmSettings. */
	void snooze(long now) {
		if (!alarm.snoozePossible || alarmState.snoozeCount >= alarm.snoozePossibleTimes
				|| now > alarmState.alarmTime + TimeUnit.MINUTES.toMillis(alarm.snoozePossibleMinutes)) return;
		alarmState.snoozeCount++;
		soundManager.stop();
		snoozeEnd = now + TimeUnit.MINUTES.toMillis(alarm.snoozeMinutesClamped(alarmState.snoozeCount));
		rampBase = snoozeEnd;
		rampMinutes = alarm.rampDurationForAttempt(alarmState.snoozeCount);
		update(now);
	}

	/** Ends the alarm: stops sound and light, schedules the next alarm and shows the clock. */
	void alarmOff() {
		wakeup = false;
		handler.removeCallbacks(tick);
		soundManager.stop();
		brightnessController.uncontrolBrightness();
		findViewById(R.id.lightView).setAlpha(0);
		findViewById(R.id.snoozeButton).setVisibility(View.GONE);
		findViewById(R.id.offButton).setVisibility(View.GONE);
		findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
		AppHelper.rescheduleAlarms(this, true, true, alarmManagement, appSettings, alarmState, false);
		AppHelper.startWakeupShow(this, appSettings, alarm);
		showTime();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(tick);
		if (soundManager != null) soundManager.stop();
		super.onDestroy();
	}
}
