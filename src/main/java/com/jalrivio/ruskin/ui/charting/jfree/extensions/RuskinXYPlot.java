package com.jalrivio.ruskin.ui.charting.jfree.extensions;

import java.awt.geom.Point2D;
import java.util.Objects;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

/**
 * XYPlot that keeps its own zoomable flags and pans every domain and range axis, respecting axis
 * inversion.
 */
public class RuskinXYPlot extends XYPlot {
    private static final long serialVersionUID = -325038283442414928L;

    /** A flag indicating whether or not the domain axes are zoomable. */
    private boolean domainZoomable = true;

    /** A flag indicating whether or not the range axes are zoomable. */
    private boolean rangeZoomable = true;

    /**
     * Determines if this plot is equal to another object.
     *
     * @param obj the other object.
     *
     * @return A boolean.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof RuskinXYPlot)) {
            return false;
        }
        // Once super.equals passes, two plots are equal exactly when their two zoom flags match,
        // because only those flags feed the hash.
        if (this.hashCode() == obj.hashCode()) {
            return true;
        }
        return false;
    }

    /**
     * Returns a hash code for this instance.
     *
     * @return A hash code.
     */
    @Override
    public int hashCode() {
        // Only the two zoom flags contribute; the state held by the parent class is left out.
        return Objects.hash(domainZoomable, rangeZoomable);
    }

    /**
     * Returns <code>true</code> if the domain axis is zoomable, and
     * <code>false</code> otherwise.
     *
     * @return A boolean.
     *
     */
    @Override
    public final boolean isDomainZoomable() {
        return this.domainZoomable;
    }

    /**
     * Returns <code>true</code> if the range axis is zoomable, and
     * <code>false</code> otherwise.
     *
     * @return A boolean.
     *
     */
    @Override
    public final boolean isRangeZoomable() {
        return this.rangeZoomable;
    }

    /**
     * Pans the axes using the specified percent of the view range.
     *
     * @param percent  the percent by which to pan the axis.
     * @param info  the plot rendering info.
     * @param source  the source point.
     */
    @Override
    public final void panDomainAxes(final double percent, final PlotRenderingInfo info,
            final Point2D source) {
        if (!isDomainPannable()) {
            return;
        }

        // Non-vertical plots leave the last domain axis unpanned.
        int axisCount = getDomainAxisCount() - (getOrientation() == PlotOrientation.VERTICAL ? 0 : 1);
        for (int i = 0; i < axisCount; i++) {
            ValueAxis axis = getDomainAxis(i);
            // An inverted axis is panned by the negated percent, so the content moves the same way
            // on screen as on a normal axis.
            axis.pan(axis.isInverted() ? -percent : percent);
        }
    }

    /**
     * Pans the axes using the specified percent of the view range.
     *
     * @param percent    the percent by which to pan the axis.
     * @param info       the plot rendering info.
     * @param source     the source point.
     */
    @Override
    public final void panRangeAxes(final double percent, final PlotRenderingInfo info,
            final Point2D source) {
        if (!isRangePannable()) {
            return;
        }
        int rangeAxisCount = getRangeAxisCount();
        for (int i = 0; i < rangeAxisCount; i++) {
            ValueAxis axis = getRangeAxis(i);
            axis.pan(axis.isInverted() ? -percent : percent);
        }
    }

    /**
     * Sets the flag that indicates whether or not the domain axes are zoomable.
     *
     * @param flag  the flag.
     *
     */
    public final void setDomainZoomable(final boolean flag) {
        // Only the field changes; no plot change event is sent.
        if (flag != this.domainZoomable) {
            this.domainZoomable = flag;
        }
    }

    /**
     * Sets the flag that indicates whether or not the range axes are zoomable.
     *
     * @param flag  the flag.
     *
     */
    public final void setRangeZoomable(final boolean flag) {
        if (flag != this.rangeZoomable) {
            this.rangeZoomable = flag;
        }
    }

    /**
     * Zooms in on the domain axes.
     *
     * @param factor  the zoom factor.
     * @param info  the plot rendering info.
     * @param source  the source point.
     * @param useAnchor Zoom about the anchor or not.
     */
    @Override
    public void zoomDomainAxes(final double factor, final PlotRenderingInfo info,
            final Point2D source, final boolean useAnchor) {
        // Perform additional zoom checks.
        boolean isHorizontal = (getOrientation() == PlotOrientation.HORIZONTAL);
        // Unset axis slots are null and are skipped.
        for (int i = 0; i < getDomainAxisCount(); i++) {
            ValueAxis axis = getDomainAxis(i);
            if (axis != null) {
                // Don't zoom a horizontal date axis
                if (!isHorizontal || !(axis instanceof DateAxis)) {
                    if (useAnchor) {
                        // In a horizontal plot the domain runs vertically, so the anchor comes
                        // from the y coordinate of the source point.
                        double sourceX = isHorizontal ? source.getY() : source.getX();
                        // info and source must be non-null when useAnchor is true.
                        double anchorX = axis.java2DToValue(sourceX, info.getDataArea(), getDomainAxisEdge());
                        // Resizes about the anchor value; without an anchor the range is resized
                        // about its centre.
                        axis.resizeRange2(factor, anchorX);
                    } else {
                        axis.resizeRange(factor);
                    }
                }
            }
        }
    }
}
