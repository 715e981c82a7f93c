package com.jalrivio.ruskin.ui.charting.deprecated.views;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Line and shape renderer for long series: a line segment is only drawn once the next point lies
 * at least one pixel away from the last point drawn, so a series with many more samples than the
 * plot has pixels is drawn with one segment per pixel instead of one per sample. The last item of
 * a series is always joined.
 */
public class DownSampleXYLineAndShapeRender extends XYLineAndShapeRenderer {

	private static final long serialVersionUID = 6353046012651412376L;

	/** Points closer than this, in pixels on both axes, to the last point drawn are skipped. */
	private static final double MIN_PIXEL_DISTANCE = 1.0;

	/**
	 * State carried from one call to the next; it assumes each series is drawn item by item in
	 * increasing order.
	 */
	private int lastSeries = -1;
	private int lastItem = -1;
	private boolean hasLastPoint = false;
	private double lastTransX;
	private double lastTransY;

	public DownSampleXYLineAndShapeRender() {
		super(true, false);
	}

	@Override
	protected void drawPrimaryLine(XYItemRendererState state, Graphics2D g2, XYPlot plot, XYDataset dataset,
			int pass, int series, int item, ValueAxis domainAxis, ValueAxis rangeAxis, Rectangle2D dataArea) {
		// a new series, or a jump in the items, starts a new line
		final boolean continues = series == this.lastSeries && item == this.lastItem + 1 && this.hasLastPoint;
		// Updated before the NaN checks, so the item after a gap sees hasLastPoint false and
		// starts a new line.
		this.lastSeries = series;
		this.lastItem = item;

		final double x = dataset.getXValue(series, item);
		final double y = dataset.getYValue(series, item);
		if (Double.isNaN(x) || Double.isNaN(y)) {
			// a gap in the data breaks the line
			this.hasLastPoint = false;
			return;
		}

		final RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
		final RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
		final double transX = domainAxis.valueToJava2D(x, dataArea, xAxisLocation);
		final double transY = rangeAxis.valueToJava2D(y, dataArea, yAxisLocation);
		if (Double.isNaN(transX) || Double.isNaN(transY)) {
			this.hasLastPoint = false;
			return;
		}

		// The first point of a line is only remembered; a segment needs two points.
		if (!continues) {
			remember(transX, transY);
			return;
		}

		// The final item is drawn even within a pixel, so the line ends on the last sample.
		final boolean lastOfSeries = item == dataset.getItemCount(series) - 1;
		// A point is skipped only if both axes moved under a pixel. Example: last drawn at (100.0,
		// 50.0), the point (100.4, 50.8) is skipped but (101.2, 50.3) is drawn. Skipped points are
		// not remembered, so slow drift is measured from the last drawn point and still shows once
		// it reaches a pixel.
		if (!lastOfSeries && Math.abs(transX - this.lastTransX) < MIN_PIXEL_DISTANCE
				&& Math.abs(transY - this.lastTransY) < MIN_PIXEL_DISTANCE) {
			// still on the pixel of the last point drawn
			return;
		}

		if (plot.getOrientation() == PlotOrientation.HORIZONTAL) {
			// In a horizontal plot the domain axis runs vertically, so the coordinates are
			// swapped.
			state.workingLine.setLine(this.lastTransY, this.lastTransX, transY, transX);
		} else {
			state.workingLine.setLine(this.lastTransX, this.lastTransY, transX, transY);
		}
		// The segment is drawn at once with the series paint and stroke; only then does it become
		// the new start point.
		drawFirstPassShape(g2, pass, series, item, state.workingLine);
		remember(transX, transY);
	}

	private void remember(double transX, double transY) {
		this.lastTransX = transX;
		this.lastTransY = transY;
		this.hasLastPoint = true;
	}
}
