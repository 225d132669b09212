/*
 * Pairs a selected day with its label view, and two instances count as equal by the calendar
 * alone.
 */
package util;

import android.view.View;

import java.util.Calendar;

/**
 * A selected day and the label view that shows it. Equal when the calendars are equal.
 */
public class CalendarDay {
    private View view;
    private final Calendar calendar;

    public CalendarDay(Calendar calendar) {
        this.calendar = calendar;
    }

    public CalendarDay(View view, Calendar calendar) {
        this.view = view;
        this.calendar = calendar;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * The view is ignored. Calendar.equals compares millis and zone settings, so both days must be
     * normalised to midnight the same way to match. Changing a calendar after it is stored breaks
     * hash lookups.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && calendar.equals(((CalendarDay) o).calendar);
    }

    @Override
    public int hashCode() {
        return calendar.hashCode();
    }
}
