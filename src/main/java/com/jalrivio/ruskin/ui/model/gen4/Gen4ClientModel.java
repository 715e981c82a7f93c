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

public class Gen4ClientModel extends ClientL2Model implements Gen4FactoryConfiguration {

	private static final Logger LOG = Logger.getLogger(Gen4ClientModel.class);
	private static final String DEVELOPER_MODE_TITLE = "Developer mode";
	private static final String DEVELOPER_MODE_MESSAGE =
			"Ruskin is running in developer mode. "
					+ "Every check a shipped instrument goes through will be run, and you will be offered the choice of carrying on when one fails.%n%n"
					+ "The personality record will not be attached to the instrument's Salesforce record.%n%n" 
					+ "Continue?";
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
	
	private final long exampleTime = System.currentTimeMillis();
	
	private final SensorDiscoveryMonitor sensorDiscoveryMonitor = new SensorDiscoveryMonitor();
	
	private final Gen4ServerModel serverModel;
	
	private L2Parameters temporaryParameters;
	
	private Gen4Description productConfigurationDescription;
	
	private boolean factoryConfigurationDirty;

	public Gen4ClientModel(final Gen4ServerModel serverModel, final Map<String, Object> map) {
		super(serverModel, map);
		this.serverModel = serverModel;
	}
	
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
	
	public void addScheduleListener(final SamplingScheduleListener listener) {
		
		// A null listener, a listener with no label, or a label matching no schedule is ignored
		// silently.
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
		// Nothing is added when the label matches no schedule.
		Optional.ofNullable(getSamplingSchedule(scheduleLabel))
			.ifPresent(s -> getSelectedConfiguration().addSamplingSchedule(s));
	}

	@Override
	public boolean canPause() {
		// Pausing needs the pause feature, an enabled instrument, and no parameter write in
		// progress.
		if (this.hasPauseFeature() && !isWritingParameters() && isEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean checkPowerRequirements() throws RBRFatalException, RBRWarningException, RBRErrorException {

		// Power figures are refreshed before they are compared, so the check does not use stale
		// voltages.
		updatePowerInformation();

		// Small loggers use their own rule: the check passes with no internal power at all, or
		// with more than 1.0 internal. All other models need more than 5.0 on either the internal
		// or the external supply.
		if (isSmallLogger()) {
			return checkSL4PowerRequirements();
		}

		if (getInternalPower() > 5.0 || getExternalPower() > 5.0) {
			return true;
		}

		return false;
	}
	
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
		Gen4CalibrationConfiguration.configure(getDescription(), getCalibrationMode());		
		// The settings-changed event is sent asynchronously, after the calibration configuration
		// has been applied to the description.
		EventManager.async(new InstrumentSettingsChangedEvent(this));
	}

	@Override
	public void configureForShipment() {

		// In RAD mode the user must accept the developer mode warning first; declining returns
		// before any dataset is deleted or any sensor is discovered.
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
			// Datasets are deleted before discovery. An InstrCommException from either step is
			// only logged, so shipment still goes on to the QA checks.
			deleteDatasets(getDatasetNames());
			if (isSensorDiscoverySupported()) {
				discoverSensors();
			}
		}
		catch (InstrCommException e) {
			LOG.error("Failed to discover sensors: " + e.getMessage());
		}

		// Each QA check returns false when shipment must stop; the checks run in this order and
		// the first failure ends the method before super.configureForShipment().
		if (!performProductConfigurationQA()) {
			return;
		}
		if (!performHardwareIdentityQA()) {
			return;
		}
		if (!performBatteryPackQA()) {
			return;
		}

		// Shipment stops only when the PA-10 configuration could not be stored and the dialog's
		// answer is true; if storing succeeds the dialog is never shown.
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
		return Arrays.asList(getInstrumentChannels()).stream()
				.anyMatch(c -> c.isPA10PressureChannel());
	}

	@Override
	public RSKDataset createLiveDataset() throws RBRFatalException, RBRErrorException {
		
		RSKDataset liveDataset = super.createLiveDataset();

		// Schedules and channel groups are added only while actively streaming. Modules are added
		// in every case, except the one whose details key is "derived".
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
		
		liveDataset.addModules(
				Arrays.asList(getDescription().getConfiguredModules())
						.stream()
						.filter(m -> !m.getDetails().getKey().equals("derived"))
						.collect(Collectors.toList())
				);
			
		// The dataset has to be set on the model before its stream settings are looked up by the
		// dataset's id.
		setDataset(liveDataset);
		liveDataset.setStreamSettings(getStreamSettings(liveDataset.getId()));
		
		return liveDataset;
	}
	
	public void deleteDatasets(List<String> datasetLabels) throws InstrCommException {
		serverModel.deleteDatasets(datasetLabels);
	}

	public void discoverSensors() {

		// Fetching is paused only if it was running, and the finally block resumes it only in that
		// case. This keeps an already-paused log paused whatever the outcome of discovery.
		final boolean pausedLog = isFetching();

		if (pausedLog) {
			pauseFetching();
		}

		try {
			sensorDiscoveryMonitor.start();
			final String result = serverModel.discoverSensors();
			sensorDiscoveryMonitor.setStatus(new Status(result, Severity.NONE));

			// If we don't change the description, don't send an old one back
			if (result.equals(Messages.SensorDiscoverTask_NO_CHANGES)) {
				return;
			}

			// The refresh must come before the events so that listeners read the description
			// holding the newly discovered sensors.
			refresh();

			EventManager.async(new InstrumentInitializedEvent(this, this));
			EventManager.async(new InstrumentSettingsChangedEvent(this));

			// Calibrations are read after the refresh, and a second settings-changed event is sent
			// so that listeners also see the calibration values.
			readAllSensorCalibrations();
			EventManager.async(new InstrumentSettingsChangedEvent(this));

		} catch (final InstrCommException e) {

			// String.valueOf turns a null message into the text "null" instead of throwing. Known
			// error codes then replace that text with a readable reason.
			String message = String.valueOf(e.getMessage()).trim();

			// Calling equals on getCode() assumes the code is never null; a null code would throw
			// here, inside the catch block.
			if (e.getCode().equals("ERR-503")) {
				message = "Detected sensor is misconfigured";
			} else if (e.getCode().equals("ERR-707")) {
				message = "unsupported sensor";
			}

			final String messageFormat = String.format("Failed to discover sensors: %s", message);

			LOG.error(message);
			// The failure is given to the monitor with CRITICAL severity, so
			// getDiscoveringSensorStatus reports it after stop() runs.
			sensorDiscoveryMonitor.setStatus(new Status(messageFormat, Severity.CRITICAL));

		} finally {
			sensorDiscoveryMonitor.stop();
			if (pausedLog) {
				resumeFetching();
			}
		}
	}

	public void downloadDatasets(List<String> datasetLabels, final Gen4DownloadProperties properties) {
		// Only datasets whose labels were requested are kept, sorted by label. Labels with no
		// matching dataset are ignored, and if nothing matches there is no download at all.
		final List<Dataset> datasets = getDatasets().stream()
				.filter(d -> datasetLabels.contains(d.getLabel()))
				.sorted(Comparator.comparing(Dataset::getLabel))
				.collect(Collectors.toList());
		if (datasets.isEmpty()) {
			return;
		}
		download(FileDownloadUtils.getGen4DownloadProperties(getSerialID(), properties, datasets));
	}

	public void downloadLatestDataset() {
		final Optional<Dataset> latest = getLatestDataset();
		// When the description has no dataset, this method only logs and returns, without telling
		// the user.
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
		// The shipping parameters are set before the superclass finishes the shipment, so they are
		// in place when it runs.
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
		return new Gen4ClientModelValidator<>().validateConfiguration(this);
	}

	public Status getFactoryConfigurationStatus() {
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
		final String model = getModel();
		// Only the first word of the model is used, so "RBRconcerto3 C.T.D" becomes
		// "RBRconcerto3". split never returns an empty array for a non-empty model, so the
		// fallback is used only when the split yields no parts.
		final String[] parts = model.split(" ");
		return parts.length > 0 ? parts[0] : model;
	}
	
	public Gen4DownloadProperties getDownloadProperties() {
		return getDescription().getDownloadProperties();
	}
	
	/**
	 * Builds a preview line from the current output-format flags, in this order: serial, schedule
	 * label, time, fixed sample values, then a CRC. The sample values and the CRC are fixed text,
	 * not computed.
	 */
	public String getExampleOutput() {
		
		StringBuilder text = new StringBuilder();
		
		text.append("Example output: ");
		
		if (getOutputFormatHasSerial()) {
			text.append("RBR ");
			text.append(getSerialID());
			text.append(" ");
		}
		
		if (getOutputFormatHasScheduleLabel()) {
			// With no schedules, a placeholder label is shown; otherwise the first schedule's
			// label is used.
			if (getNumberOfSamplingSchedules() == 0) {
				text.append("sch.example");
			} else {
				text.append(getSamplingSchedules().get(0).getLabel());
			}
			text.append(" ");
		}
		
		if (getOutputFormatHasDateTime()) {
			text.append(
					switch(getOutputFormatDateTimeFormat()) {
					// exampleTime is captured once, when the model is built, so the preview does
					// not change each time it is rebuilt.
					case DATETIME -> TimeUtils.formatInstantForFileWriter(exampleTime);
					case UNIXTIME -> Long.valueOf(exampleTime);
					});
			text.append(" ");
		}
		
		text.append("23.709465 24.135908 .. ");
		
		if (getOutputFormatHasCrc()) {
			text.append("0xB9D8");
		}
		
		return text.toString();
	}

	@Override
	public double getExternalPower() {
		return serverModel.getDescription().getExternalVoltage();
	}
	
	public List<String> getGatingOptions() {
		
		final List<GateCondition> gateConditions = new ArrayList<>();
		
		// On generation-4 instruments, a Duraturo is offered NOW and any other model is offered
		// NONE; the two options never appear together. TIME is always offered.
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
		
		// TIME and WET_SWITCH are shown under display names, matched case-insensitively against
		// each condition's getName().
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
		// Returns an empty string, not null, when there is no dataset.
		return getLatestDataset().map(Dataset::getLabel).orElse("");
	}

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
		// Regime schedules are not supported on this generation, so any caller gets a
		// RuntimeException.
		throw new RuntimeException("Unsupported method for Gen4");
	}
	
	@Override
	public SamplingMode getSamplingMode() {
		// With no schedule selected, the mode is reported as CONTINUOUS.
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
		// Returns null when nothing is selected, and the same holds for the other selected-name
		// getters.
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
		// Unboxing the Long values throws NullPointerException when the description has no
		// selected schedule period or count.
		final long measurementPeriod = getSelectedSamplingScheduleMeasurementPeriod();
		final long measurementCount = getSelectedSamplingScheduleMeasurementCount();
		return calculateDuration(measurementPeriod, measurementCount);
	}

}
