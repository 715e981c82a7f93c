/*
 * Exports each profile of a logger dataset to its own NetCDF file, as an operation that reports to
 * an Eclipse progress monitor. The constructor fixes the dataset's time span and the profile list
 * once. run attaches a listener that turns IO progress events into monitor updates, then calls
 * writeData. writeData repeats the whole profile loop once per schedule when the dataset has
 * several, and write builds each file: it defines the dimensions and variables, ends define mode,
 * then fills channel, GPS and parameter data. Cancellation is checked each time a progress event
 * is fired.
 */
package com.jalrivio.ruskin.data.filewriters.netcdf;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.ExportProgressHelper;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import edu.ucar.ral.nujan.netcdf.NhException;
import edu.ucar.ral.nujan.netcdf.NhFileWriter;
import edu.ucar.ral.nujan.netcdf.NhGroup;
import edu.ucar.ral.nujan.netcdf.NhVariable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This class is responsible for writing profiles found in a {@link RSKDataset}
 * to NetCDF files.
 */
public class NetCdfProfilesDataWriter implements IRunnableWithProgress {
    private static final Logger LOG = Logger.getLogger(NetCdfProfilesDataWriter.class);

    /**
     * Held as the concrete dataset type because cache lookup, derived sample values, schedules and
     * regions all come from it.
     */
    private RSKDataset dataset;
    /**
     * Bounds used only to select the profile regions; each file is then limited to its own
     * profile's start and end.
     */
    private long dataStart;
    private long dataEnd;
    private String exportDirectory;
    private String rootFilename;
    /**
     * Computed once in the constructor and reused unchanged for every schedule, so each schedule
     * produces the same number of files.
     */
    private List<ProfileRegion> profiles;

    /**
     * Receives every event from fireIOProgress; run adds the monitor-updating listener before any
     * writing starts.
     */
    private transient List<IOProgressListener> listeners;
    /**
     * Stays null until run is called, and isCancelled then reports false, so progress events fired
     * earlier never cancel.
     */
    protected IProgressMonitor monitor;

    /**
     * Shared across all profiles and schedules; it times each profile to produce the progress text
     * and the remaining-time estimate.
     */
    private ExportProgressHelper progressHelper = new ExportProgressHelper();

    /**
     * Set up instance of export netCDF export class
     * 
     * @param exportDirectory the directory to export file to
     * @param dataset the {@link IDataset} to export
     * @throws IOException
     */
    public NetCdfProfilesDataWriter(String exportDirectory, IDataset dataset) throws IOException {
        // Without an RSKDataset, the span falls back to the logger's minimum and maximum times.
        this.dataset = (RSKDataset) dataset;
        this.dataStart = dataset instanceof RSKDataset ? ((RSKDataset) dataset).getFirstSampleTime() : TimeUtils.getMinimumLoggerTime();
        this.dataEnd = dataset instanceof RSKDataset ? ((RSKDataset) dataset).getLastSampleTime() : TimeUtils.getMaximumLoggerTime();
        this.exportDirectory = exportDirectory;
        // For example, directory "/out" and file "cast.rsk" give the root "/out/cast", which
        // getFileName extends per profile.
        this.rootFilename = Paths.get(exportDirectory, dataset.getFilename().replaceAll(".rsk", "")).toString();
        this.profiles = ((RSKDataset) dataset).getProfileRegions(dataStart, dataEnd);

        this.listeners = new ArrayList<IOProgressListener>(1);
    }

    public void addIOProgressListener(IOProgressListener listener) {
        listeners.add(listener);
    }

    /**
     * The cancellation check comes before any listener runs, so a cancelled export stops at the
     * next progress point and not partway through a file.
     */
    public void fireIOProgress(IOProgressEventType type) {
        if (isCancelled()) {
            throw new OperationCanceledException();
        }
        IOProgressEvent event = new IOProgressEvent(this, type);
        notifyIOProgressListeners(event);
    }

    public void fireIOProgress(IOProgressEventType type, String data) {
        if (isCancelled()) {
            throw new OperationCanceledException();
        }
        IOProgressEvent event = new IOProgressEvent(this, type, data);
        notifyIOProgressListeners(event);
    }

    public void notifyIOProgressListeners(IOProgressEvent event) {
        listeners.forEach(l -> l.handleIOProgress(event));
    }

    @Override
    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        this.monitor = monitor;
        monitor.beginTask("Exporting NetCDF profiles in progress...", -1);
        try {
            IOProgressListener monitorUpdater = new IOProgressListener() {
                @Override
                public void handleIOProgress(IOProgressEvent event) {
                    // WRITING_DATA restarts the monitor with 100 units and each WRITING_PROGRESS
                    // adds one; WRITING_FINISHED is fired once per schedule, so the monitor is
                    // marked done after every schedule's loop.
                    if (event.getType().equals(IOProgressEventType.WRITING_PROGRESS)) {
                        monitor.setTaskName(event.getData());
                        monitor.worked(1);
                    } else if (event.getType().equals(IOProgressEventType.L2_WRITING_RSK_TIME_REMAINING)) {
                        monitor.subTask("Time remaining: " + event.getData());
                    } else if (event.getType().equals(IOProgressEventType.WRITING_DATA)) {
                        monitor.beginTask(event.getData(), 100);
                    } else if (event.getType().equals(IOProgressEventType.WRITING_FINISHED)) {
                        monitor.setTaskName("Writing completed successfully");
                        monitor.done();
                    }
                }
            };

            addIOProgressListener(monitorUpdater);
            writeData();

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            if (!(e instanceof OperationCanceledException)) {
                throw new InterruptedException(e.getMessage());
            }
        } finally {
            monitor.done();
        }
    }

    protected boolean isCancelled() {
        return monitor == null ? false : monitor.isCanceled();
    }

    /**
     * The schedule label is inserted only when non-empty, and the profile number is zero-padded to
     * five digits: root "/out/cast", schedule "A", profile 7 gives "/out/cast_A_00007.nc", and
     * with no schedule "/out/cast_00007.nc".
     */
    private String getFileName(int profileNumber, String schedule) {
        return rootFilename +
                (StringUtilities.isNullOrEmpty(schedule) ? "" : "_" + schedule) +
                String.format("_%05d.nc", profileNumber);
    }

    /**
     * With no schedule the cache covers the whole dataset; otherwise it is limited to that
     * schedule's samples, so the sample counts and values in the file come from that schedule
     * only.
     */
    private void write(long profileStart, long profileEnd, String filename, List<L2RuskinChannel> channels, Schedule schedule) throws IOException {
        LOG.info("Creating netCDF/HDF5 file");
        long startWrite = System.currentTimeMillis();
        SampleCache dataCache;
        if (schedule == null) {
            dataCache = LruCache.getDirectDataCache(dataset.getRskFile(), dataset.getId());
        } else {
            dataCache = LruCache.getDirectDataCache(dataset.getRskFile(), dataset.getId(), schedule.getId());
        }
        // Built once so that the channel data, GPS lookup and annotations all use the same time
        // window.
        Region profileRegion = new Region(0, profileStart, profileEnd);

        try {
            NhFileWriter ncFile = new NhFileWriter(filename, 1);

            NhGroup rootGroup = ncFile.getRootGroup();

            // Global attributes include the profile's time range, the dataset offset and the
            // schedule, which may be null.
            NetCdfExportUtils.writeRootAttributes(rootGroup,
                                                  dataset,
                                                  profileStart,
                                                  profileEnd,
                                                  NetCdfExportUtils.getOffset(dataset),
                                                  schedule);

            // Dimensions, variables and parameters must all be created before endDefine; data may
            // only be written after it.
            NetCdfFileDataWriter.createDimensions(rootGroup, dataCache, profileStart, profileEnd);
            // Variables are sized by the cache's total sample count, while the data arrays written
            // later are sized by the profile's sample count.
            Map<Integer, NhVariable> channelsVariableMap = NetCdfVariables.getTimeSeriesChannelVariables(rootGroup, dataset, dataCache.getSampleCount(), channels);
            List<NhVariable> parameterVariables = NetCdfVariables.getParametersAsVariables(rootGroup, dataset);
            Map<String, NhVariable> gpsVariableMap = NetCdfVariables.getGpsVariables(rootGroup, dataset, profileRegion);

            ncFile.endDefine();

            writeChannelData(rootGroup, channelsVariableMap, dataCache, profileRegion);
            // Annotate profiles with latitude & longitude information
            writeGeoLocationAnnotations(rootGroup, gpsVariableMap, dataset, profileRegion, dataCache);
            NetCdfFileDataWriter.writeParameters(rootGroup, parameterVariables, dataset.getParameters());

            ncFile.close();

            LOG.info("Finished creating netCDF/HDF5 file: " + exportDirectory + " in " + TimeUtils.formatDuration(System.currentTimeMillis() - startWrite));
        } catch (NhException e) {
            LOG.error(e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Each channel makes a separate pass over the profile's samples, filling one array in time
     * order so that every variable's index i is the same sample.
     */
    private void writeChannelData(NhGroup rootGroup, Map<Integer, NhVariable> channelsVariableMap, SampleCache dataCache, Region profileRegion) throws NhException {

        for (Map.Entry<Integer, NhVariable> entry : channelsVariableMap.entrySet()) {
            int channelNumber = entry.getKey();
            // A key whose value is null has no variable to fill and is skipped.
            NhVariable channelVariable = channelsVariableMap.get(channelNumber);
            Iterator<Sample> sampleIterator;
            double[] data;

            if (channelVariable == null) {
                continue;
            }

            sampleIterator = dataCache.getSamplesByTime(profileRegion.getStart(), profileRegion.getEnd());
            // Slots left unfilled after the loop keep the default 0.0.
            data = new double[(int) dataCache.getSampleCount(profileRegion.getStart(), profileRegion.getEnd())];
            int idx = 0;

            while (sampleIterator.hasNext()) {
                Sample sample = sampleIterator.next();
                // The iterator may return samples at the window's edges, so each sample is checked
                // against the region before it takes a slot.
                if (!profileRegion.contains(sample.getTimestamp())) {
                    continue;
                }

                // channel 0 holds the sample timestamps
                if (channelNumber == 0) {
                    data[idx++] = sample.getTimestamp();
                } else {
                    // Values go through the dataset's derived-value calculation, so derived
                    // channels hold computed readings, not raw stored ones.
                    data[idx++] = dataset.calculateDerivedSampleValues(sample).getReading(channelNumber);
                }

            }
            channelVariable.writeData(null, data, false);
        }
    }

    /**
     * Writes the logger's profiles to files, one set of files per schedule
     * when the dataset has several schedules
     * 
     * @throws IOException
     */
    private void writeData() throws IOException {
        if (dataset.hasMultiScheduleSchema()) {
            // Errors for one schedule are logged and do not stop the remaining schedules.
            // The first such error is rethrown once all schedules have been tried.
            // Cancellation is a runtime exception, so it is not caught here and still ends the
            // whole loop.
            final IOException[] failure = new IOException[1];
            // Each schedule gets its own channel subset and its own cache, but the same profile
            // regions.
            dataset.getSchedules().forEach(
                                           s -> {
                                               try {
                                                   writeData(new ArrayList<L2RuskinChannel>(dataset.getScheduleChannels(s.getChannelGroupLabels())),
                                                             s);
                                               } catch (IOException e) {
                                                   LOG.error(e.getMessage());
                                                   if (failure[0] == null) {
                                                       failure[0] = e;
                                                   }
                                               }
                                           }
                    );
            if (failure[0] != null) {
                throw failure[0];
            }

        } else {
            writeData(dataset.getChannels(), null);
        }
    }

    /**
     * Returns before any progress event when there are no profiles, so the monitor then gets no
     * WRITING_DATA or WRITING_FINISHED event.
     */
    private void writeData(List<L2RuskinChannel> channels, Schedule schedule) throws IOException {
        if (profiles.isEmpty()) {
            return;
        }
        LOG.info("Creating netCDF/HDF5 profile files");
        long startWrite = System.currentTimeMillis();
        int profileNumber = 1;
        int numProfiles = profiles.size();
        // Limits progress events to about one hundred: 250 profiles give a divider of 2, so events
        // fire on even profile numbers, while 80 profiles give 1, so every profile reports.
        int progressDivider = numProfiles > 100 ? numProfiles / 100 : 1;
        fireIOProgress(IOProgressEventType.WRITING_DATA, progressHelper.getProfileWritingProgress(profileNumber, numProfiles));
        // Loop through the various profiles and generate the output name
        for (ProfileRegion profile : profiles) {
            // Started for every profile, so the timing used for the estimate covers each file,
            // including those that fire no event.
            progressHelper.setStartTime();
            if (profileNumber % progressDivider == 0) {
                fireIOProgress(IOProgressEventType.WRITING_PROGRESS, progressHelper.getProfileWritingProgress(profileNumber, numProfiles));
                fireIOProgress(IOProgressEventType.L2_WRITING_RSK_TIME_REMAINING, progressHelper.getTimeEstimate(numProfiles - profileNumber));

            }
            // Numbering restarts at 1 for every schedule; the schedule label keeps the file names
            // distinct.
            String filename = getFileName(profileNumber, schedule == null ? "" : schedule.getLabel());
            LOG.info(String.format("Exporting profile %d of %d to %s", profileNumber, numProfiles, filename));

            try {
                // Records the file about to be written in the user's preferences under "last
                // save", before the write is attempted.
                Preferences.userRoot().put("last save", filename);
                write(profile.getStart(), profile.getEnd(), filename, channels, schedule);
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
                // One failed profile stops the rest of this schedule; in the multi-schedule case
                // the caller records it and carries on with the next schedule.
                throw e;
            }
            progressHelper.setEndTimeAndUpdate();
            profileNumber++;
        }
        fireIOProgress(IOProgressEventType.WRITING_FINISHED);

        LOG.info("Completed creating netCDF/HDF5 profile files: " + TimeUtils.formatDuration(System.currentTimeMillis() - startWrite));
    }

    /**
     * Fills latitude and longitude per sample from the GPS fixes that lie wholly inside the
     * profile; samples without a covering fix keep 0.0.
     */
    private void writeGeoLocationAnnotations(final NhGroup rootGroup, Map<String, NhVariable> gspVariableMap, RSKDataset dataset, Region profileRegion, final SampleCache dataCache)
            throws NhException {

        List<Region> gpsRegions = dataset.getRegionsByType(dataset.getId(), RegionType.GPS);
        // Both GPS and CELL_GPS fixes are merged, filtered to those inside the profile, and
        // sorted, so a single forward pass can match them to samples in time order.
        gpsRegions.addAll(dataset.getRegionsByType(dataset.getId(), RegionType.CELL_GPS));
        gpsRegions = gpsRegions.stream().filter(r -> r.isContainedBy(profileRegion)).sorted().collect(Collectors.toList());

        if (gpsRegions.isEmpty()) {
            // The lat and lon variables are then not written at all for this profile.
            return; // nothing to annotate
        }

        NhVariable lat = gspVariableMap.get("lat");
        NhVariable lon = gspVariableMap.get("lon");
        double[] latDataSet = new double[(int) dataCache.getSampleCount(profileRegion.getStart(), profileRegion.getEnd())];
        double[] lonDataset = new double[(int) dataCache.getSampleCount(profileRegion.getStart(), profileRegion.getEnd())];

        Iterator<Sample> sampleIterator = dataCache.getSamplesByTime(profileRegion.getStart(), profileRegion.getEnd());
        int regionIndex = 0;
        // Only one fix is active at a time. The code moves to the next fix when a sample's
        // timestamp reaches or passes the current fix's end.
        Region gpsRegion = gpsRegions.get(regionIndex);
        int position = 0;
        while (sampleIterator.hasNext()) { // loop over all samples between profile start/end

            Sample sample = sampleIterator.next();
            long timestamp = sample.getTimestamp();
            if (profileRegion.contains(timestamp)) {
                // Counted the same way as in writeChannelData, so the GPS array slots line up with
                // the channel arrays.
                position++;
            }
            // move past fixes that ended before this sample
            while (timestamp > gpsRegion.getEnd() && gpsRegions.size() > regionIndex + 1) {
                gpsRegion = gpsRegions.get(++regionIndex);
            }

            if (profileRegion.contains(timestamp) &&
                    timestamp >= gpsRegion.getStart() && gpsRegion.contains(timestamp)) {
                // The array slot is the sample's position among the profile's samples, matching
                // the order used for the channel data.
                int index = position - 1;
                latDataSet[index] = ((GpsRegion) gpsRegion).getLatitude();
                lonDataset[index] = ((GpsRegion) gpsRegion).getLongitude();

                // A sample exactly at the fix's end moves on to the next fix at once; after the
                // last fix the scan stops, because no later sample can be annotated.
                if (timestamp == gpsRegion.getEnd()) {
                    ++regionIndex;
                    if (gpsRegions.size() <= regionIndex) {
                        break; // nothing left to annotate
                    }
                    gpsRegion = gpsRegions.get(regionIndex);
                }
            }
        }

        try {
            // Both arrays are written in full, zeros included; a write error is logged and passed
            // up to write, which wraps it in an IOException.
            lat.writeData(null, latDataSet, false);
            lon.writeData(null, lonDataset, false);
        } catch (NhException e) {
            LOG.error("Failed to write GPS annotations : " + e.getMessage());
            throw e;
        }
    }
}
