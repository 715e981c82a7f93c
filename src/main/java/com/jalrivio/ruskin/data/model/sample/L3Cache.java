/*
 * Pages the samples of one table of an SQLite datasource into memory, 8192 consecutive ids per
 * page, holding at most 16 pages in an access-ordered map so the page read longest ago is evicted.
 * getSample finds an id's page and loads it through a lazily created SampleDao on a miss, counting
 * lookups and page loads for the hit and miss ratios. Time lookups, counts, ranges and exclusions
 * go straight to the DAOs, always for dataset 1. Static factories build one fresh cache per table
 * under CACHE_KEY constants, adding downsample tables only when they exist.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.database.AnnotationDao;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.SampleDao;
import com.jalrivio.ruskin.database.sqlite.RskFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.jfree.data.Range;
import org.jfree.data.time.DateRange;

/** A Sample cache is used to cache a sub-set of the samples in a database data table.
 * 
 */
public class L3Cache extends LinkedHashMap<Integer, Map<Integer, Sample>> implements SampleCache {
    
    /**
     * Walks an inclusive id range; last is a long, so an end of Integer.MAX_VALUE does not
     * overflow when one is added.
     */
    private static class SampleIterator implements Iterator<Sample>{
        final L3Cache cache;
        int current;
        final long last;
        
        public SampleIterator(L3Cache cache, int start, int end){
            this.cache = cache;
            current = start;
            last = 1L + end;
        }

        @Override
        public boolean hasNext() {
            if(current < last) return true;
            else return false;
        }

        @Override
        public Sample next() {
            // Throws past the end, as the Iterator contract asks; ids inside the range with no
            // stored sample return null.
            if(current >= last) throw new NoSuchElementException();
            return cache.getSample(current++);
        }
        
    }
    
    /**
     * Each downsample key equals that table's reduction factor; raw data uses 1 and burst data
     * uses -1.
     */
    public static final long CACHE_KEY_DOWNSAMPLE10000 = 10_000L, CACHE_KEY_DOWNSAMPLE1000 = 1_000L, CACHE_KEY_DOWNSAMPLE100
            = 100L, CACHE_KEY_DOWNSAMPLE10 = 10L;
    public static final long CACHE_KEY_DATA = 1L;
    public static final long CACHE_KEY_BURST = -1l;
    public static final String DATA_TABLE = "data";
    public static final String BURST_TABLE = "burstData";
    public static final String DOWNSAMPLE10_TABLE = "downsample10", DOWNSAMPLE100_TABLE = "downsample100",
            DOWNSAMPLE1000_TABLE = "downsample1000", DOWNSAMPLE10000_TABLE = "downsample10000";
    
    private final static int DEFAULT_DATASET_ID = 1;
    private static final int DEFAULT_NUMBER_OF_PAGES = 16;
    
    private static final int PAGE_SIZE = 8192;
    
    private static final long serialVersionUID = 1L;
    
    /**
     * The given DAO checks that the table exists before a cache is created for it.
     */
    private static void addCacheInstance(String datasource, SampleDao sampleDao,
            Map<Long, L3Cache> caches, String table, long key) {
        if (sampleDao.isTableExists(table)) {
            caches.put(key, getInstance(datasource, table));
        }
    }
    
    private static void addCacheName(String datasource, SampleDao sampleDao, Map<Long, String> caches, String table,
            long key) {
        if (sampleDao.isTableExists(table)) {
            caches.put(key, table);
        }
    }
    
    /**
     * The data table name is always included without a check; the burst and downsample names
     * appear only when their tables exist.
     */
    public static Map<Long, String> getCacheNames(String datasource, String dataTable) {
        final SampleDao sampleDao = new SampleDao(new ConnectionProvider(datasource), dataTable);
        Map<Long, String> caches = new HashMap<>();
        caches.put(CACHE_KEY_DATA, dataTable);
        addCacheName(datasource, sampleDao, caches, BURST_TABLE, CACHE_KEY_BURST);
        addCacheName(datasource, sampleDao, caches, DOWNSAMPLE10_TABLE, CACHE_KEY_DOWNSAMPLE10);
        addCacheName(datasource, sampleDao, caches, DOWNSAMPLE100_TABLE, CACHE_KEY_DOWNSAMPLE100);
        addCacheName(datasource, sampleDao, caches, DOWNSAMPLE1000_TABLE, CACHE_KEY_DOWNSAMPLE1000);
        addCacheName(datasource, sampleDao, caches, DOWNSAMPLE10000_TABLE, CACHE_KEY_DOWNSAMPLE10000);
        return caches;
    }
    
    public static Map<Long, L3Cache>
    getCaches(String datasource, String dataTable) {
        
        // This DAO serves only the table existence checks for the downsample tables.
        final SampleDao sampleDao = new SampleDao(new ConnectionProvider(datasource),
                dataTable);
        Map<Long, L3Cache> caches =
                new HashMap<>();
        // Burst and data caches are added without an existence check, unlike the downsample
        // caches.
        caches.put(CACHE_KEY_BURST, getInstance(datasource, BURST_TABLE));
        caches.put(CACHE_KEY_DATA, getInstance(datasource, dataTable));
        addCacheInstance(datasource, sampleDao, caches, DOWNSAMPLE10_TABLE, CACHE_KEY_DOWNSAMPLE10);
        addCacheInstance(datasource, sampleDao, caches, DOWNSAMPLE100_TABLE, CACHE_KEY_DOWNSAMPLE100);
        
        addCacheInstance(datasource, sampleDao, caches, DOWNSAMPLE1000_TABLE, CACHE_KEY_DOWNSAMPLE1000);
        addCacheInstance(datasource, sampleDao, caches, DOWNSAMPLE10000_TABLE, CACHE_KEY_DOWNSAMPLE10000);
        return caches;
    }
    
    /**
     * Reads the table named data.
     */
    public static L3Cache getDirectDataCache(String datasource) {
        return getInstance(datasource, DATA_TABLE);
    }
    
    public static L3Cache getInstance(String datasource, String table) {
        return new L3Cache(datasource, table);
    }
    
    /**
     * Delegates with the file's datasource string.
     */
    public static SampleCache getInstance(RskFile rskFile, String table) {
        return getInstance(rskFile.getDatasource(), table);
    }
    
    
    private final String dataTable;
    private final String datasource;
    
    /**
     * lookups counts every getSample call, while misses counts page loads, so one miss can be
     * followed by up to 8191 hits on the same page.
     */
    private transient volatile AtomicLong lookups = new AtomicLong();
    private transient volatile AtomicLong misses = new AtomicLong();
    private transient AnnotationDao annotationDao;
    private transient SampleDao sampleDao;
    
    
    private final transient Function<? super Integer, ? extends Map<Integer, Sample>> loadPage =
            (k /*page*/) -> {
                // Page k covers ids k*8192+1 through (k+1)*8192, fetched for dataset 1 into a map
                // sized 10923 so a full page fits without a rehash.
                final int n = k * PAGE_SIZE;
                misses.getAndIncrement();
                final Map<Integer, Sample> map =
                        new HashMap<>((int)Math.ceil(PAGE_SIZE / 0.75), 0.75f);
                this.getSampleDao().getSamplesById(DEFAULT_DATASET_ID, 1, n + 1, n + PAGE_SIZE)
                    .forEach((s) -> {
                    map.put(s.getId(), s);
                });
                return map;
            };
    
    public L3Cache(String datasource, String table) {
        
        // Access order, set by the final true, lets removeEldestEntry evict the least recently
        // read page.
        super(DEFAULT_NUMBER_OF_PAGES, 0.75f, true);
        this.datasource = datasource;
        this.dataTable = table;
    }
    
    @Override
    public void clearStats() {
        // Resets only the counters; loaded pages stay cached.
        lookups.set(0L);
        misses.set(0L);
    }
    
    @Override
    public SampleCache getCache(int scheduleId) {
        // There is no per-schedule sub-cache; this always returns null.
        return null;
    }
    
    @Override
    public int getClosestIndexForTime(long time) {
        return getSampleDao().getClosestSampleIdForTime(DEFAULT_DATASET_ID, time);
    }
    
    @Override
    public int getDatasetId() {
        return DEFAULT_DATASET_ID;
    }
    
    /** Fetches the datasets exclusion ranges from the SQLite datasource.
     *
     * @return a navigable Set of exclusion dateranges for the dataset
     */
    public NavigableSet<ComparableDateRange> getExclusions() {
        // The TreeSet merges sample and annotation exclusions in ComparableDateRange order,
        // keeping ranges that compare equal only once.
        NavigableSet<ComparableDateRange> exclusions = new TreeSet<>();
        exclusions.addAll(getSampleDao().getExclusions(DEFAULT_DATASET_ID, 1));
        exclusions.addAll(getAnnotationDao().getExclusions(DEFAULT_DATASET_ID));
        return exclusions;
    }
    
    @Override
    public NavigableSet<ComparableDateRange> getExclusions(int datasetId) {
        // The argument is ignored; exclusions always come from dataset 1.
        return getExclusions();
    }
    
    @Override
    public double getHitRatio() {
        // Before any lookup this is 0.0/0.0, which is NaN; for example 100 lookups with 2 misses
        // give 0.98.
        return (double) getHits() / (double) getLookups();
    }
    
    @Override
    public long getHits() {
        return getLookups() - getMisses();
    }
    
    @Override
    public int getLargestIndexForTime(long time) {
        return getSampleDao().getLargestSampleIdForTime(DEFAULT_DATASET_ID, 1, time);
    }
    
    @Override
    public long getLookups() {
        return lookups.get();
    }
    
    @Override
    public List<Integer> getMeasuredChannels() {
        return getSampleDao().getDataTableChannelIndices();
    }
    
    @Override
    public long getMisses() {
        return misses.get();
    }
    
    @Override
    public double getMissRatio() {
        // Also NaN until the first lookup.
        return (double) getMisses() / (double) getLookups();
    }
    
    /**
     * Synchronized because computeIfAbsent on an access-ordered map reorders entries even on a
     * hit, and the counters and page load must stay consistent with it.
     */
    @Override
    public synchronized Sample getSample(int key) {
        
        lookups.getAndIncrement();
        // Ids are 1-based: id 8192 falls on page 0 and id 8193 on page 1.
        int page = (key - 1) / PAGE_SIZE;
        return this
                .computeIfAbsent(page, loadPage)
                .get(key);
    }
    
    @Override
    public Sample getSampleAtTimestamp(long timestamp) {
        
        // No lookup by timestamp is done; this always returns null.
        return null;
    }
    
    @Override
    public long getSampleCount() {
        return getSampleDao().getSampleCount(DEFAULT_DATASET_ID, 1);
    }
    
    @Override
    public long getSampleCount(long startTime, long endTime) {
        return getSampleDao().getSampleCount(DEFAULT_DATASET_ID, 1, startTime, endTime);
    }
    
    /**
     * Created on first use and not guarded by a lock; after deserialization the transient field is
     * null and is rebuilt here.
     */
    private SampleDao getSampleDao() {
        if (sampleDao == null) {
            sampleDao = new SampleDao(new ConnectionProvider(datasource), dataTable);
        }
        return sampleDao;
    }
    
    private AnnotationDao getAnnotationDao() {
        if (annotationDao == null) {
            annotationDao = new AnnotationDao(new ConnectionProvider(datasource));
        }
        return annotationDao;
    }
    
    public int[] getSampleIdsForTimes(double lowerBound, double upperBound) {
        int start, end;
        // Both bounds are cast to long, dropping fractions, and become the smallest and largest
        // ids within the time range.
        start = getSampleDao().getSmallestSampleIdForTime(DEFAULT_DATASET_ID, 1,
                (long) lowerBound);
        end = getSampleDao().getLargestSampleIdForTime(DEFAULT_DATASET_ID, 1,
                (long) upperBound);
        return new int[] { start, end };
    }
    
    @Override
    public int getSamplePeriod() {
        // The DAO's period is narrowed to int.
        return (int)getSampleDao().getSamplePeriod(DEFAULT_DATASET_ID);
    }
    
    @Override
    public int getScheduleId() {
        // Always schedule 1, matching the fixed dataset id.
        return 1;
    }
    
    @Override
    public Iterator<Sample> getSamples(int start, int end) {
        return new SampleIterator(this, start, end);
    }
    
    @Override
    public Iterator<Sample> getSamplesByTime(double lowerBound, double upperBound) {
        // Two DAO queries turn the time range into an inclusive id range, and the iterator then
        // serves each id from the cached pages.
        int[] id = getSampleIdsForTimes(lowerBound, upperBound);
        return getSamples(id[0], id[1]);
    }
    
    @Override
    public Iterator<Sample> getSamplesByTime(Range range) {
        return getSamplesByTime(range.getLowerBound(), range.getUpperBound());
    }
    
    @Override
    public int getSmallestIndexForTime(long time) {
        return getSampleDao().getSmallestSampleIdForTime(DEFAULT_DATASET_ID, 1, time);
    }
    
    @Override
    public DateRange getTimeRange() {
        return getSampleDao().getTimeRange(DEFAULT_DATASET_ID, 1);
    }
    
    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, Map<Integer, Sample>> eldest) {
        // Runs after each insert, so a 17th page evicts the least recently used one and at most 16
        // pages (131072 samples) stay in memory.
        if (this.size() > DEFAULT_NUMBER_OF_PAGES) {
            return true;
        }
        return false;
    }
    
}
