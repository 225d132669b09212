/*
 * Wraps a Calendar together with an optional tag, an index and an enabled flag. Only the
 * two-argument constructor checks the calendar with ArgChecks and passes it through
 * DateRules.setMidnight before keeping it.
 */
package app.ui;

import java.util.Calendar;

import util.ArgChecks;
import util.DateRules;

public class CalendarEntry {

    private Calendar calendar;
    private Object tag;
    private int index;
    private boolean enabled;

    public CalendarEntry(Calendar calendar) {
        this.calendar = calendar;
    }

    public CalendarEntry(Calendar calendar, int tag) {
        ArgChecks.checkNotNull(calendar);
        DateRules.setMidnight(calendar);
        this.calendar = calendar;
        this.tag = tag;
    }

    public Calendar getCalendar() {
        return this.calendar;
    }

    public Object getTag() {
        return this.tag;
    }

    public int getIndex() {
        return this.index;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
