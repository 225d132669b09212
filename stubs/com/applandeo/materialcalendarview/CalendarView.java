// Replacement for Material-Calendar-View's CalendarView (the library is not used): a month title
// with previous/next buttons, the weekday row and a ViewPager of month pages built by the in-tree
// calendar classes (app.calendar.MonthPagerAdapter, util.CalendarAttributes).
package com.applandeo.materialcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.gallatra.countdowns.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import app.calendar.MonthPagerAdapter;
import app.ui.CalendarEntry;
import calendarview.DaySelectListener;
import util.ArgChecks;
import util.CalendarAttributes;

public class CalendarView extends LinearLayout {
    /** Pages before today's month; the pager has 2401. */
    static final int FIRST_VISIBLE_PAGE = 1200;

    private final CalendarAttributes attributes = new CalendarAttributes();
    private final MonthPagerAdapter adapter;
    private final ViewPager pager;
    private final TextView title;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.calendar_view, this);
        title = findViewById(R.id.currentDateLabel);
        pager = findViewById(R.id.calendarViewPager);

        Calendar first = ArgChecks.today();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.MONTH, -FIRST_VISIBLE_PAGE);
        attributes.setFirstPageDate(first);

        setWeekdayLabels();

        adapter = new MonthPagerAdapter(context, attributes);
        pager.setAdapter(adapter);
        pager.setCurrentItem(FIRST_VISIBLE_PAGE);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(position);
            }
        });
        setTitle(FIRST_VISIBLE_PAGE);

        findViewById(R.id.previousButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });
        findViewById(R.id.forwardButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
    }

    public void setEvents(List<CalendarEntry> events) {
        attributes.setEventDays(events);
        adapter.notifyDataSetChanged();
    }

    public void setOnDayClickListener(DaySelectListener listener) {
        attributes.setDaySelectListener(listener);
    }

    /** The first day of the shown month. */

    private void setTitle(int position) {
        Calendar calendar = (Calendar) attributes.getFirstPageDate().clone();
        calendar.add(Calendar.MONTH, position);
        title.setText(new SimpleDateFormat("MMMM yyyy").format(calendar.getTime()));
    }

    private void setWeekdayLabels() {
        LinearLayout row = findViewById(R.id.weekdaysRow);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            ((TextView) row.getChildAt(i)).setText(names[(firstDay - 1 + i) % 7 + 1]);
        }
    }
}
