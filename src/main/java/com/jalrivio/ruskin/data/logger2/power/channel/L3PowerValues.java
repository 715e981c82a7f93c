/*
 * Holds per-sensor power in milliwatts for four phases (continuous, settling, read and idle) and
 * turns it into an active current for the instrument's sampling schedule. Entries built with one
 * value use it for all four phases. getActiveCurrentInMilliamps takes the energy of one sample
 * from getActiveEnergyInJoules and divides it by the on-time and the nominal system voltage. When
 * power is always on, the energy path returns continuous watts and the on-time is taken as 1 s, so
 * the result is continuous power over voltage.
 */
package com.jalrivio.ruskin.data.logger2.power.channel;

import com.jalrivio.ruskin.data.logger2.L2Description;

public enum L3PowerValues implements IPowerProfile {

    /*
        Order of fields must be:
            - continuous
            - settling
            - read
            - idle
        All values are in milliwatts.
     */

    ALTIMETER                       (  163.8,  172.2,  163.8,  163.8),
    ATTITUDE                        (  49.44,  72.2,   49.44,  49.44),

    CAMPBELL_OBS501                 (480.0,    4560.0, 480.0,  480.0),
    CODA_TU                         (60.0),
    CODA_CHLA                       (180.0),
    CODA_OPH                        (  48.0,   90.4,   48.0,   0.12),

    CONDUCTIVITY_HW0                (  37.0,   63.36,  28.137, 34.1),
    CONDUCTIVITY_HW1                (  24.0,   63.36,  18.3,   26.0),

    DISSOLVED_O2_AADI_OPTODE_ANALOG (300.0,    43.09,  30.0,   30.0),
    DISSOLVED_O2_AADI_OPTODE_SERIAL (300.0,    31.36,  30.0,  300.0),

    DISSOLVED_O2_JFE_RINKO          (404.844,  363.898,342.648,342.648),
    DISSOLVED_O2_OXYGUARD           ( 15.54,   44.58,  20.124, 20.124),
    DISSOLVED_O2_RBR_OPTODE_SENSOR  ( 52.2,    92.616, 115.8,  115.8),
    DISSOLVED_O2_RBR_OPTODE         ( 54.0),
    DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT(48.0),

    DISSOLVED_O2_RBR_OPTODE_LOW_NOISE(50.0, 52.0,  52.0,   0.72),

    DISSOLVED_O2_RBR_OPTODE_FAST    (78.0),
    DISSOLVED_O2_RBR_OPTODE_FAST_NEWFOIL
                                (54.0),

    FLUOROMETER_SEAPOINT_PHYCOERYTHRIN(  204.384, 236.45, 222.612, 222.612),
    FLUOROMETER_SEAPOINT_CHLOROPHYLL(  206.844, 193.28, 212.196, 212.196),
    FLUOROMETER_SEAPOINT_RHODAMINE(  204.384, 236.87, 222.612, 222.612),
    FLUOROMETER_SEAPOINT_UV(  205.644, 184.78, 213.396, 213.396),

    FLUOROMETER_TURNER_CYCLOPS      ( 264.444, 235.035,230.268,230.268),
    FLUOROMETER_TURNER_C3           (2400.0),

    FLUOROMETER_SATLANTIC_OCR504    (300.0),

    FLUOROMETER_TURNER_PHYTOFLASH   (1000.0),

    ECO_PUCK                        (600.0),

    METS_METHANE                    (1200.0),

    ORP                             (  15.54,  34.648, 20.124, 20.124),
    ORP_RBR_BULKHEAD_ELECTRODE      (  12.0),
    ORP_RBR_CABLED_ELECTRODE        (  12.0),
    ORP_AMT_CABLED_ELECTRODE        ( 180.0),

    PAR_LICOR                       (  26.712, 34.068, 29.280, 29.280),
    PAR_BIOSPHERICAL                (  74.712, 77.1648,77.280, 77.280),

    PARTIAL_CO2_PRESSURE_TURNER_C_SENSE
    (960.0,  1200.0,  960.0,  960.0),
    PARTIAL_CO2_PRESSURE_PRO_OCEANUS_MINI
    (960.0,  1200.0,  960.0,  960.0),

    PH                              (  15.54,  34.648, 20.124, 20.124),

    PH_MBARI                        ( 120.0),
    PH_ORP_RBR_ELECTRODE            (  12.0),
    PH_RBR_BULKHEAD_ELECTRODE       (  12.0),
    PH_RBR_CABLED_ELECTRODE         (  12.0),
    PH_AMT_CABLED_ELECTRODE         ( 180.0),

    PRESSURE_PARO                   (32.8896),
    PRESSURE_PA10_L3                ( 10.0),

    RADIOMETER_RBR_ANALOG           (  20.0),
    RADIOMETER_RBR_SERIAL           (  30.0),

    SERIAL_RT                       (  48.0),

    TEMPERATURE_STRING              (   2.4,   24.0,   2.4,   2.4),

    TRANSMITTANCE                   (420.0),

    TRANSMITTANCE_C_ROVER           (480.0),

    // Base power of the Tridente board, added on top of its channels
    TRIDENTE_PCBA                   (102.0),
    TRIDENTE_BACKSCATTER            (54.0),
    TRIDENTE_BACKSCATTER_HIGH_POWER (108.0),
    TRIDENTE_FLUOROMETER_HIGH       (108.0),
    TRIDENTE_FLUOROMETER_ULTRA_HIGH (185.0),

    TURBIDITY_SEAPOINT              (  49.2,  45.3216, 49.644,  49.644),
    TURBIDITY_TURNER                ( 264.444, 235.03536,230.268,230.268),
    TURBIDITY_SEQUOIA_LISST         (1200.0),
    TRANSMITTANCE_SEQUOIA_LISST     ( 505.0),

    VOLTAGE                         (  26.712, 34.068, 29.280, 29.280),


    PROCESSOR                       (5.14),
    SYSTEM_T_D                      ( 12.24,   46.4,   16.551, 6.7056),
    SYSTEM_T_DO                     ( 10.22,   34.56,  15.889, 4.852),
    SYSTEM_DO                       (  8.64,   24.0,    7.482, 4.41),
    SYSTEM_D                        ( 10.3,    53.6,   13.724, 6.7),
    SYSTEM_T                        (  8.58,   34.2,   15.889, 6.7),
    SLEEP_L3_OEM_PSU                ( 0.0864),
    SLEEP_L3_PSU                    ( 0.0864),
    UNKNOWN                         (0);

    /**
     * Both constructors overwrite these zero initialisers, so each entry's values are fixed at
     * declaration.
     */
    private double continuous = 0;
    private double settling   = 0;
    private double read       = 0;
    private double idle       = 0;

    /**
     * Single-value entries such as CODA_TU draw the same power in every phase, so settling and
     * idle time cost as much as reading.
     */
    L3PowerValues(double power) {
        this.continuous = power;
        this.settling = power;
        this.read = power;
        this.idle = power;
    }

    L3PowerValues(double continuous, double settling, double read, double idle) {
        this.continuous = continuous;
        this.settling = settling;
        this.read = read;
        this.idle = idle;
    }

    /**
     * Takes a long so the long differences built in getActiveEnergyInJoules pass straight in; int
     * arguments widen into it.
     */
    private double convertMilliSecondsToSeconds(long milliSeconds) {
        return (double) milliSeconds/1000;
    }

    private double convertMilliWattsToWatts(double milliWatts) {
        return milliWatts/1000;
    }

    /**
     * Calculates the active current of this profile from the instrument's timing and power settings.
     * When power is always on the continuous power is used, otherwise the energy of a single sample
     * is spread over the time the instrument is on for that sample.
     * @param singleChannelLatency single channel latency in milliseconds
     * @param singleChannelReadTime single channel read time in milliseconds
     */
    @Override
    public double getActiveCurrentInMilliamps(L2Description description, int singleChannelLatency, int singleChannelReadTime){

        double nominalVoltage = description.getNominalSystemVoltage();

        // Only SLEEP_L3_PSU skips the energy path: milliwatts over volts is milliamps directly, so
        // 0.0864 mW at 12 V gives 0.0072 mA. SLEEP_L3_OEM_PSU has the same value but goes through
        // the energy path.
        if (this.equals(SLEEP_L3_PSU)) {
            return this.continuous / nominalVoltage;
        } else {

            // The description supplies the system read time and latency; the two int arguments are
            // the single-channel share of those windows.
            double activeEnergy = getActiveEnergyInJoules(description.calculateReadTime(), description.getLatency(), description.isPowerAlwaysOn(), singleChannelLatency, singleChannelReadTime);

            // Per-sample on-time in seconds. When power is always on, the energy is already in
            // watts, so 1 s leaves it unchanged. An on-time of zero makes the division below
            // infinite, or NaN when the energy is also zero.
            double durationOn = description.isPowerAlwaysOn() ? 1 : convertMilliSecondsToSeconds(description.getSingleSampleOnTime());

            // Joule/second = Watt
            double watts = activeEnergy/durationOn;

            double amps  = watts/nominalVoltage;

            // Example: a TEMPERATURE_STRING energy of 0.001584 J over a 1 s on-time is 0.001584 W,
            // which is 0.000132 A at 12 V, returned as 0.132 mA.
            return amps*1000;

        }
    }

    @Override
    public double getActiveEnergyInJoules(int systemReadTimeMS, int systemLatencyMS, boolean isPowerAlwaysOn, int singleChannelLatency, int singleChannelReadTime) {

        // Always-on returns a power in watts, not joules; the caller pairs it with a 1 s duration.
        if (isPowerAlwaysOn) return getContinousPowerInWatts(); // W

        // Settling power covers the single-channel latency, read power covers the single-channel
        // read time, and idle power covers the rest of each system window. For TEMPERATURE_STRING
        // with 100 ms latency (40 ms settling) and 200 ms read time (50 ms reading): 0.024 W ×
        // 0.04 + 0.0024 × 0.06 + 0.0024 × 0.05 + 0.0024 × 0.15 = 0.001584 J. The long casts keep
        // the subtractions from overflowing int, and a single-channel time above the system time
        // gives a negative idle term.
        return (
                getSettlingPowerInWatts()*convertMilliSecondsToSeconds(singleChannelLatency) + // J
                getIdlePowerInWatts() * convertMilliSecondsToSeconds((long)systemLatencyMS - singleChannelLatency) + // J
                getReadPowerInWatts() * convertMilliSecondsToSeconds(singleChannelReadTime) + // J
                getIdlePowerInWatts() * convertMilliSecondsToSeconds((long)systemReadTimeMS - singleChannelReadTime) // J
                );


    }

    /**
     * Each of these getters divides the stored milliwatt figure by 1000 to give watts.
     */
    @Override
    public double getContinousPowerInWatts() {
        return convertMilliWattsToWatts(continuous);
    }
    @Override
    public double getIdlePowerInWatts() {
        return convertMilliWattsToWatts(idle);
    }
    @Override
    public double getReadPowerInWatts() {
        return convertMilliWattsToWatts(read);
    }
    @Override
    public double getSettlingPowerInWatts() {
        return convertMilliWattsToWatts(settling);
    }

}
