package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Control block of the detailed state reply: which source currently controls the winch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ControlState {
    /**
     * Null when the reply has no "source"; other keys are ignored.
     */
    private String source;

    public String getSource() {
        return this.source;
    }
}
