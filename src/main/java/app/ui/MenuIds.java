/*
 * Holds four fixed integer constants, each assigned once in the static initializer when the class
 * loads.
 */
package app.ui;

public final class MenuIds {
    static {
        menuRefresh = 2131558431;
        menuSettings = 2131558432;
        menuAbout = 2131558433;
        menuShare = 2131558434;
    }
    public static final int menuRefresh;
    public static final int menuSettings;
    public static final int menuAbout;
    public static final int menuShare;
}
