/*
 * Builds vertical number axes for one channel, drawn in a single colour, with tick labels in
 * engineering notation and auto-range settings chosen by matching the units text against the label
 * constants. Depth, sea-pressure and winch-length axes are inverted. Winch axes also get a default
 * range and always include zero.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import java.awt.Color;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.Range;

/**
 * Static utility methods for charts and axes.
 */
public class ChartUtils {
	public static final String SEA_PRESSURE_DOMAIN_AXIS_LABEL = "Sea pressure";
	public static final String DEPTH_DOMAIN_AXIS_LABEL = "Depth";
	public static final String WINCH_SPEED_DOMAIN_AXIS_LABEL = "Speed (m/s)";
	public static final String WINCH_LENGTH_DOMAIN_AXIS_LABEL = "Length";

	/**
	 * @param label    The name of the channel
	 * @param units    Channel's units
	 * @param axisLine color of the axis line
	 * @return the range axis with the appropriate name and units
	 */
	public static NumberAxis createAxis(final String label, final String units, final Color axisLine) {
		NumberAxis w = new LimitedTickVerticalNumberAxis(label);

		w.setAttributedLabel(units);
		w.setNumberFormatOverride(axisNumberFormat);

		w.setAxisLinePaint(axisLine);
		w.setLabelPaint(axisLine);
		w.setTickLabelPaint(axisLine);
		w.setTickMarkPaint(axisLine);
		w.setMinorTickCount(0);
		w.setAutoRangeMinimumSize(0.01);
		w.setLabelFont(w.getLabelFont().deriveFont(10.5f));
		w.setTickLabelFont(w.getLabelFont().deriveFont(8.5f));
		w.setAutoRangeIncludesZero(false);
		w.setAutoRangeStickyZero(false); // allow straying from zero
		w.setAutoRange(true);
		// An inverted axis draws its lower end at the top, so the 15% margin moves to the lower
		// end to keep the extra space at the top of the plot.
		if (rangeAxisShouldBeInverted(units)) {
			w.setInverted(true);
			w.setLowerMargin(0.15);
			w.setUpperMargin(0.05);
		} else {
			w.setLowerMargin(0.05);
			w.setUpperMargin(0.15);
		}
		// Winch axes replace the 0.01 minimum size set above. For example, a length axis with no
		// data shows 0 to 10, and its auto range always spans at least 20 units.
		if (isWinchAxis(units)) {
			if (isWinchLengthAxis(units)) {
				w.setDefaultAutoRange(new Range(0.0, 10.0));
				w.setAutoRangeMinimumSize(20.0);
			} else {
				w.setDefaultAutoRange(new Range(0.0, 5.0));
				w.setAutoRangeMinimumSize(10.0);
			}
			w.setAutoRangeIncludesZero(true);
		}
		return w;
	}

	private static final NumberFormat axisNumberFormat = new NumberFormat() {
		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(final double number, final StringBuffer toAppendTo, final FieldPosition pos) {
			return toAppendTo.append(toEngineeringNotation(number));
		}

		@Override
		public StringBuffer format(final long number, final StringBuffer toAppendTo, final FieldPosition pos) {
			return toAppendTo.append(toEngineeringNotation(number));
		}

		@Override
		public Number parse(final String source, final ParsePosition parsePosition) {
			return Double.parseDouble(source);
		}

		// The exponent is a multiple of three. Zero is handled first because log10(0) is negative
		// infinity. For 12345, floor(log10) is 4 and 4/3 is 1, so the output is 12.345E3. For
		// 0.005, floor is -3 and the exponent is -1, giving 5.000E-3. For 0.05, floor is -2, and
		// integer division truncates toward zero, so the exponent is 0 and the output is 0.050.
		private String toEngineeringNotation(final double number) {
			long signum = (long) Math.signum(number);
			if (signum == 0) {
				return "0";
			}

			double positive = Math.abs(number);
			int exponent = (int) Math.floor(Math.log10(positive)) / 3;

			double base = signum * positive / Math.pow(10.0, exponent * 3.0);
			return String.format("%.3f%s", base, exponent == 0 ? "" : "E" + exponent * 3);
		}
	};

	/**
	 * Matching is by prefix, so the units text may carry more text after the label.
	 */
	private static boolean rangeAxisShouldBeInverted(String units) {
		return units.startsWith(DEPTH_DOMAIN_AXIS_LABEL) ||
				units.startsWith(SEA_PRESSURE_DOMAIN_AXIS_LABEL) ||
				units.startsWith(WINCH_LENGTH_DOMAIN_AXIS_LABEL);
	}

	private static boolean isWinchAxis(String units) {
		return units.startsWith(WINCH_SPEED_DOMAIN_AXIS_LABEL) ||
				units.startsWith(WINCH_LENGTH_DOMAIN_AXIS_LABEL);
	}

	private static boolean isWinchLengthAxis(String units) {
		return units.startsWith(WINCH_LENGTH_DOMAIN_AXIS_LABEL);
	}
}
