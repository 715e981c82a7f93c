package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.ConstrainedRange;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.RuskinXYPlot;
import com.jalrivio.ruskin.ui.charting.ui.widget.event.AutorangeEvent;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.Range;

/**
 * Detail chart: pannable and zoomable, and it pushes every change to its time axis into the shared
 * chart model.
 */
public class SlaveSwtChart extends SwtChart {

	public SlaveSwtChart(Composite parent, int style, DatasetChartingModel model) {
		super(parent, style, model);
		setOrientationLocked(false);
		RuskinXYPlot plot = (RuskinXYPlot) getChart().getXYPlot();
		plot.setDomainZoomable(true);
		plot.setRangeZoomable(true);
		plot.setDomainPannable(true);
		plot.setRangePannable(true);

		initializeChart();
	}

	@Override
	public void initializeChart() {
		super.initializeChart();

		getTimeAxis().addChangeListener((AxisChangeEvent event) -> {
			// Keep the chart model's visible range in sync with the time axis range.
			// * If we are viewing more data than the current dataset has, the axis is bound
			//   to the dataset's time range without notifying listeners.
			// * The model's viewable range then follows the axis range on the GUI thread.
			
			Range maxRange = getChartModel().getTimeRange();
			Range r = getTimeAxis().getRange();
			Range range = ConstrainedRange.constrain(r, maxRange);

			if (!range.equals(r)) {
				// notify=false keeps this correction from firing this listener again; the next
				// pass then finds the range already constrained.
				getTimeAxis().setRange(range, /* notify= */false, /* turnOffAutoRange= */false);
			}
			final Range v = getTimeAxis().getRange();
			if (!v.equals(getChartModel().getViewableTimeRange())) {
				Runnable runnable = () -> {
					// Data is regenerated for the current pixel width before the new range is
					// published, so subscribers see matching data.
					generateData(getSize().x);
					getChartModel().setViewableTimeRange(v);
				};

				// Axis changes can come from non-UI threads, and widget access such as getSize
				// must run on the display thread.
				if (Display.getDefault().getThread() != Thread.currentThread()) {
					Display.getDefault().asyncExec(runnable);
				} else {
					runnable.run();
				}
			}
		});

		// Publish autorange events whenever a range axis changes.
		for (int i = 0; i < getChart().getXYPlot().getRangeAxisCount(); ++i) {
			getChart().getXYPlot().getRangeAxis(i).addChangeListener((AxisChangeEvent event) ->
			publish(new AutorangeEvent(this, ((ValueAxis) event.getAxis()).isAutoRange())));
		}
		getTimeAxis().setDefaultAutoRange(getChartModel().getTimeRange());
		getTimeAxis().setTimeZone(getChartModel().getTimeZone());

		// With more than one domain axis the plot is laid out horizontally.
		getChart().getXYPlot().setOrientation(
				getChart().getXYPlot().getDomainAxisCount() > 1 ?
						PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL);
	}
}
