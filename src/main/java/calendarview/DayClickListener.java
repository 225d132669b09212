/*
 * Turns a tap on a day cell of one month page into a change of the shared selection held by
 * MonthPagerAdapter. The tapped Date is read from the adapter item and wrapped in a Calendar. The
 * calendar type from CalendarAttributes picks one of four selection behaviours. Each behaviour
 * reads and updates the pager's selected days and recolours cell views through DayStyler. Disabled
 * dates, the optional minimum and maximum dates and the page's month decide which taps may change
 * anything.
 */
package calendarview;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.calendar.MonthPagerAdapter;
import app.ui.CalendarEntry;
import ui.DateRanges;
import app.ui.ViewIds;

import stream.CalendarQuery;

import util.CalendarAttributes;
import util.CalendarDay;
import util.DayStyler;
import util.ArgChecks;

/**
 * Handles taps on day cells of one month page. The day-select listener, if set, is told first.
 * Then the selection mode (0 to 3) decides how the tapped day changes the pager's selection.
 */
public class DayClickListener implements AdapterView.OnItemClickListener {

    private MonthPagerAdapter pagerAdapter;
    private CalendarAttributes settings;
    /**
     * Zero-based Calendar.MONTH value of this page; the single, multi and range modes ignore taps
     * on grid days that belong to other months.
     */
    private int displayedMonth;

    public DayClickListener(MonthPagerAdapter adapter, CalendarAttributes attributes, int month) {
        pagerAdapter = adapter;
        settings = attributes;
        // A negative month is stored as 11, December in Calendar's zero-based numbering; for
        // example -1 becomes 11.
        displayedMonth = month < 0 ? 11 : month;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Calendar selectedDate = new GregorianCalendar();
        // Each grid item is expected to be a Date; the cast fails for any other item type.
        selectedDate.setTime((Date) parent.getItemAtPosition(position));

        if (settings.getDaySelectListener() != null) {
            handleSelection(selectedDate);
        }
        // Type 0 hands the day straight to the adapter with no month, bound or disabled check; any
        // value outside 0 to 3 leaves the selection unchanged.
        switch (settings.getCalendarType()) {
            case 0 -> pagerAdapter.selectDate(new CalendarDay(view, selectedDate));
            case 1 -> selectOneDay(view, selectedDate);
            case 2 -> selectManyDays(view, selectedDate);
            case 3 -> selectRange(view, selectedDate);
        }
    }

    private void handleSelection(Calendar selectedDate) {
        // Without event days a fresh entry is reported; otherwise the first event entry whose
        // Calendar equals the tapped one is reported, and a fresh entry is used only when none
        // matches. Calendar.equals also compares time of day and calendar settings, so an event at
        // another hour of the same date does not match.
        if (settings.getEventDays() == null) selectDay(selectedDate);
        else
            CalendarQuery.of(settings.getEventDays())
                    .filter(entry -> isSameDay(selectedDate, entry))
                    .findFirst()
                    .ifPresentOrElse(this::styleDay,
                            () -> selectDayDirect(selectedDate));
    }

    private static boolean isSameDay(Calendar selectedDate, CalendarEntry entry) {
        return entry.getCalendar().equals(selectedDate);
    }

    private void selectDayDirect(Calendar selectedDate) {
        selectDay(selectedDate);
    }

    private void styleDay(CalendarEntry entry) {
        // The entry is enabled only when its date is not disabled and lies within the bounds, and
        // this flag is set before the listener sees it. The listener is not null-checked here;
        // both callers are reached only through handleSelection, which runs only when a listener
        // is set.
        entry.setEnabled(!settings.getDisabledDates().contains(entry.getCalendar()) &&
                isInRange(entry.getCalendar()));
        settings.getDaySelectListener().onDayClicked(entry);
    }

    private void selectDay(Calendar selectedDate) {
        styleDay(new CalendarEntry(selectedDate));
    }

    private void selectRange(View view, Calendar selectedDate) {
        var dayView = (TextView) view.findViewById(ViewIds.calendar_day_gridcell);

        if (isInDisplayedMonth(selectedDate) && isSelectable(selectedDate)) {
            List<CalendarDay> selected = pagerAdapter.getSelectedDates();
            // More than one selected day is cleared and the tap starts a new selection; exactly
            // one selected day is extended to the tap; with none, the tap becomes the first day.
            if (selected.size() > 1) clearOtherSelections(dayView, selectedDate);
            if (selected.size() == 1) selectWithLimit(dayView, selectedDate);
            if (selected.isEmpty()) markSelected(dayView, selectedDate);
        }
    }

    private boolean exceedsRangeLimit(Calendar firstDay, Calendar lastDay) {
        var between = DateRanges.between(firstDay, lastDay).size();
        var limit = settings.getRangeLimit();
        // A limit of 0 means unlimited. With limit 5 and four dates returned between the two ends,
        // 4 + 1 >= 5, so the span is refused.
        return limit != 0 && between + 1 >= limit;
    }

    /**
     * A span past the limit leaves the selection as it is. Otherwise the in-between non-disabled
     * dates and the tapped day are toggled.
     */
    private void selectWithLimit(TextView dayView, Calendar selectedDate) {
        var firstSelected = pagerAdapter.getFirstSelectedDate();
        if (exceedsRangeLimit(firstSelected.getCalendar(), selectedDate)) return;
        // The in-between dates are toggled as view-less CalendarDay objects; only the tapped day's
        // view is recoloured here, and refreshSelection runs once after all toggles.
        CalendarQuery.of(DateRanges.between(firstSelected.getCalendar(), selectedDate))
                .filter(this::isNotDisabled)
                .forEach(this::addPendingSelection);
        DayStyler.setSelectedDayColors(dayView, settings);
        pagerAdapter.toggleDate(new CalendarDay(dayView, selectedDate));
        pagerAdapter.refreshSelection();
    }

    private boolean isNotDisabled(Calendar calendar) {
        return !settings.getDisabledDates().contains(calendar);
    }

    private void addPendingSelection(Calendar calendar) {
        pagerAdapter.toggleDate(new CalendarDay(calendar));
    }

    private void selectOneDay(View view, Calendar selectedDate) {
        var firstSelected = pagerAdapter.getFirstSelectedDate();
        TextView dayView = (TextView) view.findViewById(ViewIds.calendar_day_gridcell);

        // This only moves an existing selection. If nothing is selected yet, or the tap is on the
        // selected day, outside this month or on a disabled date, nothing changes.
        if (shouldDeselect(firstSelected, selectedDate)) {
            markSelected(dayView, selectedDate);
            // The old day's view gets its default colours back after the new day is stored through
            // selectDate.
            applyDefaultStyle(firstSelected);
        }
    }

    private boolean shouldDeselect(CalendarDay firstSelected, Calendar selectedDate) {
        return firstSelected != null && !selectedDate.equals(firstSelected.getCalendar()) && isInDisplayedMonth(selectedDate) && isSelectable(selectedDate);
    }

    private void selectManyDays(View view, Calendar selectedDate) {

        TextView dayView = (TextView) view.findViewById(ViewIds.calendar_day_gridcell);
        if (isInDisplayedMonth(selectedDate) && isSelectable(selectedDate)) {
            CalendarDay calendarDay = new CalendarDay(dayView, selectedDate);
            // An unselected day gets selected colours, an already selected one the default style.
            // toggleDate is called in both cases.
            if (!pagerAdapter.getSelectedDates().contains(calendarDay)) {
                DayStyler.setSelectedDayColors(dayView, settings);
            } else {
                applyDefaultStyle(calendarDay);
            }
            pagerAdapter.toggleDate(calendarDay);
        }
    }

    private boolean isSelectable(Calendar calendar) {
        return !settings.getDisabledDates().contains(calendar);
    }

    private void clearOtherSelections(TextView dayView, Calendar selectedDate) {
        // Every currently selected day gets its default colours back before the tapped day is
        // stored as the start of a new selection.
        CalendarQuery.of(pagerAdapter.getSelectedDates()).forEach(day -> applyDefaultStyle(day));
        markSelected(dayView, selectedDate);
    }

    private void applyDefaultStyle(CalendarDay calendarDay) {
        // The stored view is cast to TextView; today's date is passed so the styler can tell the
        // current day apart.
        DayStyler.setCurrentMonthDayColors(calendarDay.getCalendar(), ArgChecks.today(), (TextView) calendarDay.getView(), settings);
    }

    private void markSelected(TextView dayView, Calendar date) {
        DayStyler.setSelectedDayColors(dayView, settings);
        pagerAdapter.selectDate(new CalendarDay(dayView, date));
    }

    private boolean isInDisplayedMonth(Calendar calendar) {
        // Both tests must pass: the same zero-based month as this page, and within the optional
        // minimum and maximum bounds.
        return calendar.get(Calendar.MONTH) == displayedMonth && isInRange(calendar);
    }

    private boolean isInRange(Calendar calendar) {
        // Bounds are inclusive and a null bound is open. A date equal to the minimum is not before
        // it, so it passes.
        return (settings.getMinimumDate() == null || !calendar.before(settings.getMinimumDate())) &&
                (settings.getMaximumDate() == null || !calendar.after(settings.getMaximumDate()));
    }
}
