/*
 * Lets a minute-list preference store and show any whole-minute value, not only the listed ones.
 * setValue first grows the entry arrays with a label for an unlisted value, then stores it. The
 * optional neutral button asks for a number and passes it through the change listener and then
 * setValue, so typed and listed values follow the same path.
 */
package com.gallatra.gentlewakeup.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.gallatra.countdowns.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.main.AppHelper;

/**
 * A list of whole numbers (minutes). With allowCustomValue the dialog also offers a number of the user's own; a
 * value that is not in the list joins it as "N min", so its entry can be shown.
 */
public class ListPreferenceCustomInt extends ListPreference {

    public boolean allowCustomValue;

    public ListPreferenceCustomInt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        // A null value, a value already in the list, or a list with no entry values is stored
        // unchanged. Otherwise the value must parse as an int, and its label and value are
        // appended at the end, unsorted, so both arrays stay index-aligned.
        if (value != null && findIndexOfValue(value) < 0 && getEntryValues() != null) {
            ArrayList<CharSequence> entries = new ArrayList<>(Arrays.asList(getEntries()));
            ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(getEntryValues()));
            entries.add(String.format(getContext().getString(R.string.num_min), Integer.parseInt(value)));
            values.add(value);
            setEntries(entries.toArray(new CharSequence[0]));
            setEntryValues(values.toArray(new CharSequence[0]));
        }
        super.setValue(value);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        if (allowCustomValue) {
            builder.setNeutralButton(R.string.custom_value, (dialog, which) ->
                    AppHelper.showNumberInputDialog(getContext(), getContext().getString(R.string.enter_number), getValue(), true, false, number -> {
                        // The number is rounded to a whole value, e.g. 7.6 becomes "8". A change
                        // listener that returns false keeps the old value.
                        String value = String.valueOf(Math.round(number));
                        if (callChangeListener(value)) setValue(value);
                    }));
        }
    }
}
