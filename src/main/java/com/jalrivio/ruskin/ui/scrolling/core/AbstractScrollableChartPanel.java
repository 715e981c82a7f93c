/*
 * Provides the same IScrollableObject bridge as the SWT composite variant, built on the Swing
 * ChartPanel. Horizontal and vertical directions are mapped to domain or range axes by plot
 * orientation, centre zooms pin autoranging, and each change is broadcast synchronously to
 * listeners as a DisplayChangeEvent whose widget is the SWT parent composite. Because the data
 * area is a Rectangle2D, zoom anchors are exact double centres. The chart must contain an XYPlot,
 * and the visible, whole, inverted and shift members are left to subclasses.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;

/**
 * ChartPanel的抽象类。
 */
public abstract class AbstractScrollableChartPanel extends ChartPanel implements IScrollableObject {
	private static final long serialVersionUID = 602870489722704384L;

	/**
	 * SWT parent, kept only to be stamped as the widget of fired events; the panel itself is a
	 * Swing component.
	 */
	protected Composite c;
	/**
	 * Listeners in insertion order, with duplicates allowed; being transient, the list is absent
	 * after Java deserialization.
	 */
	private transient List<DisplayChangeListener> listeners;

	public AbstractScrollableChartPanel(JFreeChart chart, Composite parent) {
		// ChartPanel size hints: 680 by 420 preferred, with scaling below 100 by 100 or above 2000
		// by 2000. Buffering is on, and the properties, save, print, zoom and tooltip options are
		// off.
		super(chart, 680, 420, 100, 100, 2000, 2000, true, false, false, false, false, false);
		c = parent;
		listeners = new ArrayList<DisplayChangeListener>(1);
	}

	@Override
	public void addDisplayChangeListener(DisplayChangeListener l) {
		listeners.add(l);
	}

	@Override
	public void fireDisplayChanged(DisplayChangeEventType t) {
		// A new Event is built on each call, and listeners receive this panel as the event source.
		Event e = new Event();
		e.widget = c;
		DisplayChangeEvent event = new DisplayChangeEvent(e, this, t);
		notifyDisplayChangeListeners(event);
	}

	/**
	 * HORIZONTAL plots draw their range axes horizontally, so those are returned; otherwise the
	 * domain axes are. A plot with no such axes yields null, not an empty array.
	 */
	public ValueAxis[] getHorizontalAxes() {
		ValueAxis[] axes = null;

		if (getChart().getXYPlot().getOrientation() == PlotOrientation.HORIZONTAL) {
			int n = getChart().getXYPlot().getRangeAxisCount();
			if (n == 0) return null;
			axes = new ValueAxis[n];
			for (int i = 0; i < n; i++) {
				axes[i] = getChart().getXYPlot().getRangeAxis(i);
			}
			return axes;
		}
		int n = getChart().getXYPlot().getDomainAxisCount();
		if (n == 0) return null;
		axes = new ValueAxis[n];
		for (int i = 0; i < n; i++) {
			axes[i] = getChart().getXYPlot().getDomainAxis(i);
		}
		return axes;
	}

	public ValueAxis getHorizontalAxis() {
		ValueAxis []axes = getHorizontalAxes();
		if ( axes == null) return null;
		return axes[0];
	}

	public ValueAxis[] getVerticalAxes() {
		ValueAxis[] axes = null;
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.HORIZONTAL) {
			int n = getChart().getXYPlot().getDomainAxisCount();
			if (n == 0) return null;
			axes = new ValueAxis[n];
			for (int i = 0; i < n; i++) {
				axes[i] = getChart().getXYPlot().getDomainAxis(i);
			}
			return axes;
		}
		int n = getChart().getXYPlot().getRangeAxisCount();
		if (n == 0) return null;
		axes = new ValueAxis[n];
		for (int i = 0; i < n; i++) {
			axes[i] = getChart().getXYPlot().getRangeAxis(i);
		}
		return axes;
	}

	/**
	 * First vertical axis, or null when there is none.
	 */
	public ValueAxis getVerticalAxis() {
		ValueAxis[] axes = getVerticalAxes();
		if (axes == null) return null;
		return axes[0];
	}

	/**
	 * Runs synchronously in insertion order; changing the list from inside a listener may throw
	 * ConcurrentModificationException.
	 */
	public void notifyDisplayChangeListeners(DisplayChangeEvent event) {
		for (DisplayChangeListener l : listeners) {
			l.displayChanged(event);
		}
	}

	@Override
	public void removeDisplayChangeListener(DisplayChangeListener l) {
		listeners.remove(l);
	}

	@Override
	public void resetZoom() {
		restoreAutoBounds();
		fireDisplayChanged(DisplayChangeEventType.RESET);
	}

	/**
	 * Turning autorange off keeps a zoomed range from being recomputed when the data changes.
	 */
	public void setDomainAutoRanging(boolean auto) {
		for (int i = 0; i < getChart().getXYPlot().getDomainAxisCount(); i++) {
			getChart().getXYPlot().getDomainAxis(i).setAutoRange(auto);
		}
	}

	public void setRangeAutoRanging(boolean auto) {
		for (int i = 0; i < getChart().getXYPlot().getRangeAxisCount(); i++) {
			getChart().getXYPlot().getRangeAxis(i).setAutoRange(auto);
		}
	}

	@Override
	public void unZoom(ZoomStatus status) {
	}

	@Override
	public void zoom(Rectangle2D selection) {
		super.zoom(selection);
		setDomainAutoRanging(false);
		setRangeAutoRanging(false);
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	@Override
	public void zoomInHorRange() {
		// The anchor is the exact centre; for x=10 and width=101 it is 60.5.
		Rectangle2D area = getScreenDataArea();

		// A VERTICAL plot lays its domain axis horizontally, so the horizontal zoom acts on the
		// domain.
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			zoomInDomain(area.getCenterX(), area.getCenterY());
			setDomainAutoRanging(false);
		} else {
			zoomInRange(area.getCenterX(), area.getCenterY());
			setRangeAutoRanging(false);
		}

		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	@Override
	public void zoomInVerRange() {
		Rectangle2D area = getScreenDataArea();
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			zoomInRange(area.getCenterX(), area.getCenterY());
			setRangeAutoRanging(false);
		} else {
			zoomInDomain(area.getCenterX(), area.getCenterY());
			setDomainAutoRanging(false);
		}
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	@Override
	public void zoomOutHorRange() {
		// Zooms out around the centre without touching the autorange flags.
		Rectangle2D area = getScreenDataArea();
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			zoomOutDomain(area.getCenterX(),area.getCenterY());
		} else {
			zoomOutRange(area.getCenterX(),area.getCenterY());
		}

		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	@Override
	public void zoomOutVerRange() {
		Rectangle2D area = getScreenDataArea();
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			zoomOutRange(area.getCenterX(),area.getCenterY());
		} else {
			zoomOutDomain(area.getCenterX(),area.getCenterY());
		}
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}
}
