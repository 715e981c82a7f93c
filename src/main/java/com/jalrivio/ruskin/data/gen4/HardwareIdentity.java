/*
 * Builds text lines naming each PCBA and sensor whose serial number or part number is absent.
 * findIncompleteRecords checks PCBAs first, then sensors, gets a phrase for each item from
 * describeMissingFields, and adds a prefixed line only when that phrase is non-null. A value
 * counts as absent when it is null, blank, or "na" in any case. A serial number of "0" also counts
 * as absent. A sensor needs a part number only when it has a type or isPa10 is true.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Per-component logic deciding which PCBAs and sensors are missing hardware
 * identity information (serial number or part number).
 */
public final class HardwareIdentity {

    private static final String NO_SERIAL_NUMBER = "no serial number";
    private static final String NO_PART_NUMBER = "no part number";
    private static final String UNSET_SERIAL_NUMBER = "0";

    private HardwareIdentity() {
    }

    /**
     * null means nothing is missing, and callers take it as the signal to add no line. For
     * example, (true, false) gives "no serial number".
     */
    private static String describeMissingFields(boolean missingSerialNumber, boolean missingPartNumber) {
        if (!missingSerialNumber && !missingPartNumber) {
            return null;
        }

        if (missingSerialNumber && missingPartNumber) {
            return "no serial number and no part number";
        }
        return missingSerialNumber ? NO_SERIAL_NUMBER : NO_PART_NUMBER;
    }

    private static String describeMissingSensorFields(Sensor sensor, Function<String, L2RuskinChannel> channelResolver) {
        // The exemption is checked first, so an exempt sensor returns null before either field is
        // looked at.
        if (isConductivityOrTemperatureSensor(sensor, channelResolver)) {
            return null;
        }

        boolean missingSerialNumber = isMissingSerialNumber(sensor.getSerialNumber());
        // An untyped sensor with isPa10 false reports only a serial gap. With serial "123" and no
        // product number, it gives null.
        boolean missingPartNumber = requiresPartNumber(sensor) && isMissing(sensor.getProductNumber());

        return describeMissingFields(missingSerialNumber, missingPartNumber);
    }

    /**
     * Returns human-readable descriptions of components missing a serial number
     * or part number, formatted as "Sensor AXR_277227: no serial number".
     * Returns an empty list if nothing is missing. Conductivity and
     * temperature sensors are treated as complete instruments.
     */
    public static List<String> findIncompleteRecords(Gen4Description target) {
        // The description's own getChannel acts as the resolver, so channel labels are looked up
        // on the same target.
        return findIncompleteRecords(target.getPcbaList(), target.getSensors(), target::getChannel);
    }

    public static List<String> findIncompleteRecords(List<PCBA> pcbaList, List<Sensor> sensors, Function<String, L2RuskinChannel> channelResolver) {
        List<String> incompleteRecords = new ArrayList<>();

        // A null list is skipped. With both lists null, the result is an empty list.
        if (pcbaList != null) {
            for (PCBA pcba : pcbaList) {
                String missing = describeMissingFields(isMissingSerialNumber(pcba.getSerialNumber()), isMissing(pcba.getProductNumber()));
                if (missing != null){
                    incompleteRecords.add(String.format("PCBA %s: %s", pcba.getLabel(), missing));
                }
            }
        }

        if (sensors != null) {
            for (Sensor sensor : sensors) {
                String missing = describeMissingSensorFields(sensor, channelResolver);
                if (missing != null){
                    incompleteRecords.add(String.format("Sensor %s: %s", sensor.getLabel(), missing));
                }
            }
        }

        return incompleteRecords;
    }

    /**
     * True when the sensor has no type and its measured channels, resolved
     * through the channel resolver, are all conductivity or temperature
     * channels.
     */
    private static boolean isConductivityOrTemperatureSensor(Sensor sensor, Function<String, L2RuskinChannel> channelResolver) {
        // A null resolver or a typed sensor rules out the exemption, so that sensor always goes
        // through the field checks.
        if (channelResolver == null || sensor.getType() != null) {
            return false;
        }

        // Labels the resolver maps to null are dropped rather than failing, and only measured
        // channels take part.
        List<L2RuskinChannel> measuredChannels = sensor.getChannelLabels().stream()
            .map(channelResolver)
            .filter(Objects::nonNull)
            .filter(channel -> channel.getChannelNature().isMeasured())
            .collect(Collectors.toList());

        // The emptiness check is needed because allMatch on an empty stream returns true. Without
        // it, a sensor with no resolvable measured channels would be skipped.
        return !measuredChannels.isEmpty()
            && measuredChannels.stream().allMatch(HardwareIdentity::isConductivityOrTemperature);
    }

    private static boolean isConductivityOrTemperature(L2RuskinChannel channel) {
        return channel.getChannelKeyType().isConductivityChannel()
            || channel.getChannelKeyType().isTemperatureChannel();
    }

    private static boolean isMissing(String value) {
        return value == null || value.isBlank() || "na".equalsIgnoreCase(value.trim());
    }

    private static boolean isMissingSerialNumber(String value) {
        // isMissing runs first, so value is non-null when trim is reached. " 0 " also counts as
        // unset.
        return isMissing(value) || UNSET_SERIAL_NUMBER.equals(value.trim());
    }

    private static boolean requiresPartNumber(Sensor sensor) {
        return sensor.getType() != null || sensor.isPa10();
    }

}
