/*
 * Holds four calibration coefficients, a name and a channel type, and supplies the shared parts of
 * a calibration: array conversion of raw integer readings with sign extension, coefficient access
 * by index, and text output. Subclasses supply the per-value conversions, which the array methods
 * call for each element. No constructor sets the channel type, so setType must be called before
 * computeValueFromInt(int[]), which casts the type to ChannelType.
 */
package com.jalrivio.ruskin.data.cal;

import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class AbstractCalibration implements ICalibration {
	/**
	 * Parses up to six hex digits, so the result is at most 0xFFFFFF and cannot overflow. Longer
	 * strings and any non-hex character throw NumberFormatException, and an empty string gives 0.
	 * Example: "1A" gives 1 shifted left by 4, OR 0xA, which is 26.
	 */
	public static final int hexToInt(final String s) {
		if (s.length() > 6)
			throw new NumberFormatException();

		int l = 0;
		for (int i = 0; i < s.length(); i++) {
			l <<= 4;
			int c = Character.digit(s.charAt(i), 16);
			if (c < 0) {
				throw new NumberFormatException();
			}
			l |= c;
		}
		return l;
	}

	/**
	 * The constant C0
	 */
	protected double c0;

	/**
	 * The constant C1
	 */
	protected double c1;

	/**
	 * The constant C2
	 */
	protected double c2;

	/**
	 * The constant C3
	 */
	protected double c3;

	/**
	 * The name of the calibration
	 */
	private String name;

	/**
	 * The channel type
	 */
	private IChannelType type;

	public AbstractCalibration(final double c0,
			final double c1,
			final double c2,
			final double c3) {
		this.c0 = c0;
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
	}

	/**
	 * The array must hold at least four values; extra values are ignored, and a shorter array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public AbstractCalibration(final double[] aConstants) {
		this(aConstants[0], aConstants[1], aConstants[2], aConstants[3]);
	}

	public AbstractCalibration(final double[] aConstants,
			final String name) {
		this(aConstants);
		this.name = name;
	}

	public abstract double computeRinkoTempValueFromEng(Double aInt);

	public abstract double computeRinkoTempValueFromInt(int aInt);

	public double[] computeRinkoTempValueFromInt(final int[] aInt) {
		// Uses the unipolar limit whatever the channel type is, so this works even when no type
		// has been set.
		final int threshold = Double.valueOf(ChannelType.Polarity.UNIPOLAR.getLimit()).intValue();
		final double[] retval = new double[aInt.length];

		for (int sndx = 0, c = 0; sndx < aInt.length; sndx++) {
			if (aInt[sndx] >= threshold) {
				c = 0xFF000000 | aInt[sndx];
				// Values that are sign-extended also go to the Rinko temperature
				// conversion.
				retval[sndx] = computeRinkoTempValueFromInt(c);
			}
			else
				retval[sndx] = computeRinkoTempValueFromInt(aInt[sndx]);
		}
		return retval;
	}

	public abstract double computeValueFromHex(String aHex);

	public abstract double computeValueFromInt(int aInt);

	@Override
	public double[] computeValueFromInt(final int[] aInt) {
		final ChannelType.Polarity polarity = ((ChannelType) type).getPolarity();
		final int threshold = Double.valueOf(polarity.getLimit()).intValue();
		final double[] retval = new double[aInt.length];

		for (int sndx = 0, c = 0; sndx < aInt.length; sndx++) {
			// A value at or above the polarity limit gets its top 8 bits set, which turns a 24-bit
			// two's-complement reading into a negative int: 0xFFFFFF becomes 0xFFFFFFFF, which is
			// -1. Values below the limit pass through unchanged.
			if (aInt[sndx] >= threshold) {
				c = 0xFF000000 | aInt[sndx];
				retval[sndx] = computeValueFromInt(c);
			}
			else
				retval[sndx] = computeValueFromInt(aInt[sndx]);
		}
		return retval;
	}

	@Override
	public String formatToHexFile(final int channelIndx) {

		// Force the decimal separator to be a '.' character
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		final NumberFormat formatter = new DecimalFormat("0.000000000000000", symbols);

		// The prefix is 16 characters wide for indices up to 99, matching the 16 spaces that line
		// up the later coefficients. The last line has no trailing CRLF.
		String s = String.format(Locale.ENGLISH, "Calibration %2d: ", channelIndx);
		s += formatter.format(c0) + "\r\n";
		s += "                " + formatter.format(c1) + "\r\n";
		s += "                " + formatter.format(c2) + "\r\n";
		s += "                " + formatter.format(c3);

		return s;
	}

	@Override
	public double getCoef(final int index) {
		switch (index) {
			case 0:
				return c0;
			case 1:
				return c1;
			case 2:
				return c2;
			case 3:
				return c3;
			default:
				throw new IllegalArgumentException("Index is out of range: " + index);
		}
	}

	@Override
	public double[] getCoefficients() {
		// Returns a new array on each call, so changing the returned array does not change the
		// calibration.
		return new double[] { c0, c1, c2, c3 };
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IChannelType getType() {
		return type;
	}

	/**
	 * A null value throws NullPointerException on unboxing, and an index outside 0 to 3 throws
	 * IllegalArgumentException without changing anything.
	 */
	public void setCoef(final int index,
			final Double value) {
		switch (index) {
			case 0:
				c0 = value;
				break;
			case 1:
				c1 = value;
				break;
			case 2:
				c2 = value;
				break;
			case 3:
				c3 = value;
				break;
			default:
				throw new IllegalArgumentException("Index is out of range: " + index);
		}
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public void setType(final IChannelType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return toString("");
	}

	@Override
	public String toString(final String indent) {
		String s = indent + "Calibration\n";
		s += indent + "\tcoefficient 0: " + c0 + "\n";
		s += indent + "\tcoefficient 1: " + c1 + "\n";
		s += indent + "\tcoefficient 2: " + c2 + "\n";
		s += indent + "\tcoefficient 3: " + c3;
		return s;
	}
}
