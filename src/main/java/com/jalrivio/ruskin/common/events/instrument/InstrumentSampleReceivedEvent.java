package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerBuilder;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a new {@link Sample} received from an instrument.
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/instrument/sample/RECEIVED")
public class InstrumentSampleReceivedEvent extends EventObject {

    /**
     * Instrument serial this sample came from; never null.
     */
    private final String serialId;

    private final Sample sample;

    public InstrumentSampleReceivedEvent(Object source, String serialId, Sample sample) {
        super(source);

        this.serialId = Objects.requireNonNull(serialId, "Serial ID may not be null");
        this.sample = Objects.requireNonNull(sample, "Sample may not be null");
    }

    /**
     * The marker carries the sample's schedule ID, so every marker from one event shares it.
     */
    private Marker createMarker(long sampleTimestamp, long sampleIndex, int channelIndex, L2Error l2Error) {
        return MarkerBuilder.create().
                withChannelIndex(channelIndex).
                withSampleIndex(sampleIndex).
                withScheduleId(sample.getScheduleId()).
                withSource(l2Error).
                withTimestamp(sampleTimestamp).
                build();
    }

    /**
     * Calibrated samples already carry per-channel errors; raw samples need their error codes
     * decoded here. Only channels that are streamed or fetched can yield a marker.
     */
    public List<Marker> getMarkers(DatasetChartingModel model, boolean isCalibratedOutputFormat, long sampleIndex) {
        if (isCalibratedOutputFormat) {
            return getMarkers(model, sampleIndex);
        }

        List<Marker> markers = new ArrayList<>();

        long sampleTimestamp = sample.getTimestamp();
        // channels are 1-indexed in the API....
        for (int channelIndex = 1; channelIndex <= model.getDataset().getChannelCount(); ++channelIndex) {
            // don't get markers for ALL channels...    
            if (!model.getDataset().isStreamedChannel(channelIndex - 1) && !model.getDataset().isFetchedChannel(channelIndex - 1)) {
                continue;
            }
            // Extract the raw observation from the sample.    
            int rawValue = (int) sample.getReading(channelIndex);
            // Perform a (very simple) calculation to determine if this is an error or real data
            // If the code is an error code the first byte of the raw value will be 0xf6        
            if (((rawValue >> 24) & 0xff) == 0xf6) {
                // The remaining three bytes hold the 8 bit error code and a 16 bit CRC
                // used as a reliability check.
                char[] crcData = new char[2];
                crcData[0] = (char) ((rawValue >> 16) & 0xff);
                crcData[1] = (char) ((rawValue >> 24) & 0xff);
                // Low byte of the reading is the CRC's high byte: for 0xF6AB1234 the expected CRC
                // is 0x3412.
                short expectedCRC = (short) (((rawValue >> 8) & 0xff) + ((rawValue & 0xff) << 8));
                // Only a matching CRC counts as an error, so a real reading whose top byte happens
                // to be 0xf6 stays data.
                short calculatedCRC = CRC16CCITT.calculateCRC(crcData);
                if (calculatedCRC == expectedCRC) {
                    markers.add(createMarker(sampleTimestamp, sampleIndex, channelIndex, L2Error.getForHex(rawValue)));
                }
            }

        }
        return markers;
    }

    private boolean hasChannelError(DatasetChartingModel model, int i) {
        if (!model.getDataset().isStreamedChannel(i - 1) && !model.getDataset().isFetchedChannel(i - 1)) {
            return false;
        }
        return sample.hasError(i);
    }

    /**
     * Channels here are counted from getChannels(), not getChannelCount().
     */
    private List<Marker> getMarkers(DatasetChartingModel model, long sampleIndex) {
        List<Marker> markers = new ArrayList<>();
        long sampleTimestamp = sample.getTimestamp();

        // channels are 1-indexed in the API....
        for (int channelIndex = 1; channelIndex <= model.getDataset().getChannels().size(); ++channelIndex) {
            // don't get markers for ALL channels...
            if (!hasChannelError(model, channelIndex)) {
                continue;
            }
            markers.add(createMarker(sampleTimestamp, sampleIndex, channelIndex,
                    sample.getError(channelIndex)));
        }

        return markers;
    }

    /**
     * Returns the sample; for the raw output format, a copy with all values normalized and calibrated.
     *
     * @param model The datamodel which has all the channel information
     * @param isCalibratedOutputFormat True if calibrations should apply, false otherwise. Make sure this reflects the model
     * output format.
     * @return The received sample, or a normalized and calibrated copy of it
     */
    public Sample getSample(DatasetChartingModel model, boolean isCalibratedOutputFormat) {
        // A calibrated sample is handed back as received, with no copy made.
        if (isCalibratedOutputFormat) {
            return sample;
        }
        long sampleTimestamp = sample.getTimestamp();
        /*
         * Builds a new sample so the received one stays unchanged.
         */
        Sample rawSample = new Sample(sampleTimestamp);
        // bufferIndex is 0-based for the dataset checks; readings are 1-based, hence the +1.
        for (int bufferIndex = 0; bufferIndex < model.getDataset().getChannelCount(); ++bufferIndex) {
            if (!model.getDataset().isStreamedChannel(bufferIndex) && !model.getDataset().isFetchedChannel(bufferIndex)) {
                // Channels neither streamed nor fetched are NaN, so they still hold a slot in the
                // new sample.
                rawSample.setReading(bufferIndex + 1, Double.NaN);
                continue;
            }
            // Extract the raw observation from the sample.
            int rawValue = (int) sample.getReading(bufferIndex + 1);
            // Perform a (very simple) calculation to determine if this is an error or real data
            // If the code is an error code the first byte of the raw value will be 0xf6
            if (((rawValue >> 24) & 0xff) == 0xf6) {
                // The remaining three bytes hold the 8 bit error code and a 16 bit CRC
                // used as a reliability check.
                char[] crcData = new char[2];
                crcData[0] = (char) ((rawValue >> 16) & 0xff);
                crcData[1] = (char) ((rawValue >> 24) & 0xff);
                short expectedCRC = (short) (((rawValue >> 8) & 0xff) + ((rawValue & 0xff) << 8));
                short calculatedCRC = CRC16CCITT.calculateCRC(crcData);
                if (calculatedCRC == expectedCRC) {
                    // A verified error code becomes NaN rather than a bogus scaled value.
                    rawSample.setReading(bufferIndex + 1, Double.NaN);
                    continue;
                }
            }
            // The raw value is not an error, calculate data value
            rawSample.setReading(bufferIndex + 1, (double) rawValue / 1073741824.0);
        }
        // Calibration runs first; derived values are then computed from the calibrated copy.
        Sample calibratedSample = model.getDataset().calculateFromRaw(rawSample);
        return model.getDataset().calculateDerivedSampleValues(calibratedSample);
    }

    public long getSampleTimestamp() {
        return sample.getTimestamp();
    }

    public String getSerialId() {
        return serialId;
    }

}
