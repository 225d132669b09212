/*
 * Wraps one BreathSettings reference for passing between screens. The intent and bundle paths
 * share KEY, so a value written in one form reads back in that same form.
 */
package sleep;

import android.content.Intent;
import android.os.Bundle;

import breath.BreathSettings;

/**
 * The copy of a sleep feature's settings handed to a fall-asleep screen and back, in an intent or
 * a saved-state bundle under one key. Reading where the key is missing keeps the current value.
 */
public class FallSettingsData {
    static final String KEY = "fallSettings";

    public BreathSettings fallSettings;

    public void readFromIntent(Intent intent) {
        if (intent.hasExtra(KEY)) fallSettings = (BreathSettings) intent.getSerializableExtra(KEY);
    }

    public void writeToIntent(Intent intent) {
        // A null fallSettings is still written, so the key exists and a later read sets the field
        // to null.
        intent.putExtra(KEY, fallSettings);
    }

    public void readFromBundle(Bundle bundle) {
        if (bundle.containsKey(KEY)) fallSettings = (BreathSettings) bundle.getSerializable(KEY);
    }

    public void writeToBundle(Bundle bundle) {
        bundle.putSerializable(KEY, fallSettings);
    }
}
