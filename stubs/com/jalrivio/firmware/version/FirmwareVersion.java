/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jalrivio.firmware.FirmwareException;

/**
 * A firmware version as instruments and firmware files report it.
 * <p>
 * Two forms exist. A legacy version is one decimal number, "1.070", "10.22" or "11.6", read as a
 * number: "11.6" and "11.600" are the same version and 10.67 is newer than 10.508. An "X" in place
 * of the decimal point ("1X050") marks a developer build of that number; {@link #of(String)} gives
 * a {@link LegacyFirmwareVersion} for these. Every other version is dotted, "2.0.0" or
 * "1.999.999", and is compared part by part as whole numbers, missing parts counting as zero.
 * <p>
 * {@link #toString()} gives the text the version was made from, so {@code of(v.toString())}
 * equals {@code v}.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {

	private static final Pattern DOTTED = Pattern.compile("[vV]?(\\d+(?:\\.\\d+)+)(?:[-+ ].*)?");

	private final String text;
	private final int[] parts;

	protected FirmwareVersion(String text, int[] parts) {
		this.text = text;
		this.parts = parts;
	}

	/**
	 * Parses a firmware version.
	 *
	 * @param version the text, e.g. "1.070", "1X050", "2.0.0", or null for none
	 * @return the version, a {@link LegacyFirmwareVersion} for a single number; for null a version
	 *         without text (its {@link #toString()} is null, so a record made from it has none),
	 *         comparing as zero
	 * @throws IllegalArgumentException when the text is blank or not a version
	 */
	public static FirmwareVersion of(String version) {
		if (version == null) {
			return new FirmwareVersion(null, new int[0]);
		}
		String trimmed = version.trim();
		if (trimmed.isEmpty()) {
			throw new IllegalArgumentException("Empty firmware version");
		}
		LegacyFirmwareVersion legacy = LegacyFirmwareVersion.parse(trimmed);
		if (legacy != null) {
			return legacy;
		}
		Matcher matcher = DOTTED.matcher(trimmed);
		if (!matcher.matches()) {
			throw new NumberFormatException("Not a firmware version: \"" + version + "\"");
		}
		String[] tokens = matcher.group(1).split("\\.");
		int[] parts = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			parts[i] = Integer.parseInt(tokens[i]);
		}
		return new FirmwareVersion(trimmed, parts);
	}

	/**
	 * The parts compared with another version: for a dotted version its numbers, for a legacy one
	 * its whole number and its thousandths.
	 */
	protected int[] getParts() {
		return parts.clone();
	}

	/**
	 * A developer build's version; only legacy versions written with an "X" are.
	 */
	public boolean isDeveloper() {
		return false;
	}

	public boolean isOlderThan(FirmwareVersion other) {
		return compareTo(other) < 0;
	}

	public boolean isNewerThan(FirmwareVersion other) {
		return compareTo(other) > 0;
	}

	/**
	 * The version without its last level: "1.4.2" gives "1.4", a legacy "11.610" gives "11.61".
	 *
	 * @throws FirmwareException when there is no level to drop
	 */
	public FirmwareVersion getTruncatedVersion() throws FirmwareException {
		if (parts.length < 2) {
			throw new FirmwareException("Firmware version " + text + " can't be truncated");
		}
		int[] kept = Arrays.copyOf(parts, parts.length - 1);
		List<String> tokens = new ArrayList<>();
		for (int part : kept) {
			tokens.add(Integer.toString(part));
		}
		return new FirmwareVersion(String.join(".", tokens), kept);
	}

	@Override
	public int compareTo(FirmwareVersion other) {
		int result = compareParts(this, other);
		if (result == 0) {
			result = Boolean.compare(isDeveloper(), other.isDeveloper());
		}
		return result;
	}

	/**
	 * Compares part by part; two legacy versions compare as decimal numbers.
	 */
	private static int compareParts(FirmwareVersion a, FirmwareVersion b) {
		if (a instanceof LegacyFirmwareVersion && b instanceof LegacyFirmwareVersion) {
			return ((LegacyFirmwareVersion) a).getNumber().compareTo(((LegacyFirmwareVersion) b).getNumber());
		}
		int[] x = a.getParts();
		int[] y = b.getParts();
		int length = Math.max(x.length, y.length);
		for (int i = 0; i < length; i++) {
			int xi = i < x.length ? x[i] : 0;
			int yi = i < y.length ? y[i] : 0;
			if (xi != yi) {
				return Integer.compare(xi, yi);
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FirmwareVersion)) {
			return false;
		}
		FirmwareVersion other = (FirmwareVersion) obj;
		return getClass() == other.getClass() && compareTo(other) == 0;
	}

	@Override
	public int hashCode() {
		int[] p = getParts();
		int end = p.length;
		while (end > 1 && p[end - 1] == 0) {
			end--;
		}
		return 31 * Arrays.hashCode(Arrays.copyOf(p, end)) + (isDeveloper() ? 1 : 0);
	}

	@Override
	public String toString() {
		return text;
	}
}
