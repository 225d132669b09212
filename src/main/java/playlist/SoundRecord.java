/*
 * A serializable snapshot of a SoundProvider as type, name, display name and category, used to
 * pass providers in intent extras and to store them in shared preferences. assignFrom fills it
 * from a live provider, save and load move it to and from keys made of a fixed prefix plus
 * indexString, and createSound turns it back into a provider.
 */
package playlist;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class SoundRecord implements Serializable
{
	public enum ProviderType
	{
		/**
		 * Stored by ordinal, so reordering or inserting constants changes what saved values mean.
		 */
		INTERN, EXTERN, PLAYLIST
	}

	public ProviderType providerType;
	public String soundName;
	public String displayName;
	public String category;



	public SoundRecord(){}

	public SoundRecord(ProviderType providerType, String soundName, String displayName, String category)
	{
		this.providerType = providerType;
		this.soundName = soundName;
		this.displayName = displayName;
		this.category = category;
	}

	public void load(SharedPreferences preferences, String indexString)
	{
		// A missing type key gives INTERN; missing string keys keep the current field values.
		providerType = ProviderType.values()[preferences.getInt("soundProviderType" + indexString, ProviderType.INTERN.ordinal())];
		soundName = preferences.getString("soundName" + indexString, soundName);
		displayName = preferences.getString("soundDisplayName" + indexString, displayName);
		category = preferences.getString("soundCategory" + indexString, category);
	}


	public SoundProvider createSound(Context context)
	{
		SoundProvider soundProvider = null;

		// providerType must be set first; a switch on null throws NullPointerException.
		switch (providerType)
		{
			case INTERN:
				soundProvider = new InternalSound(soundName, displayName);
				break;
			case EXTERN:
				// soundName holds the URI here; the saved category is not used.
				soundProvider = new ExternalSound(soundName, displayName, "select");
				break;
			case PLAYLIST:
				soundProvider = new Playlist(soundName, displayName, context);
				break;
		}

		return soundProvider;
	}


	public void save(SharedPreferences.Editor editor, String indexString)
	{
		editor.putInt("soundProviderType" + indexString, providerType.ordinal());
		editor.putString("soundName" + indexString, soundName);
		editor.putString("soundDisplayName" + indexString, displayName);
		editor.putString("soundCategory" + indexString, category);
	}


	/**
	 * category is never set, and a provider of another type leaves all fields unchanged.
	 */
	public void assignFrom(SoundProvider sp)
	{
		if (sp instanceof InternalSound)
		{
			providerType = ProviderType.INTERN;
			soundName = ((InternalSound) sp).soundName;
			displayName = ((InternalSound) sp).displayName;
		}
		else if (sp instanceof ExternalSound)
		{
			providerType = ProviderType.EXTERN;
			soundName = ((ExternalSound) sp).uri;
			displayName = ((ExternalSound) sp).displayName;
		}
		else if (sp instanceof Playlist)
		{
			providerType = ProviderType.PLAYLIST;
			soundName = ((Playlist) sp).playListName;
			displayName = ((Playlist) sp).displayName;
		}
	}

	@Override
	public String toString()
	{
		return ", soundProviderType=" + providerType + ", soundName=" + soundName + ", soundDisplayName=" + displayName + ", soundCategory=" + category;
	}
}
