/*
 * Toggles a single button between downloading the latest dataset and cancelling that download.
 * When the download starts, the button gets the cancel label, the progress composite is cleared,
 * and a centred progress bar is added and sized to fit beside the button bar. A runnable then
 * polls the model's progress on the UI thread every 10 ms until the download reaches 100 or is
 * cancelled. It then disposes the bar and, unless the download was cancelled, shows a completion
 * label. A second click restores the label, stops the download and posts a cancellation event.
 */
package com.jalrivio.ruskin.ui.instrument.deployment;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadCancelledEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRProgressBar;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;

public class DownloadLatestDatasetListener extends SelectionAdapter {
	private static final Logger LOG = Logger.getLogger(DownloadLatestDatasetListener.class);

	private static final int UPDATE_INTERVAL_MS = 10;
	private static final int TOTAL_DOWNLOAD_PROGRESS = 100;

	/**
	 * Replaced on every start; the polling runnable reads this field on each run, so it follows
	 * the most recently created bar.
	 */
	private ProgressBar progressBar;
	private final Composite progressComposite;
	private final Gen4ClientModel instrument;

	public DownloadLatestDatasetListener(Gen4ClientModel instrument, Composite progressComposite) {
		this.instrument = instrument;
		this.progressComposite = progressComposite;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		// Assumes the listener is attached to a Button; any other widget throws ClassCastException
		// here.
		Button widget = (Button) event.widget;
		
		// The model's downloading flag, not the button label, decides whether this click cancels
		// or starts.
		if (instrument.isDownloading()) {
			widget.setText(Messages.DeploymentButtonBar_DOWNLOAD_LATEST);
			stopDownload();
            return;
		}
		
		widget.setText(Messages.L2EnableListener_CANCEL_LABEL);
		// Because this handler runs on the UI thread, asyncExec defers the first poll until after
		// downloadLatestDataset below has been called.
		startProgressMonitoring();
		
		instrument.downloadLatestDataset();
	}

	private void startProgressMonitoring() {
		// Removes an earlier bar or completion label so the composite holds only the new bar.
		WidgetUtilities.disposeChildren(progressComposite);
		
		progressBar = RBRProgressBar.getCentered(progressComposite, TOTAL_DOWNLOAD_PROGRESS);
		adjustProgressBarWidth(progressBar);
		
		Display.getDefault().asyncExec(new ProgressUpdateRunnable());
	}
	
	private void adjustProgressBarWidth(ProgressBar progressBar) {
		if (!WidgetUtilities.isAccessible(progressBar)) {
			return;
		}

		// Space left in the card beside the button bar. For example, with a card 600 wide, a
		// margin of 20 and a button bar of 400, this gives 180 for the hint below.
		int cardWidth = progressComposite.getParent().getParent().getBounds().width - Card.CONTENT_MARGIN_WIDTH;
		int buttonBarWidth = progressComposite.getParent().getBounds().width;

		GridData gd = (GridData) progressBar.getLayoutData();
		gd.widthHint = Math.min(progressBar.getBounds().width, cardWidth - buttonBarWidth);
		progressBar.requestLayout();
	}
	
	private void stopDownload() {
		try {
			instrument.stopDownload();
			// The cancellation event is posted only if stopDownload returned without throwing.
			EventManager.async(new DownloadCancelledEvent(this, instrument.getSerialID()));
		} catch (RBRFatalException | RBRErrorException | RBRWarningException e) {
			LOG.error("Failed to stop download");
		}
	}
	
	private class ProgressUpdateRunnable implements Runnable {
		@Override
		public void run() {
			// Ends the polling chain once the bar has been disposed, for example by a later start
			// clearing the composite.
			if (!WidgetUtilities.isAccessible(progressBar)) {
				return;
			}
			
			try {
				// The cast truncates, so 99.9 becomes 99 and polling continues until the model
				// reports a full 100.
				int progress = (int) instrument.getDownloadProgress();
				progressBar.setSelection(progress);

				if (!instrument.wasDownloadCanceled() && progress < TOTAL_DOWNLOAD_PROGRESS) {
					Display.getDefault().timerExec(UPDATE_INTERVAL_MS, this);
					return;
				}

				// Reached when the download completes or is cancelled.
				progressBar.dispose();
				
				if (!instrument.wasDownloadCanceled()) {
					RBRLabel.getDescription(progressComposite, Messages.DownloadLatestDatasetListener_COMPLETED);
					progressComposite.requestLayout();
				}
			} 
			catch (RBRInstrumentException e) {
				// An exception ends the chain without rescheduling and leaves the bar showing its
				// last value.
				LOG.error("Unable to update instrument download progress: " + e.getMessage());
			}
		}
	}
}
