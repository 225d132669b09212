/*
 * Starts an activity for a result without the caller holding an Activity.
 */
package app.intent;

import android.content.Intent;

/** Starts an activity and hands its result to the callback. */
public interface IntentLauncher {
	void startForResult(Intent intent, IntentResultCallback callback);
}
