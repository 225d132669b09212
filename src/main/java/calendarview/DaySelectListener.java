/*
 * Callback that receives the CalendarEntry built for a tapped day.
 */
package calendarview;

import app.ui.CalendarEntry;

public interface DaySelectListener {
    public void onDayClicked(CalendarEntry calendarEntry);
}
