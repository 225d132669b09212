/*
 * Keeps one calendar view's settings and mutable state in a single object that several holders
 * read and change. The getters return the live lists, not copies, so adding to or clearing
 * getSelectedDays() or getDisabledDates() changes what every holder sees. Colours are packed ARGB
 * ints from android.graphics.Color.
 */
package util;

import android.graphics.Color;

import com.gallatra.countdowns.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.ui.CalendarEntry;
import calendarview.DaySelectListener;
import calendarview.SelectionChangeListener;

/**
 * Settings and state of one calendar view, shared by its pager, day adapters and click listeners.
 * Calendar type: 0 classic (no selection shown), 1 one day, 2 many days, 3 range.
 */
public class CalendarAttributes {
    /**
     * Starts at 0, the classic view. setCalendarType stores any int with no range check.
     */
    private int calendarType = 0;
    private Calendar firstPageDate;
    /**
     * Both bounds start null, and so do both listeners.
     */
    private Calendar minimumDate;
    private Calendar maximumDate;
    private List<Calendar> disabledDates = new ArrayList<>();
    private List<CalendarEntry> eventDays = new ArrayList<>();
    /**
     * Entries are matched by CalendarDay.equals, which compares calendars only, so a day can be
     * looked up here without its view.
     */
    private List<CalendarDay> selectedDays = new ArrayList<>();
    private boolean eventsEnabled = true;
    private int rangeLimit = 0;
    private DaySelectListener daySelectListener;
    private SelectionChangeListener selectionListener;

    private int daysLabelsColor = Color.BLACK;
    private int todayLabelColor = Color.rgb(0x00, 0x79, 0x6B);
    private int selectionLabelColor = Color.WHITE;
    private int outOfMonthLabelsColor = Color.LTGRAY;
    private int disabledLabelsColor = Color.GRAY;

    /**
     * The same layout whatever the calendar type.
     */
    public int getItemLayoutResource() {
        return R.layout.calendar_day;
    }

    public int getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(int calendarType) {
        this.calendarType = calendarType;
    }

    public Calendar getFirstPageDate() {
        return firstPageDate;
    }

    public void setFirstPageDate(Calendar firstPageDate) {
        this.firstPageDate = firstPageDate;
    }

    public Calendar getMinimumDate() {
        return minimumDate;
    }

    public Calendar getMaximumDate() {
        return maximumDate;
    }

    public List<Calendar> getDisabledDates() {
        return disabledDates;
    }

    public List<CalendarEntry> getEventDays() {
        return eventDays;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show in the calendar.
     */
    public void setEventDays(List<CalendarEntry> eventDays) {
        this.eventDays = eventDays;
    }

    public boolean getEventsEnabled() {
        return eventsEnabled;
    }

    public List<CalendarDay> getSelectedDays() {
        return selectedDays;
    }

    /**
     * Replaces the whole selection with one day, as the one-day type needs. A null day becomes the
     * only entry.
     */
    public void setSelectedDay(CalendarDay day) {
        selectedDays.clear();
        selectedDays.add(day);
    }

    public int getRangeLimit() {
        return rangeLimit;
    }

    public DaySelectListener getDaySelectListener() {
        return daySelectListener;
    }

    public void setDaySelectListener(DaySelectListener daySelectListener) {
        this.daySelectListener = daySelectListener;
    }

    public SelectionChangeListener getSelectionListener() {
        return selectionListener;
    }

    public int getDaysLabelsColor() {
        return daysLabelsColor;
    }

    public int getTodayLabelColor() {
        return todayLabelColor;
    }

    public int getSelectionLabelColor() {
        return selectionLabelColor;
    }

    public int getOutOfMonthLabelsColor() {
        return outOfMonthLabelsColor;
    }

    public int getDisabledLabelsColor() {
        return disabledLabelsColor;
    }
}
