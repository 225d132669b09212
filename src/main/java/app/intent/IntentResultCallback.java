/*
 * The result half of IntentLauncher: resultCode and data as the started activity set them.
 */
package app.intent;

import android.content.Intent;

/** Receives the result of an activity started through an IntentLauncher. */
public interface IntentResultCallback {
	void onResult(int resultCode, Intent data);
}
