/*
 * Builds a chart that shows the model's whole time range and cannot be panned, zoomed or
 * reoriented. The user instead drags or resizes a thumbnail overlay on top of it. Each thumbnail
 * resize pauses the model and converts the thumbnail's pixel edges into a new viewable time range.
 * Any change to the time axis queues a relayout on the UI thread, so the overlay keeps up with the
 * axis.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.RuskinXYPlot;
import com.jalrivio.ruskin.ui.charting.event.ResizeEvent;
import com.jalrivio.ruskin.ui.charting.event.ResizeEventSubscriber;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.ui.RectangleInsets;

public class MasterSwtChart extends SwtChart {

	public MasterSwtChart(Composite parent, int style, DatasetChartingModel model) {
		super(parent, style, model);
		setOrientationLocked(true);
		setAxesAllowed(false);
		RuskinXYPlot plot = (RuskinXYPlot) getChart().getXYPlot();
		plot.setDomainPannable(false);
		plot.setRangePannable(false);
		plot.setDomainZoomable(false);
		plot.setRangeZoomable(false);
		// The pan and zoom flags are set before the inherited chart setup runs.
		initializeChart();

		SwtThumbnail thumbnail = new SwtThumbnail(this, SWT.TRANSPARENT);
		thumbnail.setLayoutData(new SwtChartLayoutData(5000));
		thumbnail.subscribe((ResizeEventSubscriber) (ResizeEvent e) -> {
			// The model is paused before the range changes, even when the guard below then skips
			// the update.
			getChartModel().setPaused(true);
			long lower = pixelToValue(e.getX());
			long upper = pixelToValue(e.getX() + e.getWidth());

			// A zero-width thumbnail maps both edges through the same pixel, so lower equals upper
			// and the model is left unchanged.
			if (lower < upper) {
				getChartModel().setViewableTimeRange(lower, upper);
			}
		});
	}

	@Override
	public void initializeChart() {
		super.initializeChart();

		// Auto-ranging therefore always falls back to the model's full time range, and zero
		// margins make it fill the plot edge to edge.
		getTimeAxis().setDefaultAutoRange(getChartModel().getTimeRange());
		getTimeAxis().setLowerMargin(0.0f);
		getTimeAxis().setUpperMargin(0.0f);
		getChart().setPadding(new RectangleInsets(0.0f, 0.0f, 0.0f, 0.0f));
		getTimeAxis().addChangeListener( (AxisChangeEvent event) -> {
			// The layout is deferred with asyncExec, so it runs after the axis change has finished
			// notifying its listeners.
			getDisplay().asyncExec(() -> requestLayout(true));
		});
	}

}
