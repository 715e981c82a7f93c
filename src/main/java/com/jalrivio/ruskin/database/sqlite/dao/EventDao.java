/*
 * Stores and reads logger events and errors in one SQLite "event" table, with the isError flag
 * telling the two kinds apart. Timestamps go in through epochToLogger and come out through
 * loggerToEpoch, so callers deal only in epoch time except where noted. Writes reuse one shared
 * INSERT inside batched transactions. Reads build SQL from fragments for time range, type codes,
 * schedule ids, exclusion regions and random downsampling, then turn rows into objects through
 * builder-based row mappers. Error queries ask the RegionDao, obtained from the connection
 * provider, which time spans to skip.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.Error;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.builder.ErrorBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.builder.EventBuilder;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class EventDao extends RskDao {

    /**
     * Shared by insert and insertErrors, so parameter positions 1 to 9 must keep this column
     * order; id is left out so SQLite assigns it.
     */
    private static final String INSERT_SQL =
            "INSERT INTO event " +
                    "(datasetId, " +
                    "scheduleId, " +
                    "instrumentChannelId, " +
                    "timestamp, " +
                    "isError, " +
                    "isInstrumentError, " +
                    "type, " +
                    "sampleIndex, " +
                    "note) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public EventDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    public void clear(int datasetId) {
        deleteAllEntries("event", datasetId);
    }

    @Override
    public void createTable() {
        // The timestamp column holds logger time, not epoch time. scheduleId and
        // instrumentChannelId may be NULL, and the row mappers turn those NULLs into 0 and -1. id
        // is INTEGER PRIMARY KEY and breaks timestamp ties in the event queries' ordering.
        executeSql("CREATE TABLE event ( id INTEGER PRIMARY KEY,\n"
                + "    datasetId INTEGER NOT NULL,\n"
                + "    scheduleId INTEGER,\n"
                + "    instrumentChannelId INTEGER,\n"
                + "    timestamp long NOT NULL,\n"
                + "    isError BOOLEAN NOT NULL,\n"
                + "    isInstrumentError BOOLEAN NOT NULL,\n"
                + "    type INTEGER NOT NULL,\n"
                + "    sampleIndex INTEGER NOT NULL,\n"
                + "    note TEXT )\n");
    }

    /**
     * Copy events which occurred within the range given from the current database to another database.
     */
    public int exportToAttachedDb(int datasetId, long startTime, long endTime) {
        // Execute insert on main database
        int count = executeSql(String.format(Locale.ENGLISH,
                "INSERT INTO targetDb.event SELECT * FROM event WHERE datasetId = %d AND timestamp >= %d AND timestamp <= %d",
                datasetId,
                startTime,
                endTime
        ));
        // The bounds are compared with the stored column unconverted, so callers must pass
        // logger-time values. SELECT * copies by position, including id, so targetDb.event needs
        // the same column order. targetDb must already be attached to the connection that
        // executeSql uses.
        return count;
    }

    public void fixIndexOffByOneProblem(int datasetId) {
    }

    public long getEarliestTime(int datasetId) {
        String sql = String.format(Locale.ENGLISH, "SELECT timestamp FROM event WHERE datasetId = %d ORDER BY timestamp ASC LIMIT 1",
                datasetId);
        Long timeStamp = getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER, sql);
        // When the dataset has no rows, fetchFirst yields null and the minimum logger time is
        // returned without conversion.
        return (null == timeStamp) ? TimeUtils.getMinimumLoggerTime() : loggerToEpoch(timeStamp);
    }

    public Long getLatestTime(int datasetId) {
        String sql = String.format(Locale.ENGLISH, "SELECT timestamp FROM event WHERE datasetId = %d ORDER BY timestamp DESC LIMIT 1",
                datasetId);
        Long timeStamp = getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER, sql);
        // Returns the boxed type, but the null case is replaced by the maximum logger time, so
        // this path never returns null.
        return (null == timeStamp) ? TimeUtils.getMaximumLoggerTime() : loggerToEpoch(timeStamp);
    }

    /**
     * All rows go in under one transaction. The batch is flushed every getBatchSize rows, and the
     * last executeBatch sends the remainder. For example, a batch size of 500 with 1,200 events
     * flushes at 500 and 1,000, then sends the last 200.
     */
    public void insert(int datasetId, List<Event> events) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {

            try (RskTransaction txn = new RskTransaction(connection)) {
                int insertCount = 0;
                for (Event event : events) {
                    insertCount++;
                    statement.setInt(1, datasetId);
                    // A schedule id of 0 is stored as NULL; the mappers read NULL back through
                    // getInt as 0, so the value survives a round trip.
                    statement.setObject(2, event.getScheduleId() == 0 ? null : event.getScheduleId());
                    // setObject lets a missing channel become SQL NULL, which the mappers read
                    // back as -1.
                    statement.setObject(3, event.getChannelIndex());
                    statement.setLong(4, epochToLogger(event.getTimestamp()));
                    // Both flags false mark a regular event; selectEvents keeps only rows with
                    // isError = 0.
                    statement.setBoolean(5, false);
                    statement.setBoolean(6, false);
                    statement.setInt(7, event.getType());
                    statement.setInt(8, event.getSampleIndex());
                    statement.setString(9, event.getNotes());
                    statement.addBatch();

                    if (insertCount % getBatchSize() == 0) {
                        statement.executeBatch();
                        // Clearing after each flush keeps already-sent rows out of the final
                        // executeBatch.
                        statement.clearBatch();
                    }
                }
                statement.executeBatch();
                txn.commit();
            }

        } catch (SQLException e) {
            // SQLException is wrapped in the unchecked RskFileException, so callers need no throws
            // clause.
            throw new RskFileException(e);
        }
    }

    public void insertErrors(int datasetId, List<Error> errors) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {

            try (RskTransaction txn = new RskTransaction(connection)) {
                int insertCount = 0;
                for (Error error : errors) {
                    insertCount++;
                    statement.setInt(1, datasetId);
                    statement.setObject(2, error.getScheduleId() == 0 ? null : error.getScheduleId());
                    statement.setObject(3, error.getChannelIndex());
                    statement.setLong(4, epochToLogger(error.getTimestamp()));
                    // Both flags true mark the row as an error, which the selectErrors and count
                    // queries filter on.
                    statement.setBoolean(5, true);
                    statement.setBoolean(6, true);
                    statement.setInt(7, error.getType());
                    statement.setInt(8, error.getSampleIndex());
                    // Errors carry no note, so the column is set explicitly to NULL.
                    statement.setObject(9, null);
                    statement.addBatch();

                    if (insertCount % getBatchSize() == 0) {
                        statement.executeBatch();
                        statement.clearBatch();
                    }
                }
                statement.executeBatch();
                txn.commit();
            }

        } catch (SQLException e) {
            throw new RskFileException(e);
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Matches on type, logger timestamp and sampleIndex with no datasetId condition, so matching
     * rows in every dataset are deleted.
     */
    public void remove(Event event) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM event WHERE type=? AND timestamp=? AND sampleIndex=?")) {

            statement.setInt(1, event.getType());
            statement.setLong(2, epochToLogger(event.getTimestamp()));
            statement.setInt(3, event.getSampleIndex());
            statement.execute();

        } catch (SQLException e) {
            throw new RskFileException(e);
        }
    }

    /**
     * Remove events from Main DB. Only the events with the types specified in
     * eventTypesToBeRemoved
     *
     * @param datasetId
     * @param eventTypesToBeRemoved
     */
    public void remove(int datasetId, final int[] eventTypesToBeRemoved) {

        if (eventTypesToBeRemoved.length == 0) {
            // Nothing to remove
            return;
        }

        // e.g there are 3 eventTypesToBeRemoved <1,2,3>. join
        // will be "1,2,3"

        String join = IntStream.of(eventTypesToBeRemoved).boxed().map(String::valueOf).collect(Collectors.joining(","));
        // The codes are ints, so the joined text holds only digits, minus signs and commas before
        // it is placed in the IN list. For example, codes 5 and 7 give "type IN (5,7)".
        String statementStr =
                String.format(Locale.ENGLISH, "DELETE FROM event WHERE datasetId = %d AND type IN (%s)",
                        datasetId,
                        join
                );

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(statementStr)) {

            statement.execute();

        } catch (SQLException e) {
            throw new RskFileException(e);
        }
    }

    public void removeEvent(Event event) {
    }

    public void removeEvents(int datasetId, int[] eventTypesToBeRemoved) {
        remove(datasetId, eventTypesToBeRemoved);
    }

    public List<Event> selectA0AEvents(int datasetId) {
        // Fixed type codes, queried over the full time range with no schedule filter.
        return selectEvents(datasetId, new int[]{309, 310, 311});
    }

    public List<Error> selectErrors(int datasetId) {
        // Full time range, no schedule filter, and a downsample limit of 0, which adds no LIMIT
        // clause.
        return selectErrors(
                datasetId,
                TimeUtils.MINIMUM_RANGE,
                TimeUtils.MAXIMUM_RANGE,
                Collections.emptyList(),
                0);
    }

    public List<Error> selectErrors(int datasetId, long start, long end, List<Integer> scheduleIds, long downsampleLimit) {

        final String excludeStatement = buildErrorExcludeStatment(datasetId, start, end);

        // Start and end are converted and written into the SQL text; datasetId is the only bound
        // parameter. With two exclusion ranges the middle reads "AND (timestamp NOT BETWEEN a AND
        // b) AND (timestamp NOT BETWEEN c AND d)". A positive limit appends ORDER BY RANDOM()
        // LIMIT n last, so the result is a random sample of up to n rows in no time order.
        final String sql = "SELECT * FROM event WHERE isError IS TRUE AND "
                + "timestamp BETWEEN " + epochToLogger(start) + " AND " + epochToLogger(end)
                + (excludeStatement.isEmpty() ? "" : " AND ") + excludeStatement
                + " AND datasetId = ?"
                + getScheduleIdFilterSql(scheduleIds)
                + getDownsampleSql(downsampleLimit);

        RowMapper<Error> mapper = errorRowMapper();

        return getQueryRunner().fetch(mapper, sql, datasetId);
    }

    public List<Error> selectErrors(int datasetId, long start, long end, long downsampleLimit) {
        return  selectErrors(datasetId, start, end, Collections.emptyList(), downsampleLimit);
    }

    /**
     * Same query as the other overload; only the parameter order differs.
     */
    public List<Error> selectErrors(int datasetId, long start, long end, long downsampleLimit, List<Integer> scheduleIds) {
        return selectErrors(datasetId, start, end, scheduleIds, downsampleLimit);
    }


    public List<Error> selectErrorsByCode(int datasetId, int errorCode, List<Integer> scheduleIds) {
        // Filters by error type only; neither a time range nor exclusion regions apply.
        final String sql = "SELECT * FROM event WHERE isError IS TRUE AND type = ? AND datasetId = ?"
                + getScheduleIdFilterSql(scheduleIds);

        RowMapper<Error> mapper = errorRowMapper();

        return getQueryRunner().fetch(mapper, sql, errorCode, datasetId);
    }

    public List<Event> selectEvents(int datasetId, List<Integer> scheduleIds) {
        return selectEvents(datasetId, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE, scheduleIds);
    }

    public List<Event> selectEvents(int datasetId, long start, long end, List<Integer> scheduleIds) {
        return selectEvents(datasetId, start, end, new int[0], scheduleIds);
    }

    public List<Event> selectEvents(int datasetId, long start, long end, int[] types, List<Integer> scheduleIds) {
        RowMapper<Event> converter = eventRowMapper();

        StringBuilder sb = new StringBuilder();
        // A null or empty type array adds no type filter, so every non-error type in range
        // matches.
        if (types != null && types.length > 0) {
            sb.append(" AND type IN (");
            sb.append(Arrays.stream(types).mapToObj(Integer::toString).collect(Collectors.joining(", ")));
            sb.append(") ");
        }

        // Sorting by timestamp and then id gives a stable order for events that share a timestamp.
        final String sql = String.format("SELECT * FROM event WHERE "
                        + "datasetId = ? AND "
                        + "isError = 0 AND "
                        + "timestamp BETWEEN ? AND ?"
                        + " %s%s ORDER BY timestamp, id",
                sb.toString(), getScheduleIdFilterSql(scheduleIds));

        return getQueryRunner().fetch(converter, sql, datasetId, epochToLogger(start), epochToLogger(end));
    }

    public List<Event> selectEvents(
            int datasetId,
            long lowerBound,
            long upperBound,
            Set<Integer> eventCodes,
            long limit,
            boolean isContiguous,
            List<Integer> scheduleIds) {

        // The set's iteration order does not matter because the codes only fill an IN list.
        int[] types = eventCodes.stream().mapToInt(Integer::intValue).toArray();
        return selectEvents(datasetId, lowerBound, upperBound, types, scheduleIds);
    }

    public List<Event> selectEvents(int datasetId, int code, List<Integer> scheduleIds) {
        RowMapper<Event> converter = eventRowMapper();
        // Matches a single type code over all timestamps, in the same order as the range query.
        String sql = String.format("SELECT * FROM event WHERE "
                        + "datasetId = ? AND "
                        + "isError = 0 AND "
                        + "type = ?%s "
                        + "ORDER BY timestamp, id",
                getScheduleIdFilterSql(scheduleIds));
        return getQueryRunner().fetch(converter, sql, datasetId, code);
    }

    public long selectNumberOfErrors(int datasetId) {
        return selectCount(datasetId, true);
    }

    public long selectNumberOfEvents(int datasetId) {
        return selectCount(datasetId, false);
    }

    public long selectNumberOfEvents(int datasetId, Set<Integer> eventCodes) {
        String eventTypesString = eventCodes.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));

        // Counts only non-error rows whose type is in the given set.
        return getQueryRunner().fetchScalar(String.format(Locale.ENGLISH,
                "SELECT COUNT(*) FROM event WHERE "
                        + "datasetId = %d AND "
                        + "isError = false AND "
                        + "type IN (%s)",
                datasetId, eventTypesString
        ));
    }

    public List<Event> selectProfileEvents(int datasetId) {
        return selectEvents(datasetId, new int[]{33, 34, 35});
    }

    public List<Event> selectWaveEvents() {
        // Always reads dataset id 1, limited to the WAVE_START type code over the full range.
        return selectEvents(1, new int[]{L2EventType.WAVE_START.getType()});
    }

    /**
     * Each exclusion range becomes a NOT BETWEEN clause in logger time, and the clauses are joined
     * with AND, so a row must lie outside all of them. With no exclusions the result is empty, and
     * selectErrors then leaves out the joining AND.
     */
    private String buildErrorExcludeStatment(int datasetId, long start, long end) {
        StringBuilder excludeStatement = new StringBuilder();

        List<ComparableDateRange> exclusions = retrieveExcludeRegions(datasetId, start, end);
        for (ComparableDateRange dateRange : exclusions) {

            if (excludeStatement.length() != 0) {
                excludeStatement.append(" AND ");
            }

            excludeStatement.append(" (timestamp NOT BETWEEN ");
            excludeStatement.append(epochToLogger(dateRange.getLowerMillis()));
            excludeStatement.append(" AND ");
            excludeStatement.append(epochToLogger(dateRange.getUpperMillis()));
            excludeStatement.append(") ");
        }

        return excludeStatement.toString();
    }

    private RowMapper<Error> errorRowMapper() {
        // The note column is not read for errors. A NULL scheduleId comes back from getInt as 0,
        // matching how insert stores 0 as NULL.
        return rs -> {
            int instrumentChannelId = rs.getInt("instrumentChannelId");
            if (rs.wasNull()) {
                instrumentChannelId = -1;  // convert database 'null' to -1.
            }
            return ErrorBuilder.create()
                    .withChannelIndex(instrumentChannelId)
                    .withDeploymentId(rs.getInt("datasetId"))
                    .withId(rs.getInt("id"))
                    .withSampleIndex(rs.getInt("sampleIndex"))
                    .withScheduleId(rs.getInt("scheduleId"))
                    .withTimestamp(loggerToEpoch(rs.getLong("timestamp")))
                    .withType(rs.getInt("type"))
                    .build();
        };
    }

    private RowMapper<Event> eventRowMapper() {
        return rs -> {
            int instrumentChannelId = rs.getInt("instrumentChannelId");
            if (rs.wasNull()) {
                // convert database 'null' to -1.
                instrumentChannelId = -1;
            }
            // Same mapping as for errors, plus the note text.
            return EventBuilder.create()
                    .withChannelIndex(instrumentChannelId)
                    .withDeploymentId(rs.getInt("datasetId"))
                    .withId(rs.getInt("id"))
                    .withNotes(rs.getString("note"))
                    .withSampleIndex(rs.getInt("sampleIndex"))
                    .withScheduleId(rs.getInt("scheduleId"))
                    .withTimestamp(loggerToEpoch(rs.getLong("timestamp")))
                    .withType(rs.getInt("type"))
                    .build();
        };
    }

    private String getDownSampleCriteria(int datasetId, long upperLimit, boolean error, long start, long end) {
        // The bounds are placed into the SQL as given, and %s writes the boolean as true or false
        // for the IS test.
        String sql = String.format(Locale.ENGLISH, "SELECT COUNT (*) FROM event WHERE datasetId = %d AND isError IS %s AND timestamp BETWEEN %d AND %d",
                datasetId,
                error,
                start,
                end
        );
        int nEvent = new QueryRunner(getDataSource()).fetchScalar(sql);
        int downSampleRate = getDownSampleRate(nEvent, upperLimit);

        // %% produces a literal % in the SQL. For example, 5,000 matching rows with a limit of 100
        // give a rate of 100, which yields "WHERE (rowNumber - 1) % 100 = 0" and keeps rows 1, 101
        // and 201.
        return String.format(Locale.ENGLISH, "WHERE (rowNumber - 1) %% %d = 0", downSampleRate);
    }

    private String getDownsampleSql(long limit) {
        // Zero or a negative limit adds nothing, so every matching row is returned in the order
        // SQLite produces.
        if (limit > 0) {
            return String.format(Locale.ENGLISH, " ORDER BY RANDOM() LIMIT %d", limit);
        }

        return "";
    }

    /**
     * Integer division of rows by limit is rounded up to the next bucket of 10, 100, 1,000 or
     * 10,000. For example, 2,500 rows with a limit of 1,000 gives 2, which returns 10; 250,000
     * rows with a limit of 100 gives 2,500, which returns 10,000. Fewer rows than the limit, or a
     * zero limit, returns 1.
     */
    private int getDownSampleRate(int numberOfRows, long upperLimit) {
        if ((numberOfRows >= upperLimit) && (upperLimit != 0)) {

            long downSampledRate = numberOfRows / upperLimit;
            if (downSampledRate < 10) {
                return 10;
            }
            if (downSampledRate < 100) {
                return 100;
            }
            if (downSampledRate < 1000) {
                return 1000;
            }

            return 10000;
        }

        return 1;
    }

    private String getScheduleIdFilterSql(List<Integer> scheduleIds) {
        if (scheduleIds.isEmpty()) {
            return "";
        }

        // Rows with no schedule id are kept alongside the listed schedules. An empty list adds no
        // filter at all.
        return String.format(" AND (scheduleId IN (%s) OR scheduleId IS NULL)",
                scheduleIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }

    private List<ComparableDateRange> retrieveExcludeRegions(int datasetId, long start, long end) {
        // The provider's DAO is cast to RegionDao, so a provider returning another type fails here
        // with ClassCastException.
        RegionDao dao = (RegionDao) connectionProvider.getRegionDao();
        return dao.getExclusions(datasetId, start, end);
    }

    private List<Event> selectEvents(int datasetId, int[] types) {
        return selectEvents(datasetId, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE, types, Collections.emptyList());
    }

    private long selectCount(int datasetId, boolean error) {
        // %s writes the boolean as true or false, so the same query counts either errors or
        // events.
        String sql = String.format(Locale.ENGLISH,
                "SELECT COUNT(id) FROM event WHERE datasetId = %d AND isError is %s",
                datasetId,
                error);

        return getQueryRunner().fetchScalar(sql);
    }
}
