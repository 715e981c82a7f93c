/*
 * Maps version strings onto a fixed set of known schema layouts, each wrapping a DatabaseVersion,
 * with UNKNOWN as the fallback. getDBVersion turns a string into a constant, and the comparison
 * methods hand off to the wrapped DatabaseVersion so callers can branch on whether a file comes
 * before or after a given layout.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.ruskin.database.sqlite.DatabaseVersion;

public enum DBVersion implements IDBVersion {
	V_1_0_0 ("1.0.0"),
	V_1_5_0 ("1.5.0"),
	V_1_6_1 ("1.6.1"),
	V_1_6_2 ("1.6.2"),
	V_1_7_0 ("1.7.0"),
	V_1_7_4 ("1.7.4"),
	V_1_7_5 ("1.7.5"),
	V_1_7_11 ("1.7.11"),
	V_1_7_15 ("1.7.15"),
	V_1_7_16 ("1.7.16"),
	V_1_7_17 ("1.7.17"),
	V_1_7_18 ("1.7.18"),
	V_1_8_0 ("1.8.0"),
	V_1_8_4 ("1.8.4"),
	V_1_8_9 ("1.8.9"),
	V_1_8_11 ("1.8.11"),
	V_1_8_12 ("1.8.12"),
	V_1_9_0 ("1.9.0"),
	V_1_12_0 ("1.12.0"),
	V_1_12_1 ("1.12.1"),
	V_1_12_2 ("1.12.2"),
	V_1_13_0 ("1.13.0"),
	V_1_13_4 ("1.13.4"),
	V_1_13_8 ("1.13.8"),
	V_1_14_4 ("1.14.4"),
	V_2_0_0 ("2.0.0"),
	V_2_10_0 ("2.10.0"),
	V_2_14_0 ("2.14.0"),
	V_2_15_0 ("2.15.0"),
	V_2_16_0 ("2.16.0"),
	V_2_18_2 ("2.18.2"),
	V_2_19_0 ("2.19.0"),
	V_3_0_0 ("3.0.0"),
	V_3_1_0 ("3.1.0"),
	V_3_2_0 ("3.2.0"),
	V_3_3_0 ("3.3.0"),
	/**
	 * UNKNOWN uses the no-argument constructor, so it carries components 0, 0, 0 rather than a
	 * parsed string.
	 */
	UNKNOWN
	;
	
	
	/**
	 * The layout RSK files are upgraded to: SQLiteDatasetManager writes every new download file,
	 * and so every upgraded file, at V_2_19_0.
	 */
	public static final DBVersion CURRENTVERSION = V_2_19_0;

	private DatabaseVersion version;
	
	
	public static DBVersion getDBVersion(final String versionString) {
		// The literal "ww-1" is not parsed as a numeric version; it is matched case-insensitively
		// and treated as V_2_18_2.
		if ("ww-1".equalsIgnoreCase(versionString)) {
			return V_2_18_2;
		}
		final DatabaseVersion v = new DatabaseVersion(versionString);
		// Scans constants in declaration order and returns the first whose wrapped version equals
		// the parsed one; a string equal to no listed version falls through to UNKNOWN.
		for (final DBVersion db : DBVersion.values()) {
			if (v.equals(db.version)) {
				return db;
			}
		}
		return UNKNOWN;
	}
	

	private DBVersion() {
		this.version = new DatabaseVersion(0, 0, 0);
	}

	private DBVersion(final String version) {
		this.version = new DatabaseVersion(version);
	}

	@Override
	public int getMajor() {
		return this.version.getMajor();
	}
	
	@Override
	public int getMinor() {
		return this.version.getMinor();
	}
	
	@Override
	public int getRevision() {
		return this.version.getRevision();
	}

	@Override
	public boolean isEarlierThan(final IDBVersion other) {
		// The sign of the wrapped compareTo decides the result, so equal versions give false here
		// and in isLaterThan.
		if (this.version.compareTo(other) < 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isLaterThan(final IDBVersion other) {
		if (this.version.compareTo(other) > 0) {
			return true;
		}
		return false;
	}



	@Override
	public String toString() {
		return this.version.toString();
	}
	
	
}
