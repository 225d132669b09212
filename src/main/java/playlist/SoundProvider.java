package playlist;

import android.content.Context;
import android.net.Uri;

import app.intent.IntentLauncher;
import app.settings.SettingsActivity;

/**
 * Either a single sound or a playlist. getUri may return null, and getResourceId may return 0.
 */
public interface SoundProvider
{
	void onMenuAction(SettingsActivity settings, Context context, IntentLauncher intentLauncher, CompletionCallback callback);

	String getCategory();

	Uri getUri();

	String getDisplayName();

	int getResourceId(Context context);
}
