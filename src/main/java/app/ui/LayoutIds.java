/*
 * Holds two fixed integer constants, set once by the static initializer.
 */
package app.ui;

public final class LayoutIds {
    static {
        layoutMain = 2130903060;
        layoutDetail = 2130903061;
    }
    public static final int layoutMain;
    public static final int layoutDetail;
}
