/*
 * Base for chart value text. The axis and entry variants all delegate to format, so a subclass
 * that overrides only format changes every output.
 */
package chart.format;

import chart.axis.ChartAxis;
import chart.data.ChartEntry;

public abstract class ValueFormatter {


    public String formatForAxis(float value, ChartAxis axis) {
	return format(value);
    }

    public String formatEntry(ChartEntry entry) {
	return format(entry.getValue());
    }

    public String formatForEntry(float value, ChartEntry entry) {
	return format(value);
    }


    /**
     * The default uses String.valueOf, so 2.5f gives "2.5".
     */
    public String format(float value) {
	return String.valueOf(value);
    }

}
