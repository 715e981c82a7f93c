/*
 * Turns channel-keyed calibration maps into JSON bytes and back using one shared `ObjectMapper`.
 * The integer channel keys are written as JSON strings and parsed back as `Integer`.
 */
package com.jalrivio.ruskin.data.gen4.calibration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON (Jackson) codec that turns {@link SensorChannelCalibration} maps into bytes and back.
 */
public final class SensorChannelCalibrationCodec {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SensorChannelCalibrationCodec() {
    }

    public static byte[] encode(Map<Integer, SensorChannelCalibration> calibrationsByChannel) {
        try {
            return MAPPER.writeValueAsBytes(calibrationsByChannel);
        } catch (JsonProcessingException e) {
            // The checked Jackson exception is wrapped as unchecked, so callers need no `throws`
            // clause.
            throw new IllegalStateException("Failed to encode calibration blob: " + e.getMessage(), e);
        }
    }

    public static Map<Integer, SensorChannelCalibration> decode(byte[] data) {
        // An empty blob means no calibrations and yields an empty mutable map instead of a parse
        // error.
        if (data.length == 0) {
            return new LinkedHashMap<>();
        }
        try {
            // The `TypeReference` keeps the generic types, so keys come back as `Integer`, values
            // as records and the JSON order as insertion order.
            return MAPPER.readValue(data, new TypeReference<LinkedHashMap<Integer, SensorChannelCalibration>>() {
            });
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable calibration blob: " + e.getMessage(), e);
        }
    }
}
