package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.calibration.SampleEquations;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Writes barometer data into an RSK file.
 *
 * <p>Orchestrates the full barometer write sequence:
 * <ol>
 *   <li>Interpolation of the barometer time series (using {@link BarometerCorrectionMath})</li>
 *   <li>Insert interpolated values into the data table</li>
 *   <li>Compute sea pressure and depth</li>
 *   <li>Update sea pressure and depth channels</li>
 * </ol>
 */
public class BarometerWriter {

    private static final Logger LOG = Logger.getLogger(BarometerWriter.class);

    // Barometer channel constants
    private static final String BAROMETER_SHORT_NAME = "pres002";
    private static final String BAROMETER_LONG_NAME = "Atmospheric pressure";
    private static final String BAROMETER_UNITS = "dbar";
    private static final String BAROMETER_SCHEDULE_LABEL = "sch_patm";
    private static final String BAROMETER_CHANNEL_GROUP_LABEL = "gr_patm";

    // Sea pressure channel constants
    private static final String SEA_PRESSURE_SHORT_NAME = "pres001";
    private static final String SEA_PRESSURE_LONG_NAME = "Sea pressure";
    private static final String SEA_PRESSURE_UNITS = "dbar";
    private static final String SEA_PRESSURE_LABEL = "seapressure_00";

    // Depth channel constants
    private static final String DEPTH_SHORT_NAME = "dpth01";
    private static final String DEPTH_LONG_NAME = "Depth";
    private static final String DEPTH_UNITS = "m";
    private static final String DEPTH_LABEL = "depth_00";

    private static final int UPDATE_BATCH_SIZE = 2000;

    /**
     * Imports barometer data into the RSK file.
     *
     * <p>Steps performed in order:
     * <ol>
     *   <li>Interpolates the barometer time series to the logger time vector</li>
     *   <li>Stores interpolated barometer samples as the file's barometer data</li>
     *   <li>Creates the barometer channel ("Atmospheric pressure", dbar)</li>
     *   <li>Creates a channel group ({@code gr_patm}) for the barometer</li>
     *   <li>Creates a continuous schedule ({@code sch_patm}) for the barometer</li>
     *   <li>Writes interpolated barometer values into the data table</li>
     *   <li>Computes sea pressure = marine pressure - barometer pressure</li>
     *   <li>Computes depth from sea pressure using the configured equation</li>
     *   <li>Creates/updates sea pressure and depth channels</li>
     * </ol>
     *
     * @param targetRsk the open {@link RskFile} to write into
     * @param barometer the parsed barometer time series
     * @param sourceSerial the barometer serial number to record
     * @param sourceName barometer model name to record
     * @param sourceFile the barometer source file to record
     * @param samplingPeriod the logger sampling period used for the barometer schedule
     * @param targetScheduleId the target schedule ID for updating sea pressure/depth
     * @param targetTimestamps the epoch-millis timestamps of target samples
     * @param marinePressures the marine pressure values at target timestamps, used to compute
     *                        sea pressure
     * @param parameters the L2 data conversion parameters for depth calculation
     * @param monitor progress monitor for progress tracking
     */
    public static void importBarometer(RskFile targetRsk,
            BarometerReader.BarometerTimeSeries barometer,
            String sourceSerial, String sourceName, String sourceFile, long samplingPeriod,
            int targetScheduleId,
            long[] targetTimestamps,
            double[] marinePressures,
            L2Parameters parameters,
            IProgressMonitor monitor) {

        SubMonitor progress = SubMonitor.convert(monitor, 100);

        int deploymentId = targetRsk.getDeploymentID();
        int instrumentId = targetRsk.getInstrumentId();

        // Step 0: Ensure the barometer tables exist
        targetRsk.ensureBarometerSchema();

        // --- Steps 1-2: Interpolate barometer and store it ---

        // Step 1: Interpolate the barometer to the logger time vector
        double[] logicalInterpolated = BarometerCorrectionMath.interpolate(
                barometer, targetTimestamps);
        // The interpolated array is indexed in step with targetTimestamps and marinePressures;
        // every later loop assumes all three have the same length, and a shorter marinePressures
        // array throws ArrayIndexOutOfBoundsException in the sea-pressure loop.
        progress.split(5);

        // Step 2: Clear existing barometer data and store new interpolated data
        targetRsk.clearBarometerData();
        // Stored barometer data is cleared before the new source is added, so the lookup later
        // read by reapplyBarometerCorrection holds only the values from this import.
        int barometerSourceId = targetRsk.addBarometer(sourceSerial, sourceName, sourceFile);
        targetRsk.addBarometerData(barometerSourceId, targetTimestamps, logicalInterpolated);
        LOG.info("Stored " + logicalInterpolated.length + " interpolated barometer samples");
        progress.split(10);

        // --- Steps 3-5: Create barometer channel, group, and schedule ---

        // Step 3: Create barometer channel
        int barometerChannelOrder = createBarometerChannel(targetRsk, deploymentId, instrumentId);

        // Step 4: Create channel group for barometer
        createBarometerChannelGroup(targetRsk, instrumentId, barometerChannelOrder);

        // Step 5: Create barometer schedule
        int barometerScheduleId = createBarometerSchedule(targetRsk, deploymentId, instrumentId,
                samplingPeriod);
        progress.split(5);

        // --- Step 6: Write barometer data into data table ---

        // Step 6: Insert interpolated barometer values into the data table
        insertIntoDataTable(targetRsk, deploymentId, barometerScheduleId,
                barometerChannelOrder, logicalInterpolated, targetTimestamps);
        progress.split(20);

        // --- Steps 8-10: Compute and write sea pressure + depth ---

        // Step 8: Compute sea pressure = marine pressure - barometer pressure
        double[] seaPressure = new double[targetTimestamps.length];
        for (int i = 0; i < seaPressure.length; i++) {
            // Sea pressure is a plain difference in dbar, for example 110.5 - 10.1 = 100.4; a NaN
            // on either side gives NaN, which then flows into depth unchanged.
            seaPressure[i] = marinePressures[i] - logicalInterpolated[i];
        }

        // Step 9: Compute depth from sea pressure
        double[] depth = new double[targetTimestamps.length];
        boolean isSimple = parameters.getIsSimpleDepthEquation();
        double density = parameters.getDensity();
        double gravity = parameters.getGravity();
        double latitude = parameters.getLatitude();
        for (int i = 0; i < depth.length; i++) {
            depth[i] = SampleEquations.calculateDepth(
                    seaPressure[i], isSimple, density, gravity, latitude);
        }

        // Step 10: Create sea pressure and depth channels, then write values
        int seaPressureChannelOrder = createOrFindSeaPressureChannel(
                targetRsk, deploymentId, instrumentId);
        int depthChannelOrder = createOrFindDepthChannel(
                targetRsk, deploymentId, instrumentId);
        joinScheduleChannelGroups(targetRsk, deploymentId, instrumentId, targetScheduleId,
                seaPressureChannelOrder, depthChannelOrder);

        // Sea pressure and depth are written as updates on the target schedule's existing rows,
        // not as new rows, so they land only where that schedule already has rows at these
        // timestamps.
        writeDerivedChannels(targetRsk,
                new int[]{seaPressureChannelOrder, depthChannelOrder},
                new double[][]{seaPressure, depth},
                targetTimestamps, targetScheduleId, progress.split(60));

        LOG.info("Wrote " + targetTimestamps.length + " sea pressure and depth values");
    }

    // ----------------------------------------------------------------
    // Barometer reapply and removal
    // ----------------------------------------------------------------

    /**
     * Re-inserts the stored barometer samples into the {@code sch_patm} schedule's
     * data table, and rewrites sea pressure and depth on the marine-pressure schedule
     * as {@code marinePressure - barom}, where {@code barom} is the stored barometer
     * value at the same timestamp.
     *
     * <p>Logs a warning and returns if the {@code pres002} channel, the marine-pressure
     * channel, the {@code sch_patm} schedule or any marine-pressure sample is missing;
     * returns silently if no barometer data is stored.
     *
     * @param rskFile the open RSK file to repair
     * @param parameters the current deployment L2 parameters (density/gravity/latitude/depth eq)
     */
    public static void reapplyBarometerCorrection(RskFile rskFile,
            L2Parameters parameters) {

        int deploymentId = rskFile.getDeploymentID();
        int instrumentId = rskFile.getInstrumentId();

        // -1 marks "not found"; a check of <= 0 also treats order 0 as missing.
        int pres002Order = -1;
        int pres001Order = -1;
        int dpth01Order = -1;
        int marineChannelOrder = -1;

        List<Channel> channels = rskFile.selectInstrumentChannels(
                deploymentId, instrumentId, 0);
        for (Channel c : channels) {
            L2ChannelKeyEnum key = L2ChannelKeyEnum.get(c.getShortName());
            int order = c.getChannelOrder();
            // pres002 is matched before the key checks, so the barometer is never taken as the
            // marine-pressure channel even if its key reports a pressure channel.
            if (BAROMETER_SHORT_NAME.equals(c.getShortName())) {
                pres002Order = order;
            } else if (key.isSeaPressureChannel()) {
                pres001Order = order;
            } else if (key.isDepthChannel()) {
                dpth01Order = order;
            } else if (key.isPressureChannel() && !key.isDerived()) {
                marineChannelOrder = order;
            }
        }
        // Sea pressure and depth are optional and are only skipped when absent, but without the
        // barometer or marine channel nothing can be rebuilt.
        if (pres002Order <= 0 || marineChannelOrder <= 0) {
            LOG.warn("Cannot reapply barometer correction: pres002 or marine-pressure "
                    + "channel not found");
            return;
        }

        // Find the barometer schedule id (sch_patm).
        int barometerScheduleId = rskFile.findScheduleIdByLabel(
                deploymentId, BAROMETER_SCHEDULE_LABEL);
        if (barometerScheduleId <= 0) {
            LOG.warn("Cannot reapply barometer correction: sch_patm schedule not found");
            return;
        }

        // Read the stored barometer samples, keyed by timestamp.
        Map<Long, Double> barSamples = rskFile.getBarometerLookup();
        // With no stored barometer data there is nothing to reapply, so this returns without a
        // warning.
        if (barSamples.isEmpty()) {
            return;
        }

        // Pull marine-pressure samples for the deployment. We need the marine
        // pressure reading per timestamp to compute sea/depth.
        MarineSamples marine = readMarineSamples(rskFile, deploymentId, marineChannelOrder);
        List<Sample> primarySamples = marine.samples();
        if (primarySamples.isEmpty()) {
            LOG.warn("Cannot reapply barometer correction: no marine-pressure samples found");
            return;
        }

        boolean isSimple = parameters.getIsSimpleDepthEquation();
        double density = parameters.getDensity();
        double gravity = parameters.getGravity();
        double latitude = parameters.getLatitude();

        // Columns to rewrite on the marine-pressure schedule
        List<Integer> seaDepthColumns = new ArrayList<>();
        if (pres001Order > 0) {
            seaDepthColumns.add(pres001Order);
        }
        if (dpth01Order > 0) {
            seaDepthColumns.add(dpth01Order);
        }

        List<Sample> pendingUpdates = new ArrayList<>(primarySamples.size());

        // Insert pres002 samples into sch_patm using the stored barometer values.
        SortedSet<Sample> barSamplesToInsert = new java.util.TreeSet<>();
        for (Sample ps : primarySamples) {
            long ts = ps.getTimestamp();
            Double rawBarom = barSamples.get(ts);
            // Only timestamps that exactly match a stored barometer key are handled; marine
            // samples with no matching key get no barometer row and keep their old sea-pressure
            // and depth values.
            if (rawBarom != null && Double.isFinite(rawBarom)) {
                Sample bs = new Sample(ts);
                bs.setReading(pres002Order, rawBarom);
                barSamplesToInsert.add(bs);

                // Update sea pressure and depth on the marine-pressure schedule.
                double marineRaw = ps.getReading(marineChannelOrder);
                // A barometer row is still inserted when the marine reading is NaN; only the
                // sea-pressure and depth update is skipped.
                if (Double.isFinite(marineRaw) && !seaDepthColumns.isEmpty()) {
                    double sea = marineRaw - rawBarom;
                    Sample seaDepthSample = new Sample(ts);
                    if (pres001Order > 0) {
                        seaDepthSample.setReading(pres001Order, sea);
                    }
                    if (dpth01Order > 0) {
                        seaDepthSample.setReading(dpth01Order,
                                SampleEquations.calculateDepth(
                                        sea, isSimple, density, gravity, latitude));
                    }
                    pendingUpdates.add(seaDepthSample);
                }
            }
        }

        if (!seaDepthColumns.isEmpty() && !pendingUpdates.isEmpty()) {
            int[] columns = seaDepthColumns.stream().mapToInt(Integer::intValue).toArray();
            // The updates are made on the schedule the marine samples came from, not on sch_patm.
            rskFile.updateSampleDataMap(pendingUpdates, columns, marine.scheduleId());
        }

        // Barometer samples are inserted after the sea-pressure and depth update, even when no
        // sea-pressure or depth column exists.
        int inserted = rskFile.insertSampleData(
                deploymentId, barometerScheduleId, barSamplesToInsert, new int[]{pres002Order});
        LOG.info("Reapplied barometer correction: re-inserted " + inserted
                + " pres002 samples, updated " + pendingUpdates.size() + " sea/depth rows");
    }

    /**
     * Returns the samples of the first deployment schedule that has a finite
     * reading at the marine pressure channel order, along with the schedule id,
     * or an empty list with schedule id -1 if there is none.
     */
    private static MarineSamples readMarineSamples(
            RskFile rskFile, int deploymentId, int marineChannelOrder) {
        List<Schedule> schedules = rskFile.selectSchedules(deploymentId);
        for (Schedule schedule : schedules) {
            // Only the marine column is read, so the samples returned carry readings for that
            // channel order alone.
            List<Sample> samples = rskFile.selectSampleData(
                    schedule.getId(), new int[]{marineChannelOrder});
            for (Sample s : samples) {
                // A schedule qualifies as soon as one finite reading is found; the whole sample
                // list, including non-finite readings, is returned.
                if (Double.isFinite(s.getReading(marineChannelOrder))) {
                    return new MarineSamples(schedule.getId(), samples);
                }
            }
        }
        return new MarineSamples(-1, Collections.emptyList());
    }

    private record MarineSamples(int scheduleId, List<Sample> samples) {}

    /**
     * Removes all barometer-related changes from a deployment. Deletes the
     * barometer channel, its channel group, its schedule, all barometer sample
     * data, the barometer channel-order column, and any regions labeled
     * corrected/uncorrected.
     *
     * <p>Does not delete the sea pressure and depth channels or the base
     * pressure channel.
     *
     * @param rskFile the RSK file to reset
     */
    public static void removeBarometerCorrection(RskFile rskFile) {
        int deploymentId = rskFile.getDeploymentID();
        int instrumentId = rskFile.getInstrumentId();

        // 1. Find barometer channel ID and order.
        int barometerChannelId = rskFile.getChannelIdByTypeKey(BAROMETER_SHORT_NAME);
        int barometerChannelOrder = -1;
        Optional<Channel> barometerChannel = rskFile.selectInstrumentChannels(
                        deploymentId, instrumentId, 0)
                .stream()
                .filter(c -> BAROMETER_SHORT_NAME.equals(c.getShortName()))
                .findFirst();
        if (barometerChannel.isPresent()) {
            barometerChannelOrder = barometerChannel.get().getChannelOrder();
        }

        // Look up the barometer schedule and channel group before deleting anything.
        int scheduleId = rskFile.findScheduleIdByLabel(
                deploymentId, BAROMETER_SCHEDULE_LABEL);
        int groupId = rskFile.findChannelGroupIdByLabel(BAROMETER_CHANNEL_GROUP_LABEL);

        // 2. Delete barometer schedule and its samples.
        if (scheduleId > 0) {
            // Samples are deleted before their schedule so that no rows are left pointing at a
            // removed schedule id.
            rskFile.deleteSamplesByScheduleId(scheduleId);
            rskFile.deleteSchedule(scheduleId);
        }

        // 3. Delete the barometer channel-order data column.
        if (barometerChannelOrder > 0) {
            rskFile.deleteDataColumn(barometerChannelOrder);
        }

        // 4. Delete barometer channel group.
        if (groupId > 0) {
            rskFile.deleteChannelGroup(groupId);
        }

        // 5. Delete barometer channel.
        if (barometerChannelId > 0) {
            // The instrument-channel link is removed before the channel row it refers to.
            rskFile.deleteInstrumentChannelByChannel(instrumentId, barometerChannelId);
            rskFile.deleteChannel(barometerChannelId);
        }

        // 6. Delete regions labeled CORRECTED or UNCORRECTED.
        rskFile.removeRegions(deploymentId,
                EnumSet.of(RegionType.CORRECTED, RegionType.UNCORRECTED));

        // 7. Clear the logical barometer data and its source metadata.
        rskFile.clearBarometerData();

        LOG.info("Removed barometer correction artifacts");
    }

    // ----------------------------------------------------------------
    // Private helpers
    // ----------------------------------------------------------------

    /**
     * Creates or finds a sea pressure channel.
     *
     * @return the channel order
     */
    private static int createOrFindSeaPressureChannel(RskFile rskFile,
            int deploymentId, int instrumentId) {

        // Check if a sea pressure channel already exists
        List<Channel> existingChannels = rskFile.selectInstrumentChannels(
                deploymentId, instrumentId, 0);
        for (Channel ch : existingChannels) {
            L2ChannelKeyEnum key = L2ChannelKeyEnum.get(ch.getShortName());
            if (key.isSeaPressureChannel()) {
                LOG.info("Sea pressure channel already exists at order "
                        + ch.getChannelOrder() + " (shortName=" + ch.getShortName() + ")");
                return ch.getChannelOrder();
            }
        }

        // The serial id is taken from the first existing channel, or 0 when the instrument has no
        // channels.
        int serialId = existingChannels.isEmpty() ? 0 : existingChannels.get(0).getSerialID();
        // The new order is one past the highest existing order, for example orders 1,2,5 give 6;
        // with no channels it is 1.
        int newOrder = existingChannels.stream()
                .mapToInt(Channel::getChannelOrder)
                .max()
                .orElse(0) + 1;

        Channel channel = new ChannelBuilder()
                .withOrder(newOrder)
                .withSerialId(serialId)
                .withShortName(SEA_PRESSURE_SHORT_NAME)
                .withLongName(SEA_PRESSURE_LONG_NAME)
                .withLongNamePlainText(SEA_PRESSURE_LONG_NAME)
                .withUnits(SEA_PRESSURE_UNITS)
                .withUnitsPlainText(SEA_PRESSURE_UNITS)
                .withAvailableGains("")
                .withMode("None")
                .withLabel(SEA_PRESSURE_LABEL)
                .withNature(ChannelNature.DERIVED)
                .build();

        int privateId = rskFile.insertChannel(channel);
        channel.setId(privateId);
        rskFile.insertInstrumentChannel(
                deploymentId, instrumentId, 0, channel);
        rskFile.insertDeploymentCalibration(deploymentId, instrumentId, privateId, 0);
        LOG.info("Created sea pressure channel: id=" + privateId + ", order=" + newOrder);
        return newOrder;
    }

    /**
     * Creates or finds a depth channel.
     *
     * @return the channel order
     */
    private static int createOrFindDepthChannel(RskFile rskFile,
            int deploymentId, int instrumentId) {

        // Check if a depth channel already exists
        List<Channel> existingChannels = rskFile.selectInstrumentChannels(
                deploymentId, instrumentId, 0);
        for (Channel ch : existingChannels) {
            L2ChannelKeyEnum key = L2ChannelKeyEnum.get(ch.getShortName());
            if (key.isDepthChannel()) {
                LOG.info("Depth channel already exists at order "
                        + ch.getChannelOrder() + " (shortName=" + ch.getShortName() + ")");
                return ch.getChannelOrder();
            }
        }

        // The serial id and next order come from a fresh read, so a sea-pressure channel just
        // created pushes depth to the following order.
        int serialId = existingChannels.isEmpty() ? 0 : existingChannels.get(0).getSerialID();
        int newOrder = existingChannels.stream()
                .mapToInt(Channel::getChannelOrder)
                .max()
                .orElse(0) + 1;

        Channel channel = new ChannelBuilder()
                .withOrder(newOrder)
                .withSerialId(serialId)
                .withShortName(DEPTH_SHORT_NAME)
                .withLongName(DEPTH_LONG_NAME)
                .withLongNamePlainText(DEPTH_LONG_NAME)
                .withUnits(DEPTH_UNITS)
                .withUnitsPlainText(DEPTH_UNITS)
                .withAvailableGains("")
                .withMode("None")
                .withLabel(DEPTH_LABEL)
                .withNature(ChannelNature.DERIVED)
                .build();

        int privateId = rskFile.insertChannel(channel);
        channel.setId(privateId);
        rskFile.insertInstrumentChannel(
                deploymentId, instrumentId, 0, channel);
        rskFile.insertDeploymentCalibration(deploymentId, instrumentId, privateId, 0);
        LOG.info("Created depth channel: id=" + privateId + ", order=" + newOrder);
        return newOrder;
    }

    /**
     * Adds the channels to the channel groups of the schedule whose rows hold their values, as the
     * barometer joins {@code gr_patm}, so that the chart reads them from that schedule.
     */
    private static void joinScheduleChannelGroups(RskFile rskFile, int deploymentId,
            int instrumentId, int scheduleId, int... channelOrders) {
        for (Schedule schedule : rskFile.selectSchedules(deploymentId)) {
            if (schedule.getId() != scheduleId) {
                continue;
            }
            for (String label : schedule.getChannelGroupLabels()) {
                int groupId = rskFile.findChannelGroupIdByLabel(label);
                for (int order : channelOrders) {
                    int instrumentChannelId = rskFile.getInstrumentChannelId(instrumentId, order);
                    if (groupId > 0 && !rskFile.getChannelGroupIdsForChannel(instrumentChannelId).contains(groupId)) {
                        rskFile.addChannelGroupChannel(groupId, instrumentChannelId);
                    }
                }
            }
        }
    }

    /**
     * Writes computed sea pressure and depth values into the data table by
     * updating existing rows on the target schedule.
     *
     * <p>Processes data in batches of {@value #UPDATE_BATCH_SIZE} samples.
     */
    private static void writeDerivedChannels(RskFile rskFile,
            int[] channelOrders, double[][] channelValues,
            long[] timestamps, int scheduleId, SubMonitor monitor) {

        int totalSamples = timestamps.length;
        // This is ceiling division, so 4001 samples give 3 batches; Math.max keeps at least one
        // unit of work when there are no samples.
        int numBatches = (totalSamples + UPDATE_BATCH_SIZE - 1) / UPDATE_BATCH_SIZE;
        SubMonitor batchProgress = monitor.setWorkRemaining(Math.max(numBatches, 1));

        List<Sample> batch = new ArrayList<>(UPDATE_BATCH_SIZE);
        int totalInserted = 0;

        for (int i = 0; i < totalSamples; i++) {
            Sample sample = new Sample(timestamps[i]);
            for (int ch = 0; ch < channelOrders.length; ch++) {
                // channelValues[ch] must be indexed in step with timestamps; a shorter array
                // throws.
                sample.setReading(channelOrders[ch], channelValues[ch][i]);
            }
            batch.add(sample);

            // Rows go to the file in groups of UPDATE_BATCH_SIZE to bound memory, and progress
            // advances once per batch.
            if (batch.size() >= UPDATE_BATCH_SIZE) {
                totalInserted += rskFile.updateSampleDataMap(
                        batch, channelOrders, scheduleId);
                batch.clear();
                batchProgress.split(1);
            }
        }

        // Flush final partial batch
        if (!batch.isEmpty()) {
            totalInserted += rskFile.updateSampleDataMap(
                    batch, channelOrders, scheduleId);
            batchProgress.split(1);
        }

        LOG.info("Updated " + totalInserted + " samples at channel orders "
                + Arrays.toString(channelOrders) + " on schedule " + scheduleId);
    }

    /**
     * Creates the barometer channel in the RSK file, or finds an existing one.
     * The channel is configured with "Atmospheric pressure" / dbar.
     *
     * @return the channel order of the barometer channel
     */
    private static int createBarometerChannel(RskFile rskFile,
            int deploymentId, int instrumentId) {

        // Check if a barometer channel already exists
        List<Channel> existingChannels = rskFile.selectInstrumentChannels(
                deploymentId, instrumentId, 0);
        for (Channel ch : existingChannels) {
            // Matching is by short name only, unlike the sea-pressure and depth lookups, which use
            // the channel key.
            if (BAROMETER_SHORT_NAME.equals(ch.getShortName())) {
                LOG.info("Barometer channel already exists at order "
                        + ch.getChannelOrder());
                return ch.getChannelOrder();
            }
        }

        int serialId = existingChannels.isEmpty() ? 0 : existingChannels.get(0).getSerialID();
        int newOrder = existingChannels.stream()
                .mapToInt(Channel::getChannelOrder)
                .max()
                .orElse(0) + 1;

        Channel channel = new ChannelBuilder()
                .withOrder(newOrder)
                .withSerialId(serialId)
                .withShortName(BAROMETER_SHORT_NAME)
                .withLongName(BAROMETER_LONG_NAME)
                .withLongNamePlainText(BAROMETER_LONG_NAME)
                .withUnits(BAROMETER_UNITS)
                .withUnitsPlainText(BAROMETER_UNITS)
                .withAvailableGains("")
                .withMode("None")
                .withNature(ChannelNature.MEASURED)
                .build();

        int privateId = rskFile.insertChannel(channel);
        channel.setId(privateId);
        rskFile.insertInstrumentChannel(
                deploymentId, instrumentId, 0, channel);

        // Ensure a calibration row exists
        rskFile.insertDeploymentCalibration(deploymentId, instrumentId, privateId, 0);

        LOG.info("Created barometer channel: id=" + privateId + ", order=" + newOrder);
        return newOrder;
    }

    /**
     * Creates the barometer channel group. The group is labeled "gr_patm"
     * and contains the barometer channel.
     */
    private static void createBarometerChannelGroup(RskFile rskFile,
            int instrumentId, int barometerChannelOrder) {

        int groupId = rskFile.addChannelGroup(BAROMETER_CHANNEL_GROUP_LABEL);
        // The instrument-channel id is resolved by channel order, so the channel must already be
        // linked to the instrument.
        int instrumentChannelId = rskFile.getInstrumentChannelId(
                instrumentId, barometerChannelOrder);
        rskFile.addChannelGroupChannel(groupId, instrumentChannelId);
        LOG.info("Created barometer channel group: id=" + groupId);
    }

    /**
     * Creates the barometer schedule, or finds an existing one. The schedule is
     * continuous, labeled "sch_patm", and uses the given sampling period.
     *
     * @return the schedule ID of the barometer schedule
     */
    private static int createBarometerSchedule(RskFile rskFile,
            int deploymentId, int instrumentId, long samplingPeriod) {

        // Check if a barometer schedule already exists
        List<Schedule> existingSchedules = rskFile.selectSchedules(deploymentId);
        for (Schedule s : existingSchedules) {
            if (BAROMETER_SCHEDULE_LABEL.equals(s.getLabel())) {
                LOG.info("Barometer schedule already exists: id=" + s.getId());
                return s.getId();
            }
        }

        ContinuousSchedule schedule = new ContinuousSchedule(
                BAROMETER_SCHEDULE_LABEL, samplingPeriod, "off");
        schedule.getChannelGroupLabels().add(BAROMETER_CHANNEL_GROUP_LABEL);

        int scheduleId = rskFile.insertSchedule(deploymentId, instrumentId, schedule);
        LOG.info("Created barometer schedule: id=" + scheduleId);
        return scheduleId;
    }

    /**
     * Inserts interpolated barometer pressure values into the barometer
     * schedule's data table. Builds a sorted set of samples and bulk-inserts them.
     */
    private static void insertIntoDataTable(RskFile rskFile,
            int deploymentId, int scheduleId, int channelOrder,
            double[] pressures, long[] timestamps) {

        // A TreeSet orders samples by their natural order; samples that compare as equal, such as
        // duplicate timestamps if ordering is by time, keep only the first.
        SortedSet<Sample> samples = new TreeSet<>();
        for (int i = 0; i < timestamps.length; i++) {
            Sample sample = new Sample(timestamps[i]);
            sample.setReading(channelOrder, pressures[i]);
            samples.add(sample);
        }

        int inserted = rskFile.insertSampleData(
                deploymentId, scheduleId, samples,
                new int[]{channelOrder});
        LOG.info("Inserted " + inserted + " interpolated barometer samples into data table");
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private BarometerWriter() {
        // utility class
    }
}
