/*
 * Edits the sound part of settings.fallSettings: an on/off switch, start and end minutes, sound
 * provider and category, and start and final volumes, with preview playback through a
 * SoundManager. The activity creates the fragment, lets loadSettings fill its settings from the
 * saved bundle or the launching intent, and then gives it a SoundManager. Each listener writes its
 * value into settings.fallSettings and calls notifySettingsChanged. refreshUi derives every
 * summary and enabled state from those fields. Previews stop when a volume changes, a slider drag
 * ends, a provider is picked, or the screen is left.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import app.audio.SoundManager;

import com.gallatra.countdowns.R;

import net.jayschwa.android.preference.SliderPreference;

import playlist.CompletionCallback;
import playlist.SoundProvider;

import slider.SliderListener;

import app.main.AppHelper;

public class FallSettingsSoundActivity extends FallSettingsBaseActivity {
    public static class SoundSettingsFragment extends FallSettingsBaseFragment implements SliderListener {
        SliderPreference finalVolumePref;
        SliderPreference startVolumePref;
        ListPreference providerPref;
        ListPreference categoryPref;
        ListPreference startMinutesPref;
        ListPreference endMinutesPref;
        SwitchPreference activeSwitch;
        /**
         * Assigned by the activity in its onCreate, right after loadSettings. Every preview,
         * volume change and stop below goes through it.
         */
        public SoundManager soundPlayer;

        int startMinuteIndex = 0;
        int endMinuteIndex = 0;

        /**
         * A provider choice is not saved directly. It runs the provider's menu action first, and
         * only its completion callback plays a preview, saves the selection and reports the
         * change.
         */
        void initProviderPreference() {
            final Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stops any running preview before the new provider is resolved, so two sounds
                    // never overlap.
                    soundPlayer.stop();
                    final SoundProvider provider = AppHelper.resolveSound(context, settings.fallSettings.sound, (String)newValue, providerPref);
                    // If the provider never calls onComplete, the stored sound stays as it was,
                    // because saving happens only inside the callback.
                    provider.onMenuAction(activity, context, activity, new CompletionCallback() {
                                @Override
                                public void onComplete() {
                                    soundPlayer.playSound(context,
                                            0.5f, false, false, false, provider,
                                            3, true);
                                    AppHelper.saveSoundSelection(context, settings.fallSettings.sound, provider, activity, providerPref,
                                            activity.settingsFragment, purchaseHelper, false, "soundNaturalSleep");
                                    notifySettingsChanged();
                                }
                            });
                    // Returning false keeps the ListPreference from saving newValue.
                    // saveSoundSelection in the callback applies the choice instead.
                    return false;
                }
            };
            providerPref.setOnPreferenceChangeListener(listener);
        }

        /**
         * Shared by the category listener and onCreate, so a category change and the initial setup
         * push the stored sound into providerPref the same way.
         */
        public void applyProvider() {
            AppHelper.applySoundChange(context, settings.fallSettings.sound,
                    providerPref, activity, purchaseHelper, false, "soundNaturalSleep");
        }

        @Override
        public void refreshUi() {
            // Every control on this screen is enabled or disabled by the same soundActive flag, so
            // switching sound off greys out all of them.
            startMinutesPref.setEnabled(settings.fallSettings.soundActive);
            startMinutesPref.setSummary(String.format(
                    context.getString(R.string.decrement_gently_time),
                    AppHelper.formatStartMinutes(context, settings.fallSettings.startMinutes)));

            endMinutesPref.setEnabled(settings.fallSettings.soundActive);
            endMinutesPref.setSummary(String.format(
                    context.getString(R.string.reach_final_time),
                    AppHelper.formatAtEndLabel(context, settings.fallSettings.endMinutes)));

            providerPref.setEnabled(settings.fallSettings.soundActive);
            providerPref.setSummary(AppHelper.describePlaylist(context,
                    settings.fallSettings.sound.createSound(context)));

            categoryPref.setEnabled(settings.fallSettings.soundActive);
            categoryPref.setSummary(AppHelper.findStringEntryTitle(settings.fallSettings.sound.category, categoryPref));

            finalVolumePref.setEnabled(settings.fallSettings.soundActive);
            // Volumes are stored as fractions and shown as whole percentages, e.g. 0.5 becomes "50
            // %".
            finalVolumePref.setSummary(String.format("%.0f %%", settings.fallSettings.finalVolume * 100.0));

            startVolumePref.setEnabled(settings.fallSettings.soundActive);
            startVolumePref.setSummary(String.format("%.0f %%", settings.fallSettings.startVolume * 100.0));
        }

        @Override
        public void onSliderChanged(SeekBar seekBar, float value, boolean fromUser, View view) {
            soundPlayer.setVolume(value);
        }

        @Override
        public void onStopTracking() {
            soundPlayer.stop();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference keys looked up below must exist in this XML resource, or
            // findPreference returns null and the casts and calls that follow fail.
            addPreferencesFromResource(R.xml.pref_fall_sound);

            providerPref = new ListPreference(context);
            categoryPref = new ListPreference(context);

            activeSwitch = (SwitchPreference)findPreference("fallSoundActive");
            activeSwitch.setChecked(settings.fallSettings.soundActive);
            activeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.fallSettings.soundActive = (Boolean)newValue;
                    notifySettingsChanged();
                    return true;
                }
            });

            startMinutesPref = (ListPreference)findPreference("fallSoundStartMinutes");
            // List values are strings, so the stored minute count is converted to a string to
            // select the matching entry.
            startMinutesPref.setValue(String.valueOf(settings.fallSettings.startMinutes));
            // Results with request code 901 are skipped by
            // FallSettingsBaseFragment.onActivityResult, so whatever this picker returns is not
            // read back as fall settings.
            AppHelper.showSoundPicker(startMinutesPref, this, context, activity, purchaseHelper,
                    901,
                    new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Each list value must be an integer string; Integer.valueOf throws on
                            // anything else.
                            settings.fallSettings.startMinutes = Integer.valueOf((String)newValue);
                            notifySettingsChanged();
                            return true;
                        }
                    },
                    null);

            endMinutesPref = (ListPreference)findPreference("fallSoundEndMinutesFromDuration");
            endMinutesPref.setValue(String.valueOf(settings.fallSettings.endMinutes));
            AppHelper.showSoundPicker(endMinutesPref, this, context, activity, purchaseHelper,
                    901,
                    new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            settings.fallSettings.endMinutes = Integer.valueOf((String)newValue);
                            notifySettingsChanged();
                            return true;
                        }
                    },
                    null);

            providerPref = (ListPreference)findPreference("fallSoundProvider");
            categoryPref = (ListPreference)findPreference("fallSoundCategory");

            // When AppHelper.isRestricted() is true, the category entry is removed from the screen
            // and gets no listener.
            if (AppHelper.isRestricted()) {
                AppHelper.removePreferenceFromTree(this, categoryPref);
            } else {
                categoryPref.setValue(settings.fallSettings.sound.category);
                categoryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The category is stored first so that applyProvider works with the new
                        // category.
                        settings.fallSettings.sound.category = (String) newValue;

                        applyProvider();

                        notifySettingsChanged();
                        return true;
                    }
                });
            }

            if (AppHelper.isRestricted()) {
                AppHelper.removePreferenceFromTree(this, providerPref);
            } else {
                // Fills providerPref from the stored sound before the change listener is attached.
                applyProvider();
                initProviderPreference();
            }

            finalVolumePref = (SliderPreference)findPreference("fallSoundFinalVolume");
            finalVolumePref.d(settings.fallSettings.finalVolume);
            finalVolumePref.n = this;
            finalVolumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The slider hands over a Float. Any preview started by dragging or clicking
                    // is stopped once the new value is stored.
                    settings.fallSettings.finalVolume = (Float)newValue;
                    soundPlayer.stop();
                    notifySettingsChanged();
                    return true;
                }
            });

            finalVolumePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clicking previews the sound at the saved final volume. Whether the system
                    // volume is used comes from the app-wide night mode setting, not from the fall
                    // settings.
                    soundPlayer.playSound(context, settings.fallSettings.finalVolume, true,
                            purchaseHelper.appSettings.nightModeSoundUseSystemVolume, false,
                            settings.fallSettings.sound.createSound(context), 3, true);
                    return true;
                }
            });

            startVolumePref = (SliderPreference)findPreference("fallSoundStartVolume");
            startVolumePref.d(settings.fallSettings.startVolume);
            startVolumePref.n = this;
            startVolumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same flow as the final volume: store the Float, stop the preview, report the
                    // change.
                    settings.fallSettings.startVolume = (Float)newValue;
                    soundPlayer.stop();
                    notifySettingsChanged();
                    return true;
                }
            });

            startVolumePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    soundPlayer.playSound(context, settings.fallSettings.startVolume, true,
                            purchaseHelper.appSettings.nightModeSoundUseSystemVolume, false,
                            settings.fallSettings.sound.createSound(context), 3, true);
                    return true;
                }
            });

            // Runs last, after every field and listener is in place, so the first summaries
            // reflect the loaded settings.
            refreshUi();
        }
    }
    SoundSettingsFragment soundFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must exist before loadSettings, which fills its settings and attaches it.
        soundFragment = new SoundSettingsFragment();
        loadSettings(soundFragment, savedInstanceState);
        soundFragment.soundPlayer = new SoundManager(this);
    }

    @Override
    public void onBackPressed() {
        // The preview stops before super runs, because super returns the result and leaves the
        // screen.
        soundFragment.soundPlayer.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A preview still playing when the screen goes (rotated, or left another way) ends here.
        soundFragment.soundPlayer.stop();
        super.onDestroy();
    }
}
