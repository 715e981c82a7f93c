/*
 * Client-side model for one fourth-generation instrument, connecting the UI to a Gen4ServerModel
 * that sends commands and to a UI model and a hardware model that hold the editable and the
 * as-read descriptions. Most getters read the Gen4Description. Most setters edit that description
 * or the UI model, and many then notify property-change listeners. configureForShipment runs
 * dataset deletion, sensor discovery, three QA checks and a PA10 register store before the
 * parent's shipment flow. Product configuration edits a separate copy of the description, which
 * configureProduct fills and writeFactoryConfigurationToLogger sends, with a dirty flag tracking
 * unsent changes. Parameter edits are held in a temporary copy until saveParameters, and
 * verifyParameters reduces the schedule settings to one check text and one check level for the UI.
 */
package com.jalrivio.ruskin.ui.model.gen4;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.Severity;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentInitializedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.DateTimeFormat;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.gen4.Encoding;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.factory.Gen4CalibrationConfiguration;
import com.jalrivio.ruskin.data.io.FileDownloadUtils;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingScheduleListener;
import com.jalrivio.ruskin.data.schedule.ScheduleConverter;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.Gen4ServerModel;
import com.jalrivio.ruskin.ui.gen4.pa10.Pa10MissingDialog;
import com.jalrivio.ruskin.ui.instrument.validator.Gen4ClientModelValidator;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.log4j.Logger;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogatedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetRemovedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerCalibrationChangedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentity;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.StorageMode;
import com.jalrivio.ruskin.data.gen4.TimestampOutputMode;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.factory.product.Gen4ProductBuilder;
import java.util.HashSet;
import com.jalrivio.calibration.pyroscience.CalibrationRegisters;
import com.jalrivio.calibration.pyroscience.Foil;
import com.jalrivio.calibration.pyroscience.FoilConfiguration;
import com.jalrivio.ruskin.calibration.oph.FoilWriteException;
import com.jalrivio.ruskin.calibration.oph.OpHCalibrationException;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadCancelledEvent;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentityException;
import com.jalrivio.ruskin.data.configuration.json.JsonProcessor;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.ui.core.logger.IDownloadMonitorListener;
import java.io.IOException;
import java.util.OptionalDouble;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadDeleteEvent;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.configuration.json.AutoDeploymentJsonParser;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentJSONFileParser;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.dialogs.DownloadDialogs;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.events.logger.LoggerCommandStatusEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.FirmwareUpdateEvent;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.ui.core.logger.InstrumentWarningHandler;
import java.net.MalformedURLException;
import java.util.Collections;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import com.jalrivio.ruskin.data.configuration.json.ModuleFirmwareUpdateInfo;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.ui.core.InstrumentWarning;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.factory.CalibrationValidation;
import java.io.FileOutputStream;
import java.util.HashMap;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import com.jalrivio.ruskin.common.events.configuration.ChannelVisibilityEvent;
import com.jalrivio.ruskin.data.gen4.HardwareIdentity;
import com.jalrivio.ruskin.data.gen4.ProductConfigurationMatch;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorRequest;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.quality.SalesforceToInstrumentCheckUtil;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.ui.core.logger.INStatContainer;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.events.calibration.CalibrationStoreNewEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentTimeChangedEvent;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.DescriptionProcessorSchema2;
import com.jalrivio.ruskin.data.configuration.json.FileDescription;
import com.jalrivio.ruskin.data.configuration.json.JsonCreator;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.InterInstrumentMediatorListenerManager;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.InterInstrumentMediatorRequest;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentJSONFileWriter;
import java.nio.file.Paths;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTableType;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.power.DeploymentEstimate;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;


/**
 * Implements Gen4FactoryConfiguration, so factory pages reach product configuration through
 * configureProduct, resetFactoryConfiguration, isFactoryConfigurationDirty and
 * writeFactoryConfigurationToLogger.
 */
public class Gen4ClientModel extends ClientL2Model implements Gen4FactoryConfiguration {

	private static final Logger LOG = Logger.getLogger(Gen4ClientModel.class);
	private static final String DEVELOPER_MODE_TITLE = "Developer mode";
	/**
	 * Asked only when RuntimeOptions.isRad() is true, at the start of configureForShipment. It is
	 * passed through String.format with no arguments, so each %n becomes a line separator and
	 * nothing else changes.
	 */
	private static final String DEVELOPER_MODE_MESSAGE =
			"Ruskin is running in developer mode. "
					+ "Every check a shipped instrument goes through will be run, and you will be offered the choice of carrying on when one fails.%n%n"
					+ "The personality record will not be attached to the instrument's Salesforce record.%n%n" 
					+ "Continue?";
	/**
	 * In the titles and formats below, %s takes joined findings or a failure message, and %d then
	 * %s take a cell count and a cell format. Each %n expands to a line separator when the text
	 * goes through String.format.
	 */
	private static final String HARDWARE_IDENTITY_TITLE = "Hardware identification";
	private static final String QUALITY_CONTROL_TITLE = "Quality control";
	private static final String QUALITY_CONTROL_DEVELOPER_MESSAGE = "The quality control check failed:%n%n%s%n%n"
			+ "This would stop the configuration of an instrument being shipped. "
			+ "Continue anyway?";
	private static final String BATTERY_PACK_TITLE = "Internal battery pack";
	private static final String BATTERY_PACK_DEVELOPER_MESSAGE = "The instrument reports an internal battery pack of %d %s cells, "
			+ "which is not a pack it can carry.%n%n"
			+ "This would stop the configuration of an instrument being shipped. "
			+ "Continue anyway?";
	private static final String BATTERY_PACK_MESSAGE = "The instrument cannot be configured for shipment. It reports an internal battery pack "
			+ "of %d %s cells, which is not a pack it can carry.%n%n"
			+ "The cell count and cell format are only written to the instrument during product configuration, "
			+ "so they cannot be corrected once it has shipped, and no deployment autonomy can be calculated without them. "
			+ "Correct the pack on the product configuration page and store it before configuring for shipment.";
	private static final String HARDWARE_IDENTITY_MESSAGE = "The following hardware records do not identify themselves:%n%n%s%n%n"
			+ "Every PCBA should report a serial number and a part number, and every sensor a serial number; "
			+ "an RBRcoda, a PA-10 or another exchangeable sensor should report a part number too. "
			+ "The conductivity and temperature sensors have neither of their own. "
			+ "None of it can be recovered once the instrument has left.%n%n"
			+ "Correct the records on the product configuration page and store them, or continue without them.%n%n"
			+ "Continue?";
	private static final String PRODUCT_CONFIGURATION_TITLE = "Product configuration";
	private static final String PRODUCT_CONFIGURATION_DEVELOPER_MESSAGE =
			"The instrument does not match its product configuration:%n%n%s%n%n"
			+ "This would stop the configuration of an instrument being shipped. "
			+ "Continue anyway?";
	private static final String PRODUCT_CONFIGURATION_MESSAGE =
			"The instrument cannot be configured for shipment. It does not match its product configuration:%n%n%s%n%n"
			+ "Configure product may have stopped partway. Run Configure product again on the product configuration page and store it, "
			+ "then configure the instrument for shipment.";
	
	/**
	 * Captured once, when the model is constructed, so getExampleOutput shows the same timestamp
	 * on every call instead of one that moves with the clock.
	 */
	private final long exampleTime = System.currentTimeMillis();
	
	/**
	 * Tracks whether discoverSensors is running and holds the status of its last run.
	 * isDiscoveringSensors and getDiscoveringSensorStatus read it.
	 */
	private final SensorDiscoveryMonitor sensorDiscoveryMonitor = new SensorDiscoveryMonitor();
	
	/**
	 * The same object is passed to the parent constructor. It is kept here with its Gen4 type so
	 * that calls such as discoverSensors, deleteDatasets and writeFactoryDescriptionToLogger need
	 * no cast.
	 */
	private final Gen4ServerModel serverModel;
	
	/**
	 * Pending edits to the environmental parameters. It is null until the first
	 * getTemporaryParameters call, is replaced by resetTemporaryParameters, and is copied field by
	 * field into the real parameters by saveParameters.
	 */
	private L2Parameters temporaryParameters;
	
	/**
	 * Working copy edited by product configuration, kept apart from the live description. It is
	 * created lazily from the live description and is replaced with a fresh copy by
	 * resetFactoryConfiguration.
	 */
	private Gen4Description productConfigurationDescription;
	
	/**
	 * Set to true after configureProduct finishes. Set back to false by resetFactoryConfiguration
	 * and by a write in writeFactoryConfigurationToLogger that the instrument accepts or that runs
	 * in simulation.
	 */
	private boolean factoryConfigurationDirty;

	public Gen4ClientModel(final Gen4ServerModel serverModel, final Map<String, Object> map) {
		super(serverModel, map);
		this.serverModel = serverModel;
	}
	
	/**
	 * Like the other add and remove delegates below, this edits only the in-memory
	 * Gen4Description. writeDescriptionToLogger is the call that hands that description to the
	 * server model.
	 */
	public void addChannelGroup(final ChannelGroup channelGroup) {
		getDescription().addChannelGroup(channelGroup);
	}

	public void addConfiguration(Configuration configuration) {
		getDescription().addConfiguration(configuration);
	}
	
	public void addDataset(Dataset dataset) {
		getDescription().addDataset(dataset);
	}
	
	public void addSamplingSchedule(final SamplingSchedule samplingSchedule) {
		getDescription().addSamplingSchedule(samplingSchedule);
	}
	
	/**
	 * Returns without a trace when the listener is null, when it carries no schedule label, or
	 * when the label matches no schedule in the description.
	 */
	public void addScheduleListener(final SamplingScheduleListener listener) {
		
		if (listener == null) {
			return;
		}
		
		final String label = listener.getScheduleLabel();
		
		if (label == null) {
			return;
		}
		
		final SamplingSchedule schedule = getSamplingSchedule(label);
		
		if (schedule != null) {
			schedule.addListener(listener);
		}

	}
	
	public void addScheduleToConfiguration(String scheduleLabel) {
		// An unknown label does nothing. A known label is added to whichever configuration is
		// selected, so a configuration must be selected before this is called.
		Optional.ofNullable(getSamplingSchedule(scheduleLabel))
			.ifPresent(s -> getSelectedConfiguration().addSamplingSchedule(s));
	}

	@Override
	public boolean canPause() {
		// All three must hold: the UI model reports a pause feature, no parameter write is in
		// progress, and the instrument state reads as enabled. isEnabled yields false if the state
		// cannot be read.
		if (this.hasPauseFeature() && !isWritingParameters() && isEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean checkPowerRequirements() throws RBRFatalException, RBRWarningException, RBRErrorException {

		// Readings are refreshed from the instrument first, so both branches below compare current
		// voltages rather than cached ones.
		updatePowerInformation();

		if (isSmallLogger()) {
			return checkSL4PowerRequirements();
		}

		// Large loggers pass when either supply is above 5.0. For example, internal 3.6 with
		// external 12.0 passes, and 4.9 with 0 fails. A value of exactly 5.0 fails.
		if (getInternalPower() > 5.0 || getExternalPower() > 5.0) {
			return true;
		}

		return false;
	}
	
	/**
	 * A small logger without an internal supply always passes. One with an internal supply passes
	 * only above 1.0, so a reading of exactly 1.0 fails.
	 */
	private boolean checkSL4PowerRequirements() {
		if (hasInternalPower()) {
			if (getInternalPower() > 1.0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	@Override
	public void configureForCalibration() { 
		// Applies the current calibration mode to the description, then posts an asynchronous
		// settings-changed event so listeners pick up the new settings.
		Gen4CalibrationConfiguration.configure(getDescription(), getCalibrationMode());		
		EventManager.async(new InstrumentSettingsChangedEvent(this));
	}

	@Override
	public void configureForShipment() {

		// The developer-mode confirmation comes before anything else. Declining stops the method
		// before any dataset is deleted or any check runs.
		if (RuntimeOptions.isRad() && !UserNotification.question(
				DEVELOPER_MODE_TITLE,
				String.format(DEVELOPER_MODE_MESSAGE))) {
			LOG.info("Configure for shipment cancelled at the developer mode warning");
			return;
		}

		/*
		 * Remove all datasets from the instrument
		 */
		
		try {
			// Deletion and discovery share one try block. A communication failure while deleting
			// therefore also skips discovery, but it is only logged, and configuration for
			// shipment carries on with the checks.
			deleteDatasets(getDatasetNames());
			if (isSensorDiscoverySupported()) {
				discoverSensors();
			}
		}
		catch (InstrCommException e) {
			LOG.error("Failed to discover sensors: " + e.getMessage());
		}

		// The three checks run in this order, and each can end the method by returning false,
		// either after an error dialog or after the operator declines.
		if (!performProductConfigurationQA()) {
			return;
		}
		if (!performHardwareIdentityQA()) {
			return;
		}
		if (!performBatteryPackQA()) {
			return;
		}

		// The dialog is shown only when storing the PA10 registers fails, because &&
		// short-circuits. Configuration stops when the dialog returns true and continues when it
		// returns false.
		if (!storePa10Configuration() && Pa10MissingDialog.promptForQaTicket(this)) {
			return;
		}

		super.configureForShipment();
	}

	/**
	 * @return true when one of this instrument's channels is a PA-10 pressure
	 *         channel.
	 */
	public boolean containsPA10PressureChannel() {
		// Looks at the measured channels held by the UI model and answers true on the first PA10
		// pressure channel it finds.
		return Arrays.asList(getInstrumentChannels()).stream()
				.anyMatch(c -> c.isPA10PressureChannel());
	}

	@Override
	public RSKDataset createLiveDataset() throws RBRFatalException, RBRErrorException {
		
		RSKDataset liveDataset = super.createLiveDataset();

		// Schedules and channel groups are attached only while an active schedule streams and the
		// server reports logging. Each is converted to its database form on the way.
		if (isActivelyStreaming()) {
			liveDataset.addSchedules(
					getActiveSamplingSchedules()
							.stream()
							.map(ScheduleConverter::toDbSchedule)
							.collect(Collectors.toList())
					);
			liveDataset.addChannelGroups(
					getActiveChannelGroups()
							.stream()
							.map(com.jalrivio.ruskin.database.sqlite.types.ChannelGroup::getChannelGroup)
							.collect(Collectors.toList())
					);
		}
		
		// Every configured module except those whose details key is "derived" is attached to the
		// live dataset.
		liveDataset.addModules(
				Arrays.asList(getDescription().getConfiguredModules())
						.stream()
						.filter(m -> !m.getDetails().getKey().equals("derived"))
						.collect(Collectors.toList())
				);
			
		// The live dataset becomes this model's current dataset. Its stream settings are then
		// built against the dataset's own id.
		setDataset(liveDataset);
		liveDataset.setStreamSettings(getStreamSettings(liveDataset.getId()));
		
		return liveDataset;
	}
	
	public void deleteDatasets(List<String> datasetLabels) throws InstrCommException {
		serverModel.deleteDatasets(datasetLabels);
	}

	public void discoverSensors() {

		// Fetching is paused for the length of discovery. The finally block resumes it only when
		// this call was the one that paused it.
		final boolean pausedLog = isFetching();

		if (pausedLog) {
			pauseFetching();
		}

		try {
			// Starting the monitor makes isDiscoveringSensors report true while the server call
			// runs. The finally block always stops it again, including on the early return below.
			sensorDiscoveryMonitor.start();
			final String result = serverModel.discoverSensors();
			sensorDiscoveryMonitor.setStatus(new Status(result, Severity.NONE));

			// If we don't change the description, don't send an old one back
			if (result.equals(Messages.SensorDiscoverTask_NO_CHANGES)) {
				return;
			}

			// Refresh first, then announce the new description, then read smart-sensor
			// calibrations and announce again, so that listeners see the calibrations after the
			// second event.
			refresh();

			EventManager.async(new InstrumentInitializedEvent(this, this));
			EventManager.async(new InstrumentSettingsChangedEvent(this));

			readAllSensorCalibrations();
			EventManager.async(new InstrumentSettingsChangedEvent(this));

		} catch (final InstrCommException e) {

			// String.valueOf turns a null message into the text "null", so the trim below cannot
			// throw.
			String message = String.valueOf(e.getMessage()).trim();

			// Two error codes are replaced by readable text. Any other code keeps the exception's
			// own message. getCode must not return null here.
			if (e.getCode().equals("ERR-503")) {
				message = "Detected sensor is misconfigured";
			} else if (e.getCode().equals("ERR-707")) {
				message = "unsupported sensor";
			}

			final String messageFormat = String.format("Failed to discover sensors: %s", message);

			LOG.error(message);
			// The exception is not rethrown. Callers learn of the failure only from the CRITICAL
			// status returned by getDiscoveringSensorStatus and from the log.
			sensorDiscoveryMonitor.setStatus(new Status(messageFormat, Severity.CRITICAL));

		} finally {
			sensorDiscoveryMonitor.stop();
			if (pausedLog) {
				resumeFetching();
			}
		}
	}

	public void downloadDatasets(List<String> datasetLabels, final Gen4DownloadProperties properties) {
		// Keeps the known datasets whose labels appear in the argument, sorted by label. Labels
		// that match nothing are ignored. For example, asking for "b", "a" and "x" when datasets a
		// and b exist downloads a and then b.
		final List<Dataset> datasets = getDatasets().stream()
				.filter(d -> datasetLabels.contains(d.getLabel()))
				.sorted(Comparator.comparing(Dataset::getLabel))
				.collect(Collectors.toList());
		// Nothing is requested when no label matched, so no download or cancel event is produced.
		if (datasets.isEmpty()) {
			return;
		}
		download(FileDownloadUtils.getGen4DownloadProperties(getSerialID(), properties, datasets));
	}

	public void downloadLatestDataset() {
		// Uses the download properties stored in the description and downloads only the newest
		// dataset.
		final Optional<Dataset> latest = getLatestDataset();
		if (latest.isEmpty()) {
			LOG.info("Unable to download instrument - no dataset found.");
			return;
		}
		
		download(FileDownloadUtils.getGen4DownloadProperties(
				getSerialID(),
				getDownloadProperties(),
				List.of(latest.get()))
				);
	}
	
	@Override
	protected boolean finalizeShipment() {
		// Sets the instrument clock and the default dataset label before the parent's finalization
		// runs.
		configureShipppingParameters();
		return super.finalizeShipment();
	}

	public long getBurstDuration() {
		return getDescription().getBurstDuration();
	}

	public ChannelGroup getChannelGroup(final String label) {
		return getDescription().getChannelGroup(label);
	}
	
	public List<String> getChannelGroupNames() {
		return getChannelGroups().stream().map(ChannelGroup::getLabel).collect(Collectors.toList());
	}

	public List<ChannelGroup> getChannelGroups() {
		return getDescription().getChannelGroups();
	}
	
	public Configuration getConfiguration(final String label) {
		return getDescription().getConfiguration(label);
	}

	public List<String> getConfigurationNames() {
		return getDescription().getConfigurations()
				.stream()
				.map(Configuration::getLabel)
				.collect(Collectors.toList());
	}

	public List<Configuration> getConfigurations() {
		return getDescription().getConfigurations();
	}
	
	public Status getConfigurationStatus() {
		// Each call builds a new validator, so no validation state is carried from one call to the
		// next.
		return new Gen4ClientModelValidator<>().validateConfiguration(this);
	}

	public Status getFactoryConfigurationStatus() {
		// Validates the product configuration copy, not the live description, so unsaved factory
		// edits are what get checked.
		return new Gen4ClientModelValidator<>()
				.getConfigurationValidator()
				.validateFactoryConfiguration(getProductConfigurationDescription());
	}

	public Map<String, Object> getConfigurationStructure() {
		return this.getDescription().getConfigurationStructure();
	}

	public Dataset getDataset(final String label) {
		return getDescription().getDataset(label);
	}

	public String getDatasetLabel() {
		return getDescription().getDeployment().getDatasetLabel();
	}

	public List<Dataset> getDatasets() {
		return getDescription().getDatasets();
	}
	
	public List<String> getDatasetNames() {
		return getDescription().getDatasets().stream().map(d -> d.getLabel()).collect(Collectors.toList());
	}
	
	public GateCondition getDeploymentGateCondition() {
		return getGen4Deployment().getGate();
	}

	@Override
	public Gen4Description getDescription() {
		return (Gen4Description) super.getDescription();
	}
	
	public Status getDiscoveringSensorStatus() {
		return sensorDiscoveryMonitor.getStatus();
	}
	
	@Override
	public String getDisplayName() {
		// Returns the model text up to the first space. For example, "X Y Z" gives "X", and a
		// model with no space is returned whole.
		final String model = getModel();
		final String[] parts = model.split(" ");
		return parts.length > 0 ? parts[0] : model;
	}
	
	public Gen4DownloadProperties getDownloadProperties() {
		return getDescription().getDownloadProperties();
	}
	
	public String getExampleOutput() {
		
		StringBuilder text = new StringBuilder();
		
		text.append("Example output: ");
		
		// Each block below mirrors one output-format flag, so the preview grows only with the
		// parts that are switched on.
		if (getOutputFormatHasSerial()) {
			text.append("RBR ");
			text.append(getSerialID());
			text.append(" ");
		}
		
		if (getOutputFormatHasScheduleLabel()) {
			// With no schedules a placeholder label is shown. Otherwise the first schedule's label
			// is used, whichever schedule is selected.
			if (getNumberOfSamplingSchedules() == 0) {
				text.append("sch.example");
			} else {
				text.append(getSamplingSchedules().get(0).getLabel());
			}
			text.append(" ");
		}
		
		if (getOutputFormatHasDateTime()) {
			// This switch expression covers every DateTimeFormat constant and has no default. A
			// new constant will not compile until it is given a case here. MILLISECONDS prints the
			// raw epoch value of exampleTime.
			text.append(
					switch(getOutputFormatDateTimeFormat()) {
					case STANDARD -> TimeUtils.formatInstantForFileWriter(exampleTime);
					case MILLISECONDS -> Long.valueOf(exampleTime);
					});
			text.append(" ");
		}
		
		// Fixed example channel values; they are not read from the instrument.
		text.append("23.709465 24.135908 .. ");
		
		if (getOutputFormatHasCrc()) {
			// Fixed placeholder for the checksum column, shown only when CRC output is on.
			text.append("0xB9D8");
		}
		
		return text.toString();
	}

	@Override
	public double getExternalPower() {
		// Reads the server model's description, which holds the latest reading from the instrument
		// rather than the UI copy.
		return serverModel.getDescription().getExternalVoltage();
	}
	
	public List<String> getGatingOptions() {
		
		final List<GateCondition> gateConditions = new ArrayList<>();
		
		// Generation 4 instruments get exactly one of NOW or NONE, chosen by whether the model is
		// Duraturo. Other generations get neither, and every instrument then gets TIME.
		if (isGeneration4()) {
			if (getDescription().getModel().isDuraturo()) { // only gen4 duraturo allowed to start NOW
				gateConditions.add(GateCondition.NOW);
			} else { // only gen4 instruments that aren't duraturo allowed to have no gate
				gateConditions.add(GateCondition.NONE);
			}
		}
		// all instruments allowed TIME gates
		gateConditions.add(GateCondition.TIME);
		
		if (hasTwistActivation()) {
			gateConditions.add(GateCondition.TWIST_ACTIVATION);
		}
		
		if (hasWetSwitch()) {
			gateConditions.add(GateCondition.WET_SWITCH);
		}
		
		// Converts the gates to display strings. TIME becomes "Scheduled" and WET_SWITCH becomes
		// "Marine wet switch", matched against getName without regard to case. For example, a
		// non-Duraturo Gen4 with a wet switch gives NONE's text, then "Scheduled", then "Marine
		// wet switch".
		return gateConditions.stream()
				.map(GateCondition::toString)
				.map(s -> (s.equalsIgnoreCase(GateCondition.TIME.getName())) ? "Scheduled" : s)
				.map(s -> (s.equalsIgnoreCase(GateCondition.WET_SWITCH.getName())) ? "Marine wet switch" : s)
				.collect(Collectors.toList());
	}
	
	public Deployment getGen4Deployment() {
		return getDescription().getDeployment();
	}

	@Override
	public double getInternalPower() {
		return serverModel.getDescription().getInternalVoltage();
	}

	public Optional<Dataset> getLatestDataset() {
		return getDescription().getLatestDataset();
	}

	public String getLatestDatasetLabel() {
		// Returns an empty string rather than null when no dataset exists.
		return getLatestDataset().map(Dataset::getLabel).orElse("");
	}

	/**
	 * The three maximum counts below are limits reported in the description, for use when offering
	 * to add groups, configurations or schedules.
	 */
	public int getMaxCountChannelGroups() {
		return getDescription().getGroups().getMaxCount();
	}

	public int getMaxCountConfigurations() {
		return getDescription().getConfigs().getMaxCount();
	}

	public int getMaxCountSchedules() {
		return getDescription().getSchedules().getMaxCount();
	}

	@Override
	public long getMeasurementPeriod() {
		return getDescription().getMeasurementPeriod();
	}
	
	@Override
	public long getMeasurementCount() {
		return getDescription().getMeasurementCount();
	}

	@Override
	public List<PCBA> getPcbas() {
		return getDescription().getPcbaList();
	}

	public long getPeriod() {
		return getDescription().getPeriod();
	}

	public int getNumberOfChannelGroups() {
		return getChannelGroups().size();
	}

	public int getNumberOfConfigurations() {
		return getDescription().getConfigurations().size();
	}

	public int getNumberOfSamplingSchedules() {
		return getSamplingSchedules().size();
	}

	public Dataset getOpenDataset() {
		return getDescription().getOpenDataset();
	}

	public DataStorageType getOutputFormatDataStorageType() {
		return getDescription().getOutputFormatDataStorageType();
	}

	public DateTimeFormat getOutputFormatDateTimeFormat() {
		return getDescription().getOutputFormatDateTimeFormat();
	}

	public Encoding getOutputFormatEncoding() {
		return getDescription().getOutputFormatEncoding();
	}

	public boolean getOutputFormatHasCrc() {
		return getDescription().getOutputFormatHasCrc();
	}

	public boolean getOutputFormatHasDateTime() {
		return getDescription().getOutputFormatHasDateTime();
	}

	public boolean getOutputFormatHasScheduleLabel() {
		return getDescription().getOutputFormatHasScheduleLabel();
	}

	public boolean getOutputFormatHasSerial() {
		return getDescription().getOutputFormatHasSerial();
	}

	@Override
	public RegimesSamplingSchedule getRegimesInformation() {
		// Regimes schedules are not offered through this model, and every call to this method
		// throws.
		throw new RuntimeException("Unsupported method for Gen4");
	}
	
	@Override
	public SamplingMode getSamplingMode() {
		// With no schedule selected the mode is reported as CONTINUOUS.
		return getSelectedSamplingSchedule() == null ? SamplingMode.CONTINUOUS : getSelectedSamplingSchedule().getMode();
	}

	public SamplingSchedule getSamplingSchedule(String label) {
		return getDescription().getSchedule(label);
	}

	public List<String> getSamplingScheduleNames() {
		return getSamplingSchedules().stream().map(SamplingSchedule::getLabel).collect(Collectors.toList());
	}

	public List<SamplingSchedule> getSamplingSchedules() {
		return getDescription().getSamplingSchedules();
	}

	public ChannelGroup getSelectedChannelGroup() {
		return getDescription().getSelectedChannelGroup();
	}
	
	public String getSelectedChannelGroupName() {
		return Optional.ofNullable(getSelectedChannelGroup())
				.map(ChannelGroup::getLabel)
				.orElse(null);
	}
	
	public Configuration getSelectedConfiguration() {
		return getDescription().getSelectedConfiguration();
	}
	
	public String getSelectedConfigurationName() {
		return Optional.ofNullable(getSelectedConfiguration())
				.map(Configuration::getLabel)
				.orElse(null);
	}
	
	public SamplingSchedule getSelectedSamplingSchedule() {
		return getDescription().getSelectedSchedule();
	}
	
	public String getSelectedSamplingScheduleName() {
		return Optional.ofNullable(getSelectedSamplingSchedule())
				.map(SamplingSchedule::getLabel)
				.orElse(null);
	}

	public Long getSelectedSamplingScheduleMeasurementCount() {
		return getDescription().getSelectedSamplingScheduleMeasurementCount();
	}
	
	public Long getSelectedSamplingScheduleMeasurementPeriod() {
		return getDescription().getSelectedSamplingScheduleMeasurementPeriod();
	}

	public Long getSelectedSamplingSchedulePeriod() {
		return getDescription().getSelectedSamplingScheduleSamplingPeriod();
	}

	public long getSelectedSamplingScheduleMeasurementDuration() {
		// The boxed Long values are unboxed here. calculateDuration may then rewrite the selected
		// schedule's measurement count as a side effect of this getter.
		final long measurementPeriod = getSelectedSamplingScheduleMeasurementPeriod();
		final long measurementCount = getSelectedSamplingScheduleMeasurementCount();
		return calculateDuration(measurementPeriod, measurementCount);
	}


    /**
     * Returns the measurement duration in milliseconds. At sub-second periods it first rounds the
     * measurement count up to whole seconds and stores the rounded count on the selected schedule.
     */
    private long calculateDuration(long measurementPeriod, long measurementCount) {
        long duration;
        if (measurementPeriod < 1000) {
            // The samples-per-second value comes from the SubSecondPeriod matching the measurement
            // period.
            long rate = SubSecondPeriod.getRate(measurementPeriod).getSamplesPerSecond();
            // Fewer measurements than one second's worth are raised to a full second. For example,
            // at 8 samples per second a count of 5 becomes 8 and the duration is 1000.
            if (rate > measurementCount) {
                // round samples to 1 second
                measurementCount = rate;
                duration = 1000;
                this.setSelectedScheduleMeasurementCount(measurementCount);
            } else {
                long newMeasurementCount = measurementCount;
                // A partial last second is padded to a whole one. For example, at 8 samples per
                // second a count of 20 has a remainder of 4, becomes 24, and gives a duration of
                // 24 × 1000 / 8 = 3000.
                long remainder = measurementCount % rate;
                // round sample to the next complete second
                if (remainder != 0) {
                    newMeasurementCount += rate - remainder;
                }
                // The schedule is written only when rounding changed the count, so counts that are
                // already whole seconds leave it untouched.
                if (newMeasurementCount != measurementCount) {
                    this.setSelectedScheduleMeasurementCount(newMeasurementCount);
                }
                duration = (newMeasurementCount * 1000) / rate;
            }
        } else {
            // At periods of one second or more nothing is rounded. For example, 10 measurements
            // every 2000 ms last 20000 ms.
            duration = measurementCount * measurementPeriod;
        }
        return duration;
    }

    public Optional<Sensor> getSensorForSchedule(String scheduleName) {

        // The schedule name must exist; getSamplingSchedule returns what the description holds,
        // and the call is made on it directly.
        List<String> sensorChannels = getSamplingSchedule(scheduleName).getChannelLabelsList();

        // Compares label sets, so order and repeated labels do not matter. The first sensor whose
        // channel set equals the schedule's is returned, and the result is empty when none
        // matches.
        return getDescription().getSensors().stream()
                .filter(x -> new HashSet<>(x.getChannelLabels()).equals(new HashSet<>(sensorChannels))).findFirst();
    }

    @Override
    public Status getStatus() {
        return new Gen4ClientModelValidator<>().validate(this);
    }

    public StorageMode getStorageMode() {
        return getGen4Deployment().getStorageMode();
    }

    @Override
    public SubSecondPeriod[] getSupportedRates() {
        // ONE_HZ always comes first, followed by the description's fast periods. The result
        // therefore never has fewer than one entry, which lets callers take its minimum.
        List<SubSecondPeriod> supportedRates = new ArrayList<>();
        supportedRates.add(SubSecondPeriod.ONE_HZ);
        supportedRates.addAll(getSupportedSubSecondPeriods());
        SubSecondPeriod[] rates = new SubSecondPeriod[supportedRates.size()];
        return supportedRates.toArray(rates);
    }

    @Override
    public SubSecondPeriod[] getSupportedRates(SamplingMode mode) {
        // A continuous schedule on an instrument with tides but without waves is offered only 1 Hz
        // and 2 Hz. All other cases get the full list.
        if (mode.isContinuousSampling() && hasTides() && !hasWaves()) {
            // for tide only, the supported rate is limited to 1Hz and 2Hz
            return new SubSecondPeriod[] { SubSecondPeriod.ONE_HZ, SubSecondPeriod.TWO_HZ };
        } else {
            return getSupportedRates();
        }
    }

    public List<SubSecondPeriod> getSupportedSubSecondPeriods() {
        // Maps each available fast period from the description to its SubSecondPeriod constant,
        // keeping the description's order.
        return getDescription().getSchedules().getAvailableFastPeriods().stream().map(SubSecondPeriod::getRate)
                .collect(Collectors.toList());
    }

    public TimestampOutputMode getTimestampOutputMode() {
        return getGen4Deployment().getTimestampOutputMode();
    }

    @Override
    public Waves.WaveBandwidth getWaveBandwidth() {
        // The selected schedule must be a WaveSamplingSchedule, because the cast fails otherwise.
        // The bandwidth depends on the burst mean depth and the instrument altitude.
        return ((WaveSamplingSchedule) getSelectedSamplingSchedule()).getBandwidth(getBurstMeanDepth(), getInstrumentAltitude());
    }

    @Subscribe
    public void handle(DatasetInterrogatedEvent event) {
        // Ignores events for other instruments and any event that arrives before the UI model
        // exists.
        if (event.isFor(this) && uiModel != null) {
            Dataset dataset = event.getDataset();
            if (dataset == null) {
                return;
            }

            // An open dataset is also recorded as the open dataset, and then it is added like any
            // other dataset.
            if (dataset.isOpen()) {
                setOpenDataset(dataset);
            }
            getDescription().addDataset(dataset);
        }
    }

    @Subscribe
    public void handle(DatasetRemovedEvent event) {
        // Removes the dataset by label, under the same instrument and UI-model guard as the
        // interrogation handler.
        if (event.isFor(this) && uiModel != null) {
            removeDataset(event.getDatasetLabel());
        }
    }

    @Override
    @Subscribe
    public void handleLoggerCalibrationChange(LoggerCalibrationChangedEvent event) {
        // Matches on serial id, then reloads the UI model's coefficients from the hardware
        // description.
        if (event.getSerialId().equals(getSerialID()) && uiModel != null) {
            uiModel.updateCalibrationCoefficientsFromHWDescription();
        }
    }

    public boolean hasAppendableFile(String fileName) {
        return getDescription().hasAppendableFile(fileName);
    }

    public boolean hasExcahangeableSensors() {
        // In simulation the answer comes from the instrument name through isXseriesInstrument. On
        // hardware it comes from the sensor-discovery permission.
        if (isSimulated()) {
            // On a simulated logger, only Xseries instruments can swap sensors.
            return isXseriesInstrument();
        }

        return getDescription().getPermissions().isSensorDiscoveryAllowed();
    }

    @Override
    public boolean hasFastSampling() {
        return getDescription().getSchedules().hasFastSampling();
    }

    public boolean hasMaxDatasets() {
        return getDescription().hasMaxDatasets();
    }

    public boolean hasHierarchicalBus() {
        // Treated as hierarchical whenever the description lists at least one node.
        return !getDescription().getNodes().isEmpty();
    }

    @Override
    public Gen4Description getProductConfigurationDescription() {
        // Copied from the live description on first use only. Later edits to the live description
        // do not reach the copy until resetFactoryConfiguration replaces it.
        if (productConfigurationDescription == null) {
            productConfigurationDescription = getDescription().copy();
        }

        return productConfigurationDescription;
    }

    @Override
    public void configureProduct() {
        // Always starts from a fresh copy of the live description, which also clears the dirty
        // flag.
        resetFactoryConfiguration();

        Gen4ProductBuilder builder = new Gen4ProductBuilder(getProductCode());
        // An unrecognised product code fails here, before the copy is touched.
        if (!builder.isValid()) {
            throw new IllegalArgumentException(String.format("Product code is not valid: %s", getProductCode()));
        }

        // If no configuration can be built, the exception message carries the serial id, the
        // product code and the part number from the SF description. The copy is left as the
        // builder left it, and the dirty flag stays false.
        if (!builder.build(getProductConfigurationDescription())) {
            throw new IllegalStateException(String.format(Messages.Product_MISSING_CONFIGURATION_FILE,
                    getDescription().getSerialID(), getProductCode(),
                    getProductConfigurationDescription().getSFDescription().getArenaPartNumber()));
        }

        // If identity verification rejects the built copy, the copy is reset so that no rejected
        // configuration remains, and the exception is rethrown to the caller.
        try {
            Gen4PartIdentity.verify(getProductConfigurationDescription(),
                    getProductConfigurationDescription().getSFDescription(), builder.getProductConfiguration());
        } catch (IllegalArgumentException e) {
            resetFactoryConfiguration();
            throw e;
        }

        // Only reached when every step passed, so a dirty flag always means a built and verified
        // copy.
        factoryConfigurationDirty = true;
    }

    @Override
    public void configureProduct(BomConfigurationSchema2 product) {
        // Unlike the no-argument overload, this verifies identity before building. A rejection
        // therefore leaves the fresh copy untouched and the dirty flag false.
        resetFactoryConfiguration();
        Gen4PartIdentity.verify(getProductConfigurationDescription(),
                getProductConfigurationDescription().getSFDescription(), product);
        new Gen4ProductBuilder().build(getProductConfigurationDescription(), product);
        factoryConfigurationDirty = true;
    }

    @Override
    public void resetFactoryConfiguration() {
        // Discards all product-configuration edits by copying the live description again.
        productConfigurationDescription = getDescription().copy();
        factoryConfigurationDirty = false;
    }

    @Override
    public boolean isFactoryConfigurationDirty() {
        return factoryConfigurationDirty;
    }

    @Override
    public void writeFactoryConfigurationToLogger() throws RBRInstrumentException {
        boolean throwException = true;

        boolean success = serverModel.writeFactoryDescriptionToLogger(getProductConfigurationDescription());

        // When simulated, ignore failure.
        if (isSimulated() || success) {
            throwException = false;
        }

        // On failure the dirty flag stays set, so the operator can store the same configuration
        // again.
        if (throwException) {
            throw new RBRErrorException(
                    "The instrument did not accept all of the product configuration. Check the log, then store the configuration again.");
        }

        // Only after acceptance does the UI model take the written copy as its hardware
        // description.
        uiModel.setHwDescription(getProductConfigurationDescription());

        factoryConfigurationDirty = false;
    }

    @Override
    public void setSerialID(String serialId) {
        // Sets the serial id on the local description only; nothing is sent to the instrument
        // here.
        getDescription().setSerialID(serialId);
    }

    @Override
    public void reloadSFDetails() {
        getDescription().reloadSFDetails();
    }

    @Override
    public void writeDescriptionToSalesforce() {
        updateSFInstrumentRecord();
    }

    @Override
    public boolean requiresReboot() {
        // A reboot is needed when the physical memory size in the product configuration copy
        // differs from the size the server description reports.
        if (getProductConfigurationDescription().getMemoryPhysicalSize() != serverModel.getDescription()
                .getMemoryPhysicalSize()) {
            return true;
        }
        return false;
    }

    @Override
    public void reboot() {
        try {
            // Communication failures are logged and swallowed, so the caller cannot tell whether
            // the reboot happened.
            serverModel.reboot();
        } catch (InstrCommException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void factoryResetInstrument() throws InstrCommException {
        serverModel.factoryResetInstrument();
    }

    @Override
    public boolean hasRegimesSchedule() {
        // Needs a selected configuration to ask.
        return getSelectedConfiguration().hasRegimesSchedule();
    }

    public boolean hasStreaming() {
        return hasUSBStreaming() || hasSerialStreaming();
    }

    public boolean hasPersistingClock() {
        // Always true for this model.
        return true;
    }

    @Override
    public boolean hasTides() {
        return getDescription().getPermissions().isTideAllowed();
    }

    @Override
    public boolean hasTwistActivation() {
        return getDescription().getPermissions().isTwistActivationAllowed();
    }

    @Override
    public boolean hasWaves() {
        return getDescription().getPermissions().isWaveAllowed();
    }

    @Override
    public boolean hasWetSwitch() {
        return getDescription().getPermissions().isWetSwitchAllowed();
    }

    public boolean isDiscoveringSensors() {
        return sensorDiscoveryMonitor.isDiscovering();
    }

    @Override
    public boolean isGated() {
        return getDescription().isGated();
    }

    @Override
    public boolean isGeneration3_5() {
        return getFirmwareType().isGeneration3_5();
    }

    public boolean isGeneration4Small() {
        return getFirmwareType().isGeneration4Small();
    }

    public boolean isGeneration4Large() {
        return getFirmwareType().isGeneration4Large();
    }

    public boolean isInCompositeSchedule(String scheduleName) {
        return getDescription().isInCompositeSchedule(scheduleName);
    }

    @Override
    public boolean isRegimesEnabled() {
        return getDescription().isRegimesEnabled();
    }

    public boolean isScheduleLimitedByFastestSamplingPeriod(String label) {
        // Only instruments with exchangeable sensors can be limited this way. When no sensor
        // matches the schedule the answer is false.
        if (hasExcahangeableSensors()) {
            return getSensorForSchedule(label)
                    .map(x -> x.isLimitedByFastestSamplingPeriod(getFastestSupportedSamplingPeriod())).orElse(false);
        }
        return false;
    }

    public boolean isScheduleInSelectedConfiguration(String name) {
        return getSelectedConfiguration().getScheduleLabels().contains(name);
    }

    public boolean isScheduleSelected(String name) {
        // False when nothing is selected.
        return Optional.ofNullable(getSelectedSamplingScheduleName()).map(name::equals).orElse(false);
    }

    public boolean isSensorDiscoverySupported() {
        // Instruments that declare the capability defer to the description's allow flag. Others
        // need an X model that is either large or has firmware strictly newer than 0.30.0, so
        // 0.30.0 itself does not qualify.
        if (getDescription().getPermissions().isCapableSensorDiscover()) {
            return getDescription().isSensorDiscoveryAllowed();
        } else {
            return getDescription().isXModel() && (!isSmallLogger()
                    || getFirmwareVersion().isNewerThan(FirmwareVersion.of("0.30.0")));
        }
    }

    @Override
    public boolean isSmallLogger() {
        return getModelType().isSmall();
    }

    public boolean isStorageAllowed() {
        return getDescription().isStorageAllowed();
    }

    @Override
    public boolean isStreamingEnabled() {
        // Reads the hardware model's state, which is what the instrument last reported, not the UI
        // edit.
        return this.hardwareModel.isStreamingEnabled();
    }

    public boolean isStreamSerialAllowed() {
        return getDescription().isStreamSerialAllowed();
    }

    public boolean isStreamUsbAllowed() {
        return getDescription().isStreamUsbAllowed();
    }

    @Override
    public boolean isTimeGated() {
        return getGen4Deployment().isTimeGated();
    }

    @Override
    public boolean isTwistGated() {
        return getGen4Deployment().isTwistGated();
    }

    @Override
    public boolean isUsedExternalSource() {
        // Any used amount above zero counts as in use.
        if (getDescription().getPowerExternal().getUsed() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isUsedInternalSource(Battery battery) {
        // The UI model must be a Gen4UIModel, which initModels always creates.
        return ((Gen4UIModel) uiModel).isUsedInternalSource(battery);
    }

    public boolean isXseriesInstrument() {
        // Splits the name on whitespace and takes the second word up to its first '|'. The result
        // is true when that piece contains a lowercase x. For example, "A Bx|C" gives true, and a
        // one-word name gives false.
        String[] instrumentName = getInstrumentName().split("\\s+");

        if (instrumentName.length <= 1) {
            return false;
        }

        String[] sensorType = instrumentName[1].split("\\|");

        return sensorType[0].contains("x");
    }

    public Dataset readDataset(String label) {
        try {
            // Returns null when the instrument cannot be read, after logging the label and the
            // reason.
            return serverModel.readDataset(label);
        } catch (InstrCommException e) {
            LOG.error(String.format("Unable to read the latest dataset [%s] information: %s", label, e.getMessage()));
        }

        return null;
    }

    public String readInstrumentDump() throws InstrCommException {
        return serverModel.readInstrumentDump();
    }

    public void readSensorCalibrations(Sensor sensor) {
        // After the server reads one sensor's calibrations, the client description takes the
        // server description's calibration sessions.
        serverModel.readSensorCalibrations(sensor);
        getDescription().setSensorCalibrationSessions(serverModel.getDescription().getSensorCalibrationSessions());
    }

    public void refresh() {
        uiModel.refresh();
    }

    public void readAllSensorCalibrations() {
        // Iterates the sensors in the server description rather than the client one, and skips any
        // sensor that is not a known smart sensor.
        serverModel.getDescription().getSensors().stream().filter(Sensor::isKnownSmartSensor)
                .forEach(this::readSensorCalibrations);
    }

    public SensorCalibrationSession getSensorCalibrationSessionForChannel(String channel) {
        return getDescription().getSensorCalibrationSessionForChannel(channel);
    }

    public boolean hasSensorCalibrationChanges() {
        // True when any session reports changes; false when there are no sessions.
        return getDescription().getSensorCalibrationSessions().values().stream()
                .anyMatch(SensorCalibrationSession::hasAnyChanges);
    }

    public void removeChannelGroup(ChannelGroup channelGroup) {
        getDescription().removeChannelGroup(channelGroup);
    }

    public void removeConfiguration(Configuration configuration) {
        getDescription().removeConfiguration(configuration);
    }

    public void removeDataset(Dataset dataset) {
        getDescription().removeDataset(dataset);
    }

    public void removeDataset(String datasetLabel) {
        getDescription().removeDataset(datasetLabel);
    }

    public void removeSamplingSchedule(SamplingSchedule schedule) {
        getDescription().removeSamplingSchedule(schedule);
    }

    public void removeScheduleFromConfiguration(String scheduleLabel) {
        // An unknown label does nothing. A found schedule is removed from the selected
        // configuration only; the schedule itself stays in the description.
        Optional.ofNullable(getSamplingSchedule(scheduleLabel))
                .ifPresent(x -> getSelectedConfiguration().removeSamplingSchedule(x));
    }

    public void selectChannelGroup(ChannelGroup channelGroup) {
        getDescription().setSelectedChannelGroup(channelGroup);
    }

    public void selectChannelGroup(String channelGroupName) {
        // The name-based select methods look the object up by label and pass on whatever the
        // description returns.
        selectChannelGroup(getChannelGroup(channelGroupName));
    }

    public void selectConfiguration(Configuration configuration) {
        getDescription().setSelectedConfiguration(configuration);
    }

    public void selectConfiguration(String configurationName) {
        selectConfiguration(getConfiguration(configurationName));
    }

    public void selectSamplingSchedule(SamplingSchedule schedule) {
        getDescription().setSelectedSchedule(schedule);
    }

    public void selectSamplingSchedule(String scheduleName) {
        selectSamplingSchedule(getSamplingSchedule(scheduleName));
    }

    public void setCustomDatasetLabel(boolean useCustomLabel) {
        getDescription().getDeployment().setCustomDatasetLabel(useCustomLabel);
    }

    public void setDatasetLabel(String datasetName) {
        getGen4Deployment().setDatasetLabel(datasetName);
    }

    public void setDatatype(String datatype) {
        getDescription().setDataType(datatype);
    }

    public void setDeploymentGateCondition(GateCondition gateCondition) {
        getGen4Deployment().setGate(gateCondition);
    }

    public void setDownloadProperties(Gen4DownloadProperties properties) {
        getDescription().setDownloadProperties(properties);
    }

    public void setEncoding(String encoding) {
        getDescription().setEncoding(encoding);
    }

    @Override
    public void setisInitialising(boolean isInitialising) {
        super.setisInitialising(isInitialising);
        // The end of initialisation triggers a read of all smart-sensor calibrations.
        if (!isInitialising) {
            postInitialize();
        }
    }

    @Override
    public void setLoggingEnabled(boolean isEnabled) throws RBRFatalException, RBRErrorException {

        // Selections are captured by name before the parent call and selected again by name
        // afterwards, so they carry over even if the description's objects are replaced.
        String selectedChannelGroupName = this.getSelectedChannelGroupName();
        String selectedScheduleName = this.getSelectedSamplingScheduleName();
        String selectedConfigurationName = this.getSelectedConfigurationName();

        super.setLoggingEnabled(isEnabled);

        // Stopping logging recalculates remaining battery capacity from the memory used, when the
        // UI model supports that.
        if (!isEnabled && uiModel.hasRemainingBatteryCapacityCapability()) {
            uiModel.calculateRemainingBatteryCapacity(hardwareModel.getMemoryUsed());
        }

        this.selectChannelGroup(selectedChannelGroupName);
        this.selectSamplingSchedule(selectedScheduleName);
        this.selectConfiguration(selectedConfigurationName);

        // After stopping, power readings are refreshed. A refresh failure is only logged, and
        // battery usage is still synced from the hardware.
        if (!isEnabled) {
            try {
                updatePowerInformation();
            } catch (RBRInstrumentException e) {
                LOG.error("Failed to update power information after stopping logging: " + e.getMessage());
            }
            syncBatteryUsageFromHardware();
        }
    }

    @Override
    public void setMeasurementCount(long measurementCount) {
        getDescription().setMeasurementCount(measurementCount);
    }

    @Override
    public void setMeasurementPeriod(long measurementPeriod) {
        getDescription().setMeasurementPeriod(measurementPeriod);
    }

    public void setOpenDataset(Dataset dataset) {
        getDescription().setOpenDataset(dataset);
    }

    public void setOutputFormatDateTimeFormat(DateTimeFormat dateTimeFormat) {
        getDescription().setOutputFormatDateTimeFormat(dateTimeFormat);
    }

    public void setOutputFormatHasCrc(boolean hasCrc) {
        getDescription().setOutputFormatHasCrc(hasCrc);
    }

    public void setOutputFormatDataType(DataStorageType dataType) {
        getDescription().setOutputFormatDataType(dataType);
    }

    public void setOutputFormatHasDateTime(boolean hasDateTime) {
        getDescription().setOutputFormatHasDateTime(hasDateTime);
    }

    public void setOutputFormatEncoding(Encoding columnEncoding) {
        getDescription().setOutputFormatEncoding(columnEncoding);
    }

    public void setOutputFormatHasScheduleLabel(boolean hasScheduleLabel) {
        getDescription().setOutputFormatHasScheduleLabel(hasScheduleLabel);
    }

    public void setOutputFormatHasSerial(boolean hasSerial) {
        getDescription().setOutputFormatHasSerial(hasSerial);
    }

    public void setPeriod(long period) {
        getDescription().setPeriod(period);
    }

    public void setRegimesSchedule(Gen4RegimesSamplingSchedule schedule) {
        getDescription().setRegimesSamplingSchedule(schedule);
    }

    public void setSelectedScheduleMeasurementCount(long measurementCount) {
        getDescription().setSelectedScheduleMeasurementCount(measurementCount);
    }

    public void setSelectedScheduleMeasurementPeriod(long period) {
        getDescription().setSelectedScheduleMeasurementPeriod(period);
    }

    public void setSelectedSchedulePeriod(long period) {
        getDescription().setSelectedSchedulePeriod(period);
    }

    public void setSelectedScheduleMeasurementDuration(long duration) {
        getDescription().setSelectedScheduleMeasurementDuration(duration);
    }

    public void setSelectedScheduleToType(SamplingMode mode) {
        getDescription().setSelectedScheduleToType(mode);
    }

    public void setStorageMode(StorageMode storageMode) {
        getGen4Deployment().setStorageMode(storageMode);
        // Updates both the client and the server deployment so that the two agree on the storage
        // mode.
        serverModel.getDescription().getDeployment().setStorageMode(storageMode);
    }

    public void setTimestampOutputMode(TimestampOutputMode timestampOutputMode) {
        getGen4Deployment().setTimestampOutputMode(timestampOutputMode);
    }

    @Override
    public void startDownload(DownloadProperties properties)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        serverModel.startDownload(properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsFirmwareUpgradeOverSerial() {
        // Every firmware type except generation 3.5 supports upgrades over serial.
        return !isGeneration3_5();
    }
    @Override
	public void updateCpuFirmware(byte[] firmwareData) throws InterruptedException, IOException {
    	hardwareModel.updateCpuFirmware(firmwareData);    	
	}
	

    /**
     * {@inheritDoc}
     */
    public void updateDatasetSampleCount(final Dataset ds) {
        serverModel.updateDatasetSampleCount(ds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePowerInformation() throws RBRFatalException, RBRWarningException, RBRErrorException {
        serverModel.updatePowerInformation();
    }
    @Override
    public void updateShippingDescription() throws RBRInstrumentException, InstrCommException {
        final Product product = new Product(getProductCode());

        // Prompt and confirmation follow the instrument's capabilities, and twist activation is
        // enabled exactly when the instrument has it.
        setCommandPromptEnabled(this.hasPrompt());
        setConfirmationEnabled(this.hasConfirmation());
        // Description configuration
        getTwistActivationInformation().setIsEnabled(getTwistActivationInformation().hasTwistActivation());
        uiModel.enableUponConfiguration(getTwistActivationInformation().isEnabled());
        // Ranging goes to automatic, both streaming paths go off, and the clock is synced to UTC
        // before start and end times are set.
        setAllRangingChannelsToAuto();
        setIsSerialStreamingEnabled(false);
        setIsUSBStreamingEnabled(false);
        syncTime(ClockSync.UTC);
        // Start is one day from now and end is one year from now, both measured from the local
        // clock.
        setDeploymentStartTime(TimeUtils.adjustTimeByDays(System.currentTimeMillis(), 1));
        setDeploymentEndTime(TimeUtils.adjustTimeByYears(System.currentTimeMillis(), 1));

        // Gen 4 Specific configuration
        setIsSimulationModeEnabled(false);
        // A shipping battery is inserted and a fresh external source is connected, so the usage
        // estimates start from unused packs.
        insertNewBattery(getBatteryForShipment());
        connectFreshExternalSource(getConnectedExternalBatteryPack());

        // After the product's own shipping changes, schedules, output format and channel states
        // are set to the defaults below.
        product.updateShippingDescription(uiModel.getDescription());
        setupScheduleConfigs();
        setInstrumentOutputFormat();
        setAllChannelStatusToOn();
        // The Legato overrides run last, so on a Legato they replace the start time, end time,
        // data format, battery and streaming settings set above.
        updateLegatoShippingDescription();
    }

    /**
     * Sends calibration settings to the serverModel
     * 
     * @param lowR               Low R factor
     * @param lowTemperatureMilliC        Low Temperature
     * @param lowSalinityMilligramsPerLitre Low Salinity
     * @param highR              High R factor
     * @param highTemperatureMilliC        High Temperature
     * @param highSalinityMilligramsPerLitre High Salinity
     * @param offsetMilliPh      pH offset
     * @throws OpHCalibrationException
     */
    public void writeOpHCalibration(final int lowR, final int lowTemperatureMilliC, final int lowSalinityMilligramsPerLitre, final int highR,
            final int highTemperatureMilliC, final int highSalinityMilligramsPerLitre, final Integer offsetMilliPh) throws OpHCalibrationException {

        // All arguments pass straight to the server; any checking of their values happens there.
        serverModel.writeOpHCalibration(lowR, lowTemperatureMilliC, lowSalinityMilligramsPerLitre, highR, highTemperatureMilliC, highSalinityMilligramsPerLitre, offsetMilliPh);
    }

    /**
     * @return altitude
     */
	@Override
    public double getAltitudeParameter() {
        // The parameter getters below read the temporary copy, so they show pending edits that
        // have not yet been saved.
        return getTemporaryParameters().getInstrumentHeight();
    }

    /**
     * @return atmosphere
     */
    @Override
    public double getAtmosphereParameter() {
        return getTemporaryParameters().getAtmosphere();
    }

    /**
     * @return average sound speed
     */
    @Override
    public double getAverageSoundSpeedParameter() {
        return getTemporaryParameters().getAverageSoundSpeed();
    }

    /**
     * @return conductivity
     */
    @Override
	public double getConductivityParameter() {
        return getTemporaryParameters().getConductivity();
    }

    /**
     * @return density
     */
    @Override
	public double getDensityParameter() {
        return getTemporaryParameters().getDensity();
    }

    /**
     * @return pressure
     */
    @Override
    public double getPressureParameter() {
        return getTemporaryParameters().getPressure();
    }

    /**
     * @return salinity
     */
    @Override
	public double getSalinityParameter() {
        return getTemporaryParameters().getSalinity();
    }
    
    
    /**
     * @return specific conductivity coefficient
     */
    @Override
    public double getSpecificConductivityCoefficientParameter() {
        return getTemporaryParameters().getSpecificConductivityCoefficient();
    }


    /**
     * @return temperature
     */
    @Override
    public double getTemperatureParameter() {
        return getTemporaryParameters().getTemperature();
    }

    /**
     * @return temporary parameters
     */
    @Override
    public L2Parameters getTemporaryParameters() {

        // Created lazily from the current parameters the first time it is needed.
        if (temporaryParameters == null) {
            this.resetTemporaryParameters();
        }

        return temporaryParameters;
    }

    /**
     * @return true if parameters have changed
     */
    @Override
    public boolean hasParameterChanged() {
        // False when the temporary copy was never created, which also covers the case where
        // nothing was edited.
        if ((temporaryParameters != null) && temporaryParameters.isDirty()) {
            return true;
        }

        return false;
    }

    public OptionalDouble pollCalibratedTemperature() throws InstrCommException {
        // Polls the first channel whose key type is a calibratable Gen4 temperature channel. The
        // result is empty when no such channel exists.
        for (final L2RuskinChannel channel: this.getChannels()) {
            if (channel.getChannelKeyType().isCalibrateableGen4TemperatureChannel()) {
                return serverModel.pollChannelReading(channel.getChannelLabel());
            }
        }
        
        return OptionalDouble.empty();
    }

    /**
     * Reset coefficients temporary to correspond to the real parameters
     */
    @Override
    public void resetTemporaryParameters() {
        // Builds a new L2Parameters from the current parameters, discarding any pending edits.
        temporaryParameters = new L2Parameters(this.getParameters());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void revertSettings() {
        super.revertSettings();
        // Reverting the settings also throws away unsaved parameter edits.
        this.resetTemporaryParameters();
    }

    /**
     * Commit the new parameter values
     */
    @Override
    public void saveParameters() {

        // Nothing to save when no temporary copy exists.
        if (temporaryParameters == null) {
            return;
        }

        final L2Parameters p = this.getParameters();
        // Exactly these nine values are copied. A parameter added to L2Parameters is not saved
        // unless a line for it is added here.
        p.setTemperature(temporaryParameters.getTemperature());
        p.setPressure(temporaryParameters.getPressure());
        p.setConductivity(temporaryParameters.getConductivity());
        p.setAtmosphere(temporaryParameters.getAtmosphere());
        p.setDensity(temporaryParameters.getDensity());
        p.setSalinity(temporaryParameters.getSalinity());
        p.setAverageSoundSpeed(temporaryParameters.getAverageSoundSpeed());
        p.setSpecificConductivityCoefficient(temporaryParameters.getSpecificConductivityCoefficient());
        p.setInstrumentHeight(temporaryParameters.getInstrumentHeight());
        // The temporary copy is then rebuilt from the saved values, so hasParameterChanged goes
        // back to false.
        this.resetTemporaryParameters();
    }

    /**
     * Set the altitude parameter
     */
    @Override
    public void setAltitudeParameter(final double altitude) {
        // The setters below edit only the temporary copy; saveParameters is what commits them.
        this.getTemporaryParameters().setInstrumentHeight(altitude);
    }

    /**
     * Set the atmosphere parameter
     */
    @Override
    public void setAtmosphereParameter(final double atmosphere) {
        this.getTemporaryParameters().setAtmosphere(atmosphere);
    }

    /**
     * Set the average sound speed parameter
     */
    @Override
    public void setAverageSoundSpeedParameter(final double averageSoundSpeed) {
        this.getTemporaryParameters().setAverageSoundSpeed(averageSoundSpeed);
    }

    /**
     * Set the conductivity parameter
     */
    @Override
	public void setConductivityParameter(final double conductivity) {
        this.getTemporaryParameters().setConductivity(conductivity);
    }

    /**
     * Set the density parameter
     */
    @Override
	public void setDensityParameter(final double density) {
        this.getTemporaryParameters().setDensity(density);
    }

    /**
     * Set the pressure parameter
     */
    @Override
    public void setPressureParameter(final double pressure) {
        this.getTemporaryParameters().setPressure(pressure);
    }

    /**
     * Set the salinity parameter
     */
    @Override
	public void setSalinityParameter(final double salinity) {
        this.getTemporaryParameters().setSalinity(salinity);
    }

    /**
     * Set the specific conductivity coefficient parameter
     */
    @Override
    public void setSpecificConductivityCoefficientParameter(final double specificConductivityCoefficient) {
        this.getTemporaryParameters().setSpecificConductivityCoefficient(specificConductivityCoefficient);
    }

    /**
     * Set the temperature parameter
     */
    @Override
    public void setTemperatureParameter(final double temperature) {
        this.getTemporaryParameters().setTemperature(temperature);
    }
    
    public CalibrationRegisters verifyCalibration() throws OpHCalibrationException {
        return serverModel.verifyCalibration();
    }

    /**
     * Writes calibration to the logger
     * 
     * @param calibration the calibration to be stored in the channels
     * @throws InstrCommException
     */
    public void writeCalibrationCoefficients(final IL2Calibration calibration) throws InstrCommException {
        // A refusal from the instrument becomes an InstrCommException; the method itself returns
        // nothing.
        if (!serverModel.writeCalibrationCoefficients(calibration))
            throw new InstrCommException("Instrument did not accept the calibration coefficients");
    }
    
    public void writeChannelSensorCode(final String channelLabel, final String sensorCode) throws InstrCommException {
        if (!serverModel.writeChannelSensorCode(channelLabel, sensorCode))
            throw new InstrCommException("Instrument did not accept the channel sensor code");
    }

  
    @Override
    public boolean writeDescriptionToLogger() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The selection is captured by name and reapplied after the write, as in
		// setLoggingEnabled.
		final String channelGroup = getSelectedChannelGroupName();
		final String schedule = getSelectedSamplingScheduleName();
		final String selectedConfig = getSelectedConfigurationName();
		final boolean isOK = serverModel.writeDescriptionToLogger(getDescription());
		// The UI model takes the description as its hardware description on success, or always in
		// simulation. The return value is still the server's own result, so a simulated failure
		// returns false.
		if (isSimulated() || isOK) {
			uiModel.setHwDescription(getDescription());
		}
		selectChannelGroup(channelGroup);
		selectSamplingSchedule(schedule);
		selectConfiguration(selectedConfig);

		return isOK;
	}
    
    public FoilConfiguration writeFoilConfiguration(final Foil foil, final int temperatureMilliC, final int pressureMicrobar,
            final int salinityMilligramsPerLitre) throws FoilWriteException {
        return serverModel.writeFoilConfiguration(foil, temperatureMilliC, pressureMicrobar, salinityMilligramsPerLitre);
    }

    public void writeOutputFormatToLogger() throws InstrCommException {
        serverModel.writeOutputFormatToLogger(getDescription().getGen4OutputFormat());
    }
    
    public boolean writeSensorCalibrations(final SensorCalibrationSession session) {
        // On failure the client's session for that sensor is rebuilt from what the server
        // description now holds, so the UI shows the instrument's state. If the server holds no
        // session, the client's stays as it was.
        final boolean success = serverModel.writeSensorCalibrations(session);
        if (!success) {
            // When the calibration fails a modules might have not been written properly
            // So lets refresh the calibrations 
            final String label = session.getSensor().getLabel();
            final SensorCalibrationSession currentSession = serverModel.getDescription().getSensorCalibrationSession(label);
            if (currentSession != null) {
                getDescription().setSensorCalibrationSession(label, new SensorCalibrationSession(currentSession.getSensor(), currentSession.getCalibrations()));
            }
        }
        return success;
    }


    @Override
    protected void initModels() {
        // The UI model is built from the hardware description before anything else, because later
        // steps read it.
        uiModel = new Gen4UIModel((Gen4Description)hardwareModel.getDescription());
        // Unsupported instruments still announce initialisation, so listeners are not left
        // waiting, and then skip the rest of the setup.
        if (!isSupported()) {
            EventManager.async(new InstrumentInitializedEvent(this, this));
            return;
        }
        
        // In factory runs the factory model is created here instead of on first use.
        if (RuntimeOptions.isFactory()) {
            getFactoryModel();
        }
        // Records whether logging was on at connection time, for wasLoggingWhenInterrogated.
        wasLoggingWhenConnected = isLoggingEnabled();
        if (this.isAnInstrument()) {
            // Posted through a new EventManager rather than async, unlike the unsupported branch
            // above.
            final EventManager eventManager = new EventManager();
            eventManager.post(new InstrumentInitializedEvent(this, this));
        }

        if (!isSimulated()) {
            // On real hardware, three-decimal formatting is set and a background job updates the
            // instrument's SF record.
            threeDec.applyLocalizedPattern("0.000");
    
            if (isAnInstrument()) {
                updateSFInstrumentRecord();
            }
        }

    }

	private void configureShipppingParameters() {
		try {
			// A clock sync failure is logged and does not stop the shipping parameters from being
			// set.
			syncTime(ClockSync.UTC);
		} catch (final RBRInstrumentException e) {
			LOG.error(String.format("Failed to sync clock: %s", e.getMessage()));
		}

		final Gen4Description description = (Gen4Description) uiModel.getDescription();

        // Instruments that are not time gated start at the instrument's current time, or at the
        // local time if that cannot be read.
        if (!description.getDeployment().isTimeGated()){
			description.setDeploymentStartTime(getTimeOrCurrent());
		}

		final String defaultName = FilenameUtils.getSuggestedFilenameForStartTime(description.getSerialID(), description.getDeployment().getStartTime(), description.getParameters().getOffsetFromUTC());
		// The suggested name comes from the serial id, the start time and the UTC offset, and is
		// then made unique against the datasets already on the instrument.
		description.getDeployment().setDatasetLabel(FilenameUtils.getNextAvailableDatasetName(defaultName, getDatasetNames()));
	}

	private ChannelGroup createDefaultChannelGroup() {
        // Clears every existing group and makes one group named "all_channels" holding every
        // channel. That group is selected.
        getDescription().getChannelGroups().clear();
        final ChannelGroup grp = new ChannelGroup("all_channels", getDescription().getChannelsAsList());
        getDescription().addChannelGroup(grp);
        getDescription().setSelectedChannelGroup(grp); 
        return grp;
	}

	private void createDefaultConfiguration(final SamplingSchedule schedule) {
        // Replaces all configurations with one that holds only the given schedule, and selects it.
        getDescription().removeConfigurations();
        final Configuration cfg = new Configuration(List.of(schedule));
        getDescription().addConfiguration(cfg);
        getDescription().setSelectedConfiguration(cfg); 
	}

    private ContinuousSamplingSchedule createDefaultSchedule(final ChannelGroup grp) {
        getDescription().removeSamplingSchedules();
        // schedule with the fastest supported rate
        final int p = Arrays.stream(getSupportedRates()).min(Comparator.comparing(SubSecondPeriod::getPeriod)).get().getPeriod();
        final ContinuousSamplingSchedule schedule = new ContinuousSamplingSchedule(p, List.of(grp) , false);
        getDescription().addSamplingSchedule(schedule);
        getDescription().setSelectedSchedule(schedule);
		return schedule;
	}

	/**
     * Downloads data from instrument
     *
     * @param gen4DownloadProperties
     */
    private void download(final Gen4DownloadProperties gen4DownloadProperties) {

        // A null file path is treated as a cancellation, and listeners get a cancel event without
        // any instrument command.
        if (gen4DownloadProperties.getFilePath() == null) {
            EventManager.async(new DownloadCancelledEvent(this, getSerialID()));
            return;
        }

        try {
            serverModel.downloadDataset(gen4DownloadProperties);
        } catch (InstrCommException | InstrMemoryEmptyException e) {
            LOG.warn("Failed to download datasets: " + e.getMessage());
            EventManager.async(new DownloadCancelledEvent(this, getSerialID()));
        }
    }

	private List<ChannelGroup> getActiveChannelGroups() {
		return getDescription().getActiveChannelGroups();
	}

	private List<SamplingSchedule> getActiveSamplingSchedules() {
		return getDescription().getActiveSamplingSchedules();
	}

	private StreamSettings getStreamSettings(final int seriesId) {
		final StreamSerialAuxilarySettings ssas = getSerialAuxiliarySettings();
		// Combines the link type, the serial mode, the auxiliary serial settings and the FE baud
		// into the record stored with the live dataset.
		return new StreamSettings(
            seriesId,
            getLink().isUSB(),
            getLink().isSerial(),
            getSerialMode().getModeText(),
            ssas.isEnabled(),
            ssas.getActive().toString(),
            ssas.getSleep().toString(),
            ssas.getSetup(),
            ssas.getHold(),
            getFEBaud()
            );
	}

	private boolean isActivelyStreaming() {
        // Streaming is active only when an active schedule has streaming on and the server reports
        // logging enabled.
        if (!getActiveSamplingSchedules().stream().anyMatch(s -> s.isStreamingEnabled())) {
            return false;
        } else if (!serverModel.isLoggingEnabled()) {
            return false;
        } else {
            return true;
        }
	}

	private void postInitialize() {
		readAllSensorCalibrations();
	}

	private void setInstrumentOutputFormat() {
		// Shipping output format: no serial, schedule label and date-time on, no CRC, ascii
		// float32 values, and standard date-time.
		getDescription().setOutputFormatHasSerial(false);
		getDescription().setOutputFormatHasScheduleLabel(true);
		getDescription().setOutputFormatHasDateTime(true);
		getDescription().setOutputFormatHasCrc(false);
		getDescription().setEncoding("ascii");
		getDescription().setDataType("float32");
		getDescription().setOutputFormatDateTimeFormat(DateTimeFormat.STANDARD);
	}

	private void setupScheduleConfigs() throws InstrCommException {
        // Order matters, because the schedule is built on the group and the configuration on the
        // schedule.
        final ChannelGroup grp = createDefaultChannelGroup();
        final ContinuousSamplingSchedule schedule = createDefaultSchedule(grp);
        createDefaultConfiguration(schedule);
	}
	
	/**
	 * If using a pa10 pressure transducer, store the configuration in the pa10 registers
	 */
	private boolean storePa10Configuration() {
		// Instruments without a PA10 pressure channel pass without any register write.
		if (!containsPA10PressureChannel()) {
			return true;
		}
		return serverModel.storePa10Registers();
	}

    /** {@inheritDoc} */
    @Override
    public void addDownloadMonitor(final IDownloadMonitorListener monitor) {
        // A monitor already registered is not added a second time; addPropertyChangeListener does
        // the same for change listeners.
        if (!downloadListeners.contains(monitor)) {
            downloadListeners.add(monitor);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addPropertyChangeListener(final IPropertyChangeListener listener) {
        if (!changelisteners.contains(listener)) {
            changelisteners.add(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void allowWifi(final boolean allow) {
        getDescription().allowWifi(allow);
    }

    /** {@inheritDoc} */
    @Override
    public boolean askUserToMoveBackwardsInTime(final ClockSync sync) {

        //If it's not fetching data and streaming data - it's ok to change the clock
        if (!this.isFetching()&& !this.isCurrentlyStreaming())
        {
            return true;
        }

        final String title = "Start a new file";
        final String msg = "Synchronizing the time requires a new live file for sample capture.  Do you wish to continue and start a new file?";

        return MessageDialog.open(MessageDialog.QUESTION, PlatformUI.getWorkbench().getModalDialogShellProvider()
                .getShell(), title, msg, SWT.NONE);
    }

    /** {@inheritDoc} */
    @Override
    public long calculateEndTimeForMemoryLimit() {
        // Start time plus the longest schedule length that memory allows.
        return getLoggingStartTime() + this.maximizeScheduleLengthForMemory();
    }

    /** {@inheritDoc} */
    @Override
    public boolean canEnable() {
        try {
            final InstrumentState state = getInstrumentState();
            // Enabling needs the instrument not enabled, not erasing, not downloading and not
            // writing parameters. A failed state read counts as not allowed.
            return (!state.isEnabled() && !state.isErasing() && !isDownloading() && !isWritingParameters());
        } catch (final RBRFatalException e) {
            LOG.error("Failed to get instrument state: " + e.getMessage());
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean canInterrogateDatasets() {
        return !isErasing() && !isDownloading() && !isWritingParameters();
    }

    /** {@inheritDoc} */
    @Override
    public void cleanDownloadMonitor() {
        downloadListeners.clear();
    }

    /** {@inheritDoc} */
    @Override
    public void configureForGen4LoggerConnection() {
        // Starts from the 1 Hz period and keeps the smallest supported period, so logging runs at
        // the fastest supported rate.
        long minPeriod = SubSecondPeriod.ONE_HZ.getPeriod();
        for (final SubSecondPeriod p : this.getSupportedRates()) {
            minPeriod = Math.min(minPeriod, p.getPeriod());
        }

        setLoggingSamplingPeriod(minPeriod);
        // The Gen4 connection uses 115200 baud; configureForLoggerConnection below does the same
        // at 9600.
        this.setSerialConnectionSpeed(115200);
        this.setIsSerialStreamingEnabled(true);
    }

    /** {@inheritDoc} */
    @Override
    public void configureForLoggerConnection() {
        long minPeriod = SubSecondPeriod.ONE_HZ.getPeriod();
        for (final SubSecondPeriod p : this.getSupportedRates()) {
            minPeriod = Math.min(minPeriod, p.getPeriod());
        }

        setLoggingSamplingPeriod(minPeriod);
        this.setSerialConnectionSpeed(9600);
        this.setIsSerialStreamingEnabled(true);
    }

    /** {@inheritDoc} */
    @Override
    public void configureForSSMConnection() throws RBRErrorException {
        // The flag is set first, so that isConfigureForSSMConnection reports true while the other
        // settings are applied.
        this.setConfigureForSSMConnection(true);

        // Low Power
        this.setCommandPromptEnabled(false);

        // Low Speed: 19,200
        this.setSerialConnectionSpeed(19200);

        // Low power configuration
        this.setSerialMode(L2SerialMode.RS232);
        this.setOutputFormat(L2OutputFormat.CALTEXT02);
    }

    
    /** {@inheritDoc} */
    @Override
    public boolean configureInstrumentDetails() {

        // Start-now is turned off and the module list is interrogated before any module is copied
        // into the description.
        setStartNow(false);
        this.updateConfiguredModuleList();

        uiModel.getDescription().setConfiguredModules(this.getFactoryModel().getConfiguredModules());
        uiModel.getDescription().setSupportingModules(this.getFactoryModel().getSupportingModuleList());

        LOG.info("Configure for shipment !!!!");

        // Update the configuration based on the product json configuration

        final Gen4Description description = this.getDescription();
        description.setPhysicalModules(this.getFactoryModel().getPhysicalModuleList());
        try {

            // With a factory configuration, part compatibility is checked before the description
            // is updated from it, so an incompatible part stops before any change is made.
            if (this.getFactoryModel().getConfiguration() != null) {
                JsonProcessor.checkShipmentPartCompatibility(description, this.getFactoryModel().getConfiguration());
                JsonProcessor.updateDescription(description, this.getFactoryModel().getConfiguration());
            } else {
            	 // Without a factory configuration, shipping is refused unless allowed, and the
            	 // default shipping description is used with the instrument parameters reset.
            	 if (!allowsShipmentWithoutProductConfiguration()) { 
                     showMissingProductConfigurationError();
                     return false;
                 }
                LOG.info("*** No json file found, using default setup ***");
                this.updateShippingDescription();
                description.getParameters().resetInstrumentParameters();
            }

			// Set to output SSM-specific shipment description if configured for SSM connection
			if (isConfigureForSSMConnection()) {
				this.configureForSSMConnection();
			}
			
            return true;
        } catch (final Throwable e) {
            LOG.error(e.getMessage(), e);

            // Special message for this exception
            if (e instanceof Gen4PartIdentityException) {
            	UserNotification.error("Instrument configuration error", e);
            } else
            this.showError("Instrument configuration error", e.getMessage());
            return false;
        }
    }

	@Override
	public void connectExistingExternalSource() {
		uiModel.connectExistingExternalSource();
	}

	@Override
	public void connectFreshExternalSource(Battery battery) {
		uiModel.connectFreshExternalSource(battery);
		// Listeners are told of the change, but not when notifications are suppressed.
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public boolean containsConductivityChannel() {
		return Arrays.asList(getInstrumentChannels()).stream().filter((c) -> c.isConductivityChannel()).findFirst().isPresent();
	}

	@Override
	public boolean containsPressureChannel() {
		return Arrays.asList(getInstrumentChannels()).stream().filter((c) -> c.isPressureChannel()).findFirst().isPresent();
	}

	@Override
	@Subscribe
	public void deletePartiallyDownloadedFiles(DownloadDeleteEvent event) {
		// Events for other instruments are ignored.
		if (!event.isFor(this))
			return;
		// The user decides whether to keep the partial file. Otherwise the file at the event's
		// path plus ".rsk" is deleted if it exists.
		boolean keepPartialFile = DownloadDialogs.keepPartialFile();
		if (!keepPartialFile)
			FileUtilities.deleteIfExists(new File(event.getFilePath() + ".rsk"));
	}

	@Override
	public void enableUpload() {
		cancelUpload = false;
	}

	private boolean enableUponConfiguration() {
		return uiModel.enableUponConfiguration();
	}

	@Override
	public void enableWifi(boolean enable) {
		uiModel.enableWifi(enable);
	}

	@Override
	public void eraseMemory() throws RBRInstrumentException {
		hardwareModel.eraseMemory();
	}

	@Override
	public void finishDownload() {
		// Each registered monitor is told, in registration order, that the download ended.
		for (int i = 0; i < downloadListeners.size(); i++)
			downloadListeners.get(i).downloadEnded(this);
	}

	@Override
	public List<L2RuskinChannel> getAllChannelList() {
		return uiModel.getChannelList();
	}

	@Override
	public List<SamplingMode> getAvailableSamplingModes() {
		return uiModel.getAvailableSamplingModes();
	}

	@Override
	public Carriage getBatteryCarriage() {
		return uiModel.getBatteryCarriage();
	}

	@Override
	public String getBatteryFormFactor() {
		return uiModel.getBatteryFormFactor();
	}

	@Override
	public Battery getBatteryForShipment() {
		return uiModel.getBatteryForShipment();
	}

	@Override
	public long getBurstingCount() {
		return uiModel.getBurstingCount();
	}

	@Override
	public long getBurstingInterval() {
		return uiModel.getBurstingInterval();
	}

	@Override
	public double getBurstMeanDepth() {
		return uiModel.getBurstMeanDepth();
	}

	@Override
	public double getCachedDownloadProgress() {
		try {
			// A failed read gives 0 progress instead of an exception.
			return hardwareModel.getDownloadProgress();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
			return 0;
		}
	}

	@Override
	public IL2Calibration[] getMeasuredCalibrationCoefficients() {
		return uiModel.getMeasuredCalibrationCoefficients();
	}

	@Override
	public IL2Calibration[] getCalibrationCoefficients() {
		return uiModel.getCalibrationCoefficients();
	}

	@Override
	public CalibrationMode getCalibrationMode() {
		return calibrationMode;
	}

	@Override
	public String getRealtimeFilenameSuffix() {
		return realtimeFilenameSuffix;
	}

	@Override
	public List<BomConfiguration> getCanActAsConfigurations() {
		// An empty list stands in for a missing CanActAsFile.
		return getCanActAsFile() == null ? new ArrayList<>() : getCanActAsFile().getConfigurations();
	}

	@Override
	public CanActAsFile getCanActAsFile() {
		return getFactoryModel().getCanActAsFile();
	}

	@Override
	public String[] getChannelNames() {
		// Built from getChannelList, so in customer runs only visible channels are named.
		return getChannelList().stream().map(L2RuskinChannel::getName).toArray(i -> new String[i]);
	}

	@Override
	public L2RuskinChannel getChannel(int index) {
		// Matches on each channel's own index field, not its position in the list, and throws when
		// no channel carries that index.
		return getChannelList().stream().filter((c) -> c.getIndex() == index).findFirst().orElseThrow(() -> new IllegalArgumentException("No channel found on index " + index));
	}

	@Override
	public L2RuskinChannel[] getChannels() {
		List<L2RuskinChannel> channels = getChannelList();
		return channels.toArray(new L2RuskinChannel[channels.size()]);
	}

	@Override
	public String getConnectedExternalSource() {
		return uiModel.getConnectedExternalSource();
	}

	@Override
	public Battery getConnectedExternalBatteryPack() {
		return uiModel.getConnectedExternalBatteryPack();
	}

	@Override
	public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.getContainerKey();
	}

	@Override
	public L2DataFormat getDataFormat() {
		return uiModel.getDataFormat();
	}

	@Override
	public IDataset getDataset() {
		return dataset;
	}

	@Override
	public com.jalrivio.ruskin.data.logger2.deployment.Deployment getLegacyDeployment() {
		// The cached deployment is returned unless a re-check was requested through
		// checkForDeployment.
		if (deployment != null && !checkForDeployment)
			return deployment;

		File file = getLastDeploymentFile(false);
		if (file != null) {
			try {
				DeploymentJSONFileParser parser = new DeploymentJSONFileParser(getLegacyLastDeploymentFilePath());
				// A file that does not suit this logger is logged and the previously cached
				// deployment is kept. Both that case and an I/O error clear the re-check flag.
				if (parser.meetsRequirements(uiModel.getDescription()))
					deployment = parser.getDeployment();
				else
					LOG.warn("Deployment file found but it does not match requirements for current logger.");
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
		}
		checkForDeployment = false;
		return deployment;
	}

	@Override
	public com.jalrivio.ruskin.data.configuration.json.model.Deployment getDeployment() {
		// Same caching as getLegacyDeployment, but reading the newer JSON deployment format.
		if (deploymentConfig != null && !checkForDeployment)
			return deploymentConfig;

		File file = getLastDeploymentFile(true);
		if (file != null) {
			try {
				byte[] data = Files.readAllBytes(Path.of(file.getPath()));
				AutoDeploymentJsonParser parser = new AutoDeploymentJsonParser(data);
				// Unlike the legacy reader, a mismatching file returns null and leaves the
				// re-check flag set, so the file is read again on the next call.
				if (parser.meetsRequirements(uiModel.getDescription()))
					deploymentConfig = parser.getDeployment();
				else {
					LOG.warn("Deployment file found but it does not match requirements for current logger.");
					return null;
				}
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
		}
		checkForDeployment = false;
		return deploymentConfig;
	}

	@Override
	public List<String> getDeployments() {
		return hardwareModel.getDeployments();
	}

	@Override
	public double getDeratedExternalBatteryCapacity() {
		return uiModel.getDeratedExternalBatteryCapacity();
	}

	@Override
	public double getDeratedInternalBatteryCapacity() {
		return uiModel.getDeratedInternalBatteryCapacity();
	}

	@Override
	public L2RuskinChannel[] getDerivedChannels() {
		return uiModel.getDerivedChannels();
	}

	@Override
	public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
		return uiModel.getDirectionalSamplingInformation();
	}

	@Override
	public double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getDownloadProgress();
	}

	@Override
	public int getDownloadTimeRemaining() throws RBRWarningException {
		return hardwareModel.getDownloadTimeRemaining();
	}

	@Override
	public String getErrorMessage() {
		return hardwareModel.getErrorMessage();
	}

	@Override
	public double getEstimatedBatteryUsagePercent() {
		return uiModel.getEstimatedBatteryUsagePercent();
	}

	@Override
	public double getEstimatedMemoryUsage() {
		return uiModel.getEstimatedMemoryUsage();
	}

	@Override
	public long getEstimatedSamples() {
		return uiModel.getEstimatedSamples();
	}

	@Override
	public String getExternalBatteryChemistry() {
		return uiModel.getExternalBatteryChemistry();
	}

	@Override
	public L2FactoryModel getFactoryModel() {
		// Created on first use from the hardware model's proxy and reused afterwards.
		if (factoryModel == null)
			factoryModel = new L2FactoryModel(hardwareModel.getProxy());
		return factoryModel;
	}

	@Override
	public L2Description getFactoryDescription() {
		return getFactoryModel().getDescription();
	}

	@Override
	public List<String> getPhysicalModuleNames() {
		return getFactoryModel().getPhysicalModuleList().stream().map(AbstractFEModule::getModuleName).collect(Collectors.toList());
	}

	@Override
	public AbstractFEModule getPhysicalModuleAtBaseAddress(int baseAddress) {
		// Compares each physical module's address with the given value and throws when none
		// matches.
		return getFactoryModel().getPhysicalModuleList().stream().filter(m -> m.getAddress() == baseAddress).findFirst().orElseThrow(() -> new IllegalArgumentException("No module found with the module address: " + baseAddress));
	}

	@Override
	public boolean isInDiscovery() {
		return getFactoryModel().isInterrogatingFEModules();
	}

	@Override
	public int getFastestSupportedSamplingPeriod() {
		// Never returns Integer.MAX_VALUE, because the supported rates always include ONE_HZ.
		int fastestPeriod = Integer.MAX_VALUE;
		for (SubSecondPeriod ssp : getSupportedRates()) {
			fastestPeriod = Math.min(fastestPeriod, ssp.getPeriod());
		}
		return fastestPeriod;
	}

	@Override
	public int getFEBaud() {
		return uiModel.getFEBaud();
	}

	@Override
	public L2RuskinChannel[] getFetchingChannels() {
		// Developer and factory runs fetch every enabled hardware channel; customer runs fetch the
		// streaming channels.
		if (RuntimeOptions.isDeveloper() || isFactory()) {
			ArrayList<L2RuskinChannel> channels = new ArrayList<>();
			for (L2RuskinChannel channel : hardwareModel.getChannels()) {
				if (channel.isStatusEnabled())
					channels.add(channel);
			}
			return channels.toArray(new L2RuskinChannel[channels.size()]);
		} else
			return getStreamingChannels();
	}

	@Override
	public boolean getFirmwareLock() {
		return uiModel.getFirmwareLock();
	}

	@Override
	public String getFirmwareString() {
		return uiModel.getFirmwareString();
	}

	@Override
	public FirmwareType getFirmwareType() {
		return hardwareModel.getFirmwareType();
	}

	@Override
	public FirmwareVersion getFirmwareVersion() {
		return hardwareModel.getFirmwareVersion();
	}

	@Override
	public String getHost() {
		// This model has no host and always returns null; getRPCPort likewise returns 0.
		return null;
	}

	@Override
	public L2RuskinChannel[] getHWInstrumentChannels() {
		// Developer and factory runs see every hardware channel; others see only the visible ones.
		if (RuntimeOptions.isDeveloper() || isFactory())
			return hardwareModel.getChannels();
		else {
			ArrayList<L2RuskinChannel> channels = new ArrayList<>();
			for (L2RuskinChannel channel : hardwareModel.getChannels()) {
				if (channel.isStatusVisible())
					channels.add(channel);
			}
			return channels.toArray(new L2RuskinChannel[channels.size()]);
		}
	}

	@Override
	public L2OutputFormat getHWOutputFormat() {
		return hardwareModel.getOutputFormat();
	}

	@Override
	public String getInstalledBatteryChemistry() {
		return uiModel.getInstalledBatteryChemistry();
	}

	@Override
	public double getInstrumentAltitude() {
		return uiModel.getInstrumentAltitude();
	}

	@Override
	public L2RuskinChannel[] getInstrumentChannels() {
		return uiModel.getMeasuredChannels();
	}

	@Override
	public String getInstrumentName() {
		return hardwareModel.getInstrumentName();
	}

	@Override
	public InstrumentState getInstrumentState() throws RBRFatalException {
		// Each state read also updates lastKnowState, which hasStateChanged compares against.
		lastKnowState = hardwareModel.getInstrumentState();
		return lastKnowState;
	}

	@Override
	public long getLastDataReceivedTime() {
		return lastStreamDataReceivedTime;
	}

	@Override
	public Link getLink() {
		return uiModel.getLink();
	}

	@Override
	public long getLoggingEndTime() {
		return uiModel.getLoggingEndTime();
	}

	@Override
	public long getLoggingSamplingPeriod() {
		return uiModel.getLoggingSamplingPeriod();
	}

	@Override
	public long getLoggingStartTime() {
		return uiModel.getLoggingStartTime();
	}

	@Override
	protected long getMaxBurstSamplingPeriod() {
		// 18 hours in milliseconds
		return 64800000L;
	}

	@Override
	public long getMaximumEndTime() {
		// The maximum end time depends on the current UTC offset; getMinimumStartTime is its lower
		// counterpart.
		return TimeUtils.getMaximumLoggerTimeForTimezone(getOffsetFromUtc());
	}

	@Override
	public long getMemoryCapacity() {
		return uiModel.getMemoryCapacity();
	}

	@Override
	public double getMemoryCapacityInGigaBits() {
		// Divides the capacity by 1024 three times and multiplies by 8. For example, 1,073,741,824
		// gives 8.0.
		return (double) getMemoryCapacity() / 1024 / 1024 / 1024 * Byte.SIZE;
	}

	@Override
	public double getNominalMemoryCapacityInGigaBytes() {
		return uiModel.getNominalMemoryCapacityInGigaBytes();
	}

	@Override
	public long getMemoryPhysicalSize() {
		return uiModel.getMemoryPhysicalSize();
	}

	@Override
	public int getMemoryHeaderLength() {
		return uiModel.getMemoryHeaderLength();
	}

	@Override
	public long getMemoryUsed() throws RBRFatalException, RBRErrorException {
		return hardwareModel.getMemoryUsed();
	}

	@Override
	public long getMinimumStartTime() {
		return TimeUtils.getMinimumLoggerTimeForTimezone(getOffsetFromUtc());
	}

	@Override
	public int getMinimumSamplingPeriod() {
		return uiModel.getMinimumSamplingPeriod();
	}

	@Override
	protected int getMinimumSamplingSpeedForBaud() {
		// The baud is divided by 10 to get bytes per second. For example, 9600 gives 960.
		int maxBytesPerSecond = getSerialConnectionSpeed() / 10;
		int bytesPerSample = getOutputFormat().getBytesPerSample(getStreamingChannels().length);
		// When one sample is larger than a second's worth of bytes, the result is whole seconds
		// rounded up by integer division. For example, 1200 bytes at 960 per second gives 1000 ×
		// (1 + 1) = 2000.
		if (bytesPerSample > maxBytesPerSecond)
			return 1000 * (bytesPerSample / maxBytesPerSecond + 1);

		// Otherwise the period is one second divided by samples per second. For example, 24 bytes
		// at 960 per second gives 1000 / 40 = 25, which is then moved to a supported rate.
		int min = maxBytesPerSecond < bytesPerSample ? (int) (1000f * ((float) bytesPerSample / maxBytesPerSecond)) : 1000 / (maxBytesPerSecond / bytesPerSample);
		return getMinimumSupportedSamplingSpeed(min);
	}

	@Override
	protected int getMinimumSupportedSamplingSpeed(int minimumAllowedSamplingSpeed) {
		int minimumSamplingperiod = minimumAllowedSamplingSpeed;
		// Each supported period above the minimum overwrites the result, so the last such period
		// in array order wins. For example, [1000, 500, 250] with a minimum of 300 gives 500.
		for (SubSecondPeriod period : getSupportedRates()) {
			if (period.getPeriod() > minimumAllowedSamplingSpeed) {
				minimumSamplingperiod = period.getPeriod();
			}
		}
		// Never below the user's period limit.
		return Math.max(getUserPeriodLimit(), minimumSamplingperiod);
	}

	@Override
	public String getModel() {
		return hardwareModel.getModel();
	}

	@Override
	public Model getModelType() {
		// Before the UI model exists, the model type is derived from the hardware model name.
		if (uiModel == null) // no UI model yet, fall back to the hardware model
			return Model.getModel(hardwareModel.getModel());
		else
			return uiModel.getModelType();
	}

	@Override
	public L2DataFormat getNewDataFormat() {
		return uiModel.getNewDataFormat();
	}

	@Override
	public int getNumberOfChannels() {
		return getChannelList().size();
	}

	@Override
	public double getOffsetFromUtc() {
		return getParameters().getOffsetFromUTC();
	}

	@Override
	public L2OutputFormat getOutputFormat() {
		return uiModel.getOutputFormat();
	}

	@Override
	public L2Parameters getParameters() {
		return uiModel.getParameters();
	}

	@Override
	public String getPCBVersion() {
		return uiModel.getPCBVersion();
	}

	@Override
	public String getPort() {
		return hardwareModel.getPort();
	}

	@Override
	public L2Power.Source getPowerSource() {
		return uiModel.getPowerSource();
	}

	@Override
	public long getPreviousSamplingPeriod() {
		// Taken from the logging period on first read. A value of zero or below is replaced by
		// 1000 and kept from then on.
		if (previousSamplingPeriod == null) {
			previousSamplingPeriod = getLoggingSamplingPeriod();
			if (previousSamplingPeriod <= 0)
				previousSamplingPeriod = 1000L;
		}
		return previousSamplingPeriod;
	}

	@Override
	public String getProductCode() {
		// An empty string before the UI model exists, so isOem and Product lookups stay safe
		// during start-up.
		return uiModel == null ? "" : uiModel.getProductCode();
	}

	@Override
	public L2RuskinChannel[] getRangingChannels() {
		return getChannelList().stream().filter((c) -> c.isCapableRanging()).toArray(i -> new L2RuskinChannel[i]);
	}

	@Override
	public String getRealtimeFileLocation() {
		return realtimeFileLocation;
	}

	@Override
	public String getRegulatorIconToolTip() {
		// Three texts: no regulator, regulator voltage above 1, and regulator voltage too low.
		if (!hasRegulatorPower())
			return "This parameter does not exist on the instrument";
		else if (isRegulatorPowerValid())
			return "The system indicates a voltage high enough to sustain a deployment";
		else
			return "The system indicates the voltage is too low to sustain a deployment";
	}

	@Override
	public double getRegulatorPower() {
		return uiModel.getRegulatorPower();
	}

	@Override
	public int getRPCPort() {
		return 0;
	}

	@Override
	public int getSamplesInMemory() throws RBRFatalException, RBRErrorException {
		// With no channels the count is 0 and an error is logged, which also avoids dividing by
		// zero.
		int numInstrumentChannels = getInstrumentChannels().length;
		if (numInstrumentChannels == 0) {
			LOG.error("Instrument does not have any channels: " + getInstrumentNameSerialNumberIdentifier());
			return 0;
		}
		// Memory used, less the header and four more bytes, divided by four bytes per channel. For
		// example, 4104 used with a 100-byte header and 2 channels gives 4000 / 8 = 500.
		return (int) ((getMemoryUsed() - getMemoryHeaderLength() - 4) / (4 * numInstrumentChannels));
	}

	@Override
	public long getScheduleBatteryEstimate() {
		return batteryEstimate;
	}

	@Override
	public String getScheduleCheckText() {
		return parameterCheckText;
	}

	@Override
	public ParameterCheck getScheduleCheckValue() {
		return parameterCheckValue;
	}

	@Override
	public String[] getSensors() {
		return getChannelList().stream().map(IRuskinChannel::getSensorModel).toArray(i -> new String[i]);
	}

	@Override
	public long getScheduleMemoryEstimate() {
		return memoryEstimate;
	}

	@Override
	public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
		return uiModel.getSerialAuxSettings();
	}

	@Override
	public int getSerialConnectionSpeed() {
		return uiModel.getSerialConnectionSpeed();
	}

	@Override
	public String getSerialID() {
		return hardwareModel.getSerialID();
	}



	public L2SerialMode getSerialMode() {

		return uiModel.getSerialMode();
	}


	public String[] getSerialModeOptions() {

		// Without a serial-mode choice only RS232 is offered.
		if (!hasSerialMode()) {
			return new String[] { L2SerialMode.RS232.getUIText() };
		}
		return getSupportedSerialModes().toArray(String[]::new);
	}


	public String getServiceName() {

		return serviceName;
	}


	public long getSimulationSamplingPeriod() {

		return this.uiModel.getSimulationSamplingPeriod();
	}


	public SleepStatus getSleepStatus() {

		// Logs and returns null; callers must allow for a null status.
		LOG.info("NOT IMPLEMENTED");
		return null;
	}


	public boolean getStartNow() {

		return this.uiModel.getStartNow();
	}


	public Sample[] getStreamedData(long latestTime) {

		return hardwareModel.getStreamedData(latestTime);
	}


	// Estimates the streaming data rate from the sampling period of the current mode
	private int getStreamingBytesPerSecond() {

		// Bytes per second is the sample length times the samples per second of the current mode,
		// rounded up.
		int bytesPerSample = getOutputFormat().getExpectedSampleLength(getStreamingChannels());

		double samplesPerSecond;
		switch (getSamplingMode()) {
			case WAVE:
			case AVERAGE:
			case CONTINUOUS:
				// Continuous, average and wave modes use the logging period. For example, 250 ms
				// gives 4 per second, so 20 bytes gives 80.
				long loggingSamplingPeriod = getLoggingSamplingPeriod();
				samplesPerSecond = (double) 1000 / loggingSamplingPeriod;
				break;

			case BURST:
				long burstingSamplingPeriod = getBurstingInterval();
				samplesPerSecond = (double) 1000 / burstingSamplingPeriod;
				break;

			case REGIMES:
				// Regimes uses its fastest regime, defaulting to 1000 ms when there are none.
				double samplingPeriod = getRegimesInformation().getRegimes()
				                             .stream()
				                             .mapToDouble(r -> r.getSamplingPeriod().longValue())
				                             .min()
				                             .orElse(1000.0);
				samplesPerSecond = (double) 1000 / samplingPeriod;
				break;

			case DDSAMPLING:
				long dirPeriod = getDirectionalSamplingInformation().getFastPeriod().longValue();
				samplesPerSecond = (double) 1000 / dirPeriod;
				break;

			case TIDE:
			case AGGREGATE:
			default:
				// Tide, aggregate and any other mode count as one sample per second.
				samplesPerSecond = 1;
		}

		return (int) Math.ceil(bytesPerSample * samplesPerSecond);

	}


	public L2RuskinChannel[] getStreamingChannels() {

		ArrayList<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();

		// Reads the hardware model's channels, not the UI edits, and keeps only those that can
		// stream.
		for (L2RuskinChannel channel : hardwareModel.getChannels()) {
			if (channel.canStream()) {
				channels.add(channel);
			}
		}

		return channels.toArray(new L2RuskinChannel[channels.size()]);
	}


	public Battery[] getSupportedInternalSourceOptions() {

		return uiModel.getSupportedInternalSourceOptions();
	}


	public Battery[] getSupportedExternalSourceOptions() {

		return uiModel.getSupportedExternalSourceOptions();
	}


	public L2DataFormat[] getSupportedDataFormats() {

		return uiModel.getSupportedDataFormats();
	}


	public L2OutputFormat[] getSupportedOutputFormats() {

		return uiModel.getSupportedOutputFormats();
	}


	public SubSecondPeriod[] getSupportedRates(boolean reverse) {

		if (!reverse) {
			return getSupportedRates();
		}

		//Results need to be reversed
		SubSecondPeriod[] rates = getSupportedRates().clone();

		// Arrays.asList is a view over the cloned array, so reversing the list reverses the
		// returned array in place.
		Collections.reverse(Arrays.asList(rates));
		return rates;
	}


	public int[] getSupportedSerialConnectionRates() {

		int[] bauds = uiModel.getSupportedSerialConnectionRates();
		int[] filtered = bauds;

		// Coda chlorophyll and turbidity instruments do not offer 1200 or 2400 baud. The list is
		// always returned fastest first.
		if (getDescription().isCodaChla() || getDescription().isCodaTu()) {
			filtered = Arrays.stream(bauds).filter(r -> r != 1200 && r != 2400).toArray();
		}

		return BaudUtility.sortDescending(filtered);
	}


	public List<Integer> getSupportedSerialConnectionRatesList() {

		return Arrays.stream(getSupportedSerialConnectionRates()).boxed().collect(Collectors.toList());
	}


	public List<String> getSupportedSerialModes() {

		return uiModel.getSupportedSerialModes();
	}


	public int getSVNVersion() {

		return uiModel.getSVNVersion();
	}


	public int getSystemLatency() {

		return uiModel.getLatency();
	}


	public L2ThresholdingInformation getThresholdingInformation() {

		return uiModel.getThresholdingInformation();
	}


	public long getTime() throws RBRErrorException {

		return hardwareModel.getTime();
	}


	public long getTimeOrCurrent() {

		// Falls back to the local clock, with a log entry, when the instrument time cannot be
		// read.
		try {
			return getTime();
		} catch (RBRInstrumentException e) {
			LOG.error(String.format("Failed to get time from instrument: %s. Using local time instead.", e.getMessage()));
			return System.currentTimeMillis();
		}

	}


	public L2TwistActivationInformation getTwistActivationInformation() {

		return uiModel.getTwistActivationInformation();
	}


	public double getUploadProgress() {

		return uploadProgress;
	}


	public int getUploadTimeRemaining() {

		return uploadTimeRemaining;
	}


	public double getUsedInternalBatteryCapacity() {

		return uiModel.getUsedInternalBatteryCapacity();
	}


	public double getUsedExternalCapacity() {

		return uiModel.getUsedExternalCapacity();
	}


	public int getUserPeriodLimit() {

		return uiModel.getUserPeriodLimit();
	}


	public L2RuskinChannel[] getVoltageChannels() {

		return getChannelList().stream()
		                       .filter(c -> c.isVoltageChannel())
		                       .toArray(L2RuskinChannel[]::new);
	}


	public boolean hasAtmosphereParameter() {

		return getParameters().hasAtmosphere();
	}


	@Subscribe
	public void handle(LoggerCommandStatusEvent event) throws Exception {

		// Events for other instruments are ignored; only failed commands are shown to the user.
		if (!event.isInstrument(getSerialID())) {
			return;
		}

		if (!event.isSuccessStatus()) {
			UserNotification.error("Logger command failed", event.getStatusMessage());
		}
	}


	public boolean hasAggregateSampling() {

		return uiModel.hasAggregateSampling();
	}


	public boolean hasAveraging() {

		return uiModel.hasAveraging();
	}


	public boolean hasCalibrationChange() {

		return getChannelList().stream().anyMatch(L2RuskinChannel::hasCalibrationChanged);
	}


	public boolean hasAverageSoundSpeedParameter() {

		return getParameters().hasAverageSoundSpeed();
	}


	public boolean hasConductivityParameter() {

		return getParameters().hasConductivity();
	}


	public boolean hasDensityParameter() {

		return getParameters().hasDensity();
	}


	public boolean hasPressureParameter() {

		return getParameters().hasPressure();
	}


	public boolean hasRemainingPowerCapacity() {

		return uiModel.hasRemainingPowerCapacity();
	}


	public boolean hasQuartzPressureChannels() {

		// BPR and frequency channels both count as quartz pressure channels.
		return getChannelList().stream().anyMatch(c -> c.isBPRChannel() || c.isFREQChannel());
	}


	public boolean hasStateChanged() {

		try {
			// Compares the current state with the last cached one using ==. This method does not
			// update the cache, and a failed read counts as no change.
			if (lastKnowState != null && lastKnowState == hardwareModel.getInstrumentState()) {
				return false;
			}

			return true;

		} catch (RBRInstrumentException e) {
			LOG.error("Failed to get instrument state: " + e.getMessage());
			return false;
		}

	}


	public boolean requiresBPRChannelConfiguraiton() {

		// True when any channel's sensor is a Paros BPR sensor.
		return Arrays.asList(getChannels()).stream().anyMatch(c -> c.getSensor() instanceof L2BPRParosSensor);
	}


	public boolean hasBursting() {

		return uiModel.hasBursting();
	}


	public boolean hasConfirmation() {

		return uiModel.hasConfirmation();
	}


	public boolean hasExternalPower() {

		return uiModel.hasExternalPower();
	}


	public boolean hasFastAveraging() {

		return uiModel.hasFastAveraging();
	}


	public boolean hasFastBursting() {

		return uiModel.hasFastBursting();
	}


	public boolean hasFastContinuous() {

		return uiModel.hasFastContinuous();
	}


	public boolean hasFastTides() {

		return uiModel.hasFastTides();
	}


	public boolean hasFastWaves() {

		return uiModel.hasFastWaves();
	}


	public boolean hasFreshBattery() {

		// Only exactly zero used capacity counts as fresh.
		if (getUsedInternalBatteryCapacity() == 0) {
			return true;
		}

		return false;
	}


	public boolean hasInternalPower() {

		return uiModel.hasInternalPower();
	}


	public boolean hasOutputFormat() {

		return uiModel.hasOutputFormat();
	}


	public boolean hasPrompt() {

		return uiModel.hasPrompt();
	}


	public boolean isCommandPromptEnabled() {

		return uiModel.isPromptEnabled();
	}


	public boolean isConnectedViaRS232() {

		return uiModel.isConnectedViaRS232();
	}


	public boolean isConnectedViaUSB() {

		return uiModel.isConnectedViaUSB();
	}


	public boolean isGeneration4() {

		// Guards against a hardware model that has not been created yet.
		if (hardwareModel != null && getFirmwareType().isGeneration4()) {
			return true;
		}

		return false;
	}


	private boolean isSupportSchema3() {

		if (hardwareModel != null && getFirmwareType().isSupportSchema3()) {
			return true;
		}

		return false;
	}


	public boolean hasRangingChannels() {

		// hasVoltageChannels below follows the same pattern for voltage channels.
		if ((getRangingChannels().length) > 0) {
			return true;
		}

		return false;

	}


	public boolean hasRegulatorPower() {

		return uiModel.hasRegulatorPower();
	}


	public boolean hasRemainingBatteryCapacityCapability() {

		return uiModel.hasRemainingBatteryCapacityCapability();
	}


	public boolean hasSalinityParameter() {

		return getParameters().hasSalinity();
	}


	public boolean hasSensorChange() {

		// This uses anyMatch, so it is true when at least one channel reports a sensor change, and
		// false when the channel list is empty.
		return getChannelList().stream().anyMatch(L2RuskinChannel::hasSensorChanged);
	}


	public boolean hasSerial() {

		return uiModel.hasSerial();
	}


	public boolean hasSerialMode() {

		return uiModel.hasSerialMode();
	}


	public boolean hasSerialStreaming() {

		return uiModel.hasSerialStreaming();
	}


	public boolean hasSpecificConductivityParameter() {

		return getParameters().hasSpecificConductivityCoefficient();
	}


	public boolean hasTemperatureParameter() {

		return getParameters().hasTemperature();
	}


	public boolean hasUSBStreaming() {

		return uiModel.hasUSBStreaming();
	}


	public boolean hasVoltageChannels() {

		if ((getVoltageChannels().length) > 0) {
			return true;
		}

		return false;
	}


	public boolean hasWifi() {

		return uiModel.hasWifi();
	}


	public int getWifiCommandTimeout() {

		return uiModel.getWifiCommandTimeout();
	}


	public int getWifiActivityTimeout() {

		return uiModel.getWifiActivityTimeout();
	}

	@Override
	public void initialise() throws RBRFatalException, RBRWarningException, MalformedURLException {

		// Creates the hardware model and a warning handler that reports back to this model, which
		// implements the listener with an empty instrumentWarning.
		this.hardwareModel = new Gen4HardwareModel(server, initialMap);
		iwh = new InstrumentWarningHandler();
		iwh.addInstrumentWarningListener(this);
	}

	@Override
	public boolean isAnInstrument() {

		return true;
	}

	@Override
	protected void updateSFInstrumentRecord() {

		// Runs as a background Job so that the SF lookup does not hold up the caller.
		Job job = new Job("Update instrument record in SF") {

			// State shared by the job's helper methods during a single run.
			SFInstrument sfInstrument;
			boolean      updateInstrument = false;

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				try {
					// Wait for module detection before proceeding
					waitForModuleDetectionToComplete();
					// The serial is parsed as an integer to drop leading zeros. For example,
					// "0012345" becomes "12345".
					sfInstrument = SalesforceManager.getSFDescription(String.valueOf(Integer.valueOf(getSerialID())));
					// Update the instrument record with all firmware information
					updateInstrumentRecord();
				} catch (SalesforceException e) {
					LOG.error(e.getMessage(), e);
				}
				// Reports OK even after an SF failure, which is only logged.
				return org.eclipse.core.runtime.Status.OK_STATUS;
			}

			private void waitForModuleDetectionToComplete() {

				// Polls once a second until the factory model stops interrogating modules. An
				// interrupt restores the interrupt flag.
				while (getFactoryModel().isInterrogatingFEModules()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}

			private boolean updateCPUFirmwareRecord(String instrumentCPUFirmwareVersion, String sfCPUFirmwareVersion) {

				// A difference in either direction counts as needing an update.
				return !instrumentCPUFirmwareVersion.equals(sfCPUFirmwareVersion);
			}

			private void updateInstrumentRecord() throws SalesforceException {

				// Nothing is written when there is no SF record, the record has no id, or the run
				// is a developer run.
				if (sfInstrument == null || sfInstrument.getId() == null || RuntimeOptions.isDeveloper()) {
					return;
				}

				// A changed CPU firmware updates both type and version in the record, and logs the
				// upgrade.
				if (updateCPUFirmwareRecord(getFirmwareString(), sfInstrument.getFirmwareVersion())) {
					updateInstrument = true;
					sfInstrument.setFirmwareType(getFirmwareType().getTypeInteger());
					sfInstrument.setFirmwareVersion(getFirmwareString());
					logCPUFirmwareUpdateEvent();
				}

				updatePCBAFirmwareRecords();

				// The CPU type is filled only when the record has none and the UI model reports a
				// non-blank one.
				if (sfInstrument.getCPUType() == null && !uiModel.getCPUVersion()
				                                                 .isBlank()) {
					updateInstrument = true;
					sfInstrument.setCPUType(uiModel.getCPUVersion());
				}

				// The record is written at most once, and only when something above changed it.
				if (updateInstrument) {
					SalesforceManager.updateInstrumentFirmwareRecords(sfInstrument);
				}
			}

			private void logCPUFirmwareUpdateEvent() {

				// The previous version comes from local preferences, or from the SF record when
				// preferences hold none.
				String oldFirmwareVersionString = RBRPreferences.getFirmwareVersion(getSerialID());

				if (oldFirmwareVersionString == null || oldFirmwareVersionString.isEmpty()) {
					oldFirmwareVersionString = sfInstrument.getFirmwareVersion();
				}

				RBRPreferences.setFirmwareVersion(getSerialID(), getFirmwareString());
				logFirmwareUpgradeInInstrumentLogs(oldFirmwareVersionString, getFirmwareString());

				// The database event is skipped in developer and factory runs.
				if (!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
					FirmwareUpdateEvent updateEvent = new FirmwareUpdateEvent(getSerialID(), System.currentTimeMillis(),
							FirmwareVersion.of(oldFirmwareVersionString), getFirmwareVersion());
					DatabaseManager.getSingleton().writeEventToDatabase(updateEvent);
				}

			}

			private void updatePCBAFirmwareRecords() {

				updateConfiguredModuleList();
				for (SFPCBA pcba : sfInstrument.getSubassemlies()) {
					// Records without a positive address and junked records are skipped.
					if (pcba.getAddress() < 1 || pcba.isJunked()) {
						continue;
					}

					for (AbstractFEModule module : getFactoryModel().getConfiguredModules()) {
						// PCBA record must have a module match the hardware
						if (module.getBaseAddress() == pcba.getAddress()) {
							// PCBA record must have the same firmware version
							if (!module.getFirmwareVersionString().equals(pcba.getFirmwareVersion())) {
								pcba.setFirmwareVersion(module.getFirmwareVersionString());
								updateInstrument = true;
							}

							// PCBA must have the same firmware type
							String moduleFirmwareType = module.isCPUModule() ? String.valueOf(getFirmwareType().getTypeInteger()) : module.getFirmwareTypeString();
							if (!moduleFirmwareType.equals(pcba.getFirmwareType())) {
								pcba.setFirmwareType(moduleFirmwareType);
								updateInstrument = true;
							}
							break;
						}
					}

				}
			}

			private void logFirmwareUpgradeInInstrumentLogs(String oldFw, String newFw) {

				try {
					int headerLength = 80;
					String header = "  UPDATED INSTRUMENT FIRMWARE  ";
					int i = 0;
					// Centres the header in 80 columns. The header is 31 characters, so 40 − 15 =
					// 25 '=' come before it, and the second loop adds 80 − 56 = 24 after it.
					int leading = headerLength / 2 - header.length() / 2;

					StringBuilder builder = new StringBuilder(4096);
					builder.append(System.lineSeparator());
					for (; i < leading; i++) {
						builder.append("=");
					}
					builder.append(header);
					for (i += header.length(); i < headerLength; i++) {
						builder.append("=");
					}
					builder.append(System.lineSeparator());
					builder.append("RUSKIN:");
					builder.append(System.lineSeparator());
					builder.append("\t").append("VERSION: ").append(System.getProperty("Ruskin.fullversion"));
					builder.append(System.lineSeparator());
					builder.append("LOGGER:");
					builder.append(System.lineSeparator());
					builder.append("\t").append(" MODEL: ").append(getModel()).append(System.lineSeparator());
					builder.append("\t").append("SERIAL: ").append(getSerialID()).append(System.lineSeparator());
					builder.append("\t").append(" OLDFW: ").append(oldFw).append(System.lineSeparator());
					builder.append("\t").append(" NEWFW: ").append(newFw).append(System.lineSeparator());
					builder.append(System.lineSeparator());
					for (i = 0; i < headerLength; i++) {
						builder.append("-");
					}

					Log4JLogger.getInstrumentLogger().info(builder.toString());

				} catch (Exception e) {
					LOG.error(e.getMessage());
				}

			}

		};
		// A system job, which the Eclipse jobs API keeps out of the user-facing progress views by
		// default.
		job.setSystem(true);
		job.schedule();
	}

	@Override
	public void insertNewBattery(Battery battery) {

		// Inserting the chemistry that is already installed does nothing.
		if (uiModel.getInstalledBatteryChemistry().equals(battery.getChemistryName())) {
			return;
		}

		uiModel.insertNewBattery(battery);
		InstrumentPower hardwarePower = hardwareModel.getDescription().getPowerInternal();
		// When the hardware reports the same chemistry, the used capacity is taken from the
		// hardware rather than starting from zero.
		if (hardwarePower != null && hardwarePower.getBatteryType().equalsIgnoreCase(battery.getChemistryName())) {
			uiModel.updateUsedBatteryCapacityFromHardware();
		}
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void insertUsedBattery() {

		uiModel.updateUsedBatteryCapacityFromHardware();
	}

    @Override
    public void instrumentLost() {
        // Unregisters from the registry before the hardware model releases the instrument.
        final InstrumentRegistry registry = (InstrumentRegistry)LocalInstrumentManager.getSingleton().getRegistry();
        registry.removeInstrument(this);
        hardwareModel.instrumentLost();
    }

    @Override
    public void instrumentWarning(final InstrumentWarning e) {
    }

    @Override
    public boolean isAutoDeploying() {
        return autodeploying;
    }

    @Override
    public boolean isAggregationEnabled() {
        return uiModel.isAggregationEnabled();
    }

    @Override
    public boolean isAveragingEnabled() {
        return uiModel.isAveragingEnabled();
    }

    @Override
    public boolean isBurstingEnabled() {
        return uiModel.isBurstingEnabled();
    }

    @Override
    public boolean isCalibrated() {
        return uiModel.isCalibrated();
    }

    @Override
    public boolean isCalibrationAllowed() {
        // Calibration is allowed only on real hardware that is neither streaming nor fetching.
        if ((!isSimulated()) && (!isCurrentlyStreaming()) && (hardwareModel.isFetching() == false)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCalibrationConfigured() {
        return !(calibrationMode.isNone());
    }

    @Override
    public boolean isCalibrationRequired() {
        if (isSimulated()) {
            return false;
        }
        // Any channel with an expired calibration requires a new one; simulated instruments never
        // do.
        for (L2RuskinChannel channel : getChannels()) {
            if ((channel.getCalibration() != null) && (channel.getCalibration().isExpired())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isClockValid() throws RBRErrorException {
        // Compares the instrument clock with the sync window; a failed time read throws.
        return TimeUtils.isInstantWithinSyncWindow(this.getTime());
    }

    @Override
    public boolean isConfigurationFileCompatible(final BomConfiguration file) {
        // Makes sure modules have been interrogated before checking compatibility.
        updateConfiguredModuleList();
        return getFactoryModel().isConfigurationCompatible(file);
    }

    @Override
    public List<ModuleFirmwareUpdateInfo> getConfigurationFileIncompatibleModuleInfoList(final BomConfiguration configuration) {
        return getFactoryModel().getIncompatibleModuleInfoListForConfiguration(configuration);
    }

    @Override
    public int[] getCorrectionChannelIndicies(final int channelIndex) {
        // Only indices strictly between 0 and the channel count are looked up, so index 0 returns
        // an empty array.
        if (channelIndex > 0 && channelIndex < uiModel.getChannelList().size()) {
            return getChannel(channelIndex).getCalibration().getCorrectionChannelIndices();
        }
        return new int[0];
    }

    @Override
    public boolean isConfigurationSearchInProgress() {
        // A search is in progress only while its object exists and reports alive.
        if (configurationSearch == null || !configurationSearch.isAlive()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isConfigureForSSMConnection() {
        return uiModel.hasSSMConnection();
    }

    @Override
    public boolean isConnectedViaNetwork() {
        return hardwareModel.isConnectedViaNetwork();
    }

    @Override
    public boolean isContinuousSamlingEnabled() {
        return uiModel.isContinuousSamplingEnabled();
    }

    @Override
    public boolean isCurrentlyStreaming() {
        // Streaming requires both the hardware streaming flag and logging enabled.
        if (this.isHWStreamingEnabled() && this.isLoggingEnabled()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCustomProduct() {
        return Product.isCustomProduct(hardwareModel.getPartNumber());
    }

    @Override
    public boolean isDataStorageEnabled() {
        return this.getDataFormat().isDataStorageEnabled();
    }

    @Override
    public boolean isDevelopmentKit() {
        // False until the UI model exists.
        if ((uiModel == null) || (uiModel.isDevelopmentKit() == false)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isDeveloperVersion() {
        return uiModel.isDeveloperVersion();
    }

    @Override
    public boolean isDirectionalSamplingEnabled() {
        return uiModel.isDirectionalSamplingEnabled();
    }

    @Override
    public boolean isDirty() {
        return uiModel.isDirty();
    }

    @Override
    public boolean isDownloading() {
        return hardwareModel.isDownloading();
    }

    @Override
    public boolean isDownloadAvailable() throws RBRFatalException, RBRErrorException {
        // Memory must hold data, and the instrument must be neither erasing, downloading nor
        // writing parameters.
        if (!this.getInstrumentState().isErasing() && !this.isDownloading() && !this.isWritingParameters() && this.getMemoryUsed() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        try {
            // A failed state read is logged and reported as not enabled; isErasing below does the
            // same.
            return this.getInstrumentState().isEnabled();
        }
        catch (RBRInstrumentException e) {
            Gen4ClientModel.LOG.error("Failed to get instrument state: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isErasing() {
        try {
            return this.getInstrumentState().isErasing();
        }
        catch (RBRInstrumentException e) {
            Gen4ClientModel.LOG.error("Failed to get instrument state: " + e.getMessage());
            return false;
        }
    }

    private boolean isFactory() {
        return RuntimeOptions.isFactory();
    }

    @Override
    public boolean isFastSampling() {
        // Any logging period under one second counts as fast.
        if (this.getLoggingSamplingPeriod() < 1000) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isFetching() {
        return hardwareModel.isFetching();
    }

    @Override
    public boolean isFetchingAllowed() {
        // Developer runs may always fetch.
        if (RuntimeOptions.isDeveloper()) {
            return true;
        }
        final FirmwareVersion firmwareVersion = this.getFirmwareVersion();
        try {
            switch (getFirmwareType()) {
                case SOLO_T:
                case SOLO_DO:
                case SOLO_D:
                case SOLO_D_TIDE:
                case SOLO_D_WAVE:
                case SOLO_D_10HZ:
                case SOLO_D_20HZ:
                case SOLO_D_40HZ:
                case SOLO_D_4HZ: {
                    // The listed SOLO types may fetch only when no write is in progress and
                    // logging is disabled.
                    return !this.isWritingParameters() && !this.getInstrumentState().isEnabled();
                }
                case L2: {
                    // L2 firmware newer than 11.210 may also fetch while logging is enabled;
                    // older firmware must be disabled first.
                    return !this.isWritingParameters() && (FirmwareVersion.of("11.210").isOlderThan(firmwareVersion) || !this.getInstrumentState().isEnabled());
                }
                default: {
                    return true;
                }
            }
        }
        catch (RBRInstrumentException e) {
            // A failed state read permits fetching.
            Gen4ClientModel.LOG.error(e.getMessage());
            return true;
        }
    }

    @Override
    public boolean isFirmwareUpdateAllowed() {
        if ((uiModel == null) || (uiModel.isFirmwareUpdateAllowed() == false)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isFirmwareUpdateRecommended() {
        return FirmwareService.isUpdateRecommended(this.getSerialID(), this.getFirmwareType().getTypeInteger(), this.getPCBVersion(), this.getFirmwareVersion());
    }

    @Override
    public boolean isFirmwareUpdateRequired() {
        final FirmwareVersion firmwareMin = FirmwareVersion.of("11.510");
        final FirmwareVersion firmwareMax = FirmwareVersion.of("11.610");

        // TODO replace fw requirements with call to FirmwareService
        if ((RuntimeOptions.isDeveloper() == false) && (this.getFirmwareType().equals(FirmwareType.L2)) && (this.containsConductivityChannel()) && (this.containsPressureChannel()) && (!this.getFirmwareVersion().isOlderThan(firmwareMin)) && (this.getFirmwareVersion().isOlderThan(firmwareMax)) && (this.getParameters().hasProfileDetection()) && (this.getLoggingSamplingPeriod() < 1000) && (this.getSamplingMode().equals(SamplingMode.CONTINUOUS))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isHWAveragingEnabled() {
        return hardwareModel.isAveragingEnabled();
    }

    @Override
    public boolean isHWSimulationModeEnabled() {
        return hardwareModel.isSimulationModeEnabled();
    }

    @Override
    public boolean isHWStreamingEnabled() {
        return hardwareModel.isStreamingEnabled();
    }

    @Override
    public boolean isInitialising() {
        return isInitialising;
    }

    @Override
    public boolean isInterrogatingFEModules() {
        return this.getFactoryModel().isInterrogatingFEModules();
    }

    @Override
    protected boolean isLegato() {
        return uiModel.isLegato();
    }

    @Override
    public boolean isLocal() {
        return hardwareModel.getIsLocal();
    }

    @Override
    public boolean isLoggingEnabled() {
        return hardwareModel.isLoggingEnabled();
    }

    @Override
    public boolean isMemorySizeConsistent() {
        final double nominalSizeInGigaBits = this.getMemoryPhysicalSize();
        final double reportedSizeInGigaBits = this.getMemoryCapacityInGigaBits();
        // The ratio of the two sizes must exceed 0.95. For example, 8.0 against 8 passes, and 7.5
        // against 8, a ratio of 0.9375, fails.
        if (reportedSizeInGigaBits / nominalSizeInGigaBits > 0.95d) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isMicroSalinometer() {
        LOG.info("NOT IMPLEMENTED");
        return false;
    }

    @Override
    public boolean isMobileDataStorageSelected() {
        return this.uiModel.getNewDataFormat().equals(L2DataFormat.CALBIN00);
    }

    @Override
    public boolean isOem() {
        // A null or empty product code is never OEM.
        final String productCode = getProductCode();
        if (productCode == null || productCode.isEmpty()) {
            return false;
        }
        return Product.isCustomProduct(productCode);
    }

    @Override
    public boolean isPowerAlwaysOn() {
        return this.uiModel.isPowerAlwaysOn();
    }

    @Override
    public boolean isRbrCodaOdoCapableOfGen4Connection() {
        if (this.getFirmwareType().isCodaTODO() && this.getFirmwareVersion().isNewerThan(LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRegulatorPowerValid() {
        // Without a regulator the value is never valid; with one it must exceed 1.
        if (!hasRegulatorPower()) {
            return false;
        }
        if (getRegulatorPower() > 1d) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRuskinUpdateRequired() {
        return uiModel.isRuskinUpdateRequired();
    }

    @Override
    public boolean isSamplingRateLocked() {
        return this.uiModel.isSamplingRateLocked();
    }

    @Override
    public boolean isSensorPowerAlwaysOn() {
        return uiModel.isSensorPowerAlwaysOn();
    }

    @Override
    public boolean isSerialStreamingEnabled() {
        return uiModel.isSerialStreamingEnabled();
    }

    @Override
    public boolean isShuttingDown() {
        return shutdown;
    }

    @Override
    public boolean isSimulated() {
        return hardwareModel.isSimulated();
    }

    @Override
    public boolean isSimulationModeEnabled() {
        return this.uiModel.isSimulationModeEnabled();
    }

    @Override
    public boolean isSlowConnection() {
        return isSlowConnection;
    }

    @Override
    public boolean isSupported() {
        return hardwareModel.isSupported();
    }

    @Override
    public boolean isTideInstrument() {
        // Tides allowed and waves not allowed.
        if (hasTides() && (!hasWaves())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTidesEnabled() {
        return this.uiModel.isTidesEnabled();
    }

    @Override
    public boolean isTitanium() {
        return Product.isTitanium(hardwareModel.getPartNumber());
    }

    @Override
    public boolean isInstrumentIdle() {
        try {
            // The state is read twice. Idle means not enabled, not erasing, not downloading and
            // not writing; a failed read means not idle.
            if (!this.getInstrumentState().isEnabled() && !this.getInstrumentState().isErasing() && !this.isDownloading() && !this.isWritingParameters()) {
                return true;
            }
        }
        catch (RBRInstrumentException e) {
            return false;
        }
        return false;
    }

    @Override
    public boolean isUploadCancelled() {
        return cancelUpload;
    }

    @Override
    public boolean isUploadEnabled() {
        return isUploadEnabled;
    }

    @Override
    public boolean isUSBStreamingEnabled() {
        return this.uiModel.isUSBStreamingEnabled();
    }

    @Override
    public boolean isUsedInternalSource() {
        return uiModel.isUsedInternalSource();
    }

    @Override
    public boolean isUsePoweredEndCap() {
        return uiModel.isUsePoweredEndCap();
    }

    @Override
    public boolean isUseRateSelection() {
        return this.uiModel.isUseRateSelection();
    }

    @Override
    public boolean isUsingMagicPowerScheme() {
        return this.uiModel.isMagicPowerScheme();
    }

    @Override
    public boolean isVirgin() {
        return hardwareModel.isVirgin();
    }

    @Override
    public boolean isWavesEnabled() {
        return uiModel.isWavesEnabled();
    }

    @Override
    public boolean isWifiEnabled() {
        return this.uiModel.isWifiEnabled();
    }

    @Override
    public boolean isWritingParameters() {
        return writingParameters;
    }

    @Override
    public long maximizeScheduleLengthForBattery() {
        return this.uiModel.maximizeScheduleLengthForBattery();
    }

    @Override
    public long maximizeScheduleLengthForMemory() {
        return this.uiModel.maximizeScheduleLengthForMemory();
    }

    @Override
    public long minimizeBurstIntervalForBatteryUsage() {
        return this.uiModel.minimizeBurstIntervalForBatteryUsage();
    }

    @Override
    public long minimizeBurstIntervalForMemoryUsage() {
        return this.uiModel.minimizeBurstIntervalForMemoryUsage();
    }

    @Override
    public void notifyInstrumentChangeListeners(final InstrumentOperation operation, final boolean forceNotify) {
        // Suppressed notifications still go out when forced. Each event uses the operation name as
        // its property and null old and new values.
        if ((!suppressnotifications) || (forceNotify)) {
            for (final IPropertyChangeListener listener : changelisteners) {
                listener.propertyChange(new PropertyChangeEvent(this, operation.toString(), null, null));
            }
        }
    }

    @Override
    public void openAttitudeSelfCalibrationUtility(int address) {
        hardwareModel.openAttitudeSelfCalibrationUtility(address);
    }

    @Override
    protected void openPDF(final String fileName, final byte[] bytes, final boolean temporaryFile) {
        try {
            // Temporary files get a generated name and are deleted when the JVM exits; otherwise
            // the given name is used as the path.
            final File personalityRecordFile = temporaryFile ? File.createTempFile(fileName, ".pdf") : new File(fileName);
            if (temporaryFile) {
                personalityRecordFile.deleteOnExit();
            }

            try (FileOutputStream fos = new FileOutputStream(personalityRecordFile)) {
                fos.write(bytes);
            }
            FileUtilities.openPDF(personalityRecordFile);
        }
        catch (IOException | PartInitException e) {
            // Write or open failures show an error dialog instead of throwing.
            LOG.error(e.getMessage(), e);
            showError("Personality record error", "Failed to open personality record: " + e.getMessage());
        }
    }

    private boolean checkCorrectionChannelSettings(final IL2Calibration calibration) throws InstrCommException {
        // Nothing to check when the calibration needs no correction channels or the instrument has
        // one channel.
        if ((calibration.isCorrectionChannelsRequired() == false) || (getChannels().length == 1)) {
            return true;
        }

        // Any assigned index above 0 counts as configured.
        for (final int index : calibration.getCorrectionChannelIndices()) {
            if (index > 0) {
                return true;
            }
        }

        final boolean hasConductivityChannel = this.getChannelList().stream().anyMatch(c -> c.isConductivityChannel());
        // An order of 0 or more means the calibration needs that kind of correction channel.
        final boolean requiresConductivityChannelCorrection = calibration.getConductivityOrder() >= 0;
        final boolean hasSalinityChannel = this.getChannelList().stream().anyMatch(c -> c.isSalinityChannel());
        final boolean requiresSalinityChannelCorrection = calibration.getSalinityOrder() >= 0;
        final boolean hasTemperatureChannel = this.getChannelList().stream().anyMatch(c -> c.isTemperatureChannel());
        final boolean requiresTemperatureChannelCorrection = calibration.getTemperatureOrder() >= 0;
        final boolean hasPressureChannel = this.getChannelList().stream().anyMatch(c -> c.isPressureChannel());
        final boolean requiresPressureChannelCorrection = calibration.getPressureOrder() >= 0;

        // When a needed kind of channel is absent from the instrument, there is nothing to assign,
        // so false is returned.
        if (((requiresConductivityChannelCorrection) && (hasConductivityChannel == false)) || ((requiresSalinityChannelCorrection) && (hasSalinityChannel == false)) || ((requiresTemperatureChannelCorrection) && (hasTemperatureChannel == false)) || ((requiresPressureChannelCorrection) && (hasPressureChannel == false))) {
            return false;
        }

        // Reached when every needed kind of channel exists but none is assigned, and it ends in an
        // exception.
        LOG.error("Correction channel assignments are missing for channel " + calibration.getChannelIndex());
        throw new InstrCommConfigurationException(null, 0, "Correction channel assignments are missing for channel " + calibration.getChannelIndex());
    }

    @Override
    public List<L2RuskinChannel> getChannelList() {
        // Customer runs see only visible channels; developer and factory runs see all.
        if (!RuntimeOptions.isDeveloper() && !isFactory()) {
            return Arrays.stream(uiModel.getChannels()).filter(L2RuskinChannel::isStatusVisible).collect(Collectors.toList());
        }

        return uiModel.getChannelList();
    }

    /**
     * @return True if calibration validation succeeds or is skipped. False if the calibration dates should be updated before continuing.
     */
    private boolean performCalibrationValidityQA() {
        // The whole check is skipped when the preference turns it off.
        if (!RBRPreferences.isQualityControlCalibrationValidationCheckEnabled()) {
            return true;
        }

        try {
            // this throws an InstrCommConfigurationException if needed
            for (final IL2Calibration calibration : getCalibrationCoefficients()) {
                // Only an exception stops the loop and shows a dialog; a false result from the
                // check lets the loop continue.
                checkCorrectionChannelSettings(calibration);
            }
        }
        catch (final Exception e) {
            showError("Correction Channel QA Failure", e.getMessage());
            return false;
        }

        // Ends with the shipment validation of calibration dates.
        return CalibrationValidation.validateForShipment(this);
    }

    /**
     * Checks firmware of instrument and modules
     *
     * @return True if the instrument and modules are compatible. False if the firmware versions should be updated before continuing.
     */
    private boolean performFirmwareVersionValidityCheck() {
        // A developer firmware build throws rather than returning false, so
        // performQualityControlCheck reports it as a failure.
        if (isDeveloperVersion()) {
            throw new IllegalArgumentException("Firmware version " + getFirmwareString() + " is a developer version which should not be sent to customers");
        }
        // Development kits skip the firmware checks.
        if (isDevelopmentKit()) {
            return true;
        }
        if (!areFeModulesUpToDate()) {
            return false;
        }
        // The CPU firmware is compared only when firmware updates are allowed.
        if (isFirmwareUpdateAllowed() && !hasMostRecentReleasedVersion()) {
            return proceedWithoutLatestFirmware();
        }

        return true;
    }

    private boolean areFeModulesUpToDate() {
        // Nothing to check when the description disallows firmware updates.
        if (!getDescription().isFirmwareUpdateAllowed()) {
            return true;
        }

        final List<AbstractFEModule> physicalModules = getFactoryModel().getPhysicalModuleList();
        final Map<AbstractFEModule, FirmwareVersion> failedValidityCheck = new HashMap<>();
        for (final AbstractFEModule module : physicalModules) {
            if (!module.isCPUModule()) {
                // Each non-CPU module is compared with the highest-priority FE version for this
                // firmware type.
                FirmwareVersion highestVersion = FirmwareService.getHighestPriorityFeFirmwareVersion(module, getFirmwareType());

                if (!isLatestFeVersion(module, highestVersion)) {
                    failedValidityCheck.put(module, highestVersion);
                }
            }
        }
        if (!failedValidityCheck.isEmpty()) {
            // All mismatches appear in one dialog; a Yes answer lets shipment continue.
            return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "FE card firmware version check failed", getInvalidModulesString(failedValidityCheck));
        }

        return true;
    }

    @Override
    public boolean isLatestFeVersion(final AbstractFEModule module, final FirmwareVersion version) {
        if (module.isCPUModule()) {
            return true;
        }

        // Only an exact version match passes, so newer firmware fails too, and so does a null
        // version.
        if (version == null || version.compareTo(module.getFirmwareVersion()) != 0) {
            return false;
        }
        return true;
    }

private String getInvalidModulesString(Map<AbstractFEModule, FirmwareVersion> modules)
{
	StringBuilder returnString = new StringBuilder();
	for (Map.Entry<AbstractFEModule, FirmwareVersion> entry : modules.entrySet())
	{
		AbstractFEModule module = entry.getKey();
		FirmwareVersion version = entry.getValue();

		if (version == null)
		{
			// A null version means there was nothing to validate against; otherwise the text names
			// the expected version.
			returnString.append(getNoFirmwareFoundString(module));
		}
		else
		{
			returnString.append(getNeedsUpdateString(module, version));
		}
	}

	returnString.append("%n%n");
	returnString.append("Would you like to continue without upgrading?");
	// The final format expands the trailing %n%n; each module line had its own %n expanded
	// already.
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

private boolean proceedWithoutLatestFirmware()
{
	// Looks up the version this instrument should carry from its serial id, firmware type and PCB
	// version.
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

	// True when the user chooses to continue without upgrading.
	return MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
			"Firmware version check failed", message);
}

private boolean hasMostRecentReleasedVersion()
{
	// Asks FirmwareService using the serial id, firmware type number, PCB version and installed
	// firmware version.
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
	InstrumentPower power = getDescription().getPowerInternal();
	// No internal power record means there is nothing to check.
	if (power == null)
	{
		return true;
	}

	// A description with no pack passes only on a model that is externally powered.
	if (power.describesNoPack() && getDescription().getModel().isExternallyPowered())
	{
		// An externally powered instrument has no pack to carry
		return true;
	}

	int cellCount = power.getCellCount();
	BatteryFormFactor formFactor = power.getCellFormat();
	// The cell count and cell format together must describe a Gen4 pack.
	if (Carriage.describesGen4Pack(cellCount, formFactor))
	{
		return true;
	}

	if (RuntimeOptions.isRad())
	{
		// Logged before and after the question, so the log shows both the finding and the
		// operator's choice.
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
		// Outside RAD runs the check fails outright.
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
	// One entry per record that is missing an identifier.
	java.util.List<String> findings = HardwareIdentity.findIncompleteRecords(getDescription());
	if (findings.isEmpty())
	{
		return true;
	}

	// Logged with "; " separators and shown one per line.
	LOG.warn(String.format("Instrument %s has hardware records that are not fully identified: %s",
			getSerialID(), String.join("; ", findings)));

	String detail = String.join(System.lineSeparator(), findings);
	// Asked in every run, not only RAD ones, and the operator's answer decides.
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
	// Instruments of other generations pass without comparison.
	if (!isGeneration3_5())
	{
		return true;
	}

	SFInstrument description = getFactoryModel().getSFDescription();
	// Nothing to compare against means a pass.
	if (description == null || description.getConfiguration() == null)
	{
		// No product configuration to compare against
		return true;
	}

	BomConfiguration bom = description.getConfiguration();
	if (!(bom instanceof BomConfigurationSchema2))
	{
		// Older configuration formats are not compared
		LOG.warn(String.format(
				"Instrument %s has a product configuration in an older format; it is not compared to the instrument",
				getSerialID()));
		return true;
	}

	// One entry per mismatch between the schema-2 configuration and the description.
	java.util.List<String> mismatches =
			ProductConfigurationMatch.findMismatches((BomConfigurationSchema2) bom, getDescription());
	if (mismatches.isEmpty())
	{
		return true;
	}

	String detail = String.join(System.lineSeparator(), mismatches);
	// RAD runs may continue after being warned.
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
	try
	{
		// The comparison signals a mismatch by throwing, which the catch below handles along with
		// anything the firmware check throws.
		SalesforceToInstrumentCheckUtil.compare(getFactoryModel().getSFDescription(),
				getDescription());

		return performFirmwareVersionValidityCheck();
	}
	catch (Throwable e)
	{
		// RAD runs may continue after a failure; other runs show the reason and fail.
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

	// Another instrument rewrote the deployment file, so the cache is cleared and the legacy
	// deployment is read again.
	case DEPLOYMENTFILEUPDATED:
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
	// Hands the description to the UI model as its hardware description; nothing is sent to the
	// instrument here.
	uiModel.setHwDescription(getDescription());
}

@Override
public void setAllRangingChannelsToAuto()
{
	// Only channels capable of ranging are switched to automatic.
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
	// Every channel is made visible and enabled, and the channel-visibility event lets views
	// refresh.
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
	// For sub-second periods the count is whole seconds times samples per second. Integer division
	// comes first, so 2500 ms at 8 per second gives 2 × 8 = 16.
	if (getLoggingSamplingPeriod() < 1000)
	{
		for (SubSecondPeriod period : SubSecondPeriod.values())
		{
			if (period.getPeriod() == getLoggingSamplingPeriod())
			{
				// A sub-second period with no matching SubSecondPeriod leaves the count unchanged.
				setBurstingCount(averagingDuration / 1000 * period.getSamplesPerSecond());
				break;
			}
		}
	}
	else
	{
		// At one second or longer the count is duration divided by period. For example, 10000 /
		// 2000 gives 5.
		setBurstingCount(averagingDuration / getLoggingSamplingPeriod());
	}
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
	// The UI reloads coefficients from the hardware even when the write failed, so it shows what
	// the instrument holds.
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
	// The file's parent directory becomes the default for the next factory file chooser.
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
	// Forced, so listeners learn of writes even while notifications are suppressed.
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
public void setLoggingSamplingPeriod(long standardDuration)
{
	uiModel.setLoggingSamplingPeriod(standardDuration);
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

@Override
public void setNewDataFormat(boolean isFullFileFormat)
{
	// Full file format maps to RAWBIN00; otherwise CALBIN00.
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
	// Set on hardware first; the UI takes back the format the hardware then reports.
	hardwareModel.setOutputFormat(newFormat);
	uiModel.setOutputFormat(hardwareModel.getOutputFormat());

	// Pass the hardware's channel status on to the UI model directly
	int[] channelStatus = hardwareModel.updateChannelStatus();
	// Channel status from the hardware replaces the UI's channel status.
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

	@Override
	public void setSamplingMode(SamplingMode mode) {
		this.uiModel.setSamplingMode(mode);

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setSerialAuxiliarySettings(StreamSerialAuxilarySettings settings) {
		this.uiModel.setStreamSerailAuxSettings(settings);
	}

	@Override
	public void setSerialConnectionSpeed(final int speed) {
		uiModel.setSerialConnectionSpeed(speed);

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setSerialMode(L2SerialMode mode) {
		this.uiModel.setSerialMode(mode);

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setServiceName(String name) {
		this.serviceName = name;
	}

	@Override
	public void setSimulationSamplingPeriod(long samplingPeriod) {
		this.uiModel.setSimulationSamplingPeriod(samplingPeriod);
	}

	@Override
	public void setSleepStatus(SleepStatus sleepStatus) {
		LOG.info("NOT IMPLEMENTED");
	}

	@Override
	public void setStartNow(boolean startNow) {
		this.uiModel.setStartNow(startNow);
	}

	@Override
	public void setSyncType(ClockSync syncType) {

		// Records the sync type, then recalculates the UTC offset when the parameters carry one.
		this.uiModel.getDescription().setIsClockSync(syncType);

		updateOffsetFromUTC(syncType);
	}

	@Override
	public void setSystemLatency(int sysLatency) {
		this.uiModel.setSystemLatency(sysLatency);
	}

	@Override
	public void setThresholdingInformation(L2ThresholdingInformation thresholdingInformation) {
		this.uiModel.setThresholdingInformation(thresholdingInformation);

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setTime(long timeUTCasDate) throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.setTime(timeUTCasDate);
	}

	@Override
	public void setUploadEnabled(boolean uploadEnabled) {
		this.isUploadEnabled = uploadEnabled;
	}

	@Override
	public void setUploadProgress(double progress) {
		this.uploadProgress = progress;
	}

	@Override
	public void setUploadTimeRemaining(int time) {
		this.uploadTimeRemaining = time;
	}

	@Override
	public void setUsePoweredEndCap(boolean usePoweredEndcap) {

		this.uiModel.setUsePoweredEndCap(usePoweredEndcap);

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setUseRateSelection(boolean useRateSelection) {
		this.uiModel.setUseRateSelection(useRateSelection);
	}

	@Override
	protected void showError(String title, String message) {
		showMessageDialog(title, message, MessageDialog.ERROR);
	}

	@Override
	protected void showInformation(String title, String message) {
		showMessageDialog(title, message, MessageDialog.INFORMATION);
	}

	private void showMessageDialog(final String title, final String message, final int type){
		// syncExec runs on the UI thread and blocks the calling thread until the dialog closes.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				MessageDialog.open(type, PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					title, message, MessageDialog.NONE);
			}
		});
	}

	@Override
	public void shutdown() {
		LOG.info("shutdown()");
		// Marked as shutting down before stopping any configuration search and the proxy.
		shutdown = true;
		if(configurationSearch != null) configurationSearch.stop();
		hardwareModel.shutdownProxy();
	}

	@Override
	public void startConfigurationSearch() {
		// Each call starts a new thread and replaces the reference to any earlier search.
		configurationSearch = new ClientL2Model.ConfigurationSearchRunnable();
		Thread t = new Thread(configurationSearch);
		t.start();
	}

	@Override
	public void startDownload(IDataset dataset,
		boolean fullspeed, boolean benchmark, boolean openfile)
		throws RBRFatalException, RBRErrorException, RBRWarningException {

		// This overload always throws; downloads go through startDownload(DownloadProperties).
		throw new RuntimeException("not implemented");
	}

	@Override
	public void startFetching() {
		hardwareModel.startFetching();
	}

	@Override
	public void startup() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {
	}

	@Override
	public void stopConfigurationSearch() {
		if (configurationSearch != null) configurationSearch.stop();
	}

	@Override
	public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.stopDownload();
	}

	@Override
	public void stopFetching() {
		hardwareModel.stopFetching();
	}

	@Override
	public void pauseFetching() {
		hardwareModel.pauseFetching();
	}

	@Override
	public void resumeFetching() {
		hardwareModel.resumeFetching();
	}

	@Override
	public boolean isFetchingPaused() {
		return hardwareModel.isFetchingPaused();
	}

	@Override
	public void stopUpload() {
		cancelUpload = true;
	}

	@Override
	@Subscribe
	public void storeCalibrationCoefficients(CalibrationStoreNewEvent e) {
		// Events for other instruments are ignored.
		if(!(e.getSerialID().equals(getSerialID()))) return;

		try {
			// Logging is stopped before the new coefficients are written.
			if(isLoggingEnabled()) setLoggingEnabled(false);
			setCalibrationCoefficients(e.getCalibrations());
		} catch (RBRFatalException | RBRWarningException | RBRErrorException excp) {
			LOG.error(excp.getMessage());
		}
	}

	private boolean storeConfigurationInSF() {
		final Gen4Description factoryDescription = getDescription();

		// Modules are copied into the live description before the record is built from it.
		factoryDescription.setConfiguredModules(getFactoryModel().getConfiguredModules());
		factoryDescription.setSupportingModules(getFactoryModel().getSupportingModuleList());

		try {
			final FileDescription jsonFileDescription = new FileDescription(FileDescription.FileType.SHIPMENT);
			// Returns false after an error dialog when creating or uploading the record fails.
			createPersonalityRecord("Shipping configuration.json", "Personality record.pdf",
					jsonFileDescription, factoryDescription);
			return true;
		} catch (Exception excp) {
			LOG.error(excp.getMessage(), excp);
			showError("Error", "Failed to store configuration in SF: " + excp.getMessage());
		}
		return false;
	}

	@Override
	protected void createPersonalityRecord(final String jsonFileName, final String pdfFileName,
			final FileDescription jsonFileDescription, final InstrumentDescription instrumentDescription)
			throws IOException, SalesforceException {
		// The template combines the instrument description with the SF description.
		final JsonFileTemplate fileTemplate = JsonCreator.getJsonFileTemplate(instrumentDescription,
				getFactoryModel().getSFDescription(), jsonFileDescription);
		// Serial ID usually includes the leading zero which is not accepted when
		// adding this as the file name for upload to salesforce
		final String serialNumber = String.valueOf(Integer.parseInt(instrumentDescription.getSerialID()));
		final byte[] json = JsonCreator.getJsonBytes(fileTemplate);
		final byte[] pdf = JsonCreator.getShippingRecordBytes(fileTemplate);

		// Internal validation check to ensure each instruments Gen4>PCBAs>PCBAs has address field filled
		warnOfPcbasWithoutAddress(fileTemplate, getFactoryModel().getSFDescription());

		// Developer runs build the record but attach nothing.
		if (!RuntimeOptions.isDeveloper()) {
			SalesforceManager.attachDocumentToInstrument(serialNumber, jsonFileName, json);
			SalesforceManager.attachDocumentToInstrument(serialNumber, pdfFileName, pdf);
		}

		// The PDF is always opened as a temporary file that is deleted on exit.
		openPDF("Personality record", pdf, true);
	}

	/**
	 * Writes the current deployment configuration from this description to the last-deployment file
	 * and notifies the other instruments on success.
	 */
	@Override
	public void storeLegacyDeployment() {

		// The file sits in the log file directory under a fixed name.
		final String configDirectory = Paths.get(RBRPreferences.getLogFileDirectory(),
				"Ruskin_last_deployment.txt").normalize().toString();

		final boolean success = DeploymentJSONFileWriter.writeDeployment(configDirectory, uiModel.getDescription());

		// On success the cache is refreshed and other instruments are told the file changed.
		if (success) {
			this.checkForDeployment = true;
			this.deployment = getLegacyDeployment();

			final InterInstrumentMediatorRequest DEPLOYMENT_FILE_UPDATED =
					new InterInstrumentMediatorRequest(this,
							InterInstrumentMediatorRequest.InterInstrumentMediatorRequestType.DEPLOYMENTFILEUPDATED,
							new Object[0]);
			InterInstrumentMediatorListenerManager.getInstance().getMediator(this).notifyRequest(DEPLOYMENT_FILE_UPDATED);
		}
	}

	private boolean storePersonalityRecord(String fileName) {
		try {
			// Only the PDF is saved locally, but the JSON file template is needed to generate it.
			final FileDescription jsonFileDescription = new FileDescription(FileDescription.FileType.SHIPMENT);
			// Built from the factory model's description rather than the live one.
			JsonFileTemplate fileTemplate = JsonCreator.getJsonFileTemplate(getFactoryModel().getDescription(),
				getFactoryModel().getSFDescription(), jsonFileDescription);

			final byte[] pdf = JsonCreator.getShippingRecordBytes(fileTemplate);
			openPDF(fileName, pdf, false);
			return true;
		} catch (Exception excp) {
			LOG.error(excp.getMessage(), excp);
			showError("Error", excp.getMessage());
			return false;
		}
	}

	/**
	 * Store personality record on disk
	 */
	@Override
	public void storePersonalityRecordOnDisk() {
		// Run asynchronously on the UI thread, because it opens a file dialog.
		final Runnable run = ()->{
			String suggestedName = FilenameUtils.getSuggestedFilename(factoryModel.getSerialID()) + ".pdf";
			String fullfilename = FileUtilities.getFileNameFromUser(RBRFileTypeID.PDF, suggestedName, RBRPreferences.getFactoryCertificateDirectory());

			// A null name means the user cancelled, and nothing is stored.
			if (fullfilename == null) return;

			storePersonalityRecord(fullfilename);
			// Remembers the chosen directory, cut at the last file separator.
			RBRPreferences.setFactoryCertificateDirectory(fullfilename.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator"))));
		};
		Display.getDefault().asyncExec(run);
	}

	@Override
	public boolean supportsMobileDataStorage() {
		return Arrays.stream(uiModel.getSupportedDataFormats()).anyMatch(f -> L2DataFormat.CALBIN00.equals(f));
	}

	@Override
	public boolean supportsMultiSchedule() {
		if (this.hardwareModel != null) {
			if (getFirmwareType().isMultiSchedule()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void suppressNotifications(boolean autoButtonPressed) {
		suppressnotifications = autoButtonPressed;
	}

	@Override
	public void switchRTToCustomerMode() {
		try {
			hardwareModel.switchRTToCustomerMode();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void switchRTToFactoryMode() {
		try {
			hardwareModel.switchRTToFactoryMode();

			uiModel.syncWithHardwareDescription();
			uiModel.switchRTToFactoryMode();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void syncTime(ClockSync clockSync) throws RBRInstrumentException {
		// A failed sync shows an error but does not stop the offset handling below.
		if (!hardwareModel.syncTime(clockSync)) {
			UserNotification.error(CLOCK_SYNC_ERROR_LABEL, String.format("%s%n%n%s", CLOCK_SYNC_ERROR, Messages.ConfigurationPage_CLOCK_SYNC_ERROR_MSG));
		}

		/** Handle time zone offset */
		final double origOffset = getOffsetFromUtc();
		setOffsetFromUtc(TimeUtils.getOffsetFromUTC(clockSync.isUtc()));
		final double newOffset = getOffsetFromUtc();

		// When the offset changed, start and end times are shifted by the difference.
		if (origOffset != newOffset) {
			setDeploymentStartTime(TimeUtils.loggerToEpoch(getLoggingStartTime(), newOffset - origOffset));
			setDeploymentEndTime(TimeUtils.loggerToEpoch(getLoggingEndTime(), newOffset - origOffset));
		}

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
		new EventManager().post(new InstrumentTimeChangedEvent(getSerialID(), this, true));

		// setSyncType recalculates the offset again, for instruments whose parameters carry one.
		setSyncType(clockSync);
	}

	@Override
	public void updateChannelsToDefaultCoreCoefficients(List<Integer> channelIndicies) {

		// Selects channels by their index field. Each one is reset to default core coefficients
		// inside the stream, then its calibration is collected.
		IL2Calibration[] defaultCalibrations = getChannelList().stream()
				.filter(channel -> channelIndicies.contains(channel.getIndex()))
				.map(channel -> {
					channel.updateCoreCoefficientsToDefault();
					return channel;
				})
				.map(channel -> channel.getCalibration())
				.toArray(IL2Calibration[]::new);

		// Write failures are logged, not thrown.
		try {
			setCalibrationCoefficients(defaultCalibrations); // The newly modified calibrations
		} catch (RBRFatalException | RBRWarningException | RBRErrorException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void updateConfiguredModuleList() {
		// Interrogates modules only the first time; later calls reuse the setup.
		if (!getFactoryModel().hasSetupHWModules()) getFactoryModel().setupInterrogatedModules();
	}

	/**
	 * Creates a new list of module firmware update information by checking for instrument module
	 * connections in accordance with the provided planned update list
	 *
	 * @param moduleMap A list of module firmware update information to populate with instrument related information.
	 *					This list is not modified
	 *
	 * @return The module firmware update information map with instrument related information filled in
	 */
	@Override
	public List<ModuleFirmwareUpdateInfo> getUpdatedModuleAndTargetFirmwareMap(List<ModuleFirmwareUpdateInfo> moduleMap) {
		// A null module stands in for an address with no configured module.
		return moduleMap.stream()
					.map(entry -> new ModuleFirmwareUpdateInfo(getModuleAtAddress(entry.getModuleAddress()),
															   entry.getTargetFirmwareVersion(),
															   entry.getStatus()))
					.collect(Collectors.toList());
	}

	@Override
	public AbstractFEModule getModuleAtAddress(int address) {
		return (AbstractFEModule) this.getFactoryModel().getConfiguredModulesAsList().stream()
				.filter(m -> m.getAddress() == address)
				.findFirst()
				.orElse(null);
	}

	@Override
	public void updateCPUFirmware(FirmwareImage firmware) throws InterruptedException, IOException {
		this.hardwareModel.updateCPUFirmware(firmware);
	}

	@Override
	public void updateDescriptionWithDeployment() {
		this.deploymentConfig = getDeployment();

		// A missing or mismatching deployment file throws here.
		if (this.deploymentConfig == null) throw new IllegalArgumentException("Attempted to update deployment with a null value.");

		DescriptionProcessorSchema2.updateDescription(this.uiModel.getDescription(), this.deploymentConfig, true);

		try {
			// The instrument clock is set to the local clock after applying the deployment.
			this.hardwareModel.setTime(System.currentTimeMillis());

			// If this was configured offline and needs to by synced with the local timezone
			if (this.uiModel.getDescription().isClockSync().isLocal()) {
				// A deployment configured for local time takes this computer's time-zone offset.
				this.uiModel.getParameters().setOffsetFromUTC(TimeUtils.getTimeZoneOffsetInHours());
			}
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void updateEndTimeForMaximBatteryUsage() {
		uiModel.updateEndTimeForMaximBatteryUsage();
	}

	@Override
	public void updateEndTimeForMaximumMemoryUsage() {
		uiModel.updateEndTimeForMaximumMemoryUsage();
	}

	@Override
	protected void updateLegatoShippingDescription() {
		// Non-Legato instruments are left unchanged.
		if (!isLegato()) return;

		// Force the shipping deployment settings for a Legato
		uiModel.enableUponConfiguration(true);
		setDeploymentStartTime(TimeUtils.getMinimumLoggerTime());
		setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
		setNewDataFormat(L2DataFormat.CALBIN00);
		getTwistActivationInformation().setIsEnabled(false);
		insertNewBattery(Battery.NONE_AA);
		connectFreshExternalSource(Battery.OTHER);
		setIsSerialStreamingEnabled(true);

	}

	@Override
	public void updateModuleFirmware(int moduleAddress, FirmwareImage firmware) throws InterruptedException, IOException {
		this.hardwareModel.updateModuleFirmware(moduleAddress, firmware);
	}

	private void updateOffsetFromUTC(ClockSync clockSync) {
		// Parameters without an offset are left alone.
		if(!uiModel.getDescription().getParameters().hasOffsetFromUTC()) return;

		// Any sync type other than LOCAL means UTC.
		setOffsetFromUtc(TimeUtils.getOffsetFromUTC(!ClockSync.LOCAL.equals(clockSync)));
	}

	@Override
	public void updateParameters(L2Parameters parameters) throws InstrCommException {
		hardwareModel.updateParameters(parameters);
	}

	@Override
	public boolean updateSensor(IL2Sensor sensor) throws RBRInstrumentException {
		boolean success = hardwareModel.updateSensor(sensor);
		// The UI reloads sensors from the hardware whatever the result.
		uiModel.updateSensorsFromHwDescription();
		return success;
	}

	@Override
	public boolean updateSensors(IL2Sensor[] sensors) throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		// An empty or null array succeeds without contacting the instrument.
		if(sensors == null || sensors.length == 0) return true;
		boolean success = hardwareModel.updateSensors(sensors);
		uiModel.updateSensorsFromHwDescription();
		return success;
	}

    @Override
    public void verifyParameters() throws RBRErrorException{

        Long burstingDuration = null;
        Long maxBSTDuration = null;
        long maxBSTSamplingPeriod = getMaxBurstSamplingPeriod();
        boolean bursting = false;

        L2ParosUserSettings errorSetting = null;

        // Records the first Paros sensor outside the limits: integration 20 to 65000 and settling
        // 10 to 172800000.
        for(L2RuskinChannel channel : uiModel.getChannels()) {
            if(channel.getSensor() instanceof L2BPRParosSensor) {
                L2ParosUserSettings settings = ((L2BPRParosSensor)channel.getSensor()).getSettings();
                if(settings.getIntegrationTime() < 20 || settings.getSensorSettlingTime() < 10 || settings.getIntegrationTime() > 65000 || settings.getSensorSettlingTime() > 172800000 ) {
                    errorSetting = settings;
                    break;
                }
            }
        }

        // Burst limits matter only when tides, waves, bursting or averaging is enabled.
        if (isTidesEnabled() || isWavesEnabled() || isBurstingEnabled() || isAveragingEnabled()) {
            final long samplingPeriod = getLoggingSamplingPeriod();
            if (samplingPeriod < 1000) {
                final SubSecondPeriod period = SubSecondPeriod.getRate(samplingPeriod);
                // A sub-second period with no exact matching rate leaves both durations null.
                if (period.getPeriod() == samplingPeriod) {
                    burstingDuration = period.getPeriod() * getBurstingCount();
                    // Rounded up to whole seconds. For example, 250 ms × 10 = 2500 becomes 3000,
                    // and the maximum is 65535000 divided by samples per second.
                    burstingDuration = ((burstingDuration % 1000) == 0) ? burstingDuration : (1 + burstingDuration / 1000) * 1000;
                    maxBSTDuration = 65535000L / period.getSamplesPerSecond();
                }
            } else {
                // At one second or more, duration is count × period, and the maximum is 65535 ×
                // period.
                burstingDuration = getBurstingCount()  * (int) getLoggingSamplingPeriod();
                maxBSTDuration = 65535L * (int) getLoggingSamplingPeriod();
            }
            bursting = true;
        }

        // Checks run in order and the first match sets the text and level, so an earlier branch
        // hides every later one.
        if (isWritingParameters()) {
            parameterCheckText = STATUS_WRITING_SETTINGS;
            parameterCheckValue = ParameterCheck.WARNING;
        } else if (getLoggingSamplingPeriod() > TimeUtils.ONE_DAY) {
            parameterCheckText = SAMPLING_PERIOD_TOO_LARGE;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (bursting && getLoggingSamplingPeriod() > maxBSTSamplingPeriod) {
            final long duration = maxBSTSamplingPeriod;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MAX_SAMPLING_PERIOD,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if ((getLoggingSamplingPeriod() < getMinimumSamplingPeriod()) && (getLoggingSamplingPeriod() >= 1000)) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MIN_SAMPLING_PERIOD,
                    getMinimumSamplingPeriod() / 1000
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingSamplingPeriod() <= 0) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MIN_SAMPLING_PERIOD,
                    getMinimumSamplingPeriod() / 1000
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingStartTime() > getLoggingEndTime()) {
            parameterCheckText = START_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingStartTime() == getLoggingEndTime()) {
            parameterCheckText = START_EQUALS_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getTime() > getLoggingEndTime()
                && !getThresholdingInformation().isEnabled()
                && !getTwistActivationInformation().isEnabled()
                && !isRegimesEnabled()) {
            parameterCheckText = CURRENT_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isSerialStreamingEnabled()
                && getLoggingSamplingPeriod() < 1000
                && getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.770"))
                && getFirmwareType().equals(FirmwareType.L2)) {
            parameterCheckText = SERIAL_STREAMING_FAST_WARNING;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && getBurstingInterval() == 0) {
            parameterCheckText = TIDAL_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && ((getBurstingCount() > 65535L
                || burstingDuration > maxBSTDuration)))  {
            final long duration = maxBSTDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MAX_AVG_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && burstingDuration != null
                && getLoggingSamplingPeriod() >= 1000
                && ( burstingDuration < 2 * getLoggingSamplingPeriod())) {
            final long duration = 2 * getLoggingSamplingPeriod();
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    TIDE_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && burstingDuration != null
                && getLoggingSamplingPeriod() >= 1000
                && ((burstingDuration % getLoggingSamplingPeriod() != 0))) {
            // Suggests the next multiple of the period. For example, 5000 at a 2000 period
            // suggests 6000.
            final long duration = getLoggingSamplingPeriod() * ((burstingDuration / getLoggingSamplingPeriod()) + 1);
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && burstingDuration != null
                && getBurstingInterval() < burstingDuration) {
            final long duration = burstingDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && burstingDuration != null
                && (burstingDuration == 0)) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    TIDE_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && getBurstingInterval() == 0) {
            parameterCheckText = AVERAGE_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && ((getBurstingCount() > 65535L
                || burstingDuration > maxBSTDuration)))  {
            final long duration = maxBSTDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MAX_AVG_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && burstingDuration != null
                && getLoggingSamplingPeriod() >= 1000
                && ( burstingDuration < 2 * getLoggingSamplingPeriod())) {
            final long duration = 2 * getLoggingSamplingPeriod();
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    AVG_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && burstingDuration != null
                && getLoggingSamplingPeriod() > 999
                && ((burstingDuration % getLoggingSamplingPeriod() != 0))) {
            final long duration = getLoggingSamplingPeriod() * ((burstingDuration / getLoggingSamplingPeriod()) + 1);
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && burstingDuration != null
                && getBurstingInterval() < burstingDuration) {
            final long duration = burstingDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    AVG_SAMPLING_SHORTER_THAN_AVG_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && burstingDuration != null
                && ((burstingDuration == 0))) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    AVG_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && getBurstingInterval() == 0) {
            parameterCheckText = WAVE_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && ((getBurstingCount() > 65535L
                || burstingDuration > maxBSTDuration)))  {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MAX_BST_COUNT,
                    65535
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && (burstingDuration != null)
                && (burstingDuration < 1000)
                && (getLoggingSamplingPeriod() < 1000)) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    SAMPLING_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && getBurstingInterval() < burstingDuration) {
            final long duration = burstingDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    SAMPLING_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && getLoggingSamplingPeriod() < getMinimumSamplingPeriod()
                && getLoggingSamplingPeriod() >= 1000) {
            final long duration = getMinimumSamplingPeriod() + 1000;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    BST_SHORTER_THAN_MIN_SAMPLING_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)

            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST)
                && getBurstingInterval() == 0) {
            parameterCheckText = BURST_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST)
                && ((getBurstingCount() > 65535L
                || burstingDuration > maxBSTDuration)))  {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MAX_BST_COUNT,
                    65535
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST)
                && (burstingDuration < 1000)
                && (getBurstingInterval() < 1000)) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    INTERVAL_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST)
                && getBurstingInterval() < burstingDuration) {
            final long duration = burstingDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    INTERVAL_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (errorSetting != null) {
            if(errorSetting.getIntegrationTime() < 20) {
                parameterCheckText = INTEGRATION_TOO_SMALL;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if(errorSetting.getSensorSettlingTime() < 10) {
                parameterCheckText = SENSORSETTLING_TOO_SMALL;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if(errorSetting.getIntegrationTime() > 65000) {
                parameterCheckText = INTEGRATION_TOO_LARGE;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if(errorSetting.getSensorSettlingTime() > 172800000) {
                parameterCheckText = SENSORSETTLING_TOO_LARGE;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            }

        } else if (isRegimesEnabled() && !getRegimesInformation().verify()) {
            parameterCheckText = REGIMES_WRONG_ORDER;
            parameterCheckValue = ParameterCheck.ERROR;
        } else if (getNewDataFormat().equals(L2DataFormat.CALBIN00) && !getOutputFormat().isCalibrated()) {
            parameterCheckText = EASYPARSE_FORMAT_ERROR;
            parameterCheckValue = ParameterCheck.ERROR;
        } else if (hasQuartzPressureChannels() && getNewDataFormat().equals(L2DataFormat.CALBIN00)) {
            parameterCheckText = LOSS_OF_RESOLUTION_FOR_BPR_WITH_EASYPARSE_FORMAT;
            parameterCheckValue = ParameterCheck.WARNING;
            // This warning still fills in the battery and memory estimates.
            batteryEstimate = (getEstimatedBatteryUsagePercent() < 1) ? 0 : Math.round(getEstimatedBatteryUsagePercent());
            memoryEstimate = (getEstimatedMemoryUsage() < 1) ? 0 : Math.round(getEstimatedMemoryUsage());
        } else if (!isClockValid() && !isGated() && !isRegimesEnabled() && !(getModelType().equals(Model.RBRSOLO))) {
            parameterCheckText = CLOCKS_NOT_SYNCED;
            parameterCheckValue = ParameterCheck.WARNING;
            batteryEstimate = (getEstimatedBatteryUsagePercent() < 1) ? 0 : Math.round(getEstimatedBatteryUsagePercent());
            memoryEstimate = (getEstimatedMemoryUsage() < 1) ? 0 : Math.round(getEstimatedMemoryUsage());
        } else if (getThresholdingInformation().isEnabled() && getThresholdingInformation().getInterval() < uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex())){
            final int interval = uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex());
            final long duration = interval;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration),
                    getInstrumentChannels()[getThresholdingInformation().getChannelIndex()].getName()
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if(getSerialAuxiliarySettings().isEnabled() && (getSerialAuxiliarySettings().getHold() < 10 || getSerialAuxiliarySettings().getHold() > 120000)) {
            parameterCheckText = "Auxiliary serial hold value must be between " + "10"  + " and " + "120000" ;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if(getSerialAuxiliarySettings().isEnabled() && (getSerialAuxiliarySettings().getSetup() < 10 || getSerialAuxiliarySettings().getSetup() > 120000)){
            parameterCheckText = "Auxiliary serial setup value must be between " + "10" + " and " + "120000";
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else {
            // Thresholding, twist activation and regimes are valid but give no estimates.
            if (getThresholdingInformation().isEnabled()) {
                batteryEstimate = 0;
                memoryEstimate = 0;
                parameterCheckText = VALID_NO_ESTIMATES;
                parameterCheckValue = ParameterCheck.OKAY;
            } else if (getTwistActivationInformation().isEnabled()) {
                batteryEstimate = 0;
                memoryEstimate = 0;
                parameterCheckText = VALID_NO_ESTIMATES_TWIST;
                parameterCheckValue = ParameterCheck.OKAY;
            } else if (isRegimesEnabled()) {
                batteryEstimate = 0;
                memoryEstimate = 0;
                parameterCheckText = VALID_NO_ESTIMATES_REGIMES;
                parameterCheckValue = ParameterCheck.OKAY;
            } else {
                final double batteryEstimateDouble = getEstimatedBatteryUsagePercent();
                final double memoryEstimateDouble = getEstimatedMemoryUsage();
                batteryEstimate = (batteryEstimateDouble < 1) ? 0 : Math.round(batteryEstimateDouble);
                memoryEstimate = (memoryEstimateDouble < 1) ? 0 : Math.round(memoryEstimateDouble);

                // A schedule that overflows memory while streaming is a warning that reports when
                // memory fills.
                if (memoryEstimateDouble > 100 && (isSerialStreamingEnabled() || isUSBStreamingEnabled())) {
                    batteryEstimate += 1;
                    parameterCheckText = String.format(
                            Locale.ENGLISH,
                            STREAMING_AFTER_FULL_MEMORY,
                            TimeUtils.formatInstantForParameterCheck(calculateEndTimeForMemoryLimit())
                    );
                    parameterCheckValue = ParameterCheck.WARNING;
                } else if (isSerialStreamingEnabled() && (getSerialConnectionSpeed() / 10) < getStreamingBytesPerSecond()){
                    parameterCheckText = "Serial bandwidth is insufficient to support the number of streaming channels in the output format selected.";
                    parameterCheckValue = ParameterCheck.WARNING;
                } else if((isSimulationModeEnabled())){
                    parameterCheckText = SIMULATION_MODE_WARNING;
                    parameterCheckValue = ParameterCheck.WARNING;
                } else if(getSamplingMode().equals(SamplingMode.WAVE) || getSamplingMode().equals(SamplingMode.BURST)){
                    long potentialStartOfData = getLoggingStartTime();
                    final long currentTime = getTime();

                    // Advance to the first burst that starts at or after the current time
                    if(!getStartNow()){
                        // Earlier branches reject a zero bursting interval for WAVE and BURST, so
                        // this loop always advances. For example, a 10:00 start with 15-minute
                        // bursts and a current time of 10:20 gives 10:30.
                        while(potentialStartOfData < currentTime){
                            potentialStartOfData += getBurstingInterval();
                        }
                    } else {
                        // Start-now skips straight to the second burst.
                        potentialStartOfData += getBurstingInterval();
                    }

                    // The offset in hours becomes seconds. For example, −3.5 gives −12600.
                    final OffsetDateTime dt = Instant.ofEpochMilli(potentialStartOfData).atOffset(ZoneOffset.ofTotalSeconds((int)(getOffsetFromUtc() * 3600.0)));

                    parameterCheckText = VALID + " - " + String.format(Locale.ENGLISH, FIRST_BURST_SAMPLE, dt.getHour(), dt.getMinute(), dt.getSecond());
                    parameterCheckValue = ParameterCheck.OKAY;
                }else {
                    parameterCheckText = VALID;
                    parameterCheckValue = ParameterCheck.OKAY;
                }
            }
        }
    }

	@Override
	public boolean wasDownloadCanceled() {
		return hardwareModel.wasDownloadCanceled();
	}

	@Override
	public boolean wasLoggingWhenInterrogated() {
		return wasLoggingWhenConnected;
	}

	@Override
	public void writeConfigurationToInstrument(BomConfiguration file) throws RBRInstrumentException, JsonProcessingException {
		getFactoryModel().writeConfigurationToInstrument(file);
		uiModel.syncWithHardwareDescription();
	}

	@Override
	public boolean isUVAntifoulingModuleAvailable() {
		return uiModel.isUVAntifoulingModuleAvailable();
	}

	@Override
	public boolean supportsOptionWidgets() {
		return hasSerial();
	}

	@Override
	public boolean supportsGating() {
		return getThresholdingInformation().hasThresholding() || getTwistActivationInformation().hasTwistActivation();
	}

	@Override
	public boolean hasThresholding() {
		return getThresholdingInformation().hasThresholding();
	}

	@Override
	public boolean isWetSwitchEnabled() {
		return false;
	}

	@Override
	public boolean isTwistActivationEnabled() {
		return getTwistActivationInformation().isEnabled() && !isRegimesEnabled();
	}

	@Override
	public boolean isThresholdingEnabled() {
		return getThresholdingInformation().isEnabled() && !isRegimesEnabled();
	}

	@Override
	public boolean isWifiAllowed() {
		return getDescription().isWifiAllowed();
	}

	@Override
	public boolean hasValve() {
		return uiModel.hasValve();
	}

	@Override
	public ValveParameters getValveParameters(){
		return uiModel.getValveParameters();
	}

	@Override
	public ModuleUVAntifouling getUVAntifoulingParameters() {
		return uiModel.getUVAntifoulingParameters();
	}

	@Override
	public String moveValvePosition(String position) throws RBRInstrumentException {
		return hardwareModel.moveValvePosition(position);
	}

	@Override
	public boolean hasPauseFeature() {
		return uiModel.hasPauseFeature();
	}

	@Override
	public void resumeSampling() throws RBRInstrumentException {
		hardwareModel.resumeSampling();
		notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE,true);
	}

	@Override
	public void pauseSampling() throws RBRInstrumentException {
		hardwareModel.pauseSampling();
		notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE,true);
	}

	@Override
	public void updateValvePosition() {
		String status = hardwareModel.readValvePosition();
		uiModel.getValveParameters().setCurrentPosition(status);
	}

	@Override
	public void updateUVAntifoulingStatus() {
		String status = hardwareModel.readUVAntifoulingStatus();
		uiModel.getUVAntifoulingParameters().setStatus(status);
	}

	@Override
	public void updateUVPwmFromFeModule() {
		// 10 is the fallback when no UV module exists.
		int pwm = 10;
		Optional<AbstractFEModule> module = getFactoryModel().getSupportingModuleList().stream().filter(m -> m.isUVModule()).findFirst();
		if (module.isPresent()) {
			// The UV module's configuration must be a UVDeviceConfiguration.
			pwm = ((UVDeviceConfiguration) module.get().getConfiguration()).getLedPulseWidthModulation();
		}

		getUVAntifoulingParameters().setPwm(pwm);
		getUVAntifoulingParameters().updatePowerSelection();
	}

	@Override
	public void updateValveTimeToEpisode() {
		long time = hardwareModel.readValveTimeToEpisode();
		uiModel.getValveParameters().setTimeToEpisode(time);
	}

	@Override
	public void updateUVAntifoulingTimeToEpisode() {
		long time = hardwareModel.readUVAntifoulingTimeToEpisode();
		uiModel.getUVAntifoulingParameters().setTimeToEpisode(time);
	}

	@Override
	public void updateUVAntifoulingOperatingTime() {
		long time = hardwareModel.readUVAntifoulingOperatingTime();
		uiModel.getUVAntifoulingParameters().setOperatingTime(time);
	}

	@Override
	public boolean supportsFastSampling() {
		if(getFastestSupportedSamplingPeriod() < 1000) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasRequiredPowerForValveOperation() {
		// True when there is no valve or the external pack has more than 1.0 capacity.
		return !(hasValve() && !(getConnectedExternalBatteryPack().getCapacity() > 1.0));
	}

	@Override
	public boolean hasRecommendedPowerForUVAntifouling() {
		// True when UV antifouling is not scheduled or the external pack has more than 1.0
		// capacity.
		return !(isUVAntifoulingScheduled() && !(getConnectedExternalBatteryPack().getCapacity() > 1.0));
	}

	@Override
	public boolean hasPowerTracking() {
		return !getFirmwareType().isGeneration3Small();
	}

	@Override
	public boolean supportsPoweredEndCap() {
		return uiModel.isAppropriateFormFactorForPoweredEndCap();
	}

	@Override
	public String switchUVAntifoulingLeds(boolean activate) throws RBRInstrumentException {
		return hardwareModel.switchUVAntifoulingLeds(activate);
	}

	@Override
	public boolean enableBleaching(boolean enable) throws InstrCommException {
		return hardwareModel.enableBleaching(enable);
	}

	@Override
	public boolean isBleachingEnabled() throws InstrCommException {
		// Bleaching counts as enabled only while logging is off.
		return !isEnabled() && hardwareModel.isBleachingEnabled();
	}

	@Override
	public boolean isUVAntifoulingScheduled() {
		return uiModel.getUVAntifoulingParameters().isAvailable() && uiModel.getUVAntifoulingParameters().isScheduled();
	}

	@Override
	public boolean isUVAntifoulingScheduledWithCurrentPowerOptions() {
		return getUVAntifoulingParameters().isScheduledWithCurrentUserPowerOptions();
	}

	@Override
	public double getUVAntiFoulingJoulesPerSample() {
		return uiModel.getUVAntiFoulingJoulesPerSample();
	}

	@Override
	public boolean isWifiPossible() {
		return false;
	}

	@Override
	public double calculateActiveJoulesRequiredPerSample() {
		return uiModel.calculateActiveJoulesRequired();
	}

	@Override
	public int getSampleOnTime() {
		return uiModel.getSampleOnTime();
	}

	@Override
	public double calculateJoulesForSleep() {
		return uiModel.calculateJoulesForSleep();
	}

	@Override
	public double calculatePowerForSleep() {
		return uiModel.calculatePowerForSleep();
	}

	@Override
	public double getInternalVoltage() {
		return uiModel.getInternalVoltage();
	}

	private double getSamplingRate(long samplingPeriod) {
		// A period of zero gives NaN instead of dividing by zero.
		if (samplingPeriod == 0) {
			return Double.NaN;
		}

		if (samplingPeriod < 1000) {
			return SubSecondPeriod.getRate(samplingPeriod).getSamplesPerSecond();
		} else {
			// For example, 2000 ms gives 0.5 per second.
			return 1000.0 / samplingPeriod;
		}

	}
	private IDBVersion getSchema3Version() {
		return DBVersion.V_3_2_0;
	}

	@Override
	public long getDatasetThumbprint() {
		return uiModel.getDeploymentThumbprint();
	}

	@Override
	public void setValveParameters(ValveParameters valveParameters) {
		uiModel.setValveParameters(valveParameters);
	}

	@Override
	public JsonNode getConfigurationAsNode(int moduleAddress, ConfigurationTableType tableType) throws RBRErrorException,
			RBRIllegalArgumentException {
		return hardwareModel.getConfigurationAsNode(moduleAddress, tableType);
	}

	@Override
	public void writeConfigurationFromMap(int moduleAddress, Map<String, Object> map, ConfigurationTableType tableType) throws InstrCommException,
			RBRIllegalArgumentException {
		hardwareModel.writeConfigurationFromMap(moduleAddress, map, tableType);
	}

	@Override
	public boolean setPartNumber(String partNumber) {
		return hardwareModel.setPartNumber(partNumber);
	}

	@Override
	public boolean didDownloadFail() {
		return hardwareModel.didDownloadFail();
	}

	@Override
	public boolean displayIntegratorPowerBudgetInformation() {
		// Shown for Gen4, large loggers and coda sensors.
		return isGen4() || !isSmallLogger() || getModelType().isCodaSensor();
	}

	private boolean isGen4() {
		return getModelType().isGen4();
	}

	@Override
	public boolean displayExternalPowerInformation() {
		return hasExternalPower() && !isSmallLogger();
	}

	@Override
	public boolean displayInternalPowerInformation() {
		return hasInternalPower();
	}

	@Override
	public String sendTerminalCommand(String command) {
		return hardwareModel.sendTerminalCommand(command);
	}

	@Override
	public void configureChannelsForGainCalibration() {
		for (L2RuskinChannel channel : getChannels()) {
			// Every channel becomes visible, and statistics channels stay disabled.
			channel.setStatusVisible(true);
			channel.setStatusEnabled(!channel.isStatisticsChannel());
		}
		eventManager.send(new ChannelVisibilityEvent(this, getSerialID()));
	}

	@Override
	public String sendTerminalCommand(String command, boolean needsUnlock) {
		return hardwareModel.sendTerminalCommand(command, needsUnlock);
	}

	@Override
	public void setCheckForDeployment(boolean checkForDeployment) {
		this.checkForDeployment = checkForDeployment;
	}

	@Override
	public boolean supportsGen4Connection() {
		// Needs serial streaming and 115200 among the supported baud rates.
		return hasSerialStreaming() && getSupportedSerialConnectionRatesList().contains(115200);
	}

	public void syncTimeToNow() throws InstrCommException {
		serverModel.syncTimeToNow();
	}

	@Override
	public DeploymentEstimate getDeploymentEstimate() {
		double memoryDays = TimeUtils.calculateScheduleNumberOfDays(maximizeScheduleLengthForMemory());
		// Battery days are 0 when remaining capacity is not tracked.
		double batteryDays = hasRemainingPowerCapacity() ? TimeUtils.calculateScheduleNumberOfDays(maximizeScheduleLengthForBattery()) : 0.0;
		return new DeploymentEstimate(memoryDays, batteryDays);
	}

	@Override
	public boolean unlockFromTerminal() {
		return hardwareModel.unlockFromTerminal();
	}
}
