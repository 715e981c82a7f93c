package com.jalrivio.ruskin.data.factory.calibration.conductivity;

/**
 * Represents a range of samples for calibration regions.
 * Can be either index-based or time-based.
 *
 * Supports two addressing modes:
 * 1. Index-based: anchored at a sample index
 * 2. Time-based: anchored at a timestamp
 */
public class SampleRange {
    private final Integer anchorIndex;
    private final Long anchorTimestamp;
    private final int sampleCount;
    private final boolean isIndexBased;

    /**
     * Create an index-based sample range.
     *
     * @param anchorIndex The anchor index for the range
     * @param sampleCount Number of samples to include
     */
    public static SampleRange forIndex(int anchorIndex, int sampleCount) {
        // Nothing here rejects negative anchor indexes.
        return new SampleRange(anchorIndex, null, sampleCount, true);
    }

    /**
     * Create a time-based sample range.
     *
     * @param anchorTimestamp The anchor timestamp for the range
     * @param sampleCount Number of samples to include
     */
    public static SampleRange forTimestamp(long anchorTimestamp, int sampleCount) {
        return new SampleRange(null, anchorTimestamp, sampleCount, false);
    }

    /**
     * Fields are assigned before validation, but a failed check throws, so no invalid instance
     * escapes. Zero or negative counts are rejected, as is a missing anchor for the chosen mode.
     */
    private SampleRange(Integer anchorIndex, Long anchorTimestamp, int sampleCount, boolean isIndexBased) {
        this.anchorIndex = anchorIndex;
        this.anchorTimestamp = anchorTimestamp;
        this.sampleCount = sampleCount;
        this.isIndexBased = isIndexBased;

        if (sampleCount <= 0) {
            throw new IllegalArgumentException("Sample count must be positive");
        }
        if (isIndexBased && anchorIndex == null) {
            throw new IllegalArgumentException("Index-based range requires an anchor index");
        }
        if (!isIndexBased && anchorTimestamp == null) {
            throw new IllegalArgumentException("Timestamp-based range requires an anchor timestamp");
        }
    }

    // Getters
    public Integer getAnchorIndex() {
        return anchorIndex;
    }

    public Long getAnchorTimestamp() {
        return anchorTimestamp;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public boolean isIndexBased() {
        return isIndexBased;
    }

    @Override
    public String toString() {
        if (isIndexBased) {
            // Only the anchor for the current mode is printed, so the %d never receives the null
            // one.
            return String.format("SampleRange[index=%d, count=%d]", anchorIndex, sampleCount);
        } else {
            return String.format("SampleRange[timestamp=%d, count=%d]", anchorTimestamp, sampleCount);
        }
    }
}
