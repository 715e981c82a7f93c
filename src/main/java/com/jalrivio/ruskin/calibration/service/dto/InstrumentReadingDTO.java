/*
 * Holds one instrument channel reading tied to a job as a mutable bean. Its JSON form is written
 * and read by the custom serializer and deserializer named in its annotations rather than by
 * default bean mapping. Both handlers use the same field names, so a DTO written by one is read
 * back by the other with the same values.
 */
package com.jalrivio.ruskin.calibration.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.OffsetDateTime;

/**
 * Custom handlers are set for both directions, so the getters and setters do not shape the JSON,
 * and renaming a field here needs matching changes in both handler classes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = InstrumentReadingDeserializer.class)
@JsonSerialize(using = InstrumentReadingSerializer.class)
public class InstrumentReadingDTO {
    
    private int id;
    private int instrumentId;
    private int channelIndex;
    private double sampleReading;
    private int jobId;
    /**
     * Null when there is no timestamp; the serializer then omits the field, and the deserializer
     * maps an absent or null value back to null.
     */
    private OffsetDateTime sampleDateTime;
    
    public InstrumentReadingDTO() {}

    /**
     * Uses id 0, the same value the deserializer gives when the JSON has no id.
     */
    public InstrumentReadingDTO(int instrumentId, int channelIndex, double sampleReading, int jobId,
            OffsetDateTime sampleDateTime) {
        this(0, instrumentId, channelIndex, sampleReading, jobId, sampleDateTime);
    }

    public InstrumentReadingDTO(int id, int instrumentId, int channelIndex, double sampleReading, int jobId, OffsetDateTime sampleDateTime) {
        this.id = id;
        this.instrumentId = instrumentId;
        this.channelIndex = channelIndex;
        this.sampleReading = sampleReading;
        this.jobId = jobId;
        this.sampleDateTime = sampleDateTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(int instrumentId) {
        this.instrumentId = instrumentId;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public double getSampleReading() {
        return sampleReading;
    }

    public void setSampleReading(double sampleReading) {
        this.sampleReading = sampleReading;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public OffsetDateTime getSampleDateTime() {
        return sampleDateTime;
    }

    public void setSampleDateTime(OffsetDateTime sampleDateTime) {
        this.sampleDateTime = sampleDateTime;
    }
}
