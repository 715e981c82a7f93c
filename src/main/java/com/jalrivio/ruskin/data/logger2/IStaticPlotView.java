/*
 * Contract for a chart view that reports its selected sample and statistics settings and can
 * restrict which channels are shown.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.model.sample.Sample;

/**
 * Chart view: representation of the dataset.
 */
public interface IStaticPlotView {

    /**
     * Returns -1 when an implementation does not track a selected sample index; the two update
     * methods below likewise do nothing unless overridden.
     */
    default int getSelectedSampleIndex() {
        return -1;
    }

    Sample getSelectedSampleSample();

    long getSelectedSampleTime();

    int getStatisticsSampleSize();

    long getStatisticsTimeRange();

    boolean areRawChannelsDisplayed();

    boolean areStatisticsEnabled();

    boolean isChannelPlotMode();

    void setCalibrationPoints(final Integer[] args);

    void showOnlyChannel(int channelIndex);

    void showOnlyChannelType(IChannelType channelType);

    default void updateSampleIndex(final int i) {}

    default void updateSampleTime(final long time) {}

}
