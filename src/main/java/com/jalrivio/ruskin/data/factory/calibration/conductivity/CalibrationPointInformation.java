/*
 * Describes one conductivity calibration point: where it sits in the recorded data (an absolute
 * sample index for index-based files, otherwise a timestamp) and the mean and standard deviation
 * measured there. updateFromSample sets that position from a chosen sample. The update methods
 * then turn it back into a SampleRange and let CcalStatisticsCalculator average the
 * channelAveragingCount samples ending at it.
 */
package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;

public interface CalibrationPointInformation {
    int getIndex();

    void setIndex(int index);

    Long getTimestamp();

    void setTimestamp(Long timestamp);

    double getMeasuredVoltageRatio();

    void setMeasuredVoltageRatio(double v);

    double getMeasuredStandardDeviation();

    void setMeasuredStandardDeviation(double v);

    void setEnabled(boolean b);

    boolean isEnabled();

    boolean hasErrors();

    default void updateFromSample(final Sample sample, final RSKDataset rskDataSet) {
        if (rskDataSet
                .getRskFile()
                .isIndexedBased()) {
            // The stored index is absolute: with sample 5 in a dataset whose first index is 100,
            // 105 is stored.
            final int index = sample.getSampleIndex() + rskDataSet.getFirstSampleIndex().intValue();
            setIndex(index);
            setTimestamp(sample.getTimestamp());
        } else {
            setTimestamp(sample.getTimestamp());
        }
    }

    default void updateRawValues(RSKDataset rskDataSet, int channelIndexZeroBased, int channelAveragingCount) {

        final IRuskinChannel channel = rskDataSet.getRawChannel(channelIndexZeroBased);
        final SampleRange sampleRange;

        if (rskDataSet
                .getRskFile()
                .isIndexedBased()) {
            // Undoes the offset from updateFromSample, so a stored 105 with first index 100 reads
            // sample 5.
            final int index = getIndex() - rskDataSet.getFirstSampleIndex().intValue();
            sampleRange = SampleRange.forIndex(index, channelAveragingCount);
        } else {
            // Without a timestamp there is nothing to anchor the window, so the measured values
            // stay unchanged.
            if (getTimestamp() == null) {
                return;
            }
            sampleRange = SampleRange.forTimestamp(getTimestamp(), channelAveragingCount);
        }

        final Statistics statistics = CcalStatisticsCalculator.calculateStatistics(channel, sampleRange, rskDataSet);

        // On null (bad or incomplete data) the previous ratio and deviation are kept.
        if (statistics != null) {
            setMeasuredVoltageRatio(statistics.getMean());
            setMeasuredStandardDeviation(statistics.getStandardDeviation());
        }
    }

    /**
     * Reads a processed channel given one-based and returns the statistics instead of storing
     * them; null means no timestamp or bad data.
     */
    default Statistics updateTemperatureValues(RSKDataset rskDataSet, int channelIndexOneBased, int channelAveragingCount) {

        final IRuskinChannel channel = rskDataSet.getChannel(channelIndexOneBased - 1);
        final SampleRange sampleRange;
        if (rskDataSet
                .getRskFile()
                .isIndexedBased()) {
            final int index = getIndex() - rskDataSet.getFirstSampleIndex().intValue();
            sampleRange = SampleRange.forIndex(index, channelAveragingCount);
        } else {
            if (getTimestamp() == null) {
                return null;
            }
            sampleRange = SampleRange.forTimestamp(getTimestamp(), channelAveragingCount);
        }

        final Statistics statistics = CcalStatisticsCalculator.calculateStatistics(channel, sampleRange, rskDataSet);

        return statistics;
    }
}
