/*
 * Holds two device delay settings, converts them to and from a fixed 12-byte little-endian table,
 * and also renders them as JSON and text. The table holds the version, size, powerOnDelay and
 * powerOffDelay in that order. The char array form carries one byte per char through ISO-8859-1.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class UVDeviceUserConfiguration implements Configuration{

	public static final int ID = 19;

	private short version = 0;
	/**
	 * Both delays start at 10, the same default update uses when a key is missing.
	 */
	private int powerOnDelay = 10;
	private int powerOffDelay = 10;

	/**
	 * Empty constructor.
	 */
	public UVDeviceUserConfiguration() {}

	/**
	 * Constructor with char array.
	 *
	 * @param data char array to break down
	 */
	public UVDeviceUserConfiguration(final char[] data) {
		parseBytes(data);
	}

	@Override
	public boolean equals(final Object o) {
		if(o == null) {
			return false;
		}

		if(getClass() != o.getClass()) {
			return false;
		}

		// Equality compares version and both delays.
		final UVDeviceUserConfiguration other = (UVDeviceUserConfiguration) o;
		return version == other.version && powerOnDelay == other.powerOnDelay && powerOffDelay == other.powerOffDelay;
	}

	public int getPowerOffDelay() { return powerOffDelay; }

	public int getPowerOnDelay() { return powerOnDelay; }

	@Override
	public int hashCode() {
		return Objects.hash(version, powerOffDelay, powerOnDelay);
	}

	public void setPowerOffDelay(final int delay) { powerOffDelay = delay; }

	public void setPowerOnDelay(final int delay) { powerOnDelay = delay; }

	/**
	 * Writes 2 + 2 + 4 + 4 = 12 bytes. The size field always holds 12, and the array is then
	 * passed to CRC16CCITT.addCRC.
	 */
	public char[] toBytes() {
		final ByteBuffer b = ByteBuffer.allocate(calculateBinaryTableByteSize());
		b.order(ByteOrder.LITTLE_ENDIAN);

		b.putShort(version);
		b.putShort(calculateBinaryTableByteSize());

		b.putInt(powerOnDelay);
		b.putInt(powerOffDelay);

		// Resets position and limit of byte buffer.
		b.rewind();

		return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
	}

	@Override
	public JsonNode toJsonNode() {
		final ObjectNode node = MAPPER.createObjectNode();
		node.put("version", (int) version);
		// These lowercase keys match those read by update, unlike the camelCase keys in
		// toJsonNodeV2.
		node.put("powerondelay", powerOnDelay);
		node.put("poweroffdelay", powerOffDelay);

		return node;
	}

	@Override
	public JsonNode toJsonNodeV2() {
		final ObjectNode node = MAPPER.createObjectNode();
		node.put("version", (int) version);
		node.put("powerOnDelay", powerOnDelay);
		node.put("powerOffDelay", powerOffDelay);

		return node;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("---- Table ").append(ID).append("----").append("\n");
		sb.append("Version:           ").append(version).append("\n");
		sb.append("PowerOnDelay(ms):  ").append(powerOnDelay).append("\n");
		sb.append("PowerOffDelay(ms): ").append(powerOffDelay).append("\n");

		return sb.toString();
	}

	public void update(final Map<String, Object> map) {

		// Missing keys fall back to version 1 and delays of 10, and each cast needs the map value
		// to be an Integer.
		final int value = (int) map.getOrDefault("version", 1);
		version = (short) value;

		powerOffDelay = (int) map.getOrDefault("poweroffdelay", 10);
		powerOnDelay = (int) map.getOrDefault("powerondelay", 10);
	}

	private short calculateBinaryTableByteSize() {
		// The layout is fixed, so the size never depends on the field values.
		return 2 + 2 + 4 + 4;
	}

	private void parseBytes(final char[] data) {
		// Creates a ByteBuffer wrapped around the given char data.
		final ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(data));
		b.order(ByteOrder.LITTLE_ENDIAN);

		// Field order must match toBytes: version, size, on delay, then off delay.
		version = b.getShort();
		// Skips the size field.
		b.getShort();
		powerOnDelay = b.getInt();
		powerOffDelay = b.getInt();
	}
}
