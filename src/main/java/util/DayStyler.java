/*
 * Applies the typeface style, text colour and background drawable to a day label, taking the
 * colour for each state from CalendarAttributes.
 */
package util;

import android.graphics.Typeface;
import android.widget.TextView;

import com.gallatra.countdowns.R;

import java.util.Calendar;

/**
 * Colours of a day label: plain, today, selected, out of month or disabled.
 */
public class DayStyler {

    public static void setDayColors(TextView textView, int textColor, int typefaceStyle, int backgroundRes) {
        // A missing label is ignored, so callers need no null check.
        if (textView == null) {
            return;
        }
        // A null typeface keeps the default family and applies only the style.
        textView.setTypeface(null, typefaceStyle);
        textView.setTextColor(textColor);
        textView.setBackgroundResource(backgroundRes);
    }

    /** Selected day colours. */
    public static void setSelectedDayColors(TextView dayLabel, CalendarAttributes attributes) {
        setDayColors(dayLabel, attributes.getSelectionLabelColor(), Typeface.NORMAL, R.drawable.calendar_day_selected);
    }

    /** Today in bold, other days of the month plain. */
    public static void setCurrentMonthDayColors(Calendar day, Calendar today, TextView dayLabel, CalendarAttributes attributes) {
        // Calendar.equals compares exact millis, so day must be normalised like ArgChecks.today()
        // for the bold today style to apply.
        if (today.equals(day)) {
            setDayColors(dayLabel, attributes.getTodayLabelColor(), Typeface.BOLD, R.drawable.calendar_day_bg);
        } else {
            setDayColors(dayLabel, attributes.getDaysLabelsColor(), Typeface.NORMAL, R.drawable.calendar_day_bg);
        }
    }
}
