/*
 * Builds the settings screen for the light that changes while the user falls asleep. It offers an
 * on/off switch, two minute lists for when the change starts and when it reaches its final level,
 * and sliders for the start and final alpha. The activity only hands a new LightSettingsFragment
 * to loadSettings. The fragment copies each stored value from settings.fallSettings into its
 * preference, and each change listener writes the new value back and calls notifySettingsChanged.
 * refreshUi then derives every enabled flag and summary from those fields, so all four controls
 * follow lightActive, while slider drags and clicks paint a view gray at the level of the alpha.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.graphics.Color;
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

public class FallSettingsLightActivity extends FallSettingsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment is built on each onCreate and passed to loadSettings together with
        // savedInstanceState.
        loadSettings(new LightSettingsFragment(), savedInstanceState);
    }

    /**
     * Implements SliderListener: onSliderChanged paints a gray preview while an alpha slider is
     * dragged, and onStopTracking has nothing to do on this screen.
     */
    public static class LightSettingsFragment extends FallSettingsBaseFragment implements SliderListener {
        ListPreference startMinutesList, endMinutesList;
        SwitchPreference activeSwitch;
        SliderPreference finalAlphaSlider, startAlphaSlider;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_fall_light);

            //--- active switch ---
            activeSwitch = (SwitchPreference) findPreference("fallLightActive");
            // The checked state comes from settings.fallSettings, so the switch shows the stored
            // value whatever the preference itself held before.
            activeSwitch.setChecked(settings.fallSettings.lightActive);
            activeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the switch's new checked state boxed as a Boolean, and returning
                    // true lets the switch take that state.
                    settings.fallSettings.lightActive = (Boolean) newValue;
                    notifySettingsChanged();
                    return true;
                }
            });

            //--- startMinutesList ---
            startMinutesList = (ListPreference) findPreference("fallLightStartMinutes");
            // ListPreference values are strings, so the int minutes become their decimal text, and
            // an entry is selected only if the list holds that exact value.
            startMinutesList.setValue(String.valueOf(settings.fallSettings.lightStartMinutes));
            // This change listener is handed to AppHelper.showSoundPicker rather than set on the
            // list directly, as are the other minute lists in this document.
            AppHelper.showSoundPicker(startMinutesList, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Integer.valueOf parses the chosen entry, so "15" stores 15, and an entry
                    // that is not a whole number would throw NumberFormatException here.
                    settings.fallSettings.lightStartMinutes = Integer.valueOf((String) newValue);
                    notifySettingsChanged();
                    return true;
                }
            }, null);

            //--- endMinutesList ---
            endMinutesList = (ListPreference) findPreference("fallLightEndMinutesFromDuration");
            endMinutesList.setValue(String.valueOf(settings.fallSettings.lightEndMinutesFromDuration));
            AppHelper.showSoundPicker(endMinutesList, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same parsing as the start list: entry "5" stores 5 in
                    // lightEndMinutesFromDuration.
                    settings.fallSettings.lightEndMinutesFromDuration = Integer.valueOf((String) newValue);
                    notifySettingsChanged();
                    return true;
                }
            }, null);

            //--- finalAlphaSlider ---
            finalAlphaSlider = (SliderPreference) findPreference("fallLightFinalAlpha");
            finalAlphaSlider.d(settings.fallSettings.lightFinalAlpha);
            finalAlphaSlider.n = this;
            finalAlphaSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Alpha in 0..1 maps to a gray level in 0..255 by truncation: 0.5 gives
                    // (int)127.5 = 127, so rgb(127,127,127). The stored value is used, not the
                    // slider's live position.
                    int gray = (int) (255.0 * settings.fallSettings.lightFinalAlpha);
                    finalAlphaSlider.q.setBackgroundColor(Color.rgb(gray,gray,gray));
                    return true;
                }
            });
            finalAlphaSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The slider reports a Float, which is stored unchanged as the final alpha.
                    settings.fallSettings.lightFinalAlpha = (Float)newValue;
                    notifySettingsChanged();
                    return true;
                }
            });

            //--- startAlphaSlider ---
            startAlphaSlider = (SliderPreference) findPreference("fallLightStartAlpha");
            startAlphaSlider.d(settings.fallSettings.lightStartAlpha);
            startAlphaSlider.n = this;
            startAlphaSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same mapping as the final slider but from lightStartAlpha: 0.2 gives 51.
                    int gray = (int) (255.0 * settings.fallSettings.lightStartAlpha);
                    startAlphaSlider.q.setBackgroundColor(Color.rgb(gray,gray,gray));
                    return true;
                }
            });
            startAlphaSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.fallSettings.lightStartAlpha = (Float)newValue;
                    notifySettingsChanged();
                    return true;
                }
            });

            // Runs only after all four fields are assigned, because refreshUi dereferences
            // every one of them.
            refreshUi();
        }

        @Override
        public void refreshUi() {
            // Every control here follows lightActive, so switching it off greys out both lists and
            // both sliders while their stored values are kept.
            startMinutesList.setEnabled(settings.fallSettings.lightActive);
            // decrement_gently_time is a format string whose one argument is the text from
            // formatStartMinutes.
            startMinutesList.setSummary(String.format(context.getString(R.string.decrement_gently_time), AppHelper.formatStartMinutes(context, settings.fallSettings.lightStartMinutes)));
            endMinutesList.setEnabled(settings.fallSettings.lightActive);
            endMinutesList.setSummary(String.format(context.getString(R.string.reach_final_time), AppHelper.formatAtEndLabel(context, settings.fallSettings.lightEndMinutesFromDuration)));
            finalAlphaSlider.setEnabled(settings.fallSettings.lightActive);
            // Alpha is shown as a whole percent: 0.4 becomes 40.0 and %.0f prints "40 %", the %%
            // giving a literal percent sign.
            finalAlphaSlider.setSummary(String.format("%.0f %%", 100*settings.fallSettings.lightFinalAlpha));
            startAlphaSlider.setEnabled(settings.fallSettings.lightActive);
            startAlphaSlider.setSummary(String.format("%.0f %%", 100*settings.fallSettings.lightStartAlpha));
        }

        @Override
        public void onSliderChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
            // Live preview while dragging: progress 0.2 gives (int)51.0 = 51, so the view turns
            // rgb(51,51,51). Nothing is stored here, since the change listener stores the value.
            int gray = (int) (255.0 * progress);
            view.setBackgroundColor(Color.rgb(gray,gray,gray));
        }

        /**
         * Left empty, so the gray preview stays as last painted when the drag ends.
         */
        @Override
        public void onStopTracking() {
        }
    } //end class LightSettingsFragment
}
