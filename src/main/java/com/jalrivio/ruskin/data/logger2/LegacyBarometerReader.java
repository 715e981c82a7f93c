package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Reads the pressure channel of a barometer RSK file older than schema 3.0.0 (one data table per
 * file) as a time series, the way {@link BarometerReader} does for newer files. Any read error is
 * surfaced as a {@link BarometerReadException}.
 */
public class LegacyBarometerReader {

    private static final Logger LOG = Logger.getLogger(LegacyBarometerReader.class);

    /**
     * Reads the barometer pressure samples of a legacy RSK file, dropping non-finite readings and
     * samples inside exclusion annotations.
     *
     * @param filePath path to the barometer file
     * @return time series plus serial id and model name of the barometer instrument
     */
    public static BarometerReader.BarometerSource read(String filePath) {
        // try-with-resources closes the file on every path, including the throws below.
        try (RskFile rskFile = SQLiteDatasetManager.openExistingDatabaseForDataset(filePath)) {
            if (rskFile == null) {
                // This exception passes through the first catch unwrapped, keeping its message.
                throw new BarometerReadException("Cannot open barometer file: " + filePath);
            }
            // All queries below use this single deployment id.
            int dataSetId = rskFile.getDeploymentID();
            Deployment deployment = rskFile.selectDeploymentAndInstrument(dataSetId);
            int instrumentId = rskFile.getInstrumentId();
            int serial = deployment.getInstrumentSerial();

            Channel pressureChannel = findBarometerChannel(rskFile, dataSetId, instrumentId, serial);
            // The channel order is both the column requested and the index of the reading within
            // each Sample.
            int rawIndex = pressureChannel.getChannelOrder();

            // A TreeMap orders the samples by time and keeps the first sample of a repeated
            // timestamp.
            SortedMap<Long, Sample> byTimestamp = new TreeMap<>();
            for (Sample sample : rskFile.selectSampleData(dataSetId, new int[] { rawIndex })) {
                // Non-finite readings are dropped before de-duplication, so a repeated timestamp
                // keeps its first finite reading.
                if (Double.isFinite(sample.getReading(rawIndex))) {
                    byTimestamp.putIfAbsent(sample.getTimestamp(), sample);
                }
            }
            // Also reached when every reading was NaN or infinite.
            if (byTimestamp.isEmpty()) {
                throw new BarometerReadException("No pressure readings found in the RSK file.");
            }

            List<Sample> samples = new ArrayList<>(byTimestamp.values());
            long[] timestamps = new long[samples.size()];
            double[] pressures = new double[samples.size()];
            for (int i = 0; i < samples.size(); i++) {
                timestamps[i] = samples.get(i).getTimestamp();
                pressures[i] = samples.get(i).getReading(rawIndex);
            }
            LOG.info("Read " + samples.size() + " barometer samples from legacy file " + filePath);

            BarometerReader.BarometerTimeSeries rawSeries = new BarometerReader.BarometerTimeSeries(timestamps, pressures);
            // Exclusions are applied to the de-duplicated, time-sorted series.
            BarometerReader.BarometerTimeSeries timeSeries = BarometerExclusions.apply(rawSeries, readExclusionRanges(rskFile, dataSetId));
            // The numeric serial is passed on as its decimal text.
            return new BarometerReader.BarometerSource(timeSeries, "" + serial, deployment.getInstrumentModel());
        } catch (BarometerReadException e) {
            throw e;
        } catch (Exception e) {
            throw new BarometerReadException("Failed to read barometer file: " + filePath, e);
        }
    }

    /** The first non-derived pressure channel of the instrument. */
    private static Channel findBarometerChannel(RskFile rskFile, int dataSetId, int instrumentId, int serial) {
        // The first match wins, in the order the file returns the channels.
        for (Channel ch : rskFile.selectInstrumentChannels(dataSetId, instrumentId, serial)) {
            L2ChannelKeyEnum chKey = L2ChannelKeyEnum.get(ch.getShortName());
            if (chKey.isPressureChannel() && !chKey.isDerived()) {
                return ch;
            }
        }
        throw new BarometerReadException("No non-derived pressure channel found in the RSK file.");
    }

    /** All exclusion annotations of the deployment, as {@code {start, end}} time ranges. */
    private static List<long[]> readExclusionRanges(RskFile rskFile, int dataSetId) {
        // MINIMUM_RANGE to MAXIMUM_RANGE selects exclusions at any time.
        Set<Annotation> annotations = rskFile.retrieveAnnotations(dataSetId, AnnotationType.EXCLUSION,
                TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
        List<long[]> ranges = new ArrayList<>(annotations.size());
        for (Annotation a : annotations) {
            // The ranges follow the set's iteration order and may overlap.
            ranges.add(new long[] { a.getStart(), a.getEnd() });
        }
        return ranges;
    }

    private LegacyBarometerReader() {
        // static-only
    }
}
