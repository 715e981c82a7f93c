/*
 * Reads and writes time-stamped sample rows in an SQLite table (by default "data") with one DOUBLE
 * column per channel, added on demand. Times are converted between epoch milliseconds and the
 * stored logger form at the boundary: epochToLogger on the way in and loggerToEpoch on the way
 * out. Range queries build a WHERE string and pass it to the protected selectSampleData. That
 * method keeps only the channels whose columns exist and maps each row to a Sample. Enabled
 * exclude regions from the region tables become extra NOT BETWEEN clauses, so their samples are
 * left out of range reads.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.DataColumns;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ExcludeRegion;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

public class DataDao extends RskDao {

    /**
     * Table used by the inserts, timestamp selects, clear, deletes and column changes; several
     * other queries name "data" directly instead.
     */
    protected final String tableName;

    public DataDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
        this.tableName = "data";
    }

    /**
     * Lets a subclass reuse this logic against another table with the same column layout.
     */
    protected DataDao(ConnectionProvider connectionProvider, String tableName) {
        super(connectionProvider);
        this.tableName = tableName;
    }

    @Override
    public void createTable() {
        // Channel columns are not declared here; addColumns adds them later as DOUBLE columns.
        executeSql("CREATE TABLE IF NOT EXISTS data (id INTEGER PRIMARY KEY,\n" +
            "    datasetId INTEGER NOT NULL,\n" +
            "    scheduleId INTEGER NOT NULL,\n" +
            "    timestamp BIGINT NOT NULL,\n" +
            "    sampleIndex INTEGER)\n");

        // Numbers rows per schedule: the new row's sampleIndex is still NULL (inserts never set
        // it), so MAX ignores it. The first row of schedule 7 gets COALESCE(NULL,0)+1 = 1, and the
        // next gets 2.
        executeSql("CREATE TRIGGER trigger_data_sampleIndex AFTER INSERT\n" +
            "   ON data BEGIN UPDATE data SET sampleIndex = (SELECT\n" +
            "   COALESCE(MAX(sampleIndex), 0) + 1 FROM data WHERE scheduleId =\n" +
            "   NEW.scheduleId) WHERE id = new.id; END");

        // The three indexes cover the lookup shapes used below: dataset plus time, schedule plus
        // sampleIndex, and dataset, schedule and time together.
        executeSql("CREATE INDEX idx_data_timestamp ON data (datasetId, timestamp)");
        executeSql("CREATE INDEX idx_data_sampleIndex ON data (scheduleId, sampleIndex)");
        executeSql("CREATE INDEX idx_data_sampleQuery ON data (datasetId, scheduleId, timestamp)");
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Null entries are skipped, and columns that already exist are left as they are, so repeated
     * calls are harmless.
     */
    public void addColumns(Integer[] indicies) {
        addDataTableColumns(indicies);
    }

    public long countSampleData(int datasetId) {
        // When a chartSampleIndex table is present, its full row count is returned and datasetId
        // is not applied.
        if (tableExists("chartSampleIndex")) {
            return getQueryRunner().fetchScalar("SELECT COUNT(*) FROM chartSampleIndex");
        } else {
            return getQueryRunner().fetchScalar("SELECT COUNT(*) FROM data WHERE datasetId = ?", datasetId);
        }
    }

    /**
     * Both bounds are converted to logger time, and BETWEEN includes them, so samples exactly at
     * start or end are counted.
     */
    public int countSampleData(int datasetId, long start, long end) {
        return getQueryRunner().fetchScalar(
                "SELECT COUNT(*) FROM data WHERE timestamp BETWEEN ? AND ? AND datasetId = ?",
                epochToLogger(start), epochToLogger(end), datasetId);
    }

    public int[] determineChannelsInDataTable() {
        try(Connection connection = getConnection();
            PreparedStatement statement = connection.prepareStatement("PRAGMA table_info(data)");
            ResultSet rs = statement.executeQuery()) {
            List<Integer> channels = new ArrayList<>();
            while (rs.next()) {
                String s = rs.getString("name");
                if (s.startsWith("channel")) {
                    channels.add(Integer.parseInt(s.substring("channel".length())));
                }
            }
            return channels.stream().mapToInt(i -> i).toArray();
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
    }

    /**
     * Returns the executeSql result. INSERT ... SELECT * fills columns by position, so
     * targetDb.data must have the same columns in the same order. The bounds are used as given,
     * without epochToLogger, so they are compared directly with stored timestamps.
     */
    public int exportToAttachedDb(int datasetId, long startTime, long endTime) {
        // The target database must already be attached under the name targetDb. Only rows of the
        // given dataset within the range are copied.
        return executeSql(String.format(Locale.ENGLISH,
                "INSERT INTO targetDb.data SELECT * FROM data WHERE datasetId = %d AND timestamp >= %d AND timestamp <= %d",
                datasetId, startTime, endTime));
    }

    public List<Sample> selectSampleData(int scheduleId, int[] channelIndices, long start, long end) {
        // Yields "" when no enabled exclude region exists; otherwise one " AND (timestamp NOT
        // BETWEEN a AND b) " per region.
        String excludeStatment = buildExcludeStatment(start, end);
        // scheduleId -1 drops the schedule filter. For schedule 5 the result reads "WHERE
        // scheduleId = 5 AND (timestamp BETWEEN s AND e) [exclusions] ORDER BY timestamp".
        String criteria = String.format("WHERE %s (timestamp BETWEEN %s AND %s) %s ORDER BY timestamp",
                scheduleId == -1 ? "" : String.format("scheduleId = %s AND", scheduleId),
                epochToLogger(start), epochToLogger(end), excludeStatment.isEmpty() ? "" : excludeStatment);
        return selectSampleData(channelIndices, tableName, criteria);
    }

    private List<ExcludeRegion> retrieveExcludeRegions(long start, long end) {
        // The join below reads from both REGION and regionExclude, so it runs only when both of
        // them exist.
        if (!tableExists("region") || !tableExists("regionExclude")) {
            return new ArrayList<>();
        }

        // Region timestamps are turned into epoch time here; buildExcludeStatment turns them back
        // to logger time when writing the SQL.
        final RowMapper<ExcludeRegion> converter = rs -> {
            ExcludeRegion region =  new ExcludeRegion(rs.getInt("ID"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"),
                    rs.getString("description")
            );
            region.setEnabled(rs.getBoolean("enable"));
            region.setExcludeType(rs.getString("type"));
            return region;
        };

        // The inner join keeps only regions with a regionExclude row, and that row supplies the
        // exclude type.
        String sql = "select REGION.id as ID, datasetId, tstamp1, tstamp2, label, description, enable, regionExclude.type as type " +
                        "from REGION, regionExclude " +
                        "where REGION.id = regionExclude.regionId " +
                        "ORDER BY tstamp1";

        return getQueryRunner().fetch(converter, sql);
    }

    /**
     * Builds the INSERT for the current table and channel list, then delegates to the batching
     * overload.
     */
    public int insertSamples(int datasetId, int scheduleId, SortedSet<Sample> samples, int[] channelIndices) {
        String sql = createSampleInsertStatement(tableName, channelIndices);
        return insertSamples(datasetId, scheduleId, sql, samples, channelIndices);
    }

    public int insertSamples(int datasetId, int scheduleId, String sql, Set<Sample> samples, int[] channelIndices) {
        int totalInserted = 0;
        // Read once, so every sample in this call uses the same UTC offset for its logger
        // timestamp.
        double offset = getOffsetFromUTC();

        try (Connection connection = getConnection();
             RskTransaction txn = new RskTransaction(connection);
             PreparedStatement statement = connection.prepareStatement(sql)) {

            int batchCount = 0;
            for (Sample sample : samples) {
                // Parameter layout must match createSampleInsertStatement: 1 dataset, 2 schedule,
                // 3 timestamp, then channel k at k+4 in channelIndices order.
                statement.setInt(1, datasetId);
                statement.setInt(2, scheduleId);
                statement.setLong(3, TimeUtils.epochToLogger(sample.getTimestamp(), offset));
                for (int k = 0; k < channelIndices.length; k++) {
                    statement.setDouble(k + 4, sample.getReading(channelIndices[k]));
                }
                statement.addBatch();
                batchCount += 1;
                // Flushes a full batch to bound memory. With batch size 1000 and 2500 samples, two
                // flushes send 1000 rows each and the final executeBatch sends 500.
                if (batchCount % getBatchSize() == 0) {
                    int[] updateRowIndices = statement.executeBatch();
                    // Only result entries equal to 1 are counted as inserted rows, so any other
                    // status code is not added to the total.
                    totalInserted += (int) Arrays.stream(updateRowIndices).boxed().filter(r -> r == 1).count();
                    statement.clearBatch();
                }
            }

            // Sends whatever remains after the last full batch, possibly nothing, before the
            // single commit for the whole call.
            int[] results = statement.executeBatch();
            txn.commit();
            return totalInserted + (int) Arrays.stream(results).boxed().filter(r -> r == 1).count();

        } catch (SQLException e) {
            throw new RskFileException(e);
        }
    }

    /**
     * start and end go to the query unconverted, so they are compared directly with stored
     * timestamps.
     */
    public List<Integer> getActiveScheduleIds(long start, long end) {
        String sql = "SELECT DISTINCT scheduleId FROM data WHERE timestamp BETWEEN ? AND ?";
        RowMapper<Integer> rowMapper = rs -> rs.getInt("scheduleId");
        return getQueryRunner().fetch(rowMapper, sql, start, end);
    }

    public long getFirstSampleTime(int datasetId) {
        String dataTable = "data";
        Long value = getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER, String.format(Locale.ENGLISH,
                "SELECT timestamp FROM %s WHERE datasetId = %d ORDER BY timestamp ASC LIMIT 1", dataTable, datasetId));
        // With no rows for the dataset, TimeUtils.MINIMUM_RANGE is returned instead of a converted
        // time.
        return value == null ? TimeUtils.MINIMUM_RANGE : loggerToEpoch(value);
    }

    public long getLastSampleTime(int datasetId) {
        Long value = getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER, String.format(Locale.ENGLISH,
                "SELECT timestamp FROM data WHERE datasetId = %d ORDER BY timestamp DESC LIMIT 1", datasetId));
        return value == null ? TimeUtils.MINIMUM_RANGE: loggerToEpoch(value);
    }

    /**
     * start and end are row ids, not times, and BETWEEN includes both; results are still ordered
     * by timestamp.
     */
    public List<Sample> selectSampleDataFromIndices(int[] channelIndices, long start, long end) {
        String criteria = String.format("WHERE (_rowid_ BETWEEN %s AND %s) ORDER BY timestamp", start, end);
        return selectSampleData(channelIndices, "data", criteria);
    }

    /**
     * Returns epoch times in ascending order over all schedules and datasets in the table, with
     * exclude regions applied.
     */
    public long[] selectSampleTimestamps(long start, long end) {
        String excludeStatment = buildExcludeStatment(start, end);
        String sql = String.format(
                "SELECT timestamp FROM %s WHERE (timestamp BETWEEN %s AND %s) %s ORDER BY timestamp", tableName,
                epochToLogger(start), epochToLogger(end), excludeStatment.isEmpty() ? "" : excludeStatment);
        List<Long> timestamps = getQueryRunner().fetch(rs -> loggerToEpoch(rs.getLong("timestamp")), sql);
        // Copies into a primitive array because the query runner returns boxed Longs.
        long[] result = new long[timestamps.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = timestamps.get(i);
        }
        return result;
    }

    /**
     * Also clears the same dataset from the four downsample tables, so reduced-resolution copies
     * do not outlive the full data.
     */
    public void clear(int datasetId) {
        deleteAllEntries(tableName, datasetId);

        deleteAllEntries("dataDownsample10", datasetId);
        deleteAllEntries("dataDownsample100", datasetId);
        deleteAllEntries("dataDownsample1000", datasetId);
        deleteAllEntries("dataDownsample10000", datasetId);
    }

    protected String buildExcludeStatment(long start, long end) {
        StringBuilder statement = new StringBuilder();
        // Only enabled regions count; the start and end arguments are passed on, and every enabled
        // region found is applied.
        List<ExcludeRegion> excludeRegions = retrieveExcludeRegions(start, end)
                .stream().filter(r -> r.isEnabled())
                .collect(Collectors.toList());
        for (int i=0; i<excludeRegions.size(); i++) {
            ExcludeRegion r = excludeRegions.get(i);
            // Each clause begins with AND so the whole string can follow the range clause
            // directly.
            statement.append(" AND ");
            statement.append(" (timestamp NOT BETWEEN ");
            statement.append(epochToLogger(r.getStart()));
            statement.append(" AND ");
            statement.append(epochToLogger(r.getEnd()));
            statement.append(") ");
        }

        return statement.toString();
    }

    protected String createSampleInsertStatement(String table, int[] channelIndices) {
        // The three fixed columns come first so parameter positions 1 to 3 stay stable. Two
        // channels give "INSERT INTO t(datasetId, scheduleId, timestamp, c1, c2) VALUES(?, ?,
        // ?,?,?)", where c1 and c2 are the names DataColumns.name returns.
        StringBuilder columns = new StringBuilder("datasetId, scheduleId, timestamp");
        StringBuilder values = new StringBuilder("?, ?, ?");
        for (int c : channelIndices) {
            columns.append(String.format(", %s", DataColumns.name(c)));
            values.append(",?");
        }
        return String.format("INSERT INTO %s(%s) VALUES(%s)", table, columns.toString(), values.toString());
    }

    protected List<Sample> selectSampleData(int[] channelIndices, String table, String criteria) {
        // Requested channels without a column in the table are dropped, so their readings are
        // never set on the returned samples.
        List<Integer> channelsAvailable = new ArrayList<>();
        for (int c : channelIndices) {
            if (tableHasColumn(table, DataColumns.name(c))) {
                channelsAvailable.add(c);
            }
        }

        final RowMapper<Sample> converter = rs -> {
            Sample sample = new Sample(loggerToEpoch(rs.getLong("timestamp")));
            // idx is the row id aliased in the SELECT below, kept apart from the columns that *
            // brings in.
            sample.setId(rs.getInt("idx"));
            sample.setScheduleId(rs.getInt("scheduleId"));

            for (int c : channelsAvailable) {
                try {
                    double d = rs.getDouble(DataColumns.name(c));
                    // SQL NULL becomes NaN, the inverse of the update methods, which store
                    // non-finite readings as NULL.
                    d = rs.wasNull() ? Double.NaN : d;
                    sample.setReading(c, d);
                } catch (SQLException e) {
                    // A missing column is ignored for that channel; any other SQLException is
                    // rethrown.
                    if (!e.getMessage().startsWith("no such column")) {
                        throw e;
                    }
                }
            }

            return sample;
        };

        return getQueryRunner().fetch(converter, String.format("SELECT id as idx,* FROM %s %s", table, criteria));
    }

    public List<Sample> selectSampleData(int scheduleId, int[] channelIndices) {
        // Returns every row of the schedule in time order, with no range or exclusion filter.
        String criteria = String.format(Locale.ENGLISH, "WHERE scheduleId = %d ORDER BY timestamp", scheduleId);
        return selectSampleData(channelIndices, "data", criteria);
    }

    public List<Sample> selectDataSamples(int[] channelIndices, long start, int numberOfSamples) {
        // The logger start is clamped to at least 0, and LIMIT caps the number of samples returned
        // from that point forward.
        String criteria = String.format("WHERE timestamp >= %s ORDER BY timestamp LIMIT %s", Math.max(0L, epochToLogger(start)), numberOfSamples);
        return selectSampleData(channelIndices, "data", criteria);
    }

    public int insertThumnailSampleDataMap(int datasetId, List<Sample> downSampledDataMap, int[] thumbnailChannelIndices) {
        return 0;
    }

    public int updateSampleDataMap(List<Sample> samples, int[] channelIndices) {
        // Boxes the array and uses the list overload, which matches rows on timestamp alone.
        return updateSampleDataMap(
                samples,
                Arrays.stream(channelIndices).boxed().collect(Collectors.toList()));
    }

    public int updateSampleDataMap(List<Sample> samples, List<Integer> channelIndices) {
        // Empty or missing input is logged and reported as 0 updated samples instead of throwing.
        if (samples == null || samples.isEmpty() || channelIndices == null || channelIndices.isEmpty()) {
            String sampleString = samples == null ? "null" : (samples.isEmpty() ? "empty" : "[samples]");
            String channelString = channelIndices == null ? "null" : channelIndices.toString();
            LOG.error(String.format("Invalid parameters passed to updateSampleDataMap: %s %s", sampleString, channelString));
            return 0;
        }

        int numberOfEntries = 0;
        StringBuilder query = new StringBuilder();
        query.append("UPDATE data SET ");

        for (int i=0; i<channelIndices.size(); i++) {
            query.append(DataColumns.name(channelIndices.get(i))).append(" = ?");
            if (i < channelIndices.size()-1) {
                query.append(",");
            }
        }
        // Every row with this timestamp is updated, whatever its dataset or schedule.
        query.append(" WHERE timestamp = ?");

        int size = channelIndices.size();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query.toString())) {
            for (Sample sample : samples) {
                // The timestamp goes last, at size+1, after the size channel values at positions 1
                // to size.
                statement.setLong(size+1, epochToLogger(sample.getTimestamp()));
                for (int i=0; i<size; i++) {
                    Double d = sample.getReading(channelIndices.get(i));
                    // Null, NaN and infinite readings are written as SQL NULL.
                    statement.setObject(i+1, d == null || !Double.isFinite(d) ? null : d);
                }
                statement.addBatch();
                numberOfEntries++;
            }
            statement.executeBatch();

        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        // Counts samples sent in the batch, not rows the database reports as changed.
        return numberOfEntries;
    }

    public int updateSampleDataMap(List<Sample> samples, int[] channelIndices, int scheduleId) {
        if (samples == null || samples.isEmpty() || channelIndices == null || channelIndices.length == 0) {
            String sampleString = samples == null ? "null" : (samples.isEmpty() ? "empty" : "[samples]");
            String channelString = channelIndices == null ? "null" : Arrays.toString(channelIndices);
            LOG.error(String.format("Invalid parameters passed to updateSampleDataMap: %s %s", sampleString, channelString));
            return 0;
        }

        StringBuilder query = new StringBuilder();
        query.append("UPDATE data SET ");

        for (int i=0; i<channelIndices.length; i++) {
            query.append(DataColumns.name(channelIndices[i])).append(" = ?");
            if (i < channelIndices.length-1) {
                query.append(",");
            }
        }
        // Adding scheduleId restricts the update to that schedule's row at the timestamp, and the
        // whole batch is committed once.
        query.append(" WHERE timestamp = ? AND scheduleId = ?");

        int size = channelIndices.length;
        int numberOfEntries = 0;
        try (Connection connection = getConnection();
             RskTransaction txn = new RskTransaction(connection);
             PreparedStatement statement = connection.prepareStatement(query.toString())) {

            for (Sample sample : samples) {
                for (int i = 0; i < size; i++) {
                    Double d = sample.getReading(channelIndices[i]);
                    statement.setObject(i+1, d == null || !Double.isFinite(d) ? null : d);
                }
                statement.setLong(size+1, epochToLogger(sample.getTimestamp()));
                // Positions: channels 1 to size, timestamp at size+1, scheduleId at size+2.
                statement.setInt(size+2, scheduleId);
                statement.addBatch();
                numberOfEntries++;
            }
            statement.executeBatch();
            txn.commit();

        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        return numberOfEntries;
    }

    private void addDataTableColumns(Integer[] indicies) {
        for (Integer index : indicies) {
            if (Objects.nonNull(index)) {
                addDataTableColumn(index);
            }
        }
    }

    /**
     * Checking first makes this idempotent, since adding an existing column would fail.
     */
    private void addDataTableColumn(int index) {
        if (tableHasColumn(tableName, DataColumns.name(index))) {
            return;
        }
        executeSql(String.format("ALTER TABLE %s ADD %s DOUBLE", tableName, DataColumns.name(index)));
    }

    /**
     * Deletes all of the samples associated with a specific schedule.
     *
     * @param scheduleId the id of the schedule
     */
    public void deleteSamplesByScheduleId(int scheduleId) {
        // Removes the rows from the current table only; the downsample tables are not touched
        // here.
        executeSql(String.format(Locale.ENGLISH, "DELETE FROM %s WHERE scheduleId = %d", tableName, scheduleId));
    }

    /**
     * A missing column is ignored, so removing a channel twice does nothing.
     */
    public void deleteDataColumn(int channelOrder) {
        if (!tableHasColumn(tableName, DataColumns.name(channelOrder))) {
            return;
        }

        executeSql(String.format("ALTER TABLE %s DROP COLUMN %s", tableName, DataColumns.name(channelOrder)));
    }

    /**
     * Selects the nth numbers of samples before and after the given timestamps.
     *
     * @param scheduleId the id of the schedule
     * @param channelIndices given channel indicices
     * @param start timestamp in ms epoch
     * @param windowSize size of window around given timestamp in samples
     * @return samples
     */
    public List<Sample> selectTideSampleData(int scheduleId, int[] channelIndices, long start, int windowSize) {
        // Each subquery finds the rowid of the sample at exactly start. For rowid 500 and window
        // 10, rows 490 to 510 of that schedule are returned. Without an exact match the subquery
        // is NULL and no rows come back.
        String criteria = String.format(Locale.ENGLISH, "WHERE scheduleId = %d AND rowid BETWEEN (select rowid FROM data WHERE timestamp == %d) - %d\n" +
                        "    AND (select rowid FROM data WHERE timestamp == %d) + %d\n" +
                        "    ORDER BY timestamp\n",
                        scheduleId, epochToLogger(start), windowSize, epochToLogger(start), windowSize);
        return selectSampleData(channelIndices, "data", criteria);
    }

    /**
     * Selects the sample index for a given timestamp in the table.
     *
     * @param datasetId the id of the dataset
     * @param timestamp the timestamp of the sample to find
     * @return the row id of the sample with the given timestamp, or 0 if there is none
     */
    public int selectSampleIndex(int datasetId, long timestamp) {
        final String sql = "SELECT _rowid_ FROM data WHERE datasetId = ? AND timestamp = ?";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setInt(1, datasetId);
            statement.setLong(2, epochToLogger(timestamp));
            // Stays 0 when no row matches; only the first matching row's id is used.
            int sampleIndex = 0;
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    sampleIndex = rs.getInt(1);
                }
            }
            return sampleIndex;
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
    }

    /**
     * Same as the SortedSet overload, but the rows go in the set's own iteration order.
     */
    public int insertSamples(int datasetId, int scheduleId, Set<Sample> samples, int[] channelIndices) {
        String sql = createSampleInsertStatement(tableName, channelIndices);
        return insertSamples(datasetId, scheduleId, sql, samples, channelIndices);
    }
}
