/*
 * Pairs the sampling and settings sections of an instrument configuration read from JSON; either
 * is null if its key is absent.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InstrumentConfigResponse {
    private InstrumentSampling sampling;
    private InstrumentSettings settings;

    public InstrumentSampling getSampling() {
        return this.sampling;
    }

    public InstrumentSettings getSettings() {
        return this.settings;
    }
}
