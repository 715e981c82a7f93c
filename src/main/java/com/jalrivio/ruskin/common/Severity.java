package com.jalrivio.ruskin.common;

/**
 * Severity of a validation status, ranked by {@link #getLevel()}: NONE (nothing to report) below
 * INFO below WARNING below CRITICAL.
 */
public enum Severity {
	/**
	 * Rank by getLevel, not by ordinal; a higher level is more severe, from 0 up to 3.
	 */
	NONE(0), INFO(1), WARNING(2), CRITICAL(3);

	private final int level;

	Severity(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public boolean isNoOp() {
		return this == NONE;
	}

	public boolean isInfo() {
		return this == INFO;
	}

	public boolean isWarning() {
		return this == WARNING;
	}

	public boolean isCritical() {
		return this == CRITICAL;
	}
}
