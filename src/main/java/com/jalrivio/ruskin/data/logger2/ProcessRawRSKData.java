package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.calibration.service.CalibrationService;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.filter.SampleSpikeFilter;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.header.L2HeaderParser;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.logger2.wave.WaveBurst;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.utils.Timer;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.Power;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.Simulation;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.factory.product.component.Device;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.rsk.DownloadStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * One instance carries the decoding state of a single download across successive processChunk
 * calls: the word cursor, the sample clock, the burst buffer and the carried-over bytes and words
 * all live in the fields below and are changed in place as chunks arrive.
 */
public class ProcessRawRSKData implements IRSKProcessRawData {
    private static final Logger LOG = Logger.getLogger(ProcessRawRSKData.class);
    /**
     * Size of the per-burst event added to each burst when the expected sample count is estimated
     * for wave deployments.
     */
    protected static final int BYTESPERBURSTEVENT = 4;
    protected static final int BYTESPEREVENT = 8;
    /**
     * Each stored channel reading occupies one 32-bit word in the data stream.
     */
    protected static final int BYTESPERCHANNEL = Integer.BYTES;
    protected static final String HEADER_FIRST_BYTE_INVALID = Messages.ProcessRawRSKData_HEADER_FIRST_BYTE_INVALID;
    protected static final String HEADER_NOT_FOUND = Messages.ProcessRawRSKData_HEADER_NOT_FOUND;
    private static final int DEFAULT_DATASET_ID = 1;
    protected static final int DEFAULT_DATA_ID = 1;
    protected static final int DEFAULT_SCHEDULE_ID = 1;
    /**
     * Read from preferences in the constructor; when true, setupSpikeFilter creates spikeFilter
     * and every calibrated sample passes through it before being stored.
     */
    private boolean filterSpikes = false;
    private boolean hasInvalidHeader = false;
    /**
     * Set by a RECOVERY_FAIL4 or RECOVERY_FAIL5 event; while true, later event times are shifted
     * by restartEvent's time minus restartTime, and a STOP event clears it.
     */
    private boolean hadRestart = false;
    private boolean isAggregationEnabled = false;
    private boolean isAveragingEnabled = false;
    private boolean isBurstingEnabled = false;
    /**
     * True only while parseFirstChunk decodes the data following the header of an upload; passed
     * on to the calibration service with each batch of raw readings.
     */
    private boolean isFirstChunk = false;
    private boolean isHalted;
    /**
     * Set from the finalChunk argument of each chunk; a final chunk is decoded to its end instead
     * of leaving a short tail or an incomplete burst for a later chunk.
     */
    private boolean isLastChunk = false;
    private boolean isTidesEnabled = false;
    private boolean isWavesEnabled = false;
    protected String model = null;
    /**
     * 1-based index of the channel whose readings are averaged into one value per burst; stays -1
     * until the header's channels are scanned.
     */
    protected int pressureChannelIndex = -1;
    /**
     * -1 means the logger has not yet been registered through dbw; uploadToTcal stores the
     * returned id so registration happens once.
     */
    protected int tcalLoggerId = -1;
    private CalibrationService calibrationService;
    private DownloadStatus downloadStatus;
    protected Dataset downloadDataset;
    private L2EventMarker restartEvent = null;
    private long restartTime = 0L;
    private SampleSpikeFilter spikeFilter;
    protected L2DatabaseWriter dbw;
    protected int firmwareType = -1;
    /**
     * Set by the event parsers when an event's words run past the end of the current array;
     * parseChunk then rewinds to the start of the current sample and carries the rest to the next
     * chunk.
     */
    protected boolean missingDataForEvent = false;
    protected boolean upload = false;
    protected RskFile sqlManager = null;
    protected DownloadProperties properties = null;
    protected L2Parameters parameters = null;
    protected boolean onlyWriteData = false;
    private int burstingCount = 0;
    private int burstingInterval = 0;
    private double burstingAltitude = 0.0d;
    private L2ThresholdingInformation thresholdingInformation = null;
    private L2TwistActivationInformation twistActivationInformation = null;
    private RegimesSamplingSchedule regimesInformation = null;
    private DirectionalSamplingSchedule directionalSamplingInformation = null;
    /**
     * Position of the next sample within the current second for sub-second sampling periods; -1
     * until getNextSampleTime first derives it from currentTime.
     */
    private int subSecondSamplingMultiple = -1;
    /**
     * Ordered by timestamp only, so two samples with equal timestamps compare as equal and the
     * second add is ignored by the TreeSet.
     */
    private SortedSet<Sample> samples = new TreeSet<>((a, b) -> {
        return Long.compare(a.getTimestamp(), b.getTimestamp());
    });
    /**
     * Individual readings of the bursts closed in the current chunk; cleared at the start of each
     * parseChunk and written as burst data at its end.
     */
    private final SortedSet<Sample> waveSamples = new TreeSet<>((a, b) -> {
        return Long.compare(a.getTimestamp(), b.getTimestamp());
    });
    /**
     * Uncalibrated samples, filled only when upload is enabled and cleared after each chunk has
     * been sent to the calibration targets.
     */
    protected final List<Sample> rawSamples = new ArrayList<>();
    /**
     * Samples of the burst in progress; convertBurstToWave averages them into one stored sample
     * and moves them to waveSamples.
     */
    private final List<Sample> burstSamples = new ArrayList<>();
    protected TreeSet<Sample> sampleData = new TreeSet<>((a, b) -> {
        return Long.compare(a.getTimestamp(), b.getTimestamp());
    });
    protected TreeSet<Sample> burstSampleData = new TreeSet<>((a, b) -> {
        return Long.compare(a.getTimestamp(), b.getTimestamp());
    });
    protected List<WaveBurst> waveBursts = new ArrayList<>();
    protected List<IL2Event> events = new ArrayList<>();
    protected List<IL2Error> errors = new ArrayList<>();
    protected final Timer timer = new Timer();
    protected final Timer timer2 = new Timer();
    /**
     * Maps a 1-based correction channel index to the 1-based indices of the channels whose
     * calibration uses it, so an error on the former can be propagated to the latter.
     */
    protected final Map<Integer, Set<Integer>> dependencyMap = new HashMap<>();
    /**
     * Collects, for the sample being assembled, the channels that depend on a channel that
     * reported an error; cleared once the sample is complete.
     */
    protected final Set<Integer> dependantChannelErrorSet = new HashSet<>();
    /**
     * 1-based indices of the channels that reported their own error in the sample being assembled;
     * such channels get no extra compute error.
     */
    protected final Set<Integer> errorSet = new HashSet<>();
    protected List<L2RuskinChannel> channels = null;
    /**
     * 1-based indices of the stored channels in channel order, parallel to storedChannels; both
     * are built in populateDBWithHeader.
     */
    protected int[] storedChannelIndices = null;
    protected L2RuskinChannel[] storedChannels = null;
    protected int numberOfMeasuredChannels = 0;
    /**
     * Stays 1 unless the expected sample count exceeds twice totalNumOfBins; then it is the count
     * divided by totalNumOfBins, rounded up.
     */
    protected int initialBinSize = 1;
    protected int binSize;
    protected int numOfPopulatedBins = 0;
    protected int totalNumOfBins = 2000;
    /**
     * Logger clock, logging start and logging end from the header, converted to epoch milliseconds
     * by loggerToEpoch.
     */
    protected long loggerTimeMillis = 0;
    protected long loggingStartTime = 0;
    protected long loggingEndTime = 0;
    /**
     * Timestamp, in epoch milliseconds, given to the sample being assembled; advanced by one
     * sampling period per completed sample and moved by time-bearing events.
     */
    protected long currentTime = 0;
    private long samplingPeriod = 0;
    protected int sampleCount = 0;
    protected int errorCount = 0;
    protected boolean wasHeaderRead = false;
    protected IHeaderParser headerParser = null;
    protected long sizeOfDownload = 0;
    protected long numberOfSamples = 0;
    protected long expectedNumberOfSamples = 0;
    protected int processedBytes = 0;
    protected long processingStarted = System.currentTimeMillis();
    /**
     * When true, convertTimeForPcal adds the local time zone offset to logger times; set by
     * updateOffsetFromUTC when the header carries no UTC offset.
     */
    protected boolean convertTimeForMissingTimeZoneInformation = false;
    /**
     * Last ranging code seen per channel, indexed by 0-based channel position; null means no code
     * yet or a gain change has cleared it, and detectEmbeddedEvent uses it to report only changes.
     */
    protected Integer[] rangingCodes = null;
    /**
     * Per 0-based channel, true after a gain-change event has been reported, so repeats are
     * suppressed until a ranging code rearms it.
     */
    protected boolean[] gainChangeEvents = null;
    /**
     * 0-based positions of the ranging-capable channels; gain events from other channels are
     * dropped.
     */
    protected final ArrayList<Integer> rangingChannelIndices = new ArrayList<>();
    /**
     * Bytes that did not form a whole word at the end of a chunk, or the whole buffered data while
     * the header is still incomplete; prepended to the next chunk's bytes.
     */
    protected byte[] leftoverBytes = null;
    /**
     * Words from the point where a chunk was cut off (a partial event, burst or sample), prepended
     * to the next chunk's words by mergeLeftoverChunk.
     */
    private final List<Integer> leftoverIntegers = new ArrayList<>();
    /**
     * Read position in the word array being decoded; the event and error parsers read from it and
     * advance it past the words they consume.
     */
    private int arrayNdx = 0;
    /**
     * 0-based position in channels of the reading the cursor is on; wraps back to the first stored
     * channel after each complete sample.
     */
    private int channelNdx = 0;
    private Sample sample = null;
    protected RSKDataset dataset = new RSKDataset();

    /**
     * Leaves properties, parameters and sqlManager null, so setters must supply what later
     * processing reads before any chunk is processed.
     */
    public ProcessRawRSKData() {
    }

    @Override
    public void setNumberOfSamples(long numberOfSamples) {
        this.numberOfSamples = numberOfSamples;
    }

    /**
     * Decides whether calibrated samples are buffered as a burst and averaged, rather than stored
     * one by one: true with waves, or with bursting or tides when the firmware type number is
     * below 10.
     */
    private boolean collectBurstSamples() {
        return this.isWavesEnabled || (this.firmwareType < 10 && (this.isBurstingEnabled || this.isTidesEnabled));
    }

    /**
     * Passes null channels, so the channel list is taken from the header later in
     * populateChannels.
     */
    public ProcessRawRSKData(RskFile sqlManager, DownloadProperties properties, int firmwareType, String model) {
        this(sqlManager, properties, firmwareType, null, model);
    }

    /**
     * Fills dependencyMap from each channel's correction indices; for example, if channel 5 is
     * corrected with channels 2 and 3, the map gets 2 -> {5} and 3 -> {5}. Sets absorb duplicates,
     * so rebuilding adds nothing new.
     */
    protected void initializeDependencyMap() {
        for (L2RuskinChannel channel : this.channels) {
            if (channel != null && channel.getCalibration() != null && channel.getCalibration().getCorrectionChannelIndices() != null) {
                for (int correctionIndex : channel.getCalibration().getCorrectionChannelIndices()) {
                    Set<Integer> dependents = this.dependencyMap.getOrDefault(Integer.valueOf(correctionIndex), new HashSet<>());
                    dependents.add(Integer.valueOf(channel.getIndex()));
                    this.dependencyMap.put(Integer.valueOf(correctionIndex), dependents);
                }
            }
        }
    }

    /**
     * properties must be non-null because its parameters are read here; with null channels both
     * the measured count and the dependency map wait for the header.
     */
    public ProcessRawRSKData(RskFile sqlManager, DownloadProperties properties, int firmwareType, L2RuskinChannel[] channels, String model) {
        this.sqlManager = sqlManager;
        this.model = model;
        this.firmwareType = firmwareType;
        this.numberOfMeasuredChannels = 0;
        if (channels != null) {
            this.channels = Arrays.asList(channels);
            for (L2RuskinChannel channel : channels) {
                if (channel.isMeasured()) {
                    this.numberOfMeasuredChannels++;
                }
            }
        }
        this.properties = properties;
        this.parameters = properties.getParameters();
        if (channels != null) {
            initializeDependencyMap();
        }
        // The spike filter preference is sampled once, at construction; later preference changes
        // do not affect this download.
        this.filterSpikes = RBRPreferences.isPostProcessFilterSpikes();
        this.calibrationService = new CalibrationService();
    }

    @Override
    public void setSizeOfDownload(long sizeOfDownload) {
        this.sizeOfDownload = sizeOfDownload;
    }

    @Override
    public void setDataset(RSKDataset dataset) {
        this.dataset = dataset;
    }

    // full scale of the A2D is 2^30 counts
    private static final double convertA2dToVoltageRatio(double countsA2d) {
        // Example: 536,870,912 counts is half of full scale and gives 0.5.
        return countsA2d / 1.073741824E9d;
    }

    /**
     * Returns the input unchanged when nothing is carried over; otherwise builds a new array with
     * the carried bytes first, e.g. 3 carried bytes and a 1,000-byte chunk give 1,003 bytes, and
     * clears leftoverBytes so they are used once.
     */
    protected byte[] getDataMergedWithLeftoverBytes(byte[] data) {
        if (this.leftoverBytes == null) {
            return data;
        }
        byte[] aggregateChunk = new byte[this.leftoverBytes.length + data.length];
        System.arraycopy(this.leftoverBytes, 0, aggregateChunk, 0, this.leftoverBytes.length);
        System.arraycopy(data, 0, aggregateChunk, this.leftoverBytes.length, data.length);
        this.leftoverBytes = null;
        return aggregateChunk;
    }

    /**
     * Prepends the carried-over words to data and empties leftoverIntegers; with no carried words
     * the result holds the same values as data.
     */
    private int[] mergeLeftoverChunk(int[] data) {
        int[] res = new int[this.leftoverIntegers.size() + data.length];
        System.arraycopy(this.leftoverIntegers.stream().mapToInt(i -> {
            return i.intValue();
        }).toArray(), 0, res, 0, this.leftoverIntegers.size());
        System.arraycopy(data, 0, res, this.leftoverIntegers.size(), data.length);
        this.leftoverIntegers.clear();
        return res;
    }

    /**
     * Finds which sub-second slot currentTime falls in by stepping secondPosition until
     * period.computeMillis matches the millisecond part of currentTime; if no slot matches within
     * the number of samples per second, slot 0 is assumed.
     */
    private int findCurrentSamplePositionInSecond() {
        int secondPosition = 0;
        long subSecondTime = this.currentTime % 1000;
        SubSecondPeriod period = SubSecondPeriod.getRate(this.samplingPeriod);
        int maxPositions = period.getSamplesPerSecond();
        while (subSecondTime != period.computeMillis(secondPosition)) {
            secondPosition++;
            if (secondPosition > maxPositions) {
                return 0;
            }
        }
        return secondPosition;
    }

    /**
     * For periods of one second or more the next time is currentTime plus the period, e.g. 2,000
     * ms after the current sample. For faster rates it advances subSecondSamplingMultiple through
     * 1..samples-per-second, wrapping to 1, and adds the offset that period.computeOffset gives
     * for that slot.
     */
    private long getNextSampleTime() {
        if (this.samplingPeriod >= 1000) {
            return this.currentTime + this.samplingPeriod;
        }
        SubSecondPeriod period = SubSecondPeriod.getRate(this.samplingPeriod);
        int maxPositions = period.getSamplesPerSecond();
        if (this.subSecondSamplingMultiple < 0) {
            // The first call seeds the slot from currentTime, so sampling stays aligned with the
            // position the logger started at within the second.
            this.subSecondSamplingMultiple = findCurrentSamplePositionInSecond() + 1;
        } else {
            this.subSecondSamplingMultiple++;
            if (this.subSecondSamplingMultiple > maxPositions) {
                this.subSecondSamplingMultiple = 1;
            }
        }
        return this.currentTime + period.computeOffset(this.subSecondSamplingMultiple);
    }

    @Override
    public int[] getStoredChannelIndices() {
        // Before the header is parsed there are no stored channels, so an empty array is returned;
        // otherwise a copy, so callers cannot change the decoder's array.
        if (this.storedChannelIndices == null) {
            return new int[0];
        }
        return this.storedChannelIndices.clone();
    }

    /**
     * Stored channel indices are 1-based, hence the -1 when looking up channels; requires
     * storedChannelIndices to be set by header processing.
     */
    protected int[] getThumbnailChannelIndices() {
        List<Integer> list = new ArrayList<>();
        for (int channel : this.storedChannelIndices) {
            if (!this.channels.get(channel - 1).isStatusTransient() && this.channels.get(channel - 1).isMeasured()) {
                list.add(Integer.valueOf(channel));
            }
        }
        return list.stream().mapToInt(i -> {
            return i.intValue();
        }).toArray();
    }

    private Sample getThumbnailSample(List<Sample> samples, boolean minimum) {
        if (samples == null || samples.isEmpty()) {
            return null;
        }
        Sample thumbnail = new Sample(samples.get(0).getTimestamp());
        for (int channel : getThumbnailChannelIndices()) {
            Sample extreme = null;
            for (Sample s : samples) {
                if (s != null && Double.isFinite(s.getReading(channel)) && (extreme == null || (minimum
                        ? s.getReading(channel) < extreme.getReading(channel)
                        : s.getReading(channel) > extreme.getReading(channel)))) {
                    extreme = s;
                }
            }
            thumbnail.setReading(channel, extreme == null ? Double.NaN : extreme.getReading(channel));
        }
        return thumbnail;
    }

    /**
     * Creates the parser for the header bytes; subclasses can override it to read other header
     * layouts.
     */
    protected IHeaderParser getHeaderParser(byte[] header) {
        return new L2HeaderParser(header);
    }

    /**
     * Starts from a copy of the raw sample and replaces readings in the dataset's calculation
     * order; order entries are 0-based and readings 1-based, hence index + 1. Each channel sees
     * the readings already calculated before it, so a derived channel must come after the channels
     * it uses.
     */
    protected Sample computeCalibratedData(Sample s) {
        Sample calibrated = new Sample(s);
        for (int index : getChannelCalculationOrder()) {
            calibrated.setReading(index + 1, this.dataset.getChannel(index).calculate(this.dataset, calibrated));
        }
        return calibrated;
    }

    /**
     * Copies any non-finite reading of the first burst sample from the second one; bursts with
     * fewer than two samples are left as they are.
     */
    private void fixFirstBurstSample() {
        if (this.burstSamples.size() < 2) {
            return;
        }
        Sample sample = this.burstSamples.get(0);
        Sample sample2 = this.burstSamples.get(1);
        for (int i = 1; i <= sample2.getNumberOfReadings(); i++) {
            if (!Double.isFinite(sample.getReading(i))) {
                sample.setReading(i, sample2.getReading(i));
            }
        }
    }

    /**
     * Flushes the spike filter first so samples it still holds reach the burst buffer. The stored
     * sample is a copy of the first burst sample with its pressure reading replaced by the mean
     * over the burst, e.g. 10.0, 10.2 and 10.4 give 10.2; all burst samples then go to waveSamples
     * and the buffer is emptied. An empty burst stores nothing.
     */
    private void convertBurstToWave() {
        flushSpikeFilter();
        fixFirstBurstSample();
        if (this.burstSamples.isEmpty()) {
            return;
        }
        Sample burstSample = new Sample(this.burstSamples.get(0));
        List<Double> values = new ArrayList<>();
        for (Sample s : this.burstSamples) {
            values.add(Double.valueOf(s.getReading(this.pressureChannelIndex)));
        }
        Statistics std_dev = StandardDeviation.calculateStatistics(values);
        double mean = std_dev.getMean();
        burstSample.setReading(this.pressureChannelIndex, mean);
        this.samples.add(burstSample);
        this.sampleCount++;
        this.waveSamples.addAll(this.burstSamples);
        this.burstSamples.clear();
    }

    /**
     * Only Quadrante firmware divides by the channel's ranging gain, and never for temperature
     * channels; e.g. a ratio of 0.5 at gain 4 becomes 0.125. Reads channelNdx, so it must run
     * while the cursor is on the reading's channel.
     */
    private double convertVoltageRatioToUnityGain(double countsA2d) {
        double conversionFactor = 1.0d;
        L2RuskinChannel channel = this.channels.get(this.channelNdx);
        if (getFirmwareType().isQuadrante()) {
            conversionFactor = channel.isTemperatureChannel() ? 1.0f : channel.getRangingGain();
        }
        return countsA2d / conversionFactor;
    }

    protected Simulation getSimulation() {
        return new Simulation(Boolean.valueOf(this.headerParser.isSimulationModeEnabled()), Long.valueOf(this.headerParser.getSimulatedSamplingPeriod().longValue()));
    }

    private BurstSchedule createBurstSchedule(boolean aggregationEnabled, boolean averagingEnabled, boolean burstingEnabled, boolean wavesEnabled, long samplingPeriod, int burstingInterval, int burstingCount) {
        BurstSchedule burstSchedule = new BurstSchedule();
        // The first enabled mode wins in the order aggregate, average, burst, wave; e.g. with
        // aggregation and waves both on, the mode is AGGREGATE. TIDE is used when none of those
        // four is on.
        SamplingMode mode = aggregationEnabled ? SamplingMode.AGGREGATE : averagingEnabled ? SamplingMode.AVERAGE : burstingEnabled ? SamplingMode.BURST : wavesEnabled ? SamplingMode.WAVE : SamplingMode.TIDE;
        burstSchedule.setMode(mode);
        burstSchedule.setSamplingPeriod(samplingPeriod);
        burstSchedule.setBurstInterval(burstingInterval);
        burstSchedule.setBurstCount(burstingCount);
        return burstSchedule;
    }

    protected ContinuousSchedule createContinuousSchedule() {
        ContinuousSchedule continuousSchedule = new ContinuousSchedule();
        continuousSchedule.setSamplingPeriod(this.samplingPeriod);
        return continuousSchedule;
    }

    protected DirectionalSchedule createDirectionalSchedule() {
        DirectionalSchedule directionalSchedule = new DirectionalSchedule(this.directionalSamplingInformation.getDirection().getName());
        directionalSchedule.setMode(SamplingMode.DDSAMPLING);
        directionalSchedule.setFastPeriod(this.directionalSamplingInformation.getFastPeriod());
        directionalSchedule.setSlowPeriod(this.directionalSamplingInformation.getSlowPeriod());
        directionalSchedule.setFastThreshold(this.directionalSamplingInformation.getFastThreshold());
        directionalSchedule.setSlowThreshold(this.directionalSamplingInformation.getSlowThreshold());
        return directionalSchedule;
    }

    /**
     * Regime ids are 1-based, so regime i + 1 is read for loop index i, one Regime per configured
     * count.
     */
    protected RegimeSchedule createRegimesSchedule() {
        RegimeSchedule regimeSchedule = new RegimeSchedule();
        regimeSchedule.setMode(SamplingMode.REGIMES);
        regimeSchedule.setReference(this.regimesInformation.getRegimesChannel().getLoggerText());
        for (int i = 0; i < this.regimesInformation.getCount().intValue(); i++) {
            RegimeConfiguration l2Regime = this.regimesInformation.getRegimeWithId(i + 1);
            Regime regime = new Regime(Integer.valueOf(l2Regime.getIndex()));
            regime.setBinSize(l2Regime.getBinSize());
            regime.setBoundary(l2Regime.getBoundary());
            regime.setSamplingPeriod(l2Regime.getSamplingPeriod());
            regimeSchedule.addRegime(regime);
        }
        return regimeSchedule;
    }

    /**
     * The low three bits of a reading word carry an embedded code; 0 means none, and a code equal
     * to the channel's last ranging code is not reported again. The event type is NONSWITCHING's
     * type plus the code; codes 1 to 4 record a new ranging code and rearm gain-change reporting,
     * while a gain change clears the code and is reported only once per run. Gain events from
     * channels not capable of ranging are dropped.
     */
    private IL2Event detectEmbeddedEvent(int data) {
        int event = data & 7;
        if (this.rangingCodes == null || event == 0 || (this.rangingCodes[this.channelNdx] != null && this.rangingCodes[this.channelNdx].intValue() == event)) {
            return null;
        }
        L2EventType eventType = L2EventType.getForType(L2EventType.NONSWITCHING.getType() + event);
        if (eventType == null) {
            return null;
        }
        if (event < 5) {
            this.rangingCodes[this.channelNdx] = Integer.valueOf(event);
            this.gainChangeEvents[this.channelNdx] = false;
        } else if (event == L2EventType.GAIN_CHANGE.getType() - L2EventType.NONSWITCHING.getType()) {
            this.rangingCodes[this.channelNdx] = null;
            if (this.gainChangeEvents[this.channelNdx]) {
                return null;
            }
            this.gainChangeEvents[this.channelNdx] = true;
        } else if (event == L2EventType.GAIN_CHANGE_INAVG.getType() - L2EventType.NONSWITCHING.getType()) {
            this.rangingCodes[this.channelNdx] = null;
        }
        long eventTime = this.currentTime;
        switch (eventType) {
            case GAIN1:
            case GAIN2:
            case GAIN3:
            case GAIN4:
            case GAIN_CHANGE:
            case GAIN_CHANGE_INAVG:
                if (!this.rangingChannelIndices.contains(Integer.valueOf(this.channelNdx))) {
                    return null;
                }
                break;
            default:
                break;
        }
        // The event carries the current sample time, the current sample count and the 1-based
        // channel.
        return new L2ChannelEventMarker(eventTime, eventType, this.sampleCount, this.channelNdx + 1);
    }

    /**
     * Converts an epoch time to logger time using the header's UTC offset; requires the header to
     * be parsed.
     */
    protected long epochToLogger(long epochTime) {
        return TimeUtils.epochToLogger(epochTime, this.headerParser.getParameters().getOffsetFromUTC().doubleValue());
    }

    protected int[] getChannelCalculationOrder() {
        return this.dataset.getChannelCalculationOrder();
    }

    /**
     * Drops buffered samples stamped after the given time and lowers sampleCount by the number
     * removed; used when an event moves the clock backwards. The cast requires the set to be a
     * TreeSet, which samples always is.
     */
    private SortedSet<Sample> removeSamplesInTheFuture(SortedSet<Sample> samples, long timestamp) {
        List<Sample> samplesToBeRemoved = new ArrayList<>();
        Iterator<Sample> iterator = ((TreeSet<Sample>) samples).descendingIterator();
        while (iterator.hasNext()) {
            Sample sample = iterator.next();
            if (sample.getTimestamp() > timestamp) {
                samplesToBeRemoved.add(sample);
            }
        }
        samples.removeAll(samplesToBeRemoved);
        this.sampleCount -= samplesToBeRemoved.size();
        return samples;
    }

    /**
     * Decodes one chunk of words from offset onwards. Each word is first tried as an event;
     * otherwise it is a reading of channelNdx, which may be an error marker or an A2D value. After
     * the last stored channel the sample is closed, calibrated and stored, and at the end of the
     * chunk the results are written and per-chunk lists flushed. Words that cannot be decoded yet
     * are moved to leftoverIntegers.
     */
    private void parseChunk(int dataId, int[] data, int offset) {
        // The flag describes only this chunk's data, so a previous chunk's cut-off must not carry
        // into this one.
        this.missingDataForEvent = false;
        if (data.length == 0) {
            return;
        }
        this.timer.start();
        this.timer2.start();
        // Wave rows of the previous chunk were already written, so only bursts closed in this
        // chunk are written at its end.
        this.waveSamples.clear();
        int sampleReadingInMemoryIndex = 0;
        // Stored channel indices are 1-based; these bounds are 0-based positions in channels.
        int firstStoredChannelIndex = this.storedChannels[0].getIndex() - 1;
        int lastStoredChannelIndex = this.storedChannels[this.storedChannels.length - 1].getIndex() - 1;
        this.arrayNdx = offset;
        this.channelNdx = firstStoredChannelIndex;
        // The first sample starts at the clock carried from the header or the previous chunk.
        this.sample = new Sample(this.currentTime);
        while (this.arrayNdx < data.length) {
            // transient channels have no value in memory
            while (this.channels.get(this.channelNdx).isStatusTransient()) {
                // Stepping past the last stored channel while skipping transient channels ends the
                // sample, so the clock and sample count advance as for a full sample.
                this.channelNdx++;
                if (this.channelNdx >= lastStoredChannelIndex + 1) {
                    this.currentTime = getNextSampleTime();
                    this.sampleCount++;
                    this.channelNdx = firstStoredChannelIndex;
                    sampleReadingInMemoryIndex = 0;
                }
            }
            boolean chunkCutOff = false;
            int memoryValue = data[this.arrayNdx];
            double voltageRatio = Double.NaN;
            IL2Error error = null;
            // A recognised event moves arrayNdx past its words; null means the word is data, or
            // that the event is incomplete and missingDataForEvent is set.
            IL2Event event = parseEvent(data, getFirmwareType());
            if (event != null) {
                switch (event.getEvent()) {
                    case TIME:
                    case RESUME:
                        // Time-setting events start a new sample at the possibly moved clock and
                        // drop buffered samples later than the event, so samples never run ahead
                        // of the logger's stated time.
                        this.sample = new Sample(this.currentTime);
                        this.samples = removeSamplesInTheFuture(this.samples, event.getTime());
                        break;
                    case RESTART:
                    case RECOVERY:
                    case RECOVERY_FAIL1:
                    case RECOVERY_FAIL2:
                    case RECOVERY_FAIL3:
                    case RTC_ALARM:
                    case RECOVERY_FAIL4:
                    case RECOVERY_FAIL5: {
                        // Restart-type events begin a new sample at the first stored channel.
                        this.sample = new Sample(this.currentTime);
                        L2EventType lastEvent = !this.events.isEmpty() ? this.events.get(this.events.size() - 1).getEvent() : null;
                        // skip a repeat of the previous event
                        if (lastEvent != null && lastEvent.getName().equals(event.getEvent().getName())
                                && event.getTime() == this.events.get(this.events.size() - 1).getTime()) {
                            // A repeat of the last recorded event, same type name and same time,
                            // is consumed without being recorded or counted.
                            continue;
                        }
                        this.sampleCount++;
                        this.channelNdx = firstStoredChannelIndex;
                        sampleReadingInMemoryIndex = 0;
                        break;
                    }
                    // For firmware type numbers above 10 a burst start only begins a new sample;
                    // lower types fall through and treat it like a wave start.
                    case BST_START:
                        if (this.firmwareType > 10) {
                            this.sample = new Sample(this.currentTime);
                            break;
                        }
                        // fall through
                    case WAVE_START:
                        this.sample = new Sample(this.currentTime);
                        // A burst or wave start closes the previous burst into its averaged
                        // sample.
                        convertBurstToWave();
                        // keep a burst that does not fit in this chunk for the next one
                        if (!this.isLastChunk && data.length - this.arrayNdx < this.burstingCount * this.storedChannels.length * 3) {
                            // The check needs burstingCount times the stored channel count times 3
                            // words to remain; e.g. 8 samples of 4 channels need 96, so with 50
                            // left in a non-final chunk the cursor is stepped back over the event
                            // and it is decoded again with the next chunk.
                            chunkCutOff = true;
                            this.arrayNdx -= event.getEventSize();
                        }
                        break;
                    case REGIMES_1:
                        // Regime and directional events switch the sampling period used by
                        // getNextSampleTime for the following samples.
                        this.samplingPeriod = this.regimesInformation.getRegimeWithId(1).getSamplingPeriod();
                        break;
                    case REGIMES_2:
                        this.samplingPeriod = this.regimesInformation.getRegimeWithId(2).getSamplingPeriod();
                        break;
                    case REGIMES_3:
                        this.samplingPeriod = this.regimesInformation.getRegimeWithId(3).getSamplingPeriod();
                        break;
                    case DIRECTIONAL_FAST:
                        this.samplingPeriod = this.directionalSamplingInformation.getFastPeriod();
                        break;
                    case DIRECTIONAL_SLOW:
                        this.samplingPeriod = this.directionalSamplingInformation.getSlowPeriod();
                        break;
                    default:
                        break;
                }
                if (chunkCutOff) {
                    // Carries everything from the rewound cursor onwards and leaves the loop.
                    handleChunkCutOff(data);
                    break;
                }
                // Burst starts are not recorded when tides are enabled on firmware type numbers 10
                // or lower.
                if (shouldRecordEvent(event)) {
                    this.events.add(event);
                }
                continue;
            }
            // Counts the words of the current sample read so far, so an incomplete event can
            // rewind to the sample's first word.
            sampleReadingInMemoryIndex++;
            // A reading is decoded unless event data is missing, or the cursor is at the first
            // channel of a sample near the end of a non-final, non-wave chunk: fewer than
            // lastStoredChannelIndex times 50 words left. E.g. with the last stored channel at
            // position 9, fewer than 450 remaining words are carried to the next chunk.
            if (!this.missingDataForEvent && (this.isWavesEnabled || this.channelNdx != firstStoredChannelIndex || this.isLastChunk
                    || data.length - this.arrayNdx >= lastStoredChannelIndex * 50)) {
                // A top byte of 246 may mark an error word; parseError confirms it with a CRC and
                // a known error code, otherwise the word is read as a value.
                if (((memoryValue >> 24) & 255) == 246) {
                    error = parseError(data);
                    if (error != null) {
                        this.errors.add(error);
                        // The failing channel and every channel computed from it are noted so the
                        // dependents get compute errors when the sample closes.
                        this.errorSet.add(Integer.valueOf(this.channelNdx + 1));
                        Set<Integer> dependents = this.dependencyMap.get(Integer.valueOf(this.channelNdx + 1));
                        if (dependents != null) {
                            this.dependantChannelErrorSet.addAll(dependents);
                        }
                    }
                }
                if (error == null) {
                    // Embedded range and gain codes are read only from channels whose module is
                    // neither BPR nor frequency.
                    if (!L2ChannelKeyEnum.get(this.channels.get(this.channelNdx).getTypeKey()).getModuleType().isBPRModule()
                            && !L2ChannelKeyEnum.get(this.channels.get(this.channelNdx).getTypeKey()).getModuleType().isFrequencyModule()) {
                        event = detectEmbeddedEvent(memoryValue);
                    }
                    if (event != null) {
                        this.events.add(event);
                    }
                    // An error leaves the reading NaN; otherwise the count becomes a voltage ratio
                    // at unity gain.
                    voltageRatio = convertVoltageRatioToUnityGain(convertA2dToVoltageRatio(memoryValue));
                }
                this.sample.setReading(this.channelNdx + 1, voltageRatio);
                this.arrayNdx++;
                this.channelNdx++;
                // Past the last stored channel the sample is complete.
                if (this.channelNdx > lastStoredChannelIndex) {
                    // channels computed from an errored channel get a compute error
                    Iterator<Integer> it = this.dependantChannelErrorSet.iterator();
                    // Each dependent of an errored channel that has no error of its own gets a
                    // compute error for the sample being closed.
                    while (it.hasNext()) {
                        int dependentIndex = it.next().intValue();
                        if (this.errorSet.contains(Integer.valueOf(dependentIndex))) {
                            continue;
                        }
                        L2ChannelErrorMarker marker = new L2ChannelErrorMarker(this.currentTime, L2Error.RUSKIN_COMPUTE_ERROR, this.sampleCount + 1, dependentIndex);
                        marker.setUnknownErrorCode(L2Error.RUSKIN_COMPUTE_ERROR.getHexValue());
                        this.errors.add(marker);
                    }
                    this.dependantChannelErrorSet.clear();
                    this.errorSet.clear();
                    // The clock advances before calibration, so the next sample is created with
                    // the new time below.
                    this.currentTime = getNextSampleTime();
                    this.channelNdx = firstStoredChannelIndex;
                    sampleReadingInMemoryIndex = 0;
                    if (this.upload) {
                        this.rawSamples.add(this.sample);
                    }
                    try {
                        // Raw sample calibrated, then spike-filtered or stored; a filter
                        // IOException is logged and the sample is dropped.
                        filterSample(computeCalibratedData(this.sample));
                    } catch (IOException e) {
                        LOG.error(e.getMessage(), e);
                    }
                    this.sample = new Sample(this.currentTime);
                }
                continue;
            }
            if (this.missingDataForEvent) {
                // Rewinds to the first word of the current sample; e.g. after 3 readings the
                // counter is 4 when the incomplete event is met, so the cursor steps back 3 words
                // and the whole sample is carried over.
                this.arrayNdx -= sampleReadingInMemoryIndex - 1;
            }
            handleChunkCutOff(data);
            break;
        }
        // Burst samples still buffered at the end of a chunk are closed into an averaged sample
        // here.
        if (collectBurstSamples()) {
            convertBurstToWave();
        }
        // With tides only the averaged sample is kept; individual burst readings are not written.
        if (this.isTidesEnabled) {
            this.waveSamples.clear();
        }
        this.timer.stop();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Parsed chunk: samples = " + this.samples.size() + ", errors = " + this.errors.size() + ", events = "
                    + this.events.size() + "[" + this.timer.getElapsedMillis() + "ms]");
        }
        // Writes samples, wave rows, events and errors of this chunk; writeDataSamplesToDB also
        // empties samples.
        writeDataSamplesToDB(dataId, this.sqlManager, this.samples, this.storedChannelIndices, this.timer);
        writeWaveDataSamplesToDB(dataId, this.waveSamples);
        writeEventsToDB(dataId, this.events);
        writeErrorsToDB(dataId, this.errors);
        // With upload enabled the raw samples of this chunk go to both calibration targets and are
        // then discarded.
        if (this.upload) {
            uploadToTcal();
            uploadToCalibrationHub();
            this.rawSamples.clear();
        }
        this.timer2.stop();
        LOG.trace("Total chunk processing/writing time [" + this.timer2.getElapsedMillis() + "ms]");
    }

    private FirmwareType getFirmwareType() {
        return FirmwareType.getFirmwareType(this.firmwareType);
    }

    private void clearRestartOnStop(L2EventType eventType) {
        if (eventType == L2EventType.STOP) {
            this.hadRestart = false;
        }
    }

    /**
     * The filter may hold back a sample and return nothing, releasing earlier ones later; its
     * markers are added to events after every call.
     */
    private void filterSample(Sample sample) throws IOException {
        if (this.filterSpikes) {
            Optional<Sample> filteredSample = this.spikeFilter.addSample(sample);
            if (filteredSample.isPresent()) {
                Sample out = filteredSample.get();
                addSample(out);
            }
            this.events.addAll(this.spikeFilter.getMarkers());
            return;
        }
        addSample(sample);
    }

    /**
     * Releases samples the spike filter still holds, e.g. before a burst is averaged.
     */
    private void flushSpikeFilter() {
        if (this.filterSpikes) {
            for (Sample outSample : this.spikeFilter.flush()) {
                addSample(outSample);
            }
        }
    }

    /**
     * Builds 4 little-endian bytes from the word's high 16 bits then its low 16 bits and checks
     * their CRC; words that fail, or whose value is not a known error code, yield null and are
     * treated as readings. The error's code is taken from bits 16 to 23 of the word.
     */
    private IL2Error parseError(int[] data) {
        if (this.arrayNdx >= data.length) {
            LOG.warn("File has timestamp as last value - terminating reader");
        }
        short firstHalfOfHeader = (short) ((data[this.arrayNdx] >>> 16) & 65535);
        short secondHalfOfHeader = (short) (data[this.arrayNdx] & 65535);
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putShort(firstHalfOfHeader);
        buff.putShort(secondHalfOfHeader);
        buff.rewind();
        if (!CRC16CCITT.hasValidCRC(buff.array())) {
            return null;
        }
        L2Error eventType = L2Error.getForHex(data[this.arrayNdx]);
        if (eventType == null) {
            LOG.trace(String.format("Found a 0xF6 that may actually be a value at index %d", Integer.valueOf(this.arrayNdx)));
            return null;
        }
        L2ChannelErrorMarker error = new L2ChannelErrorMarker(this.currentTime, eventType, this.sampleCount + 1, this.channelNdx + 1);
        error.setUnknownErrorCode((data[this.arrayNdx] >> 16) & 255);
        return error;
    }

    /**
     * The top byte classifies the word; REVG words go to parseRevGEvent, and other classifications
     * are parsed only when the firmware supports legacy events. null means the word is not an
     * event.
     */
    IL2Event parseEvent(int[] data, FirmwareType firmwareType) {
        if (this.arrayNdx >= data.length) {
            LOG.warn("File has timestamp as last value - terminating reader");
            return null;
        }
        L2EventClassification eventClassification = L2EventClassification.getClassification((data[this.arrayNdx] >> 24) & 255);
        if (eventClassification == null) {
            return null;
        }
        switch (eventClassification) {
            case REVG:
                return parseRevGEvent(data);
            default:
                return firmwareType.supportsLegacyEvents() ? parselegacyEvent(data) : null;
        }
    }

    /**
     * If the download starts with a CRC-valid event, those bytes are dropped so the header begins
     * at byte 0; otherwise the data is returned unchanged.
     */
    static byte[] removeErroneousEventFromHeaderBytes(byte[] data) {
        int startingEventSizeInBytes = getStartingEventSizeInBytes(L2HexUtilities.byteArrayToIntArray(data));
        return startingEventSizeInBytes > 0 ? Arrays.copyOfRange(data, startingEventSizeInBytes, data.length) : data;
    }

    /**
     * The CRC buffer holds the first word's high 16 bits, then each following word, then the first
     * word's low 16 bits, all little-endian; e.g. a 3-word event gives 2 + 8 + 2 = 12 bytes.
     */
    private static boolean isValidCRC(int[] data, int eventSizeInBytes) {
        int eventSize = eventSizeInBytes / 4;
        int eventNdx = 1;
        ByteBuffer buf = ByteBuffer.allocate(eventSizeInBytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) (data[0] >> 16));
        while (eventNdx < eventSize) {
            buf.putInt(data[eventNdx]);
            eventNdx++;
        }
        buf.putShort((short) data[0]);
        return CRC16CCITT.hasValidCRC(buf.array());
    }

    /**
     * Reads the event size in words from bits 16 to 23 of the third word, so at least three words
     * are needed; e.g. a size of 4 gives 16 bytes. Returns 0 unless the size fits the data, the
     * first word classifies as a known event and the CRC holds.
     */
    private static int getStartingEventSizeInBytes(int[] data) {
        if (data == null || 2 > data.length - 1) {
            return 0;
        }
        int headerInt = data[2];
        int eventSize = (headerInt >> 16) & 255;
        int eventSizeInBytes = eventSize * 4;
        if (eventSizeInBytes <= 2 || eventSize - 1 > data.length - 1) {
            return 0;
        }
        if (L2EventClassification.getClassification((data[0] >> 24) & 255) == null || L2EventType.getForHex(data[0]) == null) {
            return 0;
        }
        return isValidCRC(data, eventSizeInBytes) ? eventSizeInBytes : 0;
    }

    /**
     * Accepts header data whose first byte is 0 or 1 after any leading event is removed. A valid
     * header is written to the database and the data after it decoded. An invalid header longer
     * than 2,048 bytes is reported as not found; a shorter one leaves wasHeaderRead false so
     * processChunk can retry once more bytes arrive. Any other first byte is rejected.
     */
    protected void parseFirstChunk(int dataId, byte[] data) throws RBRErrorException {
        if (data == null || data.length == 0) {
            return;
        }
        this.timer.start();
        byte[] header = removeErroneousEventFromHeaderBytes(data);
        if (header[0] == 1 || header[0] == 0) {
            this.headerParser = getHeaderParser(header);
            if (this.headerParser.isValid()) {
                this.timer.stop();
                LOG.trace("Header Parsed[" + this.timer.getElapsedMillis() + "ms]");
                this.timer.start();
                populateDBWithHeader(dataId, this.headerParser, this.onlyWriteData);
                this.dataset.setDBVersion(this.sqlManager.getSchemaVersion());
                this.timer.stop();
                LOG.trace("Header written to disk[" + this.timer.getElapsedMillis() + "ms]");
                // Data starts right after the header; trimBytes keeps any trailing partial word
                // for the next chunk.
                byte[] chunkWithoutHeader = Arrays.copyOfRange(header, this.headerParser.getHeaderLength().intValue(), header.length);
                byte[] chunkWithoutHeader2 = trimBytes(chunkWithoutHeader);
                // Upload setup runs before decoding, because parseChunk sends the first batch of
                // readings with isFirstChunk set.
                if (this.upload) {
                    this.isFirstChunk = true;
                    this.calibrationService.retrieveCompletedJobsToUploadInstrumentReadings(this.headerParser.getSerial());
                    this.calibrationService.parseInstrumentChannelsToCalibrationService(this.channels);
                }
                if (chunkWithoutHeader2.length > 0) {
                    parseChunk(dataId, L2HexUtilities.byteArrayToIntArray(chunkWithoutHeader2), 0);
                }
                this.isFirstChunk = false;
                return;
            }
            if (header.length > 2048) {
                setValidHeader(false);
                throw new RBRErrorException(HEADER_NOT_FOUND);
            }
            this.wasHeaderRead = false;
            return;
        }
        setValidHeader(false);
        throw new RBRErrorException(HEADER_FIRST_BYTE_INVALID);
    }

    /**
     * Legacy events are 2 words (SIMPLE) or 3 (EXTENDED); the second word holds the logger time.
     * For EXTENDED events the third word is a note for REGIMES_BIN, ignored for profile events,
     * and otherwise added as milliseconds. An event running past the array sets
     * missingDataForEvent, and a bad CRC makes the word not an event.
     */
    private IL2Event parselegacyEvent(int[] data) {
        String notes = null;
        if (this.arrayNdx >= data.length) {
            LOG.warn("File has timestamp as last value - terminating reader");
            return null;
        }
        L2EventClassification eventClassification = L2EventClassification.getClassification((data[this.arrayNdx] >> 24) & 255);
        if (eventClassification == null) {
            return null;
        }
        L2EventType event = L2EventType.getForHex(data[this.arrayNdx]);
        if (event == null) {
            return null;
        }
        int eventSize;
        switch (eventClassification) {
            case SIMPLE:
                eventSize = 2;
                break;
            case EXTENDED:
                eventSize = 3;
                break;
            default:
                return null;
        }
        if (this.arrayNdx + eventSize - 1 > data.length - 1) {
            this.missingDataForEvent = true;
            return null;
        }
        if (!goodCRC(data, eventSize * 4)) {
            return null;
        }
        long loggerTime = 0;
        try {
            long eventLoggerTime = L2HexUtilities.rawIntTimeToLong(data[this.arrayNdx + 1]);
            loggerTime = loggerToEpoch(eventLoggerTime);
            if (eventClassification.isExtended()) {
                switch (event) {
                    case REGIMES_BIN:
                        notes = String.valueOf(data[this.arrayNdx + 2]);
                        break;
                    case PROFILES_UPCAST:
                    case PROFILES_DOWNCAST:
                    case PROFILES_END:
                        break;
                    default:
                        loggerTime += data[this.arrayNdx + 2];
                        break;
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return null;
        }
        switch (event) {
            case RUNTIME:
                // A RUNTIME event takes two more words when they are present; otherwise the rest
                // is carried to the next chunk.
                if (this.arrayNdx + 3 <= data.length - 1) {
                    this.arrayNdx += 2;
                    break;
                } else {
                    handleChunkCutOff(data);
                    return null;
                }
            case RECOVERY_FAIL1:
            case RECOVERY_FAIL2:
            case RECOVERY_FAIL3:
                // Recovery failures 1 to 3 never move the event before the current clock.
                if (loggerTime < this.currentTime) {
                    loggerTime = this.currentTime;
                    break;
                }
                break;
            case RECOVERY_FAIL4:
            case RECOVERY_FAIL5:
                this.hadRestart = true;
                this.restartTime = loggerTime;
                // start of the next day (86400000 ms)
                loggerTime = this.currentTime - this.currentTime % 86400000L + 86400000L;
                this.restartEvent = new L2EventMarker(loggerTime, event, this.sampleCount + 1);
                break;
            case POWER_INTERNAL:
            case POWER_EXTERNAL:
                break;
            default:
                if (this.hadRestart) {
                    // After a restart, times are rebased by the restart marker's time minus the
                    // recorded restart time.
                    loggerTime = (this.restartEvent.getTime() + loggerTime) - this.restartTime;
                    break;
                }
                break;
        }
        switch (event) {
            case STOP:
            case POWER_INTERNAL:
            case POWER_EXTERNAL:
            case WIFI_ON:
            case WIFI_OFF:
            case PROFILES_UPCAST:
            case PROFILES_DOWNCAST:
            case PROFILES_END:
                break;
            case REGIMES_1:
            case REGIMES_2:
            case REGIMES_3:
            case REGIMES_BIN:
                // Regime events force the clock strictly forward, to at least one millisecond
                // after the current time.
                if (loggerTime <= this.currentTime) {
                    loggerTime = 1 + this.currentTime;
                }
                this.currentTime = loggerTime;
                break;
            default:
                // Other time-bearing events move the clock only forwards; earlier times leave it
                // unchanged.
                if (loggerTime >= this.currentTime) {
                    this.currentTime = loggerTime;
                    break;
                }
                break;
        }
        clearRestartOnStop(event);
        this.arrayNdx += eventSize;
        L2EventMarker marker = new L2EventMarker(loggerTime, event, this.sampleCount + 1);
        marker.setNotes(notes);
        return marker;
    }

    /**
     * Rev G events need at least three words; the third holds a status in its top byte, the size
     * in words in bits 16 to 23 and milliseconds in the low 16 bits, e.g. size 4 means 16 bytes.
     * Events that run past the array set missingDataForEvent; a bad CRC, an unknown type or a size
     * of 0 return null.
     */
    private L2EventMarker parseRevGEvent(int[] data) {
        String notes = null;
        if (this.arrayNdx + 2 > data.length - 1) {
            this.missingDataForEvent = true;
            return null;
        }
        int headerInt = data[this.arrayNdx + 2];
        int eventSize = (headerInt >> 16) & 255;
        int eventSizeInBytes = eventSize * 4;
        if (eventSizeInBytes > 2) {
            if (this.arrayNdx + eventSize - 1 > data.length - 1) {
                this.missingDataForEvent = true;
                return null;
            }
            if (!goodCRC(data, eventSizeInBytes)) {
                return null;
            }
            L2EventType event = L2EventType.getForHex(data[this.arrayNdx]);
            if (event != null && event != L2EventType.UNKNOWN) {
                long eventLoggerTime = L2HexUtilities.rawIntTimeToLong(data[this.arrayNdx + 1]);
                long loggerTime = loggerToEpoch(eventLoggerTime);
                int ms = headerInt & 65535;
                long loggerTime2 = loggerTime + ms;
                if (this.hadRestart) {
                    // After a restart, an event earlier than the clock is pinned to the clock and
                    // becomes the new restart marker; a later one is rebased by the marker's time
                    // minus restartTime.
                    if (loggerTime2 < this.currentTime) {
                        loggerTime2 = this.currentTime;
                        this.restartEvent = new L2EventMarker(loggerTime2, event, this.sampleCount + 1);
                    } else {
                        loggerTime2 = (this.restartEvent.getTime() + loggerTime2) - this.restartTime;
                    }
                }
                switch (event) {
                    case RECOVERY_FAIL4:
                    case RECOVERY_FAIL5:
                        this.hadRestart = true;
                        this.restartTime = loggerTime2;
                        // start of the next logger day (86400000 ms)
                        long adjustedTime = this.currentTime - (epochToLogger(this.currentTime) % 86400000L);
                        loggerTime2 = adjustedTime + 86400000L;
                        this.restartEvent = new L2EventMarker(loggerTime2, event, this.sampleCount + 1);
                        LOG.debug(String.format("Reset detected: CurrentTime = %d, EventTime = %d, New time = %d", Long.valueOf(this.currentTime), Long.valueOf(this.restartTime), Long.valueOf(loggerTime2)));
                        this.currentTime = loggerTime2;
                        break;
                    case REGIMES_BIN:
                        notes = String.valueOf(data[this.arrayNdx + 3]);
                        break;
                    case ENERGY_USED_INTERNAL:
                    case ENERGY_USED_EXTERNAL:
                        notes = Float.toString(Float.intBitsToFloat(data[this.arrayNdx + 3]));
                        break;
                    case DEVICE_RESULT:
                        // The low byte of the fourth word is an error code and the next byte a
                        // device status; both are compared as unsigned values.
                        int resultData = data[this.arrayNdx + 3];
                        byte errorCode = (byte) (resultData & 255);
                        byte deviceStatus = (byte) ((resultData >> 8) & 255);
                        int deviceStatusInt = Byte.toUnsignedInt(deviceStatus);
                        int errorCodeInt = Byte.toUnsignedInt(errorCode);
                        // With a valve, error statuses become VALVE_ERROR with the device message,
                        // 128 and 129 mark marine and atmospheric positions, and error code 253
                        // reports the segmented schedule, with statuses 1 to 4 naming the segment.
                        if (this.headerParser.getValve().hasValve()) {
                            Device device = Device.getValveTitanDevice();
                            if (device != null && device.isErrorCode(deviceStatus)) {
                                event = L2EventType.VALVE_ERROR;
                                notes = device.getStatusMessage(deviceStatus);
                            } else if (128 == deviceStatusInt) {
                                event = L2EventType.VALVE_POSITION_MARINE;
                            } else if (129 == deviceStatusInt) {
                                event = L2EventType.VALVE_POSITION_ATMOSPHERIC;
                            } else if (device != null) {
                                notes = device.getStatusMessage(deviceStatus);
                            }
                            if (253 == errorCodeInt) {
                                event = L2EventType.VALVE_SCHEDULE_SEGMENTED_MODE;
                                if (1 == deviceStatusInt) {
                                    event = L2EventType.VALVE_SCHEDULE_SEGMENT_1;
                                } else if (2 == deviceStatusInt) {
                                    event = L2EventType.VALVE_SCHEDULE_SEGMENT_2;
                                } else if (3 == deviceStatusInt) {
                                    event = L2EventType.VALVE_SCHEDULE_SEGMENT_3;
                                } else if (4 == deviceStatusInt) {
                                    event = L2EventType.VALVE_SCHEDULE_SEGMENT_4;
                                }
                            }
                        } else if (this.headerParser.getUVAntifoulingParameters().hasUVAntifouling()) {
                            Device uvDevice = Device.getUvDevice();
                            if (uvDevice.isErrorCode(deviceStatus)) {
                                event = L2EventType.UV_ERROR;
                                notes = uvDevice.getStatusMessage(deviceStatus);
                            } else if (129 == deviceStatusInt) {
                                event = L2EventType.UV_ACTIVE;
                            } else if (128 == deviceStatusInt) {
                                event = L2EventType.UV_INACTIVE;
                            } else {
                                notes = uvDevice.getStatusMessage(deviceStatus);
                            }
                        } else {
                            Device genericDevice = Device.getGenericDevice();
                            notes = genericDevice.getStatusMessage(deviceStatus);
                        }
                        break;
                    case RESUME:
                    case PAUSE:
                        this.currentTime = loggerTime2;
                        break;
                    default:
                        break;
                }
                int status = (headerInt >> 24) & 255;
                // A status of 1, or the first event before any sample that falls after the logging
                // start, sets the clock and restarts the sample being assembled at that time.
                if (status == 1 || (this.sampleCount == 0 && loggerTime2 > this.loggingStartTime)) {
                    this.currentTime = loggerTime2;
                    this.sample = new Sample(this.currentTime);
                }
                clearRestartOnStop(event);
                this.arrayNdx += eventSize;
                L2EventMarker marker = new L2EventMarker(loggerTime2, event, this.sampleCount + 1);
                marker.setNotes(notes);
                marker.setEventSize(eventSize);
                return marker;
            }
            return null;
        }
        return null;
    }

    /**
     * Same CRC layout as isValidCRC, but taken at the current cursor position instead of the array
     * start.
     */
    private boolean goodCRC(int[] buffer, int eventSizeInBytes) {
        int eventSize = eventSizeInBytes / 4;
        int eventNdx = 1;
        ByteBuffer buf = ByteBuffer.allocate(eventSizeInBytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) (buffer[this.arrayNdx] >> 16));
        while (eventNdx < eventSize) {
            buf.putInt(buffer[this.arrayNdx + eventNdx]);
            eventNdx++;
        }
        buf.putShort((short) buffer[this.arrayNdx]);
        return CRC16CCITT.hasValidCRC(buf.array());
    }

    /**
     * Runs only while the header's UTC offset is zero. Quadrante headers mark times for local-zone
     * conversion; for temperature or pressure calibration, non-Coda headers take the local offset
     * and pressure calibrations (non-Coda) or Quadrante headers are marked for conversion.
     */
    protected void updateOffsetFromUTC() {
        if (this.headerParser.getParameters().getOffsetFromUTC().doubleValue() != 0.0d) {
            return;
        }
        if (this.headerParser.isQuadrante()) {
            this.convertTimeForMissingTimeZoneInformation = true;
        }
        if (this.properties.isTcal() || this.properties.isPressureCalibration()) {
            if (!this.headerParser.isCoda()) {
                this.headerParser.getParameters().setOffsetFromUTC(TimeUtils.getTimeZoneOffsetInHours());
            }
            if ((this.properties.isPressureCalibration() && !this.headerParser.isCoda()) || this.headerParser.isQuadrante()) {
                this.convertTimeForMissingTimeZoneInformation = true;
            }
        }
    }

    protected long convertTimeForPcal(long time) {
        // Example: with a local offset of -5 hours, 18,000,000 ms are subtracted when conversion
        // is on.
        return this.convertTimeForMissingTimeZoneInformation ? time + ((long) (TimeUtils.getTimeZoneOffsetInHours() * 60.0d * 60.0d * 1000.0d)) : time;
    }

    protected long loggerToEpoch(long elapsedTime) {
        // The offset check runs before every conversion, so the first conversion already uses any
        // offset it sets.
        updateOffsetFromUTC();
        return TimeUtils.loggerToEpoch(convertTimeForPcal(elapsedTime), this.headerParser.getParameters().getOffsetFromUTC().doubleValue());
    }

    /**
     * Keeps whole words only; e.g. 1,027 bytes give 1,024 bytes returned and 3 stored in
     * leftoverBytes, replacing any previous carry.
     */
    private byte[] trimBytes(byte[] bytes) {
        int trim = bytes.length;
        if (trim % 4 != 0) {
            int extraBytes = trim % 4;
            byte[] tempByteArray = new byte[bytes.length - extraBytes];
            this.leftoverBytes = new byte[extraBytes];
            System.arraycopy(bytes, bytes.length - extraBytes, this.leftoverBytes, 0, extraBytes);
            System.arraycopy(bytes, 0, tempByteArray, 0, tempByteArray.length);
            return tempByteArray;
        }
        return bytes;
    }

    /**
     * Takes the last channel that is a pressure channel and is either not derived or a derived BPR
     * pressure channel, overwriting any index set earlier.
     */
    protected void populatePressureChannelIndex() {
        for (L2RuskinChannel channel : this.channels) {
            if ((channel.isDerived() && !channel.isDerivedBPRPressureChannel()) || !channel.isPressureChannel()) {
                continue;
            }
            this.pressureChannelIndex = channel.getIndex();
        }
    }

    /**
     * Reads timing and sampling settings from the header, writes header records unless only data
     * is wanted, builds the stored-channel arrays, estimates the sample count and sets up the
     * spike filter. The clock starts at the later of the logger clock and the logging start. Must
     * run before parseChunk, which needs storedChannels and the clock.
     */
    protected void populateDBWithHeader(int dataId, IHeaderParser headerParser, boolean onlyWriteData) {
        writeUtcOffsetToDB(headerParser);
        this.loggerTimeMillis = loggerToEpoch(headerParser.getLoggerTime());
        this.loggingStartTime = loggerToEpoch(headerParser.getStartTime());
        this.loggingEndTime = loggerToEpoch(headerParser.getEndTime());
        this.currentTime = Math.max(this.loggerTimeMillis, this.loggingStartTime);
        this.samplingPeriod = headerParser.getSamplingPeriod().longValue();
        this.isAggregationEnabled = headerParser.isAggregationEnabled();
        this.isAveragingEnabled = headerParser.isAveragingEnabled();
        this.isBurstingEnabled = headerParser.isBurstingEnabled();
        switch (FirmwareType.getFirmwareType(this.firmwareType)) {
            case L2:
                // For L2 firmware newer than 10.220 the tide and wave flags come from the header;
                // older L2 versions leave them false.
                if (FirmwareVersion.of("10.220").isOlderThan(headerParser.getFirmwareVersion())) {
                    this.isTidesEnabled = headerParser.isTidesEnabled();
                    this.isWavesEnabled = headerParser.isWavesEnabled();
                    break;
                } else if (this.isAveragingEnabled || this.isBurstingEnabled) {
                    this.samplingPeriod = this.burstingInterval;
                    this.burstingInterval = headerParser.getSamplingPeriod();
                    break;
                }
                break;
            default:
                this.isTidesEnabled = headerParser.isTidesEnabled();
                this.isWavesEnabled = headerParser.isWavesEnabled();
                break;
        }
        // Burst count and interval are read only when a burst-type mode is on; otherwise they keep
        // their values.
        if (this.isAggregationEnabled || this.isAveragingEnabled || this.isBurstingEnabled || this.isTidesEnabled || this.isWavesEnabled) {
            this.burstingCount = headerParser.getBurstingCount();
            this.burstingInterval = headerParser.getBurstingInterval();
        }
        this.burstingAltitude = headerParser.getBurstingAltitude();
        this.thresholdingInformation = headerParser.getThresholdingInformation();
        this.twistActivationInformation = headerParser.getTwistActivationInformation();
        this.regimesInformation = headerParser.getRegimesInformation();
        this.directionalSamplingInformation = headerParser.getDirectionalSamplingInformation();
        this.parameters = headerParser.getParameters();
        this.parameters.setInstrumentHeight(this.burstingAltitude);
        if (this.properties.getParameters() != null) {
            this.properties.getParameters().setOxygenConcentrationUnit(this.parameters.getOxygenConcentrationUnit());
            this.properties.getParameters().setInstrumentHeight(this.parameters.getInstrumentHeight());
        }
        if (!onlyWriteData) {
            writeHeaderToDB(dataId, headerParser);
        }
        // For firmware type numbers above 10 with averaging or tides, one stored sample spans a
        // burst interval, so the clock steps by it; this runs after the schedule has been written
        // with the header's period.
        if (this.firmwareType > 10 && (this.isAveragingEnabled || this.isTidesEnabled)) {
            this.samplingPeriod = this.burstingInterval;
        }
        int numberOfStoredChannels = 0;
        for (L2RuskinChannel channel : this.channels) {
            if (channel.isStored()) {
                numberOfStoredChannels++;
            }
        }
        // Stored channels are kept in channel order, so each sample's readings appear in the data
        // in that order.
        this.storedChannels = new L2RuskinChannel[numberOfStoredChannels];
        this.storedChannelIndices = new int[numberOfStoredChannels];
        int index = 0;
        for (L2RuskinChannel channel2 : this.channels) {
            if (channel2.isStored()) {
                this.storedChannels[index] = channel2;
                this.storedChannelIndices[index] = channel2.getIndex();
                index++;
            }
        }
        if (this.sizeOfDownload > 0) {
            // Example: a 100,108-byte download with a 100-byte header leaves 100,000 bytes; with 5
            // measured channels that is 100,000 / 20 = 5,000 samples, while waves with 8-sample
            // bursts use 8 * 5 * 4 + 4 = 164 bytes per burst and give 609.
            long sizeWoutHeader = (this.sizeOfDownload - headerParser.getHeaderLength().intValue()) - 8;
            if (this.isWavesEnabled) {
                this.expectedNumberOfSamples = sizeWoutHeader / ((this.burstingCount * this.numberOfMeasuredChannels * BYTESPERCHANNEL) + BYTESPERBURSTEVENT);
            } else {
                this.expectedNumberOfSamples = sizeWoutHeader / (this.numberOfMeasuredChannels * BYTESPERCHANNEL);
            }
        } else if (this.numberOfSamples > 0) {
            this.expectedNumberOfSamples = this.numberOfSamples;
        }
        // Example: 5,000 expected samples exceed 4,000, so the bin size becomes ceil(5,000 /
        // 2,000) = 3.
        if (this.expectedNumberOfSamples > this.totalNumOfBins * 2) {
            this.initialBinSize = (int) Math.ceil((double) this.expectedNumberOfSamples / this.totalNumOfBins);
            this.binSize = this.initialBinSize;
        }
        this.wasHeaderRead = true;
        if (!onlyWriteData) {
            populateDatasetHeader();
        }
        try {
            // A spike filter that fails to open is logged and processing continues.
            setupSpikeFilter();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    protected void writeUtcOffsetToDB(IHeaderParser headerParser) {
        this.sqlManager.setOffsetFromUTC(headerParser.getParameters().getOffsetFromUTC());
    }

    protected void setupSpikeFilter() throws IOException {
        if (!this.filterSpikes) {
            return;
        }
        // Periods under one second select the filter's fast-rate mode.
        boolean fastRates = this.samplingPeriod < 1000;
        this.spikeFilter = new SampleSpikeFilter(fastRates, generateFilteredChannelList());
    }

    /**
     * Only period channels are spike-filtered; the list holds their 1-based indices.
     */
    private List<Integer> generateFilteredChannelList() {
        List<Integer> indices = new ArrayList<>();
        for (L2RuskinChannel channel : this.channels) {
            if (channel.isPeriodChannel()) {
                indices.add(Integer.valueOf(channel.getIndex()));
            }
        }
        return indices;
    }

    protected void populateDatasetHeader() {
        // A non-blank model passed to the constructor takes priority over the header's model.
        this.dataset.setLoggerModel(this.model != null && !this.model.isBlank() ? this.model : this.headerParser.getModel());
        this.dataset.setFirmwareType(FirmwareType.getFirmwareType(this.firmwareType));
        this.dataset.setLoggerFirmware(this.headerParser.getFirmwareVersion());
        this.dataset.setDeveloperFirmwareVersion(this.headerParser.isDeveloperVersion());
        this.dataset.setLoggerSerial(this.headerParser.getSerial());
        this.dataset.setParameters(this.parameters);
        this.dataset.setSamplePeriod(this.samplingPeriod);
        this.dataset.setLoggingStart(loggerToEpoch(this.headerParser.getStartTime()));
        DBInfo info = this.sqlManager.selectDBInfo();
        this.dataset.setDbType(info.getType());
        this.dataset.setDBVersion(info.getVersion());
        for (L2RuskinChannel channel : this.channels) {
            this.dataset.addChannel(channel);
        }
    }

    protected void writeEpochToDB(int dataId, long loggingStartTime, long loggingEndTime) {
        this.sqlManager.insertEpoch(dataId, loggingStartTime, loggingEndTime);
    }

    protected int writeInstrumentToDB(int dataId, IHeaderParser headerParser, String model, int firmwareType) {
        return this.sqlManager.initializeInstrument(dataId, getInstrumentFromHeader(headerParser, model, firmwareType));
    }

    protected Instrument getInstrumentFromHeader(IHeaderParser headerParser, String model, int firmwareType) {
        Instrument instrument = new Instrument();
        instrument.setSerial(headerParser.getSerial());
        // A blank or null model falls back to the Unicode name looked up from the header's model.
        instrument.setModel((model == null || model.isBlank()) ? Model.getModel(headerParser.getModel()).getUnicodeName() : model);
        instrument.setFirmwareType(firmwareType);
        instrument.setFirmwareVersion(headerParser.getFirmwareVersion());
        instrument.setPart(headerParser.getproductCode());
        return instrument;
    }

    /**
     * Writes preferences, valve, UV antifouling, instrument, deployment and epoch, then channels,
     * schedule, power, version, thresholding and stream settings. The instrument id it returns
     * links channels and schedule, so the instrument row must be written first.
     */
    protected int writeHeaderToDB(int dataId, IHeaderParser headerParser) {
        // When the header reports the UNKNOWN firmware type, that type's integer replaces the
        // value given to the constructor.
        if (headerParser.getFirmwareType() != null && headerParser.getFirmwareType().equals(FirmwareType.UNKNOWN)) {
            this.firmwareType = headerParser.getFirmwareType().getTypeInteger();
        }
        this.dataset.setId(dataId);
        writePreferencesToDB();
        writeValveParametersToDB(headerParser);
        writeUVAntifoulingParametersToDB(headerParser, dataId);
        int instrumentId = writeInstrumentToDB(dataId, headerParser, this.model, this.firmwareType);
        writeDeploymentToDB(dataId, headerParser, this.properties);
        writeEpochToDB(dataId, this.loggingStartTime, this.loggingEndTime);
        // L2 firmware before 10.200 gives the period in seconds, so it is scaled to milliseconds,
        // e.g. 1 becomes 1,000; this happens before the schedule is written.
        if (headerParser.getFirmwareType() == FirmwareType.L2 && headerParser.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.200"))) {
            this.samplingPeriod *= 1000;
        }
        populateChannels(dataId, instrumentId, !this.onlyWriteData);
        // Runs after populateChannels, so its choice of pressure channel overrides the one made
        // there.
        populatePressureChannelIndex();
        writeScheduleToDB(dataId, instrumentId, getSchedule(this.isAggregationEnabled, this.isAveragingEnabled, this.isBurstingEnabled, this.isTidesEnabled, this.isWavesEnabled, this.samplingPeriod, this.burstingInterval, this.burstingCount, this.regimesInformation, this.directionalSamplingInformation, this.thresholdingInformation, this.twistActivationInformation));
        writePowerToDB(getPower(headerParser, dataId));
        writeRuskinVersionToDB(dataId);
        if (this.thresholdingInformation.isEnabled()) {
            writeThresholdingToDB(dataId, getThreshold(this.thresholdingInformation));
        }
        writeStreamSettingsToDB(getStreamSettings(headerParser, dataId));
        return instrumentId;
    }

    protected Threshold getThreshold(L2ThresholdingInformation thresholdingInformation) {
        return new Threshold(thresholdingInformation.getChannelIndex(), thresholdingInformation.getThresholdingCondition().getIndex(), thresholdingInformation.getInterval(), thresholdingInformation.getValue());
    }

    protected void writeRuskinVersionToDB(int dataId) {
        this.sqlManager.updateRuskinVersion(dataId, System.getProperty("Ruskin.version"));
    }

    protected StreamSettings getStreamSettings(IHeaderParser headerParser, int deploymentId) {
        StreamSettings settings = new StreamSettings();
        settings.setDatasetId(deploymentId);
        settings.setUSBEnabled(headerParser.isUSBStreamEnabled());
        settings.setSerialEnabled(headerParser.isSerialStreamEnabled());
        settings.setSerialMode(headerParser.getSerialMode().getModeText());
        StreamSerialAuxilarySettings auxSettings = headerParser.getSerialAuxiliarySettings();
        if (auxSettings.hasAuxilaryCommand()) {
            settings.setSerialAuxEnabled(auxSettings.isEnabled());
            settings.setSerialAuxSetupTime(auxSettings.getSetup());
            settings.setSerialAuxHoldTime(auxSettings.getHold());
            settings.setSerialAuxActiveLevel(auxSettings.getActive().name());
            settings.setSerialAuxSleepLevel(auxSettings.getSleep().name());
        }
        settings.setBaudRate(headerParser.getSerialBaud());
        return settings;
    }

    protected Power getPower(IHeaderParser headerParser, int deploymentId) {
        Power power = new Power();
        power.setDeploymentID(deploymentId);
        power.setInternalBatteryType(Power.InternalBatteryType.fromHeaderValue(headerParser.getInternalBattery().getHeaderIndex()));
        power.setInternalBatteryCapacity(headerParser.getInternalBatteryCapacity());
        power.setInternalEnergyUsed(headerParser.getInternalEnergyUsed());
        power.setExternalBatteryType(Power.ExternalBatteryType.fromHeaderValue(headerParser.getExternalBattery().getHeaderIndex()));
        power.setExternalBatteryCapacity(headerParser.getExternalBatteryCapacity());
        power.setExternalEnergyUsed(headerParser.getExternalEnergyUsed());
        power.setE1(headerParser.getE1());
        power.setP1(headerParser.getP1());
        // A non-finite P2 is stored as 0.
        power.setP2(Double.isFinite(headerParser.getP2()) ? headerParser.getP2() : 0.0d);
        power.setP3(headerParser.getP3());
        power.setBatteryCellCount(headerParser.getBatteryCellCount());
        return power;
    }

    /**
     * Any burst-type mode takes priority over regimes, which take priority over directional
     * sampling; continuous sampling is the fallback. The gate is thresholding when enabled, else
     * twist activation when enabled, else none.
     */
    protected Schedule getSchedule(boolean aggregationEnabled, boolean avergingEnabled, boolean burstingEnabled, boolean tidesEnabled, boolean wavesEnabled, long samplingPeriod, int burstingInterval, int burstingCount, RegimesSamplingSchedule regimesInformation, DirectionalSamplingSchedule directionalSamplingInformation, L2ThresholdingInformation thresholdingInformation, L2TwistActivationInformation twistActivationInformation) {
        Schedule sch;
        if (aggregationEnabled || avergingEnabled || burstingEnabled || tidesEnabled || wavesEnabled) {
            sch = createBurstSchedule(aggregationEnabled, avergingEnabled, burstingEnabled, wavesEnabled, samplingPeriod, burstingInterval, burstingCount);
        } else if (regimesInformation.isEnabled()) {
            sch = createRegimesSchedule();
        } else if (directionalSamplingInformation.hasDirectionalSampling()) {
            sch = createDirectionalSchedule();
        } else {
            sch = createContinuousSchedule();
        }
        GateCondition gateCondition = thresholdingInformation.isEnabled() ? GateCondition.THRESHOLDING : twistActivationInformation.isEnabled() ? GateCondition.TWIST_ACTIVATION : GateCondition.NONE;
        sch.setGate(gateCondition.getName());
        return sch;
    }

    protected void writeThresholdingToDB(int dataId, Threshold threshold) {
        this.sqlManager.saveThresholding(dataId, threshold);
    }

    protected void writePreferencesToDB(int dataId, L2Parameters parameters) {
        this.sqlManager.insertParameters(dataId, getOffSetParameters(parameters).toSQLParameters());
    }

    /**
     * Works on a new L2Parameters built from the argument; for pressure calibration with a zero
     * offset on non-Coda headers it stores the local offset.
     */
    protected L2Parameters getOffSetParameters(L2Parameters parameters) {
        L2Parameters offsetParamters = new L2Parameters(parameters);
        if (this.properties.isPcal() && offsetParamters.getOffsetFromUTC().doubleValue() == 0.0d && !this.headerParser.isCoda()) {
            offsetParamters.setOffsetFromUTC(TimeUtils.getTimeZoneOffsetInHours());
        }
        return offsetParamters;
    }

    protected void writeValveParametersToDB(IHeaderParser headerParser) {
        RSKValve valve = headerParser.getValve();
        if (valve.hasValve()) {
            this.sqlManager.insertValve(valve);
        }
    }

    protected void writeUVAntifoulingParametersToDB(IHeaderParser headerParser, int dataId) {
        RSKUVParameters uvParameters = headerParser.getUVAntifoulingParameters();
        if (uvParameters.hasUVAntifouling()) {
            this.sqlManager.insertUVAntifoulingParameters(dataId, uvParameters);
        }
    }

    /**
     * Sensors without parameters are not written; Paros BPR sensors also store their settling,
     * averaging and integration settings.
     */
    public void writeSensorToDB(IL2Sensor sensor) {
        if (sensor == null || sensor.getParameters() == null || sensor.getParameters().isEmpty()) {
            return;
        }
        Sensor s = new Sensor(sensor.getSensorIndex(), sensor.getParameters());
        if (sensor instanceof L2BPRParosSensor) {
            L2ParosUserSettings settings = ((L2BPRParosSensor) sensor).getSettings();
            s.setBPRSensorSettlingTime(settings.getSensorSettlingTime());
            s.setBPRCrystalSettlingTime(settings.getCrystalSettlingTime());
            s.setBPRMeasurementAverage(settings.getMeasurementAverage());
            s.setBPRIntegrationTime(settings.getIntegrationTime());
        }
        this.sqlManager.insertInstrumentSensor(s);
    }

    protected void writePowerToDB(Power power) {
        this.sqlManager.savePower(power);
    }

    protected void writeStreamSettingsToDB(StreamSettings settings) {
        this.sqlManager.insertStreamSettings(settings);
    }

    protected void insertDeploymentCalibration(int datasetId, int instrument_id, int channelId, int calibrationID) {
        this.sqlManager.insertDeploymentCalibration(datasetId, instrument_id, channelId, calibrationID);
    }

    protected void writeParosCalibrationToDB(int dataId, IHeaderParser headerParser) {
        this.sqlManager.insertParosCalibration(dataId, headerParser.getParosCalibrations(), headerParser.getSerial());
    }

    protected void writeScheduleToDB(int dataId, int instrument_id, Schedule schedule) {
        this.sqlManager.insertSchedule(dataId, instrument_id, schedule);
    }

    protected void insertInstrumentChannel(int dataId, int instrumentID, int moduleId, Channel channel) {
        this.sqlManager.insertInstrumentChannel(dataId, instrumentID, moduleId, channel);
    }

    protected int insertChannel(Channel channel) {
        return this.sqlManager.insertChannel(channel);
    }

    protected int insertCalibration(int instrument_id, Calibration calibration) {
        return this.sqlManager.insertCalibration(instrument_id, calibration);
    }

    protected void writeChannelToDB(int dataId, int instrumentID, int channelID, L2RuskinChannel channel, ChannelNature channelNature) {
        // Serial 0 and module 0 make the full overload use the header's serial.
        writeChannelToDB(dataId, instrumentID, 0, 0, channelID, channel, channelNature);
    }

    /**
     * Inserts the channel, links it to the instrument, records ranging settings for non-derived
     * channels, then stores a factory calibration and links it to the deployment. Derived channels
     * always get a correction calibration with the calibration's own equation; others only when
     * correction is required, with the channel's equation.
     */
    protected void writeChannelToDB(int dataId, int instrumentID, int serialId, int moduleId, int channelID, L2RuskinChannel channel, ChannelNature nature) {
        if (serialId == 0) {
            serialId = this.headerParser.getSerial();
        }
        boolean isDerived = nature.isDerived();
        Channel sqlChannel = new ChannelBuilder().withOrder(channelID).withSerialId(serialId).withShortName(channel.getShortName()).withLongName(channel.getName()).withUnits(channel.getUnits()).withLongNamePlainText(channel.getNamePlainText()).withUnitsPlainText(channel.getUnitsPlainText()).withNature(nature).withStatus(channel.getStatusBits()).withLabel(channel.getLabel()).withFeModuleType(channel.getFeModuleType()).withFeModuleVersion(channel.getFeModuleVersion()).withMode(channel.getRangingMode().getName()).withGain(channel.getRangingGain()).withAvailableGains(channel.getAvailableGainsString()).withAddress(channel.getAddress()).build();
        int chid = insertChannel(sqlChannel);
        sqlChannel.setId(chid);
        insertInstrumentChannel(dataId, instrumentID, moduleId, sqlChannel);
        if (!isDerived) {
            this.sqlManager.insertRangingChannel(dataId, instrumentID, chid, channelID, channel.getRangingMode().getName(), channel.getRangingGain(), channel.getAvailableGainsString());
        }
        IL2Calibration l2Calibration = channel.getCalibration();
        long tstamp = l2Calibration.getCalibrationTime();
        String equation = channel.getCalibrationEquation();
        double[] coreCoefficients = l2Calibration.getCoreCoefficients();
        Calibration calibration = new Calibration(channelID, serialId, "factory", tstamp, coreCoefficients, equation);
        calibration.setCoefficientNaming(IGen4Calibration.namingOf(l2Calibration));
        int[] channelIndices = channel.getCalibration().getCorrectionChannelIndices();
        if (isDerived) {
            CorrectionCalibration corCalibration = new CorrectionCalibration(channel.getCalibration().getCorrectionCoefficients(), channelIndices, channel.getCalibration().getEquation());
            calibration.setCorrectionCalibration(corCalibration);
        } else if (channel.getCalibration().isCorrectionRequired()) {
            CorrectionCalibration corCalibration = new CorrectionCalibration(channel.getCalibration().getCorrectionCoefficients(), channelIndices, channel.getCalibrationEquation());
            calibration.setCorrectionCalibration(corCalibration);
        }
        int calID = insertCalibration(instrumentID, calibration);
        insertDeploymentCalibration(dataId, instrumentID, channel.getIndex(), calID);
    }

    /**
     * Null entries are skipped; nothing is written for an empty list.
     */
    protected void writeErrorsToDB(int dataId, List<IL2Error> errors) {
        if (errors.isEmpty()) {
            return;
        }
        this.timer.start();
        List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> sqlErrors = new ArrayList<>();
        for (IL2Error l2Error : errors) {
            if (l2Error != null) {
                sqlErrors.add(l2Error.convert());
            }
        }
        this.timer.stop();
        LOG.trace("Processed " + sqlErrors.size() + " errors[" + this.timer.getElapsedMillis() + "ms]");
        this.timer.start();
        this.sqlManager.insertErrors(dataId, sqlErrors);
        this.timer.stop();
        LOG.trace("Wrote " + errors.size() + " errors[" + this.timer.getElapsedMillis() + "ms]");
    }

    protected void writeEventsToDB(int dataId, List<IL2Event> events) {
        if (events.isEmpty()) {
            return;
        }
        this.timer.start();
        List<Event> sqlEvents = new ArrayList<>();
        for (IL2Event l2Event : events) {
            sqlEvents.add(l2Event.convert());
        }
        this.timer.stop();
        LOG.trace("Processed " + sqlEvents.size() + " events[" + this.timer.getElapsedMillis() + "ms]");
        this.timer.start();
        this.sqlManager.insertEvents(dataId, sqlEvents);
        this.timer.stop();
        LOG.trace("Wrote " + sqlEvents.size() + " events[" + this.timer.getElapsedMillis() + "ms]");
    }

    /**
     * Fewer rows written than samples halts processing; the set is cleared either way so samples
     * are not written twice.
     */
    void writeDataSamplesToDB(int dataId, RskFile sqlManager, SortedSet<Sample> samples, int[] storedChannelIndices, Timer timer) {
        if (samples.isEmpty()) {
            return;
        }
        timer.start();
        int result = sqlManager.insertSampleData(dataId, 1, samples, storedChannelIndices);
        if (result < samples.size()) {
            handleSampleWriteFailure();
        }
        samples.clear();
        timer.stop();
        LOG.trace("Wrote " + result + " samples[" + timer.getElapsedMillis() + "ms]");
    }

    /**
     * Any mismatch between rows written and wave samples halts processing; the set is cleared at
     * the start of the next parseChunk.
     */
    private void writeWaveDataSamplesToDB(int dataId, Set<Sample> samples) {
        if (samples.isEmpty()) {
            return;
        }
        this.timer.start();
        int result = this.sqlManager.insertBurstSampleData(dataId, 1, samples, this.storedChannelIndices);
        if (result != samples.size()) {
            handleSampleWriteFailure();
        }
        this.timer.stop();
        LOG.trace("Wrote " + result + " wave samples[" + this.timer.getElapsedMillis() + "ms]");
    }

    /**
     * Halting makes processChunk ignore all later chunks, and the database is marked as being in
     * the PROCESSING state.
     */
    void handleSampleWriteFailure() {
        this.isHalted = true;
        LOG.error("SampleWrite failure");
        this.sqlManager.insertDBInfo(DBType.PROCESSING.getName());
    }

    @Override
    public int writeDeploymentToDB(int datasetId, IHeaderParser headerParser, DownloadProperties properties) {
        return this.sqlManager.updateDeployment(getDeployment(datasetId, headerParser, properties));
    }

    protected Deployment getDeployment(int dataId, IHeaderParser headerParser, DownloadProperties properties) {
        Deployment deployment = new Deployment();
        deployment.setInstrumentSerial(headerParser.getSerial());
        deployment.setInstrumentFirmwareType(this.firmwareType);
        deployment.setTimeOfDownload(properties.getTimeOfDownload());
        deployment.setInstrumentStatus(properties.getLoggerStatus());
        deployment.setInstrumentTimeDrift(properties.getLoggerTimeDrift());
        deployment.setInstrumentFirmwareVersion(headerParser.getFirmwareVersion());
        deployment.setDataFormat(headerParser.getDataFormat());
        deployment.setInitialStatus(headerParser.getInitialStatus());
        // Both the deployment id and its dataset id are taken from the manager's current
        // deployment id.
        deployment.setId(this.sqlManager.getDeploymentID());
        deployment.setDatasetId(this.sqlManager.getDeploymentID());
        return deployment;
    }

    @Override
    public void writePreferencesToDB() {
        writePreferencesToDB(this.dataset.getId(), this.parameters);
    }

    @Override
    public void onlyWriteData(boolean value) {
        this.onlyWriteData = value;
    }

    @Override
    public boolean hasInvalidHeader() {
        return this.hasInvalidHeader;
    }

    private void setValidHeader(boolean validity) {
        this.hasInvalidHeader = !validity;
    }

    /**
     * Suppresses burst-start events in tide mode on firmware type numbers 10 or lower, where
     * bursts are averaged into tide samples.
     */
    private boolean shouldRecordEvent(IL2Event event) {
        return !(L2EventType.BST_START.equals(event.getEvent()) && this.isTidesEnabled && this.firmwareType <= 10);
    }

    /**
     * Uses the header's channels when none were given. In calibration runs, correction indices
     * whose count differs from the channel's default N are replaced by the header's. It then
     * recounts measured channels, sizes the ranging state arrays, and records pressure and ranging
     * channels before writing channels, sensors and Paros calibrations when writeToDb is set.
     */
    protected void populateChannels(int dataId, int instrumentId, boolean writeToDb) {
        L2RuskinChannel[] headerChannels = this.headerParser.getChannels();
        if (this.channels == null) {
            this.channels = Arrays.asList(headerChannels);
            initializeDependencyMap();
        }
        if (RuntimeOptions.isCalibration()) {
            for (int channdx = 0; channdx < this.channels.size(); channdx++) {
                if (this.channels.get(channdx).getCalibration().isCorrectionRequired()) {
                    IL2Calibration calibration = this.channels.get(channdx).getCalibration();
                    // Channels are matched by position, so the header's channel list must have the
                    // same order as channels.
                    if (calibration.getCorrectionChannelIndices() == null || calibration.getCorrectionChannelIndices().length != this.channels.get(channdx).getDefaultN().length) {
                        calibration.setCorrectionChannelIndices(headerChannels[channdx].getCalibration().getCorrectionChannelIndices());
                    }
                }
            }
        }
        this.numberOfMeasuredChannels = 0;
        for (L2RuskinChannel channel : this.channels) {
            if (channel.isMeasured()) {
                this.numberOfMeasuredChannels++;
            }
        }
        // One slot per channel, indexed by 0-based position; all start as no code and no gain
        // change reported.
        this.rangingCodes = new Integer[this.channels.size()];
        this.gainChangeEvents = new boolean[this.channels.size()];
        for (int i = 0; i < this.gainChangeEvents.length; i++) {
            this.gainChangeEvents[i] = false;
        }
        if (this.parameters == null) {
            this.parameters = new L2Parameters();
        }
        for (L2RuskinChannel channel2 : this.channels) {
            if (channel2.getCalibration() != null) {
                if (channel2.isDerived()) {
                    if (channel2.isDerivedBPRPressureChannel()) {
                        this.pressureChannelIndex = channel2.getIndex();
                    }
                    if (writeToDb) {
                        writeChannelToDB(dataId, instrumentId, channel2.getIndex(), channel2, channel2.getChannelNature());
                    }
                } else {
                    if (channel2.isCapableRanging()) {
                        // Stored 0-based to match channelNdx in detectEmbeddedEvent.
                        this.rangingChannelIndices.add(Integer.valueOf(channel2.getIndex() - 1));
                    }
                    if (channel2.isPressureChannel()) {
                        this.pressureChannelIndex = channel2.getIndex();
                    }
                    if (writeToDb) {
                        writeChannelToDB(dataId, instrumentId, channel2.getIndex(), channel2, channel2.getChannelNature());
                    }
                }
                if (channel2.getSensor() != null && writeToDb) {
                    writeSensorToDB(channel2.getSensor());
                }
            }
        }
        if (writeToDb) {
            writeParosCalibrationToDB(dataId, this.headerParser);
        }
    }

    /**
     * The logger is registered once, the returned id is kept, and each chunk's raw readings are
     * then written for the logger's serial.
     */
    protected void uploadToTcal() {
        if (this.tcalLoggerId == -1) {
            this.tcalLoggerId = this.dbw.updateOrInsertLogger(this.headerParser.getSerial(), this.model, this.headerParser.getFirmwareVersion().toString(), this.channels);
        }
        this.dbw.writeLoggerReadings(this.headerParser.getSerial().toString(), this.channels, this.rawSamples);
    }

    private void uploadToCalibrationHub() {
        this.calibrationService.parseInstrumentReadingsToCalibrationService(this.rawSamples, this.isFirstChunk, this.isLastChunk);
    }

    @Override
    public void setUploadEnabled(L2DatabaseWriter dbw, RSKDataset uploadDataset) {
        // Replaces the dataset, so channel calculations in computeCalibratedData use the upload
        // dataset.
        this.upload = true;
        this.dbw = dbw;
        this.dataset = uploadDataset;
    }

    /**
     * Makes the next chunk be treated as a header chunk.
     */
    public void reset() {
        this.wasHeaderRead = false;
    }

    /**
     * Copies every word from the cursor to the end into leftoverIntegers and moves the cursor to
     * the end, which ends the parseChunk loop.
     */
    private void handleChunkCutOff(int[] data) {
        this.leftoverIntegers.clear();
        int[] partialEvent = Arrays.copyOfRange(data, this.arrayNdx, data.length);
        this.leftoverIntegers.addAll(Arrays.stream(partialEvent).boxed().collect(Collectors.toList()));
        this.arrayNdx = data.length;
    }

    /**
     * Direct samples raise sampleCount here; buffered burst samples are counted once, when
     * convertBurstToWave stores their average.
     */
    private void addSample(Sample s) {
        if (collectBurstSamples()) {
            synchronized (this.burstSamples) {
                this.burstSamples.add(s);
            }
            return;
        }
        synchronized (this.samples) {
            this.samples.add(s);
            this.sampleCount++;
        }
    }

    @Override
    public void haltProcessing() {
        this.isHalted = true;
    }

    @Override
    public boolean isHalted() {
        return this.isHalted;
    }

    /**
     * Ignored once halted. A chunk at offset 0, or any chunk while the header is unread, is parsed
     * as a header chunk; a header error is recorded in the download status when one is set. If the
     * header is still unread, all bytes are kept so the next chunk is prepended to them and the
     * header is tried again; e.g. 1,000 header bytes and a 4,000-byte chunk are retried as 5,000
     * bytes.
     */
    @Override
    public void processChunk(int dataId, ChunkData chunk, boolean finalChunk) {
        if (this.isHalted || chunk == null) {
            return;
        }
        initStateVariables(chunk, finalChunk);
        byte[] bytes = getDataMergedWithLeftoverBytes(chunk.getData());
        if (chunk.getOffset() == 0 || !this.wasHeaderRead) {
            try {
                parseFirstChunk(dataId, bytes);
            } catch (RBRErrorException e) {
                if (this.downloadStatus == null) {
                    return;
                }
                this.downloadStatus.setProcessingIncomplete();
                String message = String.format("There was an issue with the header chunk in the download file. %nError: %s", e.getMessage());
                this.downloadStatus.setMessage(message);
                LOG.error(message, e);
            }
            if (!this.wasHeaderRead) {
                this.leftoverBytes = bytes;
            }
            return;
        }
        byte[] bytes2 = trimBytes(bytes);
        // Words cut off from the previous chunk are decoded first, ahead of this chunk's words.
        if (this.leftoverIntegers.isEmpty()) {
            parseChunk(dataId, L2HexUtilities.byteArrayToIntArray(bytes2), 0);
        } else {
            parseChunk(dataId, mergeLeftoverChunk(L2HexUtilities.byteArrayToIntArray(bytes2)), 0);
        }
    }

    /**
     * Events and errors are written per chunk, so they are cleared before each one; a
     * TypedDataChunk also sets the label of a new download Dataset.
     */
    private void initStateVariables(ChunkData chunk, boolean finalChunk) {
        this.isLastChunk = finalChunk;
        this.sampleData.clear();
        this.burstSampleData.clear();
        this.events.clear();
        this.errors.clear();
        if (chunk instanceof TypedDataChunk) {
            this.downloadDataset = new Dataset(((TypedDataChunk) chunk).getDatasetLabel());
        }
    }

    /**
     * Decodes what the last chunk left behind as a final chunk with data id 1: carried bytes
     * merged with carried words, or carried words alone; trailing bytes that still form no word
     * stay in leftoverBytes.
     */
    @Override
    public void processLeftovers() {
        initStateVariables(null, true);
        if (this.leftoverIntegers.isEmpty() && (this.leftoverBytes == null || this.leftoverBytes.length == 0)) {
            return;
        }
        if (this.leftoverBytes != null && this.leftoverBytes.length != 0) {
            byte[] bytes = trimBytes(getDataMergedWithLeftoverBytes(new byte[0]));
            parseChunk(1, mergeLeftoverChunk(L2HexUtilities.byteArrayToIntArray(bytes)), 0);
        } else if (!this.leftoverIntegers.isEmpty()) {
            parseChunk(1, mergeLeftoverChunk(new int[0]), 0);
        }
    }

    @Override
    public void finish() {
        // Pressure calibrations add their sources and radiometer calibrations add irradiance
        // channels for dataset 1; the spike filter is then closed and dropped.
        if (this.properties.isPressureCalibration()) {
            this.sqlManager.createCalibrationSourceTables();
            this.sqlManager.addPcalSources(this.properties.getPcalSources());
        } else if (this.properties.isRadiometerCalibration()) {
            this.sqlManager.createCalibrationSourceTables();
            this.sqlManager.addIrradianceCalibrationChannels(1, this.properties.getIrradianceChannelIndicies());
        }
        if (this.filterSpikes && this.spikeFilter != null) {
            try {
                this.spikeFilter.close();
                this.spikeFilter = null;
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    void setSqlManager(SQLiteDatasetManager sqlDatasetManager) {
        this.sqlManager = sqlDatasetManager;
    }

    @Override
    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
