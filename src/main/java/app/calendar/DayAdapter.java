/*
 * Binds one grid cell for each Date of a month page. getView reuses or inflates the item layout,
 * turns the Date into a GregorianCalendar, updates the optional icon, and then styles the label by
 * a fixed priority: out of month, then selected, then disabled, then the current-month colours.
 * Month membership also honours the minimum and maximum dates in the shared CalendarAttributes.
 * Selection is read from the pager adapter's list, so every month page sees the same selected
 * days.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import stream.CalendarQuery;

import app.ui.CalendarEntry;
import app.ui.DrawableIds;
import app.ui.ViewIds;

import util.ArgChecks;
import util.CalendarAttributes;
import util.CalendarDay;
import util.DateRules;
import util.DayStyler;
import util.IconBinder;

class DayAdapter extends ArrayAdapter<Date>
{

	private Calendar today = ArgChecks.today();
	private MonthPagerAdapter pagerAdapter;
	private CalendarAttributes attributes;
	private int month;
	private LayoutInflater inflater;

	DayAdapter(MonthPagerAdapter pagerAdapter, Context context, CalendarAttributes attributes, ArrayList<Date> calendarDays, int month)
	{
		super(context, attributes.getItemLayoutResource(), calendarDays);

		this.pagerAdapter = pagerAdapter;
		this.attributes = attributes;
		// MonthPagerAdapter passes the month of the day after the last cell, minus one. When the
		// grid shows December, that day falls in January (0), so -1 arrives here and becomes 11.
		this.month = month < 0 ? 11 : month;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns true when the day is not in getDisabledDates(). Callers grey or dim a day when this
	 * returns false.
	 */
	private boolean isEnabled(Calendar calendar)
	{
		// Calendar.equals compares the exact instant and the calendar settings, so a disabled
		// entry matches only if its time of day equals the cell's.
		return !attributes.getDisabledDates().contains(calendar);
	}

	private boolean isInMonth(Calendar calendar)
	{
		// All three tests must pass. A null minimum or maximum means that side has no bound. Both
		// bounds are inclusive because only days strictly before or after them are rejected.
		if (calendar.get(Calendar.MONTH) == month)
			if (attributes.getMinimumDate() == null || !calendar.before(attributes.getMinimumDate()))
				if (attributes.getMaximumDate() == null || !calendar.after(attributes.getMaximumDate()))
					return true;

		return false;
	}

	private boolean isToday(Calendar calendar)
	{
		return DateRules.isToday(calendar, attributes);
	}

	private boolean isSelected(Calendar calendar)
	{
		// Calendar type 0 never shows a selection. Leading or trailing days from the neighbouring
		// months are also never shown selected, even when they are in the selected list.
		return (attributes.getCalendarType() != 0) &&
				(calendar.get(Calendar.MONTH) == month) &&
				pagerAdapter.getSelectedDates().contains(new CalendarDay(calendar));
	}

	private static boolean matchesIconDay(Calendar calendar, CalendarEntry day)
	{
		return day.getCalendar().equals(calendar);
	}

	private void bindIcon(ImageView imageView, Calendar calendar, CalendarEntry icon)
	{
		IconBinder.bind(imageView, icon.getTag());

		// Dims the icon to 12% opacity for out-of-month or disabled days. Resetting to 1 matters
		// because convertView recycling can hand back a view that was dimmed earlier.
		if (!isInMonth(calendar) || !isEnabled(calendar))
			imageView.setAlpha(0.12f);
		else
			imageView.setAlpha(1f);
	}

	private static boolean matchesSelected(Calendar calendar, CalendarDay c)
	{
		return c.getCalendar().equals(calendar);
	}

	private static void styleSelected(TextView dayLabel, CalendarDay c)
	{
		// Stores the label inside the matched selected day, so that day keeps a reference to the
		// view that currently shows it.
		c.setView(dayLabel);
	}

	/**
	 * Hides the icon when there are no event days or events are off. When no entry matches the
	 * day, the view's visibility is left as it was and its image is cleared.
	 */
	private void updateIcon(ImageView iconView, Calendar calendar)
	{
		if (attributes.getEventDays() != null && attributes.getEventsEnabled())
		{
			// If several event entries share the cell's Calendar, the first one in list order
			// wins.
			CalendarQuery.of(attributes.getEventDays())
					.filter(d -> matchesIconDay(calendar, d))
					.findFirst()
					.ifPresentOrElse(d -> bindIcon(iconView, calendar, d),
							() -> iconView.setImageDrawable(null));
		}
		else
		{
			iconView.setVisibility(View.GONE);
		}
	}

	private void styleDayLabel(TextView dayLabel, Calendar calendar)
	{
		// The branch order sets precedence. An out-of-month day is never styled as selected or
		// disabled, and a selected day is styled as selected even if it is also disabled.
		if (!isInMonth(calendar))
			DayStyler.setDayColors(dayLabel, attributes.getOutOfMonthLabelsColor(), Typeface.NORMAL, DrawableIds.calendarDayBackground);
		else if (isSelected(calendar))
		{
			CalendarQuery.of(pagerAdapter.getSelectedDates())
					.filter(d -> matchesSelected(calendar, d))
					.findFirst()
					.ifPresent(d -> styleSelected(dayLabel, d));

			DayStyler.setSelectedDayColors(dayLabel, attributes);
		}
		else if (!isEnabled(calendar))
			DayStyler.setDayColors(dayLabel, attributes.getDisabledLabelsColor(), Typeface.NORMAL, DrawableIds.calendarDayBackground);
		else if (isToday(calendar))
			DayStyler.setCurrentMonthDayColors(calendar, today, dayLabel, attributes);
		else
			DayStyler.setCurrentMonthDayColors(calendar, today, dayLabel, attributes);
	}

	// Overrides

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled convertView keeps its old colours, icon and text, so each step below must
		// overwrite them.
		View v = convertView;

		if (v == null)
			v = inflater.inflate(attributes.getItemLayoutResource(), parent, false);

		TextView dayLabel = v.findViewById(ViewIds.calendar_day_gridcell);
		ImageView iconView = v.findViewById(ViewIds.dayIcon);

		// Each call builds a fresh Calendar in the default time zone and locale from the item
		// Date.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(getItem(position));

		// updateIcon runs only when the layout contains an icon view.
		if (iconView != null)
			updateIcon(iconView, calendar);

		styleDayLabel(dayLabel, calendar);

		dayLabel.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

		return v;
	}
}
