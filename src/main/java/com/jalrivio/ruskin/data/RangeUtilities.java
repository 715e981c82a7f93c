package com.jalrivio.ruskin.data;

import com.jalrivio.ruskin.data.model.ComparableDateRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jfree.data.Range;

/**
 * <p>Utility class for DateRanges.</p>
 */
public class RangeUtilities
{
	/**
	 * <p>Combine ranges and add exclusions to a set.</p>
	 *
	 * @param exclusions set of exclusions.
	 * @param range      range.
	 * @return set of ranges.
	 */
	public static TreeSet<ComparableDateRange> combineOrAddRangeToExclusions(
			TreeSet<ComparableDateRange> exclusions,
			ComparableDateRange range)
	{
		List<ComparableDateRange> removals = new ArrayList<>();
		// Bounds one unit either side form the subset limits, so ranges whose ordering lies just
		// outside the new range are still considered for intersection.
		ComparableDateRange dummyLower = new ComparableDateRange(range.getLowerBound() - 2, range.getLowerBound() - 1);
		ComparableDateRange dummyUpper = new ComparableDateRange(range.getUpperBound() + 1, range.getUpperBound() + 2);

		Set<ComparableDateRange> subset = exclusions.subSet(dummyLower, dummyUpper);

		subset.forEach(r -> {
			// Only overlapping ranges merge; ranges that merely neighbour without intersecting
			// stay separate.
			if (r.intersects(range))
			{
				removals.add(r);
			}
		});

		if (!removals.isEmpty())
		{
			// Overlapping ranges are removed before adding the merged one so the set never holds
			// overlapping entries.
			exclusions.removeAll(removals);
			ComparableDateRange tmp = new ComparableDateRange(range);

			for (int i = 0; i < removals.size(); i++)
			{
				// Range.combine produces the span from the lowest lower to the highest upper
				// bound, e.g. [1,5] and [4,9] become [1,9].
				tmp = new ComparableDateRange(Range.combine(tmp, removals.get(i)));
			}

			exclusions.add(tmp);
			return exclusions;
		}

		exclusions.add(range);
		return exclusions;
	}

	/**
	 * <p>Calculate the total time in the list of ranges.</p>
	 *
	 * @param ranges list of ranges.
	 * @return time for the total range.
	 */
	public static long calculateTotalTime(TreeSet<ComparableDateRange> ranges)
	{
		// Sums each range's length; assumes the set holds no overlaps, otherwise shared time is
		// counted twice.
		long time = 0L;
		for (ComparableDateRange range : ranges)
		{
			time += range.getUpperMillis() - range.getLowerMillis();
		}
		return time;
	}

	private RangeUtilities()
	{
		// Utility class hides the constructor.
	}
}
