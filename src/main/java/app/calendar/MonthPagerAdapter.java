/*
 * Supplies ViewPager pages, where position n shows the month n months after the first page date in
 * CalendarAttributes. instantiateItem inflates a grid, fills it with 42 dates through setupMonth,
 * and attaches a DayClickListener. The grid and month fields hold only the most recently built
 * page, so setupMonth must run after inflation and before the listener reads month. Selection
 * lives in the selected-day list of CalendarAttributes, and each change reports through the
 * selection listener whether any day remains selected.
 */
package app.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.applandeo.materialcalendarview.extensions.CalendarGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.ids.ResourceIds;

import calendarview.DayClickListener;

import util.CalendarAttributes;
import util.CalendarDay;

public class MonthPagerAdapter extends PagerAdapter
{

	private Context context;
	private CalendarAttributes attributes;
	private CalendarGridView grid;
	private int month;

	public MonthPagerAdapter(Context context, CalendarAttributes attributes)
	{
		this.context = context;
		this.attributes = attributes;

		// Reports the initial selection state as soon as the adapter is built.
		notifySelectionChanged();
	}

	private void notifySelectionChanged()
	{
		// The listener is optional; it receives true when at least one day is selected.
		if (attributes.getSelectionListener() != null)
			attributes.getSelectionListener().onChange(attributes.getSelectedDays().size() > 0);
	}

	private void setupMonth(int position)
	{
		ArrayList<Date> dates = new ArrayList<>();

		// Cloning keeps the shared first-page date from being moved by the adds below.
		Calendar calendar = (Calendar)attributes.getFirstPageDate().clone();
		calendar.add(Calendar.MONTH, position);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		int firstDayOfWeek = calendar.getFirstDayOfWeek();
		// Steps back to the start of the week. With Monday first (2) and a month starting on
		// Sunday (1), the result is 7 + (1 - 2) = 6 days back. With Sunday first (1) and a
		// Wednesday start (4), it is 0 + 3 = 3 days back.
		int daysToSubtract = weekDay >= firstDayOfWeek ? 0 : 7;
		daysToSubtract += weekDay - firstDayOfWeek;

		calendar.add(Calendar.DAY_OF_MONTH, -daysToSubtract);

		// Six rows of seven cells cover any month, because the first day sits at most six cells
		// in.
		while (dates.size() < 7 * 6)
		{
			dates.add(calendar.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		// The cursor is now one day past the last cell. That day always falls in the following
		// month, since the shown month ends by cell 37. Subtracting one therefore gives the shown
		// month, and January yields -1, which DayAdapter maps to 11.
		month = calendar.get(Calendar.MONTH) - 1;

		DayAdapter adapter = new DayAdapter(this, context, attributes, dates, month);
		grid.setAdapter(adapter);
	}

	// Overrides

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view)
	{
		collection.removeView((View)view);
	}

	@Override
	public int getCount()
	{
		// A fixed number of month pages, counted from the first page date.
		return 2401;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE forces every page to be rebuilt on notifyDataSetChanged, which is how
		// refreshSelection redraws the selection.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		grid = (CalendarGridView)inflater.inflate(ResourceIds.monthLayout, null);

		setupMonth(position);

		grid.setOnItemClickListener(new DayClickListener(this, attributes, month));
		container.addView(grid);

		return grid;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	public void toggleDate(CalendarDay day)
	{
		if (!attributes.getSelectedDays().contains(day))
			attributes.getSelectedDays().add(day);
		else
			attributes.getSelectedDays().remove(day);

		notifySelectionChanged();
	}

	public CalendarDay getFirstSelectedDate()
	{
		// Callers must make sure at least one day is selected; get(0) on an empty list throws.
		return attributes.getSelectedDays().get(0);
	}

	public List<CalendarDay> getSelectedDates()
	{
		return attributes.getSelectedDays();
	}

	public void selectDate(CalendarDay calendarDay)
	{
		attributes.setSelectedDay(calendarDay);
		notifySelectionChanged();
	}

	public void refreshSelection()
	{
		notifyDataSetChanged();
	}
}
