/*
 * Caches calibration samples from a datasource in pages of 8192 consecutive ids and keeps at most
 * 16 pages in an access-ordered LinkedHashMap, so the least recently read page is evicted first.
 * getSample maps an id to its page and loads that page through a lazily created DAO on a miss.
 * getSamples and getSamplesByTime walk an inclusive id range, one getSample call per id. Time
 * queries go straight to the DAO to turn timestamps into sample id bounds for one source, and each
 * factory call builds a fresh cache.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.model.database.CalibrationSourceDao;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.jfree.data.Range;

public final class CalibrationReferenceCache extends LinkedHashMap<Integer, Map<Integer, Sample>> {
    
    
    private static final long serialVersionUID = 1L;
    public static final long CACHE_KEY_DATA = 1L;
    public static final long CACHE_KEY_BURST = -1l;
    public static final String DATA_TABLE = "caldata";
    
    
    
    
    private static final int DEFAULT_NUMBER_OF_PAGES = 16;
    private static final int PAGE_SIZE = 8192;
    
    
    private final String datasource;
    /**
     * Transient, so it is null after deserialization, and getSampleDao then builds a new one.
     */
    private transient CalibrationSourceDao sampleDao;
    
    
    
    public CalibrationReferenceCache(String datasource) {
        
        // The final true makes iteration follow access order, which lets removeEldestEntry drop
        // the page read longest ago rather than the one loaded first.
        super(DEFAULT_NUMBER_OF_PAGES, 0.75f, true);
        this.datasource = datasource;
    }
    
    /**
     * Returns a one-entry map holding a new cache under CACHE_KEY_DATA, so maps from separate
     * calls never share loaded pages.
     */
    public static Map<Long, CalibrationReferenceCache>
            getCaches(String datasource){
        Map<Long, CalibrationReferenceCache> caches =
                new HashMap<>();
        caches.put(CACHE_KEY_DATA, getInstance(datasource));
        return caches;
    }
    
    /**
     * Always one entry, mapping CACHE_KEY_DATA to the caldata table name.
     */
    public static Map<Long, String> getCacheNames(String datasource){
        Map<Long, String> caches = new HashMap<>();
        caches.put(CACHE_KEY_DATA, DATA_TABLE);
        return caches;
    }
    
    
    private final transient Function<? super Integer, ? extends Map<Integer, Sample>>
            loadPage = (k) -> {
                // Page k covers ids k*8192+1 through (k+1)*8192; for example page 2 loads ids
                // 16385 to 24576.
                final int n = k * PAGE_SIZE;
                final Map<Integer, Sample> map =
                        new HashMap<>((int)Math.ceil(PAGE_SIZE / 0.75), 0.75f);
                this.getSampleDao().getSamplesById(n+1, n + PAGE_SIZE).forEach((s) -> {
                    map.put(s.getId(), s);
                });
                return map;
            };
    
    public int getLargestIndexForTime(int sourceId, long time) {
        return getSampleDao().getLargestSampleIdForTime(sourceId, time);
    }
    
    public int[] getReferenceSampleIdsForTimes(int sourceId, double lowerBound, double upperBound) {
        int start, end;
        // Both bounds are cast to long, which drops any fractional part before the query.
        start = getSampleDao().getSmallestSampleIdForTime(sourceId, (long) lowerBound);
        end = getSampleDao().getLargestSampleIdForTime(sourceId, (long) upperBound);
        return new int[] { start, end };
    }
    
    
    /**
     * Synchronized because computeIfAbsent on an access-ordered map reorders entries even on a
     * hit.
     */
    public synchronized Sample getSample(int key){
        
        // Ids are 1-based: id 8192 falls on page 0 and id 8193 on page 1. An id that is absent
        // from its loaded page returns null.
        int page = (key - 1) / PAGE_SIZE;
        return this
                .computeIfAbsent(page, loadPage)
                .get(key);
    }
    
    public int getSampleCount() {
        // The DAO count is narrowed to int by the cast.
        return (int) getSampleDao().getSampleCount();
    }
    
    
    
    private CalibrationSourceDao getSampleDao(){
        if(sampleDao == null)
            sampleDao = new CalibrationSourceDao(new ConnectionProvider(datasource));
        return sampleDao;
    }
    
    
    /**
     * The range is inclusive: start 5 and end 7 yield ids 5, 6 and 7, and an id with no stored
     * sample yields null.
     */
    public Iterator<Sample> getSamples(int start, int end) {
        return new Iterator<Sample>() {
            
            int current = start;
            final int last = end + 1;
            
            @Override
            public boolean hasNext() {
                if (current < last) {
                    return true;
                }
                return false;
            }
            
            @Override
            public Sample next() {
                return CalibrationReferenceCache.this.getSample(current++);
            }
        };
    }
    
    public Iterator<Sample> getSamplesByTime(int sourceId,  Range range) {
        int[] id = getReferenceSampleIdsForTimes(sourceId, range.getLowerBound(), range.getUpperBound());
        return getSamples(id[0], id[1]);
    }
    
    
    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, Map<Integer, Sample>> eldest) {
        // Runs after each insert, so a 17th page pushes out the least recently used one and memory
        // holds at most 16 pages (131072 samples).
        if (this.size() > DEFAULT_NUMBER_OF_PAGES) {
            return true;
        }
        return false;
    }
    
    
    
    
    /**
     * Each call returns a new instance with its own empty page map.
     */
    public static CalibrationReferenceCache getInstance(String datasource) {
        return new CalibrationReferenceCache(datasource);
    }
    
}
