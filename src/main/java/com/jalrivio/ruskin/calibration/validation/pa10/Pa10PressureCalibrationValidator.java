package com.jalrivio.ruskin.calibration.validation.pa10;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationType;
import com.jalrivio.ruskin.calibration.validation.PressureCalibrationPlateauDetector;
import com.jalrivio.ruskin.calibration.validation.PressureCalibrationStatistics;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.calibration.CalibrationValidationCompletedEvent;
import com.jalrivio.ruskin.common.events.calibration.CalibrationValidationFailedEvent;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.gen4.Pa10;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Validator for PA10 pressure calibrations
 *
 */
public class Pa10PressureCalibrationValidator {
    private static final Logger LOG = Logger.getLogger(Pa10PressureCalibrationValidator.class);

    /**
     * Keyed by the dataset's full file path, so two datasets opened from the same file share one
     * exclusion set. Entries are never removed here and last as long as the class is loaded.
     */
    private static final Map<String, Set<Integer>> EXCLUDED_REGIONS = new ConcurrentHashMap<>();
    /**
     * Also keyed by file path. A dataset with no entry follows END_OF_RUN (see getPipeOffPair).
     */
    private static final Map<String, Pa10PipeOffPair> PIPE_OFF_PAIRS = new ConcurrentHashMap<>();
    /**
     * Length of the window the detector looks for inside a region when no plateau annotation is
     * stored yet.
     */
    private static final long PLATEAU_DURATION_MS = 10_000;
    /**
     * Step by which the detector slides its candidate window through the region.
     */
    private static final long HUNT_STRIDE_MS = 1_000;

    /**
     * Order matters: buildForBroadcast tries PER_RANGE first and falls back to SENSOR_FULL_SCALE
     * only if that build throws.
     */
    private static final List<Pa10AcceptanceCriteria> BROADCAST_CRITERIA = List.of(
        Pa10AcceptanceCriteria.PER_RANGE,
        Pa10AcceptanceCriteria.SENSOR_FULL_SCALE);

    /**
     * Perform a quick PA10 validation if the required regions exist.
     * Regions are required and not created if they do not exist,
     * Calculate the statistics, check criteria and fire the event through the EventManager
     *
     * @param dataset the dataset to validate
     */
    public static void validate(RSKDataset dataset) {
        Objects.requireNonNull(dataset, "dataset cannot be null");
        // The channel is checked before any build so an unusable channel reports a failure event
        // instead of an exception.
        int channel = PressureCalibrationStatistics.getPressureChannelIndex(dataset);

        if (!PressureCalibrationStatistics.isChannelValid(dataset, channel)) {
            EventManager.async(new CalibrationValidationFailedEvent(dataset, CalibrationValidationType.PA10, "Failed to identify PA10 pressure channel"));
            return;
        }

        try {
            // Duplicates must go before the build, because the build reads each region's plateau
            // and then updates it in place.
            cleanupDuplicatePlateaus(dataset);
            EventManager.async(new CalibrationValidationCompletedEvent(dataset, CalibrationValidationType.PA10,
                    buildForBroadcast(criteria ->
                            buildData(dataset, channel, true, Pa10CorrectionMethod.OFFSET, criteria))));
        }
        catch (IllegalStateException e) {
            // Only IllegalStateException becomes a failure event, for example when no region of a
            // required type exists. Other exceptions reach the caller.
            EventManager.async(new CalibrationValidationFailedEvent(dataset, CalibrationValidationType.PA10, e.getMessage()));
        }
    }

    /**
     * Tries the build with each broadcast criteria in turn and returns the result of the
     * first one that succeeds. If every build fails, the first failure is thrown with the
     * later failures attached as suppressed exceptions.
     *
     * @param build the build at one threshold criteria
     * @return the data built with the first criteria that succeeds
     */
    static <T> T buildForBroadcast(Function<Pa10AcceptanceCriteria, T> build) {
        // Holds the first failure, so the message reported is the one from the preferred criteria.
        IllegalStateException failure = null;
        for (Pa10AcceptanceCriteria criteria : BROADCAST_CRITERIA) {
            try {
                // Returns at the first criteria that builds, and later criteria are never tried.
                return build.apply(criteria);
            }
            catch (IllegalStateException e) {
                if (failure == null) {
                    failure = e;
                }
                else {
                    // Later failures stay reachable through getSuppressed() for logging.
                    failure.addSuppressed(e);
                }
            }
        }
        throw failure;
    }

    /**
     * Revalidate the PA10 in the given dataset.  The regions are assumed to already exist
     * and are valid.
     *
     * @param dataset data which has been edited
     * @return the PA10 data matching the given dataset
     */
    public static Pa10PressureCalibrationValidationData revalidate(RSKDataset dataset, boolean applyHead) {
        // Revalidation defaults to the LINEAR correction, while validate uses OFFSET with head
        // applied.
        return revalidate(dataset, applyHead, Pa10CorrectionMethod.LINEAR);
    }

    public static Pa10PressureCalibrationValidationData revalidate(RSKDataset dataset, boolean applyHead, Pa10CorrectionMethod method) {
        // Defaults to SENSOR_FULL_SCALE, the last fallback of the broadcast list.
        return revalidate(dataset, applyHead, method, Pa10AcceptanceCriteria.SENSOR_FULL_SCALE);
    }

    public static Pa10PressureCalibrationValidationData revalidate(RSKDataset dataset, boolean applyHead, Pa10CorrectionMethod method, Pa10AcceptanceCriteria criteria) {
        Objects.requireNonNull(dataset, "dataset cannot be null");
        int pressureChannel = PressureCalibrationStatistics.getPressureChannelIndex(dataset);
        return buildData(dataset, pressureChannel, applyHead, method, criteria);
    }

    /**
     * @param dataset to get the excluded regions for
     * @return immutable set of IDs for regions to exclude when recalculating the fit
     */
    public static Set<Integer> getExcludedRegions(RSKDataset dataset) {
        // A read-only view of the live set: later inclusion changes show through it, but callers
        // cannot change it.
        return Collections.unmodifiableSet(excludedRegions(dataset));
    }

    /**
     * @param dataset to get the pipe-off pairing for
     * @return the pipe-off pairing the PA10 run grouping follows
     */
    public static Pa10PipeOffPair getPipeOffPair(RSKDataset dataset) {
        return PIPE_OFF_PAIRS.getOrDefault(dataset.getFileFullPath(), Pa10PipeOffPair.END_OF_RUN);
    }

    /**
     * Records a pairing mode override for the dataset. Pure state; the caller re-derives
     * the data.
     *
     * @param dataset to store the pairing mode override for
     * @param pair the pairing mode to follow
     */
    public static void setPipeOffPair(RSKDataset dataset, Pa10PipeOffPair pair) {
        Objects.requireNonNull(dataset, "dataset cannot be null");
        // Only stored. Nothing is rebuilt here, so the caller must revalidate for the change to
        // show.
        PIPE_OFF_PAIRS.put(dataset.getFileFullPath(), Objects.requireNonNull(pair));
    }

    /**
     * Sets if the point specified by the passed region ID should be included in the fit when recalculating.
     * If the recalculation fails with an IllegalStateException, the previous included state is put back
     * and false is returned.
     *
     * @param dataset the dataset to exclude the region in
     * @param regionId to {@link Region#getId()} of the region which should be excluded
     * @param included if the calculate fit should include this point, or exclude it
     * @param applyHead passed on to the revalidation
     * @return true if the change was accepted (or nothing changed), and false if the change was refused and reverted
     */
    public static boolean setPointIncluded(RSKDataset dataset, int regionId, boolean included, boolean applyHead) {
        Objects.requireNonNull(dataset, "dataset cannot be null");

        // The recompute both rebuilds the data and fires the completed event, so an
        // IllegalStateException from the build triggers the revert below.
        return updateExcludedRegions(excludedRegions(dataset), regionId, included, () ->
                EventManager.async(new CalibrationValidationCompletedEvent(dataset, CalibrationValidationType.PA10,
                        revalidate(dataset, applyHead))));
    }

    /**
     * Commits an inclusion change to the exclusion set, then runs the recompute routine;
     * on {@link IllegalStateException} the inclusion is reverted and the exception is swallowed.
     *
     * @param excluded the live exclusion set of the dataset
     * @param regionId to the region the inclusion was toggled for
     * @param included to the inclusion state that was requested
     * @param recompute to the routine that calculates and displays the new data
     * @return true if the inclusion was accepted or unchanged, false if the recompute failed and the change was reverted
     */
    static boolean updateExcludedRegions(Set<Integer> excluded, int regionId, boolean included, Runnable recompute) {
        // Set.add/remove report whether the set changed. Excluding an already excluded region, or
        // including one that was never excluded, is a no-op.
        boolean changed = included ? excluded.remove(regionId) : excluded.add(regionId);
        if (!changed) {
            // Nothing changed, so no recompute is run and the request counts as accepted.
            return true;
        }

        try {
            recompute.run();
            return true;
        }
        catch (IllegalStateException e) {
            LOG.warn("Refused to change the fit points: " + e.getMessage());
            // Applies the opposite of the requested change, putting the set back to what it was
            // before this call.
            if (included) {
                excluded.add(regionId);
            }
            else {
                excluded.remove(regionId);
            }
            return false;
        }
    }

    private static Set<Integer> excludedRegions(RSKDataset dataset) {
        // Creates a concurrent set on first use so the set can be changed from the event callbacks
        // while a build reads it.
        return EXCLUDED_REGIONS.computeIfAbsent(dataset.getFileFullPath(), path -> ConcurrentHashMap.newKeySet());
    }

    /**
     * Recomputes the reference average over the plateau's window and sets it on the
     * plateau for display, using the Paros or Mensor reference depending on the parent region type.
     *
     * @param dataset to which the plateau is related
     * @param plateau the plateau to refresh
     */
    public static void refreshPlateauReference(RSKDataset dataset, Annotation plateau) {
        Objects.requireNonNull(dataset, "dataset cannot be null");
        // No plateau means nothing to refresh, and this is not an error.
        if (plateau == null) {
            return;
        }
        int pressureChannelIndex = PressureCalibrationStatistics.getPressureChannelIndex(dataset);
        if (!PressureCalibrationStatistics.isChannelValid(dataset, pressureChannelIndex)) {
            return;
        }
        // A plateau whose parent is neither a Mensor stable region nor a Paros plateau is left as
        // it is.
        RegionType regionType = plateauRegionType(dataset, plateau.getParentId());
        Statistics reference;
        if (regionType == RegionType.PAROS_PLATEAU) {
            reference = getParosReferenceStatistics(dataset, plateau.getStart(), plateau.getEnd());
        }
        else if (regionType == RegionType.MENSORSTABLE) {
            reference = getReferenceStatistics(dataset, plateau.getStart(), plateau.getEnd());
        }
        else {
            return;
        }
        // An empty or NaN window keeps the value already shown rather than overwriting it.
        if (reference.getN() > 0 && !Double.isNaN(reference.getMean())) {
            // Units come from the channel at the pressure index minus one, as when plateaus are
            // persisted.
            plateau.setCalibrationReferenceForDisplay(reference.getMean(), dataset.getChannel(pressureChannelIndex - 1).getUnits());
        }
    }

    private static RegionType plateauRegionType(RSKDataset dataset, int regionId) {
        long start = dataset.getFirstSampleTime();
        long end = dataset.getLastSampleTime();
        // Mensor regions are searched first, so an ID present in both types resolves as
        // MENSORSTABLE.
        for (RegionType regionType : new RegionType[] { RegionType.MENSORSTABLE, RegionType.PAROS_PLATEAU }) {
            for (Region region : dataset.retrieveRegions(regionType, start, end)) {
                if (region.getId() == regionId) {
                    return regionType;
                }
            }
        }
        // Null when the ID matches no region of either type; the caller treats that as nothing to
        // refresh.
        return null;
    }

    private static Pa10PressureCalibrationValidationData buildData(RSKDataset dataset, int pressureChannel,
            boolean applyHead, Pa10CorrectionMethod method, Pa10AcceptanceCriteria criteria) {
        // Get pressure ratings from dataset
        int pressureRating = Pa10PressureCalibrationValidationData.getPressureRating(dataset);
        int sensorPressureRating = Pa10PressureCalibrationValidationData.getSensorPressureRating(dataset);
        Optional<Pa10> sensorPart = Pa10PressureCalibrationValidationData.getSensorPart(dataset);
        // Pipe-offs, calibration points and atmosphere points each throw IllegalStateException if
        // their region type has no region, so a dataset missing any of them fails the whole build.
        List<Pa10PressureData> pipeOffs = calculateAllPlateauData(dataset, pressureChannel, RegionType.MENSORPIPEOFF,
                criteria.getTolerance(RegionType.MENSORPIPEOFF, pressureRating, sensorPressureRating, sensorPart));
        List<Pa10PressureData> calibrationPoints;
        // Deep calibrations use the Paros reference over Paros plateaus; all others use the Mensor
        // reference over stable regions.
        if (dataset.getDbType().isPa10DeepCalibration()) {
            calibrationPoints = calculateParosData(dataset, pressureChannel,
                    criteria.getTolerance(RegionType.PAROS_PLATEAU, pressureRating, sensorPressureRating, sensorPart));
        } else {
            calibrationPoints = calculateFullScalePlateauData(dataset, pressureChannel,
                    criteria.getTolerance(RegionType.MENSORSTABLE, pressureRating, sensorPressureRating, sensorPart));
        }
        List<Pa10PressureData> atms = calculateAllPlateauData(dataset, pressureChannel, RegionType.MENSORPATM,
                criteria.getTolerance(RegionType.MENSORPATM, pressureRating, sensorPressureRating, sensorPart));
        // In every run, drop the points before the one with the highest reference
        calibrationPoints = filterDescendingRegions(calibrationPoints, pipeOffs);
        List<Pa10Run> runs = Pa10Run.group(calibrationPoints, pipeOffs, atms);

        // Create calibration data from the extracted regions
        return new Pa10PressureCalibrationValidationData(dataset, pressureChannel, calibrationPoints,
                runs, getPipeOffPair(dataset), applyHead, getExcludedRegions(dataset), method, criteria);
    }

    private static List<Pa10PressureData> calculateAllPlateauData(RSKDataset dataset, int pressureChannel, RegionType type, double acceptanceTolerance) {
        List<Region> regions = dataset.retrieveRegions(type, dataset.getFirstSampleTime(), dataset.getLastSampleTime());
        // Throws IllegalStateException when no region of the type exists.
        validateRegions(regions, type, dataset.getFirstSampleTime(), dataset.getLastSampleTime());
        List<Pa10PressureData> points = new ArrayList<>();
        for (Region region : regions) {
            // Pipe-off and atmosphere points average over the whole region, not a detected plateau
            // window, and persist no plateau.
            points.add(getPlateauPointFromRegion(dataset, pressureChannel, type, region, acceptanceTolerance));
        }
        return points;
    }

    private static Pa10PressureData getPlateauPointFromRegion(RSKDataset dataset, int pressureChannelIndex,
                                                              RegionType type, Region region,
                                                              double acceptanceTolerance) {
        long apiCheckStart = region.getStart();
        long apiCheckEnd = region.getEnd();
        int tempChannelIndex = PressureCalibrationStatistics.getTemperatureChannelIndex(dataset);
        // Barometer first, Mensor otherwise (see getPlateauReferenceStatistics).
        Statistics reference = getPlateauReferenceStatistics(dataset, apiCheckStart, apiCheckEnd);
        Statistics mensor = PressureCalibrationStatistics.getSensorStatistics(dataset, pressureChannelIndex, apiCheckStart, apiCheckEnd);
        Statistics temp = PressureCalibrationStatistics.getTemperatureStatistics(dataset, tempChannelIndex, apiCheckStart, apiCheckEnd);
        // Each point keeps the region ID and start, so exclusions and run splits can refer back to
        // the region.
        return new Pa10PressureData(type.toString(), reference.getMean(), mensor.getMean(), mensor.getStandardDeviation(), temp.getMean(), acceptanceTolerance, region.getId(), region.getStart());
    }

    private static List<Pa10PressureData> calculateFullScalePlateauData(RSKDataset dataset, int channelIndex, double acceptanceTolerance) {
        List<Region> regions = dataset.retrieveRegions(RegionType.MENSORSTABLE, dataset.getFirstSampleTime(), dataset.getLastSampleTime());
        // Throws IllegalStateException when no stable region exists.
        validateRegions(regions, RegionType.MENSORSTABLE, dataset.getFirstSampleTime(), dataset.getLastSampleTime());

        List<Pa10PressureData> data = new ArrayList<>();
        // Each point also creates or updates the region's stored plateau as a side effect.
        regions.stream().forEach(r -> data.add(getPa10PressureDataFromRegion(dataset, channelIndex, r, acceptanceTolerance)));
        return data;
    }

    /**
     * Splits the points into runs at the pipe-off points and, in every run, keeps only the
     * point with the highest reference and the points after it.
     *
     * @param points to the plateau points of a whole dataset
     * @param pipeOffs to the pipe-off plateau points separating the runs
     * @return the kept points, in the original order
     */
    static List<Pa10PressureData> filterDescendingRegions(List<Pa10PressureData> points,
                                                                 List<Pa10PressureData> pipeOffs) {
        List<Pa10PressureData> kept = new ArrayList<>();
        List<Pa10PressureData> run = new ArrayList<>();
        // Index of the pipe-off that closes the current run.
        int afterPipeOff = 0;
        for (Pa10PressureData point : points) {
            // The last pipe-off never splits, so points after it stay in the run before it. With
            // pipe-offs at 100 and 200 and points at 50, 150 and 250, the runs are [50] and [150,
            // 250]. With zero or one pipe-off everything is one run.
            while (afterPipeOff < pipeOffs.size() - 1
                    && point.getTime() > pipeOffs.get(afterPipeOff).getTime()) {
                kept.addAll(filterDescendingRun(run));
                run = new ArrayList<>();
                afterPipeOff++;
            }
            run.add(point);
        }
        // Flushes the last run, which is never followed by a split.
        kept.addAll(filterDescendingRun(run));
        return kept;
    }

    /**
     * @param run to the plateau points of one run
     * @return the points of the run from the highest reference to the end
     */
    private static List<Pa10PressureData> filterDescendingRun(List<Pa10PressureData> run) {
        // Stays 0 when no reference exceeds 0, so a run with no positive reference (or only NaN)
        // is kept whole.
        int highest = 0;
        double highestPressure = 0;
        for (int i = 0; i < run.size(); i++) {
            // Strictly greater, so on a tie the earliest point with the highest reference is kept
            // as the start.
            if (run.get(i).getReferencePressure() > highestPressure) {
                highestPressure = run.get(i).getReferencePressure();
                highest = i;
            }
        }

        // Returns a view of the run list; the run is not reused after this, so the view stays as
        // it was.
        return run.subList(highest, run.size());
    }

    private static Pa10PressureData getPa10HighPressureDataFromRegion(RSKDataset dataset, int pressureChannelIndex, Region region, double acceptanceTolerance) {
        // A stored plateau window wins over detection, so manual edits to the plateau are kept.
        long[] window = resolvePlateauWindow(dataset, pressureChannelIndex, region);
        long apiCheckStart = window[0];
        long apiCheckEnd = window[1];
        int tempChannelIndex = PressureCalibrationStatistics.getTemperatureChannelIndex(dataset);

        Statistics reference = getParosReferenceStatistics(dataset, apiCheckStart, apiCheckEnd);
        Statistics mensor = PressureCalibrationStatistics.getSensorStatistics(dataset, pressureChannelIndex, apiCheckStart, apiCheckEnd);
        Statistics temp = PressureCalibrationStatistics.getTemperatureStatistics(dataset, tempChannelIndex, apiCheckStart, apiCheckEnd);

        // Writes the window and reference back as the region's plateau, so the next build reuses
        // the same window.
        persistCoefficientPlateau(dataset, region, apiCheckStart, apiCheckEnd, reference.getMean(), dataset.getChannel(pressureChannelIndex - 1).getUnits());

        return new Pa10PressureData(RegionType.PAROS_PLATEAU.toString(), reference.getMean(), mensor.getMean(), mensor.getStandardDeviation(), temp.getMean(), acceptanceTolerance, region.getId(), region.getStart());
    }

    private static Pa10PressureData getPa10PressureDataFromRegion(RSKDataset dataset, int pressureChannelIndex, Region region, double acceptanceTolerance) {
        long[] window = resolvePlateauWindow(dataset, pressureChannelIndex, region);
        long apiCheckStart = window[0];
        long apiCheckEnd = window[1];
        int tempChannelIndex = PressureCalibrationStatistics.getTemperatureChannelIndex(dataset);

        Statistics reference = getReferenceStatistics(dataset, apiCheckStart, apiCheckEnd);
        Statistics mensor = PressureCalibrationStatistics.getSensorStatistics(dataset, pressureChannelIndex, apiCheckStart, apiCheckEnd);
        Statistics temp = PressureCalibrationStatistics.getTemperatureStatistics(dataset, tempChannelIndex, apiCheckStart, apiCheckEnd);

        // Same persistence as the Paros path, using the Mensor reference.
        persistCoefficientPlateau(dataset, region, apiCheckStart, apiCheckEnd, reference.getMean(), dataset.getChannel(pressureChannelIndex - 1).getUnits());

        return new Pa10PressureData(RegionType.MENSORSTABLE.toString(), reference.getMean(), mensor.getMean(), mensor.getStandardDeviation(), temp.getMean(), acceptanceTolerance, region.getId(), region.getStart());
    }

    private static List<Pa10PressureData> calculateParosData(RSKDataset dataset, int pressureChannelIndex, double acceptanceTolerance) {
        // Paros regions are looked up by dataset ID, not by the sample time range as the other
        // types are.
        List<Region> regions = dataset
                .getRegionsByType(dataset.getId(), RegionType.PAROS_PLATEAU);
        validateRegions(regions, RegionType.PAROS_PLATEAU, dataset.getFirstSampleTime(), dataset.getLastSampleTime());

        List<Pa10PressureData> data = new ArrayList<>();
        regions.stream().forEach(r -> data.add(getPa10HighPressureDataFromRegion(dataset, pressureChannelIndex, r, acceptanceTolerance)));
        return data;
    }

    protected static Statistics getPlateauReferenceStatistics(RSKDataset dataset, long start, long end) {
        Statistics barometer = PressureCalibrationStatistics.getBarometerStatistics(dataset, start, end);
        // An empty or NaN barometer window falls back to the Mensor reference over the same
        // window.
        if (barometer.getN() > 0 && !Double.isNaN(barometer.getMean())) {
            return barometer;
        }
        return getReferenceStatistics(dataset, start, end);
    }

    protected static Statistics getReferenceStatistics(RSKDataset dataset, long start, long end) {
        // Mensor Points
        List<ReferenceData> referenceData = dataset.getDataReader().getCalibrationReferenceData(CalibrationSource.MENSOR, start, end);
        List<Double> referenceValues = referenceData.stream().map(ReferenceData::getValue).collect(Collectors.toList());
        // An empty reference list gives N of 0; callers check N or NaN before using the mean.
        return new Statistics(referenceValues);
    }

    private static Statistics getParosReferenceStatistics(RSKDataset dataset, long start, long end) {
        // Paros points
        List<ReferenceData> referenceData = dataset.getDataReader().getCalibrationReferenceData(CalibrationSource.PAROS, start, end);
        List<Double> referenceValues = referenceData.stream().map(ReferenceData::getValue).collect(Collectors.toList());
        return new Statistics(referenceValues);
    }

    /**
     * Resolves the calibration plateau averaged for the region.
     * The persisted plateau annotation of the region is used when there is one;
     * otherwise the detector picks the window with the smallest standard deviation
     * within the region.
     *
     * @param dataset to be resolved
     * @param pressureChannelIndex on which the stability is analyzed
     * @param region containing the plateau
     * @return the start and the end time of the plateau in milliseconds since epoch
     */
    private static long[] resolvePlateauWindow(RSKDataset dataset, int pressureChannelIndex, Region region) {
        Annotation plateau = findRegionPlateau(dataset, region);
        if (plateau != null) {
            return new long[] { plateau.getStart(), plateau.getEnd() };
        }
        return PressureCalibrationPlateauDetector.detectMinStdDevWindow(
                dataset, pressureChannelIndex, region.getStart(), region.getEnd(), PLATEAU_DURATION_MS, HUNT_STRIDE_MS);
    }

    /**
     * The calibration plateau of the region. When multiple are stored for the
     * same region, the one starting earliest is returned.
     *
     * @param dataset     to search
     * @param region      to find the plateau from
     * @return the plateau or null if none exists
     */
    private static Annotation findRegionPlateau(RSKDataset dataset, Region region) {
        // Only annotations inside the region's time span are searched, then matched by parent ID.
        return dataset.retrieveAnnotations(AnnotationType.CALIBRATION_PLATEAU,
                        region.getStart(), region.getEnd()).stream()
                .filter(a -> a.getParentId() == region.getId())
                .min(Comparator.comparingLong(Annotation::getStart))
                .orElse(null);
    }

    /**
     * Deletes the surplus calibration plateaus stored for every region,
     * keeping the one starting earliest.
     *
     * @param dataset with duplicate plateaus
     */
    private static void cleanupDuplicatePlateaus(RSKDataset dataset) {
        Map<Integer, List<Annotation>> byParent = dataset.retrieveAnnotations(AnnotationType.CALIBRATION_PLATEAU,
                        dataset.getFirstSampleTime(), dataset.getLastSampleTime()).stream()
                .collect(Collectors.groupingBy(Annotation::getParentId));
        for (List<Annotation> plateaus : byParent.values()) {
            // Keeps the earliest plateau per parent and marks the rest deleted and dirty so the
            // save removes them.
            plateaus.stream()
                    .sorted(Comparator.comparingLong(Annotation::getStart))
                    .skip(1)
                    .forEach(extra -> {
                        extra.setDeleted(true);
                        extra.setDirty(true);
                        dataset.saveAnnotation(dataset.getId(), extra);
                    });
        }
    }

    /**
     * Persists the plateau window-averaged for the region.
     * A new plateau is created as the child of a parent annotation of the
     * same type as the region.
     *
     * When a plateau is already stored for the region, it is updated in place.
     *
     * @param dataset       to persist the plateau in
     * @param parentRegion  region to contain the plateau
     * @param start         start time in ms of the averaged window
     * @param end           end time in ms of the averaged window
     * @param referenceValue window average of the reference
     * @param referenceUnit of the reference measurement
     */
    private static void persistCoefficientPlateau(RSKDataset dataset, Region parentRegion,
            long start, long end, double referenceValue, String referenceUnit) {

        boolean isNewPlateau = false;
        Annotation plateau = findRegionPlateau(dataset, parentRegion);
        if (plateau == null) {
            // A parent annotation of the region's type carrying the region's ID, built only to
            // hold the new plateau as a child; it is not saved here.
            Annotation parentAnnotation = new Annotation(parentRegion.getId(), parentRegion.getStart(), parentRegion.getEnd(),
                    "", "", AnnotationType.lookup(parentRegion.getRegionType().name()), 0, false);
            // ID -1 marks the plateau as not yet stored; the parent ID ties it to the region for
            // findRegionPlateau.
            plateau = new Annotation(-1, start, end, "Calibration Plateau", "",
                    AnnotationType.CALIBRATION_PLATEAU, parentRegion.getId(), false);
            plateau.setTemporary(false);
            parentAnnotation.addChild(plateau);
            isNewPlateau = true;
        }
        // A NaN average leaves any earlier reference value unchanged.
        if (!Double.isNaN(referenceValue)) {
            plateau.setCalibrationReferenceValue(referenceValue);
        }
        plateau.setCalibrationReferenceUnit(referenceUnit);
        if (isNewPlateau) {
            // A new plateau is always saved. An existing one is saved only if its setters marked
            // it dirty.
            plateau.setDirty(true);
        }
        if (plateau.isDirty()) {
            dataset.saveAnnotation(dataset.getId(), plateau);
        }
    }

    private static void validateRegions(List<Region> regions, RegionType type, long start, long end) {
        if (!regions.isEmpty()) {
            // A non-empty list is enough here; the regions themselves are not checked.
            return; // We found regions, yay!
        }
        String msg = String.format("Unable to find mensor region %s data for the time: [%s : %s]", type.toString(), TimeUtils.formatInstantForISO(start), TimeUtils.formatInstantForISO(end));
        // IllegalStateException is what validate, buildForBroadcast and updateExcludedRegions
        // catch to report or revert.
        throw new IllegalStateException(msg);
    }

}
