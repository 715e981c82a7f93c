/*
 * Bridges a JFreeChart SWT ChartComposite to the IScrollableObject contract. Horizontal and
 * vertical screen directions are mapped onto domain or range axes according to the plot
 * orientation. Zooms act around the centre of the data area and pin autoranging on the axes they
 * touch, and each zoom or reset broadcasts a DisplayChangeEvent to listeners synchronously, in the
 * order they were added. The chart must hold an XYPlot, since every axis method goes through
 * getXYPlot(). The visible, whole, inverted, shift and unZoom members of the interface are left to
 * subclasses.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.swt.ChartComposite;

/**
 * ChartComposite的抽象类。
 */
public abstract class AbstractScrollableChartComposite extends ChartComposite implements IScrollableObject {
    /**
     * Parent composite passed to the constructor; fired events report it as their widget rather
     * than this chart.
     */
    protected Composite c;
    /**
     * Registered listeners in insertion order; duplicates are kept, so a listener added twice is
     * notified twice. Being transient, the list is skipped by Java serialization.
     */
    private transient List<DisplayChangeListener> listeners;

    public AbstractScrollableChartComposite(JFreeChart chart, Composite parent) {
        // Size hints: 680 by 420 preferred, with drawing scaled below 100 by 100 or above 2000 by
        // 2000. Off-screen buffering is on, and the properties, save, print, zoom and tooltip
        // options are all off.
        super(parent, SWT.NONE, chart, 680, 420, 100, 100, 2000, 2000, true, false, false, false, false, false);
        c = parent;
        listeners = new ArrayList<DisplayChangeListener>(1);
    }

    @Override
    public void addDisplayChangeListener(DisplayChangeListener l) {
        listeners.add(l);
    }

    @Override
    public void fireDisplayChanged(DisplayChangeEventType t) {
        // Each call builds a fresh SWT Event whose widget is the parent composite, and wraps it
        // with this object as source and the given type; delivery runs on the caller's thread.
        Event e = new Event();
        e.widget = c;
        DisplayChangeEvent event = new DisplayChangeEvent(e, this, t);
        notifyDisplayChangeListeners(event);
    }

    /**
     * Widget height in pixels from the SWT bounds, not the chart's data area.
     */
    public int getHeight() {
        return getBounds().height;
    }

    /**
     * Picks the axes drawn horizontally: range axes when the plot is HORIZONTAL, domain axes
     * otherwise. Returns null rather than an empty array when there are none; a VERTICAL plot with
     * two domain axes yields {domain 0, domain 1}.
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

    /**
     * Primary horizontal axis (index 0), or null when the plot has none, so callers must
     * null-check.
     */
    public ValueAxis getHorizontalAxis() {
        ValueAxis []axes = getHorizontalAxes();
        if ( axes == null) return null;
        return axes[0];
    }

    /**
     * Mirror of getHorizontalAxes: domain axes for a HORIZONTAL plot, range axes otherwise, and
     * null when there are none.
     */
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

    public ValueAxis getVerticalAxis() {
        ValueAxis[] axes = getVerticalAxes();
        if (axes == null) return null;
        return axes[0];
    }

    public int getWidth() {
         return getBounds().width;
    }

    /**
     * Calls each listener in insertion order. A listener must not add or remove listeners during
     * this loop, because the ArrayList iterator is fail-fast and may throw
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
     * Sets the autorange flag on each domain axis; with false, a later dataset change no longer
     * recomputes that axis's range, which keeps a zoomed view in place.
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
    public void zoom(Rectangle selection) {
        super.zoom(selection);
        setDomainAutoRanging(false);
        setRangeAutoRanging(false);
        fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
        fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
    }

    @Override
    public void zoomInHorRange() {
        // The zoom anchor is the data area's centre computed with integer division; for x=10 and
        // width=101 this gives 10 + 50 = 60.
        Rectangle area = getScreenDataArea();

        // In a VERTICAL plot the domain axis runs horizontally, so the horizontal zoom acts on the
        // domain; otherwise it acts on the range.
        if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
            zoomInDomain(area.x + area.width / 2, area.y + area.height / 2);
            setDomainAutoRanging(false);
        } else {
            zoomInRange(area.x + area.width / 2, area.y + area.height / 2);
            setRangeAutoRanging(false);
        }
        forceRedraw();

        fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
    }

    @Override
    public void zoomInVerRange() {
        Rectangle area = getScreenDataArea();
        if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
          zoomInRange(area.x + area.width / 2, area.y + area.height / 2);
          setRangeAutoRanging(false);
        } else {
            zoomInDomain(area.x + area.width / 2, area.y + area.height / 2);
            setDomainAutoRanging(false);
        }
        fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
    }

    @Override
    public void zoomOutHorRange() {
        // Zooms out around the same integer centre; the autorange flags are left as they are.
        Rectangle area = getScreenDataArea();
        if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
          zoomOutDomain(area.x + area.width / 2, area.y + area.height / 2);
        } else {
            zoomOutRange(area.x + area.width / 2, area.y + area.height / 2);
        }

        fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
    }

    @Override
    public void zoomOutVerRange() {
        Rectangle area = getScreenDataArea();
        if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
          zoomOutRange(area.x + area.width / 2, area.y + area.height / 2);
        } else {
            zoomOutDomain(area.x + area.width / 2, area.y + area.height / 2);
        }
        fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
    }
}
