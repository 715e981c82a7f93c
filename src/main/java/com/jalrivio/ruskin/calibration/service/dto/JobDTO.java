package com.jalrivio.ruskin.calibration.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;

/**
 * A calibration job as the calibration service lists it: the job, the instrument it calibrated, how
 * many channels of that instrument are already registered for it, and the time window of the job.
 * Unknown JSON fields are dropped. The times are ISO-8601 with an offset, for example
 * 2020-01-01T10:00:00Z, the same form as the instrument readings; an absent or empty time stays
 * null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobDTO {
    private int id;
    private int instrumentId;
    /**
     * Absent from the JSON, the IDs and the channel count stay 0.
     */
    private int instrumentChannelCount;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getInstrumentId() { return instrumentId; }
    public void setInstrumentId(int instrumentId) { this.instrumentId = instrumentId; }

    public int getInstrumentChannelCount() { return instrumentChannelCount; }
    public void setInstrumentChannelCount(int instrumentChannelCount) { this.instrumentChannelCount = instrumentChannelCount; }

    public OffsetDateTime getStartTime() { return startTime; }
    /**
     * Jackson hands the raw text to this setter, so malformed text makes OffsetDateTime.parse
     * throw and the job fails to read.
     */
    @JsonProperty("startTime")
    public void setStartTime(String startTime) { this.startTime = parse(startTime); }

    public OffsetDateTime getEndTime() { return endTime; }
    @JsonProperty("endTime")
    public void setEndTime(String endTime) { this.endTime = parse(endTime); }

    /**
     * Null and "" both give null; text of only blanks is not caught and fails to parse.
     */
    private static OffsetDateTime parse(String dateTime) {
        return dateTime == null || dateTime.isEmpty() ? null : OffsetDateTime.parse(dateTime);
    }
}
