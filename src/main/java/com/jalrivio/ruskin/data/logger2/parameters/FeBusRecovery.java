package com.jalrivio.ruskin.data.logger2.parameters;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * The FE-bus recovery settings: {@code femaxerrors}, {@code feretries} and
 * {@code feofftime}.
 *
 * <p>Immutable. Where no value is known, that setting is absent ({@code null}).
 * {@link #changesFrom(FeBusRecovery)} is empty wherever the requested settings
 * already hold.</p>
 */
public record FeBusRecovery(
        // The three FE-bus recovery settings on L3 hardware.
        Integer maxErrors, // femaxerrors, in the range 0 to 65535; 65535 turns recovery off
        Integer retries,   // feretries, range 0 to 65535
        Integer offTime) { // feofftime, range 0 to 65535

    /**
     * The upper bound of every setting; as {@link #maxErrors()} it turns FE-bus
     * recovery off.
     */
    public static final int MAX_VALUE = 65535;

    /** No FE-bus recovery settings present. */
    public static final FeBusRecovery NONE = new FeBusRecovery(null, null, null);

    // First L3 firmware supporting these keys.
    private static final FirmwareVersion FIRST_FIRMWARE = FirmwareVersion.of("1.155");

    private static final Logger LOG = Logger.getLogger(FeBusRecovery.class);

    /**
     * The settings that move the instrument from {@code current} to this
     * configuration. Empty when nothing needs to change.
     *
     * @param current what the instrument holds; a null argument counts as {@link #NONE}
     */
    public Map<String, String> changesFrom(final FeBusRecovery current) {
        // A null current counts as NONE, so every present requested value becomes a change.
        final FeBusRecovery held = current == null ? NONE : current;
        // LinkedHashMap keeps the changes in femaxerrors, feretries, feofftime order.
        final Map<String, String> changes = new LinkedHashMap<>();

        putChange(changes, "femaxerrors", maxErrors, held.maxErrors());
        putChange(changes, "feretries", retries, held.retries());
        putChange(changes, "feofftime", offTime, held.offTime());
        return changes;
    }

    /**
     * The FE-bus recovery settings the instrument reported.
     *
     * <p>A setting that is missing or not a whole number reads as absent.</p>
     */
    public static FeBusRecovery fromInstrument(final Map<String, String> settings) {
        // Missing keys give null fields, so an instrument reporting none of the three yields a
        // value equal to NONE.
        return new FeBusRecovery(
                parseReported(settings, "femaxerrors"),
                parseReported(settings, "feretries"),
                parseReported(settings, "feofftime"));
    }

    /** No setting present. */
    public boolean isEmpty() {
        return maxErrors == null && retries == null && offTime == null;
    }

    /** Whether {@code key} names one of the three FE-bus recovery settings. */
    public static boolean isKey(final String key) {
        // Matched without case, like with(); fromInstrument looks up the lowercase keys exactly.
        return "femaxerrors".equalsIgnoreCase(key)
                || "feretries".equalsIgnoreCase(key)
                || "feofftime".equalsIgnoreCase(key);
    }

    /**
     * Whether {@link #maxErrors()} is present and below {@link #MAX_VALUE},
     * which turns recovery on.
     */
    public boolean isRecoveryOn() {
        // Equal to MAX_VALUE means off; for example 65534 is on and 65535 is off.
        return maxErrors != null && maxErrors < MAX_VALUE;
    }

    /**
     * Whether an instrument of this type and firmware supports the recovery
     * settings.
     */
    public static boolean isSupported(final FirmwareType carriage, final FirmwareVersion firmware) {
        // Needs both an L3 carriage and firmware at or after the first supporting version; null
        // firmware means unsupported.
        return FirmwareType.L3.equals(carriage) && firmware != null && !firmware.isOlderThan(FIRST_FIRMWARE);
    }

    /**
     * This configuration with one setting moved to a new value.
     *
     * @param key is matched without case
     * @throws IllegalArgumentException when the key is not one of the three, or
     *                                  the value is not a whole number within range
     */
    public FeBusRecovery with(final String key, final String value) {
        // Parsed and range-checked before the key is matched, so a bad value on an unknown key
        // reports the value first.
        final int requested = parseDeclared(key, value);
        if ("femaxerrors".equalsIgnoreCase(key)) {
            return new FeBusRecovery(requested, retries, offTime);
        }
        if ("feretries".equalsIgnoreCase(key)) {
            return new FeBusRecovery(maxErrors, requested, offTime);
        }
        if ("feofftime".equalsIgnoreCase(key)) {
            return new FeBusRecovery(maxErrors, retries, requested);
        }
        throw new IllegalArgumentException(String.format("%s is not an FE-bus recovery setting", key));
    }

    // Values must be whole numbers from 0 to MAX_VALUE.
    private static int parseDeclared(final String key, final String value) {
        final int parsed;
        try {
            // Null becomes the empty string so it fails as "not a whole number" rather than as a
            // null pointer.
            parsed = Integer.parseInt(value == null ? "" : value.trim());
        } catch (final NumberFormatException error) {
            throw new IllegalArgumentException(String.format("%s = %s is not a whole number", key, value), error);
        }
        // For example "-1" and "65536" are refused, while "0" and "65535" pass.
        if (parsed < 0 || parsed > MAX_VALUE) {
            throw new IllegalArgumentException(
                    String.format("%s = %d is outside the firmware's range 0 to %d", key, parsed, MAX_VALUE));
        }
        return parsed;
    }

    // A reported value that is not a whole number is logged and treated as absent.
    private static Integer parseReported(final Map<String, String> settings, final String key) {
        final String value = settings.get(key);
        if (value == null) {
            return null;
        }
        try {
            // Unlike parseDeclared, no range check is applied to what the instrument reports.
            return Integer.valueOf(value.trim());
        } catch (final NumberFormatException error) {
            LOG.warn(String.format("Instrument reported %s = %s, which is not a whole number", key, value));
            return null;
        }
    }

    // Records a setting only when it is present and differs from the held value.
    private static void putChange(
            final Map<String, String> changes,
            final String key,
            final Integer wanted,
            final Integer held) {
        // An absent wanted value never clears a held one; it only leaves that setting out of the
        // changes.
        if (wanted != null && !Objects.equals(wanted, held)) {
            changes.put(key, wanted.toString());
        }
    }
}
