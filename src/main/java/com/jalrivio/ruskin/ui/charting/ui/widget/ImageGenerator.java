/*
 * Renders the chart held by an SwtChart into an image on the thread that runs it, then passes the
 * rendering info and the converted image to the chart on the SWT display thread. The entities in
 * that rendering info decide which SwtPlot and SwtAxis child widgets exist: a stale widget is
 * disposed and a new one is created for each new plot or axis, keyed by the widget's data. Each
 * new widget subscribes handlers for pan, zoom and autorange events that change the JFreeChart
 * axes, and plot widgets also handle clicks and zoom selections. Plot zooms run in an Eclipse Job
 * guarded by the zooming flag, and bursts of zoom events compound the magnification.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.swt.ImageUtils;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.ui.charting.CursorClickListener;
import com.jalrivio.ruskin.ui.charting.event.AutorangeEventSubscriber;
import com.jalrivio.ruskin.ui.charting.event.PanEventSubscriber;
import com.jalrivio.ruskin.ui.charting.event.ZoomEvent;
import com.jalrivio.ruskin.ui.charting.event.ZoomEventSubscriber;
import com.jalrivio.ruskin.ui.charting.event.ZoomSelectionEventSubscriber;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.RuskinXYDataset;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.AxisEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.JFreeChartEntity;
import org.jfree.chart.entity.PlotEntity;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.swt.SWTUtils;
import org.jfree.ui.RectangleEdge;

/**
 * A runnable that when started will create an image from a JFreeChart object and place in its owning SwtChart object
 */
public class ImageGenerator implements Runnable {

    /**
     * Used to warn about slow renders and to log errors raised during image creation.
     */
    private static final Logger LOG = Logger.getLogger(ImageGenerator.class);

    /**
     * Base values for SwtChartLayoutData: a domain axis gets 400 plus its index, a range axis gets
     * 410 plus its dataset index (dataset 2 gives 412), and every plot widget gets 500.
     */
    private static final int LAYER_AXIS = 400;
    private static final int LAYER_PLOT = 500;


    /**
     * Set when serviceZoomEvent schedules a job and cleared in that job's finally block; zoom
     * events that arrive in between only raise the backlog count.
     */
    private boolean zooming = false;

    private final SwtChart composite;

    //a function that returns a set containing all the keys found in the first map but not in the second
    private static final <T> Set<T> findExtraKeysInMap(Map<T,?> map1, Map<T,?> map2) {
        // Copies the key set so that removeAll leaves map1 untouched; for example, keys {A,B}
        // against {B,C} give {A}.
        Set<T> extra = new HashSet<>(map1.keySet());
        extra.removeAll(map2.keySet());
        return extra;
    }


    public ImageGenerator(SwtChart composite) {
        this.composite = composite;

    }

    @Override
    public final void run() {
        // Skips rendering when there is no composite, when it is disposed, or when tryRender
        // refuses; isDisposed is checked before tryRender is called.
        if (composite == null || composite.isDisposed() || !composite.tryRender()) return;
        generateImage(composite);
    }

    /**
     * creates a BufferedImage from the JFreeChart object, updates the owning object and prepares an image
     * ready for display
     */
    private void generateImage(SwtChart composite) {

        long t0 = System.currentTimeMillis();

        // createBufferedImage fills this object; its entity collection later drives widget
        // reconciliation in setChartRenderingInfo.
        ChartRenderingInfo newInfo = new ChartRenderingInfo();
        try {
            JFreeChart chart = composite.getChart();
            // With no chart there is nothing to draw; a later run renders once a chart is set.
            if (Objects.isNull(chart)) return; // we'll get 'em next time
            BufferedImage img = chart.createBufferedImage(composite.getWidth(), composite.getHeight(), newInfo);
            long t1 = System.currentTimeMillis();
            // Renders slower than 750 ms are logged at error level, with the chart name.
            if (t1-t0 > 750) {
                LOG.error(String.format("%s IMAGE GENERATED IN %d ms", composite.getChartName(),t1-t0));
            }
            // If the thread was interrupted, the rendered image is dropped and the display is left
            // unchanged.
            if (img != null && !Thread.currentThread().isInterrupted()) {
                ImageData swtImage = ImageUtils.convertToSWT(img);

                // syncExec blocks this thread until the display thread has applied the rendering
                // info and then the image, because widget calls must run on that thread.
                Display.getDefault().syncExec(() -> {
                        setChartRenderingInfo(newInfo);
                        setImageData(swtImage);
                });

            }
        } catch (Exception e) {
            // The exception is logged and then rethrown, so it still reaches whoever invoked run.
            LOG.error(String.format("Error during image creation [%s]", e.getMessage()), e);
            throw e;
        }

    }

    private final void setChartRenderingInfo(ChartRenderingInfo info) {
        // Reconciliation is skipped when the composite is disposed, when the info is null, or when
        // it equals the current info.
        if (!composite.isDisposed() && info != null && !info.equals(composite.getChartRenderingInfo())) {
            composite.setChartRenderingInfo(info);

            // Collects plot and axis entities keyed by their plot or axis; a later entity for the
            // same key replaces the earlier one. Chart entities are only checked against the
            // composite's chart.
            Iterator<ChartEntity> it = info.getEntityCollection().getEntities().iterator();
            Map<Plot,PlotEntity> plots = new HashMap<>();
            Map<ValueAxis,AxisEntity> axes = new HashMap<>();

            while (it.hasNext()) {
                ChartEntity e = it.next();
                if (e instanceof JFreeChartEntity) {
                    if (((JFreeChartEntity)e).getChart() != composite.getChart()) {
                        LOG.error("Something has gone wrong with charting:  Mismatched chart objects.");
                    }
                } else if (e instanceof PlotEntity) {
                    plots.put(((PlotEntity)e).getPlot(), (PlotEntity)e);
                } else if (e instanceof AxisEntity){
                    // The cast to ValueAxis makes these keys the same kind as the keys from
                    // getAxisToWidgetMap, so findExtraKeysInMap can compare them.
                    axes.put((ValueAxis)((AxisEntity)e).getAxis(), (AxisEntity)e);
                }
            }

            // Plot widgets are reconciled before axis widgets, and then a layout is requested.
            createPlotWidgets(plots);
            createAxisWidgets(axes);
            composite.requestLayout(true);
        }
    }

    private final void setImageData(ImageData imageData) {
        // The composite may be disposed by the time syncExec runs this.
        if (composite.isDisposed()) return;
        composite.setImageData(imageData);
        composite.redraw();
    }

    /**
     * finds all axis widgets attached to this chart and associates their axes to themselves
     */
    private final Map<? extends ValueAxis,? extends SwtAxis> getAxisToWidgetMap() {
        // Collectors.toMap throws IllegalStateException if two axis widgets hold the same axis.
        return Arrays.asList(composite.getChildren()).stream()
                .filter(c -> c instanceof SwtAxis)
                .map(c -> (SwtAxis)c)
                .collect(Collectors.toMap(w -> (ValueAxis)w.getData(), p -> p));
    }

    /**
     * Millisecond timestamp of the last scheduled zoom job; it starts at 0, so the first event is
     * treated as long after any previous zoom.
     */
    private long timeSinceLastZoom = 0L;

    /**
     * Static, so one count is shared by every ImageGenerator.
     */
    private static int backlogZoomCount = 0;

    /**
     * Checks the time since the last zoom event triggered.  If it was 500ms or less, then there is presumed to have
     * been a backlog of zoom events from the UI - wheel events get left in the buffer when the chart is unable to keep up.
     * 
     * The backlog count compounds the magnification applied when the zoom is eventually processed.
     */
    private void refreshZoomEventCount() {
        // The timestamp is updated only when a job is scheduled. For example, a job scheduled at 0
        // ms followed by an event at 300 ms raises the count to 1, while an event 600 ms later
        // resets it to 0.
        if (System.currentTimeMillis() - timeSinceLastZoom <= 500) {
            ++backlogZoomCount;
        } else {
            backlogZoomCount = 0;
        }
    }

    private final void createAxisWidgets(Map<ValueAxis,AxisEntity> axes) {
        // Copied into a mutable map that has the declared key and value types.
        Map<ValueAxis,SwtAxis> axisWidgets = new HashMap<>();
        axisWidgets.putAll(getAxisToWidgetMap());

        // Disposes widgets whose axis no longer appears in the latest rendering.
        findExtraKeysInMap(axisWidgets, axes).forEach(a -> axisWidgets.get(a).dispose());

        // Creates a widget for each axis that has none, sized to the area of its axis entity.
        findExtraKeysInMap(axes, axisWidgets).forEach(a -> {
            SwtAxis widget = new SwtAxis(composite, SWT.NONE);
            widget.setData(a);
            widget.setBounds(SWTUtils.toSwtRectangle(axes.get(a).getArea().getBounds2D()));

            XYPlot plot = (XYPlot)a.getPlot();
            int domainIndex = plot.getDomainAxisIndex(a);
            // A domain axis is layered by its domain index.
            if (domainIndex != -1) {
                widget.setLayoutData(new SwtChart.SwtChartLayoutData(LAYER_AXIS + domainIndex));
            } else if(plot.getRangeAxisIndex(a) != -1) {
                // A range axis is layered by the first dataset mapped to it, and break stops the
                // search there; if no dataset matches, the widget gets neither layout data nor a
                // tooltip.
                int datasetCount = plot.getDatasetCount();
                for(int i = 0; i < datasetCount; ++i) {
                    if(a == plot.getRangeAxisForDataset(i)) {
                        widget.setLayoutData(new SwtChart.SwtChartLayoutData(LAYER_AXIS + 10 + i));
                        RuskinXYDataset d = (RuskinXYDataset)((XYPlot)a.getPlot()).getDataset(i);
                        L2ChannelKeyEnum key = L2ChannelKeyEnum.get(d.getChannel().getKey());
                        // Statistics channels show their calibration type, and other channels show
                        // "calibration name (sensor model)".
                        if(key.isStatisticsChannel()) {
                            widget.setToolTipText(d.getChannel().getCalibrationType());
                        } else {
                            widget.setToolTipText(String.format("%s (%s)", key.getCalibrationName(), key.getSensorModel()));
                        }
                        break;
                    }
                }
            }

            // Whether the axis is a domain axis is checked again at event time, as is whether
            // panning is allowed.
            widget.subscribe((PanEventSubscriber) event -> {
                boolean isdomain = plot.getDomainAxisIndex(a) != -1;
                if ((isdomain && !plot.isDomainPannable()) || (!isdomain && !plot.isRangePannable()))
                    return;

                // Panning a date axis pauses the chart model.
                if (a instanceof DateAxis) composite.getChartModel().setPaused(true);

                RectangleEdge edge = isdomain
                        ? plot.getDomainAxisEdge()
                        : plot.getRangeAxisEdge();

                // A horizontal axis uses the negated X percent and a vertical axis uses the Y
                // percent, and an inverted axis flips the sign; for example, X at 0.1 on a normal
                // bottom axis gives pan(-0.1).
                double factor = RectangleEdge.isTopOrBottom(edge) ? -event.getPercentX() : event.getPercentY();

                a.pan(factor * (a.isInverted() ? -1 : 1));
                composite.persistRangeViewChange(a);
            });

            widget.subscribe((ZoomEventSubscriber) event -> {
                boolean isdomain = plot.getDomainAxisIndex(a) != -1;
                if ((isdomain && !plot.isDomainZoomable()) || (!isdomain && !plot.isRangeZoomable()))
                    return;

                if (a instanceof DateAxis) composite.getChartModel().setPaused(true);

                RectangleEdge edge = isdomain
                        ? plot.getDomainAxisEdge()
                        : plot.getRangeAxisEdge();

                // Resetting the origin makes the widget's own area the reference for converting
                // the anchor.
                Rectangle rect = widget.getBounds();
                rect.x = rect.y = 0;

                // Converts the anchor pixel along the axis direction into a data value, about
                // which the range is resized.
                double anchor = a.java2DToValue(
                        RectangleEdge.isTopOrBottom(edge) ? event.getAnchor().x : event.getAnchor().y,
                        SWTUtils.toAwtRectangle(rect),
                        edge);

                //TODO add in some more precise control to block non vertical zoom events

                double px = event.getPercentX();
                double py = event.getPercentY();

                a.resizeRange2(
                        RectangleEdge.isTopOrBottom(edge) ? px : py,
                        anchor);
                composite.persistRangeViewChange(a);
            });

            // The axis comes from the event source's data rather than the captured axis, but the
            // persisted axis is the captured one.
            widget.subscribe((AutorangeEventSubscriber)event -> {
                ((ValueAxis)((Composite)event.getSource()).getData())
                        .setAutoRange(event.getAutorange());
                composite.persistRangeViewChange(a);
            });

        });
    }

    private final Map<Plot,SwtPlot> getPlotToWidgetMap() {
        // A disposed composite yields an empty map, so no stale widgets are found.
        if (composite.isDisposed()) return new HashMap<>();
            return Arrays.asList(composite.getChildren()).stream()
                    .filter(c -> c instanceof SwtPlot)
                    .map(c -> (SwtPlot)c)
                    .collect(Collectors.toMap(w -> (Plot)w.getData(), p -> p));
    }

    private final void createPlotWidgets(Map<Plot,PlotEntity> plots) {
        if (composite.isDisposed()) return;

        Map<Plot,SwtPlot> plotWidgets = new HashMap<Plot,SwtPlot>(getPlotToWidgetMap());

        // Disposes stale plot widgets, skipping any that are already disposed.
        findExtraKeysInMap(plotWidgets, plots).stream()
                .filter(p -> !plotWidgets.get(p).isDisposed())
                .forEach(p -> plotWidgets.get(p).dispose());

        findExtraKeysInMap(plots, plotWidgets).forEach(p -> {
            SwtPlot widget = new SwtPlot(composite, SWT.NONE);
            widget.setLayoutData(new SwtChart.SwtChartLayoutData(LAYER_PLOT));
            widget.setData(p);
            widget.setBounds(SWTUtils.toSwtRectangle(plots.get(p).getArea().getBounds2D()));
            widget.subscribe(new CursorClickListener(composite));
            widget.subscribe((AutorangeEventSubscriber)
                    event -> composite.setAxisAutoRange(event.getAutorange(), true));
            // Panning the plot area pauses the model and pans the whole chart, with the X
            // direction negated.
            widget.subscribe((PanEventSubscriber) event -> {
                composite.getChartModel().setPaused(true);
                composite.pan(-event.getPercentX(), event.getPercentY());
            });
            widget.subscribe((ZoomEventSubscriber) event -> {
                // Zooms are ignored until a first rendering has supplied rendering info.
                if(composite.getChartRenderingInfo() != null)  {
                    serviceZoomEvent(event, p);
                }
            });

            widget.subscribe((ZoomSelectionEventSubscriber) event -> {
                if(composite.getChartRenderingInfo() != null) {
                    // Notification is turned off while several axes change, and the earlier
                    // setting is restored at the end.
                    boolean notify = composite.getChart().isNotify();
                    composite.getChart().setNotify(false);
                    XYPlot plot = composite.getChart().getXYPlot();

                    Rectangle rect = event.getTarget();
                    // A rectangle at the origin with the last data area's size, so selection
                    // coordinates are read relative to that data area.
                    Rectangle2D dataArea = new Rectangle2D.Double(
                            0.0D,
                            0.0D,
                            composite.getChartRenderingInfo().getPlotInfo().getDataArea().getWidth(),
                            composite.getChartRenderingInfo().getPlotInfo().getDataArea().getHeight());

                    RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
                    RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();

                    // Date domain axes on a left or right edge are left unchanged.
                    for(int i = 0; i < composite.getChart().getXYPlot().getDomainAxisCount(); ++i) {
                        ValueAxis axis = plot.getDomainAxis(i);
                        if (axis instanceof DateAxis && RectangleEdge.isLeftOrRight(domainAxisEdge)) {
                            //TODO implement date axis zoom
                        } else {
                            double v0 = axis.java2DToValue(
                                    RectangleEdge.isTopOrBottom(domainAxisEdge)
                                            ? rect.x : rect.y,
                                    dataArea, domainAxisEdge);
                            double v1 = axis.java2DToValue(
                                    RectangleEdge.isTopOrBottom(domainAxisEdge)
                                            ? rect.x + rect.width : rect.y + rect.height,
                                    dataArea, domainAxisEdge);

                            // min and max make the range correct whether the selection was dragged
                            // forwards or backwards.
                            Range r = new Range(Math.min(v0,v1), Math.max(v0,v1));
                            // Turns auto range off for this axis without sending a change
                            // notification.
                            axis.setRange(r, true, false);

                            // A date axis range is also passed to the model as its viewable time
                            // range.
                            if (axis instanceof DateAxis)
                                composite.getChartModel().setViewableTimeRange(r);
                        }
                    }
                    for(int i = 0; i < plot.getRangeAxisCount(); ++i) {
                        ValueAxis axis = plot.getRangeAxis(i);

                        double v0 = axis.java2DToValue(RectangleEdge.isLeftOrRight(rangeAxisEdge)
                                ? rect.y : rect.x, dataArea, rangeAxisEdge);

                        double v1 = axis.java2DToValue(RectangleEdge.isLeftOrRight(rangeAxisEdge)
                                ? rect.y + rect.height : rect.x + rect.width, dataArea, rangeAxisEdge);

                        // Range axes get the selected range with margins added.
                        axis.setRangeWithMargins(new Range(Math.min(v0,v1), Math.max(v0,v1)));
                    }
                    composite.getChart().setNotify(notify);

                }
            });


        });
    }

    // applies a zoom event to the plot in a background job; events arriving while a zoom is running are skipped

    private void serviceZoomEvent(ZoomEvent event, Plot p) {

        // Counting happens before the zooming check, so events skipped while a job runs still
        // compound the next zoom.
        refreshZoomEventCount();
        if (zooming) return;

        zooming = true;

        // Captures the notify setting on the calling thread, before the job turns it off, so the
        // job can restore it.
        final boolean notify = composite.getChart().isNotify();

        Job job = new Job("Zooming") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                composite.getChartModel().setPaused(true);
                composite.getChart().setNotify(false);

                // Raises each percent to the power 1 plus the backlog; for example, 0.9 with a
                // backlog of 2 gives 0.729.
                double px = getMagnificationFactor(event.getPercentX(), backlogZoomCount);
                double py = getMagnificationFactor(event.getPercentY(), backlogZoomCount);


                boolean isVertical = composite.getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL;
                // Read inside the job, so it reflects the latest rendering at the time the job
                // runs.
                PlotRenderingInfo plotRenderingInfo = composite.getChartRenderingInfo().getPlotInfo();

                // Shifts the anchor by the data area's origin, since the event anchor is measured
                // inside the plot widget.
                Point2D source = new Point2D.Double(
                        event.getAnchor().x + plotRenderingInfo.getDataArea().getX(),
                        event.getAnchor().y + plotRenderingInfo.getDataArea().getY());

                // A wheel event on a vertical plot zooms only the domain axes; any other event
                // also zooms the range axes.
                if(!event.isWheel() || !isVertical) {
                    ((XYPlot)p).zoomRangeAxes(isVertical ? py:px, plotRenderingInfo, source, true);
                }

                ((XYPlot)p).zoomDomainAxes(isVertical ? px:py, plotRenderingInfo, source, true);
                } finally {
                // Restoring on the display thread is wrapped in its own try, so the flag and the
                // backlog count are cleared even if this step fails.
                try {
                Display.getDefault().syncExec(() -> {
                    composite.getChartModel().setPaused(false);
                    composite.getChart().setNotify(notify);
                });
                } finally {
                // Clears the flag at the end of the job, whether or not the zoom completed, so the
                // next event starts a fresh job.
                zooming = false;
                backlogZoomCount = 0;
                }
                }

                // Reached only without an exception; an exception from the zoom still propagates
                // after the finally blocks have run.
                return Status.OK_STATUS;

            }

            private double getMagnificationFactor(double percent, int backlogZoomCount) {
                return Math.pow(percent, 1+backlogZoomCount);
            }
        };

        job.schedule();

        // Set only when a job is scheduled, so calls that return early because a zoom is running
        // do not move it.
        timeSinceLastZoom = System.currentTimeMillis();

    }

}
