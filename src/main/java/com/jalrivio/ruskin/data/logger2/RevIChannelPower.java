package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

/**
 * /SolO/CTD/Derived channels currents.
 */
public enum RevIChannelPower implements IChannelPower
{
    /**
     * Each constant lists twelve currents: six for 12 V, then six for 24 V. Within each group the
     * order is 12 Hz, 6 Hz, power-cycle spike, latency, read and remaining read, matching the
     * constructor parameters.
     */
    SYSTEM_T_D( 0.882, 0.740, 4.000, 0.700, 0.780, 0.800,
                0.697, 0.572, 2.231, 0.542, 0.642, 0.617 ),		// system: t & d
    SYSTEM_D( 0.882, 0.740, 4.000, 0.700, 0.780, 0.800,
              0.697, 0.572, 2.231, 0.542, 0.642, 0.617 ),       // system: d
    SYSTEM_T_DO( 0.705, 0.565, 4.000, 0.500, 0.610, 0.610,
                 0.466, 0.424, 1.966, 0.275, 0.330, 0.330 ),	// system: t & d/o, i.e no pressure
    SYSTEM_DO( 0.705, 0.565, 4.000, 0.500, 0.610, 0.610,
               0.466, 0.424, 1.966, 0.275, 0.330, 0.330 ),      // system: d/o, i.e no pressure
    SYSTEM_T( 0.725, 0.668, 3.160, 0.610, 0.615, 0.616,
              0.384, 0.354, 1.675, 0.323, 0.326, 0.327 ),       // ruskin: t only
    /**
     * All-zero currents, so this entry adds nothing to any current or energy sum.
     */
    UNKNOWN( 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 );             // system: dropped or default values for energy

    private final double c_12hz_12v;
    private final double c_6hz_12v;

    private final double c_powerCycle_spike_12v;
    private final double c_powerCycle_latency_12v;
    private final double c_powerCycle_read_12v;
    private final double c_powerCycle_remainingRead_12v;

    private final double c_12hz_24v;
    private final double c_6hz_24v;

    private final double c_powerCycle_spike_24v;
    private final double c_powerCycle_latency_24v;
    private final double c_powerCycle_read_24v;
    private final double c_powerCycle_remainingRead_24v;

    /**
     * Argument order must match the column order of the constants above; every value is a double,
     * so a swapped column still compiles.
     */
    RevIChannelPower(double c_12hz_12v,
                     double c_6hz_12v,
                     double c_powerCycle_spike_12v,
                     double c_powerCycle_latency_12v,
                     double c_powerCycle_read_12v,
                     double c_powerCycle_remainingRead_12v,
                     double c_12hz_24v,
                     double c_6hz_24v,
                     double c_powerCycle_spike_24v,
                     double c_powerCycle_latency_24v,
                     double c_powerCycle_read_24v,
                     double c_powerCycle_remainingRead_24v)
    {
        this.c_12hz_12v = c_12hz_12v;
        this.c_6hz_12v = c_6hz_12v;
        this.c_powerCycle_spike_12v = c_powerCycle_spike_12v;
        this.c_powerCycle_latency_12v = c_powerCycle_latency_12v;
        this.c_powerCycle_read_12v = c_powerCycle_read_12v;
        this.c_powerCycle_remainingRead_12v = c_powerCycle_remainingRead_12v;

        this.c_12hz_24v = c_12hz_24v;
        this.c_6hz_24v = c_6hz_24v;
        this.c_powerCycle_spike_24v = c_powerCycle_spike_24v;
        this.c_powerCycle_latency_24v = c_powerCycle_latency_24v;
        this.c_powerCycle_read_24v = c_powerCycle_read_24v;
        this.c_powerCycle_remainingRead_24v = c_powerCycle_remainingRead_24v;
    }

    /**
     * The getters return the raw table values; getActiveCurrent decides which of them applies.
     */
    public double get12hz_12vCurrent()
    {
        return c_12hz_12v;
    }

    public double get12hz_24vCurrent()
    {
        return c_12hz_24v;
    }

    public double get6hz_12vCurrent()
    {
        return c_6hz_12v;
    }

    public double get6hz_24vCurrent()
    {
        return c_6hz_24v;
    }

    /* NOTE:
     * If this channel has power cycling then
     * the returning current is the average of
     * the system lower-frequency interval.
     *
     * Hence, channels with higher or equal to lowest frequency
     * has the same current. So, only the following currents
     * are considered:
     * 12Hz and 6Hz
     *
     * Slower than this frequency have same current of 6Hz.
     *
     * Power cycling current is measurement current (i.e. reading)
     */
    @Override
    public double getActiveCurrent(final int samplingPeriod,
                                   final boolean powerCycle,
                                   final int systemLatency,
                                   final int systemReadTime,
                                   final int channelLatency,
                                   final int channelReadTime,
                                   final L2Power.Capacity capacity,
                                   boolean magicScheme)
    {
        double ret;

        // Without power cycling the current depends only on the sampling rate. Rates the switch
        // does not list fall through to the 6 Hz values.
        if (!powerCycle)
        {
            // A capacity of cap24WH selects the 12 V columns; any other capacity selects the 24 V
            // columns.
            switch (SubSecondPeriod.getRate(samplingPeriod))
            {
                case TWELVE_HZ:
                    ret = capacity.equals(L2Power.Capacity.cap24WH) ? c_12hz_12v : c_12hz_24v;
                    break;

                // The default sits with SIX_HZ so that rates slower than 6 Hz take the 6 Hz
                // current.
                default:
                case SIX_HZ:
                    ret = capacity.equals(L2Power.Capacity.cap24WH) ? c_6hz_12v : c_6hz_24v;
                    break;
            }
        }
        else
        {
            // Time-weighted average over one system cycle. Spike current runs for channelLatency,
            // latency current for the rest of systemLatency, read current for channelReadTime, and
            // remaining-read current for the rest of systemReadTime. Example with SYSTEM_T at 12
            // V, latency 100/200 and read 300/400: (3.160*100 + 0.610*100 + 0.615*300 + 0.616*100)
            // / 600 ≈ 1.039. Channel times above the system times make terms negative. If both
            // system times are 0 the result is NaN or infinite.
            ret = capacity.equals(L2Power.Capacity.cap24WH)
                ?
                // 12v
                ((c_powerCycle_spike_12v * channelLatency) +
                 (c_powerCycle_latency_12v * (systemLatency - channelLatency)) +
                 (c_powerCycle_read_12v * channelReadTime) +
                 (c_powerCycle_remainingRead_12v * (systemReadTime - channelReadTime)))
                /
                (systemLatency + systemReadTime)
                :
                // 24v
                ((c_powerCycle_spike_24v * channelLatency) +
                 (c_powerCycle_latency_24v * (systemLatency - channelLatency)) +
                 (c_powerCycle_read_24v * channelReadTime) +
                 (c_powerCycle_remainingRead_24v * (systemReadTime - channelReadTime)))
                /
                (systemLatency + systemReadTime);
        }

        return ret;
    }

    public double getPowerCycledLatency12vCurrent()
    {
        return c_powerCycle_latency_12v;
    }

    public double getPowerCycledLatency24vCurrent()
    {
        return c_powerCycle_latency_24v;
    }

    public double getPowerCycledReadTime12vCurrent()
    {
        return c_powerCycle_read_12v;
    }

    public double getPowerCycledReadTime24vCurrent()
    {
        return c_powerCycle_read_24v;
    }

    public double getPowerCycledRemainingReadTime12vCurrent()
    {
        return c_powerCycle_remainingRead_12v;
    }

    public double getPowerCycledRemainingReadTime24vCurrent()
    {
        return c_powerCycle_remainingRead_24v;
    }

    /* NOTE:
     * This power spike value is true only if
     * this channel has average power conversion.
     *
     * This is also true if the slowest of all channels
     * (i.e. higher than 1/6Hz sampling interval) are the
     * ones that have power conversion.
     */
    public double getPowerCycledSpike12vCurrent()
    {
        return c_powerCycle_spike_12v;
    }

    public double getPowerCycledSpike24vCurrent()
    {
        return c_powerCycle_spike_24v;
    }
}
