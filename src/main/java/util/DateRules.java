/*
 * Day comparison and truncation to midnight for the calendar code.
 */
package util;

import java.util.Calendar;

public class DateRules {

    public static boolean isToday(Calendar calendar, CalendarAttributes attributes) {
        Calendar today = ArgChecks.today();
        // Year plus day of year matches the whole day, whatever time of day either calendar holds.
        return calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    public static void setMidnight(Calendar calendar) {
        // HOUR_OF_DAY is used rather than HOUR, so a PM time also becomes 00:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
