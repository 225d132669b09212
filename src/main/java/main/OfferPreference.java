/*
 * A plain non-persistent Preference row; whoever adds it sets its content and click handling.
 */
package main;

import android.content.Context;
import android.preference.Preference;

/**
 * One offer row of the premium screen (title with price, summary with what it unlocks, an icon);
 * the premium screen adds it and handles its click.
 */
public class OfferPreference extends Preference {
    public OfferPreference(Context context) {
        super(context);
        setPersistent(false);
    }
}
