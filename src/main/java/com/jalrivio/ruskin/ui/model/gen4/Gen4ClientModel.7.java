package com.jalrivio.ruskin.ui.model.gen4;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.configuration.ChannelVisibilityEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.gen4.HardwareIdentity;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.gen4.ProductConfigurationMatch;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorRequest;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.quality.SalesforceToInstrumentCheckUtil;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.ui.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.ui.core.logger.INStatContainer;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;

public class Gen4ClientModel extends ClientL2Model implements Gen4FactoryConfiguration
{
private static final Logger LOG = Logger.getLogger(Gen4ClientModel.class);

/**
 * Builds the prompt listing modules whose firmware cannot be confirmed current: a null version
 * means there is nothing to validate against, otherwise the version is the one the module should
 * ship with.
 */
private String getInvalidModulesString(Map<AbstractFEModule, FirmwareVersion> modules)
{
	StringBuilder returnString = new StringBuilder();
	for (Map.Entry<AbstractFEModule, FirmwareVersion> entry : modules.entrySet())
	{
		AbstractFEModule module = entry.getKey();
		FirmwareVersion version = entry.getValue();

		if (version == null)
		{
			returnString.append(getNoFirmwareFoundString(module));
		}
		else
		{
			returnString.append(getNeedsUpdateString(module, version));
		}
	}

	returnString.append("%n%n");
	returnString.append("Would you like to continue without upgrading?");
	// The message has no format arguments, so this call only turns each %n, including those from
	// the per-module strings, into the platform line separator; a literal % in a firmware string
	// or version would make it throw.
	return String.format(returnString.toString());

}

private String getNoFirmwareFoundString(AbstractFEModule module)
{
	return String.format(
			"Cannot validate %s at address %d with version %s: Ruskin does not have any firmware to validate against. %n",
			module.getFirmwareTypeString(), module.getAddress(), module.getFirmwareVersion());
}

private String getNeedsUpdateString(AbstractFEModule module, FirmwareVersion version)
{
	return String.format(
			"%s at address %d has firmware %s installed and should be shipped with %s.%n",
			module.getFirmwareTypeString(), module.getAddress(), module.getFirmwareVersion(),
			version.toString());
}

/**
 * Asks the operator whether to continue when the instrument firmware is not the highest priority
 * version for its serial, firmware type and PCB version; true only if the operator answers yes.
 */
private boolean proceedWithoutLatestFirmware()
{
	String highestFirmwareVersion = FirmwareService.getHighestPriorityFirmwareVersion(
			getSerialID(), getFirmwareType().getTypeInteger(), getPCBVersion());

	StringBuilder builder = new StringBuilder();

	String message;
	builder.append(
			"Instruments should be shipped with the most recent version of firmware installed.")
			.append("\n\n");
	builder.append(
			String.format("Instrument %s has firmware v%s installed and should be shipped with v%s.",
					getSerialID(), getFirmwareString(), highestFirmwareVersion));
	builder.append("\n\n");
	builder.append("Would you like to continue without upgrading?");
	message = builder.toString();

	return MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
			"Firmware version check failed", message);
}

private boolean hasMostRecentReleasedVersion()
{
	return FirmwareService.hasMostRecentReleasedVersion(getSerialID(),
			getFirmwareType().getTypeInteger(), getPCBVersion(), getFirmwareVersion());
}

/**
 * Checks that the internal battery pack the instrument reports is one a Gen4 instrument can carry.
 * With RAD runtime options the operator is asked whether to continue; otherwise an error is shown
 * and the check fails.
 *
 * @return True if the instrument is good to ship
 */
private boolean performBatteryPackQA()
{
	// With no internal power record there is nothing to check, so the pack check passes.
	InstrumentPower power = getDescription().getPowerInternal();
	if (power == null)
	{
		return true;
	}

	// Both conditions are needed: an instrument that is not externally powered must still report a
	// pack that Carriage accepts.
	if (power.describesNoPack() && getDescription().getModel().isExternallyPowered())
	{
		// An externally powered instrument has no pack to carry
		return true;
	}

	int cellCount = power.getCellCount();
	BatteryFormFactor formFactor = power.getCellFormat();
	if (Carriage.describesGen4Pack(cellCount, formFactor))
	{
		return true;
	}

	// Only under RAD runtime options can the operator override; the choice is logged either way so
	// a shipment with a pack it cannot carry leaves a trace.
	if (RuntimeOptions.isRad())
	{
		LOG.warn(String.format(
				"Instrument %s reports an internal battery pack of %d %s cells that it cannot carry",
				getSerialID(), cellCount, formFactor));

		boolean proceed = UserNotification.question("Internal battery pack",
				String.format(
						"The instrument reports an internal battery pack of %d %s cells, which is not a pack it can carry.%n%n"
								+ "This would stop the configuration of an instrument being shipped. Continue anyway?",
						cellCount, formFactor));

		LOG.warn(String.format(
				"Operator chose to %s configuring instrument %s for shipment with a battery pack it cannot carry",
				proceed ? "continue" : "stop", getSerialID()));
		return proceed;
	}
	else
	{
		LOG.error(String.format(
				"Instrument %s cannot be configured for shipment, it reports an internal battery pack of %d %s cells",
				getSerialID(), cellCount, formFactor));

		showError("Internal battery pack",
				String.format(
						"The instrument cannot be configured for shipment. It reports an internal battery pack of %d %s cells, "
								+ "which is not a pack it can carry.%n%nThe cell count and cell format are only written to the "
								+ "instrument during product configuration, so they cannot be corrected once it has shipped, "
								+ "and no deployment autonomy can be calculated without them. "
								+ "Correct the pack on the product configuration page and store it before configuring for shipment.",
						cellCount, formFactor));
		return false;
	}
}

/**
 * Checks that every record in the instrument hardware description identifies itself. If any do
 * not, the operator is asked whether to continue.
 *
 * @return True if it is acceptable to continue configuring the instrument for shipment
 */
private boolean performHardwareIdentityQA()
{
	// An empty list means every record identifies itself; unlike the other checks the operator is
	// always asked, with or without RAD runtime options.
	java.util.List<String> findings = HardwareIdentity.findIncompleteRecords(getDescription());
	if (findings.isEmpty())
	{
		return true;
	}

	LOG.warn(String.format("Instrument %s has hardware records that are not fully identified: %s",
			getSerialID(), String.join("; ", findings)));

	// Findings are joined with the platform separator for the dialog but with "; " for the
	// single-line log entry.
	String detail = String.join(System.lineSeparator(), findings);
	boolean proceed = UserNotification.question("Hardware identification",
			String.format("The following hardware records do not identify themselves:%n%n%s%n%n"
					+ "Every PCBA should report a serial number and a part number, "
					+ "and every sensor a serial number; an RBRcoda, a PA-10 or another exchangeable "
					+ "sensor should report a part number too. The conductivity and temperature "
					+ "sensors have neither of their own. "
					+ "None of it can be recovered once the instrument has left.%n%n"
					+ "Correct the records on the product configuration page and store them, or "
					+ "continue without them.%n%nContinue?", detail));

	LOG.warn(String.format(
			"Operator chose to %s configuring instrument %s for shipment with incomplete hardware records",
			proceed ? "continue" : "stop", getSerialID()));
	return proceed;
}

/**
 * For generation 3.5 instruments, checks that the instrument matches its product configuration.
 * Only configurations in the second schema are compared. With RAD runtime options the operator is
 * asked whether to continue on a mismatch; otherwise an error is shown and the check fails.
 *
 * @return True if it is acceptable to continue configuring the instrument for shipment
 */
private boolean performProductConfigurationQA()
{
	// Instruments of other generations skip the comparison and pass.
	if (!isGeneration3_5())
	{
		return true;
	}

	SFInstrument description = getFactoryModel().getSFDescription();
	if (description == null || description.getConfiguration() == null)
	{
		// No product configuration to compare against
		return true;
	}

	BomConfiguration bom = description.getConfiguration();
	// Only the second schema can be compared field by field; an older format passes with a warning
	// rather than failing the shipment.
	if (!(bom instanceof BomConfigurationSchema2))
	{
		// Older configuration formats are not compared
		LOG.warn(String.format(
				"Instrument %s has a product configuration in an older format; it is not compared to the instrument",
				getSerialID()));
		return true;
	}

	java.util.List<String> mismatches =
			ProductConfigurationMatch.findMismatches((BomConfigurationSchema2) bom, getDescription());
	if (mismatches.isEmpty())
	{
		return true;
	}

	String detail = String.join(System.lineSeparator(), mismatches);
	// A mismatch blocks shipment unless RAD runtime options let the operator override it.
	if (RuntimeOptions.isRad())
	{
		LOG.warn(String.format(
				"Instrument %s does not match its product configuration: %s",
				getSerialID(), String.join("; ", mismatches)));

		boolean proceed = UserNotification.question("Product configuration",
				String.format("The instrument does not match its product configuration:%n%n%s%n%n"
						+ "This would stop the configuration of an instrument being shipped. Continue anyway?",
						detail));

		LOG.warn(String.format(
				"Operator chose to %s configuring instrument %s for shipment when it does not match its product configuration",
				proceed ? "continue" : "stop", getSerialID()));

		return proceed;
	}

	LOG.error(String.format(
			"Instrument %s cannot be configured for shipment, it does not match its product configuration: %s",
			getSerialID(), String.join("; ", mismatches)));

	showError("Product configuration",
			String.format("The instrument cannot be configured for shipment. "
					+ "It does not match its product configuration:%n%n%s%n%n"
					+ "Configure product may have stopped partway. Run Configure product again "
					+ "on the product configuration page and store it, then configure the instrument for shipment.",
					detail));
	return false;
}

@Override
protected boolean performQualityControlCheck()
{
	// Any Throwable from the comparison or the firmware check counts as a failed check; with RAD
	// runtime options the operator may override, otherwise an error is shown and false returned.
	try
	{
		SalesforceToInstrumentCheckUtil.compare(getFactoryModel().getSFDescription(),
				getDescription());

		return performFirmwareVersionValidityCheck();
	}
	catch (Throwable e)
	{
		if (RuntimeOptions.isRad())
		{
			LOG.warn(String.format("Quality control check failed for instrument %s: %s",
					getSerialID(), e.getMessage()), e);

			boolean proceed = UserNotification.question("Quality control",
					String.format("The quality control check failed:%n%n%s%n%n"
							+ "This would stop the configuration of an instrument being shipped. Continue anyway?",
							e.getMessage()));

			LOG.warn(String.format(
					"Operator chose to %s configuring instrument %s for shipment with a failed quality control check",
					proceed ? "continue" : "stop", getSerialID()));
			return proceed;
		}

		showError("Quality control", "Quality control check failed!!!\n\nReason:\n" + e.getMessage());
		return false;
	}
}

@Override
public void performRequest(IInterInstrumentMediatorRequest request)
{
	switch (request.getType())
	{

	case PERFORM_CONFIGURE_DEVICE_FOR_SHIPMENT:
		// Clearing the cached deployment before fetching it makes the shipment configuration work
		// from a fresh deployment instead of a stale one.
		checkForDeployment = true;
		deployment = null;
		getLegacyDeployment();
		break;

	default:
		break;

	}
}

@Override
public void propertyChange(PropertyChangeEvent event)
{
	LOG.info("NOT IMPLEMENTED");
}

@Override
public void removeDownloadMonitor(IDownloadMonitorListener listener)
{
	downloadListeners.remove(listener);
}

@Override
public void removePropertyChangeListener(IPropertyChangeListener listener)
{
	changelisteners.remove(listener);
}

@Override
public boolean requiresConstantSensorPower()
{
	return uiModel.requiresConstantSensorPower();
}

@Override
public void resetMemoryCapacity()
{
	uiModel.resetMemoryCapacity();
}

@Override
public Sample sampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException
{
	return hardwareModel.sampleAllChannels();
}

@Override
public void saveSettings()
{
	LOG.warn("Updating HW from UI");
	uiModel.setHwDescription(getDescription());
}

@Override
public void setAllRangingChannelsToAuto()
{
	for (L2RuskinChannel channel : getChannels())
	{
		if (channel.isCapableRanging())
		{
			channel.setRangingAutomatic();
		}
	}
}

@Override
public void setAllChannelStatusToOn()
{
	for (L2RuskinChannel channel : getChannels())
	{
		channel.setStatusEnabled(true);
	}
}

@Override
public void setAllChannelsVisible()
{
	for (L2RuskinChannel channel : getChannels())
	{
		channel.setStatusVisible(true);
		channel.setStatusEnabled(true);
	}
	eventManager.send(new ChannelVisibilityEvent(this, getSerialID()));
}

@Override
public void setAutoDeploying(boolean isAutoDeploying)
{
	autodeploying = isAutoDeploying;
}

@Override
public void setAveragingDuration(long averagingDuration)
{
	// Periods under 1000 ms are matched against the sub-second periods to get samples per second;
	// e.g. averaging 5000 ms at 8 samples per second gives a burst count of 5 * 8 = 40. If no
	// period matches, the burst count is left unchanged.
	if (getLoggingSamplingPeriod() < 1000)
	{
		for (SubSecondPeriod period : SubSecondPeriod.values())
		{
			if (period.getPeriod() == getLoggingSamplingPeriod())
			{
				// Integer division drops any part second first, so 2500 ms averages over 2 seconds
				// of samples.
				setBurstingCount(averagingDuration / 1000 * period.getSamplesPerSecond());
				break;
			}
		}
	}
	else
	{
		// For periods of a second or more the count is whole periods in the duration, e.g. 10000
		// ms at 2000 ms gives 5; a shorter duration gives 0.
		setBurstingCount(averagingDuration / getLoggingSamplingPeriod());
	}
	// The duration is stored even when the burst count was not updated.
	this.averagingDuration = averagingDuration;
}

@Override
public void setBurstingCount(long burstingCount)
{
	uiModel.setBurstingCount(burstingCount);
	notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
}

@Override
public void setBurstingInterval(long burstingInterval)
{
	uiModel.setBurstingInterval(burstingInterval);
	notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
}

@Override
public void setBurstMeanDepth(double burstMeanDepth)
{
	uiModel.setBurstMeanDepth(burstMeanDepth);
}

@Override
public boolean setCalibrationCoefficients(IL2Calibration[] coefficients)
		throws RBRFatalException, RBRWarningException, RBRErrorException
{
	boolean success = hardwareModel.setCalibrationCoefficients(coefficients);
	uiModel.updateCalibrationCoefficientsFromHWDescription();
	return success;
}

/**
 * Sets the calibration mode for the user interface--not the hardware.
 */
@Override
public void setCalibrationMode(CalibrationMode mode)
{
	calibrationMode = mode;
}

/**
 * Sets the filename suffix for real-time data files; a null suffix is stored as an empty one.
 */
@Override
public void setRealtimeFilenameSuffix(String suffix)
{
	realtimeFilenameSuffix = (suffix != null) ? suffix : "";
}

/**
 * Sets the factory model's CanActAsFile and notifies listeners of the change.
 */
@Override
public void setCanActAsFile(CanActAsFile file)
{
	getFactoryModel().setCanActAsFile(file);
	notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
}

@Override
public void setCanActAsFile(String canActAsFilePath) throws Exception
{
	File file = new File(canActAsFilePath);
	// Remembers the folder of the chosen file for the next file dialog; a path with no parent
	// folder makes getParentFile return null and this throw before the file is read.
	RBRPreferences.setFactoryConfigurationFileDirectory(file.getParentFile().getPath());
	setCanActAsFile(CanActAsFile.readFile(canActAsFilePath));
}

@Override
public void setConfirmationEnabled(boolean isEnabled)
{
	uiModel.setConfirmationEnabled(isEnabled);
}

@Override
public void setConfigureForSSMConnection(boolean configuring)
{
	uiModel.setHasSSMConnection(configuring);
}

@Override
public void setConnected(boolean isConnected)
{
}

@Override
public void setConnectionTime(long connectionTime)
{

	// NOT IMPLEMENTED for Gen 4
}

@Override
public void setDataFormat(L2DataFormat dataFormat)
{
	uiModel.setDataFormat(dataFormat);
}

@Override
public void setDataset(IDataset dataset)
{
	this.dataset = dataset;
}

@Override
public void setDirectionalSamplingInformation(DirectionalSamplingSchedule schedule)
{
	uiModel.setDirectionalSamplingInformation(schedule);
	notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
}

@Override
public void setGateCondition(GateCondition gateCondition)
{
	uiModel.setGateCondition(gateCondition);
}

@Override
public void setHasWifi(boolean hasWiFi)
{
	getDescription().setHasWifi(hasWiFi);
}

@Override
public void setHost(String host)
{
	LOG.info("NOT IMPLEMENTED");
}

@Override
public void setINStatContainer(INStatContainer adaptable)
{
}

@Override
public void setInstrumentAltitude(double instrumentAltitude)
{
	uiModel.setInstrumentAltitude(instrumentAltitude);
}

@Override
public void setInternalPower(double internalPower)
{
	uiModel.setInternalPower(internalPower);
}

@Override
public void setIsSerialStreamingEnabled(boolean isEnabled)
{
	uiModel.setIsSerialStreamingEnabled(isEnabled);
	notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
}

@Override
public void setIsSimulationModeEnabled(boolean isEnabled)
{
	uiModel.setIsSimulationModeEnabled(isEnabled);
}

@Override
public void setIsSlowConnection(boolean isSlowConnection)
{
	this.isSlowConnection = isSlowConnection;
}

@Override
public void setIsSupported(boolean isSupported)
{
	hardwareModel.setIsSupported(isSupported);
}

@Override
public void setIsUSBStreamingEnabled(boolean isEnabled)
{
	uiModel.setIsUSBStreamingEnabled(isEnabled);
	notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
}

@Override
public void setIsWritingParameters(boolean isWritingParameters)
{
	writingParameters = isWritingParameters;
	// Unlike the other user changes, this notification passes true.
	notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, true);
}

@Override
public void setLastDataReceivedTime(long lastStreamDataReceivedTime)
{
	this.lastStreamDataReceivedTime = lastStreamDataReceivedTime;
}

@Override
public void setLocal(boolean isLocal)
{
	hardwareModel.setIsLocal(isLocal);
}

@Override
public void setDeploymentEndTime(long endTimeInMilliseconds)
{
	uiModel.setDeploymentEndTime(endTimeInMilliseconds);
}

@Override
public void setLoggingSamplingPeriod(long standardlong)
{
	uiModel.setLoggingSamplingPeriod(standardlong);
	notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
}

@Override
public void setDeploymentStartTime(long startTimeInMilliseconds)
{
	uiModel.setDeploymentStartTime(startTimeInMilliseconds);
	notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
}

@Override
public void setLoggingStartTimeForUVSchedule()
{
	// One second before the next minute at least 15 seconds away
	long time = TimeUtils.getNextMinute(15000L);
	// Backing off one second from a minute at least 15 s away gives a start at hh:mm:59 with
	// enough lead time to write the schedule.
	time = time - 1000L;
	LOG.warn(String.format("Setting specific start time due to UV: %s",
			TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss.SSS", time)));
	setDeploymentStartTime(time);
}

@Override
public void setMemoryCapacity(int memoryCapacity)
{
	uiModel.setMemoryCapacity(memoryCapacity);
}

/**
 * True selects the raw binary format, false the calibrated one.
 */
@Override
public void setNewDataFormat(boolean isFullFileFormat)
{
	setNewDataFormat(isFullFileFormat ? L2DataFormat.RAWBIN00 : L2DataFormat.CALBIN00);
}

@Override
public void setNewDataFormat(L2DataFormat dataFileFormat)
{
	uiModel.setNewDataFormat(dataFileFormat);
	notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
}

@Override
public void setOffsetFromUtc(double offsetToSet)
{
	getParameters().setOffsetFromUTC(offsetToSet);
}

@Override
public void setOutputFormat(L2OutputFormat newFormat) throws RBRErrorException
{
	hardwareModel.setOutputFormat(newFormat);
	// The UI model takes the format the hardware reports back, not the one requested, so they stay
	// in step if the hardware altered it.
	uiModel.setOutputFormat(hardwareModel.getOutputFormat());

	// Pass the hardware's channel status on to the UI model directly
	int[] channelStatus = hardwareModel.updateChannelStatus();
	// Channel status is read after the format change, since the format can change which channels
	// are active.
	uiModel.updateChannelStatus(channelStatus);
}

@Override
public void setParameters(L2Parameters parameters)
{
	uiModel.setParameters(parameters);
}

@Override
public void setPowerScheme(PowerScheme powerScheme)
{
	uiModel.setPowerScheme(powerScheme);

}

@Override
public void setPreviousSamplingPeriod(long samplingPeriod)
{
	previousSamplingPeriod = samplingPeriod;
}

@Override
public void setCommandPromptEnabled(boolean enable)
{
	uiModel.setPromptEnabled(enable);
}

@Override
public void setRealtimeFileLocation(String localDirectory)
{
	realtimeFileLocation = localDirectory;
}

@Override
public void setRPCPort(int port)
{
	LOG.info("NOT IMPLEMENTED");
}
}
