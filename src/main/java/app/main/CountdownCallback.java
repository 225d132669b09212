/*
 * Returns countdown images keyed by ImageView id, and separately the time at which the countdown
 * should be redrawn.
 */
package app.main;

import android.graphics.Bitmap;

/**
 * Answers of AppHelper.drawCountdown: the rendered image for an ImageView of
 * R.layout.image_countdown, and when the countdown should be drawn again.
 */
public interface CountdownCallback {
    /** Epoch ms of the next redraw; always later than the time drawn. */
    void onNextUpdate(long updateTime);

    void onImage(int imageViewId, Bitmap bitmap);
}
