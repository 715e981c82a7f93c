package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;

/**
 * Enum representing the EasyParse 2+ SQLite database schemas that Ruskin knows how to read
 */
public enum EasyParseDBVersion implements IDBVersion {
    V_1_0_0("1.0.0"),
    V_1_1_0("1.1.0"),
    V_1_3_0("1.3.0"),
    V_1_3_4("1.3.4"),
    UNKNOWN;

    private DatabaseVersion version;

    /**
     * Returns an EasyParseDBVersion that matches the given string
     *
     * @param versionString a string representation of the DB version. This should be in the
     *                      format of 'major.minor.revision' e.g. '1.3.0'
     *
     * @return an EasyParseDBVersion that matches the given string, or UNKNOWN
     */
    public static EasyParseDBVersion getDBVersion(String versionString) {
        // The string is parsed before the loop, so a malformed string is handled by
        // DatabaseVersion, not by this method.
        DatabaseVersion version = new DatabaseVersion(versionString);

        for (EasyParseDBVersion dbVersion : EasyParseDBVersion.values()) {
            // UNKNOWN holds 0.0.0, so the string "0.0.0" matches UNKNOWN itself.
            if (version.equals(dbVersion.version)) {
                return dbVersion;
            }
        }

        return UNKNOWN;
    }

    /**
     * UNKNOWN takes this constructor, so it compares as 0.0.0 and is earlier than every named
     * version.
     */
    EasyParseDBVersion() {
        this.version = new DatabaseVersion(0, 0, 0);
    }

    EasyParseDBVersion(String version) {
        this.version = new DatabaseVersion(version);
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
    public boolean isEarlierThan(IDBVersion otherVersion) {
        // Comparison is by parsed version numbers, not by enum order.
        if (version.compareTo(otherVersion) < 0) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isLaterThan(IDBVersion otherVersion) {
        if (version.compareTo(otherVersion) > 0) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return version.toString();
    }
}
