/*
 * Applies a factory configuration, looked up by part number, to a connected instrument and records
 * the result in Salesforce. The precondition requires the minimum firmware and then disables the
 * instrument. Execution first sets clientModel, which the later private methods read, then waits
 * for module interrogation to finish. It then loads the BOM configuration and the factory
 * description, checks that they are compatible, and runs UpdateJob under a modal progress dialog
 * on the UI thread. UpdateJob writes the descriptions to the logger and pushes the updated
 * instrument record and its attachments to Salesforce; each failing step marks the action failed
 * with a reason.
 */
package com.jalrivio.ruskin.serviceactions.jobs;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.api.serviceactions.config.FactoryConfigurationConfiguration;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.FileDescription;
import com.jalrivio.ruskin.data.configuration.json.JsonCreator;
import com.jalrivio.ruskin.data.configuration.json.JsonProcessor;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

public class FactoryConfigurationJob extends AbstractServiceActionJob {

	protected static final Logger LOG = Logger.getLogger(FactoryConfigurationJob.class);
	/**
	 * Key used to fetch the BOM configuration from ArenaManager in performUpgrade.
	 */
	private String partNumber;
	private String minimumFirmware;
	/**
	 * Set at the start of executeServiceAction; waitForModuleDiscovery and performUpgrade read it,
	 * so they must not run before it.
	 */
	private ClientL2Model clientModel;

	public FactoryConfigurationJob(ServiceAction action) {
		super(action);
		// The action's configuration must be a FactoryConfigurationConfiguration, otherwise the
		// constructor throws ClassCastException.
		FactoryConfigurationConfiguration configuration = (FactoryConfigurationConfiguration) action.getConfiguration();
		this.partNumber = configuration.getPartNumber();
		this.minimumFirmware = configuration.getMinimumFirmware();
	}

	@Override
	public void executeServiceAction(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		LOG.info("Checking instrument part number.");
		clientModel = getClientModel(serialNumber);
		// Runs before performUpgrade so the configured module list is refreshed before the factory
		// description is read.
		waitForModuleDiscovery();
		if (!performUpgrade()) {
			// Each false return from performUpgrade has already called markServiceActionFailed
			// with a specific reason; this call passes the inherited message field.
			markServiceActionFailed(message);
			return;
		}
		LOG.info("Marking service action complete.");
		reportProgess(monitor, Messages.ServiceAction_CLOSING, 10);
		markServiceActionComplete();
	}

	@Override
	protected void postConditionCheck(IProgressMonitor monitor) {
	}

	@Override
	protected void preConditionCheck(IProgressMonitor monitor) {
		// The && short-circuits, so disableInstrument is only called when the firmware meets the
		// minimum.
		isRunnable = instrumentHasFirmware(this.minimumFirmware) && disableInstrument();
	}

	private SFInstrument getSFInstrument(String serialNumber) throws SalesforceException {
		return SalesforceManager.getSFDescription(serialNumber);
	}

	/**
	 * Returns false after marking failure for a null BOM, an incompatible description or a dialog
	 * failure, and true once UpdateJob ends without error; a Salesforce lookup failure propagates
	 * to performUpgrade.
	 */
	private boolean performFactoryConfiguration(ClientL2Model instrument, BomConfiguration bomConfiguration,
			L2Description description) throws SalesforceException {
		if (Objects.isNull(bomConfiguration)) {
			markServiceActionFailed("Missing BOM configuration.");
			return false;
		}

		if (!JsonProcessor.isCompatible(description, bomConfiguration)) {
			markServiceActionFailed("Description is not compatible with BOM configuration.");
			return false;
		}

		SFInstrument sfInstrument = getSFInstrument(instrument.getSerialID());
		try {

			// syncExec blocks this job's thread until the dialog closes; the dialog is built there
			// because SWT widgets must be created on the UI thread.
			Display.getDefault().syncExec(() -> {
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());

				try {
					// fork true runs UpdateJob off the UI thread while the dialog stays modal;
					// cancelable false hides the cancel button.
					dialog.run(true, false, new UpdateJob(instrument, bomConfiguration, description, sfInstrument));
				} catch (InvocationTargetException | InterruptedException e1) {
					// Checked exceptions cannot leave the Runnable, so they are rewrapped as
					// SWTException, which reaches the catch below.
					throw new SWTException(SWT.ERROR_FAILED_EXEC, e1.getMessage());
				}

			});
		} catch (SWTException e) {
			markServiceActionFailed("Failed to update description: " + e.getMessage());
			return false;

		}
		return true;
	}

	private boolean performUpgrade() {
		try {
			// A null result is handled by the null check in performFactoryConfiguration.
			BomConfiguration bomConfiguration = ArenaManager.getConfiguration(partNumber);
			L2Description description = clientModel.getFactoryDescription();
			return performFactoryConfiguration(clientModel, bomConfiguration, description);

		} catch (Throwable t) {
			markServiceActionFailed("Failed factory configuration: " + t.getMessage());
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Failures here are only logged, so a missing attachment does not mark the action failed.
	 */
	private void storeConfigurationRecordInSF(SFInstrument sfInstrument, L2Description description) {
		try {
			JsonFileTemplate fileTemplate = JsonCreator.getJsonFileTemplate(description, sfInstrument,
					new FileDescription(FileDescription.FileType.SHIPMENT));
			SalesforceManager.attachDocumentToInstrument(description.getSerialID(), "Shipping configuration.json",
					JsonCreator.getJsonBytes(fileTemplate));
			SalesforceManager.attachDocumentToInstrument(description.getSerialID(), "Personality record.pdf",
					JsonCreator.getShippingRecordBytes(fileTemplate));
		} catch (IOException | SalesforceException e) {
			LOG.error(e.getMessage());
		}
	}

	private void uploadToSF(SFInstrument existing, L2Description description) throws SalesforceException {
		// When no matching instrument exists in Salesforce nothing is uploaded and no failure is
		// recorded.
		if (SalesforceManager.instrumentExists(description.getSerialID())) {
			SFInstrument sfInstrument = new SFInstrument(description, existing);
			SalesforceManager.updateInstrument(sfInstrument);
			storeConfigurationRecordInSF(sfInstrument, description);
		}
	}

	/**
	 * Reports progress in 6 units; for a description where isNewerThanGen3 is true, the two units
	 * of the regular-description steps are skipped, so only 4 are reported.
	 */
	private class UpdateJob implements IRunnableWithProgress {

		private final ClientL2Model instrument;
		private final BomConfiguration bomConfiguration;
		private final L2Description description;
		private final SFInstrument sfInstrument;

		public UpdateJob(final ClientL2Model instrument, final BomConfiguration bomConfiguration,
				final L2Description description, final SFInstrument sfInstrument) {
			this.instrument = instrument;
			this.bomConfiguration = bomConfiguration;
			this.description = description;
			this.sfInstrument = sfInstrument;
		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			try {
				monitor.beginTask("Updating...", 6);
				// Updates the description in place from the Salesforce record and the BOM before
				// any of it is written to hardware.
				JsonProcessor.updateFactoryDescription(description, sfInstrument, bomConfiguration);

				monitor.worked(1);
				writeFactoryDescriptionToLogger(instrument, description);

				monitor.worked(1);
				// Example: a description for which isNewerThanGen3 returns false also gets its
				// regular description updated and written, taking the 6 units.
				if (!description.isNewerThanGen3()) {
					JsonProcessor.updateDescription(description, bomConfiguration);
					monitor.worked(1);
					writeDescriptionToLogger(instrument, description);
					monitor.worked(1);
				}

				// Runs after the hardware writes, so Salesforce is only updated once the
				// instrument has accepted the new description.
				sfInstrument.setConfiguration(bomConfiguration);
				monitor.worked(1);
				uploadToSF(sfInstrument, description);
				monitor.worked(1);
			} catch (SalesforceException | RBRInstrumentException e) {
				// Wrapping makes ProgressMonitorDialog.run rethrow the failure as
				// InvocationTargetException to the UI-thread lambda.
				throw new InvocationTargetException(e, e.getMessage());
			}
		}

	}

	private void waitForModuleDiscovery() {
		L2FactoryModel factoryModel = clientModel.getFactoryModel();

		// Polls every 500 ms with no timeout; the loop ends only when interrogation stops.
		while (factoryModel.isInterrogatingFEModules()) {
			LOG.info("Interrogating module: " + factoryModel.getCurrentInterrogationAddress());
			waitMilliseconds(500);
		}
		clientModel.updateConfiguredModuleList();
	}

	private void waitMilliseconds(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the sleep returns early and polling carries on.
			Thread.currentThread().interrupt();
		}
	}

	private void writeDescriptionToLogger(ClientL2Model instrument, L2Description description)
			throws RBRInstrumentException {
		instrument.writeDescriptionToHardware(description);
	}

	private void writeFactoryDescriptionToLogger(ClientL2Model instrument, L2Description description)
			throws RBRInstrumentException {
		instrument.getFactoryModel().writeDescriptionToLogger();
	}
}
