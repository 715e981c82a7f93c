package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegion;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.PcalReferenceSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import org.apache.log4j.Logger;

/**
 * Prepares a Paros Deep pressure calibration dataset: detects the calibration plateaus.
 */
@SuppressWarnings("Duplicates")
public class Pa10DeepCalibrationInformationInitialization extends Pa10CalibrationInformationInitialization {

  private static final Logger LOG = Logger.getLogger(Pa10DeepCalibrationInformationInitialization.class);

  private static final double ATMOSPHERIC_PLATEAU_THRESHOLD = 12.0; // dbar

  /**
   * Fraction of the highest Paros reading; windows with a reading below it (or below the atmospheric
   * threshold) are not considered when looking for the steadiest spread.
   */
  private static final double STEADIEST_SPREAD_FRACTION_OF_HIGHEST = 0.01;

  private String noPlateauReason;

  /**
   * The fraction of the sensor's pressure rating the second pass allows a plateau to vary by.
   */
  static final double SECOND_PASS_SPREAD_FRACTION_OF_RATING = 0.00016;

  /**
   * The shortest plateau the second pass accepts, in milliseconds.
   */
  static final long SECOND_PASS_MIN_PLATEAU_MS = 300000L;

  /**
   * @param dataset the open RSK dataset.
   * @param pressureChannelIndex the pressure channel in the dataset.
   */
  public Pa10DeepCalibrationInformationInitialization(RSKDataset dataset, int pressureChannelIndex) {
    super("PA10 Deep Pressure Calibration Initialization", dataset, pressureChannelIndex);
  }

  @Override
  protected void populateReferenceData(RSKDataset dataset) {
    // When no plateau was found the specific reason is shown instead of the generic missing-data
    // dialog, and the barometer step is skipped.
    if (!addParosData()) {
      LOG.error("Failed to add Paros data to the RSK file");
      if (noPlateauReason != null) {
        UserNotification.error("No steady Paros reference", noPlateauReason);
      } else {
        showMissingReferenceDataDialog("Unable to locate Paros reference data");
      }
      return;
    }

    // Barometer data is added only when the file has none yet.
    if (!hasBarometerData() && !addBarometerData()) {
      LOG.error("Failed to add barometer data to the RSK file");
      showMissingReferenceDataDialog("Unable to locate Barometer reference data");
    }
  }

  /**
   * The time of the last Paros reading below the atmospheric threshold before the first plateau.
   * @param parosData the Paros reference readings.
   * @param firstPlateauStart the start of the first detected plateau.
   * @return that time, or the plateau start if there is no such reading.
   */
  static long findProgramStart(List<ReferenceData> parosData, long firstPlateauStart) {
    return parosData.stream()
        .filter(reading -> reading.getTstamp() < firstPlateauStart && reading.getValue() < ATMOSPHERIC_PLATEAU_THRESHOLD)
        .mapToLong(ReferenceData::getTstamp)
        .max()
        .orElse(firstPlateauStart);
  }

  /**
   * Removes the plateaus the instrument never reached, reading atmospheric pressure through them instead.
   * @param plateaus the plateaus, a reference index each side, edited in place.
   * @param parosData the Paros readings the indices refer to.
   * @param instrumentMean the mean instrument pressure between two times.
   */
  static void removePlateausWithoutInstrument(
      Map<Double, Map.Entry<Integer, Integer>> plateaus,
      List<ReferenceData> parosData,
      InstrumentMean instrumentMean) {
    plateaus.values()
        .removeIf(range -> {
          // Range keys and values are indices into parosData, inclusive at both ends.
          long start = parosData.get(range.getKey()).getTstamp();
          long end = parosData.get(range.getValue()).getTstamp();
          double parosMean = getParosMean(parosData, range);
          double instrumentReading = instrumentMean.between(start, end);

          // Only when there is both a reference plateau and an instrument trace to contradict it. Where
          // one of them is not there there is nothing to decide.
          if (Double.isNaN(instrumentReading) || parosMean < ATMOSPHERIC_PLATEAU_THRESHOLD
              || instrumentReading >= ATMOSPHERIC_PLATEAU_THRESHOLD) {
            return false;
          }

          LOG.info(String.format("Ignoring the Paros plateau at %s (%.1f dbar): the instrument stayed at %.1f dbar",
              TimeUtils.formatInstantForISO(start), parosMean, instrumentReading));
          return true;
        });
  }

  /**
   * Writes the Paros source to the RSK file.
   */
  private int addParosCalibrationSource() {
    var source = mensorManager.getParosSource();
    return dataset.getRskFile().addPcalSources(List.of(source));
  }

  /**
   * Sets up the Mensor database manager, and adds the Paros reference data and regions.
   */
  private boolean addParosData() {
    if (!setupMensorDataBaseManager()) {
      return false;
    }

    // Paros data already in the file is reused rather than fetched again.
    if (!hasParosData() && !addParosReferenceData()) {
      return false;
    }

    // Regions are added unless both the plateau and the helper regions are already present;
    // addParosRegions adds only the kinds that are missing.
    return (hasParosPlateauRegions() && hasMensorHelperRegions()) || addParosRegions();
  }

  /**
   * Writes the Paros reference data to the RSK file.
   */
  private boolean addParosReferenceData() {
    setProgress(IOProgressEventType.PCAL_ADDING_PAROS_REGIONS);

    int refSourceId = mensorManager.getSourceID(PcalReferenceSource.PAROS.getName());
    int calSourceId = getCalibrationSource(CalibrationSource.PAROS);

    // A calibration source id of 0 means the file has no Paros source yet, so one is written and
    // its id is read again.
    if (calSourceId == 0) {
      addParosCalibrationSource();
      calSourceId = getCalibrationSource(CalibrationSource.PAROS);
    }

    List<ReferenceData> parosData = mensorManager
        .getData(dataset.getFirstSampleTime(), dataset.getLastSampleTime(), refSourceId);

    if (parosData == null || parosData.isEmpty()) {
      LOG.error("There is no Paros reference data for this dataset");
      return false;
    }

    dataset.getDataReader().addCalibrationData(parosData, calSourceId);
    return true;
  }

  /**
   * Detects and writes the Paros plateau regions to the RSK file. This will only detect regions if none
   * are currently present in the RSK file.
   */
  private boolean addParosRegions() {
    // Store the ParosRef source to the list of sources
    int refSourceId = mensorManager.getSourceID(PcalReferenceSource.PAROS.getName());

    if (!sourceIds.contains(refSourceId)) {
      sourceIds.add(refSourceId);
    }

    // Add every source that is neither a kw nor a mensor source.
    mensorManager.getSources().stream()
        .filter(Pa10DeepCalibrationInformationInitialization::isParosReference)
        .map(PcalSource::getId)
        .filter(sourceId -> !sourceIds.contains(sourceId))
        .forEach(sourceIds::add);

    // Get the calibration reference data associated with the Paros sources.
    List<ReferenceData> parosData = getCalibrationReferenceData(CalibrationSource.PAROS);

    long firstPlateauStart;
    long lastPlateauEnd;
    if (!hasParosPlateauRegions()) {
      if (parosData.isEmpty()) {
        LOG.error("There is no Paros reference data in the RSK file");
        return false;
      }

      int windowSize = getNumberOfSamplesToAverage();
      var search = findPlateaus(parosData, windowSize, this::getInstrumentMean,
          this::getSensorRating);
      LinkedHashMap<Double, Map.Entry<Integer, Integer>> plateaus = search.plateaus();

      if (plateaus.isEmpty()) {
        LOG.error(String.format(
            "Could not identify any Paros plateau regions: the steadiest %d readings varied by %.3f dbar,"
                + " and %.2f dbar was allowed for the %d dbar sensor",
            windowSize, search.steadiestSpread(), search.allowedSpread(), search.sensorRating()));
        noPlateauReason = describeNoPlateau(search, windowSize);
        return false;
      }

      // A search spread above 0.3 dbar means the first pass found nothing and the plateaus came
      // from the relaxed second pass.
      boolean secondPass = search.allowedSpread() > 0.3;
      if (secondPass) {
        LOG.warn(String.format(
            "No Paros plateau varied by less than %.2f dbar (steadiest %.3f dbar); found %d allowing"
                + " %.2f dbar for the %d dbar sensor",
            0.3, search.steadiestSpread(), plateaus.size(),
            search.allowedSpread(), search.sensorRating()));
      }

      // Plateaus found by the second pass carry the spread they were allowed in their label.
      String label = secondPass
          ? String.format("Paros Stable (%.2f dbar spread)", search.allowedSpread())
          : "Paros Stable";

      List<Region> plateauRegions = new ArrayList<>();
      // Starting the minimum at the last sample time and the maximum at the first lets any plateau
      // inside the dataset replace both values.
      firstPlateauStart = dataset.getLastSampleTime();
      lastPlateauEnd = dataset.getFirstSampleTime();
      for (Map.Entry<Double, Map.Entry<Integer, Integer>> entry : plateaus.entrySet()) {
        long start = parosData.get(entry.getValue().getKey()).getTstamp();
        long end = parosData.get(entry.getValue().getValue()).getTstamp();
        // Add their regions to the array list
        plateauRegions.add(createRegion(RegionType.PAROS_PLATEAU, label, start, end));
        firstPlateauStart = Math.min(firstPlateauStart, start);
        lastPlateauEnd = Math.max(lastPlateauEnd, end);
      }
      // Add all regions to the RSK file
      plateauRegions.forEach(dataset::addRegion);
    } else {
      List<Region> plateauRegions = dataset.getRegionsByType(dataset.getId(), RegionType.PAROS_PLATEAU);
      // When plateau regions already exist, they are read back from the file instead of being
      // detected again; with no regions both bounds fall back to the first sample time.
      firstPlateauStart = plateauRegions.stream().mapToLong(Region::getStart).min()
          .orElse(dataset.getFirstSampleTime());
      lastPlateauEnd = plateauRegions.stream().mapToLong(Region::getEnd).max()
          .orElse(dataset.getFirstSampleTime());
    }

    // Both helper regions are looked up after the last plateau, so that boundary has to be set on
    // either branch above.
    MensorRegion patmRegion = mensorManager
        .getProgramHelperRegion(lastPlateauEnd, MensorRegionType.PATM, sourceIds);
    MensorRegion pipeOffRegion = mensorManager
        .getProgramHelperRegion(lastPlateauEnd, MensorRegionType.PIPEOFF, sourceIds);

    if (patmRegion == null || pipeOffRegion == null) {
      LOG.error("Could not identify pipe off/ atm region");
      return false;
    }

    boolean hasPipeOff = !dataset.getRegionsByType(dataset.getId(), RegionType.MENSORPIPEOFF).isEmpty();
    boolean hasPatm = !dataset.getRegionsByType(dataset.getId(), RegionType.MENSORPATM).isEmpty();

    // Start-of-run regions are written only when neither helper region exists yet, so running this
    // again does not add them twice.
    if (!hasPipeOff && !hasPatm) {
      // The program start is the last atmospheric reading before the first plateau, or the plateau
      // start itself when no such reading exists.
      getStartOfRunRegions(findProgramStart(parosData, firstPlateauStart), dataset.getFirstSampleTime())
          .forEach(dataset::addRegion);
    }

    if (!hasPipeOff) {
      dataset.addRegion(createRegion(RegionType.MENSORPIPEOFF, helperRegionLabel("Mensor Pipeoff", pipeOffRegion),
          pipeOffRegion.getTime1(), pipeOffRegion.getTime2()));
    }
    if (!hasPatm) {
      dataset.addRegion(createRegion(RegionType.MENSORPATM, helperRegionLabel("Mensor Patm", patmRegion),
          patmRegion.getTime1(), patmRegion.getTime2()));
    }

    return true;
  }

  /** The plateaus found, the spread allowed to find them, and the figures used to explain a failed search. */
  record PlateauSearch(
      LinkedHashMap<Double, Map.Entry<Integer, Integer>> plateaus,
      double allowedSpread,
      double steadiestSpread,
      int sensorRating,
      int outsideTank) {}

  /** The mean of the instrument pressure between two times. */
  @FunctionalInterface
  interface InstrumentMean {
    /**
     * @param start the earliest time to include.
     * @param end the latest time to include.
     * @return the mean pressure between them, NaN where there is none.
     */
    double between(long start, long end);
  }

  /**
   * Looks for the Paros calibration plateaus, relaxing what a plateau may vary by if the first pass finds
   * none.
   *
   * @param parosData the Paros readings.
   * @param windowSize the number of readings a plateau must hold to.
   * @param instrumentMean the mean instrument pressure between two times.
   * @param sensorRating reads the rating only when no plateau has been found.
   * @return the plateaus, and what Ruskin had to allow to find them.
   */
  static PlateauSearch findPlateaus(List<ReferenceData> parosData, int windowSize,
                                    InstrumentMean instrumentMean, IntSupplier sensorRating) {
    // First pass at the default spread, with no minimum plateau length.
    var first = detectParosDescendingPlateaus(parosData, windowSize, instrumentMean,
        0.3, 0);
    if (!first.plateaus().isEmpty()) {
      // NaN and a rating of 0 show that no failure figures were computed, since the first pass
      // succeeded.
      return new PlateauSearch(first.plateaus(), 0.3,
          Double.NaN, 0, first.outsideTank());
    }

    // Nothing was steady enough, so work out the steadiest spread and what the second pass may allow.
    double steadiestSpread = findSteadiestSpread(parosData, windowSize);
    // The rating is read only once the first pass has failed, so a successful search never asks
    // for it.
    int rating = sensorRating.getAsInt();
    double secondPassSpread = getSecondPassSpread(rating);

    // The outside-tank count reported is the larger of the two passes.
    var second = first;
    // At or below the first threshold the search is the one already made and cannot find anything new.
    if (secondPassSpread > 0.3) {
      second = detectParosDescendingPlateaus(parosData, windowSize, instrumentMean,
          secondPassSpread, SECOND_PASS_MIN_PLATEAU_MS);
    }
    return new PlateauSearch(second.plateaus(), secondPassSpread, steadiestSpread, rating,
        Math.max(first.outsideTank(), second.outsideTank()));
  }

  /**
   * How much the second pass will accept a plateau to vary by: a fixed fraction of the sensor's
   * rating, never less than 0.3 dbar.
   * @param sensorRating the sensor's pressure rating, dbar, 0 or less if unknown.
   * @return the most a plateau may vary by, dbar.
   */
  static double getSecondPassSpread(int sensorRating) {
    if (sensorRating <= 0) {
      return 0.3;
    }
    // For example a 6000 dbar rating gives 0.96 dbar, while a 1000 dbar rating gives 0.16 dbar and
    // is raised to 0.3.
    return Math.max(0.3,
        SECOND_PASS_SPREAD_FRACTION_OF_RATING * sensorRating);
  }

  /**
   * The smallest standard deviation of any window whose readings all lie at or above the larger of the
   * atmospheric threshold and a fraction of the highest reading.
   * @param parosData the Paros readings.
   * @param windowSize the number of readings in a window.
   * @return the smallest standard deviation a window reached, NaN if none did.
   */
  static double findSteadiestSpread(List<ReferenceData> parosData, int windowSize) {
    double highest = parosData.stream().mapToDouble(ReferenceData::getValue).max().orElse(Double.NaN);
    // For example a highest reading of 2000 dbar sets the floor at 20 dbar; a highest reading of
    // 500 dbar keeps the 12 dbar threshold. With no readings the highest is NaN, the floor comes
    // out NaN, and no window passes.
    double floor = Math.max(ATMOSPHERIC_PLATEAU_THRESHOLD, STEADIEST_SPREAD_FRACTION_OF_HIGHEST * highest);

    double steadiest = Double.NaN;
    // Windows overlap and advance one reading at a time; a list shorter than the window leaves the
    // result NaN.
    for (int start = 0; start + windowSize <= parosData.size(); start++) {
      boolean aboveFloor = true;
      for (int i = start; i < start + windowSize && aboveFloor; i++) {
        aboveFloor = parosData.get(i).getValue() >= floor;
      }
      if (!aboveFloor) {
        continue;
      }

      // Only windows lying fully above the floor get here, so ramps through atmospheric pressure
      // cannot produce a small spread.
      Statistics stats = PlateauDetectUtil.generateStats(parosData, start, windowSize);

      if (stats != null && !Double.isNaN(stats.getStandardDeviation())
          && (Double.isNaN(steadiest) || stats.getStandardDeviation() < steadiest)) {
        steadiest = stats.getStandardDeviation();
      }
    }
    return steadiest;
  }

  /**
   * Explains to the user why no plateau was found.
   */
  static String describeNoPlateau(PlateauSearch search, int windowSize) {
    // Plateaus were found in the reference, but the instrument was not in the tank during them.
    if (search.outsideTank() > 0) {
      return String.format("Ruskin found %d steady %s in the Paros reference, but the instrument read"
              + " atmospheric pressure through %s, so it was not in the tank."
              + " Check that this file is from the tank run the reference data belongs to.",
          search.outsideTank(), search.outsideTank() == 1 ? "plateau" : "plateaus",
          search.outsideTank() == 1 ? "it" : "all of them");
    }

    // NaN here means no window lay fully above the floor, which is reported as the reference never
    // leaving atmospheric pressure.
    if (Double.isNaN(search.steadiestSpread())) {
      return String.format(
          "The Paros reference never rose above %.0f dbar, so it has no calibration plateau.",
          ATMOSPHERIC_PLATEAU_THRESHOLD);
    }

    // Describe the spread that was allowed, with the sensor rating when it is known.
    String allowed = search.sensorRating() > 0
        ? String.format("less than %.2f dbar for the %d dbar sensor", search.allowedSpread(), search.sensorRating())
        : String.format("less than %.2f dbar, as the sensor's pressure rating is not in Salesforce",
            search.allowedSpread());
    return String.format("The Paros reference never held steady enough for a calibration plateau. Its"
            + " steadiest %d readings above atmospheric pressure varied by %.2f dbar (standard deviation),"
            + " and Ruskin needs %s. Hold the tank at pressure until it settles.",
        windowSize, search.steadiestSpread(), allowed);
  }

  /**
   * Runs the inflection-point search with a chosen spread, then drops plateaus that are too short, that
   * the instrument never reached, that are followed by a higher one, or that are atmospheric.
   *
   * @param data the Paros readings.
   * @param windowSize the number of readings a plateau must hold to.
   * @param instrumentMean the mean instrument pressure between two times.
   * @param enterSpread how much a plateau may vary by, dbar.
   * @param minPlateauMs the shortest a plateau may be, 0 for no minimum.
   */
  private static Detection detectParosDescendingPlateaus(List<ReferenceData> data, int windowSize,
                                                         InstrumentMean instrumentMean,
                                                         double enterSpread, long minPlateauMs) {
    // The exit spread keeps the same ratio to the enter spread as 0.8 dbar to 0.3 dbar.
    double exitSpread = enterSpread * 0.8 / 0.3;

    // The search covers the whole reading list from its first to its last timestamp, so the list
    // must not be empty; callers check this before searching.
    LinkedHashMap<Double, Map.Entry<Integer, Integer>> plateaus = PlateauDetectUtil.findInflectionPoints(
        data.get(0).getTstamp(),
        data.get(data.size() - 1).getTstamp(),
        windowSize,
        data,
        enterSpread,
        exitSpread);

    plateaus.values().removeIf(range -> {
      long start = data.get(range.getKey()).getTstamp();
      long end = data.get(range.getValue()).getTstamp();

      // With minPlateauMs of 0 no plateau is dropped here, since end is never before start for a
      // valid range.
      return end - start < minPlateauMs;
    });

    // Count the plateaus dropped because the instrument was not in the tank.
    int found = plateaus.size();
    removePlateausWithoutInstrument(plateaus, data, instrumentMean);
    // This count is taken before the descending and atmospheric filters run, so it covers only
    // plateaus the instrument trace contradicted.
    int outsideTank = found - plateaus.size();

    // Remove the previously kept key whenever a later key is larger.
    LinkedHashMap<Double, Map.Entry<Integer, Integer>> descendingPlateaus = new LinkedHashMap<>(plateaus);
    // Zero marks that no key has been kept yet, so a first plateau key of exactly 0 would not be
    // held as the reference and the next key would take its place.
    double lastKey = 0;
    // Keys are walked in map insertion order; a kept key is dropped whenever a later key is
    // larger, so only plateaus that descend from the one before them survive.
    for (Double key : plateaus.keySet()) {
      if (lastKey == 0) {
        lastKey = key;
        continue;
      }
      if (key > lastKey) {
        descendingPlateaus.remove(lastKey);
        lastKey = key;
      }
    }

    // Runs last, so an atmospheric plateau can still have removed an earlier plateau while the
    // descending order was being enforced.
    removeAtmosphericPlateaus(descendingPlateaus, data);
    return new Detection(descendingPlateaus, outsideTank);
  }

  private record Detection(LinkedHashMap<Double, Map.Entry<Integer, Integer>> plateaus,
                           int outsideTank) {}

  /**
   * The sensor's pressure rating if known, otherwise the instrument's pressure rating.
   */
  private int getSensorRating() {
    int rating = Pa10PressureCalibrationValidationData.getSensorPressureRating(dataset);
    return rating > 0 ? rating : Pa10PressureCalibrationValidationData.getPressureRating(dataset);
  }

  /**
   * The mean of the instrument's pressure channel between two times, NaN where there is none.
   */
  private double getInstrumentMean(long start, long end) {
    CalibrationSampleStore store = dataset.getCalibrationSampleStore();
    double sum = 0;
    int count = 0;
    for (int position = store.positionAtOrAfter(start);
         position < store.size() && store.timeAt(position) <= end; position++) {
      double reading = store.engineering(position, channelIndex);
      if (!Double.isNaN(reading)) {
        sum += reading;
        count++;
      }
    }
    return count == 0 ? Double.NaN : sum / count;
  }

  /**
   * Calculates the number of samples a plateau has to consist of, ten seconds of data.
   * @return the number of samples that will be used in finding a plateau.
   */
  private int getNumberOfSamplesToAverage() {
    // For example 8 samples per second gives an 80-sample window.
    return SubSecondPeriod.getRate(dataset.getSamplePeriod()).getSamplesPerSecond() * 10;
  }

  /**
   * The mean of the Paros readings a range spans, NaN if there are none.
   */
  private static double getParosMean(List<ReferenceData> parosData, Map.Entry<Integer, Integer> range) {
    // The end index is inclusive, hence the +1 on the sublist bound.
    return parosData.subList(range.getKey(), range.getValue() + 1).stream()
        .mapToDouble(ReferenceData::getValue)
        .average()
        .orElse(Double.NaN);
  }

  /**
   * Checks if the RSK file contains the Mensor Helper regions ie pipe off and patm ranges
   */
  private boolean hasMensorHelperRegions() {
    return !dataset.getRegionsByType(dataset.getId(), RegionType.MENSORPATM).isEmpty()
        && !dataset.getRegionsByType(dataset.getId(), RegionType.MENSORPIPEOFF).isEmpty();
  }

  /**
   * Checks if the RSK file already contains Paros data
   */
  private boolean hasParosData() {
    return !getCalibrationReferenceData(CalibrationSource.PAROS).isEmpty();
  }

  /**
   * Checks if the RSK file already contains Paros Plateau regions
   */
  private boolean hasParosPlateauRegions() {
    return !dataset.getRegionsByType(dataset.getId(), RegionType.PAROS_PLATEAU).isEmpty();
  }

  /**
   * Whether a source is neither a Mensor nor a KW source.
   */
  private static boolean isParosReference(PcalSource source) {
    String manufacturer = source.getManufacturer();
    return !"mensor".equalsIgnoreCase(manufacturer) && !"kw".equalsIgnoreCase(manufacturer);
  }

  /**
   * Removes plateaus whose mean falls below 12 dbar.
   * @param plateaus the plateaus, edited in place.
   * @param parosData the readings the plateaus refer to.
   */
  static void removeAtmosphericPlateaus(Map<Double, Map.Entry<Integer, Integer>> plateaus,
                                        List<ReferenceData> parosData) {
    plateaus.values()
        .removeIf(range -> getParosMean(parosData, range) < ATMOSPHERIC_PLATEAU_THRESHOLD);
  }
}
