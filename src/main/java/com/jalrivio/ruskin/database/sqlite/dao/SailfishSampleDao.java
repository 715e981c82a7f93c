/*
 * Reads and writes instrument samples held in SQLite tables keyed by timestamp and schedule, so
 * sample-id methods such as getClosestSampleIdForTime and getSamplesById throw
 * UnsupportedOperationException. Channel columns are found by parsing the data table's CREATE
 * statement for channelNN names. That channel list drives the row mapper, the INSERT statements
 * and the merged queries that fold rows from several schedules into one sample per timestamp. Data
 * breaks are found from gaps between consecutive timestamps, stored through DataBreakDao and
 * cached per dataset. validateData rebuilds the break table first, then rebuilds a chain of 10x to
 * 10000x LTTB downsample tables whenever the cache checks fail, each level read from the one
 * before.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.RangeUtilities;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.SailfishLTTBAlgorithm;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.utils.Timer;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.SailfishSampleMapper;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.schema.SqlParameters;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.jfree.data.Range;

/**
 * Mutable state lives in the lazily filled channels and sampleMapper, the exclusions map, and the
 * downsampleBatch and timestamps buffers, which are reused by every createDownsampleCache call.
 */
public class SailfishSampleDao extends RskDao implements ISampleDao {
    protected static final Logger LOG = Logger.getLogger(SailfishSampleDao.class);

    /**
     * Also the starting value of datasetId, and the schedule whose time range bounds every
     * downsample cache in rebuildCacheData.
     */
    private static final int DEFAULT_SCHEDULE_ID = 1;

    /**
     * Registry of cache tables with their downsample ratio; createDownsampleCacheTable seeds it
     * with a 'data' row of ratio 1.0.
     */
    private static final String DOWNSAMPLE_CACHES_TABLE = "downsample_caches";
    /**
     * Cache tables are named by appending the block size, for example dataDownsample10 or
     * dataDownsample1000.
     */
    private static final String DOWNSAMPLE_ROOT_NAME = "dataDownsample";

    /**
     * The minimum number of samples a downsample cache must have. Caches that would be smaller are not created.
     */
    public static final int MINIMUM_CACHE_SAMPLES = 4096;

    /**
     * Captures exactly two digits after "channel", so a column "channel03 DOUBLE" yields index 3;
     * find() scans the whole CREATE statement and keeps matches in order of appearance.
     */
    private static final Pattern CHANNEL_PATTERN = Pattern.compile("channel(\\d{2})");

    /**
     * Cache of exclusion ranges (breaks in the data) per dataset.
     */
    private final Map<Integer, TreeSet<ComparableDateRange>> exclusions = new HashMap<>();

    private final RskFile rskFile;

    private final String dataTable;

    private final DataBreakDao dataBreakDao;
    private final ScheduleDao scheduleDao;

    /**
     * Null means not loaded yet; reloadChannelIndices resets it so the next getChannels call
     * reparses the table schema.
     */
    private List<Integer> channels;

    /**
     * Ordered by timestamp so that last() gives the newest sample of the current batch; the
     * comparator also treats two samples with the same timestamp as one element.
     */
    private final TreeSet<Sample> downsampleBatch = new TreeSet<>((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
    /**
     * Timestamps already queued during the current cache build, used to skip repeats; pruned after
     * each flushed batch.
     */
    private final Set<Long> timestamps = new HashSet<>();
    /**
     * Built from the channel list, so it must be reset whenever channels is.
     */
    private RowMapper<Sample> sampleMapper;

    /**
     * Private and assigned only here, so validation, schedule lookup and cache building in this
     * class always work on dataset 1.
     */
    private int datasetId = DEFAULT_SCHEDULE_ID;

    /**
     * Only stores its collaborators; no query runs until channels or samples are first requested.
     */
    public SailfishSampleDao(RskFile rskFile,
                             String dataTable,
                             ConnectionProvider connectionProvider,
                             ScheduleDao scheduleDao,
                             DataBreakDao dataBreakDao) {
        super(connectionProvider);

        this.rskFile = rskFile;
        this.dataTable = dataTable;
        this.dataBreakDao = dataBreakDao;
        this.scheduleDao = scheduleDao;
    }

    /**
     * The first call reads the schema through loadChannelIndices; later calls return the same list
     * until reloadChannelIndices clears it.
     */
    private List<Integer> getChannels() {
        if (channels == null) {
            channels = loadChannelIndices(dataTable);
        }
        return channels;
    }

    @Override
    public void reloadChannelIndices() {
        // Both fields are cleared together because the mapper captures the channel list when it is
        // built; resetting only channels would leave a mapper using the old columns.
        channels = null;
        sampleMapper = null; // TODO for more fine-grained control we can use the existence of the data table columns (channel.*)
    }

    private RowMapper<Sample> getSampleMapper() {
        //////////////////////////////////////////////////////////////////////////////////////////////
        /// The sailfish sample mapper is created once and cached.
        //////////////////////////////////////////////////////////////////////////////////////////////
        if (sampleMapper == null) {
            // The channel list and the getOffsetFromUTC value are fixed at construction; later
            // changes are seen only after reloadChannelIndices.
            sampleMapper = new SailfishSampleMapper(getChannels(), getOffsetFromUTC());
        }
        return sampleMapper;
    }

    @Override
    public long getBreakLength(int datasetId, int scheduleId) {
        final long period = getSamplePeriod(scheduleId);
        // Three sample periods, never less than 1000, with a zero period treated as 1000. For
        // example, a period of 250 gives max(1000, 750) = 1000, a period of 2000 gives 6000, and a
        // period of 0 gives 3000.
        return Math.max(1000L, 3 * (period == 0 ? 1000L : period));
    }

    @Override
    public int getClosestSampleIdForTime(int datasetId, long time) {
        throw new UnsupportedOperationException("Sample Id is not supported");
    }

    @Override
    public int getClosestSampleIdForTime(int datasetId, int scheduleId, long time) {
        throw new UnsupportedOperationException("Sample Id is not supported");
    }

    @Override
    public int getClosestSampleIdForTime(int datasetId, List<Integer> scheduleIds, long time) {
        throw new UnsupportedOperationException("Sample Id is not supported");
    }

    @Override
    public int getClosestSampleIdForTime(int datasetId, int scheduleId, long time, String table) {
        throw new UnsupportedOperationException("Sample Id is not supported");
    }

    @Override
    public List<Integer> getDataTableChannelIndices() {
        return getChannels();
    }

    @Override
    public NavigableSet<ComparableDateRange> getExclusions(int datasetId, int scheduleId) {
        // Returns a read-only view of the cached set object. Because insertBreaks puts a new
        // TreeSet into the map, a view handed out earlier keeps showing the older set.
        if (this.exclusions.containsKey(datasetId)) {
            return Collections.unmodifiableNavigableSet(exclusions.get(datasetId));
        }

        // Copied into a TreeSet so the cached set is ordered and can be replaced independently of
        // what DataBreakDao returned.
        final TreeSet<ComparableDateRange> dbExclusions = new TreeSet<>(dataBreakDao.getExclusions(datasetId));
        this.exclusions.put(datasetId, dbExclusions);

        return Collections.unmodifiableNavigableSet(exclusions.get(datasetId));
    }

    @Override
    public int getLargestSampleIdForTime(int datasetId, int scheduleId, long time) {
        // Delegates to the table overload, which throws.
        return getLargestSampleIdForTime(datasetId, scheduleId, time, dataTable);
    }

    @Override
    public int getLargestSampleIdForTime(int datasetId, int scheduleId, long time, String table) {
        throw new UnsupportedOperationException("Sample Id is not supported");
    }

    @Override
    public Sample getFirstSample() {
        // Reads the table named data rather than dataTable, takes its earliest timestamp, and uses
        // GROUP BY to merge every schedule's row at that time into one sample.
        final String filterQuery = "timestamp = (SELECT timestamp FROM data ORDER BY timestamp ASC LIMIT 1) GROUP BY timestamp";
        return getQueryRunner().fetchFirst(getSampleMapper(), buildMergedSampleQuery(filterQuery));
    }

    @Override
    public Sample getSampleById(int datasetId, int scheduleId, int index) {
        return this.getSampleById(datasetId, scheduleId, index, dataTable);
    }

    @Override
    public Sample getSampleById(int datasetId, int scheduleId, int index, String table) {
        // Looks the value up in the id column, using it as both inclusive bounds; yields null when
        // the table is missing or no row matches.
        final List<Sample> samples = getSamplesByCriteria(scheduleId, index, index, table, "id");
        return samples.isEmpty() ? null : samples.get(0);
    }

    @Override
    public Sample getSampleByIndex(int datasetId, int scheduleId, int index) {
        // The index is compared directly with the timestamp column, without the epochToLogger
        // conversion that getSampleByTimestamp applies.
        final List<Sample> samples = getSamplesByCriteria(scheduleId, index, index, dataTable, "timestamp");
        return samples.isEmpty() ? null : samples.get(0);
    }

    @Override
    public Sample getSampleByTimestamp(int datasetId, int scheduleId, long time) {
        return this.getSampleByTimestamp(datasetId, scheduleId, time, dataTable);
    }

    @Override
    public Sample getSampleByTimestamp(int datasetId, int scheduleId, long time, String table) {
        final List<Sample> found = getSamplesByCriteria(scheduleId, epochToLogger(time), epochToLogger(time), table, "timestamp");

        // When nothing matches, returns an empty Sample carrying the requested time rather than
        // null, unlike getSampleById.
        return found.size() > 0 ? found.get(0) : new Sample(time);
    }

    @Override
    public long getSampleCount(int datasetId, int scheduleId) {
        return getSampleCount(datasetId, scheduleId, dataTable);
    }

    @Override
    public long getSampleCount(int datasetId, int scheduleId, String table) {
        // A missing table counts as zero samples instead of failing in the query.
        if (!tableExists(table)) {
            return 0L;
        }
        return getScalar(String.format(Locale.ENGLISH, "SELECT count(*) FROM %s WHERE scheduleId = %d", table, scheduleId));
    }

    @Override
    public long getSampleCount(int datasetId, int scheduleId, long startTime, long endTime) {
        // Both ends are inclusive and converted with epochToLogger; this overload does not check
        // that the table exists.
        return getScalar(String.format(Locale.ENGLISH, "SELECT COUNT(*) FROM %s WHERE scheduleId = %d AND timestamp >= %d AND timestamp <= %d",
                dataTable, scheduleId, epochToLogger(startTime), epochToLogger(endTime)));
    }

    @Override
    public long getSamplePeriod(int scheduleId) {
        return scheduleDao.getSamplingPeriod(scheduleId);
    }

    @Override
    public List<Sample> getSamplesById(int datasetId, int scheduleId, int start, int end) {
        throw new UnsupportedOperationException("Sample Id is not supported");
    }

    @Override
    public List<Sample> getSamplesPage(int scheduleId, long start, int pageSize) {
        // Starts at start inclusive, so a page that begins at a sample's own timestamp returns
        // that sample again as its first row.
        final String sql = String.format(
            "SELECT * FROM %s WHERE scheduleId = ? AND timestamp >= ? ORDER BY timestamp ASC LIMIT ?", dataTable);

        return getQueryRunner().fetch(getSampleMapper(), sql, scheduleId, epochToLogger(start), pageSize);
    }

    @Override
    public List<Sample> getStatisticsPage(int scheduleId, long start, int pageSize) {
        // The inner query takes the pageSize rows at or before start, newest first, and the outer
        // query puts them back in ascending order. For example, with timestamps 1 to 10, start 7
        // and pageSize 3, the result is 5, 6, 7.
        final String sql = String.format(
            "SELECT * FROM (SELECT * FROM %s WHERE scheduleId = ? AND timestamp <= ? ORDER BY timestamp DESC LIMIT ?) " +
            "ORDER BY timestamp ASC", dataTable);

        return getQueryRunner().fetch(getSampleMapper(), sql, scheduleId, epochToLogger(start), pageSize);
    }

    @Override
    public List<Sample> getSamplesById(int datasetId, int scheduleId, int start, int end, String table) {
        throw new UnsupportedOperationException("Sample Id is not supported");
    }

    @Override
    public List<Sample> getSamplesByTimestamp(int datasetId, int scheduleId, long start, long end) {
        return getSamplesByTimestamp(datasetId, scheduleId, start, end, dataTable);
    }

    @Override
    public List<Sample> getSamplesByTimestamp(int datasetId, int scheduleId, long start, long end, String table) {
        return getSamplesByCriteria(scheduleId, epochToLogger(start), epochToLogger(end), table, "timestamp");
    }

    @Override
    public int getSmallestSampleIdForTime(int datasetId, int scheduleId, long time) {
        return this.getSmallestSampleIdForTime(datasetId, scheduleId, time, dataTable);
    }

    @Override
    public int getSmallestSampleIdForTime(int datasetId, int scheduleId, long time, String table) {
        throw new UnsupportedOperationException("Sample Id is not supported");
    }

    @Override
    public ComparableDateRange getTimeRange(int datasetId, int scheduleId) {
        // Bounds come from the stored timestamps of one schedule, converted back with
        // loggerToEpoch.
        long firstTimestamp = loggerToEpoch(getScalar(String.format(Locale.ENGLISH,
                "SELECT timestamp FROM %s WHERE scheduleId = %d ORDER BY timestamp ASC LIMIT 1", dataTable, scheduleId)));
        long lastTimestamp = loggerToEpoch(getScalar(String.format(Locale.ENGLISH,
                "SELECT timestamp FROM %s WHERE scheduleID = %d ORDER BY timestamp DESC LIMIT 1", dataTable, scheduleId)));

        if (!getExclusions(datasetId, scheduleId).isEmpty()) {
            final Range r0 = getExclusions(datasetId, scheduleId).first();
            final Range r1 = getExclusions(datasetId, scheduleId).last();
            // The first exclusion can only move the start earlier when its lower bound is zero or
            // negative; with a positive lower bound the ternary yields firstTimestamp and min
            // leaves it unchanged. The last exclusion acts the same way on the end, and only when
            // its upper bound is non-positive.
            firstTimestamp = (long) Math.min(firstTimestamp,
                    r0.getLowerBound() > 0 ? firstTimestamp : r0.getLowerBound());
            lastTimestamp  = (long) Math.max(lastTimestamp,
                    r1.getUpperBound() > 0 ? lastTimestamp : r1.getUpperBound());
        }

        // Clamped to the TimeUtils limits, and the upper bound is never below the lower one. If
        // the last timestamp falls below the clamped start, the result is a zero-width range at
        // lowerBound.
        final long lowerBound = Math.max(TimeUtils.MINIMUM_RANGE, firstTimestamp);
        final long upperBound = Math.max(lowerBound, Math.min(TimeUtils.MAXIMUM_RANGE, lastTimestamp));

        return new ComparableDateRange(lowerBound, upperBound);
    }

    @Override
    public void insertBreak(int datasetId, int scheduleId, long start, long end) {
        // Empty or reversed ranges are ignored; the list overload below does not apply this check.
        if (start >= end) {
            return;
        }

        insertBreaks(datasetId, scheduleId, Arrays.asList(new ComparableDateRange(start, end)));
    }

    @Override
    public void insertBreaks(int datasetId, int scheduleId, List<? extends Range> breaks) {
        if (breaks == null || breaks.isEmpty()) {
            return;
        }

        // Merges into a copy so the cached set is replaced only after dataBreakDao.insertBreaks
        // has run.
        final TreeSet<ComparableDateRange> existingExclusions = exclusions.containsKey(datasetId)
                ? new TreeSet<ComparableDateRange>(exclusions.get(datasetId)) : new TreeSet<ComparableDateRange>();

        final List<SqlParameters> parametersList = new ArrayList<>();

        for (Range r : breaks) {
            final SqlParameters parameters = new SqlParameters();
            parameters.add(datasetId);
            parameters.add(scheduleId);
            // Each row holds dataset, schedule and both bounds converted with epochToLogger, in
            // the parameter order DataBreakDao expects.
            parameters.add(epochToLogger((long)r.getLowerBound()));
            parameters.add(epochToLogger((long)r.getUpperBound()));
            parametersList.add(parameters);

            RangeUtilities.combineOrAddRangeToExclusions(existingExclusions, new ComparableDateRange(r.getLowerBound(), r.getUpperBound()));
        }

        dataBreakDao.insertBreaks(parametersList);
        // A dataset that is not cached yet is left alone; the next getExclusions call will load
        // these breaks from the database.
        if (exclusions.containsKey(datasetId)) {
            exclusions.put(datasetId, existingExclusions);
        }
    }

    @Override
    public int insertChartSampleIndex(Sample sample) {
        // Writes nothing and narrows the timestamp to int; it matches getTimeForIndex, which hands
        // an index back unchanged as a time.
        return (int)sample.getTimestamp();
    }

    @Override
    public void insertSample(int datasetId, int scheduleId, Sample sample) {
        insertSamples(datasetId, scheduleId, Arrays.asList(sample));
    }

    @Override
    public void insertSamples(int datasetId, int scheduleId, List<Sample> samples) {
        insertSamples(datasetId, scheduleId, samples, false);
    }

    @Override
    public void insertSamples(int datasetId, int scheduleId, List<Sample> samples, boolean isWave) {
        if (samples == null || samples.isEmpty()) {
            return;
        }

        final StringBuilder builder = new StringBuilder("INSERT INTO ");

        StringBuilder columns = new StringBuilder("timestamp, scheduleId");
        StringBuilder values = new StringBuilder("?, ? ");
        // Writes to the fixed table burstData or data, not to dataTable, while the channel columns
        // still come from dataTable's schema.
        builder.append(isWave ? " burstData " : " data ");

        // Builds one column and one placeholder per channel. For example, channels [1, 3] give the
        // columns "timestamp, scheduleId,channel01,channel03" and four placeholders.
        for (int i = 0; i < getChannels().size(); i++) {
            columns.append(",").append(String.format("channel%02d", getChannels().get(i)));
            values.append(",?");
        }

        final String insert = builder.append("(").append(columns).append(") VALUES (").append(values).append(")").toString();

        final List<SqlParameters> parametersList = new ArrayList<>();

        for (Sample s : samples) {
            final SqlParameters parameters = new SqlParameters();

            parameters.add(epochToLogger(s.getTimestamp()));
            parameters.add(scheduleId);
            // Readings are added in the same channel order as the columns, so the placeholders and
            // values stay aligned.
            getChannels().forEach(index -> parameters.add(s.getReading(index)));

            parametersList.add(parameters);
        }

        // All samples go in one batch call with the shared INSERT text.
        getQueryRunner().batch(insert, parametersList);
    }

    @Override
    public boolean isValid() {
        try {
            // validateData passes true to rebuildBreaksData no matter what this flag says, so this
            // check also rebuilds the break table and, when the cache checks fail, the caches.
            // Only an interruption yields false, and the interrupt flag is restored first.
            validateData(false, new NullProgressMonitor());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    @Override
    public void createTable() {

    }

    // region Private Methods

    /**
     * Returns a list of samples by the given criteria.
     *
     * @param scheduleId Affected schedule identifier.
     * @param start The starting time or id (inclusive).
     * @param end The ending time or id (inclusive).
     * @param table The source table.
     * @param field The search field (either 'timestamp' or 'id').
     * @return A list of samples matching the given criteria.
     */
    private List<Sample> getSamplesByCriteria(int scheduleId, long start, long end, String table, String field) {
        if (!tableExists(table)) {
            return Collections.emptyList();
        }

        // The schedule, table and field are formatted into the SQL while the bounds are bound
        // parameters; rows are always ordered by timestamp, even when field is id.
        final String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE scheduleId = %d AND %s BETWEEN ? AND ? ORDER BY timestamp", table, scheduleId, field);

        return getQueryRunner().fetch(getSampleMapper(), sql, start, end);
    }

    private List<Integer> loadChannelIndices(String table) {
        // Parses the CREATE statement stored in sqlite_master. This mapper always returns a list,
        // so a table without channel columns yields an empty list and does not reach the fallback
        // below.
        RowMapper<List<Integer>> mapper = rs -> {
            List<Integer> found = new ArrayList<>();
            final String sql = rs.getString("sql");

            final Matcher matcher = CHANNEL_PATTERN.matcher(sql);
            while (matcher.find()) {
                found.add(Integer.parseInt(matcher.group(1)));
            }
            return found;
        };

        List<Integer> indices = getQueryRunner().fetchFirst(mapper,
                String.format("SELECT sql FROM sqlite_master WHERE type='table' AND name='%s'", table));
        // The fallback runs only when fetchFirst yields null. It then uses the ids of
        // instrumentChannel rows whose channelStatus is 0, or an empty list when that table is
        // absent.
        if (indices == null) {
            // Fall back to the channel ids listed in the instrumentChannel table
            indices = new ArrayList<>();

            if (tableExists("instrumentChannel")) {
                LOG.warn(String.format("Failed to load channel indices for table %s - no channels found in table sql, checking instrumentChannel table", table));
                RowMapper<Integer> mapper2 = rs -> rs.getInt("id");
                indices.addAll(getQueryRunner().fetch(mapper2, "SELECT id FROM instrumentChannel WHERE channelStatus = 0"));
            } else {
                LOG.warn(String.format("Failed to load channel indices for table %s and instrumentChannel table does not exist", table));
            }
        }
        return indices;
    }

    /**
     * Validates data and cache integrity on load.
     */
    @Override
    public void validateData(boolean rebuild, IProgressMonitor monitor) throws InterruptedException {
        // Ten units of work: one for breaks and six for caches, so three are never reported. The
        // rebuild parameter is not read.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
        subMonitor.setTaskName(Messages.SampleDao_VALIDATE_DATASET);

        rebuildBreaksData(datasetId, true, subMonitor.newChild(1));
        rebuildCacheData(datasetId, subMonitor.newChild(6));
    }

    private void rebuildCacheData(int datasetId, IProgressMonitor monitor) throws InterruptedException {
        // Skips the rebuild when the registry exists, the 10x table has the same channels as the
        // data table, and every cache level passes cachesAreComplete.
        if (isTableExists(DOWNSAMPLE_CACHES_TABLE) && !isMissingChannelsInDownSampleTable() && cachesAreComplete()) {
            return;
        }

        SubMonitor subMonitor = SubMonitor.convert(monitor, 1000);
        subMonitor.setTaskName(Messages.SampleDao_VALIDATE_CACHE_DATA);

        if (subMonitor.isCanceled()) throw new InterruptedException(getInterruptionHint(subMonitor));

        // Schedule 1's range bounds the LTTB iteration for every schedule's cache.
        final ComparableDateRange range = getTimeRange(datasetId, DEFAULT_SCHEDULE_ID);

        // Drops the registry and every cache table, then recreates the registry with its 'data'
        // row before any cache is built.
        removeCacheTables();
        createDownsampleCacheTable();
        subMonitor.worked(1);

        // Progress is split 650/200/100/50 of 1000 per level and divided among schedules with
        // integer division, for example 650/3 = 216. With no schedules the loop body, and so these
        // divisions, never runs.
        final int numberOfSchedules = getSchedules().size();
        for (Schedule s : getSchedules()) {
            final long count = getSampleCount(datasetId, s.getId());
            // Each cache level is built from the previous, finer one
            createDownsampleCache("data", s, count, range, 10, subMonitor.split(650/numberOfSchedules));
            // Each level reads the previous table, while count stays the schedule's full sample
            // count, so the target is count / blockSize. For 10,000,000 samples the levels hold
            // 1,000,000, 100,000 and 10,000 samples, and the 10000x level (1,000) is skipped. Once
            // a level is skipped, every coarser level is skipped too.
            createDownsampleCache(DOWNSAMPLE_ROOT_NAME+10, s, count, range, 100, subMonitor.split(200/numberOfSchedules));
            createDownsampleCache(DOWNSAMPLE_ROOT_NAME+100, s, count, range, 1000, subMonitor.split(100/numberOfSchedules));
            createDownsampleCache(DOWNSAMPLE_ROOT_NAME+1000, s, count, range, 10000, subMonitor.split(50/numberOfSchedules));
        }

        subMonitor.setWorkRemaining(0);
    }

    private List<Schedule> getSchedules() {
        return scheduleDao.getSchedules(datasetId);
    }

    private void createDownsampleCache(String sourceTable, Schedule schedule, long count, ComparableDateRange range, int blockSize, IProgressMonitor monitor) throws InterruptedException {
        // Below MINIMUM_CACHE_SAMPLES target samples no table is created at all.
        if (count / blockSize < MINIMUM_CACHE_SAMPLES) {
            return;
        }

        SubMonitor subMonitor = SubMonitor.convert(monitor, (int)(count / blockSize));
        subMonitor.setTaskName(String.format(Messages.SampleDao_CREATING_CACHE, String.format("%s:1", blockSize)));

        if (subMonitor.isCanceled()) throw new InterruptedException(getInterruptionHint(subMonitor));

        LOG.info(String.format("Creating %,dx downsample cache for schedule %d - %s", blockSize, schedule.getId(), schedule.getLabel()));

        Timer t = new Timer();
        // The LTTB algorithm reads the source table through the shared LruCache instance for this
        // file, table, dataset and schedule, and aims for count / blockSize output samples within
        // the range.
        final SailfishLTTBAlgorithm lttb = new SailfishLTTBAlgorithm(
                LruCache.getInstance(rskFile, sourceTable, datasetId, schedule.getId()),
                (long)range.getLowerBound(), (long)range.getUpperBound(), (int)(count / blockSize), false);

        final Iterator<Sample> iterator = lttb.iterator();

        // These buffers are fields reused by every cache build, so they must start empty here.
        downsampleBatch.clear();
        timestamps.clear();

        final String insertSql = getDataTableInsertStatement(DOWNSAMPLE_ROOT_NAME + blockSize);
        final List<SqlParameters> parametersList = new ArrayList<>();
        final List<Integer> indices = getDataTableChannelIndices();

        // Table and index exist before the first batch insert.
        createCacheTable(blockSize);

        if (iterator.hasNext()) {
            do {
                // The loop checks for exhaustion at the top so that the final insertCache and the
                // timing log run exactly once, then returns. Cancellation is only checked at the
                // bottom.
                if (!iterator.hasNext()) {
                    insertCache(blockSize);
                    t.stop();
                    LOG.info(String.format("Created %dx downsample cache for Schedule %d - %s in %d seconds", blockSize, schedule.getId(), schedule.getLabel(), t.getElapsedSeconds()));
                    return;
                }
                Sample s = iterator.next();
                // Skips null samples and timestamps already queued, since the cache table's
                // primary key (scheduleId, timestamp) does not accept the same pair twice.
                if (s != null && !timestamps.contains(s.getTimestamp())) {
                    downsampleBatch.add(s);
                    timestamps.add(s.getTimestamp());

                    final SqlParameters parameters = new SqlParameters();
                    parameters.add(epochToLogger(s.getTimestamp()));
                    parameters.add(schedule.getId());
                    indices.forEach(index -> parameters.add(s.getReading(index)));
                    parametersList.add(parameters);
                }
                subMonitor.worked(1);

                // Flushes once the preference batch size is reached or the iterator has run out,
                // so the last partial batch is written too.
                if (downsampleBatch.size() >= RBRPreferences.getProcessingSampleBatchSize() || !iterator.hasNext()) {
                    getQueryRunner().batch(insertSql, parametersList);
                    // Ticks the outer monitor once per flush, on top of the per-sample ticks on
                    // subMonitor.
                    monitor.worked(1);
                    // The batch and parametersList grow together, so an empty batch means no rows
                    // are pending.
                    if (!downsampleBatch.isEmpty()) {
                        long lastTimestamp = downsampleBatch.last().getTimestamp();
                        // Keeps only timestamps at or after the newest flushed one, so the set
                        // stays small. A later sample repeating an older timestamp is no longer
                        // caught.
                        timestamps.removeIf(v -> v < lastTimestamp);
                        downsampleBatch.clear();
                        parametersList.clear();
                    }
                }
            } while (!subMonitor.isCanceled());
            // Reached only when the loop ends because the monitor was cancelled.
            throw new InterruptedException(getInterruptionHint(subMonitor));
        }

        // Reached only when the iterator yields nothing at the start; insertCache is not called,
        // so no registry row is added.
        t.stop();
        LOG.info(String.format("Created %dx downsample cache for Schedule %d - %s in %d seconds", blockSize, schedule.getId(), schedule.getLabel(), t.getElapsedSeconds()));
    }

    private void createDownsampleCacheTable() {
        // Runs right after removeCacheTables has dropped the registry in rebuildCacheData, so the
        // table holds a single 'data' row.
        getQueryRunner().execute("CREATE TABLE IF NOT EXISTS downsample_caches(tablename TEXT NOT NULL, ratio DOUBLE NOT NULL)");
        getQueryRunner().execute("INSERT INTO downsample_caches(tablename, ratio) VALUES ('data', 1.0)");
    }

    private void rebuildBreaksData(Integer datasetId, boolean rebuild, IProgressMonitor monitor) throws InterruptedException {
        // With rebuild false the existing break table and cache are left untouched.
        if (!rebuild) {
            return;
        }

        SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
        subMonitor.setTaskName(Messages.SampleDao_VALIDATE_TIME_BREAKS);

        if (subMonitor.isCanceled()) throw new InterruptedException(getInterruptionHint(subMonitor));

        // Dropping and recreating the table, and clearing the in-memory cache, means only breaks
        // found in this pass remain.
        dropBreaksTable();
        exclusions.clear();
        createBreaksTable();

        for (int scheduleId : scheduleDao.getIds()) {
            // Each schedule gets 90 progress units for detection and 10 for insertion.
            final TreeSet<ComparableDateRange> set = buildExclusionList(subMonitor.newChild(90), scheduleId);
            insertBreaks(datasetId, scheduleId, set, subMonitor.newChild(10));

            // Replaces the cached entry with this schedule's set alone, so after the loop the
            // cache holds the set built for the last id from getIds.
            exclusions.remove(datasetId);
            exclusions.put(datasetId, set);
        }
    }

    @Override
    public Sample getNextSampleForTime(int scheduleId, long time) {
        // The upper bound Long.MAX_VALUE is not converted, and the query has no LIMIT, so every
        // later row is mapped before the first one is taken.
        final List<Sample> found = getSamplesByCriteria(scheduleId, epochToLogger(time), Long.MAX_VALUE, dataTable, "timestamp");

        return found.size() > 0 ? found.get(0) : null;
    }

    private boolean isMissingChannelsInDownSampleTable() {
        // Checks only the 10x table. List equality depends on order, so the same channels in a
        // different column order count as a mismatch; when the table is absent this reports no
        // mismatch.
        if (isTableExists(DOWNSAMPLE_ROOT_NAME + 10)) {
            final List<Integer> indices = loadChannelIndices(DOWNSAMPLE_ROOT_NAME + 10);
            return !indices.equals(getChannels());
        }
        return false;
    }

    private boolean cachesAreComplete() {
        boolean tableHasSchedules = tableHasColumn(dataTable, "scheduleId");

        // Counts are ordered by scheduleId, and the loop pairs the k-th count with schedule id k,
        // so schedule ids are expected to run 1, 2, 3 and so on.
        final List<Long> sampleCounts =  getScheduleCounts(tableHasSchedules);

        int scheduleId = 0;
        for (long sampleCount : sampleCounts) {
            scheduleId++;
            long min = getScalar(String.format(Locale.ENGLISH, "SELECT MIN(timestamp) FROM %s WHERE scheduleId = %d", dataTable, scheduleId));
            long max = getScalar(String.format(Locale.ENGLISH, "SELECT MAX(timestamp) FROM %s WHERE scheduleId = %d", dataTable, scheduleId));
            // Visits the levels 10, 100, 1000 and 10000, and checks only those large enough to
            // have been built.
            for (int i = 10; i < 100000; i = i*10) {
                String t = DOWNSAMPLE_ROOT_NAME + Integer.toString(i);
                final String fromTable = tableHasSchedules ? String.format(Locale.ENGLISH, "FROM %s WHERE scheduleId = %d", t, scheduleId) : String.format("FROM %s", t);
                if (sampleCount / i >= MINIMUM_CACHE_SAMPLES) {
                    if (!isTableExists(t)) {
                        LOG.warn(String.format("Detected missing downsample cache table %s for schedule %d", t, scheduleId));
                        return false;
                    }
                    final long t1 = getScalar("SELECT MIN(timestamp) " + fromTable);
                    final long t2 = getScalar( "SELECT MAX(timestamp) " + fromTable);
                    final long c = getScalar("SELECT COUNT(timestamp) " + fromTable);
                    // Minimum and maximum timestamps must equal the data table's, and the row
                    // count may be at most two below sampleCount / i, with extra rows allowed. For
                    // example, with 1,000,000 samples at 100x the expected count is 10,000; 9,998
                    // passes and 9,997 fails.
                    if (t1 != min || t2 != max || c - (sampleCount / i) < -2) { // allow 2 sample tolerance
                        LOG.warn(String.format("Detected invalid downsample cache %s for schedule %d - %s", t, scheduleId,
                                ((t1 != min ? "min timestamp " + t1 + "!=" + min +" " : "")
                                        + (t2 != max ? "max timestamp " + t2 + "!=" + max +" " : "" )
                                        + (c - (sampleCount/i) < -2 ? "count = " + c + " sampleCount = " + sampleCount + " test = " + (c - (sampleCount/i))+ " " : ""))));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private List<Long> getScheduleCounts(boolean tableHasSchedules) {
        if (tableHasSchedules) {
            // Counts rows in the table named data, one per scheduleId in ascending order.
            return getQueryRunner().fetch(RowMapper.LONG_CONVERTER, "SELECT count(*) from data GROUP BY scheduleId ORDER BY scheduleId");
        }
        // Without a scheduleId column the whole table is treated as one schedule.
        return List.of(getScalar(String.format("SELECT COUNT(timestamp) FROM %s", dataTable)));
    }

    private String getInterruptionHint(IProgressMonitor monitor) {
        // Combines the data source with the monitor's string form for the InterruptedException
        // message.
        return String.format("[%s] %s", getDataSource(), monitor);
    }

    /**
     * SneakyThrows lets checked exceptions from the body escape without a throws clause;
     * SQLExceptions from the transaction are caught and logged below.
     */
    @SneakyThrows
    private void removeCacheTables() {
        // Registered names are read before the registry itself is dropped in the same transaction.
        final List<String> tables = selectDownsampleCacheTables();
        final List<String> sqls = new ArrayList<>();

        for (String t : tables) {
            sqls.add(String.format("DROP TABLE IF EXISTS 'timestamps_%s'", t));
            sqls.add(String.format("DROP TABLE IF EXISTS '%s'", t));
        }

        // Also drops a fixed list of table names that may exist without a registry row.
        for (String t : new String[] { DOWNSAMPLE_CACHES_TABLE, "downsample10", "downsample100", "downsample1000", "downsample10000",
                "timestamps_data", "timestamps_downsample100", "timestamps_downsample10000" }) {
            sqls.add(String.format("DROP TABLE IF EXISTS '%s'", t));
        }

        try (final Connection connection = getConnection()) {
            getQueryRunner().executeTransaction(connection, sqls.toArray(new String[0]));
        } catch (SQLException e) {
            LOG.error("Failed to remove cache tables: " + e.getMessage());
        }

        // Dropping tables changes the schema, so the manager is asked to reload channel indices.
        rskFile.getDaoManager().reloadSampleChannelIndices();
    }

    private List<String> selectDownsampleCacheTables() {
        if (!isTableExists(DOWNSAMPLE_CACHES_TABLE)) {
            // With no registry there are no registered caches to drop.
            return new ArrayList<>();
        }
        RowMapper<String> mapper = rs -> rs.getString("tablename");
        // Excludes the registry row named after dataTable, so the data table itself is never
        // dropped.
        return getQueryRunner().fetch(mapper, String.format("SELECT tablename FROM downsample_caches WHERE tablename <> '%s'", dataTable));
    }

    private String getDataTableInsertStatement(String table) {
        // Column and value order must match the parameters built in createDownsampleCache. For
        // example, channels [1, 2] give "INSERT INTO dataDownsample10 (timestamp, scheduleId ,
        // channel01, channel02) VALUES(?, ?, ?, ?)".
        final StringBuilder columns = new StringBuilder("timestamp, scheduleId ");
        final StringBuilder values = new StringBuilder("?, ?");

        for (Integer i : getDataTableChannelIndices()) {
            columns.append(String.format(", channel%02d", i));
            values.append(", ?");
        }

        return String.format("INSERT INTO %s (%s) VALUES(%s)", table, columns.toString(), values.toString());
    }

    private void createCacheTable(int blockSize) {
        // Creates the table, then a timestamp index; both use IF NOT EXISTS, so a table left from
        // an earlier schedule is reused.
        getQueryRunner().execute(getDownsampleTableCreateStatement(DOWNSAMPLE_ROOT_NAME + blockSize));
        // TODO optimization: we can drop indices before batch and recreate them afterwards for better speed (maybe)
        getQueryRunner().execute(getDownsampleIndexCreateStatement(DOWNSAMPLE_ROOT_NAME + blockSize));
    }

    private String getDownsampleTableCreateStatement(String table) {

        // Column types are INTEGER for timestamp and scheduleId and DOUBLE for each channel of the
        // data table.
        final StringBuilder builder = new StringBuilder("timestamp INTEGER, scheduleId INTEGER");

        for (Integer index : getDataTableChannelIndices()) {
            builder.append(String.format(", channel%02d DOUBLE", index));
        }

        // The closing parenthesis added here pairs with the "(" opened in the format string below.
        builder.append(", PRIMARY KEY (scheduleId, timestamp)) WITHOUT ROWID ");

        return String.format("CREATE TABLE IF NOT EXISTS %s (%s", table, builder.toString());
    }

    private String getDownsampleIndexCreateStatement(String table) {
        // The index is on timestamp alone, next to the (scheduleId, timestamp) primary key.
        return String.format("CREATE INDEX IF NOT EXISTS %1$s_timestamp_idx ON %1$s (timestamp)", table);
    }

    private void insertCache(int blockSize) {
        // Counts rows for all schedules, so the table is dropped only when no schedule has written
        // to it.
        final long count = getQueryRunner().fetchScalar(String.format(Locale.ENGLISH, "SELECT COUNT(*) FROM %s%d", DOWNSAMPLE_ROOT_NAME, blockSize));
        if (count == 0) {
            LOG.info(String.format("Removing empty downsample%d cache table", blockSize));
            getQueryRunner().execute(String.format("DROP TABLE %s%d", DOWNSAMPLE_ROOT_NAME, blockSize));
            return;
        }
        final String insertSql = "INSERT INTO " + DOWNSAMPLE_CACHES_TABLE + "(tablename, ratio) VALUES (?,?)";
        final String countCacheEntrySql = String.format(Locale.ENGLISH, "SELECT COUNT(*) FROM " + DOWNSAMPLE_CACHES_TABLE + " where %s.tablename = '" + DOWNSAMPLE_ROOT_NAME + "%d'", DOWNSAMPLE_CACHES_TABLE, blockSize);
        // Registers the table with ratio blockSize only once; later schedules writing to the same
        // level find the row already there.
        if (getQueryRunner().fetchScalar(countCacheEntrySql) == 0) {
            getQueryRunner().execute(insertSql, DOWNSAMPLE_ROOT_NAME + blockSize, blockSize);
        }
    }


    private TreeSet<ComparableDateRange> buildExclusionList(IProgressMonitor monitor, int scheduleId) {
        // The monitor is sized to the sample count, but nothing in this method reports work on it.
        final SubMonitor subMonitor = SubMonitor.convert(monitor, (int) getSampleCount(datasetId, scheduleId));
        subMonitor.setTaskName(Messages.SampleDao_DETECTING_BREAKS);

        RowMapper<ComparableDateRange> mapper = rs -> new ComparableDateRange(
                loggerToEpoch(rs.getLong(1)),
                loggerToEpoch(rs.getLong(2)));

        final TreeSet<ComparableDateRange> set = new TreeSet<>();
        final long breaklength = getBreakLength(datasetId, scheduleId);
        // Pairs each timestamp with the previous one in its schedule and keeps gaps wider than the
        // break length in raw table units, from prev + 1 to timestamp - 1. For example, with break
        // length 3000 and timestamps 1000, 2000, 9000, the gap 2001 to 8999 is found.
        final List<ComparableDateRange> breaks = getQueryRunner().fetch(mapper, String.format(Locale.ENGLISH,
                "    SELECT\n" +
                "        prev_ts + 1 AS gap_start,\n" +
                "        timestamp - 1 AS gap_end\n" +
                "    FROM (\n" +
                "        SELECT\n" +
                "            timestamp,\n" +
                "            LAG(timestamp) OVER (PARTITION BY scheduleId ORDER BY timestamp) AS prev_ts\n" +
                "        FROM %s\n" +
                "        WHERE scheduleId = %d\n" +
                "    )\n" +
                "    WHERE prev_ts IS NOT NULL\n" +
                "        AND timestamp > prev_ts + %d;\n", dataTable, scheduleId, breaklength));

        for (ComparableDateRange br : breaks) {
            RangeUtilities.combineOrAddRangeToExclusions(set, br);
        }

        // Minimum and maximum span all schedules of the data table, not only this one.
        final long minimum = getScalar(String.format("SELECT MIN(timestamp) FROM %s", dataTable));
        final long maximum = getScalar(String.format("SELECT MAX(timestamp) FROM %s", dataTable));

        final long minimumData = loggerToEpoch(minimum);
        final long maximumData = loggerToEpoch(maximum);

        // Defaults are the raw data extremes, so a missing or empty table converts to the data
        // bounds and adds no extension.
        final long minimumError = getMinimumTimestampInTable("error", "timestamp", minimum);
        final long maximumError = getMaximumTimestampInTable("error", "timestamp", maximum);
        final long minimumEvent = getMinimumTimestampInTable("event", "timestamp", minimum);
        final long maximumEvent = getMaximumTimestampInTable("event", "timestamp", maximum);
        // Region bounds come from tstamp1 for the start and tstamp2 for the end.
        final long minimumRegion = getMinimumTimestampInTable("region", "tstamp1", minimum);
        final long maximumRegion = getMaximumTimestampInTable("region", "tstamp2", maximum);

        final long min = Math.min(minimumData, Math.min(minimumRegion, Math.min(minimumEvent, minimumError)));
        final long max = Math.max(maximumData, Math.max(maximumRegion, Math.max(maximumEvent, maximumError)));

        if (min < minimumData) {
            // Adds an exclusion from 1000 before the earliest error, event or region time up to
            // just before the first sample; the block below does the same past the last sample.
            RangeUtilities.combineOrAddRangeToExclusions(set, new ComparableDateRange(min - 1000.0, minimumData - 1.0));
        }
        if (max > maximumData) {
            RangeUtilities.combineOrAddRangeToExclusions(set, new ComparableDateRange(maximumData + 1.0, max + 1000.0));
        }

        return set;
    }

    private long getMaximumTimestampInTable(String table, String column, long def) {
        return loggerToEpoch(getAggregateOperationValue(table, column, "MAX", def));
    }

    private long getMinimumTimestampInTable(String table, String column, long def) {
        return loggerToEpoch(getAggregateOperationValue(table, column, "MIN", def));
    }

    private long getAggregateOperationValue(String table, String column, String op, long def) {
        // A missing table gives def, and any non-positive aggregate is replaced by def as well.
        final long v = !isTableExists(table) ? def
                : getScalar(String.format("SELECT %s(%s) FROM %s", op, column, table));
        return v <= 0 ? def : v;
    }

    private void createBreaksTable() {
        dataBreakDao.createTable();
    }

    private void dropBreaksTable() {
        // Dropped by its literal name; createBreaksTable then recreates it through DataBreakDao.
        getQueryRunner().execute("DROP TABLE IF EXISTS 'dataBreak'");
    }

    private void insertBreaks(int datasetId, int scheduleId, NavigableSet<ComparableDateRange> set, IProgressMonitor monitor) throws InterruptedException {
        if (set == null || set.isEmpty()) {
            return;
        }

        // Sized to the set, but no work is reported; only cancellation is checked before the
        // insert.
        final SubMonitor subMonitor = SubMonitor.convert(monitor, set.size());
        subMonitor.setTaskName(Messages.SampleDao_INSERTING_BREAKS);

        if (subMonitor.isCanceled()) throw new InterruptedException(getInterruptionHint(subMonitor));

        // Delegates to the public insertBreaks, which writes the rows and updates the exclusion
        // cache when the dataset is already cached.
        insertBreaks(datasetId, scheduleId, set.stream().collect(Collectors.toList()));
    }

    @Override
    public Sample getChannelDataForTimestamp(List<Integer> scheduleIds, long timestamp) {
        // Schedule ids are joined into the SQL text; only the timestamp is a bound parameter,
        // converted with epochToLogger.
        final String filterQuery = String.format("scheduleId IN (%s) AND timestamp = ?",
                scheduleIds.stream().map(String::valueOf).collect(Collectors.joining(",")));

        final List<Sample> results = getQueryRunner().fetch(getSampleMapper(),
                buildMergedSampleQuery(filterQuery), epochToLogger(timestamp));
        return results.isEmpty() ? null : results.get(0);
    }

    @Override
    public int getFullSampleCount(int datasetId) {
        if (tableExists("chartSampleIndex")) {
            // Uses the chartSampleIndex table when it exists; otherwise rows of different
            // schedules that share a timestamp count once.
            return getQueryRunner().fetchScalar("SELECT COUNT (*) FROM chartSampleIndex");
        }
        return getQueryRunner().fetchScalar("SELECT COUNT(DISTINCT timestamp) FROM data");
    }

    @Override
    public Range getFullTimeRange(int datasetId) {
        // Reads data across all schedules, with no exclusion handling, unlike getTimeRange.
        long firstTimestamp = loggerToEpoch(getScalar(String.format("SELECT MIN(timestamp) FROM data")));
        long lastTimestamp = loggerToEpoch(getScalar(String.format("SELECT MAX(timestamp) FROM data")));

        // Pads by 1000 on each side after loggerToEpoch, clamps to the TimeUtils limits and keeps
        // at least 1000 between the bounds. For example, data from 5000 to 9000 gives 4000 to
        // 10000 when inside the limits.
        final long lowerBound = Math.max(TimeUtils.MINIMUM_RANGE, firstTimestamp - 1000);
        final long upperBound = Math.max(lowerBound + 1000, Math.min(TimeUtils.MAXIMUM_RANGE, lastTimestamp + 1000));

        return new ComparableDateRange(lowerBound, upperBound);
    }

    @Override
    public long getTimeForIndex(int datasetId, int index) {
        // Indices and times are interchangeable in this DAO, so both overloads return the index as
        // the time.
        return index;
    }

    @Override
    public long getTimeForIndex(int datasetId, int scheduleId, int index) {
        return index;
    }

    @Override
    public long getTimestampOffsetBySamples(int scheduleId, long timestamp, int sampleOffset) {

        if (sampleOffset == 0) {
            return timestamp;
        }

        // The comparison is strict, so the starting timestamp itself is not counted as one of the
        // steps.
        final boolean forwards = sampleOffset > 0;
        final String comparison = forwards ? ">" : "<";
        final String order = forwards ? "ASC" : "DESC";

        // OFFSET |n| - 1 picks the n-th sample in the chosen direction. For example, n = 3 forward
        // from t skips two later rows and returns the third.
        Long reached = getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER, String.format(
            "SELECT timestamp FROM %s WHERE scheduleId = ? AND timestamp %s ? ORDER BY timestamp %s LIMIT 1 OFFSET ?",
            dataTable, comparison, order), scheduleId, epochToLogger(timestamp), Math.abs(sampleOffset) - 1);

        // With fewer than |n| samples that way, this clamps to the schedule's last sample when
        // going forward or its first when going back; an empty schedule returns the input
        // timestamp.
        if (reached == null) {
            final String endOrder = forwards ? "DESC" : "ASC";
            reached = getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER, String.format(
                "SELECT timestamp FROM %s WHERE scheduleId = ? ORDER BY timestamp %s LIMIT 1", dataTable, endOrder), scheduleId);
        }

        return reached == null ? timestamp : loggerToEpoch(reached);
    }

    @Override
    public Sample getSampleById(int datasetId, int index) {
        throw new UnsupportedOperationException("getSampleById(int, int) is not supported in SailfishSampleDao");
    }

    @Override
    public Sample getClosestSample(List<Integer> scheduleIds, long timestamp) {
        final String schedules = scheduleIds.stream().map(String::valueOf).collect(Collectors.joining(","));

        // Takes the nearest sample at or after the time and the nearest at or before it in the
        // given schedules, then keeps whichever is closer. Which of two equidistant rows wins is
        // not fixed by the query.
        String sql =
            "SELECT *\n" +
                "FROM (\n" +
                "    SELECT *\n" +
                "    FROM (\n" +
                "        SELECT *\n" +
                "        FROM data\n" +
                "        WHERE scheduleId IN (%s) AND timestamp >= ?\n" +
                "        ORDER BY timestamp ASC\n" +
                "        LIMIT 1)\n\n" +

                "        UNION ALL\n\n" +

                "    SELECT *\n" +
                "    FROM (\n" +
                "        SELECT *\n" +
                "        FROM data\n" +
                "        WHERE scheduleId IN (%s) AND timestamp <= ?\n" +
                "        ORDER BY timestamp DESC\n" +
                "        LIMIT 1)\n" +
                "    )\n" +
                "ORDER BY ABS(timestamp - ?)\n" +
                "LIMIT 1\n";

        // The joined schedule list fills both IN clauses, and the converted timestamp is bound
        // three times below.
        sql = String.format(sql, schedules, schedules);

        final List<Sample> results = getQueryRunner().fetch(getSampleMapper(),
                sql, epochToLogger(timestamp), epochToLogger(timestamp), epochToLogger(timestamp));
        return results.isEmpty() ? null : results.get(0);
    }

    @Override
    public List<Sample> getSamples(List<Integer> scheduleIds, long start, long end) {
        // GROUP BY timestamp yields one merged sample per distinct timestamp within the inclusive
        // range.
        final String filterQuery = String.format(
            "scheduleId IN (%s) AND timestamp BETWEEN ? AND ? GROUP BY timestamp ORDER BY timestamp",
            scheduleIds.stream().map(String::valueOf).collect(Collectors.joining(",")));

        return getQueryRunner().fetch(getSampleMapper(),
            buildMergedSampleQuery(filterQuery), epochToLogger(start), epochToLogger(end));
    }

    private String buildMergedSampleQuery(String filterQuery) {
        StringBuilder sql = new StringBuilder("SELECT timestamp, scheduleId");

        for (int i = 0; i < getChannels().size(); i++) {
            sql.append(",\n");
            // NULLIF turns the text 'NaN' into NULL, so MAX takes the largest real reading for
            // each channel among the grouped rows; this is how readings from several schedules
            // combine into one sample. For example, channel 2 becomes "MAX(NULLIF(channel02,
            // 'NaN')) AS channel02".
            sql.append(String.format("    MAX(NULLIF(channel%1$02d, 'NaN')) AS channel%1$02d", getChannels().get(i)));
        }

        sql.append("\n");
        // Always reads the table named data; the caller's filter supplies the WHERE clause and any
        // GROUP BY or ORDER BY after it.
        sql.append(String.format("FROM data WHERE %s", filterQuery));

        return sql.toString();
    }

    //endregion

}
