package com.jalrivio.ruskin.data.gen4;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

/**
 * Encodes and decodes the sensor inventory blob as JSON.
 */
public final class SensorInventoryCodec {

	/**
	 * One shared mapper serves all calls; Jackson mappers may be shared across threads once
	 * configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private SensorInventoryCodec() {
	}

	/** Encode a list of sensor entries as a JSON byte array. */
	public static byte[] encode(final List<SensorInventoryEntry> sensors) {
		try {
			return MAPPER.writeValueAsBytes(sensors);
		} catch (final JsonProcessingException ex) {
			throw new IllegalStateException("Failed to encode sensor inventory blob: " + ex.getMessage(), ex);
		}
	}

	/** Decode a JSON byte array into a list of sensor entries; an empty array yields an empty list. */
	public static List<SensorInventoryEntry> decode(final byte[] data) {
		// A null array throws NullPointerException here, and an empty one never reaches the
		// parser.
		if (data.length == 0) {
			return List.of();
		}
		try {
			return MAPPER.readValue(data, new TypeReference<List<SensorInventoryEntry>>() {});
		} catch (final IOException ex) {
			// Malformed JSON surfaces as IllegalArgumentException so callers treat it as bad input
			// rather than an I/O failure.
			throw new IllegalArgumentException("Unreadable sensor inventory blob: " + ex.getMessage(), ex);
		}
	}
}
