/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.jalrivio.firmware.data.FirmwareData;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;
import com.jalrivio.firmware.version.FirmwareVersion;

/**
 * A firmware image (.rbrfw): a text file of up to three sections, each opened by its name in
 * brackets on a line of its own.
 *
 * <pre>
 * [description]
 * {"content": {"version": "1.460", "fwtype": 103, "releasedate": "04/07/2025"}, "targets": [...]}
 * [notes]
 * # Version 1.460 ...   (release notes, Markdown)
 * [image]
 * &#64;8000
 * 31 40 00 24 ...
 * q
 * </pre>
 *
 * The image section is TI-TXT ("&#64;address" lines, hex bytes, "q") or Intel HEX (":" records). A
 * file with no section names is read as an image alone, without description or notes.
 * {@link #toString()} gives the file's text back, so an image stored as text reads back the same.
 */
public class FirmwareImage {

	private static final String DESCRIPTION = "[description]";
	private static final String NOTES = "[notes]";
	private static final String IMAGE = "[image]";

	private final String raw;
	private final FirmwareDescription description;
	private final String notes;
	private final List<FirmwareData> firmware;

	private FirmwareImage(String raw, FirmwareDescription description, String notes, List<FirmwareData> firmware) {
		this.raw = raw;
		this.description = description;
		this.notes = notes;
		this.firmware = Collections.unmodifiableList(firmware);
	}

	/**
	 * Reads a firmware image file.
	 */
	public static FirmwareImage fromFile(File file) throws FirmwareException {
		try {
			return fromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			throw new FirmwareException("Unable to read firmware file " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a firmware image from its text.
	 *
	 * @throws FirmwareException when the text holds no firmware or is malformed
	 */
	public static FirmwareImage fromString(String text) throws FirmwareException {
		if (text == null || text.isBlank()) {
			throw new FirmwareException("Empty firmware image");
		}
		StringBuilder descriptionText = new StringBuilder();
		StringBuilder notesText = new StringBuilder();
		StringBuilder imageText = new StringBuilder();
		StringBuilder section = imageText;
		for (String line : text.split("\\r?\\n", -1)) {
			String trimmed = line.trim().toLowerCase(Locale.ENGLISH);
			if (trimmed.equals(DESCRIPTION)) {
				section = descriptionText;
			} else if (trimmed.equals(NOTES)) {
				section = notesText;
			} else if (trimmed.equals(IMAGE)) {
				section = imageText;
			} else {
				section.append(line).append('\n');
			}
		}
		FirmwareDescription description = FirmwareDescriptionParser.parse(descriptionText.toString());
		String notes = notesText.length() == 0 ? null : notesText.toString().strip();
		List<FirmwareData> firmware = readImage(imageText.toString());
		if (firmware.isEmpty()) {
			throw new FirmwareException("The firmware image holds no data");
		}
		return new FirmwareImage(text, description, notes, firmware);
	}

	private static List<FirmwareData> readImage(String text) throws FirmwareException {
		List<FirmwareData> blocks = new ArrayList<>();
		Integer address = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int upperAddress = 0;
		for (String rawLine : text.split("\\n")) {
			String line = rawLine.trim();
			if (line.isEmpty()) {
				continue;
			}
			try {
				if (line.startsWith("@")) {
					address = close(blocks, address, bytes);
					address = Integer.parseInt(line.substring(1).trim(), 16);
				} else if (line.equalsIgnoreCase("q")) {
					address = close(blocks, address, bytes);
				} else if (line.startsWith(":")) {
					byte[] record = hex(line.substring(1));
					int length = record[0] & 0xFF;
					if (record.length != length + 5) {
						throw new FirmwareException("Intel HEX record of the wrong length: " + line);
					}
					int sum = 0;
					for (byte b : record) {
						sum += b & 0xFF;
					}
					if ((sum & 0xFF) != 0) {
						throw new FirmwareException("Intel HEX record with a bad checksum: " + line);
					}
					int offset = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
					int type = record[3] & 0xFF;
					if (type == 0) {
						int recordAddress = upperAddress + offset;
						if (address == null || address + bytes.size() != recordAddress) {
							address = close(blocks, address, bytes);
							address = recordAddress;
						}
						bytes.write(record, 4, length);
					} else if (type == 1) {
						address = close(blocks, address, bytes);
					} else if (type == 2) {
						upperAddress = (((record[4] & 0xFF) << 8) | (record[5] & 0xFF)) << 4;
					} else if (type == 4) {
						upperAddress = (((record[4] & 0xFF) << 8) | (record[5] & 0xFF)) << 16;
					}
				} else {
					if (address == null) {
						throw new FirmwareException("Firmware data before any address: " + line);
					}
					for (String token : line.split("\\s+")) {
						byte[] b = hex(token);
						bytes.write(b, 0, b.length);
					}
				}
			} catch (IllegalArgumentException e) {
				throw new FirmwareException("Malformed firmware image line: " + line, e);
			}
		}
		close(blocks, address, bytes);
		return blocks;
	}

	private static Integer close(List<FirmwareData> blocks, Integer address, ByteArrayOutputStream bytes) {
		if (address != null && bytes.size() > 0) {
			blocks.add(new FirmwareData(address, bytes.toByteArray()));
		}
		bytes.reset();
		return null;
	}

	private static byte[] hex(String text) {
		if (text.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits");
		}
		byte[] result = new byte[text.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/**
	 * @return the release's description, or null when the file carries none
	 */
	public FirmwareDescription getDescription() {
		return description;
	}

	/**
	 * @return the release notes (Markdown), or null
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * @return the memory blocks to write, in file order
	 */
	public List<FirmwareData> getFirmware() {
		return firmware;
	}

	public String getFirmwareType() {
		return description == null ? null : description.getFirmwareType();
	}

	public FirmwareVersion getFirmwareVersion() {
		return description == null ? null : description.getFirmwareVersion();
	}

	public LocalDate getReleaseDate() {
		return description == null ? null : description.getReleaseDate();
	}

	public boolean isFeFw() {
		return description != null && description.isFeFw();
	}

	/**
	 * @return the image file's text
	 */
	@Override
	public String toString() {
		return raw;
	}
}
