/*
 * Exports an RSK dataset to netCDF-4 through the Nujan writer, producing a single file or, when
 * the dataset has several schedules, one file per schedule packed into a zip archive. The public
 * writeData picks the layout, then calls the private writeData once per output file; that method
 * defines attributes, dimensions and variables, ends the define phase, and then fills channel
 * data, GPS latitude and longitude, and the parameter values in that order. A progress counter is
 * passed into each per-file call and returned, so progress adds up across schedules. Per-schedule
 * files go to a temporary directory recorded in shared fields, and are zipped and then deleted
 * afterwards.
 */
package com.jalrivio.ruskin.data.filewriters.netcdf;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.AbstractRBRFileDataWriter;
import com.jalrivio.ruskin.data.io.ExportProgressHelper;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import edu.ucar.ral.nujan.netcdf.NhException;
import edu.ucar.ral.nujan.netcdf.NhFileWriter;
import edu.ucar.ral.nujan.netcdf.NhGroup;
import edu.ucar.ral.nujan.netcdf.NhVariable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class NetCdfFileDataWriter extends AbstractRBRFileDataWriter {
    private static final Logger LOG = Logger.getLogger(NetCdfFileDataWriter.class);
    /**
     * Kept as the cast RSKDataset because schedule, region, channel and derived-value lookups are
     * only available on that type; the cast fails for any other IDataset.
     */
    private RSKDataset dataset;
    /**
     * Export window in sample timestamps, taken from the dataset's first and last samples; every
     * output file is built over this same window.
     */
    private long begin;
    private long end;
    /**
     * Destination path: the netCDF file itself in single-file mode, or the zip archive in
     * multi-schedule mode.
     */
    private String filename;

    public NetCdfFileDataWriter(String filename, IDataset dataset) throws IOException {
        super(filename, dataset);
        this.dataset = (RSKDataset) dataset;
        this.begin = dataset.getFirstSampleTime();
        this.end = dataset.getLastSampleTime();
        this.filename = filename;

    }

    /**
     * The time dimension counts the cache's samples within begin..end, narrowed to int; parameters
     * is a length-one dimension holding the single-value parameter variables.
     */
    public static void createDimensions(NhGroup rootGroup, SampleCache cache, long begin, long end)
            throws NhException {
        rootGroup.addDimension("time", (int) cache.getSampleCount(begin, end));
        rootGroup.addDimension("parameters", 1);
    }

    /**
     * Writes each parameter as a one-element array, relying on parameterList holding variables in
     * exactly this sequence; idx moves forward only after a write, so the UTC-offset slot is used
     * only when the parameters carry an offset, and every later value shifts down one position
     * otherwise.
     */
    public static void writeParameters(NhGroup rootGroup, List<NhVariable> parameterList, L2Parameters parameters)
            throws NhException {
        int idx = 0;
        if (parameters.hasOffsetFromUTC()) {
            parameterList.get(idx++).writeData(null, new double[] { parameters.getOffsetFromUTC().doubleValue() });
        }

        parameterList.get(idx++).writeData(null, new double[] { parameters.getAtmosphere().doubleValue() });
        parameterList.get(idx++).writeData(null, new double[] { parameters.getDensity().doubleValue() });
        parameterList.get(idx++).writeData(null, new double[] { parameters.getInstrumentHeight().doubleValue() });
        parameterList.get(idx++).writeData(null, new double[] { parameters.getTemperature().doubleValue() });
        parameterList.get(idx++).writeData(null, new double[] { parameters.getPressure().doubleValue() });
        parameterList.get(idx++).writeData(null, new double[] { parameters.getConductivity().doubleValue() });
        parameterList.get(idx++).writeData(null, new double[] { parameters.getSalinity().doubleValue() });
        parameterList.get(idx++)
                .writeData(null, new double[] { parameters.getSpecificConductivityCoefficient().doubleValue() });

    }

    /**
     * Builds a per-schedule file name from the target's file name with its extension removed, the
     * schedule label and the netCDF extension, so a target of data.zip and label A give data_A
     * plus the netCDF extension; only the file name is kept, so the caller resolves it against the
     * temporary directory.
     */
    static String scheduleFileName(String target, String scheduleLabel) {
        String base = FileUtilities.stripExtension(Paths.get(target).getFileName().toString());
        return String.format("%s_%s%s", base, scheduleLabel, RBRFileTypeID.NETCDF.getExtentionWithDelimiter());
    }

    /**
     * Decides whether a sample may receive the coordinates of gpsRegion, and may move that
     * region's start earlier as a side effect. With a sample period of 1000 and a GPS start of
     * 10500, a sample at 10000 is accepted because 11000 passes the start, and the start becomes
     * 10000; a sample at 9000 is rejected because 10000 <= 10500.
     */
    protected static boolean isValidGpsRegionForSample(Region gpsRegion, Region datasetRegion, RSKDataset dataset,
            long sampleTime) {
        // stop processing if we don't have an applicable GPS region
        if ((gpsRegion == null) || (datasetRegion == null) || (dataset == null)) {
            return false;
        }

        // skip this sample if it doesn't belong to the current schedule
        if (!datasetRegion.contains(sampleTime)) {
            return false;
        }

        // if sample time is less than gps start time and GPS region does not
        // start at same time as dataset back up our region start time to the
        // sample time and write in the region if and only if the GPS region
        // starts before the next sample
        if (sampleTime < gpsRegion.getStart()) {
            if (sampleTime + dataset.getSamplePeriod() <= gpsRegion.getStart()) {
                // next sample is still not on or after the GPS start time skip
                // this sample
                return false;
            } else {
                // set start time of this region to the sample time and write in
                // the region
                gpsRegion.setStart(sampleTime);
            }
        }
        return true;
    }

    /**
     * Shared by every progress call in this writer, so its start time and time tracker carry over
     * between schedules and channels.
     */
    private ExportProgressHelper progressHelper = new ExportProgressHelper(5000L);
    /**
     * Set only in the multi-schedule branch; the private writeData resolves per-schedule file
     * names against it.
     */
    private Path scheduleDir;

    /**
     * Paths of the per-schedule files written so far; writeData appends to it, and zipFiles then
     * deleteScheduleFiles iterate over it in that order.
     */
    List<String> srcFiles = new ArrayList<>();

    @Override
    public void writeData() throws IOException {
        // Several schedules produce a zip of per-schedule files; a multi-schedule layout with one
        // schedule writes straight to filename; anything else reads the cache without a schedule
        // id and exports every channel with no schedule.
        if (dataset.hasMultipleSchedules()) {
            LOG.info("Creating zip file");
            fireIOProgress(IOProgressEventType.WRITING_DATA);
            progressHelper.setStartTime();

            scheduleDir = Files.createTempDirectory("ruskin-netcdf-");
            // The finally block deletes the temporary files even when writing or zipping fails,
            // after the zip stream has been closed by try-with-resources.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(filename))) {
                int progress = 1;
                long totalSamplesToProcess = 0;
                List<SampleCache> caches = new ArrayList<>();
                List<Schedule> schedules = dataset.getSchedules();
                for (Schedule schedule : schedules) {
                    SampleCache cache = LruCache.getDirectDataCache(dataset.getRskFile(), dataset.getId(),
                            schedule.getId());
                    caches.add(cache);
                    totalSamplesToProcess += cache.getSampleCount();
                }
                // The number of samples across all schedules that make up one percent of the work,
                // rounded up; 250 samples give 3.
                int sendMessageSample = (int) Math.ceil(totalSamplesToProcess / 100.0);

                fireIOProgress(IOProgressEventType.WRITING_SCHEDULE,
                        progressHelper.getScheduleWritingProgress(1, schedules.size()));

                for (int i = 0; i < schedules.size(); i++) {
                    Schedule schedule = schedules.get(i);
                    fireIOProgress(IOProgressEventType.WRITING_SCHEDULE_DATA,
                            progressHelper.getScheduleWritingProgress(i + 1, schedules.size()));
                    // The returned progress is fed into the next schedule, so the percentage keeps
                    // rising over the whole export instead of restarting per file.
                    progress = writeData(caches.get(i),
                            new ArrayList<>(
                                    dataset.getScheduleChannels(schedule.getChannelGroupLabels())),
                            schedule, true, progress, sendMessageSample);
                }
                zipFiles(zos);
            }
            finally {
                deleteScheduleFiles();
            }
        }
        else if (dataset.hasMultiScheduleSchema() && dataset.getSchedules().size() == 1) {
            Schedule schedule = dataset.getSchedules().get(0);
            SampleCache cache = LruCache.getDirectDataCache(dataset.getRskFile(), dataset.getId(), schedule.getId());
            fireIOProgress(IOProgressEventType.WRITING_SCHEDULE_DATA,
                    progressHelper.getScheduleWritingProgress(1, 1));
            writeData(cache, new ArrayList<>(dataset.getScheduleChannels(schedule.getChannelGroupLabels())), schedule,
                    false, 1, 1);
        }
        else {
            SampleCache cache = LruCache.getDirectDataCache(dataset.getRskFile(), dataset.getId());
            // Starting progress at 1 with a message interval of 1 matches the single-schedule call
            // above; in this mode writeChannelData uses its own per-region intervals.
            writeData(cache, dataset.getChannels(), null, false, 1,
                    1);
        }

        fireIOProgress(IOProgressEventType.WRITING_FINALIZING);
        fireIOProgress(IOProgressEventType.WRITING_FINISHED);
        LOG.info("File written to: " + filename);
    }

    /**
     * Fills every channel variable by reading the region's samples once per channel into an array
     * and writing it in a single call; channel id 0 receives the sample timestamps and other ids
     * receive derived readings. Returns the updated percentage, which changes only in
     * multi-schedule mode.
     */
    private int writeChannelData(NhGroup rootGroup, Map<Integer, NhVariable> channelsVariableMap, SampleCache cache,
            Region currRegion, boolean multipleSchedules, int progress, int sendMessageSample)
            throws NhException {
        long t0 = System.currentTimeMillis();

        // Single-file progress intervals, e.g. 500 samples over 3 channels: channelMessageSample
        // is 5, numSamples is then multiplied to 1500, giving totalSendMessageSample 15, and
        // totalTEProgress is 300 time-estimate steps.
        long numSamples = cache.getSampleCount(currRegion.getStart(), currRegion.getEnd()),
                channelMessageSample = numSamples > 100 ? (numSamples / 100) : 1;
        long totalSendMessageSample;
        int totalTEProgress = (channelsVariableMap.entrySet().size() * 100),
                TEProgress = 0;
        totalSendMessageSample = (numSamples *= channelsVariableMap.size()) > 100 ? (numSamples / 100) : 1;

        if (!multipleSchedules) {
            fireIOProgress(IOProgressEventType.WRITING_CHANNEL,
                    progressHelper.getChannelWritingProgress(1, channelsVariableMap.entrySet().size()));
        }

        for (Map.Entry<Integer, NhVariable> channelEntry : channelsVariableMap.entrySet()) {
            t0 = System.currentTimeMillis();
            int channelId = channelEntry.getKey();
            // The entry's own value is fetched again by key; a null value skips the channel, so
            // its variable keeps no data.
            NhVariable channelVar = channelsVariableMap.get(channelId);
            if (channelVar == null) {
                continue;
            }
            Iterator<Sample> samples = cache.getSamplesByTime(currRegion.getStart(), currRegion.getEnd());

            // Sized to every sample in the region; samples skipped by the contains check below
            // leave trailing slots at zero.
            double readings[] = new double[(int) cache.getSampleCount(currRegion.getStart(), currRegion.getEnd())];
            // sample starts at 1 and is raised before each sample, so the first interval checks
            // see 2, not 1.
            int idx = 0, sample = 1;
            while (samples.hasNext()) {
                sample++;
                if (multipleSchedules) {
                    // In multi-schedule mode one percent is sendMessageSample samples multiplied
                    // by the channel count, because each channel re-reads every sample.
                    if (sample % (sendMessageSample * channelsVariableMap.size()) == 0) {
                        progressHelper.setEndTimeAndUpdate();
                        progressHelper.setStartTime();
                        fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                        // progress contains the percentage of data to write so
                        // each time any channel data hits 1% (1 - 100) add 1
                        progress++;
                    }
                    fireIOProgress(IOProgressEventType.L2_WRITING_RSK_TIME_REMAINING,
                            progressHelper.getTimeEstimate(100 - progress));
                }
                else {
                    // Every channelMessageSample samples the elapsed time is recorded, and the
                    // remaining-time estimate is based on the number of such steps left out of
                    // totalTEProgress.
                    if (sample % channelMessageSample == 0) {
                        TEProgress++;
                        long t1 = System.currentTimeMillis();
                        progressHelper.updateTimeTracker(t0, t1);
                        t0 = System.currentTimeMillis();
                    }
                    if (sample % totalSendMessageSample == 0) {
                        fireIOProgress(IOProgressEventType.WRITING_CHANNEL_DATA,
                                progressHelper.getChannelWritingProgress(channelId + 1, channelsVariableMap.size()));
                    }
                    fireIOProgress(IOProgressEventType.L2_WRITING_RSK_TIME_REMAINING,
                            progressHelper.getTimeEstimate(totalTEProgress - TEProgress));
                }

                Sample s = samples.next();
                if (!currRegion.contains(s.getTimestamp())) {
                    continue;
                }
                if (channelId == 0) {
                    readings[idx++] = s.getTimestamp();
                }
                else {
                    readings[idx++] = dataset.calculateDerivedSampleValues(s).getReading(channelId);
                }
            }
            try {
                channelVar.writeData(null, readings, false);
            }
            catch (NhException e) {
                throw e;
            }
        }

        return progress;
    }

    /**
     * Writes one complete netCDF file for the given cache and channels, taking the schedule label
     * from schedule when multipleSchedules is set; the steps must follow the define-then-write
     * order, because variables can only be added before endDefine and data only after. Any
     * NhException comes back as an IOException.
     */
    private int writeData(SampleCache cache, List<L2RuskinChannel> channels, Schedule schedule,
            boolean multipleSchedules, int progress, int sendMessageSample)
            throws IOException {
        LOG.info("Creating netCDF/HDF5 file");
        long start = System.currentTimeMillis();
        // The region covering the whole export window; channel and GPS writing keep only samples
        // and regions that fall inside it.
        Region currRegion = new Region(0, begin, end);
        try {
            String fileName = filename;
            if (multipleSchedules) {
                fileName = scheduleDir.resolve(scheduleFileName(filename, schedule.getLabel())).toString();
                srcFiles.add(fileName);
            }
            // Create the netCDF-4 file
            NhFileWriter writer = new NhFileWriter(fileName, 1);
            NhGroup rootGroup = writer.getRootGroup();
            if (!multipleSchedules) {
                fireIOProgress(IOProgressEventType.WRITING_HEADER);
            }
            NetCdfExportUtils.writeRootAttributes(rootGroup, dataset, begin, end,
                    NetCdfExportUtils.getOffset(dataset), schedule);

            // The time dimension is sized from begin..end, while the channel variables are sized
            // from the cache's whole sample count; the two agree only when the cache holds no
            // samples outside the window.
            createDimensions(rootGroup, cache, begin, end);
            // After creating dimensions, define variables by adding them to the
            // root group
            Map<Integer, NhVariable> variableMap = NetCdfVariables.getTimeSeriesChannelVariables(rootGroup, dataset,
                    cache.getSampleCount(), channels);
            List<NhVariable> parameterVariables = NetCdfVariables.getParametersAsVariables(rootGroup, dataset);
            Map<String, NhVariable> gpsVariables = NetCdfVariables.getGpsVariables(rootGroup, dataset, currRegion);

            // all definitions for variables have been made, close define
            writer.endDefine();

            progress = writeChannelData(rootGroup, variableMap, cache, currRegion, multipleSchedules, progress,
                    sendMessageSample);
            // Write annotations associated with GPS
            writeGeoLocationAnnotations(rootGroup, gpsVariables, dataset, currRegion, cache,
                    multipleSchedules);
            // Last step should be to write the parameter variables of the file
            writeParameters(rootGroup, parameterVariables, dataset.getParameters());
            // Flush in-memory data to file
            writer.close();
            LOG.info("Finished creating netCDF/HDF5 file: " + fileName + " in "
                    + TimeUtils.formatDuration(System.currentTimeMillis() - start));
            return progress;
        }
        catch (NhException e) {
            LOG.error(e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Writes the latitude and longitude of each GPS or cell-GPS region onto the samples it covers,
     * using the same sample positions as the channel arrays; samples covered by no region keep
     * zero. When no region falls inside the window it returns without writing lat or lon.
     */
    private void writeGeoLocationAnnotations(NhGroup rootGroup, Map<String, NhVariable> gpsVariables,
            RSKDataset dataset, Region currRegion,
            SampleCache cache, boolean multipleSchedules) throws NhException {
        if (!multipleSchedules) {
            fireIOProgress(IOProgressEventType.WRITING_ANNOTATIONS);
        }
        List<Region> geoRegions = dataset.getRegionsByType(dataset.getId(), RegionType.GPS);
        geoRegions.addAll((dataset.getRegionsByType(dataset.getId(), RegionType.CELL_GPS)));
        // Sorting lets the sample loop below go through the regions in a single forward pass.
        List<Region> regions = geoRegions.stream().filter(r -> r.isContainedBy(currRegion)).sorted()
                .collect(Collectors.toList());

        if (regions.isEmpty()) {
            return;
        }

        NhVariable lat = gpsVariables.get("lat");
        NhVariable lon = gpsVariables.get("lon");

        // One progress message per percent of regions, rounded up, so 250 regions send one every 3
        // regions.
        int annotationCount = 0, numberOfAnnotations = regions.size(), messageCount = (int) Math
                .ceil(numberOfAnnotations / 100.0);

        double latReadings[] = new double[(int) cache.getSampleCount(currRegion.getStart(), currRegion.getEnd())],
                lonReadings[] = new double[(int) cache.getSampleCount(currRegion.getStart(), currRegion.getEnd())];

        Iterator<Sample> samples = cache.getSamplesByTime(currRegion.getStart(), currRegion.getEnd());

        // while loop to step through regions and write the lat and lon values to
        // the
        // sample positions that match the region times
        int regionIdx = 0;
        // Regions are sorted and cropped to the export window, and each sample is matched against
        // one region at a time. A region is left when a sample timestamp reaches or passes its
        // end.
        Region currGpsRegion = regions.get(0);
        if (!multipleSchedules) {
            fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
        }

        int position = 0;
        while (samples.hasNext()) {
            Sample s = samples.next();
            long sampleTime = s.getTimestamp();
            // position counts only samples inside the export window, matching how writeChannelData
            // fills idx, so position - 1 points to the same array slot the channel data used.
            if (currRegion.contains(sampleTime)) {
                position++;
            }

            // move past regions that ended before this sample
            while (sampleTime > currGpsRegion.getEnd() && regions.size() > regionIdx + 1) {
                currGpsRegion = regions.get(++regionIdx);
            }

            // Make sure region is valid and adjust the start time if necessary
            if (!isValidGpsRegionForSample(currGpsRegion, currRegion, dataset, sampleTime)) {
                continue;
            }

            // if sample time is not in the GPS region continue until find
            // region
            if (!currGpsRegion.contains(sampleTime)) {
                continue;
            }
            // position of this sample in the readings arrays, in the order used for the channel
            // data
            int sampleIndex = position - 1;
            // The cast requires every region of type GPS or CELL_GPS to be a GpsRegion instance.
            latReadings[sampleIndex] = ((GpsRegion) currGpsRegion).getLatitude();
            lonReadings[sampleIndex] = ((GpsRegion) currGpsRegion).getLongitude();

            // if sample time is equal to the end of the GPS region point to the
            // next region
            if (sampleTime == currGpsRegion.getEnd()) {
                regionIdx++;// point to the next region in the list
                if (regions.size() > regionIdx) {
                    currGpsRegion = regions.get(regionIdx);
                }
                else {
                    // There are no more annotations so break from the loop
                    break;
                }
                // annotationCount grows only when the loop moves to a following region, so the
                // final region sends no message.
                if (!multipleSchedules) {
                    annotationCount++;
                    if (annotationCount % messageCount == 0) {
                        fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                    }
                }
            }
        }
        try {
            lat.writeData(null, latReadings, false);
            lon.writeData(null, lonReadings, false);
        }
        catch (NhException e) {
            LOG.error("Failed to write GPS annotations : " + e.getMessage());
            throw e;
        }

    }

    /**
     * Copies each per-schedule file into its own entry named after the file alone, so the
     * temporary directory path does not appear inside the archive.
     */
    private void zipFiles(ZipOutputStream zos) throws IOException {
        for (String srcFile : srcFiles) {
            File fileToZip = new File(srcFile);

            try (FileInputStream fis = new FileInputStream(fileToZip)) {
                ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                zos.putNextEntry(zipEntry);

                byte[] bytes = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop; a zero-length read writes
                // nothing.
                while ((length = fis.read(bytes)) >= 0) {
                    zos.write(bytes, 0, length);
                }
            }
        }
    }

    /**
     * Files are removed before the directory because Files.deleteIfExists fails on a directory
     * that is not empty.
     */
    private void deleteScheduleFiles() {
        for (String srcFile : srcFiles) {
            deleteQuietly(Paths.get(srcFile));
        }
        deleteQuietly(scheduleDir);
    }

    /**
     * Logs a warning instead of throwing, so cleanup running in a finally block cannot replace an
     * exception already thrown by the export.
     */
    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOG.warn("Could not remove " + path + ": " + e.getMessage());
        }
    }
}
