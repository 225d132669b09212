/*
 * Offers a list of wakeup presets that each tweak one AlarmSettings object and then close the
 * screen with it. The fragment seeds that object with defaults, and each preset's click handler
 * changes a few of its fields. Every handler ends in finishWithResult, which stamps the chosen key
 * as the alarm's iconFile, stores the alarm in the shared settings and writes them into the
 * activity's intent. Some presets finish at once, while the copy, start-app and custom-playlist
 * presets finish later from a dialog, chooser or completion callback. The activity supplies
 * deviceHelper, which the fragment reads to decide whether the vibration-only preset is shown.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import app.audio.DeviceCapabilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.gallatra.countdowns.R;

import app.main.ActionCallback;
import app.main.AppHelper;

import playlist.CompletionCallback;
import playlist.Playlist;
import playlist.SoundRecord;

import base.BaseSettingsActivity;

import java.util.ArrayList;

public class AlarmChooseActivity extends BaseSettingsActivity {

    /**
     * Back is routed through the base class's goBack rather than the platform default behaviour.
     */
    @Override
    public void onBackPressed() {
        super.goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlarmChoosePrefsFragment fragment = new AlarmChoosePrefsFragment();
        attachFragment(fragment, savedInstanceState);

        // deviceHelper must be set before the fragment's onCreate runs, because onCreate
        // dereferences it without a null check when deciding on the vibration-only preset.
        fragment.deviceHelper = DeviceCapabilities.getInstance(this);
        fragment.deviceHelper = DeviceCapabilities.getInstance(this);
    }

    public static class AlarmChoosePrefsFragment extends BaseSettingsFragment {

        /**
         * Working copy of the alarm that the presets edit. onCreate fills it with defaults, the
         * click handlers change fields on it, and the copy preset replaces the whole object before
         * finishing.
         */
        AlarmSettings alarmSettings = new AlarmSettings();
        public DeviceCapabilities deviceHelper;

        @Override
        public void refreshUi() { }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_choose_alarm);

            // Defaults must be applied before changeListPreference reads soundEntries[0] below and
            // before any handler overwrites that entry.
            alarmSettings.applyDefaults(context);

            // The nature preset changes nothing, so the alarm is saved with its defaults and this
            // key as icon.
            findPreference("wakeup_nature").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    return finishWithResult(p.getKey());
                }
            });
            findPreference("wakeup_beach").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    // Replaces the first sound entry with an internal sound whose display name is
                    // read from the sleep sound array at index 1, so this index must stay in step
                    // with that array's order; the rain and owl presets below do the same with
                    // indexes 3 and 0.
                    alarmSettings.soundEntries[0] = new SoundRecord(SoundRecord.ProviderType.INTERN, "waves",
                            context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    return finishWithResult(p.getKey());
                }
            });
            findPreference("wakeup_rain").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    alarmSettings.soundEntries[0] = new SoundRecord(SoundRecord.ProviderType.INTERN, "rain",
                            context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[3], "soundAll");
                    return finishWithResult(p.getKey());
                }
            });
            findPreference("wakeup_owl").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    alarmSettings.soundEntries[0] = new SoundRecord(SoundRecord.ProviderType.INTERN, "owl",
                            context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "soundAll");
                    return finishWithResult(p.getKey());
                }
            });
            Preference wakeupMotivationalMusicPref = findPreference("wakeup_motivational_music");
            // In pro builds the motivational music preset is removed from the screen; otherwise it
            // installs the first instrumental wakeup sound as the alarm sound.
            if (AppHelper.isProBuild()) {
                AppHelper.removePreferenceFromTree(this, wakeupMotivationalMusicPref);
            } else {
                wakeupMotivationalMusicPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        alarmSettings.soundEntries[0] = new SoundRecord(SoundRecord.ProviderType.INTERN, "melody",
                                context.getResources().getStringArray(R.array.soundInstrumentalWakeupEntries)[0],
                                "soundAll");
                        return finishWithResult(p.getKey());
                    }
                });
            }

            findPreference("wakeup_sun_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    // Turn off sound and vibration
                    alarmSettings.soundActive = false;
                    alarmSettings.vibrationActive = false;

                    return finishWithResult(p.getKey());
                }
            });
            findPreference("wakeup_sound_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    // Turn off light and vibration
                    alarmSettings.lightActive = false;
                    alarmSettings.vibrationActive = false;

                    return finishWithResult(p.getKey());
                }
            });

            Preference copyPref = findPreference("wakeup_copy");
            // The copy preset is hidden when there are no alarms to copy from, which would
            // otherwise give an empty dialog, and in pro builds.
            if (purchaseHelper.alarmManagement.alarmSettings.size() == 0 || AppHelper.isProBuild()) {
                AppHelper.removePreferenceFromTree(this, copyPref);
            } else {
                copyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        // Builds one dialog row per alarm in sorted order, so the index the dialog
                        // reports maps straight back into this list; repeating alarms get their
                        // summary on a second line, one-off alarms show the title only.
                        final ArrayList<AlarmSettings> alarms =
                                purchaseHelper.alarmManagement.getSortedAlarms();
                        CharSequence[] entries = new CharSequence[alarms.size()];
                        for (int i = 0 ; i < alarms.size() ; i++) {
                            AlarmSettings alarm = alarms.get(i);
                            String name = AppHelper.alarmTitle(context, alarm,
                                    purchaseHelper.appSettings);
                            if (!alarm.isNoRepeat()) {
                                name += "\n" + AppHelper.alarmSummary(context, alarm);
                            }
                            entries[i] = name;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.make_selection);
                        builder.setItems(entries, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Replacing alarmSettings with a copy means finishWithResult saves
                                // the copy, not the defaults. Passing the source's iconFile keeps
                                // its icon: a copied alarm with iconFile "wakeup_rain" is saved
                                // with iconFile "wakeup_rain" again.
                                alarmSettings = alarms.get(which).copy();
                                finishWithResult(alarmSettings.iconFile);
                            }
                        });
                        builder.create().show();
                        // Returns false because finishing happens later from the dialog; if the
                        // dialog is dismissed without a choice, nothing is saved.
                        return false;
                    }
                });
            }

            // The four list-based presets are wired through changeListPreference, each given the
            // first sound entry and its own category string.
            changeListPreference(alarmSettings.soundEntries[0],
                    (ListPreference) findPreference("wakeup_high_nature_sounds"), "soundNaturalWakeup");
            changeListPreference(alarmSettings.soundEntries[0],
                    (ListPreference) findPreference("wakeup_deep_nature_sounds"), "soundNaturalSleep");
            changeListPreference(alarmSettings.soundEntries[0],
                    (ListPreference) findPreference("wakeup_instrumental_sounds"), "soundInstrumentalWakeup");

            changeListPreference(alarmSettings.soundEntries[0],
                    (ListPreference) findPreference("wakeup_own"), "soundCustom");

            // These presets go through AppHelper.showSoundPicker with the same argument 901, no
            // change listener and a click listener that applies the preset and finishes.
            AppHelper.showSoundPicker(findPreference("wakeup_meditation"), this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            alarmSettings.soundEntries[0] = new SoundRecord(SoundRecord.ProviderType.INTERN, "wakeup",
                                    context.getResources().getStringArray(R.array.soundMeditationEntries)[2],
                                    "soundAll");
                            return finishWithResult(p.getKey());
                        }
                    });
            AppHelper.showSoundPicker(findPreference("wakeup_final_sound"), this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            alarmSettings.soundChangeFinal = true;
                            return finishWithResult(p.getKey());
                        }
                    });
            AppHelper.showSoundPicker(findPreference("wakeup_pulsed"), this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            alarmSettings.lightFinalPulse = true;
                            return finishWithResult(p.getKey());
                        }
                    });
            AppHelper.showSoundPicker(findPreference("wakeup_timing"), this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            // The timing preset only moves the start values, light and sound to -5
                            // and vibration to 0, leaving every other field at its default.
                            alarmSettings.lightStartMinutes = -5;
                            alarmSettings.soundStartMinutes = -5;
                            alarmSettings.vibrationStartMinutes = 0;
                            return finishWithResult(p.getKey());
                        }
                    });
            Preference vibPref = findPreference("wakeup_vibration_only");
            // Devices without a vibrator never see the vibration-only preset, so its handler only
            // runs where vibration exists.
            if (!deviceHelper.hasVibrator()) {
                AppHelper.removePreferenceFromTree(this, vibPref);
            } else {
                AppHelper.showSoundPicker(vibPref, this, context, activity, purchaseHelper, 901, null,
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference p) {
                                alarmSettings.lightActive = false;
                                alarmSettings.soundActive = false;
                                alarmSettings.vibrationStartMinutes = -2;
                                return finishWithResult(p.getKey());
                            }
                        });
            }
            AppHelper.showSoundPicker(findPreference("wakeup_start_app"), this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference p) {
                            // Finishing is deferred to the chooser's callback and the click
                            // returns false, so leaving the chooser without completing it keeps
                            // this screen open.
                            AppHelper.chooseAppToStart(context, alarmSettings, new ActionCallback() {
                                @Override
                                public void run() {
                                    finishWithResult(p.getKey());
                                }
                            });
                            return false;
                        }
                    });
            // Each playlist preset stores a PLAYLIST sound record named after the preference
            // title. All of them finish with the shared key "wakeup_playlist" rather than their
            // own key, so they save the same iconFile.
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("wakeup_playlist_natural_sounds",
                    "playlist4"), this, context, activity, purchaseHelper, 901,
                    "wakeup_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            alarmSettings.soundEntries[0] = new SoundRecord(SoundRecord.ProviderType.PLAYLIST,
                                    "playlist4",
                                    p.getTitle().toString(), "soundPlaylist");
                            return finishWithResult("wakeup_playlist");
                        }
                    });
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("wakeup_playlist_instrumental_sounds",
                    "playlist3"), this, context, activity, purchaseHelper, 901,
                    "wakeup_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            alarmSettings.soundEntries[0] = new SoundRecord(SoundRecord.ProviderType.PLAYLIST,
                                    "playlist3",
                                    p.getTitle().toString(), "soundPlaylist");
                            return finishWithResult("wakeup_playlist");
                        }
                    });
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("wakeup_playlist_nature_instrumental",
                    "playlist8"), this, context, activity, purchaseHelper, 901,
                    "wakeup_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            alarmSettings.soundEntries[0] = new SoundRecord(SoundRecord.ProviderType.PLAYLIST,
                                    "playlist8",
                                    p.getTitle().toString(), "soundPlaylist");
                            return finishWithResult("wakeup_playlist");
                        }
                    });
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("wakeup_playlist_water_sounds",
                    "playlist10"), this, context, activity, purchaseHelper, 901,
                    "wakeup_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            alarmSettings.soundEntries[0] = new SoundRecord(SoundRecord.ProviderType.PLAYLIST,
                                    "playlist10",
                                    p.getTitle().toString(), "soundPlaylist");
                            return finishWithResult("wakeup_playlist");
                        }
                    });
            AppHelper.setupPlaylistFeaturePreference(setPlaylistTitle("wakeup_playlist_custom_sounds",
                    "playlist11"), this, context, activity, purchaseHelper, 901,
                    "wakeup_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            // The custom playlist is built from its id and current title, and its
                            // menu action runs first. Only on completion is it copied into the
                            // first sound entry, its category forced to "soundPlaylist", and the
                            // screen finished; the click itself returns false.
                            final Playlist playlist = new Playlist("playlist11",
                                    p.getTitle().toString(), context);
                            playlist.onMenuAction(activity, context, activity, new CompletionCallback() {
                                @Override
                                public void onComplete() {
                                    alarmSettings.soundEntries[0].assignFrom(playlist);
                                    alarmSettings.soundEntries[0].category =
                                            "soundPlaylist";
                                    finishWithResult("wakeup_playlist");
                                }
                            });
                            return false;
                        }
                    });

            // Runs after every preference has been set up or removed, so it sees the final
            // preference tree.
            AppHelper.updateFeaturePreferences(this, context, purchaseHelper);

            refreshUi();
        }

        @Override
        public boolean finishWithResult(String resultString) {
            // The result key overwrites iconFile, so the saved alarm always carries the key of the
            // preset that closed the screen. The alarm must be assigned to settings before
            // saveToIntent, or the intent would carry the previous alarm; the base class is called
            // only after the intent holds the data.
            alarmSettings.iconFile = resultString;
            settings.alarm = alarmSettings;
            settings.saveToIntent(activity.getIntent());
            return super.finishWithResult(resultString);
        }
    }
}
