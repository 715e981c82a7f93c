/*
 * Loads a dataset from an SQLite-backed RSK file into the inherited in-memory dataset and writes
 * edits and computed values back to the file. readData drives a load: it opens the connection
 * through getRskFile and sets the dataset id, then startupChecks builds the sample cache and
 * readPreliminaryData reads version, part, header, parameter and channel data, adding tide, wave
 * and drift channels where needed. Sensors, annotations, an initial window of samples and any
 * calibration routine for the database type follow. Fields hold the shared state: the connection
 * reopened on demand, stored channel indices, the last loaded time window, and the reprocessing
 * and calibration flags.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.calibration.radiometer.IrradianceCalibrationModel;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationDataInitialization;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.PopulateCalibrationTables;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.gen4.oph.OpHDriftCalculator;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RawChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.StatisticsChannel;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.EngineeredSample;
import com.jalrivio.ruskin.data.model.sample.L3Cache;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.data.pcal.Pa10CalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pcal.Pa10DeepCalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pcal.Paa10CalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pcal.PcalCalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pcal.PcalDeadWeightCalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pcal.PcalDeepCalibrationInformationInitialization;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.CalibrationFileManager;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.KwReference;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.RangingInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.OldSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.math.DynamicCorrection;
import com.jalrivio.ruskin.math.DynamicCorrectionParams;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Every method reads or updates the dataset inherited from AbstractFileDataReader; the connection
 * getters reopen closed connections, so most public methods go through getRskFile rather than the
 * field.
 */
public class RSKDBReader extends AbstractFileDataReader {
    private static final Logger LOG = Logger.getLogger(RSKDBReader.class);

    /**
     * Set when the file already holds a tidal slope channel or once tide or wave data has been
     * computed; it stops populateTideChannels from adding a second tide channel and
     * handleTideWaveData from recomputing.
     */
    protected boolean hasTideChannel = false;
    /**
     * Set when the file already holds wave channels or once handleTideWaveData has stored tide or
     * wave data, which blocks populateWaveChannels and repeated computation in the same way.
     */
    protected boolean hasWaveChannels = false;
    /**
     * Starts true; addCalibrations and populateCalibrations clear it when a calibration other than
     * the deployment one applies, and useDeploymentCalibrations sets it back.
     */
    protected boolean isUsingDeploymentCalibrations = true;
    /**
     * End and start, in epoch milliseconds, of the last window passed to populateDataSamples;
     * populateStartAndEndTimes sets the first window and refreshCurrentData reloads the current
     * one.
     */
    protected Long lastEnd;
    protected Long lastStart;
    /**
     * Read through getRskFile, which replaces it with a fresh connection when it is null or
     * closed; a few methods read the field directly and need the connection already open.
     */
    protected RskFile rskFile = null;

    /**
     * Raised by startReprocessData and lowered only by resetStartedDataProcessing; volatile so a
     * value written by one thread is visible to others polling isReprocessPending.
     */
    protected volatile boolean startedDataProcessing = false;

    /**
     * Entries are indices of the channels stored in the data table; populateChannels points both
     * arrays at the same result of determineChannelsInDataTable, and sample queries pass the
     * IncludingWaves array.
     */
    protected int[] storedChannelIndices;
    protected int[] storedChannelIndicesIncludingWaves;
    /**
     * Built in startupChecks before any channel data exists; drift interpolation reads averaged
     * and per-sample data from it.
     */
    protected SampleCache sampleCache;

    /**
     * Opened lazily by getCalibrationFileManager and reopened whenever its connection has closed.
     */
    private CalibrationFileManager calibrationFileManager;
    /**
     * Background thread started by startReprocessData; isReprocessingData reports whether it is
     * still processing.
     */
    private DataProcessingThread dataProcessingThread;
    /**
     * Supplies the dataset id that readData opens.
     */
    private DownloadProperties properties;

    /**
     * Delegates with fresh DownloadProperties; readData uses dataset id 1 when the properties
     * carry no dataset id to open.
     */
    public RSKDBReader(final File file) {
        this(file, new DownloadProperties());
    }

    public RSKDBReader(final File file, final DownloadProperties properties) {
        super(file);
        this.properties = properties;
    }

    /**
     * Inserts the reference rows under the given calibration source through the calibration file
     * manager and logs how many rows went in.
     */
    public void addCalibrationData(final List<ReferenceData> mensorData, int pcalSourceId) {
        int insertionCount = getCalibrationFileManager().addCalibrationReferenceData(mensorData, pcalSourceId);
        LOG.info("Added " + insertionCount + " samples to the calData table");
    }

    /**
     * Writes the calibrations and also records the PROCESSING entry in the database info.
     */
    public void addCalibrations(final int instrumentId, final IL2Calibration[] calibrations) {
        addCalibrations(instrumentId, calibrations, true);
    }

    /**
     * Stores each calibration as a factory calibration row, links it to the deployment and
     * installs it on the in-memory channel; the flag decides whether a PROCESSING entry is added
     * to the database info afterwards.
     */
    public void addCalibrations(final int instrumentId, final IL2Calibration[] calibrations, boolean addProcessingProperty) {
        // Without a file connection an error message is shown and nothing is written or changed,
        // the calibration flag included.
        if (getRskFile() == null) {
            FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
            return;
        }
        for (IL2Calibration calibgiven : calibrations) {
            Calibration calibration = new Calibration(calibgiven.getChannelIndex(), dataset.getLoggerSerial(), "factory", calibgiven.getCalibrationTime(), calibgiven.getCoreCoefficients(), calibgiven.getEquation());
            calibration.setCoefficientNaming(IGen4Calibration.namingOf(calibgiven));
            // Correction coefficients and the channels they reference are attached only when the
            // calibration says a correction is required.
            if (calibgiven.isCorrectionRequired()) {
                int[] indices = calibgiven.getCorrectionChannelIndices();
                CorrectionCalibration correCalibration = new CorrectionCalibration(calibgiven.getCorrectionCoefficients(), indices, calibgiven.getEquation());
                calibration.setCorrectionCalibration(correCalibration);
            }
            // Only calibrations implementing IGen4Calibration can carry a user offset and slope;
            // these are stored alongside the coefficients.
            if (calibgiven instanceof IGen4Calibration user && user.hasUserOffsetAndSlope()) {
                calibration.setOffset(user.getUserOffset());
                calibration.setSlope(user.getUserSlope());
            }
            // selectDeploymentCalibration returns one calibration id per channel order, the first
            // order at position 0. An order past the end of that array gets a new deployment link;
            // otherwise the existing link is updated to the new calibration id. With 5 linked
            // channels, order 7 is inserted and order 3 updates the entry at position 2.
            int calID = getRskFile().insertCalibration(instrumentId, calibration);
            Integer[] channelOrdering = getRskFile().selectDeploymentCalibration(dataset.getInstrumentId());
            if (calibration.getChannelOrder() > channelOrdering.length) {
                getRskFile().insertDeploymentCalibration(dataset.getId(), instrumentId, calibration.getChannelOrder(), calID);
            } else {
                getRskFile().updateDeploymentCalibration(dataset.getId(), calID, channelOrdering[calibration.getChannelOrder() - 1]);
            }
            // The in-memory channel list is zero-based, hence the index minus one; the given
            // calibration object itself is installed, not the database record.
            dataset.getChannel(calibgiven.getChannelIndex() - 1).setCalibration(calibgiven);
        }
        // addChannelToDB passes false, so storing a derived channel's calibration does not record
        // a PROCESSING entry.
        if (addProcessingProperty) {
            getRskFile().insertDBInfo(DBType.PROCESSING.getName(), dataset.getDBVersion().toString());
        }
        // Cleared after the loop even when the array was empty.
        isUsingDeploymentCalibrations = false;

    }

    public int addCalibrationSource(String pcalSourceName, int channelId) {
        return getRskFile().addCalibrationSource(pcalSourceName, channelId);
    }

    public void addChannelIndiciesToIrradiancePropertiesTable(int datasetId, List<Integer> channelIndicies) {
        getRskFile().addIrradianceCalibrationChannels(datasetId, channelIndicies);
    }

    /**
     * Writes a new channel into the channel tables: its metadata is copied into a Channel record
     * and inserted, then the record is rebuilt with the generated id because the
     * instrument-channel link needs it.
     */
    private void addChannelToDB(int datasetId, int instrumentId, L2RuskinChannel newChannel) {
        int order = newChannel.getIndex();
        int instrumentSN = dataset.getLoggerSerial();
        String shortName = newChannel.getShortName();
        String channelName = newChannel.getName();
        String nameWithoutHTML = newChannel.getNamePlainText();
        String units = newChannel.getUnits();
        String unitsWithoutHTML = newChannel.getUnitsPlainText();
        ChannelNature channelNature = newChannel.getChannelNature();
        int statusBits = newChannel.getStatusBits();
        String label = newChannel.getLabel();
        String mode = newChannel.getRangingMode().getName();
        float gain = newChannel.getRangingGain();
        String availableGains = newChannel.getAvailableGainsString();
        String feModuleType = newChannel.getFeModuleType();
        FirmwareVersion feModuleVersion = newChannel.getFeModuleVersion();

        Channel channel = new ChannelBuilder().withOrder(order).
                withSerialId(instrumentSN).withShortName(shortName).
                withLongName(channelName).withUnits(units).
                withLongNamePlainText(nameWithoutHTML).withUnitsPlainText(unitsWithoutHTML).
                withNature(channelNature).withStatus(statusBits).
                withLabel(label).withFeModuleType(feModuleType).
                withFeModuleVersion(feModuleVersion).withAvailableGains(availableGains).
                withMode(mode).withGain(gain).build();
        // insertChannel returns the id of the new row, used in the rebuilt record below.
        int channelID = getRskFile().insertChannel(channel);

        channel = new ChannelBuilder().withId(channelID).withOrder(order).withSerialId(instrumentSN).
                withShortName(shortName).withLongName(channelName).withUnits(units).
                withLongNamePlainText(nameWithoutHTML).withUnitsPlainText(unitsWithoutHTML).
                withNature(channelNature).withStatus(statusBits).withLabel(label).
                withFeModuleType(feModuleType).withFeModuleVersion(feModuleVersion).
                withAvailableGains(availableGains).withMode(mode).withGain(gain).build();

        // Derived channels get module id -1 and no module row, see insertModule.
        int moduleID = insertModule(instrumentId, newChannel.isDerived(), newChannel.getFeModuleInfo());
        getRskFile().insertInstrumentChannel(datasetId, instrumentId, moduleID, channel);

        //Calibration - insert into the DB and channel
        if (newChannel.getCalibration() != null && newChannel.getCalibration().getChannelIndex() > -1) {
            addCalibrations(instrumentId, new IL2Calibration[]{newChannel.getCalibration()}, false);
        }
    }

    public void addEvents(int datasetId, final List<Event> events) {
        getRskFile().insertEvents(datasetId, events);
    }

    public void addMissingChannelsToDB(int datasetId, int instrumentId, L2RuskinChannel newChannel) {
        // only derived channels are added to the channel tables; every channel gets a data column
        if (newChannel.isDerived()) {
            addChannelToDB(datasetId, instrumentId, newChannel);
        }
        getRskFile().addDataTableColumns(new Integer[]{newChannel.getIndex()});
    }

    /**
     * Appends a tidal slope channel at the next one-based index; with 6 channels the tide channel
     * becomes index 7 with key "7: " followed by its name.
     */
    protected void addMissingTideChannels(int instrumentId) {
        int tideIndex = (dataset.getChannelCount() + 1);
        // Stays -1 when no pressure channel exists and is then passed on unchanged as the
        // dependency.
        int pressureIndex = -1;
        for (L2RuskinChannel pressureChannel : dataset.getChannels()) {
            if (pressureChannel.isPressureChannel()) {
                pressureIndex = pressureChannel.getIndex();
                break;
            }
        }

        L2RuskinChannel tideChannel = new L2RuskinChannel(L2ChannelKeyEnum.TIDAL_SLOPE.getKey());
        tideChannel.setIndex(tideIndex);
        tideChannel.setKey(tideIndex + ": " + tideChannel.getName());

        // No core or correction coefficients: the derived equation only needs the pressure channel
        // index as its single dependency.
        double[] c = new double[0];
        double[] x = new double[0];
        //tide slope depends on the available pressure channel
        int[] d = {pressureIndex};
        L2GenericCalibration cal = new L2GenericCalibration(System.currentTimeMillis(), c, x, d, "deri_tideslope", tideIndex);
        tideChannel.setCalibration(cal);
        // The dataset gains the channel before the database write, so a following getChannelCount,
        // as in addMissingWaveChannels, yields the next free index.
        dataset.addChannel(tideChannel);
        addMissingChannelsToDB(dataset.getId(), instrumentId, tideChannel);
    }

    /**
     * Adds the tide channel first, then one channel for each wave type in enum order at
     * consecutive indices; with 6 channels the tide channel takes 7 and the wave channels 8, 9 and
     * onward.
     */
    protected void addMissingWaveChannels(int instrumentId) {
        addMissingTideChannels(instrumentId);

        int waveIndex = (dataset.getChannelCount() + 1);
        for (L2ChannelKeyEnum channelKey : L2ChannelKeyEnum.values()) {
            L2ChannelType channelType = new L2ChannelType(channelKey);
            if (channelType.isWaveChannel()) {
                L2RuskinChannel newChannel = new L2RuskinChannel(channelKey.getKey());
                newChannel.setIndex(waveIndex);
                newChannel.setKey(waveIndex + ": " + newChannel.getName());

                dataset.addChannel(newChannel);
                addMissingChannelsToDB(dataset.getId(), instrumentId, newChannel);
                waveIndex++;
            }
        }
    }

    /**
     * Creates the calibration source tables before inserting the sources into them.
     */
    public void addPcalSources(List<PcalSource> pcalSources) {
        getRskFile().createCalibrationSourceTables();
        getRskFile().addPcalSources(pcalSources);
    }

    /**
     * Writes the region under the current dataset id; without a connection only an error message
     * is shown.
     */
    public void addRegion(final Region region) {
        if (getRskFile() == null) {
            FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
            return;
        }
        getRskFile().insertRegion(dataset.getId(), region);
    }

    /**
     * Replaces the contents of every channel and raw channel series with the given samples,
     * engineering each one, then triggers tide and wave processing when the dataset samples
     * either.
     */
    public void copySamplesIntoChannels(final List<Sample> samples, long sampleLoadTime) {
        // Estimates the anticipated upgrade time once, while it is still 0, as total samples
        // divided by loaded samples, times load time, times 3, with the integer division first:
        // 100000 samples of which 1000 loaded in 50 ms gives 100 × 50 × 3 = 15000.
        if (sampleLoadTime != 0 && dataset.getAnticipatedUpgradeTime() == 0 && !samples.isEmpty()) {
            long factor = dataset.getNSamples() / samples.size() * sampleLoadTime * 3;
            dataset.setAnticipatedUpgradeTime(factor);
        }

        // Series are cleared before the empty check, so an empty load leaves every channel empty.
        dataset.getChannels().forEach(XYSeries::clear);
        dataset.getL2RawChannels().forEach(XYSeries::clear);

        if (samples.isEmpty()) {
            return;
        }

        // dynamic correction is only applied for full datasets
        // and only if the channels that need correction can be found
        boolean applyDynamicCorrection = dataset.getDbType().equals(DBType.FULL) && DynamicCorrection.hasDynamicRuskinChannelCorrection(dataset.getChannels());

        int sampleIdx = 0;
        for (Sample sample : samples) {

            // dynamic correction carries its parameters over from the previous sample
            if (applyDynamicCorrection) {
                // Rate, previous temperature and previous pressure are derived from neighbouring
                // samples, while short temperature and ascent rate start at 0.
                double samplingRate = DynamicCorrection.getSamplingRate(sampleIdx, samples);
                double prevTempCorr = DynamicCorrection.getPreviousTemperature(dataset.getChannels(), samples, sampleIdx);
                double prevTempShort = 0;
                double prevPressure = DynamicCorrection.getPreviousPressure(dataset.getChannels(), samples, sampleIdx);
                double prevAscentRate = 0;

                // Parameters kept from the previous sample, or from a previous call since the
                // dataset retains them, replace those defaults, so the correction runs as a chain
                // across samples.
                DynamicCorrectionParams dynamicParams = dataset.getDynamicCorrectionParams();
                if (dynamicParams != null) {
                    prevTempCorr = dynamicParams.getPreviousTemperatureCorrected();
                    prevTempShort = dynamicParams.getPreviousTemperatureShort();
                    prevPressure = dynamicParams.getPreviousPressure();
                    prevAscentRate = dynamicParams.getPreviousAscentRate();
                }
                dynamicParams = DynamicCorrection.getDynamicCorrectionParams(dataset.getChannels(), samples, sampleIdx, samplingRate, prevTempCorr, prevTempShort, prevPressure, prevAscentRate);
                dataset.setDynamicCorrectionParams(dynamicParams);
            }

            // Placeholder with a null y value, added instead of a point when a reading is not
            // finite, so every series still gets an entry at this timestamp.
            XYDataItem sampleItem = new XYDataItem(sample.getTimestamp(), null); //pass null Y value for dummy XYDataItems
            EngineeredSample pair = dataset.engineerSample(sample);
            Sample engineeringValues = pair.getEngineering();
            Sample voltageRatios = pair.getVoltageRatio();
            int measuredIncrCount = 0;
            List<L2RuskinChannel> channels = dataset.getChannels();
            for (int i = 0; i < dataset.getChannelCount(); ++i) {
                L2RuskinChannel channel = channels.get(i);
                // Readings are keyed by the channel's own index, not by its position in the list.
                double value = engineeringValues.getReading(channel.getIndex());
                boolean valueIsValid = Double.isFinite(value);
                // The false argument stops the series from notifying listeners for each point
                // added.
                channel.add(valueIsValid ? new XYDataItem(sample.getTimestamp(), value) : sampleItem, false);

                // Raw channels exist only for measured channels and are numbered in
                // measured-channel order: for channels [measured, derived, measured] the first
                // uses raw channel 0 and the third raw channel 1.
                L2RawChannel raw = channel.isMeasured() ? (L2RawChannel) dataset.getRawChannel(measuredIncrCount++) : null;
                if (raw != null) {
                    value = voltageRatios.getReading(channel.getIndex());
                    valueIsValid = Double.isFinite(value);
                    raw.add(valueIsValid ? new XYDataItem(sample.getTimestamp(), value) : sampleItem, false);
                }
            }
            ++sampleIdx;
        }
        // Tide and wave handling gets the time span of this load from its first and last samples.
        if (dataset.hasWaveSampling() || dataset.hasTideSampling()) {
            Sample firstSample = samples.get(0);
            Sample lastSample = samples.get(samples.size() - 1);
            handleTideWaveData(firstSample.getTimestamp(), lastSample.getTimestamp());
        }
    }

    /**
     * Derived BPR pressure and temperature channels get a frequency sensor with a copy of the
     * channel calibration; any other channel gets a generic sensor built from the stored
     * parameters.
     */
    private IL2Sensor createSensor(Sensor sensor, L2RuskinChannel channel) {
        //Sensor can only become a L2FreqParosSensor if its for BPRPressure or BPRTemperature channel.
        if (channel.isDerivedBPRPressureChannel() || channel.isDerivedBPRTemperatureChannel()) {
            L2FreqParosSensor freqSensor = new L2FreqParosSensor(sensor.getSerial(), sensor.getChannelOrder());
            if (channel.getCalibration() != null) {
                freqSensor.setCalibration(channel.getCalibration().copy());
            }
            return freqSensor;
        }
        return new GenericSensor(sensor.getParameters(), sensor.getChannelOrder());
    }

    public void dispose() {
        close();
    }

    protected void fixEventsIndexOffByOneProblem(int datasetId) {
        getRskFile().fixEventsIndexOffByOneProblem(datasetId);
    }

    /**
     * The three reference data queries differ only in their filter: time range alone, a threshold,
     * or a channel index.
     */
    public List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, long start, long end) {
        return getCalibrationFileManager().getCalibrationReferenceData(source, start, end);
    }

    public List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, double threshold, long start, long end) {
        return getCalibrationFileManager().getCalibrationReferenceData(source, threshold, start, end);
    }

    public List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, int ruskinChannelIndex, long start, long end) {
        return getCalibrationFileManager().getCalibrationReferenceData(source, ruskinChannelIndex, start, end);
    }

    public int getCalibrationSourceID(String descriptionText) {
        return getCalibrationFileManager().getCalibrationSourceID(descriptionText);
    }

    public int getChannelID(String channelName) {
        return getRskFile().getChannelId(channelName);
    }

    /**
     * Returns the sensor range of a channel for the given switching index.
     *
     * @param channel       the channel to get the sensor range for
     * @param switchingIdx  the switching index to use, if any
     * @return the {@code channel} sensor range for the given {@code switchingIdx}
     */
    public float getChannelRange(L2RuskinChannel channel, int switchingIdx) {
        // A null channel, a non-switching channel or a switching index past the available gains
        // each yield a range of 1.
        if (channel == null) {
            return 1.0f;
        }
        if (channel.isRangingNonSwitching()) {
            return 1.0f;
        }
        if (switchingIdx >= channel.getRangingAvailableGains().length) {
            return 1.0f;
        }
        // For the TURNER_GENERIC type key the gain entry itself is the range; other types divide
        // the unity-gain maximum by the gain, so a maximum of 500 at gain 10 gives 50.
        if (L2ChannelKeyEnum.TURNER_GENERIC.getKey().equals(channel.getTypeKey())) {
            return channel.getRangingAvailableGains()[switchingIdx];
        } else {
            // max range at gain 1 / actual gain = current range
            return channel.getMaximumRangeAtUnityGain() / channel.getRangingAvailableGains()[switchingIdx];
        }
    }

    /**
     * @return the data processing progress; a progress of 0 is reported as 1
     */
    public int getDataProcessingProgress() {
        // The 1 is written back into the stored progress, so later getProgress calls also see it.
        if (getProgress() == 0) {
            setProgress(1);
        }
        return getProgress();
    }

    public DataStorageType getDataStorageType() {
        // Reads the field directly rather than through getRskFile, so the connection must already
        // be open.
        return rskFile.getDataStorageType(1);
    }

    protected DownloadProperties getDownloadProperties() {
        return properties;
    }

    public RskFile getRskFile() {
        // Reopens by the dataset's file path; with no dataset the field is returned as is,
        // possibly null, so callers check the result for null.
        if ((rskFile == null || !rskFile.isConnectionOpen()) && dataset != null) {
            rskFile = SQLiteDatasetManager.openExistingDatabaseForDataset(dataset.getFileFullPath());
        }
        return rskFile;
    }

    /**
     * Opens the calibration file on demand, passing the database info of the RSK file
     * when its connection is open.
     */
    protected CalibrationFileManager getCalibrationFileManager() {
        if ((calibrationFileManager == null || !calibrationFileManager.isConnectionOpen()) && dataset != null) {
            // The main file's database info is passed only when its field connection is already
            // open; the field is read instead of getRskFile, so this method does not open the main
            // file itself.
            if (rskFile != null && rskFile.isConnectionOpen()) {
                calibrationFileManager = SQLiteDatasetManager.openCalibrationFile(dataset.getFileFullPath(), rskFile.selectDBInfo());
            } else {
                calibrationFileManager = SQLiteDatasetManager.openCalibrationFile(dataset.getFileFullPath());
            }
        }
        return calibrationFileManager;
    }

    public Iterator<IL2Error> getErrorIterator(int datasetId) {
        // Null rows are dropped; unlike selectErrors, each marker here also carries the schedule
        // id.
        return getRskFile().selectErrors(datasetId).stream()
                .filter(Objects::nonNull)
                .map(error -> new L2ChannelErrorMarker(error.getTimestamp(), L2Error.getForInt(error.getType()), error.getSampleIndex(),
                        error.getChannelIndex(), error.getScheduleId()))
                .map(IL2Error.class::cast)
                .iterator();
    }

    public long getFirstEventTime(int datasetId) {
        return getRskFile().getFirstEventTime(datasetId);
    }

    public long getFirstSampleTime(int datasetId) {
        return getRskFile().getFirstSampleTime(datasetId);
    }

   
   
   /**
    * Builds the note shown for a gain change event. GAIN1 to GAIN4 select gain positions 0 to 3;
    * other event types give null, as does a channel with no gains.
    */
   private String getGainFromEvent(Event event) {
      String gain = null;
      int range = -1;
      int index = -1;
      // Event channel indices are one-based while the channel list is zero-based.
      L2RuskinChannel ch = dataset.getChannel(event.getChannelIndex() - 1);
      
      if (ch.getRangingAvailableGains() == null || ch.getRangingAvailableGains().length == 0) {
         // no ranging gains known for this channel
         return null;
      }
      
      // map the autorange event to the gain index
      switch (L2EventType.getForType(event.getType())) {
         case GAIN1:
            index = 0;
            break;
         case GAIN2:
            index = 1;
            break;
         case GAIN3:
            index = 2;
            break;
         case GAIN4:
            index = 3;
            break;
         default:
            return null;
      }
      
      // TURNER_GENERIC channels show the gain truncated to an integer followed by x, so a gain of
      // 10 becomes "10x".
      if (ch.getTypeKey().equals(L2ChannelKeyEnum.TURNER_GENERIC.getKey())) {
         range = (int) ch.getRangingAvailableGains()[index];
         gain = range + "x";
         return gain;
      }
      
      // For other types a gain position past the available gains yields an empty note rather than
      // null.
      if (index >= ch.getRangingAvailableGains().length) {
         return "";
      }

      // The range is the unity-gain maximum divided by the gain, truncated and followed by the
      // plain-text units: 500 at gain 10 gives "50" plus the units.
      range = (int) (ch.getMaximumRangeAtUnityGain() / ch
            .getRangingAvailableGains()[index]);
      gain = range + ch.getUnitsPlainText();
      return gain;
   }
   
   /**
    * Get a list of indicies of irradiance sensors.
    * 
    * @param datasetId The datasetId.
    * @return A list of the calibrated irradiance sensors.
    */
   public List<Integer> getChannelIndiciesFromIrradiancePropertiesTable(int datasetId) {
      return getRskFile().getIrradianceCalibrationChannelIndicies(datasetId);
   }
   
   /**
    * Returns the time of the last event.
    * @param datasetId The dataset ID.
    * @return The time of the last event.
    */
   public long getLastEventTime(int datasetId) {
      return getRskFile().getLastEventTime(datasetId);
   }

   /**
    * Returns the time of the last sample.
    * @param datasetId The dataset ID.
    * @return The time of the last sample.
    */
   public long getLastSampleTime(int datasetId) {
      return getRskFile().getLastSampleTime(datasetId);
   }
   
   /**
    * Returns the diagnostic events count.
    * @param datasetId The dataset ID.
    * @return The number of diagnistic events.
    */
   public long getNumberOfDiagnosticEvents(int datasetId) {
      // Loads every event and counts, in memory, those whose type is neither error, warning nor
      // information, whereas the other counts come from the database directly.
      return getRskFile().selectEvents(datasetId).stream().filter(e ->{
         L2EventType type = L2EventType.getForType(e.getType());

         return !type.isError() && !type.isWarning() && !type.isInformation();
      }).count();
   }
   
   /**
    * Returns the total count of errors for the dataset.
    * @param datasetId The dataset id.
    * @return The number of errors.
    */
   public long getNumberOfErrors(int datasetId) {
      return getRskFile().selectNumberOfErrors(datasetId);
   }
   
   /**
    * Returns the total count of events for the dataset.
    * @param datasetId The dataset id.
    * @return The number of events.
    */
   public long getNumberOfEvents(int datasetId) {
      return getRskFile().selectNumberOfEvents(datasetId);
   }
   
   /**
    * Returns an empty list when no connection can be opened.
    */
   public List<PcalSource> getPcalSources() {
      if (getRskFile() == null) {
         FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
         return Collections.emptyList();
      }
      return getRskFile().getPcalSources();
   }
   
   /**
    * Looks up the stored sensor by channel order and returns null when none exists. Raw BPR
    * channels get a Paros sensor with its stored calibration and its settling, averaging and
    * integration settings; derived BPR pressure and temperature channels get a frequency sensor
    * sharing the channel's calibration object; others get a generic sensor.
    */
   protected IL2Sensor getSensor(L2RuskinChannel channel, int channelOrder) {
      IL2Sensor sensor = null;
      Sensor sqlSensor = getRskFile().selectSensor(channelOrder);
      
      if (sqlSensor == null) {
         return sensor;
      }
      
      if (channel.isBPRChannel() && !channel.isDerived()) {
         L2BPRParosSensor bprSensor = new L2BPRParosSensor(sqlSensor.getParameters(), channelOrder);
         bprSensor.setCalibration(getRskFile().selectParosCalibration(sqlSensor.getId()));
         
         L2ParosUserSettings settings = new L2ParosUserSettings();
         settings.setSensorSettlingTime(sqlSensor.getBPRSensorSettlingTimeParameter());
         settings.setCrystalSettlingTime(sqlSensor.getBPRCrystalSettlingTimeParameter());
         settings.setMeasurementAverage(sqlSensor.getBPRMeasurementAverageParameter());
         settings.setIntegrationTime(sqlSensor.getBPRIntegrationTimeParameter());
         
         bprSensor.setSettings(settings);
         
         sensor = bprSensor;
      } else if (channel.isDerivedBPRPressureChannel() || channel.isDerivedBPRTemperatureChannel()) {
         L2FreqParosSensor freqSensor = new L2FreqParosSensor(sqlSensor.getParameters(), channelOrder);
         freqSensor.setCalibration(channel.getCalibration());
         
         sensor = freqSensor;
      } else {
         sensor = new GenericSensor(sqlSensor.getParameters(), channelOrder);
      }
      
      return sensor;
   }
   
   /**
    * Linear search for the position of a channel index among the stored indices: for [1, 2, 4] and
    * channel 4 the result is 2; -1 when absent.
    */
   public int getStoredChannelIndexForChannel(int channel) {
      for (int i = 0; i < storedChannelIndices.length; ++i) {
         if (channel == storedChannelIndices[i]) {
            return i; 
         }
      }
      
      return -1;
   }
   
   public int[] getStoredChannelIndices() {
      // Returns a copy, so callers cannot alter the reader's array.
      return storedChannelIndicesIncludingWaves.clone(); 
   }
   
   /**
    * Selects the samples at exactly this timestamp, keeps the first and computes the tidal slope
    * into it; null when nothing is stored at that time.
    */
   private Sample getTideData(int scheduleId, long time) {
      List<Sample> samples = getRskFile().selectSampleData(scheduleId, storedChannelIndicesIncludingWaves, time, time);
      
      if (samples.isEmpty()) {
         return null;
      }
      
      Sample s = samples.get(0);
      
      // only the first tidal slope channel is calculated
      for (L2RuskinChannel channel : dataset.getChannels()) {            
         if (channel.isTidalSlopeChannel()) {
            s.setReading(channel.getIndex(), channel.calculate(dataset, s));
            break;
         }
      }
      
      return s;
   }

   public long getTimeOfDownload(int datasetId) {
      return getRskFile().getTimeOfDownload(datasetId);
   }
   
   
   /**
    * Combines tide values at the burst time with the burst's wave statistics; when no stored
    * sample exists at that time an empty sample at the burst time is filled instead.
    */
   private Sample getWaveData(int scheduleId, L2Burst burst) {
      Sample s;
      Sample sample = getTideData(scheduleId, burst.getTime());
      
      if (sample == null) {
         sample = new Sample(burst.getTime());
      }
      
      s = sample;
      
      for (L2RuskinChannel channel : dataset.getChannels()) {
         // Each wave channel type receives the matching statistic of the burst; other channels
         // keep the values from the tide sample.
         switch (L2ChannelKeyEnum.get(channel.getTypeKey())) {
            case SIGNIFICANT_WAVE_HEIGHT: {
               s.setReading(channel.getIndex(), burst.getSigHeight());
               break;
            }
            case SIGNIFICANT_WAVE_PERIOD: {
               s.setReading(channel.getIndex(), burst.getSigPeriod());
               break;
            }
            case ONETENTH_WAVE_HEIGHT: {
               s.setReading(channel.getIndex(), burst.getTenthHeight());
               break;
            }
            case ONETENTH_WAVE_PERIOD: {
               s.setReading(channel.getIndex(), burst.getTenthPeriod());
               break;
            }
            case MAX_WAVE_HEIGHT: {
               s.setReading(channel.getIndex(), burst.getMaxHeight());
               break;
            }
            case MAX_WAVE_PERIOD: {
               s.setReading(channel.getIndex(), burst.getMaxPeriod());
               break;
            }
            case AVG_WAVE_HEIGHT: {
               s.setReading(channel.getIndex(), burst.getAvgHeight());
               break;
            }
            case AVG_WAVE_PERIOD: {
               s.setReading(channel.getIndex(), burst.getAvgPeriod());
               break;
            }
            case WAVE_ENERGY: {
               s.setReading(channel.getIndex(), burst.getEnergy());
               break;
            }
            default: 
               //..Do nothing..
         }
      }
      
      return s;
   }
   

   /**
    * Computes and stores tide or wave values once per reader, then reloads the window so the
    * channels show them. Skipped when the plot view is not loaded or the file predates version
    * 1.13.0.
    */
   protected void handleTideWaveData(long start, long end) {
      if (!dataset.loadPlotView() || dataset.getDBVersion().isEarlierThan(DBVersion.V_1_13_0)) {
         return;
      }
      
      if (dataset.hasWaveSampling() && !hasWaveChannels) {
         storeTideAndWaveData();
         // Both flags are set before the reload because populateDataSamples ends in
         // copySamplesIntoChannels, which calls back here; with the flags set that callback
         // returns without recomputing.
         hasWaveChannels = true;
         hasTideChannel = true;
         populateDataSamples(dataset.getTideOrWaveScheduleId(), start, end);
      } else if (dataset.hasTideSampling() && !hasTideChannel) {
         storeTideAndWaveData();
         hasWaveChannels = true;
         hasTideChannel = true;
         populateDataSamples(dataset.getTideOrWaveScheduleId(), start, end);
      }
   }

   public boolean hasAnnotationType(int datasetId, AnnotationType type) {
      return getRskFile().hasAnnotationType(datasetId, type);
   }
   
   /**
    * Averages the derived values of the cached samples within the region. For continuous sampling
    * in an atmosphere region only a 30 s window is used, ending 1 s plus the end transition before
    * the region end: end 100000 ms with a 5000 ms transition averages 64000 to 94000.
    */
   private Sample calculateAverageSample(Region region) {
      long start = region.getStart();
      long end = region.getEnd();
      
      if (dataset.isContinuousSampling() && region.isAtmosphereRegion()) {
         end = region.getEnd() - 1000 - region.getEndTransition();
         start = end - (30 * 1000);
      }
      
      Iterator<Sample> iterator = sampleCache.getSamplesByTime(start, end);
      List<Sample> list = new ArrayList<>();
      
      while (iterator.hasNext()) {
         list.add(dataset.calculateDerivedSampleValues(iterator.next()));
      }
      
      return Sample.getAveragedSample(list.toArray(new Sample[list.size()]));
   }
   
   private double[] calculateLinearFit(long time1, long time2, double val1, double val2) {
      // Fits a first-degree polynomial through the two points; updateSamples reads coefficient 0
      // as intercept and coefficient 1 as slope per millisecond.
      return GenerateCalibrationCoefficients.calculateCoefficients(
            new double[] { time1, time2 }, new double[] { val1, val2 }, 1);
   }

   /**
    * Overwrites the channel with the fitted line value at each cached sample time between start
    * and end and writes the changes back to the file.
    */
   private void updateSamples(int channelIndex, double[] linearCoefficients, long start, long end) {
      List<Sample> samples = new ArrayList<>();
      Iterator<Sample> i = sampleCache.getSamplesByTime(start, end);

      while (i.hasNext()) {
         
         Sample s = i.next();
         double drift = linearCoefficients[0] + linearCoefficients[1] * s.getTimestamp();
         s.setReading(channelIndex, drift);
         samples.add(s);
         
         // Writes in batches flushed once they exceed 2000 samples, that is 2001 at a time; the
         // final call writes the remainder, which may be empty.
         if (samples.size() > 2000) {
            getRskFile().updateSampleDataMap(samples, new int[] {channelIndex});
            samples.clear();
         }
      }
      
      getRskFile().updateSampleDataMap(samples, new int[] {channelIndex});
      samples.clear();
   }
   
   /**
    * Barometer reading minus pressure reading, with both channel indices taken from the
    * calibration's correction channels at its pressure and barometer order positions: 10.1 and
    * 10.4 give -0.3, and a NaN reading gives NaN.
    */
   private double computePressureDifferenceFromBarometer(L2RuskinChannel channel, Sample sample) {
      IL2Calibration cal = channel.getCalibration();
      int pressureIndex = cal.getCorrectionChannelIndices()[cal.getPressureOrder()];
      int barometerIndex = cal.getCorrectionChannelIndices()[cal.getBarometerOrder()];

      if (Double.isNaN(sample.getReading(barometerIndex)) || Double.isNaN(sample.getReading(pressureIndex))) {
         return Double.NaN;
      }
      
      return sample.getReading(barometerIndex) - sample.getReading(pressureIndex);
   }

   /**
    * Computes using first order interpolation of the referenced channels; should the
    * {@code regions} is either {@code null} or is empty, this function operation
    * should be a no-op operation.
    * 
    * @param channels  The channel to update samples for.
    * @param channelIndices  The channel index to associate with the calculated value.
    * @param regions  The regions whose averaged samples bound the interpolation.
    */
   private void computeSampleDataFirstOrderInterpolation(List<L2RuskinChannel> channels, 
         int[] channelIndices, List<Region> regions) {
      if (regions == null || regions.isEmpty()) {
         return;
      }
      
      double[] linearCoefficients;
      
      Region previousRegion = null;
      Sample previousRegionAvgeragedSample = null;
      
      // The first region only provides the starting average; each later region pairs with its
      // predecessor and the drift between them is interpolated.
      for (Region region : regions) {
         if (previousRegion == null) {
            previousRegion = region;
            previousRegionAvgeragedSample = calculateAverageSample(region);
            continue;
         }
         
         Sample currentRegionAveragedSample = calculateAverageSample(region);
         
         for (int channelIndex : channelIndices) {
            // fit a line through the pressure differences of the previous and
            // current region and apply it to the samples between them
            if (previousRegionAvgeragedSample == null) {
               continue;
            }

            // Drift channel indices are one-based.
            L2RuskinChannel channel = channels.get(channelIndex - 1);
            double previousSamplePressureDifference = computePressureDifferenceFromBarometer(channel, previousRegionAvgeragedSample);
            double currentSamplePressureDifference = computePressureDifferenceFromBarometer(channel, currentRegionAveragedSample);
            
            // A pair lacking either difference leaves that stretch of samples unchanged.
            if (Double.isNaN(previousSamplePressureDifference) || Double.isNaN(currentSamplePressureDifference)) {
               continue;
            }
            
            // A difference of 0.2 averaged at t = 0 and 0.4 at t = 1000 gives intercept 0.2 and
            // slope 0.0002, so a sample at t = 500 is set to 0.3.
            linearCoefficients = calculateLinearFit(previousRegionAvgeragedSample.getTimestamp(), currentRegionAveragedSample.getTimestamp(), 
                  previousSamplePressureDifference, currentSamplePressureDifference);
            
            // Only samples from the end of the previous region to the start of the current one are
            // rewritten by this pair.
            updateSamples(channelIndex, linearCoefficients, previousRegion.getEnd(), region.getStart());
         }

         // The current average becomes the next pair's start, so each region is averaged once.
         previousRegion = region;
         previousRegionAvgeragedSample = currentRegionAveragedSample;
      }
   }

   public void addDriftDataToFile(int datasetId) {
      // Returns early without a drift channel; otherwise pressure correction annotations are
      // created, all ATMOSPHERE regions over the full time range are read, and drift values are
      // interpolated between them.
      if (dataset.getChannels().stream().noneMatch(c -> c.isDriftChannel())) {
         return;
      }
      
      final int[] driftChannels = dataset.getChannels().stream().filter(c -> c.isDriftChannel()).mapToInt(c -> c.getIndex()).toArray();
      
      if (driftChannels == null || driftChannels.length == 0) {
         return;
      }
      
      createA0AAnnotations(datasetId);
      List<Region> regions = getRskFile().retrieveRegions(datasetId, 
            RegionType.ATMOSPHERE, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
      computeSampleDataFirstOrderInterpolation(dataset.getChannels(), driftChannels, regions);
   }
   
   /**
    * Starts the calibration setup matching the database type; the conductivity, pressure and PA10
    * setups block until their worker threads finish, and other types do nothing.
    */
   protected void initializeCalibrationRoutines(int datasetId) {
      switch (dataset.getDbType()) {
         case CCAL:
         case CCALLINEARITY:
            // init conductivity calibration
            initializeConductivityCalibrationRoutine();
            break;
         case PCAL:
         case PCALDEADWEIGHT:
         case PCALDEEP:
         case PCAL_KW:
            // init pressure calibrations
            initializePressureCalibrationRoutines();
            break;
         case PA10_CAL:
         case PA10_DEEP_CAL:
         case PAA10_CAL:
            // init PA10 calibrations
            initializePa10CalibrationRoutines();
            break;
         case RADIOMETER_CALIBRATION:
            // The source tables are created before the irradiance model initializes against this
            // reader.
            getRskFile().createCalibrationSourceTables();
            IrradianceCalibrationModel.initialize(datasetId, this);
            break;
         default:
            break;
      }
   }
   
   /**
    * Starts the conductivity data initializer, registers it on the dataset and blocks the caller,
    * polling every 100 ms, until the thread ends.
    */
   protected void initializeConductivityCalibrationData() {
      fireIOProgress(IOProgressEventType.L2_POPULATING_CCAL);
      ConductivityCalibrationDataInitialization runnable = new ConductivityCalibrationDataInitialization(dataset, getConductivityChannelIndex(), this);
      runnable.start();
      dataset.setCcalThread(runnable);
      
      while (runnable.isAlive()) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException e) {
            LOG.error(e.getMessage());
            Thread.currentThread().interrupt();
         }
      }
   }

   protected void initializeConductivityCalibrationRoutine() {
      // Reference tables are filled first; the data initialization starts only after that call has
      // returned.
      populateConductivityCalibrationTables();
      initializeConductivityCalibrationData();
   }

   public void initializeFactoryCalibrationTables() {
      getRskFile().createCalibrationSourceTables();
   }
   
   protected void initializePressureCalibrationRoutines() {
      // Selection index of the channel the pressure routine works on.
      int channelIndex = dataset.getSupportedChannelSelectionIndex();
      
      PcalCalibrationInformationInitialization pcalInitializationThread = null;
      
      switch (dataset.getDbType()) {
         case PCAL:
            pcalInitializationThread = new PcalCalibrationInformationInitialization(dataset, channelIndex);
            break;
            
         case PCALDEADWEIGHT:
            pcalInitializationThread = new PcalDeadWeightCalibrationInformationInitialization(dataset, channelIndex);
            break;
            
         case PCALDEEP:
            pcalInitializationThread = new PcalDeepCalibrationInformationInitialization(dataset, channelIndex);
            break;
            
         case PCAL_KW:
            pcalInitializationThread = new PcalKWCalibrationInitializer(dataset, channelIndex);
            break;  
         default:
            break;
      }
      
      fireIOProgress(IOProgressEventType.L2_POPULATING_PCAL);
      pcalInitializationThread.start();
      dataset.setPcalThread(pcalInitializationThread);
      
      // Waits on the initializer's monitor while it is alive and still processing; the wait
      // returns when the thread notifies on itself or ends, since a finished Thread notifies those
      // waiting on it.
      synchronized (pcalInitializationThread) {
         while (pcalInitializationThread.isAlive() && pcalInitializationThread.isProcessing()) {
            try {
               pcalInitializationThread.wait();
            } catch (InterruptedException e) {
               LOG.error(e.getMessage());
               Thread.currentThread().interrupt();
            }
         }        
      }
   }
   
   /**
    * Runs the PA10 or PAA10 initializer matching the database type and joins it; an unrecognised
    * type is logged and nothing starts.
    */
   private void initializePa10CalibrationRoutines() {
      int channelIndex = dataset.getSupportedChannelSelectionIndex();
      
      Pa10CalibrationInformationInitialization thread = null;
      
      switch (dataset.getDbType()) {
         case PA10_CAL:
            thread = new Pa10CalibrationInformationInitialization(dataset, channelIndex);
            break;
         case PA10_DEEP_CAL:
            thread = new Pa10DeepCalibrationInformationInitialization(dataset, channelIndex);
            break;
         case PAA10_CAL:
            thread = new Paa10CalibrationInformationInitialization(dataset, channelIndex);
            break;
         default:
            break;
      }
      
      if (thread == null) {
         LOG.error("Database type not recognized as PA10/PAA10, process aborted ...");
         return;
      }
      
      fireIOProgress(IOProgressEventType.L2_POPULATING_PCAL);
      thread.start();
      
      try {
         thread.join();
      } catch (InterruptedException e) {
         // The interrupt flag is restored and the method returns without waiting further.
         Thread.currentThread().interrupt();
      }
   }
   
   /**
    * Measured channels get a module row built from the module info, logger firmware and firmware
    * type, and its id is returned; derived channels get -1 and no row.
    */
   private int insertModule(int instrumentId, boolean isDerived, Map<String, String> moduleInfo) {
      int moduleID = -1;
      if (!isDerived) {
         moduleID = getRskFile().addModule(instrumentId, new com.jalrivio.ruskin.data.sensors.Module(moduleInfo, dataset.getLoggerFirmware(), dataset.getFirmwareType()));
      }
      
      return moduleID;
   }

   /**
    * Inserts parameters into the RSK and updates the instrument altitude.
    */
   public void insertParametersInRSK(int datasetId, L2Parameters params) {
      // Parameters are written first, then the instrument altitude taken from the same parameters.
      getRskFile().insertParameters(datasetId, params.toSQLParameters());
      getRskFile().updateInstrumentAltitude(datasetId, params.getInstrumentHeight());
   }
		/**
		 * Same stored progress value as getDataProcessingProgress, without its 0-to-1 adjustment.
		 */
		public int getReprocessProgress() { return getProgress();}
		/**
		 * True only while a processing thread exists and reports that it is processing.
		 */
		public boolean isReprocessingData() {
			if (dataProcessingThread!=null && dataProcessingThread.isProcessing()) {return true;}
			else return false;
		}
		/**
		 * Stays true from startReprocessData until resetStartedDataProcessing, whether or not the
		 * thread has finished.
		 */
		public boolean isReprocessPending() {return startedDataProcessing;}
		public boolean isUsingDeploymentCalibrations() {return isUsingDeploymentCalibrations;}

	/**
	 * Copies mode, sample period and measurement count and period; a null schedule changes
	 * nothing.
	 */
	private void parseAggregateSchedule(AggregateSchedule schedule) {

		if (schedule == null) return;
		
		SamplingMode mode = schedule.getMode();
		dataset.setSamplingMode(mode);
		dataset.setSamplePeriod(schedule.getSamplingPeriod());
		
		dataset.setMeasurementCount(schedule.getMeasurementCount());
		dataset.setMeasurementPeriod(schedule.getMeasurementPeriod());
		
	}
	
	/**
	 * The burst interval is narrowed to int.
	 */
	private void parseBurstSchedule(BurstSchedule schedule) {

		if (schedule == null) return;
		
		SamplingMode mode = schedule.getMode();
		dataset.setSamplingMode(mode);
		dataset.setSamplePeriod(schedule.getSamplingPeriod());
		
		dataset.setBurstingCount(schedule.getBurstCount());	
		dataset.setBurstingInterval((int)schedule.getBurstInterval());
		
	}
	
	private void parseContinuousSchedule(ContinuousSchedule schedule) {
		if (schedule == null) return;
		
		SamplingMode mode = schedule.getMode();
		dataset.setSamplingMode(mode);
		dataset.setSamplePeriod(schedule.getSamplingPeriod());
		
	}
	
	/**
	 * The fast period serves as the dataset sample period; the full directional settings go into a
	 * new schedule object set on the dataset.
	 */
	private void parseDirectionalSchedule(DirectionalSchedule schedule) {

		if (schedule == null) return;
		
		SamplingMode mode = schedule.getMode();
		dataset.setSamplingMode(mode);
		dataset.setSamplePeriod(schedule.getFastPeriod());
		
		// Get a new schedule
		DirectionalSamplingSchedule info = new DirectionalSamplingSchedule(true);
		
		// Fill in the schedule info from the SQL object
		info.setCastDetection(schedule.getCastDetection());
		info.setFastPeriod(schedule.getFastPeriod());
		info.setSlowPeriod(schedule.getSlowPeriod());
		info.setFastThreshold(schedule.getFastThreshold());
		info.setSlowThreshold(schedule.getSlowThreshold());
		info.setDirection(Direction.get(schedule.getDirection()));		
		
		// Set the schedule on the dataset
		dataset.setDirectionalSamplingSchedule(info);
		
	}	
	
	/**
	 * Reads the legacy schedule layout. Continuous mode uses only the sampling period. For other
	 * modes, files of exactly version 1.5.0 take the repetition period as sample period and the
	 * sampling period as bursting interval, while other versions read them the other way round.
	 */
	private void parseOldSchedule(OldSchedule schedule) {

		if (schedule == null) return;

		switch(dataset.getSamplingMode()) {
		case CONTINUOUS:
			dataset.setSamplePeriod(schedule.getSamplingPeriod());
			break;
		default:
			if(dataset.getDBVersion().equals(DBVersion.V_1_5_0)){
				dataset.setSamplePeriod(schedule.getRepetitionPeriod());
				dataset.setBurstingCount(schedule.getBurstCount());
				dataset.setBurstingInterval((int)schedule.getSamplingPeriod());
			} else {
				dataset.setSamplePeriod(schedule.getSamplingPeriod());
				dataset.setBurstingCount(schedule.getBurstCount());
				dataset.setBurstingInterval((int)schedule.getRepetitionPeriod());
			}
		}
		// Altitude, application version and gate condition are also read from this layout; a null
		// gate becomes NONE.
		dataset.setLoggerHeight((float)schedule.getAltitude());
		
		String version = getRskFile().selectRuskinVersion(dataset.getId());
		dataset.setVersion(version);

		if (schedule.getGate()!=null){
			dataset.setGateCondition(GateCondition.stringToMode(schedule.getGate()));
		} else {
			dataset.setGateCondition(GateCondition.NONE);
		}
	}
	
	/**
	 * Fixes the sample period at 1000 ms and copies one configuration per regime, reading regimes
	 * by one-based index up to the count reported by the new schedule object.
	 */
	private void parseRegimeSchedule(RegimeSchedule schedule) {

		if (schedule == null) return;
		
		SamplingMode mode = schedule.getMode();
		dataset.setSamplingMode(mode);
		dataset.setSamplePeriod(1000L);
		
		Gen4RegimesSamplingSchedule regimes = new Gen4RegimesSamplingSchedule();
		regimes.setIsEnabled(true);

		for(int i = 0; i < regimes.getCount(); i++) {
			Regime sqlRegime = schedule.getRegime(i+1);
			RegimeConfiguration regime = new RegimeConfiguration(sqlRegime.getIndex());
			
			regime.setBinSize(sqlRegime.getBinSize());
			regime.setBoundary(sqlRegime.getBoundary());
			regime.setSamplingPeriod(sqlRegime.getSamplingPeriod());
			
			regimes.addRegime(regime);
		}
		
		dataset.setRegimesSamplingSchedule(regimes);

	}	
	
	/**
	 * Sets mode and gate from the dataset's schedule, then parses the subtype. Fetching mode only
	 * fixes a 10000 ms sample period; subtypes not listed keep just the mode and gate; nothing
	 * happens when no schedule exists.
	 */
	protected void parseSchedule() {
		Schedule schedule = getRskFile().selectSchedule(dataset.getId());
		if(schedule != null) {
			SamplingMode mode = schedule.getMode();
			dataset.setSamplingMode(mode);
		
			if (schedule.getGate()!=null){
				dataset.setGateCondition(GateCondition.stringToMode(schedule.getGate()));
			} else {
				dataset.setGateCondition(GateCondition.NONE);
			}
			
			if (mode.equals(SamplingMode.FETCHING)) {
				dataset.setSamplePeriod(10000L);
				return;
			} else if (schedule instanceof OldSchedule) {
				parseOldSchedule((OldSchedule)schedule);
			} else if (schedule instanceof BurstSchedule) {
				parseBurstSchedule((BurstSchedule)schedule);
			} else if (schedule instanceof ContinuousSchedule) {
				parseContinuousSchedule((ContinuousSchedule)schedule);
			} else if (schedule instanceof DirectionalSchedule) {
				parseDirectionalSchedule((DirectionalSchedule)schedule);
			} else if (schedule instanceof RegimeSchedule) {
				parseRegimeSchedule((RegimeSchedule)schedule);		
			} else if (schedule instanceof AggregateSchedule) {
				parseAggregateSchedule((AggregateSchedule)schedule);
			}
		}
	}

	/**
	 * Check the version of an RSK file and open it.
	 * 
	 * @param filePath string for the filesystem path to the RSK file
	 * @return RskFile - the opened RSK file
	 * @throws RBRFileException 
	 */
	public static RskFile openSupportedRskFile(String filePath) throws RBRFileException {

        // Reads the database info without opening the dataset connection.
        DBInfo dbInfo = SQLiteDatasetManager.peekDbInfo(filePath);
        
		// Check the file version, reporting which Ruskin version wrote an unsupported file
		if (dbInfo.getVersionText() != null
        		&& !dbInfo.getVersionText().isBlank()
        		&& DBVersion.UNKNOWN == dbInfo.getVersion()) {
            // Reached only when there is version text that maps to no known version; the writer's
            // version is looked up so the error can name it. Null or blank version text skips the
            // check.
            String writtenBy = SQLiteDatasetManager.peekRuskinVersion(filePath);
            performVersionCheck(dbInfo, writtenBy);
        }
        
		// Return the RSK file: open the database.
        return SQLiteDatasetManager.openExistingDatabaseForDataset(filePath, dbInfo);	
	}

	public static void performVersionCheck(DBInfo dbInfo) throws RBRFileException {
		performVersionCheck(dbInfo, null);
    }

	/**
	 * Returns for any known version and otherwise throws. The message names the trimmed version
	 * text, or the UNKNOWN version's own text when the file has none, followed by the writer when
	 * one is given.
	 */
	public static void performVersionCheck(DBInfo dbInfo, String writtenBy) throws RBRFileException {

        if (DBVersion.UNKNOWN != dbInfo.getVersion()) {
			return;
		}
		
		// get version text, trimmed if there's a string to work with
        String versionText = dbInfo.getVersionText();
        String fileVersion = (versionText != null) && !versionText.isBlank()
        	? versionText.trim()
        	: dbInfo.getVersion().toString();
    	String message = String.format(Messages.RSKDBReader_UNSUPPORTED_FILE_VERSION, fileVersion);
    	if (writtenBy != null && !writtenBy.isBlank()) {
    		message = message + " " + String.format(Messages.RSKDBReader_UNSUPPORTED_FILE_WRITTEN_BY, writtenBy.trim());
    	}
		throw new RBRFileException(message);
	}

	/**
	 * Creates profile annotations in the database
	 * Uses the indexed loop to get a list of 4 events at a time for separating
	 * events that could overlap
	 */
	private void createProfileAnnotations(int datasetId) {
		// create profile annotations if they are necessary
		if (!getRskFile().isProfileCreationRequired(datasetId)) {
			return;
		}
		
		// Events are taken in groups of four consecutive entries; the loop stops before an
		// incomplete group, so 10 events form groups at positions 0 and 4 and the last two are
		// ignored.
		List<Event> events = getRskFile().selectProfileEvents(datasetId);
		
		// progress message
		Integer size = events.size() / 4; // every four events should be grouped
		// Progress is announced as the number of four-event groups, rounded down.
		notifyIOProgressListeners(new IOProgressEvent(this, IOProgressEventType.L2_GENERATE_PROFILE_ANNOTATIONS, size.toString()));
		
		// build up a list of four events and call createProfileAnnotations with the list
		for (int i = 0; i < events.size() - 3; i += 4) {
			
			// check that the events make up a profile
			Event e1 = events.get(i);
			Event e2 = events.get(i + 1);
			Event e3 = events.get(i + 2);
			Event e4 = events.get(i + 3);
			
			// A group counts as a profile when its second and fourth events have the 0x23 type,
			// its first and third do not, and its first and second types differ; other groups are
			// logged and skipped without shifting the grouping.
			if (e1.getType() != 0x23 && e3.getType() != 0x23 && e1.getType() != e2.getType() && 
					e2.getType() == 0x23 && e4.getType() == 0x23) {
				
				List<Event> profile = new ArrayList<>();
				
				profile.add(e1);
				profile.add(e2);
				profile.add(e3);
				profile.add(e4);
				
				getRskFile().createProfileAnnotations(datasetId, profile);
				fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
				
			} else {
				LOG.debug("There is a problem matching casts to a profile....moving along");
			}
		}
	}
	
	/**
	 * Creates ATM Pressure Correction annotations in the database.
	 * It holds on to an atmospheric pressure correction event until it encounters a marine
	 * or valve error event.
	 * Once it finds one it creates an annotation and resets the atmospheric event.
	 * @param datasetId The ID of the dataset you want to create annotations for
	 */
	public void createA0AAnnotations(int datasetId) {
		// Create atm pressure correction annotations if necessary
		if (!getRskFile().isPressureCorrectionCreationRequired(datasetId)) {
			return;
		}
		
		// Atmospheric valve events are paired with the next marine or valve error event.
		List<Event> events = getRskFile().selectA0AEvents(datasetId);
		
		// progress message
		int size = events.size() / 2; // every two events should be grouped
		// The announced count, half the event total, is an estimate; unpaired events produce no
		// annotation.
		notifyIOProgressListeners(new IOProgressEvent(this, IOProgressEventType.L2_GENERATE_ATM_PRESSURE_ANNOTATIONS, Integer.toString(size)));
		
		Event atmosphericEvent = null; // hold temporarily while searching
		// Hold on to the first atmospheric event 
		//    until you reach a marine or valve error event.
		// Build a list of two A0A correction events 
		//    and pass it to the annotation creation.
		for(Event event : events.stream().toList()) {
			if(event.getType() == L2EventType.VALVE_POSITION_ATMOSPHERIC.getType()) {
				// Only the first atmospheric event of a run is kept: atmospheric, atmospheric,
				// marine, marine yields one pair from the first atmospheric and the first marine
				// event.
				if(atmosphericEvent == null) {
					atmosphericEvent = event;
				}
			} else if(atmosphericEvent != null && 
					 (event.getType() == L2EventType.VALVE_POSITION_MARINE.getType() || 
					 event.getType() == L2EventType.VALVE_ERROR.getType()                )
					 ){
				List<Event> a0aEvents = new ArrayList<>();
				a0aEvents.add(atmosphericEvent);
				a0aEvents.add(event);
				
				// Resetting the pending event means the next pair needs a new atmospheric event;
				// marine or error events without one are ignored, and a final unclosed atmospheric
				// event yields nothing.
				getRskFile().createATMPressureAnnotations(datasetId, a0aEvents);
				atmosphericEvent = null;
			}
		}
	}

	/**
	 * Multi-schedule files only take the sample period from the first schedule, which must exist;
	 * mode and gate are not parsed here.
	 */
	private void parseSchedules() {
		// For multi-schedule data, only parse sample period from the first schedule.
		if (dataset.hasMultiScheduleSchema()) {
			List<Schedule> schedules = getRskFile().selectSchedules(dataset.getId());
			dataset.setSamplePeriod(schedules.get(0).getSamplingPeriod());
		} else {
			parseSchedule();
		}
	}
	
	/**
	 * Legacy files are prepared before profiles are created, and geographic data is converted
	 * after; the same progress event marks start and end.
	 */
	public void populateAnnotations(int datasetId) {
		fireIOProgress(IOProgressEventType.L2_POPULATING_ANNOTATIONS);
		
		// create profiles
		getRskFile().prepareLegacyFilesForProfiles();
		createProfileAnnotations(datasetId);	
		getRskFile().convertGeoData(datasetId);
		
		fireIOProgress(IOProgressEventType.L2_POPULATING_ANNOTATIONS);
	}
	
	/**
	 * Loads the stored calibrations of the logger and installs one per channel, matched by
	 * one-based channel order.
	 */
	protected void populateCalibrations() {
		
		fireIOProgress(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS);

		int serialID = dataset.getLoggerSerial();
		
		List<Calibration> calibrations = getRskFile().selectCalibrations(serialID);
		
		// Deployment calibration ids indexed by channel order minus one.
		Integer [] calibrationIDInUse = getRskFile().selectDeploymentCalibration(dataset.getInstrumentId());
		
		// build up a mapping for the channelOrder to calibration ID
		HashMap<Integer, Calibration> calibrationMap = new HashMap<Integer, Calibration>();
		
		for (Calibration cal: calibrations) {
			
			// if the calibration list order is within the calibrationId list size,
			// the order number is used to identify the channel for the deployment calibration.
			int order = cal.getChannelOrder();
			
			// A calibration is kept when its order lies beyond the deployment list, the list is
			// empty, or its id equals the deployment id for that order; a later kept calibration
			// for the same order replaces an earlier one in the map.
			if (order > calibrationIDInUse.length || calibrationIDInUse.length == 0 ||
					calibrationIDInUse[order -1] == cal.getCalibrationID()) {
				
				// A kept calibration whose id differs from its order clears the deployment flag:
				// channel 3 linked to calibration id 12 does so.
				if (order != cal.getCalibrationID()) {
					// This dataset is not using the deployment calibrations.
					isUsingDeploymentCalibrations = false;
				}
				calibrationMap.put(order, cal);
			}
		}
		
		for (int i = 0; i < dataset.getChannels().size(); i++) {
			
			L2RuskinChannel channel = dataset.getChannel(i);
			
			// The channelOrder is the one-based index in the channel list.
			Calibration calibrataion = calibrationMap.get(i+1);
			
			if (calibrataion != null) {
				
				// Calibrations without a correction part get empty coefficient and channel arrays.
				double [] c = calibrataion.getCoreCoefficients();
				double [] x = calibrataion.getCorrectionCalibration() == null ? 
						new double[0] : calibrataion.getCorrectionCalibration().getCorrectionCoefficients();
				int [] n = calibrataion.getCorrectionCalibration() == null ? 
						new int[0] : calibrataion.getCorrectionCalibration().getCorrectionChannels();
				
				IL2Calibration calibration = getChannelCalibration(calibrataion, c, x, n, i + 1);
				
				// K-factors are looked up by part number; CCAL datasets with an empty part number
				// refresh it first, and a lookup failure is logged and leaves the calibration
				// without K-factors.
				if (calibration.supportsKFactor()) {
					
					try {
						if (dataset.getPartNumber().isEmpty() && dataset.getDbType().isCcal()) {
							dataset.updatePartFromSalesforce();
						}
						calibration.setKFactors(DatabaseManager.getSingleton().getAvailableKFactorList(dataset.getPartNumber()));
					} catch (DatabaseException e) {
						LOG.error(e.getMessage(), e);
					}
				}
				channel.setCalibration(calibration);
				
				// set up parent channel for statistics channel type
				if (channel.isStatisticsChannel()) {
					
					// The parent is the first correction channel, one-based; it must be at least 1
					// and below the channel count, otherwise the absent parent is logged.
					if (n.length == 0 || n[0] < 1 || n[0] >= dataset.getChannels().size()) {
						LOG.error("Unable to find parent channel for " + channel.toString());
					} else {
						((StatisticsChannel) channel).setParentChannel(dataset.getChannels().get(n[0] -1));
					}
				}
			}			
		}
				
	}

	/**
	 * Rebuilds the channel list from the file, then adds calibrations, generated channels, stored
	 * indices and derived channels in that order.
	 */
	public void populateChannels(int datasetId, int instrumentId) {
	
		fireIOProgress(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS);

		int serialID = dataset.getLoggerSerial();
		
		List<Channel> channels = getRskFile().selectInstrumentChannels(datasetId, instrumentId, serialID);
		HashMap<Integer, RangingInfo> rangingMap = null;
		
		// Ranging information is read only from version 1.7.11 on and is keyed by channel order.
		if (!dataset.getDBVersion().isEarlierThan(DBVersion.V_1_7_11)) {
			
			List<RangingInfo> rangingInfo = getRskFile().selectRangingInformation(serialID, datasetId);
			rangingMap = new HashMap<Integer, RangingInfo>();
			
			for (RangingInfo ranging: rangingInfo) {
				int order = ranging.getChannelOrder();
				rangingMap.put(order, ranging);
			}
		}
		
		for (Channel channel : channels) {
			
			// The channel type is chosen by the stored short name, and the stored channel id
			// becomes the channel's index.
			L2RuskinChannel L2Channel = L2RuskinChannel.get(channel.getShortName());
				
			// Override channel type metadata with values from the RSK.
			applyRskChannelMetadataOverrides(L2Channel, channel);
			
			L2Channel.setStatusBits(channel.getChannelStatus());
			L2Channel.setUnits(channel.getUnits());
			L2Channel.setIndex(channel.getChannelID());
			L2Channel.setLabel(channel.getLabel());
			
			if (L2Channel.isTidalSlopeChannel()) {
				hasTideChannel=true;
			} else if (L2Channel.isWaveChannel()) {
				hasWaveChannels=true;
			}
				
			// Ranging is attached only to measured channels, and only when ranging data was read.
			if (L2Channel.isMeasured() && rangingMap != null && !rangingMap.isEmpty()) {
				RangingInfo ranging = rangingMap.get(channel.getChannelID());
				// set up ranging information from the RangingInfo stored in the RSK
				L2RangingInformation rangingInformation = new L2RangingInformation(ranging);
				L2Channel.setRangingInformation(rangingInformation);
			}
			
			dataset.addChannel(L2Channel);
			
			// Sensor and custom parameters are looked up by the channel id, which also serves as
			// channel order.
			L2Channel.setSensor(getSensor(L2Channel, channel.getChannelID()));
			
			// Get sensor codes from custom parameters
			Sensor customParams = getRskFile().selectSensor(channel.getChannelID());
			if (customParams != null) {
				
				String sensorcode = customParams.getValue("sensorcode");
				
				//Only put the sensor code in the channel if one exists in the db
				if(!sensorcode.isEmpty()) {
					L2Channel.setParameter("sensorcode", sensorcode);
				}
			}
			
			// Key format is id, colon, name: channel 3 named Temperature gets "3: Temperature".
			L2Channel.setKey(String.format("%d: %s", channel.getChannelID(), L2Channel.getName()));
		}
		
		// Must be after adding measured channels
		populateCalibrations();

		// Tide, wave, drift and OpH drift channels may add data table columns, so they are created
		// before the stored indices are read from the data table.
		populateTideChannels(instrumentId);
		populateWaveChannels(instrumentId);
		populateDriftChannels(instrumentId);
		populateOpHDriftChannels(instrumentId);
		
		storedChannelIndicesIncludingWaves = getRskFile().determineChannelsInDataTable();
		storedChannelIndices = storedChannelIndicesIncludingWaves;

		// Derived channels are set up once all channels and calibrations exist, and channel extras
		// last.
		dataset.deriveChannels();
		
		setupChannelExtras();
	}

	/**
	 * Updates the channel's type data with the calibration name and units
	 * stored in the RSK, where present.
	 */
	private void applyRskChannelMetadataOverrides(L2RuskinChannel channel, Channel rskChannel) {
		// The type is cloned and the clone set on this channel, so the stored name and units
		// change this channel alone; a clone failure is logged and the channel keeps the type it
		// had.
		try {
			L2ChannelType type = (L2ChannelType)((L2ChannelType)channel.getType()).clone();
			
			if (rskChannel.getLongName() != null) {
				type.setCalibrationName(rskChannel.getLongName());
			}
			
			if (rskChannel.getUnits() != null) {
				type.setUnit(rskChannel.getUnits());
			}
			
			if (rskChannel.getUnitsPlainText() != null) {
				type.setUnitPlaintext(rskChannel.getUnitsPlainText());
			}
			
			channel.setType(type);
		} catch (CloneNotSupportedException e) {
			LOG.error("Unable to clone L2ChannelType for RSK metadata override on " + rskChannel.getShortName(), e);
		}
	}

    private void populateOpHDriftChannels(int instrumentId) {
        // Progress events and database insertion are passed as callbacks, so generated channels
        // get database rows and data columns through addMissingChannelsToDB.
        OpHDriftCalculator.populateChannels(dataset, instrumentId,
                (type, data) -> notifyIOProgressListeners(new IOProgressEvent(this, type, data)),
                channel -> addMissingChannelsToDB(dataset.getId(), instrumentId, channel));
    }

    private void populateTideChannels(int instrumentId) {
        // Adds a tide channel only for plot-view files from version 1.13.0 on that sample tide and
        // do not already have one.
        if (dataset.loadPlotView() && !dataset.getDBVersion().isEarlierThan(DBVersion.V_1_13_0)
                && !hasTideChannel && dataset.hasTideSampling()) {
            addMissingTideChannels(instrumentId);
        }
    }

    private void populateWaveChannels(int instrumentId) {
        // Same rule for wave channels, requiring wave sampling.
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
        // Marine channels are derived BPR pressure channels that are not barometer channels; only
        // the first barometer channel is used.
        List<L2RuskinChannel> marineChannels = dataset.getChannels().stream()
                .filter(ch -> ch.isDerivedBPRPressureChannel() && !ch.isBarometerPressureChannel())
                .collect(Collectors.toList());
        L2RuskinChannel barometerChannel = dataset.getChannels().stream()
                .filter(ch -> ch.isBarometerPressureChannel())
                .findFirst().orElse(null);
        if (marineChannels.isEmpty() || barometerChannel == null) { // no marine and baro channels present, no drft00
            return;
        }
        for (L2RuskinChannel marineChannel : marineChannels) {

            // One drft00 channel is added per marine channel, each at the next one-based index.
            com.jalrivio.ruskin.data.logger2.dataset.Channel ch =
                    com.jalrivio.ruskin.data.logger2.dataset.Channel.get("drft00");
            L2RuskinChannel channel = new L2RuskinChannel(ch.getKey());
            channel.setIndex(dataset.getChannelCount() + 1);
            channel.setKey(channel.getIndex() + ": " + ch.getName());
            // Status bits 2 and 3 are set, value 12.
            channel.setStatusBits((1 << 2) | (1 << 3));
            IL2Calibration cal = channel.getTemporaryCalibration();
            double[] c = cal.getCoreCoefficients();
            double[] x = cal.getCorrectionCoefficients();
            int[] n = cal.getCorrectionChannelIndices();

            // The correction channel slots that the equation reserves for pressure and barometer
            // receive the marine and barometer indices.
            n[Equation.get(cal.getEquation()).getPressureOrder()] = marineChannel.getIndex();
            n[Equation.get(cal.getEquation()).getBarometerOrder()] = barometerChannel.getIndex();
            L2GenericCalibration calibration = new L2GenericCalibration(
                    System.currentTimeMillis(), c, x, n, cal.getEquation(), channel.getIndex());

            channel.setCalibration(calibration);
            dataset.addChannel(channel);
            addMissingChannelsToDB(datasetId, instrumentId, channel);
        }
        // Drift values are computed once, after all drift channels exist.
        addDriftDataToFile(datasetId);
    }

    protected void populateConductivityCalibrationTables() {
        PopulateCalibrationTables collectReferenceData =
                new PopulateCalibrationTables(dataset, getConductivityChannelIndex(), this);

        fireIOProgress(IOProgressEventType.L2_POPULATING_CCAL);

        // Runs the table population on its own thread and blocks the caller, polling every 100 ms,
        // until it ends.
        Thread thread = new Thread(collectReferenceData);
        thread.start();

        while (thread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOG.error(e.getMessage());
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

        // The window is recorded first, so refreshCurrentData repeats it even if loading throws.
        lastEnd = end;
        lastStart = start;

        fireIOProgress(IOProgressEventType.L2_POPULATING_MEASURED_CHANNELS);

        // Load data
        long time = System.currentTimeMillis();
        List<Sample> samples = getRskFile()
                .selectSampleData(scheduleId, storedChannelIndicesIncludingWaves, start, end);
        // Only the query is timed; the duration feeds the upgrade time estimate.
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
        // Stores the zero-based index of the first loaded sample from its one-based id: id 501
        // gives 500; 0 when nothing was loaded.
        dataset.setFirstSampleIndex(!samples.isEmpty() ? samples.get(0).getId() - 1 : 0);
    }

    /**
     * Infers the firmware type when the file stores none. Models whose name lacks the
     * Model.RBRSOLO search string are L2_REV_C_EASY below firmware 10.000 and L2 otherwise; for
     * the rest the first channel with a known short name decides, known types not listed giving
     * SOLO_T, and L2 when no channel is known.
     */
    private FirmwareType getFirmwareTypefromModel(int datasetId, int instrumentId) {
        if (!dataset.getLoggerModel().contains(Model.RBRSOLO.getSearchString())) {
            return (dataset.getLoggerFirmware().isOlderThan(FirmwareVersion.of("10.000")))
                    ? FirmwareType.L2_REV_C_EASY : FirmwareType.L2;
        }
        List<Channel> channels = getRskFile().selectInstrumentChannels(datasetId, instrumentId,
                dataset.getLoggerSerial());
        // The first known channel decides the firmware type
        for (Channel channel : channels) {
            if (L2ChannelMap.getInstance().containsKey(channel.getShortName())) {
                L2ChannelKeyEnum l2Channel = L2ChannelKeyEnum.get(channel.getShortName());
                switch (l2Channel) {
                    case PRESSURE_SOLO: return FirmwareType.SOLO_D;
                    case TEMPERATURE_SOLO: return FirmwareType.SOLO_T;
                    case DISSOLVED_O2_SOLO: return FirmwareType.SOLO_DO;
                    case PRESSURE_SOLO_40HZ: return FirmwareType.SOLO_D_40HZ;
                    case PRESSURE_SOLO_10HZ: return FirmwareType.SOLO_D_10HZ;
                    case PRESSURE_SOLO_20HZ: return FirmwareType.SOLO_D_20HZ;
                    case PRESSURE_SOLO_4HZ: return FirmwareType.SOLO_D_4HZ;
                    case PRESSURE_SOLO_TIDE: return FirmwareType.SOLO_D_TIDE;
                    case PRESSURE_SOLO_WAVE: return FirmwareType.SOLO_D_WAVE;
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

        // Header values come from the deployment row; without one, only epochs, schedules and the
        // settings below are read.
        Deployment deployment = getRskFile().selectDeploymentAndInstrument(dataset.getId());

        if (deployment != null) {
            // A null comment becomes an empty string.
            dataset.setComment(deployment.getComment() == null ? "" : deployment.getComment());
            dataset.setLoggerFirmware(deployment.getInstrumentFirmwareVersion());
            long localTime = deployment.getTimeOfDownload();
            dataset.setLoggerTime(localTime);
            dataset.setLoggerTimeDrift(deployment.getLoggerTimeDrift());
            dataset.setLoggerSerial(deployment.getInstrumentSerial());
            dataset.setLoggerModel(deployment.getInstrumentModel());
            dataset.setLoggerPartNumber(deployment.getInstrumentPartNumber());
            dataset.setPartNumber(deployment.getPartNumber());
            // A gate stored on the deployment is applied only when present; parseSchedules below
            // can set the gate again.
            if (!StringUtilities.isNullOrEmpty(deployment.getGate())) {
                dataset.setGateCondition(GateCondition.stringToMode(deployment.getGate()));
            }
            boolean isDevVersion = dataset.getLoggerFirmware().isDeveloper();
            dataset.setDeveloperFirmwareVersion(isDevVersion);

            // A firmware type stored in the file takes precedence over one inferred from model and
            // channels.
            if (deployment.getInstrumentFirmwareType() == null) {
                dataset.setFirmwareType(getFirmwareTypefromModel(dataset.getId(), getRskFile().getInstrumentId()));
            } else {
                dataset.setFirmwareType(FirmwareType.getFirmwareType(deployment.getInstrumentFirmwareType()));
            }
        }

        // Query for logger start and end times
        List<Long> results = getRskFile().selectEpochs(dataset.getId());
        // Start and end are only set when exactly two epochs come back.
        if (!results.isEmpty() && results.size() == 2) {
            dataset.setLoggingStart(results.get(0));
            dataset.setLoggingEnd(results.get(1));
        }

        parseSchedules();

        String version = getRskFile().selectRuskinVersion(dataset.getId());
        dataset.setVersion(version);

        // Runs after parseSchedules so the final gate condition decides which activation settings
        // are read.
        switch (dataset.getGateCondition()) {
            case THRESHOLDING:
                dataset.setThresholdingInformation(readThresholdingInformation(dataset.getId()));
                break;

            case TWIST_ACTIVATION:
                dataset.setTwistActivationInformation(new L2TwistActivationInformation(true));
                break;

            default:
                break;
        }

        // A file read is neither streaming nor live; the fetching rate is fixed at 1000 ms.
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
        if (parameters == null) {
            // The file has no parameters yet, so insert the dataset's parameters into the rsk
            insertParametersInRSK(dataset.getId(), dataset.getParameters());
        }
        // Altitude comes from the legacy schedule or is NaN; channel extras are refreshed because
        // oxygen units and speed of sound notes depend on the parameters.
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
            // Sensor channel order is one-based; orders outside the loaded channels, such as 0, or
            // 9 with 8 channels, are skipped with a warning.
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
        // The initial window spans at most 100 samples, or every sample for wave sampling, while
        // radiometer calibration files use the whole range. With 5000 samples at 1000 ms the
        // window ends 100000 ms after the first sample.
        int maxSamples = 100; //use this if this is not a wave sampling schedule
        if (dataset.getSamplingMode().equals(SamplingMode.WAVE)) {
            maxSamples = dataset.getNSamples();
        }

        // Define start/end times
        lastStart = dataset.getFirstSampleTime();
        if (dataset.getDbType() == DBType.RADIOMETER_CALIBRATION) {
            lastEnd = dataset.getLastSampleTime();
        } else {
            lastEnd = lastStart + (Math.min(maxSamples, dataset.getNSamples()) * dataset.getSamplePeriod());
        }
    }

    /**
     * Reads the data in the RSK file.
     */
    @Override
    public void readData() throws RBRFileException {
        // Reading fails outright without a connection.
        if (getRskFile() == null) {
            throw new RBRFileException("Unable to connect to RSK database file.");
        }

        // The id is set before the startup checks, whose queries use it.
        int datasetId = properties.hasOpenDatasetId() ? properties.getDatasetIdToOpen() : 1;
        dataset.setId(datasetId);

        dataset.setDataReader(this);
        validateSchema();

        // startupChecks reads the preliminary data and returns false when the plot view is not
        // loaded; then no sensors, annotations or samples are read.
        if (!startupChecks()) {
            return;
        }

        // Sensors are attached after startupChecks created the channels they index into.
        populateSensors();

        populateAnnotations(dataset.getId());

        populateStartAndEndTimes();

        populateDataSamples(-1, lastStart, lastEnd);

        initializeCalibrationRoutines(dataset.getId());

        fireIOProgress(IOProgressEventType.L2_READING_FINISHED);
    }

    /**
     * Writes voltage-ratio readings of every sample for all channels, then an immersion record.
     */
    private void uploadtotcal() {
        L2DatabaseWriter dbw = new L2DatabaseWriter();
        dbw.writeLoggerReadings(dataset.getLoggerSerial().toString(), dataset.getChannels(), getDataSamplesForTcal());
        createImmeration();
    }

    /**
     * Records an immersion named bath1 spanning the first to last sample time for the logger's
     * channels.
     */
    private void createImmeration() {
        L2DatabaseWriter dbw = new L2DatabaseWriter();
        dbw.createImmersions(dataset.getLoggerSerial().intValue(),
                "bath1", dataset.getFirstSampleTime(),dataset.getLastSampleTime(), dataset.getChannels());
    }

    /**
     * Wraps the generic calibration in a Gen4Calibration when the stored calibration has an offset
     * and slope.
     */
    private IL2Calibration getChannelCalibration(Calibration calibration, double[] c, double[] x, int[] n, int index) {
        L2GenericCalibration channelCalibration = new L2GenericCalibration(calibration.getTstamp(), c, x, n,
                calibration.getEquation(), index);
        if (calibration.hasOffsetAndSlope()) {
            return new Gen4Calibration(channelCalibration, calibration.getOffset(), calibration.getSlope());
        }
        return channelCalibration;
    }

    private List<Sample> getDataSamplesForTcal() {
        // Reads every sample from time 0 to the maximum logger time through a direct cache and
        // converts each to voltage ratios.
        SampleCache cache = LruCache.getDirectDataCache(getRskFile(), dataset.getId());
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

        // Sets the version and database type on the dataset first, since the steps below branch on
        // them; an unknown version stops the read here with an exception.
        DBInfo dbInfo = populateDbInfo();

        // Check DBInfo for version number and determine whether or not application should process below version
        performVersionCheck(dbInfo);

        dataset.setDataReader(this);
        // Live files use dataset id 1; others use the deployment id stored in the file.
        if (dbInfo.getType() == DBType.LIVE) {
            dataset.setId(1);
        } else {
            // Use the deployment id stored in the file
            dataset.setId(getRskFile().getDeploymentID());
        }

        // Files of version 3.0.0 and later that are not PROCESSING also get schedules and channel
        // groups.
        if (!dbInfo.getVersion().isEarlierThan(DBVersion.V_3_0_0) && !dataset.getDbType().equals(DBType.PROCESSING)) {
            dataset.addSchedules(getRskFile().selectSchedules(dataset.getId()));
            dataset.addChannelGroups(getRskFile().getChannelGroups());
        }
        //current sampling schedule has gateCondition

        Schedule schedule = getRskFile().selectSchedule(dataset.getId());
        // A schedule must exist here; it sets mode and gate, which populateHeaderInfo and
        // parseSchedules may adjust later.
        dataset.setSamplingMode(schedule.getMode());
        dataset.setGateCondition(GateCondition.stringToMode(schedule.getGate()));

        // Check if the Plotview should be loaded, or if we should use the datatable for data loading
        dataset.setLoadPlotview(!dataset.getDbType().equals(DBType.PROCESSING));

        // The plot view choice, off only for PROCESSING files, is remembered per file path in the
        // preferences.
        RBRPreferences.setLoadPlotViewEnabled(dataset.getFileFullPath(), dataset.loadPlotView());

        dataset.setNumberOfDownloadedParts(getRskFile().countNumberOfDownloadParts(dataset.getId()));

        dataset.setNumberOfStoredParts(getRskFile().countActualNumberOfDownloadParts(dataset.getId()));

        int largestPartGap = 0;

        // Part gaps are measured only when the counts of recorded and stored parts differ.
        if (dataset.getNumberOfDownloadedParts() != dataset.getNumberOfStoredParts()) {
            fireIOProgress(IOProgressEventType.L2_CHECKING_CHUNK_CONSISTENCY);

            Integer[] parts = getRskFile().selectParts(dataset.getId()).toArray(new Integer[0]);

            // When the part count differs from the last part number, the largest gap between
            // consecutive numbers is recorded: parts 1, 2, 5, 6 give gaps 0, 2 and 0, so 2.
            if (parts.length != parts[parts.length - 1]) {
                for (int i = 0; i < parts.length - 1; i++) {
                    final int gapLen = parts[i + 1] - parts[i] - 1;
                    largestPartGap = Math.max(largestPartGap, gapLen);
                    fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
                }
            }
        }

        dataset.setLargestPartGap(largestPartGap);

        if (!dataset.loadPlotView()) {
            final Integer[] lengths = getRskFile().selectPartLengths(dataset.getId()).toArray(new Integer[0]);

            // A size difference counts only when the later part is not the final one, so a short
            // last part still leaves sizes similar: 100, 100, 40 is similar, 100, 80, 100 is not.
            for (int i = 0; i < lengths.length - 1; i++) {
                if (lengths[i].intValue() != lengths[i + 1].intValue() && i + 1 != lengths.length - 1) {
                    dataset.setArePartSizesSimilar(false);
                    fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
                    break;
                }
            }
        }

        // The header supplies the logger serial and firmware used by later steps, and parameters
        // come before channels because channel extras read them.
        populateHeaderInfo();

        populateParameters();

        populateChannels(dataset.getId(), getRskFile().getInstrumentId());

        File file = new File(dataset.getFileFullPath());
        dataset.setFileSize(file.length());
        // The counted samples are written back to the deployment and narrowed to int for the
        // dataset.
        long sampleCount = getRskFile().getSampleCount(dataset.getId());
        getRskFile().updateDeploymentSampleSize(sampleCount);
        dataset.setNSamples((int) sampleCount);
    }

    /**
     * Must run before anything that reads the dataset's version or database type.
     */
    protected DBInfo populateDbInfo() throws RBRFileException {
        DBInfo dbInfo = getDbInfo();
        dataset.setDBVersion(dbInfo.getVersion());
        dataset.setDbType(dbInfo.getType());
        return dbInfo;
    }

    private DBInfo getDbInfo() throws RBRFileException {
        DBInfo dbInfo;
        // Any failure while reading the table is logged and rethrown as a file exception.
        try {
            dbInfo = getRskFile().selectDBInfo();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new RBRFileException("Unable to correctly parse DBInfo table data", e);
        }

        return dbInfo;
    }


    /**
     * Copies the stored threshold settings into an enabled thresholding object; a threshold row
     * must exist for the dataset.
     */
    protected L2ThresholdingInformation readThresholdingInformation(int datasetId) {
        Threshold threshold = getRskFile().selectThresholding(datasetId);
        L2ThresholdingInformation thresholdingInfo = new L2ThresholdingInformation(true);
        thresholdingInfo.setIsEnabled(true);
        thresholdingInfo.setChannelIndex(threshold.getChannelIndex());
        thresholdingInfo.setThresholdingCondition(L2ThresholdingInformation.ThresholdingCondition.getCondition(threshold.getConditionIndex()));
        thresholdingInfo.setInterval(threshold.getInterval());
        thresholdingInfo.setValue(threshold.getValue());
        return thresholdingInfo;
    }

    public void refreshCurrentData() {
        if (getRskFile() == null) {
            FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
            return;
        }
        populateDataSamples(-1, lastStart, lastEnd);
    }

    public void removeEvent(final IL2Event event) {
        // The removal matches on the type, timestamp and sample index copied here.
        Event e = new Event();
        e.setType(event.getEvent().getType());
        e.setTstamp(event.getTime());
        e.setSampleIndex(event.getSampleIndex());
        getRskFile().removeEvent(e);
    }

    public void removeEvents(int datasetId, Set<L2EventType> removals) {
        // Duplicate type codes are dropped before the delete.
        getRskFile().removeEvents(datasetId, removals.stream().mapToInt(L2EventType::getType).distinct().toArray());
    }

    public void removeRegion(final Region region) {
        final List<Region> regions = new ArrayList<>();
        regions.add(region);
        removeRegions(regions);
    }

    public void removeRegions(final List<Region> regions) {
        if (getRskFile() == null) {
            FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
            return;
        }
        getRskFile().deleteRegions(regions);
    }

    public void removeRegions(int datasetId, Set<RegionType> types) {
        if (getRskFile() == null) {
            FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
            return;
        }
        getRskFile().removeRegions(datasetId, types);
    }

    /**
     * Starts reprocessing and a system job that marks the file as PROCESSING and polls every 10 s
     * until the processing thread finishes.
     */
    private void reprocessData() {
        startReprocessData();
        final Job job = new Job("Reprocessing data") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                getRskFile().insertDBInfo(DBType.PROCESSING.getName(), dataset.getDBVersion().toString());
                while (isReprocessingData()) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        LOG.error(e.getMessage(), e);
                        Thread.currentThread().interrupt();
                    }
                }
                return Status.OK_STATUS;
            }
        };
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // When the job is done, samples are reloaded over the time span the first channel
                // currently holds, from its first to its last x value; nothing is reloaded when
                // that channel has no data.
                if (dataset.getChannels().isEmpty() || dataset.getChannel(0).isEmpty()) {
                    return;
                }else{
                populateSamples(
                        dataset.getChannels().get(0).getX(0).longValue(),
                        dataset.getChannels().get(0)
                                .getX(dataset.getChannels().get(0).getItemCount() - 1)
                                .longValue());
                }
            }
        });
        // System jobs are not shown in the usual job progress views.
        job.setSystem(true);
        job.schedule();
    }

    public void resetStartedDataProcessing() {
        this.startedDataProcessing = false;
    }

    /**
     * Events the current user may not see are dropped; a null channel index becomes -1 and gain
     * change events get a gain note.
     */
    public List<IL2Event> retrieveAllEvents(int datasetId) {
        final List<IL2Event> events = new ArrayList<>();
        final List<Event> dbEvents = selectEvents(datasetId);
        for (final Event event : dbEvents) {
            final L2EventType eventType = L2EventType.getForType(event.getType());
            if (!hasPermissionForEvent(eventType)) {
                continue;
            }
            IL2Event rEvent = new L2EventMarker(event.getTimestamp(), eventType, event.getSampleIndex(), Optional.ofNullable(event.getChannelIndex()).orElse(-1));
            if (eventType.isGainChangeEvent()) {
                rEvent.setNotes(getGainFromEvent(event));
            }
            events.add(rEvent);
        }
        return events;
    }

    private boolean hasPermissionForEvent(L2EventType eventType) {
        // Events available to general users pass; others only in developer or factory mode.
        if (!eventType.isAvailableToGeneralUsers() && !RuntimeOptions.isDeveloper()
                && !RuntimeOptions.isFactory()) {
            return false;
        }
        return true;
    }

    /**
     * Burst start markers with their schedule ids, in the order the file returns them.
     */
    public List<IL2Event> retrieveAllWaveEvents() {
        final List<IL2Event> events = new ArrayList<>();
        final List<Event> dbEvents = getRskFile().selectWaveEvents();
        for (final Event event : dbEvents) {
            final IL2Event rEvent = new L2EventMarker(event.getScheduleId(), event.getTimestamp(), L2EventType.getForType(event.getType()), event.getSampleIndex());
            events.add(rEvent);
        }
        return events;
    }

    public L2Burst retrieveBurst(int channelIndex, long timestamp) {
        final List<IL2Event> bstEvents = retrieveAllWaveEvents();
        if (bstEvents.isEmpty()) {
            return null;
        }
        // Files later than version 3.1.0 provide the burst end; older ones add the bursting
        // interval to the start. The schedule id comes from the first wave event.
        long end = 0;
        if (dataset.getDBVersion().isLaterThan(DBVersion.V_3_1_0)) {
            end = getRskFile().getWaveBurstEndTimestamp(timestamp);
        } else {
            end = timestamp + dataset.getBurstingInterval();
        }
        return retrieveBurstForTimeRange(bstEvents.get(0).getScheduleId(), channelIndex, timestamp, end);
    }

    public L2Burst retrieveBurst(int datasetId, int channelIndex, int index) {
        final List<IL2Event> bstEvents = retrieveAllWaveEvents();
        // Returns null for an index outside the bursts.
        if (index < 0 || index >= bstEvents.size() || bstEvents.isEmpty()) {
            return null;
        }
        long start = bstEvents.get(index).getTime();
        // A burst ends 1 ms before the next one starts, the last one a bursting interval after its
        // start: bursts at 0 and 60000 make burst 0 cover 0 to 59999.
        long end = bstEvents.size() > (index + 1) ? bstEvents.get(index + 1).getTime() - 1 : start + dataset.getBurstingInterval();
        return retrieveBurstForTimeRange(bstEvents.get(index).getScheduleId(), channelIndex, start, end);
    }


    public L2Burst retrieveBurstForTimeRange(int scheduleId, int channelIndex, long start, long end) {
        // channelIndex is zero-based for the channel list; sample readings use it plus one.
        L2RuskinChannel channel = dataset.getChannel(channelIndex);

        List<Sample> samples;
        // Files before version 1.6.2 read bursts from the data table without a schedule.
        if (dataset.getDBVersion().isEarlierThan(DBVersion.V_1_6_2)) {
            samples = getRskFile().selectBurstSampleDataFromDataTable(
                    storedChannelIndices, start, end);
        } else {
            samples = getRskFile().selectBurstSampleData(scheduleId,
                    storedChannelIndices, start, end);
        }
        // The burst time is the first sample's timestamp, or the requested start when there are no
        // samples.
        L2Burst burst = new L2Burst(samples.isEmpty() ? start : samples.get(0).getTimestamp());
        burst.setChannel(channel);
        burst.setParameters(dataset.getParameters());
        burst.setIsWave(dataset.hasWaveSampling());
        burst.setSamplingPeriod((int) dataset.getSamplePeriod());
        for (final Sample sample : samples) {
            final Sample s = dataset.calculateDerivedSampleValues(sample);
            Sample raw = dataset.calculateVoltageRatios(s);
            // Each burst sample holds the channel's derived value and voltage ratio, with
            // non-finite values stored as NaN.
            L2BurstSample burstSample = new L2BurstSample(sample.getTimestamp(), 
                    Double.isFinite(s.getReading(channelIndex + 1)) ? s.getReading(channelIndex + 1) : Double.NaN,
                    Double.isFinite(raw.getReading(channelIndex + 1)) ? raw.getReading(channelIndex + 1) : Double.NaN);
            burst.addSampleToBurst(burstSample);
        }
        return burst;
    }

    public List<CastRegion> retrieveCastRegions(int regionProfileId) {
        return getRskFile().retrieveCastRegions(regionProfileId);
    }

    public List<CastRegion> retrieveCastRegions(int datasetId, long start, long end) {
        return getRskFile().retrieveCastRegions(datasetId, start, end);
    }

    public List<Sample> retrieveDataSamples(long start, int numberOfSamples){
        return getRskFile().selectDataSamples(storedChannelIndicesIncludingWaves, start, numberOfSamples);
    }

    public IL2Calibration[] retrieveDeploymentCalibrations() {
        if (getRskFile() == null) {
            FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
            return new IL2Calibration[0];
        }
        return retrieveDeploymentCalibrationsSQL();
    }

    /**
     * Builds one calibration per channel order from the stored rows, keeping only rows whose order
     * exceeds the last kept one: orders 1, 1, 2, 3, 2 keep the first 1, then 2 and 3. Each is a
     * copy of the channel's current calibration with the stored time and coefficients.
     */
    private IL2Calibration[] retrieveDeploymentCalibrationsSQL() {
        final int serialID = dataset.getLoggerSerial();
        final List<Calibration> calibrations = getRskFile().selectCalibrations(serialID);
        final List<IL2Calibration> cals = new ArrayList<>();
        int index = 0;
        for (final Calibration calibration : calibrations) {
            if (calibration.getChannelOrder() <= index) {
                continue;
            }

            final IL2Calibration c = dataset.getChannel(calibration.getChannelOrder() - 1).getCalibration().copy();

            c.setCalibrationTime(calibration.getTstamp());

            c.setCoreCoefficients(calibration.getCoreCoefficients());

            // Correction values are replaced only when the row has a correction part.
            if (calibration.getCorrectionCalibration() != null) {
                c.setCorrectionCoefficients(calibration.getCorrectionCalibration().getCorrectionCoefficients());
                c.setCorrectionChannelIndices(calibration.getCorrectionCalibration().getCorrectionChannels());
            }

            cals.add(c);
            index = calibration.getChannelOrder();
        }

        return cals.toArray(new IL2Calibration[cals.size()]);
    }

    protected double retrieveInstrumentAltitudeFromFile(int datasetId) {
        // Only the legacy schedule stores an altitude; other schedules give NaN.
        Schedule s = getRskFile().selectSchedule(datasetId);
        if (s instanceof OldSchedule) {
            return ((OldSchedule) s).getAltitude();
        } else {
            return Double.NaN;
        }
    }

    public List<ProfileRegion> retrieveProfileRegions(int datasetId, long start, long end) {
        return getRskFile().retrieveProfileRegions(datasetId, start, end);
    }

    public Set<Annotation> retrieveAnnotations(AnnotationType annotationType, long start, long end) {
        return getRskFile().retrieveAnnotations(dataset.getId(), annotationType, start, end);
    }

    public List<Region> retrieveRegions(RegionType type, long start, long end) {
        return retrieveRegions(this.dataset.getId(), type, start, end);
    }

    @Deprecated
    public List<Region> retrieveRegions(int datasetId, RegionType type, long start, long end) {
        final List<Region> regions = new ArrayList<>();
        try {
            if (getRskFile() == null) {
                FileUtilities.showFileNotFoundErrorMessage(this.dataset.getFileFullPath());
                return regions;
            }
            return getRskFile().retrieveRegions(datasetId, type, start, end);
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return regions;
    }

    public List<Sample> retrieveSamples(long start, long end){
        return getRskFile().selectSampleData(-1, storedChannelIndicesIncludingWaves, start, end);
    }

    public int retrieveSizeOfDownload(int datasetId) {
        // Sums the lengths of parts 1 to the recorded part count; parts without a length add
        // nothing.
        int size = 0;
        final int numberOfParts = getRskFile().countNumberOfDownloadParts(datasetId);
        for (int i = 1; i <= numberOfParts; i++) {
            final Integer partSize = getRskFile().selectPartLength(datasetId, i);
            if (partSize != null) {
                size += partSize;
            }
        }
        return size;
    }
    
    public List<Double> retrieveTidalSlopeBuffer(int scheduleId, int channelIndex, long time) {
        // Takes a window of 7 tide samples starting at the given time and returns the channel's
        // derived value for each.
        List<Double> values = new ArrayList<>();
        List<Sample> samples = retrieveTideSamples(scheduleId, time, 7);
        for (Sample sample : samples) {
            Sample s = dataset.calculateDerivedSampleValues(sample);
            values.add(s.getReading(channelIndex));
        }
        return values;
    }

    private List<Sample> retrieveTideSamples(int scheduleId, long start, int windowSize) {
        return getRskFile().selectTideSampleData(scheduleId, storedChannelIndicesIncludingWaves, start, windowSize);
    }

    public List<IL2Error> selectErrors(int datasetId) {
        // Same mapping as getErrorIterator but without schedule ids.
        return getRskFile().selectErrors(datasetId).stream().filter(Objects::nonNull).map(e -> new L2ChannelErrorMarker(e.getTimestamp(), L2Error.getForInt(e.getType()), e.getSampleIndex(), e.getChannelIndex())).collect(Collectors.toList());
    }


    public List<IL2Error> selectErrors(int datasetId, long start, long end) {
        return getRskFile().selectErrors(datasetId, start, end).stream().filter(Objects::nonNull).map(e -> new L2ChannelErrorMarker(e.getTimestamp(), L2Error.getForInt(e.getType()), e.getSampleIndex(), e.getChannelIndex())).collect(Collectors.toList());
    }

    public List<Event> selectEvents(int datasetId) {
        return getRskFile().selectEvents(datasetId);
    }

    protected List<Event> selectEvents(int datasetId, long start, long end) {
        return getRskFile().selectEvents(datasetId, start, end);
    }

    protected List<Event> selectEvents(int datasetId, long start, long end, final int[] types) {
        return getRskFile().selectEvents(datasetId, start, end, types);
    }

    /**
     * Calibrated derived oxygen concentration channels take the unit chosen in the parameters, and
     * speed of sound channels get the chosen type name as notes.
     */
    private void setupChannelExtras() {
        for (final L2RuskinChannel channel : dataset.getChannels()) {
            if (channel.getCalibration() == null) {
                continue;
            }
            if (channel.isDerived()) {
                if (channel.isOptodeOxygenConcentrationChannel()
                        || channel.isOxyguardOxygenConcentrationChannel()
                        || channel.isRinkoOxygenConcentrationChannel()) {
                    channel.setUnits(dataset.getParameters().getOxygenConcentrationUnit().getName());
                } else if (channel.isSpeedOfSoundChannel()) {
                    channel.setNotes(dataset.getParameters().getSpeedOfSoundType().getName());
                }
            }
        }
    }

    /**
     * Ignores repeated calls while the started flag is raised. Progress restarts at 0; a thread
     * still alive is reused rather than replaced, otherwise a new thread is started over the
     * current connection.
     */
    public void startReprocessData() {
        if (!startedDataProcessing) {
            startedDataProcessing = true;
            setProgress(0);
            if (dataProcessingThread != null && dataProcessingThread.isAlive()) {
                // no need for a new thread for processing
                return;
            }
            dataProcessingThread = new DataProcessingThread(getRskFile(), this.dataset, this);
            dataProcessingThread.start();
        } else {
            LOG.debug("Attempted to start data reprocessing but it was already started");
        }
    }

    protected boolean startupChecks() throws RBRFileException {
        // The cache is created before the preliminary data is read; the result tells readData
        // whether to continue.
        sampleCache = getDirectDataCache(getRskFile(), dataset.getId());
        readPreliminaryData();
        return dataset.loadPlotView();
    }
    
    /**
     * Zero-based position of the first conductivity channel; 0, the first channel, when there is
     * none.
     */
    private int getConductivityChannelIndex() {
        Optional<L2RuskinChannel> channel = dataset.getChannels().stream().filter(IRuskinChannel::isConductivityChannel).findFirst();
        return channel.isPresent() ? channel.get().getIndex() - 1 : 0 ;
    }
    
    private SampleCache getDirectDataCache(RskFile rskFile, int datasetId) {
        // Multi-schedule files use an LRU cache per dataset; others an L3 cache over the data
        // source.
        return rskFile.isMultiSchedule() ? LruCache.getDirectDataCache(getRskFile(), datasetId) : L3Cache.getDirectDataCache(getRskFile().getDatasource());
    }


	/**
	 * Computes tidal slope or wave statistics for the whole dataset and writes them into the data
	 * table. Tide sampling goes to storeTideData; otherwise each wave burst, bounded by
	 * consecutive wave events, is analysed on the pressure channel and its statistics are written
	 * in batches.
	 */
	public void storeTideAndWaveData()
	{
		long t0 = System.currentTimeMillis();
		LOG.info("Calculating tide and wave statistics");

		if (dataset.hasTideSampling())
		{
			storeTideData();
			return;
		}

		fireIOProgress(IOProgressEventType.WRITING_WAVE_DATA);
		final List<Sample> wavedata = new ArrayList<>();
		final List<Integer> waveindices = new ArrayList<>();
		final List<IL2Event> events = dataset.retrieveAllWaveEvents();

		int burstwindowsize = -1;
		burstwindowsize = events.size();

		// Position of the first pressure channel among the engineering types
		int pressureChannelIndex = 0;
		// When no engineering type is a pressure channel, the position ends at the number of
		// types.
		for (final IChannelType type : dataset.getEngineeringTypes())
		{
			if (type.isPressureChannel())
			{
				break;
			}
			++pressureChannelIndex;
		}

		// Tidal slope and wave channel indices define which columns are written.
		for (final L2RuskinChannel channel : dataset.getChannels())
		{
			if (channel.isTidalSlopeChannel() || channel.isWaveChannel())
			{
				waveindices.add(channel.getIndex());
			}
		}

		// Progress is reported about every 1% of bursts: 250 bursts report every 2, and up to 199
		// bursts report each one.
		final int sendMessageSample = burstwindowsize > 100 ? burstwindowsize / 100 : 1;

		fireIOProgress(IOProgressEventType.READING_WAVE_DATA);
		for (int i = 0; i < burstwindowsize; ++i)
		{
			this.setProgress(i * 100 / burstwindowsize);

			if (i % sendMessageSample == 0)
			{
				fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
				LOG.info(String.format("Processed %d/%d bursts", i, burstwindowsize));
				// Rows gathered so far are written at each report point; at the first burst the
				// list is still empty and nothing is written.
				writeTideAndWaveDataToDB(wavedata, waveindices);
				wavedata.clear();
			}

			final long start = events.get(i)
					.getTime();
			// Bursts end 1 ms before the next event, the last one a bursting interval after its
			// start.
			final long end = i + 1 < burstwindowsize ? events.get(i + 1)
					.getTime() - 1 : (start + dataset.getBurstingInterval());
			L2Burst burst = retrieveBurstForTimeRange(events.get(i)
					.getScheduleId(), pressureChannelIndex, start, end);
			wavedata.add(getWaveData(events.get(i)
					.getScheduleId(), burst));
		}
		LOG.info(String.format("Processed total of %d bursts", burstwindowsize));
		LOG.info(String.format("Reprocess Data took %d milliseconds", System.currentTimeMillis() - t0));

		// The bursts gathered after the last report point are written here.
		writeTideAndWaveDataToDB(wavedata, waveindices);
	}

	/**
	 * Recomputes the tidal slope at each stored tide sample time and writes it into the tidal
	 * slope columns in one call.
	 */
	private void storeTideData()
	{
		fireIOProgress(IOProgressEventType.WRITING_WAVE_DATA);

		final List<Sample> data = new ArrayList<>();
		final List<Integer> channelIndices = dataset.getChannels()
				.stream()
				.filter(IRuskinChannel::isTidalSlopeChannel)
				.map(L2RuskinChannel::getIndex)
				.collect(Collectors.toList());
		final int scheduleId = dataset.getTideOrWaveScheduleId();
		final List<Sample> samples = getRskFile().selectSampleData(scheduleId, storedChannelIndicesIncludingWaves);

		final int sampleCount = samples.size();

		for (int i = 0; i < sampleCount; i++)
		{
			data.add(getTideData(scheduleId, samples.get(i)
					.getTimestamp()));

			// Progress in whole percent, announced only when it rises: with 1000 samples, sample
			// 10 reaches 1%.
			final int progress = (int) ((i / (double) sampleCount) * 100);
			if (progress > getProgress())
			{
				setProgress(progress);
				fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
				LOG.info(String.format("Processed %d/%d samples", i, sampleCount));
			}
		}

		writeTideAndWaveDataToDB(data, channelIndices);
	}

	public void updateDeploymentComment(final int datasetId, final String comment)
	{
		if (getRskFile() == null)
		{
			FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
			return;
		}

		getRskFile().updateDeploymentComment(datasetId, comment);
	}

	/**
	 * Writes the parameters, reloads them into the dataset and reprocesses data with them.
	 */
	public void updateParametersInRSK(final L2Parameters parameters)
	{
		if (getRskFile() == null)
		{
			FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
			return;
		}
		insertParametersInRSK(dataset.getId(), parameters);
		populateParameters();
		reprocessData();
	}

	public void updateRegion(final Region region)
	{
		if (getRskFile() == null)
		{
			FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
			return;
		}

		getRskFile().updateRegion(region);
	}

	/**
	 * Restores the deployment calibrations: the links for channel orders 1 to n are rewritten and
	 * each channel gets the rebuilt calibration, n being the number rebuilt by
	 * retrieveDeploymentCalibrationsSQL.
	 */
	public void useDeploymentCalibrations()
	{
		if (getRskFile() == null)
		{
			FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
			return;
		}

		final IL2Calibration[] deploymentCalibrations = retrieveDeploymentCalibrationsSQL();

		final Integer[] calibrationIndecies = getRskFile().selectDeploymentCalibration(dataset.getInstrumentId());

		for (int i = 1; i <= deploymentCalibrations.length; i++)
		{
			getRskFile().updateDeploymentCalibration(dataset.getId(), i, calibrationIndecies[i - 1]);
			dataset.getChannel(i - 1)
			.setCalibration(deploymentCalibrations[i - 1]);
		}

		isUsingDeploymentCalibrations = true;
	}

	private void writeTideAndWaveDataToDB(final List<Sample> samples, final List<Integer> channelIndices)
	{
		// Nothing is written for an empty list.
		if (samples.isEmpty())
		{
			return;
		}
		final long t0 = System.currentTimeMillis();
		getRskFile().updateSampleDataMap(samples, channelIndices);
		LOG.info(String.format("Writing Tide and Wave data took %d milliseconds", System.currentTimeMillis() - t0));
	}

	public double getOffsetFromUTC()
	{
		return getRskFile().getOffsetFromUTC();
	}

	public boolean hasDataInDownloadsTable(final int datasetId)
	{
		return getRskFile().hasDataInDownloadsTable(datasetId);
	}

	public boolean hasL2Errors(final int datasetId)
	{
		// True when any non-null error row exists.
		return getRskFile().selectErrors(datasetId).stream().anyMatch(Objects::nonNull);
	}

	public String getGeoLocationJsonData(final int datasetId)
	{
		return getRskFile().getGeoLocationJsonData(datasetId);
	}

	public boolean tableExists(final String table)
	{
		return getRskFile().tableExists(table);
	}

	private void validateSchema()
	{
		getRskFile().validateSchema();
	}

	public void addKwReferences(List<KwReference> sources)
	{
		getRskFile().addPcalKwReferences(sources);
	}

	public List<KwReference> getKwReferences()
	{
		return getRskFile().getKwReferences();
	}
}
