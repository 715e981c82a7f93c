/*
 * Holds the winder's fixed geometry from JSON: drive gear, winding pitch, offset, traverse speed
 * and spooler factor.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Winder {
    /**
     * The only boxed field here, so an absent drive_gear reads as null, while the other keys read
     * as 0 when absent.
     */
    @JsonProperty("drive_gear")
    private Float driveGear;
    @JsonProperty("winding_pitch")
    private float windingPitch;
    private float offset;
    @JsonProperty("traverse_speed")
    private float traverseSpeed;
    @JsonProperty("spooler_factor")
    private float spoolerFactor;

    public Float getDriveGear() {
        return this.driveGear;
    }

    public float getOffset() {
        return this.offset;
    }

    public float getSpoolerFactor() {
        return this.spoolerFactor;
    }

    public float getTraverseSpeed() {
        return this.traverseSpeed;
    }

    public float getWindingPitch() {
        return this.windingPitch;
    }
}
