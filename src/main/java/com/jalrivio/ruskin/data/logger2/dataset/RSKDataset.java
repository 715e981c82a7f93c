/*
 * Holds one instrument dataset read from an RSK database: its channels, schedules, channel groups,
 * events, errors, parameters and calibration helpers, and it turns raw readings into engineering
 * values and back. Many data queries go through an RSKDBReader set by setDataReader or
 * setLiveDataReader and then to its RskFile; when no reader is set, many methods fall back to
 * in-memory lists or return zero, empty or null. addChannel, reloadChannels and
 * generateDerivedChannels rebuild the channel lists, and per-sample calculation follows a
 * dependency order that is built lazily from channel calibrations and cached until the channel set
 * changes. Schedules, channel groups, sample times, the storage type and barometer values are
 * loaded on first use and cached in fields. Pressure-calibration work is delegated to a thread
 * object installed with setPcalThread, and file upgrades run on an RskFileUpgrader thread that
 * startUpdate launches.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.calibration.radiometer.IrradianceCalibrationModel;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationDataInitialization;
import com.jalrivio.ruskin.data.filereaders.LiveRSKDBReader;
import com.jalrivio.ruskin.data.filewriters.rsk.RskFileUpgrader;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.IL2Error;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;
import com.jalrivio.ruskin.data.logger2.L2Errors;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.L2Events;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.marker.MarkerGroup;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.data.model.sample.EngineeredSample;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.pcal.CalibrationSampleStore;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.data.pcal.PcalCalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pdf.certificates.GeneralCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ScheduleConverter;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.math.DynamicCorrectionParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jfree.chart.util.HexNumberFormat;

/**
 * This is the dataset class for logger 2 instruments
 */
public class RSKDataset extends RuskinDataset implements CalibrationDataset {
	private static final Logger LOG = Logger.getLogger(RSKDataset.class);

	private int activeBurstIndex = 0;
	// Anticipated remaining upgrade time
	private long anticipatedUpgradeTime = 0;
	/**
	 * Cached result of getBurstingDuration. It is null until first computed, and it stays null
	 * when a sub-second sample period matches no SubSecondPeriod, so the next call tries again.
	 */
	private Long averagingDuration;
	/**
	 * Fallback burst count and interval, the interval in milliseconds per its setter's parameter
	 * name. getBurstingCount and getBurstingInterval use them only when the loaded schedules hold
	 * no BurstSchedule.
	 */
	private long burstingCount = 0;
	private long burstingInterval = 0;
	private long measurementCount = 0;
	// Average logger measurement period (to nearest whole second)
	private long measurementPeriod = 0;
	/**
	 * addChannel appends one burst list per measured channel in the same order as
	 * measuredChannels, so a burst list's position matches its measured channel's position.
	 */
	private final List<List<IBurst>> bursts = new ArrayList<List<IBurst>>();
	private ConductivityCalibrationDataInitialization cCalInfo;

	// For residuals tracking:
	private CalibrationModel calibrationModel;
	/**
	 * Created lazily by the synchronized getter, so concurrent first calls share one instance.
	 */
	private CalibrationSampleStore calibrationSampleStore;
	private IrradianceCalibrationModel radiometerCalibrationModel;

	/**
	 * Zero-based channel positions in calculation order. Null or empty means stale, and
	 * getChannelCalculationOrder rebuilds it; reloadChannels and generateDerivedChannels reset it
	 * to null after changing the channel set.
	 */
	private int[] channelCalculationOrder = null;
	/**
	 * Every channel added through addChannel, whether measured, derived or neither, in insertion
	 * order. The calculation order refers to positions in this list, and a position plus one is
	 * the channel's reading index in a Sample.
	 */
	protected List<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();
	/**
	 * Filled lazily from the RSK file by getSchedules and getChannelGroups while empty. The add
	 * methods keep these lists free of duplicates, and reloadSchedules clears both together.
	 */
	private final List<Schedule> schedules = new ArrayList<Schedule>();
	private final List<ChannelGroup> channelGroups = new ArrayList<ChannelGroup>();
	private final List<AbstractFEModule> modules = new ArrayList<AbstractFEModule>();
	private RSKDBReader dataReader;
	private StreamSettings streamSettings = new StreamSettings();
	private DataStorageType dataStorageType;
	private DBType dbType;
	private IDBVersion dbVersion;
	private boolean displayDiagnostics = false;
	private boolean displayErrors = true;
	private boolean displayEvents = true;
	/**
	 * In-memory errors and events. The count and retrieval queries use them as a fallback while no
	 * data reader is set, while getBurstEvents, getDiagnosticEvents, getErrorEvents and the
	 * has-event checks read them directly.
	 */
	private L2Errors errors = new L2Errors();
	private final L2Events events = new L2Events();
	/** State storing the file size. */
	private long fileSize;
	protected FirmwareType firmwareType;
	// Index of the first sample in the current datachunk
	private int firstSampleIndex = 0;
	private GateCondition gateCondition = GateCondition.NONE;
	private boolean requiresReload = false;
	private boolean isDeveloperFirmwareVersion;
	private boolean isSimulationMode = false;
	private int largestPartGap;
	private boolean loadPlotView = false;
	private SamplingMode mode;
	private int instrumentId = 1;
	private int numOfParts;
	private int numOfStoredParts;
	private L2Parameters parameters = new L2Parameters();
	private RSKValve valve = new RSKValve(false);
	private RSKUVParameters uvAntifoulingParameters = new RSKUVParameters(false);
	private PcalCalibrationInformationInitialization pcalThread = null;
	// Plot data view for static plots
	private IStaticPlotView plotView;
	private DirectionalSamplingSchedule directionalSamplingSchedule = new DirectionalSamplingSchedule(false);
	private RegimesSamplingSchedule regimesSamplingSchedule = new RegimesSamplingSchedule(false);
	private RskFileUpgrader rskUpgradeThread;
	private boolean similarPartSizes = true;
	private long simulationSamplingPeriod = 0; //in ms
	private L2ThresholdingInformation thresholdingInformation = new L2ThresholdingInformation(false);
	private L2TwistActivationInformation twistActivationInformation = new L2TwistActivationInformation(false);
	// Instrument parameters for the editing UI
	// These are only stored in the file when a user explicity
	// performs a save operation
	private L2Parameters uiParameters = this.parameters;
	// Part number of the instrument and used to 
	// determine some instrument behaviour
	private String partNumber;
	// Earliest and latest timestamps in the data table
	private long firstDataSampleTime = 0;
	/**
	 * For both sample-time caches, 0 means not yet loaded. The getters query the reader while the
	 * value is 0, so a dataset whose reader returns 0 is queried again on every call.
	 */
	private long lastDataSampleTime = 0;
	private DynamicCorrectionParams dynamicCorrectionParams;
	// Suffix for realtime (live) file names
	private String realtimeFilenameSuffix = "";
	/**
	 * Name of the table that samples are read from, returned by getDataTable and replaceable
	 * through setDataTable.
	 */
	private String dataTable = "data";
	
	// In order to help computations involving barometers and instruments we cache 
	// barometer values here.
	private volatile Map<Long, Double> barometerLookup;

	/**
	 * Writes the calibrations through the reader, which must be set, for the current instrumentId.
	 * For pressure-calibration files it also sets the reload flag, so getRequiresReload reports
	 * true afterwards.
	 */
	public void addCalibrations(IL2Calibration[] changes) {
		dataReader.addCalibrations(instrumentId, changes);
		if (this.isPcalFile())
			this.setRequiresReload(true);
	}

	@Override
	public void addChannel(IRuskinChannel channel) {
		// The casts require an L2RuskinChannel, and any other IRuskinChannel throws
		// ClassCastException. A measured channel also gets a raw wrapper and an empty burst list,
		// which keeps rawChannels and bursts aligned with measuredChannels. A channel that is
		// neither measured nor derived goes only into channels.
		if (((L2RuskinChannel) channel).isMeasured()) {
			measuredChannels.add(channel);
			L2RawChannel raw = new L2RawChannel((L2RuskinChannel) channel);
			rawChannels.add(raw);
			bursts.add(new ArrayList<IBurst>());
		} else if (((L2RuskinChannel) channel).isDerived()) {
			derivedChannels.add(channel);
		}
		channels.add((L2RuskinChannel) channel);
	}

	/**
	 * Appends only groups not already present by equals and keeps the given order. Repeats inside
	 * the argument are dropped too, because each one is checked against the growing list.
	 * addModules and addSchedules follow the same rule.
	 */
	public void addChannelGroups(List<ChannelGroup> channelGroups) {
		for (ChannelGroup channelGroup : channelGroups) {
			if (this.channelGroups.contains(channelGroup))
				continue;
			this.channelGroups.add(channelGroup);
		}
	}

	public void addEvents(List<IL2Event> events) {
		this.events.addEvents(events);
	}

	public void addL2Errors(List<IL2Error> errors) {
		this.errors.addErrors(errors);
	}

	public void addModules(List<AbstractFEModule> modules) {
		for (AbstractFEModule module : modules) {
			if (this.modules.contains(module))
				continue;
			this.modules.add(module);
		}
	}

	public void addRegion(Region region) {
		if (getDataReader() != null)
			getDataReader().addRegion(region);
	}

	public void addSchedules(List<Schedule> schedules) {
		for (Schedule schedule : schedules) {
			if (this.schedules.contains(schedule))
				continue;
			this.schedules.add(schedule);
		}
	}

	public boolean areDiagnosticsDisplayed() {
		return this.displayDiagnostics;
	}
	public boolean areErrorsDisplayed() {
		return displayErrors;
	}

	public boolean areEventsDisplayed() {
		return displayEvents;
	}

	public boolean arePartSizesSimilar() {
		return similarPartSizes;
	}

	// Server Refactor - See if this applies to all types of pcal
	public double calculateCorePatm() {
		// Needs a thread object installed by setPcalThread. With none installed, this and the
		// other pcalThread delegates that have no null check throw NullPointerException.
		return this.pcalThread.calculateCorePatm();
	}

	/**
	 * Fills in engineering readings in place, in dependency order so that a channel's inputs are
	 * computed before it, and returns the same object; a null sample returns null. Readings are
	 * one-based, so channel position i is reading i + 1. Tidal slope and wave channels are
	 * skipped. Other channels keep their stored reading unless it is not finite, or unless
	 * barometer data exists and the channel is sea pressure or depth.
	 */
	public Sample calculateDerivedSampleValues(Sample sample) {
		if (sample == null)
			return null;

		boolean hasBarometer = hasBarometerData();

		for (int i = 0; i < getChannelCalculationOrder().length; i++) {
			int index = getChannelCalculationOrder()[i];
			L2RuskinChannel channel = getChannel(index);

			if (!(channel.isTidalSlopeChannel() || channel.isWaveChannel())) {
				boolean needsRecalculation = hasBarometer && (channel.isSeapressureChannel() || channel.isDepthChannel());
				
				// Example: with barometer data, a depth channel holding 12.3 is recomputed anyway.
				// Without barometer data, a temperature channel holding NaN is recomputed, while
				// one holding 12.3 keeps its value.
				if (needsRecalculation || !Double.isFinite(sample.getReading(index + 1))) {
					sample.setReading(index + 1, channel.calculate(this, sample));

				}
			}
		}
		return sample;
	}

	/**
	 * Works on a copy, so the caller's raw sample is unchanged. Only calibrated, non-derived
	 * channels are recalculated, in dependency order, and each one reads the copy, so it sees the
	 * values computed earlier in the same pass.
	 */
	public Sample calculateFromRaw(Sample raw) {
		Sample s = new Sample(raw);
		for (int i = 0; i < getChannelCalculationOrder().length; i++) {
			int index = getChannelCalculationOrder()[i];
			IL2Calibration calibration = getChannel(index).getCalibration();
			if (calibration == null)
				continue;
			if (getChannel(index).isDerived())
				continue;
			s.setReading(index + 1, getChannel(index).calculate(this, s));
		}
		return s;
	}
	
	/**
	 * Coefficients are calculated for this dataset's own id, whereas calculateResiduals takes an
	 * explicit dataset id.
	 */
	public void calculatePCalCoefficients() {
		pcalThread.calculateCoefficients(this.id);
	}
	
	public void calculateResiduals(int datasetId) {
		pcalThread.calculateResiduals(datasetId);
	}

	/**
	 * Weights buffer entries with a fixed fifteen-entry coefficient table, then scales the sum by
	 * 60 divided by the burst interval in minutes. The loop steps by two, so only positions 0, 2,
	 * ..., 14 are read. The buffer needs at least fifteen entries; a shorter buffer or a null
	 * entry gives NaN.
	 */
	public double calculateTidalSlopeValue(List<Double> buffer) {
		double sum = 0.0;
		double is_15sam_coef[] = { -0.010292142, 0, -0.014320589, 0, -0.032075668, 0, -0.260125065, 0, +0.260125065, 0,
				+0.032075668, 0, +0.014320589, 0, +0.010292142 };
		for (int i = 0; i < is_15sam_coef.length; i = i + 2) {
			if (7 + i - 7 < 0 || 7 + i - 7 >= buffer.size())
				return Double.NaN;
			Number depth = buffer.get(7 + i - 7);
			if (depth == null)
				return Double.NaN;
			sum += depth.doubleValue() * is_15sam_coef[i];
		}
		// getBurstingInterval is in milliseconds. For example, 600000 gives 10 minutes, so the
		// result is sum * 60 / 10 = sum * 6. An interval of 0 divides by zero and gives an
		// infinite or NaN double.
		double mins = getBurstingInterval() / 60000.0;
		return sum * 60.0 / mins;
	}

	/**
	 * Produces the raw form of a sample. On a copy, it first fills derived readings, then converts
	 * every channel back with calculateRaw. The order is reversed so that, when a channel is
	 * converted back, the channels it was calculated from still hold engineering values.
	 */
	public Sample calculateVoltageRatios(Sample sample) {
		Sample raw = new Sample(sample);
		calculateDerivedSampleValues(raw);
		int[] channelOrder = reverse(getChannelCalculationOrder());

		for (int index : channelOrder) {
			raw.setReading(index + 1, getChannel(index).calculateRaw(this, raw));
		}

		return raw;
	}

	// TODO: Fix this for Instruments
	static long calibrationDate(long lastSampleTime, long timeOfDownload, long loggerTimeDrift) {
		// Returns the last sample time when it is a set clock value or when the download time is
		// 0. Otherwise it returns the download time, reduced by the logger's clock drift when the
		// download time is itself an unset instrument clock value.
		if (TimeUtils.isUnsetInstrumentClock(lastSampleTime) && timeOfDownload != 0)
			if (TimeUtils.isUnsetInstrumentClock(timeOfDownload))
				return timeOfDownload - loggerTimeDrift;
			else
				return timeOfDownload;
		else
			return lastSampleTime;
	}

	public void cancelUpdate() {
		// Needs startUpdate to have created the upgrader first; getCurrentChunk and
		// getTimeRemaining have the same precondition.
		rskUpgradeThread.cancel();
	}
	
	public boolean hasReprocessableDataFormat() {
		// True for files older than the multi-schedule schema, and for newer files only when their
		// storage type is a calibration format.
		return !hasMultiScheduleSchema() || getDataStorageType().isCalibrationFormat();
	}
	
	@Override
	public void clearChannels() {
		super.clearChannels();
		channels.clear();
	}
	
	@Override
	public void close() {
		super.close();
		// Stops any pressure-calibration thread before the reader is released. The reader is then
		// closed and disposed, and the calibration model's subscribers are removed.
		stopPCal();
		if (dataReader != null) {
			dataReader.close();
			dataReader.dispose();
		}
		if (calibrationModel != null) {
			calibrationModel.removeSubscribers();
		}
	}

	@Override
	public double computeDepth(double pres) {
		// Depth from pressure, using latitude-dependent gravity unless the simple equation is selected
		double depth;
		// Simple mode divides pressure by density times gravity. For example, pressure 10, density
		// 1.025 and gravity 9.8 give 10 / 10.045 ≈ 0.996.
		if (this.parameters.getIsSimpleDepthEquation()) {
			depth = pres / (this.parameters.getDensity() * this.parameters.getGravity());
		} else {
			double gravity, x;
			// Otherwise gravity depends on the squared sine of the latitude in degrees plus a
			// small pressure term. Depth is then a cubic polynomial in pressure, multiplied by
			// pressure and divided by that gravity. At latitude 0, x is 0 and gravity reduces to
			// 9.780318 + 1.092e-6 * pres.
			x = Math.sin(getLatitude().floatValue() * Math.PI / 180.0);
			x = x * x;
			gravity = 9.780318 * (1.0 + (5.2788e-3 + 2.36e-5 * x) * x) + 1.092e-6 * pres; // gravity
			depth = (((-1.82e-15 * pres + 2.279e-10) * pres - 2.2512e-5) * pres + 9.72659) * pres / gravity;
		}

		return depth;
	}
	
	public boolean containsSchedule(String label) {
		// Matches by exact label among schedules already loaded. It reads the field directly, as
		// getScheduleNames and getScheduleIds do, so it never triggers the lazy load in
		// getSchedules.
		return schedules.stream().anyMatch(s -> s.getLabel().equals(label));
	}

	@Override
	public void deriveChannels() {
		// Generates derived channels once; later calls do nothing while areTypesInitialized stays
		// true.
		if (!areTypesInitialized)
			initializeTypes();
	}

	public void displayDiagnostics(boolean display) {
		this.displayDiagnostics = display;
	}

	public void displayErrors(boolean display) {
		this.displayErrors = display;
	}

	public void displayEvents(boolean display) {
		this.displayEvents = display;
	}

	/**
	 * Opens the dataset's file directly by its full path instead of going through the reader, and
	 * reports a null manager as an IOException.
	 */
	public void dropCalibrationTables() throws IOException {
		final RskFile manager = SQLiteDatasetManager
				.openExistingDatabaseForDataset(getFileFullPath());
		if (manager == null)
			throw new IOException("Could not load file.");
		manager.dropCalibrationTables(id);
	}

	// TODO: Figure out a way to test these two methods
	public EngineeredSample engineerSample(Sample sample) {
		// calculateDerivedSampleValues changes the passed sample in place, so the caller's sample
		// ends up holding the engineered values; the raw counterpart is computed on a separate
		// copy.
		Sample engineering = calculateDerivedSampleValues(sample);
		return new EngineeredSample(engineering, calculateVoltageRatios(engineering));
	}

	public boolean exportChannel(final int channelIndex) {
		return exportChannel(getChannel(channelIndex));
	}

	public boolean exportChannel(final L2RuskinChannel channel) {
		// Developer and factory users may export any channel; other users may export only channels
		// whose status is not concealed.
		final boolean factoryAuthentication = RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory();
		return (factoryAuthentication || !channel.isStatusConcealed());
	}

	public Integer getActiveBurstIndex() {
		return activeBurstIndex;
	}

	public List<List<IBurst>> getAllBursts() {
		return bursts;
	}

	public List<IRuskinChannel> getAllChannels() {
		return Collections.unmodifiableList(channels);
	}

	/**
	 * Returns an L2 channel list filtered to only contain the specified type of channel.
	 * This will include all representations of said channels, including derived channels.
	 *
	 * @param channelType - The channel type
	 * @return an L2 channel list filtered to only contain the input type
	 */
	public List<IRuskinChannel> getAllChannelsOfType(L2ChannelKeyEnum channelType) {
		return getAllChannels()
				.stream()
				.filter(channel -> channelType.getKey().equals(channel.getTypeKey()))
				.collect(Collectors.toList());
	}

	@Override
	public List<IRuskinChannel> getAllEngineeringChannels() {
		List<IRuskinChannel> returnValue = new ArrayList<IRuskinChannel>();
		channels.forEach(c -> returnValue.add(c));

		// For users without developer or factory rights, concealed channels are removed from the
		// copy. The returned list is a new list in both cases, so changing it leaves channels
		// untouched.
		if (!(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory())) {
			channels.stream()
					.filter(L2RuskinChannel::isStatusConcealed)
					.forEach(c -> returnValue.remove(c));
		}

		return returnValue;
	}

	public List<IL2Event> getAllEvents() {
		// Events come from the file when a reader is set, and from the in-memory list otherwise.
		return dataReader != null ? dataReader.retrieveAllEvents(id) : events.getAllEvents();
	}

	public int getAllMeasuredChannelCount() {
		return measuredChannels.size();
	}

	public List<IRuskinChannel> getAllMeasuredChannels() {
		return measuredChannels;
	}

	@Override
	public List<IRuskinChannel> getAllRawChannels() {
		return this.rawChannels;
	}

	public Double getAltitude() {
		return this.parameters.getAltitude();
	}

	public long getAnticipatedUpgradeTime() {
		return anticipatedUpgradeTime;
	}

	@Override
	public Float getAtmPressure() {
		return this.parameters.getAtmosphere().floatValue();
	}

	public List<IL2Event> getBurstEvents() {
		return events.getBurstEvents();
	}

	/**
	 * Accurately fetch the MR burst count
	 * data table can be messed up by wave bursting for a combined logger
	 * @return burst count
	 */
	public long getBurstingCount() {
		// The first BurstSchedule among the loaded schedules wins, and the stored burstingCount is
		// used only when there is none. Because this reads the field rather than getSchedules,
		// schedules not yet loaded are not fetched here; getBurstingInterval works the same way.
		return schedules.
				stream().
				filter(BurstSchedule.class::isInstance).
				map(BurstSchedule.class::cast).
				findFirst().
				map(BurstSchedule::getBurstCount).
				orElse(burstingCount);
	}
	
	public Long getBurstingDuration() {
		// Computed once and cached. For sub-second sampling, count times 1000 is divided by the
		// matching period's samples per second: 1000 samples at 8 per second give 125000.
		// Otherwise it is sample period times count, so 2000 and 30 give 60000.
		if (averagingDuration == null) {
			if (this.getSamplePeriod() < 1000) {
				for (SubSecondPeriod period : SubSecondPeriod.values()) {
					if (period.getPeriod() == this.getSamplePeriod()) {
						averagingDuration = ((this.getBurstingCount() * 1000) / period.getSamplesPerSecond());
						break;
					}
				}
			} else {
				averagingDuration = (int) this.getSamplePeriod() * this.getBurstingCount();
			}
		}
		return averagingDuration;
	}

	/**
	 * Accurately fetch the MR burst interval
	 * data table can be messed up by wave bursting for a combined logger
	 * @return burst interval
	 */
	public long getBurstingInterval() {
		return schedules.
				stream().
				filter(BurstSchedule.class::isInstance).
				map(BurstSchedule.class::cast).
				findFirst().
				map(BurstSchedule::getBurstInterval).
				orElse(burstingInterval);
	}

	@Override
	public List<IBurst> getBursts() {
		if (bursts == null)
			return null;

		// Finds the position of the first pressure type among the engineering types, which depend
		// on the user's role, and uses it as an index into the burst lists. When no type is a
		// pressure type, the position equals the list size and an empty list is returned.
		int typePosition = 0;
		for (IChannelType type : getEngineeringTypes()) {
			if (type.isPressureChannel()) {
				break;
			}
			typePosition++;
		}

		if (typePosition >= 0 && typePosition < getEngineeringTypes().size()) {
			return getAllBursts().get(typePosition);
		}

		return new ArrayList<IBurst>();
	}

	public long getCalibrationDate() {
		return calibrationDate(getLastSampleTime(), getTimeOfDownload(), getLoggerTimeDrift());
	}

	// For residuals tracking:
	public CalibrationModel getCalibrationModel() {
		// Created on first use; close removes its subscribers.
		if (calibrationModel == null)
			calibrationModel = new CalibrationModel(this, getFileFullPath());
		return calibrationModel;
	}

	public Map<String, String> getCalibrationProperties() {
		return getRskFile().getCalibrationFileManager().selectCalibrationProperties();
	}

	public List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, int channelId, long start, long end) {
		return getDataReader().getCalibrationReferenceData(source, channelId, start, end);
	}

	public synchronized CalibrationSampleStore getCalibrationSampleStore() {
		if (calibrationSampleStore == null)
			calibrationSampleStore = new CalibrationSampleStore(this);
		return calibrationSampleStore;
	}

	public double getCastDetectionConductivityThreshold() {
		return this.parameters.getCastDetectionConductivityThreshold();
	}

	public double getCastDetectionPressureThreshold() {
		return this.parameters.getCastDetectionPressureThreshold();
	}
	
	public List<CastRegion> getCastRegions(int regionProfileId) {
		return dataReader.retrieveCastRegions(regionProfileId);
	}

	public int[] getChannelCalculationOrder() {
		// Builds the order on first use or after a reset. It returns a clone, so a caller that
		// reorders or overwrites the array leaves the cache intact.
		if (channelCalculationOrder == null || channelCalculationOrder.length == 0)
			channelCalculationOrder = determineChannelCalculationOrder(getChannels());
		return channelCalculationOrder.clone();
	}

	public Optional<ChannelGroup> getChannelGroup(String label) {
		return getChannelGroups()
				.stream()
				.filter(c -> c.getLabel().equals(label))
				.findFirst();
	}

	public List<ChannelGroup> getChannelGroups() {
		// Loads groups from the file when the list is empty and a reader is set. If the file has
		// no groups, every later call queries it again.
		if (channelGroups.isEmpty() && dataReader != null)
			addChannelGroups(getRskFile().getChannelGroups());
		return channelGroups;
	}

	public List<ChannelGroup> getChannelGroupsForSchedule(Schedule schedule) {
		return getChannelGroups()
				.stream()
				.filter(g -> schedule.getChannelGroupLabels().contains(g.getLabel()))
				.collect(Collectors.toList());
	}

	@Override
	public List<L2RuskinChannel> getChannels() {
		return channels;
	}

	public ConductivityCalibrationDataInitialization getConductivityCalibrationInformation() {
		return cCalInfo;
	}

	/**
	 * Returns the current chunk of the update process.
	 *
	 * @return the current chunk
	 */
	public int getCurrentChunk() {
		return rskUpgradeThread.getCurrentChunkNumber();
	}

	public RSKDBReader getDataReader() {
		return dataReader;
	}

	public int getDataReprocessingProgress() {
		return getDataReader() == null
				? 0
				: getDataReader().getDataProcessingProgress();
	}

	public DataStorageType getDataStorageType() {
		// Cached after the first read; the reader must be set at that point.
		if (dataStorageType == null)
			dataStorageType = dataReader.getDataStorageType();
		return dataStorageType;
	}

	@Override
	public List<String> getDatasetNames() {
		// Files with the multi-schedule schema list dataset labels from the dataset DAO; older
		// files use the inherited names.
		if (hasMultiScheduleSchema()) {
			return getRskFile().getDaoManager().getDatasetDao().getDatasetLabels();
		}
		return super.getDatasetNames();
	}
	
	@Override
	public String getDataTable() {
		return this.dataTable;
	}

	@Override
	public DBType getDbType() {
		return this.dbType;
	}

	public IDBVersion getDBVersion() {
		return dbVersion;
	}

	public long getDeploymentHash(int datasetId) {
		return getRskFile().getDaoManager().getDatasetDao().getDeploymentHash(datasetId);
	}

	@Override
	public String getDescriptiveVersion() {
		return ("  (Ruskin version number - " + this.version + ")");
	}

	public List<IL2Event> getDiagnosticEvents() {
		return events.getDiagnosticEvents();
	}
	
	public DirectionalSamplingSchedule getDirectionalSamplingSchedule() {
		return directionalSamplingSchedule;
	}

	public DynamicCorrectionParams getDynamicCorrectionParams() {
		return dynamicCorrectionParams;
	}

	// TODO: look into removing this duplicated code from IRuskinDataset
	@Override
	public List<IChannelType> getEngineeringTypes() {
		// Users without developer or factory rights get the distinct types of non-concealed
		// channels in channel order, with repeats skipped by equals.
		if (!(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory())) {
			final List<IChannelType> types = new ArrayList<IChannelType>();
			for (IRuskinChannel channel : getAllEngineeringChannels()) {
				final IChannelType type = channel.getType();
				if (!((L2RuskinChannel) channel).isStatusConcealed() && !types.contains(type)) {
					types.add(type);
				}
			}
			return types;
		} else {
			return super.getEngineeringTypes();
		}
	}

	public List<IL2Event> getErrorEvents() {
		return events.getErrorEvents();
	}

	public long getFileSize() {
		return fileSize;
	}
	
	public FirmwareType getFirmwareType() {
		return this.firmwareType;
	}

	public L2RuskinChannel getFirstChannel(Predicate<L2RuskinChannel> matcher) {
		for (L2RuskinChannel channel : getChannels()) {
			if (matcher.test(channel)) {
				return channel;
			}
		}

		return null;
	}

	@Override
	public long getFirstEventTime() {
		return getDataReader() == null ? 0 : getDataReader().getFirstEventTime(id);
	}

	public Integer getFirstSampleIndex() {
		return firstSampleIndex;
	}
	
	@Override
	public long getFirstSampleTime() {
		if (firstDataSampleTime == 0)
			firstDataSampleTime = getDataReader() == null ? 0 : getDataReader().getFirstSampleTime(id);
		return firstDataSampleTime;
	}

	public String getFullPartNumber() {
		if (partNumber != null && !partNumber.isEmpty())
			return partNumber;
		return "";
	}

	public GateCondition getGateCondition() {
		return gateCondition;
	}
	
	public String getGeoLocationJsonData(int datasetId) {
		return getDataReader() == null ? "" : getDataReader().getGeoLocationJsonData(datasetId);
	}
	
	public List<L2RuskinChannel> getGroupChannels(String label) {
		List<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();
		Optional<ChannelGroup> group = channelGroups.stream()
				.filter(g -> g.getLabel().equals(label))
				.findFirst();
		// Reads the channelGroups field directly, so it returns an empty list until
		// getChannelGroups or addChannelGroups has filled it. Instrument channel order values are
		// one-based, so value 3 maps to getChannel(2).
		if (group.isPresent())
			channels = group.get().getInstrumentChannelOrder()
					.stream()
					.map(i -> getChannel(i -1))
					.collect(Collectors.toList());
		return channels;
	}
	
	public List<IL2Event> getInformationEvents() {
		return events.getInformationEvents();
	}

	public int getInstrumentId() {
		return instrumentId;
	}

	// Server Refactor - See if this applies to all types of pcal
	public IrradianceCalibrationModel getIrradianceCalibrationModel() {
		if (radiometerCalibrationModel == null)
			radiometerCalibrationModel = new IrradianceCalibrationModel(this);
		return radiometerCalibrationModel;
	}
	
	public Iterator<IL2Error> getL2ErrorIterator() {
		return dataReader != null ? dataReader.getErrorIterator(id) : errors.getErrors().iterator();
	}

	/**
	 * With a reader, errors are read from the file for the given range. Without one, the whole
	 * in-memory list is returned and start and end are not used.
	 */
	public List<IL2Error> getL2Errors(long start, long end) {
		return dataReader != null ? dataReader.selectErrors(id, start, end) : errors.getErrors();
	}

	public int getLargestPartGap() {
		return largestPartGap;
	}

	@Override
	public long getLastEventTime() {
		return getDataReader() == null ? 0 : getDataReader().getLastEventTime(id);
	}

	@Override
	public long getLastSampleTime() {
		if (lastDataSampleTime == 0)
			lastDataSampleTime = getDataReader() == null
					? 0
					: getDataReader().getLastSampleTime(id);
		return lastDataSampleTime;
	}
	
	@Override
	public Float getLatitude() {
		return this.parameters.getLatitude().floatValue();
	}
	
	@Override
	public Float getLongitude() {
		return this.parameters.getLongitude().floatValue();
	}

	@Override
	public IRuskinChannel getMeasuredChannel(int i) {
		// Indexes the role-filtered list from getMeasuredChannels, so for ordinary users position
		// i skips concealed channels; an out-of-range index returns null.
		return i >= 0 && i < getMeasuredChannels().size() ? getMeasuredChannels().get(i) : null;
	}

	@Override
	public int getMeasuredChannelCount() {
		// For ordinary users this counts only non-concealed measured channels; developer and
		// factory users get the full count.
		if (!(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory())) {
			return getMeasuredChannels().size();
		}

		return measuredChannels.size();
	}

	@Override
	public Iterator<IRuskinChannel> getMeasuredChannelIterator() {
		if (!(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory())) {
			List<IRuskinChannel> returnValue = new ArrayList<IRuskinChannel>();
			for (IRuskinChannel channel : measuredChannels) {
				if (!((L2RuskinChannel) channel).isStatusConcealed())
					returnValue.add(channel);
			}
			return returnValue.iterator();
		} else {
			return getMeasuredChannels().iterator();
		}
	}

	@Override
	public List<IRuskinChannel> getMeasuredChannels() {
		// Ordinary users get a fresh filtered list. Developer and factory users get the
		// measuredChannels field itself, so changes made to it change the dataset.
		if (!(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory())) {
			List<IRuskinChannel> returnValue = new ArrayList<IRuskinChannel>();
			for (IRuskinChannel channel : measuredChannels) {
				if (!((L2RuskinChannel) channel).isStatusConcealed())
					returnValue.add(channel);
			}
			return returnValue;
		} else {
			return measuredChannels;
		}
	}
	
	public long getMeasurementCount() {
		return measurementCount;
	}

	public long getMeasurementPeriod() {
		return measurementPeriod;
	}
	
	public List<AbstractFEModule> getModules() {
		return modules;
	}
	
	public Integer getNumberOfDiagnosticEvents() {
		// These counts come from the file when a reader is set and from the in-memory lists
		// otherwise, and the reader's long count is narrowed to int.
		return (int) (getDataReader() == null 
					? events.getDiagnosticEvents().size()
					: getDataReader().getNumberOfDiagnosticEvents(id));
	}

	public int getNumberOfDownloadedParts() {
		return numOfParts;
	}
	
	public int getNumberOfErrors() {
		return (int) (getDataReader() == null
				? errors.getErrors().size()
				: getDataReader().getNumberOfErrors(id));
	}

	public int getNumberOfEvents() {
		return (int) (getDataReader() == null
				? events.getAllEvents().size()
				: getDataReader().getNumberOfEvents(id));
	}

	public int getNumberOfSchedules() {
		return schedules.size();
	}
	
	public int getNumberOfStoredParts() {
		return numOfStoredParts;
	}
	
	public double getOffsetFromUTC() {
		return getDataReader() == null ? 0 : getDataReader().getOffsetFromUTC();
	}
	
	public L2Parameters getParameters() {
		return this.parameters;
	}
	
	public String getPartNumber() {
		// Splits the full part number on the literal text "rev", so "AB100revC" gives part "AB100"
		// and revision "C". Without "rev", the whole string is the part and the revision is empty.
		// An unset part number gives empty strings for both.
		return getFullPartNumber().split("rev")[0];
	}
	
	public String getPartNumberRevision() {
		String[] parts = getFullPartNumber().split("rev");
		return parts.length > 1 ? parts[1] : "";
	}

	// Server Refactor - See if this applies to all types of pcal
	public PCalModel getPCalCalibrationPageInformation() {
		return pcalThread.getPcalPageInfo();
	}

	// Server Refactor - See if this applies to all types of pcal
	public Integer getPcalSelectedChannelIndex() {
		return pcalThread.getPcalSelectedChannelIndex();
	}

	// Server Refactor - See if this applies to all types of pcal
	public List<L2RuskinChannel> getPcalSupportedChannels() {
		return pcalThread.getPcalSupportedChannels();
	}

	// Server Refactor - See if this applies to all types of pcal
	public L2RuskinChannel getPcalTemperatureChannel() {
		return pcalThread.getTemperatureChannel();
	}

	public IStaticPlotView getPlotView() {
		return plotView;
	}

	// Server Refactor - Set text boxes with options from a config file and here, rather than in the PCAL classes.
	public String[] getPressureRatingOptions() {
		return pcalThread.getPressureRatingOptions();
	}

	@Override
	public List<ProfileRegion> getProfileRegions() {
		// Spans from this dataset's cached first sample time to its cached last sample time.
		return dataReader.retrieveProfileRegions(id, getFirstSampleTime(), getLastSampleTime());
	}
	
	@Override
	public List<ProfileRegion> getProfileRegions(long start, long end) {
		return dataReader.retrieveProfileRegions(id, start, end);
	}

	@Override
	public List<IRuskinChannel> getRawChannels() {
		// Generation-4 firmware takes raw channels from the main list by their raw flag. Older
		// firmware uses rawChannels, hiding concealed channels from users without developer or
		// factory rights, while those users get the rawChannels field itself.
		if (getFirmwareType().isGeneration4())
			return getRawInstrumentChannels();
		
		if (!(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory())) {
			List<IRuskinChannel> returnValue = new ArrayList<IRuskinChannel>();
			for (IRuskinChannel channel : rawChannels) {
				if (!((L2RuskinChannel) channel).isStatusConcealed())
					returnValue.add(channel);
			}
			return returnValue;
		} else {
			return rawChannels;
		}
	}

    private List<IRuskinChannel> getRawInstrumentChannels() {
		// Factory-role users see every raw channel; everyone else sees only channels whose status
		// is visible. getSystemChannels filters system channels the same way.
		if (RuntimeOptions.hasFactoryRole())
			return getChannels()
					.stream()
					.filter(L2RuskinChannel::isRaw)
					.collect(Collectors.toList());
		else return getChannels()
				.stream()
				.filter(L2RuskinChannel::isRaw)
				.filter(L2RuskinChannel::isStatusVisible)
				.collect(Collectors.toList());
	}

	public String getRealtimeFilenameSuffix() {
		return realtimeFilenameSuffix;
	}

	public RegimesSamplingSchedule getRegimesSamplingSchedule() {
		return regimesSamplingSchedule;
	}
	
	public List<Region> getRegionsByType(int datasetId, RegionType regionType) {
		// Covers the whole time range, from TimeUtils.MINIMUM_RANGE to TimeUtils.MAXIMUM_RANGE.
		return dataReader.retrieveRegions(datasetId, regionType, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
	}

	// TODO: Figure out why this is an odd return value and try to fix this value.
	public boolean getRequiresReload() {
		return requiresReload;
	}

	@Override
	public RskFile getRskFile() {
		return getDataReader().getRskFile();
	}

	/**
	 * Get the sample from the rsk file
	 * 
	 * @param index row number where the sample is located
	 */
	public Sample getSample(int index) {
		return getRskFile().getSample(index);
	}

	public int getMarkerCount(MarkerSeverity severity, Set<MarkerGroup> groups) {
		return getRskFile().getMarkerDao().getMarkerCount(getId(), severity, groups);
	}

	//TODO: Make this work for regimes schedule
	@Override
	public long getSamplePeriod() {
		// With the multi-schedule schema, the first schedule's sampling period is used even when
		// several schedules exist. Otherwise, or when there are no schedules, the inherited period
		// applies.
		if ((hasMultiScheduleSchema()) && !(getSchedules().isEmpty()) ) {
			return getSchedules().get(0).getSamplingPeriod();
		}
		
		return super.getSamplePeriod();
	}
	
	public SamplingMode getSamplingMode() {
		return mode == null ? SamplingMode.UNKNOWN : mode;
	}

	public int getSamplingScheduleHash(int datasetId) {
		return getRskFile().selectSchedules(datasetId).hashCode();
	}

	public List<SamplingSchedule> getSamplingSchedules() {
		// Converts the loaded schedules to instrument form using channel groups read fresh from
		// the file, not the cached channelGroups.
		List<ChannelGroup> channelGroups = getRskFile().getChannelGroups();
		return schedules.stream()
				.map(s -> ScheduleConverter.toInstrumentSchedule(s, channelGroups))
				.collect(Collectors.toList());
	}
	
	public List<Integer> getScheduleIds() {
		return schedules.stream().map(Schedule::getId).collect(Collectors.toList());
	}
	
	/**
	 * Collects the channels of the named groups in order. Repeats are dropped, so a channel shared
	 * by two groups appears once, at its first position.
	 */
	public LinkedHashSet<L2RuskinChannel> getScheduleChannels(List<String> channelGroups) {
		return channelGroups
				.stream()
				.map(l -> getGroupChannels(l))
				.flatMap(Collection::stream)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
	
	public Schedule getSchedule(String scheduleLabel) {
		return getSchedules().stream()
				.filter(s -> s.getLabel().equals(scheduleLabel))
				.findFirst()
				.orElse(null);
	}
	
	public List<String> getScheduleNames() {
		return schedules.stream().map(Schedule::getLabel).collect(Collectors.toList());
	}
	
	public List<Schedule> getSchedules() {
		// Loads this dataset's schedules on the first call when a reader is set. An empty result
		// leaves the list empty, and the next call queries again.
		if (schedules.isEmpty() && dataReader != null) {
			addSchedules(getRskFile().selectSchedules(getId()));
		}
		return schedules;
	}

	public Long getSimulationSamplingPeriod() {
		return simulationSamplingPeriod;
	}
	
	public StreamSettings getStreamSettings()  {
		return streamSettings;
	}
	
	public Integer getSupportedChannelSelectionIndex() {
		if (pcalThread == null)
			return 0;
		return pcalThread.getSupportedChannelSelectionIndex();
	}
	
	public L2ThresholdingInformation getThresholdingInformation() {
		return thresholdingInformation;
	}

	public List<IRuskinChannel> getSystemChannels() {
		if (RuntimeOptions.hasFactoryRole())
			return getChannels()
					.stream()
					.filter(L2RuskinChannel::isSystem)
					.collect(Collectors.toList());
		else return getChannels()
				.stream()
				.filter(L2RuskinChannel::isSystem)
				.filter(L2RuskinChannel::isStatusVisible)
				.collect(Collectors.toList());
	}
	
	public List<Double> getTidalSlopeBuffer(int channelIndex, Sample sample) {
		// Without a reader an empty buffer is returned, which calculateTidalSlopeValue turns into
		// NaN.
		return getDataReader() != null
				? getDataReader().retrieveTidalSlopeBuffer(sample.getScheduleId(), channelIndex, sample.getTimestamp())
				: new ArrayList<Double>();
	}

	public int getTideOrWaveScheduleId() {
		// Multi-schedule files return the id of the first tide or wave schedule, or -1 when there
		// is none. Older files return 1 when the sampling mode is tide or wave, and -1 otherwise.
		return hasMultiScheduleSchema() ?
				(schedules == null ? -1: 
				    schedules
					.stream()
					.filter(s -> s.getMode().isTideSampling() || s.getMode().isWaveSampling() )
					.map(s -> s.getId())
					.findFirst()
					.orElse(-1)) 
				: 
					(getSamplingMode().isTideSampling() || getSamplingMode().isWaveSampling() )
						? 1 
						: -1;
	}
	
	public long getTimeOfDownload() {
		return getDataReader() == null ? 0 : getDataReader().getTimeOfDownload(id);
	}

	/**
	 * Returns the remaining time of the update process.
	 *
	 * @return the remaining time
	 */
	public long getTimeRemaining() {
		return rskUpgradeThread.getTimeRemaining();
	}

	public L2TwistActivationInformation getTwistActivationInformation() {
		return twistActivationInformation;
	}

	public L2Parameters getUIParameters() {
		return uiParameters;
	}
	
	public RSKUVParameters getUVAntifoulingParameters() {
		return uvAntifoulingParameters;
	}

	public RSKValve getValve() {
		return valve;
	}
	
	@Override
	public Float getWaterDensity() {
		return this.parameters.getDensity().floatValue();
	}

	public boolean hasAnnotationType(AnnotationType type) {
		if (getDataReader() == null)
			return false;
		return getDataReader().hasAnnotationType(id, type);
	}

	public boolean hasDataInDownloadsTable() {
		return getDataReader() == null ? false : getDataReader().hasDataInDownloadsTable(id);
	}
	
	public boolean hasDownloadsheaderTable() {
		return getDataReader() == null ? false : getDataReader().tableExists("downloadsheader");
	}
	
	public boolean hasErrorEvents() {
		return events.hasErrorEvents();
	}
	
	public boolean hasGpsRegions(Region datasetBounds) {
		// Combines GPS and CELL_GPS regions over the whole time range and reports whether any of
		// them lies inside the given bounds.
		List<Region> geoRegions = getRegionsByType(id, RegionType.GPS);
		geoRegions.addAll(getRegionsByType(id, RegionType.CELL_GPS));
		List<Region> regions = geoRegions.stream()
				.filter(r -> r.isContainedBy(datasetBounds))
				.collect(Collectors.toList());
		return !regions.isEmpty();
	}

	public boolean hasInformationEvents() {
		return events.hasInformationEvents();
	}
	
	public boolean hasL2Errors() {
		if (dataReader != null && dataReader.hasL2Errors(id))
			return true;
		return false;
	}

	public boolean hasMarkers() {
		// Needs a data reader. Returns true when the file holds at least one event or error for
		// this dataset.
		if (getDataReader().getNumberOfEvents(id) + getDataReader().getNumberOfErrors(id) > 0)
			return true;
		return false;
	}

	public boolean hasMemoryImage() {
		// Only these database types count as holding a memory image. Any other type, or an unset
		// type, gives false.
		final EnumSet<DBType> validTypes = EnumSet.of(
				DBType.FULL, 
				DBType.CCAL, 
				DBType.TCAL, 
				DBType.PCAL,
				DBType.PCALDEEP,
				DBType.PCALDEADWEIGHT,
				DBType.PCAL_KW
				);
		return validTypes.contains(getDbType());
	}

	@Override
	public boolean hasMultipleSchedules() {
		if (getSchedules().size() > 1) {
			return true;
		}
		
		return false;
	}
	
	public boolean hasPcalColdWaterRegion() {
		return pcalThread.hasColdWaterRegion();
	}
	
	public boolean hasSamples() {
		if (getNSamples() > 0) {
			return true;
		}
		return false;
	}
	
	public boolean hasSupportedPcalChannels() {
		return pcalThread.hasSupportedPcalChannels();
	}

	public boolean hasTideSampling() {
		// Checks both the single sampling mode and each loaded schedule, so a multi-schedule file
		// with one tide schedule counts. hasWaveData and hasWaveSampling use the same pattern.
		if (getSamplingMode().isTideSampling() || 
				(schedules != null && schedules.stream().anyMatch(s -> s.getMode().isTideSampling())))
			return true;
		return false;
	}

	@Override
	public boolean hasWaveData() {
		if (super.hasWaveData() || 
				getSamplingMode().isWaveType() || 
				(schedules != null && schedules.stream().anyMatch(s -> s.getMode().isWaveType())))
			return true;
		return false;
	}

	public boolean hasWaveSampling() {
		if (getSamplingMode().isWaveSampling() || 
				(schedules != null && schedules.stream().anyMatch(s -> s.getMode().isWaveSampling())))
			return true;
		return false;
	}
	
	public void initializePcal(Integer supportedChannelIndex) {
		if (pcalThread == null)
			return;
		pcalThread.generateData(getId(), supportedChannelIndex);
	}

	@Override
	public void initializeTypes() {
		generateDerivedChannels();
		areTypesInitialized = true;
	}

	@Override
	public void int2dataset() {
		if (progressListener != null)
			progressListener.handleIOProgress(new IOProgressEvent(this, IOProgressEventType.PARSING_CHANNEL_ADDED));
	}

	public boolean isAverageSampling() {
		return getSamplingMode().isAverageSampling();
	}
	
	public boolean isBPRzero() {
		return Product.isBPR3zero(getPartNumber());
	}

	public boolean isBurstSampling() {
		return getSamplingMode().isBurstSampling();
	}

	public boolean isContinuousSampling() {
		return getSamplingMode().isContinuousSampling();
	}

	public boolean isDeveloperFirmwareVersion() {
		return isDeveloperFirmwareVersion;
	}

	public boolean isDirectionalSampling() {
		return getSamplingMode().isDirectionalSampling();
	}

	public boolean isFetchedChannel(int channelIndex) {
		final boolean factoryAuthentication = RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory();

		// A channel is fetched unless its status is quiet. A quiet channel is still fetched for
		// developer and factory users when it is also concealed and not ignored. For example,
		// quiet, concealed and not ignored means fetched for a factory user and skipped for
		// others.
		return !(getChannel(channelIndex).isStatusQuiet() &&
				!(factoryAuthentication &&
						getChannel(channelIndex).isStatusConcealed() &&
						!getChannel(channelIndex).isStatusIgnored()));
	}
	
	public boolean isFull() {
		return getDbType().isFull();
	}

	public boolean isGen4Instrument() {
		// Recognises generation-4 loggers by a superscript four in the model name.
		return getLoggerModel().contains("⁴");
	}

	@Override
	public boolean hasMultiScheduleSchema() {
		// Files at version 3.0.0 or later use the multi-schedule schema. setDBVersion must have
		// been called first, because a null version throws here.
		return !getDBVersion().isEarlierThan(DBVersion.V_3_0_0);
	}

	public boolean isIndexBased() {
		final RskFile rskFile = getRskFile();
		if (rskFile != null && rskFile.isIndexedBased())
			return true;
		return false;
	}
	
	public boolean isInitializingPcal() {
		// Reports true both while the thread is processing and when no thread is installed.
		if (pcalThread == null || pcalThread.isProcessing())
			return true;
		return false;
	}

	@Override
	public boolean isRebuildable() {
		// Needs a rebuildable database type and data in the downloads table; an unset type gives
		// false.
		if (getDbType() != null && getDbType().isRebuildable() && hasDataInDownloadsTable())
			return true;
		return false;
	}

	public boolean isRegimeSampling() {
		return getSamplingMode().isRegimeSampling();
	}

	public boolean isReprocessingData() {
		// Returns false only when a reader exists and reports that it is not reprocessing; with no
		// reader it returns true.
		if (dataReader != null && !dataReader.isReprocessingData())
			return false;
		return true;
	}
	
	@Override
	public boolean isSecondaryCalibrationFile() {
		// Membership in this set marks a secondary calibration file. Compared with hasMemoryImage,
		// the set adds RADIOMETER_CALIBRATION and leaves out FULL, TCAL and PCALDEADWEIGHT.
		return EnumSet.of(DBType.CCAL, DBType.PCAL, DBType.PCALDEEP, DBType.PCAL_KW, DBType.RADIOMETER_CALIBRATION).contains(getDbType());
	}

	public boolean isSimulationMode() {
		return isSimulationMode;
	}
	
	public boolean isTideSampling() {
		return getSamplingMode().isTideSampling();
	}
	
	public boolean isUpgrading() {
		// True only while an upgrader created by startUpdate is still running.
		if (rskUpgradeThread != null && rskUpgradeThread.isAlive())
			return true;
		return false;
	}

	public boolean isUsingDeploymentCalibrations() {
		return getDataReader() == null ? false : getDataReader().isUsingDeploymentCalibrations();
	}
	
	public boolean isWaveSampling() {
		return getSamplingMode().isWaveSampling();
	}
	
	public void loadDeploymentCalibrations() {
		for (IL2Calibration calibration : dataReader.retrieveDeploymentCalibrations()) {
			// Deployment calibrations carry one-based channel indices, and each one is set as the
			// matching channel's temporary calibration.
			getChannel(calibration.getChannelIndex() - 1).setTemporaryCalibration(calibration);
		}
	}
	
	public boolean loadPlotView() {
		return loadPlotView;
	}
	
	public void populateDataSamplesFromIndices(int start, int end) {
		if (getDataReader() == null)
			return;
		getDataReader().populateDataSamplesFromIndices(start, end);
	}
	
	public void populateSamples(long start, long end) {
		if (dataReader != null)
			dataReader.populateSamples(start, end);
	}

	// Server Refactor - See if this applies to all types of pcal
	public void refreshCurrentData() {
		dataReader.refreshCurrentData();
	}
	
	public void reloadSchedules() {
		// Channel groups are cleared together with schedules so that both are reloaded from the
		// file. Groups are refetched lazily by getChannelGroups, while schedules are refetched
		// here when a reader is set.
		schedules.clear();
		channelGroups.clear();
		if (dataReader != null)
			addSchedules(getRskFile().selectSchedules(getId()));
	}
	
	public void reloadChannels(int datasetId, int instrumentId) {
		// Clear and refill the existing lists rather than reallocating them.
		channels.clear();
		rawChannels.clear();
		measuredChannels.clear();
		derivedChannels.clear();
		// Resetting the order and the barometer cache forces both to be rebuilt for the new
		// channel set.
		channelCalculationOrder = null;

		invalidateBarometerCache();

		// Without a reader, the dataset is left with no channels.
		if (getDataReader() == null)
			return;
		getDataReader().populateChannels(datasetId, instrumentId);
		generateDerivedChannels();
	}

	/**
	 * Return the barometer value at a specified timestamp on this dataset's logger.
	 * This is used to correct the values of certain types of derived channels for
	 * atmospheric pressure changes.
	 *
	 * @param timestamp the timestamp at which the barometer value is desired
	 * @return the barometer value
	 */
	public double getBarometerValueAt(long timestamp) {
		// Synchronize in order to read the barometerLookup variable safely
		
		Map<Long, Double> local = barometerLookup;

		// Double-checked loading: the volatile field is read once into a local variable. Only when
		// it is null does the thread lock the dataset, check again and load the whole lookup map
		// from the file, so concurrent first callers load it once. invalidateBarometerCache sets
		// it back to null to force a reload.
		if (local == null)
		{
			synchronized (this) {
				local = barometerLookup;
				if (local == null)
				{
					local = this.getRskFile().getBarometerLookup();
					barometerLookup = local;
				}
			}
		}
			
		// Lookup is by exact timestamp. A timestamp with no barometer entry gives NaN, not an
		// interpolated value.
		Double v = local.get(timestamp);
		
		if (v == null) 
			return Double.NaN;
		
		return v;
	}
	
	public boolean hasBarometerData() {
		if (getDataReader() != null && getRskFile().hasBarometerData())
			return true;
		return false;
	}

	public void invalidateBarometerCache() {
		barometerLookup = null;
	}

	public void removeAllEvents(Set<L2EventType> types) {
		List<IL2Event> removals = new ArrayList<>();
		// Removes matching events from the in-memory list and then from the file; a data reader
		// must be set.
		for (IL2Event event : events.getAllEvents()) {
			if (types.contains(event.getEvent()))
				removals.add(event);
		}
		events.getAllEvents().removeAll(removals);
		dataReader.removeEvents(id, types);
	}

	public void removeAllRegions(Set<RegionType> types) {
		dataReader.removeRegions(id, types);
	}
	
	
	/**
	 * Remove a derived channel.
	 * @param channel A derived channel to remove.
	 */
	@Override
	public void removeChannel(IRuskinChannel channel) {
		// Removes only derived channels, and only the first equal entry in derivedChannels; the
		// channels list and the calculation order are left as they are.
		if (((L2RuskinChannel) channel).isDerived()) {
			for (int i = 0, derivedChannelCount = getDerivedChannelCount(); i < derivedChannelCount; i++) {
				if (getDerivedChannel(i).equals(channel)) {
					derivedChannels.remove(i);
					return;
				}
			}
		}
	}

	public List<IL2Event> retrieveAllEvents() {
		return dataReader.retrieveAllEvents(id);
	}

	public List<IL2Event> retrieveAllWaveEvents() {
		return dataReader.retrieveAllWaveEvents();
	}
	
	public L2Burst retrieveBurst(int channelIndex, long timestamp) {
		if (dataReader != null)
			return dataReader.retrieveBurst(channelIndex, timestamp);
		return null;
	}

	public L2Burst retrieveBurst(int channelIndex, int index) {
		if (dataReader != null)
			return dataReader.retrieveBurst(id, channelIndex, index);
		return null;
	}
	
	public L2Burst retrieveBurstForTimeRange(int scheduleId, int channelIndex, long start, long end) {
		if (dataReader != null)
			return dataReader.retrieveBurstForTimeRange(scheduleId, channelIndex, start, end);
		return null;
	}
	
	public List<CastRegion> retrieveCastRegions(int datasetId, long start, long end) {
		return dataReader.retrieveCastRegions(datasetId, start, end);
	}
	
	public List<Sample> retrieveDataSamples(long start, int numberOfSamples) {
		if (dataReader != null)
			return dataReader.retrieveDataSamples(start, numberOfSamples);
		return new ArrayList<Sample>();
	}

	public IL2Calibration[] retrieveDeploymentCalibrations() {
		return dataReader.retrieveDeploymentCalibrations();
	}

	public List<Region> retrieveRegions(RegionType type, long start, long end) {
		return getDataReader().retrieveRegions(id, type, start, end);
	}
	
	public Set<Annotation> retrieveAnnotations(AnnotationType annotationType, long start, long end) {
		return getDataReader().retrieveAnnotations(annotationType, start, end);
	}

	public List<Sample> retrieveSamples(long start, long end) {
		if (dataReader != null)
			return dataReader.retrieveSamples(start, end);
		return new ArrayList<Sample>();
	}
	
	public Integer retrieveSizeOfDownload(int datasetId) {
		if (dataReader != null)
			return dataReader.retrieveSizeOfDownload(datasetId);
		return null;
	}
	
	public void revertUIParameters() {
		// Replaces the UI copy with a fresh copy of the active parameters, discarding edits. Until
		// this or a setParameters call runs, the UI parameters are the same object as the active
		// ones.
		this.uiParameters = new L2Parameters(this.parameters);
	}
	
	public void saveAnnotation(int datasetId, Annotation annotation) {
		getRskFile().saveAnnotation(datasetId, annotation);
	}

	public void saveCalibrationProperties(Map<String, String> calibrationProperties) {
		getRskFile().getCalibrationFileManager().insertCalibrationProperties(calibrationProperties);
	}
	
	public void setActiveBurstIndex(Integer index) {
		activeBurstIndex = index;
	}

	public void setAnticipatedUpgradeTime(long time) {
		anticipatedUpgradeTime = time;
	}

	public void setArePartSizesSimilar(boolean similarPartSizes) {
		this.similarPartSizes = similarPartSizes;
	}

	public void setBurstingCount(long burstingCount) {
		this.burstingCount = burstingCount;
	}

	public void setBurstingInterval(long burstingIntervalInMillis) {
		this.burstingInterval = burstingIntervalInMillis;
	}

	public void setCcalThread(ConductivityCalibrationDataInitialization info) {
		this.cCalInfo = info;
	}

	public void setDataReader(RSKDBReader rskdbReader) {
		this.dataReader = rskdbReader;
	}
	
	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}

	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}

	public void setDBVersion(IDBVersion version) {
		this.dbVersion = version;
	}

	public void setDeveloperFirmwareVersion(boolean isDeveloperVersion) {
		this.isDeveloperFirmwareVersion = isDeveloperVersion;
	}

	public void setDirectionalSamplingSchedule(DirectionalSamplingSchedule info) {
		this.directionalSamplingSchedule = info;
	}

	public void setDynamicCorrectionParams(DynamicCorrectionParams dynamicCorrectionParams) {
		this.dynamicCorrectionParams = dynamicCorrectionParams;
	}
	
	public void setFileSize(long length) {
		fileSize = length;
	}

	public void setFirmwareType(FirmwareType firmwareType) {
		this.firmwareType = firmwareType;
	}

	public void setFirstSampleIndex(Integer index) {
		firstSampleIndex = index;
	}

	public void setGateCondition(GateCondition gate) {
		this.gateCondition = gate;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public void setInstrumentId(int instrumentId) {
		this.instrumentId = instrumentId;
	}

	public void setIsSimulationMode(boolean isSimulationMode) {
		this.isSimulationMode = isSimulationMode;
	}	
	public void setL2Errors(final List<IL2Error> errors) {
		// Do nothing here.
	}

	public void setLargestPartGap(int partGap) {
		this.largestPartGap = partGap;
	}

	@Override
	public void setLiveDataReader(LiveRSKDBReader liveRSKDBReader) {
		this.dataReader = liveRSKDBReader;
	}
	
	public void setLoadPlotview(boolean loadPlotview) {
		this.loadPlotView = loadPlotview;
	}
	
	@Override
	public void setLoggingStart(long loggingStart) {
		super.setLoggingStart(loggingStart);
		// Everything here is treated as GMT
		this.normalizedTimeZone = TimeZone.getTimeZone("GMT");
	}

	public void setMeasurementCount(long measurementCount) {
		this.measurementCount = measurementCount;
	}

	public void setMeasurementPeriod(long measurementPeriod) {
		this.measurementPeriod = measurementPeriod;
	}
	
	public void setNumberOfDownloadedParts(int numOfParts) {
		this.numOfParts = numOfParts;
	}

	public void setNumberOfStoredParts(int numOfParts) {
		this.numOfStoredParts = numOfParts;
	}
	
	public void setParameters(L2Parameters parameters) {
		// Stores a copy and gives the UI its own second copy, so edits to the UI parameters leave
		// the active parameters unchanged. Those edits are written by updateParametersInRSK.
		this.parameters = new L2Parameters(parameters);
		this.uiParameters = new L2Parameters(this.parameters);
	}

	public void setParameters(Parameters parameters, double altitude) {
		if (parameters == null) {
			// With no stored parameters, defaults are used and the altitude becomes the instrument
			// height, with NaN treated as 0.
			this.parameters = new L2Parameters();
			this.parameters.setInstrumentHeight(Double.isNaN(altitude) ? 0 : altitude);
		} else {
			this.parameters = new L2Parameters(parameters, altitude);
		}
		this.uiParameters = new L2Parameters(this.parameters);
	}

	public void setPartNumber(String part) {
		this.partNumber = part;
	}
	
	// Server Refactor - See if this applies to all types of pcal
	public void setPcalPageInfo(PCalModel pcalPageInfo) {
		pcalThread.setPcalPageInfo(pcalPageInfo);
	}

	public void setPcalThread(PcalCalibrationInformationInitialization thread) {
		pcalThread = thread;
	}

	public void setPlotView(IStaticPlotView view) {
		plotView = view;
	}

	public void setRealtimeFilenameSuffix(String realtimeFilenameSuffix) {
		// Null is stored as an empty suffix, so callers can append it to file names directly.
		this.realtimeFilenameSuffix = (realtimeFilenameSuffix == null) ? "" : realtimeFilenameSuffix;
	}

	public void setRegimesSamplingSchedule(RegimesSamplingSchedule regimesInformation) {
		this.regimesSamplingSchedule = regimesInformation;
	}

	public void setRequiresReload(boolean b) {
		this.requiresReload = b;
	}

	public void setSamplingMode(SamplingMode mode) {
		this.mode = mode;
	}
	
	public void setSimulationSamplingPeriod(long simulationSamplingPeriod) {
		this.simulationSamplingPeriod = simulationSamplingPeriod;
	}

	public void setStreamSettings(StreamSettings streamSettings) {
		this.streamSettings = streamSettings;
	}
	
	public void setThresholdingInformation(L2ThresholdingInformation thresholding) {
		this.thresholdingInformation = thresholding;
	}

	public void setTwistActivationInformation(L2TwistActivationInformation twist) {
		this.twistActivationInformation = twist;
	}

	public void setUVAntifoulingParameters(RSKUVParameters parameters) {
		this.uvAntifoulingParameters = parameters;
	}

	public void setValve(RSKValve valve) {
		this.valve = valve;
	}
	
	public void startReprocessData() {
		dataReader.startReprocessData();
	}
	
	public void startUpdate(String filename) {
		startUpdate(filename, this);
	}
	
	public void startUpdate(String filename, RSKDataset dataset) {
		// Each call creates and starts a new upgrader thread and replaces the reference to any
		// earlier one.
		rskUpgradeThread = new RskFileUpgrader(filename, dataset);
		rskUpgradeThread.start();
	}
	
	public void stopPCal() {
		if (pcalThread != null) {
			pcalThread.scheduleStop();
			// scheduleStop asks the thread to finish and the join waits at most one second. The
			// reference is dropped even if the thread is still running, and an interrupt during
			// the wait is restored on the current thread.
			try {
				// Wait one second for the thread to stop
				pcalThread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			pcalThread = null;
		}
	}

	public void storeCalibrationChanges() {
		List<IL2Calibration> changes = new ArrayList<IL2Calibration>();
		// Channels whose temporary calibration differs from the current one have it promoted with
		// useTemporaryCalibration and collected; channels with no current calibration are skipped.
		// All changes are then written in one addCalibrations call, which happens even when the
		// array is empty.
		for (L2RuskinChannel channel : getChannels()) {
			if (channel.getCalibration() != null &&
					!channel.getCalibration().equals(channel.getTemporaryCalibration())) {
				changes.add(channel.getTemporaryCalibration());
				channel.useTemporaryCalibration();
			}
		}
		addCalibrations(changes.toArray(new IL2Calibration[changes.size()]));
	}
	
	public GeneralCalibrationCertificateInformation toCalibrationCertificateInformation() {
		GeneralCalibrationCertificateInformation information = new GeneralCalibrationCertificateInformation();
		information.setFileName(getFilename());
		// The issue date is the time of the call, and the measurement date comes from
		// getCalibrationDate.
		information.setIssueDate(System.currentTimeMillis());
		information.setMarketingName(getLoggerModel());
		information.setMeasurementDate(getCalibrationDate());
		information.setOperator(RuntimeOptions.getOperator());
		information.setSerialNumber(Integer.toString(getLoggerSerial().intValue()));
		return information;
	}

	public void updateDeploymentComment(String text) {
		if (dataReader != null)
			dataReader.updateDeploymentComment(id, text);
	}

	public void updateParametersInRSK() {
		dataReader.updateParametersInRSK(uiParameters);
	}

	public void updatePartFromSalesforce() {
		try {
			// Looks the part number up in Salesforce by serial number. On failure the error is
			// logged and the stored part number stays as it was.
			String part = SalesforceManager.getInstrumentPartNumber(getLoggerSerial().toString());
			setPartNumber(part);
		} catch (SalesforceException e) {
			LOG.error(e.getMessage(), e);
		}
		
	}

	public void updatePlateaus() {
		pcalThread.updatePlateaus(id);
	}

	public void updateStatsForPcalPoints() {
		pcalThread.updateStatsForAllPoints(id);
	}
	
	public void useDeploymentCalibrations() {
		dataReader.useDeploymentCalibrations();
	}
	
	@Override
	public String valueToHex(double doubleValue) {
		double binValue;
		// Scales by 0x40000000, which is 2^30. Positive values round half up and negative ones
		// truncate toward zero: 0.5 becomes 536870912.5, which is cast to 536870912, or
		// 0x20000000. The int cast saturates, so 2.0 and above give 2147483647.
		if (doubleValue < 0) {
			binValue = (int) (doubleValue * 0x40000000);
		} else {
			binValue = (int) (doubleValue * 0x40000000 + 0.5);
		}
		HexNumberFormat hexFormatter = new HexNumberFormat(8);
		String hex = hexFormatter.format(binValue);
		// Keeps the first two characters of the formatted string and its last eight, dropping any
		// digits between them.
		return hex.substring(0, 2) + hex.substring(hex.length() - 8);
	}

	/**
	 * Computes an order in which the given channels must be calculated so that the
	 * input dependencies of calibrations are obeyed. This is done so that, e.g.,
	 * temperature is calculated before conductivity. Raw samples are the starting
	 * point of this order.
	 * 
	 * Channels whose dependencies cannot be resolved are appended at the end.
	 * 
	 * @return an array that will hold the order in which to calculate the channels
	 */
	private int[] determineChannelCalculationOrder(List<L2RuskinChannel> channels) {
		// Make a copy of the given channel list so we can modify it
		final List<L2RuskinChannel> channelsToProcess = new ArrayList<>(channels.stream().filter(Objects::nonNull).collect(Collectors.toList()));
		// Processed entries are one-based while the order is built and shifted to zero-based at
		// the end.
		final List<Integer> channelsProcessed = new ArrayList<>(channelsToProcess.size());
		boolean hasSeenChange;
		// Repeats passes until one places nothing or every channel is placed. Example: channel 1
		// depends on channel 2, which depends on nothing. The first pass places 2 and the second
		// places 1, giving [1, 0] after the shift.
		do {
			hasSeenChange = determineChannelCalculationOrderPass(channelsToProcess, channelsProcessed);
		} while (hasSeenChange && channelsProcessed.size() != channelsToProcess.size());
		// Channels left after the last pass, such as two that depend on each other or one that
		// depends on itself, are appended in list order.
		if (channelsProcessed.size() != channelsToProcess.size()) {
			LOG.error("Could not determine processing order of all channels; calculating the unresolved ones last.");
			for (int i = 0; i < channelsToProcess.size(); i++)
				if (channelsToProcess.get(i) != null)
					channelsProcessed.add(i + 1);
		}
		int[] order = new int[channelsProcessed.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = channelsProcessed.get(i) - 1;
		return order;
	}

	/**
	 * Sets all channels that have their calibration dependencies resolved as
	 * processed in the channel list. channelsProcessed is updated with indices of
	 * now resolved channels and channelsToProcess is updated or calibration
	 * dependencies of remaining channels.
	 * 
	 * @param channelsToProcess
	 *            a list to iterator over. All items may be overwritten (e.g. set to
	 *            null)
	 * @param channelsProcessed
	 *            a list of channels that are already processed
	 * @return true if new channels were processed
	 */
	private boolean determineChannelCalculationOrderPass(List<L2RuskinChannel> channelsToProcess,
			List<Integer> channelsProcessed) {
		boolean hasSeenChange = false;
		for (int i = 0; i < channelsToProcess.size(); i++) {
			if (channelsToProcess.get(i) == null)
				continue;
			// Obtain dependencies or an empty list
			final List<Integer> dependencies = (channelsToProcess.get(i).getCalibration() == null
					|| channelsToProcess.get(i).getCalibration().getCorrectionChannelIndices() == null)
							? Arrays.asList() // return an empty list
							: Arrays.stream(channelsToProcess.get(i).getCalibration().getCorrectionChannelIndices())
									.boxed().collect(Collectors.toList()).stream()
									.filter(v -> v != null && v >= 1 && v <= channelsToProcess.size())
									.collect(Collectors.toList());

			// Dependency indices outside 1 to the list size were dropped above, so an index that
			// names no channel does not block a channel. A channel placed in this pass is already
			// in channelsProcessed when later channels of the same pass are checked, so a forward
			// chain resolves in one pass.
			if (dependencies.isEmpty() || channelsProcessed.containsAll(dependencies)) {
				channelsProcessed.add(i + 1);
				channelsToProcess.set(i, null);
				hasSeenChange = true;
			}
		}
		return hasSeenChange;
	}

	private void generateDerivedChannels() {
		// Generation-4 firmware gets no generated derived channels, and its channel lists are left
		// as they are.
		if (getFirmwareType().isGeneration4())
			return;
		// Generate derived channels
		DerivedChannelFactory factory = new DerivedChannelFactory(
				getChannels().toArray(new L2RuskinChannel[getChannels().size()]), getParameters(), false, false, isBPRzero());
		factory.addDerivedChannels(12);

		// Add derived channels to this dataset
		clearChannels();
		// The factory's list replaces the current channels. After clearChannels, each returned
		// channel is re-added through addChannel, which rebuilds the measured, raw and derived
		// lists.
		for (L2RuskinChannel channel : factory.getChannels()) {
			addChannel(channel);
		}
		// The order must be recomputed because channel positions and dependencies may have
		// changed.
		channelCalculationOrder = null;
	}
	
	private int[] reverse(int[] forward) {
		int[] reverse = new int[forward.length];
		for (int i = 0; i < reverse.length; i++) {
			reverse[i] = forward[forward.length - 1 - i];
		}
		return reverse;
	}

	@Override
	protected String generateKey(IRuskinChannel channel) {
		if (!(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory())) {

			int concealedChannels = 0;
			// Filter the channels by concealed status
			for (L2RuskinChannel temp : channels) {
				if (temp.isStatusConcealed()) {
					concealedChannels += 1;
				}
			}
			// For ordinary users, keys are numbered by visible channels only: with 5 channels of
			// which 2 are concealed, the next key is "4: name" instead of "6: name".
			return (channels.size() - concealedChannels + 1) + ": " + channel.getName();
		}
		return (channels.size() + 1) + ": " + channel.getName();
	}


	public int[] getMeasuredChannelIndices() {
		// Reads each channel's own stored index from the role-filtered measured list, not its
		// position in that list.
		return getMeasuredChannels().stream().mapToInt(c -> ((L2RuskinChannel) c).getIndex()).toArray();
	}
}
