package com.jalrivio.ruskin.data.model.sample;

import java.util.NoSuchElementException;

/**
 * Provides an iterator to iterate over samples in a rsk file
 */
public class SampleIterator implements PeekIterator<Sample> {

    /**
     * Next index to read; it advances only in next(), never in peek().
     */
    int current;
    /**
     * Exclusive bound kept as a long so that endIndex equal to Integer.MAX_VALUE plus one does not
     * overflow; endIndex 9 gives last 10, so index 9 is still returned.
     */
    final long last;
    final SampleCache cache;

    /**
     * Creates an iterator to traverse over the specified range of samples.
     * @param cache cache to iterate
     * @param startIndex index of the first sample returned
     * @param endIndex index of the last sample returned
     */
    public SampleIterator(SampleCache cache, int startIndex, int endIndex) {
        // With endIndex below startIndex the iterator is empty from the start.
        this.cache = cache;
        this.current = startIndex;
        last = 1L + endIndex;
    }

    public SampleCache getCache(){
        return cache;
    }

    public long getCurrent(){
        return current;
    }

    @Override
    public boolean hasNext() {
        if (current < last) { return true; }
        return false;
    }

    @Override
    public Sample next() {
        // Bounds are checked here; indexes inside the range are passed to the cache without
        // further checks.
        if (current >= last) { throw new NoSuchElementException(); }
        return cache.getSample(current++);
    }

    @Override
    public Sample peek(){
        if (current >= last) { throw new NoSuchElementException(); }
        return cache.getSample(current);
    }

}
