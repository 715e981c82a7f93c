package com.jalrivio.ruskin.common.logger2;

import java.util.List;

/**
 * Sampling rates of one sample per second or faster; each constant stores its rounded period in
 * milliseconds.
 */
public enum SubSecondPeriod{
	ONE_HZ("1Hz", 1),
	TWO_HZ("2Hz", 2),
	THREE_HZ("3Hz",  3),
	FOUR_HZ("4Hz",  4),
	FIVE_HZ("5Hz",  5),
	SIX_HZ("6Hz",  6),     
	SEVEN_HZ("7Hz",  7),
	EIGHT_HZ("8Hz",  8),    
	NINE_HZ("9Hz",  9),
	TEN_HZ("10Hz",  10),
	ELEVEN_HZ("11Hz",  11),
	TWELVE_HZ("12Hz",  12),
	THIRTEEN_HZ("13Hz",  13),
	FOURTEEN_HZ("14Hz",  14),
	FIFTEEN_HZ("15Hz",  15),
	SIXTEEN_HZ("16Hz",  16),
	SEVENTEEN_HZ("17Hz",  17),
	EIGHTEEN_HZ("18Hz",  18),
	NINETEEN_HZ("19Hz",  19),
	TWENTY_HZ("20Hz",  20),
	TWENTYONE_HZ("21Hz",  21),
	TWENTYTWO_HZ("22Hz",  22),
	TWENTYTHREE_HZ("23Hz",  23),
	TWENTYFOUR_HZ("24Hz",  24),
	TWENTYFIVE_HZ("25Hz",  25),
	TWENTYSIX_HZ("26Hz",  26),
	TWENTYSEVEN_HZ("27Hz",  27),
	TWENTYEIGHT_HZ("28Hz",  28),
	TWENTYNINE_HZ("29Hz",  29),
	THIRTY_HZ("30Hz",  30),
	THIRTYONE_HZ("31Hz",  31),
	THIRTYTWO_HZ("32Hz",  32),
	FORTY_HZ("40Hz",  40),
	;
	
	private String name;
	private int period;
	private int samplesPerSecond;
	
	private SubSecondPeriod(String name, int samplesPerSecond){
		this.name = name;
		// Rounded period: 3 Hz gives (1000 + 1) / 3 = 333 ms, and 40 Hz gives 25 ms.
		period = (1000 + (samplesPerSecond >> 1)) / samplesPerSecond;
		this.samplesPerSecond = samplesPerSecond;
	}
	
	/**
	 * Compute the millisecond at which the nth sample occurs. The first sample is
	 * numbered 0, so if 1 is passed in, the millisecond at which the second sample occurs
	 * is returned.
	 * @param millisecond Sample index (0-based)
	 * @return Millisecond timestamp
	 */
	public int computeMillis(int millisecond){
		// Rounding each timestamp from the sample index, rather than adding the rounded period
		// each time, keeps drift from building up: at 3 Hz samples fall at 0, 333 and 667 ms.
		return (1000 * millisecond + (samplesPerSecond >> 1)) / samplesPerSecond;
	}
	
	/**
	 * Compute the millisecond offset between this sample and the previous sample.
	 * For sample 0 the timestamp of sample 0 is returned.
	 * @param millisecond Sample index (0-based)
	 * @return The offset in milliseconds
	 */
	public int computeOffset(int millisecond){
		// Sample 0 is always at 0 ms, so this returns 0.
		if(millisecond == 0){
			return computeMillis(0);
		}
		else{
			// Offsets can vary between samples: at 3 Hz they are 333 then 334 ms.
			return computeMillis(millisecond) - computeMillis(millisecond - 1);
		}
	}
	
	/**
	 * Convert an array of millisecond periods to rates.
	 * @param periods Array of periods
	 * @return Sampling rates
	 */
	public static SubSecondPeriod[] convert(int[] periods){
		SubSecondPeriod[] ssp = new SubSecondPeriod[periods.length];
		for(int i = 0; i < periods.length; i++){
			// An unknown period becomes ONE_HZ rather than null, as getRate does.
			ssp[i] = getRate(periods[i]);
		}
		return ssp;
	}
	
	/**
	 * Convert a list of millisecond periods to rates.
	 * @param periodsInside List of periods
	 * @return Sampling rates
	 */
	public static SubSecondPeriod[] convert(List<Integer> periodsInside){
		// A null element in the list throws when it is unboxed.
		int[] periods = periodsInside.stream().mapToInt(i -> i).toArray();
		return convert(periods); 	
	}
	
	/**
	 * Potential fast rates up to 12Hz.
	 * 
	 * @return list of fast rates
	 */
	public static SubSecondPeriod[] getFast12Rates() {
		return new SubSecondPeriod[] {TWO_HZ, THREE_HZ, FOUR_HZ, FIVE_HZ, SIX_HZ, TWELVE_HZ};
	}

	/**
	 * Potential fast rates up to 16Hz.
	 * 
	 * @return list of fast rates
	 */
	public static SubSecondPeriod[] getFast16Rates() {
		return new SubSecondPeriod[] {TWO_HZ, FOUR_HZ, EIGHT_HZ, SIXTEEN_HZ};
	}

	/**
	 * Potential fast rates up to 24Hz.
	 * 
	 * @return list of fast rates
	 */
	public static SubSecondPeriod[] getFast24Rates() {
		return new SubSecondPeriod[] {TWO_HZ, THREE_HZ, FOUR_HZ, FIVE_HZ, SIX_HZ, TWELVE_HZ, TWENTYFOUR_HZ};
	}

	/**
	 * Potential fast rates up to 32Hz.
	 *
	 * @return list of fast rates
	 */
	public static SubSecondPeriod[] getFast32Rates() {
		return new SubSecondPeriod[] {TWO_HZ, FOUR_HZ, EIGHT_HZ, SIXTEEN_HZ, TWENTYFOUR_HZ, THIRTYTWO_HZ};
	}

	/**
	 * Potential fast rates up to 6Hz.
	 * 
	 * @return list of fast rates
	 */
	public static SubSecondPeriod[] getFast6Rates() {
		return new SubSecondPeriod[] {TWO_HZ, THREE_HZ, FOUR_HZ, FIVE_HZ, SIX_HZ};
	}

	/**
	 * Potential fast rates up to 8Hz.
	 * 
	 * @return list of fast rates
	 */
	public static SubSecondPeriod[] getFast8Rates() {
		return new SubSecondPeriod[] {TWO_HZ, FOUR_HZ, EIGHT_HZ};
	}

	/**
	 * Returns fast sampling rates if conversion is possible.
	 * @return list of fast rates or an empty list if no fast sampling is compatible
	 */
	public static SubSecondPeriod[] getFastRates(SubSecondPeriod rate) {
		
		// Rates with no case here, such as 3Hz, get an empty array.
		switch(rate) {
			case ONE_HZ:
				return new SubSecondPeriod[] {};
			case TWO_HZ:
				// 2Hz maps to the single-entry 2Hz list.
				return getL3NormalRates();
			case FOUR_HZ:
				return getSolo4HZRates();
			case SIX_HZ:
				return getFast6Rates();
			case EIGHT_HZ:
				return getFast8Rates();
			case TEN_HZ:
				return getSolo10HZRates();
			case TWELVE_HZ:
				return getFast12Rates();
			case SIXTEEN_HZ:
				return getFast16Rates();
			case TWENTY_HZ:
				return getSolo20HZRates();
			case TWENTYFOUR_HZ:
				return getFast24Rates();
			case THIRTYTWO_HZ:
				return getFast32Rates();
            case FORTY_HZ:
                return getSolo40HZRates();
			default:
				return new SubSecondPeriod[] {};
		}
	}

	/**
	 * Potential Gen4 fast rates up to 32Hz.
	 *
	 * @return list of fast rates
	 */
	public static SubSecondPeriod[] getGen4Fast32Rates() {
		return new SubSecondPeriod[] {TWO_HZ, FOUR_HZ, EIGHT_HZ, SIXTEEN_HZ, THIRTYTWO_HZ};
	}

	/**
	 * Returns Gen4 fast sampling rates if conversion is possible.
	 *
	 * @return list of fast rates or an empty list if no fast sampling is compatible
	 */
	public static SubSecondPeriod[] getGen4FastRates(SubSecondPeriod rate) {

		switch(rate) {
			// Gen4 loggers differ only at 32Hz, where 24Hz is left out of the list; all other
			// rates use the common table.
			case THIRTYTWO_HZ:
				return getGen4Fast32Rates();
			default:
				return getFastRates(rate);
		}
	}
	
	/**
	 * The normal two hertz rate.
	 * 
	 * @return list of normal rates
	 */
	public static SubSecondPeriod[] getL3NormalRates() {
		return new SubSecondPeriod[] {TWO_HZ};
	}
	
	/**
	 * Gets the name for the given sampling period.
	 * 
	 * @param samplingPeriod Sampling period in milliseconds
	 * 
	 * @return name.
	 */
	public static String getName(long samplingPeriod) {
		
		// Unmatched periods are named "1Hz".
		return getRate(samplingPeriod).getName();
	}
	
	/**
	 * Gets a {@link SubSecondPeriod} for a given sampling period {@code samplingPeriod},
	 * or {@link #ONE_HZ} if none matches.
	 * 
	 * @param samplingPeriod Sampling period in milliseconds
	 * 
	 * @return {@link SubSecondPeriod}.
	 */
	public static SubSecondPeriod getRate(long samplingPeriod) {
		
		// The first constant whose rounded period matches wins; periods are distinct for all
		// listed rates, so the scan order does not matter.
		for (SubSecondPeriod rate : SubSecondPeriod.values()) {
			if (rate.getPeriod() == samplingPeriod) {
				return rate;
			}
		}
		
		// The fallback also covers periods that no constant has, such as 0 or anything over 1000
		// ms.
		return ONE_HZ;
	}
	
	/**
	 * Potential solo 10Hz sampling logging rate.
	 * 
	 * @return solo sampling rate
	 */
	public static SubSecondPeriod[] getSolo10HZRates() {
		return new SubSecondPeriod[] {TEN_HZ};
	}

	/**
	 * Potential solo 20Hz sampling logging rate.
	 * 
	 * @return solo sampling rate
	 */
	public static SubSecondPeriod[] getSolo20HZRates() {
		return new SubSecondPeriod[] {TWENTY_HZ};
	}

	/**
	 * Potential solo 40Hz sampling logging rate.
	 *
	 * @return solo sampling rate
     */
	public static SubSecondPeriod[] getSolo40HZRates() {
		return new SubSecondPeriod[] {FORTY_HZ};
	}

	/**
	 * Potential solo 4Hz sampling logging rate.
	 * 
	 * @return solo sampling rate
	 */
	public static SubSecondPeriod[] getSolo4HZRates() {
		return new SubSecondPeriod[] {FOUR_HZ};
	}
	
	/**
	 * Potential solo 2Hz sampling logging rate.
	 * 
	 * @return solo sampling rate
	 */
	public static SubSecondPeriod[] getSoloRates() {
		return new SubSecondPeriod[] {TWO_HZ};
	}
	
	/**
	 * The fast rates if conversion is possible, given a user's supplied {@code period}.
	 * 
	 * @param period Sampling period in milliseconds
	 * 
	 * @return array of {@link SubSecondPeriod}.
	 */
	public static SubSecondPeriod[] getUserRates(int period) {
		
		// The period must match a constant's rounded period exactly; 333 finds 3Hz, but 330 falls
		// back to 1Hz and so returns an empty array.
		return getFastRates(getRate(period));
	}

	/**
	 * The fast rates if conversion is possible, given a user's supplied {@code period} for Gen4 loggers.
	 *
	 * @param period Sampling period in milliseconds
	 *
	 * @return array of {@link SubSecondPeriod}.
	 */
	public static SubSecondPeriod[] getGen4UserRates(int period) {

		return getGen4FastRates(getRate(period));
	}
	
	/**
	 * Returns the rate for a period specified in milliseconds.
	 * 
	 * @param period Period in milliseconds
	 * @return the rate in Hz.
	 */
	public static int periodToRate(int period) {
		
		// No guard here: a period of 0 throws ArithmeticException and negative periods give
		// meaningless results.
		return ((period >> 1) + 1000) / period;
	}
	
	/**
	 * Returns the period for a rate specified in Hz.
	 * 
	 * @param rate Rate in Hz
	 * @return the period in milliseconds.
	 */
	public static int rateToPeriod(int rate) {
		
		// The same rounded reciprocal works in both directions.
		return periodToRate(rate);
	}
	
	/**
	 * @see #samplesPerSecond
	 */
	public int getSamplesPerSecond() {
		return samplesPerSecond;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPeriod() {
		return period;
	}
	
	public boolean isOneHz() {
		return this.equals(ONE_HZ);
	}
	
}
