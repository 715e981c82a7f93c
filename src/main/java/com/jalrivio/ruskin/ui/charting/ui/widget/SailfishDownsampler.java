/*
 * Runnable that downsamples the chart model's active schedules with the given algorithm, then
 * merges the schedule lists into the result. It then attaches the channel schedule map, runs the
 * model's calculate step, and hands the data to the chart with its date range. An interruption
 * cancels the monitor and re-sets the thread's interrupt flag; any other exception is logged and
 * the chart is left unchanged.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.sample.DownsampleAlgorithm;
import com.jalrivio.ruskin.data.model.sample.ScheduleSampleData;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SailfishDownsampler implements Runnable {
	private static final Logger LOG = Logger.getLogger(SailfishDownsampler.class);
	
	private final SwtChart chart;
	private final ComparableDateRange range;
	private final DownsampleAlgorithm algorithm;
	
	public SailfishDownsampler(final SwtChart chart, final ComparableDateRange range, final DownsampleAlgorithm algorithm) {
		this.chart = chart;
		this.range = range;
		this.algorithm = algorithm;
	}
	
	@Override
	public final void run() {
		// No progress is reported; the monitor is used only to carry cancellation.
		IProgressMonitor progressMonitor = new NullProgressMonitor();
			
		try {
			final ScheduleSampleData data = getDownsampledData(progressMonitor);
			mergeScheduleData(data);
			// Merging happens before the schedule map is attached and before calculate, so both
			// see the combined data.
			data.setChannelScheduleMap(chart.getChartModel().getChannelScheduleMap());
			chart.getChartModel().calculate(data);
			chart.setChartData(data, range);
		} catch (final InterruptedException ignored) {
			progressMonitor.setCanceled(true);
			// Restoring the interrupt flag lets the code that runs this task see the interruption.
			Thread.currentThread().interrupt();
		} catch (final Exception e) {
			// Log any other errors and carry on
			LOG.error(String.format("Downsample error: [%s]", e.getMessage()));
		}
	}
	
	private ScheduleSampleData getDownsampledData(final IProgressMonitor progressMonitor) throws InterruptedException {
		final long t0 = System.currentTimeMillis();
		final ScheduleSampleData data = algorithm.getDownsampledData(chart.getChartModel().getActiveSchedules(), progressMonitor);
		// The time logged covers only the algorithm call, not the merge.
		LOG.debug(String.format("Downsample for %s %s took %d ms", chart.getClass().getSimpleName(), chart.getChartModel().getViewableTimeRange(), System.currentTimeMillis() - t0));
		
		return data;
	}
	
	private void mergeScheduleData(final ScheduleSampleData data) {
		final long t0 = System.currentTimeMillis();
		data.combine(chart.getChartModel().getScheduleMergeLists());
		// The merge time is logged only when it exceeds 150 ms.
		if (System.currentTimeMillis() - t0 > 150) {
			LOG.debug(String.format("Merging Downsample schedule data took %d ms", System.currentTimeMillis() - t0));
		}
	}
}
