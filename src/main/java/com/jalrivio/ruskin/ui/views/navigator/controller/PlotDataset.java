/*
 * Opens a StaticPlotView for a dataset, names it after the dataset's plain filename and sets the
 * dataset on it. It then waits on the running thread until the chart signals that drawing has
 * finished. A ChartProgressListener added to the view's chart panel sets the done flag on
 * DRAWING_FINISHED, while run() polls that flag every 250 ms and removes the listener afterwards.
 * A PartInitException from opening the view is logged and ends the run. Each run takes a new
 * instance id as the view's secondary id, so repeated runs open separate views rather than reusing
 * one.
 */
package com.jalrivio.ruskin.ui.views.navigator.controller;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.views.StaticPlotView;

import org.apache.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;

public class PlotDataset implements Runnable {

	private static final Logger		LOG		= Logger.getLogger(PlotDataset.class);

	protected final IWorkbenchWindow	window;
	protected final IDataset		dataset;
	/**
	 * Starts true, so the wait in run() only happens if setDone(false) is called before it.
	 */
	protected boolean				done	= true;
	protected boolean				focus;

	public PlotDataset(IWorkbenchWindow window, IDataset dataset, boolean focus) {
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
		StaticPlotView view;
		// Runs on whichever thread fires chart progress events; only DRAWING_FINISHED changes
		// state.
		ChartProgressListener l = event -> {
			switch (event.getType()) {
				case ChartProgressEvent.DRAWING_STARTED: {
					LOG.debug("PLOTDATASET: chart drawing started"); //$NON-NLS-1$
					break;
				}
				case ChartProgressEvent.DRAWING_FINISHED: {
					LOG.debug("PLOTDATASET: drawing completed successfully"); //$NON-NLS-1$
					setDone(true);
					break;
				}
				default: {}
			}
		};
		try {

			// Only PartInitException is caught, so a non-StaticPlotView result fails the cast with
			// an uncaught ClassCastException.
			view = (StaticPlotView) window.getActivePage().showView("StaticPlotView", //$NON-NLS-1$
					secondaryId, focus ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE);
			view.setName(dataset.getFilenamePlain());
			view.setSecondaryViewId(secondaryId);
			// Registered before setDataset so a drawing that follows from setting the dataset can
			// release the wait.
			view.getChartPanel().addChartProgressListener(l);
			LOG.debug("ADDED Progress listener");//$NON-NLS-1$
			view.setDataset(dataset);

		} catch (PartInitException e) {
			LOG.error(e.getMessage());
			view = null;
			e.printStackTrace();
			setDone(true); //stop anyway
		}

		while (!isDone()) {
			LOG.debug("waiting 250ms for charting to complete..."); //$NON-NLS-1$
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				LOG.error(e.getMessage());
				setDone(true); //stop just in case
			}
		}

		// view is null only when opening it failed; no listener was attached in that case.
		if (view != null) {
			view.getChartPanel().removeChartProgressListener(l);
		}

	}

	public void setDone(boolean done) {
		this.done = done;
	}

}
