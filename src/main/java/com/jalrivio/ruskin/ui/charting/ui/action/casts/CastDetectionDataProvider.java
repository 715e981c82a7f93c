/*
 * Reads pressure and conductivity readings by sample index from a dataset's sample cache for the
 * cast detection algorithm. It also exposes the model's two cast detection thresholds. The
 * channels are chosen once, in the constructor. A missing channel is recorded as -1, and every
 * getter falls back to a fixed value when it sees -1.
 */
package com.jalrivio.ruskin.ui.charting.ui.action.casts;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.SampleCache;

/**
 * The Cast Detection Data Provider.
 * <p>
 * Proxy class used as an interface to the CastDetectionAlgorithm.
 *
 */
public class CastDetectionDataProvider {

	/**
	 * A value of -1 means the model has no channel of this kind.
	 */
	int pressureChannel = -1;
	int conductivityChannel = -1;
	final double conductivityThreshold;
	final double pressureThreshold;

	SampleCache cache;

	public CastDetectionDataProvider(final DatasetChartingModel model) {
		cache = LruCache.getDirectDataCache(model.getRskFile(), model.getDataset().getId());

		// The first pressure channel and the first conductivity channel in the model's order are
		// kept. Later matches are ignored.
		for (final Channel channel : model.getChannels()) {
			if (pressureChannel == -1 && channel.isPressureChannel()) {
				pressureChannel = channel.getId();
			}

			if (conductivityChannel == -1 && channel.isConductivityChannel()) {
				conductivityChannel = channel.getId();
			}
		}

		conductivityThreshold = model.getCastDetectionConductivityThreshold();
		pressureThreshold = model.getCastDetectionPressureThreshold();
	}

	private double getChannelData(final int n, final int channel) {
		if (channel == -1) {
			// A missing channel reads as 0 without touching the cache.
			return 0;
		} else {
			return cache.getSample(n).getReading(channel);
		}
	}

	public double getConductivity(final int n) {
		if (conductivityChannel == -1) {
			// Without a conductivity channel every sample reads 1, so the below-threshold test
			// compares 1 against the configured threshold.
			return 1;
		} else {
			return getChannelData(n, this.conductivityChannel);
		}
	}

	public double getConductivityThreshold() {
		return conductivityThreshold;
	}

	public int getLength() {
		// Without a pressure channel the length is 0, so a loop from 1 up to the length never
		// runs. The cache's count is cast to int.
		return (int) (this.pressureChannel == -1 ? 0 : cache.getSampleCount());
	}

	/**
	 * The time of sample n, as the algorithm numbers the samples (1-based, in time order).
	 */
	public long getTimestamp(final int n) {
		return cache.getSample(n).getTimestamp();
	}

	public double getPressure(final int n) {
		return getChannelData(n, this.pressureChannel);
	}

	public double getPressureThreshold() {
		return pressureThreshold;
	}

	public boolean isConductivityBelowThreshold(final int n) {
		// The comparison is strict, so a reading exactly equal to the threshold does not count as
		// below it.
		if (getConductivity(n) < getConductivityThreshold()) {
			return true;
		} else {
			return false;
		}
	}
}
