package com.jalrivio.ruskin.ui.charting.jfree.extensions;

import com.jalrivio.ruskin.data.model.ComparableDateRange;

import org.jfree.data.Range;

/**
 * Static helpers that fit a range inside bounds; the class is not meant to be instantiated.
 */
public class ConstrainedRange {
	private ConstrainedRange() {
	}
	
	public static final Range constrain(Range range, double lowerBound, double upperBound) {
		// Target width is the requested length capped by the bounds width but never below 1000 ms,
		// so a collapsed range still spans one second.
		double length = Math.max(1000, Math.min(range.getLength(), upperBound - lowerBound));
		double low = range.getLowerBound();
		double high = range.getUpperBound();
		
		if (low > upperBound)	low = upperBound - length;
		if (low < lowerBound)	low = lowerBound;
		if (high < lowerBound)	high = lowerBound + length;
		if (high > upperBound)	high = upperBound;
		
		// If clamping shrank the span below the target width, recentre on the midpoint, then
		// shift the range back inside the bounds if an end was pushed past one.
		if (Math.abs(high - low) < length) {
			double t = (low + high)/2;
			
			low = t - length/2;
			high = t + length/2;
			
			if (low < lowerBound) {
				high += lowerBound - low;
				low = lowerBound;
			} else if (high > upperBound) {
				low -= high - upperBound;
				high = upperBound;
			}
		}
		
		// The result is always a ComparableDateRange, even when the input was a plain Range.
		return new ComparableDateRange(low, high);
	}
	
	public static final Range constrain(Range range, Range maxbounds) {
		return ConstrainedRange.constrain(range, maxbounds.getLowerBound(), maxbounds.getUpperBound());
	}
}
