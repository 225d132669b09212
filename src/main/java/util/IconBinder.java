/*
 * Sets an ImageView's image from a tag that holds either a Drawable or a resource id.
 */
package util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class IconBinder {

    /** tag is a drawable resource id (Integer) or a Drawable. */
    public static void bind(ImageView imageView, Object tag) {
        if (tag instanceof Drawable) {
            imageView.setImageDrawable((Drawable) tag);
        } else if (tag instanceof Integer) {
            // Any other tag, null included, leaves the current image unchanged.
            imageView.setImageResource((Integer) tag);
        }
    }
}
