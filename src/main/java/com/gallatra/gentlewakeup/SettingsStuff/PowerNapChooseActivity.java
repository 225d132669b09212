/*
 * Lets the user pick a power-nap preset and hands it back to the caller. The activity only hosts
 * PowerNapChooseFragment, which keeps two working objects: napSettings for the nap itself and
 * alarmSettings for the wake-up part, which starts from quick defaults. Each preset row gets a
 * click listener that overwrites a few fields of one or both objects and then calls
 * finishWithResult with a key. finishWithResult writes the key into napSettings, puts both objects
 * into purchaseHelper.appSettings, sets the "choosePowerNap" flag and lets the base class finish.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import breath.BreathSettings;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;

import playlist.CompletionCallback;
import playlist.Playlist;
import playlist.SoundProvider;
import playlist.SoundRecord;
import playlist.SoundRecord.ProviderType;

public class PowerNapChooseActivity extends SettingsActivity {
	
	@Override
	public void onBackPressed() {
		super.goBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PowerNapChooseFragment chooseFragment = new PowerNapChooseFragment();
		attachFragment(chooseFragment, savedInstanceState);		
	}

	public static class PowerNapChooseFragment extends BaseBillingFragment {
		
		/**
		 * Built in onCreate before any listener or list row reads it. Clicks mutate this one
		 * instance, which finishWithResult then hands over as appSettings.powerNapSound.
		 */
		BreathSettings napSettings;
		/**
		 * Created here and given quick defaults in onCreate. A preset overwrites only the fields
		 * it names: ocean, for example, sets soundEntries[0] but leaves lightActive alone.
		 * Everything else in appSettings.alarmSettings therefore comes from those defaults.
		 */
		AlarmSettings alarmSettings = new AlarmSettings();
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(com.gallatra.countdowns.R.xml.pref_choose_power_nap);
			alarmSettings.applyQuickDefaults(context);
			
			// The default nap sound is the waves record titled by soundNaturalSleepEntries[1],
			// stored with key "power_nap_birds". It must exist before the list rows below receive
			// napSettings.sound.
			napSettings = new BreathSettings(
					"waves",
					context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "power_nap_birds");
			
			findPreferenceByKey("power_nap_birds").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Birds changes only the nap sound, to owl (soundNaturalSleepEntries[0]). The
					// alarm sound keeps its quick default, unlike the ocean row below, which
					// writes both.
					napSettings.sound = new SoundRecord(
							ProviderType.INTERN, "owl",
							context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "soundAll");
					return finishWithResult(preference.getKey());
				}
			});		
			
			findPreferenceByKey("power_nap_ocean").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					napSettings.sound = new SoundRecord(
							ProviderType.INTERN, "waves",
							context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
					alarmSettings.soundEntries[0] = new SoundRecord(
							ProviderType.INTERN, "waves",
							context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
					return finishWithResult(preference.getKey());
				}
			});		
			
			findPreferenceByKey("power_nap_white_noise").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The sound id is whitenoise, but the title comes from
					// soundHomeSleepEntries[1], the home list, not the natural list. Only the nap
					// sound changes.
					napSettings.sound = new SoundRecord(
							ProviderType.INTERN, "whitenoise",
							context.getResources().getStringArray(R.array.soundHomeSleepEntries)[1], "soundAll");
					return finishWithResult(preference.getKey());
				}
			});	

			findPreferenceByKey("power_nap_sun_only").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Sun only switches sound off in both objects but leaves the waves record in
					// napSettings.sound. The easy screen checks soundActive before previewing, so
					// it skips playback for this choice.
					napSettings.soundActive = false;	
					alarmSettings.soundActive = false;	
					return finishWithResult(preference.getKey());
				}
			});	
			
			findPreferenceByKey("power_nap_birds_only").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					napSettings.sound = new SoundRecord(
							ProviderType.INTERN, "owl",
							context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "soundAll");	
					// The reverse of sun only: owl for the nap and light off in both objects, with
					// the sound flags left untouched.
					napSettings.lightActive = false;	
					alarmSettings.lightActive = false;	
					return finishWithResult(preference.getKey());
				}
			});				
			
			findPreferenceByKey("timer_ocean_waves_only").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					napSettings.lightActive = false;	
					alarmSettings.lightActive = false;
					napSettings.sound = new SoundRecord(
							ProviderType.INTERN, "waves",
							context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
					alarmSettings.soundEntries[0] = new SoundRecord(
							ProviderType.INTERN, "waves",
							context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
					return finishWithResult(preference.getKey());
				}
			});		
			
			Preference meditationPreference = findPreference("power_nap_meditation");
			// A pro build takes the meditation row out of the tree and attaches no listener.
			// Otherwise, choosing it turns meditation on for the nap and sets the alarm to the
			// "wakeup" sound from soundMeditationEntries[2], with soundFinalVolume 0.5 and a
			// one-minute ramp.
			if (AppHelper.isProBuild()) {
				AppHelper.removePreferenceFromTree(this, meditationPreference);			
			} else {
				meditationPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						napSettings.meditationActive = true;
						alarmSettings.soundEntries[0] = new SoundRecord(
								ProviderType.INTERN, "wakeup",
								context.getResources().getStringArray(R.array.soundMeditationEntries)[2], "soundAll");
						alarmSettings.soundFinalVolume = 0.5f;	
						alarmSettings.soundRampDurationMinutes = 1;	
						return finishWithResult(preference.getKey());
					}
				});		
			}

			Preference sleepAidPreference = findPreference("power_nap_sleep_aid");
			if (AppHelper.isProBuild()) {
				AppHelper.removePreferenceFromTree(this, sleepAidPreference);			
			} else {
				sleepAidPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Sleep aid flips only sleepAidActive, so the nap sound stays at the waves
						// default. The easy screen skips its preview when this flag is set.
						napSettings.sleepAidActive = true;
							return finishWithResult(preference.getKey());
					}
				});
			}

			// Each list row is bound to one sound category name and given the current nap sound.
			// At this point that is always the waves default built above, since no click can have
			// run yet.
			ListPreference naturalSoundsPreference = (ListPreference) findPreference("power_nap_deep_nature_sounds");
			changeListPreference(napSettings.sound, naturalSoundsPreference, "soundNaturalSleep");
			
			ListPreference homeSoundsPreference = (ListPreference) findPreference("power_nap_home_sounds");
			changeListPreference(napSettings.sound, homeSoundsPreference, "soundHomeSleep");
			
			ListPreference travelSoundsPreference = (ListPreference) findPreference("power_nap_travel_sounds");
			changeListPreference(napSettings.sound, travelSoundsPreference, "soundTravelingSleep");
			
			ListPreference relaxSoundsPreference = (ListPreference) findPreference("power_nap_instrumental_sounds");
			changeListPreference(napSettings.sound, relaxSoundsPreference, "soundInstrumentalWakeup");
			
			ListPreference myOwnSoundsPreference = (ListPreference) findPreference("power_nap_own_sounds");
			changeListPreference(napSettings.sound, myOwnSoundsPreference, "soundCustom");
			
			AppHelper.showSoundPicker(findPreference("power_nap_quick"),
					this, context, activity, purchaseHelper, 901, null,
					new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The quick row keeps whatever sound is current and only fixes the nap length
					// at 15 minutes.
					napSettings.durationMinutes = 15;	
					return finishWithResult(preference.getKey());
				}
			});					
			
			// setPlaylistTitle titles each playlist row from its playlist id, and the row's
			// listener stores a PLAYLIST record named after that title. Every playlist row
			// finishes with the shared key "power_nap_playlist", so the easy screen shows one icon
			// for any playlist.
			AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("power_nap_playlist_natural_sounds", "playlist7"), 
					this, context, activity, purchaseHelper, 901, "power_nap_playlist_l", null,
					new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					napSettings.sound = new SoundRecord(ProviderType.PLAYLIST, 
							"playlist7", preference.getTitle().toString(), "soundPlaylist");
					return finishWithResult("power_nap_playlist");
				}
			});
			
			AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("power_nap_playlist_deep_sounds_nature", "playlist4"), 
					this, context, activity, purchaseHelper, 901, "power_nap_playlist_l", null,
					new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					napSettings.sound = new SoundRecord(ProviderType.PLAYLIST, 
							"playlist4", preference.getTitle().toString(), "soundPlaylist");
					return finishWithResult("power_nap_playlist");
				}
			});
			
			AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("power_nap_playlist_instrumental_sounds", "playlist3"), 
					this, context, activity, purchaseHelper, 901, "power_nap_playlist_l", null,
					new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					napSettings.sound = new SoundRecord(ProviderType.PLAYLIST, 
							"playlist3", preference.getTitle().toString(), "soundPlaylist");
					// Of the playlist rows, only this one also becomes the alarm's first sound
					// entry.
					alarmSettings.soundEntries[0] = new SoundRecord(ProviderType.PLAYLIST, 
							"playlist3", preference.getTitle().toString(), "soundPlaylist");
					return finishWithResult("power_nap_playlist");
				}
			});		
			
			AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("power_nap_playlist_home_journey_sounds", "playlist9"), 
					this, context, activity, purchaseHelper, 901, "power_nap_playlist_l", null,
					new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					napSettings.sound = new SoundRecord(ProviderType.PLAYLIST, 
							"playlist9", preference.getTitle().toString(), "soundPlaylist");
					return finishWithResult("power_nap_playlist");
				}
			});		
			
			AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("power_nap_playlist_custom_sounds", "playlist11"), 
					this, context, activity, purchaseHelper, 901, "power_nap_playlist_l", null,
					new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The custom playlist is built fresh from "playlist11" and the row title. The
					// click itself returns false, and finishWithResult runs only in onComplete, so
					// dismissing the menu without completing finishes nothing.
					final SoundProvider thisPlaylist = new Playlist("playlist11", 
							preference.getTitle().toString(), context);		
					// The selection is finished in the callback, not here
					thisPlaylist.onMenuAction(activity, context, activity, new CompletionCallback() {
						@Override
						public void onComplete() {
							// assignFrom copies into the existing napSettings.sound object instead
							// of replacing it. The category is set afterwards, so it ends up
							// "soundPlaylist" whatever assignFrom copied.
							napSettings.sound.assignFrom(thisPlaylist);
							napSettings.sound.category = "soundPlaylist";
							finishWithResult("power_nap_playlist");
						}
					});
					return false;
				}
			});
		
			AppHelper.updateFeaturePreferences(this, context, purchaseHelper);
			refreshUi();
		}
		
		@Override
		public void refreshUi() {
		}
		
		@Override
		public boolean finishWithResult(String key) {
			// The key also serves as the icon name: the easy screen passes preferenceKey to
			// AppHelper.getDrawableId, so picking ocean shows the icon for "power_nap_ocean".
			napSettings.preferenceKey = key;
			// Both working objects go into appSettings before the base finishWithResult is called.
			// The easy screen later restores purchaseHelper from the result intent and reads
			// powerNapSound from it.
			purchaseHelper.appSettings.powerNapSound = napSettings;
			purchaseHelper.appSettings.alarmSettings = alarmSettings;
			setPreferenceFlag("choosePowerNap");
			return super.finishWithResult(key);
		}
	}
}
