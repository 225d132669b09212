/*
 * A non-persisted preference row that inflates its own button layout. Each time the row is bound,
 * it sets the label, weight and click handler on the button.
 */
package app.main;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;

import com.gallatra.countdowns.R;

/**
 * A row drawn as one button ("+" to add, "Remove" ...); a tap on the button runs the listener.
 * The primary style (used for "+") shows the label bold.
 */
public class ActionPreference extends Preference {
    final String label;
    final boolean primaryStyle;
    final View.OnClickListener onClickListener;

    public ActionPreference(Context context, String label, boolean primaryStyle, View.OnClickListener onClickListener) {
        super(context);
        this.label = label;
        this.primaryStyle = primaryStyle;
        this.onClickListener = onClickListener;
        setLayoutResource(R.layout.preference_action);
        // The row holds no value, so nothing is written to the shared preferences for it.
        setPersistent(false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Button button = (Button) view.findViewById(R.id.actionButton);
        button.setText(label);
        // Rows are rebound on reuse, so the typeface is set both ways, not only for the bold case.
        button.setTypeface(null, primaryStyle ? Typeface.BOLD : Typeface.NORMAL);
        button.setOnClickListener(onClickListener);
    }
}
