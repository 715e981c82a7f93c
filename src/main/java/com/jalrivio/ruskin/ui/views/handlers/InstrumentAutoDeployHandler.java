/*
 * Runs a stop, download and deploy sequence on a connected instrument in the background when the
 * autodeploy command is executed. execute reads the command's flags, finds a real ClientL2Model
 * for the named instrument and starts a daemon thread that waits until the instrument has finished
 * initialising. That thread then calls stop, download and deploy in that order, each of which
 * polls the instrument state every 100 ms. Each step posts a started event and a finished event
 * carrying its message and error flag. The client's auto-deploying flag is set for the whole run.
 */
package com.jalrivio.ruskin.ui.views.handlers;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAutoDeployEvent.AutoDeployEventType;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAutoDeployFinishedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAutoDeployStartedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.AppendToFile;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.io.FileDownloadUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.views.navigator.controller.ApplicationManager;

import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handles the autodeploy command
 */
public class InstrumentAutoDeployHandler extends AbstractHandler {

	/** Logger for this class. */
	private static final Logger LOG = Logger.getLogger(	InstrumentAutoDeployHandler.class);

	public static final String COMMAND = "com.jalrivio.ruskin.rcp.command.instrument.autodeploy";
	/**
	 * Each parameter value is read with Boolean.parseBoolean, so only a case-insensitive "true"
	 * turns a step on; a missing parameter gives null and so counts as false.
	 */
	public static final String PARAMETER_DEPLOY = "com.jalrivio.ruskin.rcp.command.instrument.autodeploy.parameter.deploy";
	public static final String PARAMETER_DOWNLOAD = "com.jalrivio.ruskin.rcp.command.instrument.autodeploy.parameter.download";
	public static final String PARAMETER_STOP = "com.jalrivio.ruskin.rcp.command.instrument.autodeploy.parameter.stop";
	public static final String PARAMETER_INSTRUMENT = "com.jalrivio.ruskin.rcp.command.instrument.autodeploy.parameter.instrument";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String instrumentName = event.getParameter(PARAMETER_INSTRUMENT);
		String stopParameter = event.getParameter(PARAMETER_STOP);
		String downloadParameter = event.getParameter(PARAMETER_DOWNLOAD);
		String deployParameter = event.getParameter(PARAMETER_DEPLOY);

		boolean stop = Boolean.parseBoolean(stopParameter);
		boolean isConnectedViaCervello = RBRManager.getInstance().isCervelloInstrument(instrumentName);
		// An instrument that RBRManager reports as connected through Cervello is downloaded even
		// when the download parameter is absent or false.
		boolean download = Boolean.parseBoolean(downloadParameter) || isConnectedViaCervello;
		boolean deploy = Boolean.parseBoolean(deployParameter);

		//If we're not stopping, downloading or deploying, we shouldn't be here. Bail out.
		if (!stop && !download && !deploy) return null;

		// Simulated instruments, unknown names (null) and instruments that are not a ClientL2Model
		// are ignored, and the command still returns null.
		IInstrument instrument = ApplicationManager.getSingleton().getLocalInstrumentManager().getRegistry().getInstrument(instrumentName);
		if(instrument != null && !instrument.isSimulated() && instrument instanceof ClientL2Model) {
			ClientL2Model client = (ClientL2Model) instrument;
			// The flag is set on the calling thread before the worker starts and is cleared by the
			// worker after the sequence ends, whether it succeeded or threw.
			client.setAutoDeploying(true);
			Runnable r = () -> {
			try {
					// Polls every 100 ms until initialisation ends, then runs the steps once and
					// leaves through the break; there is no timeout.
					while (true) {
						if (!client.isInitialising()) {
							// Deploy implies a stop first; for example, deploy=true and
							// download=false on a Cervello instrument gives stop, then download
							// (forced), then deploy.
							if (stop || deploy) {
								stop(client);
							}
							if (download) {
								download(client);
							}
							if (deploy) {
								deploy(client);
							}
							break;
						} else {
							Thread.sleep(100);
						}
					}
				} catch(Exception e) {
					// Any step that throws ends the sequence here, so a failed download means
					// deploy is not attempted.
					LOG.error(e.getMessage(), e);
					// Restores the interrupt status that Thread.sleep cleared when it threw.
					if (e instanceof InterruptedException) Thread.currentThread().interrupt();
				}
				((ClientL2Model)instrument).setAutoDeploying(false);
			};

			Thread t = new Thread(r, "Autoconfigure");
			// As a daemon, the worker does not keep the JVM alive if the application exits
			// mid-sequence.
			t.setDaemon(true);
			t.start();
		}
		return null;
	}

	/**
	 * Prepares a new deployment description on the client, writes it to the instrument, checks
	 * power and enables logging, then waits until the instrument reports logging enabled.
	 */
	private static void deploy(ClientL2Model client) throws RBRInstrumentException, InterruptedException {

		new EventManager().post(new InstrumentAutoDeployStartedEvent(client, client, AutoDeployEventType.DEPLOY));

		// Stops again if logging is still enabled, since deploy can be reached with the instrument
		// already running.
		if (client.getInstrumentState().isEnabled())
			stop(client);

		// The description and, for Gen4, the dataset label are updated locally before
		// writeDescriptionToLogger sends them to the instrument.
		client.updateDescriptionWithDeployment();
		updateGen4datasetLabel(client);

		try {
			if (!client.writeDescriptionToLogger()) {

				// Listeners are notified on the failure path too, so views refresh to the client's
				// current description.
				client.notifyInstrumentChangeListeners(InstrumentOperation.INSTRUMENT_CHANGE, true);
				client.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, true);

				new EventManager().post(new InstrumentAutoDeployFinishedEvent(client, client, "Failed to write description to logger.", true, AutoDeployEventType.DEPLOY));
				throw new RBRFatalException(client.getErrorMessage());
			}

			client.notifyInstrumentChangeListeners(InstrumentOperation.INSTRUMENT_CHANGE, true);
			client.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, true);

			if(!client.checkPowerRequirements()) throw new RBRFatalException("Insufficient power for deployment.");

			client.setLoggingEnabled(true);

			// There is no timeout: this waits until the instrument state reports enabled.
			while(!client.getInstrumentState().isEnabled()) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// Any failure in this block, including the power check, is reported as a DEPLOY
			// finished event with the error flag set and then rethrown as RBRFatalException with
			// the same message.
			new EventManager().post(new InstrumentAutoDeployFinishedEvent(client, client, e.getMessage(), true, AutoDeployEventType.DEPLOY));
			throw new RBRFatalException(e.getMessage());
		}

		new EventManager().post(new InstrumentAutoDeployFinishedEvent(client, client,	AutoDeployEventType.DEPLOY));
	}

	/**
	 * Downloads from the instrument into a file chosen by getDownloadProperties, blocks until the
	 * download finishes or is cancelled, and reports the outcome in a DOWNLOAD finished event.
	 */
	private static void download(ClientL2Model client) throws InterruptedException, RBRInstrumentException {
		new EventManager().post(new InstrumentAutoDeployStartedEvent(client, client,	AutoDeployEventType.DOWNLOAD));

		while(client.isInitialising()) {
			Thread.sleep(100);
		}

		DownloadProperties downloadProperties = getDownloadProperties(client);
		downloadProperties.setOpenFileWhenFinished(RBRPreferences.isAutoDeployOpenOnDownload());
		boolean error = true;
		String message = "";

		try {
			client.startDownload(downloadProperties);
			// startDownload returns while the transfer continues, so this polls until it finishes
			// or the user cancels.
			while(client.isDownloading() && !client.wasDownloadCanceled()) {
				Thread.sleep(100);
			}
			// Reached only if startDownload and the wait did not throw; otherwise error stays true
			// and message holds the exception text.
			error = false;
		} catch (Exception e) {
			message = e.getMessage();
		}

		// Cancellation overrides a normal finish: the step is marked as an error and later steps
		// are skipped by the throw below.
		if(client.wasDownloadCanceled()) {
			error = true;
			message = String.format("The download was cancelled.");
		}

		EventManager.async(new InstrumentAutoDeployFinishedEvent(client, client, message, error, AutoDeployEventType.DOWNLOAD));

		if (error)
			throw new RBRFatalException(message);
	}

	/**
	 * Builds download settings for the two client kinds. A Gen4 client gets a file named after its
	 * latest dataset, and may be appended to an existing file when the auto-append preference is
	 * on. Any other client gets either an existing file to append to or a new unique file in the
	 * data store directory.
	 */
	private static DownloadProperties getDownloadProperties(ClientL2Model client) {
		DownloadProperties downloadProperties = new DownloadProperties();
		Dataset dataset = null;

		if (client instanceof Gen4ClientModel) {
			dataset = ((Gen4ClientModel) client).getLatestDataset().orElse(null);
			Gen4DownloadProperties gen4Properties = new Gen4DownloadProperties();
			// With no dataset on the Gen4 client, the properties are returned at once, with no
			// file location set and no dataset added.
			if (dataset == null) {
				return gen4Properties;
			}
			gen4Properties.setFilePath(RBRPreferences.getDataStoreDirectory());
			gen4Properties.setFileName(FilenameUtils.getSuggestedAutoFilename(dataset.getLabel()));
			// The appendable map is cleared before scanning, so only files found for this dataset
			// are offered for appending.
			if (RBRPreferences.isAutoAppendDownload()) {
				// We are looking at all Gen4 datasets here. There is no need to deal with the
				// default dataset.
				gen4Properties.getAppendableDatasetsMap().clear();
				FileDownloadUtils.scanForAppendableFile(gen4Properties, dataset);
			}
			downloadProperties = gen4Properties;
		} else {
			// In this branch dataset is still null, so the lookup uses the "DEFAULT_DATASET" label
			// and the client's serial and dataset thumbprint.
			AppendToFile appendToFile = FileUtilities.getAppendFileOrTimeout(client.getSerialID(),
					dataset != null ? dataset.getLabel() : "DEFAULT_DATASET", dataset != null, client.getDatasetThumbprint());

			if (appendToFile != null) {
				downloadProperties.setIncrementalFile(appendToFile);
			} else {
				String suggestedfilename = dataset != null
						? FilenameUtils.getSuggestedAutoFilename(dataset.getLabel())
						: FilenameUtils.getSuggestedAutoFilename(client.getSerialID(),
								TimeUtils.formatInstantForFilename());

				// Starts from a name built from the serial and the current time, and asks
				// FilenameUtils for the first name in the data store directory that does not
				// already exist.
				Path path = FilenameUtils.getFirstUniqueFilename(RBRPreferences.getDataStoreDirectory(), suggestedfilename);
				downloadProperties.setFilePath(path.toString());
				downloadProperties.setFileName(path.getFileName().toString());
			}
		}
		// Without a dataset, a new Dataset named after the chosen file name is added, so the list
		// holds exactly one entry.
		if (dataset != null)
			downloadProperties.getDatasets().add(dataset);
		else
			downloadProperties.getDatasets().add(new Dataset(downloadProperties.getFileName()));
		return downloadProperties;
	}

	/**
	 * Starts a memory erase and blocks, polling every 100 ms, until the instrument state no longer
	 * reports erasing.
	 */
	public static void erase(ClientL2Model client) throws RBRFatalException, RBRErrorException, RBRInstrumentException, InterruptedException {
		client.eraseMemory();

		while(client.getInstrumentState().isErasing()) {
			Thread.sleep(100);
		}
	}

	/**
	 * Disables logging if it is enabled and waits for it to stop, posting STOP started and
	 * finished events around the work.
	 */
	private static void stop(ClientL2Model client) throws RBRFatalException, RBRErrorException, InterruptedException {

		new EventManager().post(new InstrumentAutoDeployStartedEvent(client, client,	AutoDeployEventType.STOP));

		while(client.isInitialising()) {
			Thread.sleep(100);
		}

		boolean error = true;
		String message = "";

		try {
			if(client.getInstrumentState().isEnabled()) {
				client.setLoggingEnabled(false);
				// Waits until both the enabled and the logging states clear, because disabling
				// logging does not take effect at once.
				while(client.getInstrumentState().isEnabled() || client.getInstrumentState().isLogging()) {
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			message = e.getMessage();
		}
		error = false;

		new EventManager().post(new InstrumentAutoDeployFinishedEvent(client, client, message, error, AutoDeployEventType.STOP));
		if (error)
			throw new RBRErrorException(message);
	}

	/**
	 * Gives a Gen4 client a dataset label built from its serial, logging start time and UTC
	 * offset; other clients are left unchanged.
	 */
	private static void updateGen4datasetLabel(ClientL2Model client) {
		// get dataset name
		if (!(client instanceof Gen4ClientModel))
			return;
		Gen4ClientModel gen4Client = (Gen4ClientModel) client;
		String datasetName = FilenameUtils.getSuggestedFilenameForStartTime(gen4Client.getSerialID(), gen4Client.getLoggingStartTime(),gen4Client.getOffsetFromUtc());
		// Passing the existing dataset names makes the label distinct from every label the client
		// already holds.
		gen4Client.setDatasetLabel(FilenameUtils.getNextAvailableDatasetName(datasetName, gen4Client.getDatasetNames()));
	}
}
