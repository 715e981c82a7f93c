/*
 * Holds one dataset's streaming output settings: USB and serial enable flags, the serial mode and
 * baud rate, and an auxiliary serial line's active and sleep levels with its setup and hold times.
 * It is a mutable bean, built either empty through the no-argument constructor and then filled
 * with setters, or complete through the ten-argument constructor. equals and hashCode both cover
 * all ten fields, so instances with equal values can serve as map keys or set members, provided
 * they are not mutated while stored there.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import java.util.Objects;

public class StreamSettings {

    /**
     * Identifies the dataset these settings belong to and takes part in equals, so identical
     * settings for two different datasets compare unequal.
     */
    private int datasetId;
    private boolean usbEnabled;
    private boolean serialEnabled;
    private String serialMode;
    private boolean serialAuxEnabled;
    private String serialAuxActiveLevel;
    private String serialAuxSleepLevel;
    private int serialAuxSetupTime;
    private int serialAuxHoldTime;
    private int baudRate;

    /**
     * Leaves every field at its Java default (false, 0 or null strings), so callers using this
     * form must set each value they need.
     */
    public StreamSettings() {
        // Empty
    }

    /**
     * Arguments follow field declaration order and end with baudRate; several neighbouring
     * parameters share a type, so swapping two of them still compiles.
     */
    public StreamSettings(int datasetId, boolean usbEnabled, boolean serialEnabled, String serialMode,
                          boolean serialAuxEnabled, String serialAuxActiveLevel, String serialAuxSleepLevel,
                          int serialAuxSetupTime, int serialAuxHoldTime, int baudRate) {
        this.datasetId = datasetId;
        this.usbEnabled = usbEnabled;
        this.serialEnabled = serialEnabled;
        this.serialMode = serialMode;
        this.serialAuxEnabled = serialAuxEnabled;
        this.serialAuxActiveLevel = serialAuxActiveLevel;
        this.serialAuxSleepLevel = serialAuxSleepLevel;
        this.serialAuxSetupTime = serialAuxSetupTime;
        this.serialAuxHoldTime = serialAuxHoldTime;
        this.baudRate = baudRate;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDatasetId() {
        return datasetId;
    }

    public String getSerialAuxActiveLevel() {
        return serialAuxActiveLevel;
    }

    public boolean getSerialAuxEnabled() {
        return serialAuxEnabled;
    }

    public int getSerialAuxHoldTime() {
        return serialAuxHoldTime;
    }

    public int getSerialAuxSetupTime() {
        return serialAuxSetupTime;
    }

    public String getSerialAuxSleepLevel() {
        return serialAuxSleepLevel;
    }

    public boolean getSerialEnabled() {
        return serialEnabled;
    }

    public String getSerialMode() {
        return serialMode;
    }

    public boolean getUSBEnabled() {
        return usbEnabled;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDatasetId(int datasetId) {
        this.datasetId = datasetId;
    }

    public void setSerialAuxActiveLevel(String serialAuxActiveLevel) {
        this.serialAuxActiveLevel = serialAuxActiveLevel;
    }

    public void setSerialAuxEnabled(boolean serialAuxEnabled) {
        this.serialAuxEnabled = serialAuxEnabled;
    }

    public void setSerialAuxHoldTime(int serialAuxHoldTime) {
        this.serialAuxHoldTime = serialAuxHoldTime;
    }

    public void setSerialAuxSetupTime(int serialAuxSetupTime) {
        this.serialAuxSetupTime = serialAuxSetupTime;
    }

    public void setSerialAuxSleepLevel(String serialAuxSleepLevel) {
        this.serialAuxSleepLevel = serialAuxSleepLevel;
    }

    public void setSerialEnabled(boolean serialEnabled) {
        this.serialEnabled = serialEnabled;
    }

    public void setSerialMode(String serialMode) {
        this.serialMode = serialMode;
    }

    public void setUSBEnabled(boolean usbEnabled) {
        this.usbEnabled = usbEnabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // StreamSettings even with identical values, which keeps equality symmetric.
        if (getClass() != obj.getClass())
            return false;
        StreamSettings other = (StreamSettings) obj;
        if (baudRate != other.baudRate)
            return false;
        if (datasetId != other.datasetId)
            return false;
        // Objects.equals treats two null strings as equal and null against non-null as unequal, so
        // the unset strings left by the no-argument constructor compare without throwing.
        if (!Objects.equals(serialAuxActiveLevel, other.serialAuxActiveLevel))
            return false;
        if (serialAuxEnabled != other.serialAuxEnabled)
            return false;
        if (serialAuxHoldTime != other.serialAuxHoldTime)
            return false;
        if (serialAuxSetupTime != other.serialAuxSetupTime)
            return false;
        if (!Objects.equals(serialAuxSleepLevel, other.serialAuxSleepLevel))
            return false;
        if (serialEnabled != other.serialEnabled)
            return false;
        if (!Objects.equals(serialMode, other.serialMode))
            return false;
        return usbEnabled == other.usbEnabled;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances always share a hash;
        // Objects.hash boxes every value into a new array on each call.
        return Objects.hash(baudRate, datasetId, serialAuxActiveLevel, serialAuxEnabled, serialAuxHoldTime, serialAuxSetupTime, serialAuxSleepLevel, serialEnabled, serialMode, usbEnabled);
    }
}
