/*
 * Runs the clock screen, and a wake-up run when it is started with an alarm state or by the
 * sunrise shortcut action. A one-second tick on the main looper drives both. At rest the tick only
 * redraws the clock. In a run, update() computes each channel's progress from rampBase and sets
 * the light view, brightness, torch, volume and vibration. Snooze moves rampBase to the snooze end
 * and restarts every channel at offset zero with the ramp for that attempt. alarmOff clears the
 * wakeup flag, releases the receivers and hardware, and reschedules the alarms.
 */
package app.wakeup2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.DisplaySettings;
import com.gallatra.gentlewakeup.SettingsStuff.GeneralSettingsActivity;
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
import logging.Logger2;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;

/**
 * The clock screen: shows the time and the next alarm. Started by the alarm (extra "alarmState")
 * it wakes up gently: the light, sound and vibration each start at their offset from the wake-up
 * time and ramp up, until Snooze pauses them or Off ends the alarm.
 */
public class WakeupActivity extends Activity implements SensorEventListener {
	/**
	 * Replaced by loadSettings and by the General settings result, and read on every tick.
	 */
	AppSettings appSettings;
	AlarmManagement alarmManagement;
	/**
	 * Passed to AppHelper.setupAlarms at rest and shown as the next alarm; startWakeup replaces it
	 * with the started state.
	 */
	AlarmState alarmState = new AlarmState();

	// wake-up mode
	boolean wakeup;
	/**
	 * Set only by startWakeup and null before any run, which is why onResume and onDestroy check
	 * it. It keeps the last run's alarm after alarmOff.
	 */
	AlarmSettings alarm;
	SoundManager soundManager;
	BrightnessController brightnessController;
	DeviceCapabilities vibrator;
	// channels ramp from their offsets relative to this time (the wake-up time, or the end of a snooze)
	long rampBase;
	/**
	 * The ramp length for every channel after a snooze, taken from rampDurationForAttempt; ramp()
	 * ignores it before the first snooze.
	 */
	int rampMinutes;
	/**
	 * Stays 0 until the first snooze. While now is before it, update holds the snooze levels and
	 * showTime shows the snoozed-until text.
	 */
	long snoozeEnd;
	/**
	 * Time of the last vibration pulse; the next pulse waits until the ramped interval has passed
	 * since this.
	 */
	long lastVibration;
	// the last touch or key, for the auto snooze
	long lastTouch;
	// the sound entry that plays: 0, or 1 once the ramp is over when soundChangeFinal
	int soundEntry;
	// below batteryLowPercentage the run is the low-energy alarm: no flashlight, no device brightness
	boolean lowEnergy;
	/**
	 * The tick and the button auto-hide share this main-looper handler, so both run on the UI
	 * thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// the clock goes on every second, also at rest, where it may show seconds
			if (wakeup) update(System.currentTimeMillis());
			else showTime(System.currentTimeMillis());
			// The runnable reposts itself, so the single post in onCreate keeps it going until
			// onDestroy removes it.
			handler.postDelayed(this, 1000);
		}
	};
	final Runnable hideButtons = new Runnable() {
		@Override
		public void run() {
			// INVISIBLE keeps the bar's space in the layout, unlike the GONE that startWakeup
			// uses.
			findViewById(R.id.buttonBar).setVisibility(View.INVISIBLE);
		}
	};
	// the screen-off button, as alarmOffBy or snoozeBy name it
	final BroadcastReceiver screenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			trigger("screen_off_button");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wakeup);
		AppHelper.storeInitialVersion(this);
		// Must run before anything reads appSettings or alarmManagement, including sunriseNow and
		// startWakeup below.
		loadSettings();
		findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
		findViewById(R.id.generalSettingsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGeneralSettings();
			}
		});
		// An alarm start passes its state as a serialized extra; a plain launch carries none and
		// stays in clock mode.
		AlarmState started = (AlarmState) getIntent().getSerializableExtra("alarmState");
		// The sunrise shortcut carries no state, so editIndex picks the alarm. An index past the
		// end of the list yields null, and the clock then shows normally.
		if (started == null && "startSunrise".equals(getIntent().getAction())) started = sunriseNow(getIntent().getIntExtra("editIndex", 0));
		// savedInstanceState lets the BrightnessController restore, after a recreation, what
		// onSaveInstanceState stored.
		if (started != null) startWakeup(started, savedInstanceState);
		handler.post(tick);
	}

	/** The sunrise shortcut's run: the alarm its screen edits, its earliest channel starting now. */
	AlarmState sunriseNow(int index) {
		// Returns null for an index beyond the saved alarms instead of failing the list lookup.
		if (index >= alarmManagement.alarmSettings.size()) return null;
		AlarmState state = new AlarmState();
		state.alarmIndex = index;
		state.alarm = alarmManagement.alarmSettings.get(index);
		state.alarmActive = true;
		// Moves the wake-up time back by the smallest start offset so that the earliest channel
		// begins now. With getMinStartOffset() = -30 the alarm time becomes now + 30 min, and the
		// earliest channel starts at now.
		state.alarmTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(state.alarm.getMinStartOffset());
		return state;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Outside a run, this picks up what the settings screens saved. Unless the last alarm
		// keeps its light on, it dims the screen to offAlpha.
		if (!wakeup) {
			loadSettings();
			// offAlpha is a fraction scaled to 0..255, so 0.2 gives 51.
			if (alarm == null || !alarm.lightOnAfterWakeup) setBrightness(Math.round(appSettings.offAlpha * 255));
		}
		showTime(System.currentTimeMillis());
		showButtons();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The controller is only created by startWakeup, so a plain clock saves nothing here.
		if (brightnessController != null) brightnessController.saveState(outState);
	}

	/**
	 * Builds new settings and alarm objects from the app preferences on every call.
	 * resetDefaultAlarm runs before loadAlarms, and setupAlarms then gets the loaded alarms and
	 * this activity's alarmState.
	 */
	void loadSettings() {
		SharedPreferences prefs = AppHelper.getAppPreferences(this);
		appSettings = new AppSettings(this);
		appSettings.load(prefs);
		alarmManagement = new AlarmManagement();
		alarmManagement.resetDefaultAlarm(this);
		alarmManagement.loadAlarms(prefs, this);
		AppHelper.setupAlarms(this, alarmManagement, alarmState, appSettings);
	}

	/** Shows the items of the General settings' clock info, in the info area at infoAlpha. */
	void showTime(long now) {
		DisplaySettings show = appSettings.generalSettings;
		Date date = new Date(now);
		// This plain pattern formats the snooze end; the clock line uses the same pattern with
		// seconds inserted.
		SimpleDateFormat format = new SimpleDateFormat(appSettings.getTimeFormat(), Locale.getDefault());
		// With the pattern HH:mm and showSeconds set, the clock uses HH:mm:ss.
		String time = appSettings.getTimeFormat().replace("mm", show.showSeconds ? "mm:ss" : "mm");
		((TextView) findViewById(R.id.clockText)).setText(show.showTime ? new SimpleDateFormat(time, Locale.getDefault()).format(date) : "");
		// With both flags the pattern is "EEEE d MMMM yyyy". With only the day of week, trim()
		// drops the trailing space, and with neither the text is empty.
		String day = (show.showDayOfWeek ? "EEEE " : "") + (show.showDate ? "d MMMM yyyy" : "");
		((TextView) findViewById(R.id.dateText)).setText(new SimpleDateFormat(day, Locale.getDefault()).format(date).trim());
		String info = "";
		if (wakeup) {
			// The snooze text comes first. Otherwise, from the wake-up time on, overTimeText
			// replaces alarmText when it is not empty.
			if (snoozeEnd > now) info = getString(R.string.snoozed_until, format.format(new Date(snoozeEnd)));
			else if (alarm.showInfo) info = now >= alarmState.alarmTime && !alarm.overTimeText.isEmpty() ? alarm.overTimeText : alarm.alarmText;
		} else if (!AppHelper.isAlarmActive(alarmState)) info = getString(R.string.no_alarm_set);
		else {
			// Parts are appended with separators and the result is trimmed, so the leading space
			// disappears when showNextAlarm is off.
			if (show.showNextAlarm) info = getString(R.string.next_alarm, AppHelper.formatAlarmTime(this, alarmState.alarmTime, appSettings));
			if (show.showNextAlarmStartMinutes) info += " " + AppHelper.formatStartMinutes(this, alarmState.startMinutes);
			// Minutes are truncated, so an alarm 90.5 minutes away shows as 90.
			if (show.showTimeLeft) info += " · " + AppHelper.formatMinutes((int) TimeUnit.MILLISECONDS.toMinutes(alarmState.alarmTime - now));
		}
		((TextView) findViewById(R.id.nextAlarmText)).setText(info.trim());
		findViewById(R.id.infoArea).setAlpha(appSettings.infoAlpha);
		// Checked on every tick, so the battery note appears and disappears as the level crosses
		// the threshold.
		findViewById(R.id.batteryText).setVisibility(batteryLow() ? View.VISIBLE : View.GONE);
	}

	/** The battery below batteryLowPercentage, as the setting's summary says. */
	boolean batteryLow() {
		// Registering a null receiver for the sticky battery broadcast returns the last battery
		// intent without subscribing.
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// The level is scaled to a percent in integer math: level 45 of scale 200 gives 22, which
		// counts as low when batteryLowPercentage is 25. With no intent the battery counts as not
		// low.
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) < appSettings.batteryLowPercentage;
	}

	/** Opens the settings hub with the alarm list; the clock reloads what it saved on return. */
	void openSettings() {
		// Request code 0 is ignored by onActivityResult; the clock picks up what was saved in
		// onResume.
		BaseBillingFragment.startActivityWithHelper(this, createState(), 0, AppSettingsActivity.class);
	}

	/** Opens the General settings as the hub opens its feature screens; their result is saved and shown on return. */
	void openGeneralSettings() {
		// Request code 1 is the only one onActivityResult applies.
		BaseBillingFragment.startActivityWithHelper(this, createState(), 1, GeneralSettingsActivity.class);
	}

	/**
	 * Bundles the current settings, alarms and alarm state for the settings screens; the alarm
	 * state travels as fullscreenSettings.
	 */
	AppState createState() {
		AppState state = new AppState();
		state.appSettings = appSettings;
		state.alarmManagement = alarmManagement;
		state.fullscreenSettings = alarmState;
		return state;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel, or any other request, leaves appSettings untouched.
		if (requestCode != 1 || resultCode != RESULT_OK) return;
		appSettings = (AppSettings) data.getSerializableExtra("appSettings");
		// The returned settings replace the current object and are persisted before the clock
		// redraws with them.
		AppHelper.saveAppSettings(this, appSettings);
		showTime(System.currentTimeMillis());
	}

	/** Shows the clock's buttons; with autoHideButtons they hide again after a short time without touch. */
	void showButtons() {
		// Cancelling first makes every touch restart the hide timer instead of stacking posts.
		handler.removeCallbacks(hideButtons);
		// In a run the bar stays hidden; only the pending hide is cancelled.
		if (wakeup) return;
		findViewById(R.id.buttonBar).setVisibility(View.VISIBLE);
		if (appSettings.autoHideButtons) handler.postDelayed(hideButtons, 5000);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// This time feeds the auto-snooze wait in update().
		lastTouch = System.currentTimeMillis();
		showButtons();
	}

	// -------- wake-up mode --------

	void startWakeup(AlarmState started, Bundle savedInstanceState) {
		alarmState = started;
		alarm = started.alarm;
		wakeup = true;
		// The first ramps are measured from the alarm time.
		rampBase = started.alarmTime;
		// The battery is checked once; lowEnergy stays fixed for the whole run.
		lowEnergy = batteryLow();
		// Lets the run show over the lock screen, wake the display and keep it on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		soundManager = new SoundManager(this);
		vibrator = DeviceCapabilities.getInstance(this);
		brightnessController = new BrightnessController(getContentResolver(), this, savedInstanceState);
		// Takes over the system brightness only when the light is active, brightness may be used
		// and the battery is not low.
		if (alarm.lightActive && appSettings.lightUseBrightness && !lowEnergy) brightnessController.storeAndControlBrightness();
		Button snooze = findViewById(R.id.snoozeButton);
		snooze.setText(alarm.snoozeText);
		snooze.setVisibility(alarm.snoozePossible ? View.VISIBLE : View.GONE);
		snooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snooze(System.currentTimeMillis());
			}
		});
		findViewById(R.id.wakeupFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on the frame count as screen_touch and do nothing when neither list names
				// it.
				trigger("screen_touch");
			}
		});
		// Off by the slider on the screen: dimmed to sliderMinAlpha until touched, Off once slid to the end
		final SeekBar off = findViewById(R.id.offSlider);
		off.setAlpha(appSettings.sliderMinAlpha);
		// The off area only shows when alarmOffBy includes the slider.
		findViewById(R.id.offArea).setVisibility(appSettings.alarmOffBy.contains("slider_on_screen") ? View.VISIBLE : View.GONE);
		off.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				off.setAlpha(1);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only a release at the very end turns the alarm off. Every release then snaps
				// back to 0 and dims again.
				if (off.getProgress() >= off.getMax()) alarmOff();
				off.setProgress(0);
				off.setAlpha(appSettings.sliderMinAlpha);
			}
		});
		// GONE, together with showButtons returning early while wakeup is set, keeps the bar out
		// of the run.
		findViewById(R.id.buttonBar).setVisibility(View.GONE);
		// alarmOff undoes both this registration and the sensor listener below.
		registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	/** A touch, key or shake in the wake-up run: Off where alarmOffBy names it, else Snooze where snoozeBy names it. */
	boolean trigger(String by) {
		// Outside a run, every input passes through unhandled.
		if (!wakeup) return false;
		// Off is checked first, so an input named by both lists ends the alarm instead of
		// snoozing.
		if (appSettings.alarmOffBy.contains(by)) alarmOff();
		else if (appSettings.snoozeBy.contains(by)) snooze(System.currentTimeMillis());
		else return false;
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed only when trigger handled them; otherwise they change the
		// volume as usual.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && trigger("volume_button")) return true;
		return super.onKeyDown(keyCode, event);
	}

	/** Shaking: the acceleration well above gravity. */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] v = event.values;
		// Compares the magnitude of the acceleration vector. A device lying still reads about 9.8
		// m/s², and anything above about 19.6 counts as a shake.
		if (Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) > 2 * SensorManager.GRAVITY_EARTH) trigger("shake_device");
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** How far a channel that starts at offsetMinutes and ramps over rampMinutes has come: 0 .. 1, or -1 before it starts. */
	float progress(long now, int offsetMinutes, int rampMinutes) {
		// Offsets count from rampBase, so after a snooze they count from the snooze end.
		long start = rampBase + TimeUnit.MINUTES.toMillis(offsetMinutes);
		if (now < start) return -1;
		if (rampMinutes <= 0) return 1;
		// Example: offset -10, ramp 20, rampBase 7:00. At 6:50 the progress is 0, at 7:00 it is
		// 0.5, and from 7:10 it stays 1. A zero ramp jumps straight to 1.
		return Math.min(1f, (now - start) / (float) TimeUnit.MINUTES.toMillis(rampMinutes));
	}

	/** After a snooze the snooze mode rules light and sound: "soft" stays at the snooze levels, "full" is full at once. */
	float afterSnooze(float fraction) {
		// Before any snooze, or before the channel starts, the fraction passes through unchanged.
		if (alarmState.snoozeCount == 0 || fraction < 0) return fraction;
		// Any other mode keeps the normal ramp from the snooze levels.
		return "soft".equals(alarm.snoozeModes) ? 0 : "full".equals(alarm.snoozeModes) ? 1 : fraction;
	}

	int ramp(int defaultMinutes) {
		// Before the first snooze each channel uses its own ramp length; afterwards all of them
		// share the attempt's rampMinutes.
		return alarmState.snoozeCount == 0 ? defaultMinutes : rampMinutes;
	}

	void update(long now) {
		if (!wakeup) return;
		// maxWakeUpMinutes after the alarm time, the alarm turns off even if it was never touched.
		if (now >= alarmState.alarmTime + TimeUnit.MINUTES.toMillis(alarm.maxWakeUpMinutes)) {
			alarmOff();
			return;
		}
		// Waits from the later of the last touch and the ramp base. After a snooze, rampBase is
		// the snooze end, which lies in the future, so the update that snooze() runs cannot snooze
		// again at once.
		if (alarm.snoozeAutoEnabled && now >= Math.max(lastTouch, rampBase) + TimeUnit.MINUTES.toMillis(alarm.snoozeAutoTime)) snooze(now);
		showTime(now);
		View light = findViewById(R.id.lightView);
		// Only the light is held at the snooze levels; snooze() stopped the sound and vibration.
		if (now < snoozeEnd) {
			light.setAlpha(alarm.snoozeAlpha);
			setBrightness(alarm.snoozeBrightness);
			return;
		}
		// after a snooze every channel starts again at once, from the snooze levels
		boolean snoozed = alarmState.snoozeCount > 0;
		int lightOffset = snoozed ? 0 : alarm.lightStartMinutes;
		int soundOffset = snoozed ? 0 : alarm.soundStartMinutes;
		int vibrationOffset = snoozed ? 0 : alarm.vibrationStartMinutes;
		float fraction = afterSnooze(progress(now, lightOffset, ramp(alarm.lightRampDurationMinutes)));
		if (alarm.lightActive && fraction >= 0) {
			float startAlpha = snoozed ? alarm.snoozeAlpha : alarm.lightStartAlpha;
			int startBrightness = snoozed ? alarm.snoozeBrightness : alarm.lightStartBrightness;
			// once full, a pulsed light dims to lightFinalPulseAlpha every other interval
			boolean pulse = alarm.lightFinalPulse && fraction >= 1 && (now / alarm.lightFinalPulseInterval) % 2 == 1;
			// The alpha blends linearly: from 0.2 to 1 at fraction 0.5 it gives 0.6.
			light.setAlpha(pulse ? alarm.lightFinalPulseAlpha : startAlpha + fraction * (alarm.lightFinalAlpha - startAlpha));
			// Brightness blends the same way and is truncated: from 10 to 255 at 0.5 it gives 132.
			setBrightness((int) (startBrightness + fraction * (alarm.lightFinalBrightness - startBrightness)));
			// The torch follows the pulse, off in the dim phase and on otherwise.
			if (alarm.lightUseFlashlight && !lowEnergy) setTorch(!pulse);
		}
		fraction = afterSnooze(progress(now, soundOffset, ramp(alarm.soundRampDurationMinutes)));
		if (alarm.soundActive && fraction >= 0) {
			// A first run ramps up from silence; after a snooze it ramps up from
			// soundSnoozeVolume.
			float startVolume = snoozed ? alarm.soundSnoozeVolume : 0;
			float volume = startVolume + fraction * (alarm.soundFinalVolume - startVolume);
			// after the ramp a final sound takes over from the first
			int entry = alarm.soundChangeFinal && fraction >= 1 ? 1 : 0;
			// Playback only starts when nothing is playing or the entry changes; otherwise just
			// the volume is set, so the sound does not restart every second.
			if (!soundManager.playing || entry != soundEntry) {
				soundEntry = entry;
				soundManager.playSound(this, volume, true, appSettings.nightModeSoundUseSystemVolume, appSettings.nightModeSoundUseSystemVolume,
						alarm.soundEntries[entry].createSound(this), alarm.getSoundStepCount(), false);
			} else soundManager.setVolume(volume);
		}
		// Vibration is not passed through afterSnooze, so the snooze mode does not affect it.
		fraction = progress(now, vibrationOffset, ramp(alarm.vibrationRampDurationMinutes));
		if (alarm.vibrationActive && fraction >= 0) {
			// The interval is cut to whole seconds: from 30 s to 5 s at 0.5 it gives 17 s.
			long interval = TimeUnit.SECONDS.toMillis((long) (alarm.vibrationStartIntervalSeconds + fraction * (alarm.vibrationFinalIntervalSeconds - alarm.vibrationStartIntervalSeconds)));
			// lastVibration starts at 0, so the first pulse fires at once.
			if (now - lastVibration >= interval) {
				lastVibration = now;
				vibrator.vibrateFor((int) (alarm.vibrationStartLengthMilliseconds + fraction * (alarm.vibrationFinalLengthMilliseconds - alarm.vibrationStartLengthMilliseconds)));
			}
		}
	}

	/** The screen's brightness (0 .. 255), and the buttons' backlight in a wake-up run whose alarm lights the keyboard. */
	void setBrightness(int brightness) {
		// A low-energy run leaves every brightness as it is.
		if (wakeup && lowEnergy) return;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The key backlight follows only in a run whose alarm asks for it; otherwise the override
		// is cleared.
		params.buttonBrightness = wakeup && alarm.keyboardLight ? brightness / 255f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		// Window brightness is a 0..1 fraction, so 128 becomes about 0.5.
		if (appSettings.lightUseBrightness) params.screenBrightness = brightness / 255f;
		getWindow().setAttributes(params);
		// The system setting also changes, but only while the controller holds it after
		// storeAndControlBrightness.
		if (appSettings.lightUseBrightness && brightnessController != null && brightnessController.isBrightnessControlled()) brightnessController.setSystemBrightness(brightness);
	}

	/** The camera flash as a light: the camera the General settings chose, else the alarm's own. */
	void setTorch(boolean on) {
		// An empty General setting means there is no device-wide choice, so the alarm's own camera
		// is used.
		String camera = appSettings.flashLightCameraId.isEmpty() ? alarm.flashLightCameraId : appSettings.flashLightCameraId;
		try {
			((CameraManager) getSystemService(CAMERA_SERVICE)).setTorchMode(camera, on);
		} catch (Exception e) {
			// Any failure is logged and the run goes on.
			Logger2.ErrorLog.logException(e);
		}
	}

	/** Pauses sound and vibration for the snooze length of this attempt; the ramps then start again, shortened by the rules of AlarmSettings. */
	void snooze(long now) {
		// Refused when the alarm disallows snoozing, after snoozePossibleTimes snoozes, or more
		// than snoozePossibleMinutes past the alarm time.
		if (!alarm.snoozePossible || alarmState.snoozeCount >= alarm.snoozePossibleTimes
				|| now > alarmState.alarmTime + TimeUnit.MINUTES.toMillis(alarm.snoozePossibleMinutes)) return;
		// The count rises before the lookups below, so the first snooze asks for attempt 1.
		alarmState.snoozeCount++;
		soundManager.stop();
		vibrator.cancel();
		// If snoozeMinutesClamped(1) returns 9, a snooze at 7:00 ends at 7:09, which also becomes
		// the new ramp base.
		snoozeEnd = now + TimeUnit.MINUTES.toMillis(alarm.snoozeMinutesClamped(alarmState.snoozeCount));
		rampBase = snoozeEnd;
		rampMinutes = alarm.rampDurationForAttempt(alarmState.snoozeCount);
		// Updates at once, so the light drops to the snooze levels without waiting for the next
		// tick.
		update(now);
	}

	/** Ends the alarm: stops sound, vibration and (unless lightOnAfterWakeup) the light, schedules the next alarm, shows the clock and starts the chosen app. */
	void alarmOff() {
		// Cleared first, so the tick, trigger and update stop treating this as a run.
		wakeup = false;
		unregisterReceiver(screenOff);
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		soundManager.stop();
		vibrator.cancel();
		// With lightOnAfterWakeup, the light, brightness control and torch stay as they are;
		// onDestroy still turns the torch off.
		if (!alarm.lightOnAfterWakeup) {
			// Undoes storeAndControlBrightness from startWakeup before the screen dims to
			// offAlpha.
			brightnessController.uncontrolBrightness();
			findViewById(R.id.lightView).setAlpha(0);
			// wakeup is now false, so setBrightness no longer skips for lowEnergy, and it clears
			// the key backlight override.
			setBrightness(Math.round(appSettings.offAlpha * 255));
			if (alarm.lightUseFlashlight) setTorch(false);
		}
		findViewById(R.id.snoozeButton).setVisibility(View.GONE);
		findViewById(R.id.offArea).setVisibility(View.GONE);
		AppHelper.rescheduleAlarms(this, true, true, alarmManagement, appSettings, alarmState, false);
		AppHelper.startWakeupShow(this, appSettings, alarm);
		if (alarm.startAppEnabled && alarm.startApp != null) {
			// startApp holds a package name; a package without a launch intent is skipped.
			Intent app = getPackageManager().getLaunchIntentForPackage(alarm.startApp);
			if (app != null) startActivity(app);
		}
		showTime(System.currentTimeMillis());
		showButtons();
	}

	@Override
	protected void onDestroy() {
		// Stops the self-reposting tick.
		handler.removeCallbacks(tick);
		// soundManager only exists once a run has started.
		if (soundManager != null) soundManager.stop();
		// a light kept on after the wake-up goes off with the screen
		if (alarm != null && alarm.lightUseFlashlight) setTorch(false);
		super.onDestroy();
	}
}
