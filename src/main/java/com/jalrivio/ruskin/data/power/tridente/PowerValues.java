/*
 * Jackson-bound holder of nine power figures for one firmware entry, read from keys named exactly
 * as the @JsonProperty values, so any key absent from the input leaves its field at 0. The public
 * no-argument constructor lets Jackson create the object before it fills the private fields
 * through the annotations. Each getter returns its field unchanged and only adds a MilliJoules
 * suffix to the name.
 */
package com.jalrivio.ruskin.data.power.tridente;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PowerValues {
    @JsonProperty("sleepPower")
    private double sleepPower = 0d;
    @JsonProperty("activeLowPower")
    private double activeLowPower = 0d;
    @JsonProperty("activeHighPower")
    private double activeHighPower = 0d;
    @JsonProperty("activeUltraHighPower")
    private double activeUltraHighPower = 0d;
    @JsonProperty("activePCBAPower")
    private double activePCBAPower = 0d;
    @JsonProperty("cyclingLowPower")
    private double cyclingLowPower = 0d;
    @JsonProperty("cyclingHighPower")
    private double cyclingHighPower = 0d;
    @JsonProperty("cyclingUltraHighPower")
    private double cyclingUltraHighPower = 0d;
    @JsonProperty("cyclingPCBAPower")
    private double cyclingPCBAPower = 0d;

    /**
     * Used by Jackson, and by TridentePowerValuesMap to build an all-zero set for its fallback
     * entry.
     */
    public PowerValues() {
    }

    public double getSleepPowerMilliJoules() {
        return sleepPower;
    }

    public double getActiveLowPowerMilliJoules() {
        return activeLowPower;
    }

    public double getActiveHighPowerMilliJoules() {
        return activeHighPower;
    }

    public double getActiveUltraHighPowerMilliJoules() {
        return activeUltraHighPower;
    }

    public double getActivePCBAPowerMilliJoules() {
        return activePCBAPower;
    }

    public double getCyclingLowPowerMilliJoules() {
        return cyclingLowPower;
    }

    public double getCyclingHighPowerMilliJoules() {
        return cyclingHighPower;
    }

    public double getCyclingUltraHighPowerMilliJoules() {
        return cyclingUltraHighPower;
    }

    public double getCyclingPCBAPowerMilliJoules() {
        return cyclingPCBAPower;
    }
}
