/*
 * Recomputes the data for one SwtChart. It downsamples the model's active schedules with the given
 * algorithm and combines the result using the model's merge lists. It then attaches the
 * channel-schedule map, lets the model calculate over it, and hands it to the chart with the
 * stored range. The chart model is read again at each step, so the job uses whatever schedules are
 * active when it runs.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.sample.DownsampleAlgorithm;
import com.jalrivio.ruskin.data.model.sample.ScheduleSampleData;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Downsamples and merges schedule data for a SwtChart, then
 * writes it to the SwtChart
 */
public class Downsampler implements Runnable {
	private static final Logger LOG = Logger.getLogger(Downsampler.class);

	private final SwtChart chart;
	private final ComparableDateRange range;
	private final DownsampleAlgorithm algorithm;

	public Downsampler(
			SwtChart chart,
			ComparableDateRange range,
			DownsampleAlgorithm algorithm
	) {
		this.chart = chart;
		this.range = range;
		this.algorithm = algorithm;
	}

	@Override
	public final void run() {
		IProgressMonitor progressMonitor = new NullProgressMonitor();
		try {
			ScheduleSampleData data = getDownsampledData(progressMonitor);
			mergeScheduleData(data);
			data.setChannelScheduleMap(chart.getChartModel().getChannelScheduleMap());
			chart.getChartModel().calculate(data);
			chart.setChartData(data, range);
		} catch (InterruptedException e) {
			progressMonitor.setCanceled(true);
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			LOG.error(String.format("Downsample error: [%s]", e.getMessage()));
		}
	}

	private ScheduleSampleData getDownsampledData(
			IProgressMonitor progressMonitor) throws InterruptedException {
		long t0 = System.currentTimeMillis();
		ScheduleSampleData data = algorithm.getDownsampledData(
				chart.getChartModel().getActiveSchedules(), progressMonitor);
		LOG.debug(String.format("Downsample for %s %s took %d ms",
				chart.getClass().getSimpleName(),
				chart.getChartModel().getViewableTimeRange(),
				System.currentTimeMillis() - t0));
		return data;
	}

	private void mergeScheduleData(ScheduleSampleData data) {
		long t0 = System.currentTimeMillis();
		data.combine(chart.getChartModel().getScheduleMergeLists());
		// Merge time is logged only above 150 ms, while downsample time is always logged at debug
		// level.
		if ((System.currentTimeMillis() - t0) > 150) {
			LOG.debug(String.format(
					"Merging Downsample schedule data took %d ms",
					System.currentTimeMillis() - t0));
		}
	}
}
