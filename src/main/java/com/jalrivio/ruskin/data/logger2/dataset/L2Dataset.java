/*
 * Holds one logger dataset with a single instrument and a single schedule, and passes most data
 * queries to an attached RSKDBReader. When no reader is set, it falls back to in-memory event and
 * error lists, or to empty, zero or null results. Added channels are sorted into measured channels
 * (each with a raw mirror and its own burst list) and derived channels, and all of them also go
 * into one combined list. Derived channels are built once by a factory. Sample conversions walk
 * the channels in a dependency order taken from each calibration's correction channel indices, and
 * that order is cached until the channels are regenerated. Outside a developer or factory runtime,
 * concealed channels are left out of listings, labels and exports, and the PCal and file-writer
 * threads must be attached before the methods that delegate to them are used.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.calibration.radiometer.RadiometerCalibrationModel;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationDataInitialization;
import com.jalrivio.ruskin.data.factory.generation3.Product;
import com.jalrivio.ruskin.data.filewriters.IRSKFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RSKFileDataWriter;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.DirectionalSamplingInformation;
import com.jalrivio.ruskin.data.logger2.IL2Error;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;
import com.jalrivio.ruskin.data.logger2.L2Errors;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.L2Events;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.L2GateCondition;
import com.jalrivio.ruskin.data.logger2.L2RegimesInformation;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.data.pcal.PcalCalibrationInformationInitialization;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jfree.chart.util.HexNumberFormat;

/**
 * Adds its own combined channels list to the base class lists measuredChannels, rawChannels and
 * derivedChannels; addChannel and clearChannels keep all of them in step.
 */
public class L2Dataset extends RuskinDataset{

	private static final Logger LOG = Logger.getLogger(L2Dataset.class);
	/** An L2 file holds one instrument and one schedule. */
	private static final int L2_INSTRUMENT_ID = 1;
	private static final int L2_SCHEDULE_ID = 1;
	private int activeBurstIndex = 0;

	private long anticipatedUpgradeTime = 0;
	/**
	 * Cache for getBurstingDuration; null means the value has not been computed yet.
	 */
	private Long averagingDuration;
	private long burstingCount = 0;
	/**
	 * Held in milliseconds, as the setter's parameter name says; calculateTidalSlopeValue divides
	 * it by 60000 to get minutes.
	 */
	private long burstingInterval = 0;
	/**
	 * Holds one burst list per measured channel, appended by addChannel in the same order as
	 * measuredChannels.
	 */
	private final List<List<IBurst>> bursts;
	private ConductivityCalibrationDataInitialization cCalInfo;
	private CalibrationModel calibrationModel;
	private RadiometerCalibrationModel radiometerCalibrationModel;
	/**
	 * Cached result of determineChannelCalculationOrder; a null or empty value forces a
	 * recomputation, and generateDerivedChannels resets it to null.
	 */
	private int[] channelCalculationOrder = null;
	protected List<L2RuskinChannel> channels;
	private RSKDBReader dataReader;
	private DBType dbType;
	private IDBVersion dbVersion;
	private DirectionalSamplingInformation directionalSamplingInformation = new DirectionalSamplingInformation(false);
	private boolean displayDiagnostics = false;
    private boolean displayErrors = true;
    private boolean displayEvents = true;
	private L2Errors errors = new L2Errors();
	private L2Events events = new L2Events();
	private long fileSize;
	protected L2FirmwareType firmwareType;
	private int firstSampleIndex = 0;
	private L2GateCondition gateCondition;
	private boolean isDeveloperFirmwareVersion;
	private boolean isSimulationMode = false;
	private int largestPartGap;
	private boolean loadPlotView = false;
	private L2SamplingMode mode;
	private int numOfParts;
	private int numOfStoredParts;
	private L2Parameters parameters = new L2Parameters();
	private RSKValve valve = new RSKValve(false);
	private PcalCalibrationInformationInitialization pcalThread = null;
	private IStaticPlotView plotView;
	private L2RegimesInformation regimesInformation = new L2RegimesInformation(false);
	private IRSKFileDataWriter rskWriteThread;
	private boolean similarPartSizes = true;
	private long simulationSamplingPeriod = 0;
	private L2ThresholdingInformation thresholdingInformation = new L2ThresholdingInformation(false);
	private L2TwistActivationInformation twistActivationInformation = new L2TwistActivationInformation(false);
	/**
	 * Starts as the very same object as parameters, so edits made through getUIParameters reach
	 * parameters until setParameters or revertUIParameters puts a new object here.
	 */
	private L2Parameters uiParameters = parameters;
	private String partNumber;

	public L2Dataset() {
		// The field initializers already create events and errors; the lines below replace them
		// with new empty instances before the version is read from a JVM system property.
		super();
		this.channels = new ArrayList<>();
		this.bursts = new ArrayList<>();
		this.events = new L2Events();
		this.errors = new L2Errors();
		initDefaultRuskinVersion();
	}

	public void addCalibrations(final IL2Calibration[] changes) {
		// Requires a data reader; every calibration is recorded against the single instrument id.
		this.dataReader.addCalibrations(L2_INSTRUMENT_ID, changes);
	}

	@Override
	public void addChannel(final IRuskinChannel channel) {
		// A measured channel gets a raw mirror and an empty burst list, so rawChannels,
		// measuredChannels and bursts grow together, while a derived channel goes only to
		// derivedChannels; both kinds are then appended to channels.
		if (((L2RuskinChannel) channel).isMeasured()) {
			this.measuredChannels.add(channel);
			L2RawChannel raw = new L2RawChannel((L2RuskinChannel) channel);
			this.rawChannels.add(raw);
			this.bursts.add(new ArrayList<>());
		} else {
			this.derivedChannels.add(channel);
		}
		this.channels.add((L2RuskinChannel) channel);

	}

	public void addEvents(final List<IL2Event> events) {
		this.events.addEvents(events);
	}

	public void addL2Errors(final List<IL2Error> errors) {
		this.errors.addErrors(errors);
	}

	public void addRegion(Region region) {
		// Without a data reader the region is dropped without notice.
		if (this.getDataReader() != null) {
			this.getDataReader().addRegion(region);
		}

	}

	public boolean areDiagnosticsDisplayed() {
		return this.displayDiagnostics;
	}

	public boolean areErrorsDisplayed() {
		return this.displayErrors;
	}

	public boolean areEventsDisplayed() {
		return this.displayEvents;
	}

	public boolean arePartSizesSimilar() {
		return this.similarPartSizes;
	}

	public Sample calculateDerivedSampleValues(final Sample scan) {
		// A null sample is passed straight back as null.
		if(scan == null) {
			return null;
		}

		// Channels are walked in dependency order, so a value computed early is already in the
		// sample when later channels read it. Readings are one-based, hence index + 1. Only
		// readings that are NaN or infinite are filled, and tidal slope and wave channels are
		// skipped. The sample passed in is changed in place and also returned.
		for (int i = 0; i < this.getChannelCalculationOrder().length; i++) {// process channels arrayList
			final int index = this.getChannelCalculationOrder()[i];
			if (!Double.isFinite(scan.getReading(index + 1)) && !this.getChannel(index).isTidalSlopeChannel() && !this.getChannel(index).isWaveChannel()) {
                scan.setReading(index + 1, this.getChannel(index).calculate(this, scan));
            }
		}

		return scan;
	}

	public Sample calculateFromRaw(final Sample raw) {
		// Works on a copy, so the caller's raw sample keeps its values.
		final Sample s = new Sample(raw);

		for (int i = 0; i < this.getChannelCalculationOrder().length; i++) {// process channels arrayList
			final int index = this.getChannelCalculationOrder()[i];
			final IL2Calibration calibration = this.getChannel(index).getCalibration();

			// Only non-derived channels that have a calibration are recomputed. Because s is
			// updated as the loop runs, a channel that corrects against another channel sees that
			// channel's reading already converted earlier in the order.
			if (calibration != null && !this.getChannel(index).isDerived()) {
				s.setReading(index + 1, this.getChannel(index).calculate(this, s));
			}
		}

		return s;
	}

	public double calculateHeadValue() {
		return this.pcalThread.calculateCoreHeadValue(getId());
	}

	public double calculatePatm() {
		return this.pcalThread.calculateCorePatm();
	}

	public double calculateTidalSlopeValue(final List<Double> buffer) {
		double sum = 0;
		// Fixed weights; the loop below uses only the entries at even positions.
		final double[] coeff = {
				-0.010292142,
				0,
				-0.014320589,
				0,
				-0.032075668,
				0,
				-0.260125065,
				0,
				0.260125065,
				0,
				0.032075668,
				0,
				0.014320589,
				0,
				0.010292142};
		// Steps through i = 0, 2, ..., 14 and reads buffer entry i each time (depthIndex works out
		// to i), so the buffer needs at least 15 entries. A shorter buffer, an empty buffer or any
		// null entry among those read gives NaN.
		for (int i = 0; i < coeff.length; i += 2) {
			final int depthIndex = 7 + i - 7;
			if (depthIndex < 0 || depthIndex >= buffer.size()) {
				return Double.NaN;
			}
			final Number depth = buffer.get(depthIndex);
			if (depth == null) {
				return Double.NaN;
			}
			sum += depth.doubleValue() * coeff[i];
		}
		// The interval is in milliseconds. For example, 600000 ms gives mins = 10, so the result
		// is sum * 60 / 10 = sum * 6. A zero interval makes the double division give an infinite
		// or NaN value.
		final double mins = this.getBurstingInterval() / 60000.0;
		return sum * 60 / mins;
	}

	public Sample calculateVoltageRatios(final Sample s) {
		// Copies the sample and fills in its missing derived readings. It then inverts channels in
		// reverse dependency order, so each channel's calculateRaw still sees the engineering
		// values of the channels it depends on, because those are converted later.
		final Sample raw = new Sample(s);
		this.calculateDerivedSampleValues(raw);
		for (final int index : this.reverse(this.getChannelCalculationOrder())) {
			this.getChannel(index).isDerived();
			raw.setReading(index + 1, this.getChannel(index).calculateRaw(this, raw));
		}
		return raw;
	}

	public void cancelUpdate() {
		// Requires startUpdate to have created the writer thread first.
		this.rskWriteThread.cancel();
	}

	@Override
	public void clearChannels() {
		super.clearChannels();
		this.channels.clear();
	}

	@Override
	public void close() {
		// Runs in this order: base close, stop the PCal thread (waiting up to one second), then
		// dispose and drop the reader so later reader-backed queries take their no-reader
		// branches, and last detach the calibration model's subscribers.
		super.close();
		this.stopPCal();
		if (this.dataReader != null) {
			this.dataReader.dispose();
			this.dataReader = null;
		}
		if (this.calibrationModel != null) {
			this.calibrationModel.removeSubscribers();
		}
	}

	@Override
	public double computeDepth(final double pres) {
		double depth;
		// The simple equation is depth = pressure / (density * gravity); for example, pressure 20
		// with density 1.0 and gravity 9.8 gives about 2.04.
		if (this.parameters.getIsSimpleDepthEquation()) {
			depth = pres / (this.parameters.getDensity() * this.parameters.getGravity());
		} else {
			// Otherwise gravity is derived from latitude (x is the squared sine of latitude) plus
			// a pressure term, and depth is a fourth-order polynomial in pressure divided by that
			// gravity. At latitude 0, x is 0 and g = 9.780318 + 1.092e-6 * pres.
			double x = Math.sin(this.getLatitude().floatValue() * Math.PI / 180.0);
			x *= x;
			final double g = 9.780318 * (1.0 + (00.52788e-2 + 00.236e-4 * x) * x) + 1.092e-6 * pres;
			depth = (((-1.82e-15 * pres + 2.279e-10) * pres - 2.2512e-5) * pres + 9.72659) * pres / g;
		}
		return depth;
	}

	public boolean containsCondType() {
		// Each contains*Type method scans the combined list, both measured and derived channels,
		// and returns true on the first match.
		for (final L2RuskinChannel channel : this.getChannels()) {
			if (channel.isConductivityChannel()) {
				return true;
			}
		}
		return false;
	}

	public boolean containsDoxyType() {
		for (final L2RuskinChannel channel : this.getChannels()) {
			if (channel.isDissolvedOxygenChannel()) {
				return true;
			}
		}
		return false;
	}

	public boolean containsPresType() {
		for (final L2RuskinChannel channel : this.getChannels()) {
			if (channel.isPressureChannel()) {
				return true;
			}
		}
		return false;
	}

	public boolean containsTempType() {
		for (final L2RuskinChannel channel : this.getChannels()) {
			if (channel.isTemperatureChannel()) {
				return true;
			}
		}
		return false;
	}

	public Integer countSamples(Long start, Long end) {
		if(this.dataReader != null) {
			// Returns null without a reader; the long count from the sample table is narrowed to
			// an int.
			return (int) this.dataReader.getRskFile().getDaoManager().getSampleDao().getSampleCount(getId(), L2_SCHEDULE_ID, start, end);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.RuskinDataset#deriveChannels()
	 */
	@Override
	public void deriveChannels() {
		// Derived channels are generated only once, because initializeTypes sets
		// areTypesInitialized after building them.
		if (!this.areTypesInitialized) {
			this.initializeTypes();
		}
	}

	/**
	 * Identifies the order an array of channels must be calibrated, based on their upstream calibrations
	 * @param channels Channels to sort into requisite calibration order
	 * @return Array of channel indices with data necessary to calibrate listed first
	 */
	private int[] determineChannelCalculationOrder(final List<L2RuskinChannel> channels) {
		// Nulls are removed first, so the positions used below are positions in the filtered list.
		// If the input holds null entries, those positions differ from indices in channels.
		final List<L2RuskinChannel> channelsToProcess = new ArrayList<>(channels.stream().filter(Objects::nonNull).collect(Collectors.toList()));
		// Holds one-based channel numbers (position + 1) in the order they can be calculated.
		final List<Integer> channelsProcessed = new ArrayList<>(channelsToProcess.size());

		boolean hasSeenChange;
		// Runs passes until every channel is placed or a pass places none. A pass places none when
		// some dependency is never met, such as a cycle or an index that matches no channel.
		do {
			hasSeenChange = this.determineChannelCalculationOrderPass(channelsToProcess, channelsProcessed);
		} while (hasSeenChange && channelsProcessed.size() != channelsToProcess.size());

		// The fallback is the identity order 0..n-1, sized from the original list including any
		// nulls.
		if (channelsProcessed.size() != channelsToProcess.size()) {
			//We couldn't resolve the channel dependencies - just return the original ordering and log an error
			LOG.error("Could not determine processing order of channels.");
			final int[] order = new int[channels.size()];
			for (int i = 0; i < order.length; i++) {
				order[i] = i;
			}
			return order;
		}

		//Convert to an int[]
		final int[] order = new int [channelsProcessed.size()];
		for (int i = 0; i < order.length; i++) {
			// Turns the one-based numbers back into zero-based channel indices.
			order[i] = (channelsProcessed.get(i))-1;
		}
		return order;
	}

	private boolean determineChannelCalculationOrderPass(final List<L2RuskinChannel> channelsToProcess, final List<Integer> channelsProcessed) {
		boolean hasSeenChange = false;

		for (int i = 0; i < channelsToProcess.size(); i++) {
			if (channelsToProcess.get(i) != null) {
				// Dependencies are the calibration's correction channel indices with null, -1 and
				// Integer.MIN_VALUE entries dropped. A missing calibration or index array counts
				// as no dependencies. The rest are matched against the one-based numbers in
				// channelsProcessed.
				final List<Integer> dependencies = (channelsToProcess.get(i).getCalibration() == null || channelsToProcess.get(i).getCalibration().getCorrectionChannelIndices() == null) ? Arrays.asList() :
					Arrays.stream(channelsToProcess.get(i).getCalibration().getCorrectionChannelIndices()).boxed().collect(Collectors.toList()).stream()
							.filter((v) -> v != null && v != -1 && v != Integer.MIN_VALUE)
							.collect(Collectors.toList());

				// A channel placed earlier in the same pass already counts as done, so a chain
				// listed in forward order resolves in a single pass. The slot is set to null
				// rather than removed, which keeps later positions and their numbers stable.
				if (dependencies.isEmpty() || channelsProcessed.containsAll(dependencies)) {
					channelsProcessed.add(i+1);
					channelsToProcess.set(i, null);
					hasSeenChange = true;
				}
			}
		}

		return hasSeenChange;
	}

	public void displayDiagnostics(final boolean display) {
		this.displayDiagnostics = display;
	}

	public void displayErrors(final boolean display) {
		this.displayErrors = display;
	}

	public void displayEvents(final boolean display) {
		this.displayEvents = display;

	}

	/**
	 * Checks whether this channel should be exported
	 * @param channelIndex Index of the channel to check
	 * @return True if the channel should be exported, false otherwise
	 */
	public boolean exportChannel(final int channelIndex) {
		return this.exportChannel(this.getChannel(channelIndex));
	}

	/**
	 * Checks whether this channel should be exported
	 * @param channel channel to check
	 * @return True if the channel should be exported, false otherwise
	 */
	public boolean exportChannel(final L2RuskinChannel channel) {
		// A developer or factory runtime exports every channel; otherwise concealed channels are
		// held back.
		final boolean factoryAuthentication = RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory();
		return factoryAuthentication || !channel.isStatusConcealed();
	}

	private void generateDerivedChannels() {
		// Builds the full channel set from the current channels, the parameters and the isBPRzero
		// flag. It then re-adds each channel through addChannel, so they are sorted into measured
		// and derived again. The cached order is dropped because channel positions may have
		// changed.
		final DerivedChannelFactory factory = new DerivedChannelFactory(this.getChannels().toArray(new L2RuskinChannel[this.getChannels().size()]), this.getParameters(), false, false, this.isBPRzero());
		factory.addDerivedChannels(12);
		this.clearChannels();
		for (final L2RuskinChannel channel : factory.getChannels()) {
			this.addChannel(channel);
		}
		this.channelCalculationOrder = null;
	}

	@Override
	protected String generateKey(final IRuskinChannel channel) {
		// The label is the next channel number followed by the name. For example, with 5 channels
		// of which one is concealed, a normal run gives "5: Depth" and a developer run gives "6:
		// Depth".
		if (!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
    		int concealedChannels = 0;
        	for (final L2RuskinChannel temp : this.channels) {
    			if (temp.isStatusConcealed()) {
					concealedChannels++;
				}
    		}
    		return new StringBuilder(String.valueOf(this.channels.size() - concealedChannels + 1)).append(": ").append(channel.getName()).toString();
        }
		return new StringBuilder(String.valueOf(this.channels.size() + 1)).append(": ").append(channel.getName()).toString();
	}

	public Integer getActiveBurstIndex() {
		return this.activeBurstIndex;
	}

	public List<List<IBurst>> getAllBursts() {
		// Returns the live list, so changes a caller makes affect this dataset.
		return this.bursts;
	}

	public List<IRuskinChannel> getAllChannels() {
		// Returns a copy of every channel, concealed ones included, whatever the runtime mode.
		final List<IRuskinChannel> returnValue = new ArrayList<>();
		returnValue.addAll(this.channels);
		return returnValue;
	}

	@Override
	public List<IRuskinChannel> getAllEngineeringChannels() {
		if (RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) {
			final List<IRuskinChannel> returnValue = new ArrayList<>();
			for (final L2RuskinChannel channel : this.channels) {
				returnValue.add(channel);
			}
			return returnValue;
		}
		final List<IRuskinChannel> returnValue = new ArrayList<>();
		for (final L2RuskinChannel channel : this.channels) {
			if (!channel.isStatusConcealed()) {
				returnValue.add(channel);
			}
		}
		return returnValue;
	}

	public List<IL2Event> getAllEvents() {
		// Uses the reader when one is set; otherwise returns the in-memory events added through
		// addEvents.
		return this.dataReader != null ? this.dataReader.retrieveAllEvents(getId()) : this.events.getAllEvents();
	}

	public int getAllMeasuredChannelCount() {
		return this.measuredChannels.size();
	}

	public List<IRuskinChannel> getAllMeasuredChannels() {
		return this.measuredChannels;
	}

	@Override
	public List<IRuskinChannel> getAllRawChannels() {
		return this.rawChannels;
	}

	public long getAnticipatedUpgradeTime() {
		return this.anticipatedUpgradeTime;
	}

	@Override
	public Float getAtmPressure() {
		return this.parameters.getAtmosphere().floatValue();
	}

	public List<IL2Event> getBurstEvents() {
		return this.events.getBurstEvents();
	}

	public long getBurstingCount() {
		return this.burstingCount;
	}

	public Long getBurstingDuration() {
		// Computed on the first call and cached, so later calls return the stored value.
		if (this.averagingDuration == null) {

			// For sub-second sampling the period must match a SubSecondPeriod; for example, a
			// count of 8 at 4 samples per second gives 8 / 4 * 1000 = 2000. With no match, the
			// cache stays null, null is returned, and the search runs again on the next call.
			if (this.getSamplePeriod() < 1000) {
				for (final SubSecondPeriod period : SubSecondPeriod.values()) {
			        if (period.getPeriod() == (int)this.getSamplePeriod()) {
			            this.averagingDuration = this.getBurstingCount()/period.getSamplesPerSecond() * 1000L;
			            break;
			        }
				}

			} else {
				// Otherwise the duration is period times count; for example, 2000 ms and 10
				// samples give 20000.
				this.averagingDuration = (int)this.getSamplePeriod() * this.getBurstingCount();
			}
		}

		return this.averagingDuration;
	}

	public long getBurstingInterval() {
		return this.burstingInterval;
	}

	@Override
	public List<IBurst> getBursts() {


		if (this.bursts == null) {
			return null;
		}

		// Finds the position of the first pressure type among the engineering types and uses it as
		// the burst list index. If there is none, the counter ends at the list size and an empty
		// list is returned.
		int pressureChannelIndex = 0;
		for (final IChannelType type : this.getEngineeringTypes()) {
			if (type.isPressureChannel()) {
				break;
			}
			pressureChannelIndex++;
		}

		if (pressureChannelIndex < 0 || pressureChannelIndex >= this.getEngineeringTypes().size()) {
			return new ArrayList<>();
		}

		return this.getAllBursts().get(pressureChannelIndex);
	}

	public CalibrationModel getCalibrationModel() {
		// Created on first use and reused after that; the file path is captured at creation time.
		if (this.calibrationModel == null) {
			this.calibrationModel = new CalibrationModel(this, this.getFileFullPath());
		}

		return this.calibrationModel;
	}
	public RadiometerCalibrationModel getRadiometerCalibrationModel() {
		if (this.radiometerCalibrationModel == null) {
			this.radiometerCalibrationModel = new RadiometerCalibrationModel(this);
		}

		return this.radiometerCalibrationModel;
	}

	public List<ReferenceData> getCalibrationReferenceData(final CalibrationSource source, final long start, final long end) {
		return this.getDataReader().getCalibrationReferenceData(source, start, end);
	}

	public double getCastDetectionConductivityThreshold() {
		return this.parameters.getCastDetectionConductivityThreshold();
	}

	public double getCastDetectionPressureThreshold() {
		return this.parameters.getCastDetectionPressureThreshold();
	}

	public List<CastRegion> getCastRegions(final int regionProfileId) {
		// This and the other region queries below require a data reader.
		return this.dataReader.retrieveCastRegions(regionProfileId);
	}

	public L2RuskinChannel getChannel(final int i) {
		// Indexes the combined list, which holds measured and derived channels in the order they
		// were added.
		return this.getChannels().get(i);
	}

	public int[] getChannelCalculationOrder() {
		// Recomputed when unset or empty; returning a clone keeps callers from changing the cached
		// array.
		if ((this.channelCalculationOrder == null) || (this.channelCalculationOrder.length == 0)) {
			this.channelCalculationOrder = this.determineChannelCalculationOrder(this.getChannels());
		}
		return this.channelCalculationOrder.clone();
	}

	public int getChannelCount() {
		return this.getChannels().size();
	}

	public List<L2RuskinChannel> getChannels() {
		return this.channels;
	}

	public ConductivityCalibrationDataInitialization getConductivityCalibrationInformation() {
		return this.cCalInfo;
	}

	public int getCurrentChunk() {
		// Like the other writer queries, this requires startUpdate to have run.
		return this.rskWriteThread.getCurrentChunkNumber();
	}


	public RSKDBReader getDataReader() {
		return this.dataReader;
	}

	public Integer getDataReprocessingProgress() {
		// Reports 0 when no reader is attached.
		return this.getDataReader() == null ? 0 : this.getDataReader().getDataProcessingProgress();
	}

	public DBType getDbType() {
		return this.dbType;
	}

	public IDBVersion getDBVersion() {
		return this.dbVersion;
	}

	@Override
	public String getDescriptiveVersion() {
		return new StringBuilder("  (Ruskin version number - ").append(version).append(")").toString();
	}

	public List<IL2Event> getDiagnosticEvents() {
		return this.events.getDiagnosticEvents();
	}

	public DirectionalSamplingInformation getDirectionalSamplingInformation() {
		return this.directionalSamplingInformation;
	}

	@Override
	public List<IChannelType> getEngineeringTypes() {
		// In a normal run, returns one entry per distinct type among unconcealed channels, in the
		// order each type is first seen.
		if (!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
			final List<IChannelType> types = new ArrayList<>();
			for (final IRuskinChannel channel : this.getAllEngineeringChannels()) {
				final IChannelType type = channel.getType();
				if (((L2RuskinChannel) channel).isStatusConcealed() || types.contains(type)) {
					continue;
				}
				types.add(type);
			}
			return types;
		}
		return super.getEngineeringTypes();

	}

	public List<IL2Event> getErrorEvents() {
		return this.events.getErrorEvents();
	}

	public Long getFileSize() {
		return this.fileSize;
	}

	public L2FirmwareType getFirmwareType() {
		return this.firmwareType;
	}

	@Override
	public long getFirstEventTime() {
		// These reader-backed time queries return 0 when no reader is attached.
		return this.getDataReader() == null ? 0 : this.getDataReader().getFirstEventTime(getId());
	}

	public Integer getFirstSampleIndex() {
		return this.firstSampleIndex;
	}

	@Override
	public long getFirstSampleTime() {
		return this.getDataReader() == null ? 0 : this.getDataReader().getFirstSampleTime(getId());
	}

	public L2GateCondition getGateCondition() {
		return this.gateCondition;
	}

	public List<IL2Event> getInformationEvents() {
		return this.events.getInformationEvents();
	}

	public List<IL2Error> getL2Errors() {
		return this.dataReader != null ? this.dataReader.selectErrors(getId()) : this.errors.getErrors();
	}

	public List<IL2Error> getL2Errors(final long start, final long end) {
		// Without a reader the range is ignored and every in-memory error is returned.
		return this.dataReader != null ? this.dataReader.selectErrors(getId(), start, end) : this.errors.getErrors();
	}

    public List<L2RuskinChannel> getL2RawChannels() {
        final List<L2RuskinChannel> channelList = new ArrayList<>();
        // Casts each raw channel, working from the filtered getRawChannels, so concealed channels
        // are left out unless the run is privileged.
        for (final IRuskinChannel channel : this.getRawChannels()) {
            channelList.add((L2RuskinChannel) channel);
        }
        return channelList;
    }

    public int getLargestPartGap() {
		return this.largestPartGap;
	}

	@Override
	public long getLastEventTime() {
		return this.getDataReader() == null ? 0 : this.getDataReader().getLastEventTime(getId());
	}

	@Override
	public long getLastSampleTime() {
		return this.getDataReader() == null ? 0 : this.getDataReader().getLastSampleTime(getId());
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
	public IRuskinChannel getMeasuredChannel(final int i) {
		// An out-of-range index returns null instead of throwing; in a normal run it indexes the
		// filtered list.
		return i < 0 || i >= this.getMeasuredChannels().size() ? null : this.getMeasuredChannels().get(i);
	}

	@Override
	public int getMeasuredChannelCount() {
		// Both branches count what getMeasuredChannels would return: the filtered list in a normal
		// run, the full list otherwise.
		if (!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
			return this.getMeasuredChannels().size();
		}
		return this.measuredChannels.size();
	}

	@Override
	public Iterator<IRuskinChannel> getMeasuredChannelIterator() {
		if (RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) {
			// A privileged run iterates the live measured list directly.
			return this.getMeasuredChannels().iterator();
		}
		final List<IRuskinChannel> returnValue = new ArrayList<>();
		for (final IRuskinChannel channel : this.measuredChannels) {
			if (!((L2RuskinChannel) channel).isStatusConcealed()) {
				returnValue.add(channel);
			}
		}
		return returnValue.iterator();
	}

	@Override
	public List<IRuskinChannel> getMeasuredChannels() {
		if (!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
			final List<IRuskinChannel> returnValue = new ArrayList<>();
			for (final IRuskinChannel channel : this.measuredChannels) {
				if (!((L2RuskinChannel) channel).isStatusConcealed()) {
					returnValue.add(channel);
				}
			}
			return returnValue;
		}
		return this.measuredChannels;
	}

	public Integer getNumberOfDiagnosticEvents() {
		// Counts come from the reader when one is set, otherwise from the in-memory lists.
		return (int) (this.getDataReader() == null ? this.events.getDiagnosticEvents().size() : this.getDataReader().getNumberOfDiagnosticEvents(getId()));
	}

	public int getNumberOfDownloadedParts() {
		return this.numOfParts;
	}

	public int getNumberOfErrors() {
		return (int) (this.getDataReader() == null ? this.errors.getErrors().size() : this.getDataReader().getNumberOfErrors(getId()));
	}

	public int getNumberOfEvents() {
		return (int) (this.getDataReader() == null ? this.events.getAllEvents().size() : this.getDataReader().getNumberOfEvents(getId()));
	}

	public int getNumberOfStoredParts() {
		return this.numOfStoredParts;
	}

	public L2Parameters getParameters() {
		return this.parameters;
	}

	public String getFullPartNumber() {
		// A null or empty part number gives an empty string, so the split methods below never see
		// null.
		return (this.partNumber != null && !this.partNumber.isEmpty()) ? this.partNumber : "";
	}

	public String getPartNumber() {
		// Splits on the literal text "rev"; for example, "ABCrevB" gives "ABC" with revision "B".
		// With no "rev", the whole text is the part number and the revision is empty.
		final String[] split =  this.getFullPartNumber().split("rev");
		return split[0];
	}

	public String getPartNumberRevision() {
		final String[] split =  this.getFullPartNumber().split("rev");
		return split.length > 1 ? split[1] : "";
	}

	public PCalModel getPCalCalibrationPageInformation() {
		// This and the other PCal delegating methods require setPcalThread first, and stopPCal
		// clears that thread.
		return this.pcalThread.getPcalPageInfo();
	}

	public Integer getPcalSelectedChannelIndex() {
		return this.pcalThread.getPcalSelectedChannelIndex();
	}

	/**
	 * @return a list of the channels which support PCal
	 */
	public List<L2RuskinChannel> getPcalSupportedChannels() {
		return this.pcalThread.getPcalSupportedChannels();
	}

	public L2RuskinChannel getPcalTemperatureChannel() {
		return this.pcalThread.getTemperatureChannel();
	}

	public IStaticPlotView getPlotView() {
		return this.plotView;
	}

	private L2RuskinChannel getPressureChannel() {
    	for (final L2RuskinChannel channel : this.getChannels()) {
			// Returns the first pressure channel that is not derived, or null if there is none.
			if (channel.isPressureChannel() && !channel.isDerived()) {
				return channel;
			}
		}
    	return null;
	}

	public String[] getPressureRatingOptions() {
		return this.pcalThread.getPressureRatingOptions();
	}

	@Override
	public List<IRuskinChannel> getRawChannels() {
		// A normal run copies only the unconcealed raw channels; a privileged run gets the live
		// list.
		if (!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
			final List<IRuskinChannel> returnValue = new ArrayList<>();
			for (final IRuskinChannel channel : this.rawChannels) {
				if (!((L2RuskinChannel) channel).isStatusConcealed()) {
					returnValue.add(channel);
				}
			}
			return returnValue;
		}
		return this.rawChannels;
	}

	public L2RegimesInformation getRegimesInformation() {
		return this.regimesInformation;
	}

	public List<ProfileRegion> getProfileRegions(final long start, final long end) {
		return this.dataReader.retrieveProfileRegions(getId(), start, end);
	}

	public List<Region> getRegionsByType(final RegionType regionType) {
		return this.dataReader.retrieveRegions(regionType, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
	}

	public List<CastRegion> retrieveCastRegions(final long start, final long end) {
    	return this.dataReader.retrieveCastRegions(getId(), start, end);
    }

	public L2SamplingMode getSamplingMode() {
		// A null mode is reported as UNKNOWN, so the is*Sampling checks never see null.
		return this.mode == null ? L2SamplingMode.UNKNOWN : this.mode;
	}

	public Long getSimulationSamplingPeriod() {
		return this.simulationSamplingPeriod;
	}

	public Integer getSupportedChannelSelectionIndex() {
		// Returns 0 when no PCal thread is attached.
		if (this.pcalThread == null) {
			return 0;
		}
		return this.pcalThread.getSupportedChannelSelectionIndex();
	}

	public L2ThresholdingInformation getThresholdingInformation() {
		return this.thresholdingInformation;
	}

	private double getTidalSlope(final List<Double> buffer) {
		double tidalSlope = Double.NaN;
		// A null buffer gives NaN.
		if (buffer != null) {
			tidalSlope = this.calculateTidalSlopeValue(buffer);
		}
		return tidalSlope;
	}

	public List<Double> getTidalSlopeBuffer(final int channelIndex, final long time) {
        // Returns an empty list without a reader, which calculateTidalSlopeValue turns into NaN.
        return this.getDataReader() != null ? this.getDataReader().retrieveTidalSlopeBuffer(L2_SCHEDULE_ID, channelIndex, time) : new ArrayList<>();
    }

	public long getTimeRemaining() {
		return this.rskWriteThread.getTimeRemaining();
	}

	public L2TwistActivationInformation getTwistActivationInformation() {
		return this.twistActivationInformation;
	}

	public L2Parameters getUIParameters() {
		return this.uiParameters;
	}

	@Override
	public Float getWaterDensity() {
		return this.parameters.getDensity().floatValue();
	}

	public boolean hasAnnotationType(final AnnotationType type) {
		if (this.getDataReader() == null) {
			return false;
		}
		return this.getDataReader().hasAnnotationType(getId(), type);

	}

	public boolean hasMemoryImage() {
		// Only these DB types count as holding a memory image; a null type returns false.
		final EnumSet<DBType> validTypes = EnumSet.of(DBType.FULL, DBType.CCAL, DBType.TCAL, DBType.PCAL, DBType.PCALDEEP, DBType.PCALDEADWEIGHT);

		return validTypes.contains(this.getDbType());
	}

	public boolean hasPcalColdWaterRegion() {
		return this.pcalThread.hasColdWaterRegion();
	}

	public boolean hasSupportedPcalChannels() {
		return this.pcalThread.hasSupportedPcalChannels();
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.RuskinDataset#hasWaveData()
	 */
	@Override
	public boolean hasWaveData() {
		// Reports wave data if the base class does or if the sampling mode is a wave type.
		return super.hasWaveData() || this.getSamplingMode().isWaveType();
	}

	private void initDefaultRuskinVersion() {
        // If the property is not set, getProperty returns null and null is stored as the version.
        this.setVersion(System.getProperty("Ruskin.version"));
    }

	public void initializePcal(final Integer supportedChannelIndex) {
		// Does nothing when no PCal thread is attached.
		if (this.pcalThread != null) {
			this.pcalThread.generateData(getId(), supportedChannelIndex);
		}
	}

	@Override
	public void initializeTypes() {
		// The derived channels are built before the flag is set, so deriveChannels sees the flag
		// only once the channels exist.
		this.generateDerivedChannels();
		this.areTypesInitialized = true;
	}

	@Override
	public void int2dataset() {
		// Only notifies the progress listener, if one is set.
		if (this.progressListener != null) {
			this.progressListener.handleIOProgress(new IOProgressEvent(this, IOProgressEventType.PARSING_CHANNEL_ADDED));
		}
	}

	/**
	 * Checks whether the mode that defines this dataset is Average
	 * @return True if it is, false otherwise
	 */
	public boolean isAverageSampling() {
		return this.getSamplingMode().isAverageSampling();
	}

	/**
	 * Checks whether the mode that defines this dataset is Burst
	 * @return True if it is, false otherwise
	 */
	public boolean isBurstSampling() {
		return this.getSamplingMode().isBurstSampling();
	}

	/**
	 * Checks whether the mode that defines this dataset is Continuous
	 * @return True if it is, false otherwise
	 */
	public boolean isContinuousSampling() {
		return this.getSamplingMode().isContinuousSampling();
	}

	public boolean isDeveloperFirmwareVersion() {
		return this.isDeveloperFirmwareVersion;
	}

	/**
	 * Checks whether the mode that defines this dataset is Directional
	 * @return True if it is, false otherwise
	 */
	public boolean isDirectionalSampling() {
		return this.getSamplingMode().isDirectionalSampling();
	}

	public boolean isFetchedChannel(int channelIndex) {
		final boolean factoryAuthentication = RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory();
		// A quiet channel is fetched only in a privileged run when it is concealed and not
		// ignored; a channel that is not quiet is always fetched.
		if (this.getChannel(channelIndex).isStatusQuiet()) {
			if (!factoryAuthentication || !this.getChannel(channelIndex).isStatusConcealed() || this.getChannel(channelIndex).isStatusIgnored()) {
				return false;
			}
		}
		return true;
	}

	public boolean isInitializingPcal() {
		// Also returns true when no PCal thread exists at all.
		if (this.pcalThread == null || this.pcalThread.isProcessing()){
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the mode that defines this dataset is Regime
	 * @return True if it is, false otherwise
	 */
	public boolean isRegimeSampling() {
		return this.getSamplingMode().isRegimeSampling();
	}

	public boolean isReprocessingData() {
		// Also returns true when no reader is attached.
		if (this.dataReader == null || this.dataReader.isReprocessingData()) {
			return true;
		}
		return false;
	}

	public boolean isSimulationMode() {
		return this.isSimulationMode;
	}

	public boolean isStreamedChannel(int channelIndex) {
		return !this.getChannel(channelIndex).isStatusQuiet();
	}

	/**
	 * Checks whether the mode that defines this dataset is Tide
	 * @return True if it is, false otherwise
	 */
	public boolean isTideSampling() {
		return this.getSamplingMode().isTideSampling();
	}

	public boolean isUpgrading() {
		// True only while the writer thread started by startUpdate is alive.
		if (this.rskWriteThread != null && this.rskWriteThread.isAlive()){
			return true;
		}
		return false;
	}

	public boolean isUsingDeploymentCalibrations() {
		return this.getDataReader() == null ? false : this.getDataReader().isUsingDeploymentCalibrations();
	}

	/**
	 * Checks whether the mode that defines this dataset is Wave
	 * @return True if it is, false otherwise
	 */
	public boolean isWaveSampling() {
		return this.getSamplingMode().isWaveSampling();
	}

	public boolean loadPlotView() {
    	return this.loadPlotView;
    }

	public void populateDataSamplesFromIndices(final int start, final int end) {
        // Does nothing without a reader.
        if (this.getDataReader() == null) {
            return;
        }
        this.getDataReader().populateDataSamplesFromIndices(start, end);
	}

	public void populateSamples(final long start, final long end) {
		if (this.dataReader != null) {
			this.dataReader.populateSamples(start, end);
		}
	}

	public void refreshCurrentData() {
        // Requires a data reader.
        this.dataReader.refreshCurrentData();
    }

	public void reloadChannels() {
        // Empties all four channel lists before asking the reader to fill them again for this
        // dataset and the single instrument; without a reader they stay empty.
        this.channels.clear();
        this.rawChannels.clear();
        this.measuredChannels.clear();
        this.derivedChannels.clear();

        if (this.getDataReader() == null) {
            return;
        }

        this.getDataReader().populateChannels(getId(), L2_INSTRUMENT_ID);
    }

	public void removeAllEvents(final Set<L2EventType> types) {
		final List<IL2Event> removals = new ArrayList<>();

		// Collects the matching events first and removes them afterwards, so the list is not
		// changed while it is being iterated. The same types are then removed through the reader,
		// which must be set.
		for(final IL2Event event : this.events.getAllEvents()) {
			if(types.contains(event.getEvent())) {
				removals.add(event);
			}
		}
		this.events.getAllEvents().removeAll(removals);

		this.dataReader.removeEvents(getId(), types);
	}

    public void removeAllRegions(final Set<RegionType> types) {
    	this.dataReader.removeRegions(getId(), types);
    }

    @Override
    public void removeChannel(final IRuskinChannel channel) {

        // Only derived channels are removed, and only from derivedChannels, where the first equal
        // entry goes. Measured channels and the combined channels list are left as they are.
        if (((L2RuskinChannel) channel).isDerived()) {
            final int derivedChannelCount = this.getDerivedChannelCount();
            for (int i = 0; i < derivedChannelCount; i++) {
                if (this.getDerivedChannel(i).equals(channel)) {
                    this.derivedChannels.remove(i);
                    return;
                }
            }
            return;
        }

    }

    public List<IL2Event> retrieveAllEvents() {
    	return this.dataReader.retrieveAllEvents(getId());
    }

    public List<IL2Event> retrieveAllWaveEvents() {
        return this.dataReader.retrieveAllWaveEvents();
    }


    public L2Burst retrieveBurst(final int channelIndex, final int index) {
        // Returns null without a reader.
        if (this.dataReader != null) {
            return this.dataReader.retrieveBurst(channelIndex, index);
        }
        return null;
    }

	public List<Sample> retrieveDataSamples(final long start, final int numberOfSamples) {
		// Returns an empty list without a reader.
		if (this.dataReader != null) {
			return this.dataReader.retrieveDataSamples(start, numberOfSamples);
		}
		return new ArrayList<>();
	}


	public IL2Calibration[] retrieveDeploymentCalibrations() {
    	return this.dataReader.retrieveDeploymentCalibrations();
    }

	public List<Region> retrieveRegions(final RegionType type, long start, long end) {
		return this.getDataReader().retrieveRegions(type, start, end);
	}

	public List<Sample> retrieveSamples(final long start, final long end) {
		if (this.dataReader != null) {
			return this.dataReader.retrieveSamples(start, end);
		}
		return new ArrayList<>();
	}

	/**
	 * Get size of all downloads
	 * @return the size, or null if there is no data reader
	 */
	public Integer retrieveSizeOfDownload() {
		if (this.dataReader != null) {
			return this.dataReader.retrieveSizeOfDownload(getId());
		}
		return null;
	}

	private int[] reverse(final int[] forward) {
		// For example, [0, 2, 1] becomes [1, 2, 0].
		final int[] reverse = new int[forward.length];
		for (int i = 0; i < reverse.length; i++) {
			reverse[i] = forward[forward.length - 1 - i];
		}
		return reverse;
	}

	public void revertUIParameters() {
		// Discards UI edits by replacing the UI set with new parameters built from the committed
		// set.
		this.uiParameters = new L2Parameters(this.parameters);
	}

	public void setActiveBurstIndex(final Integer index) {
		// The index must not be null, because it is unboxed into an int field.
		this.activeBurstIndex = index;
	}

	public void setAnticipatedUpgradeTime(final long time) {
		this.anticipatedUpgradeTime = time;
	}

	public void setArePartSizesSimilar(final boolean similarPartSizes) {
		this.similarPartSizes = similarPartSizes;
	}

	public void setBurstingCount(final long burstingCount) {
		this.burstingCount = burstingCount;
	}

	public void setBurstingInterval(final long burstingIntervalInMillis) {
		this.burstingInterval = burstingIntervalInMillis;
	}

	public void setCcalThread(final ConductivityCalibrationDataInitialization info) {
		this.cCalInfo = info;
	}

	public void setDataReader(final RSKDBReader rskdbReader) {
		this.dataReader = rskdbReader;
	}

	public void setDbType(final DBType dbType) {
		this.dbType = dbType;
	}

	public void setDBVersion(final IDBVersion version) {
		this.dbVersion = version;
	}

	public void setDeveloperFirmwareVersion(final boolean isDeveloperVersion) {
		this.isDeveloperFirmwareVersion = isDeveloperVersion;
	}

	public void setDirectionalSamplingInformation(final DirectionalSamplingInformation info) {
		this.directionalSamplingInformation = info;
	}

	public void setFileSize(final long length) {
		this.fileSize = length;
	}

	public void setFirmwareType(final L2FirmwareType firmwareType) {
		this.firmwareType = firmwareType;
	}

	public void setFirstSampleIndex(final Integer index) {
		// The index must not be null, because it is unboxed into an int field.
		this.firstSampleIndex = index;
	}

	public void setGateCondition(final L2GateCondition gate) {
		this.gateCondition = gate;
	}

	public void setIsSimulationMode(final boolean isSimulationMode) {
		this.isSimulationMode = isSimulationMode;
	}

	public void setL2Errors(final List<IL2Error> errors) {
	}

	public void setLargestPartGap(final int partGap) {
		this.largestPartGap = partGap;
	}

	public void setLoadPlotview(final boolean loadPlotview) {
		this.loadPlotView = loadPlotview;
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.RuskinDataset#setLoggingStart(long)
	 */
	@Override
	public void setLoggingStart(final long loggingStart) {
		super.setLoggingStart(loggingStart);
		// Every call to set the logging start also sets the normalized time zone to GMT.
		this.normalizedTimeZone = TimeZone.getTimeZone("GMT");
	}

	public void setNumberOfDownloadedParts(final int numOfParts) {
		this.numOfParts = numOfParts;
	}

	public void setNumberOfStoredParts(final int numOfParts) {
		this.numOfStoredParts = numOfParts;
	}

	public void setParameters(final L2Parameters parameters) {
		// Builds new L2Parameters from the argument for the committed set, and a second one from
		// that for UI edits.
		this.parameters = new L2Parameters(parameters);
		this.uiParameters = new L2Parameters(this.parameters);
	}

	public void setParameters(final Parameters parameters, final double altitude) {
		// With no stored parameters, defaults are used, with the instrument height taken from
		// altitude, or 0 when altitude is NaN.
		if (parameters == null) {
			this.parameters = new L2Parameters();
			this.parameters.setInstrumentHeight(Double.isNaN(altitude) ? 0 : altitude);
		} else {
			this.parameters = new L2Parameters(parameters, altitude);
		}
		this.uiParameters = new L2Parameters(this.parameters);
	}

	public void setPartNumber(final String part) {
		this.partNumber = part;
	}

	public void setPcalPageInfo(final PCalModel pcalPageInfo) {
		// Requires a PCal thread to be attached.
		this.pcalThread.setPcalPageInfo(pcalPageInfo);
	}

	public void setPcalThread(final PcalCalibrationInformationInitialization thread) {
		this.pcalThread = thread;
	}

	public void setPlotView(final IStaticPlotView view) {
		this.plotView = view;
	}

	public void setRegimesInformation(final L2RegimesInformation regimesInformation) {
		this.regimesInformation = regimesInformation;
	}

	public void setSamplingMode(final L2SamplingMode mode) {
		this.mode = mode;
	}

	public void setSimulationSamplingPeriod(final long simulationSamplingPeriod) {
		this.simulationSamplingPeriod = simulationSamplingPeriod;
	}

	public void setThresholdingInformation(final L2ThresholdingInformation thresholding) {
		this.thresholdingInformation = thresholding;
	}

	public void setTwistActivationInformation(final L2TwistActivationInformation twist) {
		this.twistActivationInformation = twist;
	}

	public void startReprocessData() throws InterruptedException {
		 this.dataReader.startReprocessData();
	}

	public void startUpdate(final String filename) {
		this.startUpdate(filename, this);
	}

	public void startUpdate(final String filename, final L2Dataset dataset) {
		try {
            // Gives the writer thread the dataset and starts it. An IOException during creation is
            // only logged, and the field keeps whatever writer it held before.
            this.rskWriteThread = new RSKFileDataWriter(filename, dataset);
            this.rskWriteThread.start();
        } catch (final IOException e1) {
            LOG.error(e1.getMessage());
        }
	}

	public void stopPCal() {
		if (this.pcalThread != null) {
			// Asks the thread to stop, waits at most one second, and drops the reference even if
			// the thread is still running. An interrupt during the wait is set again on the
			// current thread.
			this.pcalThread.scheduleStop();
			try {
				this.pcalThread.join(1000);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			this.pcalThread = null;
        }
	}

	public void updateDeploymentComment(final String text) {
		if (this.dataReader != null) {
			this.dataReader.updateDeploymentComment(getId(), text);
		}
	}

	public void updateParametersInRSK() {
		// Writes the UI set, not the committed parameters, and requires a reader.
		this.dataReader.updateParametersInRSK(this.uiParameters);
	}

	public void updatePlateaus() {
		this.pcalThread.updatePlateaus(getId());
    }

	public void useDeploymentCalibrations() {
		this.dataReader.useDeploymentCalibrations();

	}

	@Override
	public String valueToHex(final double doubleValue) {
		double binValue;
		// Scales by 2^30 into fixed point, truncating negatives toward zero and rounding other
		// values half up; for example, 0.5 becomes 536870912 and 0.25 becomes 268435456. Values of
		// 2.0 or more go past the int range and are clamped to Integer.MAX_VALUE by the cast.
		if (doubleValue < 0) {
			binValue = (int) (doubleValue * Math.pow(2, 30));
		} else {
			binValue = (int) ((doubleValue * Math.pow(2, 30)) + 0.5);
		}
		final HexNumberFormat hexFormatter = new HexNumberFormat(8);
		final String hex = hexFormatter.format(binValue);
		// Keeps the first two characters of the formatted text followed by its last eight, so any
		// longer output is cut to its final eight characters.
		return new StringBuilder(String.valueOf(hex.substring(0, 2))).append(hex.substring(hex.length() - 8)).toString();
	}

	public boolean hasDataInDownloadsTable() {
		return this.getDataReader() == null ? false : this.getDataReader().hasDataInDownloadsTable(getId());
	}

	public void storeCalibrationChanges() {
		final List<IL2Calibration> changes = new ArrayList<>();

		for (final L2RuskinChannel channel : this.getChannels()) {
			// A channel counts as changed when its temporary calibration differs from the active
			// one. The temporary calibration is then adopted on the channel and sent to the reader
			// in one batch, even when the batch is empty.
			if (channel.getCalibration() != null && !channel.getCalibration().equals(channel.getTemporaryCalibration())) {
				changes.add(channel.getTemporaryCalibration());
				channel.useTemporaryCalibration();
			}
		}
		this.addCalibrations(changes.toArray(new IL2Calibration[changes.size()]));

	}

	public void revertCalibrtions() {
		for (final L2RuskinChannel channel : this.getChannels()) {
			// Resets both the temporary calibration and the temporary sensor on every channel.
			channel.resetTemporaryCalibration();
			channel.resetTemporarySensor();
		}
	}

	public void loadDeploymentCalibrations() {
		// Calibration channel indices are one-based, hence the -1. Each deployment calibration
		// becomes the channel's temporary one, to be adopted by storeCalibrationChanges or dropped
		// by revertCalibrtions.
		for (final IL2Calibration calibration : this.dataReader.retrieveDeploymentCalibrations()) {
			this.getChannel(calibration.getChannelIndex() - 1).setTemporaryCalibration(calibration);
		}
	}

	public double getOffsetFromUTC() {
		// Returns 0 without a reader.
		return this.getDataReader() == null ? 0 : this.getDataReader().getOffsetFromUTC();
	}

	public String getGeoLocationJsonData() {
		// Returns an empty string without a reader.
		return this.getDataReader() == null ? "" : this.getDataReader().getGeoLocationJsonData(getId());
	}

	public void calculateResiduals() {
		// Requires a PCal thread to be attached.
		this.pcalThread.calculateResiduals(getId());
		
	}

	public void calculatePCalCoefficients() {
		this.pcalThread.calculateCoefficients(getId());
	}

	public void setValve(final RSKValve valve) {
		this.valve = valve;

	}

	public RSKValve getValve() {
		return this.valve;
	}

	public void updatePartFromSalesforce() {
		try {
			// Looks the part number up by logger serial. On a SalesforceException the error is
			// logged and the part number stays as it was.
			final String part = SalesforceManager.getInstrumentPartNumber(this.getLoggerSerial().toString());
			this.setPartNumber(part);
		} catch (final SalesforceException e) {
			LOG.error(e.getMessage(), e);
		}

	}

    public boolean isBPRzero() {
        // Decided from the part number with any revision removed.
        return Product.isBPR3zero(this.getPartNumber());
    }
    public boolean isConductivityCalibrationFile() {
		// These DB type checks require setDbType to have been called first, since they call
		// methods on the stored type.
		return this.getDbType().isCcal();

	}

    public boolean isConductivityLinearityTestFile() {
		return this.getDbType().isCcalLinearity();

	}

	public boolean isRadiometerCalibrationFile() {
		return this.getDbType().isRadiometerCalibration();
    }
}
