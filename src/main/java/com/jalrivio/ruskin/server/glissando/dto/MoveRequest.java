/*
 * Carries a move command to serialize: a required line length and an optional speed, both fixed at
 * construction.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * NON_NULL drops speed when it is null, so new MoveRequest(2.0, null) writes only {"length":2.0};
 * length is a primitive and always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MoveRequest {
    private final double length;
    private final Double speed;

    public MoveRequest(double length, Double speed) {
        this.length = length;
        this.speed = speed;
    }

    public double getLength() {
        return this.length;
    }

    public Double getSpeed() {
        return this.speed;
    }
}
