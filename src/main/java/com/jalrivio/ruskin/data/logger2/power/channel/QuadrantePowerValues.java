package com.jalrivio.ruskin.data.logger2.power.channel;

/**
 * Holds fixed power figures as static constants only; the private constructor keeps it from being
 * instantiated.
 */
public class QuadrantePowerValues {

    private QuadrantePowerValues(){
    }

    protected static final double SLEEP_POWER_WATTS;                       // 0.082mW for logging in Joules/second

    protected static final double ACTIVE_POWER_JOULES;                      // watts for logging
    protected static final double ACTIVE_CURRENT_AMPS;                  // amps for logging
    protected static final double POWER_CYCLING_ACTIVE_POWER_JOULES;     // watts for logging


    static {
        // All figures are set once here and are used in the same units by every caller; changing
        // one shifts every estimate built from it.
        SLEEP_POWER_WATTS = 0.000082;
        ACTIVE_POWER_JOULES = 0.0294;
        ACTIVE_CURRENT_AMPS = 0.00245;
        POWER_CYCLING_ACTIVE_POWER_JOULES = 0.0040;
    }

    public static double getSleepPowerInWatts(){
        return SLEEP_POWER_WATTS;
    }

    public static double getActiveCurrentInMilliamps(final boolean powerAlwaysOn, final double batteryVoltage){
        final double activePower = getActiveEnergyInJoules(powerAlwaysOn);
        // Divides a power figure by a voltage and scales the amps to milliamps; e.g.
        // 0.0294 / 3.6 V gives about 8.17. A zero voltage yields infinity rather than an
        // exception.
        final double batteryCurrent = activePower/batteryVoltage*1000.0;

        return batteryCurrent;
    }

    public static double getActiveEnergyInJoules(final boolean powerAlwaysOn) {
        // Picks the always-on figure when power stays on between samples, otherwise the smaller
        // power-cycling figure (0.0294 vs 0.0040).
        return (powerAlwaysOn ? ACTIVE_POWER_JOULES : getPowerCyclingEnergyInJoules());
    }

    private static double getPowerCyclingEnergyInJoules() {
        return POWER_CYCLING_ACTIVE_POWER_JOULES;
    }
}
