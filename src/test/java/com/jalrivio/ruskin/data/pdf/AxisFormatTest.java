package com.jalrivio.ruskin.data.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Tick labels of certificate plots: whole-number and decimal domain axes.
 */
public class AxisFormatTest {

	@Test
	public void wholeNumberAxisCutsOffTheFraction() {
		AxisFormat format = new AxisFormat();
		assertEquals("12", format.format(12.9));
		// The fraction is cut toward zero, not floored: -0.5 gives 0 and -3.7 gives -3.
		assertEquals("0", format.format(-0.5));
		assertEquals("-3", format.format(-3.7));
		assertEquals("1999", format.format(1999L));
		// Parsing gives null even for a valid number.
		assertNull(format.parse("12", new java.text.ParsePosition(0)));
	}

	@Test
	public void decimalAxisKeepsUpToThreePlacesWithAPoint() {
		Locale previous = Locale.getDefault();
		// The German locale writes a comma as decimal separator; the labels must still use a
		// point.
		Locale.setDefault(Locale.GERMANY);
		try {
			AxisDoubleFormat format = new AxisDoubleFormat();
			assertEquals("0.25", format.format(0.25));
			assertEquals("1.5", format.format(1.5));
			assertEquals("2", format.format(2.0));
			// At most three places: 0.12345 gives 0.123, and trailing zeros are dropped.
			assertEquals("0.123", format.format(0.12345));
			assertEquals("-0.5", format.format(-0.5));
		} finally {
			// The default locale is restored so other tests are not run in German.
			Locale.setDefault(previous);
		}
	}
}
