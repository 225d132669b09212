/*
 * Formats floats with grouping separators and a decimal count that can be changed after
 * construction by rebuilding the pattern.
 */
package chart.format;

import java.text.DecimalFormat;

public class AdjustableDecimalFormatter extends ValueFormatter {


	protected DecimalFormat formatter;

	protected int decimals;


	public AdjustableDecimalFormatter(int decimals) {
		setDecimals(decimals);

	}

	@Override
	public String format(float value) {
		return formatter.format(value);
	}


	/**
	 * For example, decimals 2 gives ###,###,###,##0.00; zero or a negative count gives no decimal
	 * point.
	 */
	public void setDecimals(int decimals) {
		this.decimals = decimals;

		StringBuffer b = new StringBuffer();
		for (int i = 0; i < decimals; i++) {
			if (i == 0)
				b.append(".");
			b.append("0");
		}

		formatter = new DecimalFormat("###,###,###,##0" + b.toString());
	}


}
