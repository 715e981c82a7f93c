/*
 * Helpers for firmware version checks: one turns a JSON version value into a string, the other
 * compares a locked CPU's firmware against a configured version.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.utils.StringUtilities;

import java.util.Locale;

public final class DescriptionProcessorUtils {
    /**
     * Text is returned as is, and null gives "". A double is formatted to three decimals with
     * Locale.ROOT, so the separator is always a dot. An int is read as thousandths, so 2010
     * becomes "2.010". Any other node type returns "".
     */
    public static String getFirmwareVersionNodeAsString(final JsonNode firmwareVersionNode) {
        if (firmwareVersionNode == null) {
            return "";
        }
        String firmwareVersion = "";
        final String format = "%.3f";
        if (firmwareVersionNode.isTextual()) {
            firmwareVersion = firmwareVersionNode.asText();
        } else if (firmwareVersionNode.isDouble()) {
            firmwareVersion = String.format(Locale.ROOT, format, firmwareVersionNode.asDouble());
        } else if (firmwareVersionNode.isInt()) {
            firmwareVersion = String.format(Locale.ROOT, format, firmwareVersionNode.asInt() / 1000.0);
        }
        return firmwareVersion;
    }

    /**
     * Returns "" when the versions are equal, or a one-line mismatch description otherwise. A null
     * or empty configured version throws instead of comparing.
     */
    public static String getLockedCpuFirmwareMismatch(final FirmwareVersion instrumentFirmwareVersion, final String firmwareVersionFromJson) {
        if (StringUtilities.isNullOrEmpty(firmwareVersionFromJson)) {
            // CPU firmware is locked, but the configuration does not specify a firmware version
            throw new IllegalArgumentException("CPU firmware is locked but the configuration file does not specify a version.");
        }
        final FirmwareVersion jsonNodeFirmwareVersion = FirmwareVersion.of(firmwareVersionFromJson);
        if (!instrumentFirmwareVersion.equals(jsonNodeFirmwareVersion)) {
            return String.format("CPU: v%s (requires v%s)%n",
                    instrumentFirmwareVersion.toString(), jsonNodeFirmwareVersion.toString());
        }
        return "";
    }

    private DescriptionProcessorUtils() { }
}
