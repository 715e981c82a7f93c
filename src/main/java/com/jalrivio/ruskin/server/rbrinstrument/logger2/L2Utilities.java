/*
 * Stateless static helpers for converting logger sample-rate and date strings and for rewriting
 * unit strings as ASCII, mostly by delegating to TimeUtils.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import org.apache.log4j.Logger;

public class L2Utilities {

	private static final Logger LOG = Logger.getLogger(L2Utilities.class);


	public static String convertIntegertoRBRLogger2SampleRateString(int period) throws RBRIllegalArgumentException {
		// Accepts periods from 1 up to TimeUtils.ONE_DAY inclusive.
		if (period <= 0 || period > TimeUtils.ONE_DAY) {
			throw new IllegalArgumentException(
					String.format("Period %d is not in the range of 1 to %d", period, TimeUtils.ONE_DAY));
		}

		return TimeUtils.formatDuration(period, true, false);

	}

	public static long convertRBRLogger2RAWTEXT01StringToDate(String strDate) {
		return TimeUtils.parseInstantFromLogger2Raw(strDate);
	}

	public static long convertRBRLogger2SampleRateStringtoInteger(String sampRate) {
		return TimeUtils.parseDurationFromLogger2(sampRate);
	}

	public static int convertRBRLogger2SampleRateStringtoSubSeccondInteger(String sampRate)
			throws RBRIllegalArgumentException {
		int samplePeriod;
		try {
			// Reads the three characters at positions 7 to 9 and converts them to a period in
			// milliseconds: "250" gives round(1000 / 250.0) = 4 and "003" gives round(333.3) =
			// 333. A short string or non-digits raise RBRIllegalArgumentException.
			samplePeriod = Integer.parseInt(sampRate.substring(7, 10));
			if (samplePeriod == 0) {
				samplePeriod = 0;
			} else {
				samplePeriod = Math.round(1000 / (float) samplePeriod);
			}
		} catch (Exception e) {
			LOG.error("[RBRUtilities.convertRBRSampleRateStringtoDate] " + "String conversation error: " + e.toString());
			throw new RBRIllegalArgumentException();
		}
		return samplePeriod;
	}

	public static boolean isPowerOf2(int i) {
		// A positive power of two has one set bit, so clearing the lowest set bit leaves zero: 8 &
		// 7 = 0, while 6 & 5 = 4.
		if (i > 0 && ((i & (i - 1)) == 0)) {
			return true;
		}
		return false;
	}

	public static String getSafeAsciiUnits(String inputStr) {

		String convertStr = inputStr;
		// Replacements run in order: subscript two, degree sign, micro sign, then superscript two
		// and three become -2 and -3.
		convertStr = convertStr.replaceAll("\u2082", "2")
				.replaceAll("\u00B0", "")
				.replaceAll("\u00B5", "u")
				.replaceAll("\u00B5mol/m\u00B2/s", "umol.m-2.s-1")
				.replaceAll("\u00B5W/cm\u00B2/nm", "uW.cm-2.nm-1")
				.replaceAll("\u00B2", "-2")
				.replaceAll("\u00B3", "-3");
		return convertStr;
	}

	public static String toPlainText(String inputStr) {

		String convertStr = inputStr;
		// Unlike getSafeAsciiUnits, degree signs become words and superscripts become plain
		// digits.
		convertStr = convertStr.replaceAll("\u2082", "2")
				.replaceAll("\u00B0C", "Degrees_C")
				.replaceAll("\u00B0", "Degrees")
				.replaceAll("\u00B5", "u")
				.replaceAll("\u00B5mol/m\u00B2/s", "umol.m2.s-1")
				.replaceAll("\u00B5W/cm\u00B2/nm", "uW.cm2.nm-1")
				.replaceAll("\u00B2", "2")
				.replaceAll("\u00B3", "3");

		return convertStr;
	}
}
