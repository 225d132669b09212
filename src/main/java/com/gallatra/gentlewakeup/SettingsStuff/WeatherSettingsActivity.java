/*
 * Edits the weather-related region settings: three unit lists, four on/off switches and two
 * entries that open symbol sub-screens. WeatherSettingsFragment gives each control its starting
 * value when it is created, and each change handler calls finishPurchaseFlow after storing the
 * value. refreshUi rewrites only the three unit summaries. It runs at the end of onCreate and
 * whenever an activity result reaches the fragment. The activity's onCreate attaches a new
 * fragment and keeps a reference to it.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;
import app.weather.WeatherSettings;

import com.gallatra.countdowns.R;

public class WeatherSettingsActivity extends SettingsActivity {

	/**
	 * Each control is set up from purchaseHelper.appSettings.regionSettings, and each change is written back
	 * there.
	 */
	public static class WeatherSettingsFragment extends BaseBillingFragment {
		ListPreference temperatureUnitPreference, windSpeedUnitPreference, rainVolumeUnitPreference;
		Preference weatherSymbolsPreference, clothesSymbolsPreference;
		SwitchPreference showCurrentPreference, nextDayPreference, showClothesSymbolsPreference, locationLiveUpdatePreference;

		/**
		 * Each summary is the human-readable entry whose paired entry value matches the stored
		 * unit, found by AppHelper.lookupEntryByValue over the parallel getEntries() and
		 * getEntryValues() arrays. For example, if the stored unit matches the second entry value,
		 * the summary becomes the second entry.
		 */
		@Override
		public void refreshUi() {
			WeatherSettings.tempUnitSymbol(purchaseHelper.appSettings.regionSettings.temperatureUnit);
			WeatherSettings.windUnitLabel(purchaseHelper.appSettings.regionSettings.windSpeedUnit);

			temperatureUnitPreference.setSummary(AppHelper.lookupEntryByValue(purchaseHelper.appSettings.regionSettings.temperatureUnit, temperatureUnitPreference.getEntries(), temperatureUnitPreference.getEntryValues()));
			windSpeedUnitPreference.setSummary(AppHelper.lookupEntryByValue(purchaseHelper.appSettings.regionSettings.windSpeedUnit, windSpeedUnitPreference.getEntries(), windSpeedUnitPreference.getEntryValues()));
			rainVolumeUnitPreference.setSummary(AppHelper.lookupEntryByValue(purchaseHelper.appSettings.regionSettings.rainVolumeUnit, rainVolumeUnitPreference.getEntries(), rainVolumeUnitPreference.getEntryValues()));
		}
		
		/**
		 * The refresh comes after the superclass handles the result, so the unit summaries match
		 * regionSettings after any result passed to this fragment.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			refreshUi();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_weather);

			temperatureUnitPreference = (ListPreference)findPreference("temperatureUnit");
			// ListPreference holds string values, so the stored unit is converted with
			// String.valueOf to select the matching entry; the handler below receives the choice
			// back as a String.
			temperatureUnitPreference.setValue(String.valueOf(purchaseHelper.appSettings.regionSettings.temperatureUnit));
			temperatureUnitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					purchaseHelper.appSettings.regionSettings.setTemperatureUnit((String)newValue);
					finishPurchaseFlow();
					// Returning true accepts the change, so the list keeps the new selection;
					// false would leave the old selection shown even though regionSettings was
					// already updated.
					return true;
				}
			});
			

			windSpeedUnitPreference = (ListPreference)findPreference("windSpeedUnit");
			windSpeedUnitPreference.setValue(String.valueOf(purchaseHelper.appSettings.regionSettings.windSpeedUnit));
			windSpeedUnitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					purchaseHelper.appSettings.regionSettings.setWindSpeedUnit((String)newValue);
					finishPurchaseFlow();
					return true;
				}
			});
			

			rainVolumeUnitPreference = (ListPreference)findPreference("rainVolumeUnit");
			rainVolumeUnitPreference.setValue(String.valueOf(purchaseHelper.appSettings.regionSettings.rainVolumeUnit));
			rainVolumeUnitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					purchaseHelper.appSettings.regionSettings.setRainVolumeUnit((String)newValue);
					finishPurchaseFlow();
					return true;
				}
			});
			
			weatherSymbolsPreference = findPreference("weatherSymbols");
			weatherSymbolsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					WeatherSettingsFragment.this.startActivityForClass(0, WeatherSymbolsSettingsActivity.class);
					return true;
				}
			});

			clothesSymbolsPreference = findPreference("clothesSymbols");
			clothesSymbolsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					WeatherSettingsFragment.this.startActivityForClass(0, WeatherClothesSettingsActivity.class);
					return true;
				}
			});


			showClothesSymbolsPreference = (SwitchPreference)findPreference("showClothesSymbols");
			// SwitchPreference reports its new state as a Boolean, which is unboxed straight into
			// the matching regionSettings field; the next switches follow the same pattern.
			showClothesSymbolsPreference.setChecked(purchaseHelper.appSettings.regionSettings.showClothesSymbols);
			showClothesSymbolsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					purchaseHelper.appSettings.regionSettings.showClothesSymbols = (Boolean)newValue;
					finishPurchaseFlow();
					return true;
				}
			});


			
			showCurrentPreference = (SwitchPreference)findPreference("weatherShowCurrent");
			showCurrentPreference.setChecked(purchaseHelper.appSettings.regionSettings.showCurrentWeather);
			showCurrentPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					purchaseHelper.appSettings.regionSettings.showCurrentWeather = (Boolean)newValue;
					finishPurchaseFlow();
					return true;
				}
			});

			nextDayPreference = (SwitchPreference)findPreference("weatherNextDayOnEvening");
			nextDayPreference.setChecked(purchaseHelper.appSettings.regionSettings.nextDayOnEvening);
			nextDayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					purchaseHelper.appSettings.regionSettings.nextDayOnEvening = (Boolean)newValue;
					finishPurchaseFlow();
					return true;
				}
			});

			
			locationLiveUpdatePreference = (SwitchPreference)findPreference("weatherLocationLiveUpdate");
			// The checked state comes from regionSettings, as for the other switches, but the new
			// value is written back only through the listener handed to showSoundPicker.
			locationLiveUpdatePreference.setChecked(purchaseHelper.appSettings.regionSettings.locationLiveUpdate);
			// This switch gets its listener through showSoundPicker, with request code 901,
			// instead of setOnPreferenceChangeListener.
			AppHelper.showSoundPicker(locationLiveUpdatePreference, this, context, activity, purchaseHelper, 901,
					new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					purchaseHelper.appSettings.regionSettings.locationLiveUpdate = (Boolean)newValue;
					finishPurchaseFlow();
					return true;
				}
			},
					null);


			
			
			// refreshUi is called only once every list preference has been found, because it
			// dereferences those fields and they are null until findPreference fills them.
			refreshUi();
		}
	}
	
	
	

	/**
	 * Holds the fragment attached in onCreate and stays null until then.
	 */
	WeatherSettingsFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		attachFragment(fragment = new WeatherSettingsFragment(), savedInstanceState);
	}
	
}
