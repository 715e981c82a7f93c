package com.jalrivio.ruskin.data.gen4.power;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.power.channel.IPowerProfile;

/**
 * Values to represent the types of system that can occur in a SL4 logger
 *
 */
public enum SL4PowerValues implements IPowerProfile {

    /**
     * A system with temperature measurement only
     */
    SL4_T,
    /**
     * A system with depth measurement only
     */
    SL4_D,
    /**
     * A system with both temperature and depth measurement
     */
    SL4_T_D;

    /**
     * No current figure exists for these profiles; the maximum double stands in wherever a current
     * is asked for.
     */
    @Override
    public double getActiveCurrentInMilliamps(L2Description description, int channelLatency, int channelReadTime) {
        return Double.MAX_VALUE;
    }

    /**
     * Get the active energy for this system at the given sampling rate
     * @return the active energy in joules per second
     */
    public double getActiveEnergyInJoules(final FirmwareVersion firmwareVersion, final String pcbVersion, final int samplingRate) {
        // The enum constant name is the model key looked up in the table, so renaming a constant
        // breaks the lookup.
        return SL4PowerValuesMap.getActiveEnergyInJoulesPerSecond(this.name(), firmwareVersion, pcbVersion, samplingRate);
    }

    /**
     * @return the deep sleep energy for this power profile
     */
    public double getDeepSleepEnergyInJoules(final FirmwareVersion firmwareVersion, final String pcbVersion) {
        return SL4PowerValuesMap.getDeepSleepEnergyInJoules(this.name(), firmwareVersion, pcbVersion);
    }
}
