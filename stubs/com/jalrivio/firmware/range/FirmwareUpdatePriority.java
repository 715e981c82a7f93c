/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.range;

import java.util.Locale;

/**
 * How urgently an installed firmware should be replaced by a newer release.
 */
public enum FirmwareUpdatePriority {
	/** The installed firmware is this release or newer. */
	NONE,
	/** A newer release exists; updating is up to the user. */
	OPTIONAL,
	/** The release notes recommend the update. */
	RECOMMENDED,
	/** The installed firmware has a fault the release fixes. */
	CRITICAL;

	public boolean isCritical() {
		return this == CRITICAL;
	}

	public boolean isRecommended() {
		return this == RECOMMENDED;
	}

	/**
	 * @param name "critical", "recommended", "optional" or "none", in any case
	 * @throws IllegalArgumentException for any other name
	 */
	public static FirmwareUpdatePriority fromName(String name) {
		return valueOf(name.trim().toUpperCase(Locale.ENGLISH));
	}
}
