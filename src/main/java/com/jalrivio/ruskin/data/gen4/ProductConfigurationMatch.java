package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.Pcba;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/// Reconciler for Gen4 products — diffs their authored BOM [Instrument]
/// against the actual [Gen4Description] read from the instrument.
///
/// * **Channels** — for each channel on each configured sensor, check
///   that the instrument has that channel and that at least one of the
///   instrument's sensors serves that channel.
/// * **PCBAs** — each authored PCBA with a positive address and a part
///   number must have a twin on the instrument with the same part
///   number (ignoring case and any "rev" suffix). A twin is consumed by
///   the first PCBA that claims it.
/// * **Sampling schedules** — a BOM that declares deployment schedules
///   must end up with at least one on the instrument.
///
/// Returns an empty list when the instrument matches the BOM.
public final class ProductConfigurationMatch {

    private ProductConfigurationMatch() {}

    private static final String CHANNELS_MISSING = "Channels not on the instrument: %s";
    private static final String CHANNELS_WITHOUT_SENSOR = "Channels with no sensor: %s";
    private static final String NO_SAMPLING_SCHEDULE = "No sampling schedule";
    private static final String PCBAS_MISSING = "PCBAs not on the instrument: %s";

    /// @param configuration Gen4 BOM for the instrument.
    public static List<String> findMismatches(final BomConfigurationSchema2 configuration,
                                              final Gen4Description description) {
        // Messages are appended in a fixed order: missing channels, channels with no sensor,
        // missing PCBAs, then the schedule check. Callers that match on position rely on this
        // order.
        final var mismatches = new ArrayList<String>();

        final var bomInstrument = configuration.getInstrument();
        if (bomInstrument != null) {
            findChannelMismatches(bomInstrument, description, mismatches);
            findPcbaMismatches(bomInstrument, description, mismatches);
        }
        // The schedule check runs even when the BOM has no instrument block. It depends only on
        // the deployment object and the shipment deployment.
        if (declaresSchedules(configuration)
                && (description.getSamplingSchedules() == null
                    || description.getSamplingSchedules().isEmpty())) {
            mismatches.add(NO_SAMPLING_SCHEDULE);
        }

        return mismatches;
    }

    private static boolean declaresSchedules(final BomConfigurationSchema2 c) {
        // A null deployment object means no schedules are declared, even if a shipment deployment
        // with schedules is present.
        if (c.getDeploymentObject() == null) return false;
        final var dep = c.getShipmentDeployment();
        return dep != null
                && dep.getSchedules() != null
                && dep.getSchedules().length > 0;
    }

    private static void findChannelMismatches(
            final com.jalrivio.ruskin.data.configuration.json.model.Instrument bomInstrument,
            final Gen4Description description,
            final List<String> mismatches) {
        if (bomInstrument.getSensors() == null) return;

        // Every channel label carried by any sensor actually on the
        // instrument — the "served" ground truth.
        final Set<String> served = new LinkedHashSet<>();
        // A channel counts as served only when a sensor lists its exact label. Case and whitespace
        // are not normalised here, unlike PCBA part numbers.
        if (description.getSensors() != null) {
            for (final Sensor s : description.getSensors()) {
                if (s.getChannelLabels() != null) {
                    served.addAll(s.getChannelLabels());
                }
            }
        }

        final Set<String> labelsMissing = new LinkedHashSet<>();
        final Set<String> channelsNoSensor = new LinkedHashSet<>();
        for (final var bomSensor : bomInstrument.getSensors()) {
            if (bomSensor == null || bomSensor.getChannelList() == null) continue;
            for (final String channelString : bomSensor.getChannelList()) {
                // Null or blank channel entries are skipped, so an all-blank channel list produces
                // no mismatch.
                if (channelString == null || channelString.isBlank()) continue;
                // A channel the instrument lacks is reported only as missing, never also as
                // sensorless. The else branch keeps the two messages disjoint.
                if (description.getChannel(channelString) == null) {
                    labelsMissing.add(channelString);
                } else if (!served.contains(channelString)) {
                    channelsNoSensor.add(channelString);
                }
            }
        }

        if (!labelsMissing.isEmpty()) {
            mismatches.add(String.format(CHANNELS_MISSING, String.join(", ", labelsMissing)));
        }
        if (!channelsNoSensor.isEmpty()) {
            mismatches.add(String.format(CHANNELS_WITHOUT_SENSOR, String.join(", ", channelsNoSensor)));
        }
    }

    private static void findPcbaMismatches(
            final com.jalrivio.ruskin.data.configuration.json.model.Instrument bomInstrument,
            final Gen4Description description,
            final List<String> mismatches) {
        if (bomInstrument.getPcbas() == null) return;

        // This works on a copy, so removing claimed twins never changes the description's own
        // list.
        final List<PCBA> available =
                description.getPcbaList() == null
                        ? new ArrayList<>()
                        : new ArrayList<>(description.getPcbaList());

        final List<String> missing = new ArrayList<>();
        for (final var bomPcba : bomInstrument.getPcbas()) {
            // A PCBA with a zero or negative address is not checked, and neither is one with a
            // null or blank part number.
            if (bomPcba == null || bomPcba.getAddress() <= 0) continue;
            final String bomPartNumber = bomPcba.getPart() == null
                    ? ""
                    : Objects.toString(bomPcba.getPart().getNumber(), "").trim();
            if (bomPartNumber.isEmpty()) continue;

            // Matching is first-fit in BOM order. Two authored PCBAs with the same part number
            // need two instrument PCBAs; the second is reported missing if only one exists.
            final int foundIndex = indexOfPartNumber(available, bomPartNumber);
            if (foundIndex < 0) {
                missing.add(describe(bomPcba, bomPartNumber));
                continue;
            }
            available.remove(foundIndex);
        }

        if (!missing.isEmpty()) {
            mismatches.add(String.format(PCBAS_MISSING, String.join(", ", missing)));
        }
    }

    private static int indexOfPartNumber(final List<PCBA> pool, final String partNumber) {
        for (int i = 0; i < pool.size(); i++) {
            final String foundPartNumber = partNumberOf(pool.get(i));
            if (partNumber.equalsIgnoreCase(foundPartNumber)) return i;
        }
        return -1;
    }

    private static String partNumberOf(final PCBA pcba) {
        // Only the lowercase "rev" is cut, and everything from its first occurrence onward is
        // dropped. For example, "0012345rev B " becomes "0012345"; "0012345 REV B" stays whole and
        // will not match "0012345".
        final String raw = Objects.toString(pcba.getProductNumber(), "");
        final int idx = raw.indexOf("rev");
        return (idx < 0 ? raw : raw.substring(0, idx)).trim();
    }

    private static String describe(final Pcba bomPcba, final String partNumber) {
        final String label = Objects.toString(bomPcba.getLabel(), "").trim();
        // The label is shown first, with the part number in parentheses, e.g. "Main board
        // (0012345)". With no label, just the part number is shown.
        return label.isEmpty() ? partNumber : String.format("%s (%s)", label, partNumber);
    }

}
