package com.jalrivio.ruskin.ui.charting.deprecated.views;

import com.jalrivio.ruskin.ui.charting.deprecated.chart.RuskinChart;
import com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.utils.DataSetUtils;
import com.jalrivio.ruskin.ui.scrolling.core.DisplayChangeListener;
import com.jalrivio.ruskin.ui.scrolling.core.IScrollableObject;
import com.jalrivio.ruskin.ui.scrolling.core.ZoomStatus;
import com.jalrivio.ruskin.ui.scrolling.core.ZoomType;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;

/**
 * Chart composite that supports zooming and scrolling, and tells registered DisplayChangeListeners
 * whenever the horizontal or vertical range changes.
 */
public abstract class AbstractScrollableChartComposite extends AbstractChartComposite implements IScrollableObject {

    private static final Logger LOG = Logger.getLogger(AbstractScrollableChartComposite.class);
    /**
     * Starts with capacity 1. Listeners are called in the order they were added, and a listener
     * added twice is called twice.
     */
    private transient List<DisplayChangeListener> displayChangelisteners;
    /**
     * Set to true by both zoom(Rectangle...) overloads. Nothing in this class ever sets it back to
     * false.
     */
    protected Boolean isZoomed = false;

    public AbstractScrollableChartComposite(final RuskinChart chart_, final Composite parent_) {
        super(parent_, SWT.NONE, chart_);
        displayChangelisteners = new ArrayList<DisplayChangeListener>(1);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.jalrivio.ruskin.ui.scrolling.core.IScrollableObject#addDisplayChangeListener(com.jalrivio.ruskin.ui.scrolling.core.DisplayChangeListener)
     */
    @Override
    public void addDisplayChangeListener(final DisplayChangeListener l) {
        displayChangelisteners.add(l);
    }

    /**
     * Convert a data sample index into an X value at the current plot scaling
     *
     * @param item sample index in the first series of the first dataset
     * @param orientation Axis RectangleEdge
     * @return X in java.awt.geom screen coordinates
     */
    int convertItem2X(final Integer item, final RectangleEdge orientation) {
        // The SWT data area is converted to an AWT rectangle because JFreeChart axis conversions
        // work in java.awt.geom coordinates.
        final Rectangle2D area = SWTUtils.toAwtRectangle(getScreenDataArea());
        final ValueAxis xAxis = getChart().getXYPlot().getDomainAxis();
        // Only series 0 of dataset 0 is read. The item must be a valid index in that series.
        final double value = ((XYPlot) getChart().getPlot()).getDataset(0).getXValue(0, item);
        // The result is rounded to the nearest pixel. For example, 123.6 becomes 124.
        final int itemAsInt = (int) Math.round(xAxis.valueToJava2D(value, area, orientation));
        LOG.debug("convertItem2X: " + item + ":" + itemAsInt);
        return itemAsInt;
    }

    /**
     * returns the item for a given screen x axis value, looked up as the
     * sample nearest to the domain value at that position.
     *
     * @param x x coordinate
     * @return index
     */
    public Integer convertX2Item(final int x, final RectangleEdge orientation_) {
        final Rectangle2D area = SWTUtils.toAwtRectangle(getScreenDataArea());
        final ValueAxis xAxis = getChart().getXYPlot().getDomainAxis();
        // Maps the pixel back to a domain value. The nearest sample is then looked up, so x does
        // not need to fall exactly on a sample.
        final Double dateDbl = xAxis.java2DToValue(x, area, orientation_);
        return DataSetUtils.findNearestSampleValue((XYPlot) getChart().getPlot(), dateDbl);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.jalrivio.ruskin.ui.scrolling.core.IScrollableObject#fireDisplayChanged(com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType
     * )
     */
    @Override
    public void fireDisplayChanged(final DisplayChangeEventType t) {
        LOG.trace("ASCP: firing display change event of type " + t);
        final Event e = new Event();
        // The event's widget is the parent composite, not this chart.
        e.widget = this.getParent();
        final DisplayChangeEvent event = new DisplayChangeEvent(e, this, t);
        notifyDisplayChangeListeners(event);
    }

    /**
     * gets a canvas (swt widget, not awt) for the complete chart including axes
     * and padding.
     *
     * @return the canvas
     */
    @Override
    public Canvas getCanvas() {
        return canvas;
    }

    public int getHeight() {
        return getBounds().height;
    }

    /**
     * Gets the horizontal axes:Only one normally
     *
     * @return the range axes if the plot's orientation is
     *         <code>HORIZONTAL</code>, otherwise the domain axes, or
     *         <code>null</code> if there are none.
     */
    public ValueAxis[] getHorizontalAxes() {
        ValueAxis[] axes = null;
        // In a HORIZONTAL plot the axes are swapped: range axes are drawn horizontally and domain
        // axes vertically.
        if (getChart().getXYPlot().getOrientation() == PlotOrientation.HORIZONTAL) {
            final int numberOfRangeAxes = getChart().getXYPlot().getRangeAxisCount();
            // Returns null instead of an empty array, so callers must check for null.
            if (numberOfRangeAxes == 0) {
                return null;
            }
            axes = new ValueAxis[numberOfRangeAxes];
            for (int i = 0; i < axes.length; i++) {
                axes[i] = getChart().getXYPlot().getRangeAxis(i);
            }
            return axes;
        }
        final int numberOfDomainAxes = getChart().getXYPlot().getDomainAxisCount();
        if (numberOfDomainAxes == 0) {
            return null;
        }
        axes = new ValueAxis[numberOfDomainAxes];
        for (int i = 0; i < axes.length; i++) {
            axes[i] = getChart().getXYPlot().getDomainAxis(i);
        }
        return axes;
    }

    /**
     * Gets the horizontal axis (assumes that there is only one!)
     *
     * @return the first horizontal axis, or <code>null</code>
     */
    public ValueAxis getHorizontalAxis() {
        final ValueAxis[] axes = getHorizontalAxes();
        if (axes == null) {
            return null;
        }
        // Only the first axis is returned. Any other horizontal axes are ignored.
        return axes[0];
    }

    /**
     * Gets the vertical axes: normally only one
     *
     * @return the domain axes if the plot's orientation is
     *         <code>HORIZONTAL</code>, otherwise the range axes, or
     *         <code>null</code> if there are none.
     */
    public ValueAxis[] getVerticalAxes() {
        ValueAxis[] axes = null;
        // This mirrors getHorizontalAxes: in a HORIZONTAL plot, the domain axes are the vertical
        // ones.
        if (getChart().getXYPlot().getOrientation() == PlotOrientation.HORIZONTAL) {
            final int numberOfDomainAxes = getChart().getXYPlot().getDomainAxisCount();
            if (numberOfDomainAxes == 0) {
                return null;
            }
            axes = new ValueAxis[numberOfDomainAxes];
            for (int i = 0; i < axes.length; i++) {
                axes[i] = getChart().getXYPlot().getDomainAxis(i);
            }
            return axes;
        }
        final int numberOfRangeAxes = getChart().getXYPlot().getRangeAxisCount();
        if (numberOfRangeAxes == 0) {
            return null;
        }
        axes = new ValueAxis[numberOfRangeAxes];
        for (int i = 0; i < axes.length; i++) {
            axes[i] = getChart().getXYPlot().getRangeAxis(i);
        }
        return axes;
    }

    /**
     * Gets the vertical axis (assumes that there is only one)
     *
     * @return the first vertical axis, or <code>null</code>
     */
    public ValueAxis getVerticalAxis() {
        final ValueAxis[] axes = getVerticalAxes();
        if (axes == null) {
            return null;
        }
        // Only the first axis is returned. Any other vertical axes are ignored.
        return axes[0];
    }

    public int getWidth() {
        return getBounds().width;
    }

    public void notifyDisplayChangeListeners(final DisplayChangeEvent event) {
        // Listeners run synchronously on the calling thread.
        for (final DisplayChangeListener l : displayChangelisteners) {
            l.displayChanged(event);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.jalrivio.ruskin.ui.scrolling.core.IScrollableObject#removeDisplayChangeListener(com.jalrivio.ruskin.ui.scrolling.core.DisplayChangeListener )
     */
    @Override
    public void removeDisplayChangeListener(final DisplayChangeListener l_) {
        displayChangelisteners.remove(l_);
    }

    @Override
    public void resetZoom() {
        // Returns every axis to auto bounds. The isZoomed flag is left unchanged.
        restoreAutoBounds();
        fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
        fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
    }

    /**
     * sets the domain axis autozoom
     *
     * @param auto true for autozoom. false for manual
     */
    public void setDomainAutoRanging(final boolean auto) {
        for (int i = 0; i < getChart().getXYPlot().getDomainAxisCount(); i++) {
            getChart().getXYPlot().getDomainAxis(i).setAutoRange(auto);
        }
    }

    /**
     * sets the range axis autozoom
     *
     * @param auto true for autozoom. false for manual
     */
    public void setRangeAutoRanging(final boolean auto) {
        for (int i = 0; i < getChart().getXYPlot().getRangeAxisCount(); i++) {
            getChart().getXYPlot().getRangeAxis(i).setAutoRange(auto);
        }
    }

    @Override
    public void unZoom(final ZoomStatus status) {
        if (status != null) {
            // Undoes a single zoom step by applying the opposite step on the same axis. A null
            // status does nothing, and so does a zoom type other than ZOOMIN or ZOOMOUT.
            switch (status.getRangType()) {
                case VERTICAL:
                    if (status.getZoomType() == ZoomType.ZOOMIN) {
                        zoomOutVerRange();
                    }
                    if (status.getZoomType() == ZoomType.ZOOMOUT) {
                        zoomInVerRange();
                    }
                    break;
                case HORIZONTAL:
                    if (status.getZoomType() == ZoomType.ZOOMIN) {
                        zoomOutHorRange();
                    }
                    if (status.getZoomType() == ZoomType.ZOOMOUT) {
                        zoomInHorRange();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void zoom(final Rectangle selection) {
        super.zoom(selection);
        // After a rubber-band zoom, auto ranging is turned off so the zoomed bounds are not
        // recalculated when the data changes.
        setDomainAutoRanging(false);
        setRangeAutoRanging(false);
        // Both events are always fired because a rectangle zoom can change both axes at once.
        fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
        fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
        isZoomed = true;
    }

    /**
     * Zooms to the selection and sets the auto ranging of the axes
     *
     * @param selection zoom rectangle
     * @param fillDomain auto ranging for the domain axes
     * @param fillRange auto ranging for the range axes
     */
    @Override
    public void zoom(final Rectangle selection, final boolean fillDomain, final boolean fillRange) {
        super.zoom(selection);
        // Unlike the one-argument overload, the caller decides whether each axis keeps auto
        // ranging after the zoom.
        setDomainAutoRanging(fillDomain);
        setRangeAutoRanging(fillRange);
        fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
        fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
        isZoomed = true;
    }

    @Override
    public void zoomInHorRange() {
        final Rectangle sda = getScreenDataArea();
        LOG.debug("zoomInHorRange " + sda.x + ":" + sda.y);
        // Auto ranging is turned off before the domain zoom here. In zoomInVerRange it is turned
        // off after the zoom.
        setDomainAutoRanging(false);
        // Zooms around the centre of the data area, so the midpoint of the view stays where it is.
        zoomInDomain(sda.x + (sda.width / 2), sda.y + (sda.height / 2));
        fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
    }

    @Override
    public void zoomInVerRange() {
        final Rectangle sda = getScreenDataArea();
        zoomInRange(sda.x + (sda.width / 2), sda.y + (sda.height / 2));
        setRangeAutoRanging(false);
        fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
    }

    @Override
    public void zoomOutHorRange() {
        final Rectangle sda = getScreenDataArea();
        // Auto ranging is left as it is.
        zoomOutDomain(sda.x + (sda.width / 2), sda.y + (sda.height / 2));
        fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
    }

    @Override
    public void zoomOutVerRange() {
        final Rectangle sda = getScreenDataArea();
        zoomOutRange(sda.x + (sda.width / 2), sda.y + (sda.height / 2));
        fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
    }
}
