/*
 * Holds a logger description as a flat set of final values: identifiers, firmware and hardware
 * details, timing figures, per-feature permission flags and the configured channels. The values
 * can be written to JSON and read back. One constructor derives every value from an L2Description
 * and reformats some of them as strings. The other is the Jackson creator that rebuilds an
 * instance from JSON, and its parameter names match the property names Jackson derives from the
 * getters. Calibrations are not stored in a field of their own but are gathered from the channels
 * when asked for.
 */
package com.jalrivio.ruskin.data.database;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.data.logger2.L2Description;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SFDescription {

    private final String       batteryCarriage;
    private final double       batteryCellCount;
    private final String       baudRate;
    private final String       cpuVersion;
    private final String       formFactor;
    private final double       fastestStorageRate;
    private final int          feBaudRate;
    private final int          firmwareType;
    private final String       firmwareVersion;
    private final String       generation;
    private final double       latency;
    private final String       memoryType;
    private final String       productType;
    private final double       readTime;
    private final String       recordType;
    private final String       serialId;
    private final String       serialAuxSettings;

    /**
     * The JSON names for these flags drop the "is" prefix, as Jackson does for boolean getters;
     * for example isWifiAllowed() is written as wifiAllowed, the name the JSON creator reads.
     */
    private final boolean      isAggregateSamplingAllowed;
    private final boolean      isAveragingSamplingAllowed;
    private final boolean      isBurstingSamplingAllowed;
    private final boolean      isDdSamplingAllowed;
    private final boolean      isFastAveragingAllowed;
    private final boolean      isFastBurstingAllowed;
    private final boolean      isFastTidesAllowed;
    private final boolean      isFastWavesAllowed;
    private final boolean      isRegimeSamplingAllowed;
    private final boolean      isSerialStreamingAllowed;
    private final boolean      isThresholdingAllowed;
    private final boolean      isTidesAllowed;
    private final boolean      isTwistAllowed;
    private final boolean      isUsbStreamingAllowed;
    private final boolean      isWavesAllowed;
    private final boolean      isWifiAllowed;

    /**
     * Both constructors fill this list with addAll. It is never replaced, and getSfChannels hands
     * out this same list.
     */
    private final List<SFChannel> sfChannels = new ArrayList<>();


    /**
     * The model's firmware version, firmware type, model and serial ID are dereferenced or parsed
     * without checks, so they must be non-null. Memory type is the only value with a null guard.
     */
    public SFDescription(L2Description model) {
        this.batteryCarriage = model.getPowerCapacityName();
        this.batteryCellCount = model.getCellCount();
        // Baud rate is kept as text: the decimal string of the model's serial connection speed.
        this.baudRate = String.valueOf(model.getSerialConnectionSpeed());
        this.cpuVersion = model.getCPUVersion();
        this.fastestStorageRate = model.getFastestStorageRate();
        this.feBaudRate = model.getFEBaud();
        this.firmwareVersion = model.getFirmwareVersion().toString();
        this.firmwareType = model.getFirmwareType().getTypeInteger();
        this.formFactor = model.getModel().getBodyFormFactor().getFormFactorString();
        // The generation is asked of the firmware type with the PCB version passed in, so both
        // inputs feed this value.
        this.generation = model.getFirmwareType().getVintage(model.getPCBVersion());
        this.isAggregateSamplingAllowed = model.isAggregateSamplingAllowed();
        this.isAveragingSamplingAllowed = model.isAveragingAllowed();
        this.isBurstingSamplingAllowed = model.isBurstingAllowed();
        this.isDdSamplingAllowed = model.isDirectionalSamplingAllowed();
        this.isFastAveragingAllowed = model.isFastAverageAllowed();
        this.isFastBurstingAllowed = model.isFastBurstAllowed();
        this.isFastTidesAllowed = model.isFastTideAllowed();
        this.isFastWavesAllowed = model.isFastWaveAllowed();
        this.isRegimeSamplingAllowed = model.isRegimesAllowed();
        this.isSerialStreamingAllowed = model.isSerialStreamingAllowed();
        this.isThresholdingAllowed = model.isThresholdingAllowed();
        this.isTidesAllowed = model.isTideAllowed();
        this.isTwistAllowed = model.isTwistActivationAllowed();
        this.isUsbStreamingAllowed = model.isUSBStreamingAllowed();
        this.isWavesAllowed = model.isWaveAllowed();
        this.isWifiAllowed = model.isWifiAllowed();
        this.latency = model.calculateHighestLatency();
        // A model without a memory type stores null here instead of failing.
        this.memoryType = model.getMemoryType() != null ? model.getMemoryType().getMemoryName() : null;
        this.productType = model.getModelName();
        // Record type is "Logger3s" for generation-3 firmware and "Logger2s" otherwise.
        this.recordType = SFModelUtils.getRecordType(model);
        this.readTime = model.calculateHighestReadTime();
        this.serialAuxSettings = model.getStreamSerialAux1SettingsSalesforceString();
        // Parsing to int and back normalizes the serial ID, so "000452" becomes "452". A serial ID
        // that is null, is not a plain decimal integer or exceeds int range makes Integer.parseInt
        // throw NumberFormatException, and construction fails.
        this.serialId = String.valueOf(Integer.parseInt(model.getSerialID()));
        // Only channels that are enabled, indexed and not system channels arrive here, each with
        // at most one calibration attached.
        this.sfChannels.addAll(SFModelUtils.getConfiguredChannels(model));
    }


    @JsonCreator
    public SFDescription(@JsonProperty("aggregateSamplingAllowed") boolean isAggregateSamplingAllowed,
                         @JsonProperty("averagingSamplingAllowed") boolean isAveragingSamplingAllowed,
                         @JsonProperty("batteryCarriage") String batteryCarriage,
                         @JsonProperty("batteryCellCount") double batteryCellCount,
                         @JsonProperty("baudRate") String baudRate,
                         @JsonProperty("burstingSamplingAllowed") boolean isBurstingSamplingAllowed,
                         @JsonProperty("cpuVersion") String cpuVersion,
                         @JsonProperty("ddSamplingAllowed") boolean isDdSamplingAllowed,
                         @JsonProperty("fastAveragingAllowed") boolean isFastAveragingAllowed,
                         @JsonProperty("fastBurstingAllowed") boolean isFastBurstingAllowed,
                         @JsonProperty("fastestStorageRate") double fastestStorageRate,
                         @JsonProperty("fastTidesAllowed") boolean isFastTidesAllowed,
                         @JsonProperty("fastWavesAllowed") boolean isFastWavesAllowed,
                         @JsonProperty("feBaudRate") int feBaudRate,
                         @JsonProperty("firmwareType") int firmwareType,
                         @JsonProperty("firmwareVersion") String firmwareVersion,
                         @JsonProperty("formFactor") String formFactor,
                         @JsonProperty("generation") String generation,
                         @JsonProperty("latency") double latency,
                         @JsonProperty("memoryType") String memoryType,
                         @JsonProperty("productType") String productType,
                         @JsonProperty("readTime") double readTime,
                         @JsonProperty("recordType") String recordType,
                         @JsonProperty("regimeSamplingAllowed") boolean isRegimeSamplingAllowed,
                         @JsonProperty("serialAuxSettings") String serialAuxSettings,
                         @JsonProperty("serialId") String serialId,
                         @JsonProperty("serialStreamingAllowed") boolean isSerialStreamingAllowed,
                         @JsonProperty("sfChannels") List<SFChannel> sfChannels,
                         @JsonProperty("tidesAllowed") boolean isTidesAllowed,
                         @JsonProperty("thresholdingAllowed") boolean isThresholdingAllowed,
                         @JsonProperty("twistAllowed") boolean isTwistAllowed,
                         @JsonProperty("usbStreamingAllowed") boolean isUsbStreamingAllowed,
                         @JsonProperty("wavesAllowed") boolean isWavesAllowed,
                         @JsonProperty("wifiAllowed") boolean isWifiAllowed) {
        this.batteryCarriage = batteryCarriage;
        this.batteryCellCount = batteryCellCount;
        this.baudRate = baudRate;
        this.cpuVersion = cpuVersion;
        this.fastestStorageRate = fastestStorageRate;
        this.feBaudRate = feBaudRate;
        this.firmwareType = firmwareType;
        this.firmwareVersion = firmwareVersion;
        this.formFactor = formFactor;
        this.generation = generation;
        this.isAggregateSamplingAllowed = isAggregateSamplingAllowed;
        this.isAveragingSamplingAllowed = isAveragingSamplingAllowed;
        this.isBurstingSamplingAllowed = isBurstingSamplingAllowed;
        this.isDdSamplingAllowed = isDdSamplingAllowed;
        this.isFastAveragingAllowed = isFastAveragingAllowed;
        this.isFastBurstingAllowed = isFastBurstingAllowed;
        this.isFastTidesAllowed = isFastTidesAllowed;
        this.isFastWavesAllowed = isFastWavesAllowed;
        this.isRegimeSamplingAllowed = isRegimeSamplingAllowed;
        this.isSerialStreamingAllowed = isSerialStreamingAllowed;
        this.isTidesAllowed = isTidesAllowed;
        this.isThresholdingAllowed = isThresholdingAllowed;
        this.isTwistAllowed = isTwistAllowed;
        this.isUsbStreamingAllowed = isUsbStreamingAllowed;
        this.isWavesAllowed = isWavesAllowed;
        this.isWifiAllowed = isWifiAllowed;
        this.latency = latency;
        this.memoryType = memoryType;
        this.recordType = recordType;
        this.readTime = readTime;
        this.serialAuxSettings = serialAuxSettings;
        this.serialId = serialId;
        // The JSON must carry an sfChannels array, because a missing or null list reaches addAll
        // as null and throws NullPointerException. The elements are added to this object's own
        // list; the passed list itself is not kept.
        this.sfChannels.addAll(sfChannels);
        this.productType = productType;

    }

    public String getBatteryCarriage() {
        return batteryCarriage;
    }

    public double getBatteryCellCount() {
        return batteryCellCount;
    }

    public String getBaudRate() {
        return baudRate;
    }

    public String getCpuVersion() {
        return cpuVersion;
    }

    public double getFastestStorageRate() {
        return fastestStorageRate;
    }

    public int getFeBaudRate() {
        return feBaudRate;
    }

    public int getFirmwareType() {
        return firmwareType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getFormFactor() {
        return formFactor;
    }

    public String getGeneration() {
        return generation;
    }

    public double getLatency() {
        return latency;
    }

    public String getMemoryType() {
        return memoryType;
    }

    public String getProductType() {
        return productType;
    }

    public double getReadTime() {
        return readTime;
    }

    public String getRecordType() {
        return recordType;
    }

    public String getSerialAuxSettings() {
        return serialAuxSettings;
    }

    public String getSerialId() {
        return serialId;
    }

    /**
     * Returns the internal list itself, not a copy. A caller that adds or removes channels changes
     * this description and what getSfCalibrations returns.
     */
    public List<SFChannel> getSfChannels() {
        return sfChannels;
    }

    @JsonIgnore
    public List<SFCalibration> getSfCalibrations() {
        return sfChannels.stream()
                .map(SFChannel::getCalibrations)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public boolean isAggregateSamplingAllowed() {
        return isAggregateSamplingAllowed;
    }

    public boolean isAveragingSamplingAllowed() {
        return isAveragingSamplingAllowed;
    }

    public boolean isBurstingSamplingAllowed() {
        return isBurstingSamplingAllowed;
    }

    public boolean isDdSamplingAllowed() {
        return isDdSamplingAllowed;
    }

    public boolean isFastAveragingAllowed() {
        return isFastAveragingAllowed;
    }

    public boolean isFastBurstingAllowed() {
        return isFastBurstingAllowed;
    }

    public boolean isFastTidesAllowed() {
        return isFastTidesAllowed;
    }

    public boolean isFastWavesAllowed() {
        return isFastWavesAllowed;
    }

    public boolean isSerialStreamingAllowed() {
        return isSerialStreamingAllowed;
    }

    public boolean isUsbStreamingAllowed() {
        return isUsbStreamingAllowed;
    }

    public boolean isRegimeSamplingAllowed() {
        return isRegimeSamplingAllowed;
    }

    public boolean isThresholdingAllowed() {
        return isThresholdingAllowed;
    }

    public boolean isTidesAllowed() {
        return isTidesAllowed;
    }

    public boolean isTwistAllowed() {
        return isTwistAllowed;
    }

    public boolean isWavesAllowed() {
        return isWavesAllowed;
    }

    public boolean isWifiAllowed() {
        return isWifiAllowed;
    }

}
