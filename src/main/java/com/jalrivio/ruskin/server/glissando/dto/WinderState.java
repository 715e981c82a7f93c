/*
 * Holds the winder's live state from a state response: position, direction string, left and right
 * limit flags, the winding-limit override flag and any error codes.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WinderState {
    private float position;
    private String direction;
    /**
     * Limit and override flags are primitives, so an absent key reads as false.
     */
    @JsonProperty("left_limit")
    private boolean leftLimit;
    @JsonProperty("right_limit")
    private boolean rightLimit;
    @JsonProperty("winding_limit_override")
    private boolean windingLimitOverride;
    /**
     * Null when the key is absent, an empty list for an empty array.
     */
    @JsonProperty("error_codes")
    private List<Integer> errorCodes;

    public String getDirection() {
        return this.direction;
    }

    public List<Integer> getErrorCodes() {
        return this.errorCodes;
    }

    public float getPosition() {
        return this.position;
    }

    public boolean isLeftLimit() {
        return this.leftLimit;
    }

    public boolean isRightLimit() {
        return this.rightLimit;
    }

    public boolean isWindingLimitOverride() {
        return this.windingLimitOverride;
    }
}
