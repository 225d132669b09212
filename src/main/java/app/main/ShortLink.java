/*
 * Wraps one Uri that is set once in the constructor and can only be read afterwards.
 */
package app.main;

import android.net.Uri;

/**
 * The link handed out for a shared countdown (AppHelper.buildShortLink).
 */
public class ShortLink {
    private final Uri shortLink;

    public ShortLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
