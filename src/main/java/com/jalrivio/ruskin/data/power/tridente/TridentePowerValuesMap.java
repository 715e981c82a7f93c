/*
 * Looks up the power figures for a firmware version in a list loaded once, when the class is
 * initialised, from TridentePowerValues.json through JsonUtils. Each static getter calls
 * findPowerValues on that shared list. An entry whose version equals the requested one wins;
 * otherwise the newest entry that isOlderThan reports as older is used; otherwise a fallback entry
 * whose figures are all 0. Instances are the JSON records themselves, each pairing a version
 * string with its PowerValues.
 */
package com.jalrivio.ruskin.data.power.tridente;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TridentePowerValuesMap {
    @JsonProperty("firmwareVersion")
    private String firmwareVersion = "0.000";
    @JsonProperty("powerValues")
    private PowerValues powerValues;

    /**
     * Fallback built in the static block, whose version keeps the field default and whose
     * PowerValues are all zero, so a lookup with no usable entry yields 0.
     */
    static private TridentePowerValuesMap unknown;
    /**
     * Filled only by the static block; nothing in this class changes it afterwards.
     */
    static private final List<TridentePowerValuesMap> list = new ArrayList<>();

    static {
        List<TridentePowerValuesMap> values = JsonUtils.loadConfigurationJson("TridentePowerValues.json", new TypeReference<List<TridentePowerValuesMap>>() { });
        values.forEach(list::add);
        PowerValues unknownPVs = new PowerValues();
        unknown = new TridentePowerValuesMap();
        unknown.powerValues = unknownPVs;
    }

    /**
     * orElse evaluates findPreviousPowerValueEntry before the exact-match result is known, so the
     * older-entry search runs on every call, even when an equal version exists.
     */
    public static PowerValues findPowerValues(List<TridentePowerValuesMap> list, FirmwareVersion firmwareVersion) {
        return list.stream()
                .filter(e -> e.getFirmwareVersion().equals(firmwareVersion))
                .findFirst()
            .orElse(findPreviousPowerValueEntry(list, firmwareVersion))
            .getPowerValues();
    }

    public static double getActiveHighPowerMilliJoules(FirmwareVersion firmwareVersion) {
        return findPowerValues(list, firmwareVersion).getActiveHighPowerMilliJoules();
    }

    public static double getActiveLowPowerMilliJoules(FirmwareVersion firmwareVersion) {
        return findPowerValues(list, firmwareVersion).getActiveLowPowerMilliJoules();
    }

    public static double getActivePCBAPowerMilliJoules(FirmwareVersion firmwareVersion) {
        return findPowerValues(list, firmwareVersion).getActivePCBAPowerMilliJoules();
    }

    public static double getActiveUltraHighPowerMilliJoules(FirmwareVersion firmwareVersion) {
        return findPowerValues(list, firmwareVersion).getActiveUltraHighPowerMilliJoules();
    }

    public static double getPowerCyclingHighPowerMilliJoules(FirmwareVersion firmwareVersion) {
        return findPowerValues(list, firmwareVersion).getCyclingHighPowerMilliJoules();
    }

    public static double getPowerCyclingLowPowerMilliJoules(FirmwareVersion firmwareVersion) {
        return findPowerValues(list, firmwareVersion).getCyclingLowPowerMilliJoules();
    }

    public static double getPowerCyclingPCBAPowerMilliJoules(FirmwareVersion firmwareVersion) {
        return findPowerValues(list, firmwareVersion).getCyclingPCBAPowerMilliJoules();
    }

    public static double getPowerCyclingUltraHighPowerMilliJoules(FirmwareVersion firmwareVersion) {
        return findPowerValues(list, firmwareVersion).getCyclingUltraHighPowerMilliJoules();
    }

    public static double getSleepPowerMilliJoules(FirmwareVersion firmwareVersion) {
        return findPowerValues(list, firmwareVersion).getSleepPowerMilliJoules();
    }

    public TridentePowerValuesMap() {
    }

    public FirmwareVersion getFirmwareVersion() {
        // Parses the stored string on every call, so equality and ordering follow
        // FirmwareVersion.of and not the raw text.
        return FirmwareVersion.of(firmwareVersion);
    }

    public PowerValues getPowerValues() {
        return powerValues;
    }

    /**
     * Takes the greatest of the entries older than the requested version, by FirmwareVersion's
     * natural order. With no older entry, or an empty list, it returns the shared all-zero
     * fallback.
     */
    private static TridentePowerValuesMap findPreviousPowerValueEntry(List<TridentePowerValuesMap> list, FirmwareVersion firmwareVersion) {
        return list.stream()
                .filter(f -> f.getFirmwareVersion().isOlderThan(firmwareVersion))
                .max(Comparator.comparing(TridentePowerValuesMap::getFirmwareVersion))
                .orElse(unknown);
    }
}
