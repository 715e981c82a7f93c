/*
 * Runs on a daemon thread to prepare pressure calibration for one pressure channel of a dataset:
 * it initializes the factory calibration tables, then copies Mensor reference data and barometer
 * data from the Mensor database into the dataset's data reader. For each Mensor control run that
 * overlaps the dataset, it finds the matching atmospheric-capture and pipe-off helper regions and
 * stable regions, and keeps the run only if the channel's readings vary enough. It adds the run's
 * reference data and a set of labelled regions to the dataset. The database manager is opened
 * lazily and reused. The list of accepted Mensor source ids is filled before the region lookups
 * that filter on it.
 */
package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegion;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Download Pa10 Calibration data from the Mensor database.
 *
 */
public class Pa10CalibrationInformationInitialization extends Thread {

    private static final Logger LOG = Logger.getLogger(Pa10CalibrationInformationInitialization.class);
    /**
     * Minimum standard deviation of the channel's readings inside a control region for the run to
     * be kept; a lower spread rejects the run.
     */
    private static final double STD_THRESHOLD = 1.0;
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000): how far before a program start to
     * look for a start-of-run pair.
     */
    private static final long START_OF_RUN_WINDOW_MS = 60L * 60L * 1000L;

    /**
     * Ids of Mensor sources whose serial matches the downloaded source. Filled by addMensorRegions
     * before any region filtering reads it; control, helper and stable regions from other sources
     * are ignored.
     */
    protected final List<Integer> sourceIds = new ArrayList<>();
    protected final RSKDataset dataset;
    /**
     * Opened lazily by setupMensorDataBaseManager; null until the first reference-data lookup
     * needs it.
     */
    protected MensorDatabaseManager mensorManager;
    /**
     * Dataset index of the chosen pressure channel, or -1 when none was found, in which case run
     * does nothing.
     */
    protected final int channelIndex;

    public Pa10CalibrationInformationInitialization(RSKDataset dataset,
                                                    int pressureChannelIndex) {
        this("Pa10 Pressure Calibration Initialization", dataset, pressureChannelIndex);
    }

    public Pa10CalibrationInformationInitialization(String threadName,
                                                    RSKDataset dataset,
                                                    int pressureChannelIndex) {
        super(threadName);
        // As a daemon thread, it does not keep the JVM alive while a download is still running.
        setDaemon(true);
        this.dataset = dataset;
        channelIndex = getChannelIndex(dataset, pressureChannelIndex);
    }

    @Override
    public void run() {
        if (channelIndex == -1) {
            LOG.error("Failed to identify a PA10 pressure channel, unable to proceed with calibration initialization");
            return;
        }
        // Tables are initialized before any reference data is written into them.
        intializeCalibrationTables(dataset);
        populateReferenceData(dataset);
    }

    protected int addBarometerCalibrationSource(int mensorSource) {
        PcalSource source = mensorManager.getSource(mensorSource);
        // Registers the Mensor source with the given id in the RSK file and returns what
        // addPcalSources reports.
        return dataset.getRskFile().addPcalSources(List.of(source));
    }

    protected int addCalibrationSource(CalibrationSource source) {
        // Source names are stored lowercased with Locale.ROOT, so the same enum always maps to the
        // same key regardless of the default locale; getCalibrationSource looks them up the same
        // way.
        return dataset.getDataReader().addCalibrationSource(source.name().toLowerCase(Locale.ROOT), channelIndex);
    }

    protected Region createRegion(RegionType type, String name, long start, long end) {
        return new Region(-1, start, end, name, type);
    }

    protected List<ReferenceData> getCalibrationReferenceData(CalibrationSource source) {
        return dataset.getDataReader().getCalibrationReferenceData(source, dataset.getFirstSampleTime(),
                                                                   dataset.getLastSampleTime());
    }

    protected int getCalibrationSource(CalibrationSource source) {
        return dataset.getDataReader().getCalibrationSourceID(source.name().toLowerCase(Locale.ROOT));
    }

    protected List<ReferenceData> getMensorData(MensorRegion controlRegion, MensorRegion patmRegion,
                                                List<Region> startOfRunRegions) {
        // When a start-of-run pair exists, the fetch begins at its pipe-off start instead of the
        // control start. Example: control at 10:00, pipe-off at 09:40 and PATM ending 11:30 gives
        // data from 09:40 to 11:30.
        long start = startOfRunRegions.isEmpty() ? controlRegion.getTime1() : startOfRunRegions.get(0).getStart();
        return mensorManager.getData(start, patmRegion.getTime2(), controlRegion.getSourceID());
    }

    protected List<Integer> getMensorSourceIds() {
        List<PcalSource> sources = mensorManager.getSources();
        // The first downloaded source decides which serial counts; every Mensor source sharing
        // that serial is accepted.
        PcalSource downloadedSource = getDownloadSource();
        return sources.stream().filter(source -> source.getSerial().equals(downloadedSource.getSerial()))
                      .map(PcalSource::getId).collect(Collectors.toList());
    }

    /**
     * Look for the latest pipe-off/PATM pair in the hour before program start
     * (start-of-run).
     */
    protected List<Region> getStartOfRunRegions(long programStart, long notBefore) {
        // The window never reaches back past notBefore. Example: program start 10:00 with
        // notBefore 09:20 searches 09:20–10:00; with notBefore 08:00 it searches 09:00–10:00.
        long windowStart = Math.max(notBefore, programStart - START_OF_RUN_WINDOW_MS);
        MensorRegion pipeOffRegion = mensorManager.getLatestProgramHelperRegion(windowStart, programStart,
                                                                                MensorRegionType.PIPEOFF, sourceIds);
        MensorRegion patmRegion = mensorManager.getLatestProgramHelperRegion(windowStart, programStart,
                                                                             MensorRegionType.PATM, sourceIds);
        // The pair is only used when both exist and the PATM capture starts no earlier than the
        // pipe-off ends; otherwise no start-of-run regions are produced.
        if (pipeOffRegion == null || patmRegion == null || patmRegion.getTime1() < pipeOffRegion.getTime2()) {
            return List.of();
        }
        LOG.info(String.format("Found a start-of-run pipe-off at %s and atmospheric capture at %s",
                               TimeUtils.formatInstantForISO(pipeOffRegion.getTime1()),
                               TimeUtils.formatInstantForISO(patmRegion.getTime1())));
        // Returns pipe-off first, then PATM; getMensorData relies on the first element being the
        // earliest region.
        return List.of(createRegion(RegionType.MENSORPIPEOFF,
                                    helperRegionLabel("Mensor Pipeoff (start)", pipeOffRegion),
                                    pipeOffRegion.getTime1(), pipeOffRegion.getTime2()),
                       createRegion(RegionType.MENSORPATM,
                                    helperRegionLabel("Mensor PAtm (start)", patmRegion),
                                    patmRegion.getTime1(), patmRegion.getTime2()));
    }

    static String helperRegionLabel(String label, MensorRegion region) {
        // When the database gave no end for the region, the label notes a fixed 30 s span;
        // otherwise the label is used unchanged.
        return region.isEndAssumed() ? String.format("%s (%d s, no end in database)",
                                                     label, 30L) : label;
    }

    protected void populateReferenceData(RSKDataset dataset) {
        // Mensor data comes first. If it fails, the barometer step is skipped entirely and the
        // user sees a single error.
        if (!addMensorData()) {
            LOG.error("Failed to add mensor data to the RSK file");
            showMissingReferenceDataDialog("Unable to locate reference data from the mensor");
            return;
        }
        // Barometer data is downloaded only when none is already stored for the dataset span.
        if (!hasBarometerData() && !addBarometerData()) {
            LOG.error("Failed to add barometer data to the RSK file");
            showMissingReferenceDataDialog("Unable to locate Barometer reference data");
        }
    }

    protected void setProgress(IOProgressEventType type) {
        dataset.getDataReader().fireIOProgress(type);
    }

    protected boolean setupMensorDataBaseManager() {
        // Reuses an open connection; a missing or closed manager is replaced by a new one from
        // MensorDatabaseManager.get().
        if (mensorManager == null || !mensorManager.isConnectionOpen()) {
            mensorManager = MensorDatabaseManager.get();
        }
        return mensorManager.isConnectionOpen();
    }

    protected void showMissingReferenceDataDialog(String message) {
        dataset.getLoggerStart();
        UserNotification.error("Missing reference data",
                               String.format("%s for the period %s - %s",
                                             message,
                                             TimeUtils.formatInstantForHistoryEntry(dataset.getFirstSampleTime()),
                                             TimeUtils.formatInstantForHistoryEntry(dataset.getLastSampleTime())));
    }

    private int getChannelIndex(RSKDataset dataset, int pressureChannelIndex) {
        // Picks the n-th pressure channel, counting from zero, and returns its dataset index.
        // Example: pressure channels at indices 3 and 7 give 7 for n = 1 and -1 for n = 2.
        return dataset.getChannels().stream().filter(IRuskinChannel::isPressureChannel).skip(pressureChannelIndex)
                      .map(L2RuskinChannel::getIndex).findFirst().orElse(-1);
    }

    private PcalSource getDownloadSource() {
        List<PcalSource> sources = mensorManager.getSources();
        List<PcalSource> downloadedSources = dataset.getDataReader().getPcalSources();
        // With no sources recorded yet, all Mensor sources are written to the reader and also
        // appended to the list read back, so the first of them becomes the download source.
        if (downloadedSources.isEmpty()) {
            dataset.getDataReader().addPcalSources(sources);
            downloadedSources.addAll(sources);
        }
        return downloadedSources.get(0);
    }

    private L2RuskinChannel getPressureChannel() {
        for (L2RuskinChannel channel : dataset.getChannels()) {
            if (channel.isPressureChannel() && channel.getIndex() == channelIndex) {
                return channel;
            }
        }
        return null;
    }

    private List<MensorRegion> getValidStabilityRegions(List<MensorRegion> stableRegions) {
        List<MensorRegion> validRegions = new ArrayList<>();
        for (MensorRegion region : stableRegions) {
            // Stable regions are queried for all sources, so ones from sources with another serial
            // are dropped here.
            if (!sourceIds.contains(region.getSourceID())) {
                continue;
            }
            // Regions shorter than 5000 ms (5 s) are not kept as stable regions.
            if (region.getTime2() - region.getTime1() < 5000) {
                continue;
            }
            validRegions.add(region);
        }
        return validRegions;
    }

    protected boolean addBarometerData() {
        if (!setupMensorDataBaseManager()) {
            return false;
        }
        int barometerId = RBRPreferences.getPcalBarometerId();
        int barometerSourceID = getCalibrationSource(CalibrationSource.MENSOR_BAROMETER);
        // A missing barometer source is registered under the preference's barometer id, then its
        // calibration-source id is read again.
        if (barometerSourceID <= 0) {
            addBarometerCalibrationSource(barometerId);
            barometerSourceID = getCalibrationSource(CalibrationSource.MENSOR_BAROMETER);
        }
        List<ReferenceData> barometerData = mensorManager.getData(dataset.getFirstSampleTime(),
                                                                  dataset.getLastSampleTime(), barometerId);
        if (barometerData == null || barometerData.isEmpty()) {
            LOG.error("There is no barometer reference data for this dataset");
            return false;
        }
        dataset.getDataReader().addCalibrationData(barometerData, barometerSourceID);
        return true;
    }

    private boolean addMensorData() {
        // Data already stored for the dataset span means the download is not repeated.
        if (hasMensorData()) {
            return true;
        }
        if (!setupMensorDataBaseManager()) {
            return false;
        }
        if (!addMensorRegions()) {
            return false;
        }
        return true;
    }

    private boolean addMensorRegions() {
        setProgress(IOProgressEventType.PCAL_ADDING_MENSOR_REGIONS);
        // Control regions are fetched for the whole dataset span without narrowing by source; the
        // sourceIds check inside the loop does that filtering.
        List<MensorRegion> controlRegions = mensorManager.getControlRegions(dataset.getFirstSampleTime(),
                                                                            dataset.getLastSampleTime(),
                                                                            -1);

        if (controlRegions.isEmpty()) {
            return false;
        }
        // Must run before the loop, because the helper-region and stability lookups below filter
        // on sourceIds.
        sourceIds.addAll(getMensorSourceIds());
        int sourceID = getCalibrationSource(CalibrationSource.MENSOR);
        // -1 means the Mensor calibration source does not exist yet, so it is created and its new
        // id is used.
        if (sourceID == -1) {
            sourceID = addCalibrationSource(CalibrationSource.MENSOR);
        }
        List<Region> regionsToAdd = new ArrayList<>();
        IRuskinChannel channel = getPressureChannel();
        long previousRunEnd = dataset.getFirstSampleTime();
        for (MensorRegion controlRegion : controlRegions) {

            if (!sourceIds.contains(controlRegion.getSourceID())) {
                continue;
            }
            MensorRegion patmRegion = mensorManager.getProgramHelperRegion(controlRegion.getTime2(),
                                                                           MensorRegionType.PATM, sourceIds);
            MensorRegion pipeOffRegion = mensorManager.getProgramHelperRegion(controlRegion.getTime2(),
                                                                              MensorRegionType.PIPEOFF, sourceIds);
            List<MensorRegion> stableRegions = mensorManager.getStableRegions(controlRegion.getTime1(),
                                                                              controlRegion.getTime2(), -1);
            // Take start-of-run data after the previous run so successive runs
            // never claim the same pair.
            long startOfRunNotBefore = previousRunEnd;
            // Updated before the skip check below, so even a rejected run moves the boundary
            // forward. A run with no PATM capture ends at its control end.
            previousRunEnd = patmRegion == null ? controlRegion.getTime2() : patmRegion.getTime2();

            // A run is kept only with both helper regions, at least one stable region, and enough
            // variation in the channel's readings.
            if (patmRegion == null || pipeOffRegion == null || stableRegions.isEmpty()
                || !validControlData(controlRegion, channel)) {
                continue;
            }
            List<Region> startOfRunRegions = getStartOfRunRegions(controlRegion.getTime1(), startOfRunNotBefore);
            List<ReferenceData> mensorData = getMensorData(controlRegion, patmRegion, startOfRunRegions);
            regionsToAdd.addAll(startOfRunRegions);
            // The program region spans from the control start to the start of the pipe-off.
            regionsToAdd.add(createRegion(RegionType.MENSORPROGRAM, "Mensor Program",
                                          controlRegion.getTime1(), pipeOffRegion.getTime1()));
            regionsToAdd.add(createRegion(RegionType.MENSORCONTROL, "Mensor Control",
                                          controlRegion.getTime1(), controlRegion.getTime2()));
            regionsToAdd.addAll(getValidStabilityRegions(stableRegions).stream()
                                                        .map(region -> createRegion(RegionType.MENSORSTABLE,
                                                                                    "Mensor Stable",
                                                                                    region.getTime1(), region.getTime2()))
                                                        .collect(Collectors.toList()));
            regionsToAdd.add(createRegion(RegionType.MENSORPIPEOFF,
                                          helperRegionLabel("Mensor Pipeoff", pipeOffRegion),
                                          pipeOffRegion.getTime1(), pipeOffRegion.getTime2()));
            regionsToAdd.add(createRegion(RegionType.MENSORPATM,
                                          helperRegionLabel("Mensor PAtm", patmRegion),
                                          patmRegion.getTime1(), patmRegion.getTime2()));
            // Reference data is written per accepted run, while the regions are added to the
            // dataset only once, after the loop.
            dataset.getDataReader().addCalibrationData(mensorData, sourceID);
        }
        // Empty means no run was accepted, and the whole Mensor step reports failure.
        if (regionsToAdd.isEmpty()) {
            return false;
        }
        regionsToAdd.forEach(dataset::addRegion);
        return true;
    }

    protected boolean hasBarometerData() {
        return !getCalibrationReferenceData(CalibrationSource.MENSOR_BAROMETER).isEmpty();
    }

    private boolean hasMensorData() {
        return !getCalibrationReferenceData(CalibrationSource.MENSOR).isEmpty();
    }

    private void intializeCalibrationTables(RSKDataset dataset) {
        dataset.getDataReader().initializeFactoryCalibrationTables();
    }

    private boolean validControlData(MensorRegion controlRegion, IRuskinChannel channel) {
        CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        List<Double> selection = new ArrayList<>();
        long controlStart = controlRegion.getTime1();
        long controlEnd = controlRegion.getTime2();
        int index = 0;
        // Skips stored samples before the control start, then collects readings up to the control
        // end, leaving out NaN values.
        while (store.timeAt(index) < controlStart) {
            index++;
        }
        while (store.timeAt(index) < controlEnd) {
            double value = store.reading(index, channel);
            if (!Double.isNaN(value)) {
                selection.add(value);
            }
            index++;
        }
        Statistics stats = new Statistics(selection);
        // Returns true only when the spread reaches the threshold. Example: a channel reading a
        // constant value gives a standard deviation of 0, so the run is rejected.
        if (stats.getStandardDeviation() >= STD_THRESHOLD) {
            return true;
        }
        return false;
    }
}
