/*
 * Holds the editable model of a Gen4-style instrument on top of the inherited L2Description key
 * map: channel groups, sampling schedules, configurations, datasets, sensors, power sources,
 * permissions, and serial, Wi-Fi and output settings. The data nests three levels: configurations
 * reference schedules, and schedules reference channel groups. Removals cascade downward, so
 * removing a group strips it from every schedule, and removing a schedule strips it from every
 * configuration. The selected configuration, schedule and group are plain fields that only their
 * getters fill with defaults, and many period, burst and streaming answers read them. Copying and
 * refresh rebuild the nested lists by label, so a copy's schedules point at its own groups and its
 * configurations at its own schedules.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.ManagedList;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.schedule.AggregateSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.AverageSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.TideSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.math.MathUtils;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.simulator.gen4.description.SensorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Gen4 state lives in the fields below, while values shared with older generations stay in the
 * inherited key map. Most allow, is and isCapable methods forward to the permissions object. The
 * power and sensor hooks come from the implemented interfaces.
 */
public class Gen4Description extends L2Description implements ElectricalDescription, Gen4InstrumentDescription
{
	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(Gen4Description.class);
	/**
	 * Loaded once at class initialisation and shared by every instance. The link, PCBA and sensor
	 * power lookups and getPowerModel all answer from this one object.
	 */
	private static final PowerModel powerModel = JsonUtils.loadConfigurationJson("powerModel.json", PowerModel.class);
	/**
	 * Matches a trimmed name that starts with the fixed prefix, has at least one more character,
	 * and ends either in whitespace plus "x" or in one or more ".x" groups. An optional pipe and
	 * any trailing text may follow.
	 */
	private static final String X_MODEL_REGEX = "^RBR.+?(?:\\s+x|(?:\\.x)+)(?:\\|.*)?$";

	private String instrumentName;
	/**
	 * Kept apart from the channelGroups list below. Apart from its getter and setter, only
	 * equality, hashing, copying and toString touch it here.
	 */
	private ChannelGroups groups = new ChannelGroups();
	/**
	 * Channel labels, filled either wholesale through the List setter or incrementally from a
	 * pipe-separated string. copyFrom always takes a fresh copy of the list.
	 */
	private List<String> channelsForSimulation = new ArrayList<>();
	private Configurations configs = new Configurations();
	private Storage storage = new Storage();
	private List<Dataset> datasets = new ArrayList<>();
	/**
	 * Has no default, so getDatasetLabel, getLoggingStartTime, isGated, setDeploymentStartTime and
	 * setGateCondition all need setDeployment, or a copy from a description that has one, to run
	 * first.
	 */
	private Deployment deployment;
	private String internalPowerCellFormat;
	private InstrumentOutputFormat gen4OutputFormat = new InstrumentOutputFormat();
	/**
	 * Zero, or any value below one, means no limit: hasMaxDatasets only reports true when this is
	 * positive.
	 */
	private int maxDatasetCount = 0;
	private L2Parameters parameters = new L2Parameters();
	private List<PCBA> pcbaList = new ArrayList<>();
	private InstrumentPermissions permissions = new InstrumentPermissions(new HashMap<>());
	private Schedules schedules = new Schedules();
	private List<Sensor> sensors = new ArrayList<>();
	private List<Node> nodes = new ArrayList<>();
	private List<Port> ports = new ArrayList<>();
	private List<Device> devices = new ArrayList<>();
	private SerialCommunication serialCommunication = new SerialCommunication();
	private Settings settings;
	/**
	 * removeDataset clears this when its label is removed, and removeDatasets clears it always.
	 * copyFrom stores a new Dataset built from the source rather than the source object.
	 */
	private Dataset openDataset;
	private Gen4DownloadProperties downloadProperties = new Gen4DownloadProperties();
	private Wifi wifiCommunication = new Wifi();
	private List<AbstractFEModule> modules = new ArrayList<>();
	/**
	 * Both power objects start from the "none" battery entries, so the power getters have
	 * something to read before any battery update arrives from the instrument.
	 */
	private InstrumentPower internalPower = new InstrumentPower(0, Battery.NONE_AA.getChemistry(), Battery.NONE_AA.getCapacity(), 0, 1, "AA");
	private InstrumentPower externalPower = new InstrumentPower(12, Battery.NONE_EXTERNAL.getChemistry(), Battery.NONE_EXTERNAL.getCapacity(), 0, 1, Battery.NONE_EXTERNAL.getFormFactor().name());
	/**
	 * The master list of channel groups. Schedules hold references to groups from it, which is why
	 * setChannelGroups prunes schedule groups whose labels disappear, and removeChannelGroup
	 * removes the group from every schedule.
	 */
	private ManagedList<ChannelGroup> channelGroups = new ManagedList<ChannelGroup>();
	private Map<String, SensorCalibrationSession> sensorCalibrationSessions = new HashMap<>();
	private ManagedList<SamplingSchedule> samplingSchedules = new ManagedList<SamplingSchedule>();
	private ManagedList<Configuration> configurations = new ManagedList<Configuration>();
	/**
	 * The three selections are plain fields. getSelectedConfiguration and getSelectedSchedule fill
	 * their field lazily, but methods that read the fields directly, such as the burst getters,
	 * see null until one of those getters has run.
	 */
	private ChannelGroup selectedChannelGroup;
	private Configuration selectedConfiguration;
	private SamplingSchedule selectedSchedule;

	/**
	 * A fresh description starts with an empty Gen4 regimes schedule handed to the superclass
	 * state.
	 */
	public Gen4Description()
	{
		setRegimesSamplingSchedule(new Gen4RegimesSamplingSchedule());
	}

	/**
	 * The key map is copied into a new EnumMap with putAll, so the map itself is new but the
	 * values stored under each key are the same objects as in other. copyFrom then copies the Gen4
	 * state.
	 */
	public Gen4Description(final Gen4Description other)
	{
		this.map = new EnumMap<>(L2DKey.class);
		this.map.putAll(other.getMap());
		copyFrom(other);
	}

	public Gen4Description(Map<L2DKey, Object> map)
	{
		super(map);
	}

	@Override
	public void addChannelGroup(final ChannelGroup channelGroup)
	{
		// Adds through getChannelGroups, so the same ManagedList that schedules read from is
		// updated.
		getChannelGroups().add(channelGroup);
	}

	@Override
	public void addConfiguration(final Configuration configuration)
	{
		this.configurations.add(configuration);
	}

	/**
	 * Datasets with an invalid data type are dropped silently. A dataset whose label already
	 * exists replaces the old entry in place, keeping its position. Any other dataset is appended
	 * at the end.
	 */
	@Override
	public void addDataset(Dataset dataset)
	{
		if (!dataset.isValidDataType())
		{
			return;
		}

		final Dataset existingDataset = getDataset(dataset.getLabel());
		if (existingDataset == null)
		{
			datasets.add(dataset);
		}
		else
		{
			// Finds the first index with the same label and overwrites it. For example, with [a,
			// b, c] and a new b, the result is [a, b', c], not [a, c, b'].
			IntStream.range(0, datasets.size())
					.filter(i -> datasets.get(i).getLabel().equals(dataset.getLabel()))
					.findFirst()
					.ifPresent(i -> datasets.set(i, dataset));
		}
	}

	public void addPcbas(List<PCBA> pcbas)
	{
		// Appends every board as given. Boards with labels already in the list are not merged, so
		// duplicates can build up.
		pcbas.stream().forEach(pcbaList::add);
	}

	@Override
	public void addSamplingSchedule(final SamplingSchedule samplingSchedule)
	{
		getSamplingSchedules().add(samplingSchedule);
	}

	@Override
	public void addSamplingSchedule(final int index, final SamplingSchedule samplingSchedule)
	{
		getSamplingSchedules().add(index, samplingSchedule);
	}

	@Override
	public void addSensors(final List<Sensor> sensors)
	{
		this.sensors.addAll(sensors);
	}

	@Override
	public void addSensor(Sensor sensor)
	{
		// A null sensor is ignored, whereas addSensors appends whatever list it receives,
		// including any null elements.
		Optional.ofNullable(sensor).ifPresent(sensors::add);
	}

	@Override
	public void allowAggregateSampling(final boolean allowed)
	{
		this.permissions.allowAggregateSampling(allowed);
	}

	@Override
	public void allowAveraging(final boolean averagingAllowed)
	{
		this.permissions.allowAveraging(averagingAllowed);
	}

	@Override
	public void allowBursting(final boolean burstAllowed)
	{
		this.permissions.allowBursting(burstAllowed);
	}

	@Override
	public void allowConfirmation(final boolean allowed)
	{
		this.permissions.setConfirmationAllowed(allowed);
	}

	@Override
	public void allowDirectionalSampling(final boolean ddsamplingAllowed)
	{
		this.permissions.allowDirectionalSampling(ddsamplingAllowed);
	}

	@Override
	public void allowPause(final boolean pauseResumeAllowed)
	{
		this.permissions.setPauseResumeAllowed(pauseResumeAllowed);
	}

	@Override
	public void allowPrompt(final boolean allowed)
	{
		this.permissions.setPromptAllowed(allowed);
	}

	@Override
	public void allowRegimes(final boolean regimesAllowed)
	{
		this.permissions.allowRegimes(regimesAllowed);
	}

	@Override
	public void allowSensorDiscovery(final boolean sensorDiscoveryEnabled)
	{
		this.permissions.allowSensorDiscovery(sensorDiscoveryEnabled);
	}

	@Override
	public void allowSerialStreaming(final boolean streamSerialAllowed)
	{
		this.permissions.setStreamSerialAllowed(streamSerialAllowed);
	}

	@Override
	public void allowStorage(final boolean storageAllowed)
	{
		this.permissions.setStorageAllowed(storageAllowed);
	}

	/**
	 * Thresholding permission is not recorded for this description. hasThresholding and
	 * isThresholdingAllowed return false regardless of this call.
	 */
	@Override
	public void allowThresholding(final boolean thresholdingAllowed)
	{
	}

	@Override
	public void allowTide(final boolean tideAllowed)
	{
		this.permissions.allowTide(tideAllowed);
	}

	@Override
	public void allowTwistActivation(final boolean twistActivationAllowed)
	{
		this.permissions.setTwistActivationAllowed(twistActivationAllowed);
	}

	@Override
	public void allowUSBStreaming(final boolean streamUsbAllowed)
	{
		this.permissions.setStreamUsbAllowed(streamUsbAllowed);
	}

	@Override
	public void allowWave(final boolean waveAllowed)
	{
		this.permissions.allowWave(waveAllowed);
	}

	@Override
	public void allowWetSwitch(boolean allowed)
	{
		this.permissions.allowWetswitch(allowed);
	}

	@Override
	public void allowWifi(final boolean wifiAllowed)
	{
		this.permissions.setWifiAllowed(wifiAllowed);
	}

	@Override
	public int calculateReadTime(L2RuskinChannel[] channels)
	{
		// When a configuration has been selected, only channels that belong to it count toward the
		// read time. The check reads the field directly, so with nothing selected yet, every
		// passed channel counts.
		if (!Objects.isNull(selectedConfiguration))
		{
			channels = Arrays.stream(channels).filter(c -> selectedConfiguration.getChannels().contains(c)).toArray(L2RuskinChannel[]::new);
		}
		return super.calculateReadTime(channels);
	}

	@Override
	public void clearConfigurations()
	{
		this.configurations.clear();
	}

	@Override
	public void clearDatasets()
	{
		this.datasets.clear();
	}

	public void clearSensorCalibrationSessions()
	{
		this.sensorCalibrationSessions.clear();
	}

	public List<ChannelGroup> configureGroups()
	{
		// Builds groups from every channel on the instrument, not only those of a selected
		// configuration.
		return configureGroups(getChannelsAsList());
	}

	public List<ChannelGroup> configureGroups(List<L2RuskinChannel> channels)
	{
		final List<ChannelGroup> groups = new ArrayList<>();

		for (Sensor sensor : getSensors())
		{
			// The group label is "gr_" plus a command-safe form of the sensor name. An unnamed
			// sensor falls back to "oxygenconcentration" when it carries that channel label, or
			// else to the text before the first underscore of its first channel label. For
			// example, "temperature_00" gives "temperature". Unnamed sensors therefore need at
			// least one channel label.
			String label = String.format("%s%s", "gr_",
					StringUtilities.toGen4SafeCommand(StringUtilities.isNullOrEmpty(sensor.getName()) ?
							sensor.getChannelLabels().contains("oxygenconcentration") ?
									"oxygenconcentration" :
									sensor.getChannelLabels().get(0).split("_")[0] :
							sensor.getName()));

			// Channels keep their order from the channel list, not from the sensor's label order.
			// A label that appears twice yields only its first channel.
			groups.add(new ChannelGroup(label, getChannelsByLabel(sensor.getChannelLabels(), channels)));
		}

		return groups;
	}

	public List<SamplingSchedule> configureSchedules()
	{
		List<SamplingSchedule> schedules = new ArrayList<>();

		// Wave permission wins over tide. An instrument allowed both gets wave schedules for its
		// pressure groups. One allowed neither gets continuous schedules.
		final SamplingFeature feature = isWaveAllowed() ? SamplingFeature.WAVE32 :
										isTideAllowed() ? SamplingFeature.TIDE32 :
													SamplingFeature.NONE2;

		for (ChannelGroup group : getChannelGroups())
		{
			String scheduleLabel = String.format("%s%s", "sch_", group.getLabelWithoutPrefix());

			// Only groups with at least one pressure channel can become tide or wave schedules.
			// All other groups fall through to the continuous schedule below.
			if (group.getChannels().stream().anyMatch(c -> c.isPressureChannel()))
			{
				SamplingSchedule schedule;

				switch (feature)
				{
				case TIDE32:
					schedule = new TideSamplingSchedule(scheduleLabel, List.of(group));
					break;
				case WAVE32:
					schedule = new WaveSamplingSchedule(scheduleLabel, List.of(group));
					break;
				default:
					schedule = new ContinuousSamplingSchedule(scheduleLabel, getFastestSupportedSamplingPeriod(), List.of(group), false);
					break;
				}

				schedules.add(schedule);

				continue;
			}

			// Non-pressure groups here run continuously at the single fastest supported rate. The
			// protected overload instead tailors the period to each group's read time.
			schedules.add(new ContinuousSamplingSchedule(scheduleLabel, getFastestSupportedSamplingPeriod(), List.of(group), false));
		}

		return schedules;
	}

	@Override
	public void connectExternalPowerSource(Battery battery) throws RBRIllegalArgumentException
	{
		// Only the chemistry changes. The used capacity is kept, unlike
		// connectFreshExternalSource, which also resets the used value to zero.
		externalPower.setBatteryType(battery.getChemistry());
	}

	@Override
	public void connectFreshExternalSource(Battery battery)
	{
		externalPower.setBatteryType(battery.getChemistry());
		externalPower.setUsed(0);
	}

	@Override
	public boolean containsDataset(String label)
	{
		// Goes through getDatasets, so it searches an immutable snapshot rather than the live
		// list.
		return getDatasets().stream().anyMatch(d -> d.getLabel().equals(label));
	}

	@Override
	public Gen4Description copy()
	{
		return new Gen4Description(this);
	}

	@Override
	public void enableWifi(final boolean enable)
	{
		this.wifiCommunication.setEnabled(enable);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof Gen4Description))
		{
			return false;
		}
		// Equality compares the fields listed in hashCode.
		final Gen4Description other = (Gen4Description) obj;
		// Selections take part in equality, so two descriptions that differ only in which
		// schedule, group or configuration is selected are not equal.
		return Objects.equals(channelGroups, other.channelGroups) && Objects.equals(channelsForSimulation, other.channelsForSimulation)
				&& Objects.equals(configs, other.configs) && Objects.equals(configurations, other.configurations)
				&& Objects.equals(storage, other.storage) && Objects.equals(datasets, other.datasets)
				&& Objects.equals(deployment, other.deployment) && Objects.equals(gen4OutputFormat, other.gen4OutputFormat)
				&& Objects.equals(groups, other.groups) && Objects.equals(internalPowerCellFormat, other.internalPowerCellFormat)
				&& Objects.equals(permissions, other.permissions) && Objects.equals(samplingSchedules, other.samplingSchedules)
				&& Objects.equals(schedules, other.schedules) && Objects.equals(selectedChannelGroup, other.selectedChannelGroup)
				&& Objects.equals(selectedConfiguration, other.selectedConfiguration) && Objects.equals(selectedSchedule, other.selectedSchedule)
				&& Objects.equals(serialCommunication, other.serialCommunication) && Objects.equals(wifiCommunication, other.wifiCommunication);
	}

	@Override
	public Sensor generateSensor(SensorPack sensorPack)
	{
		return getGen4Sensor(sensorPack);
	}

	public List<Sensor> generateSensors(List<SensorPack> sensorPacks)
	{
		// Builds sensors against all instrument channels and returns them without storing them.
		// The overload below stores them instead.
		return sensorPacks.stream().map(this::getGen4Sensor).collect(Collectors.toList());
	}

	public List<Sensor> generateSensors(List<SensorPack> sensorPacks, List<L2RuskinChannel> channels)
	{
		// Appends to the stored sensor list without clearing it first, and returns that live list.
		// Nulls from the factory are dropped by addSensor.
		sensorPacks.stream().forEach(s -> addSensor(SensorFactory.getSensor(s, channels, getFirmwareType(), getFirmwareVersion())));

		return getSensors();
	}

	@Override
	public void generateSensorsGroupsSchedules(List<L2RuskinChannel> channels, List<SensorPack> orderedSensorPacks)
	{
		// The order matters. Groups are built from the sensors just generated, and schedules are
		// built from the groups just set. setSamplingSchedules then prunes any configuration
		// schedules whose labels no longer exist.
		generateSensors(orderedSensorPacks, channels);
		setChannelGroups(configureGroups(channels));
		setSamplingSchedules(configureSchedules());
	}

	@Override
	public List<ChannelGroup> getActiveChannelGroups()
	{
		// Calls getSelectedConfiguration, so the first configuration is selected and a default one
		// is created if none exist yet.
		return getSelectedConfiguration().getChannelGroups();
	}

	@Override
	public List<SamplingSchedule> getActiveSamplingSchedules()
	{
		return getSelectedConfiguration().getSchedules();
	}

	@Override
	public List<SamplingMode> getAvailableSamplingModes()
	{
		// Maps each available mode to its sample mode and returns them in SamplingMode's own
		// comparator order, not in the order Schedules lists them.
		return schedules.getAvailableSamplingModes().stream()
				.map(SamplingMode::getSampleMode).sorted(SamplingMode.getComparator())
				.collect(Collectors.toList());
	}

	@Override
	public List<Integer> getAvailableFastPeriods()
	{
		return getSchedules().getAvailableFastPeriods();
	}

	@Override
	public int getAverageLoggingSamplingPeriod()
	{
		// The stored logging period defaults to 1000 when the key is missing. Only a directional
		// schedule changes the answer: it returns its averaged period truncated to int. Any
		// exception while reading the schedule yields 1000.
		final int samplingSpeed = ((Number) read(L2DKey.LOGGINGSAMPLINGPERIOD, 1000)).intValue();

		if (Objects.isNull(selectedSchedule))
		{
			return samplingSpeed;
		}

		try
		{
			if (selectedSchedule.getMode().isDirectionalSampling())
			{
				return (int) ((DirectionalSamplingSchedule) selectedSchedule).getAveragedSamplingPeriod();
			}
			else
			{
				return ((Number) read(L2DKey.LOGGINGSAMPLINGPERIOD, 1000)).intValue();
			}
		}
		catch (Exception e)
		{
			return 1000;
		}
	}

	@Override
	public Carriage getBatteryCarriage()
	{
		return internalPower.getCarriage();
	}

	@Override
	public long getBurstingCount()
	{
		// Reads the selectedSchedule field directly. With no schedule selected yet, or a non-burst
		// one selected, the inherited bursting count is returned.
		if (selectedSchedule instanceof BurstSamplingSchedule)
		{
			return ((BurstSamplingSchedule) selectedSchedule).getMeasurementCount();
		}
		else
		{
			return super.getBurstingCount();
		}
	}

	@Override
	public long getBurstDuration()
	{
		if (selectedSchedule instanceof BurstSamplingSchedule)
		{
			return ((BurstSamplingSchedule) selectedSchedule).getMeasurementDuration();
		}
		else
		{
			// Non-burst schedules always report a fixed duration of 1000 here, rather than a value
			// inherited from the superclass.
			return 1000;
		}
	}

	@Override
	public long getBurstingInterval()
	{
		if (selectedSchedule instanceof BurstSamplingSchedule)
		{
			return ((BurstSamplingSchedule) selectedSchedule).getPeriod();
		}
		else
		{
			return super.getBurstingInterval();
		}
	}

	@Override
	public String getCellFormat()
	{
		final BatteryFormFactor formFactor = getBatteryFormFactor();

		// Null, NONE, EXTERNAL and UNKNOWN form factors are all reported as AA. Any other form
		// factor is reported under its own enum name.
		if (formFactor == null || //
			BatteryFormFactor.NONE.equals(formFactor) || //
			BatteryFormFactor.EXTERNAL.equals(formFactor) || //
			BatteryFormFactor.UNKNOWN.equals(formFactor))
		{
			return BatteryFormFactor.AA.name();
		}
		else
		{
			return formFactor.name();
		}
	}

	@Override
	public ChannelGroup getChannelGroup(int id)
	{
		return channelGroups.getById(id);
	}

	@Override
	public ChannelGroup getChannelGroup(String label)
	{
		// Returns null when no group has this label. Labels are compared exactly, including any
		// prefix.
		return channelGroups.stream().filter(s -> s.getLabel().equals(label)).findAny().orElse(null);
	}

	@Override
	public ManagedList<ChannelGroup> getChannelGroups()
	{
		return channelGroups;
	}

	@Override
	public List<String> getChannelsForSimulation()
	{
		return channelsForSimulation;
	}

	@Override
	public Configurations getConfigs()
	{
		return this.configs;
	}

	@Override
	public Configuration getConfiguration(int id)
	{
		return configurations.getById(id);
	}

	@Override
	public Configuration getConfiguration(String label)
	{
		return configurations.stream().filter(s -> s.getLabel().equals(label)).findAny().orElse(null);
	}

	@Override
	public List<String> getConfigurationLabels()
	{
		return getConfigurations().stream()
				.map(Configuration::getLabel)
				.collect(Collectors.toList());
	}

	@Override
	public ManagedList<Configuration> getConfigurations()
	{
		// Guarantees at least one configuration by inserting a default one on first access.
		// getConfiguration, hasConfigurations and removeConfiguration read the field directly, so
		// they can still see an empty list before this runs.
		if (configurations.isEmpty())
		{
			configurations.add(new Configuration());
		}
		return configurations;
	}

	@Override
	public Map<String, Object> getConfigurationStructure()
	{
		final Map<String, Object> structure = new TreeMap<>();

		// Schedule structures are merged into one TreeMap, so keys come out sorted, and a key
		// repeated by a later schedule overwrites the earlier value.
		samplingSchedules.forEach(schedule ->
		{
			structure.putAll(schedule.getStructure());
		});

		return structure;
	}

	@Override
	public Dataset getDataset(final String label)
	{
		// Compares by calling equals on the given label, so the label must not be null. Returns
		// null when nothing matches.
		return datasets.stream()
				.filter(s -> label.equals(s.getLabel()))
				.findAny()
				.orElse(null);
	}

	@Override
	public int getDatasetCount()
	{
		return this.datasets.isEmpty() ? 0 : this.datasets.size();
	}

	@Override
	public String getDatasetLabel()
	{
		return this.deployment.getDatasetLabel();
	}

	@Override
	public List<Dataset> getDatasets()
	{
		// Returns an immutable snapshot. Changes must go through addDataset and removeDataset, and
		// later changes do not show up in a list already returned.
		return List.copyOf(this.datasets);
	}

	@Override
	public DataStorageType getDataType()
	{
		return storage.getDataType();
	}

	@Override
	public Deployment getDeployment()
	{
		return deployment;
	}

	@Override
	public Gen4DownloadProperties getDownloadProperties()
	{
		return downloadProperties;
	}

	@Override
	public long getEstimatedSamples()
	{
		// Gen4 firmware asks the Gen4 autonomy engine for its maximum number of deployment
		// samples. Other firmware gets the 3.5 engine's memory usage for the configuration.
		return isGen4() ? AutonomyEngineGen4.getMaximumDeploymentSamples(this) : AutonomyEngine3_5.calculateMemoryUsageInBytesForConfiguration(this);
	}

	@Override
	public Battery getExternalBattery()
	{
		return Battery.getExternalBatteryFromChemistry(externalPower.getBatteryType());
	}

	@Override
	public BatteryFormFactor getExternalPowerModuleFormFactor()
	{
		return externalPower.getCellFormat();
	}

	@Override
	public Battery[] getExternalSourceOptions()
	{
		// Options follow the carriage's form factor. getSupportedExternalSourceOptions follows the
		// external power object's own cell format instead.
		return Battery.getSupportedBatteries(getBatteryCarriage().getBatteryFormFactor());
	}

	@Override
	public double getExternalVoltage()
	{
		return externalPower.getVoltage();
	}

	@Override
	public List<AbstractFEModule> getGen4ModuleList()
	{
		return modules;
	}

	@Override
	public InstrumentOutputFormat getGen4OutputFormat()
	{
		return gen4OutputFormat;
	}

	@Override
	public List<String> getGroupLabels()
	{
		return getChannelGroups().stream().map(ChannelGroup::getLabel).collect(Collectors.toList());
	}

	@Override
	public ChannelGroups getGroups()
	{
		return groups;
	}

	@Override
	public String getInstrumentName()
	{
		// Prefixes "sim" for simulated instruments. Without a stored name, the model's unicode
		// name is used.
		return String.format("%s%s", isSimulated() ? "sim" : "", Optional.ofNullable(instrumentName).orElse(getModel().getUnicodeName()));
	}

	@Override
	public Battery getInternalBattery()
	{
		// The internal battery is derived from the chemistry and the cell format together, whereas
		// the external one is derived from the chemistry alone.
		return Battery.getBatteryFromChemistry(internalPower.getBatteryType(), internalPower.getCellFormat());
	}

	public String getInternalPowerCellFormat()
	{
		return internalPowerCellFormat;
	}

	@Override
	public double getInternalVoltage()
	{
		return internalPower.getVoltage();
	}

	@Override
	public int getLatency(L2RuskinChannel[] channels)
	{
		// Same filtering as calculateReadTime: only channels in the selected configuration, if one
		// is already set, contribute to the latency.
		if (!Objects.isNull(selectedConfiguration))
		{
			channels = Arrays.stream(channels).filter(c -> selectedConfiguration.getChannels().contains(c)).toArray(L2RuskinChannel[]::new);
		}
		return super.getLatency(channels);
	}

	@Override
	public Optional<Dataset> getLatestDataset()
	{
		// The latest dataset is the last one in insertion order. Replacing a dataset through
		// addDataset keeps its slot, so it does not become the latest.
		if (datasets != null && !datasets.isEmpty())
		{
			return Optional.ofNullable(datasets.get(this.datasets.size() - 1));
		}
		return Optional.empty();
	}

	@Override
	public long getLoggingEndTime()
	{
		return TimeUtils.MAX_LOGGER_TIME;
	}

	@Override
	public int getLoggingSamplingPeriod()
	{
		try
		{
			// The stored period defaults to 1000. A selected schedule may convert it through
			// getLoggingSamplingPeriod, and any exception falls back to 1000.
			final int period = ((Number) read(L2DKey.LOGGINGSAMPLINGPERIOD, 1000)).intValue();

			if (Objects.isNull(selectedSchedule))
			{
				return period;
			}
			else
			{
				return selectedSchedule.getLoggingSamplingPeriod(period);
			}
		}
		catch (Exception e)
		{
			return 1000;
		}
	}

	@Override
	public long getLoggingStartTime()
	{
		return deployment.getStartTime();
	}

	@Override
	public int getMaxDatasetCount()
	{
		return maxDatasetCount;
	}

	@Override
	public long getMeasurementPeriod()
	{
		return getLoggingSamplingPeriod();
	}

	@Override
	public long getMeasurementCount()
	{
		return getBurstingCount();
	}

	@Override
	public long getMemoryCapacity()
	{
		return storage.getMemoryCapacity();
	}

	public int getMinimumSamplingPeriodForSchedule(SamplingSchedule schedule)
	{
		// A schedule without channels needs no minimum and gets 0.
		if (schedule.getChannels().isEmpty())
		{
			return 0;
		}

		// Settling time only counts when some channel has a post-sampling blanking period. Without
		// blanking, the minimum is just the read time plus 100.
		final int settlingTime = getLatency(schedule.getChannels().stream().toArray(L2RuskinChannel[]::new));
		final int blankingTime = getPostSamplingBlankingPeriod(schedule.getChannels());
		final int readTime = calculateReadTime(schedule.getChannels().stream().toArray(L2RuskinChannel[]::new));
		final int overhead = 100;

		//	sampling period = readTime + overhead (+ blankingTime + settlingTime when blanking is used)
		int minPeriod = readTime + overhead + (blankingTime > 0 ? blankingTime + settlingTime : 0);

		// Periods of up to 1000 stay as computed, and anything longer is rounded up to whole
		// seconds. For example, read time 900, blanking 200 and settling 50 give 1250, which
		// becomes 2000. Read time 250 with no blanking gives 350, which stays 350.
		if (minPeriod > 1000)
		{
			// round up to whole seconds
			minPeriod = (int) (Math.ceil(minPeriod / 1000.0) * 1000);
		}

		return minPeriod;
	}

	@Override
	public double getNominalMemoryCapacityInGigaBytes()
	{
		return storage.getNominalMemoryCapacityInGigaBytes();
	}

	@Override
	public Dataset getOpenDataset()
	{
		return openDataset;
	}

	@Override
	public DataStorageType getOutputFormatDataStorageType()
	{
		return getGen4OutputFormat().getDataType();
	}

	@Override
	public DateTimeFormat getOutputFormatDateTimeFormat()
	{
		return getGen4OutputFormat().getDateTimeFormat();
	}

	@Override
	public Encoding getOutputFormatEncoding()
	{
		return getGen4OutputFormat().getEncoding();
	}

	@Override
	public boolean getOutputFormatHasCrc()
	{
		return getGen4OutputFormat().hasCRC();
	}

	@Override
	public boolean getOutputFormatHasDateTime()
	{
		return getGen4OutputFormat().hasDateTime();
	}

	@Override
	public boolean getOutputFormatHasScheduleLabel()
	{
		return getGen4OutputFormat().hasScheduleLabel();
	}

	@Override
	public boolean getOutputFormatHasSerial()
	{
		return getGen4OutputFormat().hasSerial();
	}

	@Override
	public L2Parameters getParameters()
	{
		return parameters;
	}

	@Override
	public List<PCBA> getPcbaList()
	{
		return pcbaList;
	}

	@Override
	public long getPeriod()
	{
		return getBurstingInterval();
	}

	@Override
	public InstrumentPermissions getPermissions()
	{
		return permissions;
	}

	@Override
	public LinkPowerDescription getPowerDescriptionForLink(String label)
	{
		return powerModel.getLinkPower(label);
	}

	@Override
	public PowerDescription getPowerDescriptionForPCBA(String label)
	{
		return powerModel.getPcbaPower(label, getFirmwareVersion());
	}

	@Override
	public PowerDescription getPowerDescriptionForSensor(String identifier,
			FirmwareType firmwareType, FirmwareVersion firmwareVersion)
	{
		return powerModel.getSensorPower(identifier, firmwareType, firmwareVersion);
	}

	@Override
	public InstrumentPower getPowerExternal()
	{
		return externalPower;
	}

	@Override
	public InstrumentPower getPowerInternal()
	{
		return internalPower;
	}

	@Override
	public Gen4RegimesSamplingSchedule getRegimesSamplingSchedule()
	{
		// Always throws for this class, even though the default constructor still hands a Gen4
		// regimes schedule to the superclass.
		throw new RuntimeException("Unsupported method for Gen4.");
	}

	@Override
	public long getRemainingBatteryCapacity()
	{
		// Adds the internal and external remaining capacities and truncates the sum to a whole
		// number.
		return (long) (internalPower.getRemainingCapacity() + externalPower.getRemainingCapacity());
	}

	@Override
	public ManagedList<SamplingSchedule> getSamplingSchedules()
	{
		return samplingSchedules;
	}

	@Override
	public SamplingSchedule getSchedule(final int id)
	{
		return samplingSchedules.getById(id);
	}

	@Override
	public SamplingSchedule getSchedule(final String label)
	{
		return samplingSchedules.stream().filter(s -> s.getLabel().equals(label)).findAny().orElse(null);
	}

	public SamplingSchedule getScheduleFromConfig(final String label)
	{
		// Reads the selectedConfiguration field directly, so a configuration must already be
		// selected. Returns null when the label is not in that configuration.
		return selectedConfiguration.getSchedules().stream()
				.filter(s -> label.equals(s.getLabel()))
				.findAny()
				.orElse(null);
	}

	@Override
	public int getIndexOrInsertionPoint(final List<SamplingSchedule> schedules, final SamplingSchedule schedule)
	{
		// A schedule found in the list keeps its index. A missing or null schedule maps to the
		// list size, which means appending, and to 0 for an empty list.
		final int index = schedules.indexOf(schedule);
		if (index >= 0)
		{
			return index;
		}

		// default to the end of the list
		return schedules.size() >= 1 ? schedules.size() : 0;
	}

	@Override
	public List<String> getScheduleLabels()
	{
		return getSamplingSchedules().stream().map(SamplingSchedule::getLabel).collect(Collectors.toList());
	}

	@Override
	public Schedules getSchedules()
	{
		return schedules;
	}

	@Override
	public ChannelGroup getSelectedChannelGroup()
	{
		return selectedChannelGroup;
	}

	public String getSelectedChannelGroupLabel()
	{
		// Needs a selected channel group. Nothing here picks a default group.
		return selectedChannelGroup.getLabel();
	}

	@Override
	public Configuration getSelectedConfiguration()
	{
		// Falls back to the first configuration. Because getConfigurations creates a default when
		// the list is empty, this never returns null.
		if (selectedConfiguration == null)
		{
			selectedConfiguration = getConfigurations().get(0);
		}
		return selectedConfiguration;
	}

	@Override
	public Long getSelectedSamplingScheduleSamplingPeriod()
	{
		if (selectedSchedule == null)
		{
			// Returns -1 as the sentinel when no schedule is selected. The three getters here read
			// the field directly and never pick a default.
			return -1L;
		}
		return selectedSchedule.getSamplingPeriod();
	}

	@Override
	public Long getSelectedSamplingScheduleMeasurementCount()
	{
		if (selectedSchedule == null)
		{
			return -1L;
		}
		return selectedSchedule.getMeasurementCount();
	}

	@Override
	public Long getSelectedSamplingScheduleMeasurementPeriod()
	{
		if (selectedSchedule == null)
		{
			return -1L;
		}
		return selectedSchedule.getMeasurementPeriod();
	}

	@Override
	public SamplingSchedule getSelectedSchedule()
	{
		// Picks the first schedule when none is selected yet. Returns null only when there are no
		// schedules at all.
		if (this.selectedSchedule == null && !this.samplingSchedules.isEmpty())
		{
			this.selectedSchedule = this.samplingSchedules.get(0);
		}
		return this.selectedSchedule;
	}

	@Override
	public SensorCalibrationSession getSensorCalibrationSession(final String sensorLabel)
	{
		return sensorCalibrationSessions.get(sensorLabel);
	}

	@Override
	public SensorCalibrationSession getSensorCalibrationSessionForChannel(final String channelLabel)
	{
		// Returns the first session holding a calibration for this channel. Sessions sit in a
		// HashMap, so when several match, which one comes first is not defined.
		return sensorCalibrationSessions.values().stream()
				.filter(session -> session.hasCalibration(channelLabel))
				.findFirst()
				.orElse(null);
	}

	@Override
	public Map<String, SensorCalibrationSession> getSensorCalibrationSessions()
	{
		// Returns a read-only view of the current map. setSensorCalibrationSessions replaces the
		// map, so views taken before that call keep showing the old one.
		return Collections.unmodifiableMap(sensorCalibrationSessions);
	}

	@Override
	public List<Sensor> getSensors()
	{
		return sensors;
	}

	public List<Node> getNodes()
	{
		return nodes;
	}

	public List<Port> getPorts()
	{
		return ports;
	}

	public List<Device> getDevices()
	{
		return devices;
	}

	public Settings getSettings()
	{
		return settings;
	}

	public int getShortestSamplingPeriod(ChannelGroup group)
	{
		//	either it is the read time of the channel group
		//	or at least 2Hz in the case the group has CODA-CHLA
		int shortestPeriod = group.getMaxReadTime();

		// Both the group's channels and every instrument channel are checked. A chla channel
		// anywhere on a small Gen4 instrument therefore raises the floor of every group, not only
		// the one that contains it.
		final FirmwareType firmwareType = getFirmwareType();
		if (firmwareType != null &&
			firmwareType.isGeneration4Small() &&
			Stream.concat(group.getChannels().stream(), getChannelsAsList().stream()).anyMatch(IRuskinChannel::isCodaChlaChannel))
		{
			shortestPeriod = Math.max(shortestPeriod, SubSecondPeriod.TWO_HZ.getPeriod());
		}

		return shortestPeriod;
	}

	public int getShortestSamplingPeriod(SamplingSchedule schedule)
	{
		// A schedule's floor is the largest floor among its groups. A schedule without groups gets
		// 1000.
		return schedule.getChannelGroups().stream().mapToInt(this::getShortestSamplingPeriod).max().orElse(1000);
	}

	@Override
	public SerialCommunication getSerialCommunication()
	{
		return serialCommunication;
	}

	@Override
	public int getSerialConnectionSpeed()
	{
		return serialCommunication.getBaudRate();
	}

	@Override
	public L2SerialMode getSerialMode()
	{
		return serialCommunication.getMode();
	}

	@Override
	public Storage getStorage()
	{
		return storage;
	}

	@Override
	public Battery[] getSupportedExternalSourceOptions()
	{
		return Battery.getSupportedBatteries(externalPower.getCellFormat());
	}

	@Override
	public Battery[] getSupportedInternalSourceOptions()
	{
		// On AA carriages, alkaline and NiMH AA cells are removed from the options when any stored
		// sensor has a high-power type.
		if (isAAFormFactor() && hasHighPowerSensorsInConfiguration())
		{
			return Arrays.asList(Battery.getSupportedBatteries(internalPower.getCellFormat()))
					.stream()
					.filter(b -> !b.equals(Battery.ALKALINE_AA) &&
								 !b.equals(Battery.NIMH_AA))
					.toArray(Battery[]::new);
		}
		else
		{
			return Battery.getSupportedBatteries(internalPower.getCellFormat());
		}
	}

	@Override
	public List<String> getSupportedSerialModes()
	{
		return serialCommunication.getAvailableModes().stream().map(L2SerialMode::getUIText).collect(Collectors.toList());
	}

	@Override
	public int[] getSupportedSerialConnectionSpeeds()
	{
		// Rates are sorted fastest first and then trimmed to those BaudUtility supports. For
		// example, [9600, 115200, 19200] becomes [115200, 19200, 9600], minus any unsupported
		// rate.
		List<Integer> bauds = serialCommunication.getAvailableBaudRates();

		// sort in descending order
		bauds.sort(Collections.reverseOrder());

		// further filter based on the available speeds in the product
		return bauds.stream().filter(b -> BaudUtility.isSupportedRate(b)).mapToInt(Integer::intValue).toArray();
	}

	@Override
	public L2ThresholdingInformation getThresholdingInformation()
	{
		throw new UnsupportedOperationException("Not supporting for Gen4 ...");
	}

	@Override
	public String getTruncatedFirmwareString()
	{
		try
		{
			return getFirmwareVersion().getTruncatedVersion().toString();
		}
		catch (FirmwareException e)
		{
			// Failures are logged, and an empty string is returned instead of an exception.
			LOG.error(String.format("Unable to truncate firmware version: %s", getFirmwareVersion().toString()));
			LOG.error(e.getMessage());
			return "";
		}
	}

	@Override
	public double getUsedExternalCapacity()
	{
		// A null external power object, which setPowerExternal(null) can leave behind, is reported
		// as 0 used.
		return externalPower == null ? 0 : externalPower.getUsed();
	}

	@Override
	public double getUsedInternalCapacity()
	{
		return internalPower.getUsed();
	}

	@Override
	public void setUsedInternalCapacity(double value)
	{
		internalPower.setUsed(value);
	}

	@Override
	public Wifi getWifiCommunication()
	{
		return wifiCommunication;
	}

	@Override
	public boolean hasAppendableFile(String label)
	{
		return downloadProperties.containsAppendableFile(label);
	}

	@Override
	public boolean hasChannelGroups()
	{
		return !this.channelGroups.isEmpty();
	}

	/**
	 * Checks if 'sch_all' exists
	 *
	 * @return True if the 'sch_all' label exists, false otherwise
	 */
	public boolean hasCompositeSchedule()
	{
		return getSelectedConfiguration().getScheduleLabels().contains("sch_all");
	}

	public boolean hasConfigurations()
	{
		// Reads the field directly, so this is false until a configuration is added or
		// getConfigurations inserts the default one.
		return !configurations.isEmpty();
	}

	public boolean hasDatasets()
	{
		return !datasets.isEmpty();
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(channelGroups, channelsForSimulation, configs, configurations, storage, datasets, deployment, gen4OutputFormat, groups, internalPowerCellFormat,
				permissions, samplingSchedules, schedules, selectedChannelGroup, selectedConfiguration, selectedSchedule, serialCommunication, wifiCommunication);
	}

	@Override
	public boolean hasMaxDatasets()
	{
		// For example, with a limit of 4, four stored datasets return true. With a limit of 0, any
		// number of datasets returns false.
		if (maxDatasetCount > 0 && datasets.size() >= maxDatasetCount)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean hasMaxSchedules()
	{
		return getSchedules().reachedMaxCount();
	}

	@Override
	public boolean hasOnlyExchangeableSensors()
	{
		// True only when sensor discovery is allowed and every channel is a system channel.
		if (isSensorDiscoveryAllowed() && containsOnlySystemChannels())
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean hasPauseFeature()
	{
		return permissions.isPauseResumeAllowed();
	}

	@Override
	public boolean hasRemainingBatteryCapacityCapability()
	{
		// Only the internal power is considered. A null internal power object, or zero or negative
		// remaining capacity, gives false.
		if (internalPower != null && internalPower.getRemainingCapacity() > 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean hasRemainingPowerCapacity()
	{
		// Adds getRemainingBatteryCapacity, which already covers both power objects here, to the
		// inherited external figure, and reports whether the total is positive.
		if ((getRemainingBatteryCapacity() + getRemainingExternalBatteryCapacity()) > 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean hasRS232Streaming()
	{
		return this.permissions.isStreamSerialAllowed();
	}

	@Override
	public boolean hasSchedules()
	{
		return !samplingSchedules.isEmpty();
	}

	@Override
	public boolean hasSerialMode()
	{
		return !serialCommunication.getAvailableModes().isEmpty();
	}

	@Override
	public boolean hasThresholding()
	{
		return false;
	}

	@Override
	public boolean hasUSBStreaming()
	{
		return this.permissions.isStreamUsbAllowed();
	}

	@Override
	public void initializeModules()
	{
		// Every configured module's channel is disabled and its index reset before derived modules
		// are dropped. Channels of the dropped modules are left in that reset state.
		AbstractFEModule[] modules = getConfiguredModules();

		// Reset channel indices
		Arrays.asList(modules).forEach(m ->
		{
			m.getChannel().setIsEnabled(false);
			m.getChannel().setIndex(-1);
		});

		// remove derived modules
		modules = Arrays.asList(modules).stream().filter(m -> !m.isDerived()).toArray(AbstractFEModule[]::new);

		setConfiguredModules(modules);
	}

	// Enables the system channels of the given modules and assigns them the next channel indices
	private void enableDiagnosticChannels(AbstractFEModule[] modules)
	{
		// Numbering continues from the next free channel index in module order. For example, a
		// next index of 5 and two system modules give them 5 and 6. Non-system channels are left
		// unchanged.
		int channelIndex = getNextChannelIndex();

		for (final AbstractFEModule module : modules)
		{
			final L2FactoryChannel channel = module.getChannel();

			if (channel.isSystem())
			{
				channel.setIsEnabled(true);
				channel.setIndex(channelIndex++);
				channel.setStatusVisible(false);
			}
		}
	}

	@Override
	public void insertFreshInternalBattery()
	{
		internalPower.setUsed(0);
	}

	@Override
	public void insertInternalBattery(Battery battery)
	{
		internalPower.setBatteryType(battery.getChemistry());
	}

	@Override
	public boolean isAggregateSamplingAllowed()
	{
		return this.permissions.isAggregateSamplingAllowed();
	}

	@Override
	public boolean isAveragingAllowed()
	{
		return this.permissions.isAveragingAllowed();
	}

	@Override
	public boolean isBurstingAllowed()
	{
		return this.permissions.isBurstingAllowed();
	}

	@Override
	public boolean isCapableAggregateSampling()
	{
		return this.permissions.isCapableAggregateSampling();
	}

	@Override
	public boolean isCapableAveraging()
	{
		return this.permissions.isCapableAveraging();
	}

	@Override
	public boolean isCapableBursting()
	{
		return this.permissions.isCapableBursting();
	}

	@Override
	public boolean isCapableDirectionalSampling()
	{
		return this.permissions.isCapableDirectionalSampling();
	}

	@Override
	public boolean isCapableFastAverage()
	{
		return this.permissions.isCapableFastAverage();
	}

	@Override
	public boolean isCapableFastBurst()
	{
		return this.permissions.isCapableFastBurst();
	}

	@Override
	public boolean isCapableFastContinuous()
	{
		return this.permissions.isCapableFastContinuous();
	}

	@Override
	public boolean isCapableFastTide()
	{
		return this.permissions.isCapableFastTide();
	}

	@Override
	public boolean isCapableFastWave()
	{
		return this.permissions.isCapableFastWave();
	}

	@Override
	public boolean isCapablePause()
	{
		return this.permissions.isCapablePauseResume();
	}

	@Override
	public boolean isCapableRegimes()
	{
		return this.permissions.isCapableRegimes();
	}

	@Override
	public boolean isCapableSerialStreaming()
	{
		return this.permissions.isCapableStreamSerial();
	}

	@Override
	public boolean isCapableThresholding()
	{
		return this.permissions.isCapableThresholding();
	}

	@Override
	public boolean isCapableTide()
	{
		return this.permissions.isCapableTide();
	}

	@Override
	public boolean isCapableTwistActivation()
	{
		return this.permissions.isCapableTwistActivation();
	}

	@Override
	public boolean isCapableUSBStreaming()
	{
		return this.permissions.isCapableStreamUsb();
	}

	@Override
	public boolean isCapableWave()
	{
		return this.permissions.isCapableWave();
	}

	@Override
	public boolean isCapableWetSwitch()
	{
		return this.permissions.isCapableWetSwitch();
	}

	@Override
	public boolean isCapableWifi()
	{
		return this.permissions.isCapableWifi();
	}

	@Override
	public boolean isConfirmationEnabled()
	{
		// Stored settings win over permissions. The permission value is only consulted when no
		// Settings object has been set.
		if (settings != null)
		{
			return settings.getConfirmation();
		}
		else
		{
			return this.permissions.isConfirmationAllowed();
		}
	}

	@Override
	public boolean isDirectionalSamplingAllowed()
	{
		return this.permissions.isDirectionalSamplingAllowed();
	}

	@Override
	public boolean isDirty(final Gen4Description otherDescription)
	{
		// Only schedules, channel groups, serial mode and speed, Wi-Fi state and output format are
		// compared. Differences in any other field do not make the description dirty.
		if (getSamplingSchedules().equals(otherDescription.getSamplingSchedules()) && // schedules
			getChannelGroups().equals(otherDescription.getChannelGroups()) && // channel groups
			getSerialMode().equals(otherDescription.getSerialMode()) && // RS232/485 mode
			getSerialConnectionSpeed() == otherDescription.getSerialConnectionSpeed() && // RS232/485 Speed
			isWifiEnabled() == otherDescription.isWifiEnabled() && // Wifi Enabled/Disabled
			getGen4OutputFormat().equals(otherDescription.getGen4OutputFormat()) // output format
		)
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean isFastAverageAllowed()
	{
		return this.permissions.isFastAverageAllowed();
	}

	@Override
	public boolean isFastBurstAllowed()
	{
		return this.permissions.isFastBurstAllowed();
	}

	@Override
	public boolean isFastContinuousAllowed()
	{
		return this.permissions.isFastContinuousAllowed();
	}

	@Override
	public boolean isFastTideAllowed()
	{
		return this.permissions.isFastTideAllowed();
	}

	@Override
	public boolean isFastWaveAllowed()
	{
		return this.permissions.isFastWaveAllowed();
	}

	@Override
	public boolean isGated()
	{
		return deployment.isGated();
	}

	@Override
	public boolean isGeneration3_5()
	{
		// Assumes the firmware type is set. getShortestSamplingPeriod checks it for null, but this
		// method does not.
		return getFirmwareType().isGeneration3_5();
	}

	@Override
	public boolean isInCompositeSchedule(final String scheduleLabel)
	{
		// A composite schedule only exists when the selected configuration has a schedule labelled
		// "sch_all".
		if (!hasCompositeSchedule())
		{
			return false;
		}

		// The label must name an existing schedule: both look-ups search the full schedule list,
		// and a missing label returns null here. The schedule counts as inside the composite when
		// all of its group labels appear among the composite's group labels.
		final List<String> compositeChannelGroupLabels = getSchedule("sch_all").getChannelGroupLabels();

		return compositeChannelGroupLabels.containsAll(getSchedule(scheduleLabel).getChannelGroupLabels());
	}

	@Override
	public boolean isPauseAllowed()
	{
		return this.permissions.isPauseResumeAllowed();
	}

	@Override
	public boolean isPromptEnabled()
	{
		if (settings != null)
		{
			return settings.getPrompt();
		}
		else
		{
			return this.permissions.isPromptAllowed();
		}

	}

	@Override
	public boolean isRegimesAllowed()
	{
		return this.permissions.isRegimesAllowed();
	}

	@Override
	public boolean isRegimesEnabled()
	{
		// Checks the schedules of the selected configuration, creating or selecting a default
		// configuration if needed.
		return getActiveSamplingSchedules().stream().anyMatch(RegimesSamplingSchedule.class::isInstance);
	}

	@Override
	public boolean isRS232StreamingEnabled()
	{
		// Serial streaming counts only when the link name matches SERIAL, ignoring case, and some
		// schedule in the selected configuration streams to serial.
		if (getLink().equalsIgnoreCase(Link.SERIAL.name()))
		{
			return getSelectedConfiguration().getSchedules().stream().anyMatch(s -> s.getStream().equals(StreamMode.SERIAL));
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean isSensorDiscoveryAllowed()
	{
		return this.permissions.isSensorDiscoveryAllowed();
	}

	@Override
	public boolean isSerialStreamingAllowed()
	{
		return this.permissions.isStreamSerialAllowed();
	}

	@Override
	public boolean isStorageAccessInstrument()
	{
		return getStorage().isStorageAccessInstrument();
	}

	public boolean isStorageAccessUsbHost()
	{
		return getStorage().isStorageAccessUsbHost();
	}

	@Override
	public boolean isStorageAllowed()
	{
		return this.permissions.isStorageAllowed();
	}

	@Override
	public boolean isStreamingEnabled()
	{
		// Unlike the link-specific checks, this ignores the link and asks each schedule in the
		// selected configuration whether streaming is on.
		return getSelectedConfiguration().getSchedules()
									 .stream()
									 .anyMatch(SamplingSchedule::isStreamingEnabled);
	}

	@Override
	public boolean isStreamSerialAllowed()
	{
		return this.getPermissions().isStreamSerialAllowed();
	}

	@Override
	public boolean isStreamUsbAllowed()
	{
		return this.getPermissions().isStreamUsbAllowed();
	}

	@Override
	public boolean isThresholdingAllowed()
	{
		return false;
	}

	@Override
	public boolean isTideAllowed()
	{
		return this.permissions.isTideAllowed();
	}

	@Override
	public boolean isTwistActivationAllowed()
	{
		return this.permissions.isTwistActivationAllowed();
	}

	@Override
	public boolean isUSBStreamingAllowed()
	{
		return this.permissions.isStreamUsbAllowed();
	}

	@Override
	public boolean isUSBStreamingEnabled()
	{
		if (getLink().equalsIgnoreCase(Link.USB.name()))
		{
			return getSelectedConfiguration().getSchedules().stream().anyMatch(s -> s.getStream().equals(StreamMode.USB));
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean isVirgin()
	{
		// An instrument counts as virgin unless it has channels and a serial ID that is neither
		// blank nor "999999".
		if (!getChannelsAsList().isEmpty() && !getSerialID().isBlank() && !getSerialID().equals("999999"))
		{
			return false;
		}

		return true;
	}

	@Override
	public boolean isWaveAllowed()
	{
		return this.permissions.isWaveAllowed();
	}

	@Override
	public boolean isWetSwitchAllowed()
	{
		return this.permissions.isWetSwitchAllowed();
	}

	@Override
	public boolean isWifiAllowed()
	{
		return this.permissions.isWifiAllowed();
	}

	@Override
	public boolean isWifiEnabled()
	{
		// A stored enabled flag is ignored while Wi-Fi is not allowed.
		return isWifiAllowed() ? wifiCommunication.isEnabled() : false;
	}

	@Override
	public boolean isXModel()
	{
		// A null name is never an X model. Other names are trimmed before matching.
		return Optional.ofNullable(instrumentName).map(String::trim).map(name -> name.matches(X_MODEL_REGEX)).orElse(false);
	}

	@Override
	public long maximizeScheduleLengthForMemory()
	{
		if (isGen4())
		{
			// Gen4 sizes the selected configuration's schedules against the storage size. Other
			// generations pass the whole selected configuration to the 3.5 engine.
			return AutonomyEngineGen4.maximizeScheduleLengthForMemory(getSelectedConfiguration().getSchedules(),
					getDataType(), storage.getSize());
		}
		return AutonomyEngine3_5.maximizeScheduleLengthForMemory(getSelectedConfiguration(), getDataType(), storage.getSize());
	}

	@Override
	public void refresh(final L2Description hwDescription)
	{
		// The superclass refreshes the key map first. Gen4 state then changes only when the source
		// is also a Gen4Description.
		super.refresh(hwDescription);

		if (hwDescription instanceof Gen4Description)
		{
			final Gen4Description gen4Description = (Gen4Description) hwDescription;
			// copyFrom already rebuilds the lists and selections. The ManagedList refresh calls
			// and the final copySelections then run on the rebuilt lists, so the selections end up
			// pointing into this description's own lists.
			copyFrom(gen4Description);
			channelGroups.refresh(gen4Description.channelGroups);
			samplingSchedules.refresh(gen4Description.samplingSchedules);
			configurations.refresh(gen4Description.configurations);
			copySelections(gen4Description);
		}
	}

	@Override
	public void removeChannelGroup(final ChannelGroup channelGroup)
	{
		// Removes the group from the master list and from every schedule, and clears the selection
		// when it held an equal group. A null group removes nothing from the schedules.
		getChannelGroups().remove(channelGroup);
		removeChannelGroupInSchedules(channelGroup);
		if (Objects.nonNull(channelGroup) && channelGroup.equals(selectedChannelGroup))
		{
			selectedChannelGroup = null;
		}
	}

	public void removeChannelGroup(String label)
	{
		removeChannelGroup(getChannelGroup(label));
	}

	@Override
	public void removeChannelGroups()
	{
		// Each group is removed from the schedules before the list is cleared, because the stream
		// needs the groups still present.
		channelGroups.stream().forEach(this::removeChannelGroupInSchedules);
		channelGroups.clear();
	}

	@Override
	public void removeConfiguration(final Configuration configuration)
	{
		// Configuration removal does not reach the schedules or groups. Only the configuration
		// list and a matching selection change.
		this.configurations.remove(configuration);
		if (Objects.nonNull(configuration) && configuration.equals(selectedConfiguration))
		{
			selectedConfiguration = null;
		}
	}

	@Override
	public void removeConfiguration(final String label)
	{
		removeConfiguration(getConfiguration(label));
	}

	@Override
	public void removeConfigurations()
	{
		this.configurations.clear();
	}

	@Override
	public void removeDataset(Dataset dataset)
	{
		removeDataset(dataset.getLabel());
	}

	@Override
	public void removeDataset(String label)
	{
		// Removes every dataset with this label, and clears the open dataset when it has the same
		// label.
		this.datasets.removeIf(d -> d.getLabel().equals(label));
		if (Objects.nonNull(this.openDataset) && this.openDataset.getLabel().equals(label))
		{
			openDataset = null;
		}
	}

	@Override
	public void removeDatasets()
	{
		this.datasets.clear();
		this.openDataset = null;
	}

	public void removePcbas(List<String> labels)
	{
		// Builds a new list instead of removing in place, so a list obtained earlier from
		// getPcbaList still contains the removed boards.
		this.pcbaList = pcbaList.stream().filter(p -> !labels.contains(p.getLabel())).collect(Collectors.toList());
	}

	@Override
	public void removeSamplingSchedule(final SamplingSchedule samplingSchedule)
	{
		// Removes the schedule from the list and from every configuration, and clears the
		// selection when it held an equal schedule.
		getSamplingSchedules().remove(samplingSchedule);
		removeSamplingScheduleInConfigurations(samplingSchedule);
		if (Objects.nonNull(samplingSchedule) && samplingSchedule.equals(selectedSchedule))
		{
			selectedSchedule = null;
		}
	}

	@Override
	public void removeSamplingSchedule(final String label)
	{
		removeSamplingSchedule(getSchedule(label));
	}

	@Override
	public void removeSamplingSchedules()
	{
		// Configurations are purged before the schedule list is cleared, while the schedules are
		// still available to iterate.
		samplingSchedules.stream().forEach(s -> removeSamplingScheduleInConfigurations(s));
		samplingSchedules.clear();
	}

	@Override
	public void removeSensor(Sensor sensor)
	{
		Optional.ofNullable(sensor).ifPresent(sensors::remove);
	}

	public void removeSensorCalibrationSession(final String sensorLabel)
	{
		sensorCalibrationSessions.remove(sensorLabel);
	}

	@Override
	public void setCapableAggregateSampling(final boolean capable)
	{
		this.permissions.setCapableAggregateSampling(capable);
	}

	@Override
	public void setCapableAveraging(final boolean capable)
	{
		this.permissions.setCapableAveraging(capable);
	}

	@Override
	public void setCapableBursting(final boolean capable)
	{
		this.permissions.setCapableBursting(capable);
	}

	@Override
	public void setCapableDirectionalSampling(final boolean capable)
	{
		this.permissions.setCapableDirectionalSampling(capable);
	}

	@Override
	public void setCapableFastAverage(final boolean capable)
	{
		this.permissions.setCapableFastAverage(capable);
	}

	@Override
	public void setCapableFastBurst(final boolean capable)
	{
		this.permissions.setCapableFastBurst(capable);
	}

	@Override
	public void setCapableFastContinuous(final boolean capable)
	{
		this.permissions.setCapableFastContinuous(capable);
	}

	@Override
	public void setCapableFastTide(final boolean capable)
	{
		this.permissions.setCapableFastTide(capable);
	}

	@Override
	public void setCapableFastWave(final boolean capable)
	{
		this.permissions.setCapableFastWave(capable);
	}

	@Override
	public void setCapableRegimes(final boolean capable)
	{
		this.permissions.setCapableRegimes(capable);
	}

	@Override
	public void setCapableTide(final boolean capable)
	{
		this.permissions.setCapableTide(capable);
	}

	@Override
	public void setCapableWave(final boolean capable)
	{
		this.permissions.setCapableWave(capable);
	}

	@Override
	public void setChannelGroups(final List<ChannelGroup> channelGroups)
	{
		// After the replacement, schedule groups are pruned by label, not by identity. A schedule
		// keeps an old group object if the new list has a group with the same label.
		this.channelGroups.clear();
		this.channelGroups.addAll(channelGroups);
		removeMissingChannelGroupsInSchedules();
	}

	@Override
	public void setChannelsForSimulation(List<String> channelsForSimulation)
	{
		this.channelsForSimulation = channelsForSimulation;
	}

	/**
	 * Adds the given channel labels to the channels used for simulation.
	 *
	 * @param channelsForSimulation A string of channel labels separated by a
	 *        pipe ("lt_01|tc_01|sea_pressure"); blank, "all" and "none" add nothing.
	 */
	public void setChannelsForSimulation(final String channelsForSimulation)
	{
		// Appends without clearing, and strips whitespace from each piece. For example, " lt_01 |
		// tc_01" adds "lt_01" and "tc_01".
		if ((!channelsForSimulation.isBlank()) && !"all".equals(channelsForSimulation) && !"none".equals(channelsForSimulation))
		{
			Arrays.asList(channelsForSimulation.split("\\|")).stream().map(String::strip).forEach(this.channelsForSimulation::add);
		}
	}

	@Override
	public void setConfigs(Configurations configs)
	{
		this.configs = configs;
	}

	@Override
	public void setConfigurations(final List<Configuration> configurations)
	{
		this.configurations.clear();
		this.configurations.addAll(configurations);
	}

	@Override
	public void setConfirmationEnabled(final boolean enabled)
	{
		// Needs a Settings object: unlike isConfirmationEnabled, this does not fall back to the
		// permissions.
		this.settings.setConfirmation(enabled);
	}

	@Override
	public void setDataMemory(Storage storage)
	{
		this.storage = storage;
	}

	@Override
	public void setDataType(String datatype)
	{
		getGen4OutputFormat().setDataType(DataStorageType.get(datatype));
	}

	@Override
	public void setDeployment(Deployment deployment)
	{
		this.deployment = deployment;
	}

	@Override
	public void setDeploymentStartTime(long startTime)
	{
		this.deployment.setStartTime(startTime);
	}

	@Override
	public void setDownloadProperties(Gen4DownloadProperties downloadProperties)
	{
		this.downloadProperties = downloadProperties;
	}

	@Override
	public void setEncoding(String encoding)
	{
		getGen4OutputFormat().setEncoding(Encoding.of(encoding));
	}

	public void setExternalVoltage(double value)
	{
		getExternalPowerModule().setMeasuredVoltage(value);
	}

	@Override
	public void setGateCondition(GateCondition condition)
	{
		this.deployment.setGate(condition);
	}

	@Override
	public void setGen4ModuleList(List<AbstractFEModule> modules)
	{
		this.modules = modules;
	}

	@Override
	public void setGen4OutputFormat(InstrumentOutputFormat gen4OutputFormat)
	{
		// Stores a copy, so later changes to the argument do not reach this description.
		this.gen4OutputFormat = new InstrumentOutputFormat(gen4OutputFormat);
	}

	@Override
	public void setGroups(ChannelGroups groups)
	{
		this.groups = groups;
	}

	@Override
	public void setHasRS232Streaming(boolean hasStreamingRS232)
	{
		this.permissions.allowStreamSerial(hasStreamingRS232);
	}

	@Override
	public void setHasUSBStreaming(boolean hasStreamingUSB)
	{
		this.permissions.allowStreamUSB(hasStreamingUSB);
	}

	@Override
	public void setInternalBatteryCarriage(Carriage carriage)
	{
		// Keeps the superclass carriage and the internal power object's carriage in step.
		// getBatteryCarriage reads the power object's copy.
		super.setInternalBatteryCarriage(carriage);

		if (internalPower != null)
		{
			internalPower.setCarriage(carriage);
		}
	}

	public void setInternalPowerCellFormat(String internalPowerCellFormat)
	{
		this.internalPowerCellFormat = internalPowerCellFormat;
	}

	public void setInternalVoltage(double value)
	{
		getInternalPowerModule().setMeasuredVoltage(value);
	}

	@Override
	public void setMaxDatasetCount(int maxDatasetCount)
	{
		this.maxDatasetCount = maxDatasetCount;
	}

	@Override
	public void setMeasurementCount(long measurementCount)
	{
		// Burst schedules hold their own count. Every other case writes the inherited key map
		// value.
		if (selectedSchedule instanceof BurstSamplingSchedule)
		{
			((BurstSamplingSchedule) selectedSchedule).setMeasurementCount(measurementCount);
		}
		else
		{
			super.setMeasurementCount(measurementCount);
		}
	}

	@Override
	public void setMeasurementPeriod(long measurementPeriod)
	{
		if (selectedSchedule instanceof BurstSamplingSchedule)
		{
			((BurstSamplingSchedule) selectedSchedule).setMeasurementPeriod(measurementPeriod);
		}
		else
		{
			// For non-burst schedules the measurement period is stored as the logging sampling
			// period, which getLoggingSamplingPeriod later reads back.
			super.setLoggingSamplingPeriod(measurementPeriod);
		}
	}

	@Override
	public void setMemoryType(MemoryType type)
	{
		store(L2DKey.MEMORYTYPE, type);
		// Any memory type whose size is not 1 marks the instrument as capable of a physical memory
		// size.
		setIsCapableMemoryPhysicalSize(type.getSize() != 1L);
	}

	@Override
	public void setInstrumentName(String instrumentName)
	{
		this.instrumentName = instrumentName;

		// A name matching the X-model pattern turns sensor discovery on. Setting a non-matching
		// name never turns it back off.
		if (isXModel())
		{
			getPermissions().allowSensorDiscovery(true);
		}
	}

	@Override
	public void setOpenDataset(final Dataset openDataset)
	{
		this.openDataset = openDataset;
	}

	@Override
	public void setOutputFormatDateTimeFormat(DateTimeFormat format)
	{
		getGen4OutputFormat().setDateTimeFormat(format);
	}

	@Override
	public void setOutputFormatHasCrc(final boolean includeCrc)
	{
		getGen4OutputFormat().setHasCRC(includeCrc);
	}

	@Override
	public void setOutputFormatDataType(final DataStorageType type)
	{
		getGen4OutputFormat().setDataType(type);
	}

	@Override
	public void setOutputFormatHasDateTime(final boolean hasDateTime)
	{
		getGen4OutputFormat().setHasDateTime(hasDateTime);
	}

	@Override
	public void setOutputFormatEncoding(final Encoding encoding)
	{
		getGen4OutputFormat().setEncoding(encoding);
	}

	@Override
	public void setOutputFormatHasScheduleLabel(final boolean includeScheduleLabel)
	{
		getGen4OutputFormat().setHasScheduleLabel(includeScheduleLabel);
	}

	@Override
	public void setOutputFormatHasSerial(final boolean includeSerial)
	{
		getGen4OutputFormat().setHasSerial(includeSerial);
	}

	@Override
	public void setParameters(L2Parameters parameters)
	{
		// Stores a copy, so the caller keeps ownership of the argument.
		this.parameters = new L2Parameters(parameters);
	}

	@Override
	public void setPcbas(List<PCBA> pcbaList)
	{
		// Clears and refills the existing list, so references obtained from getPcbaList see the
		// new boards, unlike after removePcbas.
		this.pcbaList.clear();
		pcbaList.stream().forEach(this.pcbaList::add);
	}

	@Override
	public void setPeriod(long period)
	{
		if (selectedSchedule instanceof BurstSamplingSchedule)
		{
			((BurstSamplingSchedule) selectedSchedule).setPeriod(period);
		}
		else
		{
			super.setBurstingInterval(period);
		}

	}

	@Override
	public void setPermissions(final InstrumentPermissions permissions)
	{
		this.permissions = permissions;
	}

	@Override
	public void setPowerExternal(InstrumentPower power)
	{
		// Stores a copy. Null is kept as null, and getUsedExternalCapacity then reports 0.
		this.externalPower = power != null ? new InstrumentPower(power) : null;
	}

	@Override
	public void setPowerInternal(InstrumentPower power)
	{
		this.internalPower = power != null ? new InstrumentPower(power) : null;
	}

	@Override
	public void setPromptEnabled(final boolean enabled)
	{
		this.settings.setPrompt(enabled);
	}

	@Override
	public void setSamplingSchedules(final List<SamplingSchedule> samplingSchedules)
	{
		// After the replacement, configuration schedules whose labels no longer exist are removed.
		// Matching is by label, as with channel groups.
		this.samplingSchedules.clear();
		this.samplingSchedules.addAll(samplingSchedules);
		removeMissingSamplingSchedulesInConfigurations();
	}

	@Override
	public void setSchedules(Schedules schedules)
	{
		this.schedules = schedules;
	}

	@Override
	public void setSelectedChannelGroup(final ChannelGroup selectedChannelGroup)
	{
		this.selectedChannelGroup = selectedChannelGroup;
	}

	public void setSelectedChannelGroupLabel(String label)
	{
		// Renames the selected group in place. It needs a selection, and schedules that match
		// groups by label may no longer find the old label.
		selectedChannelGroup.setLabel(label);
	}

	@Override
	public void setSelectedConfiguration(final Configuration selectedConfiguration)
	{
		this.selectedConfiguration = selectedConfiguration;
	}

	public void setSelectedConfigurationLabel(String label)
	{
		// Renames the selected configuration in place, and needs a selection to exist.
		selectedConfiguration.setLabel(label);
	}

	@Override
	public void setSelectedSchedule(final SamplingSchedule selectedSchedule)
	{
		this.selectedSchedule = selectedSchedule;
	}

	@Override
	public void setSelectedSchedulePeriod(final long samplingPeriodMillis)
	{
		// With no selected schedule, the setters here do nothing; no default schedule is picked.
		if (this.selectedSchedule == null)
		{
			return;
		}

		this.selectedSchedule.setSamplingPeriod(samplingPeriodMillis);
	}

	@Override
	public void setSelectedScheduleMeasurementCount(final long measurementCount)
	{
		if (this.selectedSchedule == null)
		{
			return;
		}
		this.selectedSchedule.setMeasurementCount(measurementCount);
	}

	@Override
	public void setSelectedScheduleMeasurementPeriod(final long samplingPeriodMillis)
	{
		if (this.selectedSchedule == null)
		{
			return;
		}
		this.selectedSchedule.setMeasurementPeriod(samplingPeriodMillis);
	}

	@Override
	public void setSelectedScheduleMeasurementDuration(final long measurementDuration)
	{
		if (this.selectedSchedule == null)
		{
			return;
		}
		this.selectedSchedule.setMeasurementDuration(measurementDuration);
	}

	@Override
	public void setSelectedScheduleToType(final SamplingMode mode)
	{
		// getSelectedSchedule may pick the first schedule. It is null only when there are no
		// schedules, in which case the new schedule is built from null and appended.
		SamplingSchedule schedule = getSelectedSchedule();
		boolean inSelectedConfiguration = false;
		// Positions are recorded before the removal, so reinserting at the same index restores the
		// slot. For example, with [A, B, C] and B selected, index 1 is saved, the list becomes [A,
		// C], and then [A, B', C].
		int index = getIndexOrInsertionPoint(getSamplingSchedules(), schedule);
		int configurationIndex = -1;

		if (Objects.nonNull(schedule))
		{
			configurationIndex = getIndexOrInsertionPoint(getSelectedConfiguration().getSchedules(), schedule);
			inSelectedConfiguration = Objects.nonNull(getScheduleFromConfig(schedule.getLabel()));
			// The removal also takes the old schedule out of every configuration and clears the
			// selection, which is why the configuration position and membership are captured
			// first.
			removeSamplingSchedule(schedule);
		}

		SamplingSchedule scheduleFromMode;

		switch (mode)
		{
		case CONTINUOUS:
			// Only continuous mode is given a period. The other modes build the new schedule from
			// the old one alone.
			scheduleFromMode = new ContinuousSamplingSchedule(schedule, getFastestSupportedSamplingPeriod(SamplingMode.CONTINUOUS));
			break;
		case AGGREGATE:
			scheduleFromMode = new AggregateSamplingSchedule(schedule);
			break;
		case AVERAGE:
			scheduleFromMode = new AverageSamplingSchedule(schedule);
			break;
		case BURST:
			scheduleFromMode = new BurstSamplingSchedule(schedule);
			break;
		case TIDE:
			scheduleFromMode = new TideSamplingSchedule(schedule);
			break;
		case WAVE:
			scheduleFromMode = new WaveSamplingSchedule(schedule);
			break;
		case REGIMES:
			scheduleFromMode = new Gen4RegimesSamplingSchedule(schedule);
			break;
		case DDSAMPLING:
			scheduleFromMode = new DirectionalSamplingSchedule(schedule);
			break;
		default:
			throw new UnsupportedOperationException("Sampling mode not supported");
		}

		scheduleFromMode.notifyListeners("all");
		addSamplingSchedule(index, scheduleFromMode);
		setSelectedSchedule(scheduleFromMode);

		// Only a schedule that was in the selected configuration is put back into it. By then
		// getSelectedConfiguration has already filled the field read on the next line.
		if (inSelectedConfiguration)
		{
			selectedConfiguration.addSamplingSchedule(configurationIndex, scheduleFromMode);
		}

	}

	public void setSelectedScheduleStorageUse(final boolean useStorage)
	{
		if (this.selectedSchedule == null)
		{
			return;
		}
		this.selectedSchedule.setStoreInMemory(useStorage);
	}

	@Override
	public void setSensors(final List<Sensor> sensors)
	{
		this.sensors.clear();
		this.sensors.addAll(sensors);
	}

	@Override
	public void setNodes(final List<Node> nodes)
	{
		this.nodes.clear();
		this.nodes.addAll(nodes);
	}

	@Override
	public void setPorts(final List<Port> ports)
	{
		this.ports.clear();
		this.ports.addAll(ports);
	}

	@Override
	public void setDevices(final List<Device> devices)
	{
		this.devices.clear();
		this.devices.addAll(devices);
	}

	@Override
	public void setSensorCalibrationSession(final String sensorLabel, final SensorCalibrationSession session)
	{
		sensorCalibrationSessions.put(sensorLabel, session);
	}

	@Override
	public void setSensorCalibrationSessions(Map<String, SensorCalibrationSession> sessions)
	{
		// Stores a copy of the given map, so later changes to the caller's map are not seen.
		sensorCalibrationSessions = new HashMap<>(sessions);
	}

	@Override
	public void setSerialCommunication(SerialCommunication serialCommunication)
	{
		this.serialCommunication = serialCommunication;
	}

	@Override
	public void setSerialConnectionSpeed(int baud)
	{
		serialCommunication.setBaudRate(baud);
	}

	@Override
	public void setSerialMode(L2SerialMode mode)
	{
		serialCommunication.setMode(mode);
	}

	@Override
	public void setSerialSupportedModes(List<String> supportedModes)
	{
		// Converts each UI text to its mode before storing. getSupportedSerialModes performs the
		// reverse mapping.
		serialCommunication.setAvailableModes(supportedModes.stream().map(L2SerialMode::getMode).collect(Collectors.toList()));
	}

	@Override
	public void setSettings(Settings settings)
	{
		this.settings = settings;
	}

	@Override
	public void setStorageAccessInstrument()
	{
		getStorage().setAccessInstrument();
	}

	@Override
	public void setStorageAccessUsbHost()
	{
		getStorage().setAccessUsbHost();
	}

	/**
	 * New rates need to be supported by the Schedules object
	 */
	@Override
	public void setSupportedSamplingRates(SubSecondPeriod[] rates)
	{
		// The rates are stored twice: as millisecond periods in Schedules, and as the rate array
		// under the key map's supported-rates key.
		schedules.setAvailableFastPeriods(Arrays.asList(rates).stream().map(SubSecondPeriod::getPeriod).collect(Collectors.toList()));
		store(L2DKey.SUPPORTEDSAMPLINGRATES, rates);
	}

	@Override
	public void setThresholdingInformation(L2ThresholdingInformation thresholding)
	{
		throw new UnsupportedOperationException("Not supporting for Gen4 ...");
	}

	public void setWifiCommunication(Wifi wifiCommunication)
	{
		this.wifiCommunication = wifiCommunication;
	}

	@Override
	public void sortConfiguredModules()
	{
		// Diagnostic channels are numbered after the superclass has sorted the modules, so their
		// indices follow the sorted order.
		super.sortConfiguredModules();

		//Enable diagnostic channels ...
		enableDiagnosticChannels(getConfiguredModules());
	}

	/**
	 * Prepare a map to be sent to the instrument, containing: <br>
	 * - pn the part number with revision, or "erase" if empty <br>
	 * - fwlock the firmware lock state <br>
	 * - datatype the storage data type <br>
	 * - name the instrument name <br>
	 */
	@Override
	public Map<String, String> toInstrumentMap()
	{
		final Map<String, String> map = new HashMap<>();

		String part = getSFDescription().getArenaPartNumberWithRevision();
		// An empty part number is sent as "erase". The data type is lower-cased, and the name is
		// made command-safe.
		map.put("pn", part.isEmpty() ? "erase" : part);
		map.put("fwlock", State.getState(getFirmwareLock()));
		map.put("datatype", storage.getDataType().toString().toLowerCase());
		map.put("name", StringUtilities.toGen4SafeCommand(instrumentName));

		return map;
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder("Gen4Description").append(System.lineSeparator());

		// Gen4 Fields
		builder.append(configs).append(System.lineSeparator());
		builder.append(schedules).append(System.lineSeparator());
		builder.append(groups).append(System.lineSeparator());
		builder.append(gen4OutputFormat).append(System.lineSeparator());
		builder.append(storage).append(System.lineSeparator());
		builder.append(permissions).append(System.lineSeparator());
		builder.append(serialCommunication).append(System.lineSeparator());
		builder.append(wifiCommunication).append(System.lineSeparator());
		builder.append("Internal power cell format:").append(internalPowerCellFormat).append(System.lineSeparator());

		// Gen4 Lists
		builder.append("Datasets:").append(System.lineSeparator());
		datasets.forEach(p -> builder.append("\t").append(p).append(System.lineSeparator()));

		builder.append("Configurations:").append(System.lineSeparator());
		configurations.forEach(p -> builder.append("\t").append(p).append(System.lineSeparator()));

		builder.append("SamplingSchedules:").append(System.lineSeparator());
		samplingSchedules.forEach(p -> builder.append("\t").append(p).append(System.lineSeparator()));

		builder.append("ChannelGroups:").append(System.lineSeparator());
		channelGroups.forEach(p -> builder.append("\t").append(p).append(System.lineSeparator()));

		builder.append("Channels for simulation:").append(System.lineSeparator());
		channelsForSimulation.forEach(p -> builder.append("\t").append(p).append(System.lineSeparator()));

		builder.append("Gen3 Description:").append(System.lineSeparator());
		// The inherited key map is appended last, as "key:    value" entries.
		map.entrySet()
				.stream()
				.forEach(e -> builder.append("\t")
						.append(e.getKey())
						.append(":    ")
						.append(e.getValue()));

		return builder.toString();
	}

	@Override
	public double getFastestStorageRate()
	{
		// Converts the user period limit to its sub-second rate and reports samples per second.
		return SubSecondPeriod.getRate(getUserPeriodLimit()).getSamplesPerSecond();
	}

	protected List<SamplingSchedule> configureSchedules(SamplingFeature feature)
	{
		List<SamplingSchedule> schedules = new ArrayList<>();

		for (ChannelGroup group : getChannelGroups())
		{
			String scheduleLabel = String.format("%s%s", "sch_", group.getLabelWithoutPrefix());

			if (group.getChannels().stream().anyMatch(c -> c.isPressureChannel()))
			{
				SamplingSchedule schedule;

				switch (feature)
				{
				case TIDE32:
					schedule = new TideSamplingSchedule(scheduleLabel, getFastestSupportedSamplingPeriod(), 19200, 1800000, List.of(group));
					break;
				case WAVE32:
					schedule = new WaveSamplingSchedule(scheduleLabel, getFastestSupportedSamplingPeriod(), 512, 1800000, List.of(group));
					break;
				default:
					schedule = new ContinuousSamplingSchedule(scheduleLabel, getFastestSupportedSamplingPeriod(), List.of(group), false);
					break;
				}

				schedules.add(schedule);

				continue;
			}

			// Non-pressure groups take the smallest available fast period that is not below the
			// group's floor. For example, periods 63, 125, 250 and 500 with a floor of 200 give
			// 250. With none large enough, the result is 1000, or the floor rounded up to whole seconds.
			schedules.add(new ContinuousSamplingSchedule(scheduleLabel,
					getFastestSupportedSamplingPeriod(SamplingMode.CONTINUOUS, getShortestSamplingPeriod(group)),
					List.of(group), false));
		}

		// Wave schedules also reset the instrument height and burst mean depth to defaults once
		// all the schedules are built.
		if (feature.isWave())
		{
			// default wave parameters
			getParameters().setInstrumentHeight(1.0);
			setBurstMeanDepth(10.0);
		}

		return schedules;
	}

	@Override
	public int getFastestSamplingPeriod()
	{
		return getSchedules().getFastestSamplingPeriod();
	}

	protected int getFastestSupportedSamplingPeriod()
	{
		// Takes the shortest period among the supported rates. With no supported rates, the result
		// is Integer.MAX_VALUE.
		int fastestPeriod = Integer.MAX_VALUE;

		for (final SubSecondPeriod ssp : getSupportedSamplingRates())
		{
			fastestPeriod = Math.min(fastestPeriod, ssp.getPeriod());
		}

		return fastestPeriod;
	}

	protected int getFastestSupportedSamplingPeriod(SamplingMode mode)
	{
		if (mode.isContinuousSampling() && isTideAllowed() && !isWaveAllowed())
		{
			// continuous sampling on tide (non-wave) instruments is limited to 2Hz
			return SubSecondPeriod.TWO_HZ.getPeriod();
		}
		else
		{
			return getFastestSamplingPeriod();
		}
	}

	protected int getFastestSupportedSamplingPeriod(final SamplingMode mode, final int shortestPeriod)
	{
		// Only available periods at or above the floor qualify. For example, with a floor of 1500
		// and nothing large enough, (1500 + 999) / 1000 * 1000 gives 2000. A floor of 0 with no
		// periods gives 1000. The mode argument is not used in this calculation.
		return getAvailableFastPeriods().stream().filter(r -> r >= shortestPeriod).min(Integer::compareTo).orElse(Math.max(1000, (shortestPeriod + 999) / 1000 * 1000));
	}

	protected int getPostSamplingBlankingPeriod(List<L2RuskinChannel> channels)
	{
		// The largest blanking period among the channels, or 0 when the list is empty.
		return channels.stream().mapToInt(L2RuskinChannel::getPostSamplingBlankingPeriod).max().orElse(0);
	}

	protected String generateSensorSerialNumber()
	{
		return MathUtils.getRandomDeveloperSerialNumber();
	}

	protected List<L2RuskinChannel> getChannelsByLabel(List<String> channelLabels, List<L2RuskinChannel> channels)
	{
		Set<String> usedLabels = new HashSet<>();

		// The set makes each label count once. A later channel with an already-used label is
		// dropped, and the output keeps the order of the channel list.
		return channels.stream()
				.filter(c -> channelLabels.contains(c.getLabel()) && usedLabels.add(c.getLabel()))
				.collect(Collectors.toList());
	}

	protected L2RuskinChannel getChannelbyTypeKey(String key, List<L2RuskinChannel> channels)
	{
		// Returns the first channel with this type key, or null when none has it.
		return channels.stream().filter(c -> c.getTypeKey().equals(key)).findFirst().orElse(null);
	}

	protected Sensor getGen4Sensor(SensorPack sp)
	{
		// Uses every instrument channel, together with the current firmware type and version.
		return SensorFactory.getSensor(sp, getChannelsAsList(), getFirmwareType(), getFirmwareVersion());
	}

	private void copyFrom(final Gen4Description other)
	{
		// Null fields in other leave this description's values unchanged. Most object fields are
		// copied through their copy constructors.
		Optional.ofNullable(other.instrumentName).ifPresent(t -> this.instrumentName = t);
		Optional.ofNullable(other.internalPowerCellFormat).ifPresent(t -> this.internalPowerCellFormat = t);
		Optional.ofNullable(other.groups).ifPresent(t -> this.groups = new ChannelGroups(t));
		Optional.ofNullable(other.configs).ifPresent(t -> this.configs = new Configurations(t));
		Optional.ofNullable(other.storage).ifPresent(t -> this.storage = new Storage(t));
		Optional.ofNullable(other.deployment).ifPresent(t -> this.deployment = new Deployment(t));
		Optional.ofNullable(other.gen4OutputFormat).ifPresent(t -> this.gen4OutputFormat = new InstrumentOutputFormat(t));
		// maxDatasetCount is a primitive, so boxing always yields a value and it is always copied.
		Optional.ofNullable(other.maxDatasetCount).ifPresent(t -> this.maxDatasetCount = t);
		Optional.ofNullable(other.permissions).ifPresent(t -> this.permissions = new InstrumentPermissions(t));
		Optional.ofNullable(other.openDataset).ifPresent(t -> this.openDataset = new Dataset(t));
		Optional.ofNullable(other.schedules).ifPresent(t -> this.schedules = new Schedules(t));
		Optional.ofNullable(other.serialCommunication).ifPresent(t -> this.serialCommunication = new SerialCommunication(t));
		Optional.ofNullable(other.settings).ifPresent(t -> this.settings = new Settings(t));
		Optional.ofNullable(other.wifiCommunication).ifPresent(t -> this.wifiCommunication = new Wifi(t));
		Optional.ofNullable(other.parameters).ifPresent(t -> this.parameters = new L2Parameters(t));
		// The module list is shared with other rather than copied. useOwnModules exists to give a
		// description its own module objects.
		Optional.ofNullable(other.modules).ifPresent(t -> this.modules = t);
		Optional.ofNullable(other.pcbaList).ifPresent(t -> this.pcbaList = new ArrayList<PCBA>(t));
		Optional.ofNullable(other.sensors).ifPresent(t -> this.sensors = new ArrayList<Sensor>(t));
		Optional.ofNullable(other.nodes).ifPresent(t -> this.nodes = new ArrayList<Node>(t));
		Optional.ofNullable(other.ports).ifPresent(t -> this.ports = new ArrayList<Port>(t));
		Optional.ofNullable(other.devices).ifPresent(t -> this.devices = new ArrayList<Device>(t));
		Optional.ofNullable(other.externalPower).ifPresent(t -> this.externalPower = new InstrumentPower(t));
		Optional.ofNullable(other.internalPower).ifPresent(t -> this.internalPower = new InstrumentPower(t));
		// Unlike the fields above, these two are always replaced. They assume other's lists are
		// non-null.
		this.channelsForSimulation = new ArrayList<>(other.channelsForSimulation);
		this.datasets = other.datasets.stream().map(Dataset::new).collect(Collectors.toList());

		// Sessions are rebuilt and added to the existing map without clearing it. During refresh,
		// sessions for labels that other lacks therefore stay.
		for (Map.Entry<String, SensorCalibrationSession> entry : other.sensorCalibrationSessions.entrySet())
		{
			final SensorCalibrationSession session = entry.getValue();
			sensorCalibrationSessions.put(entry.getKey(), new SensorCalibrationSession(session.getSensor(), session.getCalibrations()));
		}

		// The three linked lists are emptied first, then rebuilt bottom-up, so that each level can
		// resolve labels against the level below.
		clearConfigurations();

		this.samplingSchedules.clear();
		this.channelGroups.clear();

		this.channelGroups.addAll(other.channelGroups.stream().map(ChannelGroup::copy).collect(Collectors.toList()));

		for (SamplingSchedule schedule : other.samplingSchedules)
		{
			// Composite schedules are not copied. hasCompositeSchedule on the copy therefore
			// depends on whether a schedule labelled "sch_all" is otherwise present.
			if (schedule.isCompositeSchedule())
			{
				continue;
			}

			SamplingSchedule copySchedule = schedule.copy();
			// The copied schedule is re-pointed at this description's copied groups with matching
			// labels, so it never references other's groups.
			copySchedule.setChannelGroups(channelGroups.stream()
					.filter(c -> schedule.getChannelGroupLabels().contains(c.getLabel()))
					.collect(Collectors.toList()));
			this.samplingSchedules.add(copySchedule);
		}

		for (Configuration configuration : other.configurations)
		{
			// Each configuration is rebuilt from this description's schedules with matching
			// labels. Order inside the configuration follows the schedule list, not the source
			// configuration.
			configurations.add(new Configuration(configuration.getLabel(),
					samplingSchedules.stream()
							.filter(s -> configuration.getScheduleLabels().contains(s.getLabel()))
							.collect(Collectors.toList())));
		}

		copySelections(other);
	}

	private void copySelections(final Gen4Description other)
	{
		// Group and configuration selections are mapped by list position in the other
		// description, which assumes both lists share the same order. Schedules are matched by label.
		if (!this.channelGroups.isEmpty())
		{
			// Nothing is selected from an empty group list. A selection missing from other's own
			// list is not carried over.
			Optional.ofNullable(other.selectedChannelGroup).ifPresent(t -> {
				if (other.getChannelGroups().indexOf(t) != -1)
				{
					this.selectedChannelGroup = this.channelGroups.get(other.getChannelGroups().indexOf(t));
				}
			});
		}

		if (!this.samplingSchedules.isEmpty())
		{
			Optional.ofNullable(other.selectedSchedule).ifPresent(t -> {
				if (other.getSamplingSchedules().indexOf(t) != -1)
				{
					// Unlike groups, the schedule selection is found by label. This survives
					// composite schedules being skipped, which would shift the positions.
					this.samplingSchedules.stream().filter(s -> s.getLabel().equals(t.getLabel())).findFirst().ifPresent(s -> this.selectedSchedule = s);
				}
			});
		}

		Optional.ofNullable(other.selectedConfiguration).ifPresent(t -> {
			if (other.getConfigurations().indexOf(t) != -1)
			{
				// The configuration is taken at the same position as in other. This relies on
				// copyFrom having rebuilt the configurations in other's order.
				this.selectedConfiguration = this.configurations.get(other.getConfigurations().indexOf(t));
			}
		});
	}

	private void removeChannelGroupInSchedules(final ChannelGroup channelGroup)
	{
		if (Objects.isNull(channelGroup))
		{
			return;
		}

		getSamplingSchedules().stream()
				.forEach(schedule -> schedule.removeChannelGroup(channelGroup));
	}

	private void removeMissingChannelGroupsInSchedules()
	{
		// Groups are matched by label. Missing groups are collected first and removed afterwards,
		// so the schedule's list is not modified while it is being streamed.
		final Set<String> labels = channelGroups.stream().map(ChannelGroup::getLabel).collect(Collectors.toSet());

		for (final SamplingSchedule schedule : getSamplingSchedules())
		{
			final List<ChannelGroup> missingGroups = schedule.getChannelGroups().stream()
					.filter(t -> !labels.contains(t.getLabel()))
					.collect(Collectors.toList());

			missingGroups.forEach(schedule::removeChannelGroup);
		}
	}

	private void removeMissingSamplingSchedulesInConfigurations()
	{
		// Any configuration schedule whose label is not in the master list is removed in place.
		final Set<String> labels = samplingSchedules.stream()
				.map(SamplingSchedule::getLabel)
				.collect(Collectors.toSet());

		for (final Configuration configuration : configurations)
		{
			configuration.getSchedules().removeIf(t -> !labels.contains(t.getLabel()));
		}
	}

	private void removeSamplingScheduleInConfigurations(final SamplingSchedule schedule)
	{
		if (Objects.isNull(schedule))
		{
			return;
		}

		// Removal uses each configuration's list remove, so the schedule is matched by equals
		// rather than by label.
		configurations
				.stream()
				.map(Configuration::getSchedules)
				.forEach(s -> s.remove(schedule));
	}

	@Override
	public void updateChannelStatusDetails()
	{
		for (final L2RuskinChannel c : getChannels())
		{
			// Quiet and ignored are set first, because the RAWBIN00 case reads the ignored flag
			// just computed.
			c.setStatusQuiet((c.isStatusConcealed() || c.isStatusDisabled()));
			c.setStatusIgnored(c.isStatusDisabled() && !isDependentChannel(c));

			// Only the two listed data formats change the transient flag. Any other format leaves
			// it as it was.
			switch (getNewDataFormat())
			{
			case RAWBIN00:
				c.setStatusTransient(c.isDerived() || c.isStatusIgnored());
				break;
			case CALBIN00:
				c.setStatusTransient(c.isStatusConcealed() || c.isStatusDisabled());
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void updateModuleConfigurations()
	{
		super.updateModuleConfigurations();
		//Also enable diagnostic channels ...
		enableDiagnosticChannels(getConfiguredModules());
	}

	@Override
	public void updateExternalBattery(final Map<String, String> map)
	{
		// Missing or unparsable values become 0.0. For example, {"voltage": "12.1"} sets 12.1 V
		// and 0.0 used.
		externalPower.setVoltage(getVoltageFromMap(map));
		externalPower.setUsed(getUsedFromMap(map));
	}

	@Override
	public void updateInternalBattery(final Map<String, String> map)
	{
		internalPower.setVoltage(getVoltageFromMap(map));
		internalPower.setUsed(getUsedFromMap(map));
	}

	private double getVoltageFromMap(final Map<String, String> map)
	{
		return getDoubleFromMap(map, "voltage", 0.0);
	}

	private double getDoubleFromMap(final Map<String, String> map, final String key, final double defaultValue)
	{
		// Only a NumberFormatException falls back to the default. The key must be present for
		// parsing to be tried.
		if (map.containsKey(key))
		{
			try
			{
				return Double.parseDouble(map.get(key));
			}
			catch (final NumberFormatException e)
			{
				return defaultValue;
			}
		}
		return defaultValue;
	}

	private List<SensorType> getSensorTypesFromSelectedConfiguartion()
	{
		// Reads all stored sensors, not only those in a selected configuration, and skips sensors
		// without a type.
		return getSensors().stream().filter(s -> Objects.nonNull(s.getType())).map(Sensor::getType).collect(Collectors.toList());
	}

	private double getUsedFromMap(final Map<String, String> map)
	{
		return getDoubleFromMap(map, "used", 0.0);
	}

	private boolean hasHighPowerSensorsInConfiguration()
	{
		// True as soon as one stored sensor type is high-power.
		return getSensorTypesFromSelectedConfiguartion().stream()
				.filter(SensorType::isHighPowerSensor)
				.findAny()
				.isPresent();
	}

	private boolean isAAFormFactor()
	{
		return internalPower.getCellFormat().equals(BatteryFormFactor.AA);
	}

	@Override
	public void updateSensorTypes()
	{
		// Re-derives each sensor's type from the current channel list. It is run after channels
		// change so that the high-power battery filtering sees up-to-date types.
		getSensors().forEach(sensor -> sensor.updateType(getChannelsAsList()));
	}

	public void useOwnModules()
	{
		// The identity map makes a module that appears more than once, in the configured array or
		// in the module list, copy exactly once. Modules shared before the copy therefore stay
		// shared afterwards, and nulls stay null.
		final Map<AbstractFEModule, AbstractFEModule> copies = new IdentityHashMap<>();
		final UnaryOperator<AbstractFEModule> copyOf = module -> module == null ? null : copies.computeIfAbsent(module, AbstractFEModule::copy);

		// The configured modules are replaced first. The Gen4 module list then reuses the same
		// copies, so both refer to the same new objects.
		setConfiguredModules(Arrays.stream(getAllModules()).map(copyOf).toArray(AbstractFEModule[]::new));

		if (modules != null)
		{
			modules = modules.stream().map(copyOf).collect(Collectors.toCollection(ArrayList::new));
		}
	}

	@Override
	public boolean containsOnlySystemChannels()
	{
		// True for an instrument with no channels at all, as well as for one whose channels are
		// all system channels.
		return getNonSystemChannels().isEmpty();
	}

	public List<L2RuskinChannel> getNonSystemChannels()
	{
		return getChannelsAsList().stream().filter(c -> !c.isSystem()).collect(Collectors.toList());
	}

	@Override
	public PowerModel getPowerModel()
	{
		return powerModel;
	}
}
