package com.jalrivio.ruskin.ui.charting.deprecated.views;

import com.jalrivio.ruskin.data.dataset.Interval;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTick;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.Tick;
import org.jfree.chart.axis.ValueTick;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueAxisPlot;
import org.jfree.data.Range;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Year;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Date axis with the added ability to exclude ranges (breaks) of data. These
 * ranges are shown as interruptions in the flow of the plot data and are
 * marked on the axis. Grouping of the data has to be done in the chart, not in
 * the axis, and no data interpolation is performed.
 * 
 * Values are translated between two spaces: the data (time) space, which
 * contains the breaks, and the screen space, from which the breaks have been
 * removed.
 */
public class SegmentedDateAxis extends DateAxis {

	private static final Logger LOG = Logger
			.getLogger(SegmentedDateAxis.class);
	private static final long serialVersionUID = 2805933088476185789L;
	private final transient ArrayList<Interval> breaks = new ArrayList<Interval>();

	/**
	 * Creates a new date axis.
	 * 
	 * @param label
	 *            the axis label.
	 * @param tZone
	 *            the time zone of the axis.
	 */
	public SegmentedDateAxis(final String label, final TimeZone tZone) {
		super(label, tZone, Locale.ENGLISH);
	}

	/**
	 * Automatically adjusts the axis range to fit the data range associated
	 * with the plot.
	 */
	protected void autoAdjustRange() {

		Plot plot = getPlot();
		if (plot instanceof ValueAxisPlot) {
			ValueAxisPlot vap = (ValueAxisPlot) plot;

			Range r = vap.getDataRange(this);
			if (r == null) {
				r = getDefaultAutoRange();
			}

			double upper = r.getUpperBound();
			double lower = r.getLowerBound();

			double range;

			range = upper - lower;

			// if fixed auto range, then derive lower bound...
			double fixedAutoRange = getFixedAutoRange();
			if (fixedAutoRange > 0.0) {
				lower = upper - fixedAutoRange;
			}
			// ...otherwise adjust for minimum range requirement
			else {
				double minRange = getAutoRangeMinimumSize();
				if (range < minRange) {
					double expand = (minRange - range) / 2;
					upper = upper + expand;
					lower = lower - expand;
					// Only reached when the expanded range is still empty, which needs a zero
					// minimum size; with lower at 0 the adjustment is also 0.
					if (Double.compare(lower, upper) == 0) {
						double adjust = Math.abs(lower) / 10;
						lower = lower - adjust;
						upper = upper + adjust;
					}
				}

				// now add the margins...
				double newUpper = calculateScreenXCumulativeBreaks(upper);
				double newLower = calculateScreenXCumulativeBreaks(lower);

				double newRange = newUpper - newLower;
				newUpper = newUpper + (getUpperMargin() * newRange);
				newLower = newLower - (getLowerMargin() * newRange);
				upper = calculateDataXPreviousBreak(newUpper);
				lower = calculateDataXPreviousBreak(newLower);
			}

			setRange(new Range(lower, upper), false, false);
		}
	}

	/**
	 * Calculates the amount of time taken by the breaks up to 'value': the
	 * full length of every break ending before 'value', plus the part of the
	 * break that contains 'value'.
	 * 
	 * @param value
	 *            time value
	 * @return the accumulated break length
	 */
	private double calculateCumulativeDelta(long value) {
		long delta = 0; // result, delta to apply to 'value' to get a value
							// which will be in a normal range.
		for (Interval b : breaks) {
			// Relies on the list being sorted by start (setBreaks sorts it); the loop stops at the
			// first break that holds 'value'. A value equal to a break's end counts as inside it,
			// giving the full length.
			if (value >= b.getStart()) {
				if (value <= b.getEnd()) {
					delta = delta + value - b.getStart();
					break;
				} else {
					delta = delta + b.getLength();
				}
			}
		}
		return delta;
	}

	/**
	 * Converts a value in screen space (without breaks) to data (time) space,
	 * adding the length of every break the value reaches while it is shifted
	 * forward past the previous breaks.
	 * 
	 * @param value
	 *            value in screen space
	 * @return value in time space
	 */
	protected double calculateDataXPreviousBreak(double value) {

		return value + calculatePreviousBreakOnlyDelta((long) value);
	}

	/**
	 * Calculates the date for a given position within the time period.
	 * 
	 * @param t
	 *            the time period.
	 * @param position
	 *            the position.
	 * 
	 * @return The date.
	 */
	private Date calculateDateForPosition(final RegularTimePeriod t,
			final DateTickMarkPosition position) {

		if (position == null) {
			throw new IllegalArgumentException("Null 'position' argument.");
		}

		Date result = null;
		if (position == DateTickMarkPosition.START) {
			result = new Date(t.getFirstMillisecond());
		} else if (position == DateTickMarkPosition.MIDDLE) {
			result = new Date(t.getMiddleMillisecond());
		} else if (position == DateTickMarkPosition.END) {
			result = new Date(t.getLastMillisecond());
		}
		return result;

	}

	/**
	 * Sums the full lengths of all breaks that start before 'value'.
	 * 
	 * @param value
	 *            time value
	 * @return the summed break length
	 */
	private double calculateEntireBreaksDelta(long value) {
		long delta = 0; // result, delta to apply to 'value' to get a value
		// which will be in a normal range.
		for (Interval b : breaks) {
			// Strictly greater: a value equal to a break's start is not shifted by that break.
			if (value > b.getStart()) {
				delta = delta + b.getLength();
			}
		}
		return delta;
	}

	/**
	 * See calculateDataXPreviousBreak.
	 * 
	 * Sums the lengths of the breaks reached by 'value', where 'value' is
	 * shifted forward by the length of each break it passes.
	 * 
	 * @param value
	 *            value in screen space
	 * @return the summed break length
	 */
	private double calculatePreviousBreakOnlyDelta(long value) {
		long delta = 0; // result, delta to apply to 'value' to get a value
		// which will be in a normal range.
		long tmpvalue = value;
		// Each break passed moves the probe point forward by its length, so a break that starts
		// inside the gap opened by earlier breaks is also counted. Example: breaks 10..20 and
		// 25..30, value 15: probe becomes 25 after the first, reaches the second, delta 15, result
		// 30. Needs breaks sorted by start.
		for (Interval b : breaks) {
			if (tmpvalue >= b.getStart()) {
				delta = delta + b.getLength();
				tmpvalue = value + delta;
			} else {
				break; // we are before the next break
			}
		}

		return delta;
	}

	/**
	 * Converts a data value to screen space by removing the time taken by the
	 * breaks (see calculateCumulativeDelta).
	 * 
	 * @param value
	 *            - data value to convert
	 * 
	 * @return double - value converted in screen value without breaks
	 */
	protected double calculateScreenXCumulativeBreaks(double value) {
		return value - calculateCumulativeDelta((long) value);
	}

	/**
	 * Converts a data value to screen space by removing the full length of
	 * every break starting before it.
	 * 
	 * @param value
	 * @return
	 */
	protected double calculateScreenXEntireBreaks(double value) {
		return value - calculateEntireBreaksDelta((long) value);
	}

	/**
	 * Return the beginning point of an exclusion range if it overlaps the range
	 * between 2 values or null if there is none
	 * 
	 * @param v1
	 * @param v2
	 * @return
	 */
	private Long containsExclusion(long v1, long v2) {
		for (Interval b : breaks) {
			// The first and third tests overlap; any break starting or ending within v1..v2 yields
			// its start, and only the first such break in list order is returned.
			if ((b.getStart() > v1) && (b.getStart() < v2)) {
				return b.getStart();
			} else if ((b.getEnd() >= v1) && (b.getEnd() <= v2)) {
				return b.getStart();
			} else if ((b.getStart() >= v1) && (b.getStart() <= v2)) {
				return b.getStart();
			}
		}
		return null;
	}

	/**
	 * Draws the tick marks and labels, adding the break marks.
	 * 
	 * @param g2
	 *            the graphics device (<code>null</code> not permitted).
	 * @param cursor
	 *            the cursor location (determines where to draw the axis).
	 * @param plotArea
	 *            the area within which the axes and plot should be drawn.
	 * @param dataArea
	 *            the area within which the plot should be drawn (a subset of
	 *            the plotArea).
	 * @param edge
	 *            the location of the axis (top, bottom, left or right).
	 * 
	 * @return The axisState (never <code>null</code>).
	 */
	@Override
	protected AxisState drawTickMarksAndLabels(Graphics2D g2, double cursor,
			Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge) {
		AxisState state = super.drawTickMarksAndLabels(g2, cursor, plotArea,
				dataArea, edge);
		// The ticks have been drawn by the superclass; now draw the break
		// marks on top of them.
		List<ValueTick> ticks = state.getTicks();
		if (ticks.size() == 0) {
			return state;
		}
		// Starting with the first tick as its own predecessor makes the first pass compare it with
		// itself.
		ValueTick previous_t = ticks.get(0);
		for (ValueTick t : ticks) {
			// The anchor position calculation is delegated to the super class
			float[] anchorPoint = calculateAnchorPoint(t, cursor, dataArea,
					edge);

			// Draw a mark if the tick lies inside a break
			Long exclusionValue = findBreakStart((long) t.getValue());
			double exclusionMark = -1;
			// findBreakStart returns -1 when no break holds the tick, so a break starting at time 0 or
			// earlier is never marked here.
			if (exclusionValue > 0) {
				exclusionMark = valueToJava2D(exclusionValue, dataArea, edge);
				if (exclusionMark > 0) {

					double x = exclusionMark;

					double y = anchorPoint[1];
					g2.setStroke(new BasicStroke(2.0f));
					g2.setPaint(Color.WHITE);
					g2.setPaintMode();
					// obliterating whatever might be there beneath
					g2.draw(new Line2D.Double(x - 1, cursor, x, cursor));

					g2.setPaint(this.getAxisLinePaint());
					g2.draw(new Line2D.Double(x - 3, y + 2.0, x - 1, y - 10.0));
					g2.draw(new Line2D.Double(x, y + 2.0, x + 2, y - 10.0));

				}
			}

			// Look for any breaks between the previous tick and this one; each
			// of them gets a mark as well
			Long[] list = getExclusion((long) previous_t.getValue(),
					(long) t.getValue());
			for (Long value : list) {
				exclusionMark = valueToJava2D(value, dataArea, edge);

				// This time we draw just if we are inside the dataArea
				if (exclusionMark > dataArea.getX()
						&& exclusionMark < dataArea.getX()
								+ dataArea.getWidth()) {

					double x = exclusionMark;
					double y = anchorPoint[1];
					g2.setStroke(new BasicStroke(2.0f));
					g2.setPaint(Color.WHITE);
					g2.setPaintMode();
					// obliterating whatever might be there beneath
					g2.draw(new Line2D.Double(x - 1, cursor, x, cursor));
					g2.setPaint(this.getAxisLinePaint());
					g2.draw(new Line2D.Double(x - 3, y + 2.0, x - 1, y - 10.0));
					g2.draw(new Line2D.Double(x, y + 2.0, x + 2, y - 10.0));
				}
			}
			previous_t = t;
		}
		return state;
	}

	/**
	 * Hands out the live list; changes made through it are not re-sorted.
	 */
	public ArrayList<Interval> getBreaks() {
		return this.breaks;
	}

	/**
	 * Return the beginning points of all exclusion ranges that cut the range
	 * between v1 and v2
	 * 
	 * @param v1
	 * @param v2
	 * @return Long[] - an array with all found ranges
	 */
	private Long[] getExclusion(long v1, long v2) {
		ArrayList<Long> list = new ArrayList<Long>();
		for (Interval b : breaks) {
			// With equal bounds every break's start is returned, whatever its position, so the
			// first tick (compared with itself) lists all breaks; the drawing loop keeps only
			// those inside the data area.
			if (v1 == v2) {
				list.add(b.getStart());
			} else if ((b.getStart() >= v1) && (b.getEnd() <= v2)) {
				list.add(b.getStart());
			} else if ((b.getEnd() >= v1) && (b.getEnd() <= v2)) {
				list.add(b.getStart());
			} else if ((b.getStart() >= v1) && (b.getStart() <= v2)) {
				list.add(b.getStart());
			}
		}
		if (list.isEmpty()) {
			return new Long[] {};
		} else {
			return list.toArray(new Long[list.size()]);
		}
	}

	/**
	 * Returns the minimum date in the current range.
	 * 
	 * @return The minimum date.
	 * 
	 * @see #getMaximumDate()
	 */
	@Override
	public Date getMinimumDate() {
		Date result = null;
		Range range = getRange();
		if (range instanceof DateRange) {
			DateRange r = (DateRange) range;
			result = r.getLowerDate();
		} else {
			result = new Date((long) range.getLowerBound());
		}
		return result;
	}

	/**
	 * Allows us to know if a single point in time is inside an exclusion range
	 * 
	 * @param value
	 *            - value in data units
	 * @return Long - the start of the break containing the value, or -1 if it
	 *         is not inside any break
	 ***/
	private Long findBreakStart(long value) {
		for (Interval b : breaks) {
			if (value >= b.getStart()) {
				if (value <= b.getEnd()) {
					return b.getStart();
				}
			}
		}
		return -1L;
	}

	/**
	 * Converts a Java2D value to a data value.
	 * 
	 * @param java2DValue
	 *            horizontal or vertical value in Java2D coordinates.
	 * @param area
	 *            the area for plotting the data.
	 * @param edge
	 *            the edge (left, right, top or bottom) along which the axis is
	 *            drawn.
	 * 
	 * @return The data value.
	 */
	@Override
	public double java2DToValue(final double java2DValue,
			final Rectangle2D area, final RectangleEdge edge) {

		double min = area.getX();
		double max = area.getMaxX();
		// Inverse of valueToJava2D: the pixel becomes a fraction of the breaks-free span, then is
		// shifted forward past the breaks it reaches. A point inside a break maps to the break's
		// start on screen, so a data value inside a break does not round-trip.
		double fraction = (java2DValue - min) / (max - min);

		Range range = getRange();
		double axisMin = calculateScreenXCumulativeBreaks(range.getLowerBound());
		double axisMax = calculateScreenXCumulativeBreaks(range.getUpperBound());

		double tmp = axisMin + (fraction * (axisMax - axisMin));

		double result = calculateDataXPreviousBreak(tmp);

		return result;
	}

	/**
	 * This function will compute a new list of ticks based on the tickUnits
	 * specified in this axis. This function has the same functionality as the
	 * basic recalculateTicks, but avoids ticks inside exclusion zones and adds
	 * unlabelled ticks where the exclusion zones start
	 * 
	 * @param g2
	 *            - graphical context of the chart
	 * @param dataArea
	 *            - the data area
	 * @param edge
	 *            - where the axes is situated in the dataArea
	 */
	@Override
	protected List<Tick> refreshTicksHorizontal(final Graphics2D g2,
			final Rectangle2D dataArea, final RectangleEdge edge) {

		Date date;

		double tickLabelWidth;
		String tickLabel;

		// out
		List<Tick> ticks = new ArrayList<Tick>();

		Font tickLabelFont = getTickLabelFont();
		g2.setFont(tickLabelFont);
		if (isAutoTickUnitSelection()) {
			selectAutoTickUnit(g2, dataArea, edge);
		}
		DateTickUnit unit = getTickUnit();

		// ('tickDate' can change)
		Date tickDate = calculateLowestVisibleTickValue(unit);
		Date previousTickDate = tickDate;

		// This function is only for horizontal representation, so, we can
		// define upperDate easily
		Date upperDate = getMaximumDate();

		TextAnchor anchor = null;
		TextAnchor rotationAnchor = null;
		double angle = 0.0;
		if (isVerticalTickLabels()) {
			anchor = TextAnchor.CENTER_RIGHT;
			rotationAnchor = TextAnchor.CENTER_RIGHT;
			if (edge == RectangleEdge.TOP) {
				angle = Math.PI / 2.0;
			} else {
				angle = -Math.PI / 2.0;
			}
		} else {
			if (edge == RectangleEdge.TOP) {
				anchor = TextAnchor.BOTTOM_CENTER;
				rotationAnchor = TextAnchor.BOTTOM_CENTER;
			} else {
				anchor = TextAnchor.TOP_CENTER;
				rotationAnchor = TextAnchor.TOP_CENTER;
			}
		}

		double previousX = 0.0, currentX = Double.MAX_VALUE;
		// whether the previous tick was inside a break
		Boolean previouslyExcluded = false;
		FontMetrics fm = g2.getFontMetrics(tickLabelFont);
		tickLabelWidth = fm.stringWidth(this.getTickUnit().dateToString(
				upperDate));

		while (tickDate.before(upperDate)) {

			tickLabel = this.getTickUnit().dateToString(tickDate);

			Long exclusionValue = findBreakStart(tickDate.getTime());
			// Only the first tick found inside a break adds a tick at the break's start; later
			// ticks in the same break add nothing.
			if (exclusionValue > 0) { // in this case, we were inside a break

				if (!previouslyExcluded) {
					// we are facing the exclusion for the first time. We should
					// add a point just at the beginning of this data
					date = new Date(exclusionValue);
					double previousNonBreakX = valueToJava2D(previousTickDate
							.getTime(), dataArea, edge);
					currentX = valueToJava2D(exclusionValue, dataArea, edge);
					tickLabel = "";
					// If labels are colliding, erase the previous label
					if ((currentX - previousNonBreakX) < tickLabelWidth) {
						if (ticks.size() > 0) {
							DateTick previousTick = (DateTick) ticks.remove(ticks.size() - 1);
							ticks.add(new DateTick(previousTick.getDate(), "", anchor,
									rotationAnchor, angle));
						}
					}
					// previousX holds the last position that kept a label; any tick nearer than
					// one label width to it loses its label. The width is estimated from the label
					// of the upper date.
					if ((currentX - previousX) < tickLabelWidth) {
						tickLabel = "";
					} else {
						previousX = currentX;
					}

					ticks.add(new DateTick(date, tickLabel, anchor,
							rotationAnchor, angle));

					previouslyExcluded = true;
				}
				// We did already this point, we should look for the next one

			} else {

				previouslyExcluded = false;

				// We are outside an exclusion, we must consider if we have
				// passed over an exclusion and add a mark in this case.
				exclusionValue = containsExclusion(previousTickDate.getTime(),
						tickDate.getTime());
				if (exclusionValue != null) {
					// Add an unlabelled tick at the start of the break
					date = new Date(exclusionValue);
					currentX = valueToJava2D(exclusionValue, dataArea, edge);

					if (!((currentX - previousX) < tickLabelWidth)) {
						previousX = currentX;
					}
					ticks.add(new DateTick(date, "", anchor,
							rotationAnchor, angle));

				}
				// We can add the current point
				currentX = valueToJava2D(tickDate.getTime(), dataArea, edge);
				if ((currentX - previousX) < tickLabelWidth) {
					tickLabel = "";
				} else {
					previousX = currentX;
				}
				ticks.add(new DateTick(tickDate, tickLabel, anchor,
						rotationAnchor, angle));
				// Year and month ticks are snapped to the tick mark position inside their period,
				// since those units vary in length.
				switch (unit.getUnit()) {
				case DateTickUnit.YEAR:
					tickDate = calculateDateForPosition(new Year(tickDate),
							getTickMarkPosition());
					break;
				case DateTickUnit.MONTH:
					tickDate = calculateDateForPosition(new Month(tickDate),
							getTickMarkPosition());
					break;
				}

			}

			previousTickDate = tickDate;
			// Stepping happens in every branch, so ticks inside a break are skipped without adding
			// more ticks.
			tickDate = unit.addToDate(tickDate);

		}

		return ticks;

	}

	/**
	 * Resizes the range around its central value.
	 */
	@Override
	public void resizeRange(final double percent) {
		resizeRange(percent, getRange().getCentralValue());
	}

	/**
	 * Rescales the axis ensuring that the specified 'anchor value' stays in
	 * the centre of the new range. A non-positive percent switches the axis
	 * to auto range.
	 * 
	 * @param percent
	 *            - the resize factor.
	 * @param anchorValue
	 *            - the anchor value in data units.
	 */
	public void resizeRange(final double percent, final double anchorValue) {
		LOG.error("SDA special resizeRange around anchor");
		if (percent > 0.0) {
			double range = getRange().getLength();

			// normal processing
			double newHalfBar = (range * percent) / 2.0d;

			Range adjusted = new Range((anchorValue - newHalfBar),
					(anchorValue + newHalfBar));
			setRange(adjusted);

		} else {
			setAutoRange(true);
		}
	}

	public void setBreaks(List<Interval> breaks) {
		this.breaks.clear();
		this.breaks.addAll(breaks);
		// Keeps breaks sorted for the delta calculations, which stop at the first break beyond the
		// value. The caller's list is copied, not kept.
		Collections.sort(this.breaks);
	}

	/**
	 * Converts a data value to a Java2D coordinate.
	 * 
	 * @param value
	 *            the data value.
	 * @param area
	 *            the area for plotting the data.
	 * @param edge
	 *            the edge (left, right, top or bottom) along which the axis is
	 *            drawn.
	 * 
	 * @return The Java2D coordinate.
	 */
	@Override
	public double valueToJava2D(final double value, final Rectangle2D area,
			final RectangleEdge edge) {

		Range range = getRange();
		// axis bounds in screen space
		double axisMin = calculateScreenXCumulativeBreaks(range.getLowerBound());
		double axisMax = calculateScreenXCumulativeBreaks(range.getUpperBound());
		// New value
		double newvalue = calculateScreenXCumulativeBreaks(value);

		// change scale
		double min = area.getX();
		double max = area.getMaxX();
		// Divides by zero when both range ends map to the same screen value, for instance when the
		// whole range lies inside one break.
		double result = min + ((newvalue - axisMin) / (axisMax - axisMin))
				* (max - min);

		return result;

	}

	/**
	 * Zooms in on the current range.
	 * 
	 * @param lowerPercent
	 *            the new lower bound.
	 * @param upperPercent
	 *            the new upper bound.
	 */
	@Override
	public void zoomRange(final double lowerPercent, final double upperPercent) {
		Range range = getRange();

		// Convert to axis values
		double axisMin = calculateScreenXCumulativeBreaks(range.getLowerBound());
		double axisMax = calculateScreenXCumulativeBreaks(range.getUpperBound());
		// Calc the new ranges we would like to see in the axe (taking into
		// account we are cutting a percentage)
		double percentLowerAxis = (lowerPercent * (axisMax - axisMin))
				+ axisMin;
		double percentUpperAxis = (upperPercent * (axisMax - axisMin))
				+ axisMin;
		// Now we must transfer this to data, to show in the correct data space
		double newLowerBound = calculateDataXPreviousBreak(percentLowerAxis);
		double newUpperBound = calculateDataXPreviousBreak(percentUpperAxis);
		setRange(newLowerBound, newUpperBound);

	}

}
