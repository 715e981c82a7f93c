/*
 * Extends the chart library's date range with an ordering by lower bound and then by upper bound,
 * plus a test for ranges that partly cross each other.
 */
package com.jalrivio.ruskin.data.model;

import java.util.Date;

import org.jfree.data.Range;
import org.jfree.data.time.DateRange;

public class ComparableDateRange extends DateRange implements Comparable<DateRange> {
    /** For serialization. */
    private static final long serialVersionUID = -5247320110352126136L;

    public ComparableDateRange() {
        super();
    }

    public ComparableDateRange(Date lower, Date upper) {
        super(lower, upper);
    }

    public ComparableDateRange(double lower, double upper) {
        super(lower, upper);
    }

    public ComparableDateRange(Range other) {
        super(other);
    }

    /**
     * True only when the two ranges partly cross, with either one starting first: [0,10] with
     * [5,15] is true, while containment ([0,10] with [2,8]), identical ranges and touching ends
     * ([0,10] with [10,20]) are false.
     */
    public boolean overlaps(ComparableDateRange r) {
        return (getLowerMillis() < r.getLowerMillis() && getUpperMillis() > r.getLowerMillis() && getUpperMillis() < r.getUpperMillis() ||
                getLowerMillis() > r.getLowerMillis() && getLowerMillis() < r.getUpperMillis() && getUpperMillis() > r.getUpperMillis());
    }

    @Override
    public int compareTo(DateRange o) {
        // Ties on the lower bound fall back to the upper bound, so only ranges with both bounds
        // equal compare as 0.
        int x = Double.compare(getLowerBound(), o.getLowerBound());
        return x == 0 ? Double.compare(getUpperBound(), o.getUpperBound()) : x;
    }
}
