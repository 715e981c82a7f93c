package com.jalrivio.ruskin.ui.charting.jfree.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jfree.data.Range;
import org.junit.jupiter.api.Test;

/**
 * A range panned partly past a bound keeps its length and ends inside the bounds.
 */
public class ConstrainedRangeTest {

    @Test
    void aRangePannedPastTheLowerBoundIsShiftedBackInside() {
        // The range is 5000 long and starts 3000 below the lower bound, so shifting it up by 3000
        // gives 0 to 5000.
        Range range = ConstrainedRange.constrain(new Range(-3000, 2000), 0, 10000);

        assertEquals(0, range.getLowerBound());
        assertEquals(5000, range.getUpperBound());
    }
}
