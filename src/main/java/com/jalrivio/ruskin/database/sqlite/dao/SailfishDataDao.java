/*
 * Reads and writes timestamped samples in a SQLite table whose key is scheduleId plus timestamp,
 * with one DOUBLE column per channel added on demand. Inserts bind scheduleId, a converted
 * timestamp and one reading per channel into a generated INSERT OR IGNORE statement, and run it in
 * batches inside one transaction. Reads build a WHERE/ORDER BY clause string and hand it to the
 * shared selectSampleData, which reads only the requested channels that exist as columns. Caller
 * epoch times are turned into the stored timestamp form with epochToLogger, and turned back with
 * loggerToEpoch when rows are mapped. Range reads can drop samples that fall inside enabled
 * exclude regions joined from the region tables.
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

public class SailfishDataDao extends DataDao
{
    /**
     * Target of insertSamples, addColumns, clear and the four-argument range selectSampleData;
     * other queries in this class name the data table literally.
     */
    protected final String tableName;

    public SailfishDataDao(ConnectionProvider connectionProvider)
    {
        super(connectionProvider);
        this.tableName = "data";
    }

    /**
     * Lets a subclass run the same logic against another table with the same layout, as
     * SailfishWaveDao does with dataWave.
     */
    protected SailfishDataDao(ConnectionProvider connectionProvider, String tableName)
    {
        super(connectionProvider);
        this.tableName = tableName;
    }

    @Override
    public void addColumns(Integer[] indicies)
    {
        addDataTableColumns(indicies);
    }

    @Override
    public void clear(int datasetId)
    {
        // The four downsampled tables are emptied along with the main table, so no downsampled
        // rows remain for the dataset.
        deleteAllEntries(tableName, datasetId);
        deleteAllEntries("dataDownsample10", datasetId);
        deleteAllEntries("dataDownsample100", datasetId);
        deleteAllEntries("dataDownsample1000", datasetId);
        deleteAllEntries("dataDownsample10000", datasetId);
    }

    @Override
    public long countSampleData(int datasetId)
    {
        return getQueryRunner().fetchLong("SELECT COUNT(*) FROM data");
    }

    @Override
    public int countSampleData(int datasetId, long start, long end)
    {
        return getQueryRunner().fetchScalar("SELECT COUNT(*) FROM data WHERE timestamp BETWEEN ? AND ? ", epochToLogger(start) , epochToLogger(end));
    }

    @Override
    public void createTable()
    {
        // scheduleId and timestamp form the primary key, so a schedule holds at most one row per
        // timestamp, and WITHOUT ROWID stores rows in that key order. Channel columns are not
        // created here; addColumns adds them later.
        this.executeSql(
                "CREATE TABLE IF NOT EXISTS data" +
                        " (\n" +
                        "    timestamp INTEGER NOT NULL,\n" +
                        "    scheduleId INTEGER NOT NULL,\n" +
                        "    PRIMARY KEY (scheduleId, timestamp)\n" +
                        "    ) WITHOUT ROWID\n"
        );

        // Serves the timestamp range filters, which often do not restrict scheduleId and so cannot
        // use the primary key's leading column.
        this.executeSql("CREATE INDEX idx_data_timestamp ON data (timestamp)");
    }

    @Override
    public int[] determineChannelsInDataTable()
    {
        List<Integer> channels = new ArrayList<>();

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("PRAGMA table_info(data)");
             ResultSet rs = statement.executeQuery()
        ) {
            // Channel numbers are parsed from column names that start with channel, e.g. a column
            // channel12 yields 12; timestamp and scheduleId fail the prefix test, and a
            // non-numeric suffix would make parseInt throw.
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

    @Override
    public int exportToAttachedDb(int datasetId, long startTime, long endTime)
    {
        // Copies every column of rows within the inclusive bounds into targetDb.data; startTime
        // and endTime are compared with the stored values as given, without epochToLogger.
        return executeSql(String.format(Locale.ENGLISH, "INSERT INTO targetDb.data SELECT * FROM data WHERE timestamp >= %d AND timestamp <= %d", startTime, endTime));
    }

    @Override
    public List<Integer> getActiveScheduleIds(long start, long end)
    {
        final String sql = "SELECT DISTINCT scheduleId FROM data WHERE timestamp BETWEEN ? AND ?";
        final RowMapper<Integer> rowMapper = (rs) -> rs.getInt("scheduleId");

        // Each distinct scheduleId with at least one row in the inclusive range; start and end are
        // bound as given.
        return getQueryRunner().fetch(rowMapper, sql, start, end);
    }

    @Override
    public long getFirstSampleTime(int datasetId)
    {
        String dataTable = "data";
       // Ascending order with LIMIT 1 yields the smallest timestamp; an empty table gives null,
       // which is reported as TimeUtils.MINIMUM_RANGE.
       final Long value = getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER,
               String.format("SELECT timestamp FROM %s ORDER BY timestamp ASC LIMIT 1", dataTable, datasetId));

        return value == null ? TimeUtils.MINIMUM_RANGE : loggerToEpoch(value);
    }

    @Override
    public long getLastSampleTime(int datasetId)
    {
        // Descending order with LIMIT 1 yields the largest timestamp, with the same MINIMUM_RANGE
        // result on an empty table.
        final Long value = getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER,
                String.format("SELECT timestamp FROM data ORDER BY timestamp DESC LIMIT 1", datasetId));


        return value == null ? TimeUtils.MINIMUM_RANGE : loggerToEpoch(value);
    }

    @Override
    public int insertSamples(int datasetId, int scheduleId, Set<Sample> samples, int[] channelIndices)
    {
        // Both overloads build the statement from the channel list and pass it to the batching
        // overload.
        final String sql = createSampleInsertStatement(tableName, channelIndices);
        return insertSamples(datasetId, scheduleId, sql, samples, channelIndices);
    }

    @Override
    public int insertSamples(int datasetId, int scheduleId, SortedSet<Sample> samples, int[] channelIndices)
    {
        final String sql = createSampleInsertStatement(tableName, channelIndices);
        return insertSamples(datasetId, scheduleId, sql, samples, channelIndices);
    }

    @Override
    public int insertSamples(int datasetId, int scheduleId, String sql, Set<Sample> samples, int[] channelIndices)
    {
        int totalInserted = 0;

        // Read once, then used to convert every sample's timestamp.
        final double offsetFromUTC = getOffsetFromUTC();

        // One connection and one transaction cover all batches; commit runs only after the final
        // batch, so an SQLException before that skips commit and is rethrown as RskFileException.
        try (Connection connection = getConnection(); // new connection
             RskTransaction txn = new RskTransaction(connection); // new Transaction
             PreparedStatement statement = connection.prepareStatement(sql)) // init statement
        {
            int batchCount = 0;
            for (Sample sample : samples)
            {
                // Parameter order matches createSampleInsertStatement: 1 is scheduleId, 2 the
                // timestamp, 3 onward one reading per channel, e.g. channelIndices {4, 9} puts
                // channel 4 at 3 and channel 9 at 4.
                statement.setInt(1, scheduleId);
                statement.setLong(2, TimeUtils.epochToLogger(sample.getTimestamp(), offsetFromUTC));

                for (int i = 0; i < channelIndices.length; i++)
                {
                    statement.setDouble(i + 3, sample.getReading(channelIndices[i]));
                }

                statement.addBatch();
                batchCount++;

                // Execute when batch size reached
                if (batchCount % getBatchSize() == 0)
                {
                    // With a batch size of 500 and 1200 samples, two batches of 500 run here and
                    // the last 200 run after the loop.
                    final int[] updateRowIndices = statement.executeBatch();
                    // Only update counts equal to 1 are added; any other count, such as 0 for a
                    // row ignored because its key already exists, is left out of the total.
                    totalInserted += Arrays.stream(updateRowIndices).boxed().filter((r) -> r == 1).count();
                    statement.clearBatch();
                }
            }

            // Runs whatever is left after the last full batch, which may be nothing, before the
            // commit.
            final int[] results = statement.executeBatch();
            txn.commit();

            totalInserted += Arrays.stream(results).boxed().filter((r) -> r == 1).count();
            return totalInserted;
        }
        catch (SQLException e)
        {
            throw new RskFileException(e);
        }
    }

    @Override
    public int insertThumnailSampleDataMap(int datasetId, List<Sample> downSampledDataMap, int[] thumbnailChannelIndices)
    {
        return 0;
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public List<Sample> selectDataSamples(int[] channelIndices, long start, int numberOfSamples)
    {
        long maxIndex = 0;
        // A converted start below zero is raised to 0, e.g. a start converting to -50 queries
        // timestamp >= 0.
        long newStart = epochToLogger(start);
        if(newStart < 0)
            maxIndex = 0;
        else
            maxIndex = newStart;

       // Up to numberOfSamples rows from all schedules, in timestamp order.
       final String criteria = String.format("WHERE timestamp >= %s ORDER BY timestamp LIMIT %s", maxIndex, numberOfSamples);

       return selectSampleData(channelIndices, "data", criteria);
    }

    @Override
    public List<Sample> selectSampleData(int scheduleId, int[] channelIndices)
    {
        // scheduleId -1 leaves out the WHERE part and returns every row; 3 gives WHERE scheduleId
        // = 3 ORDER BY timestamp.
        final String criteria = String.format("%s ORDER BY timestamp",
                (scheduleId == -1 ? "" : String.format(Locale.ENGLISH, "WHERE scheduleId = %d", scheduleId)));

        return selectSampleData(channelIndices, "data", criteria);
    }

    @Override
    public List<Sample> selectSampleData(int scheduleId, int[] channelIndices, long start, long end)
    {
        // Each exclude clause begins with AND, so it follows the BETWEEN test, e.g. schedule 2
        // with one enabled region gives WHERE scheduleId = 2 AND (timestamp BETWEEN a AND b) AND
        // (timestamp NOT BETWEEN c AND d) ORDER BY timestamp.
        final String excludeStatment = buildExcludeStatment(start, end);

        final String criteria = String.format("WHERE %s (timestamp BETWEEN %s AND %s) %s ORDER BY timestamp",
                (scheduleId == -1 ? "" : String.format("scheduleId = %s AND", scheduleId)),
                epochToLogger(start),
                epochToLogger(end),
                (excludeStatment.isEmpty() ? "" :  excludeStatment));

        return selectSampleData(channelIndices, tableName, criteria);
    }

    @Override
    public List<Sample> selectSampleDataFromIndices(int[] channelIndices, long start, long end)
    {
        // Unlike the other range reads, start and end are used as stored timestamp values without
        // epochToLogger.
        final String criteria = String.format(Locale.ENGLISH, "WHERE (timestamp BETWEEN %d AND %d) ORDER BY timestamp", start, end);

        return selectSampleData(channelIndices, "data", criteria);
    }

    @Override
    public int selectSampleIndex(int datasetId, long timestamp)
    {
        return (int) timestamp;
    }

    @Override
    public List<Sample> selectTideSampleData(int scheduleId, int[] channelIndices, long start, int windowSize)
    {
        // Spans from up to windowSize samples before start to up to windowSize samples after it
        // within one schedule; both bounds come back from the boundary queries already in stored
        // form.
        final String criteria = String.format(Locale.ENGLISH, "WHERE scheduleId = %d AND timestamp BETWEEN %d AND %d\n" +
                        "    ORDER BY timestamp\n",
                scheduleId,
                getStartTimeBoundary(scheduleId, start, windowSize),
                getEndTimeBoundary(scheduleId, start, windowSize));

        return selectSampleData(channelIndices, "data", criteria);
    }

    @Override
    public int updateSampleDataMap(List<Sample> samples, int[] channelIndices)
    {
        // Boxes the array so both overloads share the list-based update.
        return updateSampleDataMap(samples, Arrays.stream(channelIndices).boxed().collect(Collectors.toList()));
    }

    @Override
    public int updateSampleDataMap(List<Sample> samples, List<Integer> channelIndices)
    {
        int numberOfEntries = 0;

        // Null or empty input is logged and returns 0 without touching the database.
        if (samples == null || samples.isEmpty() || channelIndices == null || channelIndices.isEmpty()) {
            String sampleString = samples == null ? "null" : (samples.isEmpty() ? "empty" : "[samples]");
            String channelString = channelIndices == null ? "null" : channelIndices.toString();
            LOG.error(String.format("Invalid parameters passed to updateSampleDataMap: %s %s", sampleString, channelString));
            return numberOfEntries;
        }

        // Builds UPDATE data SET a = ?,b = ? WHERE timestamp = ?, so channel values take
        // parameters 1 to size and the timestamp takes size + 1, e.g. position 3 for two channels.
        final StringBuilder query = new StringBuilder("UPDATE ").append("data")
                .append(" SET ");

        for (int i = 0; i < channelIndices.size(); i++) {
            query.append(DataColumns.name(channelIndices.get(i)))
                    .append(" = ?");

            if (i < channelIndices.size() - 1) {
                query.append(",");
            }
        }

        query.append(" WHERE ").append("timestamp").append(" = ?");

        final int size = channelIndices.size();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query.toString())
        ) {
            for (Sample sample : samples) {
                // Rows are matched on timestamp alone, so a match updates that timestamp's rows
                // under every scheduleId.
                statement.setLong(size + 1, epochToLogger(sample.getTimestamp()));
                for (int i = 0; i < size; i++) {
                    Double d = sample.getReading(channelIndices.get(i));

                    // Null, NaN and infinite readings are written as SQL NULL.
                    statement.setObject(i + 1, (d == null || !Double.isFinite(d)) ? null : d);
                }

                statement.addBatch();
                // Counts samples batched, not rows the database reports as changed.
                numberOfEntries++;
            }

            statement.executeBatch();
        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        return numberOfEntries;
    }

    @Override
    protected String buildExcludeStatment(long start, long end)
    {
        StringBuilder statement = new StringBuilder();
        // Each enabled region adds AND (timestamp NOT BETWEEN x AND y) with bounds converted by
        // epochToLogger; with none enabled or no region tables the result is empty.
        List<ExcludeRegion> excludeRegions = retrieveExcludeRegions(start, end).stream()
                .filter((r) -> r.isEnabled())
                .collect(Collectors.toList());

        for (ExcludeRegion r : excludeRegions) {
            statement.append(" AND ");
            statement.append(" (timestamp NOT BETWEEN ");
            statement.append(epochToLogger(r.getStart()));
            statement.append(" AND ");
            statement.append(epochToLogger(r.getEnd()));
            statement.append(") ");
        }

        return statement.toString();
    }

    @Override
    protected String createSampleInsertStatement(String table, int[] channelIndices)
    {
        // Channels {1, 5} give INSERT OR IGNORE INTO t(scheduleId, timestamp, name1, name5)
        // VALUES(?, ?,?,?); OR IGNORE skips a row whose scheduleId and timestamp already exist
        // instead of failing the batch.
        StringBuilder columns = new StringBuilder("scheduleId, timestamp");
        StringBuilder values = new StringBuilder("?, ?"); // schedule id, timestamps, then data

        for (int channelIndex : channelIndices)
        {
            columns.append(String.format(", %s", DataColumns.name(channelIndex)));
            values.append(",?");
        }

        return String.format("INSERT OR IGNORE INTO %s(%s) VALUES(%s)", table, columns.toString(), values.toString());
    }

    @Override
    protected List<Sample> selectSampleData(int[] channelIndices, String table, String criteria)
    {
        // only read the requested channels that exist as columns in the table
        List<Integer> channelsAvailable = new ArrayList<>();

        // A channel with no column gets no reading set on the Sample, and the mapper never asks
        // for that column.
        for (int c : channelIndices)
            if (tableHasColumn(table, DataColumns.name(c)))
                channelsAvailable.add(c);

        final RowMapper<Sample> converter = (rs) -> {
            // The stored timestamp is turned back into epoch form with loggerToEpoch.
            Sample sample = new Sample(loggerToEpoch(rs.getLong("timestamp")));
            sample.setScheduleId(rs.getInt("scheduleId"));

            for (int c : channelsAvailable) {
                try {
                    double d = rs.getDouble(DataColumns.name(c));

                    // Infinite values and magnitudes above 1E30 become null; a stored NULL, which
                    // getDouble reports as 0 with wasNull true, becomes NaN, while a real 0 stays
                    // 0.
                    if (Double.isInfinite(d) || (Math.abs(d) > 1E30)) {
                        sample.setReading(c, null);
                    } else {
                        if (d == 0 && rs.wasNull())
                            d = Double.NaN;
                        sample.setReading(c, d);
                    }
                } catch (SQLException e) {
                    // A no such column error skips this channel and the rest of the row is still
                    // read; other errors propagate.
                    if (e.getMessage().startsWith("no such column"))
                        continue;
                    throw e;
                }
            }

            return sample;
        };

        // The query reads SELECT timestamp as idx,* FROM table criteria, so criteria must be empty
        // or start with WHERE or ORDER BY.
        return getQueryRunner().fetch(converter, String.format("SELECT timestamp as idx,* FROM %s %s", table, criteria));
    }

    private void addDataTableColumn(int index)
    {
        // An existing column is skipped, so adding the same index twice creates one DOUBLE column.
        if (tableHasColumn(tableName, DataColumns.name(index)))
            return;

        executeSql(String.format("ALTER TABLE %s ADD %s DOUBLE", tableName, DataColumns.name(index)));
    }

    private void addDataTableColumns(Integer[] indicies)
    {
        // Null entries are ignored.
        for(Integer index : indicies)
            if(Objects.nonNull(index))
                addDataTableColumn(index);
    }

    private List<ExcludeRegion> retrieveExcludeRegions(long start, long end)
    {
        // The query is skipped when either table is missing, since the join needs both.
        if (!tableExists("region") || !tableExists("regionExclude")) {
            return new ArrayList<>();
        }

        final RowMapper<ExcludeRegion> converter = (rs) -> {
            // Region bounds tstamp1 and tstamp2 are converted to epoch form; enable and type come
            // from the joined regionExclude row.
            ExcludeRegion region = new ExcludeRegion(rs.getInt("ID"), loggerToEpoch(
                    rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"),
                    rs.getString("description")
            );

            region.setEnabled(rs.getBoolean("enable"));
            region.setExcludeType(rs.getString("type"));
            return region;
        };

        // Every exclude region is loaded, whatever the start, end or datasetId, ordered by
        // tstamp1; the caller keeps only enabled ones.
        final String sql = "select REGION.id as ID, datasetId, tstamp1, tstamp2, label, description, enable, regionExclude.type as type from REGION, regionExclude"
                + " where REGION.id = regionExclude.regionId ORDER BY tstamp1";

        return getQueryRunner().fetch(converter, sql);
    }

    private long getEndTimeBoundary(int scheduleId, long start, int windowSize)
    {
        // The subquery takes up to windowSize timestamps after start in ascending order, the union
        // adds start itself, and DESC LIMIT 1 keeps the largest, e.g. windowSize 3 with later
        // timestamps 11,12,13,14 and start 10 gives 13, or 10 when none are later.
        final String sql = "SELECT * FROM (SELECT timestamp FROM data WHERE scheduleId = ? AND timestamp" +
                " > ? ORDER BY timestamp ASC LIMIT ?)" + " UNION ALL SELECT ? ORDER BY timestamp DESC limit 1";

        return getQueryRunner().fetchLong(sql, scheduleId, epochToLogger(start), windowSize, epochToLogger(start));
    }

    private long getStartTimeBoundary(int scheduleId, long start, int windowSize)
    {
        // Mirror of getEndTimeBoundary: up to windowSize timestamps before start plus start,
        // smallest kept, e.g. windowSize 2 with earlier timestamps 7,8,9 and start 10 gives 8.
        final String sql = "SELECT * FROM (SELECT timestamp FROM data WHERE scheduleId = ? AND timestamp" +
                " < ? ORDER BY timestamp DESC LIMIT ?)" + " UNION ALL SELECT ? ORDER BY timestamp ASC limit 1";

        return getQueryRunner().fetchLong(sql, scheduleId, epochToLogger(start), windowSize, epochToLogger(start));
    }
}
