package com.jalrivio.ruskin.ui.charting.ui.widget;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.ui.RectangleEdge;

/**
 * Vertical number axis whose automatic tick unit never gives more than {@link #MAX_TICK_COUNT}
 * ticks over the axis range, so the tick labels of the small stacked channel axes stay readable.
 */
public class LimitedTickVerticalNumberAxis extends NumberAxis {

	private static final long serialVersionUID = -3539519592470287911L;

	/** The most ticks the axis shows over its range. */
	private static final int MAX_TICK_COUNT = 6;

	public LimitedTickVerticalNumberAxis(String label) {
		super(label);
	}

	@Override
	protected void selectVerticalAutoTickUnit(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
		// The superclass first picks the unit that fits the labels into the data area; the loop
		// below only ever makes that unit larger.
		super.selectVerticalAutoTickUnit(g2, dataArea, edge);

		final TickUnitSource tickUnits = getStandardTickUnits();
		final double length = getRange().getLength();
		NumberTickUnit unit = getTickUnit();
		// Moves to larger units until the range holds no more than the maximum number of ticks;
		// e.g. a range of 10 with a unit of 1 gives 10 ticks, so the unit grows to 2 (5 ticks).
		while (length / unit.getSize() > MAX_TICK_COUNT) {
			final NumberTickUnit larger = (NumberTickUnit) tickUnits.getLargerTickUnit(unit);
			// Stops when the unit source returns the same or a smaller unit at its top end, which
			// would otherwise loop forever.
			if (larger.getSize() <= unit.getSize()) {
				break;
			}
			unit = larger;
		}
		// The first false sends no change event while the axis is drawing; the second keeps auto
		// selection on, so the next draw picks again.
		setTickUnit(unit, false, false);
	}
}
