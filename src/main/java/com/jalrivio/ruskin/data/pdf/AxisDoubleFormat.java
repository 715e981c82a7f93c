package com.jalrivio.ruskin.data.pdf;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Number format for plot domain axes whose ticks are decimal: up to three decimal places, with no
 * trailing zeros and always a '.' separator, so 0.25 prints as 0.25, 1.5 as 1.5 and 2.0 as 2.
 * Parsing is not supported and returns null.
 */
public class AxisDoubleFormat extends NumberFormat {

	private static final long serialVersionUID = 1L;

	/**
	 * English symbols keep the '.' separator whatever the default locale is; extra places are
	 * rounded half-even, so 1.23456 prints as 1.235.
	 */
	private final DecimalFormat decimalFormat = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return decimalFormat.format(number, toAppendTo, pos);
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		// Whole values skip the pattern and print as plain digits, with no grouping separator.
		return toAppendTo.append(number);
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		return null;
	}
}
