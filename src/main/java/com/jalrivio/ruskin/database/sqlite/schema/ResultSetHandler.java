package com.jalrivio.ruskin.database.sqlite.schema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads every row of a result set through a {@link RowMapper}.
 */
final class ResultSetHandler {

    private ResultSetHandler() {
    }

    static <T> List<T> handle(ResultSet rs, RowMapper<T> rowMapper) throws SQLException {
        List<T> rows = new ArrayList<>();
        // Reads from the current cursor position to the end. An empty result gives an empty list,
        // not null.
        while (rs.next()) {
            rows.add(rowMapper.map(rs));
        }
        return rows;
    }
}
