/*
 * Runs after a SoundProvider's menu action completes. It saves the chosen sound into the
 * listener's record and list preference, then closes the settings activity with the updated state
 * through finishWithResult. It reaches the fragment, activity and state through the
 * PreferenceChangeListener that created it.
 */
package app.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import app.main.AppHelper;

import playlist.CompletionCallback;
import playlist.SoundProvider;

class ChangeCallback implements CompletionCallback {
    final PreferenceChangeListener listener;
    final SoundProvider provider;
    final Preference preference;

    ChangeCallback(PreferenceChangeListener listener, SoundProvider provider, Preference preference) {
        this.listener = listener;
        this.provider = provider;
        this.preference = preference;
    }

    @Override
    public void onComplete() {
        AppHelper.saveSoundSelection(listener.fragment.context, listener.record, provider, listener.fragment.activity, (ListPreference) preference, listener.fragment.activity.settingsFragment, listener.fragment.purchaseHelper, false, "");
        listener.fragment.finishWithResult(listener.preference.getKey());
    }
}
