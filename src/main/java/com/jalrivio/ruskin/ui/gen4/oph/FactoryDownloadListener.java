/*
 * Makes one widget act as a download/cancel toggle for a Gen4 instrument, choosing by whether the
 * model reports a download in progress. Starting runs the start callback, posts an asynchronous
 * download-requested event with the serial ID, then asks the model for its latest dataset.
 * Cancelling stops the download and runs the finish callback in every case.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadRequestedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class FactoryDownloadListener extends SelectionAdapter {

	private static final Logger LOG = Logger.getLogger(FactoryDownloadListener.class);
	
	private final Gen4ClientModel instrument;
	private final Runnable onDownloadStart;
	private final Runnable onDownloadFinish;

	public FactoryDownloadListener(Gen4ClientModel instrument, Runnable onDownloadStart, Runnable onDownloadFinish) {
		this.instrument = instrument;
		this.onDownloadStart = onDownloadStart;
		this.onDownloadFinish = onDownloadFinish;
	}

	public void widgetSelected(SelectionEvent e) {
		if (instrument.isDownloading()) {
			cancelDownload();
		} else {
			downloadSelected();
		}
	}

	private void cancelDownload() {
		LOG.info("Cancel download pressed");
		try {
			if (instrument.isDownloading())
				instrument.stopDownload();
		} catch (RBRInstrumentException e1) {
			LOG.error("Unable to cancel download: " + e1.getMessage());
		} finally {
			// Placed in finally so the finish callback fires whether the stop succeeded, threw, or
			// the download had already ended by the time of the re-check.
			onDownloadFinish.run();
		}
	}

	private void downloadSelected() {
		LOG.info("Starting download");

		onDownloadStart.run();

		EventManager.async(new DownloadRequestedEvent(this, instrument.getSerialID()));
		instrument.downloadLatestDataset();
	}
}
