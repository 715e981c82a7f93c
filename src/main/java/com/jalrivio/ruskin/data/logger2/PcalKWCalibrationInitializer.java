/*
 * Calibrates one channel of an RSK dataset against reference pressures from a KW tank and a Mensor
 * setup, specialising the deep-calibration initializer it extends. populateDatabase copies
 * reference data into the file: KW control, stable, Mensor PATM and pipe-off regions are marked
 * first, then tank data with per-tank heads, then Mensor, barometer and temperature-compensation
 * data. The marked regions are later read back. generateKWPlateauData turns each stable region
 * into a calibration point, and calculateColdWaterHeadValue derives the head from the PATM region.
 * The Mensor manager and the region and channel fields come from the superclass and are shared by
 * every step.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pcal.PcalDeepCalibrationInformationInitialization;
import com.jalrivio.ruskin.database.sqlite.datatypes.KwReference;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.KWRegion;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegion;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.db.pg.PgDbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;

public class PcalKWCalibrationInitializer extends PcalDeepCalibrationInformationInitialization {

  private static final Logger LOG =
      Logger.getLogger(PcalKWCalibrationInitializer.class);
  private static final double DEFAULT_HEAD_VALUE = 0.427d;
  private Map<CalibrationSource, Double> referenceHead = new HashMap<>();
  private List<Region> coldPatmRegion;
  private List<Region> coldPipeOffRegion;

  /**
   * The initialiser used to calibrate a {@link RSKDataset} against KW tank reference data.
   *
   * @param dataset      the {@link RSKDataset}
   * @param channelIndex the index of the channel to calibrate
   */
  public PcalKWCalibrationInitializer(RSKDataset dataset, Integer channelIndex) {
    super(dataset, channelIndex);
  }

  @Override
  public double calculateCoreHeadValue(int datasetId) {
    // The dataset id is ignored; the head always comes from the cold program's PATM region.
    return calculateColdWaterHeadValue();
  }

  private List<KwReference> addHeadToSources(Map<Integer, Double> headMap,
                                             List<KwReference> sources) {
    // Mutates the given list in place and returns it. A tank position missing from the map gets a
    // head of 0.0.
    sources.forEach(s -> s.setHead(headMap.getOrDefault(s.getTankPosition(), 0.0)));
    return sources;
  }

  private boolean addKwReferenceData() {
    // Data already in the file short-circuits the whole step, so reopening a file does not query
    // the tank database again.
    if (hasReferenceKWData()) {
      return true;
    }
    // Markers must be added first, because addReferenceData looks up the pipe-off region that
    // addReferenceMarkers stores. If marking fails, no data is added.
    if (addReferenceMarkers(coldProgramRegion) && addReferenceData(coldProgramRegion)) {
      return true;
    }
    return false;
  }

  private boolean addReferenceMarkers(Region region) {
    L2RuskinChannel channel = getRawPressureChannel();
    List<Region> regionsToAdd = new ArrayList<>();
    // Control windows are fetched from the tank database over the span of the given program
    // region. Each one is kept only if it contains stable windows and validControlRegionData
    // accepts it.
    List<KWRegion> controlRegions = PgDbManager.getControlRegions(region.getStart(),
        region.getEnd());
    for (KWRegion controlRegion : controlRegions) {
      List<KWRegion> stableRegions = PgDbManager.getStableRegions(controlRegion.getTime1(),
          controlRegion.getTime2());
      Region reg = Region.ofKWControl(controlRegion.getTime1(), controlRegion.getTime2());
      if (!stableRegions.isEmpty() && validControlRegionData(reg, channel)) {
        regionsToAdd.add(reg);
        stableRegions.stream()
            .map(r -> Region.ofKWStable(r.getTime1(), r.getTime2()))
            .forEach(regionsToAdd::add);
        // The PATM and pipe-off helper regions are looked up from the end of the control window.
        // Regions are added in the order control, its stable windows, PATM, pipe-off.
        MensorRegion patmRegion =
            mensorManager.getProgramHelperRegion(controlRegion.getTime2(),
                MensorRegionType.PATM, List.of(4));
        MensorRegion pipeOffRegion =
            mensorManager.getProgramHelperRegion(controlRegion.getTime2(),
                MensorRegionType.PIPEOFF, List.of(4));
        regionsToAdd.add(Region.ofMensorPatmRegion(patmRegion.getTime1(),
            patmRegion.getTime2()));
        regionsToAdd.add(Region.ofMensorPipeOffRegion(pipeOffRegion.getTime1(),
            pipeOffRegion.getTime2()));
      }
    }
    // Nothing is written unless at least one control window qualified.
    if (regionsToAdd.isEmpty()) {
      return false;
    }
    regionsToAdd.forEach(dataset::addRegion);
    return true;
  }

  private Map<Integer, Double> calculateReferenceHead(Region pipeOffRegion) {
    Map<Integer, Double> headMap = new HashMap<>();
    // The map keys are used as tank positions by addHeadToSources. Each tank's head is its mean
    // reading minus the barometer mean over the same pipe-off window. For example, 10.52 - 10.10
    // gives a head of 0.42.
    Map<Integer, List<ReferenceData>> map = PgDbManager.getDataMap(pipeOffRegion.getStart(),
        pipeOffRegion.getEnd());
    List<ReferenceData> barometerData = mensorManager.getData(pipeOffRegion.getStart(),
        pipeOffRegion.getEnd(), pressureRunBarometerId);
    double pAtm = calculateStatistics(barometerData).getMean();
    for (Map.Entry<Integer, List<ReferenceData>> entry : map.entrySet()) {
      headMap.put(entry.getKey(), calculateStatistics(entry.getValue()).getMean() - pAtm);
    }
    return headMap;
  }

  private Statistics calculateStatistics(List<ReferenceData> data) {
    List<Double> selection = new ArrayList<>();
    // Wraps the raw values of the readings so that Statistics can give their mean and standard
    // deviation.
    data.stream().forEach(d -> selection.add(d.getValue()));
    return new Statistics(selection);
  }

  private boolean doesTemperatureReferenceExist() {
    // Both a temperature channel and an existing DUT_TCOMP_PRES source are needed before the
    // reference counts as present.
    if (temperatureChannel != null && doesSourceExist(CalibrationSource.DUT_TCOMP_PRES)) {
      return true;
    }
    return false;
  }

  private PCalDataPoint generateDataPointFromRegion(Region region, IRuskinChannel channel,
                                                    double patm) {
    // The reference value comes from the tail of the KW_PAROS data inside the region. The logger
    // statistics are taken around the sample index derived from the same region, so the two sides
    // describe the same time.
    Statistics mensorStats = getKWParosStatistics(region);
    int loggerSampleIndex = getLoggerSampleIndex(region, channel);
    PCalDataPoint dataPoint = new PCalDataPoint(loggerSampleIndex);
    dataPoint.setReferencePressureInDbar(mensorStats.getMean());
    dataPoint.setReferenceStandardDeviation(mensorStats.getStandardDeviation());
    Statistics loggerPressureStats = getLoggerStatistics(channel, loggerSampleIndex);
    dataPoint.setRawValue(loggerPressureStats.getMean());
    dataPoint.setRawStandardDeviation(loggerPressureStats.getStandardDeviation());

    if (pcalModel.hasTemperatureChannel()) {
      Statistics loggerTemperatureStats =
          getLoggerStatistics(getTemperatureChannel(), loggerSampleIndex);
      dataPoint.setTemperature(loggerTemperatureStats.getMean());
    }
    // The atmospheric pressure is stored as passed in and is not recomputed per region.
    dataPoint.setPressureAtm(patm);
    return dataPoint;
  }

  private Region getHelperRegion(RegionType regionType, Region parentRegion) {
    // Searches dataset 1 only, and returns the first match inside the parent's time span, or null
    // when there is none.
    List<Region> regions = getRegions(1, regionType, parentRegion.getStart(),
        parentRegion.getEnd());
    if (regions.isEmpty()) {
      return null;
    }
    return regions.get(0);
  }

  private Statistics getKWParosStatistics(Region region) {
    List<Double> selection = new ArrayList<>();
    // This integer division converts the averaging count into reference samples. For example, 40 /
    // 8 samples per second gives 5.
    int samples = (pcalModel.getNumberOfSamplesToAverage()
        / SubSecondPeriod.getRate(dataset.getSamplePeriod()).getSamplesPerSecond());
    List<ReferenceData> data =
        getDataReader().getCalibrationReferenceData(CalibrationSource.KW_PAROS, region.getStart(),
            region.getEnd());
    int totalSamplesToMoveBack = samples + loggerSamplesToMoveBack;
    // The window is clamped so its start index never goes below zero.
    if (totalSamplesToMoveBack > data.size()) {
      totalSamplesToMoveBack = data.size();
    }
    // The window ends loggerSamplesToMoveBack readings before the end of the region. With 100
    // readings, samples 10 and a move-back of 5, indices 85 to 94 are taken. With 12 readings the
    // window is clamped to 15 → 12, so indices 0 to 6 are taken. If there are fewer readings than
    // the move-back, the selection is empty.
    for (int j = data.size() - totalSamplesToMoveBack; j < data.size()
        - loggerSamplesToMoveBack; j++) {
      selection.add(data.get(j).getValue());
    }
    return new Statistics(selection);
  }

  private List<ReferenceData> getKwReferenceData(Region region) {
    List<ReferenceData> data = new ArrayList<>();
    List<KwReference> sources = getDataReader().getKwReferences();
    // Tank positions 1 to 5 map one-to-one onto KW_PAROS_1 to KW_PAROS_5, and the results are
    // concatenated in that order.
    data.addAll(getKwReferenceDataIncludingHead(sources, CalibrationSource.KW_PAROS_1,
        region, 1));
    data.addAll(getKwReferenceDataIncludingHead(sources, CalibrationSource.KW_PAROS_2,
        region, 2));
    data.addAll(getKwReferenceDataIncludingHead(sources, CalibrationSource.KW_PAROS_3,
        region, 3));
    data.addAll(getKwReferenceDataIncludingHead(sources, CalibrationSource.KW_PAROS_4,
        region, 4));
    data.addAll(getKwReferenceDataIncludingHead(sources, CalibrationSource.KW_PAROS_5,
        region, 5));
    return data;
  }

  private List<ReferenceData> getKwReferenceDataIncludingHead(List<KwReference> sources,
                                                              CalibrationSource source,
                                                              Region region,
                                                              int tankPosition) {
    // Optional.get throws NoSuchElementException if the stored references have no entry for this
    // tank position.
    double head =
        sources.stream().filter(s -> s.getTankPosition() == tankPosition).findFirst().get()
            .getHead();
    // The head is passed negated as the last argument of getReferenceData.
    return getReferenceData(source, region, -head);
  }

  private List<KwReference> getKwSourcesWithHead(Region region) {
    // Relies on the pipe-off marker that addReferenceMarkers stored inside this region.
    Region pipeOffRegion = getHelperRegion(RegionType.MENSORPIPEOFF, region);
    Map<Integer, Double> headMap = calculateReferenceHead(pipeOffRegion);
    List<KwReference> sources = PgDbManager.getSources(region.getStart(),
        region.getEnd());
    return addHeadToSources(headMap, sources);
  }

  private boolean isCorrectionRequired() {
    return dataset.getChannel(selectedChannelIndex).getCalibration().isCorrectionRequired();
  }

  @Override
  protected boolean addBarometerData() {
    // A stopped run skips the step and reports success. The superclass is only asked for barometer
    // data when no Mensor barometer source exists yet.
    if (!stop) {
      if (!doesSourceExist(CalibrationSource.MENSOR_BAROMETER)) {
        return super.addBarometerData();
      }
    }
    return true;
  }

  @Override
  protected boolean addReferenceData(Region region) {
    List<KwReference> sources = getKwSourcesWithHead(region);
    if (sources.isEmpty()) {
      return false;
    }
    // The tank references, with their heads, are written before the data check. A later empty
    // result therefore still leaves them in the file.
    getDataReader().addKwReferences(sources);
    List<ReferenceData> data = PgDbManager.getData(region.getStart(), region.getEnd());
    if (data.isEmpty()) {
      LOG.error("There is no KW Tank reference data for this file");
      showMissingReferenceDataDialog("Unable to locate reference data from the KW Tank");
      return false;
    }
    // All tank data goes first under one combined source, kw_paros, with id 0. Each tank's own
    // readings are then added again under kw_paros_<position>, whose id is the tank position, so
    // tank 3 becomes kw_paros_3 with id 3. Locale.ROOT keeps the lowercase name the same whatever
    // the default locale is.
    int rskSourceID = getDataReader().addCalibrationSource(
        CalibrationSource.KW_PAROS.name().toLowerCase(Locale.ROOT), 0);
    getDataReader().addCalibrationData(data, rskSourceID);
    for (KwReference reference : sources) {
      List<ReferenceData> refData =
          data.stream().filter(d -> d.getSourceId() == reference.getTankPosition())
              .collect(Collectors.toList());
      // Tanks with no matching readings get no source of their own.
      if (!refData.isEmpty()) {
        rskSourceID = getDataReader().addCalibrationSource(
            String.format("%s_%d", CalibrationSource.KW_PAROS
                .name().toLowerCase(Locale.ROOT), reference.getTankPosition()),
            reference.getTankPosition());
        getDataReader().addCalibrationData(refData, rskSourceID);
      }
    }
    return true;
  }

  @Override
  protected boolean addTcompData() {
    // Temperature-compensation data is fetched only when the run is active, the channel's
    // calibration needs correction, and no DUT_TCOMP_PRES reference exists.
    if (!stop && isCorrectionRequired() && !doesTemperatureReferenceExist()) {
      return super.addTcompData();
    }
    return true;
  }

  @Override
  protected double calculateColdWaterHeadValue() {
    Region pAtmRegion = getHelperRegion(RegionType.MENSORPATM, coldProgramRegion);
    double correctedPressure = getAverageLoggerPressureValue(pAtmRegion);
    double barometer = getAverageBarometerValue(pAtmRegion);
    // The head is logger pressure minus barometer over the PATM window. For example, 10.53 - 10.10
    // gives 0.43.
    double head = correctedPressure - barometer;
    return head;
  }

  @Override
  protected PCalDataPoint[] detectParosPlateaus(Region region, double patm) {
    // The patm argument is ignored. Points come from the KWSTABLE regions of dataset 1, and their
    // atmospheric pressure is recomputed from the pipe-off window.
    return generateKWPlateauData(1, region, RegionType.KWSTABLE);
  }

  @Override
  protected PCalDataPoint[] generateColdRegionData(int datasetId) {
    if (coldProgramRegion == null) {
      return new PCalDataPoint[0];
    }

    // The core head is set to the fixed default before the plateaus are built. Without a cold
    // program region, no points are produced and the model is left unchanged.
    pcalModel.setUseColdRegionForCalibration(true);
    pcalModel.setCoreHead(DEFAULT_HEAD_VALUE);
    return detectParosPlateaus(coldProgramRegion, pcalModel.getPatmCold());
  }

  protected PCalDataPoint[] generateKWPlateauData(int datasetId, Region region,
                                                  RegionType type) {
    getDataReader().fireIOProgress(IOProgressEventType.PCAL_GENERATING_WARM_PLATEAUS);
    IRuskinChannel channel = getRawPressureChannel();
    List<PCalDataPoint> dataPoints = new ArrayList<>();
    PCalDataPoint dataPoint = null;
    long startTime = region.getStart();
    long endTime = region.getEnd();

    List<Region> stableRegions =
        getDataReader().retrieveRegions(datasetId, type, startTime, endTime);
    // Falls back to MENSORVENT regions when no pipe-off regions exist. Both stable and atmospheric
    // regions are required, and the first atmospheric region supplies patm for every point.
    List<Region> pipeOffRegions =
        getRegions(datasetId, RegionType.MENSORPIPEOFF, startTime, endTime);
    if (pipeOffRegions.isEmpty()) {
      pipeOffRegions = getRegions(datasetId, RegionType.MENSORVENT, startTime, endTime);
    }

    if (stableRegions.isEmpty()) {
      LOG.error("There are no stable mensor regions! This may not be a pcal file");
      return new PCalDataPoint[0];
    }
    if (pipeOffRegions.isEmpty()) {
      LOG.error("There are no PIPE OFF regions! This may not be a pcal file");
      return new PCalDataPoint[0];
    }

    Region pipeOffRegion = pipeOffRegions.get(0);
    double patm = getAverageBarometerValue(pipeOffRegion);

    for (Region stableRegion : stableRegions) {

      // Convert region to point
      dataPoint = generateDataPointFromRegion(stableRegion, channel, patm);

      // detect duplicated stable regions
      if (!dataPoints.isEmpty()) {
        // Each point is compared only with the last kept point. If their reference pressures
        // differ by less than 1, the earlier point is dropped and the later one is kept. For
        // example, 50.2 followed by 50.9 keeps only 50.9.
        if (Math.abs(dataPoint.getReferencePressureInDbar()
            - dataPoints.get(dataPoints.size() - 1).getReferencePressureInDbar()) < 1) {
          dataPoints.remove(dataPoints.size() - 1);
        }
      }
      dataPoints.add(dataPoint);
    }

    // add pipe off region as a plateau (and use for patm)
    dataPoint = generateDataPointFromRegion(pipeOffRegion, channel, patm);
    // The atmospheric region always comes last and is flagged, so it can be told apart from the
    // pressure plateaus.
    dataPoint.setPressureAtmRegion(true);
    dataPoints.add(dataPoint);

    return dataPoints.toArray(new PCalDataPoint[dataPoints.size()]);
  }

  protected boolean hasReferenceKWData() {
    // Checks the dataset's full time span for any KW_PAROS data.
    List<ReferenceData> data = getDataReader()
        .getCalibrationReferenceData(CalibrationSource.KW_PAROS, dataset.getFirstSampleTime(),
            dataset.getLastSampleTime());
    return !data.isEmpty();
  }

  @Override
  protected void populateDatabase(int datasetId) {
    // The Mensor manager must be set up first, because marking KW regions queries it.
    setupMensorDataBaseManager();
    // Each failure is logged and shown but does not stop the steps that follow, so a file can end
    // up with only some reference sources.
    if (!addKwReferenceData()) {
      LOG.error("Failed to add KW data to the RSK file");
      showMissingReferenceDataDialog("Unable to locate reference data from the KW tank");
    }
    if (!addMensorData()) {
      LOG.error("Failed to add mensor data to the RSK file");
      showMissingReferenceDataDialog("Unable to locate reference data from the mensor");
    }
    if (!addBarometerData()) {
      LOG.error("Failed to add barometer data to the RSK file");
      showMissingReferenceDataDialog("Unable to locate reference data from the barometer");
    }
    if (!addTcompData()) {
      LOG.error("Failed to add tcomp data to the RSK file");
      showMissingReferenceDataDialog("Unable to locate TCal data for the calibration");
    }
  }

  @Override
  protected void populateReferenceData(int datasetId) {
    // The Mensor room-temperature data and the KW cold-program data are merged into the Mensor
    // list, which is then handed to the model.
    List<ReferenceData> mensorData = getMensorReferenceData(datasetId, roomTemperatureProgramRegion);
    List<ReferenceData> parosData = getKwReferenceData(coldProgramRegion);
    mensorData.addAll(parosData);
    pcalModel.setReferenceData(mensorData);
  }

  protected boolean validControlRegionData(Region region, L2RuskinChannel channel) {
    SampleCache cache = LruCache.getDirectDataCache(dataset);
    Iterator<Sample> samples = cache.getSamplesByTime(region.getStart(), region.getEnd());
    // The iterator is wrapped as an Iterable so it can be streamed; it can be consumed only once.
    Iterable<Sample> iterable = () -> samples;
    List<Double> selection =
        StreamSupport.stream(iterable.spliterator(), false)
            .filter(s -> s != null)
            .map(s -> dataset.getChannel(selectedChannelIndex).calculateRaw(dataset, s))
            .collect(Collectors.toList());
    Statistics stats = new Statistics(selection);
    LOG.info(String.format("STD: %.8f", stats.getStandardDeviation()));
    // Only windows whose raw logger values vary, with a standard deviation of at least 0.003, are
    // accepted. A flat or empty window returns false.
    if (stats.getStandardDeviation() >= 0.003d) {
      return true;
    }
    return false;
  }
}
