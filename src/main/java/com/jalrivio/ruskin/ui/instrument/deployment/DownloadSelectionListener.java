/*
 * Handles the download button for a logger model. A click during a download posts a cancellation
 * event and stops it. Otherwise the click posts a request event and builds DownloadProperties from
 * the serial ID, an append target found by dataset thumbprint, and the deployments. It then
 * decides between appending and a new file, either automatically from a preference or through
 * AppendDownloadDialog. A new file comes from a save-as dialog, and its directory becomes the
 * stored data directory. The properties are stamped with logger status, download time and clock
 * drift before startDownload is called.
 */
package com.jalrivio.ruskin.ui.instrument.deployment;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadCancelledEvent;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadRequestedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.ui.dialogs.AppendDownloadDialog;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class DownloadSelectionListener extends SelectionAdapter {
	private final ClientL2Model instrument;

	private static final Logger LOG = Logger.getLogger(DownloadSelectionListener.class);

	public DownloadSelectionListener(ClientL2Model instrument) {
		Objects.requireNonNull(instrument);

		this.instrument = instrument;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (instrument.isDownloading()) {
			cancelDownload();
		}
		else {
			downloadSelected();
		}
	}
	
	private void cancelDownload() {
		LOG.info("Cancelling instrument download");
		EventManager.async(new DownloadCancelledEvent(this, instrument.getSerialID()));
		stopDownload();	
	}
	
	private void download(DownloadProperties properties) {
		// -1 means no dialog was shown. Dialog result 1 skips the download, 2 selects a new file,
		// and any other code appends to the existing file.
		int returnCode = -1;
		boolean downloadToNewFile = true;

		if (properties.isIncremental()) {
			if (RBRPreferences.isAutoAppendDownload()) {
				downloadToNewFile = false;
			}
			else {
				returnCode = new AppendDownloadDialog(properties.getAppendToFile().getFile()).open();
				downloadToNewFile = (returnCode == 2);
				if (downloadToNewFile) {
					// Clears the append target so the properties no longer name the existing file
					// once a new one is chosen.
					properties.setIncrementalFile(null);
				}
			}
		}

		if (downloadToNewFile) {
			String fullfilename = FileUtilities.saveAsDialog(RBRFileTypeID.RSK,
					FilenameUtils.getSuggestedFilename(instrument.getSerialID()), 
					RBRPreferences.getDataStoreDirectory());
			// A null name means the save dialog was dismissed. This is handled like a cancel
			// click: a cancellation event is posted and stopDownload is called.
			if (fullfilename == null) {
				cancelDownload();
				return;
			}
			properties.setFilePath(fullfilename);
			// Splits at the last separator. For example, "/data/x.rsk" gives the directory "/data"
			// and the file name "x.rsk".
			String dir = fullfilename.substring(0, 
					fullfilename.lastIndexOf(System.getProperty("file.separator")));
			RBRPreferences.setDataStoreDirectory(dir);
			properties.setFileName(fullfilename.replace(dir+System.getProperty("file.separator"), ""));
		}
		
		// Only dialog result 1 stops the download here; -1, with no dialog shown, proceeds.
		if (returnCode != 1) {
			properties.setLoggerStatus(getInstrumentState().getLoggerString());
			properties.setTimeOfDownload(instrument.getTimeOrCurrent());
			// Positive when the instrument clock is ahead of the host. For example, an instrument
			// 2 s ahead gives +2000 ms.
			properties.setLoggerTimeDrift(properties.getTimeOfDownload() - System.currentTimeMillis());
			startInstrumentDownload(properties);
		}
	}
	
	private void downloadSelected() {
		LOG.info("Starting instrument download");
		// Posted before any dialog, so a later dismissed save dialog results in a request event
		// followed by a cancellation event.
		EventManager.async(new DownloadRequestedEvent(this, instrument.getSerialID()));
		
		DownloadProperties properties = getDownloadProperties();
		
		download(properties);
	}

	private DownloadProperties getDownloadProperties() {
		DownloadProperties properties = new DownloadProperties();
		properties.setSupportsVariableBaudRates(true);
		// download() later reads this target through isIncremental and getAppendToFile to decide
		// whether to offer appending.
		properties.setIncrementalFile(FileUtilities.getAppendToFile(instrument.getSerialID(), instrument.getDatasetThumbprint()));
		properties.setDatasets(instrument.getDeployments().stream().map(d -> new Dataset(d)).collect(Collectors.toList()));
		return properties;
	}
	
	private InstrumentState getInstrumentState() {
		try {
			return instrument.getInstrumentState();
		} catch (RBRFatalException e) { 
			LOG.error("Failed to get instrument state: "+e.getMessage());
			// Falls back to UNKNOWN so the download can still start, recording an unknown logger
			// status.
			return Gen4InstrumentState.UNKNOWN;
		}	
	}
	
	private void startInstrumentDownload(DownloadProperties properties) {
		try {
			instrument.startDownload(properties);
		} catch (RBRFatalException | RBRErrorException | RBRWarningException e) {
			// Start failures are only logged, at info level.
			LOG.info("Failed to start instrument download: "+ e.getMessage());
		}
	}
	
	private void stopDownload() {
		try {
			instrument.stopDownload();
		} catch (RBRFatalException | RBRErrorException | RBRWarningException e) {
			LOG.error("Failed to stop download: " +e.getMessage());
		}
	}
}
