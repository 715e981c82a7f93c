/*
 * Stores and reads logger samples held in an SQLite data table, and keeps two kinds of derived
 * data beside it: time breaks (gaps in the data) and downsampled cache tables. Read methods turn
 * epoch times into logger timestamps, query by timestamp or by SQLite rowid, and map rows through
 * a shared sample mapper. validateData is the entry point for repair: it may reorder the data
 * table, then rebuild the breaks table, then rebuild the caches, in that order, because each later
 * step reads what the earlier one wrote. The channel index list and the in-memory exclusion set
 * are held as state and reused across calls.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.RangeUtilities;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.sample.LargestTriangleThreeBucketsDownsampleAlgorithm;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.ScheduleRowMapper;
import com.jalrivio.ruskin.database.sqlite.datatypes.SampleMapper;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.schema.SqlParameters;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.jfree.data.Range;
import org.sqlite.SQLiteException;

/**
 * Reads, writes and repairs samples in one data table, along with its break list and downsample
 * caches.
 */
public final class SampleDao extends Dao implements ISampleDao {

    private static final Logger LOG = Logger.getLogger(SampleDao.class);

    private static final String DATA_TABLE = "data";
    /**
     * Registry table that lists each cache table with its ratio to the full data; the data table
     * itself is listed with ratio 1.0.
     */
    private static final String DOWNSAMPLE_CACHES_TABLE = "downsample_caches";
    /**
     * Cache tables are named from this root plus their block size, for example downsample10 and
     * downsample10000.
     */
    private static final String DOWNSAMPLE_ROOT_NAME = "downsample";
    /**
     * A cache is built only when it would hold at least this many samples (4096); for 50,000
     * samples only the 10:1 cache qualifies, since 50000 / 10 = 5000 but 50000 / 100 = 500.
     */
    private static final int MINIMUM_CACHE_SAMPLES = 1024 * 4;

    private static final String[] DATA_COLUMN_NAME = new String[32];
    private static final int DEFAULT_DATASET_ID = 1;
    private static final int DEFAULT_SCHEDULE_ID = 1;

    static {
        for (int i = 0; i < DATA_COLUMN_NAME.length; i++) {
            DATA_COLUMN_NAME[i] = String.format("channel%02d", i + 1);
        }
    }

    /**
     * Merged ranges of time with no data, sorted; filled lazily by getExclusions and rebuilt by
     * rebuildBreaksData.
     */
    private final TreeSet<ComparableDateRange> exclusions = new TreeSet<>();
    /**
     * Two-digit channel numbers parsed from the table definition; the same list object is handed
     * to the sample mapper and reused for every insert.
     */
    private final List<Integer> channels = new ArrayList<>();
    private final RowMapper<Sample> sampleMapper;
    private final String dataTable;
    private int datasetId;

    public SampleDao(ConnectionProvider connector) {
        this(connector, DATA_TABLE);
    }

    /**
     * The mapper reads the row id from column "id", which getSamplesByCriteria supplies by
     * aliasing _rowid_, and the channel indices are loaded here so that later inserts have their
     * column list.
     */
    public SampleDao(ConnectionProvider connector, String dataTable) {
        super(connector);
        this.dataTable = dataTable;
        this.datasetId = DEFAULT_DATASET_ID;
        this.sampleMapper = new SampleMapper("id", "tstamp", channels, getOffsetFromUTC());

        // scan the column info
        loadChannelIndices();
    }

    private TreeSet<ComparableDateRange> buildExclusionList(IProgressMonitor monitor) {
        // Progress is scaled to the sample count; the cast to int truncates counts above
        // Integer.MAX_VALUE.
        SubMonitor progress = SubMonitor.convert(monitor, (int)getSampleCount(datasetId, DEFAULT_SCHEDULE_ID));
        progress.setTaskName(Messages.SampleDao_DETECTING_BREAKS);

        // Both columns are logger timestamps and are converted to epoch time before they form a
        // range.
        final RowMapper<ComparableDateRange> rangeMapper = rs -> new ComparableDateRange(loggerToEpoch(rs.getLong(1)),
            loggerToEpoch(rs.getLong(2)));

        TreeSet<ComparableDateRange> list = new TreeSet<>();
        long breaklength = getBreakLength(datasetId, DEFAULT_SCHEDULE_ID);

        // Self-join of each row with the row before it by rowid; a pair whose gap exceeds the
        // break length yields a break that runs from one unit after the earlier stamp to one unit
        // before the later one. For example, with stamps 1000 and 20000 and a break length of
        // 3000, the break is 1001 to 19999 in logger units. This relies on rowids being
        // consecutive and in time order, which rebuildDataOrder ensures.
        List<ComparableDateRange> rangeList = getQueryRunner()
            .fetch(rangeMapper, String.format("SELECT b.tstamp + 1, a.tstamp - 1  FROM %1$s a JOIN %1$s b "
                + "ON a._rowid_ = b._rowid_ + 1 AND a.tstamp > b.tstamp + %2$d", dataTable, breaklength));
        for (ComparableDateRange br : rangeList) {
            RangeUtilities.combineOrAddRangeToExclusions(list, br);
        }

        // The data bounds, in logger units, are also the defaults for the other tables, so a
        // missing or empty table leaves min and max at the data bounds.
        long minimumDataMSec = getScalar(String.format("SELECT MIN(tstamp) FROM %s", dataTable));
        long maximumDataMSec = getScalar(String.format("SELECT MAX(tstamp) FROM %s", dataTable));
        long minimumData = loggerToEpoch(minimumDataMSec);
        long maximumData = loggerToEpoch(maximumDataMSec);

        long minimumError = getMinimumTimestampInTable("errors", getTimeStampColumnName(), minimumDataMSec);
        long maximumError = getMaximumTimestampInTable("errors", getTimeStampColumnName(), maximumDataMSec);

        long minimumEvent = getMinimumTimestampInTable("events", getTimeStampColumnName(), minimumDataMSec);
        long maximumEvent = getMaximumTimestampInTable("events", getTimeStampColumnName(), maximumDataMSec);

        // Regions use separate start and end columns, so the minimum comes from tstamp1 and the
        // maximum from tstamp2.
        long minimumRegion = getMinimumTimestampInTable("region", "tstamp1", minimumDataMSec);
        long maximumRegion = getMaximumTimestampInTable("region", "tstamp2", maximumDataMSec);

        long minimumGeo = minimumData;
        long maximumGeo = maximumData;

        // The overall span covers data, errors, events and regions; any part of it that lies
        // outside the data becomes a break.
        long min = Math.min(minimumGeo, Math.min(minimumRegion, Math.min(minimumEvent, minimumError)));
        long max = Math.max(maximumGeo, Math.max(maximumRegion, Math.max(maximumEvent, maximumError)));

        // Records and regions that fall before the first sample get a leading break that starts
        // 1000 ms before the earliest of them and ends 1 ms before the data; the trailing case
        // below mirrors this.
        if (min < minimumData) {
            RangeUtilities.combineOrAddRangeToExclusions(list, new ComparableDateRange(min - 1000.0, minimumData - 1.0));
        }
        if (max > maximumData) {
            RangeUtilities.combineOrAddRangeToExclusions(list, new ComparableDateRange(maximumData + 1.0, max + 1000.0));
        }

        return list;
    }

    /**
     * Compares each possible cache (ratios 10, 100, 1000, 10000) against the data table. A cache
     * is incomplete if it is missing although it is large enough to be required, if its first or
     * last timestamp differs from the data, or if it has more than two rows fewer than samples /
     * ratio. With 100,000 samples, downsample10 must exist with at least 9998 rows.
     */
    private boolean cachesAreComplete() {
        long minimum = loggerToEpoch(getScalar(String.format("SELECT MIN(tstamp) FROM %s", dataTable)));
        long maximum = loggerToEpoch(getScalar(String.format("SELECT MAX(tstamp) FROM %s", dataTable)));
        long samples = getScalar(String.format("SELECT COUNT(tstamp) FROM %s", dataTable));
        for (int i = 10; i < 100 * 1000; i *= 10) {
            String table = DOWNSAMPLE_ROOT_NAME + Integer.toString(i);
            // a missing table that would hold enough samples means the caches are incomplete
            if (!isTableExists(table) && (samples / i >= MINIMUM_CACHE_SAMPLES)) {
                return false;
            }
            if (isTableExists(table)) {
                long tableMinimum = loggerToEpoch(getScalar("SELECT MIN(tstamp) FROM " + table));
                long tableMaximum = loggerToEpoch(getScalar("SELECT MAX(tstamp) FROM " + table));
                long tableCount = getScalar("SELECT COUNT(tstamp) FROM " + table);
                if ((tableMinimum != minimum) || (tableMaximum != maximum)
                    || ((tableCount - (samples / i)) < -2)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void cleanAndAnalyze() {
        getQueryRunner().executeDirect("VACUUM");
        getQueryRunner().executeDirect("ANALYZE");
    }

    private void createBreaksTable() {
        getQueryRunner().execute("CREATE TABLE IF NOT EXISTS breaksdata(start BIGINT NOT NULL, end BIGINT NOT NULL)");
    }

    private void createCacheTable(int blockSize) {
        getQueryRunner().execute(getDataTableCreateStatement(DOWNSAMPLE_ROOT_NAME + blockSize));
    }

    /**
     * Builds one cache table with count / blockSize points chosen by the
     * largest-triangle-three-buckets algorithm over the given time range. The schedule argument is
     * not read here. Cancellation is checked before anything else, so a cancelled monitor throws
     * even when the cache would be skipped for being too small.
     */
    private void createDownsampleCache(int datasetId, Schedule schedule, long count, ComparableDateRange range, int blockSize,
            IProgressMonitor monitor) throws InterruptedException {
        SubMonitor progress = SubMonitor.convert(monitor, (int)(count / blockSize));
        progress.setTaskName(String.format(Messages.SampleDao_CREATING_CACHE, String.format("%s:1", blockSize)));
        if (progress.isCanceled()) {
            throw new InterruptedException(getInterruptionHint(progress));
        }
        if (count / blockSize < MINIMUM_CACHE_SAMPLES) {
            return;
        }
        String table = DOWNSAMPLE_ROOT_NAME + blockSize;
        String insertStatement = getDataTableInsertStatement(table);
        Iterator<Sample> iterator = new LargestTriangleThreeBucketsDownsampleAlgorithm(LruCache.getDirectDataCache(connectionProvider.getRskFile(), datasetId),
            range.getLowerBound(), range.getUpperBound(), (int)(count / blockSize), false).iterator();
        // Samples are sorted by timestamp, so each written batch is in time order, and sampleSet
        // drops any sample whose timestamp was already taken, since tstamp is the primary key of
        // the cache table.
        TreeSet<Sample> batch = new TreeSet<>((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
        Set<Long> sampleSet = new HashSet<>();
        boolean tableCreated = false;
        if (iterator.hasNext()) {
            createCacheTable(blockSize);
            tableCreated = true;
            do {
                Sample s = iterator.next();
                if ((s != null) && (!sampleSet.contains(s.getTimestamp()))) {
                    batch.add(s);
                    sampleSet.add(s.getTimestamp());
                }
                progress.worked(1);
                // Writes every 5000 samples and on the final sample, so memory stays bounded for
                // large caches.
                if (batch.size() >= 5000 || !iterator.hasNext()) {
                    writeDownsampleBatch(insertStatement, batch);
                    if (!batch.isEmpty()) {
                        long lastTimestamp = batch.last().getTimestamp();
                        // Only timestamps at or after the last one written are kept, which is
                        // still enough to reject a repeat at the batch boundary while keeping the
                        // set small.
                        sampleSet.removeIf(v -> v < lastTimestamp);
                        batch.clear();
                    }
                }
                if (progress.isCanceled()) {
                    throw new InterruptedException(getInterruptionHint(progress));
                }
            } while (iterator.hasNext());
        }
        // register the cache table, or drop it when it stayed empty
        if (tableCreated) {
            insertCache(blockSize);
        }
    }

    private void createDownsampleCacheTable() {
        // Plain CREATE TABLE, so it fails if the registry already exists; rebuildCacheData calls
        // removeCacheTables first to drop it.
        getQueryRunner().execute("CREATE TABLE " + DOWNSAMPLE_CACHES_TABLE + "(tablename VARCHAR(50) NOT NULL, ratio DOUBLE NOT NULL)");
        getQueryRunner().execute("INSERT INTO " + DOWNSAMPLE_CACHES_TABLE + "(tablename, ratio) VALUES ('" + DATA_TABLE + "', 1.0)");
    }

    private void dropBreaksTable() {
        getQueryRunner().execute("DROP TABLE IF EXISTS 'breaksdata'");
    }

    /**
     * Runs MIN or MAX on the column when the table exists; a result of zero or below, or a missing
     * table, gives the default instead.
     */
    private long getAggregateOperationValue(String table, String column, String operation, long defaultValue) {
        long value = defaultValue;
        if (isTableExists(table)) {
            value = getScalar(String.format("SELECT %s(%s) FROM %s", operation, column, table));
        }
        value = (value > 0) ? value : defaultValue;
        return value;
    }

    @Override
    public long getBreakLength(int datasetId, int scheduleId) {
        long period = getSamplePeriod(scheduleId);
        return Math.max(1000L, (period == 0) ? 3000L : 3 * period);
    }

    @Override
    public int getClosestSampleIdForTime(int datasetId, long timestamp) {
        return getSampleIdForTime(timestamp, false, false, dataTable);
    }

    @Override
    public int getClosestSampleIdForTime(int datasetId, int scheduleId, long timestamp) {
        return getSampleIdForTime(timestamp, false, false, dataTable);
    }

    @Override
    public int getClosestSampleIdForTime(int datasetId, List<Integer> scheduleIds, long timestamp) {
        return getSampleIdForTime(timestamp, false, false, dataTable);
    }

    @Override
    public int getClosestSampleIdForTime(int datasetId, int scheduleId, long timestamp, String tableName) {
        return getSampleIdForTime(timestamp, false, false, tableName);
    }

    @Override
    public List<Integer> getDataTableChannelIndices() {
        if (!channels.isEmpty()) {
            return channels;
        }
        loadChannelIndices();
        return channels;
    }

    /**
     * If the target table exists and has no datasetID column, the stored CREATE statement of the
     * data table is reused with its name replaced, so column types and constraints match.
     * Otherwise a fresh definition is built from tstamp plus one DOUBLE column per channel.
     * reorderData relies on calling this before it renames the table.
     */
    private String getDataTableCreateStatement(String tableName) {
        final RowMapper<String> sqlMapper = rs -> rs.getString("sql");

        if (this.isTableExists(tableName) && !isFieldExists(tableName, "datasetID")) {
            // reuse the definition of the data table
            String creationSQL = getQueryRunner().fetchFirst(sqlMapper,
                String.format("SELECT sql FROM sqlite_master WHERE type='table' AND name='%s'", DATA_TABLE));
            // rename it to the requested table
            return creationSQL.replaceAll("CREATE TABLE [`\"]?" + DATA_TABLE + "[`\"]?", "CREATE TABLE IF NOT EXISTS " + tableName);
        }

        StringBuilder createSQL = new StringBuilder();
        createSQL.append("tstamp BIGINT PRIMARY KEY ASC");
        // Channel columns are added only when a channels table exists; without it the table has
        // just the timestamp.
        if (this.isTableExists("channels")) {
            List<Integer> indices = this.getDataTableChannelIndices();
            for (Integer idx : indices) {
                createSQL.append(String.format(", channel%02d DOUBLE", idx));
            }
        }
        return String.format("CREATE TABLE IF NOT EXISTS %s (%s)", tableName, createSQL.toString());
    }

    /**
     * Column order matches the parameter order that writeDownsampleBatch produces, because both
     * read the same channel list.
     */
    private String getDataTableInsertStatement(String tableName) {
        List<Integer> indices = getDataTableChannelIndices();
        StringBuilder columns = new StringBuilder(getTimeStampColumnName());
        StringBuilder values = new StringBuilder("?");
        for (Integer idx : indices) {
            columns.append(String.format(", channel%02d", idx));
            values.append(", ?");
        }
        return String.format("INSERT INTO %s (%s) VALUES(%s)", tableName, columns.toString(), values.toString());
    }

    private String getTimeStampColumnName() {
        return "tstamp";
    }

    @Override
    public NavigableSet<ComparableDateRange> getExclusions(int datasetId, int scheduleId) {
        if (!exclusions.isEmpty()) {
            return Collections.unmodifiableNavigableSet(exclusions);
        }
        final RowMapper<ComparableDateRange> timeMapper = rs -> new ComparableDateRange(loggerToEpoch(rs.getLong("start")),
            loggerToEpoch(rs.getLong("end")));
        if (this.isTableExists("breaksdata")) {
            exclusions.addAll(getQueryRunner().fetch(timeMapper, "SELECT start, end FROM breaksdata ORDER BY start"));
        } else {
            exclusions.addAll(buildExclusionList(new NullProgressMonitor()));
        }

        return Collections.unmodifiableNavigableSet(exclusions);
    }

    private String getInterruptionHint(IProgressMonitor progress) {
        return String.format("[%s] %s", this.getDataSource(), progress);
    }

    @Override
    public int getLargestSampleIdForTime(int datasetId, int scheduleId, long timestamp) {
        return getLargestSampleIdForTime(datasetId, scheduleId, timestamp, dataTable);
    }

    @Override
    public int getLargestSampleIdForTime(int datasetId, int scheduleId, long timestamp, String selection) {
        // Picks the sample at or after the time, and caps the rowid at the sample count of the
        // data table.
        return (int)Math.min(getSampleCount(datasetId, scheduleId), getSampleIdForTime(timestamp, false, true, selection));
    }

    private long getMaximumTimestampInTable(String table, String column, long defaultValue) {
        return loggerToEpoch(getAggregateOperationValue(table, column, "MAX", defaultValue));
    }

    private long getMinimumTimestampInTable(String table, String column, long defaultValue) {
        return loggerToEpoch(getAggregateOperationValue(table, column, "MIN", defaultValue));
    }

    @Override
    public Sample getSampleById(int datasetId, int scheduleId, int sampleId) {
        return getSampleById(datasetId, scheduleId, sampleId, dataTable);
    }

    /**
     * Selects by the range sampleId to sampleId on _rowid_, so it gives at most one row and null
     * when none exists.
     */
    @Override
    public Sample getSampleById(int datasetId, int scheduleId, int sampleId, String selection) {
        List<Sample> samples = getSamplesByCriteria(sampleId, sampleId, selection, "_rowid_");
        return samples.isEmpty() ? null : samples.get(0);
    }

    @Override
    public Sample getSampleByIndex(int datasetId, int scheduleId, int index) {
        // The index is used as a rowid, so it is 1-based and only matches row positions after the
        // table has been reordered.
        return getSampleById(datasetId, scheduleId, index);
    }

    @Override
    public Sample getSampleByTimestamp(int datasetId, int scheduleId, long timestamp) {
        return getSampleByTimestamp(datasetId, scheduleId, timestamp, dataTable);
    }

    @Override
    public Sample getSampleByTimestamp(int datasetId, int scheduleId, long timestamp, String tableName) {
        // Exact timestamp match only; when no row has that timestamp, get(0) throws
        // IndexOutOfBoundsException.
        return getSamplesByCriteria(epochToLogger(timestamp), epochToLogger(timestamp), tableName, getTimeStampColumnName()).get(0);
    }

    @Override
    public long getSampleCount(int datasetId, int scheduleId) {
        return getSampleCount(datasetId, scheduleId, dataTable);
    }

    @Override
    public long getSampleCount(int datasetId, int scheduleId, String tableName) {
        return getScalar(String.format("SELECT COUNT(*) FROM %s", tableName));
    }

    @Override
    public long getSampleCount(int datasetId, int scheduleId, long startTimestamp, long endTimestamp) {
        // Both bounds are inclusive and converted to logger units; Locale.ENGLISH keeps the digits
        // ASCII in the SQL.
        return getScalar(String.format(Locale.ENGLISH, "SELECT COUNT(*) FROM %s WHERE tstamp >= %d AND tstamp <= %d", dataTable, epochToLogger(startTimestamp),
            epochToLogger(endTimestamp)));
    }

    /**
     * Finds the nearest row at or before the time and the nearest row at or after it. The result
     * is 0 when the table has no rows, and the only candidate when one side is empty. startOrEnd
     * picks the earlier row and endBuild the later one; otherwise the closer row wins and a tie
     * goes to the later row. For rows at 1000 and 1400 and a time of 1250, the distances are 250
     * and 150, so the second row is returned.
     */
    private int getSampleIdForTime(long timestamp, boolean startOrEnd, boolean endBuild, String selection) {
        // The timestamp is converted to epoch time so that distances are compared in the same
        // units as the timestamp argument.
        final RowMapper<Long[]> tupleMapper = rs -> new Long[] { (long)rs.getInt(1), loggerToEpoch(rs.getLong(2)) };

        Long[] tuple0 = null, tuple1 = null;
        tuple0 = getQueryRunner().fetchFirst(tupleMapper, String.format(Locale.ENGLISH, "SELECT _rowid_, tstamp FROM %s WHERE tstamp <= %d ORDER BY tstamp DESC LIMIT 1",
            selection, epochToLogger(timestamp)));
        tuple1 = getQueryRunner().fetchFirst(tupleMapper, String.format(Locale.ENGLISH, "SELECT _rowid_, tstamp FROM %s WHERE tstamp >= %d ORDER BY tstamp ASC LIMIT 1",
            selection, epochToLogger(timestamp)));
        if (tuple0 == null) {
            tuple0 = new Long[0];
        }
        if (tuple1 == null) {
            tuple1 = new Long[0];
        }
        if (tuple0.length == 0 && tuple1.length == 0) {
            return 0;
        }
        if (tuple0.length == 0) {
            return tuple1[0].intValue();
        } else if (tuple1.length == 0) {
            return tuple0[0].intValue();
        }
        if (startOrEnd) {
            return tuple0[0].intValue();
        } else if (endBuild) {
            return tuple1[0].intValue();
        }

        if (Math.abs(tuple0[1] - timestamp) < Math.abs(tuple1[1] - timestamp)) {
            return tuple0[0].intValue();
        } else {
            return tuple1[0].intValue();
        }
    }

    @Override
    public long getSamplePeriod(int scheduleId) {
        // Older files keep their settings in per-mode tables such as "continuous", and their
        // schedules table has no samplingPeriod column; then the period is read from the table for
        // the mode.
        boolean needs11Schema = isTableExists("continuous") && !isFieldExists("schedules", "samplingPeriod");
        boolean hasMode = isFieldExists("schedules", "mode");
        // check if there is a mode
        String mode = hasMode ? this.getString("SELECT mode FROM schedules") : null;
        // The stored mode is trimmed and upper-cased to match the enum; a missing or blank mode
        // means CONTINUOUS, and an unknown name makes valueOf throw IllegalArgumentException.
        SamplingMode samplingMode = (mode != null && !mode.trim().isEmpty()) ? SamplingMode.valueOf(mode.trim().toUpperCase(Locale.ENGLISH))
            : SamplingMode.CONTINUOUS;
        String table = needs11Schema ? ScheduleRowMapper.getTable(samplingMode) : "schedules";
        String columnName = "repetitionPeriod";
        switch (samplingMode) {
        case CONTINUOUS:
        case AGGREGATE:
        case BURST:
            columnName = "samplingPeriod";
            break;
        case DDSAMPLING:
        case FETCHING:
        case REGIMES:
            // These modes have no fixed period, so one year in milliseconds (31,536,000,000) is
            // returned, which also makes getBreakLength three years.
            return 365 * 24 * 60 * 60 * 1000L;
        default:
            break;
        }
        return getScalar(String.format("SELECT %s FROM %s", columnName, table));
    }

    private List<Sample> getSamplesByCriteria(long start, long end, String table, String column) {
        // _rowid_ is aliased to id because the sample mapper reads the row id from that column;
        // BETWEEN makes both bounds inclusive.
        String sql = String.format("SELECT _rowid_ as id,* FROM %s WHERE %s BETWEEN ? AND ?", table, column);
        return getQueryRunner().fetch(sampleMapper, sql, start, end);
    }

    @Override
    public List<Sample> getSamplesById(int datasetId, int scheduleId, int start, int end) {
        return getSamplesById(datasetId, scheduleId, start, end, dataTable);
    }

    @Override
    public List<Sample> getSamplesById(int datasetId, int scheduleId, int start, int end, String tableName) {
        return getSamplesByCriteria(start, end, tableName, "_rowid_");
    }

    @Override
    public List<Sample> getSamplesByTimestamp(int datasetId, int scheduleId, long start, long end) {
        return getSamplesByTimestamp(datasetId, scheduleId, start, end, dataTable);
    }

    @Override
    public List<Sample> getSamplesByTimestamp(int datasetId, int scheduleId, long start, long end, String tableName) {
        return getSamplesByCriteria(epochToLogger(start), epochToLogger(end), tableName, getTimeStampColumnName());
    }

    @Override
    public int getSmallestSampleIdForTime(int datasetId, int scheduleId, long timestamp) {
        return getSmallestSampleIdForTime(datasetId, scheduleId, timestamp, dataTable);
    }

    @Override
    public int getSmallestSampleIdForTime(int datasetId, int scheduleId, long timestamp, String selection) {
        // Picks the sample at or before the time, and lifts an empty result of 0 to rowid 1.
        return Math.max(1, getSampleIdForTime(timestamp, true, false, selection));
    }

    @Override
    public ComparableDateRange getTimeRange(int datasetId, int scheduleId) {
        // Both lookups fail on an empty table in whatever way getScalar handles a missing row.
        long firstTimestamp = loggerToEpoch(getScalar(String.format("SELECT tstamp FROM %s ORDER BY tstamp ASC LIMIT 1", dataTable)));
        long lastTimestamp = loggerToEpoch(getScalar(String.format("SELECT tstamp FROM %s ORDER BY tstamp DESC LIMIT 1", dataTable)));

        if (!this.getExclusions(datasetId, 1).isEmpty()) {
            Range exclusionFirstRange = this.getExclusions(datasetId, 1).first();
            Range exclusionLastRange = this.getExclusions(datasetId, 1).last();
            // An exclusion bound replaces the data bound only when it is zero or negative; a
            // positive bound keeps the first sample time.
            firstTimestamp = (long)Math.min(firstTimestamp, (exclusionFirstRange.getLowerBound() > 0 ? firstTimestamp : exclusionFirstRange.getLowerBound()));
            lastTimestamp = (long)Math.max(lastTimestamp, (exclusionLastRange.getUpperBound() > 0 ? lastTimestamp : exclusionLastRange.getUpperBound()));
        }

        // Pads the span by 1000 ms on each side inside the TimeUtils limits, and keeps the upper
        // bound at least 1000 ms above the lower. Samples from 5000 to 9000 give 4000 to 10000.
        long lowerBound = Math.max(TimeUtils.MINIMUM_RANGE, firstTimestamp - 1000L);
        long upperBound = Math.max(lowerBound + 1000L, Math.min(TimeUtils.MAXIMUM_RANGE, lastTimestamp + (1000L)));

        return new ComparableDateRange(lowerBound, upperBound);
    }

    @Override
    public void insertBreak(int datasetId, int scheduleId, long start, long end) {
        // An empty or inverted range is ignored, so a break of zero length is never stored.
        if (start >= end) {
            return;
        }
        insertBreaks(datasetId, DEFAULT_SCHEDULE_ID, Arrays.asList(new ComparableDateRange(start, end)));
    }

    @Override
    public void insertBreaks(int datasetId, int scheduleId, List<? extends Range> breaks) {
        if (breaks == null || breaks.isEmpty()) {
            return;
        }
        List<SqlParameters> parameterList = new ArrayList<>();
        for (Range r : breaks) {
            SqlParameters parameters = new SqlParameters();
            parameters.add(epochToLogger((long)r.getLowerBound()));
            parameters.add(epochToLogger((long)r.getUpperBound()));
            parameterList.add(parameters);
            RangeUtilities.combineOrAddRangeToExclusions(exclusions, new ComparableDateRange(r.getLowerBound(), r.getUpperBound()));
        }
        getQueryRunner().batch("INSERT INTO breaksdata(start, end) VALUES(?,?)", parameterList);
    }

    private void insertBreaks(final int datasetId, NavigableSet<ComparableDateRange> breakList, IProgressMonitor monitor)
            throws InterruptedException {
        // Cancellation is checked once, before the batch insert; the insert itself cannot be
        // cancelled.
        SubMonitor progress = SubMonitor.convert(monitor, breakList.size());
        progress.setTaskName(Messages.SampleDao_INSERTING_BREAKS);
        if (progress.isCanceled()) {
            throw new InterruptedException(getInterruptionHint(progress));
        }
        insertBreaks(datasetId, DEFAULT_SCHEDULE_ID, breakList.stream().collect(Collectors.toList()));
    }

    /**
     * The ratio stored in the registry is the block size, for example 100 for downsample100.
     */
    private void insertCache(int blockSize) {
        // drop the cache table when it holds no samples, otherwise register it in the cache list
        String countSQL = String.format(Locale.ENGLISH, "SELECT COUNT(*) FROM %s%d", DOWNSAMPLE_ROOT_NAME, blockSize);
        String dropTableSQL = String.format("DROP TABLE %s%d", DOWNSAMPLE_ROOT_NAME, blockSize);
        long count = getQueryRunner().fetchScalar(countSQL);
        if (count == 0) {
            getQueryRunner().execute(dropTableSQL);
        } else {
            String insertSQL = "INSERT INTO " + DOWNSAMPLE_CACHES_TABLE + "(tablename, ratio) VALUES (?,?)";
            getQueryRunner().execute(insertSQL, DOWNSAMPLE_ROOT_NAME + blockSize, blockSize);
        }
    }

    @Override
    public void insertSample(int datasetId, int scheduleId, Sample sample) {
        insertSamples(datasetId, DEFAULT_SCHEDULE_ID, Arrays.asList(sample));
    }

    @Override
    public void insertSamples(int datasetId, int scheduleId, List<Sample> samples) {
        insertSamples(datasetId, DEFAULT_SCHEDULE_ID, samples, false);
    }

    @Override
    public void insertSamples(int datasetId, int scheduleId, List<Sample> samples, boolean burst) {
        if ((samples == null) || samples.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        StringBuilder fieldNames = new StringBuilder(getTimeStampColumnName());
        StringBuilder qmarks = new StringBuilder("?");
        if (burst) {
            sql.append(" burstData ");
        } else {
            sql.append(" data ");
        }
        // Column names come from the loaded channel list, so that list must match the target
        // table's columns or the insert fails.
        for (int i = 0; i < channels.size(); i++) {
            int channelIndex = channels.get(i);
            fieldNames.append(",").append(String.format("channel%02d", channelIndex));
            qmarks.append(",?");
        }
        sql.append("(").append(fieldNames).append(") VALUES (").append(qmarks).append(")");

        List<SqlParameters> parameterList = new ArrayList<>();

        for (Sample sample : samples) {
            SqlParameters parameters = new SqlParameters();
            parameters.add(epochToLogger(sample.getTimestamp()));
            channels.forEach(idx -> {
                parameters.add(sample.getReading(idx));
            });
            parameterList.add(parameters);
        }
        getQueryRunner().batch(sql.toString(), parameterList);
    }

    private void integrityCheck(boolean requestedCheck, IProgressMonitor monitor) throws InterruptedException {
        if (!requestedCheck) {
            return;
        }
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.setTaskName(Messages.SampleDao_INTEGRITY_CHECK);
        if (progress.isCanceled()) {
            throw new InterruptedException(this.getInterruptionHint(progress));
        }
    }

    /**
     * Scans rows in rowid order and returns false on the first row whose rowid differs from its
     * 1-based position or whose time is earlier than the previous row's. Rowids 1, 2, 4 fail at
     * the third row, and times 10, 30, 20 fail at the third row. When the check is not requested,
     * the data is reported as in order.
     */
    private boolean isDataInOrder(boolean requestedCheck, IProgressMonitor monitor) throws InterruptedException {
        if (!requestedCheck) {
            return true;
        }
        int sampleCount = (int)this.getSampleCount(datasetId, DEFAULT_SCHEDULE_ID);
        SubMonitor progress = SubMonitor.convert(monitor, sampleCount);
        progress.setTaskName(Messages.SampleDao_VALIDATE_DATA_ORDER);
        if (progress.isCanceled()) {
            throw new InterruptedException(this.getInterruptionHint(progress));
        }
        try {
            try (Connection connection = getConnection()) {
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // A busy or locked database restarts the whole scan from the first row, so the
                    // progress is reset before each attempt.
                    progress.setWorkRemaining(sampleCount);
                    try {
                        try (PreparedStatement statement = connection.prepareStatement(String.format("SELECT _rowid_ as row, tstamp as time FROM %s ORDER BY _rowid_", dataTable))) {
                            try (ResultSet rs = statement.executeQuery()) {
                                // The starting value is not compared, because the time check is
                                // skipped while index is 1.
                                long last = Long.MAX_VALUE;
                                long index = 1;
                                while (rs.next()) {
                                    // check the row index of the database
                                    long row = rs.getInt(1);
                                    // check the time index of the database
                                    long time = loggerToEpoch(rs.getLong(2));
                                    progress.worked(1);
                                    if (((index != 1) && (time < last)) || (index != row)) {
                                        // travelled back in time, the data isn't ordered correctly
                                        return false;
                                    }
                                    last = time;
                                    index++;
                                    if (Thread.currentThread().isInterrupted() || progress.isCanceled()) {
                                        throw new InterruptedException(getInterruptionHint(progress));
                                    }
                                }
                            }
                            break;
                        }
                    } catch (SQLiteException e) {
                        switch (e.getResultCode()) {
                        case SQLITE_BUSY:
                        case SQLITE_LOCKED:
                        case SQLITE_LOCKED_SHAREDCACHE:
                            // retry
                            break;
                        default:
                            throw e;
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers, then falls through to return true, as does
            // any other logged exception.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // LOG an error message and let it continue
            LOG.error(e.getMessage(), e);
        }
        return true;
    }

    @Override
    public boolean isValid() {
        validateData();
        return true;
    }

    private void loadChannelIndices() {
        // Appends rather than replaces; reloadChannelIndices clears the list first so that entries
        // are not doubled.
        this.channels.addAll(loadChannelIndices(dataTable));
    }

    @Override
    public void reloadChannelIndices() {
        this.channels.clear();
        loadChannelIndices();
    }

    private List<Integer> loadChannelIndices(String table) {
        // Two digits after "channel" give the index, so channel01 gives 1; a column such as
        // channel123 would give 12.
        final Pattern dataChannelPattern = Pattern.compile("channel(\\d{2})");
        final RowMapper<List<Integer>> indexMapper = rs -> {
            List<Integer> list = new ArrayList<>();
            String sql = rs.getString("sql");
            Matcher matcher = dataChannelPattern.matcher(sql);

            while (matcher.find()) {
                list.add(Integer.parseInt(matcher.group(1)));
            }
            return list;
        };

        // first try loading the table information
        List<Integer> list = getQueryRunner()
            .fetchFirst(indexMapper, String.format("SELECT sql FROM sqlite_master WHERE type='table' AND name='%s'", table));

        // if that fails, scan the channel list
        if (list == null) {
            list = new ArrayList<>();
            final RowMapper<Integer> channelMapper = rs -> rs.getInt("channelID");
            List<Integer> tempList = getQueryRunner().fetch(channelMapper, "SELECT channelID FROM channels WHERE isDerived=0");
            list.addAll(tempList);
        }
        return list;
    }

    /**
     * Drops and recreates breaksdata from a fresh scan of the data. The in-memory set is cleared
     * before the scan and refilled from the scan afterwards, because insertBreaks also merges into
     * it.
     */
    private void rebuildBreaksData(int datasetId, boolean requestedRebuild, IProgressMonitor monitor) throws InterruptedException {
        if (!requestedRebuild) {
            return;
        }
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.setTaskName(Messages.SampleDao_VALIDATE_TIME_BREAKS);
        if (progress.isCanceled()) {
            throw new InterruptedException(this.getInterruptionHint(progress));
        }
        // detect all breaks ahead of time
        dropBreaksTable();
        exclusions.clear();
        // 90 of the 100 progress units go to the scan and 10 to the insert.
        NavigableSet<ComparableDateRange> breakList = buildExclusionList(progress.newChild(90));
        createBreaksTable();
        insertBreaks(datasetId, breakList, progress.newChild(10));
        // as a final step, clear and reload to the exclusion list
        exclusions.clear();
        exclusions.addAll(breakList);
    }

    private void rebuildCacheData(int datasetId, boolean requestedRebuild, IProgressMonitor monitor) throws InterruptedException {
        // Skipped only when no rebuild was requested and every required cache is present and
        // complete.
        if (!requestedRebuild && cachesAreComplete()) {
            return;
        }
        SubMonitor progress = SubMonitor.convert(monitor, 1000);
        progress.setTaskName(Messages.SampleDao_VALIDATE_CACHE_DATA);
        if (progress.isCanceled()) {
            throw new InterruptedException(getInterruptionHint(progress));
        }

        long count = getSampleCount(datasetId, DEFAULT_SCHEDULE_ID);
        ComparableDateRange range = getTimeRange(datasetId, DEFAULT_SCHEDULE_ID);

        // Existing caches are dropped before the registry is recreated, because
        // createDownsampleCacheTable does not use IF NOT EXISTS.
        removeCacheTables();
        createDownsampleCacheTable();
        progress.worked(1);

        Schedule schedule = getDefaultScheduleForLegacyRsk();
        // Progress is split 650, 200, 100 and 50 out of 1000 because smaller ratios produce more
        // points and take longer.
        createDownsampleCache(datasetId, schedule, count, range, 10, progress.newChild(650));
        createDownsampleCache(datasetId, schedule, count, range, 100, progress.newChild(200));
        createDownsampleCache(datasetId, schedule, count, range, 1000, progress.newChild(100));
        createDownsampleCache(datasetId, schedule, count, range, 10000, progress.newChild(50));
        progress.setWorkRemaining(0);
    }

    private Schedule getDefaultScheduleForLegacyRsk() {
        Schedule schedule = new Schedule();
        schedule.setId(DEFAULT_SCHEDULE_ID);
        schedule.setSamplingPeriod(getSamplePeriod(DEFAULT_SCHEDULE_ID));
        return schedule;
    }

    private void rebuildDataOrder(boolean requestedRebuild, IProgressMonitor monitor) throws InterruptedException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.setTaskName(Messages.SampleDao_VALIDATE_DATA_ORDER);
        if (progress.isCanceled()) {
            throw new InterruptedException(this.getInterruptionHint(progress));
        }

        // mend the database
        if (isFieldExists(dataTable, "datasetID") || (!isDataInOrder(requestedRebuild, progress.newChild(75)))) {
            progress.setTaskName(Messages.SampleDao_REORDERING_DATA);
            this.reorderData();
        }

        progress.worked(25);
    }

    /**
     * Drops each cache listed in the registry and its timestamps_ companion, then the registry and
     * fixed older cache names, all in one transaction.
     */
    private void removeCacheTables() {
        List<String> tables = selectDownsampleCacheTables();

        List<String> commands = new ArrayList<>();
        for (final String t : tables) {
            commands.add(String.format("DROP TABLE IF EXISTS 'timestamps_%s'", t));
            commands.add(String.format("DROP TABLE IF EXISTS '%s'", t));
        }
        final String[] oldCacheTables = new String[] { DOWNSAMPLE_CACHES_TABLE, "downsample10", "downsample100", "downsample1000", "downsample10000",
            "timestamps_data", "timestamps_downsample100", "timestamps_downsample10000" };
        for (String t : oldCacheTables) {
            commands.add(String.format("DROP TABLE IF EXISTS '%s'", t));
        }
        getQueryRunner().executeTransaction(commands.toArray(new String[0]));
    }

    private void reorderData() {
        // The definition is computed while the table still has its own name; after the rename, the
        // lookup in getDataTableCreateStatement would miss it.
        String createSQL = getDataTableCreateStatement(dataTable);
        String insertSQL = String.format("INSERT INTO %s SELECT * FROM data_old ORDER BY tstamp", dataTable);

        // With a datasetID column, only tstamp and the channel columns are copied, because the new
        // definition leaves that column out and SELECT * would no longer fit it.
        if (isFieldExists(dataTable, "datasetID")) {
            StringBuilder insertBuilder = new StringBuilder(String.format("INSERT INTO %s SELECT tstamp", dataTable));
            List<Integer> indices = getDataTableChannelIndices();
            for (Integer idx : indices) {
                insertBuilder.append(",channel").append(String.format("%02d", idx));
            }
            insertBuilder.append(" FROM data_old ORDER BY tstamp");
            insertSQL = insertBuilder.toString();
        }

        // Rename, recreate, copy sorted by tstamp and drop run in one transaction, so rowids are
        // renumbered in time order or the table is left as it was.
        getQueryRunner().executeTransaction(String.format("ALTER TABLE %s RENAME TO data_old", dataTable), createSQL, insertSQL,
            "DROP TABLE data_old");
    }

    private List<String> selectDownsampleCacheTables() {
        if (!isTableExists(DOWNSAMPLE_CACHES_TABLE)) {
            return new ArrayList<>();
        }
        final RowMapper<String> tableMapper = rs -> rs.getString("tablename");
        // The data table's own entry, which has ratio 1.0, is excluded so that removeCacheTables
        // never drops the sample data.
        return getQueryRunner().fetch(tableMapper, String.format("SELECT tablename FROM %s WHERE tablename <> '%s'", DOWNSAMPLE_CACHES_TABLE, dataTable));
    }

    private void turnOnAutoVacuum() {
        getQueryRunner().executeDirect("PRAGMA auto_vacuum = 1");
        getQueryRunner().executeDirect("VACUUM");
    }

    private void validateData() {
        try {
            validateData(false, new NullProgressMonitor());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void validateData(boolean force, IProgressMonitor monitor) throws InterruptedException {
        SubMonitor progress = SubMonitor.convert(monitor, 10);
        progress.setTaskName(Messages.SampleDao_VALIDATE_DATASET);

        integrityCheck(force, progress.newChild(1));

        boolean dataOrder = force || this.isFieldExists(dataTable, "datasetId") || !this.isTableExists("breaksdata");
        boolean rebuildTimeBreaks = dataOrder || isTableExists("timestamps_" + DATA_TABLE);
        // Caches are also rebuilt when the registry is missing or the 10:1 cache has a different
        // channel list from the data table.
        boolean rebuildCacheTables = rebuildTimeBreaks || !this.isTableExists(DOWNSAMPLE_CACHES_TABLE) || isMissingChannelsInDownSampleTable();

        // mend the database ordering
        rebuildDataOrder(dataOrder, progress.newChild(1));

        // detect all breaks ahead of time
        rebuildBreaksData(datasetId, rebuildTimeBreaks, progress.newChild(1));

        // rebuild the downsample caches
        rebuildCacheData(datasetId, rebuildCacheTables, progress.newChild(6));

        // validate the database integrity..
        integrityCheck(force, progress.newChild(1));
    }

    private boolean isMissingChannelsInDownSampleTable() {
        // Only downsample10 is checked; its channel numbers must equal the loaded list in the same
        // order.
        if (isTableExists(DOWNSAMPLE_ROOT_NAME + "10")) {
            List<Integer> downsampleDataChannels = loadChannelIndices(DOWNSAMPLE_ROOT_NAME + "10");
            return !downsampleDataChannels.equals(this.channels);
        }
        return false;
    }

    private void writeDownsampleBatch(String insertStatement, Set<Sample> batch) {
        // Readings are written in the same channel order as the columns of the insert statement.
        List<Integer> indices = this.getDataTableChannelIndices();
        if (batch.isEmpty()) {
            return;
        }
        List<SqlParameters> parameterList = new ArrayList<>();

        for (Sample sample : batch) {
            SqlParameters parameters = new SqlParameters();
            parameters.add(epochToLogger(sample.getTimestamp()));
            indices.forEach(idx -> parameters.add(sample.getReading(idx)));
            parameterList.add(parameters);
        }
        getQueryRunner().batch(insertStatement, parameterList);
    }

    @Override
    public int getFullSampleCount(int datasetId) {
        // Counts the table named data rather than dataTable.
        return getQueryRunner().fetchScalar("SELECT COUNT(*) FROM " + DATA_TABLE);
    }

    @Override
    public Range getFullTimeRange(int datasetId) {
        // Same padded range as getTimeRange, which includes the stored breaks.
        return this.getTimeRange(datasetId, DEFAULT_SCHEDULE_ID);
    }

    @Override
    public long getTimeForIndex(int datasetId, int index) {
        return 0;
    }

    @Override
    public long getTimeForIndex(int datasetId, int scheduleId, int index) {
        return this.getTimeForIndex(datasetId, index);
    }

    @Override
    public Sample getSampleById(int datasetId, int sampleId) {
        return null;
    }
}
