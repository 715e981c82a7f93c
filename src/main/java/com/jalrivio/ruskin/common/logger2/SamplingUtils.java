package com.jalrivio.ruskin.common.logger2;

/**
 * Utility code for performing translations to display text or between sampling periods and rates.
 */
public class SamplingUtils {
	
	/**
	 * Gets a general display text representation of a given period. It will be in {@code SecondUnits} if
	 * the period is greater than one second or {@code HertzUnits} otherwise.
	 * 
	 * @param period Period in millis
	 * @return The user readable string.
	 */
	public static String getPeriodDisplayTextWithAppropriateUnits(int period) {
		// Exactly 1000 ms goes to the Hz branch and shows "1Hz", not "1s".
		if(period > 1_000) {
			return getPeriodDisplayTextWithSecondsUnits(period);
		}
		// The rate is rounded, so a period of 300 ms is shown as "3Hz".
		return getRateDisplayTextWithHertzUnits(periodToRate(period));
	}
	
	/**
	 * Gets the display text (intending to be user readable) with seconds units for the period.
	 * @param period in millis
	 * @return The user readable string.
	 */
	public static String getPeriodDisplayTextWithSecondsUnits(int period) {
		if(period < 1) {
			throw new IllegalArgumentException(String.format("%d is an invalid sampling period", period));
		}
		else {
			// Below one second three decimals are kept, e.g. 250 gives "0.250s"; otherwise whole
			// seconds are truncated, so 1500 gives "1s".
			if(period < 1_000) {
				// seconds with decimal values
				return String.format("%.3fs", (float)period / 1_000);
			}
			else {
				return String.format("%ds", period / 1_000);
			}
		}
	}
	
	/**
	 * Gets the display text (intending to be user readable) with {@code Hz} units for the sampling rate
	 * @param rate In Hertz
	 * @return The user readable string.
	 */
	public static String getRateDisplayTextWithHertzUnits(int rate) {
		if(rate < 1) {
			throw new IllegalArgumentException(String.format("%d is an invalid sampling rate", rate));
		}
		else {
			return String.format("%dHz", rate);    				
		}
	}
	
	/**
	 * Converts the period in milliseconds to the sampling rate in Hz.
	 * 
	 * @param period The period of sampling in millis.
	 * @return The rate in Hz.
	 */
	public static int periodToRate(int period) {
		if(period < 1) {
			throw new IllegalArgumentException(String.format("%d is an invalid sampling period", period));
		}
		else {
			// Rounds 1000 / period to the nearest integer by adding half the divisor: 300 gives
			// (1000 + 150) / 300 = 3. Periods over 2000 ms round to 0.
			return (1000 + (period >> 1)) / period;
		}
	}

	/**
	 * Converts the rate in Hz to the sampling period in milliseconds.
	 * 
	 * @param rate The rate of sampling in Hz.
	 * @return The period in milliseconds.
	 */
	public static int rateToPeriod(int rate) {
		if(rate < 1) {
			throw new IllegalArgumentException(String.format("%d is an invalid sampling rate", rate));
		}
		else {
			// Period and rate are reciprocal over 1000, so the same rounded division serves both
			// ways: 4 Hz gives (1000 + 2) / 4 = 250 ms.
			return periodToRate(rate);
		}
	}
}
