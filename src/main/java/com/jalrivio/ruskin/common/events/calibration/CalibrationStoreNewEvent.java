/*
 * Announces a newly opened calibration store on the calibration ADDED topic, with its serial ID,
 * file path and channels. The constructor derives a calibrations array from the channel list, so
 * both views are fixed at construction and follow the same order.
 */
package com.jalrivio.ruskin.common.events.calibration;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Event posted when a new calibration file store is opened.
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/calibration/ADDED")
public class CalibrationStoreNewEvent extends EventObject
{

    private final List<L2RuskinChannel> calibrationChannels;
    private final IL2Calibration[] calibrations;

    private final String serialID;
    private final String filePath;

    public CalibrationStoreNewEvent(Object source, String serialID, String filePath, List<L2RuskinChannel> calibrationChannels)
    {
        super(source);

        this.filePath = filePath;
        this.serialID = serialID;

        // A null channel list becomes an empty list, so the stream below and
        // getCalibrationChannels never see null.
        this.calibrationChannels = Optional.ofNullable(calibrationChannels).orElse(Collections.emptyList());
        // Holds one entry per channel, in list order; for example, two channels give a two-element
        // array whose index 1 holds the second channel's calibration.
        this.calibrations = this.calibrationChannels.stream().map(L2RuskinChannel::getCalibration).toArray(IL2Calibration[]::new);
    }

    public IL2Calibration[] getCalibrations()
    {
        return calibrations;
    }

    public List<L2RuskinChannel> getCalibrationChannels()
    {
        return calibrationChannels;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getSerialID()
    {
        return serialID;
    }
}
