package com.jalrivio.ruskin.database.sqlite;

/**
 * The older name of {@link DatabaseVersion}, kept for the version enums of live, EasyParse
 * desktop and GPS files.
 */
public class Version extends DatabaseVersion {

    /**
     * Parses, compares and equals exactly as DatabaseVersion.
     */
    public Version(final int major, final int minor, final int revision) {
        super(major, minor, revision);
    }

    public Version(final String version) {
        super(version);
    }
}
