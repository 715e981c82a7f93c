package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds instrument settings read from JSON; only the cast detection value is bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstrumentSettings {
    /**
     * The JSON key is all lowercase with no separator, so the annotation maps it onto the
     * camelCase field.
     */
    @JsonProperty("castdetection")
    private String castDetection;

    public String getCastDetection() {
        return this.castDetection;
    }
}
