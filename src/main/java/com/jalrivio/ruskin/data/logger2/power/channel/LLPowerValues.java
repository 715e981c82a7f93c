/*
 * Holds a fixed table of current-draw profiles, one per channel type and supply, and turns a
 * profile into an average active current for a given logger setup. Each constant stores a spike
 * duration and six currents: two used when power stays on, chosen by sampling rate, and four used
 * when power is cycled. getActiveCurrentInMilliamps reads the logger description to pick the mode.
 * In cycled mode it averages the phase currents, weighted by the channel's and the system's
 * latency and read times. The values are set only by the constructors, and every method reads them
 * without changing anything.
 */
package com.jalrivio.ruskin.data.logger2.power.channel;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;

/**
 * Callers reach a profile only through the IPowerProfile override; every other method here is a
 * private accessor for the stored fields.
 */
public enum LLPowerValues implements IPowerProfile
{
    /**
     * Seven-argument constants list spike duration, 12 Hz current, 6 Hz current, then the spike,
     * latency, read and remaining-read phase currents. Here the spike phase draws 14.35 for up to
     * 60 latency units, and every other phase draws 13.65.
     */
    ALTIMETER_CR123_12V(60, 13.65, 13.65, 14.35, 13.65, 13.65, 13.65),
    ALTIMETER_CR123_24V(60, 7.0, 7.0, 7.2, 7.0, 7.0, 7.0),
    ATTITUDE_CR123_12V(60, 4.12, 4.12, 6.0, 5.3, 4.85, 4.85),
    ATTITUDE_CR123_24V(60, 2.6, 2.6, 3.0, 2.65, 2.42, 2.42),
    /**
     * With a spike duration of 25000, almost any channel latency is shorter than the spike, so the
     * short-latency branch usually applies. That branch weights the 380 spike current by the
     * channel latency.
     */
    CAMPBELL_OBS501_CR123_12V(25000, 40, 40, 380, 40, 40, 0.2),
    CAMPBELL_OBS501_CR123_24V(25000, 40, 40, 380, 40, 40, 0.2),
    CONDUCTIVITY_HW0_CR123_12V(100, 7.372, 7.372, 8.443, 7.456, 7.93, 7.93),
    CONDUCTIVITY_HW0_CR123_24V(100, 3.907, 3.907, 4.475, 3.952, 4.203, 4.203),
    CONDUCTIVITY_HW1_CPU_F_CR123_12V(60, 4.08, 3.75, 4.42, 3.77, 3.79, 3.75),
    CONDUCTIVITY_HW1_CPU_F_CR123_24V(60, 2.16, 1.98, 2.341, 2.0, 2.01, 1.987),
    CONDUCTIVITY_HW1_CR123_12V(60, 4.45, 4.13, 6.255, 3.993, 3.89, 4.01),
    CONDUCTIVITY_HW1_CR123_24V(60, 2.359, 2.189, 3.315, 2.116, 2.062, 2.125),
    DISSOLVED_O2_AADI_OPTODE_ANALOG_CR123_12V(100, 25, 25, 26.5, 2.5, 2.5, 2.5),
    DISSOLVED_O2_AADI_OPTODE_ANALOG_CR123_24V(100, 13, 13, 14.1, 1.33, 1.33, 1.33),
    DISSOLVED_O2_AADI_OPTODE_SERIAL_CR123_12V(100, 25, 25, 5, 2.5, 25, 25),
    DISSOLVED_O2_AADI_OPTODE_SERIAL_CR123_24V(100, 17, 17, 3.4, 1.7, 17, 17),
    DISSOLVED_O2_JFE_RINKO_CR123_12V(100, 33.737, 33.737, 19.205, 30.486, 28.554, 28.554),
    DISSOLVED_O2_JFE_RINKO_CR123_24V(100, 22.74, 22.74, 12.944, 20.548, 19.246, 19.246),
    DISSOLVED_O2_OXYGUARD_CR123_12V(100, 1.295, 1.295, 3.715, 1.232, 1.677, 1.677),
    DISSOLVED_O2_OXYGUARD_CR123_24V(100, 0.686, 0.686, 1.969, 0.653, 0.889, 0.889),
    DISSOLVED_O2_RBR_OPTODE_SENSOR_CR123_12V(60, 4.35, 4.35, 19.65, 3.95, 9.65, 9.65),
    DISSOLVED_O2_RBR_OPTODE_SENSOR_CR123_24V(60, 2.6, 2.6, 14.65, 2.05, 5.65, 5.64),
    /**
     * One-argument constants have a spike duration of 0 and the same current in every phase. For
     * any non-negative channel latency the weights cancel, so both modes return the stored value,
     * here 4.5, provided the system latency plus read time is not zero.
     */
    DISSOLVED_O2_RBR_OPTODE_CR123_12V(4.5),
    DISSOLVED_O2_RBR_OPTODE_CR123_24V(2.475),
    DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT_CR123_12V(4.0),
    DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT_CR123_24V(2.2),
    FLUOROMETER_SEAPOINT_PHYCOERYTHRIN_CR123_12V(100, 17.032, 17.032, 17.745, 20.137, 18.551, 18.551),
    FLUOROMETER_SEAPOINT_PHYCOERYTHRIN_CR123_24V(100, 11.48, 11.48, 11.96, 13.573, 12.504, 12.504),
    FLUOROMETER_SEAPOINT_CHLOROPHYLL_CR123_12V(100, 17.237, 17.237, 15.635, 16.201, 17.683, 17.683),
    FLUOROMETER_SEAPOINT_CHLOROPHYLL_CR123_24V(100, 11.618, 11.618, 10.538, 10.92, 11.919, 11.919),
    FLUOROMETER_SEAPOINT_RHODAMINE_CR123_12V(100, 17.032, 17.032, 17.745, 20.137, 18.551, 18.551),
    FLUOROMETER_SEAPOINT_RHODAMINE_CR123_24V(100, 11.48, 11.48, 11.96, 13.573, 12.504, 12.504),
    FLUOROMETER_SEAPOINT_UV_CR123_12V(100, 17.137, 17.137, 15.505, 15.377, 17.783, 17.783),
    FLUOROMETER_SEAPOINT_UV_CR123_24V(100, 11.551, 11.551, 10.45, 10.364, 11.986, 11.986),
    FLUOROMETER_TURNER_CYCLOPS_CR123_12V(100, 22.037, 22.037, 19.355, 19.591, 19.189, 19.189),
    FLUOROMETER_TURNER_CYCLOPS_CR123_24V(100, 14.854, 14.854, 13.045, 13.205, 12.934, 12.934),
    FLUOROMETER_TURNER_C3_CR123_12V(80.0),
    FLUOROMETER_TURNER_C3_CR123_24V(55.0),
    FLUOROMETER_SATLANTIC_OCR504_CR123_12V(25.0),
    FLUOROMETER_SATLANTIC_OCR504_CR123_24V(13.25),
    FLUOROMETER_TURNER_PHYTOFLASH_CR123_12V(83.3),
    FLUOROMETER_TURNER_PHYTOFLASH_CR123_24V(41.6),
    ECO_PUCK_CR123_12V(50.0),
    ECO_PUCK_CR123_42V(34.0),
    METS_METHANE_CR123_12V(100.0),
    METS_METHANE_CR123_24V(65),
    ORP_CR123_12V(100, 1.295, 1.295, 3.715, 1.232, 1.677, 1.677),
    ORP_CR123_24V(100, 0.686, 0.686, 1.969, 0.653, 0.889, 0.889),
    PAR_LICOR_CR123_12V(100, 2.226, 2.226, 3.747, 2.385, 2.44, 2.44),
    PAR_LICOR_CR123_24V(100, 1.18, 1.18, 1.986, 1.264, 1.293, 1.293),
    PAR_BIOSPHERICAL_CR123_12V(100, 6.226, 6.226, 7.747, 6.385, 6.44, 6.44), // assumed to be LICOR + 4
    PAR_BIOSPHERICAL_CR123_24V(100, 3.9, 3.9, 4.706, 3.984, 4.013, 4.013), // assumed to be LICOR + 2.72
    PARTIAL_CO2_PRESSURE_CR123_12V(100, 80, 80, 100, 100, 80, 80),
    PARTIAL_CO2_PRESSURE_CR123_24V(100, 42.4, 42.4, 53, 53, 42.4, 42.4),
    PH_CR123_12V(100, 1.295, 1.295, 3.715, 1.232, 1.677, 1.677),
    PH_CR123_24V(100, 0.686, 0.686, 1.969, 0.653, 0.889, 0.889),
    PRESSURE_PARO_CR123_12V(2.7408),
    PRESSURE_PARO_CR123_24V(1.452673),
    SERIAL_RT_CR123_12V(4.0),
    SERIAL_RT_CR123_24V(2.7),
    TEMPERATURE_STRING_CR123_12V(100, 0, 0, 2, 0.15, 0.2, 0.2),
    TEMPERATURE_STRING_CR123_24V(100, 0, 0, 1.06, 0.08, 0.1, 0.1),
    TRANSMITTANCE_CR123_12V(35.0),
    TRANSMITTANCE_CR123_24V(23.8),
    TRANSMITTANCE_C_ROVER_CR123_12V(40.0),
    TRANSMITTANCE_C_ROVER_CR123_24V(27.0),
    TURBIDITY_SEAPOINT_CR123_12V(100, 4.1, 4.1, 0.535, 4.137, 4.137, 4.137),
    TURBIDITY_SEAPOINT_CR123_24V(100, 2.78, 2.78, 0.363, 2.813, 2.813, 2.813),
    TURBIDITY_TURNER_CR123_12V(100, 22.037, 22.037, 19.355, 19.591, 19.189, 19.189),
    TURBIDITY_TURNER_CR123_24V(100, 14.854, 14.854, 13.045, 13.205, 12.934, 12.934),
    VOLTAGE_CR123_12V(100, 2.226, 2.226, 3.747, 2.385, 2.44, 2.44), // same values as PAR_LICOR
    VOLTAGE_CR123_24V(100, 1.18, 1.18, 1.986, 1.264, 1.293, 1.293),
    PROCESSOR_CR123_12V(0.35),
    PROCESSOR_CR123_24V(0.23),
    SYSTEM_T_D_L2_CR123_12V(100,  1.513, 1.513, 4.045, 2.123, 1.960, 1.960),
    SYSTEM_T_D_L2_CR123_24V(100, 0.802, 0.802, 2.144, 1.125, 1.039, 1.039),
    SYSTEM_T_D_L2_F_CR123_12V(100, 1.905, 1.529, 2.663, 0.863, 1.270, 1.656),
    SYSTEM_T_D_L2_F_CR123_24V(100, 1.010, 0.810, 1.411, 0.457, 0.673, 0.878),
    SYSTEM_T_D_L2_G_CR123_12V(60, 1.315, 1.080, 4.210, 1.022, 1.212, 1.165),
    SYSTEM_T_D_L2_G_CR123_24V(60, 0.697, 0.572, 2.231, 0.542, 0.642, 0.617),
    SYSTEM_T_D_L2_I_CR123_12V(60, 0.882, 0.740, 4.000, 0.700, 0.780, 0.800),
    SYSTEM_T_D_L2_I_CR123_24V(60, 0.697, 0.572, 2.231, 0.542, 0.642, 0.617),
    SYSTEM_T_DO_L2_CR123_12V(100, 1.150, 1.150, 2.600, 1.650, 1.200, 1.200),
    SYSTEM_T_DO_L2_CR123_24V(100, 0.610, 0.610, 1.378, 0.875, 0.636, 0.636),
    SYSTEM_T_DO_L2_F_CR123_12V(100, 1.426, 1.099, 2.438, 0.473, 0.849, 1.252),
    SYSTEM_T_DO_L2_F_CR123_24V(100, 0.756, 0.582, 1.292, 0.251, 0.450, 0.663),
    SYSTEM_T_DO_L2_G_CR123_12V(60, 0.875, 0.830, 3.710, 0.518, 0.623, 0.623),
    SYSTEM_T_DO_L2_G_CR123_24V(60, 0.466, 0.424, 1.966, 0.275, 0.330, 0.330),
    SYSTEM_T_DO_L2_I_CR123_12V(60, 0.705, 0.565, 4.000, 0.500, 0.610, 0.610),
    SYSTEM_T_DO_L2_I_CR123_24V(60, 0.466, 0.424, 1.966, 0.275, 0.330, 0.330),
    SYSTEM_DO_L2_CR123_12V(100, 0.500, 0.500, 1.900, 1.197, 0.626, 0.626),
    SYSTEM_DO_L2_CR123_24V(100, 0.265, 0.265, 1.007, 0.635, 0.332, 0.332),
    SYSTEM_DO_L2_F_CR123_12V(100, 0.694, 0.694, 2.388, 0.458, 0.556, 0.557),
    SYSTEM_DO_L2_F_CR123_24V(100, 0.368, 0.368, 1.265, 0.242, 0.295, 0.295),
    SYSTEM_DO_L2_G_CR123_12V(60, 0.835, 0.775, 3.530, 0.440, 0.519, 0.510),
    SYSTEM_DO_L2_G_CR123_24V(60, 0.443, 0.411, 1.871, 0.233, 0.275, 0.270),
    SYSTEM_DO_L2_I_CR123_12V(60, 0.705, 0.565, 4.000, 0.500, 0.610, 0.610),
    SYSTEM_DO_L2_I_CR123_24V(60, 0.466, 0.424, 1.966, 0.275, 0.330, 0.330),
    SYSTEM_D_L2_CR123_12V(100, 0.880, 0.880, 3.450, 1.428, 0.803, 0.803),
    SYSTEM_D_L2_CR123_24V(100, 0.467, 0.467, 1.829, 0.757, 0.426, 0.426),
    SYSTEM_D_L2_F_CR123_12V(100, 1.195, 1.049, 2.655, 0.864, 0.933, 0.930),
    SYSTEM_D_L2_F_CR123_24V(100, 0.633, 0.556, 1.407, 0.458, 0.494, 0.493),
    SYSTEM_D_L2_G_CR123_12V(60, 1.225, 1.065, 4.140, 0.985, 1.094, 1.103),
    SYSTEM_D_L2_G_CR123_24V(60, 0.419, 0.398, 2.194, 0.522, 0.580, 0.584),
    SYSTEM_D_L2_I_CR123_12V(60, 0.882, 0.740, 4.000, 0.700, 0.780, 0.800),
    SYSTEM_D_L2_I_CR123_24V(60, 0.697, 0.572, 2.231, 0.542, 0.642, 0.617),
    SYSTEM_T_L2_CR123_12V(100, 1.150, 1.150, 2.600, 1.650, 1.200, 1.200),
    SYSTEM_T_L2_CR123_24V(100, 0.610, 0.610, 1.378, 0.875, 0.636, 0.636),
    SYSTEM_T_L2_F_CR123_12V(100, 1.023, 0.772, 1.879, 0.198, 0.476, 0.830),
    SYSTEM_T_L2_F_CR123_24V(100, 0.542, 0.409, 0.996, 0.105, 0.252, 0.440),
    SYSTEM_T_L2_G_CR123_12V(60, 0.725, 0.668, 3.160, 0.610, 0.615, 0.616),
    SYSTEM_T_L2_G_CR123_24V(60, 0.384, 0.354, 1.675, 0.323, 0.326, 0.327),
    SYSTEM_T_L2_I_CR123_12V(60, 0.725, 0.668, 3.160, 0.610, 0.615, 0.616),
    SYSTEM_T_L2_I_CR123_24V(60, 0.384, 0.354, 1.675, 0.323, 0.326, 0.327),
    /**
     * This profile yields 0.0 in always-on mode. In cycled mode it yields 0.0 when the system
     * latency plus read time is non-zero, and NaN when that total is zero, because the division is
     * done in floating point.
     */
    UNKNOWN(0.0),
    SLEEP_CR123_12V(0.010550),
    SLEEP_CR123_24V(0.016),
    SERIAL_AUX1_12V(1.0),
    SERIAL_AUX1_24V(0.5),
    SSM_SLEEP_CR123_12V(0.033),
    SSM_SLEEP_CR123_24V(0.023),
    SSM_ACTIVE_CR123_12V(0.033),
    SSM_ACTIVE_CR123_24V(0.023),
    ;
    
    /**
     * Measured in the same units as the channel latency, since the two are compared directly to
     * choose the averaging branch.
     */
    private int spikeDuration;
    /**
     * Used only in always-on mode, and only when the sampling period resolves to TWELVE_HZ.
     */
    private double c_12hz = 0.0;
    /**
     * Despite its name, this current is used in always-on mode for every rate other than
     * TWELVE_HZ.
     */
    private double c_6hz = 0.0;
    /**
     * Weighted by the shorter of the channel latency and the spike duration.
     */
    private double c_powerCycle_spike = 0.0;
    /**
     * Weighted by the system latency that remains after the spike portion.
     */
    private double c_powerCycle_latency = 0.0;
    /**
     * Weighted by the channel's own read time.
     */
    private double c_powerCycle_read = 0.0;
    /**
     * Weighted by the system read time minus the channel's read time.
     */
    private double c_powerCycle_remainingRead = 0.0;
    
    // Same current drawn at every sampling rate and in every power-cycle phase.
    private LLPowerValues(final double constantCurrent)
    {
        this.spikeDuration = 0;
        this.c_12hz = constantCurrent;
        this.c_6hz = constantCurrent;
        this.c_powerCycle_spike = constantCurrent;
        this.c_powerCycle_latency = constantCurrent;
        this.c_powerCycle_read = constantCurrent;
        this.c_powerCycle_remainingRead = constantCurrent;
    }
    
    /**
     * The arguments must follow the constant-table order: duration first, then the two rate
     * currents, then the four phase currents.
     */
    private LLPowerValues(
        final int spikeDuration,
        final double c_12hz,
        final double c_6hz,
        final double c_powerCycle_spike,
        final double c_powerCycle_latency,
        final double c_powerCycle_read,
        final double c_powerCycle_remainingRead)
    {
        this.spikeDuration = spikeDuration;
        this.c_12hz = c_12hz;
        this.c_6hz = c_6hz;
        
        // PowerManager: powercycled constants
        this.c_powerCycle_spike = c_powerCycle_spike;
        this.c_powerCycle_latency = c_powerCycle_latency;
        this.c_powerCycle_read = c_powerCycle_read;
        this.c_powerCycle_remainingRead = c_powerCycle_remainingRead;
    }
    
    private double get12hzCurrent()
    {
        // PowerManager: constant power
        return this.c_12hz;
    }
    
    private double get6hzCurrent()
    {
        // PowerManager: constant power
        return this.c_6hz;
    }
    
    /**
     * In always-on mode the channel latency and read time are ignored. In cycled mode the result
     * is a time-weighted mean over the system latency plus read time. For example, take
     * ALTIMETER_CR123_12V with channel latency 100, channel read 50, system latency 200 and system
     * read 100. The sum is 14.35×60 + 13.65×140 + 13.65×50 + 13.65×50 = 4137, and 4137 / 300 =
     * 13.79.
     */
    @Override
    public double getActiveCurrentInMilliamps(
        final L2Description l2Description,
        final int channelLatency, int channelReadTime)
    {
        if (l2Description.isPowerAlwaysOn())
        {
            // The rate is derived from the logging sampling period, so the choice between the two
            // rate currents depends only on the description.
            final SubSecondPeriod rateEnum = SubSecondPeriod.getRate(l2Description.getLoggingSamplingPeriod());
            final double activeCurrent;
            
            switch (rateEnum)
            {
                case TWELVE_HZ:
                    activeCurrent = get12hzCurrent();
                    break;
                // Every rate that is not TWELVE_HZ, including an unrecognised one, falls here and
                // uses the 6 Hz current.
                default:
                    activeCurrent = get6hzCurrent();
                    break;
            }
            
            return activeCurrent;
        }
        else
        {
            final double activeCurrent;
            
            // PowerManager: powercycled power, as a time-weighted average of the
            // phase currents over the system latency and read time.
            final int systemLatency = l2Description.getLatency();
            final int systemReadTime = l2Description.calculateReadTime();
            
            // The spike can only last as long as the channel latency, so the spike weight is the
            // smaller of the two. For example, with channel latency 40 and spike duration 60 in
            // the worked case above: 14.35×40 + 13.65×160 + 682.5 + 682.5 = 4123, and 4123 / 300 ≈
            // 13.743.
            if (channelLatency < getSpikeDuration())
            {
                // Latency is shorter than Spike.
                activeCurrent = (getPowerCycledSpikeCurrent() * channelLatency +
                    getPowerCycledLatencyCurrent() * (systemLatency - channelLatency)
                    + (getPowerCycledReadTimeCurrent() * channelReadTime) +
                    (getPowerCycledRemainingReadTimeCurrent() * (systemReadTime - channelReadTime)))
                    / (systemLatency + systemReadTime);
            }
            else
            {
                // Normal scenario
                activeCurrent = (getPowerCycledSpikeCurrent() * getSpikeDuration() +
                    getPowerCycledLatencyCurrent() * (systemLatency - getSpikeDuration())
                    + (getPowerCycledReadTimeCurrent() * channelReadTime) +
                    (getPowerCycledRemainingReadTimeCurrent() * (systemReadTime - channelReadTime)))
                    / (systemLatency + systemReadTime);
            }
            // The denominator is an int sum of two ints, so a very large latency plus read time
            // can overflow before the floating-point division.
            return activeCurrent;
        }
    }
    
    /**
     * Latency current, applied to the system latency that lies outside the spike.
     */
    private double getPowerCycledLatencyCurrent()
    {
        return this.c_powerCycle_latency;
    }
    
    /**
     * Read current, applied to the channel's read time only.
     */
    private double getPowerCycledReadTimeCurrent()
    {
        return this.c_powerCycle_read;
    }
    
    /**
     * Applies to the part of the system read time spent on other channels' reads.
     */
    private double getPowerCycledRemainingReadTimeCurrent()
    {
        return this.c_powerCycle_remainingRead;
    }
    
    /**
     * Spike current, the phase that often differs most from the other phase currents in the table.
     */
    private double getPowerCycledSpikeCurrent()
    {
        return this.c_powerCycle_spike;
    }
    
    /**
     * This is 0 for every one-argument constant, so the comparison above selects the normal branch
     * unless the channel latency is negative.
     */
    private int getSpikeDuration()
    {
        return this.spikeDuration;
    }
}
