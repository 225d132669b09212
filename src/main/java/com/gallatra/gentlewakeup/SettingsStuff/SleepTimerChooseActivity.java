/*
 * Sleep timer picker. Clicking a row adjusts one shared BreathSettings object, then calls
 * finishWithResult with a key. finishWithResult records the key on that object, stores it in
 * appSettings as the sleep timer sound and sets a preference flag. Defaults come from onCreate, so
 * a row that changes nothing, such as the nature row, saves them unchanged. Night clock,
 * meditation and sleep aid rows are removed in pro builds. Playlist rows are wired through
 * AppHelper and all report the key sleep_timer_playlist.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import breath.BreathSettings;

import com.gallatra.countdowns.R;

import playlist.CompletionCallback;
import playlist.Playlist;
import playlist.SoundProvider;
import playlist.SoundRecord;

public class SleepTimerChooseActivity extends SettingsActivity {

    public SleepTimerChooseActivity() {
    }

    @Override
    public void onBackPressed() {
        // Back presses go through the base activity's goBack instead of onBackPressed.
        super.goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment(new SleepTimerChooseFragment(), savedInstanceState);
    }

    public static class SleepTimerChooseFragment extends BaseBillingFragment {
        /**
         * Created once in onCreate and changed by whichever row is clicked. A click may set
         * several fields before finishWithResult saves the object.
         */
        BreathSettings soundConfig;

        /**
         * The key and the settings object are stored, and the flag set, before the base
         * implementation handles the same key. Its return value becomes each click listener's
         * return value.
         */
        @Override
        public boolean finishWithResult(String resultKey) {
            soundConfig.preferenceKey = resultKey;
            purchaseHelper.appSettings.sleepTimerSound = soundConfig;
            setPreferenceFlag("chooseSleepTimer");
            return super.finishWithResult(resultKey);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_choose_sleep_timer);

            // The defaults are built from "owl", the first entry of soundNaturalSleepEntries and
            // the key sleep_timer_nature. Every later click starts from this object.
            soundConfig = new BreathSettings("owl", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "sleep_timer_nature");

            Preference option = findPreferenceByKey("sleep_timer_nature");
            option.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return finishWithResult(preference.getKey());
                }
            });
            option = findPreferenceByKey("sleep_timer_beach");
            option.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Replaces the whole sound record with the waves record, using the second
                    // natural sleep entry as its title.
                    soundConfig.sound = new SoundRecord(SoundRecord.ProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    return finishWithResult(preference.getKey());
                }
            });
            option = findPreferenceByKey("sleep_timer_white_noise");
            option.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Takes its title from the home sleep entries, not the natural ones, at index
                    // 1.
                    soundConfig.sound = new SoundRecord(SoundRecord.ProviderType.INTERN, "whitenoise", context.getResources().getStringArray(R.array.soundHomeSleepEntries)[1], "soundAll");
                    return finishWithResult(preference.getKey());
                }
            });
            // This row is looked up with findPreference so that pro builds can remove it. The
            // click writes sleepTimerWhenFinished on appSettings itself, not on soundConfig.
            option = findPreference("sleep_timer_night_clock");
            if (AppHelper.isProBuild()) {
                AppHelper.removePreferenceFromTree(this, option);
            } else {
                option.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        purchaseHelper.appSettings.sleepTimerWhenFinished = "nightMode";
                        return finishWithResult(preference.getKey());
                    }
                });
            }

            Preference onlyOption = findPreferenceByKey("sleep_timer_sunset_only");
            onlyOption.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The "only" rows turn off one part of the default setup. This one clears
                    // soundActive and keeps everything else.
                    soundConfig.soundActive = false;
                    return finishWithResult(preference.getKey());
                }
            });
            onlyOption = findPreferenceByKey("sleep_timer_night_owl_only");
            onlyOption.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clears lightActive and keeps the default sound.
                    soundConfig.lightActive = false;
                    return finishWithResult(preference.getKey());
                }
            });
            onlyOption = findPreferenceByKey("sleep_timer_ocean_only");
            onlyOption.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Combines both changes: the light is off and the sound is replaced by the
                    // waves record, as in the beach row.
                    soundConfig.lightActive = false;
                    soundConfig.sound = new SoundRecord(SoundRecord.ProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    return finishWithResult(preference.getKey());
                }
            });
            option = findPreference("sleep_timer_meditation");
            if (AppHelper.isProBuild()) {
                AppHelper.removePreferenceFromTree(this, option);
            } else {
                option.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Meditation and sleep aid rows switch on a flag instead of replacing the
                        // sound. Like the night clock, pro builds remove them.
                        soundConfig.meditationActive = true;
                        return finishWithResult(preference.getKey());
                    }
                });
            }
            option = findPreference("sleep_timer_sleep_aid");
            if (AppHelper.isProBuild()) {
                AppHelper.removePreferenceFromTree(this, option);
            } else {
                option.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        soundConfig.sleepAidActive = true;
                        return finishWithResult(preference.getKey());
                    }
                });
            }

            // Each call gets the sound record that soundConfig holds at this moment. A click that
            // later assigns a new SoundRecord replaces the field, not the object passed here.
            changeListPreference(soundConfig.sound, (ListPreference) findPreference("sleep_timer_deep_nature_sounds"), "soundNaturalSleep");
            changeListPreference(soundConfig.sound, (ListPreference) findPreference("sleep_timer_home_sounds"), "soundHomeSleep");
            changeListPreference(soundConfig.sound, (ListPreference) findPreference("sleep_timer_travel_sounds"), "soundTravelingSleep");
            changeListPreference(soundConfig.sound, (ListPreference) findPreference("sleep_timer_instrumental_sounds"), "soundInstrumentalWakeup");
            changeListPreference(soundConfig.sound, (ListPreference) findPreference("sleep_timer_own"), "soundCustom");


            // Request code 901 is reused for every picker below. This row's listener sets
            // durationMinutes to 60 before finishing with the row's own key.
            AppHelper.showSoundPicker(findPreference("sleep_timer_long"),
                    this, context, activity, purchaseHelper, 901,
                    null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            soundConfig.durationMinutes = 60;
                            return finishWithResult(preference.getKey());
                        }
                    });

            // Each playlist row is titled through setPlaylistTitle with its playlist id. On click,
            // it stores a PLAYLIST record with that id, the row title and the soundPlaylist
            // category.
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("sleep_timer_playlist_natural_sounds", "playlist7"),
                    this, context, activity, purchaseHelper, 901,
                    "sleep_timer_playlist_l",
                    null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            soundConfig.sound = new SoundRecord(SoundRecord.ProviderType.PLAYLIST, "playlist7", preference.getTitle().toString(), "soundPlaylist");
                            // Every playlist row finishes with this fixed key rather than its own,
                            // so all playlists report the same result.
                            return finishWithResult("sleep_timer_playlist");
                        }
                    });
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("sleep_timer_playlist_deep_sounds_nature", "playlist4"),
                    this, context, activity, purchaseHelper, 901,
                    "sleep_timer_playlist_l",
                    null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            soundConfig.sound = new SoundRecord(SoundRecord.ProviderType.PLAYLIST, "playlist4", preference.getTitle().toString(), "soundPlaylist");
                            return finishWithResult("sleep_timer_playlist");
                        }
                    });
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("sleep_timer_playlist_instrumental_sounds", "playlist3"),
                    this, context, activity, purchaseHelper, 901,
                    "sleep_timer_playlist_l",
                    null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            soundConfig.sound = new SoundRecord(SoundRecord.ProviderType.PLAYLIST, "playlist3", preference.getTitle().toString(), "soundPlaylist");
                            return finishWithResult("sleep_timer_playlist");
                        }
                    });
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("sleep_timer_playlist_home_journey_sounds", "playlist9"),
                    this, context, activity, purchaseHelper, 901,
                    "sleep_timer_playlist_l",
                    null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            soundConfig.sound = new SoundRecord(SoundRecord.ProviderType.PLAYLIST, "playlist9", preference.getTitle().toString(), "soundPlaylist");
                            return finishWithResult("sleep_timer_playlist");
                        }
                    });
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("sleep_timer_playlist_custom_sounds", "playlist11"),
                    this, context, activity, purchaseHelper, 901,
                    "sleep_timer_playlist_l",
                    null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The custom playlist is built before its menu action runs, so
                            // onComplete can copy from it.
                            final SoundProvider playlist = new Playlist("playlist11", preference.getTitle().toString(), context);
                            playlist.onMenuAction(activity, context, activity, new CompletionCallback() {
                                @Override
                                public void onComplete() {
                                    // Copies into the existing sound record rather than replacing
                                    // it, then sets the category to soundPlaylist.
                                    soundConfig.sound.assignFrom(playlist);
                                    soundConfig.sound.category = "soundPlaylist";
                                    finishWithResult("sleep_timer_playlist");
                                }
                            });
                            // Returns false because finishing waits for onComplete. If the menu
                            // action never completes, nothing is saved.
                            return false;
                        }
                    });


            // Runs after every row is wired, so it sees the final preference tree, including rows
            // removed for pro builds.
            AppHelper.updateFeaturePreferences(this, context, purchaseHelper);
            refreshUi();
        }

        @Override
        public void refreshUi() {

        }

    }
}
