/*
 * Shows a short night-mode screen that handles three preference keys: "change" opens
 * NightModeChooseActivity with request code 7, "settings" opens NightModeSettingsActivity, and
 * "article" logs and opens a sleep article. When the chooser returns OK, the activity restores the
 * purchase helper from the result intent and finishes the purchase flow. It then previews the
 * night-mode sound at volume 0.5, or stops playback if sound is off. The activity gives the
 * fragment its SoundManager right after attaching it, and stops that player on back and on
 * destroy.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import app.audio.SoundManager;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import com.gallatra.countdowns.R;

// Simple night mode screen; links to the full NightModeSettingsActivity
public class NightModeEasyActivity extends SettingsActivity{

    /**
     * Created in onCreate and kept so that onActivityResult, onBackPressed and onDestroy can reach
     * its soundPlayer.
     */
    NightModeEasyFragment easyFragment;



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 7 matches the one the fragment's "change" entry passes to
        // startActivityWithHelper; any other request, or a chooser that did not return RESULT_OK,
        // goes to the base class.
        if(requestCode==7 && resultCode == RESULT_OK)
        {
            // Restoring comes first, so the nightModeSettings read a few lines below come from the
            // restored helper.
            settingsFragment.purchaseHelper.restoreFromIntent(intent, this);
            settingsFragment.finishPurchaseFlow();

            NightModeSettings nightModeSettings = settingsFragment.purchaseHelper.appSettings.nightModeSettings;
            if(nightModeSettings.soundActive)
            {
                easyFragment.soundPlayer.playSound(this, 0.5f, false, false, false, nightModeSettings.sound.createSound(this), AudioManager.STREAM_MUSIC, true);
            }
            else
            {
                easyFragment.soundPlayer.stop();
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, intent);
        }

        // Runs on both paths, so the UI follows whatever settings the helper holds after the
        // result.
        settingsFragment.refreshUi();
    }



    @Override
    public void onBackPressed(){
        easyFragment.soundPlayer.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A preview still playing when the screen goes (rotated, or left another way) ends here.
        easyFragment.soundPlayer.stop();
        super.onDestroy();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        easyFragment = new NightModeEasyFragment();
        attachFragment(easyFragment, savedInstanceState);

        easyFragment.soundPlayer = new SoundManager(this);
    }



    public static class NightModeEasyFragment extends BaseBillingFragment {
        Preference changePreference;
        public SoundManager soundPlayer;

        @Override
        public void refreshUi() {
            // getDrawableId turns the stored iconFile name into the drawable id used as the
            // "change" entry's icon.
            changePreference.setIcon(AppHelper.getDrawableId(context, purchaseHelper.appSettings.nightModeSettings.iconFile));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_night_mode_easy);

            changePreference = findPreference("change");
            changePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 7 ties the chooser's result back to onActivityResult in the
                    // activity.
                    startActivityWithHelper(activity, purchaseHelper, 7, NightModeChooseActivity.class);
                    return true;
                }
            });

            findPreference("settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivityForClass(0, NightModeSettingsActivity.class);
                    return true;
                }
            });

            findPreference("article").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                String url = "http://wakeapp.example/articles/how-to-better-sleep-through-the-night/";

                    AppHelper.logArticleOpen(context, "sleep");
                    AppHelper.openUrl(context, url);
                return true;
                }
            });

            // Called last because refreshUi uses changePreference, which is null until
            // findPreference above has run.
            refreshUi();
        }
    }

}
