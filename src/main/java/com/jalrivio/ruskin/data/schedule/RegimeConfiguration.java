/*
 * A mutable value holder for one regime: its index, boundary, bin size and sampling period. It
 * supports copy construction, and equals, hashCode and toString all work over the four fields.
 */
package com.jalrivio.ruskin.data.schedule;

import java.util.Objects;

/** Boundary configuration settings for a Regimes Sampling Schedule */
public class RegimeConfiguration {
    private int index = -1;
    /**
     * These defaults apply when only the index is given: boundary 0, bin size 1.0 and a sampling
     * period of 1000.
     */
    private Integer boundary = 0;
    private Double binSize = 1.0;
    private Long samplingPeriod = 1000L;

    public RegimeConfiguration(int index) {
        super();
        this.index = index;
    }

    public RegimeConfiguration(int index, int boundary, double binSize, long samplingPeriod) {
        super();
        this.index = index;
        this.boundary = boundary;
        this.binSize = binSize;
        this.samplingPeriod = samplingPeriod;
    }

    public RegimeConfiguration(RegimeConfiguration regime) {
        // Fails fast with a message. The boxed fields are then shared with the source, which is
        // harmless because Integer, Double and Long are immutable.
        Objects.requireNonNull(regime, "RegimeConfiguration cannot be null");
        this.index = regime.getIndex();
        this.boundary = regime.getBoundary();
        this.binSize = regime.getBinSize();
        this.samplingPeriod = regime.getSamplingPeriod();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RegimeConfiguration)) {
            return false;
        }
        // Equality is decided by comparing all four fields.
        final RegimeConfiguration other = (RegimeConfiguration) obj;
        // Objects.equals allows boundary, bin size or period to be null after a setter, with two
        // nulls counting as equal.
        return index == other.index && Objects.equals(boundary, other.boundary)
                && Objects.equals(binSize, other.binSize)
                && Objects.equals(samplingPeriod, other.samplingPeriod);
    }

    public Double getBinSize() {
        return binSize;
    }

    public Integer getBoundary() {
        return boundary;
    }

    public int getIndex() {
        return index;
    }

    public Long getSamplingPeriod() {
        return samplingPeriod;
    }

    @Override public int hashCode() {
        // Uses the same four fields as equals, so equal configurations always hash alike.
        return Objects.hash(binSize, boundary, index, samplingPeriod);
    }

    public void setBinSize(Double binSize) {
        this.binSize = binSize;
    }

    public void setBoundary(Integer boundary) {
        this.boundary = boundary;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSamplingPeriod(Long samplingPeriod) {
        this.samplingPeriod = samplingPeriod;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Writes one field per line, each ending in a newline, so the text can be appended into a
        // larger multi-line dump.
        sb.append("Index:    ").append(index).append("\n");
        sb.append("Sampling period:    ").append(samplingPeriod).append("\n");
        sb.append("Boundary:    ").append(boundary).append("\n");
        sb.append("Bin size:    ").append(binSize).append("\n");

        return sb.toString();
    }
}
