package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.L3Cache;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.OldSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import java.util.ArrayList;
import java.util.List;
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

public class RSKDBReader extends AbstractFileDataReader {

    private static final Logger LOG = Logger.getLogger(RSKDBReader.class);
    protected Long lastEnd;
    protected Long lastStart;
    protected volatile boolean startedDataProcessing=false;
    protected int[] storedChannelIndices;
    protected int[] storedChannelIndicesIncludingWaves;
    protected SampleCache sampleCache;
    private DataProcessingThread dataProcessingThread;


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
        Event e = new Event();
        e.setType(event.getEvent().getType());
        e.setTstamp(event.getTime());
        e.setSampleIndex(event.getSampleIndex());
        getRskFile().removeEvent(e);
    }

    public void removeEvents(int datasetId, Set<L2EventType> removals) {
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
     * Marks processing as started, then schedules a system job that writes the PROCESSING DB-info
     * row and polls isReprocessingData() every 10 s until it clears. When the job finishes,
     * samples for the first channel's full X range are repopulated.
     */
    private void reprocessData() {
        startReprocessData();
        final Job job = new Job("Reprocessing data") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                getRskFile().insertDBInfo(DBType.PROCESSING.getName(), dataset.getDBVersion().toString());
                // Checks once per 10 s, so the reload in done() can lag the end of reprocessing by
                // up to 10 s.
                while (isReprocessingData()) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        LOG.error(e.getMessage(), e);
                        // Restores the interrupt flag. The next sleep then throws at once, so an
                        // interrupted job spins, logging each pass, until isReprocessingData()
                        // turns false.
                        Thread.currentThread().interrupt();
                    }
                }
                return Status.OK_STATUS;
            }
        };
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // With no channels, or an empty first channel, there is no X range to reload, so
                // nothing is repopulated.
                if (dataset.getChannels().isEmpty() || dataset.getChannel(0).isEmpty()) {
                    return;
                }else{
                // Reloads from the first to the last X value of channel 0, so the range follows
                // whatever channel 0 holds after processing.
                populateSamples(
                        dataset.getChannels().get(0).getX(0).longValue(),
                        dataset.getChannels().get(0)
                                .getX(dataset.getChannels().get(0).getItemCount() - 1)
                                .longValue());
                }
            }
        });
        job.setSystem(true);
        job.schedule();
    }

    public void resetStartedDataProcessing() {
        this.startedDataProcessing = false;
    }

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
        if (!eventType.isAvailableToGeneralUsers() && !RuntimeOptions.isDeveloper()
                && !RuntimeOptions.isFactory()) {
            return false;
        }
        return true;
    }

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
        // Uses only the schedule id of the first wave event, whatever burst the timestamp falls
        // in.
        final List<IL2Event> bstEvents = retrieveAllWaveEvents();
        if (bstEvents.isEmpty()) {
            return null;
        }
        long end = 0;
        // Files later than 3.1.0 store the burst end. Older files assume each burst lasts one
        // bursting interval, e.g. start 1000 with interval 500 gives end 1500.
        if (dataset.getDBVersion().isLaterThan(DBVersion.V_3_1_0)) {
            end = getRskFile().getWaveBurstEndTimestamp(timestamp);
        } else {
            end = timestamp + dataset.getBurstingInterval();
        }
        return retrieveBurstForTimeRange(bstEvents.get(0).getScheduleId(), channelIndex, timestamp, end);
    }

    public L2Burst retrieveBurst(int datasetId, int channelIndex, int index) {
        final List<IL2Event> bstEvents = retrieveAllWaveEvents();
        // The isEmpty() test can never be reached, because index >= size already covers an empty
        // list.
        if (index < 0 || index >= bstEvents.size() || bstEvents.isEmpty()) {
            return null;
        }
        long start = bstEvents.get(index).getTime();
        // The burst ends 1 before the next burst's start, so consecutive bursts never share a
        // timestamp. The last burst has no successor and ends one bursting interval after its
        // start instead.
        long end = bstEvents.size() > (index + 1) ? bstEvents.get(index + 1).getTime() - 1 : start + dataset.getBurstingInterval();
        return retrieveBurstForTimeRange(bstEvents.get(index).getScheduleId(), channelIndex, start, end);
    }


    public L2Burst retrieveBurstForTimeRange(int scheduleId, int channelIndex, long start, long end) {
        L2RuskinChannel channel = dataset.getChannel(channelIndex);

        List<Sample> samples;
        // Files before 1.6.2 keep burst samples in the data table, and that query takes no
        // schedule id.
        if (dataset.getDBVersion().isEarlierThan(DBVersion.V_1_6_2)) {
            samples = getRskFile().selectBurstSampleDataFromDataTable(
                    storedChannelIndices, start, end);
        } else {
            samples = getRskFile().selectBurstSampleData(scheduleId,
                    storedChannelIndices, start, end);
        }
        // An empty range still yields a burst with no samples, anchored at the requested start.
        L2Burst burst = new L2Burst(samples.isEmpty() ? start : samples.get(0).getTimestamp());
        burst.setChannel(channel);
        burst.setParameters(dataset.getParameters());
        burst.setIsWave(dataset.hasWaveSampling());
        burst.setSamplingPeriod((int) dataset.getSamplePeriod());
        for (final Sample sample : samples) {
            final Sample s = dataset.calculateDerivedSampleValues(sample);
            Sample raw = dataset.calculateVoltageRatios(s);
            // Readings are 1-based on a Sample while channelIndex is 0-based, hence the +1.
            // Infinite values are stored as NaN.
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

    private IL2Calibration[] retrieveDeploymentCalibrationsSQL() {
        final int serialID = dataset.getLoggerSerial();
        final List<Calibration> calibrations = getRskFile().selectCalibrations(serialID);
        final List<IL2Calibration> cals = new ArrayList<>();
        int index = 0;
        for (final Calibration calibration : calibrations) {
            // The channel order must rise strictly, so for each channel only the first calibration
            // row with a higher order is kept and later rows for that order are skipped. Orders
            // are 1-based, e.g. order 3 maps to channel index 2.
            if (calibration.getChannelOrder() <= index) {
                continue;
            }

            // The channel's calibration is copied and then overwritten, so the channel's own
            // calibration object is left unchanged.
            final IL2Calibration c = dataset.getChannel(calibration.getChannelOrder() - 1).getCalibration().copy();

            c.setCalibrationTime(calibration.getTstamp());

            c.setCoreCoefficients(calibration.getCoreCoefficients());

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
        Schedule s = getRskFile().selectSchedule(datasetId);
        // Only OldSchedule carries an altitude. Any other schedule type gives NaN.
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

    /**
     * Returns an empty list when the file is missing or the query throws, and logs the exception
     * rather than passing it on.
     */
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

    /**
     * Parts are numbered from 1 to the part count. A part with no stored length adds nothing to
     * the total.
     */
    public int retrieveSizeOfDownload(int datasetId) {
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
        List<Double> values = new ArrayList<>();
        // Fetches a window of 7 tide samples starting at the given time.
        List<Sample> samples = retrieveTideSamples(scheduleId, time, 7);
        for (Sample sample : samples) {
            Sample s = dataset.calculateDerivedSampleValues(sample);
            // Unlike the burst readings, channelIndex is used here without a +1 offset.
            values.add(s.getReading(channelIndex));
        }
        return values;
    }

    private List<Sample> retrieveTideSamples(int scheduleId, long start, int windowSize) {
        return getRskFile().selectTideSampleData(scheduleId, storedChannelIndicesIncludingWaves, start, windowSize);
    }

    public List<IL2Error> selectErrors(int datasetId) {
        // Null rows are dropped before mapping, so the result never holds a null marker.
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

    private void setupChannelExtras() {
        for (final L2RuskinChannel channel : dataset.getChannels()) {
            if (channel.getCalibration() == null) {
                continue;
            }
            if (channel.isDerived()) {
                // Oxygen concentration channels take their unit from the dataset parameters.
                // Speed-of-sound channels record the speed-of-sound type in their notes instead.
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

    public void startReprocessData() {
        // The volatile flag stops a second start while one is in progress. It stays set until
        // resetStartedDataProcessing() clears it.
        if (!startedDataProcessing) {
            startedDataProcessing = true;
            setProgress(0);
            // The flag is set and progress reset before this check, so a live thread is reused
            // without starting a new one.
            if (dataProcessingThread != null && dataProcessingThread.isAlive()) {
                // no need for a new thread for processing
                return;
            }
            // The thread is given this reader as its third argument.
            dataProcessingThread = new DataProcessingThread(getRskFile(), this.dataset, this);
            dataProcessingThread.start();
        } else {
            LOG.debug("Attempted to start data reprocessing but it was already started");
        }
    }

    protected boolean startupChecks() throws RBRFileException {
        // The cache must exist before readPreliminaryData() runs.
        sampleCache = getDirectDataCache(getRskFile(), dataset.getId());
        readPreliminaryData();
        return dataset.loadPlotView();
    }
    
    private int getConductivityChannelIndex() {
        Optional<L2RuskinChannel> channel = dataset.getChannels().stream().filter(IRuskinChannel::isConductivityChannel).findFirst();
        // Returns the 0-based index of the first conductivity channel, or 0 when there is none, so
        // 0 also stands for "not found".
        return channel.isPresent() ? channel.get().getIndex() - 1 : 0 ;
    }
    
    private SampleCache getDirectDataCache(RskFile rskFile, int datasetId) {
        // Multi-schedule files get a per-dataset LRU cache. Other files get a cache keyed only on
        // the file's datasource.
        return rskFile.isMultiSchedule() ? LruCache.getDirectDataCache(getRskFile(), datasetId) : L3Cache.getDirectDataCache(getRskFile().getDatasource());
    }
}
