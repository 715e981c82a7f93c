package com.jalrivio.ruskin.calibration.validation;

import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Domain-specific statistics helpers for pressure calibration validation workflows.
 *
 * <p>All methods are stateless; callers supply the {@link RSKDataset},
 * channel index, and timestamp window.  The class never caches
 * data between calls.</p>
 */
public final class PressureCalibrationStatistics {

    private PressureCalibrationStatistics() { }

    /**
     * Returns the index of the first PA10 pressure channel in the dataset.
     *
     * @param dataset the RSK dataset.
     * @return the channel index, or {@code -1} if not found.
     */
    public static int getPressureChannelIndex(final RSKDataset dataset) {
        // Requires both the PA10 and pressure flags; the first match in channel order wins.
        return dataset.getChannels().stream()
                .filter(c -> c.getChannelKeyType().isPa10Channel()
                        && c.getChannelKeyType().isPressureChannel())
                .map(L2RuskinChannel::getIndex)
                .findFirst()
                .orElse(-1);
    }

    /**
     * Returns the index of the first temperature channel in the dataset.
     *
     * @param dataset the RSK dataset.
     * @return the channel index, or {@code -1} if not found.
     */
    public static int getTemperatureChannelIndex(final RSKDataset dataset) {
        // Any temperature channel qualifies; with several, the first one is used.
        return dataset.getChannels().stream()
                .filter(c -> c.getChannelKeyType().isTemperatureChannel())
                .map(L2RuskinChannel::getIndex)
                .findFirst()
                .orElse(-1);
    }

    /**
     * Computes summary statistics of the raw values of a sensor channel over a time window.
     *
     * <p>The {@code 1}-based {@code channelIndex} is converted to a 0-based
     * index for {@link RSKDataset#getChannel(int)}.</p>
     *
     * @param dataset      the RSK dataset.
     * @param channelIndex the {@code 1}-based channel index as returned by
     *                     {@link #getPressureChannelIndex(RSKDataset)}.
     * @param start        timestamp of the window start.
     * @param end          timestamp of the window end.
     * @return summary statistics, never {@code null}.
     */
    public static Statistics getSensorStatistics(final RSKDataset dataset,
                                                 final int channelIndex,
                                                 final long start,
                                                 final long end) {
        // Every sample in the window is used; an empty window gives statistics over an empty list.
        List<Sample> samples = dataset.retrieveSamples(start, end);
        List<Double> readings = samples.stream()
                .map(sample -> dataset.getChannel(channelIndex - 1).calculateRaw(dataset, sample))
                .collect(Collectors.toList());
        return new Statistics(readings);
    }

    /**
     * Computes summary statistics for a temperature channel over a time window.
     *
     * <p>The {@code channelIndex} is passed directly to
     * {@link Sample#getReading(int)}.  When
     * {@code channelIndex > dataset.getChannelCount()} an
     * {@link IndexOutOfBoundsException} is thrown identifying the offending
     * index and the available channel count.</p>
     *
     * @param dataset      the RSK dataset.
     * @param channelIndex the {@code 1}-based channel index as returned by
     *                     {@link #getTemperatureChannelIndex(RSKDataset)}.
     * @param start        timestamp of the window start.
     * @param end          timestamp of the window end.
     * @return summary statistics, never {@code null}.
     * @throws IndexOutOfBoundsException if
     *         {@code channelIndex > dataset.getChannelCount()}
     */
    public static Statistics getTemperatureStatistics(final RSKDataset dataset,
                                                      final int channelIndex,
                                                      final long start,
                                                      final long end) {
        // Only the upper bound is checked; zero or negative indices reach getReading unchecked.
        if (channelIndex > dataset.getChannelCount()) {
            throw new IndexOutOfBoundsException(
                    String.format("Channel index %d exceeds available channels (%d)",
                            channelIndex, dataset.getChannelCount()));
        }

        List<Double> readings = dataset.retrieveSamples(start, end).stream()
                .map(sample -> sample.getReading(channelIndex))
                .collect(Collectors.toList());
        return new Statistics(readings);
    }

    /**
     * Computes summary statistics for the barometer's reference readings
     * over a time window.
     *
     * @param dataset the RSK dataset.
     * @param start   timestamp of the window start.
     * @param end     timestamp of the window end.
     * @return summary statistics, never {@code null}.
     */
    public static Statistics getBarometerStatistics(final RSKDataset dataset,
                                                    final long start,
                                                    final long end) {
        // Only barometer-sourced reference rows count; readings from the instrument itself are not
        // used.
        List<ReferenceData> referenceData = dataset.getDataReader()
                .getCalibrationReferenceData(CalibrationSource.MENSOR_BAROMETER, start, end);

        List<Double> referenceValues = referenceData.stream()
                .map(ReferenceData::getValue)
                .collect(Collectors.toList());

        return new Statistics(referenceValues);
    }

    /**
     * Returns {@code true} if the given channel index is positive
     * and within the dataset's channel range.
     *
     * @param dataset      the RSK dataset.
     * @param channelIndex the channel index to validate.
     * @return {@code true} if the channel is valid.
     */
    public static boolean isChannelValid(final RSKDataset dataset,
                                         final int channelIndex) {
        // Accepts 1 to the channel count, matching the 1-based indices from the lookup methods;
        // the -1 "not found" result fails here.
        return channelIndex > 0 && channelIndex <= dataset.getChannelCount();
    }
}
