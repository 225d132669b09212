/*
 * Holds three fixed integer constants that the static initializer sets when the class loads.
 */
package app.ui;

public final class StringIds {
    static {
        titleText = 2131099712;
        subtitleText = 2131099715;
        footerText = 2131099741;
    }
    public static final int titleText;
    public static final int subtitleText;
    public static final int footerText;
}
