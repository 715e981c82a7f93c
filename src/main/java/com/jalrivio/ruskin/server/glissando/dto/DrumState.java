/*
 * Captures the drum's live readings from a state response: motion, raw encoder position,
 * temperature, torque and any reported error codes.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DrumState {
    private float speed;
    private float position;
    private double turns;
    /**
     * Read as a long so large raw counts are not truncated to an int range.
     */
    @JsonProperty("position_raw")
    private long positionRaw;
    private float temperature;
    private float torque;
    /**
     * Null when the key is absent; an empty JSON array gives an empty list instead.
     */
    @JsonProperty("error_codes")
    private List<Integer> errorCodes;

    public List<Integer> getErrorCodes() {
        return this.errorCodes;
    }

    public float getPosition() {
        return this.position;
    }

    public long getPositionRaw() {
        return this.positionRaw;
    }

    public float getSpeed() {
        return this.speed;
    }

    public float getTemperature() {
        return this.temperature;
    }

    public float getTorque() {
        return this.torque;
    }

    public double getTurns() {
        return this.turns;
    }
}
