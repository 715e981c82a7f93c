package com.jalrivio.ruskin.database.sqlite.datatypes;

/**
 * Interface for comparable database version.
 */
public interface IDBVersion {

    int getMajor();

    int getMinor();

    int getRevision();

    /**
     * Comparison is against another version through this interface, so implementations must not
     * assume the other side's class.
     */
    boolean isEarlierThan( IDBVersion right);

    boolean isLaterThan( IDBVersion right);

    /**
     * The older name of {@link #isEarlierThan(IDBVersion)}.
     */
    default boolean isEarlierVersion( IDBVersion right) {
        return isEarlierThan( right);
    }
}
