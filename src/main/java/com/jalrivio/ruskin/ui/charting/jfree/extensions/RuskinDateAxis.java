package com.jalrivio.ruskin.ui.charting.jfree.extensions;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.ComparableDateRange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTick;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.Tick;
import org.jfree.chart.axis.ValueTick;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Extends {@link org.jfree.chart.axis.DateAxis} to provide a sensible wrapper around that axis type, with custom behaviours.
 */
public class RuskinDateAxis extends DateAxis {
	/** Version ID. */
	private static final long serialVersionUID = 0x4D;
	/** Simple constant corresponding to the number of milliseconds in one day. */
	private static final double ONE_DAY_IN_MILLIS = 1000*60*60*24;
	/** Upper limit of logged data to use when calculating range values. */
	public static final double MAX_DATE_VALUE = TimeUtils.getMaximumLoggerTime();
	
	/**
	 * Default minimum date value, defined as one day before the lower limit of logged data.
	 */
	public static final double MIN_DATE_VALUE = TimeUtils.getMinimumLoggerTime() - ONE_DAY_IN_MILLIS;
	
	/**
	 * Creates a new <code>RuskinDateAxis</code> instance.
	 * @see org.jfree.chart.axis.DateAxis#DateAxis()
	 */
	public RuskinDateAxis() {
		// Behaviour is the same as DateAxis; the overrides below add exclusion handling and range
		// clamping.
		super();
	}
	
	/**
	 * Creates a new <code>RuskinDateAxis</code> instance with the specified <code>label</code>.
	 * @param label label of the <code>RuskinDateAxis</code>.
	 * @see org.jfree.chart.axis.DateAxis#DateAxis(java.lang.String)
	 */
	public RuskinDateAxis(String label) {
		super(label);
	}
	
	/**
	 * Creates a new <code>RuskinDateAxis</code> instance with the specified <code>label</code>, <code>normalizedTimeZone</code>, <code>locale</code>.
	 * @param label label of the <code>RuskinDateAxis</code>.
	 * @param normalizedTimeZone the normalized timezone.
	 * @param locale the locale
	 * @see org.jfree.chart.axis.DateAxis#DateAxis(java.lang.String, java.util.TimeZone, java.util.Locale)
	 */
	public RuskinDateAxis(String label, TimeZone normalizedTimeZone, Locale locale) {
		super(label, normalizedTimeZone, locale);
	}
	
	/**
	 * Applies the specified range based on the Java 2D coordinates provided.
	 * @param window window the Java 2D window used to translate values.
	 * @param javaPixelMin the lower Java 2D coordinate
	 * @param javaPixelMax the upper Java 2D coordinate
	 */
	private void applyRange(Rectangle2D window, double javaPixelMin, double javaPixelMax) {
		// The lower pixel gives axisX2 and the upper pixel gives axisX1; the swap below restores
		// order when the axis is inverted.
		double axisX2 = this.java2DToValue(javaPixelMin, window, RectangleEdge.BOTTOM);
		double axisX1 = this.java2DToValue(javaPixelMax, window, RectangleEdge.BOTTOM);
		
		if (Math.abs(axisX1 - axisX2) < 1000) {
			// ranges narrower than one second are ignored
		} else {
			if (axisX1 > axisX2) {
				// correct inversion
				double t = axisX2;
				axisX2 = axisX1;
				axisX1 = t;
			}
			
			double diff = axisX2 - axisX1;
			
			// A non-finite width is dropped and the current range is kept.
			if (Double.isFinite(diff)) {
				this.setRange(axisX1, axisX2);
			}
		}
	}
	
	@Override
	protected void autoAdjustRange() {
		// The auto range is always the default auto range, not one computed from the data.
		this.setRange(this.getDefaultAutoRange());
	}

	/**
	 * Generates tick list, given the current tick unit and axis range; bases itself on the super's tick generation implementation.
	 * @param g2 the graphics context.
	 * @param dataArea the plot area (should be the area inside the axes).
	 * @param edge the edge along which the axis lies.
	 * @return a list of ticks
	 */
	private List<Tick> buildTickList(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
		List<Tick> result = new ArrayList<>();

		Font tickLabelFont = this.getTickLabelFont();
		
		g2.setFont(tickLabelFont);

		if (this.isAutoTickUnitSelection()) {
            selectAutoTickUnit(g2, dataArea, edge);
        }
		
		Date upperDate = this.getMaximumDate();
		DateTickUnit unit = this.getTickUnit();
		Date tickDate = this.calculateLowestVisibleTickValue(unit);
		
		// Each branch must return a date later than tickDate, or this loop never ends.
		while (tickDate.before(upperDate)) {
			if (this.isHiddenValue(tickDate.getTime())) {
				tickDate = this.updateHiddenTickDate(tickDate, dataArea, edge);
			} else {
				tickDate = this.addTickDateToResults(result, tickDate, edge);
			}
		}
		
		return result;
	}
	
	/**
	 * Creates a tick instance out of the specified <code>tickDate</code> and adds it to the <code>results</code> list.
	 * @param results the list within which the tick should be added.
	 * @param tickDate the date value to be displayed in the tick.
	 * @param edge the edge along which the axis lies.
	 * @return the next tick date
	 */
	private Date addTickDateToResults(List<Tick> results, Date tickDate, RectangleEdge edge) {
		DateFormat formatter = this.getDateFormatOverride();
		DateTickUnit unit = this.getTickUnit();
		double angle = this.getTickAngle(edge);
		TextAnchor anchor = this.getTickAnchor(edge);
		String tickLabel = (formatter != null) ? formatter.format(tickDate) : unit.dateToString(tickDate);
		
		results.add(new DateTick(tickDate, tickLabel, anchor, anchor, angle));
		
		return unit.addToDate(tickDate, this.getTimeZone());
	}
	
	/**
	 * Gets the text anchor to be applied to tick labels on the axes. Bases itself on the super's method of the same signature.
	 * @param edge the edge along which the axis lies.
	 * @return the text anchor
	 */
	private TextAnchor getTickAnchor(RectangleEdge edge) {
		// Defaults suit a bottom or right edge; the branches below replace them for vertical
		// labels and for top or left edges.
		TextAnchor anchor = RectangleEdge.isTopOrBottom(edge)? TextAnchor.TOP_CENTER : TextAnchor.CENTER_LEFT;
		
		if (this.isVerticalTickLabels()) {
			anchor = RectangleEdge.isTopOrBottom(edge)? TextAnchor.CENTER_RIGHT : TextAnchor.BOTTOM_CENTER;
		} else if (edge == RectangleEdge.TOP) {
			anchor = RectangleEdge.isTopOrBottom(edge)? TextAnchor.BOTTOM_CENTER : TextAnchor.CENTER_RIGHT;
		} else if (edge == RectangleEdge.LEFT) {
			anchor = RectangleEdge.isTopOrBottom(edge)? TextAnchor.BOTTOM_CENTER : TextAnchor.CENTER_RIGHT;
		}
		
		return anchor;
	}
	
	/**
	 * Gets the angle to be applied to tick labels on the axes. Bases itself on the super's method of the same signature.
	 * @param edge the edge along which the axis lies.
	 * @return the angle
	 */
	private double getTickAngle(RectangleEdge edge) {
		double angle = 0.0;
		
		if (this.isVerticalTickLabels()) {
            angle = (RectangleEdge.TOP.equals(edge) || RectangleEdge.LEFT.equals(edge)) ? Math.PI / 2.0 : -Math.PI / 2.0;
        }
		
		return angle;
	}
	
	/**
	 * Advances the hidden tick date past any exclusion containing it, or by one tick unit otherwise, and returns it.
	 * @param tickDate the date value for the hidden tick.
	 * @param dataArea the plot area (should be the area inside the axes).
	 * @param edge the edge along which the axis lies.
	 * @return an updated date value.
	 */
	private Date updateHiddenTickDate(Date tickDate, Rectangle2D dataArea, RectangleEdge edge) {
		// check for exclusions and if required, update tick date
		DateTickUnit unit = this.getTickUnit();
		
		// The floor and ceiling by range order are both checked because the exclusion holding the
		// tick may sort on either side of a zero-length range at the tick time.
		if (this.getTimeline() instanceof ExclusionaryTimeline) {
			ExclusionaryTimeline timeline = (ExclusionaryTimeline) this.getTimeline();
			ComparableDateRange instant = new ComparableDateRange(tickDate, tickDate);
			ComparableDateRange exclusion = timeline.getExclusions().floor(instant);
			
			if (exclusion != null && exclusion.contains(tickDate.getTime())) {
				// Jumping one millisecond past the exclusion's end leaves it entirely.
				return new Date(exclusion.getUpperMillis() + 1);
			}
			
			exclusion = timeline.getExclusions().ceiling(instant);
			
			if (exclusion != null && exclusion.contains(tickDate.getTime())) {
				return new Date(exclusion.getUpperMillis() + 1);
			}
		}
		
		// Step past the tick's own pixel and then one tick unit, so ticks skipped in hidden areas
		// stay spaced apart on screen.
		double pixel = Math.ceil(this.valueToJava2D(tickDate.getTime(), dataArea, edge));
		
		// get the value for the next visible pixel (1 further than the last horizontal pixel of the last label) and add the tick unit
		double value = this.java2DToValue(pixel + 1, dataArea, edge) + unit.getSize();
		
		if (value <= tickDate.getTime()) {
			// advance by at least one second so the loop always progresses
			return new Date((long)(tickDate.getTime() + Math.max(unit.getSize(), 1000))); 
		} else {
			return new Date((long)value);
		}
	}
	
	/**
	 * Draws a short break symbol at the start of each visible exclusion: a white gap over the axis
	 * line, then two slanted strokes in the axis colour.
	 */
	private AxisState drawExclusionMarks(Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge, AxisState state) {
		// The caller checks that the timeline is an ExclusionaryTimeline before calling this.
		ExclusionaryTimeline timeline = (ExclusionaryTimeline) this.getTimeline();
		g2.setStroke(new BasicStroke(2));
		g2.setPaintMode();
		
		for (Range r : timeline.getExclusions()) {
			if (this.getRange().intersects(r)) {
				double x = this.valueToJava2D(r.getLowerBound(), dataArea, edge);
				
				// Marks whose start falls outside the data area are skipped so they are never
				// drawn over the axis labels.
				if (x >= dataArea.getMinX() && x <= dataArea.getMaxX()) {
					{
						g2.setPaint(Color.WHITE);
						
						Line2D.Double shapes = new Line2D.Double(x-1d, cursor, x+1d, cursor);
						g2.draw(shapes);
					}
					
					{
						g2.setPaint(this.getAxisLinePaint());
						Line2D.Double shapes = new Line2D.Double(x-2d, cursor+3d, x+2d, cursor-4d);
						g2.draw(shapes);
						
						Line2D.Double shapes2 = new Line2D.Double(x+1d, cursor+3d, x+5d, cursor-4d);
						g2.draw(shapes2);
					}
				}
			}
		}
		
		return state;
	}
	
	@Override
	protected AxisState drawTickMarksAndLabels(Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge) {
		AxisState state = super.drawTickMarksAndLabels(g2, cursor, plotArea, dataArea, edge);
		
		if (this.isTickMarksVisible() && this.getTimeline() instanceof ExclusionaryTimeline) {
			state = this.drawExclusionMarks(g2, cursor, plotArea, dataArea, edge, state);
		}
		
		return state;
	}
	
	/**
	 * Shift the range in response to a pan action on the chart.
	 * @param percent the percent to pan the axis (positive percent pans the axis in the negative direction)
	 * @see org.jfree.chart.axis.ValueAxis#pan(double)
	 */
	@Override
	public void pan(double percent) {
		// The pan is done in pixels on a fixed virtual window so excluded time does not count
		// toward the shift; the window offsets only move the origin.
		Rectangle2D window = new Rectangle2D.Double(1000000, 1000000, 1000000, 1000000);
		double axisXMin = this.valueToJava2D(this.getDefaultAutoRange().getLowerBound(), window, RectangleEdge.BOTTOM);
		double axisXMax = this.valueToJava2D(this.getDefaultAutoRange().getUpperBound(), window, RectangleEdge.BOTTOM);
		double axisX2 = this.valueToJava2D(this.getRange().getLowerBound(), window, RectangleEdge.BOTTOM);
		double axisX1 = this.valueToJava2D(this.getRange().getUpperBound(), window, RectangleEdge.BOTTOM);
		double length = axisX1 - axisX2;
		double shift = length * percent;
		
		// change value in the direction of the panning
		axisX2 += shift;
		axisX1 += shift;
		
		// check if limits are exceeded
		if (axisX2 <= axisXMin) {
			axisX2 = axisXMin;
			axisX1 = axisX2 + length;
		} else if (axisX1 >= axisXMax) {
			axisX1 = axisXMax;
			axisX2 = axisX1 - length;
		}
		
		double range1 = this.java2DToValue(axisX2, window, RectangleEdge.BOTTOM);
		double range2 = this.java2DToValue(axisX1, window, RectangleEdge.BOTTOM);
		
		this.setRange(range1, range2);
	}
	
	/**
	 * Modifies the tick positions selected by the parent implementation using {@link org.jfree.chart} methods such that text displayed along the <code>edge</code> is minimised.
	 * @param g2 the graphics device (used to get font measurements).
	 * @param state the axis state (not used by this implementation).
	 * @param dataArea the area inside the axes.
	 * @param edge the axis location.
	 * @return a list of ticks.
	 * @see org.jfree.chart.axis.DateAxis#refreshTicks(java.awt.Graphics2D, org.jfree.chart.axis.AxisState, java.awt.geom.Rectangle2D, org.jfree.ui.RectangleEdge)
	 */
	@Override
	public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
		// get the ticks from the super method and check if the labels overlap; hide the overlapping ticks
		List<ValueTick> ticks = super.refreshTicks(g2, state, dataArea, edge);
		
		List<ValueTick> remove = new ArrayList<>();
		ValueTick last = null;
		
		// The first and last ticks are never removed; each middle tick is measured against the
		// last tick that was kept.
		for (int i = 1; i < ticks.size()-1; ++i) {
			ValueTick tick = ticks.get(i);
			
			// this ensures we are always checking against the last known good tick coordinate
			if (last == null) {
				last = ticks.get(i-1);
			}
			
			double x0 = this.valueToJava2D(tick.getValue(), dataArea, edge);
			double x1 = this.valueToJava2D(last.getValue(), dataArea, edge);

			// Ticks less than 50 pixels from the last kept tick are dropped.
			if (Math.abs(x1 - x0) < 50) {
				// hide this tick if it is too close to the last known good instance
				remove.add(tick);
			} else {
				// use this instance as the reference for good tick placement
				last = tick;
			}
		}
		
		ticks.removeAll(remove);
		return ticks;
	}

	/**
	 * Handles the horizontal axis case when following a {@link #refreshTicks} call.
	 * @param g2 the graphics device (used to get font measurements).
	 * @param dataArea the area inside the axes.
	 * @param edge the axis location.
	 * @return a list of ticks.
	 */
	@Override
	protected List refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
		return this.buildTickList(g2, dataArea, edge);
	}
	
	/**
	 * Handle the vertical axis case when following a {@link #refreshTicks} call.
	 * @param g2 the graphics device (used to get font measurements).
	 * @param dataArea the area inside the axes.
	 * @param edge the axis location.
	 * @return a list of ticks.
	 */
	@Override
	protected List refreshTicksVertical(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
		return this.buildTickList(g2, dataArea, edge);
	}
	
	/**
	 * Resize the range by the specified percentage about the specified value <code>v</code>.
	 * @param percent the resize ratio; zero or less restores the auto range, as in {@link org.jfree.chart.axis.ValueAxis#resizeRange(double, double)}.
	 * @param v the coordinate about which to anchor the resize.
	 */
	public void resizeRange(double percent, double v) {
		if (percent <= 0.0) {
			this.setAutoRange(true);
			return;
		}
		Rectangle2D window = new Rectangle2D.Double(0, 0, 1000000, 1000000);
		// A v exactly at the centre of the range anchors at the window middle, 500000 px.
		double range = (v == this.getRange().getCentralValue())
			? 1000000d/2d
			: this.valueToJava2D(v, window, RectangleEdge.BOTTOM);
		// Example: anchor 400000 and percent 0.5 give pixels 200000 to 700000, so the anchor stays
		// at the same fraction of the new width.
		double lowerValue = range * (1.0 - percent);
		double upperValue = lowerValue + window.getWidth() * percent;
		
		this.applyRange(window, lowerValue, upperValue);
	}
	
	@Override
	public void resizeRange2(double percent, double anchorValue) {
		this.resizeRange(percent, anchorValue);
	}
	
	@Override
	public void setRange(Range range, boolean turnOffAutoRange, boolean notify) {
		super.setRange(this.toComparableDateRange(range), turnOffAutoRange, notify);
	}
	
	/**
	 * Converts a {@code Range} instance to a {@code ComparableDateRange} instance containing the <code>range</code>'s bounds.
	 * @param range the range instance
	 * @return a new instance, with the bounds clamped to the allowed date values
	 */
	ComparableDateRange toComparableDateRange(Range range) {
		Objects.requireNonNull(range);
		return this.toComparableDateRange(range.getLowerBound(), range.getUpperBound());
	}
	
	ComparableDateRange toComparableDateRange(double lowerRange, double upperRange) {
		// Both ends are clamped to the default auto range and to the logger date limits, taking
		// the tighter limit.
		double lower = Collections.max(List.of(
				lowerRange,
				this.getDefaultAutoRange().getLowerBound(),
				MIN_DATE_VALUE
		));
		double upper = Collections.min(List.of(
				upperRange,
				this.getDefaultAutoRange().getUpperBound(),
				MAX_DATE_VALUE
		));
		
		// A range that is empty or inverted after clamping is widened by the auto-range minimum
		// size, down from upper if that stays above MIN_DATE_VALUE, otherwise up from lower; if
		// neither fits, it is left as is.
		if (lower >= upper && upper - this.getAutoRangeMinimumSize() > MIN_DATE_VALUE) {
			lower = upper - this.getAutoRangeMinimumSize();
		} else if (lower >= upper && lower + this.getAutoRangeMinimumSize() < MAX_DATE_VALUE) {
			upper = lower + this.getAutoRangeMinimumSize();
		}
		
		return new ComparableDateRange(lower, upper);
	}
	
	/**
	 * Rescales the axis to have the specified range.
	 * @param lowerPercent the new lower bound, expressed as a percentage of the default axis range.
	 * @param upperPercent the new upper bound, expressed as a percentage of the default axis range.
	 * @see org.jfree.chart.axis.ValueAxis#zoomRange(double, double)
	 */
	public void zoomRange(double lowerPercent, double upperPercent) {
		Rectangle2D window = new Rectangle2D.Double(0, 0, 1000000, 1000000);
		// The two percentages are swapped when the axis is inverted so lower maps to the on-screen
		// left.
		double lowerValue = window.getWidth() * (this.isInverted()? upperPercent : lowerPercent);
		double upperValue = window.getWidth() * (this.isInverted()? lowerPercent : upperPercent);
		
		this.applyRange(window, lowerValue, upperValue);
	}
}
