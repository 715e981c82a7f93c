/*
 * Holds an MLM configuration type, STANDARD by default, and a fixed poll command kept as two-digit
 * uppercase hexadecimal byte strings. Locale.ENGLISH keeps the uppercasing independent of the
 * default locale.
 */
package com.jalrivio.ruskin.data.mlm;

import java.util.Locale;

public class ConfigurationProperties {
	private MLMConfigurationType type = MLMConfigurationType.STANDARD;
	// Backspace, "fetch", CR, LF as hex bytes
	private final String[] L2_POLL_COMMAND = { String.format("%02x", 8).toUpperCase(Locale.ENGLISH),
			String.format("%02x", 102).toUpperCase(Locale.ENGLISH),
			String.format("%02x", 101).toUpperCase(Locale.ENGLISH),
			String.format("%02x", 116).toUpperCase(Locale.ENGLISH),
			String.format("%02x", 99).toUpperCase(Locale.ENGLISH),
			String.format("%02x", 104).toUpperCase(Locale.ENGLISH),
			String.format("%02x", 13).toUpperCase(Locale.ENGLISH),
			String.format("%02x", 10).toUpperCase(Locale.ENGLISH) };

	/**
	 * Returns a copy, so callers cannot change the command held by this instance.
	 */
	public String[] getPollCommand() {
		return L2_POLL_COMMAND.clone();
	}

	public MLMConfigurationType getType() {
		return type;
	}

	public void setType(MLMConfigurationType type) {
		this.type = type;
	}

}
