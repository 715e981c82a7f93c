package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RawChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.L3Cache;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.database.sqlite.RskFile;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Utility class for calculating statistics (mean and standard deviation) for sample readings.
 *
 * <p>Supports two modes:
 * <ul>
 *   <li><b>Index-based:</b> sessions with explicit sample indices</li>
 *   <li><b>Timestamp-based:</b> sessions using timestamps</li>
 * </ul>
 */
public class CcalStatisticsCalculator {

    /**
     * Calculate statistics for a channel using the specified sample range.
     *
     * <p>This method automatically determines whether to use index-based or timestamp-based
     * lookup based on the SampleRange configuration.
     *
     * @param channel RuskinChannel to read from (can be temperature or raw conductivity)
     * @param sampleRange SampleRange containing anchor point and range size
     * @param rskDataset RSKDataSet for timestamp-based lookup (unused for index-based ranges)
     * @return Statistics object, or null if insufficient data
     */
    public static Statistics calculateStatistics(IRuskinChannel channel, SampleRange sampleRange, RSKDataset rskDataset) {
        if (channel == null || sampleRange == null) {
            return null;
        }

        if (sampleRange.isIndexBased()) {
            return calculateStatisticsForIndexBased(channel, sampleRange);
        } else {
            return calculateStatisticsForTimestampBased(channel, sampleRange, rskDataset);
        }
    }

    /**
     * Calculate statistics using index-based lookup.
     *
     * @param channel RuskinChannel
     * @param sampleRange SampleRange with index anchor
     * @return Statistics object or null
     */
    private static Statistics calculateStatisticsForIndexBased(IRuskinChannel channel, SampleRange sampleRange) {
        final int anchorIndex = sampleRange.getAnchorIndex();
        final int sampleCount = sampleRange.getSampleCount();
        final ArrayList<Double> validSamples = new ArrayList<>();

        for (int i = 0; i < sampleCount; i++) {
            final int index;
            // When the channel holds exactly the requested number of items, all of them are used
            // from index 0; otherwise samples are taken backward from the anchor, so anchor 10 and
            // count 3 read 10, 9 and 8.
            if(channel.getItemCount() == sampleCount){
                index = i;
            } else {
                index = anchorIndex - i;
            }

            // Negative indices are skipped, so a range near the start yields fewer samples and is
            // still accepted here, unlike the timestamp path.
            if (index >= 0) {
                final Number value = channel.getY(index);
                // A single null or NaN reading discards the whole window.
                if (value == null || value.equals(Double.NaN)) {
                    return null; // Bad data
                }
                validSamples.add(value.doubleValue());
            }
        }

        return StandardDeviation.calculateStatistics(validSamples);
    }

    /**
     * Calculate statistics using timestamp-based lookup.
     *
     * @param channel RuskinChannel
     * @param sampleRange SampleRange with timestamp anchor
     * @param rskDataset RSKDataSet for timestamp lookup
     * @return Statistics object or null
     */
    private static Statistics calculateStatisticsForTimestampBased(IRuskinChannel channel, SampleRange sampleRange, RSKDataset rskDataset) {
        final long anchorTimestamp = sampleRange.getAnchorTimestamp();
        final int sampleCount = sampleRange.getSampleCount();

        // Get channel index (1-based) for reading sample data
        final int channelIndex = getChannelIndexOneBased(channel, rskDataset);
        if (channelIndex < 0) {
            return null; // Could not find channel in rskDataset
        }

        // Get direct data cache for timestamp-based lookup
        final SampleCache cache = getDirectDataCache(rskDataset.getRskFile());
        if (cache == null) {
            return null;
        }

        // Calculate time window (backward from anchor)
        final int samplePeriod = cache.getSamplePeriod();
        // The window covers sampleCount periods ending at the anchor, e.g. anchor 10000, count 5,
        // period 1000 gives 6000 to 10000; the product is computed in int before widening to long.
        final long startTimestamp = anchorTimestamp - (sampleCount - 1) * samplePeriod;
        final long endTimestamp = anchorTimestamp;

        // Get samples for the time range
        Iterator<Sample> samplesIterator = cache.getSamplesByTime(startTimestamp, endTimestamp);
        if (samplesIterator == null) {
            return null;
        }

        // Collect sample values
        final ArrayList<Double> validSamples = new ArrayList<>();
        while (samplesIterator.hasNext()) {
            Sample sample = samplesIterator.next();
            if (sample == null) {
                continue;
            }

            // Calculate voltage ratios for raw channels
            if (isRawChannel(channel)) {
                // Raw channels hold values that only become voltage ratios after this conversion,
                // so the reading must come from the converted sample.
                sample = rskDataset.calculateVoltageRatios(sample);
            }

            // getReading takes the one-based channel position found above.
            final double value = sample.getReading(channelIndex);
            if (Double.isNaN(value)) {
                return null; // Bad data
            }
            validSamples.add(value);
        }

        // Verify we got exactly the expected count (indicates continuous data)
        if (validSamples.size() != sampleCount) {
            return null;
        }

        return StandardDeviation.calculateStatistics(validSamples);
    }

    /**
     * Get the 1-based position of the channel in the dataset, matched by key,
     * for use with Sample.getReading(). Returns -1 if not found.
     */
    private static int getChannelIndexOneBased(IRuskinChannel channel, RSKDataset rskDataset) {


        for(int i = 0; i < rskDataset.getChannels().size(); i++){
            // Keys are compared with ==, which matches on value only if getKey returns a
            // primitive.
            if(rskDataset.getChannels().get(i).getKey() == channel.getKey()){
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * Gets the direct data cache for timestamp-based lookup.
     * Uses LruCache for multi-schedule files and L3Cache otherwise.
     */
    private static SampleCache getDirectDataCache(RskFile rskFile) {

        // Multi-schedule files need the LruCache keyed by file; others use the L3Cache keyed by
        // datasource.
        if (rskFile.isMultiSchedule()) {
            return LruCache.getDirectDataCache(rskFile);
        } else {
            return L3Cache.getDirectDataCache(rskFile.getDatasource());
        }
    }

    /**
     * Checks if the channel is a raw channel that requires voltage ratio calculation.
     */
    private static boolean isRawChannel(IRuskinChannel channel) {
        return channel instanceof L2RawChannel;
    }
}
