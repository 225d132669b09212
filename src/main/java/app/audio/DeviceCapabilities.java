/*
 * Wraps the system vibrator so callers need no null or capability checks: every action asks
 * hasVibrator first and does nothing on a device without one. getInstance is not a singleton; each
 * call looks the service up again.
 */
package app.audio;

import android.content.Context;
import android.os.Vibrator;

/** The device's vibrator. */
public class DeviceCapabilities {
	final Vibrator vibrator;

	DeviceCapabilities(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static DeviceCapabilities getInstance(Context context) {
		return new DeviceCapabilities(context);
	}

	public boolean hasVibrator() {
		return vibrator != null && vibrator.hasVibrator();
	}

	/** Vibrates the pattern (pauses and vibrations in ms); repeat is the index to repeat from, -1 for once. */
	public void vibratePattern(long[] pattern, int repeat) {
		// For example, the pattern {0, 400, 200, 400} with repeat -1 starts at once, buzzes 400
		// ms, pauses 200 ms and buzzes again; repeat 0 would loop it until cancel.
		if (hasVibrator()) vibrator.vibrate(pattern, repeat);
	}

	public void vibrateFor(int milliseconds) {
		if (hasVibrator()) vibrator.vibrate(milliseconds);
	}

	public void cancel() {
		if (hasVibrator()) vibrator.cancel();
	}
}
