/*
 * Opens a new chart view for a dataset in the active workbench page and hands the dataset to it,
 * and is run as a Runnable. run() takes a fresh instance id as the view's secondary id, so each
 * run opens a separate chart view. When the dataset is an RSKDataset and the view is a ChartPart,
 * the two are linked both ways: the dataset gets the view and the view gets the dataset wrapped in
 * a ChartableInstrument. Any other combination links nothing and raises no error. An exception is
 * logged and ends the run.
 */
package com.jalrivio.ruskin.ui.views.logger2;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.charting.ui.widget.ChartableInstrument;

import org.apache.log4j.Logger;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class L2PlotDataset implements Runnable {

	private static final Logger		LOG		= Logger.getLogger(L2PlotDataset.class);

	protected final IWorkbenchWindow	window;
	protected final IDataset		dataset;
	/**
	 * Starts true, so the wait loop in run() only spins if setDone(false) was called before it is
	 * reached.
	 */
	protected boolean				done	= true;
	protected boolean				focus;

	public L2PlotDataset(IWorkbenchWindow window, IDataset dataset, boolean focus) {
		this.window = window;
		this.dataset = dataset;
		this.focus = focus;
	}

	public boolean isDone() {
		return done;
	}

	@Override
	public void run() {

		String secondaryId = Integer.toString(AbstractPlotView.getNextInstanceId());

		try {

			// VIEW_ACTIVATE brings the new view to the front; VIEW_CREATE creates it without
			// taking focus.
			IViewPart part = window.getActivePage()
					.showView("com.jalrivio.ruskin.rcp.ui.views.chart", secondaryId, focus ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE); //$NON-NLS-1$
			if (dataset instanceof RSKDataset) {
				RSKDataset l2dataset = (RSKDataset) dataset;
				if (part instanceof ChartPart) {
					ChartPart chartPart = (ChartPart) part;
					chartPart.setSecondaryViewId(secondaryId);
					l2dataset.setPlotView(chartPart);
					chartPart.setDataset(null, new ChartableInstrument(l2dataset, null));
					setDone(true); // success!
				}
			}

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			setDone(true); // stop anyway
		}

		// Polls every 10 ms until another caller sets done to true; an interrupt also sets it so
		// the loop cannot hang on interruption.
		while (!isDone()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				LOG.error(e.getMessage());
				setDone(true); // stop just in case
			}
		}

	}

	public void setDone(boolean done) {
		this.done = done;
	}

}
