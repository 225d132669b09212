/*
 * Builds the full night-mode settings screen: each preference is loaded from the stored
 * nightModeSettings in onCreate and, on change, writes the new value back to those settings and
 * calls finishPurchaseFlow. refreshUi enables the light-related entries only while lightActive is
 * on and the sound entries only while soundActive is on, and writes percentage summaries. The
 * activity creates the fragment, then gives it a BrightnessController built from the saved bundle
 * and a SoundManager, and stops that player on back and on destroy. Sound previews play on
 * STREAM_MUSIC from the provider picker and from a tap on the volume entry.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import app.audio.BrightnessController;
import app.audio.SoundManager;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import com.gallatra.countdowns.R;

import playlist.CompletionCallback;
import playlist.SoundProvider;

import java.util.HashSet;

import slider.SliderListener;
import net.jayschwa.android.preference.SliderPreference;

public class NightModeSettingsActivity extends SettingsActivity {

    /**
     * Held so the back, destroy and save-state handlers can reach the fragment's player and
     * brightness controller.
     */
    NightModeSettingsFragment nightModeFragment;


    @Override
    public void onBackPressed(){
        // Stopping before super ends any preview started on this screen as soon as the user backs
        // out.
        nightModeFragment.soundPlayer.stop();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A preview still playing when the screen goes (rotated, or left another way) ends here.
        nightModeFragment.soundPlayer.stop();
        super.onDestroy();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nightModeFragment = new NightModeSettingsFragment();
        attachFragment(nightModeFragment, savedInstanceState);

        // The controller receives savedInstanceState, which is null on a first start; after
        // recreation it is the bundle that onSaveInstanceState passed to saveState.
        nightModeFragment.brightnessController = new BrightnessController(getContentResolver(), this, savedInstanceState);
        nightModeFragment.soundPlayer = new SoundManager(this);
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Pairs with the constructor call in onCreate, which receives this same bundle when the
        // activity is recreated.
        nightModeFragment.brightnessController.saveState(savedInstanceState);
    }



    /**
     * Implements SliderListener so the fragment itself can serve as the volume slider's listener;
     * the two alpha sliders get their own anonymous listeners instead.
     */
    public static class NightModeSettingsFragment extends BaseBillingFragment implements SliderListener{
        SwitchPreference lightActivePref;
        SliderPreference alphaPref;
        SliderPreference moonAlphaPref;
        SwitchPreference soundActivePref;
        MultiSelectListPreference clockInfoPref;
        SwitchPreference screenSaverPref;
        SliderPreference zoomPref;

        ListPreference soundCategoryPref;
        ListPreference soundProviderPref;
        SliderPreference volumePref;

        /**
         * Both are assigned by the activity after attachFragment, not by the fragment itself.
         */
        public BrightnessController brightnessController;
        public SoundManager soundPlayer;

        SwitchPreference chargingAdvicesPref;
        SwitchPreference wrapTextPref;


        @Override
        public void refreshUi() {
            // Every light-related entry below follows lightActive and every sound entry follows
            // soundActive, so turning a switch off disables its dependent settings.
            alphaPref.setEnabled(purchaseHelper.appSettings.nightModeSettings.lightActive);
            // Fractions are shown as whole percents; for example, infoAlpha 0.35 becomes "35 %".
            alphaPref.setSummary(String.format("%.0f %%", purchaseHelper.appSettings.nightModeSettings.infoAlpha*100f));

            moonAlphaPref.setEnabled(purchaseHelper.appSettings.nightModeSettings.lightActive);
            moonAlphaPref.setSummary(String.format("%.0f %%", purchaseHelper.appSettings.nightModeSettings.infoAlphaMoon*100f));

            screenSaverPref.setEnabled(purchaseHelper.appSettings.nightModeSettings.lightActive);
            // The number passed to the format string is 100 minus the zoom percent; for example,
            // zoom 0.8 gives 20.0.
            screenSaverPref.setSummary(String.format(context.getString(R.string.move_clock_oled), 100f-purchaseHelper.appSettings.nightModeSettings.zoom*100f));

            zoomPref.setEnabled(purchaseHelper.appSettings.nightModeSettings.lightActive);
            zoomPref.setSummary(String.format("%.0f %%", purchaseHelper.appSettings.nightModeSettings.zoom*100f));


            soundProviderPref.setEnabled(purchaseHelper.appSettings.nightModeSettings.soundActive);
            // The summary is built from a fresh provider created from the stored sound record.
            soundProviderPref.setSummary(AppHelper.describePlaylist(context, purchaseHelper.appSettings.nightModeSettings.sound.createSound(context)));

            soundCategoryPref.setEnabled(purchaseHelper.appSettings.nightModeSettings.soundActive);
            // The stored category value is passed together with the list preference to find the
            // title shown as the summary.
            soundCategoryPref.setSummary(AppHelper.findStringEntryTitle(purchaseHelper.appSettings.nightModeSettings.sound.category, soundCategoryPref));
            volumePref.setEnabled(purchaseHelper.appSettings.nightModeSettings.soundActive);
            // soundVolume is also a fraction, so 0.6 shows as "60 %".
            volumePref.setSummary(String.format("%.0f %%", 100.0*purchaseHelper.appSettings.nightModeSettings.soundVolume));

            clockInfoPref.setEnabled(purchaseHelper.appSettings.nightModeSettings.lightActive);
            wrapTextPref.setEnabled(purchaseHelper.appSettings.nightModeSettings.lightActive);
            chargingAdvicesPref.setEnabled(purchaseHelper.appSettings.nightModeSettings.lightActive);
        }



        void setupProviderListener()
        {
            soundProviderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Any running preview is stopped before the new provider is resolved.
                    soundPlayer.stop();

                    // The provider is resolved from the current sound record and the chosen list
                    // value; it is final so that the callback below can play and save it.
                    final SoundProvider provider = AppHelper.resolveSound(context, purchaseHelper.appSettings.nightModeSettings.sound, (String) newValue, soundProviderPref);
                    // onMenuAction may finish later. Playing, applying the provider to sound
                    // and saving all wait for the completion callback.
                    provider.onMenuAction(activity, context, activity, new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            // Previews the new provider at volume 0.5 once it is ready.
                            soundPlayer.playSound(context, 0.5f, false, false, false, provider, AudioManager.STREAM_MUSIC, true);

                            // Saving happens here rather than through the preference itself, which
                            // is why the listener returns false.
                            AppHelper.saveSoundSelection(context, purchaseHelper.appSettings.nightModeSettings.sound, provider, activity, soundProviderPref, activity.settingsFragment, purchaseHelper, true, "soundNaturalSleep");
                            finishPurchaseFlow();
                        }
                    });

                    // Returning false tells Android not to store newValue in the ListPreference on
                    // its own.
                    return false; //handled asynchronously
                }
            });
        }



        /**
         * Called from onCreate and from the category listener, and in both places only when the
         * build is not a pro build.
         */
        public void updateSoundProvider(){
            //recreate provider
            AppHelper.applySoundChange(context, purchaseHelper.appSettings.nightModeSettings.sound, soundProviderPref, activity, purchaseHelper, true, "soundNaturalSleep");
        }


        @Override
        public void onSliderChanged(SeekBar seekBar, float value, boolean fromUser, View tapArea) {

            // Each slider move changes the running preview's volume without saving it; the stored
            // value is set in the volume preference's change listener.
            soundPlayer.setVolume(value);
        }



        @Override
        public void onStopTracking() {
            // Releasing the slider stops the preview.
            soundPlayer.stop();
        }



        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every findPreference below expects its key to exist in this resource; a key that is
            // not there yields null and fails on the next call.
            addPreferencesFromResource(R.xml.pref_night_mode);

            clockInfoPref = (MultiSelectListPreference) findPreference("clockInfo");
            // The multi-select starts from the stored display settings, and each change replaces
            // them with the new HashSet.
            clockInfoPref.setValues(purchaseHelper.appSettings.nightModeSettings.displaySettings.getValues());
            clockInfoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.nightModeSettings.displaySettings.setValues((HashSet) newValue);
                    finishPurchaseFlow();
                    return true;
                }
            });

            alphaPref = (SliderPreference) findPreference("infoAlphaNightMode");
            alphaPref.b(0.01f);
            alphaPref.d(purchaseHelper.appSettings.nightModeSettings.infoAlpha);

            // While the slider is dragged, each value is applied as q's alpha.
            alphaPref.n = new SliderListener() {
                @Override
                public void onSliderChanged(SeekBar seekBar, float value, boolean fromUser, View tapArea) {
                    alphaPref.q.setAlpha(value);
                }

                @Override
                public void onStopTracking() {}
            };
            // A tap resets q's alpha to the stored infoAlpha rather than to the last dragged
            // value.
            alphaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alphaPref.q.setAlpha(purchaseHelper.appSettings.nightModeSettings.infoAlpha);
                    return true;
                }
            });



            // The change listener handed to showSoundPicker is what stores the slider result in
            // infoAlpha; 901 is the same request code the other sliders pass.
            AppHelper.showSoundPicker(alphaPref, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.nightModeSettings.infoAlpha = (Float)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            }, null);


            // Same pattern as the light alpha slider, applied to infoAlphaMoon.
            moonAlphaPref = (SliderPreference) findPreference("infoAlphaNightModeMoon");
            moonAlphaPref.b(0.05f);
            moonAlphaPref.d(purchaseHelper.appSettings.nightModeSettings.infoAlphaMoon);

            moonAlphaPref.n = new SliderListener() {
                @Override
                public void onSliderChanged(SeekBar seekBar, float value, boolean fromUser, View tapArea) {
                    moonAlphaPref.q.setAlpha(value);
                }

                @Override
                public void onStopTracking() {}
            };
            moonAlphaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    moonAlphaPref.q.setAlpha(purchaseHelper.appSettings.nightModeSettings.infoAlphaMoon);
                    return true;
                }
            });


            AppHelper.showSoundPicker(moonAlphaPref, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.nightModeSettings.infoAlphaMoon = (Float)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            }, null);


            screenSaverPref = (SwitchPreference) findPreference("nightModeScreenSaver");
            screenSaverPref.setChecked(purchaseHelper.appSettings.nightModeSettings.screenSaver);
            screenSaverPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.nightModeSettings.screenSaver = (Boolean)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });


            // Unlike the two alpha sliders, the zoom slider gets no drag listener and no click
            // handler here.
            zoomPref = (SliderPreference) findPreference("nightModeZoom");

            zoomPref.d(purchaseHelper.appSettings.nightModeSettings.zoom);
            AppHelper.showSoundPicker(zoomPref, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.nightModeSettings.zoom = (Float)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            }, null);


            soundActivePref = (SwitchPreference) findPreference("nightModeSoundActive");
            soundActivePref.setChecked(purchaseHelper.appSettings.nightModeSettings.soundActive);
            soundActivePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.nightModeSettings.soundActive = (Boolean)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });

            soundCategoryPref = (ListPreference) findPreference("nightModeSoundCategory");
            // In a pro build both the category and the provider entries are removed from the tree
            // and neither gets a change listener.
            if(AppHelper.isProBuild())
            {
                AppHelper.removePreferenceFromTree(this, soundCategoryPref);
            }
            else {
                soundCategoryPref.setValue(String.valueOf(purchaseHelper.appSettings.nightModeSettings.sound.category));
                soundCategoryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        purchaseHelper.appSettings.nightModeSettings.sound.category = (String) newValue;
                        // Refreshes the provider for the new category before finishPurchaseFlow
                        // runs.
                        updateSoundProvider();

                        finishPurchaseFlow();
                        return true;
                    }
                });
            }


            soundProviderPref = (ListPreference) findPreference("nightModeSoundProvider");
            if(AppHelper.isProBuild())
            {
                AppHelper.removePreferenceFromTree(this, soundProviderPref);
            }
            else {
                // Runs only outside pro builds, where soundProviderPref is still in the tree.
                updateSoundProvider();
                setupProviderListener();
            }

            volumePref = (SliderPreference) findPreference("nightModeSoundVolume");
            volumePref.d(purchaseHelper.appSettings.nightModeSettings.soundVolume);
            // The fragment listens to this slider: onSliderChanged adjusts the preview volume and
            // onStopTracking stops it.
            volumePref.n = this;
            volumePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // A tap previews the stored sound at the stored volume, also passing the app's
                    // nightModeSoundUseSystemVolume flag.
                    soundPlayer.playSound(context, purchaseHelper.appSettings.nightModeSettings.soundVolume, true, purchaseHelper.appSettings.nightModeSoundUseSystemVolume, false, purchaseHelper.appSettings.nightModeSettings.sound.createSound(context), AudioManager.STREAM_MUSIC, true);

                    return true;
                }
            });
            volumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.nightModeSettings.soundVolume = (Float)newValue;
                    // Committing a new volume ends the preview.
                    soundPlayer.stop();
                    finishPurchaseFlow();
                    return true;
                }
            });

            chargingAdvicesPref = (SwitchPreference) findPreference("chargingAdvices");
            chargingAdvicesPref.setChecked(purchaseHelper.appSettings.nightModeSettings.chargingAdvices);
            chargingAdvicesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.nightModeSettings.chargingAdvices = (Boolean)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });

            wrapTextPref = (SwitchPreference) findPreference("nightModeWrapText");
            wrapTextPref.setChecked(purchaseHelper.appSettings.nightModeSettings.wrapText);
            wrapTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.nightModeSettings.wrapText = (Boolean)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });



            findPreference("article").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Same article link as the easy screen, logged under "sleep" before it is
                    // opened.
                    String url = "http://wakeapp.example/articles/how-to-better-sleep-through-the-night/";

                    AppHelper.logArticleOpen(context, "sleep");
                    AppHelper.openUrl(context, url);
                    return true;
                }
            });


            // Toggling this switch changes which entries refreshUi enables.
            lightActivePref = (SwitchPreference) findPreference("lightActive");
            lightActivePref.setChecked(purchaseHelper.appSettings.nightModeSettings.lightActive);
            lightActivePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.nightModeSettings.lightActive = (Boolean)newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });

            // Applies enabled states and summaries only after every preference field above has
            // been assigned, since refreshUi reads all of them.
            refreshUi();
        }
    }

}
