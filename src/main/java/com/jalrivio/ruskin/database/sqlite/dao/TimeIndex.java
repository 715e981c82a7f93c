/*
 * Immutable pair of a row index and a timestamp, built from query rows by the mapper that
 * getMapper returns.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

public class TimeIndex {
    private final long timestamp;
    private final int index;

    public TimeIndex(int index, long timestamp) {
        this.index = index;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Reads column 1 as the index and converts column 2 from logger time to epoch time using the
     * given UTC offset.
     */
    public static RowMapper<TimeIndex> getMapper(double offsetFromUTC) {
        return rs -> new TimeIndex(
                rs.getInt(1),
                TimeUtils.loggerToEpoch(rs.getLong(2), offsetFromUTC)
        );
    }
}
