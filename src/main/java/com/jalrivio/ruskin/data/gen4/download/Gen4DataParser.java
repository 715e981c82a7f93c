/*
 * Turns the downloaded byte streams of a Gen4 or Gen3.5 logger dataset into RSK database rows. A
 * META chunk is parsed into a Gen4Header first. populateDBWithHeader then uses that header to set
 * up channels, the stored-channel layout, schedules, parameters and logging times, and unless
 * metadata is omitted it writes the instrument, deployment, channel, calibration and schedule
 * records. processChunk and processChunks route DATA and EVENTS chunks, which are decoded record
 * by record against that header state. The results are buffered in the inherited sampleData,
 * burstSampleData, events and errors lists and flushed to the database in batches and at the end
 * of each chunk. Wave bursts stay pending until a later burst starts or finish runs.
 */
package com.jalrivio.ruskin.data.gen4.download;

import com.mysql.jdbc.StringUtils;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.download.AppendToFile;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.gen4.header.Channel;
import com.jalrivio.ruskin.data.gen4.header.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.header.Deployment;
import com.jalrivio.ruskin.data.gen4.header.Gen4Header;
import com.jalrivio.ruskin.data.gen4.header.LoggerInfo;
import com.jalrivio.ruskin.data.gen4.header.Schedule;
import com.jalrivio.ruskin.data.gen4.header.Settings;
import com.jalrivio.ruskin.data.gen4.header.parser.AbstractParser;
import com.jalrivio.ruskin.data.gen4.header.parser.ByteReader;
import com.jalrivio.ruskin.data.gen4.header.parser.Gen4HeaderParser;
import com.jalrivio.ruskin.data.gen4.oph.OpHErrorSuppressionPolicy;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2ChannelErrorMarker;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2EventMarker;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.easyparse.EasyParseProcessRawRSKData;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.logger2.wave.WaveBurst;
import com.jalrivio.ruskin.data.model.sample.Sample;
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
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.RskFileOpener;
import com.jalrivio.ruskin.database.sqlite.SkinnyFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.DbDeployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.Power;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.Simulation;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;
import com.jalrivio.ruskin.database.sqlite.datatypes.Wifi;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AverageSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.TideSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.WaveSchedule;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.rsk.DownloadStatus;
import com.jalrivio.ruskin.server.gen4.DownloadUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * Parses Gen4 meta, event and data chunks and writes their contents to the RSK file.
 *
 */
public class Gen4DataParser extends EasyParseProcessRawRSKData {

  private final static Logger LOG = Logger.getLogger(Gen4DataParser.class);

  /**
   * Read once when the class loads, so a later change to the preference does not reach existing
   * parsers. The data and event loops flush to the database whenever the record index is a
   * multiple of this value.
   */
  private static final int SAMPLE_BATCH_SIZE = RBRPreferences.getProcessingSampleBatchSize();

  /**
   * Set by parseMetaChunk. Most other methods dereference it without a check, so a META chunk must
   * be parsed before any data or event chunk.
   */
  protected Gen4Header header;

  /**
   * Id of the schedule whose data was parsed last. processDataChunk compares it with the incoming
   * schedule to decide when first-chunk setup must run again.
   */
  private int currentScheduleIndex = 0;

  /*
   * Channel indices already dropped from the sample layout, so each one is only warned about once.
   */
  private final Set<Integer> discardedChannelIndices = new HashSet<>();

  /**
   * Maps header schedule indices, as decoded from event bit flags, to schedule ids. It is replaced
   * by the header's map after every meta parse that gets past the header parser.
   */
  private Map<Integer, Integer> scheduleIndexToIdMap = new HashMap<>();

  /**
   * Milliseconds spent in parseDataChunk, summed over every data chunk this parser has handled.
   */
  private double totalTime;

  /**
   * Stays null until isOpHFile first computes it; the boxed type lets the unset state be told
   * apart from false.
   */
  private Boolean opHFile;

  /**
   * When true, and the storage format is not already a calibration format, derived sea pressure
   * and depth readings are recalculated for every sample.
   */
  private boolean recomputePressureDerivedChannels;

  public Gen4DataParser(RskFile rskFile, int proxyDatasetId, DownloadProperties properties, int firmwareType,
      String model) {
    super(rskFile, proxyDatasetId, properties, firmwareType, model);
    // Each parser tracks status for its own RSK datasource. processMetaChunk marks it incomplete
    // when the header cannot be parsed.
    downloadStatus = new DownloadStatus(rskFile.getDatasource());
  }

  public void recomputePressureDerivedChannels(boolean value) {
    recomputePressureDerivedChannels = value;
  }

  /**
   * Builds a parser that re-runs data through an existing RSK file. The stored download header is
   * read back and parsed with onlyWriteData enabled. For non-incremental properties that flag is
   * what parseMetaChunk passes as omitMetadata, so metadata already in the file is not written
   * again. A header that fails to parse is only logged, and the parser is still returned without a
   * header, a state that hasInvalidHeader reports.
   */
  public static Gen4DataParser getParserForReProcessing(RskFile rskFile, int datasetId, DownloadProperties properties,
      int firmwareType, String model) {
    // With auto-append enabled, the properties get an incremental target that points at this same
    // file, starting at zero with the META dataset type.
    if (RBRPreferences.isAutoAppendDownload()) {
      properties.setIncrementalFile(new AppendToFile(Path.of(rskFile.getDatasource()), 0, 0, DownloadDatasetType.META));
    }
    Gen4DataParser parser = new Gen4DataParser(rskFile, datasetId, properties, firmwareType, model);
    SkinnyFile skinnyFile = RskFileOpener.openSkinny(rskFile.getDatasource());
    ChunkData headerChunk = skinnyFile.selectDownloadHeader(datasetId);
    parser.onlyWriteData(true);
    try {
      parser.parseMetaChunk(datasetId, headerChunk.getData());
    } catch (RBRFileException e) {
      LOG.error("Failed to parse header.", e);
    }
    return parser;
  }

  @Override
  public void finish() {
    // Writes the bursts still pending after the superclass finish. These include the final burst,
    // which never had a successor and so was never marked full.
    super.finish();

    if (!waveBursts.isEmpty()) {
      sqlManager.insertWaveBursts(waveBursts);
    }
    waveBursts.clear();
  }

  public RSKDataset getDataset() {
    return dataset;
  }

  /**
   * The label must name a schedule in the header, because the lookup result is dereferenced
   * without a check.
   */
  public boolean isWaveSchedule(String label) {
    return header.getSchedule(label).getMode().isWaveSampling();
  }

  public DataStorageType getDataStorageType() {
    return header.getDataStorageType();
  }

  public IL2Calibration getDeploymentCalibration(Channel headerChannel) {
    return headerChannel.getCalibration();
  }

  public int getNumberOfStoredChannels() {
    return storedChannels.length;
  }

  /**
   * Sums the channel counts of the groups the schedule lists. For a schedule naming groups 1 and 2
   * with 3 and 4 channels, the result is 7. A group id listed twice counts once because the ids go
   * through a set. A null label, a missing header, an unknown schedule or a schedule without group
   * ids gives 0.
   */
  public int getNumberOfStoredChannelsForSchedule(String scheduleLabel) {
    if (scheduleLabel == null || header == null) {
      return 0;
    }

    Schedule headerSchedule = header.getSchedule(scheduleLabel);
    if (headerSchedule == null || headerSchedule.getChannelGroupIds() == null) {
      return 0;
    }

    Set<Integer> groupIds = new HashSet<>(headerSchedule.getChannelGroupIds());

    return header.getChannelGroups().stream().filter(group -> groupIds.contains(group.getIndex()))
        .mapToInt(ChannelGroup::getChannelCount).sum();
  }

  @Override
  public synchronized void processChunk(int datasetId, TypedDataChunk chunk, long fileSize) {
    // The file size feeds the expected-sample estimate made in setupDataParameters.
    this.sizeOfDownload = fileSize;
    sampleData.clear();
    burstSampleData.clear();
    events.clear();
    errors.clear();

    SamplingMode scheduleMode = null;
    Schedule schedule = null;

    // Wave bursts left from an earlier run are discarded before the first data chunk.
    if (firstDataChunk) {
      waveBursts.clear();
    }

    if (!StringUtils.isNullOrEmpty(chunk.getScheduleLabel())) {
      schedule = header.getSchedule(chunk.getScheduleLabel());
      scheduleMode = schedule.getMode();
    }

    switch (chunk.getType()) {
      case DATA:
        processDataChunk(datasetId, schedule, chunk.getData());
        break;
      case EVENTS:
        if (isGen4() || isDatasetRootChunk(chunk)) {
          processEventChunk(datasetId, scheduleMode, chunk.getData());
        }
        break;
      case META:
        if (isDatasetRootChunk(chunk)) {
          processMetaChunk(datasetId, chunk.getData());
        }
        break;
      default:
        throw new IllegalArgumentException("Illegal chunk type: " + chunk.getType());
    }
  }

  @Override
  public synchronized void processChunks(int datasetId, List<ChunkData> chunks, DownloadDatasetType blockType,
      long downloadSize) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  @Override
  public synchronized void processChunks(int datasetId, String scheduleLabel, DownloadDatasetType blockType,
      List<TypedDataChunk> chunks) {
    LOG.info(String.format("Processing chunks [%d:%s:%s:%d-%d]", datasetId, scheduleLabel, blockType.name(),
        chunks.get(0).getIndex(), chunks.get(chunks.size() - 1).getIndex()));
    sampleData.clear();
    burstSampleData.clear();
    events.clear();
    errors.clear();

    SamplingMode scheduleMode = null;
    Schedule schedule = null;

    if (firstDataChunk) {
      waveBursts.clear();
    }

    byte[] data = DownloadUtils.parseChunks(chunks);
    sizeOfDownload = data.length;

    if (!StringUtils.isNullOrEmpty(scheduleLabel)) {
      schedule = header.getSchedule(scheduleLabel);
      scheduleMode = schedule.getMode();
    }

    switch (blockType) {
      case DATA:
        // The last logger time is reset only at the start of a schedule's first data block.
        if (firstDataChunk) {
          lastLoggerTime = 0;
        }
        processDataChunk(datasetId, schedule, data);
        break;
      case EVENTS:
        processEventChunk(datasetId, scheduleMode, data);
        break;
      case META:
        processMetaChunk(datasetId, data);
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Builds the deployment row from the header's logger info, deployment section and hash, and
   * returns whatever updateDeployment reports.
   */
  public int writeDatasetInfoToDb(int datasetId, DownloadProperties properties) {
    return getRskFile().updateDeployment(getDeployment(datasetId, properties, header.getLoggerInfo(),
        header.getDeployment(), header.getHash()));
  }

  @Override
  public int writeDeploymentToDB(int indexOfDeployment, IHeaderParser headerParser, DownloadProperties properties) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  /**
   * Maps a runtime channel to a database channel row. The order column takes the given index, and
   * the mode column takes the ranging mode's name.
   */
  private com.jalrivio.ruskin.database.sqlite.datatypes.Channel buildSqlChannel(int index, int serial,
      L2RuskinChannel channel, String nature) {
    return new ChannelBuilder().withOrder(index).withSerialId(serial).withShortName(channel.getShortName())
        .withLongName(channel.getName()).withUnits(channel.getUnits())
        .withLongNamePlainText(channel.getNamePlainText()).withUnitsPlainText(channel.getUnitsPlainText())
        .withNature(nature).withStatus(channel.getStatusBits()).withLabel(channel.getLabel())
        .withFeModuleType(channel.getFeModuleType()).withFeModuleVersion(channel.getFeModuleVersion())
        .withMode(channel.getRangingMode().getName()).withGain(channel.getRangingGain())
        .withAvailableGains(channel.getAvailableGainsString()).withAddress(channel.getAddress()).build();
  }

  private AggregateSchedule createAggregateSchedule(AggregateSamplingSchedule headerSchedule) {
    return new AggregateSchedule(headerSchedule.getLabel(), headerSchedule.getMeasurementPeriod(),
        headerSchedule.getMeasurementCount(), headerSchedule.getAggregationPeriod());
  }

  private AverageSchedule createAverageSchedule(AverageSamplingSchedule headerSchedule) {
    return new AverageSchedule(createBurstSchedule(headerSchedule));
  }

  /**
   * Shared by the burst-style schedules. The header measurement period becomes the sampling
   * period, the header period becomes the burst interval, and the measurement count becomes the
   * burst count. Average, tide and wave schedules wrap this result.
   */
  private BurstSchedule createBurstSchedule(BurstSamplingSchedule headerSchedule) {
    BurstSchedule schedule = new BurstSchedule();
    schedule.setLabel(headerSchedule.getLabel());
    schedule.setMode(headerSchedule.getMode());
    schedule.setSamplingPeriod(headerSchedule.getMeasurementPeriod());
    schedule.setBurstInterval(headerSchedule.getPeriod());
    schedule.setBurstCount(headerSchedule.getMeasurementCount());
    return schedule;
  }

  private ContinuousSchedule createContinuousSchedule(ContinuousSamplingSchedule headerSchedule) {
    ContinuousSchedule schedule = new ContinuousSchedule();
    schedule.setLabel(headerSchedule.getLabel());
    schedule.setMode(SamplingMode.CONTINUOUS);
    schedule.setSamplingPeriod(headerSchedule.getSamplingPeriod());
    schedule.setCastDetection(State.getState(headerSchedule.hasCastDetection()));
    return schedule;
  }

  private DirectionalSchedule createDirectionalSchedule(DirectionalSamplingSchedule headerSchedule) {
    DirectionalSchedule schedule = new DirectionalSchedule(headerSchedule.getDirection().getName());
    schedule.setLabel(headerSchedule.getLabel());
    schedule.setMode(SamplingMode.DDSAMPLING);
    schedule.setFastPeriod(headerSchedule.getFastPeriod());
    schedule.setSlowPeriod(headerSchedule.getSlowPeriod());
    schedule.setFastThreshold(headerSchedule.getFastThreshold());
    schedule.setSlowThreshold(headerSchedule.getSlowThreshold());
    return schedule;
  }

  /**
   * Converts the logger time to epoch and adjusts it for the event type before building the
   * marker, whose channel slot is -1. A WAVE_START marker goes to waveEvents as well as to events.
   */
  private void createEventMarker(L2EventType type, long time, int scheduleIndex, long data, String notes) {
    long adjustedTime = getAdjustedEventTime(type, loggerToEpoch(time));
    L2EventMarker eventMarker = new L2EventMarker(adjustedTime, type, -1, scheduleIndex, data);
    if (!StringUtils.isNullOrEmpty(notes)) {
      eventMarker.setNotes(notes);
    }
    if (eventMarker.getEvent().equals(L2EventType.WAVE_START)) {
      waveEvents.add(eventMarker);
    }
    events.add(eventMarker);
  }

  /**
   * The stored regime number is the header index plus one, so header regime 0 becomes regime 1.
   */
  private RegimeSchedule createRegimesSchedule(Gen4RegimesSamplingSchedule headerSchedule) {
    RegimeSchedule schedule = new RegimeSchedule();
    schedule.setLabel(headerSchedule.getLabel());
    schedule.setMode(SamplingMode.REGIMES);
    schedule.setReference(headerSchedule.getReferenceChannelLabel());
    schedule.setDirection(headerSchedule.getRegimesDirection().name());
    schedule.setFinalBoundary(headerSchedule.getFinalBoundary());
    headerSchedule.getRegimes().stream().forEach(headerRegime -> {
      Regime regime = new Regime(headerRegime.getIndex() + 1);
      regime.setBinSize(headerRegime.getBinSize());
      regime.setBoundary(headerRegime.getBoundary());
      regime.setSamplingPeriod(headerRegime.getSamplingPeriod());
      schedule.addRegime(regime);
    });
    return schedule;
  }

  /**
   * Chooses the database schedule type from the header schedule's mode and casts to the matching
   * class, so the runtime class must agree with the mode. CONTINUOUS and any mode not listed share
   * the continuous branch.
   */
  private com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule createSchedule(SamplingSchedule schedule) {
    com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule ss;
    switch (schedule.getMode()) {
      case AGGREGATE:
        ss = createAggregateSchedule((AggregateSamplingSchedule) schedule);
        break;
      case AVERAGE:
        ss = createAverageSchedule((AverageSamplingSchedule) schedule);
        break;
      case BURST:
        ss = createBurstSchedule((BurstSamplingSchedule) schedule);
        break;
      case TIDE:
        ss = createTideSchedule((TideSamplingSchedule) schedule);
        break;
      case WAVE:
        ss = createWaveSchedule((WaveSamplingSchedule) schedule);
        break;
      case REGIMES:
        ss = createRegimesSchedule((Gen4RegimesSamplingSchedule) schedule);
        break;
      case DDSAMPLING:
        ss = createDirectionalSchedule((DirectionalSamplingSchedule) schedule);
        break;
      case CONTINUOUS:
      default:
        ss = createContinuousSchedule((ContinuousSamplingSchedule) schedule);
        break;
    }
    return ss;
  }

  /**
   * The list holds schedule indices taken from an event's bit flags. Only indices with an entry in
   * scheduleIndexToIdMap produce a marker, each tagged with the mapped schedule id. An empty list
   * produces nothing here and is left to createSystemEventMarkers.
   */
  private void createScheduleEventMarkers(List<Integer> schedules, L2EventType eventType, long time, long data,
      String notes) {
    if (schedules.size() == 0) {
      return;
    }
    scheduleIndexToIdMap.entrySet().stream().filter(entry -> schedules.contains(entry.getKey())).forEach(
        entry -> createEventMarker(eventType, time, entry.getValue(), data, notes));
  }

  /**
   * The counterpart of createScheduleEventMarkers. An event with no schedule bits set becomes a
   * single system marker with schedule id -1, and any set bit means no system marker.
   */
  private void createSystemEventMarkers(List<Integer> schedules, L2EventType eventType, long time, long data,
      String notes) {
    if (schedules.size() > 0) {
      return;
    }
    createEventMarker(eventType, time, -1, data, notes);
  }

  private TideSchedule createTideSchedule(TideSamplingSchedule schedule) {
    return new TideSchedule(createBurstSchedule(schedule));
  }

  /**
   * Every wave-mode sample goes to burstSampleData. A sample at or after the pending wave marker's
   * time starts a new burst. That sample is also added to sampleData, the next marker becomes
   * pending, the previous burst is marked full, and a new WaveBurst opens. Each sample then moves
   * the newest burst's end timestamp forward. Samples that arrive while no burst exists yet are
   * kept only as burst samples.
   */
  private void createWaveMarkers(SamplingMode mode, Sample sample) {
    if (!mode.isWaveSampling()) {
      return;
    }
    burstSampleData.add(sample);
    if (waveMarker != null && sample.getTimestamp() >= waveMarker.getTime()) {
      sampleData.add(sample);
      waveMarker = getNextWaveMarker();
      if (waveBursts.size() > 0) {
        waveBursts.get(waveBursts.size() - 1).setFullBurst(true);
      }
      waveBursts.add(new WaveBurst(sample.getScheduleId(), sample.getTimestamp()));
    }
    if (waveBursts.size() > 0) {
      waveBursts.get(waveBursts.size() - 1).setEndTimestamp(sample.getTimestamp());
    }
  }

  private WaveSchedule createWaveSchedule(WaveSamplingSchedule schedule) {
    return new WaveSchedule(createBurstSchedule(schedule));
  }

  /**
   * @param schedule the schedule being sampled
   */
  private void expectedSampleCountForSchedule(SamplingSchedule schedule) {
    if (schedule.isWaveSampling()) {
      return;
    }
    // Assumes an 8-byte timestamp plus 4 bytes per stored channel. With 3 stored channels a sample
    // is 20 bytes, so a 2000-byte download gives an estimate of 100 samples.
    int expectedBaseSampleSize = 8 + (storedChannelIndices.length * Float.BYTES);
    expectedNumberOfSamples = sizeOfDownload / expectedBaseSampleSize;
  }

  /**
   * @param schedule the wave schedule being sampled
   */
  private void expectedSampleCountForWaveSchedule(SamplingSchedule schedule) {
    if (!schedule.isWaveSampling()) {
      return;
    }
    // For wave schedules the estimate counts bursts: the download size is divided by the bytes in
    // a whole burst. With 3 stored channels, or 20 bytes per sample, and 512 measurements, a burst
    // is 10240 bytes, so a 102400-byte download gives 10. The schedule is cast to
    // BurstSamplingSchedule.
    int expectedBaseSampleSize = 8 + (storedChannelIndices.length * Float.BYTES);
    expectedNumberOfSamples =
        sizeOfDownload / (((BurstSamplingSchedule) schedule).getMeasurementCount() * expectedBaseSampleSize);
  }

  /**
   * Builds a "factory" calibration record from the channel's calibration, which must implement
   * IGen4Calibration or the cast fails. User offset and slope are set after any correction
   * calibration has been attached. downloadId, instrumentId and moduleId play no part in the
   * result.
   */
  private Calibration getCalibration(int downloadId, int instrumentId, int serial, int moduleId, int index,
      L2RuskinChannel channel, String nature) {
    IGen4Calibration cc = (IGen4Calibration) channel.getCalibration();
    long timestamp = cc.getCalibrationTime();
    double offset = cc.getUserOffset();
    double slope = cc.getUserSlope();
    String equation = channel.getCalibrationEquation();
    double[] coefficients = cc.getCoreCoefficients();
    Calibration cal = new Calibration(index, serial, "factory", timestamp, coefficients, equation);
    cal.setCoefficientNaming(cc.getCoefficientNaming());
    getCorrectionCalibration(cal, channel.getCalibration(), equation, nature);
    cal.setOffset(offset);
    cal.setSlope(slope);
    return cal;
  }

  /**
   * Returns the first header channel with the given index, or empty. sanitizedChannelIndices and
   * populateChannelGroups rely on the empty case to skip unknown indices.
   */
  private Optional<Channel> getChannelByIndex(int index) {
    return header.getChannels().stream().filter(c -> c.getIndex() == index).findFirst();
  }

  /**
   * An unknown group index yields an empty label rather than an error, so getChannelGroups keeps
   * one entry per listed id.
   */
  private String getChannelGroupLabelFromHeader(int groupIndex) {
    Optional<ChannelGroup> output =
        header.getChannelGroups().stream().filter(channelGroup -> channelGroup.getIndex() == groupIndex).findFirst();
    if (output.isPresent()) {
      return output.get().getLabel();
    }
    return "";
  }

  private List<String> getChannelGroups(Schedule headerSchedule) {
    return headerSchedule.getChannelGroupIds().stream().map(groupIndex -> getChannelGroupLabelFromHeader(groupIndex))
        .collect(Collectors.toList());
  }

  /**
   * A correction calibration is attached when the nature is derived or when the calibration says
   * correction is required. Otherwise cal gets none.
   */
  private void getCorrectionCalibration(Calibration cal, IL2Calibration channelCalibration, String equation,
      String nature) {
    if (ChannelNature.get(nature).isDerived() || channelCalibration.isCorrectionRequired()) {
      CorrectionCalibration correctionCal = new CorrectionCalibration(channelCalibration.getCorrectionCoefficients(),
          channelCalibration.getCorrectionChannelIndices(), equation);
      cal.setCorrectionCalibration(correctionCal);
    }
  }

  /**
   * For REGIMES_BIN the note is the low 16 bits of the event data in decimal, so data 0x00050003
   * gives "3". Other types get an empty note, which createEventMarker leaves unset.
   */
  private String getEventValue(L2EventType type, long data) {
    switch (type) {
      case REGIMES_BIN: {
        return String.valueOf((data & 0xFFFF));
      }
      default:
        return "";
    }
  }

  /**
   * The wet switch takes precedence over twist activation, and with neither enabled the gate is
   * TIME. The deployment row and every schedule get this same gate.
   */
  private GateCondition getGateCondition() {
    boolean wetSwitch = header.getSettings().getFeatureUsage().isWetSwitchEnabled();
    boolean twist = header.getSettings().isTwistActivationEnabled();
    return wetSwitch ? GateCondition.WET_SWITCH
        : (twist ? GateCondition.TWIST_ACTIVATION : GateCondition.TIME);
  }

  /**
   * Converts the deployment's enable, start and end times to epoch, and the time cursor starts at
   * whichever of enable and start is later. This must run before writeHeaderToDB, which writes the
   * start and end epochs.
   */
  private void getLoggingTimes() {
    loggerTimeMillis = loggerToEpoch(header.getDeployment().getEnableTime());
    loggingStartTime = loggerToEpoch(header.getDeployment().getStartTime());
    loggingEndTime = loggerToEpoch(header.getDeployment().getEndTime());
    currentTime = Math.max(loggerTimeMillis, loggingStartTime);
  }

  private int getMeasuredChannelCount() {
    return (int) channels.stream().filter(L2RuskinChannel::isMeasured).count();
  }

  private int getNumberOfEvents(byte[] data) {
    // Events have a fixed record length, so trailing bytes shorter than one record are dropped by
    // the integer division.
    int eventLength = DownloadUtils.getChunkSizeForType(DownloadDatasetType.EVENTS, 0, 0);
    return data.length / eventLength;
  }

  private int getSampleCount(int totalChannels, int dataLength) {
    int numberOfChannels = totalChannels;
    int floatSize = DownloadUtils.getDataStorageBytes(getDataStorageType());
    // The record size comes from DownloadUtils for this channel count and storage width. A partial
    // last record is not counted.
    int sampleSize = DownloadUtils.getChunkSizeForType(DownloadDatasetType.DATA, numberOfChannels, floatSize);
    return dataLength / sampleSize;
  }

  private StreamMode getStreamType(Schedule headerSchedule) {
    // USB wins when both USB and serial streaming are enabled.
    return (headerSchedule.isStreamedToUSB()) ? StreamMode.USB
        : ((headerSchedule.isStreamedToSerial()) ? StreamMode.SERIAL : StreamMode.OFF);
  }

  /**
   * Runs only once per schedule run; processDataChunk re-arms firstDataChunk when the schedule
   * changes.
   */
  private void handleFirstDataChunk(SamplingSchedule schedule) {
    if (firstDataChunk) {
      setupDataParameters(schedule);
      currentTimeCursor = 0;
      firstDataChunk = false;
    }
  }

  private void handleFirstEventChunk() {
    // Runs once per parse. Both the time cursor and the last logger time start from the first
    // logger time.
    if (isFirstEventChunk()) {
      currentTimeCursor = firstLoggerTime;
      lastLoggerTime = firstLoggerTime;
      setFirstEventChunk(false);
    }
  }

  /**
   * Copies the header channel's type, index, label, module address, FE module info, equation type
   * and calibration onto a new runtime channel, and then chooses visibility by firmware
   * generation.
   */
  private L2RuskinChannel mapChannelInformation(Channel headerChannel) {
    L2RuskinChannel channel = new L2RuskinChannel(headerChannel.getTypeKey());
    channel.setIndex(headerChannel.getIndex());
    channel.setLabel(headerChannel.getLabel());

    /// module address / fe info
    channel.setAddress(headerChannel.getModuleAddress());
    mapFeModuleInfo(headerChannel, channel);

    channel.setEquation(headerChannel.getEquation().getType());

    channel.setCalibration(headerChannel.getCalibration());

    if (!header.getLoggerInfo().getFwType().isGeneration4() && !header.supportsChannelNatureParameter()) {
      // fw/old-gen3: visible when the channel belongs to a channel group
      channel.setStatusVisible(!headerChannel.getChannelGroupIds().isEmpty());
    } else {
      // gen4/new-gen3
      channel.setStatusVisible(!headerChannel.isHidden());
    }

    LOG.info(String.format("Created channel: %s", channel.getLabel()));

    return channel;
  }

  private void mapChannels() {
    // TODO: err if channel is null?
    header.getChannels().stream().forEach(headerChannel -> {
      channels.add(mapChannelInformation(headerChannel));
      initializeDependencyMap();
    });
  }

  private void mapFeModuleInfo(Channel headerChannel, L2RuskinChannel channel) {
    // A channel without FE module info keeps its defaults, and writeFeModuleToDB later returns 0
    // for it.
    if (headerChannel.getFEModuleInfo() == null) {
      LOG.warn("No FE Module info for " + channel.getLabel());
      return;
    }
    channel.setFeModuleInfo(headerChannel.getFEModuleInfoMap());
    channel.setFeModuleAddress(headerChannel.getFEBaseAddress());
    channel.setFeModuleType(headerChannel.getFEFirmwareType());
    channel.setFeModuleVersion(headerChannel.getFEFirmwareVersion());
  }

  /**
   * Starts from a copy of the raw sample that carries the schedule id. With a calibration storage
   * format the readings are recomputed from the raw sample. Otherwise the stored values are kept,
   * with pressure-derived channels optionally recalculated.
   */
  private Sample parseCalibratedReadings(Sample sample, int scheduleIndex) {
    Sample calibratedSample = new Sample(sample);
    calibratedSample.setScheduleId(scheduleIndex);
    if (getDataStorageType().isCalibrationFormat()) {
      // Replaces the copy made above, so the schedule id is set again on the calibrated sample.
      calibratedSample = computeCalibratedData(sample);
      calibratedSample.setScheduleId(scheduleIndex);
    } else if (recomputePressureDerivedChannels) {
      recomputePressureDerivedChannels(calibratedSample);
    }
    return calibratedSample;
  }

  private void recomputePressureDerivedChannels(Sample sample) {
    // Walks channels in calculation order and touches only derived sea-pressure or depth channels
    // that have a finite reading.
    for (int channelIndex : getChannelCalculationOrder()) {

      L2RuskinChannel channel = dataset.getChannel(channelIndex);
      if (!(channel.isDerived() && (channel.isSeapressureChannel() || channel.isDepthChannel()))) {
        continue;
      }

      // Sample readings are addressed by channel index + 1.
      int channelSampleIndex = channelIndex + 1;
      double existingReading = sample.getReading(channelSampleIndex);
      if (!Double.isFinite(existingReading)) {
        continue;
      }

      // Setting NaN first means the calculation cannot read this channel's old value. If the new
      // result is not finite, the original reading is put back.
      sample.setReading(channelSampleIndex, Double.NaN);
      double recomputed = channel.calculate(dataset, sample);

      sample.setReading(channelSampleIndex, Double.isFinite(recomputed) ? recomputed : existingReading);
    }
  }

  private void parseReadingForError(int readingIndex, int scheduleIndex, long sampleTime, double data) {
    // Only NaN readings can carry an error. Codes with no matching L2Error are ignored, and for
    // OpH files codes the suppression policy lists are dropped.
    if (!Double.isNaN(data)) {
      return;
    }
    // the error code is carried in the NaN payload bits
    int error = Float.floatToRawIntBits((float) data);
    // For other storage types the raw double bits are shifted right by 29, the difference between
    // the 52-bit and 23-bit fraction widths, and the result is then treated like the float32 case.
    if (!getDataStorageType().equals(DataStorageType.FLOAT32)) {
      long l = Double.doubleToRawLongBits(data);
      error = (int) (l >> 29);
    }
    // Only the low 16 bits select the error. The marker records the running sampleCount as its
    // sample number.
    L2Error l2Error = L2Error.getForInt((error & 0xFFFF));

    if (l2Error != null) {
      if (isOpHFile() && OpHErrorSuppressionPolicy.isSuppressed(l2Error)) {
        return;
      }
      L2ChannelErrorMarker marker = new L2ChannelErrorMarker(sampleTime, l2Error, sampleCount, readingIndex,
          scheduleIndex);
      marker.setUnknownErrorCode(l2Error.getHexValue());
      errors.add(marker);
    }
  }

  private boolean isOpHFile() {
    // Decides once whether any header channel maps to a CODA OpH channel key and caches the
    // answer. A first call made before a header exists caches false.
    if (opHFile == null) {
      opHFile = header != null && header.getChannels().stream()
          .map(channel -> L2ChannelKeyEnum.get(channel.getTypeKey())).anyMatch(key -> key != null && key.isCodaOpHChannel());
    }
    return opHFile;
  }

  /**
   * Reads one value at the storage width. Infinities are stored as null, while NaN is kept as the
   * reading and passed on for error decoding. A read failure is only logged and leaves that
   * reading unset.
   */
  private void parseReadings(ByteReader dataByteReader, Sample sample, int channelIndex, int scheduleIndex) {
    try {
      double data;
      if (getDataStorageType().equals(DataStorageType.FLOAT32)) {
        data = dataByteReader.getNextFloat32();
      } else {
        data = dataByteReader.getNextFloat64();
      }
      sample.setReading(channelIndex, Double.isInfinite(data) ? null : data);
      parseReadingForError(channelIndex, scheduleIndex, sample.getTimestamp(), data);
    } catch (ParseException e) {
      LOG.error("Error in reading bytes : " + e.getMessage());
    }
  }

  private void populateChannelGroups(int indexOfInstrument) {
    // Adds a group row for each header group and links each member channel found in the header
    // through its instrument channel id. The channels must therefore already have been written by
    // populateChannels.
    header.getChannelGroups().stream().forEach(channelGroup -> {
      int groupId = sqlManager.addChannelGroup(channelGroup.getLabel());
      channelGroup.getChannels().keySet().stream().forEach(channelIndex -> {
        Optional<Channel> channel = getChannelByIndex(channelIndex);
        if (channel.isPresent()) {
          sqlManager.addChannelGroupChannel(groupId,
              sqlManager.getInstrumentChannelId(indexOfInstrument, channel.get().getIndex()));
        }
      });
    });
  }

  /**
   * Converts and writes every header schedule; with none, nothing is written.
   */
  private void populateSchedules(int downloadId, int instrumentId) {
    if (header.getSchedules().isEmpty()) {
      return;
    }
    header.getSchedules().stream()
        .forEach(scheduleInfo -> writeScheduleToDB(downloadId, instrumentId, getSchedule(scheduleInfo)));
  }

  /**
   * Uses two passes: it counts the stored channels, then fills storedChannels and
   * storedChannelIndices in channel order, so both arrays have the same length. The sample-size
   * estimates use storedChannelIndices.length.
   */
  private void populateStoredChannels() {
    int storedCount = (int) channels.stream().filter(L2RuskinChannel::isStored).count();

    storedChannels = new L2RuskinChannel[storedCount];
    storedChannelIndices = new int[storedCount];

    int nextIndex = 0;
    for (L2RuskinChannel channel : channels) {
      if (channel.isStored()) {
        storedChannels[nextIndex] = channel;
        storedChannelIndices[nextIndex] = channel.getIndex();
        nextIndex++;
      }
    }
  }

  /**
   * A schedule id that differs from the previous data chunk re-arms first-chunk setup, so each
   * schedule gets its own sample estimate and a cursor reset to 0. The sampling schedule's id tags
   * rows and markers, and the header schedule index selects the channel order.
   */
  private void processDataChunk(int indexOfDownload, Schedule schedule, byte[] data) {
    if (currentScheduleIndex != schedule.getId()) {
      currentScheduleIndex = schedule.getId();
      firstDataChunk = true;
    }
    handleFirstDataChunk(schedule.getSchedule());
    parseDataChunk(indexOfDownload, data, schedule.getMode(), schedule.getSchedule().getId(), schedule.getIndex());
  }

  private void processEventChunk(int indexOfDownload, SamplingMode scheduleMode, byte[] data) {
    handleFirstEventChunk();
    parseEventsChunk(indexOfDownload, data, scheduleMode);
  }

  /**
   * If the header cannot be parsed, download processing is marked incomplete with a localized
   * message and the header stays as it was.
   */
  private void processMetaChunk(int indexOfDownload, byte[] data) {
    try {
      parseMetaChunk(indexOfDownload, data);
    } catch (RBRFileException e) {
      downloadStatus.setProcessingIncomplete();
      String message = String.format(Messages.Gen4DataParser_DOWNLOAD_HEADER_CHUNK_ISSUE, e.getMessage());
      downloadStatus.setMessage(message);
      LOG.error(message, e);
    }
  }

  /**
   * Drops schedule channel indices that do not match any channel in the dataset. A warning is logged once per
   * dropped index.
   */
  private List<Integer> sanitizedChannelIndices(List<Integer> indices) {
    return indices.stream().filter(index -> {
      if (getChannelByIndex(index).isPresent()) {
        return true;
      }
      if (discardedChannelIndices.add(index)) {
        LOG.warn(String.format(
            "Dropping channel index %d from the sample layout: no matching channel in the dataset", index));
      }
      return false;
    }).collect(Collectors.toList());
  }

  /**
   * Merges sensor parameters with channel parameters, with channel values replacing sensor values
   * under the same key. An empty merge writes nothing.
   */
  private void saveChannelSensor(L2RuskinChannel channel, boolean writeToDb) {
    Map<String, String> sensorParameters = new HashMap<>();
    IL2Sensor channelSensor = channel.getSensor();
    if (channelSensor != null) {
      sensorParameters.putAll(channelSensor.getParameters());
    }
    sensorParameters.putAll(channel.getParameters());

    if (writeToDb && !sensorParameters.isEmpty()) {
      sqlManager.insertInstrumentSensor(new Sensor(channel.getIndex(), sensorParameters));
    }
  }

  private void saveChannel(L2RuskinChannel channel, int downloadId, int instrumentId, boolean saveToDb) {
    // Ranging-capable channels are recorded at their index minus one.
    if (channel.isCapableRanging()) {
      rangingChannelIndices.add(channel.getIndex() - 1);
    }
    // Each pressure or derived BPR pressure channel overwrites pressureChannelIndex, so the last
    // such channel in list order wins.
    if (channel.isPressureChannel() || channel.isDerivedBPRPressureChannel()) {
      pressureChannelIndex = channel.getIndex();
    }
    if (saveToDb) {
      // write the module first, then the channel referencing it
      int moduleId = writeFeModuleToDB(instrumentId, channel);
      writeChannelToDB(downloadId, instrumentId, header.getLoggerInfo().getSerialNumber(), moduleId, channel.getIndex(),
          channel, channel.getChannelNature().getString());
    }
  }

  /**
   * Returns 0 when the channel has no FE module info. The module is built with the logger's
   * firmware version and type from the header.
   */
  private int writeFeModuleToDB(int indexOfInstrument, L2RuskinChannel channel) {
    if (channel.getFeModuleInfo() != null) {
      com.jalrivio.ruskin.data.sensors.Module module = new com.jalrivio.ruskin.data.sensors.Module(
          channel.getFeModuleInfo(), header.getLoggerInfo().getFwVersion(), header.getLoggerInfo().getFwType());
      if (module != null) {
        return writeModuleToDB(indexOfInstrument, module);
      }
    }
    return 0;
  }

  private void setCorrectionChannelIndices() {
    // Runs only in calibration mode. It considers channels whose calibration requires correction
    // and whose correction index array is missing or differs in length from the channel's default
    // N.
    if (!RuntimeOptions.isCalibration()) {
      return;
    }
    channels.stream().filter(c -> c.getCalibration().isCorrectionRequired()).forEach(channel -> {
      IL2Calibration cal = channel.getCalibration();
      if (cal.getCorrectionChannelIndices() == null
          || cal.getCorrectionChannelIndices().length != channel.getDefaultN().length) {
        cal.setCorrectionChannelIndices(channel.getCalibration().getCorrectionChannelIndices());
      }
    });
  }

  /**
   * Copies the oxygen unit and instrument height into the properties' parameters only when the
   * properties carry parameters. It must follow setL2Parameters, which creates parameters when
   * they are absent.
   */
  private void setDownloadProperties() {
    if (properties.getParameters() != null) {
      properties.getParameters().setOxygenConcentrationUnit(parameters.getOxygenConcentrationUnit());
      properties.getParameters().setInstrumentHeight(parameters.getInstrumentHeight());
    }
    properties.setDataStorageType(getDataStorageType());
  }

  private void setL2Parameters(Deployment deployment, Settings settings) {
    // An existing parameters object is updated in place; the numeric deployment defaults are
    // widened to double.
    if (parameters == null) {
      parameters = new L2Parameters();
    }
    parameters.setAtmosphere((double) deployment.getDefaultAtms());
    parameters.setAverageSoundSpeed((double) deployment.getDefaultAvgSoundSpeed());
    parameters.setDensity((double) deployment.getDefaultDens());
    parameters.setFetchPowerOffDelay(settings.getPollPoweroffDelay());
    parameters.setInstrumentHeight((double) deployment.getAltitude());
    parameters.setIsSensorPowerAlwaysOn(settings.getFeatureUsage().isSensorPowerAlwaysOn());
    parameters.setPressure((double) deployment.getDefaultPres());
    parameters.setSalinity((double) deployment.getDefaultSalinity());
    parameters.setSpecificConductivityCoefficient((double) deployment.getSpecCondTempCo());
    parameters.setTemperature((double) deployment.getDefaultTemp());

    parameters.setOffsetFromUTC(deployment.getUtcOffset());
  }

  /**
   * With a known download size the estimate comes from byte counts, and a null schedule then
   * leaves the estimate and bins untouched. Without a size, a positive numberOfSamples is used
   * instead. Bins grow only when the estimate exceeds twice totalNumOfBins: with 1000 bins and
   * 2500 expected samples, binSize becomes ceil(2.5) = 3.
   */
  private void setupDataParameters(SamplingSchedule schedule) {
    if (sizeOfDownload > 0) {
      if (schedule == null) {
        return;
      }
      switch (schedule.getMode()) {
        case WAVE:
          expectedSampleCountForWaveSchedule(schedule);
          break;
        default:
          expectedSampleCountForSchedule(schedule);
          break;
      }
    } else if (numberOfSamples > 0) {
      expectedNumberOfSamples = numberOfSamples;
    }
    if (expectedNumberOfSamples > 2 * totalNumOfBins) {
      initialBinSize = (int) Math.ceil(expectedNumberOfSamples / (double) totalNumOfBins);
      binSize = initialBinSize;
    }
  }

  @Override
  public void setUploadEnabled(L2DatabaseWriter dbw, RSKDataset dataset) {
    // Once enabled, parseDataChunk keeps raw samples in rawSamples and uploadToTcalDB sends them
    // through dbw. The given dataset replaces this parser's dataset.
    this.upload = true;
    this.dbw = dbw;
    this.dataset = dataset;
  }

  private void writeDeploymentToDb(DbDeployment deployment) {
    getRskFile().saveDeployment(deployment);
  }

  private int writeModuleToDB(int indexOfInstrument, com.jalrivio.ruskin.data.sensors.Module module) {
    return sqlManager.addModule(indexOfInstrument, module);
  }

  @Override
  protected Sample computeCalibratedData(Sample originalData) {
    // Works on a copy and walks channels in calculation order, writing each result back into the
    // copy at index plus one. A channel calculated later therefore sees the new values of earlier
    // channels. Infinite results are stored as null.
    Sample calibratedData = new Sample(originalData);
    for (int index : getChannelCalculationOrder()) {
      L2RuskinChannel channel = dataset.getChannel(index);
      Double calibratedValue = channel.calculate(dataset, calibratedData);
      calibratedData.setReading(index + 1, Double.isInfinite(calibratedValue) ? null : calibratedValue);
    }
    return calibratedData;
  }

  @Override
  protected long epochToLogger(long epoch) {
    return TimeUtils.epochToLogger(epoch, header.getDeployment().getUtcOffset());
  }

  protected com.jalrivio.ruskin.database.sqlite.datatypes.Deployment getDeployment(int downloadId,
      DownloadProperties properties, LoggerInfo logger, Deployment deployment, int hash) {
    // The download id is used as both the row id and the dataset id, and the firmware version is
    // taken from the header rather than from the logger argument.
    com.jalrivio.ruskin.database.sqlite.datatypes.Deployment dep =
        new com.jalrivio.ruskin.database.sqlite.datatypes.Deployment();
    dep.setInstrumentSerial(logger.getSerialNumber());
    dep.setInstrumentFirmwareType(logger.getFwType().getTypeInteger());
    dep.setTimeOfDownload(properties.getTimeOfDownload());
    dep.setInstrumentStatus(properties.getLoggerStatus());
    dep.setInstrumentTimeDrift(properties.getLoggerTimeDrift());
    dep.setInstrumentFirmwareVersion(header.getLoggerInfo().getFwVersion());
    dep.setDataFormat(deployment.getDataFormat().getCode());
    dep.setInitialStatus(deployment.getStatus());
    dep.setId(downloadId);
    dep.setDatasetId(downloadId);
    dep.setHash(hash);
    dep.setGate(getGateCondition().getName());
    return dep;
  }

  @Override
  protected com.jalrivio.ruskin.database.sqlite.datatypes.Deployment getDeployment(int downloadId,
      IHeaderParser headerParser, DownloadProperties props) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  @Override
  protected IHeaderParser getHeaderParser(byte[] headerBytes) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  @Override
  protected Instrument getInstrumentFromHeader(IHeaderParser headerParser, String model, int firmwareType) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  protected Instrument getInstrumentFromHeader(LoggerInfo logger) {
    Instrument instrument = new Instrument();
    instrument.setSerial(logger.getSerialNumber());
    // The header's model name is mapped through Model to its Unicode display name.
    instrument.setModel(Model.getModel(logger.getModelName()).getUnicodeName());
    instrument.setFirmwareType(logger.getFwType().getTypeInteger());
    instrument.setFirmwareVersion(logger.getFwVersion());
    instrument.setPart(logger.getPartNumber());
    return instrument;
  }

  @Override
  protected Power getPower(IHeaderParser headerParser, int indexOfDownload) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  protected Power getPower(int indexOfDownload, Deployment deployment) {
    // Battery types are converted through their header index. E1 and P1 to P3 are always 0, and
    // the cell count comes from the header's logger info.
    Power power = new Power();
    power.setDeploymentID(indexOfDownload);
    power.setInternalBatteryType(
        Power.InternalBatteryType.fromHeaderValue(deployment.getBattTypeInternal().getHeaderIndex()));
    power.setInternalBatteryCapacity(deployment.getBattCapInternal());
    power.setInternalEnergyUsed(deployment.getEnergyUsedInternal());
    power.setExternalBatteryType(
        Power.ExternalBatteryType.fromHeaderValue(deployment.getBattTypeExternal().getHeaderIndex()));
    power.setExternalBatteryCapacity(deployment.getBattCapExternal());
    power.setExternalEnergyUsed(deployment.getEnergyUsedExternal());
    power.setE1(0);
    power.setP1(0);
    power.setP2(0);
    power.setP3(0);
    power.setBatteryCellCount(header.getLoggerInfo().getCellCount());
    return power;
  }

  @Override
  protected com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule getSchedule(boolean agg, boolean avg,
      boolean burst, boolean tide, boolean wave, long period, int burstInterval, int burstCount,
      RegimesSamplingSchedule regimes, DirectionalSamplingSchedule ddSampling, L2ThresholdingInformation threshold,
      L2TwistActivationInformation twist) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  /**
   * Converts the header schedule, then adds the stream mode, stored flag, gate and channel group
   * labels. Groups the header does not know contribute empty labels.
   */
  protected com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule getSchedule(Schedule headerSchedule) {
    com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule schedule =
        createSchedule(headerSchedule.getSchedule());
    GateCondition gate = getGateCondition();
    schedule.setStream(getStreamType(headerSchedule));
    schedule.setStored(headerSchedule.isStoredToMemory());
    schedule.setGate(gate.getName());
    schedule.setChannelGroupLabels(getChannelGroups(headerSchedule));
    return schedule;
  }

  @Override
  protected Simulation getSimulation() {
    return new Simulation(header.getSettings().getFeatureUsage().isSimulatedData(),
        (long) header.getDeployment().getSimulationPeriod());
  }

  @Override
  protected StreamSettings getStreamSettings(IHeaderParser headerParser, int indexOfDownload) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  protected StreamSettings getStreamSettings(int indexOfDownload, Settings settings) {
    StreamSettings streamSettings = new StreamSettings();
    streamSettings.setDatasetId(indexOfDownload);
    // USB, serial and serial aux are always marked enabled here; the remaining fields come from
    // the header settings.
    streamSettings.setUSBEnabled(true);
    streamSettings.setSerialEnabled(true);

    streamSettings.setSerialMode(settings.getSerialMode().getModeText());
    streamSettings.setSerialAuxEnabled(true);
    streamSettings.setSerialAuxSetupTime(settings.getAux1SetupTime());
    streamSettings.setSerialAuxHoldTime(settings.getAux1HoldTime());
    streamSettings.setSerialAuxActiveLevel(settings.getActiveState());
    streamSettings.setSerialAuxSleepLevel(settings.getSleepState());
    streamSettings.setBaudRate(settings.getSerialBaudRate());

    return streamSettings;
  }

  protected Threshold getThreshold(Deployment deployment) {
    return new Threshold(deployment.getThresholdChannel(), deployment.getThresholdCondition(),
        deployment.getThresholdInterval(), deployment.getThresholdValue());
  }

  @Override
  protected Threshold getThreshold(L2ThresholdingInformation thresholdingInformation) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  protected Wifi getWifi(int indexOfDownload, Settings settings) {
    return new Wifi(indexOfDownload, header.getDeployment().getWifiReferencePressure(),
        settings.getWifiInitialTimeout(), settings.getWifiCommandTimeout());
  }

  @Override
  protected long loggerToEpoch(long loggerTime) {
    // Every conversion first calls updateOffsetFromUTC, then passes the time through
    // convertTimeForPcal, and then applies the deployment's UTC offset.
    updateOffsetFromUTC();
    return TimeUtils.loggerToEpoch(convertTimeForPcal(loggerTime), header.getDeployment().getUtcOffset());

  }

  /**
   * @param indexOfDownload the current dataset index
   * @param data the data chunk to be parsed
   */
  protected void parseDataChunk(int indexOfDownload, byte[] data, SamplingMode mode, int scheduleIndex,
      int headerScheduleIndex) {
    // timer2 spans parsing plus the final writes, while timer spans the parse loop only.
    timer2.start();

    timer.start();
    // When wave data starts with no marker pending, the first wave marker is fetched here.
    if (mode.isWaveSampling() && waveMarker == null) {
      waveMarker = getNextWaveMarker();
    }

    // Channel order for the schedule's groups, with indices unknown to the header dropped. If
    // nothing remains, the whole chunk is skipped.
    List<Integer> channelIndices =
        sanitizedChannelIndices(DownloadUtils.getDownloadingChannelIndicesOrder(headerScheduleIndex,
            header.getChannelGroups()));
    if (channelIndices.isEmpty()) {
      LOG.error(String.format("No channels resolved for schedule %d; skipping %d data bytes",
          scheduleIndex, data.length));
      return;
    }
    int numberOfSamples = getSampleCount(channelIndices.size(), data.length);

    final ByteReader dataByteReader = new ByteReader(data);

    // Samples are decoded in order from one reader; inside the lambda, return moves on to the next
    // sample.
    IntStream.range(0, numberOfSamples).forEach(sampleIndex -> {
      try {
        long loggerTime = dataByteReader.getNextTimeStamp();

        long sampleTime = getAdjustedSampleTime(loggerToEpoch(loggerTime));
        // Out-of-range timestamps skip the sample after consuming its channel bytes, so later
        // samples in the chunk stay aligned.
        if (sampleTime > TimeUtils.MAX_LOGGER_TIME || sampleTime < TimeUtils.MIN_LOGGER_TIME) {
          LOG.error(String.format("Bad sample rejected: timestamp = %d", sampleTime));
          for (int i = 0; i < channelIndices.size(); i++) {
            if (getDataStorageType().equals(DataStorageType.FLOAT32)) {
              dataByteReader.getNextFloat32();
            } else {
              dataByteReader.getNextFloat64();
            }
          }
          return;
        } else {
          // sampleCount is a running total across chunks and also numbers the error markers.
          sampleCount++;
        }

        Sample sample = new Sample(sampleTime);

        channelIndices.stream().forEach(index -> parseReadings(dataByteReader, sample, index, scheduleIndex));

        // The uncalibrated sample is kept for tcal upload when upload is enabled.
        if (upload) {
          rawSamples.add(sample);
        }

        Sample calibratedSample = parseCalibratedReadings(sample, scheduleIndex);

        if (mode.isWaveSampling()) {
          createWaveMarkers(mode, calibratedSample);
        } else {
          sampleData.add(calibratedSample);
        }

        // write to db once per batch
        if (sampleIndex % SAMPLE_BATCH_SIZE == 0) {
          // The condition also holds at index 0, so the first flush follows the very first sample.
          // With a batch size of 1000, flushes follow samples 0, 1000, 2000 and so on, and the
          // rest is written after the loop.
          writeSamplesToDB(indexOfDownload, scheduleIndex, channelIndices);
          writeErrorsToDB(indexOfDownload);
          uploadToTcalDB();
        }

      } catch (ParseException e) {
        // A read failure drops only the current sample, and the loop continues with the next
        // index.
        LOG.error("Error in reading bytes : " + e.getMessage());
      }
    });

    timer.stop();

    LOG.info(String.format("Parsed chunk: samples = %d, errors = %d [%d ms]", sampleCount, errors.size(),
        timer.getMillis()));

    // Final flush for the chunk. The error write uses the two-argument form directly, so the
    // errors list is emptied at the start of the next processChunk or processChunks call rather
    // than here.
    writeSamplesToDB(indexOfDownload, scheduleIndex, channelIndices);
    writeErrorsToDB(indexOfDownload, errors);
    uploadToTcalDB();

    timer2.stop();
    totalTime += timer2.getElapsedMillis();
    LOG.info("Total chunk processing/writing time [" + timer2.getElapsedMillis() + " ms]");
  }

  /**
   * Writes the buffered errors, adds their count to errorCount and clears the buffer, so later
   * batch flushes in the same chunk do not write a marker twice.
   */
  protected void writeErrorsToDB(int downloadId) {
    super.writeErrorsToDB(downloadId, errors);
    errorCount += errors.size();
    errors.clear();
  }

  /**
   * Does nothing unless upload is enabled. The logger is registered only while tcalLoggerId is
   * still -1, readings are keyed by the serial number as a string, and rawSamples is emptied after
   * each write.
   */
  private void uploadToTcalDB() {
    if (!upload) {
      return;
    }
    if (tcalLoggerId == -1) {
      tcalLoggerId = dbw.updateOrInsertLogger(header.getLoggerInfo().getSerialNumber(),
          StringUtilities.toUnicode(header.getLoggerInfo().getModelName()), "1.0", channels);
    }

    String logId = Integer.toString(header.getLoggerInfo().getSerialNumber());
    dbw.writeLoggerReadings(logId, channels, rawSamples);

    rawSamples.clear();
  }

  protected void parseEventsChunk(int indexOfDownload, byte[] data, SamplingMode samplingMode) {
    // Each record is read as timestamp, schedule bit flags, an unused short, a type short and a
    // long data value. All fields are read before an unknown type is skipped, so the next record
    // still starts in the right place. Each event yields either per-schedule markers or one system
    // marker.
    int numberOfEvents = getNumberOfEvents(data);

    final ByteReader eventsByteReader = new ByteReader(data);

    IntStream.range(0, numberOfEvents).forEach(eventIndex -> {
      try {
        long loggerTime = eventsByteReader.getNextTimeStamp();
        List<Integer> scheduleIndices = AbstractParser.getIndicesFromBitFlags(eventsByteReader);
        // event details, not used
        eventsByteReader.getNextShort();
        int eventType = eventsByteReader.getNextShort();
        long data1 = eventsByteReader.getNextLong();
        L2EventType event = L2EventType.getForType(eventType);
        if (event == null) {
          return;
        }
        String eventNotes = getEventValue(event, data1);
        createScheduleEventMarkers(scheduleIndices, event, loggerTime, data1, eventNotes);
        createSystemEventMarkers(scheduleIndices, event, loggerTime, data1, eventNotes);

        // write to db once per batch
        if (eventIndex % (SAMPLE_BATCH_SIZE) == 0) {
          // This also fires at index 0, so the first event is written on its own.
          writeEventsToDB(indexOfDownload);
        }

      } catch (ParseException e) {
        LOG.error("Error in reading bytes : " + e.getMessage());
      }
    });
    // Final write for the chunk; events is cleared at the start of the next process call.
    writeEventsToDB(indexOfDownload, events);
  }

  /**
   * Clears after writing, so events flushed in a batch are not written again by a later flush.
   */
  protected void writeEventsToDB(int downloadId) {
    writeEventsToDB(downloadId, events);
    events.clear();
  }

  public void parseMetaChunk(int downloadId, byte[] data) throws RBRFileException {
    // Null or empty data leaves the header and the database untouched.
    if (data == null || data.length == 0) {
      return;
    }
    header = Gen4HeaderParser.parseGen4Header(data);
    // Incremental downloads always omit metadata; otherwise onlyWriteData decides.
    populateDBWithHeader(downloadId, properties.isIncremental() ? true : onlyWriteData);

    scheduleIndexToIdMap = header.getScheduleIndexToIdMap();
  }

  @Override
  public boolean hasInvalidHeader() {
    // True when no header has been parsed or when the parsed header reports itself invalid.
    if (header == null || !header.isValid()) {
      return true;
    }
    return false;
  }

  @Override
  protected void populateChannels(int indexOfDownload, int indexOfInstrument, boolean writeToDb) {
    // Channels are mapped from the header only when none exist yet, so a second pass reuses the
    // earlier list.
    if (channels == null || channels.isEmpty()) {
      channels = new ArrayList<>();
      mapChannels();
    }
    setCorrectionChannelIndices();

    numberOfMeasuredChannels = getMeasuredChannelCount();
    // The ranging-code and gain-change arrays are sized to the full channel count.
    rangingCodes = new Integer[channels.size()];
    gainChangeEvents = new boolean[channels.size()];

    // Only channels with a calibration are saved. With writeToDb false, saveChannel still records
    // the ranging and pressure indices.
    channels.stream().filter(channel -> channel.getCalibration() != null).forEach(channel -> {
      saveChannel(channel, indexOfDownload, indexOfInstrument, writeToDb);
      saveChannelSensor(channel, writeToDb);
    });
  }

  @Override
  protected void populateDatasetHeader() {
    // A model given to the constructor takes precedence over the header's model name.
    dataset.setLoggerModel(model == null ? header.getLoggerInfo().getModelName() : model);
    dataset.setFirmwareType(FirmwareType.getFirmwareType(firmwareType));
    dataset.setLoggerFirmware(header.getLoggerInfo().getFwVersion());
    dataset.setLoggerSerial(header.getLoggerInfo().getSerialNumber());
    dataset.setParameters(parameters);
    dataset.setLoggingStart(loggerToEpoch(header.getDeployment().getStartTime()));
    // Overrides the firmware type set from the constructor argument above, so the header's value
    // is the one kept.
    dataset.setFirmwareType(header.getLoggerInfo().getFwType());
    dataset.setDBVersion(sqlManager.getSchemaVersion());
    channels.stream().forEach(channel -> dataset.addChannel(channel));
  }

  protected void populateDBWithHeader(int downloadId, boolean omitMetadata) {
    int indexOfInstrument = -1;
    // Order matters. The UTC offset and logging times come first because later writes use them,
    // and populateChannels must precede populatePressureChannelIndex and populateChannelGroups,
    // which need the channels it sets up. Stored channels are always computed because the data
    // path needs them even when metadata is omitted, in which case indexOfInstrument stays -1.
    writeUtcOffsetToDB();

    getLoggingTimes();
    setL2Parameters(header.getDeployment(), header.getSettings());

    setDownloadProperties();
    if (!omitMetadata) {
      indexOfInstrument = writeHeaderToDB(downloadId);
    }
    populateChannels(downloadId, indexOfInstrument, !omitMetadata);
    populatePressureChannelIndex();
    if (!omitMetadata) {
      populateChannelGroups(indexOfInstrument);
    }
    populateStoredChannels();
    if (!omitMetadata) {
      populateSchedules(downloadId, indexOfInstrument);
    }
    wasHeaderRead = true;
    if (!omitMetadata) {
      populateDatasetHeader();
    }
    try {
      setupSpikeFilter();
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
    }

  }

  @Override
  protected void updateOffsetFromUTC() {
    // Sets the missing-time-zone flag only when the deployment exists, its UTC offset is 0, and
    // the properties report pressure calibration. Any other case leaves the flag unchanged.
    Deployment deployment = header.getDeployment();

    if (deployment != null && deployment.getUtcOffset() == 0) {
      if ((properties.isTcal() || properties.isPressureCalibration()) && properties.isPressureCalibration()) {
        convertTimeForMissingTimeZoneInformation = true;
      }
      return;
    }
  }

  protected void writeChannelToDB(int indexOfDownload, int indexOfInstrument, int serial, int indexOfModule,
      int index, L2RuskinChannel channel, String channelNature) {
    // A serial of 0 falls back to the serial from headerParser.
    if (serial == 0) {
      serial = headerParser.getSerial();
    }
    // Rows are written in dependency order: the channel, its instrument link, the calibration, and
    // then the deployment-calibration link that uses the new calId.
    com.jalrivio.ruskin.database.sqlite.datatypes.Channel c = buildSqlChannel(index, serial, channel, channelNature);
    int channelId = insertChannel(c);
    c.setId(channelId);

    LOG.info("Saved channel " + channel.getLabel() + " to DB.");

    insertInstrumentChannel(indexOfDownload, indexOfInstrument, indexOfModule, c);

    Calibration cal = getCalibration(indexOfDownload, indexOfInstrument, serial, indexOfModule, index,
        channel, channelNature);
    int calId = insertCalibration(indexOfInstrument, cal);
    insertDeploymentCalibration(indexOfDownload, indexOfInstrument, index, calId);
  }

  protected int writeHeaderToDB(int indexOfDownload) {
    // The dataset id is set before anything else is written. Instrument and dataset rows come
    // before the deployment, epoch, power, version, thresholding and stream rows.
    dataset.setId(indexOfDownload);
    writePreferencesToDB();
    writeValveParametersToDB();
    writeUVAntifoulingParametersToDB();
    int indexOfInstrument = writeInstrumentToDB(indexOfDownload);
    writeDatasetInfoToDb(indexOfDownload, properties);
    writeDeploymentToDb(new DbDeployment(header.getConfiguration().getDatasetLabel(), "",
        header.getDeployment().getStartTime(), header.getDeployment().getEndTime()));
    writeEpochToDB(indexOfDownload, loggingStartTime, loggingEndTime);
    writePowerToDB(getPower(indexOfDownload, header.getDeployment()));
    writeRuskinVersionToDB(indexOfDownload);
    writeThresholdingToDB(indexOfDownload, getThreshold(header.getDeployment()));

    writeStreamSettingsToDB(getStreamSettings(indexOfDownload, header.getSettings()));
    return indexOfInstrument;
  }

  protected int writeInstrumentToDB(int indexOfDownload) {
    return getRskFile().initializeInstrument(indexOfDownload, getInstrumentFromHeader(header.getLoggerInfo()));
  }

  @Override
  protected int writeInstrumentToDB(int indexOfDownload, IHeaderParser headerParser, String model, int firmwareType) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  protected void writeSamplesToDB(int indexOfDownload, int indexOfSchedule, List<Integer> channelIndices) {
    if (!sampleData.isEmpty()) {
      // actualNumberOfSamples grows by what insertSampleData returns; burst rows are not counted.
      actualNumberOfSamples +=
          sqlManager.insertSampleData(indexOfDownload, indexOfSchedule, sampleData, channelIndices.stream().mapToInt(i -> i).toArray());
    }

    if (!burstSampleData.isEmpty()) {
      sqlManager.insertBurstSampleData(indexOfDownload, indexOfSchedule, burstSampleData, channelIndices.stream().mapToInt(i -> i).toArray());
    }

    // Only full bursts are written and removed from the pending list. The burst still open stays
    // for a later flush or for finish.
    if (!waveBursts.isEmpty()) {
      List<WaveBurst> fullBursts = waveBursts.stream().filter(burst -> burst.isFullBurst()).collect(Collectors.toList());
      if (fullBursts.size() > 0) {
        sqlManager.insertWaveBursts(fullBursts);
      }
      waveBursts.removeAll(fullBursts);
    }
    sampleData.clear();
    burstSampleData.clear();
  }

  protected void writeUtcOffsetToDB() {
    getRskFile().setOffsetFromUTC(header.getDeployment().getUtcOffset());
  }

  @Override
  protected void writeUtcOffsetToDB(IHeaderParser headerParser) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  /**
   * Writes nothing for this parser, although writeHeaderToDB still calls it.
   */
  protected void writeUVAntifoulingParametersToDB() {
  }

  /**
   * Writes nothing for this parser, although writeHeaderToDB still calls it.
   */
  protected void writeValveParametersToDB() {
  }

  @Override
  protected void writeValveParametersToDB(IHeaderParser headerParser) {
    throw new UnsupportedOperationException("Not supporting for Gen4 ...");
  }

  private boolean isDatasetRootChunk(TypedDataChunk chunk) {
    // A blank label marks the dataset root. The label must not be null, because isBlank is called
    // on it.
    return chunk.getScheduleLabel().isBlank();
  }

  private boolean isGen4() {
    // Any firmware type other than Gen3.5 counts as Gen4 here.
    return !header.getLoggerInfo().getFwType().isGeneration3_5();
  }

  public Gen4Header getMetaDataHeader() {
    return header;
  }
}
