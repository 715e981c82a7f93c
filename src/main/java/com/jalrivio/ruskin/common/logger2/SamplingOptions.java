/*
 * Holds fixed sampling limits and four ordered tables that map display labels to integer option
 * values, filled once by the static block when the class loads. The getters hand out the shared
 * map instances themselves, so every caller sees the same entries in insertion order.
 */
package com.jalrivio.ruskin.common.logger2;

import java.util.LinkedHashMap;
import java.util.Map;

public class SamplingOptions{
	public static final int AGGREGATE_FASTEST_SAMPLING_PERIOD = 1000;
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int.
	 */
	public static final int AGGREGATE_SLOWEST_RATE = 24 * 60 * 60 * 1000;
	public static final long AGGREGATE_SMALLEST_MEASUREMENT_COUNT = 1;
	public static final int AGGREGATE_LARGEST_MEASUREMENT_COUNT = 320;
	/**
	 * Integer division gives 1000 / 32 = 31, not 31.25, so the stored period is slightly shorter
	 * than an exact 32 per second.
	 */
	public static final long AGGREGATE_FASTEST_MEASUREMENT_PERIOD_MILLIS = AGGREGATE_FASTEST_SAMPLING_PERIOD / 32; //32 measurements a second
	
	/**
	 * LinkedHashMap keeps insertion order, so iterating any of these maps yields the options in
	 * the ascending order they are put below.
	 */
	private static final Map<String, Integer> burstLengthOptionMap = new LinkedHashMap<String, Integer>();
	private static final Map<String, Integer> samplingSpeedOptionMap = new LinkedHashMap<String, Integer>();
	private static final Map<String, Integer> durationOptionMap = new LinkedHashMap<String, Integer>();
	private static final Map<String, Integer> intervalOptionMap = new LinkedHashMap<String, Integer>();
	
	static {		
		
		// Burst length keys are just the decimal text of their value.
		burstLengthOptionMap.put("512", 512);
		burstLengthOptionMap.put("1024", 1024);
		burstLengthOptionMap.put("2048", 2048);
		burstLengthOptionMap.put("4096", 4096);
		burstLengthOptionMap.put("8192", 8192);
		burstLengthOptionMap.put("16384", 16384);
		burstLengthOptionMap.put("32768", 32768);
		
		// Keys are hh:mm:ss labels and values the same span in milliseconds, e.g. "00:01:00" maps
		// to 60,000.
		samplingSpeedOptionMap.put("00:00:01", 1000);	
		samplingSpeedOptionMap.put("00:00:02", 2000);		
		samplingSpeedOptionMap.put("00:00:05", 5000);		
		samplingSpeedOptionMap.put("00:00:10", 10000);		
		samplingSpeedOptionMap.put("00:00:30", 30000);		
		samplingSpeedOptionMap.put("00:01:00", 60000);		
		samplingSpeedOptionMap.put("00:10:00", 600000);		
		samplingSpeedOptionMap.put("00:30:00", 1800000);
		samplingSpeedOptionMap.put("01:00:00", 3600000);
		
		durationOptionMap.put("00:00:01", 1000);		
		durationOptionMap.put("00:00:05", 5000);		
		durationOptionMap.put("00:00:10", 10000);		
		durationOptionMap.put("00:00:30", 30000);		
		durationOptionMap.put("00:00:40", 40000);		
		durationOptionMap.put("00:01:00", 60000);		
		durationOptionMap.put("00:10:00", 600000);		
		durationOptionMap.put("00:30:00", 1800000);		
		durationOptionMap.put("01:00:00", 3600000);
		
		intervalOptionMap.put("00:05:00", 300000);		
		intervalOptionMap.put("00:10:00", 600000);		
		intervalOptionMap.put("00:20:00", 1200000);		
		intervalOptionMap.put("00:30:00", 1800000);
		intervalOptionMap.put("01:00:00", 3600000);		
		intervalOptionMap.put("02:00:00", 7200000);		
		intervalOptionMap.put("06:00:00", 21600000);		
		intervalOptionMap.put("24:00:00", 86400000);
	}
	
	public static Map<String, Integer> getBurstLengthOptions() {
		return burstLengthOptionMap;
	}
	
	public static Map<String, Integer> getIntervalOptions() {
		return intervalOptionMap;
	}
	
	public static Map<String, Integer> getDurationOptions() {
		return durationOptionMap;
	}
	
	public static Map<String, Integer> getSamplingSpeedOptions() {
		return samplingSpeedOptionMap;
	}
}
