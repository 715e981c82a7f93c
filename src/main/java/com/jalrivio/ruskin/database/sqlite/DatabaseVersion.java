package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;

import java.util.Objects;

/**
 * A "major.minor.revision" version, as stored in the dbInfo table of RSK files and in the usage
 * database. Missing or non-numeric parts read as 0, so null or "" gives 0.0.0; "1.13" gives
 * 1.13.0 and "2.10.0-beta" gives 2.10.0. Versions compare by their numbers.
 */
public class DatabaseVersion implements IDBVersion, Comparable<IDBVersion> {

    private final int major;
    private final int minor;
    private final int revision;

    public DatabaseVersion(final int major, final int minor, final int revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    public DatabaseVersion(final String version) {
        final int[] parts = parse(version);
        this.major = parts[0];
        this.minor = parts[1];
        this.revision = parts[2];
    }

    public static DatabaseVersion of(final String version) {
        return new DatabaseVersion(version);
    }

    private static int[] parse(final String version) {
        final int[] parts = new int[3];
        if (version == null) {
            return parts;
        }
        // The split is on a literal dot. An empty string gives one empty field, which reads as 0.
        final String[] fields = version.trim().split("\\.");
        for (int i = 0; i < parts.length && i < fields.length; i++) {
            parts[i] = leadingNumber(fields[i]);
        }
        return parts;
    }

    private static int leadingNumber(final String field) {
        int end = 0;
        // Only leading digits count: "0-beta" gives 0 and "rc1" gives 0.
        while (end < field.length() && Character.isDigit(field.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(field.substring(0, end));
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public int compareTo(final IDBVersion other) {
        // Compares major first, then minor, then revision, so 1.13.0 is later than 1.9.5.
        int result = Integer.compare(major, other.getMajor());
        if (result == 0) {
            result = Integer.compare(minor, other.getMinor());
        }
        if (result == 0) {
            result = Integer.compare(revision, other.getRevision());
        }
        return result;
    }

    @Override
    public boolean isEarlierThan(final IDBVersion other) {
        return compareTo(other) < 0;
    }

    @Override
    public boolean isLaterThan(final IDBVersion other) {
        return compareTo(other) > 0;
    }

    public boolean isAtOrLaterThan(final IDBVersion other) {
        return compareTo(other) >= 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Any DatabaseVersion, including a Version, is equal when the three numbers match. This
        // agrees with hashCode, which uses the same fields.
        if (!(obj instanceof DatabaseVersion)) {
            return false;
        }
        return compareTo((DatabaseVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, revision);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + revision;
    }
}
