package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.ui.charting.event.ResizeEvent;
import com.jalrivio.ruskin.ui.charting.event.ResizeEventSubscriber;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.RuskinXYPlot;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jfree.data.Range;
import org.jfree.ui.RectangleInsets;

/**
 * A thumbnail {@link SwtChart} showing the whole time range, with a resizable
 * thumbnail that selects the viewable time range of the chart model.
 *
 */
public class ThumbnailChart extends SwtChart {
	private static final Logger LOG = Logger.getLogger(ThumbnailChart.class);

	// Tracks the last data range and the previous active channels.
	// Only re-render the thumbnail if either of them has changed.
	private Range lastDataRange;
	/**
	 * The previous list starts empty so the first identity check against the model's list reports
	 * a change.
	 */
	private List<Channel> currentActiveChannels, previousActiveChannels = Collections.emptyList();

	public ThumbnailChart(final Composite parent, final int style, final DatasetChartingModel model) {
		super(parent, style, model);

		this.setOrientationLocked(true);
		this.setAxesAllowed(false);
		RuskinXYPlot plot = (RuskinXYPlot) getChart().getXYPlot();
		plot.setDomainPannable(false);
		plot.setRangePannable(false);
		plot.setDomainZoomable(false);
		plot.setRangeZoomable(false);

		initializeChart();

		final SwtThumbnail thumbnailCanvas = new SwtThumbnail(this, SWT.TRANSPARENT);
		thumbnailCanvas.setLayoutData(new SwtChartLayoutData(5000));

		thumbnailCanvas.subscribe(new ResizeEventSubscriber() {
			@Override
			public void resize(final ResizeEvent event) {
				// The new range is applied while the model is paused; it is unpaused again even
				// when the range is rejected.
				getChartModel().setPaused(true);
				// Both edges of the thumbnail are converted from pixels to time values.
				long lower = ThumbnailChart.this.pixelToValue(event.getX());
				long upper = ThumbnailChart.this.pixelToValue(event.getX() + event.getWidth());

				// Only apply the range if its bounds are distinct and ordered
				if (lower < upper) {
					getChartModel().setViewableTimeRange(lower, upper);
				}
				getChartModel().setPaused(false);
			}
		});
	}

	/**
	 * The thumbnail is only regenerated when the time-axis range or the active channel list has
	 * changed.
	 */
	@Override
	public void generateData(double threshold) {
		Range currentDataRange = getTimeAxis().getRange();
		// The range is compared first, so the channel cache is refreshed only when the range is
		// unchanged. A range change alone regenerates without updating that cache.
		if (currentDataRange.equals(lastDataRange) && renderersUnchanged()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Passing on re-generating Thumbnail data for %s", lastDataRange));
			}
			return;
		}
		// The range is recorded before generating, so the next call compares against this range.
		lastDataRange = currentDataRange;
		super.generateData(threshold);
	}

	@Override
	public String getChartName() {
		return "Thumbnail";
	}

	@Override
	public void initializeChart() {
		super.initializeChart();
		// Get the axis ready to apply auto-range
		getTimeAxis().setDefaultAutoRange(getChartModel().getTimeRange());
		
		// We don't want any margins.
		getTimeAxis().setLowerMargin(0);
		getTimeAxis().setUpperMargin(0);
		getChart().setPadding(new RectangleInsets(0, 0, 0, 0));

		// Chart needs to be redrawn (requestLayout) when the time axis
		// changes
		getTimeAxis().addChangeListener(e -> getDisplay().asyncExec(() -> {
			requestLayout(true);
		}));
	}

	/**
	 * Tests whether the list of active channels of the chart model is still the same instance as the cached one.
	 * If it is not, the cache is updated and false is returned, otherwise true is returned.
	 */
	private boolean renderersUnchanged() {
		// Comparison is by reference. A new list with equal contents counts as a change, and an
		// in-place edit of the same list does not.
		currentActiveChannels = getChartModel().getActiveChannels();
		if (currentActiveChannels != previousActiveChannels) {
			previousActiveChannels = currentActiveChannels;
			return false;
		}
		return true;
	}
}
