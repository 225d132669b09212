/*
 * Formats floats with grouping separators and a number of decimals fixed at construction.
 */
package chart.format;

import java.text.DecimalFormat;

public class FixedDecimalFormatter extends ValueFormatter {


    protected int decimals;

    protected DecimalFormat formatter;


    public FixedDecimalFormatter(int decimals) {


	this.decimals = decimals;

	StringBuffer b = new StringBuffer();
	// For example, decimals 3 appends .000, so 0.5 prints as 0.500. With 0 there are no fraction
	// digits and values are rounded to whole numbers.
	for (int i = 0; i < decimals; i++) {
	    if (i == 0)
		b.append(".");
	    b.append("0");
	}

	formatter = new DecimalFormat("###,###,###,##0" + b.toString());

    }


    @Override
    public String format(float value) {
	return formatter.format(value);
    }


    public int getDecimals() {
	return decimals;
    }

}
