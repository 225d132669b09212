/*
 * Passes a FallSettingsData between the screen that launches this activity and this one.
 * loadSettings fills the fragment's settings before attaching it. A back press writes the settings
 * into the launching intent and returns it with RESULT_OK, and saved state keeps them across
 * recreation.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.content.Intent;
import android.os.Bundle;

import app.settings.SettingsActivity;

import sleep.FallSettingsData;

public class FallSettingsBaseActivity extends SettingsActivity {

    /**
     * A saved bundle takes priority over the intent, so edits made before recreation are not
     * replaced by the values the screen was launched with.
     */
    public void loadSettings(FallSettingsBaseFragment fragment, Bundle savedInstanceState) {
        FallSettingsData settings = fragment.settings;
        if (savedInstanceState != null) {
            settings.readFromBundle(savedInstanceState);
        } else {
            settings.readFromIntent(getIntent());
        }
        attachFragment(fragment, savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        Intent result = getIntent();
        ((FallSettingsBaseFragment)settingsFragment).settings.writeToIntent(result);
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ((FallSettingsBaseFragment)settingsFragment).settings.writeToBundle(outState);
        super.onSaveInstanceState(outState);
    }

}
