/*
 * Holds two fixed integer constants, each set once in the static initializer.
 */
package app.ui;

public final class DrawableIds {
    static {
        iconSun = 2131230843;
        calendarDayBackground = 2131230845;
    }
    public static final int iconSun;
    public static final int calendarDayBackground;
}
