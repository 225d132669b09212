/*
 * A check box row that separates two gestures. A tap on the row goes to listener.onAlarmSelected
 * instead of toggling. Only the check box toggles, and it does so through the preference's change
 * listener, which may veto the change.
 */
package app.main;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;

/**
 * One alarm in the alarm list: the check box switches the alarm on or off (through the change
 * listener), a tap on the rest of the row selects the alarm.
 */
public class AlarmPreference extends CheckBoxPreference {
    public AlarmSettings alarm;
    public AlarmPreferenceListener listener;

    public interface AlarmPreferenceListener {
        void onAlarmSelected(AlarmPreference pref);
    }

    public AlarmPreference(Context context) {
        super(context);
        setPersistent(false);
    }

    @Override
    protected void onClick() {
        // Replaces the default toggle on a row tap. listener must be set before the row can be
        // tapped, or this throws NullPointerException.
        listener.onAlarmSelected(this);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        checkBox.setClickable(true);
        checkBox.setFocusable(false);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !isChecked();
                // callChangeListener runs the change listener. When it refuses, the CheckBox,
                // which already flipped itself when clicked, is set back to the stored state.
                if (callChangeListener(newValue)) {
                    setChecked(newValue);
                } else {
                    checkBox.setChecked(isChecked());
                }
            }
        });
    }
}
