/*
 * Holds one timestamped raw reading. voltageRatio is only set by the three-argument constructor
 * and otherwise stays 0.0. The other fields are final and have no setters.
 */
package com.jalrivio.ruskin.data.logger2.wave;

public class L2BurstSample {
    private final double measuredValue;
    private double voltageRatio;
    private final long time;

    public L2BurstSample(long time, double measuredValue){
        this.measuredValue = measuredValue;
        this.time = time;
    }

    public L2BurstSample(long time, double measuredValue, double voltageRatio) {
        this.measuredValue = measuredValue;
        this.voltageRatio = voltageRatio;
        this.time = time;
    }

    public double getMeasuredValue() {
        return measuredValue;
    }

    public long getTime(){
        return time;
    }

    public double getVoltageRatio(){
        return voltageRatio;
    }
}
