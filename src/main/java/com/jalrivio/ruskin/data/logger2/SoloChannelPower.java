/*
 * Gives each channel kind one fixed 3.6 V current, and getActiveCurrent returns that value for
 * every sampling period, power-cycling flag, latency, read time and capacity it is passed.
 */
package com.jalrivio.ruskin.data.logger2;

/**
 * L1 sensor currents.
 */
public enum SoloChannelPower implements IChannelPower
{
    TEMPERATURE( 0.650 ),
    PRESSURE( 1.667 ),
    PRESSURE_4HZ( 1.950 ),              // +0.283mA or +17%
    PRESSURE_10HZ( 2.100 ),             // +0.433mA or +26%
    PRESSURE_20HZ( 2.100 ),             // +0.433mA or +26%
    PRESSURE_40HZ( 2.550 ),             // +0.883mA or +53%
    DISSOLVED_O2( 1.755 ),
    /**
     * UNKNOWN gives 0 from both getters.
     */
    UNKNOWN( 0 );

    private final double c_3V6;

    SoloChannelPower(final double c_3V6)
    {
        this.c_3V6 = c_3V6;
    }

    public double get_3v6Current()
    {
        return c_3V6;
    }

    @Override
    public double getActiveCurrent(int samplingPeriod,
                                   boolean powerCycle,
                                   int systemLatency,
                                   int systemReadTime,
                                   int channelLatency,
                                   int channelReadTime,
                                   L2Power.Capacity capacity,
                                   boolean magicScheme)
    {
        // Every argument is ignored, so PRESSURE_20HZ returns 2.100 whether powerCycle is true or
        // false and at any capacity.
        return c_3V6;
    }
}
