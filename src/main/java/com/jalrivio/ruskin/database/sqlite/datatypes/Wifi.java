/*
 * Immutable record of one dataset's Wifi values, an activation pressure and two timeouts; every
 * field is final and set once in the constructor, and equality compares all four fields.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import java.util.Objects;

public class Wifi {

    private final double activationPressure;
    private final int commandTimeout;
    private final int datasetId;
    private final int powerOnTimeout;

    /**
     * Parameter order (datasetId, activationPressure, powerOnTimeout, commandTimeout) differs from
     * field declaration order, and both timeouts are ints, so swapping them at a call site
     * compiles silently.
     */
    public Wifi(int datasetId, double activationPressure, int powerOnTimeout, int commandTimeout) {
        this.datasetId = datasetId;
        this.activationPressure = activationPressure;
        this.powerOnTimeout = powerOnTimeout;
        this.commandTimeout = commandTimeout;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Wifi wifi = (Wifi) o;
        // activationPressure is compared through Double.equals, so NaN matches NaN and 0.0 does
        // not match -0.0.
        return Objects.equals(activationPressure, wifi.activationPressure) &&
                Objects.equals(commandTimeout, wifi.commandTimeout) &&
                Objects.equals(datasetId, wifi.datasetId) &&
                Objects.equals(powerOnTimeout, wifi.powerOnTimeout);
    }

    public double getActivationPressure() {
        return activationPressure;
    }

    public int getCommandTimeout() {
        return commandTimeout;
    }

    public int getDatasetId() {
        return datasetId;
    }

    public int getPowerOnTimeout() {
        return powerOnTimeout;
    }

    @Override
    public int hashCode() {
        return Objects.hash(activationPressure, commandTimeout, datasetId, powerOnTimeout);
    }
}
