package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.PopulateCalibrationTables;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.gen4.oph.OpHDriftCalculator;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RSKDBReader extends AbstractFileDataReader {

    private static final Logger LOG = Logger.getLogger(RSKDBReader.class);

    //////////////////////////// Fields /////////////////////////////////

    protected boolean hasTideChannel = false;
    protected boolean hasWaveChannels = false;

    protected Long lastEnd;
    protected Long lastStart;
    protected int[] storedChannelIndicesIncludingWaves;

    private DownloadProperties properties;

    private void populateOpHDriftChannels(int instrumentId) {
        OpHDriftCalculator.populateChannels(dataset, instrumentId,
                (type, data) -> notifyIOProgressListeners(new IOProgressEvent(this, type, data)),
                channel -> addMissingChannelsToDB(dataset.getId(), instrumentId, channel));
    }

    private void populateTideChannels(int instrumentId) {
        if (dataset.loadPlotView() && !dataset.getDBVersion().isEarlierThan(DBVersion.V_1_13_0)
                && !hasTideChannel && dataset.hasTideSampling()) {
            addMissingTideChannels(instrumentId);
        }
    }

    private void populateWaveChannels(int instrumentId) {
        if (dataset.loadPlotView() && !dataset.getDBVersion().isEarlierThan(DBVersion.V_1_13_0)
                && !hasWaveChannels && dataset.hasWaveSampling()) {
            addMissingWaveChannels(instrumentId);
        }
    }

    // When BPR zero is sampled and no drift channel exists yet, create the drft00 channel
    private void populateDriftChannels(int instrumentId) {
        if (dataset.isBPRzero() && dataset.getChannels().stream().noneMatch(c -> c.isDriftChannel())) {
            addDriftChannel(dataset.getId(), instrumentId);
        }
    }

    /**
     * drft00 channel is generated only for Baro and Marine. and this channel is not present by default
     *
     * @param datasetId    DeploymentId or datasetId for an rsk
     * @param instrumentId Id of the instrument
     */
    protected void addDriftChannel(final int datasetId, final int instrumentId) {
        List<L2RuskinChannel> marineChannels = dataset.getChannels().stream()
                .filter(ch -> ch.isDerivedBPRPressureChannel() && !ch.isBarometerPressureChannel())
                .collect(Collectors.toList());
        L2RuskinChannel barometerChannel = (L2RuskinChannel) dataset.getChannels().stream()
                .filter(ch -> ch.isBarometerPressureChannel())
                .findFirst().orElse(null);
        // A drift channel needs both a marine pressure source and a barometer; without either, no
        // channel is added and no drift data is written.
        if (marineChannels.isEmpty() || barometerChannel == null) { // no marine and baro channels present, no drft00
            return;
        }
        // One drift channel is created for each marine pressure channel, and all of them reference
        // the same first barometer channel found.
        for (L2RuskinChannel marineChannel : marineChannels) {

            com.jalrivio.ruskin.data.logger2.dataset.Channel ch =
                    com.jalrivio.ruskin.data.logger2.dataset.Channel.get("drft00");
            L2RuskinChannel channel = new L2RuskinChannel(ch.getKey());
            // The new channel takes the next free index, one past the current channel count. It is
            // added to the dataset inside the loop, so each marine channel gets a distinct index.
            channel.setIndex(dataset.getChannelCount() + 1);
            // Keys take the form "<index>: <name>", matching the index just assigned.
            channel.setKey(channel.getIndex() + ": " + ch.getName());
            channel.setStatusBits((1 << 2) | (1 << 3));
            IL2Calibration cal = channel.getTemporaryCalibration();
            double[] c = cal.getCoreCoefficients();
            double[] x = cal.getCorrectionCoefficients();
            int[] n = cal.getCorrectionChannelIndices();

            // The correction index slots are taken from the equation's declared order, so the
            // marine pressure channel and the barometer land in the positions the drift equation
            // reads.
            n[Equation.get(cal.getEquation()).getPressureOrder()] = marineChannel.getIndex();
            n[Equation.get(cal.getEquation()).getBarometerOrder()] = barometerChannel.getIndex();
            L2GenericCalibration calibration = new L2GenericCalibration(
                    System.currentTimeMillis(), c, x, n, cal.getEquation(), channel.getIndex());

            channel.setCalibration(calibration);
            dataset.addChannel(channel);
            addMissingChannelsToDB(datasetId, instrumentId, channel);
        }
        // Drift data is written once, after every drift channel has been registered in both the
        // dataset and the database.
        addDriftDataToFile(datasetId);
    }

    protected void populateConductivityCalibrationTables() {
        PopulateCalibrationTables collectReferenceData =
                new PopulateCalibrationTables(dataset, getConductivityChannelIndex(), this);

        fireIOProgress(IOProgressEventType.L2_POPULATING_CCAL);

        Thread thread = new Thread(collectReferenceData);
        thread.start();

        // This blocks the caller until the calibration-table thread finishes, polling every 100
        // ms.
        while (thread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOG.error(e.getMessage());
                // The interrupt flag is restored and polling continues, so the wait still lasts
                // until the worker thread ends.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * An all-purpose method for populating channel data from the data file. It may be called multiple times during
     * a file read to populate data from different schedules, or schedule parts.
     *
     * @param scheduleId the id of the schedule in this file which the data belongs to
     * @param start A long representing the epoch time in milliseconds of the first sample
     * @param end A long representing the epoch time in milliseconds of the last sample
     */
    protected void populateDataSamples(int scheduleId, long start, long end) {

        // The requested window is recorded before loading, so lastStart/lastEnd reflect the latest
        // request even if it returns no samples.
        lastEnd = end;
        lastStart = start;

        fireIOProgress(IOProgressEventType.L2_POPULATING_MEASURED_CHANNELS);

        // Load data
        long time = System.currentTimeMillis();
        // Only stored channel indices, including wave channels, are selected; derived channels are
        // not read from the file.
        List<Sample> samples = getRskFile()
                .selectSampleData(scheduleId, storedChannelIndicesIncludingWaves, start, end);
        long sampleLoadTime = System.currentTimeMillis() - time;

        copySamplesIntoChannels(samples, sampleLoadTime);

        if (!dataset.getChannels().isEmpty() && !dataset.getChannel(0).isEmpty()) {
            return;
        }
    }

    /**
     * Similar to populateDataSamples, except uses indices instead of times to determine begin and end selection.
     * Indices below 1 are raised to 1.
     *
     * @param start The first sample index
     * @param end The last sample index
     */
    public void populateDataSamplesFromIndices(long start, long end) {

        // Load data
        List<Sample> samples = getRskFile()
                .selectSampleDataFromIndices(
                        storedChannelIndicesIncludingWaves, Math.max(1, start), Math.max(1, end));

        // The loadtime is currently ignored for this implementation
        copySamplesIntoChannels(samples, 0);
        // The first sample index is stored zero-based, one less than the id of the first returned
        // sample, and 0 when nothing was returned.
        dataset.setFirstSampleIndex(!samples.isEmpty() ? samples.get(0).getId() - 1 : 0);
    }

    private FirmwareType getFirmwareTypefromModel(int datasetId, int instrumentId) {
        // Every model other than a solo is classified by firmware version alone: below 10.000 it
        // is L2_REV_C_EASY, otherwise L2.
        if (!dataset.getLoggerModel().contains(Model.RBRSOLO.getSearchString())) {
            return (dataset.getLoggerFirmware().isOlderThan(FirmwareVersion.of("10.000")))
                    ? FirmwareType.L2_REV_C_EASY : FirmwareType.L2;
        }
        List<Channel> channels = getRskFile().selectInstrumentChannels(datasetId, instrumentId,
                dataset.getLoggerSerial());
        // The first known channel decides the firmware type
        for (Channel channel : channels) {
            // Channels whose short name is unknown to the channel map are skipped. If none is
            // known, the type falls back to L2.
            if (L2ChannelMap.getInstance().containsKey(channel.getShortName())) {
                L2ChannelKeyEnum l2Channel = L2ChannelKeyEnum.get(channel.getShortName());
                switch (l2Channel) {
                    case D: return FirmwareType.SOLO_D;
                    case T: return FirmwareType.SOLO_T;
                    case DO: return FirmwareType.SOLO_DO;
                    case D_EP: return FirmwareType.SOLO_D_40HZ;
                    case D_QP: return FirmwareType.SOLO_D_10HZ;
                    case D_SP: return FirmwareType.SOLO_D_20HZ;
                    case D_FP: return FirmwareType.SOLO_D_4HZ;
                    case D_TIDE: return FirmwareType.SOLO_D_TIDE;
                    case D_WAVE: return FirmwareType.SOLO_D_WAVE;
                    // A known solo channel without a specific mapping is treated as SOLO_T.
                    default: return FirmwareType.SOLO_T;
                }
            }
        }
        return FirmwareType.L2;
    }

    /**
     * Read deployment and instrument information from the database file
     */
    protected void populateHeaderInfo() {
        fireIOProgress(IOProgressEventType.READING_HEADER);

        Deployment deployment = getRskFile().selectDeploymentAndInstrument(dataset.getId());

        if (deployment != null) {
            dataset.setComment(deployment.getComment() == null ? "" : deployment.getComment());
            dataset.setLoggerFirmware(deployment.getInstrumentFirmwareVersion());
            long localTime = deployment.getTimeOfDownload();
            dataset.setLoggerTime(localTime);
            dataset.setLoggerTimeDrift(deployment.getLoggerTimeDrift());
            dataset.setLoggerSerial(deployment.getInstrumentSerial());
            dataset.setLoggerModel(deployment.getInstrumentModel());
            dataset.setLoggerPartNumber(deployment.getInstrumentPartNumber());
            dataset.setPartNumber(deployment.getPartNumber());
            if (!StringUtilities.isNullOrEmpty(deployment.getGate())) {
                dataset.setGateCondition(GateCondition.stringToMode(deployment.getGate()));
            }
            boolean isDevVersion = dataset.getLoggerFirmware().isDeveloper();
            dataset.setDeveloperFirmwareVersion(isDevVersion);

            // A firmware type stored in the deployment takes precedence; only when it is absent is
            // the type inferred from the model and channels.
            if (deployment.getInstrumentFirmwareType() == null) {
                dataset.setFirmwareType(getFirmwareTypefromModel(dataset.getId(), getRskFile().getInstrumentId()));
            } else {
                dataset.setFirmwareType(FirmwareType.getFirmwareType(deployment.getInstrumentFirmwareType()));
            }
        }

        // Query for logger start and end times
        List<Long> results = getRskFile().selectEpochs(dataset.getId());
        // Logging start and end are set only when exactly two epochs, start then end, are
        // returned.
        if (!results.isEmpty() && results.size() == 2) {
            dataset.setLoggingStart(results.get(0));
            dataset.setLoggingEnd(results.get(1));
        }

        parseSchedules();

        String version = getRskFile().selectRuskinVersion(dataset.getId());
        dataset.setVersion(version);

        // The gate condition can come from the deployment above; it is read after parseSchedules
        // so that any schedule data the gate needs is already loaded.
        switch (dataset.getGateCondition()) {
            case GATE_CONDITION_THRESHOLD:
                dataset.setThresholdingInformation(readThresholdingInformation(dataset.getId()));
                break;

            case GATE_CONDITION_TWIST_ACTIVATED:
                dataset.setTwistActivationInformation(new L2TwistActivationInformation(true));
                break;

            default:
                break;
        }

        // A file read from disk is never live or streaming; the fetching rate is fixed at 1000 ms.
        dataset.setIsStreaming(false);
        dataset.setFetchingRate(1000L);
        dataset.setIsLive(false);
        populateValves();
        populateUVAntifouling();
    }

    private void populateValves() {
        dataset.setValve(getRskFile().selectValve());
    }

    private void populateUVAntifouling() {
        dataset.setUVAntifoulingParameters(getRskFile().selectUVAntifoulingParameters(dataset.getId()));
    }

    /**
     * Calls to populate the parameter data for processing RSK
     */
    protected void populateParameters() {

        Parameters parameters = getRskFile().selectParameters();
        // When the file has no parameters, the dataset's current parameters are written into it
        // first. The null value read here is still what gets passed to setParameters.
        if (parameters == null) {
            // The file has no parameters yet, so insert the dataset's parameters into the rsk
            insertParametersInRSK(dataset.getId(), dataset.getParameters());
        }
        dataset.setParameters(parameters, retrieveInstrumentAltitudeFromFile(dataset.getId()));
        setupChannelExtras();
    }

    public void populateSamples(long lower, long upper) {
        if (getRskFile() == null) {
            FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
            return;
        }

        // Send -1 here to signify that this is not associated with a schedule.
        populateDataSamples(-1, lower, upper);
    }

    private void populateSensors() {
        List<Sensor> sensors = getRskFile().selectSensors();

        for (Sensor sensor : sensors) {
            // Sensor channel order is one-based while dataset channels are zero-based; sensors
            // pointing outside the channel list are skipped with a warning.
            int channelIndex = sensor.getChannelOrder() - 1;
            if (channelIndex < 0 || channelIndex >= dataset.getChannelCount()) {
                LOG.warn(String.format("Skipping sensor %s: channel order %d is outside the %d channels of this file",
                        sensor.getSerial(), sensor.getChannelOrder(), dataset.getChannelCount()));
                continue;
            }
            L2RuskinChannel channel = dataset.getChannel(channelIndex);
            channel.setSensor(createSensor(sensor, channel));
        }
    }

    protected void populateStartAndEndTimes() {
        int maxSamples = 100; //use this if this is not a wave sampling schedule
        if (dataset.getSamplingMode().equals(SamplingMode.WAVE)) {
            // For wave sampling the window is widened to all samples, so the Math.min below yields
            // the full sample count.
            maxSamples = dataset.getNSamples();
        }

        // Define start/end times
        lastStart = dataset.getFirstSampleTime();
        if (dataset.getDbType() == DBType.RADIOMETER_CALIBRATION) {
            // Radiometer calibration files load their whole time range instead of a sample-capped
            // window.
            lastEnd = dataset.getLastSampleTime();
        } else {
            // The initial load window covers at most maxSamples sample periods past the first
            // sample. Example: 100 samples at a 250 ms period give lastEnd = lastStart + 25000.
            lastEnd = lastStart + (Math.min(maxSamples, dataset.getNSamples()) * dataset.getSamplePeriod());
        }
    }

    /**
     * Reads the data in the RSK file.
     */
    @Override
    public void readData() throws RBRFileException {
        if (getRskFile() == null) {
            throw new RBRFileException("Unable to connect to RSK database file.");
        }

        // When no dataset id was requested, dataset 1 is opened.
        int datasetId = properties.hasOpenDatasetId() ? properties.getDatasetIdToOpen() : 1;
        dataset.setId(datasetId);

        dataset.setDataReader(this);
        validateSchema();

        // When the startup checks fail, reading stops quietly without loading samples or
        // calibrations.
        if (!startupChecks()) {
            return;
        }

        populateSensors();

        populateAnnotations(dataset.getId());

        populateStartAndEndTimes();

        // A schedule id of -1 means the samples are not tied to any schedule.
        populateDataSamples(-1, lastStart, lastEnd);

        initializeCalibrationRoutines(dataset.getId());

        fireIOProgress(IOProgressEventType.L2_READING_FINISHED);
    }

    private void uploadtotcal() {
        L2DatabaseWriter dbw = new L2DatabaseWriter();
        dbw.writeLoggerReadings(dataset.getLoggerSerial().toString(), dataset.getChannels(), getDataSamplesForTcal());
        createImmeration();
    }

    private void createImmeration() {
        L2DatabaseWriter dbw = new L2DatabaseWriter();
        dbw.createImmersions(dataset.getLoggerSerial().intValue(),
                "bath1", dataset.getFirstSampleTime(),dataset.getLastSampleTime(), dataset.getChannels());
    }

    private IL2Calibration getChannelCalibration(Calibration calibration, double[] c, double[] x, int[] n, int index) {
        L2GenericCalibration channelCalibration = new L2GenericCalibration(calibration.getTstamp(), c, x, n,
                calibration.getEquation(), index);
        // When the stored calibration has an offset and slope, it is wrapped in a Gen4Calibration
        // so those values are applied on top of the generic equation.
        if (calibration.hasOffsetAndSlope()) {
            return new Gen4Calibration(channelCalibration, calibration.getOffset(), calibration.getSlope());
        }
        return channelCalibration;
    }

    private List<Sample> getDataSamplesForTcal() {
        SampleCache cache = LruCache.getDirectDataCache(getRskFile(), dataset.getId());
        // The whole time range, from 0 to the maximum logger time, is read, and each sample is
        // converted to voltage ratios.
        Iterator<Sample> iterator = cache.getSamplesByTime(0,TimeUtils.getMaximumLoggerTime());
        List<Sample> samples = new ArrayList<Sample>();
        while(iterator.hasNext()){
            samples.add(dataset.calculateVoltageRatios( iterator.next()));
        }
        return samples;
    }
    /**
     * Reads in the initial preliminary data from the RSK file.
     *
     * @throws com.jalrivio.ruskin.data.filereaders.RBRFileException
     */
    protected void readPreliminaryData() throws RBRFileException {

        DBInfo dbInfo = populateDbInfo();

        // Check DBInfo for version number and determine whether or not application should process below version
        performVersionCheck(dbInfo);

        dataset.setDataReader(this);
        // Live databases always use deployment id 1; other files use the id stored in the file.
        if (dbInfo.getType() == DBType.LIVE) {
            dataset.setId(1);
        } else {
            // Use the deployment id stored in the file
            dataset.setId(getRskFile().getDeploymentID());
        }

        // Schedules and channel groups exist only from schema 3.0.0 onward and are not loaded for
        // processing files.
        if (!dbInfo.getVersion().isEarlierThan(DBVersion.V_3_0_0) && !dataset.getDbType().equals(DBType.PROCESSING)) {
            dataset.addSchedules(getRskFile().selectSchedules(dataset.getId()));
            dataset.addChannelGroups(getRskFile().getChannelGroups());
        }
        //current sampling schedule has gateCondition

        Schedule schedule = getRskFile().selectSchedule(dataset.getId());
        dataset.setSamplingMode(schedule.getMode());
        dataset.setGateCondition(GateCondition.stringToMode(schedule.getGate()));

        // Check if the Plotview should be loaded, or if we should use the datatable for data loading
        dataset.setLoadPlotview(!dataset.getDbType().equals(DBType.PROCESSING));

        RBRPreferences.setLoadPlotViewEnabled(dataset.getFileFullPath(), dataset.loadPlotView());

        dataset.setNumberOfDownloadedParts(getRskFile().countNumberOfDownloadParts(dataset.getId()));

        dataset.setNumberOfStoredParts(getRskFile().countActualNumberOfDownloadParts(dataset.getId()));

        int largestPartGap = 0;

        // The part scan runs only when the number of downloaded parts differs from the number
        // actually stored.
        if (dataset.getNumberOfDownloadedParts() != dataset.getNumberOfStoredParts()) {
            fireIOProgress(IOProgressEventType.L2_CHECKING_CHUNK_CONSISTENCY);

            Integer[] parts = getRskFile().selectParts(dataset.getId()).toArray(new Integer[0]);

            // Only when the stored part numbers are not exactly 1..N is a gap search needed; if
            // the last part number equals the count, the parts are contiguous. Example: parts
            // {1,2,5} has length 3 but ends at 5, so gaps are scanned.
            if (parts.length != parts[parts.length - 1]) {
                for (int i = 0; i < parts.length - 1; i++) {
                    // Gap length counts the missing part numbers between neighbours. Example:
                    // parts 2 and 5 give 5 - 2 - 1 = 2 missing parts (3 and 4).
                    final int gapLen = parts[i + 1] - parts[i] - 1;
                    largestPartGap = Math.max(largestPartGap, gapLen);
                    fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
                }
            }
        }

        dataset.setLargestPartGap(largestPartGap);

        if (!dataset.loadPlotView()) {
            final Integer[] lengths = getRskFile().selectPartLengths(dataset.getId()).toArray(new Integer[0]);

            for (int i = 0; i < lengths.length - 1; i++) {
                // A difference involving the final part is ignored, since only the last part may
                // be shorter. Example: lengths {10,10,4} stay similar, while {10,7,10} do not.
                if (lengths[i].intValue() != lengths[i + 1].intValue() && i + 1 != lengths.length - 1) {
                    dataset.setArePartSizesSimilar(false);
                    fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
                    break;
                }
            }
        }

        populateHeaderInfo();

        populateParameters();

        populateChannels(dataset.getId(), getRskFile().getInstrumentId());

        File file = new File(dataset.getFileFullPath());
        dataset.setFileSize(file.length());
        long sampleCount = getRskFile().getSampleCount(dataset.getId());
        getRskFile().updateDeploymentSampleSize(sampleCount);
        // The sample count is narrowed to int here, so counts above Integer.MAX_VALUE wrap.
        dataset.setNSamples((int) sampleCount);
    }

    protected DBInfo populateDbInfo() throws RBRFileException {
        DBInfo dbInfo = getDbInfo();
        dataset.setDBVersion(dbInfo.getVersion());
        dataset.setDbType(dbInfo.getType());
        return dbInfo;
    }

    private DBInfo getDbInfo() throws RBRFileException {
        DBInfo dbInfo;
        try {
            dbInfo = getRskFile().selectDBInfo();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new RBRFileException("Unable to correctly parse DBInfo table data", e);
        }

        return dbInfo;
    }
}
