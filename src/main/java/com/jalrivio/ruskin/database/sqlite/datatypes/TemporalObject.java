package com.jalrivio.ruskin.database.sqlite.datatypes;

/**
 * Implemented by records that can be ordered or filtered by time.
 */
public interface TemporalObject {
    /**
     * Gets the timestamp associated with this object.
     */
    long getTimestamp();
}
