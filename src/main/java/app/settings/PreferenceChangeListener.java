/*
 * Handles a value picked in a sound list preference. It resolves the value to a SoundProvider and
 * starts that provider's menu action, passing a ChangeCallback that saves the selection and
 * finishes the activity.
 */
package app.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import app.main.AppHelper;

import playlist.SoundProvider;
import playlist.SoundRecord;

class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    final BaseBillingFragment fragment;
    final SoundRecord record;
    final ListPreference preference;

    PreferenceChangeListener(BaseBillingFragment fragment, SoundRecord record, ListPreference preference) {
        this.fragment = fragment;
        this.record = record;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        final SoundProvider sound = AppHelper.resolveSound(fragment.context, this.record, (String) newValue, (ListPreference) preference);
        sound.onMenuAction(fragment.activity, fragment.context, fragment.activity, new ChangeCallback(this, sound, preference));
        // Returning false stops the preference from storing newValue itself; the value is saved
        // only when the callback completes.
        return false;
    }
}
