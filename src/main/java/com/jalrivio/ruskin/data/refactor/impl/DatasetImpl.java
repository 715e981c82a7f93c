/*
 * Groups mutable holder types for a logger's dataset. A logger record holds identity values, a
 * deployment reference, a non-deployment settings object and a list of channels, and separate
 * types hold deployment settings and per-channel structures. Callers fill objects through setters
 * in any order and read the same values back, since nothing validates, converts or links fields.
 * Array fields are copied on the way in and on the way out, while the channel list and the Type2
 * map are shared by reference. Unset numeric fields read as zero and unset references read as
 * null.
 */
package com.jalrivio.ruskin.data.refactor.impl;

import com.jalrivio.ruskin.data.refactor.ChannelSpecificStructure;
import com.jalrivio.ruskin.data.refactor.Deployment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves only as a namespace: it declares no fields or methods of its own, and each nested class
 * is static, so they are created with no enclosing instance, as in new DatasetImpl.LoggerImpl().
 */
public class DatasetImpl {

    /**
     * Top of the object graph: one logger record ties identity values to a deployment,
     * non-deployment settings and the channel list. Setters overwrite with no checks, so a fresh
     * instance holds zeros for its numbers and null for every reference until set.
     */
    public static class LoggerImpl {

        /**
         * Firmware type and version are ints here, whereas ChannelImpl keeps its own firmware type
         * and version as Strings, so moving values between the two needs an explicit conversion.
         */
        private int firmwareType;
        private int firmwareVersion;
        private String serialNumber;
        private String model;
        private String partNumber;
        private String powerSupplyPartNumber;
        /**
         * Stored as a full 64-bit long with no masking, so any bit pattern that is set is returned
         * unchanged.
         */
        private long permissions;
        /**
         * Typed by the package-level Deployment interface or class, not by the nested
         * DeploymentImpl declared below.
         */
        private Deployment deployment;
        /**
         * Held by reference: later changes to the NonDeploymentImpl passed in are seen through
         * getNondeployment, and changes made through the getter reach the caller's object.
         */
        private NonDeploymentImpl nondeployment;
        /**
         * Unlike the arrays in the other classes, this list is never copied, and it stays null
         * until setChannels is called.
         */
        private List<ChannelImpl> channels;

        public int getFirmwareType() {
            return firmwareType;
        }

        public void setFirmwareType(int firmwareType) {
            this.firmwareType = firmwareType;
        }

        public int getFirmwareVersion() {
            return firmwareVersion;
        }

        public void setFirmwareVersion(int firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getPartNumber() {
            return partNumber;
        }

        public void setPartNumber(String partNumber) {
            this.partNumber = partNumber;
        }

        public String getPowerSupplyPartNumber() {
            return powerSupplyPartNumber;
        }

        public void setPowerSupplyPartNumber(String powerSupplyPartNumber) {
            this.powerSupplyPartNumber = powerSupplyPartNumber;
        }

        public long getPermissions() {
            return permissions;
        }

        public void setPermissions(long permissions) {
            this.permissions = permissions;
        }

        public Deployment getDeployment() {
            return deployment;
        }

        public void setDeployment(Deployment deployment) {
            this.deployment = deployment;
        }

        public NonDeploymentImpl getNondeployment() {
            return this.nondeployment;
        }

        public void setNondeployment(NonDeploymentImpl nondeployment) {
            this.nondeployment = nondeployment;
        }

        /**
         * Returns the stored list itself, so adding or removing channels through the result
         * changes this logger. A caller that needs an independent list must copy it.
         */
        public List<ChannelImpl> getChannels() {
            return this.channels;
        }

        /**
         * Keeps the caller's list object, so later edits the caller makes to it show up here. Null
         * is accepted and makes getChannels return null.
         */
        public void setChannels(List<ChannelImpl> channels) {
            this.channels = channels;
        }
    }

    /**
     * Describes one channel with text descriptors, an extension count, a calibration value, a
     * coefficient array and an array of channel-specific structures. It is the only class here
     * whose array accessors accept and return null.
     */
    public static class ChannelImpl {

        private String type;
        private String label;
        private String firmwareType;
        private String firmwareVersion;
        private int extensions;
        /**
         * Kept as a raw long with no conversion to a date type.
         * Type128ContentChannelSpecificStructureImpl keeps a separate calibrationDate that is not
         * linked to this one.
         */
        private long calibrationDate;
        /**
         * Owned by this object: both accessors copy, so no outside code holds a reference to the
         * stored array.
         */
        private double[] coefficients;
        /**
         * The element type is the package-level ChannelSpecificStructure, not the nested
         * ChannelSpecificStructureImpl hierarchy declared below.
         */
        private ChannelSpecificStructure[] channelSpecificStructures;

        public String getType() {
            return this.type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getLabel() {
            return this.label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getFirmwareType() {
            return this.firmwareType;
        }

        public void setFirmwareType(String firmwareType) {
            this.firmwareType = firmwareType;
        }

        public String getFirmwareVersion() {
            return this.firmwareVersion;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public int getExtensions() {
            return this.extensions;
        }

        public void setExtensions(int extensions) {
            this.extensions = extensions;
        }

        public long getCalibrationDate() {
            return this.calibrationDate;
        }

        public void setCalibrationDate(long calibrationDate) {
            this.calibrationDate = calibrationDate;
        }

        /**
         * Returns a fresh copy, or null when nothing is stored. For a stored {1.0, 2.0}, writing
         * 9.0 into element 0 of the result leaves the stored element at 1.0.
         */
        public double[] getCoefficients() {
            return coefficients == null ? null : coefficients.clone();
        }

        /**
         * Copies before storing. If a caller sets {1.0, 2.0} and then does a[0] = 9.0 on its own
         * array, this channel still holds 1.0. Null is stored as null, not rejected.
         */
        public void setCoefficients(double[] coefficients) {
            this.coefficients = coefficients == null ? null : coefficients.clone();
        }

        /**
         * The copy is shallow: the returned array is new, but its elements are the same structure
         * objects, so changing an element's state affects the stored one.
         */
        public ChannelSpecificStructure[] getChannelSpecificStructures() {
            return channelSpecificStructures == null ? null : channelSpecificStructures.clone();
        }

        /**
         * Input is copied shallowly in the same way. Replacing a slot in the caller's array later
         * has no effect here, but changes to the element objects themselves stay shared.
         */
        public void setChannelSpecificStructures(ChannelSpecificStructure[] channelSpecificStructures) {
            this.channelSpecificStructures = channelSpecificStructures == null ? null : channelSpecificStructures.clone();
        }
    }

    /**
     * Holds output, serial, auxiliary control and timeout values that are kept apart from
     * DeploymentImpl. Every field is a primitive, so there is no null state, and copying field by
     * field gives a fully independent object.
     */
    public static class NonDeploymentImpl {

        private int outputFormat;
        private int serialBaud;
        private int serialMode;
        /**
         * Set and returned as one int, and this class gives no meaning to its individual bits.
         */
        private int auxiliarySerialControlOutputPolarities;
        /**
         * The timing fields are longs in whatever unit the caller uses; no scaling or bounds are
         * applied.
         */
        private long auxiliarySerialControlOutputSetupTime;
        private long auxiliarySerialControlOutputHoldTime;
        private long powerOnTimeoutForWifi;
        private long commandTimeoutForWifi;
        private long fetchPowerOffDelay;

        public int getOutputFormat() {
            return this.outputFormat;
        }

        public void setOutputFormat(int outputFormat) {
            this.outputFormat = outputFormat;
        }

        public int getSerialBaud() {
            return this.serialBaud;
        }

        public void setSerialBaud(int serialBaud) {
            this.serialBaud = serialBaud;
        }

        public int getSerialMode() {
            return this.serialMode;
        }

        public void setSerialMode(int serialMode) {
            this.serialMode = serialMode;
        }

        public int getAuxiliarySerialControlOutputPolarities() {
            return this.auxiliarySerialControlOutputPolarities;
        }

        public void setAuxiliarySerialControlOutputPolarities(int auxiliarySerialControlOutputPolarities) {
            this.auxiliarySerialControlOutputPolarities = auxiliarySerialControlOutputPolarities;
        }

        public long getAuxiliarySerialControlOutputSetupTime() {
            return this.auxiliarySerialControlOutputSetupTime;
        }

        public void setAuxiliarySerialControlOutputSetupTime(long auxiliarySerialControlOutputSetupTime) {
            this.auxiliarySerialControlOutputSetupTime = auxiliarySerialControlOutputSetupTime;
        }

        public long getAuxiliarySerialControlOutputHoldTime() {
            return this.auxiliarySerialControlOutputHoldTime;
        }

        public void setAuxiliarySerialControlOutputHoldTime(long auxiliarySerialControlOutputHoldTime) {
            this.auxiliarySerialControlOutputHoldTime = auxiliarySerialControlOutputHoldTime;
        }

        public long getPowerOnTimeoutForWifi() {
            return this.powerOnTimeoutForWifi;
        }

        public void setPowerOnTimeoutForWifi(long powerOnTimeoutForWifi) {
            this.powerOnTimeoutForWifi = powerOnTimeoutForWifi;
        }

        public long getCommandTimeoutForWifi() {
            return this.commandTimeoutForWifi;
        }

        public void setCommandTimeoutForWifi(long commandTimeoutForWifi) {
            this.commandTimeoutForWifi = commandTimeoutForWifi;
        }

        public long getFetchPowerOffDelay() {
            return this.fetchPowerOffDelay;
        }

        public void setFetchPowerOffDelay(long fetchPowerOffDelay) {
            this.fetchPowerOffDelay = fetchPowerOffDelay;
        }
    }

    /**
     * Deployment settings as a flat bag of values: schedule and interval times, burst and
     * thresholding settings, regime arrays, sampling settings, battery and energy values, and
     * environmental defaults. No field is checked against another, so a scheduleEndTime earlier
     * than scheduleStartTime is stored as given.
     */
    public static class DeploymentImpl {

        private int datasetFormat;
        private long datetime;
        private long scheduleStartTime;
        private long scheduleEndTime;
        private long measurementInterval;
        private int status;
        private long featureFlags;
        private long burstInterval;
        private long burstLength;
        /**
         * A plain int index with no check against any channel list, since this class has no access
         * to a logger's channels.
         */
        private int thresholdingChannelIndex;
        private int thresholdingCondition;
        private double thresholdingValue;
        private long thresholdingInterval;
        private int regimeSettings;
        /**
         * The three regime arrays are independent fields and their lengths are never compared. A
         * regimeBoundary of length 3 and a regimeBinSize of length 2 are both accepted.
         */
        private int[] regimeBoundary;
        private int[] regimeBinSize;
        private long[] regimePeriod;
        private double referencePressureForWifi;
        private long offsetFromUTC;
        private long simulatedDataCyclePeriod;
        private long directionDependentSamplingFlags;
        private long directionDependentSamplingPeriodFast;
        private long directionDependentSamplingPeriodSlow;
        private double directionDependentSamplingThresholdFast;
        private double directionDependentSamplingThresholdSlow;
        private int batteryTypeInternal;
        private int batteryTypeExternal;
        /**
         * Capacity and used amounts are separate doubles for internal and external batteries.
         * Nothing here subtracts them or checks that the used amount stays within capacity.
         */
        private double batteryCapacityInternal;
        private double batteryCapacityExternal;
        private double batteryUsedInternal;
        private double batteryUsedExternal;
        /**
         * The four energy parameters are only stored; this class does no arithmetic with them.
         */
        private double energyConsumptionParameterE1;
        private double energyConsumptionParameterP1;
        private double energyConsumptionParameterP2;
        private double energyConsumptionParameterP3;
        /**
         * The defaults are plain doubles, and zero is both the unset value and a valid setting, so
         * a reader cannot tell the two apart.
         */
        private double defaultTemperature;
        private double defaultPressure;
        private double defaultAtmosphere;
        private double defaultDensity;
        private double defaultSalinity;
        private double defaultSpeedOfSound;
        private double defaultAltitude;

        public int getDatasetFormat() {
            return this.datasetFormat;
        }

        public void setDatasetFormat(int datasetFormat) {
            this.datasetFormat = datasetFormat;
        }

        public long getDatetime() {
            return this.datetime;
        }

        public void setDatetime(long datetime) {
            this.datetime = datetime;
        }

        public long getScheduleStartTime() {
            return this.scheduleStartTime;
        }

        public void setScheduleStartTime(long scheduleStartTime) {
            this.scheduleStartTime = scheduleStartTime;
        }

        public long getScheduleEndTime() {
            return this.scheduleEndTime;
        }

        public void setScheduleEndTime(long scheduleEndTime) {
            this.scheduleEndTime = scheduleEndTime;
        }

        public long getMeasurementInterval() {
            return this.measurementInterval;
        }

        public void setMeasurementInterval(long measurementInterval) {
            this.measurementInterval = measurementInterval;
        }

        public int getStatus() {
            return this.status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getFeatureFlags() {
            return this.featureFlags;
        }

        public void setFeatureFlags(long featureFlags) {
            this.featureFlags = featureFlags;
        }

        public long getBurstInterval() {
            return this.burstInterval;
        }

        public void setBurstInterval(long burstInterval) {
            this.burstInterval = burstInterval;
        }

        public long getBurstLength() {
            return this.burstLength;
        }

        public void setBurstLength(long burstLength) {
            this.burstLength = burstLength;
        }

        public int getThresholdingChannelIndex() {
            return this.thresholdingChannelIndex;
        }

        public void setThresholdingChannelIndex(int thresholdingChannelIndex) {
            this.thresholdingChannelIndex = thresholdingChannelIndex;
        }

        public int getThresholdingCondition() {
            return this.thresholdingCondition;
        }

        public void setThresholdingCondition(int thresholdingCondition) {
            this.thresholdingCondition = thresholdingCondition;
        }

        public double getThresholdingValue() {
            return this.thresholdingValue;
        }

        public void setThresholdingValue(double thresholdingValue) {
            this.thresholdingValue = thresholdingValue;
        }

        public long getThresholdingInterval() {
            return this.thresholdingInterval;
        }

        public void setThresholdingInterval(long thresholdingInterval) {
            this.thresholdingInterval = thresholdingInterval;
        }

        public int getRegimeSettings() {
            return this.regimeSettings;
        }

        public void setRegimeSettings(int regimeSettings) {
            this.regimeSettings = regimeSettings;
        }

        /**
         * Clones with no null check, so until setRegimeBoundary has been called the field is null
         * and this getter throws NullPointerException. The same holds for getRegimeBinSize and
         * getRegimePeriod.
         */
        public int[] getRegimeBoundary() {
            return this.regimeBoundary.clone();
        }

        /**
         * The argument must be non-null because clone is called on it directly. A null argument
         * throws NullPointerException before the assignment, so the previous value stays in place.
         */
        public void setRegimeBoundary(int[] regimeBoundary) {
            this.regimeBoundary = regimeBoundary.clone();
        }

        public int[] getRegimeBinSize() {
            return this.regimeBinSize.clone();
        }

        public void setRegimeBinSize(int[] regimeBinSize) {
            this.regimeBinSize = regimeBinSize.clone();
        }

        /**
         * The period array is long[], while boundary and bin size are int[]. Each is copied whole,
         * so for a stored {10L, 20L} a caller editing the result cannot change the stored periods.
         */
        public long[] getRegimePeriod() {
            return this.regimePeriod.clone();
        }

        public void setRegimePeriod(long[] regimePeriod) {
            this.regimePeriod = regimePeriod.clone();
        }

        public double getReferencePressureForWifi() {
            return this.referencePressureForWifi;
        }

        public void setReferencePressureForWifi(double referencePressureForWifi) {
            this.referencePressureForWifi = referencePressureForWifi;
        }

        /**
         * A signed long, so a negative offset is kept exactly as given.
         */
        public long getOffsetFromUTC() {
            return this.offsetFromUTC;
        }

        public void setOffsetFromUTC(long offsetFromUTC) {
            this.offsetFromUTC = offsetFromUTC;
        }

        public long getSimulatedDataCyclePeriod() {
            return this.simulatedDataCyclePeriod;
        }

        public void setSimulatedDataCyclePeriod(long simulatedDataCyclePeriod) {
            this.simulatedDataCyclePeriod = simulatedDataCyclePeriod;
        }

        public long getDirectionDependentSamplingFlags() {
            return this.directionDependentSamplingFlags;
        }

        public void setDirectionDependentSamplingFlags(long directionDependentSamplingFlags) {
            this.directionDependentSamplingFlags = directionDependentSamplingFlags;
        }

        public long getDirectionDependentSamplingPeriodFast() {
            return this.directionDependentSamplingPeriodFast;
        }

        public void setDirectionDependentSamplingPeriodFast(long directionDependentSamplingPeriodFast) {
            this.directionDependentSamplingPeriodFast = directionDependentSamplingPeriodFast;
        }

        public long getDirectionDependentSamplingPeriodSlow() {
            return this.directionDependentSamplingPeriodSlow;
        }

        public void setDirectionDependentSamplingPeriodSlow(long directionDependentSamplingPeriodSlow) {
            this.directionDependentSamplingPeriodSlow = directionDependentSamplingPeriodSlow;
        }

        public double getDirectionDependentSamplingThresholdFast() {
            return this.directionDependentSamplingThresholdFast;
        }

        public void setDirectionDependentSamplingThresholdFast(double directionDependentSamplingThresholdFast) {
            this.directionDependentSamplingThresholdFast = directionDependentSamplingThresholdFast;
        }

        public double getDirectionDependentSamplingThresholdSlow() {
            return this.directionDependentSamplingThresholdSlow;
        }

        public void setDirectionDependentSamplingThresholdSlow(double directionDependentSamplingThresholdSlow) {
            this.directionDependentSamplingThresholdSlow = directionDependentSamplingThresholdSlow;
        }

        public int getBatteryTypeInternal() {
            return this.batteryTypeInternal;
        }

        public void setBatteryTypeInternal(int batteryTypeInternal) {
            this.batteryTypeInternal = batteryTypeInternal;
        }

        public int getBatteryTypeExternal() {
            return this.batteryTypeExternal;
        }

        public void setBatteryTypeExternal(int batteryTypeExternal) {
            this.batteryTypeExternal = batteryTypeExternal;
        }

        public double getBatteryCapacityInternal() {
            return this.batteryCapacityInternal;
        }

        public void setBatteryCapacityInternal(double batteryCapacityInternal) {
            this.batteryCapacityInternal = batteryCapacityInternal;
        }

        public double getBatteryCapacityExternal() {
            return this.batteryCapacityExternal;
        }

        public void setBatteryCapacityExternal(double batteryCapacityExternal) {
            this.batteryCapacityExternal = batteryCapacityExternal;
        }

        public double getBatteryUsedInternal() {
            return this.batteryUsedInternal;
        }

        public void setBatteryUsedInternal(double batteryUsedInternal) {
            this.batteryUsedInternal = batteryUsedInternal;
        }

        public double getBatteryUsedExternal() {
            return this.batteryUsedExternal;
        }

        public void setBatteryUsedExternal(double batteryUsedExternal) {
            this.batteryUsedExternal = batteryUsedExternal;
        }

        public double getEnergyConsumptionParameterE1() {
            return this.energyConsumptionParameterE1;
        }

        public void setEnergyConsumptionParameterE1(double energyConsumptionParameterE1) {
            this.energyConsumptionParameterE1 = energyConsumptionParameterE1;
        }

        public double getEnergyConsumptionParameterP1() {
            return this.energyConsumptionParameterP1;
        }

        public void setEnergyConsumptionParameterP1(double energyConsumptionParameterP1) {
            this.energyConsumptionParameterP1 = energyConsumptionParameterP1;
        }

        public double getEnergyConsumptionParameterP2() {
            return this.energyConsumptionParameterP2;
        }

        public void setEnergyConsumptionParameterP2(double energyConsumptionParameterP2) {
            this.energyConsumptionParameterP2 = energyConsumptionParameterP2;
        }

        public double getEnergyConsumptionParameterP3() {
            return this.energyConsumptionParameterP3;
        }

        public void setEnergyConsumptionParameterP3(double energyConsumptionParameterP3) {
            this.energyConsumptionParameterP3 = energyConsumptionParameterP3;
        }

        public double getDefaultTemperature() {
            return this.defaultTemperature;
        }

        public void setDefaultTemperature(double defaultTemperature) {
            this.defaultTemperature = defaultTemperature;
        }

        public double getDefaultPressure() {
            return this.defaultPressure;
        }

        public void setDefaultPressure(double defaultPressure) {
            this.defaultPressure = defaultPressure;
        }

        public double getDefaultAtmosphere() {
            return this.defaultAtmosphere;
        }

        public void setDefaultAtmosphere(double defaultAtmosphere) {
            this.defaultAtmosphere = defaultAtmosphere;
        }

        public double getDefaultDensity() {
            return this.defaultDensity;
        }

        public void setDefaultDensity(double defaultDensity) {
            this.defaultDensity = defaultDensity;
        }

        public double getDefaultSalinity() {
            return this.defaultSalinity;
        }

        public void setDefaultSalinity(double defaultSalinity) {
            this.defaultSalinity = defaultSalinity;
        }

        public double getDefaultSpeedOfSound() {
            return this.defaultSpeedOfSound;
        }

        public void setDefaultSpeedOfSound(double defaultSpeedOfSound) {
            this.defaultSpeedOfSound = defaultSpeedOfSound;
        }

        public double getDefaultAltitude() {
            return this.defaultAltitude;
        }

        public void setDefaultAltitude(double defaultAltitude) {
            this.defaultAltitude = defaultAltitude;
        }
    }

    /**
     * Empty common base for the channel-structure types below. It adds no state or behavior, so
     * code holding a base reference must test the subtype before it can read any values.
     */
    public static class ChannelSpecificStructureImpl {
    }

    /**
     * Holds a ranging mode, a current gain and an array of available gains. Nothing checks that
     * the current gain is one of the available gains.
     */
    public static class Type3ContentChannelSpecificStructureImpl extends ChannelSpecificStructureImpl {

        private int rangingMode;
        private double currentGain;
        private double[] availableGains;

        public int getRangingMode() {
            return this.rangingMode;
        }

        public void setRangingMode(int rangingMode) {
            this.rangingMode = rangingMode;
        }

        public double getCurrentGain() {
            return this.currentGain;
        }

        public void setCurrentGain(double currentGain) {
            this.currentGain = currentGain;
        }

        /**
         * Clones with no null check, so before setAvailableGains is called the field is null and
         * this throws NullPointerException. A successful call returns a copy the caller may change
         * freely.
         */
        public double[] getAvailableGains() {
            return this.availableGains.clone();
        }

        /**
         * The argument must be non-null. It is copied, so later edits to the caller's array leave
         * the stored gains unchanged.
         */
        public void setAvailableGains(double[] availableGains) {
            this.availableGains = availableGains.clone();
        }
    }

    /**
     * Holds string key/value pairs in a map created along with the object. The map reference is
     * final and there is no setter, so its contents change only through the map returned by
     * getValues.
     */
    public static class Type2ContentChannelSpecificStructureImpl extends ChannelSpecificStructureImpl {

        /**
         * A HashMap, so iteration order is unspecified, one null key and null values are allowed,
         * and putting an existing key replaces its earlier value.
         */
        private final Map<String, String> values = new HashMap<>();

        /**
         * Returns the live map, not a copy, so a put on the result is seen by every holder of this
         * object. The result is never null because the field is final and set at construction.
         */
        public Map<String, String> getValues() {
            return values;
        }
    }

    /**
     * Holds timing values, an average, four int fields c0 to c3, a pot setting and a calibration
     * value as independent primitives, each defaulting to zero; no field is derived from another.
     */
    public static class Type128ContentChannelSpecificStructureImpl extends ChannelSpecificStructureImpl {

        private long integrationTime;
        private int average;
        private long sensorSettlingTime;
        private int c0;
        private int c1;
        private int c2;
        private int c3;
        private int potSetting;
        private long xtalSettling;
        /**
         * Separate from ChannelImpl's calibrationDate, so setting one never updates the other.
         */
        private long calibrationDate;

        public long getIntegrationTime() {
            return this.integrationTime;
        }

        public void setIntegrationTime(long integrationTime) {
            this.integrationTime = integrationTime;
        }

        public int getAverage() {
            return this.average;
        }

        public void setAverage(int average) {
            this.average = average;
        }

        public long getSensorSettlingTime() {
            return this.sensorSettlingTime;
        }

        public void setSensorSettlingTime(long sensorSettlingTime) {
            this.sensorSettlingTime = sensorSettlingTime;
        }

        public int getC0() {
            return this.c0;
        }

        public void setC0(int c0) {
            this.c0 = c0;
        }

        public int getC1() {
            return this.c1;
        }

        public void setC1(int c1) {
            this.c1 = c1;
        }

        public int getC2() {
            return this.c2;
        }

        public void setC2(int c2) {
            this.c2 = c2;
        }

        public int getC3() {
            return this.c3;
        }

        public void setC3(int c3) {
            this.c3 = c3;
        }

        public int getPotSetting() {
            return this.potSetting;
        }

        public void setPotSetting(int potSetting) {
            this.potSetting = potSetting;
        }

        public long getXtalSettling() {
            return this.xtalSettling;
        }

        public void setXtalSettling(long xtalSettling) {
            this.xtalSettling = xtalSettling;
        }

        public long getCalibrationDate() {
            return this.calibrationDate;
        }

        public void setCalibrationDate(long calibrationDate) {
            this.calibrationDate = calibrationDate;
        }
    }
}
