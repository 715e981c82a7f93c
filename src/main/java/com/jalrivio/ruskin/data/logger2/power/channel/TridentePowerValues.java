package com.jalrivio.ruskin.data.logger2.power.channel;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.power.tridente.TridentePowerValuesMap;

/**
 * Static helpers over the firmware-keyed Tridente table. Values are in milli units, so dividing by
 * volts gives milliamps and dividing by 1000 gives joules.
 */
public class TridentePowerValues {

    private TridentePowerValues() {};

    /***
     * Gets the Tridente sleep power consumption
     * @param fwVersion - Firmware version of the tridente
     * @return - Sleep power consumption in milli Joules
     */
    public static double getSleepPower(FirmwareVersion fwVersion) {
        return TridentePowerValuesMap.getSleepPowerMilliJoules(fwVersion);
    }

    /***
     * Gets the Tridente active low power consumption
     * @param fwVersion - Firmware version of the Tridente
     * @return - Active low power consumption per channel in milli Joules
     */
    public static double getLowActivePower(FirmwareVersion fwVersion) {
        return TridentePowerValuesMap.getActiveLowPowerMilliJoules(fwVersion);
    }

    /***
     * Gets the Tridente active high power consumption
     * @param fwVersion - Firmware version of the Tridente
     * @return - Active high power consumption per channel in milli Joules
     */
    public static double getHighActivePower(FirmwareVersion fwVersion) {
        return TridentePowerValuesMap.getActiveHighPowerMilliJoules(fwVersion);
    }

    /***
     * Gets the Tridente active ultra high power consumption
     * @param fwVersion - Firmware version of the Tridente
     * @return - Active ultra high power consumption per channel in milli Joules
     */
    public static double getUltraHighActivePower(FirmwareVersion fwVersion) {
        return TridentePowerValuesMap.getActiveUltraHighPowerMilliJoules(fwVersion);
    }

    /***
     * Gets the Tridente PCBA active power consumption
     * @param fwVersion - Firmware version of the Tridente
     * @return - Active PCBA power consumption in milli Joules
     */
    public static double getPcbaActivePower(FirmwareVersion fwVersion) {
        return TridentePowerValuesMap.getActivePCBAPowerMilliJoules(fwVersion);
    }

    /***
     * Gets the Tridente low power cycling power consumption
     * @param fwVersion - Firmware version of the Tridente
     * @return - Low power cycling power consumption per channel in milli Joules
     */
    public static double getLowPowerCyclingPower(FirmwareVersion fwVersion) {
        return TridentePowerValuesMap.getPowerCyclingLowPowerMilliJoules(fwVersion);
    }

    /***
     * Gets the Tridente high power cycling power consumption
     * @param fwVersion - Firmware version of the Tridente
     * @return - High power cycling power consumption per channel in milli Joules
     */
    public static double getHighPowerCyclingPower(FirmwareVersion fwVersion) {
        return TridentePowerValuesMap.getPowerCyclingHighPowerMilliJoules(fwVersion);
    }

    /***
     * Gets the Tridente ultra high power cycling power consumption
     * @param fwVersion - Firmware version of the Tridente
     * @return - Ultra high power cycling power consumption per channel in milli Joules
     */
    public static double getUltraHighPowerCyclingPower(FirmwareVersion fwVersion) {
        return TridentePowerValuesMap.getPowerCyclingUltraHighPowerMilliJoules(fwVersion);
    }

    /***
     * Gets the Tridente PCBA power cycling power consumption
     * @param fwVersion - Firmware version of the Tridente
     * @return - PCBA power cycling power consumption in milli Joules
     */
    public static double getPcbaPowerCyclingPower(FirmwareVersion fwVersion) {
        return TridentePowerValuesMap.getPowerCyclingPCBAPowerMilliJoules(fwVersion);
    }

    /***
     * Gets the Tridente active energy consumption given the number of channel types and whether it's in power cycling or not
     * @param lowPowerChannelCount - Number of low power channels
     * @param highPowerChannelCount - Number of high power channels
     * @param ultraHighPowerChannelCount - Number of ultra high power channels
     * @param fwVersion - Firmware version of the Tridente
     * @param isPowerAlwaysOn - Whether the Tridente is powered continuously rather than power cycling
     * @return - Total active Energy in Joules
     */
    public static double getActiveEnergyInJoules(int lowPowerChannelCount, int highPowerChannelCount, int ultraHighPowerChannelCount,
                                       FirmwareVersion fwVersion, boolean isPowerAlwaysOn) {
        // Only negative counts are rejected here; the sum being at most 3 is enforced by the
        // callee.
        if (lowPowerChannelCount < 0 || highPowerChannelCount < 0 || ultraHighPowerChannelCount < 0) {
            throw new IllegalArgumentException("Channel count must be between 0 and 3");
        }
        // Both branches divide by 1000 to turn millijoules into joules.
        if (isPowerAlwaysOn) {
            return TridentePowerValues.getActivePower(lowPowerChannelCount, highPowerChannelCount, ultraHighPowerChannelCount, fwVersion) / 1000;
        } else {
            return TridentePowerValues.getPowerCyclingPower(lowPowerChannelCount, highPowerChannelCount, ultraHighPowerChannelCount, fwVersion) / 1000;
        }
    }

    /***
     * Gets the Tridente Active power consumption
     * @param lowPowerChannelCount - Number of low power channels
     * @param highPowerChannelCount - Number of high power channels
     * @param ultraHighPowerChannelCount - Number of ultra high power channels
     * @param fwVersion - Firmware version of the Tridente
     * @return - Active Power Consumption in milli Joules
     */
    public static double getActivePower(int lowPowerChannelCount, int highPowerChannelCount, int ultraHighPowerChannelCount,
                                        FirmwareVersion fwVersion) {
        // Total channel count across all three power classes; at most three channels are allowed.
        int channelCount = lowPowerChannelCount + highPowerChannelCount + ultraHighPowerChannelCount;
        // Each count is checked as non-negative only by getActiveEnergyInJoules. Direct callers
        // can pass a negative count that the sum hides, e.g. 4 and -1 add up to 3 and pass.
        if (channelCount > 3 || channelCount < 0) {
            throw new IllegalArgumentException("Channel count must be between 0 and 3");
        }

        // The PCBA term is always added, so zero channels still yields the board's baseline.
        // Example: 2 low channels plus 1 high gives 2·low + high + PCBA.
        return (lowPowerChannelCount * getLowActivePower(fwVersion)) +
                (highPowerChannelCount * getHighActivePower(fwVersion)) +
                (ultraHighPowerChannelCount * getUltraHighActivePower(fwVersion)) +
                getPcbaActivePower(fwVersion);
    }

    /***
     * Gets the Tridente power consumption when power cycling
     * @param lowPowerChannelCount - Number of low power channels
     * @param highPowerChannelCount - Number of high power channels
     * @param ultraHighPowerChannelCount - Number of ultra high power channels
     * @param fwVersion - Firmware version of the Tridente
     * @return - Power being consumed when power cycling
     */
    public static double getPowerCyclingPower(int lowPowerChannelCount, int highPowerChannelCount, int ultraHighPowerChannelCount,
                                              FirmwareVersion fwVersion) {
        int channelCount = lowPowerChannelCount + highPowerChannelCount + ultraHighPowerChannelCount;
        if (channelCount > 3 || channelCount < 0) {
            throw new IllegalArgumentException("Channel count must be between 0 and 3");
        }
        // Same shape as getActivePower but uses the power-cycling values. The PCBA baseline is
        // again added even with no channels.
        return (lowPowerChannelCount * getLowPowerCyclingPower(fwVersion)) +
                (highPowerChannelCount * getHighPowerCyclingPower(fwVersion)) +
                (ultraHighPowerChannelCount * getUltraHighPowerCyclingPower(fwVersion)) +
                getPcbaPowerCyclingPower(fwVersion);
    }

    /***
     * Gets the Tridente active current consumption
     * @param lowPowerChannelCount - Number of low power channels
     * @param highPowerChannelCount - Number of high power channels
     * @param ultraHighPowerChannelCount - Number of ultra high power channels
     * @param voltage - Tridente's operating voltage
     * @param fwVersion - Firmware version of the Tridente
     * @return - Tridente active current consumption in milli Amperes
     */
    public static double getActiveCurrent(int lowPowerChannelCount, int highPowerChannelCount, int ultraHighPowerChannelCount,
                                          double voltage, FirmwareVersion fwVersion) {
        // Rejects zero and negative voltage so the division below cannot blow up or flip sign.
        if (voltage <= 0) {
            throw new IllegalArgumentException("Voltage must be greater than 0");
        }
        // Millijoule-based power divided by volts gives milliamps; the channel-count checks happen
        // inside getActivePower.
        return TridentePowerValues.getActivePower(lowPowerChannelCount, highPowerChannelCount, ultraHighPowerChannelCount, fwVersion) / voltage;
    }

    /***
     * Gets the Tridente sleep current consumption
     * @param voltage - Logger's operating voltage
     * @param fwVersion - Firmware version of the Tridente
     * @return - Tridente sleep current consumption in milli Amperes
     */
    public static double getSleepCurrent(double voltage, FirmwareVersion fwVersion) {
        // Same guard as getActiveCurrent: zero or negative voltage is rejected before dividing.
        if (voltage <= 0) {
            throw new IllegalArgumentException("Voltage must be greater than 0");
        }
        return TridentePowerValues.getSleepPower(fwVersion) / voltage;
    }
}
