package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Line block of the config: length and diameter of the line on the drum.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LineConfig {
    /**
     * A key missing from the block leaves 0.
     */
    private double length;
    private double diameter;

    public double getDiameter() {
        return this.diameter;
    }

    public double getLength() {
        return this.length;
    }

    public void setDiameter(double diameter) {
        this.diameter = diameter;
    }

    public void setLength(double length) {
        this.length = length;
    }
}
