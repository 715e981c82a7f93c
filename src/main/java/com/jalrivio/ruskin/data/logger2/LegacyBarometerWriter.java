package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.calibration.SampleEquations;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Writes barometer artifacts into a legacy RBR rsk file.
 *
 * <p>The barometer writer stores atmospheric pressure, stores sea pressure and
 * depth when the file is an EP Desktop file that already stores sea pressure, and
 * bumps the schema version to 2.19.0.
 */
public class LegacyBarometerWriter {

    private static final Logger LOG = Logger.getLogger(LegacyBarometerWriter.class);

    /** Batch size for data writes. */
    private static final int WRITE_BATCH_SIZE = 2000;

    // Atmospheric pressure channel constants
    private static final String BAROMETER_SHORT_NAME = "pres002";
    private static final String BAROMETER_LONG_NAME = "Atmospheric pressure";
    private static final String BAROMETER_UNITS = "dbar";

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

    /**
     * Store barometer data and corrected sea pressure in the legacy rsk file.
     *
     * @param targetRsk        the open target dataset
     * @param barometerTS      the parsed barometer time series
     * @param captureSerial    serial number of the barometer source
     * @param captureModel     barometer source name
     * @param sourceFile       original barometer filename
     * @param intervalMs       sampling period
     * @param timestamps       logger sample timestamps
     * @param marinePressures  converted marine pressure for each timestamp
     * @param logParameters    depth equation parameters (density, gravity, simple depth, latitude)
     */
    public static void importBarometer(
            final RskFile targetRsk,
            final BarometerReader.BarometerTimeSeries barometerTS,
            final String captureSerial,
            final String captureModel,
            final String sourceFile,
            final long intervalMs,
            final long[] timestamps,
            final double[] marinePressures,
            final L2Parameters logParameters) {

        final int deploymentId = targetRsk.getDeploymentID();
        final int instrumentId = targetRsk.getInstrumentId();
        final int serialId = targetRsk.selectDeploymentAndInstrument(deploymentId).getInstrumentSerial();

        // Ensure barometer tables exist
        targetRsk.ensureBarometerSchema();

        // Interpolate the barometer series onto the logger timestamps
        final double[] barometerValues = BarometerCorrectionMath.interpolate(barometerTS, timestamps);
        // Any earlier barometer rows are dropped before the new source is added, so the table
        // holds one barometer series at a time. The lookup used by reapplyBarometerCorrection
        // relies on that.
        targetRsk.clearBarometerData();
        final int barometerId = targetRsk.addBarometer(captureSerial, captureModel, sourceFile);
        targetRsk.addBarometerData(barometerId, timestamps, barometerValues);
        LOG.info("Stored " + barometerValues.length + " interpolated barometer samples");

        // Find or create the atmospheric pressure channel
        final int barometerChannelOrder = createBarometerChannel(targetRsk, deploymentId, instrumentId, serialId);
        // Write barometer values to the new column
        writeChannelColumn(targetRsk, barometerChannelOrder, barometerValues, timestamps);
        // Sea pressure and depth are rewritten only for EP Desktop files that already hold a
        // sea-pressure channel. Other files get only the barometer column, and marinePressures is
        // never read for them.
        if (storesDerivedSeaPressure(targetRsk, deploymentId, instrumentId, serialId)) {
            // Calculate sea pressure = marinePressure - barometerPressure
            final double[] seaPressureValues = new double[timestamps.length];
            for (int i = 0; i < seaPressureValues.length; i++) {
                // marinePressures and barometerValues must both match timestamps in length; a
                // shorter marinePressures throws ArrayIndexOutOfBoundsException. Example: marine
                // 15.2 dbar minus barometer 10.1 dbar gives 5.1 dbar of sea pressure.
                seaPressureValues[i] = marinePressures[i] - barometerValues[i];
            }
            // Find or create the sea pressure channel
            final int seaPressureChannelOrder = createOrFindSeaPressureChannel(
                    targetRsk, deploymentId, instrumentId, serialId);
            // Overwrite the sea pressure grid column with the corrected values
            writeChannelColumn(targetRsk, seaPressureChannelOrder, seaPressureValues, timestamps);
            LOG.info("Updated " + seaPressureValues.length + " stored sea pressure values");

            // Calculate depth from corrected sea pressure using the logger's equation parameters.
            final double[] depthValues = new double[timestamps.length];
            final boolean isSimpleDepth = logParameters.getIsSimpleDepthEquation();
            final double density = logParameters.getDensity();
            final double gravity = logParameters.getGravity();
            final double latitude = logParameters.getLatitude();
            for (int i = 0; i < depthValues.length; i++) {
                depthValues[i] = SampleEquations.calculateDepth(
                        seaPressureValues[i], isSimpleDepth, density, gravity, latitude);
            }
            // Overwrite the depth grid column with the corrected values
            final int depthChannelOrder = createOrFindDepthChannel(
                    targetRsk, deploymentId, instrumentId, serialId);
            writeChannelColumn(targetRsk, depthChannelOrder, depthValues, timestamps);
            LOG.info("Updated " + depthValues.length + " stored depth values");
        }

        // Bump schema version to 2.19.0 if not already that high
        if (targetRsk.getSchemaVersion().isEarlierThan(DBVersion.V_2_19_0)) {
            // Persist version in dbInfo table using raw SQL
            targetRsk.getQueryRunner().execute("UPDATE dbInfo SET version = ?",
                                               DBVersion.V_2_19_0.toString());
            // Update in-memory version so subsequent operations use the correct DB schema
            if (targetRsk instanceof SQLiteDatasetManager) {
                ((SQLiteDatasetManager) targetRsk).setVersion(DBVersion.V_2_19_0);
            }
            LOG.info("Bumped schema version to " + DBVersion.V_2_19_0);
        }
    }

    /**
     * Re-write the stored barometer artifacts from the {@code barometer} table.
     *
     * <p>Preconditions:
     * <ul>
     *   <li>The {@code barometer} table already holds the (current) barometer data;</li>
     *   <li>Both the barometer channel and a raw marine-pressure channel already exist.</li>
     * </ul>
     *
     * <p>After running:
     * <ul>
     *   <li>The barometer channel column mirrors the stored barometer lookup;</li>
     *   <li>Stored sea pressure and depth, if present, hold {@code marine − barometer}
     *       and the depth computed from it.</li>
     * </ul>
     */
    public static void reapplyBarometerCorrection(
            final RskFile rskFile, final L2Parameters logParameters) {

        final int deploymentId = rskFile.getDeploymentID();
        final int instrumentId = rskFile.getInstrumentId();
        final int serialId = rskFile.selectDeploymentAndInstrument(deploymentId).getInstrumentSerial();

        // 1) Locate the columns we need to touch
        int baroCh = -1;
        int spCh = -1;
        int depthCh = -1;
        int rawPresCh = -1;
        for (final Channel ch : rskFile.selectInstrumentChannels(deploymentId, instrumentId, serialId)) {
            final L2ChannelKeyEnum key = L2ChannelKeyEnum.get(ch.getShortName());
            final int order = ch.getChannelOrder();
            // The barometer match is tested first, so pres002 is never picked up as the raw
            // marine-pressure channel.
            if (BAROMETER_SHORT_NAME.equals(ch.getShortName())) {
                baroCh = order;
            } else if (key.isSeaPressureChannel()) {
                spCh = order;
            } else if (key.isDepthChannel()) {
                depthCh = order;
            } else if (key.isPressureChannel() && !key.isDerived()) {
                rawPresCh = order;
            }
        }
        // Channel orders are 1-based, since nextOrder starts at 0 + 1, so any value of 0 or below
        // means the scan found no channel. Without a barometer channel there is nothing to mirror,
        // and without raw marine pressure no sea pressure can be derived.
        if (baroCh <= 0 || rawPresCh <= 0) {
            // Nothing to do — if the barometer channel doesn't exist the caller
            // should call importBarometer() instead.
            LOG.warn("Cannot reapply barometer correction: pres002 or marine-pressure channel not found");
            return;
        }
        // When the file does not store derived sea pressure, any sea-pressure or depth channel
        // found above is ignored by resetting it to -1. Those columns are then left alone and only
        // the barometer column is rewritten.
        final boolean hasSpAndDepth = storesDerivedSeaPressure(rskFile, deploymentId, instrumentId, serialId);
        if (!hasSpAndDepth) {
            spCh = -1;
            depthCh = -1;
        }

        // 2) Build the baro lookup (timestamp → interp pressure). Empty if no baro samples.
        final Map<Long, Double> baroMap = rskFile.getBarometerLookup();
        // The return comes before any column is added or written, so an empty barometer table
        // leaves the file exactly as it was.
        if (baroMap.isEmpty()) {
            return;
        }

        // 3) Ensure barometer column exists on disk
        rskFile.addDataTableColumns(new Integer[]{baroCh});

        // 4) Read raw pressure from the first schedule that has it and write back in a single pass.
        final List<Integer> allChannels = new ArrayList<>();
        allChannels.add(baroCh);
        if (spCh > 0) {
            allChannels.add(spCh);
        }
        if (depthCh > 0) {
            allChannels.add(depthCh);
        }
        final int[] targetOrders = allChannels.stream().mapToInt(Integer::intValue).toArray();

        // Pick the first schedule that actually has raw marine-pressure samples on disk.
        final List<Sample> samplesWithPres = readMarineSamples(rskFile, deploymentId, rawPresCh);
        if (samplesWithPres.isEmpty()) {
            LOG.warn("Cannot reapply barometer correction: no marine-pressure samples found");
            return;
        }

        final boolean isSimpleDepth = logParameters.getIsSimpleDepthEquation();
        final double density = logParameters.getDensity();
        final double gravity = logParameters.getGravity();
        final double latitude = logParameters.getLatitude();

        final List<Sample> batch = new ArrayList<>(samplesWithPres.size());
        for (final Sample s : samplesWithPres) {
            final long ts = s.getTimestamp();
            final Double baro = baroMap.get(ts);
            // Samples with no finite barometer value at the exact same timestamp are skipped.
            // Their stored barometer, sea pressure and depth keep whatever values they held
            // before.
            if (baro == null || !Double.isFinite(baro)) {
                continue;
            }
            final double rawPres = s.getReading(rawPresCh);

            final Sample out = new Sample(ts);
            out.setReading(baroCh, baro);
            // A non-finite raw pressure still writes the barometer reading. Sea pressure and depth
            // are simply not set on that output sample.
            if (Double.isFinite(rawPres)) {
                final double newMarinePres = rawPres - baro;
                if (spCh > 0) {
                    out.setReading(spCh, newMarinePres);
                }
                if (depthCh > 0) {
                    out.setReading(depthCh,
                            com.jalrivio.ruskin.data.logger2.calibration.SampleEquations
                                    .calculateDepth(newMarinePres, isSimpleDepth, density, gravity, latitude));
                }
            }
            batch.add(out);
        }
        // One call writes the whole batch for every target column, unlike writeChannelColumn,
        // which flushes every WRITE_BATCH_SIZE samples.
        rskFile.updateSampleDataMap(batch, targetOrders);
        LOG.info("Reapplied barometer correction to " + batch.size()
                + " samples (" + targetOrders.length + " column(s) updated)");
    }

    /**
     * Find the first schedule with at least one finite value on the given channel.
     * Returns its samples, or an empty list if none has one.
     */
    private static List<Sample> readMarineSamples(
            final RskFile rskFile, final int deploymentId, final int channelOrder) {
        // Schedules are tried in the order selectSchedules returns them. A schedule whose
        // raw-pressure column is all NaN or infinite is passed over.
        for (final Schedule sched : rskFile.selectSchedules(deploymentId)) {
            final List<Sample> candidate = rskFile.selectSampleData(sched.getId(), new int[]{channelOrder});
            boolean hasFinite = false;
            for (final Sample s : candidate) {
                if (Double.isFinite(s.getReading(channelOrder))) {
                    hasFinite = true;
                    break;
                }
            }
            if (hasFinite) {
                return candidate;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Stop treating this file as barometer-corrected.
     *
     * <p>Restores uncorrected sea pressure and depth where stored, deletes the barometer
     * column and channel, removes the corrected/uncorrected regions and clears the
     * stored barometer data.
     */
    public static void removeBarometerCorrection(
            final RskFile rskFile, final L2Parameters logParameters) {

        final int deploymentId = rskFile.getDeploymentID();
        final int instrumentId = rskFile.getInstrumentId();
        final int serialId = rskFile.selectDeploymentAndInstrument(deploymentId).getInstrumentSerial();

        // The sea-pressure and depth columns are restored before the barometer channel is deleted.
        // The restore does not depend on the barometer column, so it works even when that column
        // is already gone.
        if (storesDerivedSeaPressure(rskFile, deploymentId, instrumentId, serialId)) {
            restoreUncorrectedSeaPressureAndDepth(
                    rskFile, deploymentId, instrumentId, serialId, logParameters);
        }

        // Delete the barometer column from the data table and its channel metadata
        final int barometerOrder = rskFile.selectInstrumentChannels(deploymentId, instrumentId, serialId).stream()
                .filter(ch -> BAROMETER_SHORT_NAME.equals(ch.getShortName()))
                .findFirst()
                .map(ch -> ch.getChannelOrder())
                .orElse(-1);
        if (barometerOrder > 0) {
            rskFile.deleteDataColumn(barometerOrder);
        }
        // The column is found by channel order and the channel row by type key. Each delete is
        // guarded on its own, so a half-removed barometer can still be cleaned up.
        final int barometerChannelId = rskFile.getChannelIdByTypeKey(BAROMETER_SHORT_NAME);
        if (barometerChannelId > 0) {
            rskFile.deleteInstrumentChannelByChannel(instrumentId, barometerChannelId);
            rskFile.deleteChannel(barometerChannelId);
        }

        // Remove corrected and uncorrected regions
        rskFile.removeRegions(deploymentId, EnumSet.of(RegionType.CORRECTED, RegionType.UNCORRECTED));

        // Clear stored barometer data.
        rskFile.clearBarometerData();
        LOG.info("Removed barometer correction artifacts");
    }

    /**
     * True only for EP Desktop files that also have a channel whose key reports sea pressure. This
     * rule decides whether any sea-pressure or depth column is ever touched.
     */
    private static boolean storesDerivedSeaPressure(
            final RskFile rskFile, final int deploymentId, final int instrumentId, final int serialId) {

        if (!rskFile.selectDBInfo().getType().isEPDesktop()) {
            return false;
        }
        return rskFile.selectInstrumentChannels(deploymentId, instrumentId, serialId).stream()
                .anyMatch(channel -> L2ChannelKeyEnum.get(channel.getShortName()).isSeaPressureChannel());
    }

    /** Restore stored sea pressure and depth from raw marine pressure using the logger's atmosphere. */
    private static void restoreUncorrectedSeaPressureAndDepth(
            final RskFile rskFile,
            final int deploymentId,
            final int instrumentId,
            final int serialId,
            final L2Parameters logParameters) {

        int spChannel = -1;
        int depthChannel = -1;
        int rawPresChannel = -1;
        for (final Channel ch : rskFile.selectInstrumentChannels(deploymentId, instrumentId, serialId)) {
            final L2ChannelKeyEnum key = L2ChannelKeyEnum.get(ch.getShortName());
            final int order = ch.getChannelOrder();
            // The barometer channel is skipped so pres002 is never taken as raw marine pressure.
            if (BAROMETER_SHORT_NAME.equals(ch.getShortName())) {
                continue;
            }
            if (key.isSeaPressureChannel()) {
                spChannel = order;
            } else if (key.isDepthChannel()) {
                depthChannel = order;
            } else if (key.isPressureChannel() && !key.isDerived()) {
                rawPresChannel = order;
            }
        }
        // Depth alone is never restored, because a sea-pressure channel is required. A missing
        // depth channel only drops that column from the update.
        if (spChannel <= 0 || rawPresChannel <= 0) {
            return;
        }

        final List<Sample> samples = readMarineSamples(rskFile, deploymentId, rawPresChannel);
        if (samples.isEmpty()) {
            return;
        }

        // Uncorrected sea pressure uses the logger's fixed atmosphere in place of the per-sample
        // barometer. Example: raw 20.0 minus atmosphere 10.1325 gives 9.8675.
        final double atmosphere = logParameters.getAtmosphere();
        final boolean isSimpleDepth = logParameters.getIsSimpleDepthEquation();
        final double density = logParameters.getDensity();
        final double gravity = logParameters.getGravity();
        final double latitude = logParameters.getLatitude();

        final List<Integer> channelOrdersList = new ArrayList<>();
        channelOrdersList.add(spChannel);
        if (depthChannel > 0) {
            channelOrdersList.add(depthChannel);
        }
        final int[] channelOrders = channelOrdersList.stream().mapToInt(Integer::intValue).toArray();
        final List<Sample> restoredSamples = new ArrayList<>(samples.size());
        for (final Sample rawSample : samples) {
            final double rawPres = rawSample.getReading(rawPresChannel);
            // The output sample carries only the restored readings. A non-finite raw pressure
            // yields a sample with no readings on these columns.
            final Sample restored = new Sample(rawSample.getTimestamp());
            if (Double.isFinite(rawPres)) {
                final double seaPressure = rawPres - atmosphere;
                restored.setReading(spChannel, seaPressure);
                if (depthChannel > 0) {
                    restored.setReading(depthChannel, SampleEquations.calculateDepth(
                            seaPressure, isSimpleDepth, density, gravity, latitude));
                }
            }
            restoredSamples.add(restored);
        }
        rskFile.updateSampleDataMap(restoredSamples, channelOrders);
        LOG.info("Restored " + restoredSamples.size() + " uncorrected sea pressure/depth values"
                + " (" + channelOrders.length + " column(s) updated)");
    }

    // ---- Private helpers ----

    /**
     * Find an existing barometer channel or create a new one, appending it at the
     * end of the channel list. Returns the channel order.
     */
    private static int createBarometerChannel(
            final RskFile rskFile, final int deploymentId, final int instrumentId, final int serialId) {

        final List<Channel> existing = rskFile.selectInstrumentChannels(deploymentId, instrumentId, serialId);

        // If a barometer channel already exists just return its order
        for (final Channel ch : existing) {
            if (BAROMETER_SHORT_NAME.equals(ch.getShortName())) {
                LOG.info("Barometer channel already exists at order " + ch.getChannelOrder());
                return ch.getChannelOrder();
            }
        }

        // Build the new channel
        final int maxOrder = nextOrder(existing);
        final Channel newChannel = new ChannelBuilder()
                .withOrder(maxOrder)
                .withSerialId(serialId(existing))
                .withShortName(BAROMETER_SHORT_NAME)
                .withLongName(BAROMETER_LONG_NAME)
                .withLongNamePlainText(BAROMETER_LONG_NAME)
                .withUnits(BAROMETER_UNITS)
                .withUnitsPlainText(BAROMETER_UNITS)
                .withAvailableGains("")
                .withMode("None")
                .withNature(ChannelNature.MEASURED)
                .build();

        return insertChannel(rskFile, deploymentId, instrumentId, newChannel);
    }

    /**
     * Find the sea-pressure channel or create a new one with
     * {@link ChannelNature#DERIVED} nature. Returns the channel order.
     */
    private static int createOrFindSeaPressureChannel(
            final RskFile rskFile, final int deploymentId, final int instrumentId, final int serialId) {

        final List<Channel> existing = rskFile.selectInstrumentChannels(deploymentId, instrumentId, serialId);

        // Reuse any existing sea-pressure channel, whatever its shortName.
        for (final Channel ch : existing) {
            // Matching is done on the key and not on SEA_PRESSURE_SHORT_NAME, so a file whose
            // sea-pressure channel uses another short name is reused instead of duplicated.
            final L2ChannelKeyEnum key = L2ChannelKeyEnum.get(ch.getShortName());
            if (key.isSeaPressureChannel()) {
                LOG.info("Sea pressure channel already exists at order " + ch.getChannelOrder()
                        + " (shortName=" + ch.getShortName() + ")");
                return ch.getChannelOrder();
            }
        }

        final int maxOrder = nextOrder(existing);
        final Channel newChannel = new ChannelBuilder()
                .withOrder(maxOrder)
                .withSerialId(serialId(existing))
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

        return insertChannel(rskFile, deploymentId, instrumentId, newChannel);
    }

    /**
     * Find the depth channel or create a new one with
     * {@link ChannelNature#DERIVED} nature. Returns the channel order.
     */
    private static int createOrFindDepthChannel(
            final RskFile rskFile, final int deploymentId, final int instrumentId, final int serialId) {

        final List<Channel> existing = rskFile.selectInstrumentChannels(deploymentId, instrumentId, serialId);

        // Reuse any existing depth channel, whatever its shortName.
        for (final Channel ch : existing) {
            // Matching is done on the key and not on DEPTH_SHORT_NAME, so an existing depth
            // channel under any short name is reused.
            final L2ChannelKeyEnum key = L2ChannelKeyEnum.get(ch.getShortName());
            if (key.isDepthChannel()) {
                LOG.info("Depth channel already exists at order " + ch.getChannelOrder()
                        + " (shortName=" + ch.getShortName() + ")");
                return ch.getChannelOrder();
            }
        }

        final int maxOrder = nextOrder(existing);
        final Channel newChannel = new ChannelBuilder()
                .withOrder(maxOrder)
                .withSerialId(serialId(existing))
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

        return insertChannel(rskFile, deploymentId, instrumentId, newChannel);
    }

    private static int insertChannel(
            final RskFile rskFile, final int deploymentId, final int instrumentId, final Channel ch) {
        // Persist the channel metadata (returns generated row id)
        final int id = rskFile.insertChannel(ch);
        ch.setId(id);

        // Bind it to the instrument
        rskFile.insertInstrumentChannel(deploymentId, instrumentId, 0, ch);
        rskFile.insertDeploymentCalibration(deploymentId, instrumentId, id, 0);

        LOG.info("Created channel: shortName=" + ch.getShortName()
                + ", id=" + id + ", order=" + ch.getChannelOrder());
        return ch.getChannelOrder();
    }

    private static int serialId(final List<Channel> existing) {
        // The new channel copies the serial id of the first existing channel. With no channels at
        // all, 0 is used.
        return existing.isEmpty() ? 0 : existing.get(0).getSerialID();
    }

    private static int nextOrder(final List<Channel> existing) {
        // Example: orders 1, 2, 5 give 6. With an empty list the result is 1.
        return existing.stream().mapToInt(Channel::getChannelOrder).max().orElse(0) + 1;
    }

    /**
     * Write a single column of values to the sample data grid, matching them
     * to sample timestamps. Writes in batches of {@link #WRITE_BATCH_SIZE}.
     */
    private static void writeChannelColumn(
            final RskFile rskFile, final int channelOrder,
            final double[] values, final long[] timestamps) {

        // Create the dataTable column if it doesn't yet exist for this channel
        rskFile.addDataTableColumns(new Integer[]{channelOrder});

        final List<Sample> batch = new ArrayList<>(WRITE_BATCH_SIZE);
        int totalWritten = 0;
        // values must be at least as long as timestamps. Only timestamps.length entries are
        // written.
        for (int i = 0; i < timestamps.length; i++) {
            final Sample sample = new Sample(timestamps[i]);
            sample.setReading(channelOrder, values[i]);
            batch.add(sample);

            // Each flush writes at most WRITE_BATCH_SIZE samples. Example: 4500 timestamps are
            // written in flushes of 2000, 2000 and 500.
            if (batch.size() >= WRITE_BATCH_SIZE) {
                rskFile.updateSampleDataMap(batch, new int[]{channelOrder});
                totalWritten += batch.size();
                batch.clear();
            }
        }

        // Flush remaining samples
        if (!batch.isEmpty()) {
            rskFile.updateSampleDataMap(batch, new int[]{channelOrder});
            totalWritten += batch.size();
        }

        LOG.info("Updated " + totalWritten + " samples at channel order " + channelOrder);
    }

    /** Private constructor -- utility class. */
    private LegacyBarometerWriter() {
        // not instantiable
    }
}
