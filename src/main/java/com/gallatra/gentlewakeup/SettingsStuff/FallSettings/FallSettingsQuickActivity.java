/*
 * Builds the settings screen for the quick breathing aid used while falling asleep. It has a
 * play-sound switch, two minute lists, and start and final volume sliders. It also takes start and
 * end breath rates as typed numbers, shows autostart and quick-setup switches outside Pro builds,
 * and has an article link. As on the meditation screen, the activity creates the fragment, passes
 * it to loadSettings, hands it a SoundManager and stops that player on back navigation and in
 * onDestroy. Every control is read from settings.fallSettings, and every change is written back
 * there before notifySettingsChanged is called. refreshUi disables the minute lists and volume
 * sliders while quickPlaySound is off, and it shows breath rates as whole numbers.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import app.audio.SoundManager;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.countdowns.R;

import app.main.FloatCallback;
import app.main.AppHelper;

import slider.SliderListener;

import net.jayschwa.android.preference.SliderPreference;

public class FallSettingsQuickActivity extends FallSettingsBaseActivity {
    /**
     * Held so that onBackPressed and onDestroy can stop the fragment's soundPlayer.
     */
    QuickSettingsFragment quickFragment;

    @Override
    public void onBackPressed() {
        // Stop the preview before leaving. This relies on onCreate having assigned
        // quickFragment and its soundPlayer.
        quickFragment.soundPlayer.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A preview still playing when the screen goes (rotated, or left another way) ends here.
        quickFragment.soundPlayer.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        quickFragment = new QuickSettingsFragment();
        loadSettings(quickFragment, savedInstanceState);

        // The player is assigned after loadSettings, and the fragment uses it only in callbacks
        // that run on user input.
        quickFragment.soundPlayer = new SoundManager(this);
    }

    /**
     * Mirrors the quick fields of settings.fallSettings. Changes go through notifySettingsChanged.
     */
    public static class QuickSettingsFragment extends FallSettingsBaseFragment implements SliderListener {
        SwitchPreference autostartSwitch, setupSwitch;
        SwitchPreference playSoundSwitch;
        Preference startBreathsPreference, endBreathsPreference;
        ListPreference startMinutesList, endMinutesList;
        SliderPreference startVolumeSlider, finalVolumeSlider;
        /**
         * Set by the activity and stopped by it when the screen is left.
         */
        public SoundManager soundPlayer;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_quicksleep);

            //--- playSoundSwitch ---
            playSoundSwitch = (SwitchPreference) findPreference("fallQuickPlaySound");
            // quickPlaySound decides, in refreshUi, whether the minute lists and volume
            // sliders are enabled. The breath-rate entries stay enabled either way.
            playSoundSwitch.setChecked(settings.fallSettings.quickPlaySound);
            playSoundSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.fallSettings.quickPlaySound = (Boolean) newValue;
                    notifySettingsChanged();
                    return true;
                }
            });

            //--- startMinutesList ---
            startMinutesList = (ListPreference) findPreference("fallQuickStartMinutes");
            startMinutesList.setValue(String.valueOf(settings.fallSettings.quickStartMinutes));
            AppHelper.showSoundPicker(startMinutesList, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Entry "20" stores 20, and the value must parse as an int or Integer.valueOf
                    // throws.
                    settings.fallSettings.quickStartMinutes = Integer.valueOf((String) newValue);
                    notifySettingsChanged();
                    return true;
                }
            }, null);

            //--- endMinutesList ---
            endMinutesList = (ListPreference) findPreference("fallQuickEndMinutesFromDuration");
            endMinutesList.setValue(String.valueOf(settings.fallSettings.quickEndMinutesFromDuration));
            AppHelper.showSoundPicker(endMinutesList, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Parsed the same way as the start list, as whole minutes.
                    settings.fallSettings.quickEndMinutesFromDuration = Integer.valueOf((String) newValue);
                    notifySettingsChanged();
                    return true;
                }
            }, null);

            //--- finalVolumeSlider ---
            finalVolumeSlider = (SliderPreference) findPreference("fallQuickFinalVolume");
            finalVolumeSlider.d(settings.fallSettings.quickFinalVolume);
            finalVolumeSlider.n = this;
            finalVolumeSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Both volume sliders preview the same breathin resource, and only the volume
                    // differs: the final volume here, the start volume below.
                    soundPlayer.start(settings.fallSettings.quickFinalVolume, true, purchaseHelper.appSettings.nightModeSoundUseSystemVolume, false, AppHelper.getRawResourceId(context, "breathin"), null, AppHelper.getRawResourceId(context, "breathin"), 3, true);
                    return true;
                }
            });
            finalVolumeSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.fallSettings.quickFinalVolume = (Float)newValue;
                    // Stopping after the store ends the preview the click started once a new
                    // volume is committed.
                    soundPlayer.stop();
                    notifySettingsChanged();
                    return true;
                }
            });

            //--- startVolumeSlider ---
            startVolumeSlider = (SliderPreference) findPreference("fallQuickStartVolume");
            startVolumeSlider.d(settings.fallSettings.quickStartVolume);
            startVolumeSlider.n = this;
            startVolumeSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same preview as the final slider, played at quickStartVolume.
                    soundPlayer.start(settings.fallSettings.quickStartVolume, true, purchaseHelper.appSettings.nightModeSoundUseSystemVolume, false, AppHelper.getRawResourceId(context, "breathin"), null, AppHelper.getRawResourceId(context, "breathin"), 3, true);
                    return true;
                }
            });
            startVolumeSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.fallSettings.quickStartVolume = (Float)newValue;
                    soundPlayer.stop();
                    notifySettingsChanged();
                    return true;
                }
            });

            //--- startBreathsPreference ---
            startBreathsPreference = findPreference("fallQuickStartBreathsPerMinute");
            startBreathsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog is seeded with the current rate as text, for example "6". The
                    // answer arrives later in onNumberEntered, after this click handler has
                    // already returned.
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(settings.fallSettings.quickStartBreathsPerMinute), false, false, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float f) {
                            // Rates below 1 are raised to 1 and the rest are rounded to the
                            // nearest int: 0.3 stores 1, 12.6 stores 13 and 12.4 stores 12.
                            settings.fallSettings.quickStartBreathsPerMinute = Math.round(Math.max(1, f));
                            notifySettingsChanged();
                        }
                    });

                    return false;
                }
            });

            //--- endBreathsPreference ---
            endBreathsPreference = findPreference("fallQuickEndBreathsPerMinute");
            endBreathsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(settings.fallSettings.quickEndBreathsPerMinute), false, false, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float f) {
                            // Same clamp and rounding as the start rate, so the end rate is also
                            // at least 1.
                            settings.fallSettings.quickEndBreathsPerMinute = Math.round(Math.max(1, f));
                            notifySettingsChanged();
                        }
                    });
                    return false;
                }
            });

            //--- auto start switch ---
            autostartSwitch = (SwitchPreference) findPreference("fallQuickAutostart");
            // The switch shows sleepAidActive. On Pro builds it is removed and gets no listener,
            // so the flag stays as stored.
            autostartSwitch.setChecked(settings.fallSettings.sleepAidActive);
            if(AppHelper.isProBuild()) {
                AppHelper.removePreferenceFromTree(this, autostartSwitch);
            } else {
                autostartSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        settings.fallSettings.sleepAidActive = (Boolean) newValue;
                        // Quick and meditation autostart exclude each other. Only switching this
                        // one on clears meditationActive.
                        if (settings.fallSettings.sleepAidActive)
                            settings.fallSettings.meditationActive = false;
                        notifySettingsChanged();
                        return true;
                    }
                });
            }

            //--- quick setup switch ---
            setupSwitch = (SwitchPreference) findPreference("fallQuickSetup");
            // Shows quickSetup, and like autostart it can be changed only outside Pro builds,
            // where it is removed with no listener.
            setupSwitch.setChecked(settings.fallSettings.quickSetup);
            if(AppHelper.isProBuild()) {
                AppHelper.removePreferenceFromTree(this, setupSwitch);
            } else {
                setupSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        settings.fallSettings.quickSetup = (Boolean) newValue;
                        notifySettingsChanged();
                        return true;
                    }
                });
            }

            //--- show article ---
            Preference articlePreference = findPreference("article");
            articlePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The open is logged under sleepaid before the article opens.
                    AppHelper.logArticleOpen(context, "sleepaid");
                    AppHelper.openUrl(context, "http://vendor.example/gentlewakeup/articles/sleep-aid");
                    return true;
                }
            });

            // Runs last because refreshUi reads the minute lists, the volume sliders and both
            // breath preferences, all of which are assigned above.
            refreshUi();
        }

        @Override
        public void refreshUi() {
            // Only the four sound controls follow quickPlaySound, while the breath rates and the
            // switches stay enabled either way.
            startMinutesList.setEnabled(settings.fallSettings.quickPlaySound);
            startMinutesList.setSummary(String.format(context.getString(R.string.decrement_gently_time), AppHelper.formatStartMinutes(context, settings.fallSettings.quickStartMinutes)));
            endMinutesList.setEnabled(settings.fallSettings.quickPlaySound);
            endMinutesList.setSummary(String.format(context.getString(R.string.reach_final_time), AppHelper.formatAtEndLabel(context, settings.fallSettings.quickEndMinutesFromDuration)));
            // %d takes the int rate, so 6 gives "6 " followed by the breaths_per_minute text.
            startBreathsPreference.setSummary(String.format("%d %s", settings.fallSettings.quickStartBreathsPerMinute, context.getString(R.string.breaths_per_minute)));
            endBreathsPreference.setSummary(String.format("%d %s", settings.fallSettings.quickEndBreathsPerMinute, context.getString(R.string.breaths_per_minute)));
            finalVolumeSlider.setEnabled(settings.fallSettings.quickPlaySound);
            // A volume of 0.75 shows as "75 %".
            finalVolumeSlider.setSummary(String.format("%.0f %%", 100.0 * settings.fallSettings.quickFinalVolume));
            startVolumeSlider.setEnabled(settings.fallSettings.quickPlaySound);
            startVolumeSlider.setSummary(String.format("%.0f %%", 100.0 * settings.fallSettings.quickStartVolume));
        }

        @Override
        public void onSliderChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
            // While the slider moves, the preview's volume follows its position without being
            // stored, since the change listener stores the final value.
            soundPlayer.setVolume(progress);
        }

        @Override
        public void onStopTracking() {
            // Letting go of either volume slider ends the preview.
            soundPlayer.stop();
        }
    } //end class QuickSettingsFragment
}
