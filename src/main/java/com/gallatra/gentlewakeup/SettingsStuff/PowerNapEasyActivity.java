/*
 * Shows the current power-nap choice and lets the user change it or open the detailed settings.
 * The change row starts PowerNapChooseActivity with request code 6. onActivityResult then restores
 * purchaseHelper from the returned intent, finishes the purchase flow and previews the chosen nap
 * sound. The preview plays through the fragment's SoundManager, which the activity creates after
 * attaching the fragment and stops on back and on destroy.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import app.audio.SoundManager;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import breath.BreathSettings;

import com.gallatra.countdowns.R;

public class PowerNapEasyActivity extends SettingsActivity {
	
	PowerNapEasyFragment fragment;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the change row (code 6) is handled here; the settings
		// row's code 0 and any cancel go to the superclass. refreshUi still runs in every case, so
		// the change icon follows appSettings.
		if (requestCode == 6 && resultCode == RESULT_OK) {
			settingsFragment.purchaseHelper.restoreFromIntent(data, this);
			settingsFragment.finishPurchaseFlow();	
			BreathSettings breathSettings = settingsFragment.purchaseHelper.appSettings.powerNapSound;
			// Preview the chosen sound unless sound is off or sleep aid / meditation is selected
			if (breathSettings.soundActive && !breathSettings.sleepAidActive && !breathSettings.meditationActive) {
				fragment.napPlayer.playSound(this, .5f, false, false, false,
						breathSettings.sound.createSound(this), AudioManager.STREAM_MUSIC, true);	
			} else {
				fragment.napPlayer.stop();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		settingsFragment.refreshUi();
	}
	
	@Override
	public void onBackPressed() {
		fragment.napPlayer.stop();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A preview still playing when the screen goes (rotated, or left another way) ends here.
		fragment.napPlayer.stop();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new PowerNapEasyFragment();
		attachFragment(fragment, savedInstanceState);
		// The fragment's own onCreate never reads napPlayer, so setting it after attachFragment is
		// enough for the later uses in onActivityResult, onBackPressed and onDestroy.
		fragment.napPlayer = new SoundManager(this);
	}

	public static class PowerNapEasyFragment extends BaseBillingFragment {

		Preference changePreference;
		public SoundManager napPlayer;
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(com.gallatra.countdowns.R.xml.pref_power_nap_easy);

			changePreference = findPreference("change");
			changePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivityWithHelper(activity, purchaseHelper, 6, PowerNapChooseActivity.class);
					return true;
				}
			});
			
			findPreference("settings").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivityForClass(0, PowerNapSettingsActivity.class);
					return true;
				}
			});
	
			refreshUi();
		}
		
		@Override
		public void refreshUi() {
			// The icon is looked up by the stored preferenceKey: "power_nap_ocean" after the ocean
			// preset, or "power_nap_playlist" after any playlist.
			changePreference.setIcon(AppHelper.getDrawableId(context, 
					purchaseHelper.appSettings.powerNapSound.preferenceKey));
		}
	}
}
