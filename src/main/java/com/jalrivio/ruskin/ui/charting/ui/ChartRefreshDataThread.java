/*
 * Waits for the chart's dataset to finish reprocessing, then rebuilds the sample manager's caches,
 * and finally reloads the chart's dataset at the stored time. Cache progress goes to the monitor
 * part through ThreadProgessMonitorWrapper, so this thread can report to a UI widget. The steps
 * run in this order so the caches are built from settled data before the chart reads them.
 */
package com.jalrivio.ruskin.ui.charting.ui;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.SampleManager;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.ProgressMonitorPart;

public class ChartRefreshDataThread extends Thread {

	private final ChartPart chart;
	private final long selectedTime;
	private final ProgressMonitorPart monitorPart;

	public ChartRefreshDataThread(ChartPart chart, long selectedSampleIndex, ProgressMonitorPart monitorPart) {
		this.chart = chart;
		// The sample-index argument is stored as given and passed unchanged to setDataset.
		this.selectedTime = selectedSampleIndex;
		this.monitorPart = monitorPart;
	}

	@Override
	public void run() {
		checkDatasetProcessingState();
		recreateCaches();
		chart.setDataset(new NullProgressMonitor(), chart.getChartable(), selectedTime);
	}

	private synchronized void checkDatasetProcessingState() {
		try {
			while (chart.getDatasetModel().getDataset().isReprocessingData()) {
				// Polls every 10 ms until reprocessing is done.
				wait(10);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the wait ends early and run still goes on to rebuild
			// the caches.
			this.interrupt();
		}
	}

	private void recreateCaches() {
		final DatasetChartingModel chartingModel = chart.getDatasetModel();
		final SampleManager sampleManager = chartingModel.getSampleManager();

		sampleManager.recreateCaches(new ThreadProgessMonitorWrapper(monitorPart));
	}

}
