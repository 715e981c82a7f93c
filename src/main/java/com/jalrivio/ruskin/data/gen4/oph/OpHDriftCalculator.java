package com.jalrivio.ruskin.data.gen4.oph;

import com.jalrivio.calibration.pyroscience.OpticalPH;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * Computes the OpH hydration and photodegradation drift channels of a dataset.
 *
 * <p>The drift values are computed per sample by the calibration-free {@link OpticalPH} core from the
 * elapsed time since the first sample, the sample period, the OpH pH reading, temperature, pressure,
 * salinity and the foil top/bottom coefficients. They are persisted as two channels
 * ({@link L2ChannelKeyEnum#PH_HYDRATION_DRIFT} and {@link L2ChannelKeyEnum#PH_PHOTODEGRADATION_DRIFT}).
 *
 * <h2>Flow</h2>
 * <ol>
 *   <li>Finds the OpH pH source channel and takes the foil top/bottom from its calibration
 *       coefficients.</li>
 *   <li>Streams the samples page by page using a timestamp cursor, applies the drift equations and writes
 *       both channels back via {@link RskFile#updateSampleDataMap}.</li>
 * </ol>
 */
public class OpHDriftCalculator {

    private static final Logger LOG = Logger.getLogger(OpHDriftCalculator.class);

    /**
     * The OpH pH source channels that can carry the foil calibration coefficients the drift model needs:
     * coefficients[1] (top) and coefficients[3] (bottom). The first matching channel is used.
     */
    private static final Set<L2ChannelKeyEnum> OPH_PH_SOURCE_KEYS = Set.of(
        L2ChannelKeyEnum.PH_CODA_OPH,
        L2ChannelKeyEnum.PH_CODA_OPH_L3,
        L2ChannelKeyEnum.PH_CODA_OPH_L35,
        L2ChannelKeyEnum.PH_RBRCODA_OPH_GEN4);

    /** Number of samples processed per page while streaming the dataset. */
    private static final int DRIFT_CHUNK_SIZE = 5_000;

    private OpHDriftCalculator() {
    }

    /**
     * Populate the OpH hydration and photodegradation drift channels for the given dataset.
     *
     * <p>Skips entirely when the dataset already carries both drift channels, or when it has no OpH pH
     * source channel with foil parameters. The foil parameters come from the OpH pH channel's calibration
     * coefficients (coefficients[1] = top, coefficients[3] = bottom).
     *
     * @param dataset               the RSK dataset to augment
     * @param instrumentId          id of the instrument that records the OpH pH channel
     * @param progressCallback      progress reporter
     * @param channelPersistCallback callback that persists a newly created drift channel
     */
    public static void populateChannels(final RSKDataset dataset, final int instrumentId,
        final BiConsumer<IOProgressEventType, String> progressCallback,
        final Consumer<L2RuskinChannel> channelPersistCallback) {

        // Only when both drift channels exist; with only one, the missing one is created and both
        // are recomputed.
        if (datasetHasDriftChannels(dataset)) {
            LOG.info("Dataset " + dataset.getId() + " already has OpH drift channels; skipping calculation.");
            return;
        }
        final L2RuskinChannel phChannel = findPhChannel(dataset);
        // Both checks are needed, since the drift model reads coefficients[1] and [3] from the
        // source calibration.
        if ((phChannel == null) || !hasFoilParameters(phChannel)) {
            LOG.debug("No OpH pH source channel with foil parameters in dataset " + dataset.getId()
                + "; skipping drift calculation.");
            return;
        }
        LOG.info("Computing OpH drift channels for dataset " + dataset.getId() + " (instrument "
            + instrumentId + ").");
        addOpHDriftData(dataset, instrumentId, phChannel, progressCallback, channelPersistCallback);
    }


    /**
     * Compute and write the hydration and photodegradation drift channels by streaming the OpH pH source
     * channel page by page. Foil top/bottom are taken from the OpH pH channel's calibration.
     */
    private static void addOpHDriftData(final RSKDataset dataset, final int instrumentId,
        final L2RuskinChannel phChannel, final BiConsumer<IOProgressEventType, String> progressCallback,
        final Consumer<L2RuskinChannel> channelPersistCallback) {

        // Temperature, pressure and salinity companion channels; -1 when absent.
        final L2RuskinChannel temperatureChannel = dataset.getFirstChannel(IRuskinChannel::isTemperatureChannel);
        final L2RuskinChannel pressureChannel = dataset.getFirstChannel(IRuskinChannel::isPressureChannel);
        final L2RuskinChannel salinityChannel = dataset.getFirstChannel(IRuskinChannel::isSalinityChannel);
        final int tempIdx = temperatureChannel == null ? -1 : temperatureChannel.getIndex();
        final int presIdx = pressureChannel == null ? -1 : pressureChannel.getIndex();
        final int salIdx  = salinityChannel == null ? -1 : salinityChannel.getIndex();

        // Static fallbacks from the dataset parameters, NaN when parameters or fields are missing
        final L2Parameters datasetParameters = dataset.getParameters();
        // The cast unboxes the NaN fallback, so a missing parameters object or field becomes NaN
        // rather than a null error.
        final double staticTemp = (Double) Objects.requireNonNullElse(
            datasetParameters == null ? null : datasetParameters.getTemperature(), Double.NaN);
        final double staticAtmosphere = (Double) Objects.requireNonNullElse(
            datasetParameters == null ? null : datasetParameters.getAtmosphere(), Double.NaN);
        final double staticSalinity = (Double) Objects.requireNonNullElse(
            datasetParameters == null ? null : datasetParameters.getSalinity(), Double.NaN);

        final RskFile rskFile = dataset.getRskFile();
        // Only the columns that exist are read; absent companions use the static fallbacks below.
        final int[] readIndices = buildOpHReadIndices(phChannel.getIndex(), tempIdx, presIdx, salIdx);

        // Drift channels must exist before their indices are written into samples.
        final L2RuskinChannel hydrationChannel = findOrAddOpHDriftChannel(dataset, instrumentId, phChannel,
            L2ChannelKeyEnum.PH_HYDRATION_DRIFT, channelPersistCallback);
        final L2RuskinChannel photodegradationChannel = findOrAddOpHDriftChannel(dataset, instrumentId, phChannel,
            L2ChannelKeyEnum.PH_PHOTODEGRADATION_DRIFT, channelPersistCallback);
        final int hydrationIdx = hydrationChannel.getIndex();
        final int photodegradationIdx = photodegradationChannel.getIndex();
        final long samplePeriod = dataset.getSamplePeriod();

        // hasFoilParameters has already checked the coefficient count, so indices 1 and 3 are
        // present here.
        final double[] cal = phChannel.getCalibration().getCoreCoefficients();

        final double top = cal[1];
        final double bottom = cal[3];

        // Negative marks that no first timestamp has been captured; it is set from the first
        // sample of the first page.
        long timeSinceStart = -1;
        long totalProcessed = 0;
        long skip = 0;
        final long numberOfSamples = rskFile.getSampleCount(dataset.getId());

        progressCallback.accept(IOProgressEventType.L2_PROCESSING_OPH_DRIFT, Long.toString(numberOfSamples));
        LOG.info("OpH drift calculation started");
        // One page more than whole pages covers a partial last page, e.g. 12,000 samples gives 3
        // iterations; this also bounds the loop if paging stalls.
        final long maxIterations = (numberOfSamples / DRIFT_CHUNK_SIZE) + 1;
        for (long iteration = 0; iteration < maxIterations; iteration++) {
            // Here skip is a timestamp cursor, not a row offset; see the paging step below.
            final List<Sample> samples = rskFile.selectDataSamples(readIndices, skip, DRIFT_CHUNK_SIZE);
            if (samples.isEmpty()) {
                break;
            }
            if (timeSinceStart < 0) {
                timeSinceStart = samples.get(0).getTimestamp();
            }
            for (final Sample sample : samples) {
                // Elapsed time since the first sample read, in the same units as the timestamps.
                final long timestamp = sample.getTimestamp() - timeSinceStart;
                final double ph = sample.getReading(phChannel.getIndex());
                final double temperature = tempIdx >= 0 ? sample.getReading(tempIdx): staticTemp;
                final double atmosphere = presIdx >= 0 ? sample.getReading(presIdx): staticAtmosphere;
                final double salinity = salIdx >= 0 ? sample.getReading(salIdx) : staticSalinity;

                sample.setReading(hydrationIdx, OpticalPH.hydrationDrift(timestamp, samplePeriod, ph,
                    temperature, atmosphere, salinity, top, bottom));
                sample.setReading(photodegradationIdx, OpticalPH.photodegradationDrift(timestamp, samplePeriod, ph,
                    temperature, atmosphere, salinity, top, bottom));
            }

            // Only the two drift columns are written back; the input readings are untouched.
            rskFile.updateSampleDataMap(samples, new int[] {hydrationIdx, photodegradationIdx});
            final int samplesCount = samples.size();
            totalProcessed += samplesCount;
            reportDriftProgress(progressCallback, totalProcessed, numberOfSamples, samplesCount);

            // Paging invariant: advance the timestamp cursor past the last returned sample. A non-advancing
            // cursor would re-read the same page, so stop instead.
            final long nextSkip = samples.get(samplesCount - 1).getTimestamp() + 1;
            if (nextSkip <= skip) {
                LOG.warn("OpH drift paging cursor did not advance past " + skip
                    + "; stopping after " + totalProcessed + " samples.");
                break;
            }
            skip = nextSkip;

            if (samplesCount < DRIFT_CHUNK_SIZE) {
                // Fewer samples than the page size: last page reached
                break;
            }
        }
        LOG.info(String.format("OpH drift calculation complete for dataset %s: wrote %,d samples",
            dataset.getFilePath(), totalProcessed));
    }

    /**
     * Build one drift channel (status bits 12) whose generic calibration is built from the new channel's
     * temporary calibration and references the OpH pH channel.
     */
    private static L2RuskinChannel buildDriftChannel(final L2ChannelKeyEnum channelKeyEnum,
        final int channelCount, final int sourceIndex) {

        final Channel channel = Channel.get(channelKeyEnum.getKey());

        final L2RuskinChannel newChannel = new L2RuskinChannel(channelKeyEnum);
        // The new index is one past the current channel count, so channels must be added one at a
        // time after each build.
        newChannel.setIndex(channelCount + 1);
        newChannel.setKey(newChannel.getIndex() + ": " + channel.getName());
        newChannel.setStatusBits(12);
        newChannel.setLabel(channel.getLabel());
        newChannel.setStatusVisible(true);

        // Take the coefficients, correction inputs and equation from the channel's temporary calibration
        final IL2Calibration sourceCal = newChannel.getTemporaryCalibration();
        final double[] c = sourceCal.getCoreCoefficients();
        final double[] x = sourceCal.getCorrectionCoefficients();
        final int[] n = sourceCal.getCorrectionChannelIndices();
        // Point the first correction input at the OpH pH channel.
        if (n != null && n.length > 0) {
            // The temporary calibration's index array is modified in place before it is passed on.
            n[0] = sourceIndex;
        }

        final L2GenericCalibration newCalibration = new L2GenericCalibration(System.currentTimeMillis(),
            c, x, n, sourceCal.getEquation(), newChannel.getIndex());
        newChannel.setCalibration(newCalibration);
        return newChannel;
    }

    /**
     * Indices to read per streamed page: the OpH pH source column (always present) plus the temperature,
     * pressure and salinity columns only when their channel exists.
     */
    private static int[] buildOpHReadIndices(final int sourceIdx, final int tempIdx, final int presIdx,
        final int salIdx) {
        final List<Integer> indices = new ArrayList<>(4);
        indices.add(sourceIdx);
        if (tempIdx >= 0) indices.add(tempIdx);
        if (presIdx >= 0) indices.add(presIdx);
        if (salIdx  >= 0) indices.add(salIdx);
        final int[] read = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            read[i] = indices.get(i);
        }
        return read;
    }

    /** True when both OpH drift channels are already present, so processing can be skipped. */
    private static boolean datasetHasDriftChannels(final RSKDataset dataset) {
        final long numDriftChannels = dataset.getChannels().stream()
            .map(L2RuskinChannel::getChannelKeyType)
            .filter(L2ChannelKeyEnum::isCodaOpHDriftChannel).count();
        // Exactly two; a dataset with only one drift channel is processed again.
        return  numDriftChannels == 2;
    }

    private static L2RuskinChannel findOrAddOpHDriftChannel(final RSKDataset dataset, final int instrumentId,
        final L2RuskinChannel phChannel, final L2ChannelKeyEnum channelKeyEnum,
        final Consumer<L2RuskinChannel> channelPersistCallback) {

        L2RuskinChannel newChannel = dataset.getFirstChannel(channel ->
            channel.getChannelKeyType().equals(channelKeyEnum));
        final int phIdx = phChannel.getIndex();

        if (newChannel == null) {
            // Create a new channel and attach it to both dataset object and database
            newChannel = buildDriftChannel(channelKeyEnum, dataset.getChannelCount(), phIdx);
            dataset.addChannel(newChannel);
            channelPersistCallback.accept(newChannel);
            LOG.debug("Created OpH drift channel " + channelKeyEnum + " at index " + newChannel.getIndex()
                + " in dataset " + dataset.getId() + ".");
        } else {
            LOG.debug("Reusing existing OpH drift channel " + channelKeyEnum + " at index " + newChannel.getIndex()
                + " in dataset " + dataset.getId() + ".");
        }

        // Existing groups are kept; the pH channel's groups are copied only when none are set.
        if (newChannel.getChannelGroups() == null || newChannel.getChannelGroups().isEmpty()) {
            newChannel.setChannelGroups(phChannel.getChannelGroups());
        }

        final int newChannelIndex = newChannel.getIndex();
        // Link the drift channel to the same groups and schedules as the pH source
        linkDriftChannelToPhGroups(dataset, newChannelIndex, phIdx);
        linkDriftChannelToPhSchedules(dataset.getRskFile(), newChannelIndex, phIdx, instrumentId);
        return newChannel;
    }

    /** First OpH pH source channel of the dataset, or {@code null}. */
    private static L2RuskinChannel findPhChannel(final RSKDataset dataset) {
        return dataset.getChannels().stream()
            .filter(channel -> OPH_PH_SOURCE_KEYS.contains(channel.getChannelKeyType()))
            .findFirst()
            .orElse(null);
    }

    /**
     * True when the channel is an OpH channel whose calibration has at least as many core coefficients as
     * the {@code oph4} equation, so the top/bottom pair (coefficients[1] and coefficients[3]) is available.
     */
    private static boolean hasFoilParameters(final L2RuskinChannel phChannel) {
        if ((phChannel == null) || !phChannel.isCodaOpHChannel()) {
            return false;
        }
        final IL2Calibration calibration = phChannel.getCalibration();
        // Reaching the else branch with a null calibration logs "null".
        if ((calibration != null) && (calibration.getCoreCoefficients().length >= Equation.get("oph4").getC().length)) {
            return true;
        } else {
            LOG.warn("Failed to parse drift top/bottom from channel calibration: " + calibration);
            return false;
        }
    }

    /**
     * Add the drift channel to every dataset channel group that contains the OpH pH channel.
     */
    private static void linkDriftChannelToPhGroups(final RSKDataset dataset,
        final int driftChannelId, final int ohpChannelId) {
        for (ChannelGroup channelGroup : dataset.getChannelGroups()) {
            // The drift channel is appended without a duplicate check, so repeat calls on the same
            // dataset add it again.
            if (channelGroup.getInstrumentChannelOrder().contains(ohpChannelId)) {
                channelGroup.getInstrumentChannelOrder().add(driftChannelId);
            }
        }
    }

    /**
     * Add the drift channel to every stored channel group of the OpH pH channel that it is not yet part of.
     */
    private static void linkDriftChannelToPhSchedules(final RskFile rskFile,
        final int driftChannelId, final int ohpChannelId, final int instrumentId) {
        int refInstChannelId = rskFile.getInstrumentChannelId(instrumentId, ohpChannelId);
        int driftInstChannelId = rskFile.getInstrumentChannelId(instrumentId, driftChannelId);
        // An id of 0 means the channel has no instrument-channel row; no schedule links are made.
        if (refInstChannelId == 0 || driftInstChannelId == 0) {
            return;
        }
        final List<Integer> refGroupByIds = rskFile.getChannelGroupIdsForChannel(refInstChannelId);
        final List<Integer> driftGroupByIds = rskFile.getChannelGroupIdsForChannel(driftInstChannelId);
        for (Integer groupById : refGroupByIds) {
            // Checking against the drift channel's existing groups keeps repeat runs from adding
            // duplicate group memberships.
            if (!driftGroupByIds.contains(groupById)) {
                rskFile.addChannelGroupChannel(groupById, driftInstChannelId);
            }
        }
    }

    /**
     * Report progress for a chunk of OpH drift samples that has been written back.
     */
    private static void reportDriftProgress(final BiConsumer<IOProgressEventType, String> progressCallback,
        final long totalWritten, final long expectedCount, final int samplesInChunk) {
        progressCallback.accept(IOProgressEventType.L2_PROCESSING_OPH_DRIFT_PROGRESS,
            String.format("Processing %,d / %,d samples", totalWritten, expectedCount));
        // Reports only this chunk's size, so consumers accumulate the work increments themselves.
        progressCallback.accept(IOProgressEventType.L2_PERFORM_WORK_WITH_SIZE, Integer.toString(samplesInChunk));
    }
}
