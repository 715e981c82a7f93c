/*
 * Draws a JFreeChart into an off-screen image and places SWT child controls over the plot's data
 * area: annotations, markers, tooltips, a statistics window, an annotation-creation overlay and a
 * thumbnail selection. Each chart change event runs asyncUpdate. It queues a downsampling job on
 * the IO pipeline when the time axis range or the exclusions have changed, and always queues an
 * image job on the render pipeline. The image data and rendering info stored through setImageData
 * and setChartRenderingInfo are read by the paint listener and by the nested SwtChartLayout. That
 * layout restacks children by layer and turns time values into pixels with valueToPixel, which
 * returns 0 until rendering info exists; a resize clears that info. On GTK a display filter hands
 * mouse events outside an overlay's kept region to the control beneath it.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelRenderersChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelSampleSelectedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.MarkerManager;
import com.jalrivio.ruskin.data.model.Pipeline;
import com.jalrivio.ruskin.data.model.SampleManager;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.sample.LargestTriangleThreeBucketsDownsampleAlgorithm;
import com.jalrivio.ruskin.data.model.sample.SailfishLTTBAlgorithm;
import com.jalrivio.ruskin.data.model.sample.ScheduleSampleData;
import com.jalrivio.ruskin.ui.charting.annotation.AnnotationColours;
import com.jalrivio.ruskin.ui.charting.annotation.AnnotationMoveEvent;
import com.jalrivio.ruskin.ui.charting.annotation.AnnotationMoveEventSubscriber;
import com.jalrivio.ruskin.ui.charting.annotation.AnnotationResizeEvent;
import com.jalrivio.ruskin.ui.charting.annotation.AnnotationResizeEventSubscriber;
import com.jalrivio.ruskin.ui.charting.annotation.SwtAnnotation;
import com.jalrivio.ruskin.ui.charting.annotation.SwtAnnotationLayout;
import com.jalrivio.ruskin.ui.charting.event.DoubleClickEvent;
import com.jalrivio.ruskin.ui.charting.event.DoubleClickEventSubscriber;
import com.jalrivio.ruskin.ui.charting.event.HoverEvent;
import com.jalrivio.ruskin.ui.charting.event.HoverEventSubscriber;
import com.jalrivio.ruskin.ui.charting.event.SelectionEvent;
import com.jalrivio.ruskin.ui.charting.event.SelectionEventSubscriber;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.ExclusionaryTimeline;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.RuskinDateAxis;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.RuskinXYDataset;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.RuskinXYDatasetCollection;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.RuskinXYPlot;
import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState;
import com.jalrivio.ruskin.ui.event.EventPublisher;
import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.AxisEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.JFreeChartEntity;
import org.jfree.chart.entity.PlotEntity;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.Range;
import org.jfree.swt.SWTUtils;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/**
 * Composite that owns one JFreeChart, its SWT overlays and two job pipelines, and publishes events
 * to the subscribers held in its own set.
 */
public class SwtChart extends Composite implements EventPublisher {

    public enum Property {
        AXIS_AUTORANGE,
        TIME_RANGE,
    }

    /**
     * Layout installed on every SwtChart. Each pass refreshes cached chart state, restacks the
     * children by layer, rebuilds the plot and axis entity map and sets overlay visibility, then
     * places each known child type.
     */
    private static class SwtChartLayout extends Layout {

        /**
         * Plot and axis entities from the last rendering, keyed by the JFreeChart plot or axis
         * object. SwtPlot and SwtAxis children find their entity through their widget data, so the
         * map is cleared and rebuilt on every pass.
         */
        final Map<Object, ChartEntity> entities = new HashMap<>();
        final SwtAnnotationLayout annotationsLayout = new SwtAnnotationLayout();
        final SwtMarkersLayout markersLayout = new SwtMarkersLayout();

        /**
         * The fields from here to isTimeDomain are reloaded by initializeLayout at the start of
         * each pass and are only meaningful within that pass.
         */
        SwtChart chart;
        DatasetChartingModel model;
        ChartRenderingInfo info;
        Rectangle dataArea;
        Range viewableTimeRange;
        ValueAxis axis;
        RectangleEdge axisEdge;
        /**
         * True when the plot orientation is VERTICAL, meaning time runs along the horizontal
         * domain axis; annotations, markers and their tooltips are shown only then.
         */
        boolean isTimeDomain = true;

        private Range fullTimeRange; // cache for SwtChartLayout.getTimeRange()
        private boolean isLiveFile;      // SwtChartLayout.getTimeRange() needs to be recomputed if file is live

        public SwtChartLayout(boolean isLive) {
            super();
            isLiveFile = isLive;
        }

        /**
         * Reports the composite's current size, so this layout never asks its parent for a
         * preferred size of its own.
         */
        @Override
        protected final Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            return composite.getSize();
        }

        /**
         * Must run before any other step of a pass, because every layout helper reads these
         * fields. The data area is copied as an SWT rectangle in chart pixels, and the time axis
         * and its edge are the plot's last domain axis.
         */
        private void initializeLayout(Composite composite) {
            chart = (SwtChart) composite;
            model = chart.getChartModel();
            info = ((SwtChart) composite).getChartRenderingInfo();
            dataArea = SWTUtils.toSwtRectangle(info.getPlotInfo().getDataArea());
            viewableTimeRange = model.getViewableTimeRange();
            axis = chart.getTimeAxis();
            axisEdge = chart.getTimeAxisEdge();
            isTimeDomain = chart.getChart().getXYPlot().getOrientation().equals(PlotOrientation.VERTICAL);
        }

        /**
         * Restacks the children so that a higher layer lies above a lower one. The comparator
         * sorts by layer in descending order. The loop then walks the sorted array from its end
         * and moves each child to the top, so sort[0], the highest layer, finishes topmost. A
         * disposed child, or one without SwtChartLayoutData, counts as layer 0 and ends below all
         * layered children; equal layers keep their order because the object sort is stable.
         */
        private void layerChildren(final SwtChart chart) {
            Control[] base = chart.getChildren();
            Control[] sort = chart.getChildren();
            Arrays.sort(sort, (Control first, Control second) -> {
                    Object l0 = first.isDisposed() ? null : first.getLayoutData();
                    SwtChartLayoutData d0 = (l0 instanceof SwtChartLayoutData) ? (SwtChartLayoutData) l0 : new SwtChartLayoutData();
                    Object l1 = second.isDisposed() ? null : second.getLayoutData();
                    SwtChartLayoutData d1 = (l1 instanceof SwtChartLayoutData) ? (SwtChartLayoutData) l1 : new SwtChartLayoutData();
                    return Integer.compare(d1.getLayer(), d0.getLayer());
                });
            // Both arrays hold the same controls, so they compare equal only when the current
            // stacking already matches; in that case nothing is moved and focus is not touched.
            if (Arrays.deepEquals(base, sort)) {
                return;
            }
            // The focused control is remembered so that keyboard focus returns to it after
            // restacking, provided it was not disposed meanwhile.
            Control focused = chart.getDisplay().getFocusControl();
            for (int i = sort.length - 1; i >= 0; i--) {
                if (!sort[i].isDisposed()) {
                    sort[i].moveAbove(null);
                }
            }
            if (focused != null && !focused.isDisposed()) {
                focused.setFocus();
            }
        }

        @Override
        protected final void layout(Composite composite, boolean changed) {
            try {
                if (!(composite instanceof SwtChart) || ((SwtChart) composite).getChartRenderingInfo() == null) {
                    return;
                }
                final long _t0 = System.nanoTime();
                initializeLayout(composite);
                layerChildren(chart);
                refreshEntityLocations(chart, info, changed);
                updateVisuals(changed);
                for (Control child : composite.getChildren()) {
                    if (child.isDisposed()) {
                        continue;
                    }
                    // The two SwtOverlay children are matched by identity before the instanceof
                    // tests, because both share the same class and each needs different placement.
                    if (child == chart.selectedAnnotationOverlay) {
                        layoutSelectedAnnotation((SwtOverlay) child);
                    } else if (child == chart.annotationCreationOverlay) {
                        layoutAnnotationCreation((SwtOverlay) child);
                    } else if (child instanceof SwtAxis || child instanceof SwtPlot) {
                        layoutJFreeEntity(child);
                    } else if (child instanceof SwtThumbnail) {
                        layoutThumbnail((SwtThumbnail) child);
                    } else if (child instanceof SwtStatisticsOverlay) {
                        layoutStatisticsOverlay((SwtStatisticsOverlay) child);
                    } else if (child instanceof SwtAnnotationTooltip) {
                        layoutAnnotationTooltip((SwtAnnotationTooltip) child);
                    } else if (child instanceof SwtMarkerTooltip) {
                        layoutMarkerTooltip((SwtMarkerTooltip) child);
                    }
                }
                final long _t1 = System.nanoTime();
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format(
                        "Chart [%s] took %.3f ms to layout. Cache flushed = [%s].",
                        chart.orientationLocked ? "thumbnail" : "main",
                        (_t1 - _t0) / 1e6,
                        changed
                    ));
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }

        /**
         * Spans the data area and marks the dragged time range in pixels, whichever way it was
         * dragged. Example: lower 5000 and upper 2000 give left at the pixel of 2000 and right at
         * the pixel of 5000. The bottom edge is the full data area height.
         */
        private void layoutAnnotationCreation(SwtOverlay widget) {
            if (!widget.isVisible()) {
                return;
            }
            widget.setBounds(dataArea);
            double t0 = chart.annotationRangeLower;
            double t1 = chart.annotationRangeUpper;
            int p0 = chart.valueToPixel((t0 < t1) ? t0 : t1, axis, axisEdge);
            int p1 = chart.valueToPixel((t0 < t1) ? t1 : t0, axis, axisEdge);
            widget.setLeft(p0);
            widget.setRight(p1);
            widget.setBottom(dataArea.height);
            widget.redraw();
        }

        /**
         * Hidden when the annotation has no laid-out bounds, since getObjectBounds then returns an
         * empty rectangle, or when the plot is not in the time domain. Annotation bounds are
         * relative to the data area, so the data area's minimum x and y are added to reach chart
         * coordinates.
         */
        private void layoutAnnotationTooltip(SwtAnnotationTooltip widget) {
            Rectangle bounds = chart.getObjectBounds(widget.getAnnotation());
            widget.setVisible(bounds.width > 0 && bounds.height > 0 && isTimeDomain);
            if (!widget.isVisible()) {
                return;
            }
            // Anchor is the middle of the annotation, clamped to the data area. Example: minX 50,
            // maxX 850, bounds.x 790, width 200 give 790 + 100 + 50 = 940, clamped to 850.
            final int anchorX = (int) Math.min(
                info.getPlotInfo().getDataArea().getMaxX(),
                Math.max(
                    info.getPlotInfo().getDataArea().getMinX(),
                    bounds.x + bounds.width / 2.0 + info.getPlotInfo().getDataArea().getMinX()
                )
            );
            final int anchorY = bounds.y + bounds.height + (int) info.getPlotInfo().getDataArea().getMinY();
            int locationX = anchorX;
            int locationY = anchorY;
            Point size = widget.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // Moves the tooltip left when it would run past the chart's right edge. Example: chart
            // width 900, tooltip width 120, locationX 850: 850 + 120 - 5 = 965 > 900, so locationX
            // becomes 779 and the bounds start at 774.
            if (locationX + size.x - 5 > chart.getBounds().width) {
                locationX = chart.getBounds().width - 1 - size.x;
            }
            widget.setTooltipAnchor(new Point(anchorX, anchorY));
            widget.setBounds(locationX - 5, locationY, size.x, size.y);
            // The previous region is disposed before a new one is built from the tooltip's
            // outline, because each Region holds a native resource.
            Region region = widget.getRegion();
            if (region != null) {
                region.dispose();
            }
            region = new Region();
            region.add(widget.createOutline(true));
            setOrKeepRegion(widget, region);
            widget.setRedraw(true);
        }

        /**
         * A child without a matching entity keeps its current bounds; otherwise it takes the
         * entity's area rounded to integer bounds.
         */
        private void layoutJFreeEntity(Control child) {
            ChartEntity entity = entities.get(child.getData());
            if (entity == null) {
                return;
            }
            Rectangle bounds = SWTUtils.toSwtRectangle(entity.getArea().getBounds());
            child.setBounds(bounds);
        }

        /**
         * Like the annotation tooltip, except that the anchor is the merged marker bin that
         * contains the marker, not the marker's own icon, and the tooltip is placed above the bin
         * rather than below.
         */
        private void layoutMarkerTooltip(SwtMarkerTooltip widget) {
            Point size = widget.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            Rectangle bounds = chart.getObjectBounds(widget.getMarker());
            widget.setVisible(bounds.width > 0 && bounds.height > 0 && isTimeDomain);
            if (!widget.isVisible()) {
                return;
            }
            // Marker bins are keyed by their merged rectangle; the bin holding this marker
            // supplies the bounds the tooltip points at.
            for (Map.Entry<Rectangle, NavigableSet<Marker>> set : chart.markers.getMarkerSets().entrySet()) {
                if (set.getValue().contains(widget.getMarker())) {
                    bounds = set.getKey();
                }
            }
            // Anchor x is 8 px right of the bin's left edge in chart coordinates, clamped to the
            // data area.
            final int anchorX = (int) Math.min(
                info.getPlotInfo().getDataArea().getMaxX(),
                Math.max(
                    info.getPlotInfo().getDataArea().getMinX(),
                    bounds.x + 8 + info.getPlotInfo().getDataArea().getMinX()
                )
            );
            final int anchorY = (int)(bounds.y + info.getPlotInfo().getDataArea().getMinY());
            int locationX = anchorX;
            // The tooltip sits fully above the anchor with a 1 px gap: its top is the anchor minus
            // its own height minus one.
            int locationY = anchorY - size.y - 1;
            if (locationX + size.x - 5 > chart.getBounds().width) {
                locationX = chart.getBounds().width - 1 - size.x;
            }
            widget.setTooltipAnchor(new Point(anchorX, anchorY));
            widget.setBounds(locationX - 5, locationY, size.x, size.y);
            Region region = widget.getRegion();
            if (region != null) {
                region.dispose();
            }
            region = new Region();
            region.add(widget.createOutline(true));
            setOrKeepRegion(widget, region);
            widget.setRedraw(true);
        }

        /**
         * Shades the selected annotation from its top, or from just below its icon for a point
         * annotation, down to the bottom of the data area, coloured by annotation type. The
         * annotation is read before the visibility check; updateVisuals shows this widget only
         * while a selected annotation exists.
         */
        private void layoutSelectedAnnotation(SwtOverlay widget) {
            final Annotation annotation = model.getSelectedAnnotation();
            if (!widget.isVisible()) {
                return;
            }
            Rectangle bounds = chart.getObjectBounds(annotation);
            long p0 = chart.valueToPixel(annotation.getStart(), axis, axisEdge);
            long p1 = chart.valueToPixel(annotation.getEnd(), axis, axisEdge);
            widget.setBounds(dataArea);
            widget.setLeft((int) p0);
            // The right edge is kept at least one pixel past the left, so a zero-length annotation
            // is still visible.
            widget.setRight((int) Math.max(p0 + 1, p1));
            widget.setTop(annotation.isPointAnnotation() ? (bounds.y + bounds.height) : bounds.y);
            widget.setBottom(dataArea.height);
            widget.setForeground(Display.getDefault().getSystemColor(AnnotationColours.getForeground(annotation.getAnnotationType())));
            widget.setBackground(Display.getDefault().getSystemColor(AnnotationColours.getBackground(annotation.getAnnotationType())));
        }

        /**
         * Spans the data area plus 6 px above and below it, and marks the statistics window
         * between the pixels of its two times.
         */
        private void layoutStatisticsOverlay(SwtStatisticsOverlay widget) {
            if (!widget.isVisible()) {
                return;
            }
            Rectangle bounds = new Rectangle(dataArea.x, dataArea.y - 6, dataArea.width, dataArea.height + 12);
            widget.setBounds(bounds);
            Range timeRange = getTimeRange();
            double t0 = chart.statisticsRangeLower;
            double t1 = chart.statisticsRangeUpper;
            int p0 = chart.valueToPixel((t0 < t1) ? t0 : t1, axis, axisEdge);
            int p1 = chart.valueToPixel((t0 < t1) ? t1 : t0, axis, axisEdge);
            widget.setStatisticsLocation(p0, p1);
            // Validity is recomputed only for a non-empty window that is shown; otherwise the
            // overlay keeps its last validity flag.
            if (t1 != t0 && widget.isShowStatisticsWindow()) {
                // Valid only if both ends fall inside the full sample time range, and then only if
                // no exclusion range overlaps [t0, t1].
                boolean valid = timeRange.contains(t0) && timeRange.contains(t1);
                if (valid) {
                    // Only exclusions between range keys just below t0 and at t1, in the set's own
                    // ordering, are examined; the first overlapping range stops the loop with
                    // valid set to false.
                    for (Iterator<?> iterator = model.getExclusions().subSet(
                            new ComparableDateRange(t0 - 1, t0),
                            new ComparableDateRange(t1, t1 + 1)
                        ).iterator(); iterator.hasNext();) {
                        Range r = (Range) iterator.next();
                        valid &= (r.getUpperBound() < t0 || r.getLowerBound() > t1);
                        if (!valid) {
                            break;
                        }
                    }
                }
                widget.setStatisticsValid(valid);
            }
            widget.redraw();
        }

        private Range getTimeRange() {
            // a live file may receive new data, so its Range is recomputed every time
            if (fullTimeRange == null || isLiveFile) {
                fullTimeRange = model.getSampleManager().getTimeRange();
            }
            return fullTimeRange;
        }

        /**
         * Shows the main chart's viewable time range as a selection in pixels across the data
         * area.
         */
        private void layoutThumbnail(SwtThumbnail widget) {
            int lower = chart.valueToPixel(viewableTimeRange.getLowerBound(), axis, axisEdge);
            int upper = chart.valueToPixel(viewableTimeRange.getUpperBound(), axis, axisEdge);
            widget.setBounds(dataArea);
            widget.setThumbnailSelection(lower, upper);
        }

        /**
         * Rebuilds the entity map from the latest rendering. Only plot and axis entities are kept,
         * under their plot or axis object; a chart entity is checked only to log a mismatch with
         * this widget's chart.
         */
        private final void refreshEntityLocations(final SwtChart composite, final ChartRenderingInfo info, boolean flushCache) {
            Iterator<ChartEntity> it = info.getEntityCollection().getEntities().iterator();
            entities.clear();
            while (it.hasNext()) {
                final ChartEntity entity = it.next();
                if (entity instanceof JFreeChartEntity) {
                    if (((JFreeChartEntity) entity).getChart() != composite.getChart()) {
                        LOG.error("Something has gone wrong with charting:  Mismatched SwtChart objects.");
                    }
                } else if (entity instanceof PlotEntity) {
                    entities.put(((PlotEntity) entity).getPlot(), entity);
                } else if (entity instanceof AxisEntity) {
                    entities.put(((AxisEntity) entity).getAxis(), entity);
                }
            }
        }

        /**
         * Annotation and marker positions are recomputed only on a flushing pass in the time
         * domain; otherwise their last positions stay. The creation overlay appears only in
         * annotation mode, in the time domain, on a chart without locked orientation. The
         * statistics overlay is shown outside annotation mode and left disabled. The
         * selected-annotation overlay is shown only while an annotation is selected.
         */
        protected void updateVisuals(boolean changed) {
            chart.annotations.setVisible(isTimeDomain);
            chart.annotations.setEnabled(isTimeDomain);
            chart.annotations.setBounds(dataArea);
            annotationsLayout.layout(chart, chart.annotations, isTimeDomain && changed);

            chart.markers.setVisible(isTimeDomain);
            chart.markers.setEnabled(isTimeDomain);
            chart.markers.setBounds(dataArea);
            markersLayout.layout(chart, chart.markers, isTimeDomain && changed);

            chart.annotationCreationOverlay.setEnabled(model.getAnnotationModeType() != null && isTimeDomain && !chart.orientationLocked);
            chart.annotationCreationOverlay.setVisible(model.getAnnotationModeType() != null && isTimeDomain && !chart.orientationLocked);

            chart.statisticsOverlay.setEnabled(false);
            chart.statisticsOverlay.setVisible(model.getAnnotationModeType() == null && isTimeDomain);

            chart.selectedAnnotationOverlay.setEnabled(false);
            chart.selectedAnnotationOverlay.setVisible(model.getSelectedAnnotation() != null && isTimeDomain);
        }
    }

    /**
     * Stacking layer for a chart child; higher layers are placed above lower ones, and the
     * no-argument form gives layer 0.
     */
    public static class SwtChartLayoutData {

        private final int layer;

        public SwtChartLayoutData() {
            this(0);
        }

        public SwtChartLayoutData(int layer) {
            this.layer = layer;
        }

        public int getLayer() {
            return layer;
        }
    }

    /**
     * Places marker icons 14 px above the bottom of the data area and merges overlapping icons
     * into bins that are drawn and hit-tested as one.
     */
    private static class SwtMarkersLayout {

        /**
         * Time span of markers to lay out. Example: axis 1000000 to 2000000 ms with samples from
         * 500000 to 3000000 gives 990000 to 1010000... more exactly 990000 to 2010000. An axis
         * lower bound at or before the first sample gives the open lower limit instead.
         */
        private static Range getMarkerTimeRange(SwtChart chart) {
            final ValueAxis axis = chart.getTimeAxis();
            final long firstSample = chart.getChartModel().getDataset().getFirstSampleTime();
            final long lastSample = chart.getChartModel().getDataset().getLastSampleTime();

            // Widen the visible range by 10 s on each side, or leave it open-ended
            // where the axis already reaches past the first or last sample
            final long markerLowerBound = (long) (axis.getLowerBound() <= firstSample ? TimeUtils.MINIMUM_RANGE : axis.getLowerBound() - 10e3);
            final long markerUpperBound = (long) (axis.getUpperBound() >= lastSample ? TimeUtils.MAXIMUM_RANGE : axis.getUpperBound() + 10e3);

            return new ComparableDateRange(markerLowerBound,markerUpperBound);
        }

        /**
         * Does nothing unless the cache is flushed; otherwise the bin, severity and bounds maps
         * are rebuilt from scratch. Visible markers are taken in the order the set returns them.
         * Each gets an 18x16 box whose x is its pixel minus 8. A marker joins the current bin when
         * its box overlaps the bin's first box; otherwise the bin is closed and a new one starts.
         */
        protected void layout(SwtChart chart, SwtMarkers widget, boolean flushCache) {
            if (!flushCache) {
                return;
            }

            widget.getMarkerSets().clear();
            widget.getMarkerSeverities().clear();
            widget.getMarkerBounds().clear();
            
            final ValueAxis axis = chart.getTimeAxis();
            final RectangleEdge axisEdge = chart.getTimeAxisEdge();

            int y = (int)(chart.getChartRenderingInfo().getPlotInfo().getDataArea().getHeight() - 14);
            Range range = getMarkerTimeRange(chart);
            // The filtered query takes the marker time range and, as its last argument, the data
            // area width multiplied by ten.
            Set<Marker> markers = chart.getChartModel().getFilteredMarkers((long) range.getLowerBound(), (long) range.getUpperBound(), (long)chart.getChartRenderingInfo().getPlotInfo().getDataArea().getWidth()*10);
            long sum = 0;
            int count = 0;
            // Holds the smallest severity ordinal seen in the current bin; a new bin starts from
            // its first marker's ordinal.
            int severity = 3;
            Rectangle base = null;
            NavigableSet<Marker> bin = new TreeSet<>();
            Region region = new Region();
            MarkerManager manager = chart.getChartModel().getMarkerManager();
            for (Marker marker : markers) {
                if (!manager.isVisible(marker)) {
                    continue;
                }
                long x = chart.valueToPixel(marker.getTimestamp(), axis, axisEdge) - 8; // 8 is half the 16 px icon width
                if (x <= Integer.MIN_VALUE || x >= Integer.MAX_VALUE) { // out of bounds, so do not layout this marker
                    continue;
                }
                Rectangle bounds = new Rectangle((int) x, y, 18, 16);
                widget.getMarkerBounds().put(marker, bounds);
                int ordinal = marker.getMarkerSeverity().ordinal();
                if (base == null) {
                    if (severity > ordinal) {
                        severity = ordinal;
                    }
                    base = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
                    bin.add(marker);
                    sum += x;
                    count++;
                } else {
                    // Overlap is tested against the bin's first box only, which does not grow.
                    // Example: markers at x 100, 110 and 140 give boxes starting at 100, 110 and
                    // 140; the second overlaps [100,118) and joins, the third does not, so the
                    // first bin closes.
                    if (base.intersects(bounds)) {
                        if (severity > ordinal) {
                            severity = ordinal;
                        }
                        // merge into the current bin
                        bin.add(marker);
                        sum += x;
                        count++;
                    } else { // close the current bin and start a new one
                        // A closed bin becomes 22 px wide at the mean x of its members. Example:
                        // members at 100 and 110 give x = 105.
                        base.width = 22;
                        base.x = (int) (sum / count);
                        widget.getMarkerSets().put(base, bin);
                        widget.getMarkerSeverities().put(base, severity);
                        region.add(base);
                        // The new bin's running sum and count start from the marker that did not
                        // fit; count is therefore never 0 when a bin is closed.
                        sum = (long) bounds.x;
                        count = 1;
                        severity = ordinal;
                        base = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
                        bin = new TreeSet<Marker>();
                        bin.add(marker);
                    }
                }
            }
            // Closes the last open bin, which the loop never closes itself.
            if(base != null && !bin.isEmpty()) {
                base.width = 22;
                base.x = (int) (sum / count);
                widget.getMarkerSets().put(base, bin);
                widget.getMarkerSeverities().put(base, severity);
                region.add(base);
            }
            if (widget.getRegion() != null) {
                widget.getRegion().dispose();
            }
            setOrKeepRegion(widget, region);
        }
    }

    /**
     * Channel ids start at 1 and map round-robin onto the preference colour keys. Example: with 8
     * keys, id 1 maps to index 0 and id 9 maps to index 0 again.
     */
    public static Color getColorForChannel(int id) {
        final int idx = (id - 1) % RBRPreferences.getChannelKeys().length;
        final RGB rgb = RBRPreferences.getColorForKey(idx);
        return new Color(rgb.red, rgb.green, rgb.blue);
    }

    private static final boolean IS_WINDOWS = RuntimeOptions.isWindows();
    private static final boolean IS_GTK = "gtk".equals(SWT.getPlatform());
    /**
     * Widget data key of the region an overlay is given elsewhere, kept on GTK to decide which mouse
     * events the overlay takes (see {@link #passMouseEvent}).
     */
    private static final String GTK_REGION = "gtkRegion";
    /**
     * Mouse event types that the GTK display filter examines and may redirect.
     */
    private static final int[] MOUSE_EVENTS = { SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.MouseDoubleClick, SWT.MouseWheel };
    /**
     * Layer values for SwtChartLayoutData; a higher value is stacked above a lower one, so hover
     * tooltips lie above selected ones and the creation overlay above both.
     */
    private static final int LAYER_SELECTED_ANNOTATION = 100;
    private static final int LAYER_STATISTICS = 300;
    private static final int LAYER_ANNOTATIONS = 600;
    private static final int LAYER_MARKERS = 700;
    private static final int LAYER_TOOLTIP_SELECTED = 800;
    private static final int LAYER_TOOLTIP_HOVER = 900;
    private static final int LAYER_ANNOTATION_CREATION = 1000;
    public static final int LAYER_THUMBNAIL = 5000;
    private static final Logger LOG = Logger.getLogger(SwtChart.class);
    private static final String TIME_DOMAIN_AXIS_LABEL = "Time";
    /**
     * The zoom-out factor is the reciprocal of the zoom-in factor, so zooming in and then out
     * returns an axis to its previous length: 0.9 × 10/9 = 1.
     */
    private static final double ZOOM_OUT_FACTOR = 10 / 9.0;
    private static final double ZOOM_IN_FACTOR = 9 / 10.0;
    /**
     * Both flags are negated into the priority argument of queueJob, so the downsampling and
     * render jobs are queued with priority true.
     */
    private static final boolean DOWNSAMPLE_INLINE = false;
    private static final boolean RENDER_INLINE = false;

    /**
     * Subscribers returned to EventPublisher; cleared when the widget is disposed.
     */
    private final Set<EventSubscriber> subscribers = new HashSet<>();
    private final EventManager eventManager = new EventManager(this);
    /**
     * renderPipeline runs image generation jobs and ioPipeline runs downsampling jobs; each job is
     * queued through queueJob, and both pipelines are shut down on dispose.
     */
    private final Pipeline renderPipeline = new Pipeline();
    private final Pipeline ioPipeline = new Pipeline();

    private JFreeChart chart;

    protected RuskinXYDatasetCollection datasetCollection;
    private DatasetChartingModel model;
    /**
     * Rendering info from the last image; set to null on resize. While it is null, layout does
     * nothing and both pixel conversion methods return 0.
     */
    private ChartRenderingInfo chartRenderingInfo = new ChartRenderingInfo();

    /**
     * Last rendered image, redrawn by the paint listener on every paint event.
     */
    private ImageData imageData;

    /**
     * Widget size recorded by the resize listener; volatile, so values written on the UI thread
     * are seen by other threads that read them.
     */
    private volatile int width = 0;
    private volatile int height = 0;

    private final SwtAnnotation annotations;
    private final SwtMarkers markers;
    private final SwtStatisticsOverlay statisticsOverlay;
    private final SwtOverlay selectedAnnotationOverlay;
    private final SwtOverlay annotationCreationOverlay;
    /**
     * At most one hover tooltip and one selected tooltip exist at a time; each is disposed before
     * it is replaced.
     */
    private SwtTooltip hoveredTooltip;
    private SwtTooltip selectedTooltip;

    /**
     * Time range of the last data passed to setChartData; asyncUpdate downsamples again only when
     * the time axis range differs from it.
     */
    private ComparableDateRange lastDataRangeGenerated = new ComparableDateRange();

    private final RenderGate renderGate = new RenderGate();

    /**
     * Also passed to the dataset collection, and reported as "thumbnail" in the layout trace log.
     */
    private boolean orientationLocked = false;
    private boolean axesAllowed = true;

    /**
     * A value of -1 means no range has been set.
     */
    private double statisticsRangeLower = -1;
    private double statisticsRangeUpper = -1;

    /**
     * Dragged annotation range in time units; -1 while no drag is in progress. The mouse-up
     * handler creates an annotation only when the upper value is above 0.
     */
    private double annotationRangeLower = -1;
    private double annotationRangeUpper = -1;

    /** The control that takes the mouse events from a press until its release, on GTK. */
    private Control pressTarget;
    /**
     * A single Listener instance is kept so that the same object added as a display filter can be
     * removed on dispose; a new method reference would not match it.
     */
    private final Listener passMouseEvent = this::passMouseEvent;

    /**
     * Creates all overlays as children with their layers, wires their events, and on GTK gives the
     * annotation and marker overlays empty kept regions and installs the mouse filters. It then
     * adds the resize, paint and dispose listeners and builds the empty JFreeChart last.
     */
    public SwtChart(Composite parent, int style, DatasetChartingModel datasetModel) {
        super(parent, style | SWT.TRANSPARENT | SWT.NO_BACKGROUND);
        this.setLayout(new SwtChartLayout(datasetModel.isLive()));
        this.model = datasetModel;

        // Statistics overlay
        statisticsOverlay = new SwtStatisticsOverlay(this, SWT.NONE);
        statisticsOverlay.setLayoutData(new SwtChartLayoutData(LAYER_STATISTICS));

        // Annotation creation overlay
        annotationCreationOverlay = new SwtOverlay(this, SWT.NONE);
        annotationCreationOverlay.setVisible(false);
        annotationCreationOverlay.setFillAlpha(40);
        annotationCreationOverlay.setShadowSize(0);
        annotationCreationOverlay.setLeft(-1);
        annotationCreationOverlay.setRight(-1);
        annotationCreationOverlay.setLayoutData(new SwtChartLayoutData(LAYER_ANNOTATION_CREATION));
        // A left-button press starts a zero-length range at the pressed time and colours the
        // overlay for the current annotation mode type.
        annotationCreationOverlay.addListener(SWT.MouseDown, (SafeSwtEventListener) (Event event) -> {
                if (ButtonState.isButton1(ButtonState.getFromEvent(event))) {
                    annotationRangeLower = pixelToValue(event.x);
                    annotationRangeUpper = pixelToValue(event.x);
                    annotationCreationOverlay.setForeground(event.display.getSystemColor(AnnotationColours.getForeground(model.getAnnotationModeType())));
                    annotationCreationOverlay.setBackground(event.display.getSystemColor(AnnotationColours.getBackground(model.getAnnotationModeType())));
                    requestLayout();
                }
            });
        // Dragging moves the upper end when the time is above the lower end, and the lower end
        // otherwise. Example: a press at 100 gives 100 to 100; moving to 150 gives 100 to 150;
        // moving to 80 gives 80 to 150.
        annotationCreationOverlay.addListener(SWT.MouseMove, (SafeSwtEventListener) (Event event) -> {
                if (ButtonState.isButton1(ButtonState.getFromEvent(event))) {
                    final double v = pixelToValue(event.x);
                    if (v > annotationRangeLower) {
                        annotationRangeUpper = v;
                    } else {
                        annotationRangeLower = v;
                    }
                    requestLayout();
                }
            });
        annotationCreationOverlay.addListener(SWT.MouseUp, (SafeSwtEventListener) (Event event) -> {
                // pixelToValue returns 0 without rendering info, so an upper value above 0 means a
                // real drag took place; the annotation is created from the ordered ends.
                if (annotationRangeUpper > 0) {
                    setCursor(null);
                    model.createAnnotationModeAnnotation((long) Math.min(annotationRangeLower, annotationRangeUpper),
                        (long) Math.max(annotationRangeLower, annotationRangeUpper));
                }
                // The range is reset to -1 and the overlay hidden even when no annotation was
                // made, so the next press starts fresh.
                annotationRangeLower = -1;
                annotationRangeUpper = -1;
                annotationCreationOverlay.setVisible(false);
                annotationCreationOverlay.setEnabled(false);
                statisticsOverlay.setEnabled(true);
                requestLayout(true);
            });

        // Selected annotation overlay
        selectedAnnotationOverlay = new SwtOverlay(this, SWT.NONE);
        selectedAnnotationOverlay.setFillAlpha(40);
        selectedAnnotationOverlay.setShadowSize(0);
        selectedAnnotationOverlay.setLeft(-1);
        selectedAnnotationOverlay.setRight(-1);
        selectedAnnotationOverlay.setLayoutData(new SwtChartLayoutData(LAYER_SELECTED_ANNOTATION));

        // Annotations
        annotations = new SwtAnnotation(this, SWT.NONE);
        annotations.setLayoutData(new SwtChartLayoutData(LAYER_ANNOTATIONS));
        // Double-clicking an annotation sets the viewable time range to the annotation's span.
        annotations.subscribe((DoubleClickEventSubscriber) (DoubleClickEvent event) -> {
            this.clearHoveredTooltips();
            Annotation annotation = (Annotation) event.getTarget();
            this.getChartModel().setViewableTimeRange(annotation.getStart(), annotation.getEnd());
        });
        // Any hover tooltip is disposed first; a new one is made only for a non-null target that
        // is not the selected annotation, which has its own selected tooltip.
        annotations.subscribe((HoverEventSubscriber) (HoverEvent event) -> {
            this.clearHoveredTooltips();
            if (event.getTarget() != null && event.getTarget() != this.getChartModel().getSelectedAnnotation()) {
                hoveredTooltip = new SwtAnnotationTooltip(this, SWT.NONE, (Annotation) event.getTarget());
                hoveredTooltip.setLayoutData(new SwtChartLayoutData(LAYER_TOOLTIP_HOVER));
            }
        });
        // A dragged left edge cannot pass the end and a dragged right edge cannot pass the start.
        // Example: start 1000, end 2000, left edge dragged to a time of 2500 gives start =
        // min(2500, 2000) = 2000, so the annotation becomes 2000 to 2000 before the model's
        // constraint range is applied.
        annotations.subscribe((AnnotationResizeEventSubscriber) (AnnotationResizeEvent event) -> {
            Annotation annotation = (Annotation) event.getTarget();
            final long value = this.pixelToValue(event.getX());
            final long start = event.isResizingLeft() ? Math.min(value, annotation.getEnd()) : annotation.getStart();
            final long end = event.isResizingRight() ? Math.max(value, annotation.getStart()) : annotation.getEnd();
            final long s = (start <= end ? start : end);
            final long e = (end >= s ? end : s);
            this.updateAnnotationPosition(annotation, s, e);
        });
        // Moves both ends by the same pixel shift, the event x minus the grab offset, then
        // converts the shifted pixels back to times, so the length in pixels is kept.
        annotations.subscribe((AnnotationMoveEventSubscriber) (AnnotationMoveEvent event) -> {
            Annotation annotation = event.getTarget();
            final int i = this.valueToPixel(annotation.getStart()) + event.getX() - event.getOffset();
            final int j = this.valueToPixel(annotation.getEnd()) + event.getX() - event.getOffset();
            final long s = this.pixelToValue(i);
            final long e = this.pixelToValue(j);
            this.updateAnnotationPosition(annotation, s, e);
        });
        annotations.subscribe((SelectionEventSubscriber) (SelectionEvent event) -> {
            this.getChartModel().setSelectedAnnotation((Annotation) event.getTarget());
        });

        // Markers
        markers = new SwtMarkers(this, SWT.NONE);
        markers.setLayoutData(new SwtChartLayoutData(LAYER_MARKERS));
        // Double-clicking a marker sets the viewable range to the single instant of its timestamp.
        markers.subscribe((DoubleClickEventSubscriber) (DoubleClickEvent event) -> {
            this.clearHoveredTooltips();
            Marker marker = (Marker) event.getTarget();
            this.getChartModel().setViewableTimeRange(marker.getTimestamp(), marker.getTimestamp());
        });
        markers.subscribe((HoverEventSubscriber) (HoverEvent event) -> {
            this.clearHoveredTooltips();
            if (event.getTarget() != null && event.getTarget() != this.getChartModel().getSelectedMarker()) {
                hoveredTooltip = new SwtMarkerTooltip(this, SWT.NONE, (Marker) event.getTarget());
                hoveredTooltip.setLayoutData(new SwtChartLayoutData(LAYER_TOOLTIP_HOVER));
            }
        });
        markers.subscribe((SelectionEventSubscriber) (SelectionEvent event) -> {
            this.getChartModel().setSelectedMarker((Marker) event.getTarget());
        });

        // On GTK the overlays start with empty kept regions, so every mouse event passes beneath
        // them until the first layout stores their real regions.
        if (IS_GTK) {
            keepRegion(annotations, new Region());
            keepRegion(markers, new Region());
            for (int type : MOUSE_EVENTS) {
                getDisplay().addFilter(type, passMouseEvent);
            }
        }

        // Resize, paint and dispose handling
        this.addListener(SWT.Resize, (SafeSwtEventListener) (Event e) -> {
            chartRenderingInfo = null;
            final boolean newSize = width != this.getSize().x || height != this.getSize().y;
            width = this.getSize().x;
            height = this.getSize().y;
            chart.setNotify(chart.isNotify());
            if (newSize) {
                this.requestLayout(newSize);
            }
        });
        this.addListener(SWT.Paint, (SafeSwtEventListener) (Event e) -> {
            // The cached image is drawn on every paint event: SWT on GTK sets count to 1 on each
            // one, so skipping count > 0 would never paint. The SWT Image is disposed right away
            // because it holds a native handle.
            if (getChartModel() == null) {
                return;
            }
            if (getImageData() != null && this.getSize().x > 0 && this.getSize().y > 0) {
                Image img = new Image(e.gc.getDevice(), getImageData());
                e.gc.drawImage(img, 0, 0);
                img.dispose();
            }
            // draw selected marker
            Marker marker = getChartModel().getSelectedMarker();
            if (marker != null) {
                int x = valueToPixel(marker.getTimestamp());
                if ((getChartRenderingInfo() == null) || (x < 0) || (x > getChartRenderingInfo().getPlotInfo().getDataArea().getWidth())) {
                    return;
                }
                Rectangle bounds = null;
                for (Map.Entry<Rectangle, NavigableSet<Marker>> entry : markers.getMarkerSets().entrySet()) {
                    if (entry.getValue().contains(marker)) {
                        bounds = new Rectangle(entry.getKey().x, entry.getKey().y, entry.getKey().width, entry.getKey().height);
                        break;
                    }
                }
                if (bounds != null) {
                    // Marker bins are kept relative to the data area, so its minimum x and y are
                    // added to reach the chart coordinates the GC draws in.
                    x += getChartRenderingInfo().getPlotInfo().getDataArea().getMinX();
                    bounds.x += getChartRenderingInfo().getPlotInfo().getDataArea().getMinX();
                    bounds.y += getChartRenderingInfo().getPlotInfo().getDataArea().getMinY();
                    e.gc.drawLine(x, (int) getChartRenderingInfo().getPlotInfo().getDataArea().getMinY(), x, bounds.y - 10);
                    e.gc.drawLine(x, bounds.y - 10, (x <= bounds.x + 7 ? bounds.x + 7 : bounds.x + 8), bounds.y - 2);
                }
            }
        });
        // Removes the GTK filters using the same listener object and disposes the kept regions. It
        // then drops the layout and shuts down both pipelines. model and chart are set to null
        // last, so later handlers such as annotationChangedHandler and generateData return early.
        this.addListener(SWT.Dispose, (SafeSwtEventListener) (Event e) -> {
            this.getSubscribers().clear();
            eventManager.dispose();
            if (IS_GTK) {
                for (int type : MOUSE_EVENTS) {
                    getDisplay().removeFilter(type, passMouseEvent);
                }
                keepRegion(annotations, null);
                keepRegion(markers, null);
            }
            setLayout(null);
            if (ioPipeline != null) {
                ioPipeline.shutdown();
            }
            if (renderPipeline != null) {
                renderPipeline.shutdown();
            }
            model = null;
            chart = null;
        });
        this.createChart();
    }

    /**
     * Gives the widget its region, except on GTK. SWT there fakes a child's region by painting the
     * shell's background outside it and leaving the drawing clipped to that part, which would hide
     * the chart beneath an overlay and a tooltip's own children, so the region is kept instead.
     */
    private static void setOrKeepRegion(Control widget, Region region) {
        if (IS_GTK) {
            keepRegion(widget, region);
        } else {
            widget.setRegion(region);
        }
    }

    /**
     * Keeps the region of an overlay on GTK in place of {@link Control#setRegion}, disposing the one
     * it replaces.
     */
    public static void keepRegion(Control widget, Region region) {
        // Passing null disposes the kept region and clears it, as the dispose listener does.
        final Region old = (Region) widget.getData(GTK_REGION);
        if (old != null) {
            old.dispose();
        }
        widget.setData(GTK_REGION, region);
    }

    /**
     * On GTK the overlays (annotations, markers) have no region, so they would take every mouse
     * event over the plot. As a region does elsewhere, an event outside the region an overlay keeps
     * goes to the control beneath it instead, and so do the following events of a press that went
     * there.
     */
    private void passMouseEvent(Event e) {
        // Only events on this chart's own children that keep a region are examined. The target is
        // fixed at the press and held until the release, so a drag that started beneath an overlay
        // stays with that control.
        if (!(e.widget instanceof Control) || ((Control) e.widget).getParent() != this
                || ((Control) e.widget).getData(GTK_REGION) == null) {
            return;
        }
        final Control overlay = (Control) e.widget;
        Control target = pressTarget;
        if (target == null || target.isDisposed()) {
            target = ((Region) overlay.getData(GTK_REGION)).contains(e.x, e.y) ? overlay : getControlBeneath(overlay, e.x, e.y);
        }
        if (e.type == SWT.MouseDown) {
            pressTarget = target;
        } else if (e.type == SWT.MouseUp) {
            pressTarget = null;
        }
        if (target == null || target == overlay) {
            return;
        }
        // Coordinates are converted through display space from the overlay to the target, and the
        // button, modifiers, click count, detail and time are copied.
        final Point p = target.toControl(overlay.toDisplay(e.x, e.y));
        final Event passed = new Event();
        passed.button = e.button;
        passed.stateMask = e.stateMask;
        passed.count = e.count;
        passed.detail = e.detail;
        passed.time = e.time;
        passed.x = p.x;
        passed.y = p.y;
        final int type = e.type;
        // A filter that changes the type stops the event reaching the overlay
        e.type = SWT.None;
        target.notifyListeners(type, passed);
    }

    /** The topmost visible child below the overlay that takes the overlay's point (x, y). */
    private Control getControlBeneath(Control overlay, int x, int y) {
        // SWT lists children topmost first, so only the entries after the overlay lie beneath it.
        // A child takes the point when it is visible, enabled and contains the point, and when any
        // kept region of its own contains it in that child's coordinates.
        final Point p = toControl(overlay.toDisplay(x, y));
        final Control[] children = getChildren();
        for (int i = Arrays.asList(children).indexOf(overlay) + 1; i < children.length; i++) {
            final Control c = children[i];
            final Region kept = (Region) c.getData(GTK_REGION);
            if (c.isVisible() && c.isEnabled() && c.getBounds().contains(p)
                    && (kept == null || kept.contains(p.x - c.getLocation().x, p.y - c.getLocation().y))) {
                return c;
            }
        }
        return null;
    }

    /**
     * Handles annotation changes only for this chart's datasource, and only while the widget and
     * model exist, by forcing a full layout so that annotation positions are recomputed.
     */
    @Subscribe
    public void annotationChangedHandler(DatasetChartingModelAnnotationChangedEvent event) {
        if (isDisposed() || model == null || !model.getDatasource().equals(event.getDatasource())) {
            return;
        }
        requestLayout(true);
    }

    /**
     * Works only while the model has an annotation mode type. Any annotation or marker selection
     * is cleared and a forced layout shows the creation overlay before the resize cursor is set.
     */
    public void beginAnnotationCreation() {
        if (model.getAnnotationModeType() != null) {
            model.setSelectedAnnotation(null);
            model.setSelectedMarker(null);
            this.requestLayout(true);
            this.setCursor(this.getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
        }
    }

    /**
     * percent is a fraction of the range's length. Example: range 1000 to 2000 with percent 0.1
     * shifts by 100 to 1100 to 2100, which is allowed only if both ends lie in the full time range
     * and the plot allows domain panning.
     */
    public final boolean canPanDateAxis(final double percent, final Range r) {
        final Range t = getChartModel().getTimeRange();
        final double shift = r.getLength() * percent;
        final double m = r.getLowerBound() + shift;
        final double n = r.getUpperBound() + shift;
        if (t.contains(m) && t.contains(n)) {
            return this.getChart().getXYPlot().isDomainPannable();
        }
        return false;
    }

    private void clearHoveredTooltips() {
        if (hoveredTooltip != null) {
            hoveredTooltip.dispose();
            hoveredTooltip = null;
        }
    }

    public void clearSelectedAnnotation() {
        this.model.setSelectedAnnotation(null);
    }

    public void clearSelectedMarker() {
        this.model.setSelectedMarker(null);
    }

    public void clearSelectedTooltips() {
        if (selectedTooltip != null) {
            selectedTooltip.dispose();
            selectedTooltip = null;
        }
    }

    /**
     * A single channel gets its own colour and plain label; several channels sharing a key get a
     * grey axis with calibration-name labels. Every channel's dataset is mapped to the new axis,
     * and any saved view range turns auto-range off; with several saved ranges the last channel's
     * wins.
     */
    private void createChannelAxisForKey(final XYPlot plot, final int axisIndex,
                                         final String channelKey, final List<Channel> channels) {
        Objects.requireNonNull(plot);
        Objects.requireNonNull(channels);

        if (channels.isEmpty()) {
            return;
        }

        final boolean groupChannels = channels.size() > 1;
        final Color color = groupChannels ? Color.GRAY : getColorForChannel(channels.get(0).getId());
        final String axisLabel = createChannelAxisLabel(channels.get(0), groupChannels);
        final NumberAxis axis = ChartUtils.createAxis(channelKey, axisLabel, color);

        plot.setRangeAxis(axisIndex, axis);
        plot.setRangeAxisLocation(axisIndex, AxisLocation.BOTTOM_OR_LEFT);

        for (Channel channel : channels) {
            final int datasetIndex = this.getDatasetCollection().getDataset(channel).getIndex();
            plot.mapDatasetToRangeAxis(datasetIndex, axisIndex);

            final ComparableDateRange lastViewRange = getChartModel().getChartViewService().getChannelRange(channel.getId());
            if (lastViewRange != null) {
                axis.setAutoRange(false);
                axis.setRange(lastViewRange);
            }
        }
    }

    private String createChannelAxisLabel(final Channel channel, final boolean groupChannels) {
        return groupChannels ? channel.getLabelWithCalibrationName() : channel.getLabel();
    }

    private void createChart() {
        // The plot starts with no domain or range axes; initializeChart adds them. Every chart
        // change event is routed to asyncUpdate.
        chart = new JFreeChart(new RuskinXYPlot());
        this.getChart().setPadding(new RectangleInsets(3, 2, 4, 2));
        this.getChart().removeLegend();
        this.getChart().setAntiAlias(false);
        this.getChart().setTextAntiAlias(true);
        RuskinXYPlot plot = (RuskinXYPlot) chart.getXYPlot();
        plot.setDomainAxes(new ValueAxis[0]);
        plot.setRangeAxes(new ValueAxis[0]);
        chart.addChangeListener((ChartChangeEvent e) -> {
                asyncUpdate(e);
            });
    }

    /**
     * Runs for every chart change event. The time axis is absent until initializeChart has run, so
     * early events are ignored. Exclusions are copied to the timeline each time. Data is
     * regenerated only when the axis range or the exclusions differ from the last generated ones,
     * using the data area width or, before the first render, the widget width; an image is always
     * requested.
     */
    private void asyncUpdate(final ChartChangeEvent e) {
        DateAxis axis = getTimeAxis();
        if (Objects.isNull(axis)) {
            LOG.debug("Axis not yet initialized.");
            return;
        }
        ExclusionaryTimeline timeline = (ExclusionaryTimeline) axis.getTimeline();
        NavigableSet<ComparableDateRange> currentExclusions = this.getChartModel().getExclusions();
        boolean timeRangeChanged = ((axis != null) && !axis.getRange().equals(lastDataRangeGenerated)) || !timeline.getExclusions().equals(currentExclusions);
        timeline.setExclusions(currentExclusions);
        if (timeRangeChanged) {
            this.generateData(chartRenderingInfo == null ? (double) width : chartRenderingInfo.getPlotInfo().getDataArea().getWidth());
        }
        this.generateImage();
    }

    /**
     * Builds one axis per label at the index of its position. Labels starting with "Time" become
     * UTC date axes with an exclusionary timeline; any other becomes an auto-ranged number axis,
     * inverted when the label starts with "Depth". Only index 0 stays visible. Every dataset is
     * mapped to domain axis 0. Example: labels "Depth" and "Time" give an inverted number axis at
     * 0 and a hidden date axis at 1.
     */
    private void createDomainAxes(List<String> domains) {
        XYPlot plot = this.getChart().getXYPlot();
        int idx = 0;
        plot.clearDomainAxes();
        for (String s : domains) {
            final boolean isTime = s.startsWith(SwtChart.TIME_DOMAIN_AXIS_LABEL);
            ValueAxis axis = (isTime
                              ? new RuskinDateAxis(s, TimeZone.getTimeZone("UTC"), Locale.getDefault())
                              : new NumberAxis(s));
            axis.setLowerMargin(0D);
            axis.setUpperMargin(0D);
            axis.setLabelFont(axis.getLabelFont().deriveFont(11f));
            axis.setTickLabelFont(axis.getTickLabelFont().deriveFont(9f));
            if (idx > 0) {
                axis.setVisible(false);
            }
            if (isTime) {
                // A MainChart starts at the model's viewable range; other charts start at the full
                // time range.
                Range t = (this instanceof MainChart) ? this.getChartModel().getViewableTimeRange() : this.getChartModel().getTimeRange();
                axis.setDefaultAutoRange(t);
                axis.setRange(t);
                ExclusionaryTimeline timeline = new ExclusionaryTimeline(t);
                timeline.setExclusions(this.getChartModel().getExclusions());
                ((DateAxis) axis).setTimeline(timeline);
                axis.setAutoRange(false);
                axis.setAutoTickUnitSelection(true);
            } else {
                axis.setAutoRange(true);
            }
            if (axis instanceof NumberAxis) {
                ((NumberAxis) axis).setAutoRangeIncludesZero(false);
            }
            if (s.startsWith("Depth")) {
                axis.setInverted(true);
            }
            plot.setDomainAxis(idx, axis);
            plot.setDomainAxisLocation(idx, AxisLocation.BOTTOM_OR_LEFT);
            idx++;
        }
        for (int i = 0; i < plot.getDatasetCount(); i++) {
            plot.mapDatasetToDomainAxis(i, 0);
        }
    }

    /**
     * When grouping is on, every channel with the same safe key shares one axis, and later
     * channels with that key are skipped; statistics channels and ungrouped channels always get an
     * axis each. Example: channels A and B with key t and C with key p give axis 0 for A and B and
     * axis 1 for C.
     */
    private void createRangeAxes(final List<Channel> ranges) {
        if (isDisposed()) {
            return;
        }

        final XYPlot plot = this.getChart().getXYPlot();
        plot.clearRangeAxes();

        final List<String> groupedKeys = new ArrayList<>();

        int index = 0;
        for (final Channel channel : ranges) {
            final String key = channel.getSafeKey();
            if (groupedKeys.contains(key)) {
                continue;
            }

            if (RBRPreferences.isGroupSimilarChannelsAxis() && !channel.isStatisticsChannel()) {
                createChannelAxisForKey(plot, index++, key,
                    ranges.stream().filter(c -> c.getSafeKey().equals(key)).collect(Collectors.toList()));
                groupedKeys.add(key);
            } else {
                createChannelAxisForKey(plot, index++, key, List.of(channel));
            }
        }
    }

    /**
     * Evaluate the visibility of each range axis based on renderer visibility.
     * @return A Map of range axis visibility, keyed by axis.
     */
    public Map<ValueAxis, Boolean> evaluateAxisVisibilityFromRenderers() {
        // Datasets are looked up at the channel id minus one. An axis is marked visible when any
        // channel mapped to it has its axis visible in the model.
        Map<ValueAxis, Boolean> map = new HashMap<>();
        Map<ValueAxis, List<Integer>> axisDatasets = new HashMap<>();
        for (Channel c : this.getChartModel().getChannels()) {
            ValueAxis axis = getChart().getXYPlot().getRangeAxisForDataset(c.getId() - 1);
            if (axis != null) {
                axisDatasets.computeIfAbsent(axis, k -> new ArrayList<>()).add(c.getId());
            }
        }
        axisDatasets.keySet().forEach(k -> {
            if (k != null) {
                List<Integer> datasets = axisDatasets.get(k);
                boolean v = false;
                for (Integer i : datasets) {
                    v |= this.getChartModel().isAxisVisibleForChannel(i);
                }
                map.put(k, v);
            }
        });
        return map;
    }

    /**
     * Returns without work when the model is gone, the width is 0 or there is no time axis yet;
     * otherwise a downsampling job over the time axis range is queued on the IO pipeline.
     */
    public void generateData(double chartWidth) {
        try {
            if ((model == null) || (chartWidth == 0d) || (this.getTimeAxis() == null)) {
                return; // knock it out
            }
            Range range = this.getTimeAxis().getRange();
            double low = range.getLowerBound();
            double high = range.getUpperBound();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format(
                    "%s : generateData(%s - %s)",
                    this.getClass().getSimpleName(),
                    TimeUtils.formatInstantForAsciiDataWriterTimestamp((long) low),
                    TimeUtils.formatInstantForAsciiDataWriterTimestamp((long) high)
                ));
            }
            final Runnable downSampler = getDownsampler(range, model, chartWidth);
            queueJob(ioPipeline, downSampler, !DOWNSAMPLE_INLINE);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Both algorithms read the model cache for the range at the given width and take the width
     * truncated to int as their last argument; the model's sailfish flag chooses which one is
     * used.
     */
    private Runnable getDownsampler(Range range, DatasetChartingModel model, double chartWidth) {
        final Runnable downSampler;
        long low = (long) range.getLowerBound();
        long high = (long) range.getUpperBound();
        if (model.useSailfish()) {
            downSampler = new SailfishDownsampler(this, new ComparableDateRange(low, high), new SailfishLTTBAlgorithm(model.getCache(low, high, chartWidth), low, high, (int) chartWidth));
        } else {
            downSampler = new Downsampler(this, new ComparableDateRange(low, high), new LargestTriangleThreeBucketsDownsampleAlgorithm(model.getCache(low, high, chartWidth), low, high, (int) chartWidth));
        }
        return downSampler;
    }

    /**
     * Skipped until the resize listener has recorded a non-zero size.
     */
    public void generateImage() {
        if ((width == 0) || (height == 0)) {
            return; // knock it out
        }
        queueJob(renderPipeline, new ImageGenerator(this), !RENDER_INLINE);
    }

    public JFreeChart getChart() {
        return chart;
    }

    public DatasetChartingModel getChartModel() {
        return model;
    }

    public ChartRenderingInfo getChartRenderingInfo() {
        return chartRenderingInfo;
    }

    /**
     * With sailfish data, a selected time outside the sample range falls back to the first sample
     * time. Example: range 1000 to 5000 with selected time 9000 gives 1000. Otherwise the sample
     * manager's selected index is copied. The selection event is then sent synchronously.
     */
    public void initializeCursor() {
        if (model.useSailfish()) {
            final SampleManager sampleManager = this.getChartModel().getSampleManager();
            if (sampleManager.getNumberOfSamples() <= 0) {
                return;
            }
            final Range timeRange = sampleManager.getTimeRange();
            long selectedTime = sampleManager.getSelectedTime();
            if (selectedTime < timeRange.getLowerBound() || selectedTime > timeRange.getUpperBound()) {
                selectedTime = (long)timeRange.getLowerBound();
            }

            this.getChartModel().setSelectedTime(selectedTime);
        } else {
            this.getChartModel().setSelectedSampleIndex(this.getChartModel().getSampleManager().getSelectedSampleIndex());
        }

        EventManager.sync(new DatasetChartingModelSampleSelectedEvent(model));
    }

    /**
     * Created on first use from the model and the orientation lock, and null while there is no
     * model.
     */
    protected RuskinXYDatasetCollection getDatasetCollection() {
        if (datasetCollection == null && getChartModel() != null) {
            datasetCollection = new RuskinXYDatasetCollection(getChartModel(), orientationLocked);
        }
        return datasetCollection;
    }

    /**
     * A ThumbnailChart always reports 0. initializeChart treats a value above 0 as a 1-based
     * channel index used as the domain instead of time.
     */
    public int getDomainChannel() {
        DatasetChartingModel m = this.getChartModel();
        if (m != null && !(this instanceof ThumbnailChart)) {
            return m.getDomainChannel();
        }
        return 0;
    }

    public int getHeight() {
        return height;
    }

    private final ImageData getImageData() {
        return imageData;
    }

    /**
     * Returns a new empty set, not stored anywhere, when the marker is in no bin.
     */
    public NavigableSet<Marker> getMarkerSet(Marker marker) {
        for (NavigableSet<Marker> set : markers.getMarkerSets().values()) {
            if (set.contains(marker)) {
                return set;
            }
        }
        return new TreeSet<>();
    }

    /**
     * Returns a copy, so callers may change it; an object that was never laid out, or is neither
     * an annotation nor a marker, gives an empty rectangle at 0,0.
     */
    public Rectangle getObjectBounds(Object obj) {
        Rectangle rect = obj instanceof Annotation ? annotations.getAnnotationBounds().get(obj)
                         : obj instanceof Marker ? markers.getMarkerBounds().get(obj)
                         : null;
        return rect == null ? new Rectangle(0, 0, 0, 0) : new Rectangle(rect.x, rect.y, rect.width, rect.height);
    }

    @Override
    public Set<EventSubscriber> getSubscribers() {
        return subscribers;
    }

    /**
     * Find and return the most recently added time axis
     * @return the time axis, or null if there is none
     */
    public DateAxis getTimeAxis() {

        int count = this.getChart().getXYPlot().getDomainAxisCount() - 1;

        // If count is < 0 then initializeChart() has not been successfully called and this Chart was not useable
        // in the first place.  In that case, just return null.
        if (count < 0) {
            return null;
        }

        // The time axis is the last domain axis; null is returned when that axis is not a date
        // axis.
        ValueAxis axis = this.getChart().getXYPlot().getDomainAxis(count);
        return (axis instanceof DateAxis ? (DateAxis) axis : null);
    }

    public RectangleEdge getTimeAxisEdge() {
        int count = this.getChart().getXYPlot().getDomainAxisCount() - 1;

        if (count < 0) {
            return null;
        }
        return this.getChart().getXYPlot().getDomainAxisEdge(count);
    }

    public Range getTimeRange() {
        return model.getTimeRange();
    }

    public int getWidth() {
        return width;
    }

    /**
     * Disposes the SwtPlot and SwtAxis children and rebuilds renderers and axes with notification
     * off. Restoring notification then fires a single change event when it was on. A domain
     * channel, when present, comes first in the domain list and leaves the range channels; the
     * time axis is always added last, so getTimeAxis finds it.
     */
    public void initializeChart() {

        if (isDisposed()) {
            return;
        }

        DatasetChartingModel model = this.getChartModel();
        if (model == null) {
            return;
        }
        for (Control child : this.getChildren()) {
            if (child instanceof SwtPlot || child instanceof SwtAxis) {
                child.dispose();
            }
        }
        boolean notify = chart.isNotify();
        chart.setNotify(false);
        XYPlot plot = chart.getXYPlot();
        final List<Channel> ranges = model.getRangeChannels();
        final List<String> domains = new ArrayList<>();
        if (!orientationLocked && this.getDomainChannel() > 0) {
            Channel c = model.getChannels().get(this.getDomainChannel() - 1);
            domains.add(c.getLabel());
            ranges.remove(c);
        }
        domains.add(TIME_DOMAIN_AXIS_LABEL);
        this.setRenderer();
        this.createDomainAxes(domains);
        this.createRangeAxes(ranges);
        this.setAxisVisible(true, true);
        // Horizontal orientation is used only when the orientation is locked and the domain
        // channel is non-zero.
        plot.setOrientation(orientationLocked && this.getDomainChannel() != 0 ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL);
        chart.setNotify(notify);
    }

    public boolean isAxesAllowed() {
        return axesAllowed;
    }

    /**
     * Determine if the axes are currently set to auto-range or not.
     * @return true if this chart's Plot and its Axes are all auto-ranged. False otherwise.
     */
    public final boolean isAxisAutoRange() {
        if (getChart() == null || getChart().getXYPlot() == null) {
            return true;
        }
        XYPlot plot = getChart().getXYPlot();
        for (int a = 0; a < plot.getDomainAxisCount(); a++) {
            if (getTimeAxis() != plot.getDomainAxis(a) && plot.getDomainAxis(a) != null && !plot.getDomainAxis(a).isAutoRange()) {
                return false;
            }
        }
        for (int a = 0; a < plot.getRangeAxisCount(); a++) {
            if (plot.getRangeAxis(a) != null && !plot.getRangeAxis(a).isAutoRange()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dataset index i is matched with channel id i + 1.
     */
    public boolean isAxisVisibleForAnyDataset(ValueAxis axis) {
        XYPlot plot = this.getChart().getXYPlot();
        for (int i = 0; i < plot.getDatasetCount(); i++) {
            if (axis == plot.getRangeAxisForDataset(i) && this.getChartModel().isAxisVisibleForChannel(i + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is the chart busy?
     *
     * @return true if the data pipeline is still working
     */
    public boolean isBusy() {
        ioPipeline.flush();
        return ioPipeline.isBusy();
    }

    /**
     * Is the plot in the Y-Axis orientation, with the time axis drawing horizontally?
     * @return true if the plot orientation is horizontal
     */
    public boolean hasDepthView() {
        return this.getChart().getXYPlot().getOrientation().equals(PlotOrientation.HORIZONTAL);
    }

    /**
     * A channel is drawn only if it is not the domain-equivalent channel, not hidden, measured or
     * not raw, and has its renderer visible in the model.
     */
    private boolean isRenderable(RuskinXYDataset dataset, Channel channel) {
        if (this.getChartModel().isDomainEquivalentChannel(channel)) {
            return false;
        }
        if (channel.isHidden()) {
            return false;
        }
        if (!(dataset.getChannel().isMeasured() || !dataset.getChannel().isRaw())) {
            return false;
        }
        if (!this.getChartModel().isRendererVisibleForChannel(channel)) {
            return false;
        }
        return true;
    }

    /**
     * Pan both range and domain axes for this Plot, if they are pannable.
     * @param px domain pan amount
     * @param py range pan amount
     */
    public final void pan(final double px, final double py) {
        if (isDisposed()) {
            return;
        }
        boolean notify = this.getChart().isNotify();
        this.getChart().setNotify(false);
        if (this.getChart().getXYPlot().isRangePannable()) {
            this.getChart().getXYPlot().panRangeAxes(py, null, null);
        }
        if (this.getChart().getXYPlot().isDomainPannable()) {
            this.getChart().getXYPlot().panDomainAxes(px, null, null);
        }
        this.getChart().setNotify(notify);
    }

    /**
     * Persist the view range of any range axis.
     * @param axis the axis to persist
     */
    void persistRangeViewChange(final ValueAxis axis) {
        final XYPlot plot = ((XYPlot) axis.getPlot());
        final int axisIndex = plot.getRangeAxisIndex(axis);
        final boolean isRangeAxis = axisIndex != -1;
        if (isRangeAxis) {
            final RuskinXYDataset dataset = (RuskinXYDataset) ((XYPlot) axis.getPlot()).getDataset(axisIndex);
            final Channel channel = dataset.getChannel();
            this.model.getChartViewService().setChannelRange(channel.getId(), axis.getRange().getLowerBound(), axis.getRange().getUpperBound());
        }
    }

    /**
     * Convert the given x-axis pixel value to a value on the time axis.
     * @param pixel pixel offset within the data area
     * @return the time value, or 0 if the chart has not been rendered
     */
    public long pixelToValue(final int pixel) {
        if ((chartRenderingInfo == null) || (chartRenderingInfo.getPlotInfo() == null) || (chartRenderingInfo.getPlotInfo().getDataArea() == null)) {
            return 0;
        }
        ValueAxis axis = this.getTimeAxis();
        RectangleEdge edge = this.getTimeAxisEdge();
        Rectangle2D rc = chartRenderingInfo.getPlotInfo().getDataArea();
        return (long) axis.java2DToValue(pixel + rc.getMinX(), rc, edge);
    }

    /**
     * Jobs for a disposed widget are dropped. Without a pipeline the job runs at once on the UI
     * thread or is posted to it. Otherwise the pipeline is flushed with the priority flag before
     * the job is added.
     */
    private void queueJob(final Pipeline pipeline, final Runnable runnable, final boolean priority) {
        if (isDisposed()) {
            return;
        }
        if (pipeline == null) {
            if (Thread.currentThread() == this.getDisplay().getThread()) {
                runnable.run();
            } else {
                this.getDisplay().asyncExec(runnable);
            }
        } else {
            pipeline.flush(priority);
            pipeline.add(runnable);
        }
    }

    @Override
    public void requestLayout() {
        this.requestLayout(false);
    }

    /**
     * Tell this Swt{Plot, Chart} to perform a layout
     *
     * @param force true to flush the layout cache
     */
    public void requestLayout(boolean force) {

        if (isDisposed()) {
            return;
        }

        if (IS_WINDOWS) {
            super.layout(force, true);
            this.update();
        } else {
            if (force) {
                if (!annotations.isDisposed()) {
                    annotations.requestLayout();
                }
            } else {
                super.requestLayout();
            }
        }
    }

    /**
     * Disable axes.  Note that this is independent from axis visibility as set elsewhere.
     * @param axesAllowed whether axes may be shown
     */
    public void setAxesAllowed(final boolean axesAllowed) {
        this.axesAllowed = axesAllowed;
    }

    public final void setAxisAutoRange(boolean autorange) {
        this.setAxisAutoRange(autorange, false);
    }

    /**
     * Set all of the axes on this chart for auto range state.  This does NOT affect the visibility of the domain axis, so it is safe to use any time for this chart.
     * @param autorange auto-range state for setting. True for auto range,
     * false for manual.
     * @param resetTime This is here to make it explicit when the domain axis' auto range setting is modified and when it isn't.
     */
    public final void setAxisAutoRange(boolean autorange, boolean resetTime) {
        if (isDisposed()) {
            return;
        }
        XYPlot plot = this.getChart().getXYPlot();
        boolean notify = this.getChart().isNotify();
        this.getChart().setNotify(false);
        if (resetTime) {
            this.getChartModel().setViewableTimeRange(this.getChartModel().getTimeRange());
        }

        // The time axis is only reset when resetTime is set
        if (plot.isDomainZoomable()) {
            int count = plot.getDomainAxisCount();
            for (int a = 0; a < count; a++) {
                if (this.getTimeAxis() != plot.getDomainAxis(a) || resetTime) {
                    plot.getDomainAxis(a).setAutoRange(autorange);
                }
            }
        }

        // Iterate and reset range axes
        if (plot.isRangeZoomable()) {
            int count = plot.getRangeAxisCount();
            for (int a = 0; a < count; a++) {
                plot.getRangeAxis(a).setAutoRange(autorange);
            }
        }
        this.getChart().setNotify(notify);
    }

    public void setAxisVisible(boolean show) {
        setAxisVisible(show, false);
    }

    /**
     * A range axis is shown only when show is set, axes are allowed, the model shows axes, its
     * channel renderers allow it and some dataset on it has a visible channel. With domain set,
     * every domain axis is hidden and then the first is set to that same combined flag.
     */
    public void setAxisVisible(boolean show, boolean domain) {
        if (isDisposed()) {
            return;
        }
        // The goal here is to provide a central visibility mechanism for the axes on this chart
        boolean shouldShow = show && isAxesAllowed() && getChartModel().getAxesVisible();
        boolean notify = this.getChart().isNotify();
        this.getChart().setNotify(false);
        XYPlot plot = this.getChart().getXYPlot();
        Map<ValueAxis, Boolean> rendererVisibility = evaluateAxisVisibilityFromRenderers();
        // Set all range axes visible (The separate axes are only visible if there is a visible
        // renderer linked to it)
        for(int i = 0; i<plot.getRangeAxisCount(); i++) {
            ValueAxis axis = plot.getRangeAxis(i);
            if (axis!=null){
                axis.setVisible(shouldShow && rendererVisibility.getOrDefault(axis, false) && isAxisVisibleForAnyDataset(axis));
            }
        }

        // Set the domain axis visible/invisible - only the first domain axis ever gets set visible
        if (domain) {
            // Turn off other axes
            for (int domainIndex = 0; domainIndex < plot.getDomainAxisCount(); domainIndex++) {
                // Set visibility explicitly for each axis if present
                ValueAxis axis = plot.getDomainAxis(domainIndex);
                if (axis != null) {
                    axis.setVisible(false);
                }
            }

            // Turn on first axis
            if (plot.getDomainAxisCount() >= 1) {
                plot.getDomainAxis(0).setVisible(shouldShow);
            }
        }

        this.getChart().setNotify(notify);
    }

    /**
     * Update this chart with the given data and the data range it represents.
     * For use in threading.
     * @param data the downsampled data
     * @param dataRange the time range the data covers
     */
    public void setChartData(final ScheduleSampleData data, ComparableDateRange dataRange) {
        lastDataRangeGenerated = dataRange;
        this.getDatasetCollection().setData(data);
    }

    public void setChartRenderingInfo(final ChartRenderingInfo info) {
        this.chartRenderingInfo = info;
    }

    @Override
    public boolean setFocus() {
        if (selectedTooltip != null && !selectedTooltip.isDisposed()) {
            return selectedTooltip.setFocus();
        } else {
            return super.setFocus();
        }
    }

    public void setImageData(final ImageData imageData) {
        this.imageData = imageData;
    }

    public void setOrientationLocked(boolean lockOrientation) {
        this.orientationLocked = lockOrientation;
    }

    public void setPartVisible(boolean partVisible) {
        // Asks for an image only when the render gate reports true for the new visibility.
        if (renderGate.setPartVisible(partVisible)) {
            this.generateImage();
        }
    }

    /**
     * One renderer per dataset at the dataset's index, coloured by channel id. Item entities for
     * series 0 are turned off, which keeps the entity collection that each layout pass walks
     * small. Series visibility follows isRenderable.
     */
    public void setRenderer() {
        boolean notify = this.getChart().isNotify();
        this.getChart().setNotify(false);
        final XYPlot plot = this.getChart().getXYPlot();
        for (RuskinXYDataset dataset : this.getDatasetCollection().getDatasets()) {
            Channel channel = dataset.getChannel();
            plot.setDataset(dataset.getIndex(), dataset);
            Color paint = SwtChart.getColorForChannel(dataset.getChannel().getId());
            XYItemRenderer renderer = this.getChartModel().createRenderer();
            renderer.setBasePaint(paint);
            renderer.setSeriesPaint(0, paint);
            if (renderer instanceof AbstractRenderer) {
                ((AbstractRenderer) renderer).setSeriesCreateEntities(0, false);
            }
            renderer.setBaseSeriesVisible(this.isRenderable(dataset, channel));
            plot.setRenderer(dataset.getIndex(), renderer);
        }
        this.getChart().setNotify(notify);
    }

    public void setSelectedAnnotation(Annotation selected) {
        // Nothing happens when clearing while no annotation tooltip is shown. Tooltips are cleared
        // when the selected annotation differs from the shown one, and a non-null selection gets a
        // focused tooltip on the selected-tooltip layer.
        if (selected == null && !(selectedTooltip instanceof SwtAnnotationTooltip)) {
            return;
        }
        Annotation old = selectedTooltip instanceof SwtAnnotationTooltip ? ((SwtAnnotationTooltip) selectedTooltip).getAnnotation() : null;
        if (old != selected) {
            this.clearHoveredTooltips();
            this.clearSelectedTooltips();
        }
        if (selected != null) {
            selectedTooltip = new SwtAnnotationSelectedTooltip(this, SWT.NONE, selected);
            selectedTooltip.setLayoutData(new SwtChartLayoutData(LAYER_TOOLTIP_SELECTED));
            selectedTooltip.setFocus();
        }
    }

    public void setSelectedPixel(int pixel) {
        if (model.useSailfish()) {
            model.setSelectedTime(pixelToValue(pixel));
        } else {
            model.setSelectedSampleIndexFromTime(pixelToValue(pixel));
        }
    }

    public void setSelectedMarker(Marker selected) {
        // Nothing happens when clearing while no marker tooltip is shown; otherwise both tooltips
        // are always cleared before a non-null selection gets a new focused one.
        if (selected == null && !(selectedTooltip instanceof SwtMarkerTooltip)) {
            return;
        }
        this.clearHoveredTooltips();
        this.clearSelectedTooltips();
        if (selected != null) {
            selectedTooltip = new SwtMarkerSelectedTooltip(this, SWT.NONE, selected);
            selectedTooltip.setLayoutData(new SwtChartLayoutData(LAYER_TOOLTIP_SELECTED));
            selectedTooltip.setFocus();
        }
    }

    /**
     * When the new upper end leaves the visible time range, the axis shifts by one data-area width
     * so that end lands at an edge. Example: width 800 with upper at pixel 820 while moving right
     * gives p1 = 20, so the axis spans pixels 20 to 820. Moving left with upper at -30 gives -30
     * to 770.
     */
    public void setStatisticsRange(double lower, double upper) {
        // True when the upper end moved to an earlier time than before, meaning the window is
        // being dragged left.
        final boolean left = upper < statisticsRangeUpper;
        statisticsRangeLower = lower;
        statisticsRangeUpper = upper;
        if (!this.getTimeAxis().getRange().contains(upper) && getChartRenderingInfo() != null) {
            int w = (int) getChartRenderingInfo().getPlotInfo().getDataArea().getWidth();
            int p0 = valueToPixel(upper);
            int p1 = p0 + (left ? w : -w);
            double t0 = pixelToValue(p0);
            double t1 = pixelToValue(p1);
            if (t0 != t1) {
                this.getTimeAxis().setRange(Math.min(t0, t1), Math.max(t0, t1));
            }
        }
        this.requestLayout();
    }

    public void setViewableTimeRange(long lower, long upper) {
        model.setViewableTimeRange(lower, upper);
    }

    public void setViewableTimeRange(Range range) {
        model.setViewableTimeRange(range);
    }

    boolean tryRender() {
        return renderGate.tryRender();
    }

    /**
     * The model supplies the range the annotation may occupy, and adjustTo applies it before the
     * model is told of the change.
     */
    private void updateAnnotationPosition(final Annotation annotation, final long start, final long end) {
        final Range constrainedRange = model.getAnnotationConstraintRange(annotation);
        annotation.adjustTo(start, end, constrainedRange);
        model.updateAnnotation(annotation);
    }

    public void updateAxes() {
        if (isDisposed()) {
            return;
        }
        this.setAxisVisible(this.getChartModel().getAxesVisible());
    }

    /**
     * Renderer and axis updates happen with notification off, so restoring it fires at most one
     * change event.
     */
    public void updateChart() {
        if (isDisposed()) {
            return;
        }
        boolean notify = this.getChart().isNotify();
        this.getChart().setNotify(false);
        this.updateRenderers();
        this.updateAxes();
        this.getChart().setNotify(notify);
    }

    /**
     * Reaches every dataset through the primary dataset's collection and updates only series
     * visibility; nothing is done when the plot has no dataset.
     */
    public void updateRenderers() {
        if (isDisposed()) {
            return;
        }
        final XYPlot plot = getChart().getXYPlot();
        final boolean notify = this.getChart().isNotify();
        final RuskinXYDataset xyDataset = (RuskinXYDataset) plot.getDataset();

        if (Objects.isNull(xyDataset)) {
            return;
        }

        List<RuskinXYDataset> datasets = xyDataset.getCollection().getDatasets();

        this.getChart().setNotify(false);
        for (RuskinXYDataset dataset : datasets) {
            XYItemRenderer renderer = plot.getRendererForDataset(dataset);
            renderer.setBaseSeriesVisible(this.isRenderable(dataset, dataset.getChannel()));
        }
        this.getChart().setNotify(notify);
    }

    public int valueToPixel(double value) {
        // Returns 0 before the first render. The edge comes from the plot's primary domain axis.
        if ((chartRenderingInfo == null) || (chartRenderingInfo.getPlotInfo() == null) || (chartRenderingInfo.getPlotInfo().getDataArea() == null)) {
            return 0;
        }
        ValueAxis axis = this.getTimeAxis();
        RectangleEdge edge = chart.getXYPlot().getDomainAxisEdge();
        return valueToPixel(value, axis, edge);
    }

    /**
     * Gives the pixel relative to the data area's left edge, rounded and clamped to -32767 to
     * 32766. Example: a value at java2D x 100 with minX 50 gives 50.
     */
    public int valueToPixel(double value, ValueAxis axis, RectangleEdge edge) {
        Rectangle2D rc = chartRenderingInfo.getPlotInfo().getDataArea();
        return (int) Math.max(-32767, Math.min(32766, Math.round(axis.valueToJava2D(value, rc, edge) - rc.getMinX())));
    }

    /**
     * With a domain channel, or no selected sample (index below 1), this is a plain horizontal
     * zoom, skipped when the factor is exactly 1. Otherwise the viewable range is rescaled,
     * centred on the selected sample and shifted back inside the full range. Example: axis 0 to
     * 1000, factor 0.9, sample at 950: the range 50 to 950 moves to 500 to 1400, then to 100 to
     * 1000.
     */
    public void zoomAroundDataCursorHorizontal(double factor) {
        if (isDisposed()) {
            return;
        }
        boolean isNotify = chart.isNotify();
        chart.setNotify(false);

        if (this.getDomainChannel() != 0 || this.getChartModel().getSelectedSampleIndex() < 1) {
            if (Double.compare(1d, factor) != 0) {
                this.zoomHorizontal(factor);
            }
        } else {
            long t = this.getChartModel().getSelectedSampleTime();
            Range r = this.getTimeAxis().getRange();
            double center = r.getCentralValue();
            double length = (r.getLength() / 2d) * factor;
            r = new Range(center - length, center + length);
            r = Range.shift(r, t - center);
            if (r.getUpperBound() > this.getChartModel().getTimeRange().getUpperBound()) {
                r = Range.shift(r, this.getChartModel().getTimeRange().getUpperBound() - r.getUpperBound());
            }
            if (r.getLowerBound() < this.getChartModel().getTimeRange().getLowerBound()) {
                r = Range.shift(r, this.getChartModel().getTimeRange().getLowerBound() - r.getLowerBound());
            }
            this.getChartModel().setViewableTimeRange(r);

            chart.setNotify(isNotify);
            return;
        }
        this.getChart().setNotify(isNotify);

    }

    /**
     * With a domain channel or no selected sample, this is a plain vertical zoom. Otherwise each
     * dataset's y value at the selected time resizes that dataset's range axis. Each axis is then
     * centred on the mean of the values gathered for it. A NaN value is skipped and neither
     * resizes nor centres its axis.
     */
    public void zoomAroundDataCursorVertical(double factor) {
        if (isDisposed()) {
            return;
        }

        final Map<ValueAxis, List<Double>> axisCenterValue = new HashMap<>();
        final boolean isNotify = chart.isNotify();
        chart.setNotify(false);

        if (this.getDomainChannel() != 0 || this.getChartModel().getSelectedSampleIndex() < 1) {
            this.zoomVertical(factor);
            this.getChart().setNotify(isNotify);
            return;
        }

        final long timeAtSelected = this.getChartModel().getSelectedSampleTime();

        for (int channelIndex = 0; channelIndex < this.getChart().getXYPlot().getDatasetCount(); channelIndex++) {
            // The sample index for each dataset is found through the primary dataset's collection
            // at the selected sample's time.
            final int idx = ((RuskinXYDataset) this.getChart().getXYPlot().getDataset())
                            .getCollection()
                            .getIndexForXValue(channelIndex, timeAtSelected);
            final ValueAxis axis = this.getChart().getXYPlot().getRangeAxisForDataset(channelIndex);
            final List<Double> list = axisCenterValue.getOrDefault(axis, new ArrayList<>());
            final double anchor = this.getChart().getXYPlot().getDataset(channelIndex).getYValue(0, idx);
            if (Double.isNaN(anchor)) {
                continue;
            }
            list.add(anchor);
            axisCenterValue.put(axis, list);
            axis.resizeRange(factor);
        }


        // Center all range axes that have channels visible over the selected point.
        for (final Map.Entry<ValueAxis, List<Double>> entry : axisCenterValue.entrySet()) {
            final List<Double> list = entry.getValue();
            // Every axis in the map has at least one value, so the fallback of 0 is never used.
            final double avg = list.stream().mapToDouble(val -> val).average().orElse(0.0d);
            entry.getKey().centerRange(avg);
        }

        this.getChart().setNotify(isNotify);
    }

    public final void zoomDomain(double factor) {
        if (isDisposed()) {
            return;
        }
        boolean notify = this.getChart().isNotify();
        this.getChart().setNotify(false);
        if (this.getChart().getXYPlot().isDomainZoomable()) {
            this.getChart().getXYPlot().zoomDomainAxes(factor, null, null);
        }
        this.getChart().setNotify(notify);
    }

    /**
     * In VERTICAL orientation horizontal zoom acts on the domain axes; otherwise it acts on the
     * range axes. zoomVertical is the mirror image.
     */
    public final void zoomHorizontal(double factor) {
        if (isDisposed()) {
            return;
        }
        PlotOrientation orientation = this.getChart().getXYPlot().getOrientation();
        if (orientation == PlotOrientation.VERTICAL) {
            this.zoomDomain(factor);
        } else {
            this.zoomRange(factor);
        }
    }

    public final void zoomInHorizontal() {
        zoomHorizontal(SwtChart.ZOOM_IN_FACTOR);
    }

    public final void zoomInVertical() {
        zoomVertical(SwtChart.ZOOM_IN_FACTOR);
    }

    public final void zoomOutHorizontal() {
        zoomHorizontal(SwtChart.ZOOM_OUT_FACTOR);
    }

    public final void zoomOutVertical() {
        zoomVertical(SwtChart.ZOOM_OUT_FACTOR);
    }

    public final void zoomRange(double factor) {
        if (isDisposed()) {
            return;
        }
        boolean notify = this.getChart().isNotify();
        this.getChart().setNotify(false);
        if (this.getChart().getXYPlot().isRangeZoomable()) {
            this.getChart().getXYPlot().zoomRangeAxes(factor, null, null);
        }
        this.getChart().setNotify(notify);
    }

    /**
     * Auto-ranges every axis. The time axis and viewable range are reset only in VERTICAL
     * orientation.
     */
    public final void zoomReset() {
        if (isDisposed()) {
            return;
        }
        this.setAxisAutoRange(true, this.getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL);
    }

    public final void zoomVertical(double factor) {
        if (isDisposed()) {
            return;
        }
        PlotOrientation orientation = this.getChart().getXYPlot().getOrientation();
        if (orientation == PlotOrientation.VERTICAL) {
            this.zoomRange(factor);
        } else {
            this.zoomDomain(factor);
        }
    }

    public String getChartName() {
        return "SwtChart";
    }

    /**
     * Ignores events for other datasources; otherwise regenerates data at the current data area
     * width, or the widget width before the first render, and forces a layout.
     */
    public void handleScheduleUpdate(final DatasetChartingModelRenderersChangedEvent event) {
        if (!model.getDatasource().equals(event.getDatasource())) {
            return;
        }

        generateData(chartRenderingInfo == null ? width : chartRenderingInfo.getPlotInfo().getDataArea().getWidth());
        this.requestLayout(true);
    }

}
