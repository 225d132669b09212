package playlist;

import android.content.Context;
import android.net.Uri;

import app.intent.IntentLauncher;
import app.main.AppHelper;
import app.settings.SettingsActivity;

/**
 * A built-in sound identified only by its name. It has no URI, so getUri returns null, and its
 * resource id comes from AppHelper.
 */
public class InternalSound implements SoundProvider
{
	public String soundName;
	public String displayName = "";

	public InternalSound(String soundName, String displayName)
	{
		this.soundName = soundName;
		this.displayName = displayName;
	}

	/**
	 * There is nothing to choose, so this completes at once.
	 */
	@Override
	public void onMenuAction(SettingsActivity settingsActivity, Context context, IntentLauncher intentLauncher, CompletionCallback callback)
	{
		callback.onComplete();
	}

	@Override
	public String getCategory()
	{
		return soundName;
	}

	@Override
	public Uri getUri()
	{
		return null;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public int getResourceId(Context context)
	{
		return AppHelper.getRawResourceId(context, soundName);
	}




	@Override
	public String toString()
	{
		return ", soundName='" + soundName + '\'';
	}
}
