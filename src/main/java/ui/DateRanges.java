/*
 * Lists the calendar days lying strictly between two given days.
 */
package ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DateRanges {

    /** The days strictly between the two days, earliest first, whichever is given first. */
    public static List<Calendar> between(Calendar a, Calendar b) {
        Calendar from = a.before(b) ? a : b;
        Calendar to = a.before(b) ? b : a;
        List<Calendar> days = new ArrayList<>();
        Calendar day = (Calendar) from.clone();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // Both ends are excluded and each entry is a separate clone. For example, 1 March and 4
        // March give 2 and 3 March, and equal or adjacent days give an empty list.
        while (day.before(to)) {
            days.add((Calendar) day.clone());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }
}
