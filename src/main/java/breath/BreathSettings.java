/*
 * Holds the settings of one sleep feature and stores them in SharedPreferences under keys suffixed
 * with a postfix, so several features share one preference file. load and save read and write the
 * same key set, and the embedded sound record follows with the same postfix. The field defaults
 * apply until load finds stored values.
 */
package breath;

import android.content.SharedPreferences;

import playlist.SoundRecord;

import java.io.Serializable;

/**
 * Settings of one sleep feature (sleep timer or power nap): the chosen preset, its sound, the
 * duration and the fall-asleep light, sound, meditation and quick sleep aid. Stored with a postfix
 * ("_sleepTimer", "_powerNap").
 */
public class BreathSettings implements Serializable {
	/**
	 * Created in the constructor and loaded and saved under the same postfix as the other fields.
	 */
	public SoundRecord sound;
	/**
	 * Taken from the constructor and overwritten by load when a stored value exists.
	 */
	public String preferenceKey;
	/**
	 * title is not among the stored keys, so it keeps whatever value it has in memory.
	 */
	public String title = "";
	public int durationMinutes = 20;
	public boolean soundActive = true;
	public boolean lightActive = true;
	public boolean meditationActive = false;
	public boolean sleepAidActive = false;
	public boolean showFallInfo = true;
	public String fallText = "";

	// fall-asleep sound
	public int startMinutes = 0;
	public int endMinutes = 0;
	/**
	 * Defaults go from 0.5 down to 0.1.
	 */
	public float startVolume = 0.5f;
	public float finalVolume = 0.1f;

	// fall-asleep light
	public int lightStartMinutes = 0;
	public int lightEndMinutesFromDuration = 0;
	public float lightStartAlpha = 0.5f;
	public float lightFinalAlpha = 0.0f;

	// meditation
	public int meditationStartMinutes = 0;
	public int meditationEndMinutesFromDuration = 0;
	public float meditationStartVolume = 0.5f;
	public float meditationFinalVolume = 0.2f;

	// quick sleep aid
	public boolean quickPlaySound = true;
	public boolean quickSetup = false;
	public int quickStartMinutes = 0;
	public int quickEndMinutesFromDuration = 0;
	public float quickStartVolume = 0.5f;
	public float quickFinalVolume = 0.2f;
	/**
	 * Defaults go from 10 down to 6 breaths per minute.
	 */
	public int quickStartBreathsPerMinute = 10;
	public int quickEndBreathsPerMinute = 6;

	/**
	 * The sound starts as an internal sound record named soundName and shown as displayName, with
	 * the fixed "soundAll" argument.
	 */
	public BreathSettings(String soundName, String displayName, String preferenceKey) {
		sound = new SoundRecord(SoundRecord.ProviderType.INTERN, soundName, displayName, "soundAll");
		this.preferenceKey = preferenceKey;
	}

	/**
	 * Each value falls back to its current field value when its key is missing, so a fresh install
	 * keeps the defaults above and a partial store keeps the rest. With postfix "_powerNap",
	 * durationMinutes is read from "durationMinutes_powerNap".
	 */
	public void load(SharedPreferences preferences, String postfix) {
		preferenceKey = preferences.getString("preferenceKey" + postfix, preferenceKey);
		durationMinutes = preferences.getInt("durationMinutes" + postfix, durationMinutes);
		soundActive = preferences.getBoolean("soundActive" + postfix, soundActive);
		lightActive = preferences.getBoolean("lightActive" + postfix, lightActive);
		meditationActive = preferences.getBoolean("meditationActive" + postfix, meditationActive);
		sleepAidActive = preferences.getBoolean("sleepAidActive" + postfix, sleepAidActive);
		showFallInfo = preferences.getBoolean("showFallInfo" + postfix, showFallInfo);
		fallText = preferences.getString("fallText" + postfix, fallText);
		// The fall-asleep sound fields use keys that differ from their names: startMinutes is
		// stored as fallSoundStartMinutes and endMinutes as fallSoundEndMinutesFromDuration. save
		// must keep the same keys.
		startMinutes = preferences.getInt("fallSoundStartMinutes" + postfix, startMinutes);
		endMinutes = preferences.getInt("fallSoundEndMinutesFromDuration" + postfix, endMinutes);
		startVolume = preferences.getFloat("fallSoundStartVolume" + postfix, startVolume);
		finalVolume = preferences.getFloat("fallSoundFinalVolume" + postfix, finalVolume);
		lightStartMinutes = preferences.getInt("lightStartMinutes" + postfix, lightStartMinutes);
		lightEndMinutesFromDuration = preferences.getInt("lightEndMinutesFromDuration" + postfix, lightEndMinutesFromDuration);
		lightStartAlpha = preferences.getFloat("lightStartAlpha" + postfix, lightStartAlpha);
		lightFinalAlpha = preferences.getFloat("lightFinalAlpha" + postfix, lightFinalAlpha);
		meditationStartMinutes = preferences.getInt("meditationStartMinutes" + postfix, meditationStartMinutes);
		meditationEndMinutesFromDuration = preferences.getInt("meditationEndMinutesFromDuration" + postfix, meditationEndMinutesFromDuration);
		meditationStartVolume = preferences.getFloat("meditationStartVolume" + postfix, meditationStartVolume);
		meditationFinalVolume = preferences.getFloat("meditationFinalVolume" + postfix, meditationFinalVolume);
		quickPlaySound = preferences.getBoolean("quickPlaySound" + postfix, quickPlaySound);
		quickSetup = preferences.getBoolean("quickSetup" + postfix, quickSetup);
		quickStartMinutes = preferences.getInt("quickStartMinutes" + postfix, quickStartMinutes);
		quickEndMinutesFromDuration = preferences.getInt("quickEndMinutesFromDuration" + postfix, quickEndMinutesFromDuration);
		quickStartVolume = preferences.getFloat("quickStartVolume" + postfix, quickStartVolume);
		quickFinalVolume = preferences.getFloat("quickFinalVolume" + postfix, quickFinalVolume);
		quickStartBreathsPerMinute = preferences.getInt("quickStartBreathsPerMinute" + postfix, quickStartBreathsPerMinute);
		quickEndBreathsPerMinute = preferences.getInt("quickEndBreathsPerMinute" + postfix, quickEndBreathsPerMinute);
		// The sound record reads its own keys with the same postfix after the other fields.
		sound.load(preferences, postfix);
	}

	/**
	 * Writes every key that load reads, with the same names and postfix, into the caller's editor;
	 * nothing here commits or applies it.
	 */
	public void save(SharedPreferences.Editor edit, String postfix) {
		edit.putString("preferenceKey" + postfix, preferenceKey);
		edit.putInt("durationMinutes" + postfix, durationMinutes);
		edit.putBoolean("soundActive" + postfix, soundActive);
		edit.putBoolean("lightActive" + postfix, lightActive);
		edit.putBoolean("meditationActive" + postfix, meditationActive);
		edit.putBoolean("sleepAidActive" + postfix, sleepAidActive);
		edit.putBoolean("showFallInfo" + postfix, showFallInfo);
		edit.putString("fallText" + postfix, fallText);
		// These two keys must match the ones load reads for startMinutes and endMinutes.
		edit.putInt("fallSoundStartMinutes" + postfix, startMinutes);
		edit.putInt("fallSoundEndMinutesFromDuration" + postfix, endMinutes);
		edit.putFloat("fallSoundStartVolume" + postfix, startVolume);
		edit.putFloat("fallSoundFinalVolume" + postfix, finalVolume);
		edit.putInt("lightStartMinutes" + postfix, lightStartMinutes);
		edit.putInt("lightEndMinutesFromDuration" + postfix, lightEndMinutesFromDuration);
		edit.putFloat("lightStartAlpha" + postfix, lightStartAlpha);
		edit.putFloat("lightFinalAlpha" + postfix, lightFinalAlpha);
		edit.putInt("meditationStartMinutes" + postfix, meditationStartMinutes);
		edit.putInt("meditationEndMinutesFromDuration" + postfix, meditationEndMinutesFromDuration);
		edit.putFloat("meditationStartVolume" + postfix, meditationStartVolume);
		edit.putFloat("meditationFinalVolume" + postfix, meditationFinalVolume);
		edit.putBoolean("quickPlaySound" + postfix, quickPlaySound);
		edit.putBoolean("quickSetup" + postfix, quickSetup);
		edit.putInt("quickStartMinutes" + postfix, quickStartMinutes);
		edit.putInt("quickEndMinutesFromDuration" + postfix, quickEndMinutesFromDuration);
		edit.putFloat("quickStartVolume" + postfix, quickStartVolume);
		edit.putFloat("quickFinalVolume" + postfix, quickFinalVolume);
		edit.putInt("quickStartBreathsPerMinute" + postfix, quickStartBreathsPerMinute);
		edit.putInt("quickEndBreathsPerMinute" + postfix, quickEndBreathsPerMinute);
		// The sound record writes its own keys with the same postfix.
		sound.save(edit, postfix);
	}

	@Override
	public String toString() {
		// Starts with a comma separator and lists only the key, the duration and the flags,
		// followed by the sound's own text.
		return ", preferenceKey" + "=" + preferenceKey + ", durationMinutes=" + durationMinutes + ", soundActive=" + soundActive
				+ ", lightActive=" + lightActive + ", meditationActive=" + meditationActive + ", sleepAidActive=" + sleepAidActive
				+ sound.toString();
	}
}
