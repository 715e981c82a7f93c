/*
 * Pairs a haul-in and a pay-out speed bound from haul_in and pay_out; reused for configured limits
 * and for the identity's maximum speeds.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SpeedLimits {
    /**
     * Primitive double, so an absent key reads as 0.0 and an unset value is serialized as 0.0.
     */
    @JsonProperty("haul_in")
    private double haulIn;

    @JsonProperty("pay_out")
    private double payOut;

    public double getHaulIn() {
        return this.haulIn;
    }

    public double getPayOut() {
        return this.payOut;
    }

    public void setHaulIn(double speed) {
        this.haulIn = speed;
    }

    public void setPayOut(double speed) {
        this.payOut = speed;
    }
}
