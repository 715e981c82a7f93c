/*
 * Combines one LruCache per schedule of a dataset behind the SampleCache interface, with the
 * schedule-id map supplied by the caller. Sample lookups ask every schedule's cache and combine
 * the results with Sample.merge. Counts and largest index take the maximum over the schedules.
 * Methods it does not override run against the superclass state, which is built for schedule 1.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.database.sqlite.RskFile;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class MultiScheduleCache extends LruCache {

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = Logger.getLogger(MultiScheduleCache.class);

  private Map<Integer, LruCache> caches;

  /**
   * The given map is kept as is, keyed by schedule id.
   */
  public MultiScheduleCache(RskFile rskFile, String table, int datasetId, Map<Integer, LruCache> scheduleCaches) {
    super(rskFile, table, datasetId);
    this.caches = scheduleCaches;
  }

  @Override
  public int getLargestIndexForTime(long time) {
    // Returns 0 when no schedule caches are held.
    return caches.values().stream().mapToInt(c -> c.getLargestIndexForTime(time)).max().orElse(0);
  }

  @Override
  public Sample getSampleAtTimestamp(long timestamp) {
    return Sample
        .merge(caches.values().stream().map(c -> c.getSampleAtTimestamp(timestamp)).collect(Collectors.toList()));
  }

  @Override
  public long getSampleCount() {
    return caches.values().stream().mapToLong(LruCache::getSampleCount).max().orElse(0);
  }


  /**
   * Gives MultiScheduleSampleIterator one cache per schedule, in the map's iteration order.
   */
  List<LruCache> getCaches() {
    return caches.values().stream().collect(Collectors.toList());
  }

  @Override
  public String toString() {
    return "MultiCache:" + caches.toString();
  }

  @Override
  public SampleCache getCache(int scheduleId) {
    // Returns null when no cache is held for that schedule id.
    return caches.get(scheduleId);
  }

  @Override
  public synchronized Sample getSample(int key) {
    return Sample
        .merge(caches.values().stream().map(c -> c.getSample(key)).collect(Collectors.toList()));
  }

  /**
   * The page is read from the schedule with the most samples, then every schedule is fetched up to
   * that page's last timestamp. An empty page is returned if that page is empty.
   */
  @Override
  public List<Sample> getSamplesPage(long start, int pageSize) {
    LOG.warn("Attempt to get page of samples for MultiSchedule cache.");

    List<Sample> samples = LruCache.getDirectDataCache(rskFile, getScheduleWithMostSamples()).getSamplesPage(start, pageSize);
    if (samples.isEmpty()) {
      return samples;
    }
    // The timestamp of the page's last sample becomes the upper bound of the read across all
    // schedules.
    long end = samples.get(samples.size() - 1).getTimestamp();
    return LruCache.getDirectDataCache(rskFile).getSamples(getScheduleIds(), start, end);
  }

  private List<Integer> getScheduleIds() {
    return caches.keySet().stream().collect(Collectors.toList());
  }

  /**
   * Each comparison runs getSampleCount, which queries the DAO, and 1 is returned when there are
   * no schedules.
   */
  private int getScheduleWithMostSamples() {
    return caches
        .entrySet()
        .stream()
        .max(
            (entry1, entry2) -> Long.compare(entry1
                .getValue()
                .getSampleCount(),
                entry2
                    .getValue()
                    .getSampleCount()))
        .map(Map.Entry::getKey)
        .orElse(1);
  }
}
