/*
 * Marks one logger error on a JFreeChart XY plot as an annotation placed at the error's time on
 * the domain axis. draw converts that time to screen space, strokes a short tick at the edge of
 * the data area and writes the error abbreviation beside it, turned a quarter circle. The error,
 * time, sample and channel are fixed at construction; only the details text and the visibility
 * flag change later.
 */
package com.jalrivio.ruskin.data.io.event;

import com.jalrivio.ruskin.data.logger2.L2Error;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.AnnotationChangeListener;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;

public class RuskinError implements XYAnnotation {

	protected Paint paint = Color.BLACK;
	protected Stroke stroke = new BasicStroke(1.0f);
	
	private final long time;
	private final L2Error l2error;
	private final int sampleNdx;
	private final int channelIndex;
	
	private String details;
	private boolean visible = true;

	public RuskinError(long _time, L2Error error, int sampleNdx, int channelIndex) {
		this.time = _time;
		this.l2error = error;
		this.sampleNdx = sampleNdx;
		this.channelIndex = channelIndex;
	}
	
	public int getChannelIndex() {
		return channelIndex;
	}
	
	public String getDetails() {
		return details == null ? "" : details;
	}

	public L2Error getL2Error() {
		return l2error;
	}

	public int getSampleIndex() {
		return sampleNdx;
	}

	public long getTime() {
		return time;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void setDetails(String details) {
		this.details = details;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * No listener is stored, so changing visibility or details never fires an annotation change
	 * event; the plot shows the new state only when it is next redrawn.
	 */
	@Override
	public void addChangeListener(AnnotationChangeListener listener) {
		// ignore
	}

	@Override
	public void removeChangeListener(AnnotationChangeListener listener) {
		// ignore
	}

	@Override
	public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
		
		if(!isVisible())
			return;
		
		PlotOrientation orientation = plot.getOrientation();
		RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), orientation);

		float j2DX1 = 0.0f;
		float j2DX2 = 0.0f;
		float j2DY1 = 0.0f;
		float j2DY2 = 0.0f;

		// Java2D y grows downward, so the tick runs from 97% of the height down to the bottom
		// edge: with minY 0 and maxY 200 it spans y 194 to 200 at the time's x.
		if (orientation == PlotOrientation.VERTICAL) {
			j2DX1 = (float) domainAxis.valueToJava2D(getTime(), dataArea, domainEdge);
			j2DX2 = j2DX1;
			float minY = (float) dataArea.getMinY();
			float maxY = (float) dataArea.getMaxY();
			j2DY1 = minY + (maxY - minY) * 0.97f;
			j2DY2 = maxY;

		} else if (orientation == PlotOrientation.HORIZONTAL) {
			// With a horizontal plot the domain axis is vertical, so the line crosses the full
			// width of the data area at the time's y position.
			j2DX1 = (float) dataArea.getMinX();
			j2DX2 = (float) dataArea.getMaxX();
			j2DY1 = (float) domainAxis.valueToJava2D(getTime(), dataArea, domainEdge);
			j2DY2 = j2DY1;
		} 
		g2.setPaint(paint);
		g2.setStroke(stroke);

		Line2D line = new Line2D.Float(j2DX1, j2DY1, j2DX2, j2DY2);
		g2.draw(line);
		// The text anchor sits 12 pixels right of and 2 pixels below the line's end point, and the
		// -π/2 rotation about that end point makes the label read upward.
		TextUtilities.drawRotatedString(getLabel(), g2, getXPosition(j2DX1), getYPosition(j2DY2), -Math.PI / 2, j2DX1, j2DY2);
		
	}

	private String getLabel() {
		return getL2Error().getAbbreviation();
	}
	
	private float getXPosition(float j2DX1) {
		return j2DX1 + 12f;
	}
	
	private float getYPosition(float j2DY2) {
		return j2DY2 + 2f;
	}
}
