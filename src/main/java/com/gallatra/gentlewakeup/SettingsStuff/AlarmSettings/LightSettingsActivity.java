/*
 * Lets the user edit the alarm's light settings: an on/off switch, start and ramp minute lists,
 * three brightness sliders (start, final, snooze), a flashlight switch, a camera chooser and a
 * pulse switch. Each control is loaded from settings.alarm, and its listener writes the new value
 * back and calls applySettings. refreshUi rebuilds enabled states and summaries from
 * settings.alarm. The activity owns a BrightnessController that it hands to the fragment and saves
 * on rotation. When purchaseHelper.appSettings.lightUseBrightness is set, the sliders preview a
 * level on the real screen brightness and later put back the stored level.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import app.audio.BrightnessController;
import camera.CameraInfo;
import camera.CameraInfoList;
import app.main.AppHelper;

import com.gallatra.countdowns.R;

import base.BaseSettingsActivity;

import slider.SliderListener;

import net.jayschwa.android.preference.SliderPreference;

import java.util.ArrayList;

public class LightSettingsActivity extends BaseSettingsActivity {

	/**
	 * Kept as a field so onSaveInstanceState can reach the fragment's controller.
	 */
	LightSettingsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is created and attached before the controller is assigned. The controller
		// therefore exists only after this method returns, not during attachFragment.
		fragment = new LightSettingsFragment();
		attachFragment(fragment, savedInstanceState);
		// The controller gets the same bundle that saveState below writes into, so its state
		// survives re-creation.
		fragment.lightController = new BrightnessController(getContentResolver(), this, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Fails if onCreate has not assigned fragment and its controller.
		fragment.lightController.saveState(outState);
	}

	/**
	 * Fragment holding the light preferences; it also gets slider callbacks for all three
	 * brightness sliders.
	 */
	public static class LightSettingsFragment extends BaseSettingsFragment implements SliderListener {

		/**
		 * Assigned from outside by LightSettingsActivity, not by the fragment itself.
		 */
		public BrightnessController lightController;

		SwitchPreference activePreference;
		ListPreference startMinutesPreference;
		ListPreference rampMinutesPreference;
		SliderPreference finalAlphaPreference;
		SwitchPreference flashlightPreference;
		ListPreference cameraPreference;
		SliderPreference startAlphaPreference;
		SliderPreference snoozeAlphaPreference;
		SwitchPreference pulsePreference;

		@Override
		public void refreshUi(){
			// Every control here is greyed out while lightActive is false, so turning light off
			// disables the whole screen except the switch.
			startMinutesPreference.setEnabled(settings.alarm.lightActive);
			startMinutesPreference.setSummary(String.format(context.getString(R.string.increment_gently_time), AppHelper.formatStartMinutes(context,  settings.alarm.lightStartMinutes)));
			rampMinutesPreference.setEnabled(settings.alarm.lightActive);
			rampMinutesPreference.setSummary(AppHelper.formatRampSummary(context,  settings.alarm.lightStartMinutes, settings.alarm.lightRampDurationMinutes));
			finalAlphaPreference.setEnabled(settings.alarm.lightActive);
			// Alphas are stored as fractions and shown as whole percentages, e.g. 0.42 becomes "42
			// %".
			finalAlphaPreference.setSummary(String.format("%.0f %%", settings.alarm.lightFinalAlpha * 100));
			snoozeAlphaPreference.setEnabled(settings.alarm.lightActive);
			snoozeAlphaPreference.setSummary(String.format("%.0f %%", settings.alarm.snoozeAlpha * 100));
			// Null checks are needed because onCreate removes and nulls these two preferences when
			// the device has too few cameras.
			if (flashlightPreference != null) {
				flashlightPreference.setEnabled(settings.alarm.lightActive);
			}
			if (cameraPreference != null) {
				// Choosing a camera only matters when both light and flashlight are on.
				cameraPreference.setEnabled(settings.alarm.lightActive && settings.alarm.lightUseFlashlight);
				// Shows the display name whose entry value matches the stored camera id, not the
				// raw id.
				cameraPreference.setSummary(AppHelper.lookupEntryByValue(settings.alarm.flashLightCameraId, cameraPreference.getEntries(), cameraPreference.getEntryValues()));
			}
			startAlphaPreference.setEnabled(settings.alarm.lightActive);
			startAlphaPreference.setSummary(String.format("%.0f %%", settings.alarm.lightStartAlpha * 100));
			pulsePreference.setEnabled(settings.alarm.lightActive);
		}

		@Override
		public void onSliderChanged(SeekBar seekBar, float progress, boolean fromUser, View colorView){
			// Maps the slider fraction to a 0–255 grey level by truncating, e.g. 0.5 gives 127.
			// The preview swatch uses this level.
			int shade = (int)(progress * 255d);
			colorView.setBackgroundColor(Color.rgb(shade, shade, shade));
			// The real screen brightness follows the drag only when brightness control is turned
			// on in the app settings.
			if (purchaseHelper.appSettings.lightUseBrightness) {
				lightController.setSystemBrightness(shade);
			}
		}

		@Override
		public void onStopTracking(){
			// set saved brightness
			if (purchaseHelper.appSettings.lightUseBrightness) {
				// Puts back the brightness stored when the slider was clicked, then releases
				// control of it.
				lightController.setSystemBrightness(lightController.getSavedBrightness());
				lightController.uncontrolBrightness();
			}
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_light);

			activePreference = (SwitchPreference) findPreference("lightActive");
			// Each preference is filled from settings.alarm before its listener is attached, so
			// setting the initial value does not write back.
			activePreference.setChecked(settings.alarm.lightActive);
			activePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning true lets the switch accept and show the new state.
					settings.alarm.lightActive = (Boolean) newValue;
					applySettings();
					return true;
				}
			});

			startMinutesPreference = (ListPreference) findPreference("lightStartMinutes");
			startMinutesPreference.setValue(String.valueOf(settings.alarm.lightStartMinutes));
			AppHelper.showSoundPicker(startMinutesPreference, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// ListPreference values are strings, so "10" is parsed to the int 10.
					settings.alarm.lightStartMinutes = Integer.valueOf((String)newValue);
					applySettings();
					return true;
				}
			}, null);

			rampMinutesPreference = (ListPreference) findPreference("lightRampDurationMinutes");
			rampMinutesPreference.setValue(String.valueOf(settings.alarm.lightRampDurationMinutes));
			AppHelper.showSoundPicker(rampMinutesPreference, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.lightRampDurationMinutes = Integer.valueOf((String)newValue);
					applySettings();
					return true;
				}
			}, null);

			finalAlphaPreference = (SliderPreference) findPreference("lightFinalAlpha");
			finalAlphaPreference.d(settings.alarm.lightFinalAlpha);
			finalAlphaPreference.n = this;
			finalAlphaPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.lightFinalAlpha = (float)newValue;
					// The stored brightness rounds rather than truncates, so 0.5 is stored as 128
					// while the drag preview showed 127.
					settings.alarm.lightFinalBrightness = (int)Math.round((float)newValue * 255d);
					// reset brightness
					if (purchaseHelper.appSettings.lightUseBrightness) {
						// Once the value is committed, the screen goes back to the brightness
						// stored before the preview.
						lightController.setSystemBrightness(lightController.getSavedBrightness());
					}
					applySettings();
					return true;
				}
			});
			finalAlphaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// On click the swatch shows the stored level at once. The current brightness
					// is stored before control is taken, so onStopTracking or the change listener
					// can put it back.
					int shade = (int) (settings.alarm.lightFinalAlpha * 255d);
					finalAlphaPreference.q.setBackgroundColor(Color.rgb(shade, shade, shade)); // change color immediately
					if (purchaseHelper.appSettings.lightUseBrightness) {
						// set light alpha at once
						lightController.storeAndControlBrightness();
						lightController.setSystemBrightness(settings.alarm.lightFinalBrightness);
					}
					return true;
				}
			});

			// flashlight

			final CameraInfoList cameraList = CameraInfoList.load(context);

			flashlightPreference = (SwitchPreference) findPreference("lightUseFlashlight");
			if (cameraList.cameras.size() > 0) {
				flashlightPreference.setChecked(settings.alarm.lightUseFlashlight);
				flashlightPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						settings.alarm.lightUseFlashlight = (Boolean) newValue;
						applySettings();

						return true;
					}
				});
			} else {
				// remove if there is no camera
				getPreferenceScreen().removePreference(flashlightPreference);
				// Nulled so refreshUi skips it.
				flashlightPreference = null;
			}

			cameraPreference = (ListPreference) findPreference("flashLightCameraId");
			// The chooser needs at least two cameras. With exactly one, the flashlight switch
			// stays but no chooser is shown.
			if (cameraList.cameras.size() > 1) {
				ArrayList<CharSequence> entries = new ArrayList<>();
				ArrayList<CharSequence> values = new ArrayList<>();

				// Entries and values are built in the same order, so index i of both refers to the
				// same camera.
				for (CameraInfo cameraInfo : cameraList.cameras) {
					entries.add(cameraInfo.name);
					values.add(cameraInfo.id);
				}
				cameraPreference.setEntries(entries.toArray(new CharSequence[entries.size()]));
				cameraPreference.setEntryValues(values.toArray(new CharSequence[values.size()]));
				// Set after the values list exists, so the stored id can match an entry.
				cameraPreference.setValue(settings.alarm.flashLightCameraId);

				cameraPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						settings.alarm.flashLightCameraId = (String) newValue;
						applySettings();

						return true;
					}
				});
			} else {
				// remove if there is no more than one camera to choose from
				getPreferenceScreen().removePreference(cameraPreference);
				cameraPreference = null;
			}

			// The snooze slider follows the same preview, round and restore pattern as the
			// final-alpha slider, writing snoozeAlpha and snoozeBrightness.
			snoozeAlphaPreference = (SliderPreference) findPreference("snoozeAlpha");
			snoozeAlphaPreference.d(settings.alarm.snoozeAlpha);
			snoozeAlphaPreference.n = this;
			snoozeAlphaPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.snoozeAlpha = (float)newValue;
					settings.alarm.snoozeBrightness = (int)Math.round((float)newValue * 255d);
					// reset brightness
					if (purchaseHelper.appSettings.lightUseBrightness) {
						lightController.setSystemBrightness(lightController.getSavedBrightness());
					}
					applySettings();
					return true;
				}
			});
			snoozeAlphaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					int shade = (int) (settings.alarm.snoozeAlpha * 255d);
					snoozeAlphaPreference.q.setBackgroundColor(Color.rgb(shade, shade, shade)); // change color immediately
					if (purchaseHelper.appSettings.lightUseBrightness) {
						// set light alpha at once
						lightController.storeAndControlBrightness();
						lightController.setSystemBrightness(settings.alarm.snoozeBrightness);
					}
					return true;
				}
			});

			// The start slider uses the same pattern, writing lightStartAlpha and
			// lightStartBrightness.
			startAlphaPreference = (SliderPreference) findPreference("lightStartAlpha");
			startAlphaPreference.d(settings.alarm.lightStartAlpha);
			startAlphaPreference.n = this;
			startAlphaPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.lightStartAlpha = (float)newValue;
					settings.alarm.lightStartBrightness = (int)Math.round((float)newValue * 255d);
					// reset brightness
					if (purchaseHelper.appSettings.lightUseBrightness) {
						lightController.setSystemBrightness(lightController.getSavedBrightness());
					}
					applySettings();
					return true;
				}
			});
			startAlphaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					int shade = (int) (settings.alarm.lightStartAlpha * 255d);
					startAlphaPreference.q.setBackgroundColor(Color.rgb(shade, shade, shade)); // change color immediately
					if (purchaseHelper.appSettings.lightUseBrightness) {
						// set light alpha at once
						lightController.storeAndControlBrightness();
						lightController.setSystemBrightness(settings.alarm.lightStartBrightness);
					}
					return true;
				}
			});

			pulsePreference = (SwitchPreference) findPreference("lightFinalPulse");
			pulsePreference.setChecked(settings.alarm.lightFinalPulse);
			AppHelper.showSoundPicker(pulsePreference, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.lightFinalPulse = (Boolean) newValue;
					applySettings();
					return true;
				}
			}, null);

			// Called last because refreshUi dereferences the non-camera preference fields assigned
			// above.
			refreshUi();
		}
	}
}
