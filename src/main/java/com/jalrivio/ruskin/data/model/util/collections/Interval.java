/*
 * Represents a closed range of doubles ordered by low end and then high end, with tests for
 * containment and overlap that can either include or exclude shared end points.
 */
package com.jalrivio.ruskin.data.model.util.collections;

public class Interval implements Comparable<Interval> {
    double low;
    double high;

    /**
     * Unbounded on both sides.
     */
    public Interval() {
        this(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * A single point of length zero.
     */
    public Interval(double point) {
        this(point, point);
    }

    public Interval(double start, double end) {
        // Ends may be passed in either order: (5, 1) becomes low 1 and high 5.
        this.low = Math.min(start, end);
        this.high = Math.max(start, end);
    }

    @Override
    public int compareTo(Interval o) {
        // A null argument compares as greater, so a non-null interval sorts before it.
        if (o == null) return -1;
        if (this == o) return 0;
        // Ranks by low first and by high only on a tie: [1, 5] comes before [2, 3].
        int d = Double.compare(low, o.low);

        return d != 0 ? d : Double.compare(high, o.high);
    }

    public boolean containedBy(Interval o) {
        return o.contains(this);
    }

    public boolean containedBy(Interval o, boolean inclusive) {
        return o.contains(this, inclusive);
    }

    public boolean contains(Interval o) {
        return this.contains(o, true);
    }

    public boolean contains(Interval o, boolean inclusive) {
        // Inclusive containment lets end points coincide, while strict containment needs both ends
        // strictly inside. Example: [1, 5] contains [1, 3] inclusively but not strictly, since 1
        // is not below 1.
        return inclusive ?  this.low <= o.low && this.high >= o.high : this.low < o.low && o.high < this.high;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Interval) {
            // Uses Double.compare like compareTo does, so equals agrees with compareTo and with
            // hashCode.
            return Double.compare(this.low, ((Interval) o).low) == 0 && Double.compare(this.high, ((Interval) o).high) == 0;
        }
        return false;
    }

    public double getHigh() {
        return high;
    }

    public double getLength() {
        return this.high - this.low;
    }

    public double getLow() {
        return low;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.low) ^ Double.hashCode(this.high);
    }

    public boolean overlaps(Interval o) {
        return this.overlaps(o, true);
    }

    public boolean overlaps(Interval o, boolean inclusive) {
        // Inclusive overlap counts touching ends: [1, 3] and [3, 5] overlap inclusively but not
        // strictly.
        return inclusive ? this.low <= o.high && o.low <= this.high : this.low < o.high && o.low < this.high;
    }
}
