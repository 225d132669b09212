/*
 * Gives the day cell's label and icon fixed constant names that point at the layout ids.
 */
package app.ui;

import com.gallatra.countdowns.R;

/**
 * Views of the calendar's day cell (layout calendar_day).
 */
public final class ViewIds {
    public static final int calendar_day_gridcell = R.id.dayLabel;
    public static final int dayIcon = R.id.dayIcon;
}
