/*
 * Edits the details of the power-nap settings held in purchaseHelper.appSettings. onCreate loads
 * each row from powerNapSound or alarmSettings and attaches a listener. The listener either writes
 * the new value straight back and calls finishPurchaseFlow, or opens a sub-screen. The sound,
 * light, quick and meditation sub-screens all return under request code 0 and replace
 * powerNapSound as a whole, while the wake-up alarm screen returns under code 1 and replaces
 * alarmSettings. refreshUi turns the stored values into row summaries.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.SwitchPreference;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import alarm.AlarmEditData;

import sleep.FallSettingsData;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsLightActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsMeditationActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsQuickActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsSoundActivity;

public class PowerNapSettingsActivity extends SettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PowerNapSettingsFragment fragment = new PowerNapSettingsFragment();
		attachFragment(fragment, savedInstanceState);
	}

	public static class PowerNapSettingsFragment extends BaseBillingFragment {

		ListPreference durationPreference;
		Preference soundSettingsPreference, lightSettingsPreference, wakeupSettingsPreference, 
			quickSettingsPreference, meditationSettingsPreference;
		EditTextPreference fallTextPreference;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_power_nap);
			
			durationPreference = (ListPreference) findPreference("powerNapDuration");
			// The selected entry is found by durationMinutes as a string, so the list's entry
			// values must be matching integer strings: 15 selects the entry whose value is "15".
			durationPreference.setValue(String.valueOf(purchaseHelper.appSettings.powerNapSound.durationMinutes));
			AppHelper.showSoundPicker(durationPreference, this, context, activity, 
					purchaseHelper, 901, 
					new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Integer.valueOf reverses that mapping, turning the chosen value "20" back
					// into 20. A non-numeric entry value would throw NumberFormatException here.
					purchaseHelper.appSettings.powerNapSound.durationMinutes = Integer.valueOf((String) newValue);
					finishPurchaseFlow();
					return true;
				}
			}, null);
			
			lightSettingsPreference = findPreference("powerNapLightSettings");
			lightSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// All four fall-settings rows pass powerNapSound and request code 0.
					// onActivityResult cannot tell them apart and simply takes whatever the
					// sub-screen returns.
					AppHelper.startFallSettings(PowerNapSettingsFragment.this,
							purchaseHelper, purchaseHelper.appSettings.powerNapSound, 0, FallSettingsLightActivity.class);	
					return true;
				}
			});
			
			soundSettingsPreference = findPreference("powerNapSoundSettings");
			soundSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppHelper.startFallSettings(PowerNapSettingsFragment.this,
							purchaseHelper, purchaseHelper.appSettings.powerNapSound, 0, FallSettingsSoundActivity.class);
					return true;
				}
			});
				
			quickSettingsPreference = findPreference("powerNapQuickSettings");
			// A pro build drops the quick row from the screen and attaches no listener. refreshUi
			// still passes this field to updateQuickSummary.
			if (AppHelper.isProBuild()) {
				getPreferenceScreen().removePreference(quickSettingsPreference);			
			} else {
				quickSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AppHelper.startFallSettings(PowerNapSettingsFragment.this,
								purchaseHelper, purchaseHelper.appSettings.powerNapSound, 0, FallSettingsQuickActivity.class);
						return true;
					}
				});
			}
			
			meditationSettingsPreference = findPreference("powerNapMeditationSettings");
			if (AppHelper.isProBuild()) {
				getPreferenceScreen().removePreference(meditationSettingsPreference);			
			} else {
				meditationSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AppHelper.startFallSettings(PowerNapSettingsFragment.this,
								purchaseHelper, purchaseHelper.appSettings.powerNapSound, 0, FallSettingsMeditationActivity.class);
						return true;
					}
				});
			}

			fallTextPreference = (EditTextPreference) findPreference("fallText");
			fallTextPreference.setText(purchaseHelper.appSettings.powerNapSound.fallText);	
			fallTextPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					purchaseHelper.appSettings.powerNapSound.fallText = (String) newValue;
					finishPurchaseFlow();
					return true;
				}
			});
			
			wakeupSettingsPreference = findPreference("powerNapWakeupSettings");
			if (AppHelper.isProBuild()) {
				AppHelper.removePreferenceFromTree(this, wakeupSettingsPreference);			
			} else {
				wakeupSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlarmEditData editData = new AlarmEditData();
						// The alarm screen receives the current alarmSettings object, marked as
						// new with index -1. Its result comes back under code 1 and replaces
						// appSettings.alarmSettings.
						editData.alarm = purchaseHelper.appSettings.alarmSettings;
						editData.isNew = true;
						editData.index = -1;
						
						BaseSettingsFragment.launchSettingsActivity(PowerNapSettingsFragment.this, 
								purchaseHelper, editData, 1, AlarmEasyActivity.class); 
						return true;
					}
				});
			}
			
			SwitchPreference showFallInfoPreference = (SwitchPreference) findPreference("fallShowInfo");
			showFallInfoPreference.setChecked(purchaseHelper.appSettings.powerNapSound.showFallInfo);
			showFallInfoPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Like the other direct edits, the switch writes into powerNapSound before
					// calling finishPurchaseFlow. Returning true lets the preference keep its new
					// checked state.
					purchaseHelper.appSettings.powerNapSound.showFallInfo = (Boolean) newValue;
					finishPurchaseFlow();
					return true;
				}
			});

			refreshUi();
		}
		
		@Override
		public void refreshUi() {
			// findIntEntryTitle looks up the title of the duration list entry that matches the
			// stored minutes.
			durationPreference.setSummary(AppHelper.findIntEntryTitle(
					purchaseHelper.appSettings.powerNapSound.durationMinutes, durationPreference));
			
			// Fills increment_gently_time with the alarm's getMinStartOffset(), formatted by
			// formatStartMinutes.
			wakeupSettingsPreference.setSummary(String.format(context.getString(
					R.string.increment_gently_time), AppHelper.formatStartMinutes(
							context, purchaseHelper.appSettings.alarmSettings.getMinStartOffset())));

			// The sound and light summaries each pair an on/off flag with that feature's own start
			// minutes: startMinutes for sound, lightStartMinutes for light.
			AppHelper.updateOptionSummary(context, soundSettingsPreference,
					purchaseHelper.appSettings.powerNapSound.soundActive, purchaseHelper.appSettings.powerNapSound.startMinutes);
			
			AppHelper.updateOptionSummary(context, lightSettingsPreference,
					purchaseHelper.appSettings.powerNapSound.lightActive, purchaseHelper.appSettings.powerNapSound.lightStartMinutes);	
			
			AppHelper.updateQuickSummary(context, quickSettingsPreference, 
					purchaseHelper.appSettings.powerNapSound);
			
			fallTextPreference.setSummary(purchaseHelper.appSettings.powerNapSound.fallText);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The superclass sees every result first. Only RESULT_OK results are applied, so a
			// cancelled sub-screen leaves appSettings as it was.
			super.onActivityResult(requestCode, resultCode, data);
			
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == 0) {
					FallSettingsData reader = new FallSettingsData();
					reader.readFromIntent(data);	
					// This replaces rather than merges: the duration, fall text and info flag
					// edited on this screen are also taken from the returned object from now on.
					purchaseHelper.appSettings.powerNapSound = reader.fallSettings;
					finishPurchaseFlow();
				} else if (requestCode == 1) {
					AlarmEditData editData = new AlarmEditData();
					editData.restoreFromIntent(data);	
					purchaseHelper.appSettings.alarmSettings = editData.alarm;
					finishPurchaseFlow();
				}
			}
		}
	}
}
