package com.jalrivio.ruskin.database.sqlite.schema;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of one row of a batch statement, bound to the statement's placeholders in the order
 * they were added.
 */
public class SqlParameters {

    private final List<Object> values = new ArrayList<>();

    public SqlParameters add(Object value) {
        values.add(value);
        return this;
    }

    /**
     * Binds the values to the statement's placeholders (the first value to ?1) and adds the row
     * to the statement's batch.
     */
    public void addBatchToStatement(PreparedStatement statement) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            // JDBC placeholders count from 1, so value i is bound to parameter i + 1.
            statement.setObject(i + 1, values.get(i));
        }
        // This only queues the row. Nothing runs until the caller executes the batch.
        statement.addBatch();
    }
}
