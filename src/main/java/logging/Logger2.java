/*
 * Thin wrapper over android.util.Log with one shared instance: info level for logs and events,
 * error level with a stack trace for exceptions.
 */
package logging;

import android.util.Log;

/**
 * The app's one logger: every class logs through {@code Logger2.ErrorLog}, which writes to android.util.Log.
 */
public class Logger2 {
	public static final Logger2 ErrorLog = new Logger2();

	public void log(String tag, String msg) {
		// String.valueOf turns a null message into "null".
		Log.i(tag, String.valueOf(msg));
	}

	public void logException(Throwable e) {
		Log.e("Exception", String.valueOf(e), e);
	}

	public void logEvent(String tag, String msg) {
		Log.i(tag, "event: " + msg);
	}
}
