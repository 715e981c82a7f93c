package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.TimeUtils;

/**
 * Plain mutable holder without locking; BathConnection shares it only by swapping whole copies.
 */
public class BathSample {

    /**
     * Milliseconds since the epoch; 0 means never filled in.
     */
    private long time = 0;

    // Start state
    private boolean isHeaterOnHigh = false;
    private boolean isCoolerEnabled = false;
    private boolean isExpansionValveOpen = false;
    private boolean isBackPressureEnabled = false;

    /**
     * -1 means the device reply could not be parsed.
     */
    private int dutyCycle = 0;

    /**
     * NaN until the device has reported; comparisons with NaN are always false.
     */
    private double temperature = Double.NaN;
    private double setpoint = Double.NaN;

    public BathSample() {
        // no-args
    }

    /**
     * Copies every field, so changes to the copy never reach the source.
     */
    public BathSample(BathSample sample) {
        setHeaterOnHigh(sample.isHeaterOnHigh());
        setBackPressureEnabled(sample.isBackPressureEnabled());
        setCoolerEnabled(sample.isCoolerEnabled());
        setDutyCycle(sample.getDutyCycle());
        setExpansionValveOpen(sample.isExpansionValveOpen());
        setSetpoint(sample.getSetpoint());
        setTemperature(sample.getTemperature());
        setTime(sample.getTime());
    }

    /**
     * @return the time
     */
    public long getTime() {
        return time;
    }

    /**
     * @param time the time to set
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * @return the isHeaterOnHigh
     */
    public boolean isHeaterOnHigh() {
        return isHeaterOnHigh;
    }

    /**
     * @param isHeaterOnHigh the isHeaterOnHigh to set
     */
    public void setHeaterOnHigh(boolean isHeaterOnHigh) {
        this.isHeaterOnHigh = isHeaterOnHigh;
    }

    /**
     * @return the isCoolerEnabled
     */
    public boolean isCoolerEnabled() {
        return isCoolerEnabled;
    }

    /**
     * @param isCoolerEnabled the isCoolerEnabled to set
     */
    public void setCoolerEnabled(boolean isCoolerEnabled) {
        this.isCoolerEnabled = isCoolerEnabled;
    }

    /**
     * @return the isExpansionValveOpen
     */
    public boolean isExpansionValveOpen() {
        return isExpansionValveOpen;
    }

    /**
     * @param isExpansionValveOpen the isExpansionValveOpen to set
     */
    public void setExpansionValveOpen(boolean isExpansionValveOpen) {
        this.isExpansionValveOpen = isExpansionValveOpen;
    }

    /**
     * @return the isBackPressureEnabled
     */
    public boolean isBackPressureEnabled() {
        return isBackPressureEnabled;
    }

    /**
     * @param isBackPressureEnabled the isBackPressureEnabled to set
     */
    public void setBackPressureEnabled(boolean isBackPressureEnabled) {
        this.isBackPressureEnabled = isBackPressureEnabled;
    }

    /**
     * @return the dutyCycle
     */
    public int getDutyCycle() {
        return dutyCycle;
    }

    /**
     * @param dutyCycle the dutyCycle to set
     */
    public void setDutyCycle(int dutyCycle) {
        this.dutyCycle = dutyCycle;
    }

    /**
     * @return the temperature
     */
    public double getTemperature() {
        return temperature;
    }

    /**
     * @param temperature the temperature to set
     */
    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * @return the setpoint
     */
    public double getSetpoint() {
        return setpoint;
    }

    /**
     * @param setpoint the setpoint to set
     */
    public void setSetpoint(double setpoint) {
        this.setpoint = setpoint;
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        // Lines end in CRLF to match the device's line ending.
        sb.append("Time = ").append(TimeUtils.formatInstantForUTC(getTime())).append("\r\n");
        sb.append("Set = ").append(getSetpoint()).append("\r\n");
        sb.append("Temp = ").append(getTemperature()).append("\r\n");
        sb.append("Heater = ").append(isHeaterOnHigh()).append("\r\n");
        sb.append("Cooler = ").append(isCoolerEnabled()).append("\r\n");
        sb.append("ExpOpen = ").append(isExpansionValveOpen()).append("\r\n");
        sb.append("BackPres = ").append(isBackPressureEnabled()).append("\r\n");
        sb.append("DutyCycle = ").append(getDutyCycle()).append("\r\n");

        return sb.toString();

    }

}
