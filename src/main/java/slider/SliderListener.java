/*
 * Implementers get each bar move, along with the dialog's preview view to update, and the final
 * release separately.
 */
package slider;

import android.view.View;
import android.widget.SeekBar;

/**
 * Told by a SliderPreference while its dialog is open: every move of the bar (value 0..1, the
 * dialog's preview view), and the release of the bar.
 */
public interface SliderListener {
    void onSliderChanged(SeekBar seekBar, float value, boolean fromUser, View view);

    void onStopTracking();
}
