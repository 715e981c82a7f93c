package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Creep speed block of the config: the slow speed used over the last length of line.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreepSpeed {
    /**
     * These are primitives, so a key missing from the JSON leaves 0.
     */
    private double speed;
    private double length;

    public double getLength() {
        return this.length;
    }

    public double getSpeed() {
        return this.speed;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
