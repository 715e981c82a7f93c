/*
 * Main chart of a dataset, set up so both axes can be zoomed and panned. Its time-axis listener
 * keeps the visible span within the data's time range, regenerates data for the chart's width, and
 * passes the new span to the model on the display thread. Each range axis publishes an
 * AutorangeEvent whenever it changes.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.ui.charting.event.AutorangeEvent;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.ConstrainedRange;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.RuskinXYPlot;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.Range;

public class MainChart extends SwtChart {

	private static final Logger LOG = Logger.getLogger(MainChart.class);
	private static final String name = "Main";
	/**
	 * This flag is static, so it is shared by every MainChart. While one update runs, any nested
	 * or queued update is dropped.
	 */
	private static volatile boolean servicingChange = false;
	
	public MainChart(Composite parent, int style, DatasetChartingModel datasetModel) {
		super(parent, style, datasetModel);
		setOrientationLocked(false);
		RuskinXYPlot plot = (RuskinXYPlot) getChart().getXYPlot();
		plot.setDomainZoomable(true);
		plot.setRangeZoomable(true);
		plot.setDomainPannable(true);
		plot.setRangePannable(true);
		// This runs after the plot's zoom and pan flags are set, so listeners are added to a fully
		// configured plot.
		initializeChart();
	}

	@Override
	public String getChartName() {
		return name;
	}

	@Override
	public void initializeChart() {
		super.initializeChart();
		LOG.debug("Main chart initialization");
		getTimeAxis().addChangeListener( e -> {
			Range maxRange = getChartModel().getTimeRange();
			Range r = getTimeAxis().getRange();
			// If the axis has moved outside the data's time range, it is snapped back without
			// notifying listeners, so this listener does not run again; the model then follows
			// the snapped range.
			Range range = ConstrainedRange.constrain(r, maxRange);
			if(!range.equals(r)) {
				getTimeAxis().setRange(range, false, false);
			}
			// The range is read again after any snap, so the model gets the constrained span.
			final Range v = getTimeAxis().getRange();
			// Nothing is done when the model already holds this span.
			if(!v.equals(getChartModel().getViewableTimeRange())) {
				Runnable runnable = () -> {
					if(servicingChange) {
						return;
					}
					servicingChange = true;
					// Data is regenerated for the chart's current pixel width before the model's
					// viewable range is updated.
					generateData(getSize().x);
					getChartModel().setViewableTimeRange(v);
					servicingChange = false;
				};
				// The update always runs on the display thread: it is queued with asyncExec from
				// other threads and run directly on that one.
				if (Display.getDefault().getThread() != Thread.currentThread()) {
					Display.getDefault().asyncExec(runnable);
				} else {
					runnable.run();
				}
			}
		});

		for (int i = 0; i < getChart().getXYPlot().getRangeAxisCount(); i++) {
			// The event carries whether that axis is now auto-ranging.
			getChart().getXYPlot().getRangeAxis(i).addChangeListener(event -> publish(new AutorangeEvent(this, ((ValueAxis)event.getAxis()).isAutoRange())));
		}
		getTimeAxis().setDefaultAutoRange(getChartModel().getTimeRange());
		getTimeAxis().setTimeZone(getChartModel().getTimeZone());
		// With more than one domain axis the plot is drawn horizontal; otherwise it is drawn
		// vertical.
		getChart().getXYPlot().setOrientation(getChart().getXYPlot().getDomainAxisCount() > 1 ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL);
	}

}
