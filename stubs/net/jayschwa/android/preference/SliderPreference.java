// Replacement for net.jayschwa's SliderPreference (the app's modified copy is not served here): a DialogPreference
// whose dialog shows a preview view and a SeekBar for a float value 0..1. It keeps the member names the code calls:
// b(float) sets the lowest value, d(float) sets the value, field n is the SliderListener told of moves and of the
// release, field q is the dialog's preview view. OK hands the value (a Float) to the change listener, then stores it.
package net.jayschwa.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import slider.SliderListener;

public class SliderPreference extends DialogPreference {
    protected static final int SEEKBAR_RESOLUTION = 10000;

    protected float mValue;
    protected float minValue;
    protected int mSeekBarValue;

    /** Told of every move of the bar and of its release while the dialog is open. */
    public SliderListener n;
    /** The preview view of the open dialog. */
    public View q;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the lowest value the slider gives. */
    public void b(float minValue) {
        this.minValue = minValue;
    }

    /** Sets and stores the value. */
    public void d(float value) {
        value = Math.max(0, Math.min(value, 1));
        if (shouldPersist()) {
            persistFloat(value);
        }
        if (value != mValue) {
            mValue = value;
            notifyChanged();
        }
    }

    public float getValue() {
        return mValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        d(restoreValue ? getPersistedFloat(mValue) : (Float) defaultValue);
    }

    private float toValue(int progress) {
        return Math.max(minValue, (float) progress / SEEKBAR_RESOLUTION);
    }

    /**
     * Builds its own layout without calling super, so a dialogLayout set in XML is never inflated,
     * unlike DialogPreference's default.
     */
    @Override
    protected View onCreateDialogView() {
        mSeekBarValue = (int) (mValue * SEEKBAR_RESOLUTION);
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        q = new View(context);
        q.setBackgroundColor(Color.WHITE);
        layout.addView(q, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6 * pad));

        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(SEEKBAR_RESOLUTION);
        seekBar.setProgress(mSeekBarValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress < minValue * SEEKBAR_RESOLUTION) {
                    seekBar.setProgress((int) (minValue * SEEKBAR_RESOLUTION));
                    return;
                }
                mSeekBarValue = progress;
                if (n != null) {
                    n.onSliderChanged(seekBar, toValue(progress), fromUser, q);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (n != null) {
                    n.onStopTracking();
                }
            }
        });
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        float newValue = toValue(mSeekBarValue);
        if (positiveResult && callChangeListener(newValue)) {
            d(newValue);
        }
        super.onDialogClosed(positiveResult);
    }
}
