/*
 * Holds the FallSettingsData that a fall settings screen edits, offers a helper that opens such a
 * screen for a result, and reads the edited settings back when that screen returns.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;

import app.settings.AppState;
import app.settings.BaseBillingFragment;

import sleep.FallSettingsData;

public abstract class FallSettingsBaseFragment extends BaseBillingFragment {
    FallSettingsData settings = new FallSettingsData();

    /**
     * Puts app state and the current settings into the intent so that the started activity's
     * loadSettings can read them; that activity's back press returns them the same way.
     */
    public static void startSettingsForResult(PreferenceFragment fragment,
                                              AppState appState,
                                              FallSettingsData settings,
                                              int requestCode,
                                              Class<?> activityClass) {
        Intent intent = new Intent(fragment.getActivity(), activityClass);
        appState.saveToIntent(intent);
        settings.writeToIntent(intent);
        fragment.startActivityForResult(intent, requestCode);
    }

    public void notifySettingsChanged() {
        finishPurchaseFlow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 900 or 901 go only to the base class; any other RESULT_OK
        // result is read back as returned settings.
        if ((requestCode != 901) &&
                (requestCode != 900) &&
                (resultCode == Activity.RESULT_OK)) {
            purchaseHelper.restoreFromIntent(data, context);
            settings.readFromIntent(data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
