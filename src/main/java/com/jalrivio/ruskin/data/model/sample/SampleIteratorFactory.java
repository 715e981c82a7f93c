package com.jalrivio.ruskin.data.model.sample;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Chooses between a plain time-based iterator and a downsampling iterator, and wraps either one to
 * insert time breaks when any exist.
 */
public class SampleIteratorFactory implements Iterable<Sample> {

    /** Samples cache to traverse. */
    private final SampleCache cache;

    /** Samples channels to include by their actual channel numbers */
    private final List<Integer> channels;

    /** Lower bound of iteration. */
    private final double lowerBound;

    /** Upper bound of iteration. */
    private final double upperBound;

    /** Start index of iteration. */
    private final int start;

    /** End index of iteration. */
    private final int end;

    /** Iteration size. */
    private final double size;

    /** Index-mapped time breaks in the sample set. */
    private final TreeSet<Sample> breaks;

    /** Sample period of the test; used for padding the samples that get returned in case
     * of time-based iterators */
    private final int samplePeriod;

    /**
     * Passed unchanged to DownsampleIterator.
     */
    private final int threshold;

    public SampleIteratorFactory(SampleCache cache,
                                 List<Integer> channels,
                                 double lowerBound,
                                 double upperBound,
                                 int indexStart,
                                 int indexEnd,
                                 double size,
                                 TreeSet<Sample> breaks,
                                 int threshold) {
        this.cache = cache;
        this.channels = channels;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.breaks = breaks;
        this.size = size;
        this.start = indexStart;
        this.end = indexEnd;
        // Read once at construction, so a later change to the cache's sample period is not seen by
        // iterators made here.
        this.samplePeriod = cache.getSamplePeriod();
        this.threshold = threshold;
    }

    @Override
    public Iterator<Sample> iterator() {

        // A size below 2 means no downsampling: samples are fetched by time, widened by one sample
        // period on each side so that points just outside the visible bounds are also returned.
        if(size < 2){
            Iterator<Sample> sampleIterator = cache.getSamplesByTime(lowerBound - samplePeriod, upperBound + samplePeriod);
            return breaks.isEmpty() ? sampleIterator : new DownsampleWithBreaksIterator(sampleIterator, breaks.iterator(), lowerBound, upperBound);
        }else{
            // Every call builds a new iterator over the same index range, so this Iterable can be
            // traversed more than once.
            return breaks.isEmpty() ?
                    new DownsampleIterator(cache, channels, start, end, size, threshold):
                    new DownsampleWithBreaksIterator(
                            new DownsampleIterator(cache, channels, start, end, size, threshold),
                            breaks.iterator(),
                            lowerBound,
                            upperBound
                    );
        }
    }
}
