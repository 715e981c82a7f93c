package com.jalrivio.ruskin.calibration.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A channel of an instrument registered with the calibration service for a job, so that the
 * readings uploaded for the job can be told apart by channel index. Uses Jackson's default bean
 * mapping; unknown JSON fields are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstrumentChannelDTO {
    /**
     * Plain ints: a field absent from the JSON stays 0, so a zero ID or index can't be told apart
     * from a missing one.
     */
    private int instrumentId;
    private int jobId;
    private int channelIndex;
    /**
     * Key and name stay null when absent from the JSON.
     */
    private String channelKey;
    private String channelName;

    public int getInstrumentId() { return instrumentId; }
    public void setInstrumentId(int instrumentId) { this.instrumentId = instrumentId; }

    public int getJobId() { return jobId; }
    public void setJobId(int jobId) { this.jobId = jobId; }

    public int getChannelIndex() { return channelIndex; }
    public void setChannelIndex(int channelIndex) { this.channelIndex = channelIndex; }

    public String getChannelKey() { return channelKey; }
    public void setChannelKey(String channelKey) { this.channelKey = channelKey; }

    public String getChannelName() { return channelName; }
    public void setChannelName(String channelName) { this.channelName = channelName; }
}
