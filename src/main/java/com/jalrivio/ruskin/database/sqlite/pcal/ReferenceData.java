package com.jalrivio.ruskin.database.sqlite.pcal;

import java.util.ArrayList;
import java.util.List;

/**
 * Readings of a reference instrument (Mensor, Paros, bath thermometer...) taken at one time. Most
 * sources give one value; the first value is the reading.
 */
public class ReferenceData {

    private final long tstamp;
    private final List<Double> values = new ArrayList<>();
    /**
     * Stays -1 unless the three-argument constructor supplies the source.
     */
    private int sourceId = -1;

    /**
     * @param tstamp time of the reading in milliseconds since the epoch
     */
    public ReferenceData(final long tstamp) {
        this.tstamp = tstamp;
    }

    public ReferenceData(final long tstamp, final double value) {
        this(tstamp);
        addValue(value);
    }

    /**
     * A reading of the given source of the reference database.
     */
    public ReferenceData(final long tstamp, final double value, final int sourceId) {
        this(tstamp, value);
        this.sourceId = sourceId;
    }

    /**
     * Values keep the order they were added in. Only the first one is returned by getValue.
     */
    public void addValue(final double value) {
        values.add(value);
    }

    public long getTstamp() {
        return tstamp;
    }

    /**
     * The source the reading comes from, -1 when not known.
     */
    public int getSourceId() {
        return sourceId;
    }

    /**
     * The first value, NaN when none was added.
     */
    public double getValue() {
        // Returns NaN rather than throwing, so a reading made of only a time stamp can still be
        // passed on. Test it with Double.isNaN, not ==.
        return values.isEmpty() ? Double.NaN : values.get(0);
    }
}
