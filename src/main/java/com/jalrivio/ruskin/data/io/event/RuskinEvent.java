/*
 * Marks one timestamp record on a JFreeChart XY plot as an annotation at its time on the domain
 * axis. Drawing takes the colour and label offset from the RuskinTimestamp kind: burst stamps are
 * blue and shifted right and down, all others gray. The tick geometry follows the same rules as
 * RuskinError, and only the details text and visibility change after construction.
 */
package com.jalrivio.ruskin.data.io.event;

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

public class RuskinEvent implements XYAnnotation {

	protected Paint paint = Color.GRAY;
	protected Stroke stroke = new BasicStroke(1.0f);
	
	private final long time;
	private final RuskinTimestamp ts;
	private final int sampleNdx;
	/**
	 * Always null: the field is final and assigned here, so getChannelIndex never names a channel.
	 */
	private final Integer channelIndex = null;
	private String details;
	private boolean visible = true;

	/**
	 * Leaves the timestamp kind null, so getTimeStamp returns null for events built this way.
	 */
	public RuskinEvent(final long _time, final int sampleNdx) {
		this.time = _time;
		this.sampleNdx = sampleNdx;
		this.ts = null;
	}

	public RuskinEvent(final long _time, final RuskinTimestamp ts, final int sampleNdx) {
		this.time = _time;
		this.ts = ts;
		this.sampleNdx = sampleNdx;
	}

	public Integer getChannelIndex() {
		return channelIndex;
	}
	
	public String getDetails() {
		return details == null ? "" : details;
	}

	public int getSampleIndex() {
		return sampleNdx;
	}

	public long getTime() {
		return time;
	}

	public RuskinTimestamp getTimeStamp() {
		return ts;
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
		
		drawGenericEvent(g2, plot, dataArea, domainAxis, rangeAxis, rendererIndex, info);
		
	}

	private void drawGenericEvent(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
		
		if(!isVisible())
			return;
		
		// Rewrites the shared paint field on each draw, so its value before the first draw does
		// not tell which colour is used.
		paint = ts.equals(RuskinTimestamp.BST) ? Color.BLUE : Color.GRAY;
		PlotOrientation orientation = plot.getOrientation();
		RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), orientation);

		float j2DX1 = 0.0f;
		float j2DX2 = 0.0f;
		float j2DY1 = 0.0f;
		float j2DY2 = 0.0f;

		if (orientation == PlotOrientation.VERTICAL) {
			j2DX1 = (float) domainAxis.valueToJava2D(getTime(), dataArea, domainEdge);
			j2DX2 = j2DX1;
			float minY = (float) dataArea.getMinY();
			float maxY = (float) dataArea.getMaxY();
			// As in RuskinError, the tick covers the bottom 3% of the data area height; an area
			// from 0 to 200 gives y 194 to 200.
			j2DY1 = minY + (maxY - minY) * 0.97f;
			j2DY2 = maxY;

		} else if (orientation == PlotOrientation.HORIZONTAL) {
			j2DX1 = (float) dataArea.getMinX();
			j2DX2 = (float) dataArea.getMaxX();
			j2DY1 = (float) domainAxis.valueToJava2D(getTime(), dataArea, domainEdge);
			j2DY2 = j2DY1;
		}
		
		g2.setPaint(paint);
		g2.setStroke(stroke);

		Line2D line = new Line2D.Float(j2DX1, j2DY1, j2DX2, j2DY2);
		g2.draw(line);
		TextUtilities.drawRotatedString(getLabel(), g2, getXPosition(j2DX1), getYPosition(j2DY2), -Math.PI / 2, j2DX1, j2DY2);
	}

	/**
	 * Burst stamp labels start 5 pixels below the tick end, others 4 pixels above it; with a
	 * bottom edge at 200 that is 205 versus 196.
	 */
	private float getYPosition(float j2DY2) {
		if(ts.equals(RuskinTimestamp.BST)){
			return j2DY2 + 5f;
		}
		return j2DY2 - 4f;
	}
	
	/**
	 * Only burst stamp labels shift 12 pixels right; other labels start on the line itself.
	 */
	private float getXPosition(float j2DX1) {
		if(ts.equals(RuskinTimestamp.BST)){
			return j2DX1 + 12f;
		}
		return j2DX1;
	}

	/**
	 * The enum does not override toString, so the label is the constant name such as BST, not the
	 * longer name text such as BURST STAMP.
	 */
	private String getLabel() {
		return ts.toString();
	}
}
