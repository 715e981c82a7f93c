/*
 * Lists the known database schema versions, each constant wrapping a parsed DatabaseVersion to
 * which the major, minor, revision, comparison and string methods delegate. get turns a version
 * string back into its constant.
 */
package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.database.sqlite.DatabaseVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;

public enum RuskinDbVersion implements IDBVersion
{
	V_1_0_1("1.0.1"),
	V_1_1_0("1.1.0"),
	V_1_2_0("1.2.0"),
	V_1_2_1("1.2.1"),
	V_1_2_2("1.2.2"),
	V_1_2_3("1.2.3"),
	V_1_2_4("1.2.4"),
	V_1_2_5("1.2.5"),
	V_1_2_6("1.2.6"),
	V_1_2_7("1.2.7"),
	V_1_2_8("1.2.8"),
	V_1_2_9("1.2.9"),
	V_1_3_0("1.3.0"),
	V_1_4_0("1.4.0"),
	V_1_5_0("1.5.0"),
	V_1_6_0("1.6.0"),
	V_1_7_0("1.7.0"),
	V_1_8_0("1.8.0");
	
	/**
	 * Not derived from values(), so it must be moved when a newer constant is appended.
	 */
	public static final RuskinDbVersion LATEST_VERSION = V_1_8_0;
	
	private DatabaseVersion version;
	
	/**
	 * Parses the string, then scans the constants in declaration order for one whose version
	 * equals it. An unmatched string such as "1.9.0" returns null, so callers must check the
	 * result.
	 */
	public static RuskinDbVersion get(String versionString)
	{
		RuskinDbVersion enumVersion = null;
		DatabaseVersion databaseVersion = new DatabaseVersion(versionString);
		for(RuskinDbVersion version : values())
		{
			if(databaseVersion.equals(version.version))
			{
				enumVersion = version;
				break;
			}
		}
		return enumVersion;
	}
	
	private RuskinDbVersion(String versionString)
	{
		version = new DatabaseVersion(versionString);
	}
	
	@Override
	public int getMajor() {
		return version.getMajor();
	}

	@Override
	public int getMinor() {
		return version.getMinor();
	}

	@Override
	public int getRevision() {
		return version.getRevision();
	}

	@Override
	public boolean isEarlierThan(IDBVersion version)
	{
		return this.version.isEarlierThan(version);
	}

	@Override
	public boolean isLaterThan(IDBVersion version)
	{
		return this.version.isLaterThan(version);
	}
	
	@Override
	public String toString()
	{
		return version.toString();
	}
}
