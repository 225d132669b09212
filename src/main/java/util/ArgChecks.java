/*
 * A null check that hands the value back for inline use, and today's date at midnight in the
 * default time zone.
 */
package util;

import java.util.Calendar;

/**
 * Small checks and the calendar's "today".
 */
public class ArgChecks {

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    /** Today at 00:00:00.000. */
    public static Calendar today() {
        Calendar calendar = Calendar.getInstance();
        DateRules.setMidnight(calendar);
        return calendar;
    }
}
