/*
 * Holds the sheave's live readings from a state response: speed, temperature, the bell-mouth flag
 * and any error codes.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SheaveState {
    private double speed;
    private float temperature;
    /**
     * Bound from bell_mouth and read back through isInBellMouth; false when the key is absent.
     */
    @JsonProperty("bell_mouth")
    private boolean bellMouth;
    /**
     * Null when the key is absent, an empty list for an empty array.
     */
    @JsonProperty("error_codes")
    private List<Integer> errorCodes;

    public List<Integer> getErrorCodes() {
        return this.errorCodes;
    }

    public double getSpeed() {
        return this.speed;
    }

    public float getTemperature() {
        return this.temperature;
    }

    public boolean isInBellMouth() {
        return this.bellMouth;
    }
}
