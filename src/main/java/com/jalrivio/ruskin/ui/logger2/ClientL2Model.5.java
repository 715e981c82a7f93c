package com.jalrivio.ruskin.ui.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorListener;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.quality.SalesforceToInstrumentCheckUtil;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.instrument.factory.CalibrationValidation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener, IInterInstrumentMediatorListener, ICalibrationModel
{
	private static final Logger LOG = Logger.getLogger(ClientL2Model.class);

	// Last firmware version with standard baud rate support
	protected static final FirmwareVersion LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT = FirmwareVersion.of("1.070");

	protected final List<IPropertyChangeListener> changelisteners = new CopyOnWriteArrayList<IPropertyChangeListener>();
	protected boolean suppressnotifications = false;
	
	protected L2HardwareModel hardwareModel;
	protected L2UIModel uiModel;

	// are we in the process of connecting in general?
	protected boolean isInitialising = true;

	// flag to indicate that we're writing parameters to send to instrument
	protected boolean writingParameters = false;

	// application is ending, ignore updateInstruments
	protected boolean shutdown = false;
	protected boolean isUploadEnabled = false;
	protected boolean cancelUpload = false;
	protected boolean isSlowConnection;

	/** Is it okay for RUSKIN to start a data fetch request right now? */
	public boolean isFetchingAllowed()
	{
		// Developer runs skip every state and version check.
		if (RuntimeOptions.isDeveloper())
		{
			return true;
		}

		final FirmwareVersion firmwareVersion = getFirmwareVersion();
		try
		{
			// cases follow the declaration order of the FirmwareType constants
			switch (getFirmwareType().ordinal())
			{
				// Ordinals 0 to 8 allow a fetch only when no parameter write is in progress and
				// the instrument is not enabled.
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					return !isWritingParameters() && !getInstrumentState().isEnabled();
				// Ordinal 10 only: fetching is allowed while logging is enabled when the firmware
				// is newer than 11.210; otherwise the instrument must be disabled. Ordinal 9 falls
				// to the default and is always allowed.
				case 10:
					return !isWritingParameters()
						&& (FirmwareVersion.of("11.210").isOlderThan(firmwareVersion) || !getInstrumentState().isEnabled());
				default:
					return true;
			}
		}
		catch (RBRInstrumentException ex)
		{
			LOG.error(ex.getMessage());
			return true;
		}
	}

	/**
	 * @return whether the instrument firmware is a version that supports updating of the firmware
	 */
	public boolean isFirmwareUpdateAllowed()
	{
		if (uiModel != null && uiModel.isFirmwareUpdateAllowed())
		{
			return true;
		}

		return false;
	}

	public boolean isFirmwareUpdateRecommended()
	{
		return FirmwareService.isUpdateRecommended(getSerialID(), getFirmwareType().getTypeInteger(), getPCBVersion(), getFirmwareVersion());
	}

	/**
	 * @return true for L2 firmware from 11.510 up to (not including) 11.610 with conductivity and pressure channels,
	 *         profile detection and continuous sampling faster than one second
	 */
	public boolean isFirmwareUpdateRequired()
	{
		final FirmwareVersion firmwareMin = FirmwareVersion.of("11.510");
		final FirmwareVersion firmwareMax = FirmwareVersion.of("11.610");
		
		// All conditions must hold; the version window is inclusive of 11.510 and exclusive of
		// 11.610, and the sampling period is compared in milliseconds, so 500 qualifies while 1000
		// does not.
		if(!RuntimeOptions.isDeveloper() &&
				getFirmwareType().equals(FirmwareType.L2) && 
				containsConductivityChannel() &&
				containsPressureChannel() &&
				!getFirmwareVersion().isOlderThan(firmwareMin) &&
				getFirmwareVersion().isOlderThan(firmwareMax) &&
				getParameters().hasProfileDetection() &&
				getLoggingSamplingPeriod() < 1000 &&
				getSamplingMode().equals(SamplingMode.CONTINUOUS))
		{
				return true;
		}
		return false;
	}

	public boolean isGated()
	{
		return uiModel.isGated();
	}

	/** Was the instrument configured with signal averaging enabled? */
	public boolean isHWAveragingEnabled()
	{
		return hardwareModel.isAveragingEnabled();
	}

	/** Was the instrument set to simulation mode? */
	public boolean isHWSimulationModeEnabled()
	{
		return hardwareModel.isSimulationModeEnabled();
	}

	/** Was the instrument configured with streaming enabled? */
	public boolean isHWStreamingEnabled()
	{
		return hardwareModel.isStreamingEnabled();
	}

	/**
	 * Indicates whether the instrument is initialising.
	 * 
	 * @return True/False
	 */
	@Override
	public boolean isInitialising()
	{
		return isInitialising;
	}

	
	public boolean isInterrogatingFEModules() {
		return getFactoryModel().isInterrogatingFEModules();
	}
	
	protected boolean isLegato()
	{
		return uiModel.isLegato();
	}

	/** Did the instrument come from the USB port, rather than the network? */
	@Override
	public boolean isLocal()
	{
		return hardwareModel.getIsLocal();
	}

	/** Gets whether logging is enabled on the instrument */
	@Override
	public boolean isLoggingEnabled()
	{
		return hardwareModel.isLoggingEnabled();
	}

	
	public boolean isMemorySizeConsistent()
	{
		final double nominalSizeInGigaBits = getMemoryPhysicalSize();
		final double reportedSizeInGigaBits = getMemoryCapacityInGigaBits();

		// Consistent when the reported memory size is more than 95% of the physical memory size
		if (reportedSizeInGigaBits / nominalSizeInGigaBits > 0.95)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean isMicroSalinometer()
	{
		LOG.info("NOT IMPLEMENTED");
		return false;
	}

	/**
	 * Returns whether the user has chosen to use the Mobile Data Storage option
	 * 
	 * @return boolean
	 */
	public boolean isMobileDataStorageSelected()
	{
		return uiModel.getNewDataFormat().equals(L2DataFormat.CALBIN00);
	}

	/** Does the product code denote a custom product? */
	public boolean isOem()
	{
		final String productCode = getProductCode();
		
		if(productCode != null && !productCode.isEmpty()) {
			return Product.isCustomProduct(productCode);
		}
		
		return false;
	}

	public boolean isPowerAlwaysOn()
	{
		return uiModel.isPowerAlwaysOn();
	}

	public boolean isRbrCodaOdoCapableOfGen4Connection()
	{
		if (
			getFirmwareType().isCodaTODO()
				&&
				getFirmwareVersion().isNewerThan(LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/** Returns true if the regulator power is valid */
	public boolean isRegulatorPowerValid()
	{
		if (!hasRegulatorPower())
		{
			return false;
		}

		// Only power strictly above 1.0 counts as valid; exactly 1.0 is rejected.
		if (getRegulatorPower() > 1.0)
		{
			return true;
		}

		return false;
	}

	/**
	 * @return whether RUSKIN must be updated to a new version, because the instrument firmware is too new to be compatible with the current version of RUSKIN
	 */
	public boolean isRuskinUpdateRequired()
	{
		return uiModel.isRuskinUpdateRequired();
	}

	/**
	 * Gets whether the sampling rate is locked.
	 * 
	 * @return True/False
	 */
	public boolean isSamplingRateLocked()
	{
		return uiModel.isSamplingRateLocked();
	}

	public boolean isSensorPowerAlwaysOn()
	{
		return uiModel.isSensorPowerAlwaysOn();
	}

	public boolean isSerialStreamingEnabled()
	{
		return uiModel.isSerialStreamingEnabled();
	}

	/** Is the application shutting down? */
	public boolean isShuttingDown()
	{
		return shutdown;
	}

	/** Is this a simulation? */
	@Override
	public boolean isSimulated()
	{
		return hardwareModel.isSimulated();
	}

	public boolean isSimulationModeEnabled()
	{
		return uiModel.isSimulationModeEnabled();
	}

	public boolean isSlowConnection()
	{
		return isSlowConnection;
	}

	public boolean isSmallLogger()
	{
		return getModelType().isSmall();
	}

	private boolean isStillConnected()
	{
		try
		{
			// The returned state is discarded; the call exists only to see whether talking to the
			// instrument still works.
			getInstrumentState();
			return true;
		}
		catch (RBRFatalException | RuntimeException e)
		{
			LOG.error("The instrument is no longer connected: " + e.getMessage());
			return false;
		}
	}

	public boolean isStreamingEnabled()
	{
		return uiModel.isStreamingEnabled();
	}

	/** Is this instrument supported by this version of RUSKIN? */
	@Override
	public boolean isSupported()
	{
		return hardwareModel.isSupported();
	}

	/** Is this instrument configured purely as a Tide Instrument */
	public boolean isTideInstrument()
	{
		if (
			// if this instrument uses tides
			hasTides() && !
			// and it *doesn't* use waves
			hasWaves()
			// then it's a tide instrument
		)
			return true;
		else
			return false;
	}

	/** Does this instrument use tides? */
	public boolean isTidesEnabled()
	{
		return uiModel.isTidesEnabled();
	}

	/** @return <code>true</code> if the instrument is gated by <i>time</i>; <code>false</code>
	 *          otherwise. */
	public boolean isTimeGated()
	{
		// Any instrument that is not gated is reported as time gated, so this is simply the
		// negation of isGated.
		return !isGated();
	}

	/** @return <code>true</code> if the instrument's part number denotes a titanium product. */
	public boolean isTitanium()
	{
		return Product.isTitanium(hardwareModel.getPartNumber());
	}

	/** @return true if gated by twist */
	public boolean isTwistGated()
	{
		return isTwistActivationEnabled();
	}

	/** @return true when the instrument is not enabled, erasing, downloading or being written to */
	public boolean isInstrumentIdle()
	{
		try
		{
			// The instrument state is read twice, so both reads must succeed; any read failure
			// reports the instrument as not idle.
			if
			(
				(!getInstrumentState().isEnabled()) && !getInstrumentState().isErasing() && !isDownloading() && !isWritingParameters())
				return true;
		} catch (RBRInstrumentException e)
		{
			return false;
		}

		return false;
	}

	public boolean isUploadCancelled()
	{
		return cancelUpload;
	}

	public boolean isUploadEnabled()
	{
		return isUploadEnabled;
	}

	public boolean isUSBStreamingEnabled()
	{
		return uiModel.isUSBStreamingEnabled();
	}

	public boolean isUsedExternalSource()
	{
		return uiModel.isUsedExternalSource();
	}

	public boolean isUsedInternalSource()
	{
		return uiModel.isUsedInternalSource();
	}

	public boolean isUsedInternalSource(final Battery battery)
	{
		return uiModel.isUsedInternalSource(battery);
	}

	public boolean isUsePoweredEndCap()
	{
		return uiModel.isUsePoweredEndCap();
	}

	public boolean isUseRateSelection()
	{
		return uiModel.isUseRateSelection();
	}
	
	public boolean isUsingMagicPowerScheme()
	{
		return uiModel.isMagicPowerScheme();
	}

	public boolean isVirgin()
	{
		return hardwareModel.isVirgin();
	}


	public boolean isWavesEnabled()
	{
		return uiModel.isWavesEnabled();
	}

	public boolean isWifiEnabled()
	{
		return uiModel.isWifiEnabled();
	}

	public boolean isWritingParameters()
	{
		return writingParameters;
	}

	public long maximizeScheduleLengthForBattery()
	{
		return uiModel.maximizeScheduleLengthForBattery();
	}

	public long maximizeScheduleLengthForMemory()
	{
		return uiModel.maximizeScheduleLengthForMemory();
	}

	public long minimizeBurstIntervalForBatteryUsage()
	{
		return uiModel.minimizeBurstIntervalForBatteryUsage();
	}

	public long minimizeBurstIntervalForMemoryUsage()
	{
		return uiModel.minimizeBurstIntervalForMemoryUsage();
	}

	/**
	 * Notifies all change listeners of the given operation.
	 *
	 * @param operationcompleted
	 * @param skipRateLimit notify even when notifications are suppressed
	 */
	public void notifyInstrumentChangeListeners(final InstrumentOperation operationcompleted, final boolean skipRateLimit)
	{
		// Notify unless notifications are suppressed, or when forced
		if (!suppressnotifications || skipRateLimit)
		{
			for (final IPropertyChangeListener listener : changelisteners)
			{
				// The event carries only the operation name as its property; old and new values
				// are always null.
				listener.propertyChange(new PropertyChangeEvent(this, operationcompleted.toString(), null, null));
			}
		}
	}

	public void openAttitudeSelfCalibrationUtility(final int attitudeModuleAddress) {
		hardwareModel.openAttitudeSelfCalibrationUtility(attitudeModuleAddress);
	}
	
	protected void openPDF(final String filename, final byte[] pdfBytes, final boolean createTemporaryFile)
	{
		try
		{
			// With createTemporaryFile false, filename is used as a real path and that file is
			// overwritten and kept; with true, filename becomes a temp-file prefix, which
			// File.createTempFile requires to be at least three characters.
			final File tempfile = createTemporaryFile ? File.createTempFile(filename, ".pdf") : new File(filename);

			if (createTemporaryFile)
			{
				tempfile.deleteOnExit();
			}
			
			try (FileOutputStream fos = new FileOutputStream(tempfile))
			{
				fos.write(pdfBytes);
			}
			// The stream is closed before the viewer opens the file, so the full contents are
			// flushed first.
			FileUtilities.openPDF(tempfile);
		}
		catch (final IOException | PartInitException e)
		{
			LOG.error(e.getMessage(), e);
			showError("Personality record error", "Failed to open personality record: " + e.getMessage());
		}
	}

	private boolean checkCorrectionChannelSettings(final IL2Calibration calibration) throws InstrCommException
	{
		// A single-channel instrument, or a calibration that needs no correction channels, passes
		// without checks.
		if (!calibration.isCorrectionChannelsRequired() || getChannels().length == 1)
		{
			return true;
		}

		// Any positive index means the calibration already names its own correction channel, so
		// the remaining checks are skipped.
		for (final int correctionChannelId: calibration.getCorrectionChannelIndices()) {
			if (correctionChannelId > 0) {
				return true; // ok, custom already set in calibration
			}
		}

		final boolean conductivityChannelExists = getChannelList().stream().anyMatch(c -> c.isConductivityChannel());
		// An order of zero or more means that quantity is used in the correction; a negative order
		// means it is unused.
		final boolean conductivityNeedsCorrection = calibration.getConductivityOrder()>=0;
		
		final boolean salinityChannelExists = getChannelList().stream().anyMatch(c -> c.isSalinityChannel());
		final boolean salinityNeedsCorrection = calibration.getSalinityOrder() >= 0;
		
		final boolean temperatureChannelExists = getChannelList().stream().anyMatch(c -> c.isTemperatureChannel());
		final boolean temperatureNeedsCorrection = calibration.getTemperatureOrder() >= 0;
		
		final boolean pressureChannelExists = getChannelList().stream().anyMatch(c -> c.isPressureChannel());
		final boolean pressureNeedsCorrection = calibration.getPressureOrder() >= 0;

		// When a needed correction channel is missing from the instrument, the method returns
		// false instead of throwing. performCalibrationValidityQA ignores this return value, so
		// only the exception below stops validation.
		if (
				( conductivityNeedsCorrection && !conductivityChannelExists) ||
				( salinityNeedsCorrection && !salinityChannelExists) ||
				( temperatureNeedsCorrection && !temperatureChannelExists) ||
				( pressureNeedsCorrection && !pressureChannelExists) )
		{
			return false;		// a required correction channel is absent
		}

		// Reached when every needed correction channel exists but none is assigned; this exception
		// is the only result the caller acts on.
		LOG.error("Correction channel assignments are missing for channel " + calibration.getChannelIndex());
		throw new InstrCommConfigurationException(null, 0, "Correction channel assignments are missing for channel " + calibration.getChannelIndex());
	}

	public List<L2RuskinChannel> getChannelList()
	{
		if (RuntimeOptions.isDeveloper() || isFactory())
		{
			return uiModel.getChannelList();
		}

		// Outside developer and factory runs, only channels whose status is visible are
		// considered.
		return Arrays.stream(uiModel.getChannels()).filter(L2RuskinChannel::isStatusVisible).collect(Collectors.toList());
	}

	private boolean performCalibrationValidityQA()
	{
		if (!RBRPreferences.isQualityControlCalibrationValidationCheckEnabled())
		{
			return true;
		}

		try
		{
			// The first calibration that throws stops the loop and shows its message; shipment
			// validation runs only after every calibration passes.
			for (final IL2Calibration calibration : getCalibrationCoefficients())
			{
				checkCorrectionChannelSettings(calibration);
			}
		}
		catch (final Exception e)
		{
			showError("Correction Channel QA Failure", e.getMessage());
			return false;
		}

		return CalibrationValidation.validateForShipment(this);
	}

	private boolean performFirmwareVersionValidityCheck()
	{
		if (RuntimeOptions.isRad())
		{
			return true;
		}

		// A developer firmware build is refused outright by throwing, which
		// performQualityControlCheck catches and reports as a failure.
		if (isDeveloperVersion())
		{
			throw new IllegalArgumentException("Firmware version " + getFirmwareString() + " is a developer version which should not be sent to customers");
		}

		if (isDevelopmentKit())
		{
			return true;
		}

		// Order matters: the front-end module check and its dialog come before the main firmware
		// check, and declining the module dialog skips the main firmware prompt.
		if (!areFeModulesUpToDate())
		{
			return false;
		}

		if (isFirmwareUpdateAllowed() && !hasMostRecentReleasedVersion())
		{
			return proceedWithoutLatestFirmware();
		}

		return true;
	}

	private boolean areFeModulesUpToDate()
	{
		if (!getDescription().isFirmwareUpdateAllowed())
		{
			return true;
		}

		final List<AbstractFEModule> physicalModules = getFactoryModel().getPhysicalModuleList();
		final Map<AbstractFEModule, FirmwareVersion> failedValidityCheck = new HashMap<>();
		for (final AbstractFEModule module : physicalModules)
		{
			// CPU modules are not compared against front-end firmware here.
			if (module.isCPUModule())
			{
				continue;
			}
			// A null highest version means no firmware is known for the module; it is still
			// recorded as failed and reported with the "cannot validate" text.
			final FirmwareVersion highestVersion = FirmwareService.getHighestPriorityFeFirmwareVersion(module, getFirmwareType());
			if (!isLatestFeVersion(module, highestVersion))
			{
				failedValidityCheck.put(module, highestVersion);
			}
		}

		if (!failedValidityCheck.isEmpty())
		{
			// Returns true only if the user chooses to continue without upgrading.
			return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "FE card firmware version check failed", getInvalidModulesString(failedValidityCheck));
		}

		return true;
	}

	
	// CPU modules always pass; other modules must run exactly the given version
	public boolean isLatestFeVersion(final AbstractFEModule module, final FirmwareVersion version) 
	{
		if (module.isCPUModule())
		{
			return true;
		}
		else if(version != null && version.compareTo(module.getFirmwareVersion()) == 0)
		{
			return true;
		}
		return false;
	}

	private String getInvalidModulesString(final Map<AbstractFEModule, FirmwareVersion> modules)
	{
		StringBuilder returnString = new StringBuilder();
		for (final Map.Entry<AbstractFEModule, FirmwareVersion> entry : modules.entrySet())
		{
			final AbstractFEModule module = entry.getKey();
			final FirmwareVersion version = entry.getValue();
			if (version == null)
			{
				returnString.append(getNoFirmwareFoundString(module));
			}
			else
			{
				returnString.append(getNeedsUpdateString(module, version));
			}
		}
		// The %n markers here and in the per-module lines stay literal until the single
		// String.format below turns them into line separators. A module string containing "%"
		// would also be read as a format specifier.
		returnString.append("%n%n");
		returnString.append("Would you like to continue without upgrading?");
		return String.format(returnString.toString());
	}

	private String getNoFirmwareFoundString(final AbstractFEModule module)
	{
		return String.format("Cannot validate %s at address %d with version %s: Ruskin does not have any firmware to validate against. %n", 
				module.getFirmwareTypeString(),
				module.getAddress(),
				module.getFirmwareVersion());
	}

	private String getNeedsUpdateString(final AbstractFEModule module, final FirmwareVersion highestFirmwareVersion)
	{
		return String.format("%s at address %d has firmware %s installed and should be shipped with %s.%n",
				module.getFirmwareTypeString(), 
				module.getAddress(),
				module.getFirmwareVersion(),
				highestFirmwareVersion.toString());
	}

	/**
	 * Returns true only if the user agrees to ship with the older firmware.
	 */
	private boolean proceedWithoutLatestFirmware()
	{
		final String highestFirmwareVersion = FirmwareService.getHighestPriorityFirmwareVersion(getSerialID(), getFirmwareType().getTypeInteger(), getPCBVersion());
		final StringBuilder builder = new StringBuilder();
		builder.append("Instruments should be shipped with the most recent version of firmware installed.").append("\n\n");
		builder.append(String.format("Instrument %s has firmware v%s installed and should be shipped with v%s.", getSerialID(), getFirmwareString(), highestFirmwareVersion));
		builder.append("\n\n");
		builder.append("Would you like to continue without upgrading?");
		final String message = builder.toString();
		return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Firmware version check failed", message);
	}

	private boolean hasMostRecentReleasedVersion()
	{
		return FirmwareService.hasMostRecentReleasedVersion(getSerialID(), getFirmwareType().getTypeInteger(), getPCBVersion(), getFirmwareVersion());
	}

	protected boolean performQualityControlCheck()
	{
		if (RuntimeOptions.isRad())
		{
			return true;
		}

		try
		{
			// The compare call signals a mismatch by throwing. Catching Throwable also catches the
			// developer-firmware IllegalArgumentException and turns every failure into a dialog
			// and a false result.
			SalesforceToInstrumentCheckUtil.compare(getFactoryModel().getSFDescription(), getDescription());
			return performFirmwareVersionValidityCheck();
		}
		catch (final Throwable e)
		{
			showError("Quality control", "Quality control check failed!!!" + "\n\n" + "Reason:" + "\n" + e.getMessage());
			return false;
		}
	}

}
