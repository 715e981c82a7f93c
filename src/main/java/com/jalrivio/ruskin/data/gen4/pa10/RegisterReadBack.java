package com.jalrivio.ruskin.data.gen4.pa10;

import java.util.Map;
import java.util.TreeMap;

/**
 * PA10-specific register read-back verification.
 *
 * <p>Compares the register values that were requested with the values read
 * back from the sensor and reports every register that differs. The max-P1
 * register is compared against the calibrated max-P1 register (0x0642) read
 * back from the sensor instead of the requested value.
 */
public final class RegisterReadBack {

	private RegisterReadBack() {
	}

	/**
	 * @param requested register values queued by the register-dump,
	 *                  keyed by register address (e.g. {@code "0x0642"})
	 * @param readBack  register values read back from the sensor, keyed by
	 *                  register address
	 * @return a map of register address to a human-readable discrepancy
	 *         description; empty when every requested register read back
	 *         as written
	 */
	public static Map<String, String> mismatches(Map<String, String> requested,
			Map<String, String> readBack) {
		// A TreeMap keeps the report sorted by address string, so the output order is the same on
		// every run.
		Map<String, String> discrepancies = new TreeMap<>();
		for (Map.Entry<String, String> entry : requested.entrySet()) {
			String address = entry.getKey();
			// The max-P1 register is expected to read back as the calibrated max-P1 value.
			String expected = Registers.MAX_P1.equals(address)
					? readBack.get(Registers.P1_CALIBRATED_MAX)
					: entry.getValue();

			String actual = readBack.get(address);

			if (!sameValue(expected, actual)) {
				discrepancies.put(address, String.format("requested %s, read back %s",
						describe(expected), describe(actual)));
			}
		}
		return discrepancies;
	}

	private static String describe(String value) {
		return value == null ? "nothing" : value;
	}

	private static boolean sameValue(String expected, String actual) {
		// A missing value on either side, or a string that cannot be parsed, counts as a mismatch
		// rather than raising an error.
		if (expected == null || actual == null) {
			return false;
		}
		try {
			return hexValue(expected) == hexValue(actual);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns the numeric value of a register reading, ignoring anything
	 * after the first space or opening parenthesis.
	 */
	private static long hexValue(String reading) {
		// Long.decode takes "0x" hex, a "#" prefix, a leading "0" for octal, or decimal, so "0x10
		// (16)" and "16" both give 16.
		return Long.decode(reading.trim().split("[ (]")[0]);
	}
}
