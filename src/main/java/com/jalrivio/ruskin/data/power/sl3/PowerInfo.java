/*
 * Holds a mutable set of power-related settings passed in through the constructor or setters, and
 * translates the stored PowerProfileMap constant into the older SL3PowerValues classification.
 */
package com.jalrivio.ruskin.data.power.sl3;

import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;
import com.jalrivio.ruskin.data.logger2.power.channel.SL3PowerValues;

public class PowerInfo {

    private String pcbVersion;
    private PowerProfileMap powerProfile;
    private boolean isPowerAlwaysOn;
    private double firmwareVersion;
    private int loggingSamplingPeriod;
    private long singleSampleOnTime;
    private boolean isMagicSchemeInEffect;

    /**
     * Parameters arrive in a different order from the fields, so callers must match this
     * signature. No argument is checked, and a null powerProfile is kept as is.
     */
    public PowerInfo(boolean isPowerAlwaysOn, double firmwareVersion, int loggingSamplingPeriod,
                     long singleSampleOnTime, boolean isMagicSchemeInEffect,
                     String pcbVersion, PowerProfileMap powerProfile) {
        this.firmwareVersion = firmwareVersion;
        this.isPowerAlwaysOn = isPowerAlwaysOn;
        this.loggingSamplingPeriod = loggingSamplingPeriod;
        this.singleSampleOnTime = singleSampleOnTime;
        this.isMagicSchemeInEffect = isMagicSchemeInEffect;
        this.pcbVersion = pcbVersion;
        this.powerProfile = powerProfile;
    }

    public String getPcbVersion() {
        return this.pcbVersion;
    }

    public void setPcbVersion(String pcbVersion) {
        this.pcbVersion = pcbVersion;
    }

    public PowerProfileMap getPowerProfile() {
        return this.powerProfile;
    }

    public void setPowerProfile(PowerProfileMap powerProfile) {
        this.powerProfile = powerProfile;
    }

    public boolean isPowerAlwaysOn() {
        return isPowerAlwaysOn;
    }

    public void setPowerAlwaysOn(boolean powerAlwaysOn) {
        isPowerAlwaysOn = powerAlwaysOn;
    }

    public double getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(double firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getLoggingSamplingPeriod() {
        return loggingSamplingPeriod;
    }

    public void setLoggingSamplingPeriod(int loggingSamplingPeriod) {
        this.loggingSamplingPeriod = loggingSamplingPeriod;
    }

    public long getSingleSampleOnTime() {
        return singleSampleOnTime;
    }

    public void setSingleSampleOnTime(long singleSampleOnTime) {
        this.singleSampleOnTime = singleSampleOnTime;
    }

    public boolean isMagicSchemeInEffect() {
        return isMagicSchemeInEffect;
    }

    public void setMagicSchemeInEffect(boolean magicSchemeInEffect) {
        isMagicSchemeInEffect = magicSchemeInEffect;
    }

    /**
     * Collapses several profile constants onto fewer values, so the result cannot be mapped back
     * to one profile. For example, both SYSTEM_SL2_T_D and SYSTEM_SL3_T_D return DUET_T_D.
     */
    public SL3PowerValues getOldSL3PowerValue() {
        // This check must come before the switch, because switching on a null enum reference
        // throws NullPointerException instead of reaching the default branch.
        if (this.powerProfile == null) {
            return SL3PowerValues.UNKNOWN;
        }

        SL3PowerValues value;
        switch (this.powerProfile) {
            case SYSTEM_SL3_T:
                value = SL3PowerValues.SOLO_T;
                break;
            case SYSTEM_SL3_D:
                value = SL3PowerValues.SOLO_D;
                break;
            // These two case labels fall through to one assignment, so SL2 and SL3 dual profiles
            // are treated the same here.
            case SYSTEM_SL2_T_D:
            case SYSTEM_SL3_T_D:
                value = SL3PowerValues.DUET_T_D;
                break;
            // Any PowerProfileMap constant not listed above returns UNKNOWN, the same result as a
            // null profile. A new constant will not get its own mapping unless a case is added
            // here.
            default:
                value = SL3PowerValues.UNKNOWN;
                break;
        }

        return value;
    }
}
