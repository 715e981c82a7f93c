/*
 * Builds and reads a binary table that maps one-byte command codes to text commands, and also
 * renders it as JSON and text. The binary form is little-endian: version, total size, two-byte
 * entries (code, string offset), a two-byte 0xFFFF marker, then every command string
 * null-terminated in list order. toBytes and update both call updateCommandOffsets so each entry's
 * offset matches where its string is written. parseBytes reverses this: it reads entries until the
 * marker, then seeks to each stored offset to read its string.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UVDeviceTranslatorConfiguration implements Configuration{

	/**
	 * Table number reported by toJsonNode and toString.
	 */
	public static final int ID = 18;

	private short version = 0;
	/**
	 * Byte length of the table. It comes from the parsed header or is recomputed by
	 * calculateBinaryTableByteSize on every serialization, and it takes part in equals and
	 * hashCode.
	 */
	private short size = 0;

	/**
	 * List order fixes the order of both the entries and the strings in the binary form.
	 */
	private List<UVDeviceTranslatorCommand> commands = new ArrayList<>();

	/**
	 * Empty constructor.
	 */
	public UVDeviceTranslatorConfiguration() {}

	/**
	 * Constructor with char array.
	 *
	 * @param data char array to break down
	 */
	public UVDeviceTranslatorConfiguration(final char[] data) {
		parseBytes(data);
	}

	public boolean addCommand(final byte code, final byte index, final String command) {
		return commands.add(new UVDeviceTranslatorCommand(code, index, command));
	}

	public boolean addCommand(final UVDeviceTranslatorCommand command) {
		return commands.add(command);
	}

	public void clearCommands() {
		commands.clear();
	}

	@Override
	public boolean equals(final Object o) {
		if(o == null) {
			return false;
		}

		if(getClass() != o.getClass()) {
			return false;
		}

		// Equality compares version, size and command list.
		final UVDeviceTranslatorConfiguration other = (UVDeviceTranslatorConfiguration) o;
		return version == other.version && size == other.size && Objects.equals(commands, other.commands);
	}

	public List<UVDeviceTranslatorCommand> getCommands() { return commands; }

	@Override
	public int hashCode() {
		return Objects.hash(version, size, commands);
	}

	public boolean removeCommand(final UVDeviceTranslatorCommand command) {
		return commands.remove(command);
	}

	/**
	 * Allocates exactly the computed table size, so the bytes written below must add up to that
	 * size.
	 */
	public char[] toBytes() {
		final ByteBuffer b = ByteBuffer.allocate(calculateBinaryTableByteSize());
		b.order(ByteOrder.LITTLE_ENDIAN);

		b.putShort(version);
		b.putShort(calculateBinaryTableByteSize());

		// Command codes.
		updateCommandOffsets();
		// Offsets are refreshed before the entries are written, so each stored index points at its
		// string in the loop below.
		for(final UVDeviceTranslatorCommand c : commands) {
			b.put(c.getCode());
			b.put(c.getStringIndex());
		}

		// End marker of commands.
		b.putShort((short) 0xFFFF);

		// Strings are written in the same order and with the same lengths that
		// updateCommandOffsets assumed.
		for(final UVDeviceTranslatorCommand c : commands) {
			b.put(c.getTextBytes());
			b.put((byte) 0);
		}

		// Resets position and limit of byte buffer.
		b.rewind();

		// ISO-8859-1 maps each byte to one char from 0 to 255, so the char array mirrors the bytes
		// one to one before it is handed to CRC16CCITT.addCRC.
		return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
	}

	@Override
	public JsonNode toJsonNode() {
		final ObjectNode node = MAPPER.createObjectNode();
		node.put("id", ID);
		node.put("version", (int) version);
		node.put("size", size);
		node.set("commands", commandsToJsonNode());

		return node;
	}

	@Override
	public JsonNode toJsonNodeV2() {
		final ObjectNode node = MAPPER.createObjectNode();
		node.put("version", (int) version);
		node.put("size", size);
		node.set("commands", commandsToJsonNode());

		return node;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("---- Table ").append(ID).append("----").append("\n");
		sb.append("Version:  ").append(version).append("\n");

		for(final UVDeviceTranslatorCommand command : commands) {
			sb.append(convertByteToString(command.getCode())).append(": ");
			sb.append(command.getCommand()).append("\n");
		}

		return sb.toString();
	}

	public void update(final Map<String, Object> map) {
		commands.clear();

		// A missing version becomes 1, and the int cast needs the map value to be an Integer.
		final int value = (int) map.getOrDefault("version", 1);
		version = (short) value;

		@SuppressWarnings("unchecked") final List<Map<String, Object>> commandCodes =
			(List<Map<String, Object>>) map.get("commands");

		for(final Map<String, Object> m : commandCodes) {
			// A missing code becomes 0 and is narrowed to a byte; a missing command becomes an
			// empty string.
			final UVDeviceTranslatorCommand c = new UVDeviceTranslatorCommand((byte) ((int) m.getOrDefault("code", 0)));
			c.setCommand((String) m.getOrDefault("command", ""));

			commands.add(c);
		}

		// Rebuilds the string indices for the new list.
		updateCommandOffsets();
	}

	/**
	 * Adds six fixed bytes to each command's calculateSizeInBytes plus one for its null
	 * terminator. The result is also stored in size.
	 */
	private short calculateBinaryTableByteSize() {
		// Size is the size in BYTES of the table.
		// Version (2 bytes) + size (2 bytes) + end marker of commands (2 bytes).
		size = 2 + 2 + 2;
		for(final UVDeviceTranslatorCommand c : commands) {
			// + 1 for null of string.
			size += c.calculateSizeInBytes() + 1;
		}

		return size;
	}

	/**
	 * Makes json node of commands.
	 *
	 * @return json list of objects representing codes and commands.
	 */
	private JsonNode commandsToJsonNode() {
		final ArrayNode array = MAPPER.createArrayNode();

		for(final UVDeviceTranslatorCommand command : commands) {
			array.add(command.toJsonNode());
		}

		return array;
	}

	private String convertByteToString(final byte value) {
		return Integer.toString(Byte.toUnsignedInt(value));
	}

	/**
	 * Uses the header size as the read limit for both the entry list and the strings.
	 */
	private void parseBytes(final char[] data) {
		// Creates a ByteBuffer wrapped around the given char data.
		final ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(data));
		b.order(ByteOrder.LITTLE_ENDIAN);

		version = b.getShort();
		size = b.getShort();

		while(b.position() < size) {
			final byte code = b.get();
			// A code byte of 0xFF ends the entry list, so that value can't be used as a command
			// code; the marker's second byte is consumed.
			if(code == (byte) 0xFF) {
				b.get();
				break;
			}

			final UVDeviceTranslatorCommand c = new UVDeviceTranslatorCommand(code);
			c.setStringIndex(b.get());
			commands.add(c);
		}

		for(final UVDeviceTranslatorCommand c : commands) {
			final StringBuilder s = new StringBuilder();
			// String offsets are stored as unsigned bytes.
			b.position(Byte.toUnsignedInt(c.getStringIndex()));
			// Reads one string until a null byte or the table size, whichever comes first.
			while(b.position() < size) {
				final byte value = b.get();
				if(value == 0) {
					break;
				}
				s.append((char) (value & 0xFF));
			}

			c.setCommand(s.toString());
		}
	}

	/**
	 * Example with commands "AB" and "C": offset = 4 + 2·2 + 2 = 10, so "AB" sits at 10 and "C" at
	 * 10 + 2 + 1 = 13.
	 */
	private void updateCommandOffsets() {
		byte offset = 4;
		// Entry per command is 2 bytes.
		offset += commands.size() * 2;
		// End marker of entries is 2 bytes.
		offset += 2;

		for(final UVDeviceTranslatorCommand c : commands) {
			c.setStringIndex(offset);
			offset += c.getTextBytes().length + 1;
		}
	}
}
