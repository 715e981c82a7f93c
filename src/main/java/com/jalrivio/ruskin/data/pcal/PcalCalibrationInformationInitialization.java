/*
 * Prepares pressure-calibration data for one pressure channel of an RSK dataset on a background
 * daemon thread, then serves the coefficient, head and residual calculations that run on top of
 * that data. run() sets the dataset time span, gives subclasses a hook for temperature regions,
 * and copies reference readings into the dataset file along with typed regions:
 * CalibrationSource.MENSOR program data, barometer data and TCal data. It then builds a PCalModel.
 * To build it, program regions are sorted into cold and room-temperature ones by the mean logger
 * temperature over control regions, and stable regions become PCalDataPoint plateaus, atmospheric
 * pressures, a hump test and a conductivity test. Later public calls such as
 * calculateCoefficients, updateStats and generateData read the region fields and the model left by
 * generatePcalData, so that method has to run first. The generateNewData flag marks work in
 * progress, and clearing it wakes any thread waiting on this object's monitor.
 */
package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseManager;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegion;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * Runs as a daemon thread, so it does not keep the JVM alive. Most fields are written by run() and
 * then read by public methods called from other threads, with no synchronization apart from the
 * notifyAll in setGenerateNewData.
 */
public class PcalCalibrationInformationInitialization extends Thread {

    private static final Logger LOG = Logger.getLogger(PcalCalibrationInformationInitialization.class);
    /**
     * Source of channels, the calibration sample store, regions and the RSKDBReader used for every
     * database read and write.
     */
    protected RSKDataset dataset;
    /**
     * Dataset time span, set by initializeStartAndEndTimes at the start of run(); zero until then.
     * It bounds region and reference queries.
     */
    protected long datasetStartTime;
    protected long datasetEndTime;
    /**
     * Pressure rating options. updateGaugePressure fills this from SalesforceManager;
     * getPressureRatingOptions falls back to the PCalDeadweightValues texts when it is still null.
     */
    protected String[] ratings;
    protected PCalModel pcalModel;
    /**
     * True while data is being generated; isProcessing reports it, and setting it false wakes
     * waiters.
     */
    private boolean generateNewData = true;
    protected List<L2RuskinChannel> supportedPcalChannels = new ArrayList<>();
    /**
     * Position in supportedPcalChannels chosen by the caller, whereas selectedChannelIndex is that
     * channel's getIndex() minus one and is used as the dataset.getChannel position.
     */
    protected int pcalChannelComboSelectionIndex = -1;

    protected int selectedChannelIndex = -1;
    /**
     * Set by scheduleStop or by a failed MENSOR import; in this class it is read only by
     * populateDatabase, where it skips the barometer and TCal steps.
     */
    protected boolean stop = false;

    protected boolean hasSupportedPcalChannels = false;

    /**
     * Regions of type MENSORPROGRAM inside the dataset span, retrieved by generatePcalData and
     * matched by position to control regions in assignCalibrationRegions.
     */
    protected List<Region> programRegions;
    protected List<Region> coldPatmRegions;
    protected List<Region> warmPatmRegions;
    protected List<Region> ventRegions;

    protected List<ReferenceData> warmRegionbarometerData;
    protected List<ReferenceData> coldRegionBarometerData;

    /**
     * The program region whose control temperature is at or below 16 and the one above 16; either
     * stays null when no such region exists, and many methods branch on that.
     */
    protected Region coldProgramRegion;
    protected Region roomTemperatureProgramRegion;
    protected L2RuskinChannel temperatureChannel;
    protected MensorDatabaseManager mensorManager;
    /**
     * Number of logger samples by which a plateau's end index is moved back before averaging, and
     * the number of trailing reference readings skipped in getMensorStatistics.
     */
    protected int loggerSamplesToMoveBack = 2;
    /**
     * Seconds of data in one plateau average; generatePcalData multiplies it by the samples per
     * second of the sample period, so 10 s at 8 samples per second gives 80 samples.
     */
    protected int secondsToAverage = 10;
    /**
     * IDs of MENSOR database sources with the same serial as the downloaded source; only control,
     * helper and stable regions from these sources are used. The list is appended to and never
     * cleared.
     */
    protected List<Integer> sourceIDList = new ArrayList<>();
    /**
     * Barometer source IDs read from preferences once, when the object is built; the pressure run
     * and the TCal run can use different barometers.
     */
    protected int pressureRunBarometerId = RBRPreferences.getPcalBarometerId();
    protected int temperatureRunBarometerId = RBRPreferences.getTcalBarometerId();

    public PcalCalibrationInformationInitialization(RSKDataset dataset, int channelIndex) {
        super.setDaemon(true);
        setName("PcalInitialization");

        this.dataset = dataset;
        pcalChannelComboSelectionIndex = channelIndex;
        // Fills supportedPcalChannels with every pressure channel. With none, selectedChannelIndex
        // stays -1 and run() returns at once.
        supportedPcalChannels = getPcalSupportedChannels();
        if (supportedPcalChannels.isEmpty()) {
            return;
        }
        // The chosen channel's getIndex() minus one is the position passed to dataset.getChannel;
        // addTcompPressureData adds the one back when it queries channel data.
        selectedChannelIndex = supportedPcalChannels.get(channelIndex).getIndex() - 1;
        initializeTemperatureChannel();
    }

    /**
     * Imports the barometer readings for the whole dataset span under a new MENSOR_BAROMETER
     * source. Returns false when the MENSOR database cannot be opened, when it holds no readings
     * for pressureRunBarometerId, or when the source row cannot be created.
     */
    protected boolean addBarometerData() {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_ADDING_BAROMETER_DATA);
        if (!setupMensorDataBaseManager()) {
            return false;
        }
        warmRegionbarometerData = fetchBarometerData();
        if (warmRegionbarometerData.isEmpty()) {
            LOG.error("MISSING BAROMETER DATA!");
            RuntimeException e = new RuntimeException("Missing barometer data for source " + pressureRunBarometerId);
            // This runs on the worker thread, so the error dialog is queued on the SWT display
            // thread with asyncExec rather than opened here; the method returns without waiting
            // for it.
            Display.getDefault()
                    .asyncExec(() -> ErrorDialog.openError(Display.getDefault().getActiveShell(),
                                                           "Missing barometer data",
                                                           "Missing barometer data for presure calibration",
                                                           createMultiStatus("Missing barometer data for source " + pressureRunBarometerId, e)));
            return false;
        }
        int barometerID = addCalibrationSource(CalibrationSource.MENSOR_BAROMETER);
        // addCalibrationSource is treated as failed for any ID below 1, so no data is written
        // without a valid source row.
        if (barometerID < 1) {
            return false;
        }
        getDataReader().addCalibrationData(warmRegionbarometerData, barometerID);
        return true;
    }

    protected List<ReferenceData> fetchBarometerData() {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_PROGRESS_DETAIL,
                                       Messages.PcalProgress_WHOLE_FILE);
        // Uses datasetStartTime and datasetEndTime, so initializeStartAndEndTimes must have run,
        // or the query covers time zero to zero.
        return mensorManager.getData(datasetStartTime,
                                     datasetEndTime,
                                     pressureRunBarometerId);
    }

    /**
     * Builds the dialog status from the stack of the current thread at call time, one ERROR child
     * per frame, rather than from the stack of t; t supplies the top message and the exception.
     */
    private static MultiStatus createMultiStatus(String msg, Throwable t) {
        List<Status> childStatuses = new ArrayList<>();
        StackTraceElement[] stackTraces = Thread.currentThread()
                .getStackTrace();

        for (StackTraceElement stackTrace : stackTraces) {
            Status status = new Status(IStatus.ERROR,
                                       "com.rbrlgobal.data",
                                       stackTrace.toString());
            childStatuses.add(status);
        }
        return new MultiStatus("com.rbrlgobal.data",
                               IStatus.ERROR,
                               childStatuses.toArray(new Status[] {}),
                               t.toString(),
                               t);
    }

    /**
     * Turns channel samples into reference readings with one entry per distinct timestamp, keeping
     * the first value seen. For example, samples (1000, 5.0), (1000, 6.0), (2000, 7.0) give (1000,
     * 5.0) and (2000, 7.0).
     */
    private void addCalibrationData(L2RuskinChannel channel, int id) {
        List<ReferenceData> referenceData = new ArrayList<>();
        List<Long> time = new ArrayList<>();
        for (int i = 0; i < channel.getItemCount(); i++) {
            if (!time.contains(channel.getX(i).longValue())) {
                ReferenceData refData = new ReferenceData(channel.getX(i).longValue());
                refData.addValue(channel.getY(i).doubleValue());
                time.add(channel.getX(i).longValue());
                referenceData.add(refData);
            }
        }
        getDataReader().addCalibrationData(referenceData,
                                           id);
    }

    /**
     * Source names are stored as the enum name in lower case with the root locale, so lookups by
     * getCalibrationSource match regardless of the default locale.
     */
    protected int addCalibrationSource(CalibrationSource source) {
        return getDataReader().addCalibrationSource(source.name().toLowerCase(Locale.ROOT), selectedChannelIndex);
    }

    /**
     * Tries the cold program region first and the room-temperature one only when the first attempt
     * returns false. When either region is null, which is the case before generatePcalData has
     * assigned them, addMensorRegions falls back to the whole dataset span.
     */
    protected boolean addMensorData() {
        if (!setupMensorDataBaseManager()) {
            return false;
        }
        if (!addMensorRegions(coldProgramRegion)) {
            if (!addMensorRegions(roomTemperatureProgramRegion)) {
                return false;
            }
        }
        return true;
    }

    protected boolean addMensorRegions(List<Region> regions) {
        for (Region region : regions) {
            if (!addMensorRegions(region)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds pressure programs in the MENSOR database within the parent region, copies their
     * readings into the file under the file's MENSOR source, and adds program, control, stable,
     * pipe-off and PAtm regions for each. A program is skipped when its PAtm or pipe-off helper
     * region, or its stable regions, are missing, or when validControlData rejects it. Returns
     * false when nothing is added.
     */
    protected boolean addMensorRegions(Region parentRegion) {
        if (parentRegion == null) {
            parentRegion = new Region(-1, dataset.getFirstSampleTime(), dataset.getLastSampleTime());
        }
        // Returns true without changes if the file already holds MENSOR readings over the dataset
        // span, so a second call does not import the programs twice.
        if (hasMensorData()) {
            return true;
        }

        getDataReader().fireIOProgress(IOProgressEventType.PCAL_ADDING_MENSOR_REGIONS);

        List<ReferenceData> mensorData = null;
        List<Region> regionsToAdd = new ArrayList<>();
        L2RuskinChannel channel = getRawPressureChannel();

        // Taken before the Mensor source is looked up, so a file without sources gets the
        // reference database's sources first and the first of them is the downloaded one.
        PcalSource downloadedSource = getDownloadSource();
        // getCalibrationSource returns -1 (SQLite dataset) or 0 (RSK file) when no source row
        // exists, so a new one is added in that case.
        int sourceID = getCalibrationSource(CalibrationSource.MENSOR);
        if (sourceID <= 0) {
            sourceID = addCalibrationSource(CalibrationSource.MENSOR);
        }

        List<PcalSource> sources = mensorManager.getSources();
        for (PcalSource source : sources) {
            if (source.getSerial().equals(downloadedSource.getSerial())) {
                sourceIDList.add(source.getId());
            }
        }
        // A source ID of -1 means control regions from any source are fetched; the filter on
        // sourceIDList below keeps only those from the downloaded serial.
        List<MensorRegion> controlRegions = mensorManager.getControlRegions(parentRegion.getStart(),
                                                                            parentRegion.getEnd(),
                                                                            -1);
        if (controlRegions.isEmpty()) {
            return false;
        }
        LOG.info(String.format("Found %d control regions", controlRegions.size()));

        // Counted up front so each progress message can read "program n of total" over the
        // matching programs only.
        long programCount = controlRegions.stream().filter(t -> sourceIDList.contains(t.getSourceID())).count();
        int program = 0;
        for (MensorRegion controlRegion : controlRegions) {
            if (!sourceIDList.contains(controlRegion.getSourceID())) {

                continue;
            }
            program += 1;
            getDataReader().fireIOProgress(IOProgressEventType.PCAL_PROGRESS_DETAIL, NLS.bind(Messages.PcalProgress_MENSOR_PROGRAM, program, programCount));

            // Both helper regions are looked up by the end time of the control region, limited to
            // the listed sources.
            MensorRegion patmRegion = mensorManager.getProgramHelperRegion(controlRegion.getTime2(), MensorRegionType.PATM, sourceIDList);
            MensorRegion pipeOffRegion = mensorManager.getProgramHelperRegion(controlRegion.getTime2(), MensorRegionType.PIPEOFF, sourceIDList);
            List<MensorRegion> stableRegions = mensorManager.getStableRegions(controlRegion.getTime1(), controlRegion.getTime2(), -1);
            if (patmRegion == null || pipeOffRegion == null || stableRegions.isEmpty()) {
                continue;
            }

            // Readings are taken from the first stable region's source that is in sourceIDList, or
            // the control region's source when none is; they span from the control start to the
            // PAtm end.
            int dataSourceID = stableRegions.stream().map(MensorRegion::getSourceID).filter(sourceIDList::contains).findFirst().orElse(controlRegion.getSourceID());
            mensorData = mensorManager.getData(controlRegion.getTime1(),
                                               patmRegion.getTime2(),
                                               dataSourceID);
            // Filtering happens after the data fetch above, so short or foreign stable regions
            // still bound nothing but are not turned into MENSORSTABLE regions.
            stableRegions = getValidStabilityRegions(stableRegions);
            if (!validControlData(controlRegion, channel)) {
                continue;
            }
            // The program region runs from the control start to the start of pipe-off, so the
            // pipe-off and PAtm regions added below lie at or after its end.
            Region r = new Region(-1, controlRegion.getTime1(), pipeOffRegion.getTime1(), "Mensor Program");
            r.setRegionType(RegionType.MENSORPROGRAM);
            regionsToAdd.add(r);
            r = new Region(-1, controlRegion.getTime1(), controlRegion.getTime2(), "Mensor Control");
            r.setRegionType(RegionType.MENSORCONTROL);
            regionsToAdd.add(r);

            for (MensorRegion region : stableRegions) {
                r = new Region(-1, region.getTime1(), region.getTime2(), "Mensor Stable");
                r.setRegionType(RegionType.MENSORSTABLE);
                regionsToAdd.add(r);
            }
            r = new Region(-1, pipeOffRegion.getTime1(), pipeOffRegion.getTime2(), "Mensor Pipeoff");
            r.setRegionType(RegionType.MENSORPIPEOFF);
            regionsToAdd.add(r);
            r = new Region(-1, patmRegion.getTime1(), patmRegion.getTime2(), "Mensor PAtm");
            r.setRegionType(RegionType.MENSORPATM);
            regionsToAdd.add(r);
            // Readings are written under the file's MENSOR source ID, not dataSourceID, so all
            // programs share one source in the file whatever database source they came from.
            getDataReader().addCalibrationData(mensorData, sourceID);
        }
        if (regionsToAdd.isEmpty()) {
            return false;
        }
        // Regions are added only after every program is processed, and only if at least one
        // program was kept.
        for (Region region : regionsToAdd) {
            dataset.addRegion(region);
        }
        return true;
    }

    /**
     * Imports the most recent TCal run for this logger's temperature channel: raw pressure, bath
     * temperature and barometer readings, each under its own source, then one TCALSTABLE region
     * per marker. Needs temperatureChannel to be set, since getTemperatureChannel() is
     * dereferenced at once. Returns false at the first step that fails.
     */
    protected boolean addTcompData() {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_ADDING_TCAL_DATA);

        int index = getTemperatureChannel().getIndex();
        TcalCalibration calibration = TcalCalibration.getMostRecentTemperatureCalibration(dataset.getLoggerSerial(), index);

        if (calibration == null) {
            return false;
        }

        TcalImmersion immersion = calibration.getImmersion();
        // The pressure import runs inside this condition only after the immersion and markers are
        // checked, so its data is written before the temperature and PAtm steps run.
        if (immersion == null || calibration.getMarkers() == null || calibration.getMarkers().isEmpty() || !addTcompPressureData(calibration)) {
            return false;
        }

        if (!addTcompTemperatureData(calibration)) {
            return false;
        }
        if (!addTcompPatmData(calibration)) {
            return false;
        }

        for (TcalMarker marker : calibration.getMarkers()) {
            Region r = new Region(-1, marker.getStartTime(), marker.getEndTime(), "TCal Stable");
            r.setRegionType(RegionType.TCALSTABLE);
            dataset.addRegion(r);
        }
        return true;
    }

    /**
     * Multiplies by 0.689475728; for example, 14.7 PSI becomes about 10.135 dbar.
     */
    private double convertPSIToDbar(double value) {
        return value * 0.689475728;
    }

    /**
     * Subtracts the time zone offset in force at the given time; epochToLogger adds it back.
     */
    protected long loggerToEpoch(long time) {
        return time - TimeUtils.getTimeZoneOffsetInMillis(time);
    }

    protected long epochToLogger(long time) {
        return time + TimeUtils.getTimeZoneOffsetInMillis(time);
    }

    private boolean addTcompPatmData(TcalCalibration calibration) {
        TcalImmersion immersion = calibration.getImmersion();

        List<ReferenceData> data = retrievePatmDataFromMensor(calibration, temperatureRunBarometerId);
        // addValue is called on the existing entry with the converted number; what getValue
        // returns afterwards is decided by ReferenceData.
        for (ReferenceData d : data) {
            // Values above 11 are taken to be in PSI rather than dbar
            if (d.getValue() > 11) {
                d.addValue(convertPSIToDbar(d.getValue()));
            }
        }
        if (data.isEmpty()) {
            return false;
        }
        // The source is tied to the TCal immersion's channel index, not to selectedChannelIndex.
        int sourceID = getDataReader().addCalibrationSource(CalibrationSource.TCAL_PATM.name().toLowerCase(Locale.ROOT), immersion.getChannelIndex());
        if (sourceID == -1) {
            return false;
        }
        getDataReader().addCalibrationData(data, sourceID);
        return true;
    }

    private boolean addTcompPressureData(TcalCalibration calibration) {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_PROGRESS_DETAIL, Messages.PcalProgress_TCAL_PRESSURE);
        TcalImmersion immersion = calibration.getImmersion();
        L2DatabaseManager manager = new L2DatabaseManager();
        // Queries the TCal database by logger serial and the 1-based channel number over the
        // immersion window; the resulting channel's own index is used for the new source.
        L2RuskinChannel rawPressureChannel = manager.retrieveChannelData(dataset.getLoggerSerial(), selectedChannelIndex + 1, immersion.getStartTime(), immersion.getEndTime());
        if (rawPressureChannel == null || rawPressureChannel.getItemCount() == 0) {
            return false;
        }
        int dutPresSourceID = getDataReader().addCalibrationSource(CalibrationSource.DUT_TCOMP_PRES.name().toLowerCase(Locale.ROOT),
                                                                   rawPressureChannel.getIndex());
        if (dutPresSourceID == -1) {
            return false;
        }
        addCalibrationData(rawPressureChannel, dutPresSourceID);
        return true;
    }

    private boolean addTcompTemperatureData(TcalCalibration calibration) {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_PROGRESS_DETAIL, Messages.PcalProgress_TCAL_TEMPERATURE);
        TcalImmersion immersion = calibration.getImmersion();
        L2DatabaseManager manager = new L2DatabaseManager();
        RSKDataset bathData = manager.retrieveBathData(immersion.getStartTime(), immersion.getEndTime(), immersion.getBathName());
        if (bathData == null || bathData.getChannels().isEmpty()) {
            LOG.error("No bath temperatures for TCal immersion in bath " + immersion.getBathName());
            return false;
        }
        // Only the first channel of the bath dataset is used as the reference temperature.
        L2RuskinChannel tempeartureChannel = bathData.getChannel(0);
        if (tempeartureChannel == null || tempeartureChannel.getItemCount() == 0) {
            return false;
        }
        // The bath temperature source is attached to the logger's temperature channel index, so
        // later lookups find it by that channel.
        int dutTempsourceID = getDataReader().addCalibrationSource(CalibrationSource.TCAL_TEMP.name().toLowerCase(Locale.ROOT), temperatureChannel.getIndex());
        if (dutTempsourceID == -1) {
            return false;
        }

        addCalibrationData(tempeartureChannel, dutTempsourceID);
        return true;
    }

    /**
     * Collects the non-NaN readings of a channel from the first sample after the region start up
     * to, but not including, the first sample after the region end. When no sample follows the
     * end, end is -1 and the loop adds nothing.
     */
    private Statistics calculateChannelStatistics(Region region, L2RuskinChannel channel) {
        CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        int start = getChannelIndexFromTime(region.getStart(), 0);
        int end = getChannelIndexFromTime(region.getEnd(), 0);
        List<Double> values = new ArrayList<>();
        if (store.size() > 0) {
            for (int i = start; i < end; i++) {
                double value = store.reading(i, channel);
                if (!Double.isNaN(value)) {
                    values.add(value);
                }
            }
        }
        return new Statistics(values);
    }

    /**
     * Mean of barometer readings whose timestamps lie within the region, inclusive at both ends;
     * NaN when none match.
     */
    protected double getAverageBarometerValue(Region region) {
        List<Double> selection = new ArrayList<>();
        List<ReferenceData> barometerData = getReferenceData(CalibrationSource.MENSOR_BAROMETER, region);
        for (ReferenceData data : barometerData) {
            if (data.getTstamp() >= region.getStart() && data.getTstamp() <= region.getEnd()) {
                selection.add(data.getValue());
            }
        }
        if (selection.isEmpty()) {
            return Double.NaN;
        }
        Statistics stats = new Statistics(selection);
        return stats.getMean();
    }

    /**
     * Averages raw pressure over the samples between the region bounds, together with temperature
     * when a temperature channel exists, and turns the means into pressure through
     * calculatePressureValue. A sample is kept only if its pressure is a number and, when a
     * temperature channel exists, its temperature is too, so both means come from the same
     * samples.
     */
    protected double getAverageLoggerPressureValue(Region region) {
        L2RuskinChannel channel = getRawPressureChannel();

        L2RuskinChannel tempChannel = getTemperatureChannel();
        CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        List<Double> pressures = new ArrayList<>();
        List<Double> temperatures = new ArrayList<>();
        int startIdx = store.positionAtOrAfter(region.getStart());
        int endIdx = store.positionAtOrBefore(region.getEnd());
        for (int i = startIdx; i <= endIdx; i++) {
            double pressure = store.reading(i, channel);
            double temperature = tempChannel == null ? Double.NaN : store.reading(i, tempChannel);
            if (!Double.isNaN(pressure) && (tempChannel == null || !Double.isNaN(temperature))) {
                pressures.add(pressure);
                if (tempChannel != null) {
                    temperatures.add(temperature);
                }
            }
        }

        Statistics stats = new Statistics(pressures);
        Statistics temperatureStats = new Statistics(temperatures);
        return calculatePressureValue(stats.getMean(),
                                      temperatureStats.getMean());
    }

    /**
     * Applies the channel's temporary calibration, which calculateCoefficients sets; without it
     * cal is null. The core step is a polynomial sum of c[j] times raw to the power j, so c = {1,
     * 2} and raw 3 give 7. With a correction, "corr_pres" uses x[0] to x[3] with the temperature
     * offset from x[2]; any other equation uses a cubic in temperature minus x[5], divided by 1 +
     * x[4] times that offset.
     */
    private double calculatePressureValue(double rawPressure, double temperature) {
        double pressure = 0;
        IL2Calibration cal = dataset.getChannel(selectedChannelIndex).getTemporaryCalibration();
        double[] c = cal.getCoreCoefficients();
        double[] x = cal.getCorrectionCoefficients();
        for (int j = 0; j < c.length; j++) {
            pressure += c[j] * Math.pow(rawPressure, j);
        }
        if (!cal.isCorrectionRequired()) {
            return pressure;
        } else {
            if ("corr_pres".equals(cal.getEquation())) {
                double tcomp = (temperature - x[2]);
                return x[3] + (((pressure - x[3] - (x[0] * tcomp)) / (1 + x[1] * tcomp)));
            }
            double tcomp = temperature - x[5];
            double numerator = (pressure - x[0] - (x[1] * tcomp) - x[2] * Math.pow(tcomp, 2) - x[3] * Math.pow(tcomp, 3));
            double denominator = 1 + (x[4] * tcomp);
            return x[0] + (numerator / denominator);
        }
    }

    /**
     * Head is the mean barometer pressure minus the calibrated logger pressure over a PAtm region;
     * the cold or warm region is chosen by the model setting.
     */
    public double calculateCoreHeadValue(int datasetId) {
        if (pcalModel.useColdRegionForCalibration()) {
            return calculateColdmWaterHeadValueUsingPatmRegion();
        }
        return calculateWarmWaterHeadValue(datasetId);
    }

    /**
     * Uses the first warm PAtm region only, and returns 0 when there is none.
     */
    protected double calculateWarmWaterHeadValue(int datasetId) {
        if (warmPatmRegions == null || warmPatmRegions.isEmpty()) {
            return 0;
        }
        Region patmRegion = warmPatmRegions.get(0);
        double patm = getAverageBarometerValue(patmRegion);
        double calculatedPatm = getAverageLoggerPressureValue(patmRegion);
        return patm - calculatedPatm;
    }

    /**
     * Without a cold PAtm region, falls back to the head averaged over the selected cold plateaus.
     */
    protected double calculateColdmWaterHeadValueUsingPatmRegion() {
        if (coldPatmRegions == null || coldPatmRegions.isEmpty()) {
            return calculateColdWaterHeadValue();
        }
        Region patmRegion = coldPatmRegions.get(0);
        double patm = getAverageBarometerValue(patmRegion);
        double calculatedPatm = getAverageLoggerPressureValue(patmRegion);
        return patm - calculatedPatm;
    }

    /**
     * Mean and spread of all MENSOR readings stored within the region; used to find where pressure
     * starts to fall.
     */
    private Statistics calculateMensorStatistics(Region region) {
        List<ReferenceData> mensorData = getDataReader().getCalibrationReferenceData(CalibrationSource.MENSOR,
                                                                                     region.getStart(),
                                                                                     region.getEnd());
        List<Double> values = new ArrayList<>();

        mensorData.stream().forEach(data -> values.add(data.getValue()));

        return new Statistics(values);
    }

    /**
     * Core and correction PAtm use opposite regions: when the cold region drives the core fit, the
     * warm region supplies the correction PAtm, and the other way round.
     */
    public double calculateCorePatm() {
        if (pcalModel.useColdRegionForCalibration()) {
            return calculateColdRegionPatm();
        }

        return calculateWarmRegionPatm();
    }

    public double calculateCorrectionPatm(int datasetId) {
        if (pcalModel.useColdRegionForCalibration()) {
            return calculateWarmRegionPatm();
        }
        return calculateColdRegionPatm();
    }

    protected double calculateColdRegionPatm() {
        return calculatePatm(coldRegionBarometerData);
    }

    /**
     * Keeps only readings from 8 to 11 inclusive; for example 10.1, 7.5 and 14.7 leave just 10.1.
     * Returns NaN when the list is null or empty.
     */
    private double calculatePatm(List<ReferenceData> referenceData) {
        List<Double> selection = new ArrayList<>();
        if (referenceData == null || referenceData.isEmpty()) {
            return Double.NaN;
        }
        for (ReferenceData data : referenceData) {
            if (data.getValue() > 11) {
                continue;
            } else if (data.getValue() < 8) {
                continue;
            }
            selection.add(data.getValue());
        }
        Statistics stats = new Statistics(selection);
        return stats.getMean();
    }

    /**
     * Without barometer data for the room-temperature program, falls back to the tail of the
     * MENSOR readings in the first vent region.
     */
    protected double calculateWarmRegionPatm() {
        if (warmRegionbarometerData == null || warmRegionbarometerData.isEmpty()) {
            return calculatePatmFromVentRegions();
        }
        return calculatePatm(warmRegionbarometerData);
    }

    private double calculatePatmFromVentRegions() {
        if (ventRegions == null || ventRegions.isEmpty()) {
            return Double.NaN;
        }
        List<Double> selection = new ArrayList<>();
        Region region = ventRegions.get(0);
        List<ReferenceData> mensorData = getDataReader().getCalibrationReferenceData(CalibrationSource.MENSOR,
                                                                                     region.getStart(),
                                                                                     region.getEnd());

        // Samples to average divided by samples per second gives the number of seconds, used here
        // as a count of MENSOR readings. For example, 80 / 8 gives 10, and a vent region with 25
        // readings uses the last 10, indices 15 to 24.
        int samples = pcalModel.getNumberOfSamplesToAverage() / SubSecondPeriod.getRate(dataset.getSamplePeriod()).getSamplesPerSecond();
        if (samples > mensorData.size()) {
            samples = mensorData.size();
        }
        for (int j = mensorData.size() - samples; j < mensorData.size(); j++) {
            selection.add(mensorData.get(j).getValue());
        }

        Statistics stats = new Statistics(selection);
        return stats.getMean();
    }

    /**
     * A source exists when its ID is positive; getCalibrationSource gives -1 or 0 when no row
     * exists.
     */
    protected boolean doesSourceExist(CalibrationSource source) {
        if (getCalibrationSource(source) > 0) {
            return true;
        }
        return false;
    }

    protected int getCalibrationSource(CalibrationSource source) {
        return getDataReader().getCalibrationSourceID(source.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Builds the hump test from the first CAL region of the dataset, or from a new MENSOR
     * calibration region placed between the two program regions when there is none. The samples in
     * that region are converted to derived values and voltage ratios before being handed to the
     * test. Returns without a test when there is no temperature channel or no cold program region.
     */
    private void generateCalibrationHumpBackTestData() {
        PCalCalibrationHumpTestData testData = new PCalCalibrationHumpTestData(dataset);
        Region testRegion = null;
        if (temperatureChannel == null || coldProgramRegion == null) {
            return;
        }

        for (Region region : dataset.getRegionsByType(dataset.getId(), RegionType.CAL)) {
            testRegion = region;
            break;
        }
        if (testRegion == null) {
            // Generate a test region

            long start = generateHumpTestStartTime();
            long end = generateHumpTestEndTime();
            CalibrationRegion calregion = new CalibrationRegion(-1,
                                                                start,
                                                                end,
                                                                "Cal hump test",
                                                                "Hump test region");
            // The new region is bound to the selected channel, the model's average size and the
            // MENSOR source, so it can be read back as a calibration region.
            calregion.setChannel(dataset.getChannels().get(selectedChannelIndex).getIndex());
            calregion.setPlateauSize(dataset.getPCalCalibrationPageInformation().getNumberOfSamplesToAverage());
            calregion.setSource(CalibrationSource.MENSOR.name().toLowerCase(Locale.ROOT));
            testRegion = calregion;
            dataset.addRegion(testRegion);
        }

        List<Sample> samples = getDataReader().retrieveSamples(testRegion.getStart(), testRegion.getEnd());
        List<Sample> raw = new ArrayList<>();
        for (Sample sd : samples) {
            raw.add(dataset.calculateVoltageRatios(dataset.calculateDerivedSampleValues(sd)));
        }
        testData.setChannel(dataset.getChannels().get(selectedChannelIndex));
        testData.setRawPressure(raw);
        testData.setAvgSizeInSamples(dataset.getPCalCalibrationPageInformation().getNumberOfSamplesToAverage());
        testData.setRating(dataset.getPCalCalibrationPageInformation().getGaugePressure().getGuage().intValue());
        pcalModel.setTestData(testData);
    }

    /**
     * Ends one minute (60000) before the later of the two programs starts.
     */
    private long generateHumpTestEndTime() {

        boolean coldRegionFirst = coldProgramRegion.getStart() < roomTemperatureProgramRegion.getStart();

        long end = coldRegionFirst ? roomTemperatureProgramRegion.getStart()
                                   : coldProgramRegion.getStart();
        return end - 60000;
    }

    /**
     * Scans the gap between the end of the earlier program and the start of the later one, and
     * returns the first sample whose temperature differs from the core temperature by more than 1.
     * For example, with core 2.0, readings 2.3 and then 3.4 give the time of the 3.4 sample.
     * Returns 0 when no sample qualifies.
     */
    private long generateHumpTestStartTime() {
        boolean coldRegionFirst = coldProgramRegion.getStart() < roomTemperatureProgramRegion.getStart();

        long start = coldRegionFirst ? coldProgramRegion.getEnd()
                                     : roomTemperatureProgramRegion.getEnd();
        long end = coldRegionFirst ? roomTemperatureProgramRegion.getStart()
                                   : coldProgramRegion.getStart();

        List<Sample> data = getDataReader().retrieveSamples(start, end);

        for (Sample sample : data) {
            try {
                if (Math.abs(sample.getReading(temperatureChannel.getIndex()) - pcalModel.getCoreTemperature()) > 1) {
                    return sample.getTimestamp();
                }
            } catch (Exception e) {
                LOG.debug(e.getMessage(), e);
            }
        }
        return 0;
    }

    /**
     * Recomputes selectedChannelIndex from the combo selection before rebuilding the model. The
     * model is rebuilt on the calling thread, which then clears generateNewData itself, since
     * run() may have ended.
     */
    public void generateData(int datasetId) {
        selectedChannelIndex = supportedPcalChannels.get(pcalChannelComboSelectionIndex).getIndex() - 1;
        setGenerateNewData(true);
        generatePcalData(datasetId);
        setGenerateNewData(false);
    }

    /**
     * Does nothing when the same channel is chosen again, so the model is rebuilt only on a real
     * change of selection.
     */
    public void generateData(int datasetId, int channelIndex) {
        if (pcalChannelComboSelectionIndex == channelIndex) {
            return;
        }
        pcalChannelComboSelectionIndex = channelIndex;
        generateData(datasetId);
    }

    /**
     * Fills the model's marketing name, sensor serial and gauge pressure from SalesforceManager,
     * falling back to the logger model and a default PCalMensorValues when the instrument is
     * unknown, the channel index is past its channel list, or a SalesforceException is thrown.
     */
    protected void updateGaugePressure() {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_QUERYING_SALESFORCE);
        try {
            ratings = SalesforceManager.getPressureRatingListOptions();
            final SFInstrument sfInstrument = SalesforceManager.getSFDescription(dataset.getLoggerSerial()
                    .toString());
            String marketingName = dataset.getLoggerModel();
            if (sfInstrument != null && sfInstrument.getMarketingName() != null) {
                marketingName = sfInstrument.getMarketingName();
            }
            pcalModel.setMarketingName(marketingName);
            if (sfInstrument == null || pcalModel.getChannelIndex() >= sfInstrument.getChannels()
                    .size()) {
                pcalModel.setGaugePressure(new PCalMensorValues());
            } else {
                SFChannel channel = sfInstrument.getChannels()
                        .get(pcalModel.getChannelIndex());
                String rating = sfInstrument.getPressureRatingString();
                pcalModel.setSensorSerialNumber(channel.getSensor() == null ? null : channel.getSensor()
                        .getSerialNumber());
                pcalModel.setGaugePressure(new PCalMensorValues(rating));
            }
        } catch (final SalesforceException e) {
            pcalModel.setGaugePressure(new PCalMensorValues());
            pcalModel.setMarketingName(dataset.getLoggerModel());
            LOG.error(e.getMessage());
        }
    }

    /**
     * Rebuilds the model: a new PCalModel for the selected channel, gauge pressure, program
     * regions, calibration temperatures and the cold/room split, then the PAtm, vent and barometer
     * data for each program. It finishes with a copy of the current calibration and the plateaus.
     * It does nothing when the dataset has no pressure channel.
     */
    protected void generatePcalData(int datasetId) {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_LOADING_CALIBRATION_DATA);
        if (!hasSupportedPcalChannels()) {
            return;
        }

        pcalModel = new PCalModel(selectedChannelIndex);
        pcalModel.setPcalSources(getDataReader().getPcalSources());
        pcalModel.setHasTemperatureChannel(temperatureChannel != null);
        pcalModel.setNumberOfSamplesToAverage(SubSecondPeriod.getRate(dataset.getSamplePeriod()).getSamplesPerSecond() * secondsToAverage);
        updateGaugePressure();

        programRegions = getDataReader().retrieveRegions(dataset.getId(), RegionType.MENSORPROGRAM, datasetStartTime, datasetEndTime);
        updateCalibrationTemperature(dataset.getId());
        assignCalibrationRegions(dataset.getId());

        // False unless both programs exist and the cold one starts first; the PAtm search windows
        // below depend on this order.
        boolean isColdRegionFirst = Objects.nonNull(coldProgramRegion)
                && Objects.nonNull(roomTemperatureProgramRegion)
                && coldProgramRegion.getStart() < roomTemperatureProgramRegion.getStart();

        if (coldProgramRegion != null) {
            // Cold PAtm regions are searched from the cold program's end to the room program's
            // start when cold comes first, otherwise to the end of the dataset.
            coldPatmRegions = getRegions(datasetId, RegionType.MENSORPATM, coldProgramRegion.getEnd(),
                                         isColdRegionFirst ? roomTemperatureProgramRegion.getStart()
                                                           : datasetEndTime);
            coldRegionBarometerData = getReferenceData(CalibrationSource.MENSOR_BAROMETER, coldProgramRegion);
        }

        if (roomTemperatureProgramRegion != null) {
            // Warm PAtm regions are searched from the room program's start to the cold program's
            // start when cold comes later, otherwise to the end of the dataset.
            long end = coldProgramRegion != null && !isColdRegionFirst ? coldProgramRegion.getStart()
                                                                       : datasetEndTime;
            warmPatmRegions = getRegions(datasetId,
                                         RegionType.MENSORPATM,
                                         roomTemperatureProgramRegion.getStart(),
                                         end);
            warmRegionbarometerData = getReferenceData(CalibrationSource.MENSOR_BAROMETER, roomTemperatureProgramRegion);

            ventRegions = getRegions(datasetId,
                                     RegionType.MENSORVENT,
                                     roomTemperatureProgramRegion.getStart(),
                                     roomTemperatureProgramRegion.getEnd());
        }
        // The calibration is copied from dataset.getPcalSelectedChannelIndex() and given the
        // dataset's calibration date, so fitting in the model does not change the channel's own
        // calibration object.
        IL2Calibration c = dataset.getChannel(dataset.getPcalSelectedChannelIndex())
                .getCalibration()
                .copy();
        c.setCalibrationTime(dataset.getCalibrationDate());
        pcalModel.setCalibration(c);
        updatePlateaus(dataset.getId());
    }

    /**
     * One plateau point: the MENSOR mean and spread of the region's tail, and the logger raw
     * pressure, plus temperature when present, averaged back from two samples before the first
     * sample after the region end.
     */
    private PCalDataPoint generatePcalDataPointFromRegion(Region region, IRuskinChannel channel, double patm) {
        Statistics mensorStats = getMensorStatistics(region);
        int loggerSampleIndex = getLoggerSampleIndex(region, channel);

        PCalDataPoint dataPoint = new PCalDataPoint(loggerSampleIndex);
        dataPoint.setReferencePressureInDbar(mensorStats.getMean());
        dataPoint.setReferenceStandardDeviation(mensorStats.getStandardDeviation());

        Statistics loggerPressureStats = getLoggerStatistics(channel, loggerSampleIndex);
        dataPoint.setRawValue(loggerPressureStats.getMean());
        dataPoint.setRawStandardDeviation(loggerPressureStats.getStandardDeviation());

        if (pcalModel.hasTemperatureChannel()) {
            Statistics loggerTemperatureStats = getLoggerStatistics(getTemperatureChannel(), loggerSampleIndex);
            dataPoint.setTemperature(loggerTemperatureStats.getMean());
        }
        dataPoint.setPressureAtm(patm);
        return dataPoint;
    }

    /**
     * Pairs control region i with program region i, so both lists must be in the same order and
     * have the same count. A mean temperature above 16 marks a room-temperature program, otherwise
     * cold, and later matches overwrite earlier ones. Without temperatures it sets 22 and 2 and
     * takes the first program as room temperature.
     */
    protected void assignCalibrationRegions(int datasetId) {

        final double[] temperatures = getTemperaturesFromControlRegions(getControlRegions(datasetId));
        if (temperatures != null) {
            for (int i = 0; i < temperatures.length; i++) {
                if (temperatures[i] > 16)
                    roomTemperatureProgramRegion = programRegions.get(i);
                else
                    coldProgramRegion = programRegions.get(i);
            }
        } else {
            pcalModel.setWarmRegionTemperature(22);
            pcalModel.setColdRegionTemperature(2);
            if (!programRegions.isEmpty()) {
                roomTemperatureProgramRegion = programRegions.get(0);
            }
        }
    }

    protected List<Region> getControlRegions(int datasetId) {
        return getDataReader().retrieveRegions(datasetId, RegionType.MENSORCONTROL, datasetStartTime, datasetEndTime);
    }

    /**
     * Only when automatic temperature is on; each control region's mean goes to the cold (below
     * 16) or warm temperature, the last one of each kind winning. Without temperatures, 22 and 2
     * are used.
     */
    protected void updateCalibrationTemperature(int datasetId) {

        if (!pcalModel.useAutomaticTemperature()) {
            return;
        }

        final double[] temperatures = getTemperaturesFromControlRegions(getControlRegions(datasetId));
        if (temperatures == null || temperatures.length == 0) {
            pcalModel.setWarmRegionTemperature(22);
            pcalModel.setColdRegionTemperature(2);
            return;
        }
        for (double temperature : temperatures) {
            if (temperature < 16)
                pcalModel.setColdRegionTemperature(temperature);
            else if (temperature >= 16) {
                pcalModel.setWarmRegionTemperature(temperature);
            }
        }
    }

    /**
     * Averages the MENSOR readings just before the region end, skipping the last
     * loggerSamplesToMoveBack readings to line up with the logger plateau. For example, 10
     * readings to average, 2 to skip and 50 available use indices 38 to 47; with only 5 available,
     * indices 0 to 2 are used.
     */
    private Statistics getMensorStatistics(Region region) {
        List<Double> selection = new ArrayList<>();
        int mensorSamples = pcalModel.getNumberOfSamplesToAverage() / SubSecondPeriod.getRate(dataset.getSamplePeriod()).getSamplesPerSecond();
        List<ReferenceData> mensorData = getDataReader().getCalibrationReferenceData(CalibrationSource.MENSOR, region.getStart(),
                                                                                     region.getEnd());
        int totalSamplesToMoveBack = mensorSamples + loggerSamplesToMoveBack;

        if (totalSamplesToMoveBack > mensorData.size()) {
            totalSamplesToMoveBack = mensorData.size();
        }

        for (int j = mensorData.size() - totalSamplesToMoveBack; j < (mensorData.size() - loggerSamplesToMoveBack); j++) {
            selection.add(mensorData.get(j).getValue());
        }

        return new Statistics(selection);
    }

    /**
     * Reads numberOfSamplesToAverage samples from sampleIndex backwards, dropping NaN readings, so
     * the mean can rest on fewer samples than requested.
     */
    protected Statistics getLoggerStatistics(IRuskinChannel channel, int sampleIndex) {
        CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        List<Double> selection = new ArrayList<>();
        for (int j = 0; j < pcalModel.getNumberOfSamplesToAverage(); j++) {
            double value = store.reading(sampleIndex - j, channel);
            if (!Double.isNaN(value)) {
                selection.add(value);
            }

        }
        return new Statistics(selection);
    }

    /**
     * The plateau ends two samples before the first sample after the region end; -1 is returned
     * when no sample follows the end.
     */
    protected int getLoggerSampleIndex(Region region, IRuskinChannel channel) {
        CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        int index = store.positionAtOrAfter(region.getEnd() + 1);
        if (index >= store.size()) {
            return -1;
        }
        return index - loggerSamplesToMoveBack;
    }

    protected PCalDataPoint[] generateWarmRegionData(int datasetId) {
        if (roomTemperatureProgramRegion == null) {
            return new PCalDataPoint[] {};
        }
        return generatePlateauData(datasetId, roomTemperatureProgramRegion, RegionType.MENSORSTABLE);
    }

    protected PCalDataPoint[] generateColdRegionData(int datasetId) {
        if (temperatureChannel == null || coldProgramRegion == null) {
            return new PCalDataPoint[] {};
        }
        return generatePlateauData(datasetId, coldProgramRegion, RegionType.MENSORSTABLE);

    }

    /**
     * Turns each stable region in the window into a plateau point, then adds a final point for the
     * first pipe-off region (or vent region when there is no pipe-off) flagged as the atmospheric
     * point. Every point carries the mean barometer pressure over that pipe-off region. Returns an
     * empty array when either kind of region is missing.
     */
    protected PCalDataPoint[] generatePlateauData(int datasetId, Region region, RegionType type) {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_GENERATING_WARM_PLATEAUS);

        IRuskinChannel channel = getRawPressureChannel();

        List<PCalDataPoint> dataPoints = new ArrayList<>();
        PCalDataPoint dataPoint = null;

        long startTime = region.getStart();
        long endTime = region.getEnd();
        List<Region> stableRegions = getDataReader().retrieveRegions(datasetId, type, startTime, endTime);
        List<Region> pipeOffRegions = getRegions(datasetId, RegionType.MENSORPIPEOFF, startTime, endTime);

        if (pipeOffRegions.isEmpty()) {
            pipeOffRegions = getRegions(datasetId, RegionType.MENSORVENT, startTime, endTime);
        }

        if (stableRegions.isEmpty()) {
            LOG.error("There are no stable mensor regions! This may not be a pcal file");
            return new PCalDataPoint[] {};
        }

        if (pipeOffRegions.isEmpty()) {
            LOG.error("There are no PIPE OFF regions! This may not be a pcal file");
            return new PCalDataPoint[] {};
        }

        Region pipeOffRegion = pipeOffRegions.get(0);
        double patm = getAverageBarometerValue(pipeOffRegion);

        for (Region stableRegion : stableRegions) {
            dataPoint = generatePcalDataPointFromRegion(stableRegion, channel, patm);
            // When two neighbouring plateaus differ by less than 1 dbar in reference pressure, the
            // earlier one is replaced by the later; for example 100.2 followed by 100.9 keeps only
            // 100.9.
            if (!dataPoints.isEmpty() && Math.abs(dataPoint.getReferencePressureInDbar() - dataPoints.get(dataPoints.size() - 1).getReferencePressureInDbar()) < 1) {
                dataPoints.remove(dataPoints.size() - 1);
            }
            dataPoints.add(dataPoint);
        }

        dataPoint = generatePcalDataPointFromRegion(pipeOffRegion, channel, patm);
        dataPoint.setPressureAtmRegion(true);
        dataPoints.add(dataPoint);
        return dataPoints.toArray(new PCalDataPoint[dataPoints.size()]);
    }

    protected List<Region> getRegions(int datasetId, RegionType type, long start, long end) {
        return getDataReader().retrieveRegions(datasetId, type, start, end);
    }

    protected RSKDBReader getDataReader() {
        return dataset.getDataReader();
    }

    protected List<ReferenceData> getReferenceData(CalibrationSource source, Region region) {
        if (region == null) {
            return Collections.emptyList();
        }
        return getDataReader().getCalibrationReferenceData(source,
                                                           region.getStart(),
                                                           region.getEnd());
    }

    protected List<ReferenceData> getReferenceData(CalibrationSource source, Region region, double offset) {
        if (region == null) {
            return Collections.emptyList();
        }
        return getDataReader().getCalibrationReferenceData(source,
                                                           offset,
                                                           region.getStart(),
                                                           region.getEnd());
    }

    /**
     * Builds one point per TCALSTABLE region that has bath temperature, raw pressure and PAtm
     * data: the mean bath temperature, the mean raw pressure (as both raw and calculated value)
     * and the mean PAtm, with 10 used when that mean is not finite.
     */
    protected PCalDataPoint[] generateTemperatureCorrectionDataData(int datasetId) {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_GENERATING_TCAL_PLATEAUS);
        List<PCalDataPoint> infoArray = new ArrayList<>();
        List<Double> selection = new ArrayList<>();
        List<Region> stableRegions = getDataReader().retrieveRegions(datasetId, RegionType.TCALSTABLE, 0, 0);
        for (Region region : stableRegions) {
            selection.clear();
            List<ReferenceData> tcalData = getReferenceData(CalibrationSource.TCAL_TEMP,
                                                            region);
            List<ReferenceData> tcalRawPressureData = getReferenceData(CalibrationSource.DUT_TCOMP_PRES,
                                                                       region);
            List<ReferenceData> tcalPatmData = getReferenceData(CalibrationSource.TCAL_PATM,
                                                                region);
            if (tcalData == null || tcalData.isEmpty() || tcalPatmData == null || tcalPatmData.isEmpty() || tcalRawPressureData == null || tcalRawPressureData.isEmpty()) {
                continue;
            }
            PCalDataPoint info = new PCalDataPoint();
            info.setEnabled(true);
            for (int j = 0; j < tcalData.size(); j++) {
                selection.add(tcalData.get(j).getValue());
            }
            Statistics bathTemp = new Statistics(selection);
            info.setTemperature(bathTemp.getMean());

            selection.clear();

            for (int j = 0; j < tcalRawPressureData.size(); j++) {
                selection.add(tcalRawPressureData.get(j).getValue());
            }
            Statistics stats = new Statistics(selection);
            info.setRawValue(stats.getMean());
            info.setCalculatedValue(stats.getMean());

            double atmPressure = getAverageATMPressure(tcalPatmData);
            if (!Double.isFinite(atmPressure))
                atmPressure = 10;
            info.setPressureAtm(atmPressure);

            infoArray.add(info);
        }
        return infoArray.toArray(new PCalDataPoint[infoArray.size()]);
    }

    private double getAverageATMPressure(List<ReferenceData> tcalPatmData) {
        List<Double> results = new ArrayList<>();
        for (ReferenceData value : tcalPatmData) {
            results.add(value.getValue());
        }
        Statistics patmStats = new Statistics(results);
        return patmStats.getMean();
    }

    /**
     * Mean conductivity over the 30 samples before the first sample at or after the end of the
     * cold program's first pipe-off region, searched from the last cold plateau's index. Needs at
     * least one cold plateau point, since the last element is read directly.
     */
    private double getAverageConductivityForColdWater(int datasetId) {
        if (coldProgramRegion == null) {
            return Double.NaN;
        }
        List<Region> regions = getRegions(datasetId,
                                          RegionType.MENSORPIPEOFF,
                                          coldProgramRegion.getStart(),
                                          coldProgramRegion.getEnd());
        if (regions.isEmpty()) {
            return Double.NaN;
        }
        int end = pcalModel.getAllColdRegionPoints()[pcalModel.getAllColdRegionPoints().length - 1].getIndex();
        CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        Region region = regions.get(0);
        for (int i = end; i < store.size(); i++) {
            if (store.timeAt(i) >= region.getEnd()) {
                end = i;
                break;
            }
        }

        int start = end - 30;
        Statistics stats = new Statistics(getConductivityData(start, end));
        return stats.getMean();
    }

    /**
     * Mean conductivity over the 30 samples before the last warm plateau's index; the warm point
     * array must not be empty.
     */
    private double getAverageConductivityForWarmWater() {
        int end = pcalModel.getAllWarmRegionPoints()[pcalModel.getAllWarmRegionPoints().length - 1].getIndex();
        int start = end - 30;
        Statistics stats = new Statistics(getConductivityData(start, end));
        return stats.getMean();
    }

    /**
     * Returns the first index from startIndex whose time is strictly after the given time, or -1.
     */
    private int getChannelIndexFromTime(long time, int startIndex) {
        CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        for (int i = startIndex; i < store.size(); i++) {
            if (store.timeAt(i) > time) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Readings from start to end (exclusive) with NaN values kept; an empty store gives an empty
     * list.
     */
    private List<Double> getConductivityData(int start, int end) {
        L2RuskinChannel channel = getRawConductivityChannel();
        CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        List<Double> data = new ArrayList<>();
        if (store.size() == 0) {
            return data;
        }
        for (int i = start; i < end; i++) {
            data.add(store.reading(i, channel));
        }
        return data;
    }

    /**
     * Walks the regions in order and stops at the first whose MENSOR mean is below the previous
     * one. It then keeps the sublist from the region before that drop up to, but not including,
     * the last region. For example, means 10, 20, 30, 25, 15 give the regions with 30 and 25. With
     * no drop, the whole list is returned.
     */
    private List<Region> getDepressurizingStabilityRegions(List<Region> fullCalibrationRun) {
        Statistics max = null;
        for (Region region : fullCalibrationRun) {
            Statistics mensor = calculateMensorStatistics(region);
            if (max == null) {
                max = mensor;
                continue;
            }
            if (mensor.getMean() < max.getMean()) {
                fullCalibrationRun = fullCalibrationRun.subList(fullCalibrationRun.indexOf(region) - 1, fullCalibrationRun.size() - 1);
                break;
            }
            max = mensor;
        }
        return fullCalibrationRun;
    }

    /**
     * On first use, the Mensor source list is copied into the file. The first source is taken as
     * the downloaded one. Reference barometers are left out: a barometer source in the file counts
     * as holding the barometer's readings, which addBarometerData adds under a source of its own.
     */
    protected PcalSource getDownloadSource() {
        List<PcalSource> sources = mensorManager.getSources().stream().filter(source -> !source.isReferenceBarometer())
                                                .collect(Collectors.toList());
        List<PcalSource> downloadedSources = getDataReader().getPcalSources();
        // The copied sources are also added to the returned list, so get(0) gives the first of
        // them; if neither list has an entry, get(0) throws IndexOutOfBoundsException, which run()
        // catches.
        if (downloadedSources.isEmpty()) {
            getDataReader().addPcalSources(sources);
            downloadedSources.addAll(sources);
        }
        return downloadedSources.get(0);
    }

    public PCalModel getPcalPageInfo() {
        return pcalModel;
    }

    public int getPcalSelectedChannelIndex() {
        return selectedChannelIndex;
    }

    /**
     * Fills the list only while it is empty, so repeated calls return the same list and keep
     * hasSupportedPcalChannels in step with it.
     */
    public List<L2RuskinChannel> getPcalSupportedChannels() {
        if (supportedPcalChannels.isEmpty()) {
            for (L2RuskinChannel channel : dataset.getChannels()) {

                if (channel.isPressureChannel()) {
                    supportedPcalChannels.add(channel);
                    hasSupportedPcalChannels = true;
                }
            }
        }
        return supportedPcalChannels;
    }

    public String[] getPressureRatingOptions() {
        if (ratings == null) {
            ratings = new String[PCalDeadweightValues.values().length];
            for (int i = 0; i < ratings.length; i++) {
                ratings[i] = PCalDeadweightValues.values()[i].getText();
            }
        }
        // A clone is returned so callers cannot change the cached array.
        return ratings.clone();
    }

    /**
     * findAny().get() throws NoSuchElementException when no raw conductivity channel exists, which
     * is turned into null.
     */
    public L2RuskinChannel getRawConductivityChannel() {
        try {
            return dataset.getL2RawChannels()
                    .stream()
                    .filter(c -> c.isRawConductivityChannel())
                    .findAny()
                    .get();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Uses the position of the first pressure channel among the measured channels as a position in
     * the raw channel list, so the two lists must be in the same order; null when there is no
     * pressure channel.
     */
    protected L2RuskinChannel getRawPressureChannel() {
        L2RuskinChannel channel = null;
        int i = 0;
        for (IRuskinChannel presChan : dataset.getMeasuredChannels()) {
            if (presChan.isPressureChannel()) {
                channel = (L2RuskinChannel) dataset.getAllRawChannels().get(i);
                break;
            }
            i++;
        }
        return channel;
    }

    public int getSupportedChannelSelectionIndex() {
        return pcalChannelComboSelectionIndex;
    }

    public L2RuskinChannel getTemperatureChannel() {

        return temperatureChannel;
    }

    /**
     * Mean logger temperature for each region, in list order. Each scan starts at sample 0 and
     * stops at the first sample past the region end, which assumes the store is in time order.
     * Returns null when there are no regions or no temperature channel.
     */
    protected double[] getTemperaturesFromControlRegions(List<Region> list) {
        if (list == null || list.isEmpty() || temperatureChannel == null) {
            return null;
        }
        double[] temperatures = new double[list.size()];
        CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        int index = 0;
        for (Region region : list) {
            List<Double> temp = new ArrayList<>();
            for (int i = 0; i < store.size(); i++) {
                long time = store.timeAt(i);
                if (time >= region.getStart() && time <= region.getEnd()) {
                    double value = store.reading(i, temperatureChannel);
                    if (!Double.isNaN(value)) {
                        temp.add(value);
                    }
                } else if (time > region.getEnd()) {
                    break;
                }
            }
            Statistics stats = new Statistics(temp);
            temperatures[index] = stats.getMean();
            index++;
        }
        return temperatures;
    }

    /**
     * Keeps stable regions from the listed sources whose time2 minus time1 is at least 5000.
     */
    private List<MensorRegion> getValidStabilityRegions(List<MensorRegion> stableRegions) {
        List<MensorRegion> validRegions = new ArrayList<>();
        for (MensorRegion region : stableRegions) {
            if (!sourceIDList.contains(region.getSourceID())) {
                continue;
            }
            if (region.getTime2() - region.getTime1() < 5000) {
                continue;
            }
            validRegions.add(region);
        }
        return validRegions;
    }

    public boolean hasColdWaterRegion() {
        if (coldProgramRegion != null) {
            return true;
        }
        return false;
    }

    public boolean hasSupportedPcalChannels() {
        return hasSupportedPcalChannels;
    }

    protected void initializeStartAndEndTimes() {

        datasetStartTime = dataset.getFirstSampleTime();
        datasetEndTime = dataset.getLastSampleTime();
    }

    /**
     * Only channels whose calibration needs correction get a temperature channel. The temperature
     * order, or the reference voltage order when it is negative, selects an entry in the
     * correction channel indices. Entries below 1 leave temperatureChannel null; otherwise the
     * entry minus one is the channel position.
     */
    protected void initializeTemperatureChannel() {
        IL2Calibration calibration = dataset.getChannel(selectedChannelIndex)
                .getCalibration();
        if (calibration.isCorrectionRequired()) {
            int index = dataset.getChannel(selectedChannelIndex).getTemperatureOrder();
            if (index < 0) {
                index = dataset.getChannel(selectedChannelIndex).getReferenceVoltageOrder();
            }
            if (calibration.getCorrectionChannelIndices()[index] < 1) {
                return;
            }
            temperatureChannel = dataset.getChannel(calibration.getCorrectionChannelIndices()[index] - 1);
        }
    }

    protected boolean isGenerateNewData() {
        return generateNewData;
    }

    public boolean isProcessing() {
        return isGenerateNewData();
    }

    private void populateColdResults(int datasetId, ConductivityTest.Results result) {
        long startTime = coldProgramRegion.getStart();
        long endTime = coldProgramRegion.getEnd();
        populateResults(datasetId, result, startTime, endTime);
    }

    /**
     * Also opens the MENSOR database connection as a side effect; returns false when that fails,
     * even if the file holds data.
     */
    protected boolean hasMensorData() {
        if (!setupMensorDataBaseManager()) {
            return false;
        }

        List<ReferenceData> mensorData = getDataReader().getCalibrationReferenceData(CalibrationSource.MENSOR,
                                                                                     dataset.getFirstSampleTime(),
                                                                                     dataset.getLastSampleTime());
        return !mensorData.isEmpty();
    }

    /**
     * Imports reference data in order: MENSOR programs, then barometer data if no barometer source
     * exists, then TCal data if correction is needed, a temperature channel exists and no
     * DUT_TCOMP_PRES source exists. Only a MENSOR failure sets stop and skips the rest; the other
     * failures show a message and carry on.
     */
    protected void populateDatabase(int datasetId) {

        if (!addMensorData()) {
            LOG.error("Failed to add mensor data to the RSK file");
            showMissingReferenceDataDialog("Unable to locate reference data from the mensor");
            stop = true;
        }

        if (!stop) {
            if (!doesSourceExist(CalibrationSource.MENSOR_BAROMETER)) {
                if (!addBarometerData()) {
                    LOG.error("Failed to add barometer data to the RSK file");
                    showMissingReferenceDataDialog("Unable to locate reference data from the barometer");
                }
            }
        }

        if (!stop && dataset.getChannel(selectedChannelIndex)
                .getCalibration()
                .isCorrectionRequired()) {
            if (temperatureChannel != null) {
                if (!doesSourceExist(CalibrationSource.DUT_TCOMP_PRES)) {
                    if (!addTcompData()) {
                        LOG.error("Failed to add tcomp data to the RSK file");
                        showMissingReferenceDataDialog("Unable to locate TCal data for the calibration");
                    }
                }
            }
        }
    }

    /**
     * For each stable region in the depressurizing part of the run, compares the mean conductivity
     * with the result's average. It records the largest absolute difference and counts regions
     * whose difference exceeds ConductivityTest.getThreshold().
     */
    private void populateResults(int datasetId, ConductivityTest.Results result, long start, long end) {
        L2RuskinChannel channel = getRawConductivityChannel();
        List<Region> stableRegions = getRegions(datasetId, RegionType.MENSORSTABLE, start, end);
        int outlierCount = 0;
        stableRegions = getDepressurizingStabilityRegions(stableRegions);
        for (Region region : stableRegions) {
            Statistics stats = calculateChannelStatistics(region, channel);
            double value = Math.abs(stats.getMean() - result.getAverage());
            result.setMaximimOutOfRangeValue(Math.max(result.getMaximimOutOfRangeValue(),
                                                      value));
            if (value > ConductivityTest.getThreshold()) {
                outlierCount += 1;
            }
        }
        result.setNumberOfOutliers(outlierCount);
        result.setExecuted(true);
    }

    private void populateWarmResults(int datasetId, ConductivityTest.Results result) {
        long startTime = roomTemperatureProgramRegion.getStart();
        long endTime = roomTemperatureProgramRegion.getEnd();
        populateResults(datasetId, result, startTime, endTime);
    }

    /**
     * Concatenates barometer readings over every TCal marker window, with a progress message per
     * marker. When nothing is found it queues an error dialog on the display thread and still
     * returns the empty list.
     */
    private List<ReferenceData> retrievePatmDataFromMensor(TcalCalibration calibration, int barometerId) {
        List<ReferenceData> data = new ArrayList<>();
        int marker = 0;
        for (TcalMarker tcalMarker : calibration.getMarkers()) {
            marker += 1;
            getDataReader().fireIOProgress(
                                           IOProgressEventType.PCAL_PROGRESS_DETAIL,
                                           NLS.bind(Messages.PcalProgress_TCAL_BAROMETER, marker, calibration.getMarkers().size()));
            data.addAll(mensorManager.getData(tcalMarker.getStartTime(),
                                              tcalMarker.getEndTime(),
                                              barometerId));
        }
        if (data.isEmpty()) {
            LOG.error("Missing barometer data for TCal immersion!");
            RuntimeException e = new RuntimeException("Missing barometer data for source " + barometerId);
            Display.getDefault()
                    .asyncExec(() -> ErrorDialog.openError(Display.getDefault().getActiveShell(),
                                                           "Missing barometer data",
                                                           "Missing barometer data for Tcal calibration",
                                                           createMultiStatus("Missing barometer data for source " + barometerId, e)));
        }
        return data;
    }

    protected void populateTemperatureRegions(int datasetId) {
        // Hook for subclasses; does nothing here
    }

    @Override
    public void run() {
        // With no pressure channel the flag is cleared right away so waiters are released.
        if (supportedPcalChannels == null || supportedPcalChannels.isEmpty()) {
            setGenerateNewData(false);
            return;
        }
        try {
            initializeStartAndEndTimes();
            // Factory calibration tables are set up before any reference data or regions are
            // written.
            getDataReader().initializeFactoryCalibrationTables();
            long started = System.currentTimeMillis();
            populateTemperatureRegions(dataset.getId());
            long regionsDone = System.currentTimeMillis();
            populateDatabase(dataset.getId());
            long databaseDone = System.currentTimeMillis();
            generatePcalData(dataset.getId());
            LOG.info(String.format("PCal preparation: regions %d ms, reference data %d ms, calibration tables %d ms",
                                   regionsDone - started, databaseDone - regionsDone, System.currentTimeMillis() - databaseDone));
        } catch (RuntimeException e) {
            LOG.error("Pressure calibration initialization failed: " + e.getMessage(), e);
            UserNotification.error("Pressure calibration setup failed",
                                   "The PCal data could not be fully prepared, so the calibration tables may be incomplete. See ruskin.log for details.");
        } finally {
            // Cleared in finally so isProcessing turns false and waiters wake even after a
            // failure.
            setGenerateNewData(false);
        }
    }

    /**
     * Without a raw conductivity channel the model gets a test constructed with false. Otherwise
     * warm results are always filled in, and cold results only when a cold program exists.
     */
    private void runConductivityTest(int datasetId) {
        if (getRawConductivityChannel() == null) {
            ConductivityTest test = new ConductivityTest(false);
            pcalModel.setConductivityTest(test);
            return;
        }
        ConductivityTest test = new ConductivityTest(true);
        test.getWarmWaterResults().setAverage(getAverageConductivityForWarmWater());

        populateWarmResults(datasetId, test.getWarmWaterResults());
        if (coldProgramRegion != null) {
            test.getColdWaterResults().setAverage(getAverageConductivityForColdWater(datasetId));
            populateColdResults(datasetId, test.getColdWaterResults());
        }

        pcalModel.setConductivityTest(test);
    }

    public void scheduleStop() {
        stop = true;
    }

    protected void showMissingReferenceDataDialog(String message) {
        UserNotification.error("Missing reference data",
                               String.format("%s for the period %s - %s", message,
                                             TimeUtils.formatInstantForHistoryEntry(datasetStartTime),
                                             TimeUtils.formatInstantForHistoryEntry(datasetEndTime)));
    }

    /**
     * Clearing the flag calls notifyAll on this object, waking threads that wait on this object's
     * monitor for processing to finish.
     */
    protected void setGenerateNewData(boolean generateNewData) {
        this.generateNewData = generateNewData;
        if (!generateNewData) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public void setPcalPageInfo(PCalModel pcalPageInfo) {
        this.pcalModel = pcalPageInfo;
    }

    /**
     * Reuses an open connection and otherwise asks MensorDatabaseManager for one; false when still
     * not open.
     */
    protected boolean setupMensorDataBaseManager() {
        if (mensorManager == null || !mensorManager.isConnectionOpen()) {
            mensorManager = MensorDatabaseManager.get();
        }
        if (mensorManager == null || !mensorManager.isConnectionOpen()) {
            return false;
        }
        return true;
    }

    /**
     * Stores every MENSOR reading over the dataset span in the model, where getReference later
     * averages it for edited plateaus.
     */
    protected void populateReferenceData(int datasetId) {
        List<ReferenceData> mensorData = getDataReader().getCalibrationReferenceData(CalibrationSource.MENSOR,
                                                                                     dataset.getFirstSampleTime(),
                                                                                     dataset.getLastSampleTime());
        pcalModel.setReferenceData(mensorData);
    }

    /**
     * Only with automatic plateaus: warm points, then, when a temperature channel exists, TCal
     * correction points and cold points, then PAtm for both regions, the hump test and the
     * conductivity test. With no warm points it stores an empty array and stops there.
     */
    public void updatePlateaus(int datasetId) {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_GENERATING_PLATEAUS);
        populateReferenceData(datasetId);

        if (pcalModel.useAutomaticPlateaus()) {
            PCalDataPoint[] warmRegionData = generateWarmRegionData(datasetId);
            if (warmRegionData == null || warmRegionData.length == 0) {
                warmRegionData = new PCalDataPoint[] {};
                pcalModel.setWarmRegionPoints(warmRegionData);
                return;
            }
            pcalModel.setWarmRegionPoints(warmRegionData);
            pcalModel.initializeWarmRegionSelections();
            if (temperatureChannel != null) {
                PCalDataPoint[] temperatureCorrectionInformation = generateTemperatureCorrectionDataData(datasetId);

                if (temperatureCorrectionInformation == null || warmRegionData.length == 0) {
                    temperatureCorrectionInformation = new PCalDataPoint[] {};
                }
                pcalModel.setTemperatureCorrectionPoints(temperatureCorrectionInformation);
                pcalModel.initializeTemperatureCorrectionSelection();

                PCalDataPoint[] coldRegionData = generateColdRegionData(datasetId);
                if (coldRegionData == null || warmRegionData.length == 0) {
                    coldRegionData = new PCalDataPoint[] {};
                }
                pcalModel.setAllColdRegionPoints(coldRegionData);
                pcalModel.initializeColdRegionSelections();
            }
            double patm = calculateWarmRegionPatm();
            // Rounds to four decimals through an English-locale string so the decimal point parses
            // back; for example 10.123456 becomes 10.1235, and NaN becomes 0.
            patm = Double.parseDouble(String.format(Locale.ENGLISH, "%.4f", Double.isFinite(patm) ? patm : 0));
            pcalModel.setPatmWarmRegion(patm);

            patm = calculateColdRegionPatm();
            patm = Double.parseDouble(String.format(Locale.ENGLISH, "%.4f", Double.isFinite(patm) ? patm : 0));
            pcalModel.setPatmColdRegion(patm);

            generateCalibrationHumpBackTestData();
            runConductivityTest(datasetId);

        }

    }

    /**
     * Accepts a control window only when the standard deviation of the channel's raw values over
     * it is at least 0.003, meaning pressure actually changed. The iterator is wrapped as an
     * Iterable so it can be streamed once.
     */
    protected boolean validControlData(MensorRegion region, L2RuskinChannel channel) {
        SampleCache cache = LruCache.getDirectDataCache(dataset);
        Iterator<Sample> samples = cache.getSamplesByTime(region.getTime1(), region.getTime2());
        Iterable<Sample> iterable = () -> samples;

        List<Double> selection = StreamSupport.stream(iterable.spliterator(), false)
                .filter(s -> s != null)
                .map(s -> dataset.getChannel(selectedChannelIndex).calculateRaw(dataset, s))
                .collect(Collectors.toList());

        Statistics stats = new Statistics(selection);

        if (stats.getStandardDeviation() >= 0.003) {
            return true;
        }

        return false;
    }

    /**
     * Order matters only in that the correction step may recompute its head first; all three read
     * the temporary calibration set by calculateCoefficients.
     */
    public void calculateResiduals(int datasetId) {
        calculateCoreResiduals();
        calculateTempResiduals();
        calculateCorrectionResiduals(datasetId);
    }

    /**
     * For enabled points with a finite raw value, once coefficients exist, the calibrated logger
     * pressure over the point's window is compared with reference plus core head. For example, an
     * error of 0.05 dbar on a rating of 100 gives 0.05 percent of full scale. Other points have
     * their errors reset.
     */
    private void calculateCoreResiduals() {
        for (PCalDataPoint point : pcalModel.getCoreSelectionPoints()) {
            if (point.isEnabled() && Double.isFinite(point.getRawValue()) && pcalModel.hasCalculatedCoefficients()) {
                Region r = buildRegion(point.getIndex());

                double correctedPressure = getAverageLoggerPressureValue(r);
                point.setCalculatedValue(correctedPressure);
                double errorInDbar = correctedPressure - (point.getReferencePressureInDbar() + pcalModel.getCoreHeadValue());

                double errorInFS = (errorInDbar / pcalModel.getPressureRating()) * 100;
                point.setErrorInDbarCorrected(errorInDbar);
                point.setErrorInPercentFullScaleCorrected(errorInFS);
            } else {
                point.resetErrors();
            }
        }
    }

    /**
     * First pass: mean error of calibrated pressure against PAtm over the selected TCal points,
     * taken as the bath head. Second pass: each point's error against PAtm plus that head, in dbar
     * and in percent of full scale.
     */
    private void calculateTempResiduals() {
        List<Double> values = new ArrayList<>();
        for (PCalDataPoint point : pcalModel.getTemperatureCorrectionSelectedPoints()) {
            double correctedPressure = calculatePressureValue(point.getRawValue(), point.getTemperature());
            point.setCalculatedValue(correctedPressure);
            double errorInDbar = correctedPressure - point.getPressureAtm();
            values.add(errorInDbar);
        }

        Statistics stats = new Statistics(values);
        double tcalBathHeadValue = stats.getMean();
        for (PCalDataPoint point : pcalModel.getTemperatureCorrectionSelectedPoints()) {
            double correctedPressure = calculatePressureValue(point.getRawValue(), point.getTemperature());
            double errorInDbar = correctedPressure - (point.getPressureAtm() + tcalBathHeadValue);
            double errorInFS = (errorInDbar / pcalModel.getPressureRating()) * 100;
            point.setErrorInDbarCorrected(errorInDbar);
            point.setErrorInPercentFullScaleCorrected(errorInFS);
            values.add(errorInDbar);
        }
    }

    /**
     * Mean of calibrated logger pressure minus reference over enabled, non-atmospheric cold
     * points; skipped points have their errors reset.
     */
    protected double calculateColdWaterHeadValue() {
        List<Double> values = new ArrayList<>();

        for (PCalDataPoint point : pcalModel.getColdRegionSelectedPoints()) {
            if (point.isEnabled() && !point.isPressureAtmRegion()) {
                Region r = buildRegion(point.getIndex());
                double correctedPressure = getAverageLoggerPressureValue(r);
                double head = correctedPressure - point.getReferencePressureInDbar();
                values.add(head);
            } else {
                point.resetErrors();
            }
        }
        Statistics stats = new Statistics(values);

        return stats.getMean();
    }

    /**
     * Like the cold head, over the correction points, also skipping points with an index below 1.
     */
    protected double calculateCorrectionHeadValue(int datasetId) {
        List<Double> values = new ArrayList<>();

        for (PCalDataPoint point : pcalModel.getCorrectionSelectionPoints()) {
            if (point.isEnabled() && !point.isPressureAtmRegion()) {
                if (point.getIndex() < 1) {
                    continue;
                }
                Region r = buildRegion(point.getIndex());
                double correctedPressure = getAverageLoggerPressureValue(r);

                double head = correctedPressure - point.getReferencePressureInDbar();
                values.add(head);

            } else if (!point.isEnabled()) {
                point.resetErrors();
            }
        }
        Statistics stats = new Statistics(values);
        return stats.getMean();
    }

    private void calculateCorrectionResiduals(int datasetId) {
        if (pcalModel.useAutomaticHead()) {
            pcalModel.setCorrectionHead(calculateCorrectionHeadValue(datasetId));
        }

        for (PCalDataPoint point : pcalModel.getCorrectionSelectionPoints()) {
            if (point.isEnabled() && point.getIndex() >= 1) {
                Region r = buildRegion(point.getIndex());
                double correctedPressure = getAverageLoggerPressureValue(r);
                point.setCalculatedValue(correctedPressure);
                double errorInDbar = correctedPressure - (point.getReferencePressureInDbar() + pcalModel.getCorrectionHeadValue());

                double errorInFS = (errorInDbar / pcalModel.getPressureRating()) * 100;
                point.setErrorInDbarCorrected(errorInDbar);
                point.setErrorInPercentFullScaleCorrected(errorInFS);
            }
        }
    }

    /**
     * Window of numberOfSamplesToAverage samples ending at index. For example, with 80 samples and
     * index 500 it spans the times of samples 420 to 500. Falls back to the whole dataset span
     * when there is no pressure channel, the index is not past the average size, or the index is
     * beyond the store.
     */
    private Region buildRegion(int index) {
        L2RuskinChannel channel = getRawPressureChannel();
        if (channel == null)
            return new Region(-1, datasetStartTime, datasetEndTime);

        CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        boolean notEnoughSamples = index <= pcalModel.getNumberOfSamplesToAverage() || store.size() < index;
        if (notEnoughSamples) {
            return new Region(-1, datasetStartTime, datasetEndTime);
        }
        long regionEnd = store.timeAt(index);

        long regionStart = store.timeAt(index - pcalModel.getNumberOfSamplesToAverage());

        return new Region(-1, regionStart, regionEnd);
    }

    /**
     * The temporary calibration is set on the channel before the head is computed, because the
     * head and residuals convert logger pressure through calculatePressureValue, which reads that
     * calibration. The head is then added to the first core coefficient.
     */
    public void calculateCoefficients(int datasetId) {
        updateCalibrationTemperature(datasetId);
        pcalModel.calculateCoefficients();
        IL2Calibration calibration = pcalModel.getCalibration();
        dataset.getChannel(selectedChannelIndex).setTemporaryCalibration(calibration);

        if (pcalModel.useAutomaticHead()) {
            double head = calculateCoreHeadValue(datasetId);
            pcalModel.setCoreHead(head);
        }

        double[] c = calibration.getCoreCoefficients();
        c[0] += pcalModel.getCoreHeadValue();
        calibration.setCoreCoefficients(c);

        pcalModel.setCalibration(calibration);
        calculateResiduals(datasetId);
    }

    /**
     * Refreshes every warm and cold point from the sample store, then refits, so edits to point
     * indices are reflected in the coefficients.
     */
    public void updateStatsForAllPoints(int datasetId) {
        for (PCalDataPoint data : pcalModel.getAllWarmRegionPoints()) {
            updateStats(data);
        }

        for (PCalDataPoint data : pcalModel.getAllColdRegionPoints()) {
            updateStats(data);
        }
        calculateCoefficients(datasetId);
    }

    /**
     * Recomputes a point from the numberOfSamplesToAverage samples ending at its index: raw mean
     * and spread, mean temperature, and the mean reference over the same time span. The first
     * sample read sets the end time and each later one overwrites the start time, so the start is
     * that of the oldest sample. A NaN pressure reading resets the point instead.
     */
    public void updateStats(PCalDataPoint dataPoint) {
        try {
            int sampleIndex = dataPoint.getIndex();
            IRuskinChannel channel = dataset.getRawChannel(pcalModel.getChannelIndex());

            CalibrationSampleStore store = dataset.getCalibrationSampleStore();

            long referenceEndTime = 0;
            long referenceStartTime = 0;

            if (sampleIndex < pcalModel.getNumberOfSamplesToAverage()) {
                return;
            }
            List<Double> selection = new ArrayList<>();
            List<Double> temperatureSelection = new ArrayList<>();

            for (int j = 0; j < pcalModel.getNumberOfSamplesToAverage(); j++) {
                double value = store.reading(sampleIndex - j, channel);
                if (Double.isNaN(value)) {
                    dataPoint.reset(dataPoint.isEnabled());
                    return;
                }
                selection.add(value);
                temperatureSelection.add(store.reading(sampleIndex - j, temperatureChannel));

                if (referenceEndTime == 0) {
                    referenceEndTime = store.timeAt(sampleIndex - j);
                } else {
                    referenceStartTime = store.timeAt(sampleIndex - j);
                }
            }
            Statistics results = new Statistics(selection);
            Statistics temperatureStats = new Statistics(temperatureSelection);

            double avg = results.getMean();
            double std = results.getStandardDeviation();

            double reference = getReference(referenceStartTime, referenceEndTime);

            dataPoint.setRawValue(avg);
            dataPoint.setTemperature(temperatureStats.getMean());
            dataPoint.setRawStandardDeviation(std);
            dataPoint.setReferencePressureInDbar(reference);

        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Mean of finite reference readings with timestamps inside the window, inclusive; NaN when the
     * model holds no reference data.
     */
    protected double getReference(long startTime, long endTime) {
        List<ReferenceData> referenceData = pcalModel.getReferenceData();

        if (referenceData == null || referenceData.isEmpty()) {
            return Double.NaN;
        }
        List<Double> samples = new ArrayList<>();
        for (ReferenceData data : referenceData) {
            if (Double.isFinite(data.getValue()) && data.getTstamp() >= startTime && data.getTstamp() <= endTime) {
                samples.add(data.getValue());
            }
        }
        Statistics referenceStats = new Statistics(samples);
        return referenceStats.getMean();
    }

}
