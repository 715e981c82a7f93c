package com.jalrivio.ruskin.database.sqlite.schema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps the current row of a result set to an object. {@link QueryRunner} calls it once per row.
 *
 * @param <T> the type a row is mapped to
 */
@FunctionalInterface
public interface RowMapper<T> {

    /** First column as an Integer, or null when it is SQL NULL. */
    RowMapper<Integer> INTEGER_CONVERTER = rs -> {
        int value = rs.getInt(1);
        // getInt returns 0 for SQL NULL, so wasNull is what tells NULL from a stored 0. It must be
        // called after the get.
        return rs.wasNull() ? null : value;
    };

    /** First column as a Long, or null when it is SQL NULL. */
    RowMapper<Long> LONG_CONVERTER = rs -> {
        long value = rs.getLong(1);
        return rs.wasNull() ? null : value;
    };

    /** First column as a String. */
    RowMapper<String> STRING_CONVERTER = rs -> rs.getString(1);

    /**
     * Maps the row the result set is positioned on. Implementations must not move the cursor.
     */
    T map(ResultSet rs) throws SQLException;
}
