package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Line readings shared by the short and detailed state replies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LineState {
    private double length;
    @JsonProperty("length_abs")
    private double lengthAbs;
    private boolean homed;
    @JsonProperty("entanglement")
    private boolean entanglement;

    public double getLength() {
        return this.length;
    }

    public double getLengthAbs() {
        return this.lengthAbs;
    }

    /**
     * Getter name differs from the JSON key "entanglement" on purpose; Jackson binds the field through
     * its annotation.
     */
    public boolean isEntangled() {
        return this.entanglement;
    }

    public boolean isHomed() {
        return this.homed;
    }
}
