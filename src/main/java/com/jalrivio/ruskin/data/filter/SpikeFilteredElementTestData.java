package com.jalrivio.ruskin.data.filter;

/**
 * Data model class representing the data that the spike filter algorithm would
 * normally alter. Only used for testing.
 */
public class SpikeFilteredElementTestData {

    /** The index of the value that was changed */
    private long index;
    /** The median value calculated */
    private double median;
    /** The value originally held at {@link #index} */
    private double originalValue;
    /** The value to which the {@link #originalValue} was replaced */
    private double replacedValue;
    /** True if the value wasn't directly changed but rather calculated as part of the linear function */
    private boolean secondaryFiltered;

    /** The standard deviation calculated for the sample window */
    private double stddev;
    /** The size of the linear steps between the values around the spike */
    private double step;
    /** The threshold between the value and the median at which changes would be made */
    private double threshold;
    /** The window of values that was checked in this filter set */
    private double[] window;

    /**
     * @return the {@link #index}
     */
    public long getIndex() {
        // SpikeFilter sets this to its input count when the spike was found, plus one for the
        // second slot, so it counts the newest input, not the replaced one.
        return index;
    }

    /**
     * @return the {@link #median}
     */
    public double getMedian() {
        // Taken over the whole window, candidates included; an even-length window averages the two
        // middle values.
        return median;
    }

    /**
     * @return the {@link #originalValue}
     */
    public double getOriginalValue() {
        return originalValue;
    }

    /**
     * @return the {@link #replacedValue}
     */
    public double getReplacedValue() {
        return replacedValue;
    }

    /**
     * @return the {@link #secondaryFiltered}
     */
    public boolean isSecondaryFiltered() {
        // True only for the second slot of a two-value replacement, which occurs with fast
        // sampling.
        return secondaryFiltered;
    }

    /**
     * @return the {@link #stddev}
     */
    public double getStddev() {
        // Computed with the candidate positions and non-finite values left out.
        return stddev;
    }

    /**
     * @return the {@link #step}
     */
    public double getStep() {
        // For example, values 10 and 14 around a single slot give a step of 2.
        return step;
    }

    /**
     * @return the {@link #threshold}
     */
    public double getThreshold() {
        // Either 2.0, when the deviation is under 0.1 and the median above 10000, or 20 times the
        // deviation.
        return threshold;
    }

    /**
     * @return the {@link #window}
     */
    public double[] getWindow() {
        // Returns the stored array itself; SpikeFilter stores a copy taken before replacement, so
        // it holds the original values.
        return window;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(long index) {
        this.index = index;
    }

    /**
     * @param median the median to set
     */
    public void setMedian(double median) {
        this.median = median;
    }

    /**
     * @param originalValue the {@link #originalValue} to set
     */
    public void setOriginalValue(double originalValue) {
        this.originalValue = originalValue;
    }

    /**
     * @param replacedValue the {@link #replacedValue} to set
     */
    public void setReplacedValue(double replacedValue) {
        this.replacedValue = replacedValue;
    }

    /**
     * @param secondaryFiltered the {@link #secondaryFiltered} to set
     */
    public void setSecondaryFiltered(boolean secondaryFiltered) {
        this.secondaryFiltered = secondaryFiltered;
    }

    /**
     * @param stddev the {@link #stddev} to set
     */
    public void setStddev(double stddev) {
        this.stddev = stddev;
    }

    /**
     * @param step the {@link #step} to set
     */
    public void setStep(double step) {
        this.step = step;
    }

    /**
     * @param threshold the {@link #threshold} to set
     */
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * @param window the {@link #window} to set
     */
    public void setWindow(double[] window) {
        // Keeps the given array reference.
        this.window = window;
    }
}
