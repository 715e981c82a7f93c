/*
 * Holds the SL4 energy table, loaded once from SL4PowerValues.json, and answers lookups by model
 * name, PCB version, firmware version and sampling rate. A lookup keeps the entries with the
 * model's name and narrows them to the exact PCB version. It then picks the exact firmware match,
 * or else the newest entry older than the requested firmware. When nothing fits, the shared
 * unknown instance is returned and callers log an error and yield 0. Active energies are divided
 * by 1000 on the way out; sleep power is returned as stored.
 */
package com.jalrivio.ruskin.data.gen4.power;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class SL4PowerValuesMap {
    /**
     * JSON object used for the 1Hz and 30s rates, read through its energy value.
     */
    private static class MagicSampling {
        @JsonProperty("energy")
        double energy = 0D;

        @JsonProperty("active")
        int active = 0;
    }

    /**
     * Per-rate energies of one table entry, labelled mJ by getString; fast rates missing from the
     * JSON stay 0.
     */
    private static class SamplingRates {
        @JsonProperty("32Hz")
        private double fast32Hz = 0d;
        @JsonProperty("24Hz")
        private double fast24Hz = 0d;
        @JsonProperty("16Hz")
        private double fast16Hz = 0d;
        @JsonProperty("8Hz")
        private double fast8Hz = 0d;
        @JsonProperty("4Hz")
        private double fast4Hz = 0d;
        @JsonProperty("2Hz")
        private double fast2Hz = 0d;
        @JsonProperty("1Hz")
        private MagicSampling slow1Hz;
        @JsonProperty("30s")
        private MagicSampling slow30s;

        public double getFast16Hz() {
            return fast16Hz;
        }

        public double getFast24Hz() {
            return fast24Hz;
        }

        public double getFast2Hz() {
            return fast2Hz;
        }

        public double getFast32Hz() {
            return fast32Hz;
        }

        public double getFast4Hz() {
            return fast4Hz;
        }

        public double getFast8Hz() {
            return fast8Hz;
        }

        /**
         * Entries must supply 1Hz and 30s objects, since these getters read energy from them
         * directly.
         */
        public double getSlow1Hz() {
            return slow1Hz.energy;
        }

        public double getSlow30s() {
            return slow30s.energy;
        }

        public String getString() {
            return String.format(
                    "32Hz: %.2f mJ%n24Hz: %.2f mJ%n16Hz: %.2f mJ%n8Hz: %.2f mJ%n4Hz: %.2f mJ%n2Hz: %.2f mJ%n1Hz: %.2f mJ%n30s: %.2f mJ%n%n",
                    fast32Hz,
                    fast24Hz,
                    fast16Hz,
                    fast8Hz,
                    fast4Hz,
                    fast2Hz,
                    slow1Hz.energy,
                    slow30s.energy
            );
        }
    }


    private final static List<SL4PowerValuesMap> list = new ArrayList<>();
    /**
     * Never added to list; callers compare against it by identity to detect a failed lookup.
     */
    private static SL4PowerValuesMap unknown;
    private static final Logger LOG;

    static {
        // Runs once at class initialisation; LOG is assigned only after loading finishes.
        final List<SL4PowerValuesMap> values = JsonUtils.loadConfigurationJson("SL4PowerValues.json", new TypeReference<List<SL4PowerValuesMap>>() {
        });
        values.forEach(list::add);
        unknown = new SL4PowerValuesMap();
        LOG = Logger.getLogger(SL4PowerValuesMap.class);
    }

    public static SL4PowerValuesMap findPowerValues(final List<SL4PowerValuesMap> list, final String pcbVersion, final FirmwareVersion firmwareVersion) {
        // Example: with entries for this PCB at firmware 1.0, 1.2 and 1.5, a request for 1.4 has
        // no exact match and falls back to 1.2, while a request for 0.9 yields unknown.
        SL4PowerValuesMap entry = findPowerValuesByPCBVersion(list, pcbVersion).stream()
                .filter(e -> firmwareVersion.equals(e.getFirmwareVersion()))
                .findFirst()
                .orElse(null);

        if (entry == null) {
            // Fallback: among entries whose firmware isOlderThan the requested one, take the
            // greatest by FirmwareVersion ordering.
            entry = findPowerValuesByPCBVersion(list, pcbVersion).stream()
                    .filter(f -> f.getFirmwareVersion().isOlderThan(firmwareVersion))
                    .max(Comparator.comparing(SL4PowerValuesMap::getFirmwareVersion))
                    .orElse(null);
        }
        if (entry == null) {
            return unknown;
        }

        return entry;
    }

    public static List<SL4PowerValuesMap> findPowerValuesByPCBVersion(final List<SL4PowerValuesMap> list, final String pcbVersion) {
        // Plain string equality; a null pcbVersion matches no entry.
        return list.stream().filter(e -> e.pcbVersion.equals(pcbVersion)).collect(Collectors.toList());
    }

    private static List<SL4PowerValuesMap> get(final String model) {
        return list.stream().filter((s) -> s.getName().equals(model))
                .collect(Collectors.toList());
    }

    public static double getActiveEnergyInJoulesPerSecond(final String model, final FirmwareVersion firmwareVersion, final String pcbVersion, final int samplingRate) {
        String samplingRateString = "30s";
        if (samplingRate < 30000) // Rates of 30000 or more stay at 30s
        {
            // Values below 30000 are named by SubSecondPeriod.
            samplingRateString = SubSecondPeriod.getRate(samplingRate).getName();
        }
        // A non-positive rate that maps to 1Hz is renamed unknown, which no case in getPowerValue
        // matches, so the result is 0.
        if (samplingRateString.equals("1Hz") && samplingRate <= 0) {
            samplingRateString = "unknown";
            LOG.error("Invalid sampling rate: " + samplingRate);
        }
        // Stored values are divided by 1000; for example a 30s entry of 2.5 returns 0.0025.
        return getPowerValue(model, firmwareVersion, pcbVersion, samplingRateString) / 1000d;
    }

    public static double getDeepSleepEnergyInJoules(final String model, final FirmwareVersion firmwareVersion, final String pcbVersion) {
        // Returned as stored, without the division by 1000 used for active energy.
        return getDeepSleepValue(model, firmwareVersion, pcbVersion);
    }

    public static String[] getInstrumentArray() {
        return getInstrumentList().toArray(new String[0]);
    }

    public static String getInstrumentBreakdownString(final String model) {
        // Yields an empty string when the model has no entries.
        return String.join("\n",
                get(model).stream()
                        .map(SL4PowerValuesMap::getString)
                        .collect(Collectors.toList()));
    }

    public static List<String> getInstrumentList() {
        // Distinct model names, in file order.
        return list.stream().map(SL4PowerValuesMap::getName).distinct().collect(Collectors.toList());
    }

    public static double getPowerValue(final String model, final FirmwareVersion firmwareVersion, final String pcbVersion, final String samplingRate) {
        final List<SL4PowerValuesMap> values = get(model);
        // An unknown model gives 0 after logging, as does a miss in findPowerValues.
        if (values.isEmpty()) {
            LOG.error("Model does not exist in the SL4PowerValuesMap: " + model);
            return 0;
        }

        final SL4PowerValuesMap selected = findPowerValues(values, pcbVersion, firmwareVersion);

        if (selected == unknown) {
            LOG.error(String.format("Entry could not be found for values %s, %s, %s, %s. ",
                    model,
                    pcbVersion,
                    firmwareVersion,
                    samplingRate));
            return 0D;
        }
        // Rate names outside these eight, such as unknown, fall through to 0.
        switch (samplingRate) {
            case "32Hz":
                return selected.getSamplingRates().getFast32Hz();
            case "24Hz":
                return selected.getSamplingRates().getFast24Hz();
            case "16Hz":
                return selected.getSamplingRates().getFast16Hz();
            case "8Hz":
                return selected.getSamplingRates().getFast8Hz();
            case "4Hz":
                return selected.getSamplingRates().getFast4Hz();
            case "2Hz":
                return selected.getSamplingRates().getFast2Hz();
            case "1Hz":
                return selected.getSamplingRates().getSlow1Hz();
            case "30s":
                return selected.getSamplingRates().getSlow30s();
        }
        return 0d;
    }

    public static double getDeepSleepValue(final String model, final FirmwareVersion firmwareVersion, final String pcbVersion) {
        final List<SL4PowerValuesMap> values = get(model);
        if (values.isEmpty()) {
            LOG.error("Model does not exist in the SL4PowerValuesMap: " + model);
            return 0;
        }

        final SL4PowerValuesMap selected = findPowerValues(values, pcbVersion, firmwareVersion);

        if (selected == unknown) {
            LOG.error(String.format("Entry could not be found for values %s, %s, %s",
                    model,
                    pcbVersion,
                    firmwareVersion));
            return 0D;
        }
        return selected.getSleepPower();
    }

    /**
     * These defaults apply when the JSON omits a field; firmware is kept as text and parsed by
     * getFirmwareVersion on every call.
     */
    @JsonProperty("name")
    private String name = "unknown";
    @JsonProperty("PCBVersion")
    private String pcbVersion = "";
    @JsonProperty("firmwareVersion")
    private String firmwareVersion = "0.0";
    @JsonProperty("sleepPower")
    private double sleepPower = 0d;
    @JsonProperty("samplingRates")
    private SamplingRates samplingRates;

    public FirmwareVersion getFirmwareVersion() {
        return FirmwareVersion.of(firmwareVersion);
    }

    public String getName() {
        return name;
    }

    public String getPcbVersion() {
        return pcbVersion;
    }

    public SamplingRates getSamplingRates() {
        return samplingRates;
    }

    public double getSleepPower() {
        return sleepPower;
    }

    /**
     * Instances come only from JSON loading and from the unknown sentinel.
     */
    private SL4PowerValuesMap() {

    }

    public String getString() {
        return String.format("Model: %s, PCBVersion: %s, FirmwareVersion: %s, Sleep Power: %.3fmJ%n%s",
                getName(),
                getPcbVersion(),
                getFirmwareVersion(),
                getSleepPower(),
                samplingRates.getString());
    }
}
