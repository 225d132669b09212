/*
 * A list of sounds that acts as a single SoundProvider, delegating getUri and getResourceId to the
 * entry at currentIndex. The constructor fills sounds with built-in resource entries chosen by
 * playListName, then load replaces the list, title and index with any state saved in app
 * preferences under keys prefixed by playListName. onMenuAction opens the playlist editing screen
 * with a SoundRecord describing this playlist and reloads from preferences when it returns, so
 * edits reach this object only through saved preferences. save writes the same keys load reads,
 * with each entry stored through SoundRecord under playListName plus "_" plus its index.
 */
package playlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.PlayListActivity;

import app.intent.IntentLauncher;
import app.intent.IntentResultCallback;
import app.main.AppHelper;
import app.settings.SettingsActivity;

import java.util.ArrayList;

public class Playlist implements SoundProvider
{
	/**
	 * Selects the default contents, prefixes every preference key, and is what SoundRecord stores
	 * as soundName for a PLAYLIST entry.
	 */
	public String playListName;
	/**
	 * Title taken from resources or from the saved "_listName" value; save never writes
	 * displayName, only this.
	 */
	public String listName;
	/**
	 * Kept so the result callback in onMenuAction can reload without a Context.
	 */
	SharedPreferences preferences;

	public ArrayList<SoundProvider> sounds = new ArrayList<>();
	public String displayName = "";
	/**
	 * Not range-checked when set; getUri and getResourceId return null and 0 when it is outside
	 * the list, including when the list is empty.
	 */
	public int currentIndex;




	public Playlist(String playListName, String displayName, Context context)
	{

		this.playListName = playListName;
		this.displayName = displayName;

		preferences = AppHelper.getAppPreferences(context);

		// "playlist2" to "playlist6" each take one category, 7 to 9 join several categories, 10
		// and 11 pick single entries, and any other name falls to the last branch.
		if (playListName.equals("playlist2"))
		{
			listName = context.getResources().getStringArray(R.array.soundCategoryEntries)[1];
			addSounds(context, R.array.soundNaturalWakeupValues, R.array.soundNaturalWakeupEntries);
		}
		else if (playListName.equals("playlist3"))
		{
			listName = context.getResources().getStringArray(R.array.soundCategoryEntries)[2];
			addSounds(context, R.array.soundInstrumentalWakeupValues, R.array.soundInstrumentalWakeupEntries);
		}
		else if (playListName.equals("playlist4"))
		{
			listName = context.getResources().getStringArray(R.array.soundCategoryEntries)[3];
			addSounds(context, R.array.soundNaturalSleepValues, R.array.soundNaturalSleepEntries);
		}
		else if (playListName.equals("playlist5"))
		{
			listName = context.getResources().getStringArray(R.array.soundCategoryEntries)[5];
			addSounds(context, R.array.soundHomeSleepValues, R.array.soundHomeSleepEntries);
		}
		else if (playListName.equals("playlist6"))
		{
			listName = context.getResources().getStringArray(R.array.soundCategoryEntries)[6];
			addSounds(context, R.array.soundTravelingSleepValues, R.array.soundTravelingSleepEntries);
		}
		else if (playListName.equals("playlist7"))
		{
			listName = context.getString(R.string.natural_sounds);
			addSounds(context, R.array.soundNaturalWakeupValues, R.array.soundNaturalWakeupEntries);
			// The order of these calls sets the indices: wakeup entries come first, then the sleep
			// entries follow them.
			addSounds(context, R.array.soundNaturalSleepValues, R.array.soundNaturalSleepEntries);
		}
		else if (playListName.equals("playlist8"))
		{
			listName = context.getString(R.string.natural_instrumental_sounds);
			addSounds(context, R.array.soundNaturalWakeupValues, R.array.soundNaturalWakeupEntries);
			addSounds(context, R.array.soundNaturalSleepValues, R.array.soundNaturalSleepEntries);
			addSounds(context, R.array.soundInstrumentalWakeupValues, R.array.soundInstrumentalWakeupEntries);
		}
		else if (playListName.equals("playlist9"))
		{
			listName = context.getString(R.string.home_journey_sounds);
			addSounds(context, R.array.soundHomeSleepValues, R.array.soundHomeSleepEntries);
			addSounds(context, R.array.soundTravelingSleepValues, R.array.soundTravelingSleepEntries);
		}
		else if (playListName.equals("playlist10"))
		{
			listName = context.getString(R.string.water_sounds);
			// Each line picks one entry by position, so the resource arrays must hold at least
			// that many items or an ArrayIndexOutOfBoundsException is thrown.
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[4],context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[4]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[5],context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[5]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[11],context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[11]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[12],context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[12]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[1],context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[2],context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[2]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[3],context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[3]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[4],context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[4]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[5],context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[5]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[6],context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[6]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[7],context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[7]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[8],context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[8]));

		}
		else if (playListName.equals("playlist11"))
		{
			listName = context.getString(R.string.custom_playlist);
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[1],context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[0],context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[0]));
		}
		else
		{
			listName = context.getString(R.string.birds_waves_motivational_music);
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[1],context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[0],context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[0]));
			sounds.add(new InternalSound(context.getResources().getStringArray(R.array.soundInstrumentalWakeupValues)[0],context.getResources().getStringArray(R.array.soundInstrumentalWakeupEntries)[0]));
		}

		// Runs last so saved state replaces the defaults; with nothing saved, the defaults and a
		// currentIndex of 0 stay.
		load(preferences);
	}



	@Override
	public void onMenuAction(SettingsActivity settingsActivity, Context context, IntentLauncher intentLauncher, final CompletionCallback callback)
	{
		Intent intent = settingsActivity.settingsFragment.createIntentFor(PlayListActivity.class);

		// Only the type, playListName and displayName go into the Serializable extra; the sounds
		// list itself is not sent.
		SoundRecord soundRecord = new SoundRecord();
		soundRecord.assignFrom(this);

		intent.putExtra("soundProviderHandler",soundRecord);
		intentLauncher.startForResult(intent, new IntentResultCallback() {
			@Override
			public void onResult(int resultCode, Intent data)
			{
				// resultCode is ignored, so a cancelled edit also reloads and still calls the
				// callback.
				load(preferences);
				callback.onComplete();
			}
		});
	}




	@Override
	public String getCategory()
	{
		return playListName;
	}



	@Override
	public Uri getUri()
	{
		Uri result = null;
		// The range check also covers a negative index loaded from preferences.
		if(currentIndex >= 0 && currentIndex < sounds.size()) result = sounds.get(currentIndex).getUri();
		return result;
	}


	@Override
	public String getDisplayName()
	{
		return displayName;
	}


	@Override
	public int getResourceId(Context context)
	{
		int result = 0;
		if(currentIndex >= 0 && currentIndex < sounds.size()) result = sounds.get(currentIndex).getResourceId(context);
		return result;
	}



	/**
	 * Pairs keys[i] with values[i]; the callers pass the *Values array as names and the *Entries
	 * array as display names, and the second array must be at least as long as the first.
	 */
	void addSounds(Context context, int keysRef, int valuesRef)
	{
		String[] keys = context.getResources().getStringArray(keysRef);
		String[] values = context.getResources().getStringArray(valuesRef);

		for (int i = 0; i < keys.length; i++)
		{
			InternalSound sound = new InternalSound(keys[i], values[i]);
			sounds.add(sound);
		}
	}




	public void load(SharedPreferences preferences)
	{
		// The "_listName" key marks that this playlist was saved; without it nothing else is read.
		String s = preferences.getString(playListName + "_listName", null);
		if(s != null)
		{
			listName = s;
			// A missing count gives 0, leaving an empty list after the clear below; a missing
			// index gives 0.
			int numList = preferences.getInt(playListName + "_numList", 0);
			currentIndex = preferences.getInt(playListName + "_currentIndex", 0);

			// One record is reused, and its load keeps the previous values for missing keys, so an
			// entry with a missing key takes that value from the entry before it.
			SoundRecord tmpSoundRecord = new SoundRecord();
			sounds.clear();
			for (int i = 0; i < numList; i++)
			{
				tmpSoundRecord.load(preferences, playListName + "_" + String.valueOf(i));

				// The context is null here; the INTERN and EXTERN branches of createSound do not
				// use it.
				SoundProvider soundProvider = tmpSoundRecord.createSound(null);
				sounds.add(soundProvider);
			}
		}
	}




	public void save(SharedPreferences.Editor editor)
	{
		// Example: for "playlist7" this writes "playlist7_numList", "playlist7_listName" and
		// "playlist7_currentIndex", and the entries go under the suffixes "playlist7_0",
		// "playlist7_1" and so on.
		editor.putInt(playListName + "_numList", sounds.size());
		editor.putString(playListName + "_listName", listName);
		editor.putInt(playListName + "_currentIndex", currentIndex);

		// assignFrom never sets category, so every entry is saved with the null category of this
		// fresh record.
		SoundRecord tmpSoundRecord = new SoundRecord();
		for(int i=0;i<sounds.size();i++)
		{
			tmpSoundRecord.assignFrom(sounds.get(i));
			tmpSoundRecord.save(editor, playListName + "_" + String.valueOf(i));
		}
	}



	/**
	 * Reports only playListName, not its entries.
	 */
	@Override
	public String toString()
	{
		return ", playListName='" + playListName + '\'';
	}
}
