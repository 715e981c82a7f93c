package com.jalrivio.ruskin.data.dataset;

/**
 * A break in the time axis of a dataset, from a start time to an end time in milliseconds.
 * Intervals sort by start time, then end time.
 */
public class Interval implements Comparable<Interval> {

	private final long start;
	private final long end;

	public Interval(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	/**
	 * @return end minus start, in milliseconds
	 */
	public long getLength() {
		// Negative when end is before start; the constructor does not check the order.
		return end - start;
	}

	@Override
	public int compareTo(Interval other) {
		int c = Long.compare(start, other.start);
		// Long.compare is used because subtracting far-apart times could overflow.
		return c != 0 ? c : Long.compare(end, other.end);
	}
}
