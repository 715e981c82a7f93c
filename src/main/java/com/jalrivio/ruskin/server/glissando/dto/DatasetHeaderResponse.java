package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Header of a dataset: its UDI, instrument, sampling period in seconds and channels in column
 * order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetHeaderResponse {
    private String udi;
    /**
     * Null when the reply has no "instrument".
     */
    private InstrumentResponse instrument;
    /**
     * The JSON key uses snake case; the other fields bind by their own names. The value is 0 when
     * the key is absent.
     */
    @JsonProperty("sampling_period")
    private double samplingPeriod;
    /**
     * Null when the reply has no "channels" key.
     */
    private List<DatasetChannel> channels;

    public List<DatasetChannel> getChannels() {
        return this.channels;
    }

    public InstrumentResponse getInstrument() {
        return this.instrument;
    }

    public double getSamplingPeriod() {
        return this.samplingPeriod;
    }

    public String getUdi() {
        return this.udi;
    }
}
