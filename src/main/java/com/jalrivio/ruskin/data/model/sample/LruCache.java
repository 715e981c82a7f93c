/*
 * Keeps recently read pages of samples from one table, dataset and schedule of an RSK file in
 * memory. On a miss it loads a page of 8192 samples from the sample DAO, and it evicts the least
 * recently accessed page once more than 16 are held. getSample maps a 1-based sample id to its
 * page, loads the page through loadPage if it is absent, and counts lookups and misses for the hit
 * and miss ratios. Static factories build one cache per table: getCaches keys them by downsampling
 * factor, and getDirectDataCache wraps several schedules in a MultiScheduleCache. Most time-based
 * queries go straight to the DAO rather than through the pages.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.database.IAnnotationDao;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.dao.SailfishSampleDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jfree.data.Range;
import org.jfree.data.time.DateRange;

public class LruCache extends LinkedHashMap<Integer, Map<Integer, Sample>> implements SampleCache {
  private static final Logger LOG = Logger.getLogger(LruCache.class);

  private static final long serialVersionUID = 1L;

  private static final String DATA_TABLE = "data";

  private static final String DOWNSAMPLE10_TABLE = "dataDownsample10";
  private static final String DOWNSAMPLE100_TABLE = "dataDownsample100";
  private static final String DOWNSAMPLE1000_TABLE = "dataDownsample1000";
  private static final String DOWNSAMPLE10000_TABLE = "dataDownsample10000";

  private static final String LEGACY_DOWNSAMPLE10 = "downsample10";
  private static final String LEGACY_DOWNSAMPLE100 = "downsample100";
  private static final String LEGACY_DOWNSAMPLE1000 = "downsample1000";
  private static final String LEGACY_DOWNSAMPLE10000 = "downsample10000";

  private static final int DEFAULT_NUMBER_OF_PAGES = 16;
  private static final int PAGE_SIZE = 8192;

  /**
   * Maps downsampling factor to table name. Key 1 always gets the given table; every other key is
   * added only when its table exists in the DAO.
   */
  public static Map<Long, String> getCacheNames(ISampleDao sampleDao, String dataTable) {
    Map<Long, String> caches = new HashMap<>();
    caches.put(1L, dataTable);
    // Each legacy table is added after its current counterpart, so when both exist for a factor
    // the legacy name replaces the other under the same key.
    addCacheName(sampleDao, caches, "burstData", -1L);
    addCacheName(sampleDao, caches, DOWNSAMPLE10_TABLE, 10L);
    addCacheName(sampleDao, caches, LEGACY_DOWNSAMPLE10, 10L);
    addCacheName(sampleDao, caches, DOWNSAMPLE100_TABLE, 100L);
    addCacheName(sampleDao, caches, LEGACY_DOWNSAMPLE100, 100L);
    addCacheName(sampleDao, caches, DOWNSAMPLE1000_TABLE, 1000L);
    addCacheName(sampleDao, caches, LEGACY_DOWNSAMPLE1000, 1000L);
    addCacheName(sampleDao, caches, DOWNSAMPLE10000_TABLE, 10000L);
    addCacheName(sampleDao, caches, LEGACY_DOWNSAMPLE10000, 10000L);

    return caches;
  }

  @Override
  public int getScheduleId() {
    return scheduleId;
  }

  public static Map<Long, LruCache> getCaches(RskFile rskFile, String dataTable, int datasetId) {
    return getCaches(rskFile, dataTable, datasetId, 1);
  }

  public static Map<Long, LruCache> getCaches(RskFile rskFile, String dataTable, int datasetId, int scheduleId) {
    ISampleDao sampleDao = rskFile.getSampleManager(dataTable);
    Map<Long, LruCache> caches = new HashMap<>();
    // The burst cache is created whether or not its table exists, unlike the downsample caches
    // below, which go through the existence check.
    caches.put(-1L, LruCache.getInstance(rskFile, "burstData", datasetId, scheduleId));
    caches.put(1L, LruCache.getInstance(rskFile, dataTable, datasetId, scheduleId));
    addCacheInstance(rskFile, sampleDao, caches, DOWNSAMPLE10_TABLE, 10L, datasetId, scheduleId);
    addCacheInstance(rskFile, sampleDao, caches, DOWNSAMPLE100_TABLE, 100L, datasetId, scheduleId);
    addCacheInstance(rskFile, sampleDao, caches, DOWNSAMPLE1000_TABLE, 1000L, datasetId, scheduleId);
    addCacheInstance(rskFile, sampleDao, caches, DOWNSAMPLE10000_TABLE, 10000L, datasetId, scheduleId);

    // These run after the current tables, so where both tables exist for a factor, the legacy
    // table's cache overwrites the other under the same key.
    addCacheInstance(rskFile, sampleDao, caches, LEGACY_DOWNSAMPLE10, 10L, datasetId, scheduleId);
    addCacheInstance(rskFile, sampleDao, caches, LEGACY_DOWNSAMPLE100, 100L, datasetId, scheduleId);
    addCacheInstance(rskFile, sampleDao, caches, LEGACY_DOWNSAMPLE1000, 1000L, datasetId, scheduleId);
    addCacheInstance(rskFile, sampleDao, caches, LEGACY_DOWNSAMPLE10000, 10000L, datasetId, scheduleId);

    return caches;
  }

  /**
   * The existence check is asked of the DAO for the data table passed to getCaches, not of a DAO
   * for the table being added.
   */
  private static void addCacheInstance(RskFile rskFile,
                                       ISampleDao sampleDao,
                                       Map<Long, LruCache> caches,
                                       String table,
                                       long key,
                                       int datasetId,
                                       int scheduleId) {
    if (sampleDao.isTableExists(table)) {
      caches.put(key, LruCache.getInstance(rskFile, table, datasetId, scheduleId));
    }
  }

  private static void addCacheName(ISampleDao sampleDao, Map<Long, String> caches, String table, long key) {
    if (sampleDao.isTableExists(table)) {
      caches.put(key, table);
    }
  }

  @Override
  public int getDatasetId() {
    return datasetId;
  }

  /**
   * A dataset with more than one schedule gets a separate data-table cache per schedule, combined
   * in a MultiScheduleCache. With one schedule or none it gets a single cache for schedule 1.
   */
  public static SampleCache getDirectDataCache(RSKDataset dataset) {
    List<Integer> scheduleIds = dataset.getSchedules().stream().map(Schedule::getId).collect(Collectors.toList());
    int datasetId = dataset.getId();
    RskFile rskFile = dataset.getRskFile();

    if (scheduleIds.size() > 1) {
      Map<Integer, LruCache> caches = new HashMap<>();
      for (Integer scheduleId : scheduleIds) {
        caches.put(scheduleId, getInstance(rskFile, DATA_TABLE, datasetId, scheduleId));
      }
      return new MultiScheduleCache(rskFile, DATA_TABLE, datasetId, caches);
    }

    return getInstance(rskFile, DATA_TABLE, datasetId);
  }

  public static LruCache getDirectDataCache(RskFile rskFile) {
    return getDirectDataCache(rskFile, 1);
  }

  public static LruCache getDirectDataCache(RskFile rskFile, int datasetId) {
    return getInstance(rskFile, DATA_TABLE, datasetId, 1);
  }

  public static LruCache getDirectDataCache(RskFile rskFile, int datasetId, int scheduleId) {
    return getInstance(rskFile, DATA_TABLE, datasetId, scheduleId);
  }

  public static LruCache getInstance(RskFile rskFile, String table, int datasetId) {
    return getInstance(rskFile, table, datasetId, 1);
  }

  /**
   * A new cache is built on every call, so loaded pages and statistics are never shared between
   * two instances for the same table.
   */
  public static LruCache getInstance(RskFile rskFile, String table, int datasetId, int scheduleId) {
    return new LruCache(rskFile, table, datasetId, scheduleId);
  }

  protected int datasetId = 0;
  protected int scheduleId = 0;
  protected String table = DATA_TABLE;

  protected final RskFile rskFile;

  /**
   * These counters are transient, so they are not serialized with the map. Lookups are counted
   * only in getSample, and misses only when loadPage runs.
   */
  private transient volatile AtomicLong lookups = new AtomicLong();
  private transient volatile AtomicLong misses = new AtomicLong();
  private long samplePeriod;

  /**
   * Set when the file is not index-based. It switches page loading and time queries from sample
   * ids to timestamps.
   */
  private boolean useSailfish;

  /**
   * Loads page p as sample ids p*8192+1 through p*8192+8192, because ids are 1-based; for example,
   * page 2 covers 16385 to 24576. Files without sample ids page by time from the page's first
   * sample and number the samples by their place. Each call counts as a miss.
   */
  protected Function<? super Integer, ? extends Map<Integer, Sample>> loadPage = page -> {
    int n = page * PAGE_SIZE;
    misses.getAndIncrement();
    LOG.trace(String.format("Load Page %d dataset=%d schedule=%d", page, datasetId, scheduleId));

    // In the time-based mode, the DAO turns the n-th sample from the start of the time range into
    // a start timestamp, and PAGE_SIZE samples are read from there. Otherwise the page is read by
    // id range.
    List<Sample> samples = useSailfish ? ((SailfishSampleDao) getSampleDao()).getSamplesPage(scheduleId,
        getSampleDao().getTimestampOffsetBySamples(scheduleId, (long) getTimeRange().getLowerBound(), n), PAGE_SIZE) :
            getSampleDao().getSamplesById(datasetId, scheduleId, n + 1, n + PAGE_SIZE);
    for (int i = 0; useSailfish && i < samples.size(); i++) {
      samples.get(i).setSampleIndex(n + 1 + i);
    }
    // Collectors.toMap throws IllegalStateException if two samples in the page have the same
    // index, so sample indices must be unique within a page.
    return (Map<Integer, Sample>)samples.stream().collect(Collectors.toMap(s -> s.getSampleIndex(), s -> s));  };

  protected LruCache(RskFile rskFile, String table, int datasetId) {
    this(rskFile, table, datasetId, 1);
  }

  private LruCache(RskFile rskFile, String table, int datasetId, int scheduleId) {
    // With access order on, every get or computeIfAbsent moves the page to the end. The head is
    // then the least recently used page, which removeEldestEntry drops.
    super(DEFAULT_NUMBER_OF_PAGES, .75f, true);
    this.rskFile = rskFile;
    this.useSailfish = !rskFile.isIndexedBased();
    this.table = table;
    this.datasetId = datasetId;
    this.scheduleId = scheduleId;
    // The constructor queries the database for the sample period, so building a cache is not free.
    long samplingPeriod = getSampleDao().getSamplePeriod(scheduleId);
    // A sample period of one year is replaced by one second
    this.samplePeriod = (samplingPeriod == (1000L * 86400 * 365)) ? 1000 : samplingPeriod;
  }

  @Override
  public void clearStats() {
    this.lookups.set(0L);
    this.misses.set(0L);
  }

  @Override
  public int getClosestIndexForTime(long time) {
    return getSampleDao().getClosestSampleIdForTime(datasetId, scheduleId, time);
  }

  @Override
  public NavigableSet<ComparableDateRange> getExclusions(int datasetId) {
    NavigableSet<ComparableDateRange> exclusions = new TreeSet<>();
    exclusions.addAll(getSampleDao().getExclusions(datasetId, scheduleId));
    exclusions.addAll(getAnnotationDao().getExclusions(datasetId));
    return exclusions;
  }

  /**
   * If no lookups have been made this divides 0 by 0.0 and returns NaN; getMissRatio behaves the
   * same way.
   */
  @Override
  public double getHitRatio() {
    return getHits() / (double)getLookups();
  }

  @Override
  public long getHits() {
    // Each getSample counts one lookup, and each page load counts one miss, so hits are lookups
    // minus misses.
    return this.getLookups() - this.getMisses();
  }

  @Override
  public int getLargestIndexForTime(long time) {
    return getSampleDao().getLargestSampleIdForTime(datasetId, scheduleId, time);
  }

  @Override
  public long getLookups() {
    return this.lookups.get();
  }

  @Override
  public List<Integer> getMeasuredChannels() {
    return getSampleDao().getDataTableChannelIndices();
  }

  @Override
  public long getMisses() {
    return this.misses.get();
  }

  @Override
  public double getMissRatio() {
    return this.getMisses() / (double)this.getLookups();
  }

  @Override
  public synchronized Sample getSample(int key) {
    this.lookups.getAndIncrement();

    // The id is 1-based, so 8192 gives page 0 and 8193 gives page 1. An id not present in the
    // loaded page returns null, as does 0, which also falls into page 0 because integer division
    // truncates toward zero.
    int page = (key - 1) / PAGE_SIZE;
    // An empty page from loadPage is still stored, so later lookups of ids beyond the last sample
    // do not reload it.
    return computeIfAbsent(page, loadPage).get(key);
  }

  @Override
  public Sample getSampleAtTimestamp(long timestamp) {
    return getSampleDao().getSampleByTimestamp(datasetId, scheduleId, timestamp);
  }

  @Override
  public long getSampleCount() {
    return getSampleDao().getSampleCount(datasetId, scheduleId);
  }

  @Override
  public long getSampleCount(long startTime, long endTime) {
    return getSampleDao().getSampleCount(datasetId, scheduleId, startTime, endTime);
  }

  private ISampleDao getSampleDao() {
    return this.rskFile.getSampleManager(table);
  }

  private IAnnotationDao getAnnotationDao() {
    return this.rskFile.getAnnotationManager();
  }

  @Override
  public Iterator<Sample> getSamples(int start, int end) {
    return new SampleIterator(this, start, end);
  }

  @Override
  public List<Sample> getSamples(List<Integer> scheduleIds, long start, long end) {
    return getSampleDao().getSamples(scheduleIds, start, end);
  }

  @Override
  public Iterator<Sample> getSamplesByTime(Range range) {
    return getSamplesByTime(range.getLowerBound(), range.getUpperBound());
  }

  @Override
  public Iterator<Sample> getSamplesByTime(double lowerBound, double upperBound) {
    // The time-based branch queries the DAO directly with dataset 1 and this cache's schedule,
    // bypassing the pages.
    if(useSailfish) {
      return getSampleDao().getSamplesByTimestamp(1, scheduleId, (long)lowerBound, (long)upperBound).iterator();
    } else {
      // The window is widened by one sample period on each side before converting to ids. For
      // example, with a period of 1000, the range 5000–9000 is looked up as 4000–10000.
      int[] idRange = getSampleIdsForTimes((long) lowerBound - samplePeriod, (long) upperBound + samplePeriod);
      return getSamples(idRange[0], idRange[1]);
    }
  }

  @Override
  public List<Sample> getSamplesPage(long start, int pageSize) {
    return getSampleDao().getSamplesPage(scheduleId, start, pageSize);
  }

  @Override
  public List<Sample> getStatisticsPage(long start, int pageSize) {
    return getSampleDao().getStatisticsPage(scheduleId, start, pageSize);
  }

  @Override
  public int getSmallestIndexForTime(long time) {
    return getSampleDao().getSmallestSampleIdForTime(datasetId, scheduleId, time);
  }

  @Override
  public DateRange getTimeRange() {
    return getSampleDao().getTimeRange(datasetId, scheduleId);
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<Integer, Map<Integer, Sample>> eldest) {
    if (size() > DEFAULT_NUMBER_OF_PAGES) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return String.format("LRU[table=%s:schedule=%d]", table, scheduleId);
  }

  @Override
  public SampleCache getCache(int scheduleId) {
    return this;
  }

  /**
   * Pairs the DAO's smallest sample id for the lower time with its largest sample id for the upper
   * time, as {start, end}.
   */
  private int[] getSampleIdsForTimes(long lowerBound, long upperBound) {
    int start = getSampleDao().getSmallestSampleIdForTime(datasetId, scheduleId, lowerBound);
    int end = getSampleDao().getLargestSampleIdForTime(datasetId, scheduleId, upperBound);
    return new int[] {start, end};
  }

  @Override
  public int getSamplePeriod() {
    // The long period is narrowed to int on return.
    return (int)samplePeriod;
  }

  @Override
  public Sample getNextSample(long timestamp) {
    return getSampleDao().getNextSampleForTime(scheduleId, timestamp);
  }

  @Override
  public boolean isIndexBased() {
    return rskFile.isIndexedBased();
  }
}
