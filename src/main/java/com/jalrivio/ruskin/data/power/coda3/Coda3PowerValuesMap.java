/*
 * Loads power-consumption entries for instrument models from a JSON configuration resource once,
 * when the class initializes. It then looks up an energy rate for a given power profile, PCB
 * version, firmware version and sampling rate. getActiveEnergyInJoulesPerSecond turns a sampling
 * period into a rate name. getPowerValue maps the profile to a model name and keeps only that
 * model's entries, and findPowerValues picks an exact PCB and firmware match or falls back to the
 * newest older firmware on the same PCB. Each failed lookup logs an error and returns 0.0.
 */
package com.jalrivio.ruskin.data.power.coda3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class Coda3PowerValuesMap {

    @JsonProperty("name")
    private String name = "unknown";

    @JsonProperty("PCBVersion")
    private String pcbVersion = "";

    @JsonProperty("firmwareVersion")
    private double firmwareVersion = 0.000;

    @JsonProperty("powerValues")
    private PowerValues powerValues;

    /**
     * Sentinel entry with default fields; getPowerValue detects a failed lookup by comparing
     * against this exact instance, not by equality.
     */
    private static Coda3PowerValuesMap unknown = new Coda3PowerValuesMap();
    private static final List<Coda3PowerValuesMap> list = new ArrayList<>();
    private static final Logger LOG = Logger.getLogger(Coda3PowerValuesMap.class);

    static {
        // Entries keep the order of the JSON file, so when several entries match exactly,
        // findPowerValues returns the first one listed.
        List<Coda3PowerValuesMap> values = JsonUtils.loadConfigurationJson("Coda3PowerValues.json", new TypeReference<List<Coda3PowerValuesMap>>() {});
        values.forEach(list::add);
    }

    public FirmwareVersion getFirmwareVersion() {
        return FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", this.firmwareVersion));
    }

    public static Coda3PowerValuesMap findPowerValues(List<Coda3PowerValuesMap> list, String pcbVersion, FirmwareVersion firmwareVersion) {
        // orElse takes a value, so the fallback search runs even when an exact firmware match
        // exists.
        return findPowerValuesByPCBVersion(list, pcbVersion).stream()
                .filter(e -> e.getFirmwareVersion().equals(firmwareVersion))
                .findFirst()
                .orElse(findPreviousPowerValueEntry(list, pcbVersion, firmwareVersion));
    }

    private static Coda3PowerValuesMap findPreviousPowerValueEntry(List<Coda3PowerValuesMap> list, String pcbVersion, FirmwareVersion firmwareVersion) {
        // For entries at 1.000 and 1.020 on the same PCB, a request for 1.030 yields 1.020, while
        // a request for 0.900 finds nothing older and yields the unknown sentinel.
        return findPowerValuesByPCBVersion(list, pcbVersion).stream()
                .filter(f -> f.getFirmwareVersion().isOlderThan(firmwareVersion))
                .max(Comparator.comparing(Coda3PowerValuesMap::getFirmwareVersion))
                .orElse(unknown);
    }

    public static List<Coda3PowerValuesMap> findPowerValuesByPCBVersion(List<Coda3PowerValuesMap> list, String pcbVersion) {
        return list.stream()
                .filter(e -> e.pcbVersion.equals(pcbVersion))
                .collect(Collectors.toList());
    }

    /**
     * Matches the model name exactly against the statically loaded list, not against the list
     * passed to the lookup methods.
     */
    private static List<Coda3PowerValuesMap> get(String model) {
        return list.stream().filter(entry -> entry.getName().equals(model)).collect(Collectors.toList());
    }

    public static double getActiveEnergyInJoulesPerSecond(PowerProfileMap powerProfile, FirmwareVersion firmwareVersion, String pcbVersion, long samplingRate) {
        String samplingRateString = "30s";
        // Rates of 30000 and above keep the "30s" label, which getPowerValue sends to its default
        // 1Hz value; smaller rates are named through SubSecondPeriod.
        if (samplingRate < 30000) {
            samplingRateString = SubSecondPeriod.getRate(samplingRate).getName();
        }
        // A non-positive rate that SubSecondPeriod names "1Hz" is rejected here, with 0.0 returned
        // before any lookup.
        if (samplingRateString.equals("1Hz") && (samplingRate <= 0)) {
            samplingRateString = "unknown";
            LOG.error("Invalid sampling rate: " + samplingRate);
            return 0.0;
        }
        return getPowerValue(powerProfile, firmwareVersion, pcbVersion, samplingRateString);
    }

    public static String[] getInstrumentArray() {
        return getInstrumentList().toArray(new String[0]);
    }

    public static List<String> getInstrumentList() {
        return list.stream()
                .map(Coda3PowerValuesMap::getName)
                .distinct()
                .collect(Collectors.toList());
    }

    public static double getPowerValue(PowerProfileMap powerProfile, FirmwareVersion firmwareVersion, String pcbVersion, String samplingRate) {
        if (powerProfile == null) {
            LOG.error("Power profile is null.");
            return 0.0;
        }
        String model;
        // Profiles not listed fall through to the bare model name "RBRCODA3".
        switch(powerProfile) {
            case SYSTEM_SL2_T_D: case SYSTEM_SL3_T_D: model = "_T_D"; break;
            case SYSTEM_SL3_D: model = "_D"; break;
            case SYSTEM_SL3_T: model = "_T"; break;
            case CODA_TU: model = "_Tu"; break;
            case CODA_CHLA: model = "_Chla"; break;
            default: model = "";
        }
        model = "RBRCODA3" + model;
        List<Coda3PowerValuesMap> values = Coda3PowerValuesMap.get(model);
        if (values.isEmpty()) {
            LOG.error("Model does not exist in the Coda3PowerValuesMap: " + model);
            return 0.0;
        }
        Coda3PowerValuesMap selected = findPowerValues(values, pcbVersion, firmwareVersion);
        if (selected == unknown) {
            LOG.error(String.format("Entry could not be found for values %s, %s, %s, %s. ", model, pcbVersion, firmwareVersion, samplingRate));
            return 0.0;
        }
        double power;
        // Any rate name not listed here, including "30s", takes the slow 1Hz value.
        switch(samplingRate) {
            case "32Hz": power = selected.getSamplingRates().getFast32Hz(); break;
            case "24Hz": power = selected.getSamplingRates().getFast24Hz(); break;
            case "16Hz": power = selected.getSamplingRates().getFast16Hz(); break;
            case "8Hz": power = selected.getSamplingRates().getFast8Hz(); break;
            case "4Hz": power = selected.getSamplingRates().getFast4Hz(); break;
            case "2Hz": power = selected.getSamplingRates().getFast2Hz(); break;
            default: power = selected.getSamplingRates().getSlow1Hz(); break;
        }
        // The stored value is scaled down by 1000, so an entry of 250 returns 0.25.
        return power / 1000;
    }

    public String getName() {
        return this.name;
    }

    public String getPcbVersion() {
        return this.pcbVersion;
    }

    public PowerValues getSamplingRates() {
        return this.powerValues;
    }
}
