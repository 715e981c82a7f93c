/*
 * Holds a fixed table of current figures for each channel type and turns them into one average
 * active current for a sample. Each constant carries twelve figures: six in the _12v set and six
 * in the _24v set. Each set has draws at twelve and six hertz, plus four phase draws used when the
 * channel is power cycled. getActiveCurrent picks a set from the capacity argument. It then either
 * returns a rate figure directly or blends the four phase figures by time, while the getters
 * return single raw figures.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

/**
 * The constructor arguments are positional: the first six fill the _12v fields and the last six
 * fill the _24v fields, in the same order within each group.
 */
public enum RevGChannelPower implements IChannelPower {
    SYSTEM_T_D(1.315, 1.08, 4.21, 1.022, 1.212, 1.165,
                   0.697, 0.572, 2.231, 0.542, 0.642, 0.617),
    SYSTEM_D(1.225, 1.065, 4.14, 0.985, 1.094, 1.103,
                 0.419, 0.398, 2.194, 0.522, 0.58, 0.584),
    SYSTEM_T_DO(0.875, 0.83, 3.71, 0.518, 0.623, 0.623,
                    0.466, 0.424, 1.966, 0.275, 0.330, 0.330),
    SYSTEM_DO(0.835, 0.775, 3.53, 0.440, 0.519, 0.510,
                  0.443, 0.411, 1.871, 0.233, 0.275, 0.270),
    SYSTEM_T(0.725, 0.668, 3.16, 0.610, 0.615, 0.616,
                 0.384, 0.354, 1.675, 0.323, 0.326, 0.327),
    ALTIMETER(13.65, 13.65, 14.35, 13.65, 13.65, 13.65,
                  7.0, 7.0, 7.2, 7.0, 7.0, 7.0),
    ATTITUDE(4.12, 4.12, 6.0, 5.3, 4.85, 4.85,
                 2.6, 2.6, 3.0, 2.65, 2.42, 2.42),
    OPTODE_STANDALONE(4.35, 4.35, 19.65, 3.95, 9.65, 9.65,
                          2.6, 2.6, 14.65, 2.05, 5.65, 5.64),
    /**
     * Carries exactly the same figures as OPTODE_STANDALONE, so both give identical results.
     */
    OPTODE_STANDALONE_LOWLIGHT(4.35, 4.35, 19.65, 3.95, 9.65, 9.65,
                                   2.6, 2.6, 14.65, 2.05, 5.65, 5.64),
    OPTODE_ON_L2(4.5, 4.5, 4.5, 4.5, 4.5, 4.5,
                     2.475, 2.475, 2.475, 2.475, 2.475, 2.475),
    OPTODE_LOWLIGHT_ON_L2(4.0, 4.0, 4.0, 4.0, 4.0, 4.0,
                              2.2, 2.2, 2.2, 2.2, 2.2, 2.2),
    OCR_504(25.0, 25.0, 25.0, 25.0, 25.0, 25.0,
                13.75, 13.75, 13.75, 13.75, 13.75, 13.75),
    TEMPERATURE_CPU_HIDDEN(0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                               0.0, 0.0, 0.0, 0.0, 0.0, 0.0),
    PROCESSOR(0.35, 0.35, 0.35, 0.35, 0.35, 0.35,
                  0.23, 0.23, 0.23, 0.23, 0.23, 0.23),
    CONDUCTIVITY_IND_HW1(4.450, 4.130, 6.255, 3.993, 3.890, 4.010,
                             2.359, 2.189, 3.315, 2.116, 2.062, 2.125),
    RT(4.0, 4.0, 4.0, 4.0, 4.0, 4.0,
           2.7, 2.7, 2.7, 2.7, 2.7, 2.7),
    TRANSMITTANCE_C_ROVER(40.0, 40.0, 40.0, 40.0, 40.0, 40.0,
                              27.0, 27.0, 27.0, 27.0, 27.0, 27.0),
    /**
     * All figures are zero, so this constant and TEMPERATURE_CPU_HIDDEN add no current in either
     * branch of getActiveCurrent.
     */
    UNKNOWN(0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0);

    /**
     * Phase draws feed the weighted sum: spike is charged over channelLatency, latency over the
     * rest of systemLatency, read over channelReadTime, and remainingRead over the rest of
     * systemReadTime.
     */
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

    RevGChannelPower(double c_12hz_12v, double c_6hz_12v, double c_powerCycle_spike_12v,
                     double c_powerCycle_latency_12v, double c_powerCycle_read_12v, double c_powerCycle_remainingRead_12v,
                     double c_12hz_24v, double c_6hz_24v, double c_powerCycle_spike_24v,
                     double c_powerCycle_latency_24v, double c_powerCycle_read_24v, double c_powerCycle_remainingRead_24v) {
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

    public double get12hz_12vCurrent() {
        return c_12hz_12v;
    }

    public double get12hz_24vCurrent() {
        return c_12hz_24v;
    }

    public double get6hz_12vCurrent() {
        return c_6hz_12v;
    }

    public double get6hz_24vCurrent() {
        return c_6hz_24v;
    }

    @Override
    public double getActiveCurrent(int samplingPeriod, boolean powerCycle,
                                   int systemLatency, int systemReadTime,
                                   int channelLatency, int channelReadTime, L2Power.Capacity capacity, boolean magicScheme) {

        // The figure set is chosen by comparing against cap24WH: that capacity selects the _12v
        // fields and any other capacity selects the _24v fields. The capacity must not be null,
        // because equals is called on it.
        if (!powerCycle) {
            switch (SubSecondPeriod.getRate(samplingPeriod)) {
                case TWELVE_HZ:
                    return capacity.equals(L2Power.Capacity.cap24WH) ? c_12hz_12v : c_12hz_24v;
                // Any rate other than TWELVE_HZ falls through to the six hertz figures.
                case SIX_HZ:
                default:
                    return capacity.equals(L2Power.Capacity.cap24WH) ? c_6hz_12v : c_6hz_24v;
            }
        } else {
            // Time-weighted average current over the latency and read phases of a power-cycled sample
            if (capacity.equals(L2Power.Capacity.cap24WH)) {
                // Worked example for SYSTEM_T_D with cap24WH, channelLatency 2, systemLatency 5,
                // channelReadTime 3 and systemReadTime 10: (4.21·2 + 1.022·3 + 1.212·3 + 1.165·7)
                // / 15 = 23.277 / 15 ≈ 1.552. The division is floating point, so a zero total time
                // gives NaN or an infinity rather than an exception. A channel time larger than
                // its system time makes its remainder term negative.
                return ((c_powerCycle_spike_12v * channelLatency)
                        + (c_powerCycle_latency_12v * (systemLatency - channelLatency))
                        + (c_powerCycle_read_12v * channelReadTime)
                        + (c_powerCycle_remainingRead_12v * (systemReadTime - channelReadTime))) /
                        (systemLatency + systemReadTime);
            } else {
                // Same blend as the cap24WH branch, using the _24v figures.
                return ((c_powerCycle_spike_24v * channelLatency)
                        + (c_powerCycle_latency_24v * (systemLatency - channelLatency))
                        + (c_powerCycle_read_24v * channelReadTime)
                        + (c_powerCycle_remainingRead_24v * (systemReadTime - channelReadTime))) /
                        (systemLatency + systemReadTime);
            }
        }
    }

    /**
     * The getters below return raw phase figures without applying any weighting; callers choose
     * the 12v or 24v variant themselves.
     */
    public double getPowerCycledLatency12vCurrent() {
        return c_powerCycle_latency_12v;
    }

    public double getPowerCycledLatency24vCurrent() {
        return c_powerCycle_latency_24v;
    }

    public double getPowerCycledReadTime12vCurrent() {
        return c_powerCycle_read_12v;
    }

    public double getPowerCycledReadTime24vCurrent() {
        return c_powerCycle_read_24v;
    }

    public double getPowerCycledRemainingReadTime12vCurrent() {
        return c_powerCycle_remainingRead_12v;
    }

    public double getPowerCycledRemainingReadTime24vCurrent() {
        return c_powerCycle_remainingRead_24v;
    }

    /**
     * Spike figures apply only to the channelLatency portion of a power-cycled sample.
     */
    public double getPowerCycledSpike12vCurrent() {
        return c_powerCycle_spike_12v;
    }

    public double getPowerCycledSpike24vCurrent() {
        return c_powerCycle_spike_24v;
    }
}
