/*
 * Wraps JDBC access to one SQLite database, named at construction, and opens a connection per call
 * through ConnectionManager unless the caller passes one in. Each call sets a deadline 60 seconds
 * ahead. When SQLite reports busy or locked, handleSqliteException rolls back any open transaction
 * and returns normally, and the retry loops in batch, execute, executeTransaction and timedFetch
 * then run the statement again. Other SQLite errors are rethrown with the query and its parameters
 * added to the message. Public methods mostly log failures and return -1, an empty array or null,
 * while fetch and insert throw RskFileException.
 */
package com.jalrivio.ruskin.database.sqlite.schema;

import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

/**
 * Class to run and fetch data from sqlite files. This class is wrapper around SQLite connection.
 */
public class QueryRunner {

    /**
     * Shared by the timeout exceptions in execute and checkTimeoutOrInterrupt; batch throws its
     * own message instead.
     */
    private static final String TIMEOUT_DURING_QUERY = "Timeout during query.";
    private static final Logger LOG = Logger.getLogger(QueryRunner.class);

    /**
     * Passed to ConnectionManager.getConnection by every overload that opens its own connection.
     */
    private final String database;

    /**
     * Added to currentTimeMillis to form each call's deadline, in milliseconds.
     */
    private static final long TIMEOUT = 60 * 1000L; // 60 sec.

    public QueryRunner(String database) {
        this.database = database;
    }

    /**
     * Create request via connection and close it after it's completed.
     */
    protected int[] batch(Connection connection, String sql, List<SqlParameters> queryParams)
            throws SQLException {
        // Computed once, before the loop, so all retries of the batch share one 60-second budget.
        final long waitUntil = System.currentTimeMillis() + TIMEOUT;
        try (RskTransaction txn = new RskTransaction(connection)) {
            while (true) {
                // A busy or locked error lets handleSqliteException return, so the loop prepares a
                // fresh statement and re-adds every entry; the loop ends only by committing, by
                // another error propagating, or by reaching the deadline.
                if (waitUntil > System.currentTimeMillis()) {
                    try {
                        try (PreparedStatement statement = connection.prepareStatement(sql)) {
                            for (SqlParameters queryParam : queryParams) {
                                queryParam.addBatchToStatement(statement);
                            }
                            int[] result = statement.executeBatch();
                            // Commits only after the whole batch ran; the array holds one update
                            // count per added entry.
                            txn.commit();
                            return result;
                        }
                    } catch (SQLiteException e) {
                        handleSqliteException(e, connection, sql, queryParams);
                    }
                } else {
                    throw new SQLException("Request timed out.");
                }
            }
        }
    }

    /**
     * Create request, execute and close it afterwards.
     */
    public int[] batch(String sql, List<SqlParameters> queryParams) {
        // Owns and closes the connection; any SQLException, including the timeout, is logged and
        // becomes an empty array.
        try (Connection connection = ConnectionManager.getConnection(database)) {
            return batch(connection, sql, queryParams);
        } catch (SQLException e) {
            LOG.error(String.format("batch failed : [%s] %s", sql, e.getMessage()));
            return new int[0];
        }
    }

    public int execute(String sql, Object... values) {
        long waitUntil = System.currentTimeMillis() + TIMEOUT;
        try (Connection connection = ConnectionManager.getConnection(database)) {
            try (RskTransaction txn = new RskTransaction(connection)) {
                while (true) {
                    // At the exact deadline millisecond this already counts as timed out, unlike
                    // checkTimeoutOrInterrupt.
                    if (System.currentTimeMillis() < waitUntil) {
                        try (PreparedStatement statement = connection.prepareStatement(sql)) {
                            int index = 1;
                            for (Object value : values) {
                                statement.setObject(index++, value);
                            }
                            int result = statement.executeUpdate();
                            txn.commit();
                            return result;
                        } catch (SQLiteException e) {
                            // A lock error returns here, so the same values are bound again on the
                            // next pass.
                            handleSqliteException(e, connection, sql, values);
                        }
                    } else {
                        throw new SQLException(TIMEOUT_DURING_QUERY);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, whether timeout or a rethrown non-lock error, collapses to -1, so
            // callers cannot tell the causes apart.
            LOG.error(String.format("execute failed : [%s] %s", sql, e.getMessage()));
            return -1;
        }
    }

    /**
     * No RskTransaction and a single attempt: if the statement hits a busy or locked error,
     * handleSqliteException returns normally and the private execute yields -1 without retrying.
     */
    public int executeDirect(String sql, Object... values) {
        long waitUntil = System.currentTimeMillis() + TIMEOUT;
        try (Connection connection = ConnectionManager.getConnection(database)) {
            return execute(connection, sql, waitUntil, values);
        } catch (InterruptedException e) {
            LOG.info(e.getMessage(), e);
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error(String.format("executeDirect failed : [%s] %s", sql, e.getMessage()));
        }
        return -1;
    }

    /**
     * Uses a connection the caller owns and does not close it; it otherwise behaves like the other
     * overload but does not log interruption.
     */
    public int executeDirect(Connection connection, String sql, Object... values) {
        long waitUntil = System.currentTimeMillis() + TIMEOUT;
        try {
            return execute(connection, sql, waitUntil, values);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error(String.format("executeDirect failed : [%s] %s", sql, e.getMessage()));
        }
        return -1;
    }

    private int execute(Connection connection, String sql, long waitUntil, Object... values)
            throws SQLException, InterruptedException {
        // With the deadline just set, this mainly catches a thread that was interrupted before the
        // call.
        checkTimeoutOrInterrupt(waitUntil);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = 1;
            for (Object value : values) {
                statement.setObject(index++, value);
            }
            return statement.executeUpdate();
        } catch (SQLiteException e) {
            handleSqliteException(e, connection, sql, values);
            // Reached only after a busy or locked error, which handleSqliteException absorbed.
            return -1;
        }
    }

    private void checkTimeoutOrInterrupt(long waitUntil)
            throws SQLException, InterruptedException {
        // Strictly greater, so with waitUntil 1000 and a current time of 1000 the call still
        // proceeds; the timeout is checked before interruption.
        if (System.currentTimeMillis() > waitUntil) {
            throw new SQLException(QueryRunner.TIMEOUT_DURING_QUERY);
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    public void executeTransaction(String... queries) {
        // Only SQLException from opening or closing the connection is caught here; errors inside
        // are handled by the overload.
        try (Connection connection = ConnectionManager.getConnection(database)) {
            executeTransaction(connection, queries);
        } catch (SQLException e) {
            LOG.error(String.format("executeTransaction failed : [%s] %s", Arrays.toString(queries),
                    e.getMessage()));
        }
    }

    /**
     * Runs the queries in array order on one plain Statement and commits once after the last; on a
     * lock error the whole list is replayed from the first query after the rollback.
     */
    public void executeTransaction(Connection connection, String... queries) {
        long waitUntil = System.currentTimeMillis() + TIMEOUT;
        try (RskTransaction txn = new RskTransaction(connection)) {
            while (true) {
                checkTimeoutOrInterrupt(waitUntil);
                try (Statement statement = connection.createStatement()) {
                    for (String query : queries) {
                        statement.execute(query);
                    }
                    txn.commit();
                    return;
                } catch (SQLiteException e) {
                    // Only the joined query text is passed, so a rethrown message shows
                    // "Parameters: []".
                    handleSqliteException(e, connection, Arrays.toString(queries));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error(String.format("executeTransaction failed : [%s] %s", Arrays.toString(queries),
                    e.getMessage()));
        }
    }

    public <T> List<T> fetch(RowMapper<T> rowMapper, String query, Object... values) {
        // Interruption yields an empty list, while any other failure, timeout included, is logged
        // and rethrown as RskFileException.
        try (Connection connection = ConnectionManager.getConnection(database)) {
            return timedFetch(connection, rowMapper, query, values);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error(String.format("Failed fetching data from RSK: [%s]: %s", query,
                    e.getMessage()));
            throw new RskFileException(e);
        }
        return new ArrayList<>();
    }

    public <T> T fetchFirst(RowMapper<T> rowMapper, String query, Object... values) {
        List<T> rows = fetch(rowMapper, query, values);
        // Returns null both when there are no rows and when the first row maps to null.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Special-case method for queries that return a single row with a single value.  Usually COUNT
     * queries are handled with this method.
     */
    public int fetchScalar(String query, Object... values) {
        Integer scalar = fetchFirst(RowMapper.INTEGER_CONVERTER, query, values);
        // A missing row and a null mapped value both read as 0, which for COUNT queries is
        // indistinguishable from a real zero.
        return scalar == null ? 0 : scalar;
    }

    public long fetchLong(String query, Object... values) {
        Long scalar = fetchFirst(RowMapper.LONG_CONVERTER, query, values);
        // Same rule as fetchScalar: no row or a null value gives 0.
        return scalar == null ? 0 : scalar;
    }

    /**
     * Special-case method for queries that return a single row with a single value (Strings).
     */
    public String fetchString(String query, Object... values) {
        // Null when the query returns no row.
        return fetchFirst(RowMapper.STRING_CONVERTER, query, values);
    }

    /**
     * Helper routine to process an insert operation into the database. The insert is performed
     * within a transaction and the rowId of the inserted row is returned, or -1 if nothing
     * could be inserted before the timeout.
     */
    public int insert(String statement, Object... values) {
        long waitUntil = System.currentTimeMillis() + TIMEOUT;
        // This deadline also bounds the search for a writable connection.
        while (System.currentTimeMillis() < waitUntil) {
            try (Connection connection = ConnectionManager.getConnection(database)) {
                // The read-only connection is closed by try-with-resources before continue asks
                // for another; if none is writable, the loop spins until the deadline and returns
                // -1.
                if (connection.isReadOnly()) {
                    // Retry with another connection until the deadline
                    continue;
                }
                try (RskTransaction txn = new RskTransaction(connection)) {
                    checkTimeoutOrInterrupt(waitUntil);
                    // Not retried here: a busy or locked error inside executeAndGetRowId makes it
                    // return -1, which insert returns at once.
                    return executeAndGetRowId(connection, txn, statement, values);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            } catch (Exception e) {
                LOG.error(String.format("insert failed : [%s] %s", statement, e.getMessage()));
                // Non-lock errors leave the loop as an unchecked exception carrying the statement
                // text.
                throw new RskFileException(e, statement);
            }
        }
        return -1;
    }

    private <T> List<T> timedFetch(Connection connection, RowMapper<T> rowMapper, String query,
            Object... values) throws SQLException, InterruptedException {
        // timedFetch keeps its own deadline, separate from the caller's.
        long waitUntil = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            checkTimeoutOrInterrupt(waitUntil);
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                return executeFetch(rowMapper, statement, values);
            } catch (SQLiteException e) {
                // Reads normally run in autocommit, so the rollback step is skipped and the query
                // is simply prepared again.
                handleSqliteException(e, connection, query, values);
            }
        }
    }

    /**
     * Executes the insert statement against the connection and returns the rowId of the
     * inserted item.
     *
     * @param connection the connection to the database
     * @param txn the transaction committed after the insert
     * @param sqlString the insert statement
     * @param values also known as selection args

     * @return the rowId of the row just inserted, as an int, or -1 if none was returned.
     */
    private int executeAndGetRowId(Connection connection, RskTransaction txn, String sqlString,
            Object... values) throws SQLException {
        // The clause is appended to the caller's text, so the statement must be a single INSERT
        // with no trailing semicolon and no RETURNING clause of its own.
        try (PreparedStatement statement = connection.prepareStatement(sqlString + " RETURNING rowId")) {
            setStatementArguments(statement, values);
            // Stays -1 if the statement produced no row.
            int insertedRowId = -1;
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    insertedRowId = rs.getInt(1);
                }
            }
            // Commits after the result set is closed, so the returned id belongs to a committed
            // row.
            txn.commit();
            return insertedRowId;
        } catch (SQLiteException e) {
            handleSqliteException(e, connection, sqlString, values);
        }
        // Reached only after a busy or locked error; the transaction was rolled back.
        return -1;
    }

    private void handleSqliteException(SQLiteException e, Connection connection,
            String statement, Object... values) throws SQLException {
        // The three lock codes share one branch, and every other code is rethrown.
        switch (e.getResultCode()) {
            case SQLITE_BUSY:
                // Fall-through; callers keep retrying until they time out
            case SQLITE_LOCKED:
                // Fall-through
            case SQLITE_LOCKED_SHAREDCACHE:
                // Rolls back only when a transaction is open; in autocommit mode there is nothing
                // to undo.
                if (!connection.getAutoCommit()) {
                    // If we're in a transaction, roll it back before retrying
                    connection.rollback();
                }
                // Returning normally is the signal callers use to retry or to return -1.
                break;
            default:
                rethrowDetailed(e, statement, values);
        }
    }

    private void setStatementArguments(PreparedStatement statement, Object... values)
            throws SQLException {
        // JDBC parameter indexes start at 1, so values[0] binds to placeholder 1.
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
    }

    private <T> List<T> executeFetch(RowMapper<T> rowMapper, PreparedStatement statement,
            Object... values) throws SQLException {
        // Nulls are left out only where there are more values than placeholders.
        boolean skipNulls = values.length > statement.getParameterMetaData().getParameterCount();
        // With 2 placeholders and values (5, null, "a"), skipNulls is true, so 5 binds to 1 and
        // "a" to 2; with values (5, null), null binds to 2.
        int index = 1;
        for (Object value : values) {
            if (value != null || !skipNulls) {
                statement.setObject(index++, value);
            }
        }
        try (ResultSet rs = statement.executeQuery()) {
            // ResultSetHandler applies the mapper to build the returned list.
            return ResultSetHandler.handle(rs, rowMapper);
        }
    }

    private void rethrowDetailed(SQLException e, String statementString, Object... values)
            throws SQLException {
        // A null message becomes empty so the appended details still read correctly.
        String message = e.getMessage() == null ? "" : e.getMessage();
        StringBuilder msg = new StringBuilder(message);
        msg.append(" Query: ").append(statementString).append(" Parameters: ");
        if (values == null) {
            msg.append("[]");
        } else if (values.length <= 10) {
            String valuesStr = Arrays.deepToString(values);
            msg.append(valuesStr.replaceAll("],", "],\n"));
        } else {
            msg.append("Too many parameters to display");
        }
        // Keeps the SQLState and vendor code, and links the original through setNextException
        // rather than as the cause.
        SQLException newEx = new SQLException(msg.toString(), e.getSQLState(), e.getErrorCode());
        newEx.setNextException(e);
        throw newEx;
    }
}
