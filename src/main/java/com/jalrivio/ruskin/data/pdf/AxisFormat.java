package com.jalrivio.ruskin.data.pdf;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Number format for plot domain axes that prints whole numbers only: the fraction of a tick value
 * is cut off, so 12.9 prints as 12 and -0.5 as 0. Parsing is not supported and returns null.
 */
public class AxisFormat extends NumberFormat {

	private static final long serialVersionUID = 1L;

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		Double numberDouble = number;
		// intValue truncates toward zero, gives 0 for NaN and clamps values beyond the int range
		// to Integer.MAX_VALUE or Integer.MIN_VALUE.
		return toAppendTo.append(numberDouble.intValue());
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(number);
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		return null;
	}
}
