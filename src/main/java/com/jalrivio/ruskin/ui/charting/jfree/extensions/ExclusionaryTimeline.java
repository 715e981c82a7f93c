package com.jalrivio.ruskin.ui.charting.jfree.extensions;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.ComparableDateRange;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeSet;

import org.jfree.chart.axis.Timeline;
import org.jfree.data.Range;

/**
 * Implements orthogonal time-space for data exclusion.
 */
public class ExclusionaryTimeline implements Timeline, Serializable {
	/** Version ID. */
	private static final long serialVersionUID = 6190616137818938139L;
	/** Ranges to exclude. */
	private transient NavigableSet<ComparableDateRange> exclusions = new TreeSet<>();
	/** Cumulative sum of exclusion interval sizes, indexed by end time of the exclusion. */
	private transient Map<Long, Long> cumulativeSums = new HashMap<>();
	/** Exclusion periods' start times, indexed by end time of the exclusion. */
	private transient Map<Long, Long> startTimes = new HashMap<>();
	/** Exclusion periods' end times. */
	private transient TreeSet<Long> endTimes = new TreeSet<>();
	/** All values within this range are to be bijected onto the timeline. */
	private final ComparableDateRange maxRange;
	
	/**
	 * Creates a new <code>ExclusionaryTimeline</code>.
	 * @param maxRange all domain values within this range are bijected onto the timeline
	 */
	public ExclusionaryTimeline(Range maxRange) {
		if (maxRange instanceof ComparableDateRange) {
			this.maxRange = (ComparableDateRange) maxRange;
		} else {
			// Any other Range type is replaced by the full logger time span rather than wrapped,
			// so its bounds are ignored.
			this.maxRange = new ComparableDateRange(TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
		}
	}
	
	/**
	 * Checks if the <code>Range</code> between two date values is contained within valid domain intervals.
	 * @param domainValueStart the start of the domain value range
	 * @param domainValueEnd the end of the domain value range
	 * @return true iff the domain range given lies entirely within the valid range
	 * @see org.jfree.chart.axis.Timeline#containsDomainRange(java.util.Date, java.util.Date)
	 */
	@Override
	public boolean containsDomainRange(Date domainValueStart, Date domainValueEnd) {
		return this.containsDomainRange(this.getTime(domainValueStart), this.getTime(domainValueEnd));
	}
	
	/**
	 * Checks if the <code>Range</code> between two <code>long</code> domain values is contained within valid domain intervals.
	 * @param domainValueStart the start of the domain value range
	 * @param domainValueEnd the end of the domain value range
	 * @return true iff the domain range given lies entirely within the valid range
	 * @see org.jfree.chart.axis.Timeline#containsDomainRange(long, long)
	 */
	@Override
	public boolean containsDomainRange(long domainValueStart, long domainValueEnd) {
		Range range = new Range(domainValueStart, domainValueEnd);
		
		// True only when both ends lie inside maxRange and no exclusion overlaps the span at all,
		// even partly.
		if (this.maxRange.getLowerBound() <= domainValueStart
			&& this.maxRange.getUpperBound() >= domainValueEnd
			&& this.getExclusions().stream()
			.noneMatch((ComparableDateRange r) -> r.intersects(range)))
		{
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if a domain value is contained within valid domain intervals.
	 * @param domainValue a domain value
	 * @return true if the domain value lies within the expected range
	 * @see org.jfree.chart.axis.Timeline#containsDomainValue(java.util.Date)
	 */
	@Override
	public boolean containsDomainValue(Date domainValue) {
		return this.containsDomainValue(this.getTime(domainValue));
	}
	
	/**
	 * Checks if a <code>long</code> domain value is contained within valid domain intervals.
	 * @param domainValue a domain value
	 * @return true if the domain value lies within the expected range
	 * @see org.jfree.chart.axis.Timeline#containsDomainValue(long)
	 */
	@Override
	public boolean containsDomainValue(long domainValue) {
		// Null entries are skipped here but not in the range check above.
		if (this.maxRange.contains(domainValue) && this.getExclusions().stream()
			.filter(Objects::nonNull)
			.noneMatch((ComparableDateRange r) -> r.contains(domainValue)))
		{
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return the exclusions
	 */
	public NavigableSet<ComparableDateRange> getExclusions() {
		// Callers get a sorted copy taken under the lock, so later setExclusions calls do not
		// change a set already returned.
		synchronized (this.exclusions) {
			return Collections.unmodifiableNavigableSet(new TreeSet<>(this.exclusions));
		}
	}
	
	public ComparableDateRange getMaxRange() {
		return this.maxRange;
	}
	
	/**
	 * Retrieves the time corresponding to the <code>date</code>.
	 * @param t a <code>Date</code> instance
	 * @return the time <code>t</code>
	 */
	private long getTime(Date t) {
		return t.getTime();
	}
	
	/**
	 * @param value the exclusions to set
	 */
	public void setExclusions(NavigableSet<ComparableDateRange> value) {
		// All four lookup structures are rebuilt together under one lock so they stay consistent
		// with each other.
		synchronized (this.exclusions) {
			long sum = 0;
			
			this.exclusions.clear();
			this.exclusions.addAll(value);
			this.cumulativeSums.clear();
			this.startTimes.clear();
			this.endTimes.clear();
					
			// Iteration is in the set's sort order, so each running sum includes every exclusion
			// sorted before this one. Example: exclusions [10,20] and [50,70] give sums 10 at 20
			// and 30 at 70.
			for (ComparableDateRange r : this.exclusions) {
				sum += r.getLength();
				
				// Keyed by end time, so two exclusions sharing an end time keep only the later
				// one's values.
				this.cumulativeSums.put(r.getUpperMillis(), sum);
				this.startTimes.put(r.getUpperMillis(), r.getLowerMillis());
				this.endTimes.add(r.getUpperMillis());
			}
		}
	}
	
	/**
	 * Maps a coordinate on the timeline to the point in the millisecond time-space.
	 * @param timelineValue the value to be translated
	 * @return the time value corresponding to the timeline value
	 * @see org.jfree.chart.axis.Timeline#toMillisecond(long)
	 */
	@Override
	public long toMillisecond(long timelineValue) {
		// Walks exclusions in end-time order, adding each gap whose start the running value has
		// passed. Example with [10,20] and [50,70]: timeline 45 becomes 55, then passes 50 and
		// becomes 75.
		long millisecond = timelineValue;
		
		// Reads endTimes and startTimes without the lock taken by setExclusions.
		for (Long e : this.endTimes) {
			if (millisecond <= this.startTimes.get(e)) {
				break;
			} else {
				millisecond += e - this.startTimes.get(e);
			}
		}
		
		return millisecond;
	}
	
	/**
	 * Maps a millisecond value to the point on the timeline.
	 * @param millisecond the <code>Date</code> instance to be translated
	 * @return the timeline value corresponding to the time value
	 * @see org.jfree.chart.axis.Timeline#toTimelineValue(java.util.Date)
	 */
	@Override
	public long toTimelineValue(Date millisecond) {
		return this.toTimelineValue(this.getTime(millisecond));
	}
	
	/**
	 * Maps a millisecond value to the point on the timeline.
	 * @param millisecond the time value to be translated
	 * @return the timeline value corresponding to the time value
	 * @see org.jfree.chart.axis.Timeline#toTimelineValue(long)
	 */
	@Override
	public long toTimelineValue(long millisecond) {
		// floor is the latest exclusion ending at or before the time; ceiling is the first ending
		// at or after it.
		Long floor = this.endTimes.floor(millisecond);
		Long ceiling = this.endTimes.ceiling(millisecond);
		
		// Subtract the total length of all exclusions that end at or before the time.
		long sum = (floor == null)? 0 : this.cumulativeSums.getOrDefault(floor, 0L);
		Long start = (ceiling != null && !ceiling.equals(floor))? this.startTimes.get(ceiling) : null;
		
		// A time inside an exclusion is moved back to that exclusion's start, so every excluded
		// instant maps to one timeline value. Example with [10,20] and [50,70]: 60 gives 60 - 10 -
		// 10 = 40.
		return millisecond - sum - ((start != null && start < millisecond)? millisecond - start : 0);
    }
}
