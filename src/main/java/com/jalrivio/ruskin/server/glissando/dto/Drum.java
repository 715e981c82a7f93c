/*
 * Holds the drum's fixed dimensions read from JSON; each is a primitive float, so an absent key
 * reads back as 0.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Drum {
    private float width;
    private float diameter;
    @JsonProperty("flange_diameter")
    private float flangeDiameter;

    public float getDiameter() {
        return this.diameter;
    }

    public float getFlangeDiameter() {
        return this.flangeDiameter;
    }

    public float getWidth() {
        return this.width;
    }
}
