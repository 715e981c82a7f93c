/*
 * Holds the inputs that a power and deployment estimate reads for one logger: sampling setup,
 * current draws, energy per second and per sample, battery and memory figures, data formats and
 * device-family flags. Three of the constructors fill different subsets of fields, and the
 * no-argument one fills none. Any field a constructor skips keeps its Java default (false, 0, 0.0
 * or null) until its setter is called. Most methods only store or return a field. Only
 * getAverageLoggingSamplingPeriod, getOldSL3PowerValue and isCoda3T_D_TD combine fields, and
 * getCurrentTimeInMillis reads the system clock.
 */
package com.jalrivio.ruskin.data.logger2.power;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.power.channel.SL3PowerValues;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;

/**
 * Plain mutable holder with no validation and no synchronization, so an instance shared between
 * threads needs outside coordination, and any value a setter accepts is later returned unchanged.
 */
public class PowerInfo {
    private boolean isPowerAlwaysOn;
    /**
     * These two directional-sampling flags are stored apart from isPowerAlwaysOn, and nothing in
     * this class combines or reconciles the three.
     */
    private boolean isDirectionalSamplingFastSamplingPowerAlwaysOn;
    private boolean isDirectionalSamplingSlowSamplingPowerAlwaysOn;
    private long burstingCount;
    private long burstingInterval;
    private int loggingSamplingPeriod;
    private int latency;
    private int singleSampleOnTime;
    private int streamingTimeInMilliseconds;
    private int auxiliaryStreamingTimeInMilliseconds;
    private double deepSleepCurrentInMilliamps;
    private double nominalSystemVoltage;
    private double fastInterSampleSleepCurrentInMilliamps;
    /**
     * Start and end times are raw longs; no method here checks that the end comes after the start
     * or relates them to getCurrentTimeInMillis.
     */
    private long loggingStartTime;
    private FirmwareType firmwareType;
    private DirectionalSamplingSchedule directionalSamplingSchedule;
    /**
     * Per-second and per-sample energies are set independently; nothing here derives one from the
     * other, so a caller must keep them consistent.
     */
    private double uvAntifoulingJoulesPerSecond;
    private double valveJoulesPerSecond;
    private double uvAntifoulingJoulesPerSample;
    private double valveJoulesPerSample;
    private double activeSampleCurrentInMilliamps;
    private double realtimeCurrentInMilliamps;
    private double serialAuxiliaryCurrentInMilliamps;
    /**
     * Read directly by isSolo3T_D_TD and combined with isRealtime in isCoda3T_D_TD.
     */
    private boolean isSolo3T_D_TD;
    private boolean isQuadrante;
    private boolean useOnlyExternalCapacityForDeploymentEstimate;
    /**
     * Internal and external capacities are kept separately; the flag above is only stored here,
     * and choosing between them is left to the caller.
     */
    private long remainingBatteryCapacity;
    private long remainingExternalBatteryCapacity;
    private String pcbVersion;
    /**
     * May be null, since only the full constructor, the firmware constructor and setPowerProfile
     * assign it; getOldSL3PowerValue turns null into UNKNOWN.
     */
    private PowerProfileMap powerProfile;
    private FirmwareVersion firmwareVersion;
    private boolean isMagicSchemeInEffect;
    private ModuleUVAntifouling uvAntifoulingModule;
    private L2DataFormat dataFormat;
    private int numberOfStoredChannels;
    private int memoryHeaderLength;
    private long memoryCapacity;
    /**
     * Held beside dataFormat; this class never compares the two or copies one into the other.
     */
    private L2DataFormat newDataFormat;
    private boolean isVirgin;
    /**
     * Stays null unless the full constructor or setSamplingMode supplies it, and
     * getAverageLoggingSamplingPeriod then falls back to 1000.
     */
    private SamplingMode samplingMode;
    private long loggingEndTime;
    /**
     * Has no getter or setter, so only the full constructor can set it, and it is read only by
     * isCoda3T_D_TD.
     */
    private boolean isRealtime;
    private boolean isCodaTu;
    private boolean isCodaChla;
    private boolean isTridente;
    /**
     * The three channel counts are stored as given; nothing checks them against isTridente or
     * against each other.
     */
    private int tridenteLowPowerChannelCount;
    private int tridenteHighPowerChannelCount;
    private int tridenteUltraHighPowerChannelCount;

    /**
     * Leaves every field at its default, so the object is meant to be filled through the setters
     * before use; until then getAverageLoggingSamplingPeriod returns 1000 and getOldSL3PowerValue
     * returns UNKNOWN.
     */
    public PowerInfo() { }

    /**
     * Sets every field. Many neighbouring parameters share a type (long, int, double, boolean), so
     * passing two of them in the wrong order compiles and only shows up as wrong estimates.
     */
    public PowerInfo(boolean isPowerAlwaysOn,
                     boolean dsFastSamplingPowerAlwaysOn,
                     boolean dsSlowSamplingPowerAlwaysOn,
                     long burstingCount,
                     long burstingInterval,
                     int loggingSamplingPeriod,
                     int latency,
                     int singleSampleOnTime,
                     int streamingTimeInMilliseconds,
                     int auxiliaryStreamingTimeInMilliseconds,
                     double deepSleepCurrentInMilliamps,
                     double nominalSystemVoltage,
                     double fastInterSampleSleepCurrentInMilliamps,
                     long loggingStartTime,
                     long loggingEndTime,
                     FirmwareType firmwareType,
                     DirectionalSamplingSchedule dsInfo,
                     double uvAntifoulingJoulesPerSecond,
                     double valveJoulesPerSecond,
                     double uvAntifoulingJoulesPerSample,
                     double valveJoulesPerSample,
                     double activeSampleCurrentInMilliamps,
                     double realtimeCurrentInMilliamps,
                     double serialAuxiliaryCurrentInMilliamps,
                     boolean isSolo3T_D_TD,
                     boolean isQuadrante,
                     boolean useOnlyExternalCapacityForDeploymentEstimate,
                     long remainingBatteryCapacity,
                     long remainingExternalBatteryCapacity,
                     String pcbVersion,
                     PowerProfileMap powerProfile,
                     FirmwareVersion firmwareVersion,
                     boolean isMagicSchemeInEffect,
                     ModuleUVAntifouling uvAntifoulingModule,
                     L2DataFormat dataFormat,
                     int numberOfStoredChannels,
                     int memoryHeaderLength,
                     long memoryCapacity,
                     L2DataFormat newDataFormat,
                     boolean isVirgin,
                     SamplingMode samplingMode,
                     boolean isRealtime,
                     boolean isCodaTu,
                     boolean isCodaChla,
                     boolean isTridente,
                     int tridenteLowPowerChannelCount,
                     int tridenteHighPowerChannelCount,
                     int tridenteUltraHighPowerChannelCount)
    {
        this.isPowerAlwaysOn = isPowerAlwaysOn;
        this.isDirectionalSamplingFastSamplingPowerAlwaysOn = dsFastSamplingPowerAlwaysOn;
        this.isDirectionalSamplingSlowSamplingPowerAlwaysOn = dsSlowSamplingPowerAlwaysOn;
        this.burstingCount = burstingCount;
        this.burstingInterval = burstingInterval;
        this.loggingSamplingPeriod = loggingSamplingPeriod;
        this.latency = latency;
        this.singleSampleOnTime = singleSampleOnTime;
        this.streamingTimeInMilliseconds = streamingTimeInMilliseconds;
        this.auxiliaryStreamingTimeInMilliseconds = auxiliaryStreamingTimeInMilliseconds;
        this.deepSleepCurrentInMilliamps = deepSleepCurrentInMilliamps;
        this.nominalSystemVoltage = nominalSystemVoltage;
        this.fastInterSampleSleepCurrentInMilliamps = fastInterSampleSleepCurrentInMilliamps;
        // The parameter list puts loggingEndTime straight after loggingStartTime, although the
        // field is declared much later, so callers must follow the parameter order, not the field
        // order.
        this.loggingStartTime = loggingStartTime;
        this.loggingEndTime = loggingEndTime;
        this.firmwareType = firmwareType;
        // The dsInfo parameter becomes the directional sampling schedule that
        // getAverageLoggingSamplingPeriod uses in DDSAMPLING mode.
        this.directionalSamplingSchedule = dsInfo;
        this.uvAntifoulingJoulesPerSecond = uvAntifoulingJoulesPerSecond;
        this.valveJoulesPerSecond = valveJoulesPerSecond;
        this.uvAntifoulingJoulesPerSample = uvAntifoulingJoulesPerSample;
        this.valveJoulesPerSample = valveJoulesPerSample;
        this.activeSampleCurrentInMilliamps = activeSampleCurrentInMilliamps;
        this.realtimeCurrentInMilliamps = realtimeCurrentInMilliamps;
        this.serialAuxiliaryCurrentInMilliamps = serialAuxiliaryCurrentInMilliamps;
        this.isSolo3T_D_TD = isSolo3T_D_TD;
        this.isQuadrante = isQuadrante;
        this.useOnlyExternalCapacityForDeploymentEstimate = useOnlyExternalCapacityForDeploymentEstimate;
        this.remainingBatteryCapacity = remainingBatteryCapacity;
        this.remainingExternalBatteryCapacity = remainingExternalBatteryCapacity;
        this.pcbVersion = pcbVersion;
        this.powerProfile = powerProfile;
        this.firmwareVersion = firmwareVersion;
        this.isMagicSchemeInEffect = isMagicSchemeInEffect;
        this.uvAntifoulingModule = uvAntifoulingModule;
        this.dataFormat = dataFormat;
        this.numberOfStoredChannels = numberOfStoredChannels;
        this.memoryHeaderLength = memoryHeaderLength;
        this.memoryCapacity = memoryCapacity;
        this.newDataFormat = newDataFormat;
        this.isVirgin = isVirgin;
        this.samplingMode = samplingMode;
        this.isRealtime = isRealtime;
        this.isCodaTu = isCodaTu;
        this.isCodaChla = isCodaChla;
        this.isTridente = isTridente;
        this.tridenteLowPowerChannelCount = tridenteLowPowerChannelCount;
        this.tridenteHighPowerChannelCount = tridenteHighPowerChannelCount;
        this.tridenteUltraHighPowerChannelCount = tridenteUltraHighPowerChannelCount;
    }

    /**
     * Sets only the always-on flag, voltage, realtime and auxiliary currents with their streaming
     * times, the sampling period, the on-time and the active current. samplingMode stays null, so
     * getAverageLoggingSamplingPeriod returns 1000 even when a loggingSamplingPeriod such as 250
     * is passed here.
     */
    public PowerInfo(boolean isPowerAlwaysOn,
                     double nominalSystemVoltage,
                     double realtimeCurrentInMilliamps,
                     int streamingTimeInMilliseconds,
                     double serialAuxiliaryCurrentInMilliamps,
                     int auxiliaryStreamingTimeInMilliseconds,
                     int loggingSamplingPeriod,
                     int singleSampleOnTime,
                     double activeSampleCurrentInMilliamps)
    {
        this.isPowerAlwaysOn = isPowerAlwaysOn;
        this.nominalSystemVoltage = nominalSystemVoltage;
        this.realtimeCurrentInMilliamps = realtimeCurrentInMilliamps;
        this.streamingTimeInMilliseconds = streamingTimeInMilliseconds;
        this.serialAuxiliaryCurrentInMilliamps = serialAuxiliaryCurrentInMilliamps;
        this.auxiliaryStreamingTimeInMilliseconds = auxiliaryStreamingTimeInMilliseconds;
        this.loggingSamplingPeriod = loggingSamplingPeriod;
        this.singleSampleOnTime = singleSampleOnTime;
        this.activeSampleCurrentInMilliamps = activeSampleCurrentInMilliamps;
    }

    /**
     * Sets the always-on flag, firmware version, sampling period, on-time, magic-scheme flag, PCB
     * version and power profile. Every current and voltage stays 0.0, and samplingMode stays null,
     * so the average sampling period again reads 1000 until setSamplingMode is called.
     */
    public PowerInfo(boolean isPowerAlwaysOn,
                     FirmwareVersion firmwareVersion,
                     int loggingSamplingPeriod,
                     int singleSampleOnTime,
                     boolean isMagicSchemeInEffect,
                     String pcbVersion,
                     PowerProfileMap powerProfile)
    {
        this.isPowerAlwaysOn = isPowerAlwaysOn;
        this.firmwareVersion = firmwareVersion;
        this.loggingSamplingPeriod = loggingSamplingPeriod;
        this.singleSampleOnTime = singleSampleOnTime;
        this.isMagicSchemeInEffect = isMagicSchemeInEffect;
        this.pcbVersion = pcbVersion;
        this.powerProfile = powerProfile;
    }

    public double getActiveSampleCurrentInMilliamps() {
        return activeSampleCurrentInMilliamps;
    }

    public int getAuxiliaryStreamingTimeInMilliseconds() {
        return auxiliaryStreamingTimeInMilliseconds;
    }

    /**
     * Picks the sampling period an estimate should average over, based on the sampling mode.
     */
    public int getAverageLoggingSamplingPeriod() {
        SamplingMode samplingMode = getSamplingMode();

        // A missing mode cannot be resolved to a period, so 1000 is the fallback; this is the path
        // taken by objects built with the partial constructors.
        if (samplingMode == null) {
            return 1000;
        }

        // For DDSAMPLING the stored loggingSamplingPeriod is ignored, and the schedule's averaged
        // period is used in its place.
        if (samplingMode.equals(SamplingMode.DDSAMPLING)) {
            DirectionalSamplingSchedule schedule = getDirectionalSamplingSchedule();

            if (schedule != null) {
                // The (int) cast narrows what the schedule returns; a fractional average such as
                // 1500.7 becomes 1500.
                return (int) schedule.getAveragedSamplingPeriod();
            } else {
                // DDSAMPLING without a schedule gets the same 1000 fallback as a missing mode.
                return 1000;
            }
        } else {
            // Every other mode returns the stored period unchanged, even if it is 0 because it was
            // never set.
            return getLoggingSamplingPeriod();
        }
    }

    public long getBurstingCount() {
        return burstingCount;
    }

    public long getBurstingInterval() {
        return burstingInterval;
    }

    /**
     * Not stored: each call reads the wall clock afresh, so two calls in one estimate can differ.
     * The method is public and non-final, so a subclass can override it to fix the time.
     */
    public long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    public L2DataFormat getDataFormat() {
        return dataFormat;
    }

    public double getDeepSleepCurrentInMilliamps() {
        return deepSleepCurrentInMilliamps;
    }

    public DirectionalSamplingSchedule getDirectionalSamplingSchedule() {
        return directionalSamplingSchedule;
    }

    public double getFastInterSampleSleepCurrentInMilliamps() {
        return fastInterSampleSleepCurrentInMilliamps;
    }

    public FirmwareType getFirmwareType() {
        return firmwareType;
    }

    public FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getLatency() {
        return latency;
    }

    public long getLoggingEndTime() {
        return loggingEndTime;
    }

    public int getLoggingSamplingPeriod() {
        return loggingSamplingPeriod;
    }

    public long getLoggingStartTime() {
        return loggingStartTime;
    }

    public long getMemoryCapacity() {
        return memoryCapacity;
    }

    public int getMemoryHeaderLength() {
        return memoryHeaderLength;
    }

    public L2DataFormat getNewDataFormat() {
        return newDataFormat;
    }

    public double getNominalSystemVoltage() {
        return nominalSystemVoltage;
    }

    public int getNumberOfStoredChannels() {
        return numberOfStoredChannels;
    }

    /**
     * Turns the power profile into the older SL3PowerValues form; only three profiles have a
     * counterpart.
     */
    public SL3PowerValues getOldSL3PowerValue() {
        // The null check must come first, because a switch on a null enum reference throws
        // NullPointerException.
        if ((null == powerProfile)) {
            return SL3PowerValues.UNKNOWN;
        }

        SL3PowerValues sl3PowerProfile;

        // Mapping example: SYSTEM_SL3_T gives SOLO_T and SYSTEM_SL2_T_D gives DUET_T_D.
        switch (powerProfile) {
            case SYSTEM_SL2_T_D:
                sl3PowerProfile = SL3PowerValues.DUET_T_D;
                break;

            case SYSTEM_SL3_D:
                sl3PowerProfile = SL3PowerValues.SOLO_D;
                break;

            case SYSTEM_SL3_T:
                sl3PowerProfile = SL3PowerValues.SOLO_T;
                break;

            // Any other profile, including ones added to PowerProfileMap later, falls through to
            // UNKNOWN and raises no error.
            default:
                sl3PowerProfile = SL3PowerValues.UNKNOWN;
                break;
        }

        return sl3PowerProfile;
    }

    public String getPcbVersion() {
        return pcbVersion;
    }

    public PowerProfileMap getPowerProfile() {
        return powerProfile;
    }

    public double getRealtimeCurrentInMilliamps() {
        return realtimeCurrentInMilliamps;
    }

    public long getRemainingBatteryCapacity() {
        return remainingBatteryCapacity;
    }

    public long getRemainingExternalBatteryCapacity() {
        return remainingExternalBatteryCapacity;
    }

    public SamplingMode getSamplingMode() {
        return samplingMode;
    }

    public double getSerialAuxiliaryCurrentInMilliamps() {
        return serialAuxiliaryCurrentInMilliamps;
    }

    public int getSingleSampleOnTime() {
        return singleSampleOnTime;
    }

    public int getStreamingTimeInMilliseconds() {
        return streamingTimeInMilliseconds;
    }

    public int getTridenteHighPowerChannelCount() {
        return tridenteHighPowerChannelCount;
    }

    public int getTridenteLowPowerChannelCount() {
        return tridenteLowPowerChannelCount;
    }

    public int getTridenteUltraHighPowerChannelCount() {
        return tridenteUltraHighPowerChannelCount;
    }

    public double getUVAntiFoulingJoulesPerSample() {
        return uvAntifoulingJoulesPerSample;
    }

    public double getUVAntiFoulingJoulesPerSecond() {
        return uvAntifoulingJoulesPerSecond;
    }

    public ModuleUVAntifouling getUvAntifoulingModule() {
        return uvAntifoulingModule;
    }

    public double getValveJoulesPerSample() {
        return valveJoulesPerSample;
    }

    public double getValveJoulesPerSecond() {
        return valveJoulesPerSecond;
    }

    public boolean isCodaChla() {
        return isCodaChla;
    }

    public boolean isCodaTu() {
        return isCodaTu;
    }

    /**
     * True only when both the solo flag and the realtime flag are set; for example, isSolo3T_D_TD
     * true with isRealtime false gives false. isRealtime can be set only through the full
     * constructor.
     */
    public boolean isCoda3T_D_TD() {
        if ((true == isSolo3T_D_TD) && (true == isRealtime)) {
            return true;
        }

        return false;
    }

    public boolean isDirectionalSamplingFastSamplingPowerAlwaysOn() {
        return isDirectionalSamplingFastSamplingPowerAlwaysOn;
    }

    public boolean isDirectionalSamplingSlowSamplingPowerAlwaysOn() {
        return isDirectionalSamplingSlowSamplingPowerAlwaysOn;
    }

    public boolean isMagicSchemeInEffect() {
        return isMagicSchemeInEffect;
    }

    public boolean isPowerAlwaysOn() {
        return isPowerAlwaysOn;
    }

    public boolean isQuadrante() {
        return isQuadrante;
    }

    public boolean isSolo3T_D_TD() {
        return isSolo3T_D_TD;
    }

    public boolean isTridente() {
        return isTridente;
    }

    public boolean isUseOnlyExternalCapacityForDeploymentEstimate() {
        return useOnlyExternalCapacityForDeploymentEstimate;
    }

    public boolean isVirgin() {
        return isVirgin;
    }

    public void setActiveSampleCurrentInMilliamps(double activeSampleCurrentInMilliamps) {
        this.activeSampleCurrentInMilliamps = activeSampleCurrentInMilliamps;
    }

    public void setAuxiliaryStreamingTimeInMilliseconds(int auxiliaryStreamingTimeInMilliseconds) {
        this.auxiliaryStreamingTimeInMilliseconds = auxiliaryStreamingTimeInMilliseconds;
    }

    public void setBurstingCount(long burstingCount) {
        this.burstingCount = burstingCount;
    }

    public void setBurstingInterval(long burstingInterval) {
        this.burstingInterval = burstingInterval;
    }

    public void setDataFormat(L2DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    public void setDeepSleepCurrentInMilliamps(double deepSleepCurrentInMilliamps) {
        this.deepSleepCurrentInMilliamps = deepSleepCurrentInMilliamps;
    }

    public void setDirectionalSamplingFastSamplingPowerAlwaysOn(boolean directionalSamplingFastSamplingPowerAlwaysOn) {
        isDirectionalSamplingFastSamplingPowerAlwaysOn = directionalSamplingFastSamplingPowerAlwaysOn;
    }

    /**
     * Stores the schedule that getDirectionalSamplingSchedule returns, even though the method name
     * differs. It affects getAverageLoggingSamplingPeriod only while the mode is DDSAMPLING.
     */
    public void setDirectionalSamplingInformation(DirectionalSamplingSchedule directionalSamplingSchedule) {
        this.directionalSamplingSchedule = directionalSamplingSchedule;
    }

    public void setDirectionalSamplingSlowSamplingPowerAlwaysOn(boolean directionalSamplingSlowSamplingPowerAlwaysOn) {
        isDirectionalSamplingSlowSamplingPowerAlwaysOn = directionalSamplingSlowSamplingPowerAlwaysOn;
    }

    public void setFastInterSampleSleepCurrentInMilliamps(double fastInterSampleSleepCurrentInMilliamps) {
        this.fastInterSampleSleepCurrentInMilliamps = fastInterSampleSleepCurrentInMilliamps;
    }

    public void setFirmwareType(FirmwareType firmwareType) {
        this.firmwareType = firmwareType;
    }

    public void setFirmwareVersion(FirmwareVersion firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public void setLoggingEndTime(long loggingEndTime) {
        this.loggingEndTime = loggingEndTime;
    }

    /**
     * This value is what getAverageLoggingSamplingPeriod returns only when a non-null mode other
     * than DDSAMPLING is set.
     */
    public void setLoggingSamplingPeriod(int loggingSamplingPeriod) {
        this.loggingSamplingPeriod = loggingSamplingPeriod;
    }

    public void setLoggingStartTime(long loggingStartTime) {
        this.loggingStartTime = loggingStartTime;
    }

    public void setMagicSchemeInEffect(boolean magicSchemeInEffect) {
        isMagicSchemeInEffect = magicSchemeInEffect;
    }

    /**
     * Takes an int while the field is a long, so the value is widened on assignment.
     */
    public void setMemoryCapacity(int memoryCapacity) {
        this.memoryCapacity = memoryCapacity;
    }

    public void setMemoryHeaderLength(int memoryHeaderLength) {
        this.memoryHeaderLength = memoryHeaderLength;
    }

    public void setNewDataFormat(L2DataFormat newDataFormat) {
        this.newDataFormat = newDataFormat;
    }

    public void setNominalSystemVoltage(double nominalSystemVoltage) {
        this.nominalSystemVoltage = nominalSystemVoltage;
    }

    public void setNumberOfStoredChannels(int numberOfStoredChannels) {
        this.numberOfStoredChannels = numberOfStoredChannels;
    }

    public void setPcbVersion(String pcbVersion) {
        this.pcbVersion = pcbVersion;
    }

    public void setPowerAlwaysOn(boolean powerAlwaysOn) {
        isPowerAlwaysOn = powerAlwaysOn;
    }

    /**
     * Changing the profile changes what getOldSL3PowerValue maps to; passing null makes it return
     * UNKNOWN.
     */
    public void setPowerProfile(PowerProfileMap powerProfile) {
        this.powerProfile = powerProfile;
    }

    public void setQuadrante(boolean quadrante) {
        isQuadrante = quadrante;
    }

    public void setRealtimeCurrentInMilliamps(double realtimeCurrentInMilliamps) {
        this.realtimeCurrentInMilliamps = realtimeCurrentInMilliamps;
    }

    public void setRemainingBatteryCapacity(long remainingBatteryCapacity) {
        this.remainingBatteryCapacity = remainingBatteryCapacity;
    }

    public void setRemainingExternalBatteryCapacity(long remainingExternalBatteryCapacity) {
        this.remainingExternalBatteryCapacity = remainingExternalBatteryCapacity;
    }

    /**
     * Setting a mode here takes getAverageLoggingSamplingPeriod off its 1000 fallback; setting it
     * back to null restores the fallback.
     */
    public void setSamplingMode(SamplingMode samplingMode) {
        this.samplingMode = samplingMode;
    }

    public void setSerialAuxiliaryCurrentInMilliamps(double serialAuxiliaryCurrentInMilliamps) {
        this.serialAuxiliaryCurrentInMilliamps = serialAuxiliaryCurrentInMilliamps;
    }

    public void setSingleSampleOnTime(int singleSampleOnTime) {
        this.singleSampleOnTime = singleSampleOnTime;
    }

    /**
     * Together with the realtime flag from the constructor, this decides isCoda3T_D_TD.
     */
    public void setSolo3T_D_TD(boolean solo3T_D_TD) {
        isSolo3T_D_TD = solo3T_D_TD;
    }

    public void setStreamingTimeInMilliseconds(int streamingTimeInMilliseconds) {
        this.streamingTimeInMilliseconds = streamingTimeInMilliseconds;
    }

    public void setUseOnlyExternalCapacityForDeploymentEstimate(boolean useOnlyExternalCapacityForDeploymentEstimate) {
        this.useOnlyExternalCapacityForDeploymentEstimate = useOnlyExternalCapacityForDeploymentEstimate;
    }

    public void setUvAntifoulingJoulesPerSample(double uvAntifoulingJoulesPerSample) {
        this.uvAntifoulingJoulesPerSample = uvAntifoulingJoulesPerSample;
    }

    public void setUvAntifoulingJoulesPerSecond(double uvAntifoulingJoulesPerSecond) {
        this.uvAntifoulingJoulesPerSecond = uvAntifoulingJoulesPerSecond;
    }

    public void setUvAntifoulingModule(ModuleUVAntifouling uvAntifoulingModule) {
        this.uvAntifoulingModule = uvAntifoulingModule;
    }

    public void setValveJoulesPerSample(double valveJoulesPerSample) {
        this.valveJoulesPerSample = valveJoulesPerSample;
    }

    public void setValveJoulesPerSecond(double valveJoulesPerSecond) {
        this.valveJoulesPerSecond = valveJoulesPerSecond;
    }

    /**
     * Only stores the flag for isVirgin; no other method in this class reads it.
     */
    public void setVirgin(boolean virgin) {
        isVirgin = virgin;
    }
}
