/*
 * Builds the settings screen for the meditation sound played while falling asleep. It has two
 * minute lists, start and final volume sliders, an autostart switch outside Pro builds, and an
 * article link. The activity creates the fragment, passes it to loadSettings, then gives it a
 * SoundManager, which it stops on back navigation and in onDestroy. In the fragment each control
 * is set from settings.fallSettings, and each change listener writes back and calls
 * notifySettingsChanged. Clicking a volume slider starts a preview sound at the stored volume,
 * dragging changes that preview's volume, and letting go or committing a new value stops it.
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

import app.main.AppHelper;

import slider.SliderListener;

import net.jayschwa.android.preference.SliderPreference;

/**
 * Settings screen for the meditation sound. The activity owns the sound preview and stops it on
 * back navigation and when it is destroyed.
 */
public class FallSettingsMeditationActivity extends FallSettingsBaseActivity {
    /**
     * Kept so that onBackPressed and onDestroy can reach the fragment's soundPlayer.
     */
    MeditationSettingsFragment meditationFragment;

    @Override
    public void onBackPressed() {
        // Stop the preview before leaving so it does not keep playing after the screen closes.
        // This assumes onCreate has already set meditationFragment and its soundPlayer.
        meditationFragment.soundPlayer.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A preview still playing when the screen goes (rotated, or left another way) ends here.
        meditationFragment.soundPlayer.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        meditationFragment = new MeditationSettingsFragment();
        loadSettings(meditationFragment, savedInstanceState);

        // Assigned after loadSettings. The fragment reads soundPlayer only in click, change and
        // slider callbacks, never in onCreate or refreshUi, so it has to exist by the time the
        // user touches a control rather than while the fragment is built.
        meditationFragment.soundPlayer = new SoundManager(this);
    }


    public static class MeditationSettingsFragment extends FallSettingsBaseFragment implements SliderListener {
        ListPreference startMinutesList, endMinutesList;
        SliderPreference startVolumeSlider, finalVolumeSlider;
        SwitchPreference autostartSwitch;
        /**
         * Public so the activity can assign it, and the activity also stops it when the screen is
         * left.
         */
        public SoundManager soundPlayer;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_meditation);

            //--- startMinutesList ---
            startMinutesList = (ListPreference) findPreference("fallMeditationStartMinutes");
            startMinutesList.setValue(String.valueOf(settings.fallSettings.meditationStartMinutes));
            AppHelper.showSoundPicker(startMinutesList, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list value is a string: entry "10" stores 10, and a non-numeric entry
                    // would throw NumberFormatException.
                    settings.fallSettings.meditationStartMinutes = Integer.valueOf((String) newValue);
                    notifySettingsChanged();
                    return true;
                }
            }, null);

            //--- endMinutesList ---
            endMinutesList = (ListPreference) findPreference("fallMeditationEndMinutesFromDuration");
            endMinutesList.setValue(String.valueOf(settings.fallSettings.meditationEndMinutesFromDuration));
            AppHelper.showSoundPicker(endMinutesList, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stored as whole minutes, parsed the same way as the start list.
                    settings.fallSettings.meditationEndMinutesFromDuration = Integer.valueOf((String) newValue);
                    notifySettingsChanged();
                    return true;
                }
            }, null);

            //--- finalVolumeSlider ---
            finalVolumeSlider = (SliderPreference) findPreference("fallMeditationFinalVolume");
            finalVolumeSlider.d(settings.fallSettings.meditationFinalVolume);
            finalVolumeSlider.n = this;
            finalVolumeSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Plays the sleep resource at the stored final volume, not the slider's live
                    // position, and takes the choice of system volume from the app-wide
                    // nightModeSoundUseSystemVolume setting.
                    soundPlayer.start(settings.fallSettings.meditationFinalVolume, true, purchaseHelper.appSettings.nightModeSoundUseSystemVolume, false, AppHelper.getRawResourceId(context, "sleep"), null, AppHelper.getRawResourceId(context, "sleep"), 3, true);
                    return true;
                }
            });
            finalVolumeSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.fallSettings.meditationFinalVolume = (Float)newValue;
                    // Stopping right after storing the value means a committed change ends any
                    // preview the click started.
                    soundPlayer.stop();
                    notifySettingsChanged();
                    return true;
                }
            });

            //--- startVolumeSlider ---
            startVolumeSlider = (SliderPreference) findPreference("fallMeditationStartVolume");
            startVolumeSlider.d(settings.fallSettings.meditationStartVolume);
            startVolumeSlider.n = this;
            startVolumeSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The start slider previews a different resource, relax, at
                    // meditationStartVolume.
                    soundPlayer.start(settings.fallSettings.meditationStartVolume, true, purchaseHelper.appSettings.nightModeSoundUseSystemVolume, false, AppHelper.getRawResourceId(context, "relax"), null, AppHelper.getRawResourceId(context, "relax"), 3, true);
                    return true;
                }
            });
            startVolumeSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.fallSettings.meditationStartVolume = (Float)newValue;
                    soundPlayer.stop();
                    notifySettingsChanged();
                    return true;
                }
            });

            //--- auto start switch ---
            autostartSwitch = (SwitchPreference) findPreference("fallMeditationAutostart");
            // Shows meditationActive, the same flag the quick screen's autostart switch clears
            // when that switch is turned on.
            autostartSwitch.setChecked(settings.fallSettings.meditationActive);
            // Pro builds remove the autostart switch and register no listener, so
            // meditationActive keeps whatever value it already had.
            if(AppHelper.isProBuild()) {
                AppHelper.removePreferenceFromTree(this, autostartSwitch);
            } else {
                autostartSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        settings.fallSettings.meditationActive = (Boolean) newValue;
                        // Meditation and quick autostart exclude each other. Switching this one on
                        // clears sleepAidActive, while switching it off leaves sleepAidActive
                        // untouched.
                        if (settings.fallSettings.meditationActive)
                            settings.fallSettings.sleepAidActive = false;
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
                    // The open is logged under the label lull before the article is shown.
                    AppHelper.logArticleOpen(context, "lull");
                    AppHelper.openUrl(context, "http://vendor.example/gentlewakeup/articles/how-to-fall-asleep-faster");
                    return true;
                }
            });

            // Runs only after all four controls are assigned, because refreshUi uses each of them.
            refreshUi();
        }

        @Override
        public void refreshUi() {
            // Unlike the light screen, no control is enabled or disabled here, and only the
            // summaries are refreshed.
            startMinutesList.setSummary(String.format(context.getString(R.string.decrement_gently_time), AppHelper.formatStartMinutes(context, settings.fallSettings.meditationStartMinutes)));
            endMinutesList.setSummary(String.format(context.getString(R.string.reach_final_time), AppHelper.formatAtEndLabel(context, settings.fallSettings.meditationEndMinutesFromDuration)));
            // Multiplying by 100.0 makes the product a double: 0.4 shows as "40 %".
            finalVolumeSlider.setSummary(String.format("%.0f %%", 100.0 * settings.fallSettings.meditationFinalVolume));
            startVolumeSlider.setSummary(String.format("%.0f %%", 100.0 * settings.fallSettings.meditationStartVolume));
        }

        @Override
        public void onSliderChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
            // Dragging changes the preview volume live, and onStopTracking ends the preview.
            soundPlayer.setVolume(progress);
        }

        @Override
        public void onStopTracking() {
            // Ends the preview when the user lets go of a slider, so the clicked preview keeps
            // playing only while dragging continues.
            soundPlayer.stop();
        }
    } //end class MeditationSettingsFragment
}
