/*
 * Constant integer ids; MonthPagerAdapter inflates monthLayout for each month page.
 */
package app.ids;

public final class ResourceIds {

    public static final int dayLayout = 2130968623;
    public static final int headerLayout = 2130968780;
    public static final int monthLayout = 2130968875;
}
