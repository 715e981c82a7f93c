package com.jalrivio.ruskin.ui.charting.deprecated.views;

import java.util.TimeZone;

import org.jfree.data.time.DynamicTimeSeriesCollection;
import org.jfree.data.time.RegularTimePeriod;

/**
 * Time series collection of a Ruskin dataset: one series per engineering channel, each holding
 * one value per sample, starting at the time base.
 */
public class RuskinTimeSeriesCollection extends DynamicTimeSeriesCollection {

	private static final long serialVersionUID = 2497313412366722105L;

	/**
	 * @param nSeries
	 *            the number of channels
	 * @param nMoments
	 *            the number of samples in each channel
	 * @param timeSample
	 *            a time period of the length of one sample
	 * @param zone
	 *            the time zone of the time base
	 */
	public RuskinTimeSeriesCollection(int nSeries, int nMoments, RegularTimePeriod timeSample, TimeZone zone) {
		// The superclass fixes the history length at nMoments from here on, keeping at most that
		// many values in each of the nSeries series.
		super(nSeries, nMoments, timeSample, zone);
	}
}
