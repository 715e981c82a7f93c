/*
 * Each constant carries one fixed current figure, and getActiveCurrentInMilliamps returns it as
 * is, whatever description, latency or read time is passed.
 */
package com.jalrivio.ruskin.data.logger2.power.channel;

import com.jalrivio.ruskin.data.logger2.L2Description;

public enum SLPowerValues implements IPowerProfile{

    TEMPERATURE(0.65),
    PRESSURE(1.667),
    PRESSURE_4HZ(1.95),
    PRESSURE_10HZ(2.10),
    PRESSURE_20HZ(2.10),
    PRESSURE_40HZ(2.55),
    DISSOLVED_O2(1.755),
    SLEEP(0.0055);

    private double c_3V6;

    /**
     * The boxed Double is unboxed into the field; every constant passes a literal.
     */
    SLPowerValues(Double c_3V6) {
        this.c_3V6 = c_3V6;
    }

    public double get_3v6Current() {
        return c_3V6;
    }

    @Override
    public double getActiveCurrentInMilliamps(L2Description description, int channelLatency, int channelReadTime) {
        return c_3V6;
    }


}
