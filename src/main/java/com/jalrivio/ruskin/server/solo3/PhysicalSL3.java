/*
 * Controls an RBRsolo3 logger on top of the logger3 behaviour, turning many detail reads into
 * no-ops and choosing reboot and personality-clearing commands by firmware version. Setup selects
 * the power scheme from the channel kinds and then schedules a background job that corrects a
 * ranging table and calibration. Front-end discovery runs on the solo3 interrogation thread, and
 * the ranging job waits for that thread to finish before it reads the module list. Dialogs shown
 * to the user go through the UI thread and share one field, so at most one is open at a time.
 */
package com.jalrivio.ruskin.server.solo3;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.salesforce.RBRSalesforceException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.VoltageModuleConfiguration;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.logger3.PhysicalL3;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.sforce.ws.ConnectionException;

import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;

/**
 * RBRsolo3 specific instance
 */
public class PhysicalSL3 extends PhysicalL3 {
	
	private static final Logger LOG = Logger.getLogger(PhysicalSL3.class);
	private static final String INFO_DIALOG_TITLE_RANGING_CONFIGURATION = Messages.PhysicalSL3_INFO_DIALOG_TITLE_RANGING_CONFIGURATION;
	private static final String INFO_DIALOG_MESSAGE_RANGING_CONFIGURATION = Messages.PhysicalSL3_INFO_DIALOG_MESSAGE_RANGING_CONFIGURATION;
	private static final String INFO_DIALOG_MESSAGE_RANGING_CONFIGURATION_INTERNET_CONNECTION = Messages.PhysicalSL3_INFO_DIALOG_MESSAGE_RANGING_CONFIGURATION_INTERNET_CONNECTION;
	private static final float TURBIDITY_RANGING_ZERO_VALUE = -0.013576984f;
	private static final int TURBIDITY_CALIBRATION_COEFFICIENT_FIX_VALUE = 14578432;
	/**
	 * Returned unchanged by getMinimumTimeoutForDownload.
	 */
	private static long MINIMUM_TIMEOUT_DOWNLOAD = 6000;
	/**
	 * Written and read only inside asyncExec runnables, so it is only used on the UI thread.
	 */
	private InformationDialog informationDialog;
	
	private void displayInformationToUser(String title, String message) {
		// Callers include job threads; asyncExec moves the work to the UI thread, where any
		// earlier dialog is closed before the new one opens.
		Display.getDefault().asyncExec(() -> {
			if (this.informationDialog != null) {
				this.informationDialog.close();
			}
			this.informationDialog = new InformationDialog(Display.getCurrent().getActiveShell(), title, message);
			this.informationDialog.open();
		});
	}
	
	/**
	 * Constructor.
	 */
	public PhysicalSL3(ITransport transport) {
		super(transport);
	}
	
	/**
	 * Initial setup for a RBRsolo3
	 * @param transport - the transport
	 * @param id - the basic instrument ID details
	 */
	public PhysicalSL3(ITransport transport, Map<String,String> id) {
		super(transport, id);
		// Only this constructor sets the battery carriage and the single power cell.
		this.description.setInternalBatteryCarriage(Carriage.SL3);
		this.description.setInternalPowerCellCount(1);
	}
	
	/**
	 * {@inheritDoc}
	 * <p> 
	 * For firmware 1.052 and older, the base personality is cleared together with
	 * the serial streaming permission; for newer firmware the EEPROM is cleared.
	 */
	@Override
	protected void clearPersonality() throws InstrCommException {
		// With firmware 1.052 the first branch runs; with 1.060 the EEPROM is cleared instead.
		if (!FirmwareVersion.of("1.052").isOlderThan(getFirmwareVersion())) {
			super.clearPersonality();
			setPermission(false, "streamserial");
		} else {
			clearEEprom();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected L2Description getDefaultDescription() {
		final L2Description defaultDescription = new L2Description();
		defaultDescription.setModel(Model.SL3);
		return defaultDescription;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getMinimumTimeoutForDownload() {
		return MINIMUM_TIMEOUT_DOWNLOAD;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isDefaultModel(final String model) {
		return Model.SL3.equals(Model.getModel(model));
	}
	
	/**
	 * defines a solo3 specific setting of the logger description:
	 * averaging and bursting are disabled for SL3
	 */
	@Override
	protected boolean performFeatureConfiguration(L2Description fd) throws InstrCommException {
		boolean retval = false;
		// Runs only for a valid part number where bursting or averaging is still allowed;
		// permissions are written first and the burst, average and sampling details are then read
		// back so the description matches the logger, and true reports that a change was made.
		if (Product.isValid(this.description.getPartNumber()) && (this.description.isBurstingAllowed() || this.description.isAveragingAllowed())) {
			fd.allowBursting(false);
			fd.allowFastBurst(false);
			setBurstPermission(fd);
			readBurstDetails();			
			fd.allowAveraging(false);
			fd.allowFastAverage(false);
			setAveragePermission(fd);
			readAverageDetails();
			readSamplingDetails();
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Sets the ranging zero value of a voltage module whose minimum A2D value is
	 * zero, adjusts the matching calibration and records the change in Salesforce
	 * once a connection is available and logging is not enabled.
	 */
	private void performRangingConfigurationFix() {
		// Nothing is scheduled unless the description has a ranging channel.
		if (description.hasRangingChannel()) {
			final Job job = new Job("Fix RBRsolo3 Tu ranging table") { //$NON-NLS-1$
				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					try {
						// Waiting for the interrogation thread first ensures the channel module
						// list is complete before it is searched.
						waitForCorrectInstrumentState();
						final AbstractFEModule module = getModuleToConfigure();
						if (module == null) {
							// With no voltage module at a zero minimum A2D value, the job cancels
							// and the done listener shows nothing.
							return Status.CANCEL_STATUS;
						} else {
							notifyUserOfSalesforceRequirement();
							// Polls once a second until shutdown, or until Salesforce answers and
							// logging is disabled, so the logger is not rewritten while it is
							// logging.
							while (!lifecycle.isShutdown() && (!hasSalesforceConnection() || serverLoggerModel.getFSM().isLoggingEnabled())) {
								Thread.sleep(1000);
							}
							// Short-circuit order means the calibration is changed only after the
							// module table write succeeds, and nothing is written once shutdown
							// has begun.
							if (!lifecycle.isShutdown() && fixModuleConfiguration(module) && fixCalibration(module.getAddress())) {
								return Status.OK_STATUS;
							}
						}
					} catch (InterruptedException | InstrCommException e) {
						// An interruption or a communication failure is logged and the job ends
						// cancelled.
						LOG.error(e.getMessage());
					}
					return Status.CANCEL_STATUS;
				}
				
				private void notifyUserOfSalesforceRequirement() {
					if (!hasSalesforceConnection()) {
						final StringBuilder title = new StringBuilder();
						title.append(description.getModelName()).append(" ");
						title.append(description.getSerialID()).append(" ");
						title.append("Configuration required");
						displayInformationToUser(title.toString(), INFO_DIALOG_MESSAGE_RANGING_CONFIGURATION_INTERNET_CONNECTION);
					}
				}
				
				private boolean hasSalesforceConnection() {
					try {
						// Dropping the cached entry forces a real lookup, so success reflects
						// current connectivity; any SalesforceException counts as no connection.
						SalesforceManager.removeInstrumentFromCache(description.getSerialID());
						SalesforceManager.getSFDescription(description.getSerialID());
						return true;
					} catch (SalesforceException exception) {
						return false;
					}
				}
				
				private AbstractFEModule getModuleToConfigure() {
					for (final AbstractFEModule module : getChannelModuleList()) {
						if (module.isVoltageModule()) {
							final VoltageModuleConfiguration configuration = (VoltageModuleConfiguration) module.getConfiguration();
							// Returns the first matching module, so a single run corrects at most
							// one module.
							if (configuration.getMinimumA2DValue() == 0) {
								return module;
							}
						}
					}
					return null;
				}
				
				private void waitForCorrectInstrumentState() throws InterruptedException {
					while (moduleInterrogationThread.isAlive() && !lifecycle.isShutdown()) {
						Thread.sleep(1000);
					}
				}
				
				private boolean fixCalibration(final int address) throws InstrCommException {
					// Uses the first channel whose address matches the module; with none, false is
					// returned and the job cancels.
					L2RuskinChannel channel = description.getChannelsAsList().stream().filter(c -> c.getAddress() == address).findFirst().orElse(null);
					if (channel != null && !lifecycle.isShutdown()) {
						IL2Calibration calibration = channel.getTemporaryCalibration();
						final double[] c = calibration.getCoreCoefficients();
						// c[1] is a double, so the product is divided by 2^30 in floating point
						// without integer truncation.
						c[0] = TURBIDITY_CALIBRATION_COEFFICIENT_FIX_VALUE * c[1] / 0x40000000;
						calibration.setCoreCoefficients(c);
						calibration.setCalibrationTime(System.currentTimeMillis());
						channel.setCalibration(calibration);
						// The updated calibration is applied to the channel and written to the
						// instrument before the Salesforce record is attempted.
						PhysicalSL3.this.setCalibrationCoefficients(calibration);
						
						// record the updated calibration in Salesforce
						final SFCalibration sFCalibration =  calibration.toSFCalibration();
						sFCalibration.setDescription("SENS-351 - Created by Ruskin - autoranging fix");
						sFCalibration.setDateStoredInLogger(System.currentTimeMillis());
						// A Salesforce failure is reported to the user but still returns true, so
						// the job ends OK and the success dialog also appears.
						try {
							SalesforceManager.addCalibration(description.getSerialID(), sFCalibration);
						} catch (RBRSalesforceException e) {
							LOG.error(e.getMessage());
							displayInformationToUser("Salesforce record issue", e.getMessage());
						} catch (com.sforce.ws.ConnectionException e) {
							LOG.error(e.getMessage(), e);
							final StringBuilder title = new StringBuilder();
							title.append(description.getModelName()).append(" ");
							title.append(description.getSerialID()).append(" ");
							title.append(INFO_DIALOG_TITLE_RANGING_CONFIGURATION);
							final StringBuilder message = new StringBuilder();
							message.append(INFO_DIALOG_MESSAGE_RANGING_CONFIGURATION);
							message.append("\n\n");
							message.append("The internet connection was lost during the update and Ruskin has failed to notify RBR that the upgrade has been performed");
							displayInformationToUser(title.toString(), message.toString());
						}
						return true;
					}
					return false;
				}
				
				private boolean fixModuleConfiguration(final AbstractFEModule module) throws InstrCommException {
					if (!module.isVoltageModule()) {
						return false;
					}
					final VoltageModuleConfiguration configuration = (VoltageModuleConfiguration) module.getConfiguration();
					// The new minimum goes into the module configuration, and the job's success
					// depends on writeFETable writing that table to the logger.
					configuration.setMinimumValue(TURBIDITY_RANGING_ZERO_VALUE);
					return writeFETable(module);
				}
			};
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					// Identity comparison works because the job returns the OK_STATUS constant
					// itself, and does so on a single path.
					if (event.getResult() == Status.OK_STATUS) {
						LOG.debug("Min A2D value for RBRsolo3 Tu ranging configuration was updated");
						final StringBuilder title = new StringBuilder();
						title.append(description.getModelName()).append(" ");
						title.append(description.getSerialID()).append(" ");
						title.append(INFO_DIALOG_TITLE_RANGING_CONFIGURATION);
						displayInformationToUser(title.toString(), INFO_DIALOG_MESSAGE_RANGING_CONFIGURATION);
					}
				}
			});
			// As a system job it stays hidden from the progress views.
			job.setSystem(true);
			job.schedule();
		}
	}
		
	@Override
	protected void putLoggerToSleep() {
		// The logger is not explicitly put to sleep
	}
	
	@Override
	protected void readDeviceDetails() {
		// Device details are not read separately for this instrument
	}
	
	@Override
	protected void readDirectionalSamplingDetails() throws InstrCommException {
		// Currently there are no directional sampling details for solo
	}

	@Override
	protected void readFEBaud() throws InstrCommException {
		// SL3 doesn't use a front end baud rate
	}
	
	@Override
	protected void readGatingDetails() throws InstrCommException {
		// gating is not implemented for this instrument
	}
	
	@Override
	protected void readMemoryFormatInformation() throws InstrCommException {
		super.readMemoryFormatInformation();
		// Default to RAWBIN00 when RS232 streaming is off and no format is set
		if (!description.isRS232StreamingEnabled() && description.getNewDataFormat().equals(L2DataFormat.NONE)) {
			description.setNewDataFormat(L2DataFormat.RAWBIN00);
		}
	}
	
	@Override
	protected void readPowerInformation() throws InstrCommException {
		// Power information is read as status, then internal, then external, replacing the
		// inherited sequence.
		readPowerStatusInformation();
		readPowerInternal();
		readPowerExternal();
	}
	
	@Override
	protected void readRegimesDetails() throws InstrCommException {
		// There are no regimes details for SL3
	}
	
	@Override
	protected void readSerialAuxiliaryDetails() throws InstrCommException {
		// RBRsolo3 doesnt have a seperate serial streaming channel
	}
	
	@Override
	protected void readSimulationDetails() throws InstrCommException {
		// There are no simulation details for SL3
	}
	
	@Override
	protected void readStreamUSBDetails() throws InstrCommException {
		// There are no USB streaming details for SL3
	}
	
	@Override
	protected void readUVAntifoulingDetails() throws InstrCommException {
		// There are no uv anti-fouling details for SL3
	}
	
	@Override
	protected void readWifiDetails() {
		// RBRsolo3 has no WiFi configuration
	}
	
	@Override
	public void reboot() throws InstrCommException {
		// Firmware newer than 1.000 uses the inherited reboot; 1.000 and older get a plain
		// "#reboot" command followed by throwAwayKey.
		if (FirmwareVersion.of("1.000").isOlderThan(getFirmwareVersion())) {
			super.reboot();
		} else {
			writeCommandToLogger("#reboot", true, true);
			throwAwayKey();
		}
	}
	
	@Override
	public void reboot(final boolean reconnect) throws InstrCommException {
		if (!reconnect) {
			reboot();
			return;
		}
		// Only USB and SERIAL links reboot when reconnect is requested; for any other link type
		// nothing is sent.
		switch (Link.getLink(description.getLink())) {
		case USB:
			// reboot with a delay
			reboot(1000);
			break;
		case SERIAL:
			reboot();
			try {
				// give a moment for the logger to start the reboot
				Thread.sleep(500);
			} catch (final InterruptedException e) {
				LOG.error(e.getMessage());
			}
			// Polls every 100 ms with no upper limit; an interruption is logged and waiting
			// continues.
			while (!isConnected()) {
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					LOG.error(e.getMessage());
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void reboot(final int delay) throws InstrCommException {
		if (FirmwareVersion.of("1.000").isOlderThan(getFirmwareVersion())) {
			super.reboot(delay);
		} else {
			// The delay is sent as the value of the "#reboot" command on older firmware.
			writeValueToLogger("#reboot", Integer.toString(delay), false, true, true);
			throwAwayKey();
		}
	}
	
	@Override
	protected synchronized void setup() throws InstrCommException {
		super.setup();
		// if you've got any of these then you need more than just magic power
		description.setPowerScheme(PowerScheme.MAGIC);
		// The first matching channel settles the scheme, so the loop stops there.
		for (L2RuskinChannel channel : description.getChannels()) {
			if (channel.isVoltageChannel() || channel.isTurbidityChannel() || channel.isPAR() || channel.isFluorometerChannel() || channel.isOdoChannel()) {
				description.setPowerScheme(PowerScheme.REGULAR);
				break;
			}
		}
		
		// Fix ranging values and notify user
		performRangingConfigurationFix();
	}

	@Override
	protected void startFrontEndDiscovery() {
		this.description.setHasFrontEndCommunication(true);
		// A new interrogation starts only when none exists or the previous thread has finished, so
		// repeated calls never run two at once.
		if (moduleInterrogationThread == null || !moduleInterrogationThread.isAlive()) {
			moduleInterrogationThread = new FEModuleInterrogationThread(this, getPort(), getCommandHandler(), serverLoggerModel.getFSM());
			moduleInterrogationThread.start();
		}
	}
}
