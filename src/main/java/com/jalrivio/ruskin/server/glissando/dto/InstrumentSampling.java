/*
 * Holds the sampling period and mode read from JSON; an absent period reads as 0.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InstrumentSampling {
    private int period;
    private String mode;

    public int getPeriod() {
        return this.period;
    }

    public String getMode() {
        return this.mode;
    }
}
