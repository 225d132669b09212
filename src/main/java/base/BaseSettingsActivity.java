/*
 * Moves an alarm screen's edited settings between the launching intent, the Back result and the
 * saved state, around the SettingsActivity base.
 */
package base;

import android.os.Bundle;

import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseSettingsFragment;

/**
 * Host of one alarm screen. Besides the app state it carries the edited alarm (the fragment's
 * settings): loaded from the saved state or the launching intent, handed back in the result on
 * Back, and kept over a recreation.
 */
public class BaseSettingsActivity extends SettingsActivity {

    @Override
    public void attachFragment(BaseBillingFragment fragment, Bundle savedInstanceState) {
        if (fragment instanceof BaseSettingsFragment) {
            // Saved state wins over the intent, so edits made before a recreation are not replaced
            // by the values the screen was launched with.
            if (savedInstanceState != null) {
                ((BaseSettingsFragment) fragment).settings.restoreFromBundle(savedInstanceState);
            } else {
                ((BaseSettingsFragment) fragment).settings.restoreFromIntent(getIntent());
            }
        }
        // The settings are restored before the base's attach runs.
        super.attachFragment(fragment, savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The settings are written into this activity's own intent before the base handles Back.
        if (settingsFragment instanceof BaseSettingsFragment) {
            ((BaseSettingsFragment) settingsFragment).settings.saveToIntent(getIntent());
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (settingsFragment instanceof BaseSettingsFragment) {
            ((BaseSettingsFragment) settingsFragment).settings.saveToBundle(outState);
        }
        super.onSaveInstanceState(outState);
    }
}
