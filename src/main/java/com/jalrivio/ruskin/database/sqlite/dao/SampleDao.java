/*
 * Reads and writes time-stamped sensor samples in an SQLite data table and builds derived tables
 * that charting uses: time-break exclusions, downsampled caches at 10, 100, 1000 and 10000 to 1,
 * and a chartSampleIndex of distinct timestamps. Timestamps cross the SQL boundary through
 * epochToLogger going in and loggerToEpoch coming out. Channel columns are read from the table's
 * CREATE statement when the object is built, and they shape every insert, create and row mapping.
 * validateData rebuilds breaks, then caches, then the index; the cache step reads the break
 * exclusions that the first step leaves in the shared per-dataset exclusions map.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.RangeUtilities;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.data.model.sample.LargestTriangleThreeBucketsDownsampleAlgorithm;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.SampleMapper;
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
import java.util.Objects;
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

public class SampleDao extends RskDao implements ISampleDao {
    protected static final Logger LOG = Logger.getLogger(SampleDao.class);
    
    /**
     * Only the time range of this schedule is computed during a cache rebuild, and that one range
     * is used for the caches of every schedule.
     */
    private final static int DEFAULT_SCHEDULE_ID = 1;
    private final static String DOWNSAMPLE_CACHES_TABLE = "downsample_caches";
    private final static String DOWNSAMPLE_ROOT_NAME = "dataDownsample";
    /**
     * A cache level is built only when count / blockSize reaches this value; with 100,000 samples
     * the 10:1 level (10,000 points) is built and the 100:1 level (1,000 points) is skipped.
     */
    public final static int MINIMUM_CACHE_SAMPLES = 4096;
    /**
     * Captures exactly two digits after "channel", so "channel07" gives channel 7.
     */
    private final static Pattern CHANNEL_PATTERN = Pattern.compile("channel(\\d{2})");
    /**
     * Keyed by datasetId alone, so every schedule of a dataset shares one entry; filled lazily by
     * getExclusions, replaced by the public insertBreaks when an entry is present, and cleared and
     * rebuilt by rebuildBreaksData.
     */
    private final Map<Integer, TreeSet<ComparableDateRange>> exclusions = new HashMap<>();
    private final RskFile rskFile;
    private final String dataTable;
    private final DataBreakDao dataBreakDao;
    private final ScheduleDao scheduleDao;
    /**
     * Declared final, so reloadChannelIndices refills this list in place rather than replacing it;
     * its order sets the order of channel columns in inserts and cache tables.
     */
    private final List<Integer> channels;
    private final RowMapper<Sample> sampleMapper;
    /**
     * Fixed at 1 and used by the validation paths (schedules, break detection, cache rebuild),
     * independently of the datasetId arguments that the public methods receive.
     */
    private int datasetId = 1;

    /**
     * The constructor queries sqlite_master at once, so the connection provider must already reach
     * the database.
     */
    public SampleDao(RskFile rskFile, String dataTable, ConnectionProvider connectionProvider, ScheduleDao scheduleDao, DataBreakDao dataBreakDao) {
        super(connectionProvider);
        this.rskFile = rskFile;
        this.dataTable = dataTable;
        this.dataBreakDao = dataBreakDao;
        this.scheduleDao = scheduleDao;
        // Channels must be loaded before the mapper is built, because the mapper is given this
        // list.
        this.channels = loadChannelIndices(dataTable);
        this.sampleMapper = new SampleMapper("id", "timestamp", channels, getOffsetFromUTC());
    }

    @Override
    public long getBreakLength(final int datasetId, final int scheduleId) {
        // Three sampling periods, but never less than one second; a period of 0 is treated as
        // 1000. Period 250 gives 750, raised to 1000; period 2000 gives 6000; period 0 gives 3000.
        final long period = getSamplePeriod(scheduleId);
        return Math.max(1000, 3 * ((period == 0) ? 1000 : period));
    }

    @Override
    public int getClosestSampleIdForTime(final int datasetId, final long time) {
        return getSampleIdForTime(datasetId, time);
    }

    /* TODO TBD is datasetId needed here? */
    @Override
    public int getClosestSampleIdForTime(final int datasetId, final int scheduleId, final long time) {
        // Neither flag is set, so the nearer of the at-or-before and at-or-after samples wins,
        // with ties going to the earlier one.
        return getSampleIdForTime(datasetId, scheduleId, time, false, false, dataTable);
    }

    /**
     * Finds the data timestamp nearest the time across several schedules, then returns the
     * chartSampleIndex id of the row with that timestamp, not a per-schedule sampleIndex.
     */
    @Override
    public int getClosestSampleIdForTime(final int datasetId, final List<Integer> scheduleIds, final long time) {
        // Create the query to run
        final String sql = "SELECT csi.id, csi.timestamp\n"
                + "FROM chartSampleIndex csi\n"
                + "WHERE csi.timestamp = (\n"
                + "    SELECT timestamp\n"
                + "    FROM %s\n"
                + "    WHERE datasetId = %d\n"
                + "        AND scheduleId IN (%s)\n"
                + "        AND timestamp %s %d\n"
                + "    ORDER BY timestamp %s\n"
                + "    LIMIT 1\n"
                + ")\n";

        // The ids go straight into the SQL text, so [1, 3] becomes "1,3" inside IN (...).
        final String scheduleIdList = scheduleIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        final long loggerTime = epochToLogger(time);
        // Despite its name, upperQuery fetches the latest row at or before the time, and
        // lowerQuery the earliest row at or after it; the resolving overload expects them in
        // exactly this order.
        final String upperQuery = String.format(Locale.ENGLISH, sql, dataTable, datasetId, scheduleIdList, "<=", loggerTime, "DESC");
        final String lowerQuery = String.format(Locale.ENGLISH, sql, dataTable, datasetId, scheduleIdList, ">=", loggerTime, "ASC");

        final RowMapper<TimeIndex> mapper = TimeIndex.getMapper(getOffsetFromUTC());
        // A null result from either query is treated by the resolving overload as no match in that
        // direction.
        final TimeIndex upper = getQueryRunner().fetchFirst(mapper, upperQuery);
        final TimeIndex lower = getQueryRunner().fetchFirst(mapper, lowerQuery);
        return getSampleIdForTime(upper, lower, time, false, false);
    }

    @Override
    public int getClosestSampleIdForTime(int datasetId, int scheduleId, long time, String table) {
        return getSampleIdForTime(datasetId, scheduleId, time, false, false, table);
    }

    @Override
    public List<Integer> getDataTableChannelIndices() {
        return channels;
    }

    @Override
    public NavigableSet<ComparableDateRange> getExclusions(final int datasetId, final int scheduleId) {
        // A cache hit returns a read-only view, so callers cannot change the cached set;
        // scheduleId has no effect on the lookup.
        if (exclusions.containsKey(datasetId)) {
            return Collections.unmodifiableNavigableSet(exclusions.get(datasetId));
        }

        // The first call for a dataset loads the stored breaks into a TreeSet ordered by
        // ComparableDateRange and keeps it for later calls.
        final TreeSet<ComparableDateRange> dbExclusions = new TreeSet<>(dataBreakDao.getExclusions(datasetId));
        exclusions.put(datasetId, dbExclusions);
        return Collections.unmodifiableNavigableSet(exclusions.get(datasetId));
    }

    @Override
    public int getLargestSampleIdForTime(final int datasetId, final int scheduleId, final long time) {
        return getLargestSampleIdForTime(datasetId, scheduleId, time, dataTable);
    }

    @Override
    public int getLargestSampleIdForTime(final int datasetId, final int scheduleId, final long time, final String table) {
        return getSampleIdForTime(datasetId, scheduleId, time, false, true, table);
    }

    @Override
    public Sample getSampleById(final int datasetId, final int scheduleId, final int index) {
        return getSampleById(datasetId, scheduleId, index, dataTable);
    }

    @Override
    public Sample getSampleById(final int datasetId, final int scheduleId, final int index, final String table) {
        // Equal lower and upper bounds on the id column select one row; a missing table or an
        // unknown id yields null.
        final List<Sample> samples = getSamplesByCriteria(datasetId, scheduleId, index, index, table, "id");
        return (samples.isEmpty()) ? null : samples.get(0);
    }

    @Override
    public Sample getSampleByIndex(final int datasetId, final int scheduleId, final int index) {
        // The same exact-match lookup as getSampleById, but against the per-schedule sampleIndex
        // column.
        final List<Sample> samples = getSamplesByCriteria(datasetId, scheduleId, index, index, dataTable, "sampleIndex");
        return (samples.isEmpty()) ? null : samples.get(0);
    }

    @Override
    public Sample getSampleByTimestamp(final int datasetId, final int scheduleId, final long time) {
        return getSampleByTimestamp(datasetId, scheduleId, time, dataTable);
    }

    @Override
    public Sample getSampleByTimestamp(final int datasetId, final int scheduleId, final long time, final String table) {
        // Both bounds are the same logger time, so only an exact timestamp matches; unlike the id
        // lookups, a miss returns an empty Sample carrying the requested time instead of null.
        final List<Sample> found = getSamplesByCriteria(datasetId, scheduleId, epochToLogger(time), epochToLogger(time),
                table, "timestamp");
        return (found.size() > 0) ? found.get(0) : new Sample(time);
    }

    @Override
    public long getSampleCount(final int datasetId, final int scheduleId) {
        return getSampleCount(datasetId, scheduleId, dataTable);
    }

    @Override
    public long getSampleCount(final int datasetId, final int scheduleId, final String table) {
        // A missing table counts as zero samples instead of raising an SQL error.
        if (!tableExists(table)) {
            return 0;
        }
        return getScalar(String.format(Locale.ENGLISH, "SELECT count(*) FROM %s WHERE datasetId = %d AND scheduleId = %d", table, datasetId, scheduleId));
    }

    @Override
    public long getSampleCount(final int datasetId, final int scheduleId, final long startTime, final long endTime) {
        // Both time bounds are inclusive and converted to logger time before the comparison.
        return getScalar(String.format(Locale.ENGLISH,
                "SELECT COUNT(*) FROM %s WHERE datasetId = %d AND scheduleId = %d AND timestamp >= %d AND timestamp <= %d",
                dataTable, datasetId, scheduleId, epochToLogger(startTime), epochToLogger(endTime)));
    }

    @Override
    public long getSamplePeriod(final int scheduleId) {
        return scheduleDao.getSamplingPeriod(scheduleId);
    }

    @Override
    public List<Sample> getSamplesById(final int datasetId, final int scheduleId, final int start, final int end) {
        // Bounds are compared against sampleIndex in the default data table, and the four values
        // are bound positionally in the order of the placeholders.
        final String sql = String.format("SELECT * FROM %s WHERE datasetId = ? AND scheduleId = ? "
                + "AND sampleIndex BETWEEN ? AND ? ORDER BY timestamp", dataTable);
        return getQueryRunner().fetch(sampleMapper, sql, datasetId, scheduleId, start, end);
    }

    @Override
    public List<Sample> getSamplesById(final int datasetId, final int scheduleId, final int start, final int end, final String table) {
        // This overload bounds on the id column and caps the rows at the size of the id span, e.g.
        // start 5 and end 9 give LIMIT 5.
        final String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE datasetId = ? AND scheduleId = ? "
                + "AND id BETWEEN ? AND ? ORDER BY timestamp LIMIT %d OFFSET %d", table, end - start + 1, 0);
        return getQueryRunner().fetch(sampleMapper, sql, datasetId, scheduleId, start, end);
    }

    @Override
    public List<Sample> getSamplesByTimestamp(final int datasetId, final int scheduleId, final long start, final long end) {
        return getSamplesByTimestamp(datasetId, scheduleId, start, end, dataTable);
    }

    @Override
    public List<Sample> getSamplesByTimestamp(final int datasetId, final int scheduleId, final long start, final long end, final String table) {
        return getSamplesByCriteria(datasetId, scheduleId, epochToLogger(start), epochToLogger(end), table, "timestamp");
    }

    @Override
    public int getSmallestSampleIdForTime(final int datasetId, final int scheduleId, final long time) {
        return getSmallestSampleIdForTime(datasetId, scheduleId, time, dataTable);
    }

    @Override
    public int getSmallestSampleIdForTime(int datasetId, int scheduleId, long time, String table) {
        // A result of 0, meaning no sample was found, is raised to 1.
        return Math.max(1, getSampleIdForTime(datasetId, scheduleId, time, true, false, table));
    }

    @Override
    public ComparableDateRange getTimeRange(final int datasetId, final int scheduleId) {        
        // The earliest and latest timestamps for the schedule, converted from logger time to epoch
        // time.
        long firstTimestamp = loggerToEpoch(getScalar(String.format(Locale.ENGLISH, "SELECT timestamp FROM %s WHERE datasetId = %d"
                + " AND scheduleId = %d ORDER BY timestamp ASC LIMIT 1", dataTable, datasetId, scheduleId)));
        long lastTimestamp = loggerToEpoch(getScalar(String.format(Locale.ENGLISH, "SELECT timestamp FROM %s WHERE datasetId = %d"
                + " AND scheduleID = %d ORDER BY timestamp DESC LIMIT 1", dataTable, datasetId, scheduleId)));
        
        /* take the first and last exclusions into account */
        if( !getExclusions(datasetId, scheduleId).isEmpty()) {
            Range r0 = getExclusions(datasetId, scheduleId).first();
            Range r1 = getExclusions(datasetId, scheduleId).last();
            /* an exclusion bound is only used if it is not a positive value */
            firstTimestamp = (long)Math.min(firstTimestamp, (r0.getLowerBound() > 0) ? firstTimestamp : r0.getLowerBound());
            lastTimestamp = (long)Math.max(lastTimestamp, (r1.getUpperBound() > 0) ? lastTimestamp : r1.getUpperBound());
        }
        // Pads one second on each side and clamps to the TimeUtils limits; the upper bound is kept
        // at least one second above the lower. With first and last both at 10,000 the range is
        // 9,000 to 11,000.
        long lowerBound = Math.max(TimeUtils.MINIMUM_RANGE, firstTimestamp - 1000);
        long upperBound = Math.max(lowerBound + 1000, Math.min(TimeUtils.MAXIMUM_RANGE, lastTimestamp + 1000));
        return new ComparableDateRange(lowerBound, upperBound);
    }

    @Override
    public void insertBreak(int datasetId, int scheduleId, long start, long end) {
        // An empty or reversed range is ignored and nothing is written.
        if(start >= end) {
            return;
        }
        insertBreaks(datasetId, scheduleId, Arrays.asList(new ComparableDateRange(start, end)));
    }

    @Override
    public void insertBreaks(int datasetId, int scheduleId, List<? extends Range> breaks) {
        if(breaks == null || breaks.isEmpty()) {
            return;
        }
        // The set starts from the cached exclusions, and replaces them once the breaks are stored.
        final TreeSet<ComparableDateRange> existingExclusions = exclusions.containsKey(datasetId)
                ? new TreeSet<ComparableDateRange>(exclusions.get(datasetId)) : new TreeSet<ComparableDateRange>();
        final List<SqlParameters> parametersList = new ArrayList<SqlParameters>();
        for(Range r : breaks) {
            SqlParameters parameters = new SqlParameters();
            parameters.add(datasetId);
            parameters.add(scheduleId);
            // Bounds are cut to whole longs and converted to logger time, in the same order as the
            // placeholders used by dataBreakDao.
            parameters.add(epochToLogger((long)r.getLowerBound()));
            parameters.add(epochToLogger((long)r.getUpperBound()));
            parametersList.add(parameters);
            // Overlapping or adjacent breaks are merged in the cached copy, while the database
            // receives each range exactly as given.
            RangeUtilities.combineOrAddRangeToExclusions(existingExclusions, new ComparableDateRange(r.getLowerBound(), r.getUpperBound()));
        }
        // The database write comes before the cache update, so if it throws, the cached exclusions
        // stay as they were.
        dataBreakDao.insertBreaks(parametersList);
        // When no entry is cached, none is created; the next getExclusions loads the stored
        // breaks, these included.
        if (exclusions.containsKey(datasetId)) {
            exclusions.put(datasetId, existingExclusions);
        }
    }

    @Override
    public int insertChartSampleIndex(final Sample sample) {
        // A negative logger time gets -1 and no row is inserted.
        final long timestamp = epochToLogger(sample.getTimestamp());
        if(timestamp < 0) {
            return -1;
        }
        getQueryRunner().execute("INSERT INTO chartSampleIndex (timestamp) VALUES (?)", timestamp);
        // The new row's id is read back with a second query that matches on the timestamp.
        return (int)getScalar(String.format(Locale.ENGLISH, "SELECT id FROM chartSampleIndex WHERE timestamp = %d", timestamp));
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
    public void insertSamples(int datasetId, int scheduleId, List<Sample> samples, final boolean isWave) {
        if(samples == null || samples.isEmpty()) {
            return;
        }
        // The target table is data or burstData depending on isWave, not the dataTable field; with
        // channels [1, 2] the statement lists datasetId, scheduleId, timestamp, channel01,
        // channel02.
        final StringBuilder builder = new StringBuilder("INSERT INTO ");
        final StringBuilder columns = new StringBuilder("datasetId, scheduleId, timestamp");
        final StringBuilder values = new StringBuilder("?, ?, ? ");
        builder.append( isWave ? " burstData " : " data ");
        
        for(int i = 0; i < channels.size(); i++) {            
            columns.append(",").append(String.format("channel%02d", channels.get(i)));
            values.append(",?");
        }
        final String insert = builder.append("(").append(columns).append(") VALUES (").append(values).append(")").toString();
        
        final List<SqlParameters> parametersList = new ArrayList<SqlParameters>();
        for(Sample s : samples) {
            SqlParameters parameters = new SqlParameters();
            parameters.add(datasetId);
            parameters.add(scheduleId);
            parameters.add(epochToLogger(s.getTimestamp()));
            // Readings are added in channel list order so they line up with the column list built
            // above.
            channels.forEach((index)-> {
               parameters.add(s.getReading(index)); 
            });
            parametersList.add(parameters);
        }
        // All samples go out in one batch call using the same statement.
        getQueryRunner().batch(insert, parametersList);        
    }

    @Override
    public boolean isValid() {
        // Runs the full rebuild of breaks, caches and index as a side effect; only an interruption
        // returns false, and other exceptions propagate.
        try {
            validateData(false, new NullProgressMonitor());
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was caught.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void createTable() {
    }

    /**
     * Gets the samples for the specified criteria from the data table subject to an inclusive lower bound and an inclusive
     * upper bound.
     *
     * @param lower  The lower bound for the search.
     * @param upper  The upper bound for the search.
     * @param table  The table to search from.
     * @param column The column to compare against the bounds.
     * @return A collection of samples matching the requested criteria.
     */
    private List<Sample> getSamplesByCriteria(final int datasetId, final int scheduleId, final long lower, final long upper, final String table, final String column) {
        // scheduleId and the column name are formatted into the SQL while datasetId and the bounds
        // are bound, so column must be one of the names the callers pass here: id, sampleIndex or
        // timestamp.
        if (!tableExists(table)) {
            return Collections.emptyList();
        }
        final String sql = String.format(Locale.ENGLISH,
                "SELECT * FROM %s WHERE datasetId = ? AND scheduleId = %d AND %s BETWEEN ? AND ? ORDER BY timestamp",
                table, scheduleId, column);
        return getQueryRunner().fetch(sampleMapper, sql, datasetId, lower, upper);
    }
    
    @Override
    public void reloadChannelIndices() {
        // Clears and refills the same list object, so holders of this list see the new indices.
        channels.clear();
        channels.addAll(loadChannelIndices(dataTable));
    }
    
    private List<Integer> loadChannelIndices(String table) {        
        // Scans the table's CREATE TABLE text and adds every channelNN match in the order it
        // appears, e.g. channel01 and channel03 give [1, 3].
        RowMapper<List<Integer>> mapper = (rs)-> {
            final List<Integer> found = new ArrayList<>();
            final String sql = rs.getString("sql");
            Matcher matcher = CHANNEL_PATTERN.matcher(sql);
            while(matcher.find()) {           
                found.add(Integer.parseInt(matcher.group(1)));
            }
            return found;
        };
            
        // With no row for the table name, the result is treated as null, which selects the
        // fallback below.
        List<Integer> indices = getQueryRunner().fetchFirst(mapper, String.format("SELECT sql FROM sqlite_master WHERE type='table' AND name='%s'", table));
        if(indices == null){
            indices = new ArrayList<>();
            // we dont have any data channels yet
            RowMapper<Integer> mapper2 = rs->rs.getInt("channelId");
            // Falls back to the ids of non-derived channels in the channel table.
            List<Integer> indices2 = getQueryRunner().fetch(mapper2, "SELECT channelId FROM channel WHERE isDerived=0");
            indices.addAll(indices2);
        }
        return indices;    
    }    

    /**
     * Builds derived objects (caches, index, etc) to speed up charting operations.
     *
     * @param rebuild Not used; the time breaks are always recalculated.
     * @param monitor The progress monitor for the operation.
     * @throws InterruptedException thrown if the user cancels the operation.
     */
    @Override
    public void validateData(final boolean rebuild, final IProgressMonitor monitor) throws InterruptedException {
        // Ten work units are declared; the three steps take 1, 6 and 1 of them.
        final SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
        subMonitor.setTaskName(Messages.SampleDao_VALIDATE_DATASET);

        // Breaks must be rebuilt first, because the cache step calls getTimeRange, which reads the
        // exclusions this step places in the exclusions map; the rebuild argument is not passed
        // on, and true is used instead.
        rebuildBreaksData(datasetId, true, subMonitor.newChild(1));        
        rebuildCacheData(datasetId, subMonitor.newChild(6));
        createSampleIndex(subMonitor.newChild(1));
    }

    private void rebuildCacheData(final int datasetId, final IProgressMonitor monitor) throws InterruptedException {
        // check if we need to create a cache
        // if we have a cache, the number of entries should always be the numbers of datachannels plus timestamp, id, scheduleId, datasetId columns 
        if (isTableExists(DOWNSAMPLE_CACHES_TABLE) && !isMissingChannelsInDownSampleTable() && !isMissingSampleIndex() && cachesAreComplete()) {
            return;
        }

        final SubMonitor subMonitor = SubMonitor.convert(monitor, 1000);
        subMonitor.setTaskName(Messages.SampleDao_VALIDATE_CACHE_DATA);
        if (subMonitor.isCanceled()) {
            throw new InterruptedException(getInterruptionHint(subMonitor));
        }

        // The range is taken before any table is dropped, from the default schedule, and shared by
        // all schedules' caches.
        final ComparableDateRange range = getTimeRange(datasetId, DEFAULT_SCHEDULE_ID);
        // Old caches and the registry are dropped before the registry is created again, since its
        // CREATE TABLE has no IF NOT EXISTS.
        removeCacheTables();
        createDownsampleCacheTable();
        subMonitor.worked(1);
        // The 650/200/100/50 work units are split evenly by integer division, e.g. 3 schedules
        // give 216, 66, 33 and 16; with no schedules the loop body, and so the division, never
        // runs.
        final int numberOfSchedules = getSchedules().size();
        for (final Schedule schedule : getSchedules()) { // for each schedule
            final long count = getSampleCount(datasetId, schedule.getId());            
            // Each level is downsampled from the level before it, while every target size is taken
            // from the full count; 1,000,000 samples aim for 100,000, 10,000, 1,000 and 100
            // points, so only the first two reach the minimum.
            createDownsampleCache(datasetId, "data", schedule.getId(), count, range, 10, subMonitor.split(650 / numberOfSchedules));
            createDownsampleCache(datasetId, DOWNSAMPLE_ROOT_NAME + 10, schedule.getId(), count, range, 100, subMonitor.split(200 / numberOfSchedules));
            createDownsampleCache(datasetId, DOWNSAMPLE_ROOT_NAME + 100, schedule.getId(), count, range, 1000, subMonitor.split(100 / numberOfSchedules));
            createDownsampleCache(datasetId, DOWNSAMPLE_ROOT_NAME + 1000, schedule.getId(), count, range, 10000, subMonitor.split(50 / numberOfSchedules));
        }
        // Consumes any work left over from rounding in the split.
        subMonitor.setWorkRemaining(0);
    }

    private List<Schedule> getSchedules() {
        return scheduleDao.getSchedules(datasetId);
    }

    private void createDownsampleCache(final int datasetId, final String sourceTable, final int scheduleId, final long count, final ComparableDateRange range, final int blockSize, final IProgressMonitor monitor)
            throws InterruptedException {
        // One work unit per target point, e.g. 1,000,000 samples at blockSize 100 give 10,000
        // units.
        final SubMonitor subMonitor = SubMonitor.convert(monitor, (int)(count / blockSize));
        subMonitor.setTaskName(String.format(Messages.SampleDao_CREATING_CACHE, String.format("%s:1", blockSize)));

        if (subMonitor.isCanceled()) {
            throw new InterruptedException(getInterruptionHint(subMonitor)); // check if user has canceled operation
        }

        // Returns before the table is created, so a level below the minimum leaves no table
        // behind.
        if (count / blockSize < MINIMUM_CACHE_SAMPLES) {
            return;
        }

        // Largest-triangle-three-buckets picks count / blockSize representative samples over the
        // time range from the source table.
        final Iterator<Sample> iterator = new LargestTriangleThreeBucketsDownsampleAlgorithm(LruCache.getInstance(rskFile, sourceTable, datasetId, scheduleId),
                range.getLowerBound(),
                range.getUpperBound(),
                (int)(count / blockSize), false).iterator();

        // The batch is ordered by timestamp so the last flushed timestamp can be read off it;
        // check holds timestamps already written, so repeated timestamps are skipped.
        final TreeSet<Sample> batch = new TreeSet<>((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
        final Set<Long> check = new HashSet<>();
        final String insertSql = getDataTableInsertStatement(DOWNSAMPLE_ROOT_NAME + blockSize);
        final List<SqlParameters> parametersList = new ArrayList<SqlParameters>();
        final List<Integer> indices = getDataTableChannelIndices();
        // The table and both indexes are created before any row is inserted; IF NOT EXISTS lets
        // later schedules reuse the same table.
        createCacheTable(blockSize);

        // When the iterator is empty from the start, the table is created but neither registered
        // nor dropped by insertCache.
        if (iterator.hasNext()) {
            int sampleIndex = 1;
            do {
                // By this point the final rows were flushed on the previous pass, because the
                // flush condition also fires when the iterator runs out; insertCache then
                // registers the table or drops it if empty.
                if (!iterator.hasNext()) {
                        insertCache(blockSize);
                        LOG.info(String.format("  Created %dx downsample cache for Schedule %d", blockSize, scheduleId));
                        return;
                }

                final Sample s = iterator.next();
                // Null samples and repeated timestamps are skipped, and sampleIndex grows only for
                // accepted rows, so the indexes run 1, 2, 3 with no gaps.
                if (s != null && !check.contains(s.getTimestamp())) {
                    batch.add(s);
                    s.setSampleIndex(sampleIndex++);
                    check.add(s.getTimestamp());
                    final SqlParameters parameters = new SqlParameters();
                    parameters.add(datasetId);
                    parameters.add(scheduleId);
                    parameters.add(epochToLogger(s.getTimestamp()));
                    parameters.add(s.getSampleIndex());
                    indices.forEach((index) -> {
                        parameters.add(s.getReading(index)); 
                     });
                    parametersList.add(parameters);
                }

                subMonitor.worked(1);
                // Flushes when the batch reaches the preference batch size or the iterator is
                // exhausted.
                if ((batch.size() >= RBRPreferences.getProcessingSampleBatchSize()) || (!iterator.hasNext())) {
                    getQueryRunner().batch(insertSql,parametersList);
                    // The caller's monitor gets one unit per flush, in addition to the per-sample
                    // units on subMonitor.
                    monitor.worked(1);

                    if (!batch.isEmpty()) {
                        final long lastTimestamp = batch.last().getTimestamp();
                        // Drops timestamps earlier than the last one flushed, so check stays
                        // small; only that timestamp and later ones remain for the duplicate test.
                        check.removeIf(v -> v < lastTimestamp);
                        batch.clear();
                        parametersList.clear();
                    }
                }
            } while (!subMonitor.isCanceled());

            // Reached when cancellation ends the loop, leaving the rows written so far in the
            // table.
            throw new InterruptedException(getInterruptionHint(subMonitor));
        }

        // Reached only when the iterator had no samples at all.
        LOG.info(String.format("  Created %dx downsample cache for Schedule %d", blockSize, scheduleId));
    }

    private void createDownsampleCacheTable() {
        // The registry starts with the base data table at ratio 1.0; each built level later adds
        // its own row.
        getQueryRunner().execute("CREATE TABLE downsample_caches(tablename TEXT NOT NULL, ratio DOUBLE NOT NULL)");
        getQueryRunner().execute("INSERT INTO downsample_caches(tablename, ratio) VALUES ('data', 1.0)");
    }

    private void rebuildBreaksData(final Integer datasetId, final boolean rebuild, final IProgressMonitor monitor) throws InterruptedException {
        // With false there is nothing to do; validateData always passes true.
        if (!rebuild) {
            return; // check that we should rebuild break data at all
        }

        final SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
        subMonitor.setTaskName(Messages.SampleDao_VALIDATE_TIME_BREAKS);
        if (subMonitor.isCanceled()) {
            throw new InterruptedException(getInterruptionHint(subMonitor));
        }

        // The table is dropped, the in-memory cache is cleared and the table is recreated, so
        // stale breaks cannot survive in either place.
        dropBreaksTable();
        exclusions.clear();
        createBreaksTable();

        // The public insertBreaks merges into whatever is cached, and the next two lines then
        // replace the entry with this schedule's set, so after the loop the entry holds the set of
        // the last schedule processed.
        for (final int scheduleId : scheduleDao.getIds()) { // for all of the schedules
            final TreeSet<ComparableDateRange> set = buildExclusionList(subMonitor.newChild(90), scheduleId); // detect time breaks
            insertBreaks(datasetId, scheduleId, set, subMonitor.newChild(10)); // insert time breaks
            exclusions.remove(datasetId);
            exclusions.put(datasetId, set);
        }
    }

    /**
     * Rebuilds the index from distinct timestamps in the data table inside the open interval
     * shown; AUTOINCREMENT assigns ids in ascending time order, so id order follows time order.
     */
    private void createSampleIndex(final SubMonitor newChild) {
        // drop the sample index table if it exists
        dropSampleIndexTable();
        createSampleIndexTable();
        getQueryRunner().execute(
            "INSERT INTO chartSampleIndex (timestamp) SELECT DISTINCT timestamp FROM data"
            + " WHERE timestamp > 0 AND timestamp < 5000000000000 ORDER BY timestamp ASC");
    }

    /**
     * Resolves against chartSampleIndex and returns its id, a position shared by all schedules.
     */
    private int getSampleIdForTime(final int datasetId, final long time) {
        // Create the query to run
        final String sql = "SELECT id, timestamp FROM chartSampleIndex WHERE timestamp %s %d"
                + " ORDER BY timestamp %s LIMIT 1";

        // Fetch the closest match at or before the desired time using the SQL above
        final RowMapper<TimeIndex> mapper = TimeIndex.getMapper(getOffsetFromUTC());
        final TimeIndex upper = getQueryRunner().fetchFirst(mapper, String.format(Locale.ENGLISH, sql, "<=", epochToLogger(time), "DESC"));

        // Fetch the closest match at or after the desired time using the SQL above
        final TimeIndex lower = getQueryRunner().fetchFirst(mapper, String.format(Locale.ENGLISH, sql, ">=", epochToLogger(time), "ASC"));
        return getSampleIdForTime(upper, lower, time, false, false);
    }

    /**
     * Returns the sampleIndex column from the given table for one schedule, not a chartSampleIndex
     * id.
     */
    private int getSampleIdForTime(final int datasetId, final int scheduleId, final long time, final boolean findSmallest, final boolean findLargest, final String table) {
        // Create the query to run
        final String sql = "SELECT sampleIndex, timestamp FROM %s WHERE datasetId = %d AND scheduleId = %d"
                + " AND timestamp %s %d ORDER BY timestamp %s LIMIT 1";

        // Fetch the closest match at or before the desired time using the SQL above
        final RowMapper<TimeIndex> mapper = TimeIndex.getMapper(getOffsetFromUTC());
        final TimeIndex upper = getQueryRunner().fetchFirst(mapper, String.format(Locale.ENGLISH, sql, table, datasetId, scheduleId, "<=", epochToLogger(time), "DESC"));

        // Fetch the closest match at or after the desired time using the SQL above
        final TimeIndex lower = getQueryRunner().fetchFirst(mapper, String.format(Locale.ENGLISH, sql, table, datasetId, scheduleId, ">=", epochToLogger(time), "ASC"));
        return getSampleIdForTime(upper, lower, time, findSmallest, findLargest);
    }

    /**
     * An exact hit fills both arguments with the same row. With time 1000, an at-or-before match
     * at 900 (index 5) and an at-or-after match at 1050 (index 6) give distances 100 and 50, so 6
     * is returned.
     */
    private int getSampleIdForTime(final TimeIndex upper, final TimeIndex lower, final long time, final boolean findSmallest, final boolean findLargest) {
        // If there are no matches in either direction return 0
        if (Objects.isNull(upper) && Objects.isNull(lower)) {
            return 0;
        }
        
        // If there is no match in a specific direction, return the opposite
        if (Objects.isNull(upper)) {
            return lower.getIndex();
        } else if (Objects.isNull(lower)) {
            return upper.getIndex();
        }

        // A zero index counts as no match; return the other index, or 0 if both are zero
        if ((lower.getIndex() == 0) && (upper.getIndex() == 0)) {
            return 0;
        } else if (lower.getIndex() == 0) {
            return upper.getIndex();
        } else if (upper.getIndex() == 0) {
            return lower.getIndex();
        }

        // If we're trying to find the smallest index, return the lower index
        if (findSmallest) {
            return lower.getIndex();
        }

        // If we're trying to find the largest index, return the upper index
        if (findLargest) {
            return upper.getIndex();
        }

        // Return the closer match, but if equal, return the upper bound
        if (Math.abs(lower.getTimestamp() - time) < Math.abs(upper.getTimestamp() - time)) {
            return lower.getIndex();
        }

        // If match is the upper bound or the lower bound is equal absolute distances away, return upper bound
        return upper.getIndex();
    }

    /**
     * The list comparison is order-sensitive, so the same channels in another order also count as
     * a mismatch.
     */
    private boolean isMissingChannelsInDownSampleTable() {
        // The 10:1 dataDownsample table is checked here as the sample of the cache tables.
        if (isTableExists(DOWNSAMPLE_ROOT_NAME + 10)) {
            final List<Integer> indices = loadChannelIndices(DOWNSAMPLE_ROOT_NAME + 10);
            return !indices.equals(channels);
        }
        return false;
    }

    private boolean isMissingSampleIndex() {
        if (isTableExists(DOWNSAMPLE_ROOT_NAME + 10)) {
            // Caches built without a sampleIndex column force a rebuild.
            return !tableHasColumn(DOWNSAMPLE_ROOT_NAME + 10, "sampleIndex");
        }
        return false;
    }

    /**
     * Schedule ids are taken as 1, 2, 3 in the order of the grouped counts. Each level whose
     * expected size reaches the minimum must exist, share the schedule's first and last
     * timestamps, and hold at most two rows fewer than expected; 100,000 samples require at least
     * 9,998 rows in the 10:1 table.
     */
    private boolean cachesAreComplete() {
        final boolean tableHasSchedules = tableHasColumn(dataTable, "scheduleId");
        final List<Long> sampleCounts = getScheduleCounts(tableHasSchedules);
        int scheduleId = 0;
        for (final Long sampleCount : sampleCounts) {
            scheduleId++;
            final long minimum = loggerToEpoch(getScalar(String.format(Locale.ENGLISH, "SELECT MIN(timestamp) FROM %s WHERE scheduleId = %d", dataTable, scheduleId)));
            final long maximum = loggerToEpoch(getScalar(String.format(Locale.ENGLISH, "SELECT MAX(timestamp) FROM %s WHERE scheduleId = %d", dataTable, scheduleId)));
            // Checks ratios 10, 100, 1000 and 10000.
            for (int i = 10; i < 100000; i *= 10) {
                final String t = DOWNSAMPLE_ROOT_NAME + Integer.toString(i);
                // Without a scheduleId column the whole cache table is checked.
                final String fromTable = (tableHasSchedules) ? String.format(Locale.ENGLISH, "FROM %s WHERE scheduleId = %d", t, scheduleId) : String.format("FROM %s", t);
                if (sampleCount / i >= MINIMUM_CACHE_SAMPLES) {
                    if (!isTableExists(t)) {
                        LOG.warn(String.format("Detected invalid downsample cache %s", t));
                        return false;
                    }
                    final long t1 = loggerToEpoch(getScalar("SELECT MIN(timestamp) " + fromTable));
                    final long t2 = loggerToEpoch(getScalar("SELECT MAX(timestamp) " + fromTable));
                    final long c = getScalar("SELECT COUNT(timestamp) " + fromTable);
                    // A cache may hold any number of extra rows but at most two fewer than count /
                    // ratio.
                    if (t1 != minimum || t2 != maximum || (c - sampleCount / i) < -2) {
                        LOG.warn(String.format("Detected invalid downsample cache %s", t));
                        return false;
                    }
                }
                // This is also logged for levels skipped as below the minimum.
                LOG.info(String.format("validated downsample cache %s%s", t, (tableHasSchedules) ? (" for schedule " + scheduleId) : ""));
            }
        }
        return true;
    }

    private List<Long> getScheduleCounts(final boolean tableHasSchedules) {
        if (tableHasSchedules) {
            // Counts come from the data table grouped by schedule; without schedules a single
            // total is returned.
            return getQueryRunner().fetch(RowMapper.LONG_CONVERTER, "SELECT count(*) from data GROUP BY scheduleId ORDER BY scheduleId");
        }
        return List.of(getScalar(String.format("SELECT COUNT(timestamp) FROM %s", dataTable)));
    }

    private String getInterruptionHint(final IProgressMonitor monitor) {
        // The hint names the data source and the monitor so a cancellation message shows where it
        // happened.
        return String.format("[%s] %s", getDataSource(), monitor);
    }

    @SneakyThrows
    private void removeCacheTables() {
        try {
            final List<String> tables = selectDownsampleCacheTables();
            final List<String> sqls = new ArrayList<>();
            for (final String t : tables) {
                // Each registered cache may have a companion table prefixed timestamps_, dropped
                // alongside it.
                sqls.add(String.format("DROP TABLE IF EXISTS 'timestamps_%s'", t));
                sqls.add(String.format("DROP TABLE IF EXISTS '%s'", t));
            }
            // Fixed names dropped as well, including the registry table itself.
            final String[] oldTables = { DOWNSAMPLE_CACHES_TABLE, "downsample10", "downsample100", "downsample1000", "downsample10000", "timestamps_data", "timestamps_downsample100", "timestamps_downsample10000" };
            for (final String t : oldTables) {
                sqls.add(String.format("DROP TABLE IF EXISTS '%s'", t));
            }
            try (Connection connection = getConnection()) {
                // All drops run in one transaction on a separate connection that
                // try-with-resources closes.
                getQueryRunner().executeTransaction(connection, sqls.toArray(new String[0]));
            }
        } catch (final SQLException e) {
            // A failure is logged and not rethrown, so the rebuild continues.
            LOG.error("Failed to remove cache tables: " + e.getMessage());
        }
    }

    private List<String> selectDownsampleCacheTables() {
        // Without a registry there is nothing registered to drop.
        if (!isTableExists(DOWNSAMPLE_CACHES_TABLE)) {
            return new ArrayList<>();
        }

        final RowMapper<String> mapper = rs -> rs.getString("tablename");
        return getQueryRunner().fetch(mapper,
                String.format("SELECT tablename FROM %s WHERE tablename <> '%s'", DOWNSAMPLE_CACHES_TABLE, dataTable));
    }

    private String getDataTableInsertStatement(final String table) {
        // Column order must match the order in which createDownsampleCache adds parameters:
        // dataset, schedule, timestamp, sampleIndex, then channels.
        final StringBuilder columns = new StringBuilder("datasetId, scheduleId, timestamp, sampleIndex");
        final StringBuilder values = new StringBuilder("?, ?, ?, ?");

        for (final Integer i : getDataTableChannelIndices()) {
            columns.append(String.format(", channel%02d", i));
            values.append(", ?");
        }

        return String.format("INSERT INTO %s (%s) VALUES(%s)", table, columns.toString(), values.toString());
    }

    private void createCacheTable(final int blockSize) {
        getQueryRunner().execute(getDownsampleTableCreateStatement(DOWNSAMPLE_ROOT_NAME + blockSize));
        getQueryRunner().execute(getDownsampleIndexCreateStatement(DOWNSAMPLE_ROOT_NAME + blockSize));
        getQueryRunner().execute(getDownsampleScheduleIndexCreateStatement(DOWNSAMPLE_ROOT_NAME + blockSize));
    }

    private String getDownsampleTableCreateStatement(final String table) {
        // id is an INTEGER PRIMARY KEY left out of the insert, so SQLite assigns it; the channel
        // columns follow the current channel list.
        final StringBuilder builder = new StringBuilder("id INTEGER PRIMARY KEY, datasetId INTEGER, scheduleId INTEGER, timestamp BIGINT, sampleIndex INTEGER ");
        for (final Integer index : getDataTableChannelIndices()) {
            builder.append(String.format(", channel%02d DOUBLE", index));
        }

        return String.format("CREATE TABLE IF NOT EXISTS %s (%s)", table, builder.toString());
    }

    private String getDownsampleIndexCreateStatement(final String table) {
        // This index serves time lookups within a dataset and schedule.
        return String.format("CREATE INDEX IF NOT EXISTS %1$s_timestamp_idx ON %1$s (datasetId, scheduleId, timestamp)",
                table);
    }

    private String getDownsampleScheduleIndexCreateStatement(final String table) {
        // This index serves lookups by per-schedule sampleIndex.
        return String.format("CREATE INDEX IF NOT EXISTS %1$s_schedule_index_idx ON %1$s (datasetId, scheduleId, sampleIndex)",
                table);
    }

    /**
     * An empty cache table is dropped; otherwise it is registered with ratio equal to blockSize,
     * once only, even when several schedules fill the same table.
     */
    private void insertCache(final int blockSize) {
        final String countSql = String.format(Locale.ENGLISH, "SELECT COUNT(*) FROM %s%d", DOWNSAMPLE_ROOT_NAME, blockSize);
        final String dropSql = String.format("DROP TABLE %s%d", DOWNSAMPLE_ROOT_NAME, blockSize);
        final String insertSql = "INSERT INTO downsample_caches(tablename, ratio) VALUES (?,?)";
        final String countCacheEntrySql = String.format(Locale.ENGLISH, "SELECT COUNT(*) FROM downsample_caches where downsample_caches.tablename = '%s%d'", DOWNSAMPLE_ROOT_NAME, blockSize);

        final long count = getQueryRunner().fetchScalar(countSql);
        // Unregistered empty tables would only give readers an empty cache, so they are removed
        // here.
        if (count == 0) {
            getQueryRunner().execute(dropSql);
            return;
        }

        if (getQueryRunner().fetchScalar(countCacheEntrySql) == 0) {
            getQueryRunner().execute(insertSql, DOWNSAMPLE_ROOT_NAME + blockSize, blockSize);
        }
    }

    /**
     * Each pair of consecutive ids in a schedule whose time gap exceeds the break length becomes a
     * break from one past the earlier sample to one before the later one. With a 1000 ms period
     * the break length is 3000, so samples at 10,000 and 20,000 give a break from 10,001 to 19,999
     * in logger time.
     */
    private TreeSet<ComparableDateRange> buildExclusionList(final IProgressMonitor monitor, final int scheduleId) {
        final SubMonitor subMonitor = SubMonitor.convert(monitor, (int)getSampleCount(datasetId, scheduleId));
        subMonitor.setTaskName(Messages.SampleDao_DETECTING_BREAKS);
        final RowMapper<ComparableDateRange> mapper = rs -> new ComparableDateRange(loggerToEpoch(rs.getLong(1)), loggerToEpoch(rs.getLong(2)));
        final TreeSet<ComparableDateRange> set = new TreeSet<>();

        final long breaklength = getBreakLength(datasetId, scheduleId);
        // The join pairs rows whose ids differ by one, and both rows must belong to this schedule.
        final List<ComparableDateRange> breaks = getQueryRunner()
        		.fetch(mapper, String.format("SELECT b.timestamp + 1, a.timestamp - 1  FROM %1$s a JOIN %1$s b ON a.id = b.id + 1 AND a.timestamp > b.timestamp + %2$d WHERE a.scheduleId = %3$d AND b.scheduleId = %3$d", dataTable, breaklength, scheduleId));

        for (ComparableDateRange br : breaks) {
            RangeUtilities.combineOrAddRangeToExclusions(set, br);
        }
        // The extremes span the whole data table across all schedules and stay in logger time to
        // serve as defaults below.
        final long minimum = getScalar(String.format("SELECT MIN(timestamp) FROM %s", dataTable));
        final long maximum = getScalar(String.format("SELECT MAX(timestamp) FROM %s", dataTable));
        final long minimumData = loggerToEpoch(minimum);
        final long maximumData = loggerToEpoch(maximum);
        // A missing table or a non-positive result falls back to the data extremes, so these
        // values never fall outside them just because a table is absent or empty.
        final long minimumError = getMinimumTimestampInTable("error", "timestamp", minimum);
        final long maximumError = getMaximumTimestampInTable("error", "timestamp", maximum);
        final long minimumEvent = getMinimumTimestampInTable("event", "timestamp", minimum);
        final long maximumEvent = getMaximumTimestampInTable("event", "timestamp", maximum);
        final long minimumRegion = getMinimumTimestampInTable("region", "tstamp1", minimum);
        final long maximumRegion = getMaximumTimestampInTable("region", "tstamp2", maximum);

        // special processing for errors, events and regions before and after main log time range:
        // - that time span is treated like a break, padded by 1 second on the outer side
        final long min = Math.min(minimumData, Math.min(minimumRegion, Math.min(minimumEvent, minimumError)));
        final long max = Math.max(maximumData, Math.max(maximumRegion, Math.max(maximumEvent, maximumError)));

        // With data starting at 100,000 ms and the earliest event at 40,000, the span from 39,000
        // to 99,999 is excluded.
        if (min < minimumData) {
            RangeUtilities.combineOrAddRangeToExclusions(set, new ComparableDateRange(min - 1000.0, minimumData - 1.0));
        }
        // Symmetric to the leading case: the span after the data ends is excluded, padded one
        // second past the latest error, event or region.
        if (max > maximumData) {
            RangeUtilities.combineOrAddRangeToExclusions(set, new ComparableDateRange(maximumData + 1.0, max + 1000.0));
        }

        return set;
    }

    private long getMaximumTimestampInTable(final String table, final String column, final long def) {
        return loggerToEpoch(getAggregateOperationValue(table, column, "MAX", def));
    }

    private long getMinimumTimestampInTable(final String table, final String column, final long def) {
        return loggerToEpoch(getAggregateOperationValue(table, column, "MIN", def));
    }

    private long getAggregateOperationValue(final String table, final String column, final String op, final long def) {
        // SQL MIN or MAX over the column, or the default when the table does not exist.
        long v = (!isTableExists(table)) ? def : getScalar(String.format("SELECT %s(%s) FROM %s", op, column, table));
        v = (v <= 0) ? def : v; // non-positive results fall back to the default
        return v;
    }

    private void createBreaksTable() {
        dataBreakDao.createTable();
    }

    private void createSampleIndexTable() {
        // AUTOINCREMENT keeps ids increasing as rows are inserted, which createSampleIndex relies
        // on for time order.
        getQueryRunner().execute("CREATE TABLE IF NOT EXISTS chartSampleIndex (ID INTEGER PRIMARY KEY AUTOINCREMENT, timestamp LONG NON NULL)");
        getQueryRunner().execute("CREATE INDEX IF NOT EXISTS idx_chartSampleIndex_timestamp ON chartSampleIndex(timestamp)");
        getQueryRunner().execute("CREATE INDEX IF NOT EXISTS idx_chartSampleIndex_id_timestamp ON chartSampleIndex(id, timestamp)");
    }

    private void dropBreaksTable() {
        getQueryRunner().execute("DROP TABLE IF EXISTS 'dataBreak'");
    }

    private void dropSampleIndexTable() {
        getQueryRunner().execute("DROP TABLE IF EXISTS 'chartSampleIndex'");
    }

    /**
     * Checks for cancellation once, then hands the whole set to the public insertBreaks as a
     * single batch.
     */
    private void insertBreaks(final int datasetId, final int scheduleId, final NavigableSet<ComparableDateRange> set, final IProgressMonitor monitor)
            throws InterruptedException {
        final SubMonitor subMonitor = SubMonitor.convert(monitor, set.size());
        subMonitor.setTaskName(Messages.SampleDao_INSERTING_BREAKS);
        if (subMonitor.isCanceled()) {
            throw new InterruptedException(getInterruptionHint(subMonitor));
        }
        insertBreaks(datasetId, scheduleId, set.stream().collect(Collectors.toList()));
    }
    
    @Override
    public int getFullSampleCount(int datasetId) {
        // Uses the index row count when the index exists, and otherwise counts distinct timestamps
        // in the data table.
        if(tableExists("chartSampleIndex")){
            return getQueryRunner().fetchScalar("SELECT COUNT (*) FROM chartSampleIndex");
        }
        return getQueryRunner().fetchScalar("SELECT COUNT(DISTINCT timestamp) FROM data");
    }

    @Override
    public Range getFullTimeRange(int datasetId) {
        // The same one-second padding and clamping as getTimeRange, but over the index timestamps
        // and without exclusions.
        long firstTimestamp = loggerToEpoch(getScalar(String.format("SELECT MIN(timestamp) FROM chartSampleIndex")));
        long lastTimestamp = loggerToEpoch(getScalar(String.format("SELECT MAX(timestamp) FROM chartSampleIndex")));
        long lowerBound = Math.max(TimeUtils.MINIMUM_RANGE, firstTimestamp - 1000);
        long upperBound = Math.max(lowerBound + 1000, Math.min(TimeUtils.MAXIMUM_RANGE, lastTimestamp + 1000));
        return new ComparableDateRange(lowerBound, upperBound);
    }

    @Override
    public long getTimeForIndex(int datasetId, int index) {
        // Maps a chartSampleIndex id to its timestamp and converts it to epoch time.
        return loggerToEpoch(getLoggerTimestampForIndex(index));
    }
    
    @Override
    public long getTimeForIndex(int datasetId, int scheduleId, int index) {
        // Maps a per-schedule sampleIndex in the data table to epoch time.
        return loggerToEpoch(getLoggerTimestampForScheduleIndex(scheduleId, index));
    }

    @Override
    public Sample getSampleById(int datasetId, int index) {        
        String sql = String.format("SELECT * FROM data WHERE datasetId = ? AND timestamp = ? ");
        // Every row sharing the indexed timestamp, from any schedule, is merged into one Sample.
        return Sample.merge(getQueryRunner().fetch(sampleMapper, sql, datasetId, getLoggerTimestampForIndex(index)));
    }

    private long getLoggerTimestampForIndex(int index) {
        return getScalar(String.format(Locale.ENGLISH, "SELECT timestamp FROM chartSampleIndex WHERE id = %d", index));
    }
    
    private long getLoggerTimestampForScheduleIndex(int scheduleId, int index) {
       final String sql = "SELECT data.timestamp\n" +
        "FROM %s data\n" +
        "WHERE data.scheduleId IN (%s)\n" +
        "  AND data.sampleIndex = %s\n";
      // The integer schedule id and index are formatted into the SQL through %s.
      return getScalar(String.format(sql, dataTable, scheduleId, index));
    }
}
