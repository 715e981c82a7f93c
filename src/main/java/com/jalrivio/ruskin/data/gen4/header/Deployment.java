/*
 * Holds one deployment's settings as read-only values: storage and output formats, status, enable,
 * start and end times, threshold settings, the internal and external battery types with their
 * capacities and energy used, and a set of default environmental values. The single constructor
 * fixes every value. The getters return the values unchanged, with two exceptions: getUtcOffset
 * converts the stored integer to hours, and the three has methods forward to the OutputFormat.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;

public class Deployment {

    private final float altitude;
    private final float battCapExternal;
    private final float battCapInternal;
    private final Battery battTypeExternal;
    private final Battery battTypeInternal;
    private final DataStorageType dataFormat;
    private final float defaultAtms;
    private final float defaultAvgSoundSpeed;
    private final float defaultDens;
    private final float defaultPres;
    private final float defaultSalinity;
    private final float defaultTemp;
    private final long enableTime;
    private final long endTime;
    private final float energyUsedExternal;
    private final float energyUsedInternal;
    /**
     * Target of hasSerialNumber, hasScheduleLabel and hasCRC, so it must be non-null before any of
     * those is called, or they throw NullPointerException.
     */
    private final OutputFormat outputFormat;
    private final int simulationPeriod;
    private final float specCondTempCo;
    private final long startTime;
    private final int status;
    private final int thresholdChannel;
    private final int thresholdCondition;
    private final int thresholdInterval;
    private final float thresholdValue;
    /**
     * Stored in milliseconds; getUtcOffset turns it into hours on each call.
     */
    private final int utcOffset;
    private final float wifiReferencePressure;

    /**
     * The parameter order differs from the field order, and many neighbouring parameters share the
     * type float or int. A caller that swaps two of them still compiles but stores wrong values,
     * so arguments must follow this exact positional order. No value is checked or copied.
     */
    public Deployment(final DataStorageType dataFormat, final OutputFormat outputFormat, final int status, final long enableTime,
                      final long startTime, final long endTime, final int utcOffset, final int simulationPeriod, final int thresholdChannel,
                      final int thresholdCondition, final float thresholdValue, final int thresholdInterval, final float wifiReferencePressure,
                      final Battery battTypeInternal, final Battery battTypeExternal, final float battCapInternal, final float battCapExternal,
                      final float energyUsedInternal, final float energyUsedExternal, final float specCondTempCo, final float defaultTemp,
                      final float defaultPres, final float defaultAtms, final float defaultDens, final float defaultSalinity,
                      final float defaultAvgSoundSpeed, final float altitude) {
        this.dataFormat = dataFormat;
        this.outputFormat = outputFormat;
        this.status = status;
        this.enableTime = enableTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.utcOffset = utcOffset;
        this.simulationPeriod = simulationPeriod;
        this.thresholdChannel = thresholdChannel;
        this.thresholdCondition = thresholdCondition;
        this.thresholdValue = thresholdValue;
        this.thresholdInterval = thresholdInterval;
        this.wifiReferencePressure = wifiReferencePressure;
        this.battTypeInternal = battTypeInternal;
        this.battTypeExternal = battTypeExternal;
        this.battCapInternal = battCapInternal;
        this.battCapExternal = battCapExternal;
        this.energyUsedInternal = energyUsedInternal;
        this.energyUsedExternal = energyUsedExternal;
        this.specCondTempCo = specCondTempCo;
        this.defaultTemp = defaultTemp;
        this.defaultPres = defaultPres;
        this.defaultAtms = defaultAtms;
        this.defaultDens = defaultDens;
        this.defaultSalinity = defaultSalinity;
        this.defaultAvgSoundSpeed = defaultAvgSoundSpeed;
        this.altitude = altitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getBattCapExternal() {
        return battCapExternal;
    }

    public float getBattCapInternal() {
        return battCapInternal;
    }

    public Battery getBattTypeExternal() {
        return battTypeExternal;
    }

    public Battery getBattTypeInternal() {
        return battTypeInternal;
    }

    public DataStorageType getDataFormat() {
        return dataFormat;
    }

    public float getDefaultAtms() {
        return defaultAtms;
    }

    public float getDefaultAvgSoundSpeed() {
        return defaultAvgSoundSpeed;
    }

    public float getDefaultDens() {
        return defaultDens;
    }

    public float getDefaultPres() {
        return defaultPres;
    }

    public float getDefaultSalinity() {
        return defaultSalinity;
    }

    public float getDefaultTemp() {
        return defaultTemp;
    }

    public long getEnableTime() {
        return enableTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public float getEnergyUsedExternal() {
        return energyUsedExternal;
    }

    public float getEnergyUsedInternal() {
        return energyUsedInternal;
    }

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    /**
     * Forwards to the output format flags, so it reads bit 0 of the output format word given to
     * OutputFormat.
     */
    public boolean hasSerialNumber() {
        return outputFormat.hasSerialNumber();
    }

    public boolean hasScheduleLabel() {
        return outputFormat.hasScheduleLabel();
    }

    public boolean hasCRC() {
        return outputFormat.hasCRC();
    }

    public int getSimulationPeriod() {
        return simulationPeriod;
    }

    public float getSpecCondTempCo() {
        return specCondTempCo;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getStatus() {
        return status;
    }

    public int getThresholdChannel() {
        return thresholdChannel;
    }

    public int getThresholdCondition() {
        return thresholdCondition;
    }

    public int getThresholdInterval() {
        return thresholdInterval;
    }

    public float getThresholdValue() {
        return thresholdValue;
    }

    /**
     * Converts milliseconds to hours by dividing by 1000, then 60, then 60. For example, -18000000
     * gives -18000.0 seconds, -300.0 minutes and -5.0 hours, and 19800000 gives 5.5. Zero returns
     * 0 without dividing.
     */
    public double getUtcOffset() {
        return utcOffset == 0 ? 0 : (utcOffset / 1000.) / 60 / 60;
    }

    public float getWifiReferencePressure() {
        return wifiReferencePressure;
    }
}
