/*
 * Offers night-mode presets, each of which fills in a single NightModeSettings object owned by the
 * fragment. finishWithResult stamps that object with the chosen key, stores it in
 * purchaseHelper.appSettings.nightModeSettings, sets the chooseNightMode flag and passes the key
 * to the base class. Fixed presets finish as soon as they are clicked. The sound-category lists
 * are prepared by changeListPreference with the current sound record. The playlist entries are
 * wired through setupPlaylistFeaturePreference, and the custom playlist finishes only after its
 * provider's menu action completes.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import com.gallatra.countdowns.R;

import playlist.CompletionCallback;
import playlist.Playlist;
import playlist.SoundProvider;
import playlist.SoundRecord;

public class NightModeChooseActivity extends SettingsActivity {
    /**
     * Fragment that collects a single night-mode choice and hands it back through
     * finishWithResult.
     */
    public static class NightModeChooseFragment extends BaseBillingFragment {

        /**
         * Left empty because none of this screen's entries shows a summary taken from settings.
         */
        @Override
        public void refreshUi() {

        }

        /**
         * Created once per fragment. Each preset changes only some of its fields, the others keep
         * their NightModeSettings defaults, and the whole object then replaces the stored one.
         */
        NightModeSettings nightModeState = new NightModeSettings();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_choose_night_clock);

            findPreference("night_clock_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clock only: sound is switched off and every other field keeps its default.
                    nightModeState.soundActive = false;
                    return finishWithResult(preference.getKey());
                }
            });
            findPreference("night_clock_ocean").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The record's display title is taken from index 1 of the nature-sleep entry
                    // array, and "soundAll" is recorded as its category.
                    nightModeState.sound = new SoundRecord(
                            SoundRecord.ProviderType.INTERN, "waves",
                            context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1],
                            "soundAll");
                    return finishWithResult(preference.getKey());
                }
            });
            findPreference("night_clock_white_noise").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    nightModeState.sound = new SoundRecord(
                            SoundRecord.ProviderType.INTERN, "whitenoise",
                            context.getResources().getStringArray(R.array.soundHomeSleepEntries)[1],
                            "soundAll");
                    return finishWithResult(preference.getKey());
                }
            });
            findPreference("night_clock_ocean_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same sound as the ocean preset, but with the light switched off.
                    nightModeState.lightActive = false;
                    nightModeState.sound = new SoundRecord(
                            SoundRecord.ProviderType.INTERN, "waves",
                            context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1],
                            "soundAll");
                    return finishWithResult(preference.getKey());
                }
            });

            // Each list is given the current sound record and the name of its sound category.
            changeListPreference(nightModeState.sound, (ListPreference) findPreference("night_clock_deep_nature_sounds"),
                    "soundNaturalSleep");
            changeListPreference(nightModeState.sound, (ListPreference) findPreference("night_clock_home_sounds"),
                    "soundHomeSleep");
            changeListPreference(nightModeState.sound, (ListPreference) findPreference("night_clock_travel_sounds"),
                    "soundTravelingSleep");
            changeListPreference(nightModeState.sound, (ListPreference) findPreference("night_clock_own_sounds"),
                    "soundCustom");

            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("night_clock_playlist_deep_sounds_nature", "playlist4"),
                    this, context,
                    activity, purchaseHelper, 901,
                    "night_clock_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Records a playlist sound whose title is taken from the clicked
                            // entry. All three playlist entries finish with the same key, so they
                            // share one iconFile value.
                            nightModeState.sound = new SoundRecord(
                                    SoundRecord.ProviderType.PLAYLIST, "playlist4",
                                    preference.getTitle().toString(),
                                    "soundPlaylist");
                            return finishWithResult("night_clock_playlist");
                        }
                    });
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("night_clock_playlist_home_journey_sounds", "playlist9"),
                    this, context,
                    activity, purchaseHelper, 901,
                    "night_clock_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            nightModeState.sound = new SoundRecord(
                                    SoundRecord.ProviderType.PLAYLIST, "playlist9",
                                    preference.getTitle().toString(),
                                    "soundPlaylist");
                            return finishWithResult("night_clock_playlist");
                        }
                    });
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("night_clock_playlist_custom_sounds", "playlist11"),
                    this, context,
                    activity, purchaseHelper, 901,
                    "night_clock_playlist_l", null,
                    new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A Playlist provider is built for the custom playlist and its menu action is
                    // run. The click returns false because finishing is deferred to onComplete.
                    final SoundProvider provider = new Playlist(
                            "playlist11", preference.getTitle().toString(), context);
                    provider.onMenuAction(activity, context, activity,
                            new CompletionCallback() {
                                @Override
                                public void onComplete() {
                                    // The sound is copied from the provider first, and only then
                                    // is its category overwritten to mark it as a playlist.
                                    nightModeState.sound.assignFrom(provider);
                                    nightModeState.sound.category = "soundPlaylist";
                                    finishWithResult("night_clock_playlist");
                                }
                            });
                    return false;
                }
            });

            // Run after every feature preference above has been set up.
            AppHelper.updateFeaturePreferences(this, context, purchaseHelper);

            refreshUi();
        }

        @Override
        public boolean finishWithResult(String mode) {
            // The key becomes the icon name, for example a click on night_clock_ocean stores
            // "night_clock_ocean".
            nightModeState.iconFile = mode;
            purchaseHelper.appSettings.nightModeSettings = nightModeState;
            // The flag is set before the base class finishes with the result.
            setPreferenceFlag("chooseNightMode");
            return super.finishWithResult(mode);
        }
    }

    @Override
    public void onBackPressed() {
        super.goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached with the saved state, so the base class can handle a
        // recreation.
        attachFragment(new NightModeChooseFragment(), savedInstanceState);
    }
}
