/*
 * Lamp settings screen with a single slider for the light's alpha. Dragging paints a grey preview
 * and, when lightUseBrightness is on, drives the system brightness live. A click stores the
 * current brightness and applies the saved lamp level, and the end of a drag restores the stored
 * brightness. A change saves lightAlpha together with a derived 0 to 255 lightBrightness. The
 * activity creates the BrightnessController and saves its state.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.SeekBar;

import app.audio.BrightnessController;
import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;
import slider.SliderListener;

import com.gallatra.countdowns.R;

import net.jayschwa.android.preference.SliderPreference;

public class LampSettingsActivity extends SettingsActivity {

    /**
     * Kept so that onSaveInstanceState can reach the fragment's controller.
     */
    LampSettingsFragment lampFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lampFragment = new LampSettingsFragment();
        attachFragment(lampFragment, savedInstanceState);
        // Assigned after attach; the fragment reads it only inside slider and click callbacks.
        lampFragment.brightnessController = new BrightnessController(
                this.getContentResolver(), this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        lampFragment.brightnessController.saveState(savedInstanceState);
    }

    public static class LampSettingsFragment extends BaseBillingFragment {


        @Override
        public void refreshUi() {
            // Shown as a whole percent, for example 0.6 becomes "60 %".
            lampAlphaSlider.setSummary(String.format("%.0f %%", purchaseHelper.appSettings.lightAlpha * 100));
        }

        SliderPreference lampAlphaSlider;

        public BrightnessController brightnessController;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_lamp);

            lampAlphaSlider = (SliderPreference) findPreference("lightAlpha");
            lampAlphaSlider.b(0.1f);
            lampAlphaSlider.d(purchaseHelper.appSettings.lightAlpha);
            lampAlphaSlider.n = new SliderListener() {
                @Override
                public void onSliderChanged(SeekBar bar, float progress, boolean fromUser, View slidingView) {
                    // Same truncating mapping as elsewhere: 0.5 gives grey 127, which is used both
                    // for the preview and, when enabled, as the live brightness.
                    int grey = (int) (progress * 255.0);
                    slidingView.setBackgroundColor(Color.rgb(grey, grey, grey));
                    if (purchaseHelper.appSettings.lightUseBrightness)
                        brightnessController.setSystemBrightness(grey);
                }

                @Override
                public void onStopTracking() {
                    // Restores the brightness stored on click and gives up control once the drag
                    // ends.
                    if (purchaseHelper.appSettings.lightUseBrightness) {
                        brightnessController.setSystemBrightness(brightnessController.getSavedBrightness());
                        brightnessController.uncontrolBrightness();
                    }
                }
            };
            lampAlphaSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    int grey = (int) (purchaseHelper.appSettings.lightAlpha * 255.0);
                    lampAlphaSlider.q.setBackgroundColor(Color.rgb(grey, grey, grey));
                    if (purchaseHelper.appSettings.lightUseBrightness) {
                        // The current brightness is stored first so it can be restored later. The
                        // screen is then set to the saved lamp level, so the preview starts at
                        // that level.
                        brightnessController.storeAndControlBrightness();
                        brightnessController.setSystemBrightness(purchaseHelper.appSettings.lightBrightness);
                    }
                    return true;
                }
            });
            AppHelper.showSoundPicker(lampAlphaSlider, this, context, activity, purchaseHelper,
                    901, new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            purchaseHelper.appSettings.lightAlpha = (Float) newValue;
                            // The brightness is derived by rounding, for example alpha 0.3 gives
                            // 76.5, which rounds to 77.
                            purchaseHelper.appSettings.lightBrightness = (int) Math.round(purchaseHelper.appSettings.lightAlpha * 255.0);
                            if (purchaseHelper.appSettings.lightUseBrightness) {
                                // Puts back the brightness that was stored before the slider was
                                // used.
                                brightnessController.setSystemBrightness(brightnessController.getSavedBrightness());
                            }
                            finishPurchaseFlow();
                            return true;
                        }
                    }, null);
            refreshUi();
        }
    }
}
