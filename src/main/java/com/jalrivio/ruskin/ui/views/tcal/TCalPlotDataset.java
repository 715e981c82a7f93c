package com.jalrivio.ruskin.ui.views.tcal;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.views.tcal.TCalStaticPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import com.jalrivio.ruskin.ui.views.navigator.controller.PlotDataset;

import org.apache.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;

/**
 * Same flow as PlotDataset, but it opens the TCal static view and hands over the standard sample
 * size before the dataset.
 */
public class TCalPlotDataset extends PlotDataset {

	private static final Logger	LOG	= Logger.getLogger(TCalPlotDataset.class);

	/**
	 * May be null; it is passed to the view unchecked.
	 */
	protected Integer			stdSampleSize;

	public TCalPlotDataset(IWorkbenchWindow window, IDataset dataset, boolean focus,
			Integer stdSampleSize) {
		super(window, dataset, focus);
		this.stdSampleSize = stdSampleSize;
	}

	@Override
	public void run() {

		// A new secondary id makes showView open another instance of the view rather than bring
		// back one already open.
		String secondaryId = Integer.toString(AbstractPlotView.getNextInstanceId());
		TCalStaticPlotView view;
		// Ends the wait once the chart reports DRAWING_FINISHED.
		ChartProgressListener l = event -> {
			switch (event.getType()) {
				case ChartProgressEvent.DRAWING_STARTED: {
					LOG.debug("PLOTDATASET: chart drawing started"); //$NON-NLS-1$
					break;
				}
				case ChartProgressEvent.DRAWING_FINISHED: {
					LOG.debug("PLOTDATASET: drawing completed successfully"); //$NON-NLS-1$
					// This is what ends the wait loop below once the chart has drawn.
					setDone(true);
					break;
				}
				default: {}
			}
		};
		try {

			view = (TCalStaticPlotView) window.getActivePage().showView(TCalStaticPlotView.ID,
					secondaryId, focus ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE);
			view.setName(dataset.getFilenamePlain());
			view.setSecondaryViewId(secondaryId);
			// The listener is added before setDataset, so the first draw that dataset triggers is
			// not missed.
			view.getChartPanel().addChartProgressListener(l);
			LOG.debug("ADDED Progress listener");//$NON-NLS-1$
			// The sample size is set before the dataset, so it is already in place when the
			// dataset is handed over.
			view.setStdSampleSize(stdSampleSize);
			view.setDataset(dataset);

		} catch (PartInitException e) {
			LOG.error(e.getMessage());
			view = null;
			// No chart exists to report DRAWING_FINISHED, so without this the wait below would
			// never end.
			setDone(true); // stop anyway
		}

		// Blocks the calling thread, polling every 250 ms, until the first drawing finishes or the
		// view failed to open.
		while (!isDone()) {
			LOG.debug("waiting 250ms for charting to complete..."); //$NON-NLS-1$
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				LOG.error(e.getMessage());
				// An interrupt ends the wait as well.
				setDone(true); // stop just in case
			}
		}

		if (view != null) {
			// Removed so later redraws of the same chart do not call setDone on this task again.
			view.getChartPanel().removeChartProgressListener(l);
		}

	}

}
