/*
 * Reduces the inclusive id range start..end of a SampleCache to a few representative samples. The
 * first call returns the start sample, the call at bucket threshold returns the end sample, and
 * each bucket in between covers a window of size ids. Within a window, each channel picks the
 * sample that forms the largest triangle with that channel's previous pick and with the mean of
 * the next window. The winners of all channels go into a sorted set and come out one per next call
 * before the bucket advances, while previous carries the picks from bucket to bucket.
 */
package com.jalrivio.ruskin.data.model.sample;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class DownsampleIterator implements Iterator<Sample> {
    
    private final SampleCache cache;
    private final int threshold;
    private final List<Integer> channels;
    private final int end;
    
    private final int start;
    /**
     * Ids per bucket, which may be fractional; window edges are rounded from multiples of it.
     */
    private final double size;
    
    /**
     * Bucket 0 is the start sample, buckets 1 to threshold-1 are ranked windows and bucket
     * threshold is the end sample, which gives threshold+1 buckets in all.
     */
    private int bucket = 0;
    /**
     * TreeSet orders winners by Sample's natural ordering, and winners that compare equal, such as
     * one sample chosen by several channels, are returned once.
     */
    private SortedSet<Sample> samples = new TreeSet<>();
    /**
     * One anchor sample per channel, indexed like the channels list.
     */
    private Sample[] previous;
    
    
    public DownsampleIterator(SampleCache cache, List<Integer> channels, int start, int end,
            double size, int threshold) {
        
        this.start = start;
        // The start sample seeds every channel's anchor, so the first ranked window measures
        // triangles from it.
        Sample s = cache.getSample(start);
        this.cache = cache;
        this.channels = channels;
        this.end = end;
        this.size = size;
        this.threshold = threshold;
        
        previous = new Sample[channels.size()];
        Arrays.fill(previous, s);
        
    }
    
    @Override
    public boolean hasNext() {
        if (bucket <= threshold) {
            return true;
        }
        return false;
    }
    
    /**
     * Averages the timestamps of non-null samples and, per channel, only its finite readings; a
     * channel with no finite reading gets NaN, and an empty block returns a bare Sample with no
     * values set.
     */
    private Sample mean(int averageStart, int averageEnd) {
        
        final Iterator<Sample> block = cache.getSamples(averageStart, averageEnd);
        
        final Sample average = new Sample();
        final Map<Integer, Integer> sizes = new HashMap<>();
        final Map<Integer, Double> values = new HashMap<>();
        
        double timestamp = 0;
        int count = 0;
        
        while (block.hasNext()) {
            Sample s = block.next();
            if (s == null) {
                continue;
            }
            
            timestamp += s.getTimestamp();
            count++;
            
            for (int i = 0; i < channels.size(); i++) {
                int channel = channels.get(i);
                double reading = s.getReading(channel);
                if (Double.isFinite(reading)) {
                    // Counts are kept per channel because skipped NaN readings make each channel's
                    // divisor differ.
                    sizes.merge(channel, 1, (total, one) -> total + 1);
                    values.merge(channel, reading, (sum, value) -> sum + value);
                }
            }
        }
        
        if (count == 0) return average;
        
        // The mean timestamp is truncated to long.
        average.setTimestamp((long)(timestamp / count));
        
        for (int i = 0; i < channels.size(); i++) {
            int channel = channels.get(i);
            
            average.setReading(channel, sizes.containsKey(channel)
                    ? (values.get(channel) / sizes.get(channel))
                            : Double.NaN
                    );
        }
        
        return average;
        
    }
    
    @Override
    public Sample next() {
        
        if (bucket == 0) {
            bucket++;
            return cache.getSample(start);
        }
        if (bucket == threshold) {
            bucket++;
            return cache.getSample(end);
        }
        
        if (samples.isEmpty()) {
            
            // Example with start 0 and size 10, bucket 1: rank ids 1 to 11, mean ids 12 to 22;
            // bucket 2 ranks 11 to 21, so adjacent inclusive windows share one id. Math.round
            // rounds halves up, so with size 2.5 bucket 2 gives rankStart 4 and rankEnd
            // round(6.5), which is 7.
            final int rankStart = (int)(start + 1 + Math.round((bucket - 1) * size)),
                    rankEnd = (int)Math.round(rankStart + size),
                    averageStart = rankEnd + 1,
                    averageEnd = (int) Math.round(averageStart + size);
            
            // These checks run only with assertions enabled and hold when size is at least 0.5.
            assert rankEnd > rankStart;
            assert averageEnd > averageStart;
            
            final Sample average = bucket < threshold
                    ? mean(averageStart, averageEnd)
                            : cache.getSample(end);
                    
                    final Sample[] winners = rank(rankStart, rankEnd, average);
                    // Anchors are replaced only when ranking found a sample, so an empty window
                    // keeps the previous picks for the next bucket.
                    if (winners.length > 0 && winners[0] != null) {
                        previous = winners;
                    }
                    
                    for (Sample s : winners) {
                        if (s != null) {
                            samples.add(s);
                        }
                    }
        }
        
        // The bucket advances only once the set drains, so one bucket can take several next calls,
        // one per distinct winner.
        if (!samples.isEmpty()) {
            Sample sample = samples.first();
            samples.remove(sample);
            if (samples.isEmpty()) {
                bucket++;
            }
            
            return sample;
        }
        
        
        
        // A window with no samples yields a null element and moves on, so callers must accept null
        // from next.
        bucket++;
        return null;
    }
    
    /**
     * For each channel, keeps the sample with the largest triangle area. Non-finite anchor and
     * mean readings count as 0, but a non-finite current reading makes the area non-finite, so
     * that sample is passed over. Ties keep the earlier sample because the comparison is strict.
     */
    private Sample[] rank(int rankStart, int rankEnd, Sample average) {
        
        Sample[] ranked = new Sample[channels.size()];
        double[] areas = new double[channels.size()];
        Iterator<Sample> block = cache.getSamples(rankStart, rankEnd);
        
        // A window holding no samples returns all-null winners, which next() then skips.
        Sample sample = null;
        // Skips leading ids that have no stored sample.
        while (sample == null && block.hasNext()) {
            sample = block.next();
        }
        
        if (sample == null) {
            return ranked;
        }
        
        // Seeding with the first sample means a channel whose areas never exceed 0 still returns a
        // sample instead of null.
        Arrays.fill(ranked, sample);
        
        // Runs while a current sample exists or more ids remain; null entries in the middle are
        // skipped by the continue.
        for (Sample current = sample; current != null || block.hasNext();
                current = block.hasNext() ? block.next() : null) {
            if (current == null) continue;
            
            for (int i = 0; i < channels.size(); i++) {
                
                int channel = channels.get(i);
                
                double x1 = previous[i].getTimestamp();
                double py = previous[i].getReading(channel);
                double y1 = Double.isFinite(py) ? py : 0;
                
                double x2 = current.getTimestamp();
                double y2 = current.getReading(channel);
                
                double x3 = average.getTimestamp();
                double ay = average.getReading(channel);
                double y3 = Double.isFinite(ay) ? ay : 0;
                
                
                //twice the area of the triangle (previous, current, average)
                
                double a = Math.abs(
                        x1 * (y3 - y2)
                        + x3 * (y2 - y1)
                        + x2 * (y1 - y3)
                        );
                
                if (Double.isFinite(a) && a > areas[i]) {
                    areas[i] = a;
                    ranked[i] = current;
                }
                
            }
            
        }
        
        return ranked;
        
    }
    
    
}
