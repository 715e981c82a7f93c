package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RawChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.EngineeredSample;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.database.sqlite.CalibrationFileManager;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.math.DynamicCorrection;
import com.jalrivio.ruskin.math.DynamicCorrectionParams;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class RSKDBReader extends AbstractFileDataReader {
    private static final Logger LOG = Logger.getLogger(RSKDBReader.class);

    protected boolean hasTideChannel = false;
    protected boolean hasWaveChannels = false;
    protected boolean isUsingDeploymentCalibrations = true;
    protected Long lastEnd;
    protected Long lastStart;
    protected RskFile rskFile = null;

    protected volatile boolean startedDataProcessing = false;

    protected int[] storedChannelIndices;
    protected int[] storedChannelIndicesIncludingWaves;
    protected SampleCache sampleCache;

    private CalibrationFileManager calibrationFileManager;
    private DataProcessingThread dataProcessingThread;
    private DownloadProperties properties;

    public RSKDBReader(final File file) {
        this(file, new DownloadProperties());
    }

    public RSKDBReader(final File file, final DownloadProperties properties) {
        super(file);
        this.properties = properties;
    }

    public void addCalibrationData(final List<ReferenceData> mensorData, int pcalSourceId) {
        int insertionCount = getCalibrationFileManager().addCalibrationReferenceData(mensorData, pcalSourceId);
        LOG.info("Added " + insertionCount + " samples to the calData table");
    }

    public void addCalibrations(final int instrumentId, final IL2Calibration[] calibrations) {
        addCalibrations(instrumentId, calibrations, true);
    }

    /**
     * Each calibration is inserted and then linked to the deployment. When addProcessingProperty
     * is true, the processing entry in the DB info is written once after the loop.
     */
    public void addCalibrations(final int instrumentId, final IL2Calibration[] calibrations, boolean addProcessingProperty) {
        if (getRskFile() == null) {
            FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
            return;
        }
        for (IL2Calibration calibgiven : calibrations) {
            Calibration calibration = new Calibration(calibgiven.getChannelIndex(), dataset.getLoggerSerial(), "factory", calibgiven.getCalibrationTime(), calibgiven.getCoreCoefficients(), calibgiven.getEquation());
            calibration.setCoefficientNaming(IGen4Calibration.namingOf(calibgiven));
            if (calibgiven.isCorrectionRequired()) {
                int[] indices = calibgiven.getCorrectionChannelIndices();
                CorrectionCalibration correCalibration = new CorrectionCalibration(calibgiven.getCorrectionCoefficients(), indices, calibgiven.getEquation());
                calibration.setCorrectionCalibration(correCalibration);
            }
            // User offset and slope are copied only from Gen4 calibrations that carry them. Other
            // calibrations keep the default offset and slope.
            if (calibgiven instanceof IGen4Calibration user && user.hasUserOffsetAndSlope()) {
                calibration.setOffset(user.getUserOffset());
                calibration.setSlope(user.getUserSlope());
            }
            int calID = getRskFile().insertCalibration(instrumentId, calibration);
            Integer[] channelOrdering = getRskFile().selectDeploymentCalibration(dataset.getInstrumentId());
            // Channel orders are 1-based. An order past the existing deployment calibrations adds
            // a new row, otherwise the row at order - 1 is updated. For example, with 3 rows,
            // order 4 inserts and order 2 updates row index 1.
            if (calibration.getChannelOrder() > channelOrdering.length) {
                getRskFile().insertDeploymentCalibration(dataset.getId(), instrumentId, calibration.getChannelOrder(), calID);
            } else {
                getRskFile().updateDeploymentCalibration(dataset.getId(), calID, channelOrdering[calibration.getChannelOrder() - 1]);
            }
            // The in-memory channel is looked up by channelIndex - 1, so this relies on dataset
            // channel positions matching the 1-based calibration channel index.
            dataset.getChannel(calibgiven.getChannelIndex() - 1).setCalibration(calibgiven);
        }
        if (addProcessingProperty) {
            getRskFile().insertDBInfo(DBType.PROCESSING.getName(), dataset.getDBVersion().toString());
        }
        // After any call, even one given an empty array, the reader stops using the deployment
        // calibrations.
        isUsingDeploymentCalibrations = false;

    }

    public int addCalibrationSource(String pcalSourceName, int channelId) {
        return getRskFile().addCalibrationSource(pcalSourceName, channelId);
    }

    public void addChannelIndiciesToIrradiancePropertiesTable(int transectID, List<Integer> channelIndicies) {
        getRskFile().addIrradianceCalibrationChannels(transectID, channelIndicies);
    }

    /**
     * The channel is built twice because its database id is known only after the first insert. The
     * second copy, carrying that id, is the one linked to the instrument and module.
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
        int channelID = getRskFile().insertChannel(channel);

        channel = new ChannelBuilder().withId(channelID).withOrder(order).withSerialId(instrumentSN).
                withShortName(shortName).withLongName(channelName).withUnits(units).
                withLongNamePlainText(nameWithoutHTML).withUnitsPlainText(unitsWithoutHTML).
                withNature(channelNature).withStatus(statusBits).withLabel(label).
                withFeModuleType(feModuleType).withFeModuleVersion(feModuleVersion).
                withAvailableGains(availableGains).withMode(mode).withGain(gain).build();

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

    protected void addMissingTideChannels(int instrumentId) {
        // The tide channel takes the next index after the existing channels, so it must be added
        // before the wave channels, which number on from it.
        int tideIndex = (dataset.getChannelCount() + 1);
        // This stays -1 when no pressure channel exists, and the tide-slope calibration then
        // depends on index -1.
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

        double[] c = new double[0];
        double[] x = new double[0];
        //tide slope depends on the available pressure channel
        int[] d = {pressureIndex};
        L2GenericCalibration cal = new L2GenericCalibration(System.currentTimeMillis(), c, x, d, "deri_tideslope", tideIndex);
        tideChannel.setCalibration(cal);
        dataset.addChannel(tideChannel);
        addMissingChannelsToDB(dataset.getId(), instrumentId, tideChannel);
    }

    protected void addMissingWaveChannels(int instrumentId) {
        // Wave channels are always preceded by a tide channel. Each wave key found in the enum
        // gets the next consecutive index in declaration order.
        addMissingTideChannels(instrumentId);

        int waveIndex = (dataset.getChannelCount() + 1);
        // The index is recomputed after the tide channel has been added, so wave channels start
        // one past it.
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

    public void addPcalSources(List<PcalSource> pcalSources) {
        getRskFile().createCalibrationSourceTables();
        getRskFile().addPcalSources(pcalSources);
    }

    public void addRegion(final Region region) {
        if (getRskFile() == null) {
            FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
            return;
        }
        getRskFile().insertRegion(dataset.getId(), region);
    }

    public void copySamplesIntoChannels(final List<Sample> samples, long sampleLoadTime) {
        // The upgrade-time estimate is set only once, while it is still 0, and only when a load
        // time was measured and the batch is not empty, so the division below never divides by
        // zero.
        if (sampleLoadTime != 0 && dataset.getAnticipatedUpgradeTime() == 0 && !samples.isEmpty()) {
            // Integer division runs first: nSamples / samples.size() truncates, so 1000 samples
            // loaded 300 at a time give 3, times sampleLoadTime times 3. A batch larger than
            // nSamples gives 0, which leaves the estimate unset so it is tried again on the next
            // call.
            long factor = dataset.getNSamples() / samples.size() * sampleLoadTime * 3;
            dataset.setAnticipatedUpgradeTime(factor);
        }

        // The series are cleared before the empty check, so an empty sample list still leaves
        // every channel and raw channel empty instead of holding the previous batch.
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
                double samplingRate = DynamicCorrection.getSamplingRate(sampleIdx, samples);
                double prevTempCorr = DynamicCorrection.getPreviousTemperature(dataset.getChannels(), samples, sampleIdx);
                double prevTempShort = 0;
                double prevPressure = DynamicCorrection.getPreviousPressure(dataset.getChannels(), samples, sampleIdx);
                double prevAscentRate = 0;

                DynamicCorrectionParams dynamicParams = dataset.getDynamicCorrectionParams();
                // Saved parameters from the previous batch take precedence over the values looked
                // back from this batch, so the correction carries across batch boundaries.
                if (dynamicParams != null) {
                    prevTempCorr = dynamicParams.getPreviousTemperatureCorrected();
                    prevTempShort = dynamicParams.getPreviousTemperatureShort();
                    prevPressure = dynamicParams.getPreviousPressure();
                    prevAscentRate = dynamicParams.getPreviousAscentRate();
                }
                dynamicParams = DynamicCorrection.getDynamicCorrectionParams(dataset.getChannels(), samples, sampleIdx, samplingRate, prevTempCorr, prevTempShort, prevPressure, prevAscentRate);
                dataset.setDynamicCorrectionParams(dynamicParams);
            }

            // One item with a null Y value is shared by every channel of this sample, so a
            // non-finite reading still adds a point at this timestamp and keeps all series the
            // same length.
            XYDataItem sampleItem = new XYDataItem(sample.getTimestamp(), null); //pass null Y value for dummy XYDataItems
            EngineeredSample pair = dataset.engineerSample(sample);
            Sample engineeringValues = pair.getEngineering();
            Sample voltageRatios = pair.getVoltageRatio();
            int measuredIncrCount = 0;
            List<L2RuskinChannel> channels = dataset.getChannels();
            for (int i = 0; i < dataset.getChannelCount(); ++i) {
                L2RuskinChannel channel = channels.get(i);
                double value = engineeringValues.getReading(channel.getIndex());
                boolean valueIsValid = Double.isFinite(value);
                // The false argument skips change notification for each point, because a batch can
                // add many thousands of points.
                channel.add(valueIsValid ? new XYDataItem(sample.getTimestamp(), value) : sampleItem, false);

                // Raw channels are stored only for measured channels, in the same order, so this
                // counter advances only on measured channels. Moving the increment out of the
                // ternary would misalign raw channels with their engineering channels.
                L2RawChannel raw = channel.isMeasured() ? (L2RawChannel) dataset.getRawChannel(measuredIncrCount++) : null;
                if (raw != null) {
                    value = voltageRatios.getReading(channel.getIndex());
                    valueIsValid = Double.isFinite(value);
                    raw.add(valueIsValid ? new XYDataItem(sample.getTimestamp(), value) : sampleItem, false);
                }
            }
            ++sampleIdx;
        }
        // The tide and wave data are handled over the span from the first to the last sample,
        // which assumes the samples arrive in timestamp order. The empty case already returned
        // above, so both get() calls are in range.
        if (dataset.hasWaveSampling() || dataset.hasTideSampling()) {
            Sample firstSample = samples.get(0);
            Sample lastSample = samples.get(samples.size() - 1);
            handleTideWaveData(firstSample.getTimestamp(), lastSample.getTimestamp());
        }
    }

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

    public int getChannelID(String locationInChain) {
        return getRskFile().getChannelId(locationInChain);
    }

    /**
     * Returns the sensor range of a channel for the given switching index.
     *
     * @param channel       the channel to get the sensor range for
     * @param switchingIdx  the switching index to use, if any
     * @return the {@code channel} sensor range for the given {@code switchingIdx}
     */
    public float getChannelRange(L2RuskinChannel channel, int switchingIdx) {
        if (channel == null) {
            return 1.0f;
        }
        if (channel.isRangingNonSwitching()) {
            return 1.0f;
        }
        // A switching index at or beyond the list of available gains falls back to a range of 1. A
        // negative index is not checked and would throw.
        if (switchingIdx >= channel.getRangingAvailableGains().length) {
            return 1.0f;
        }
        if (L2ChannelKeyEnum.TURNER_GENERIC.getKey().equals(channel.getTypeKey())) {
            // For this channel type the stored gain values are used directly as the range. For
            // other types the range is the maximum range at unity gain divided by the gain. For
            // example, 100 at gain 10 gives a range of 10.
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
        // Progress is raised to at least 1 here, so callers polling for progress do not see 0 once
        // they ask.
        if (getProgress() == 0) {
            setProgress(1);
        }
        return getProgress();
    }

    public DataStorageType getDataStorageType() {
        // This reads rskFile directly rather than through getRskFile, so it fails if the file has
        // not been opened yet.
        return rskFile.getDataStorageType(1);
    }

    protected DownloadProperties getDownloadProperties() {
        return properties;
    }

    public RskFile getRskFile() {
        // The connection is reopened lazily whenever it is missing or closed. Without a dataset
        // this can still return null, which addCalibrations and addRegion check for.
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
            // The DB info is passed only when the RSK connection is already open. This method does
            // not open the RSK file itself.
            if (rskFile != null && rskFile.isConnectionOpen()) {
                calibrationFileManager = SQLiteDatasetManager.openCalibrationFile(dataset.getFileFullPath(), rskFile.selectDBInfo());
            } else {
                calibrationFileManager = SQLiteDatasetManager.openCalibrationFile(dataset.getFileFullPath());
            }
        }
        return calibrationFileManager;
    }

    public Iterator<IL2Error> getErrorIterator(int datasetId) {
        // Null error rows are dropped before they are mapped into markers.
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

}
