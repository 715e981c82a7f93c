package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Opens a separate barometer RSK/RSKZ file and extracts its pressure channel as a time series.
 * Any read error is surfaced as a {@link BarometerReadException}.
 *
 * Usage:
 * <pre>
 *   BarometerReader.BarometerSource source = BarometerReader.read(filePath);
 *   double[] pressures = BarometerReader.interpolate(source.timeSeries(), targetTimestamps, 0.0);
 * </pre>
 */
public class BarometerReader {

    /**
     * All data extracted from a barometer file.
     */
    public record BarometerSource(
            BarometerTimeSeries timeSeries,
            String serialId,
            String name) {
    }

    /** Barometer timestamps and pressures. */
    public record BarometerTimeSeries(
            long[] timestamps,
            double[] pressures) {
        public int size() {
            return timestamps.length;
        }

        public boolean isEmpty() {
            // The timestamps length alone decides emptiness; pressures is assumed to have the same
            // length.
            return (timestamps.length == 0) ? true : false;
        }
    }

    private static final Logger LOG = Logger.getLogger(BarometerReader.class);

    /**
     * Reads barometer pressure samples from an RSK/RSKZ file, pooling every recorded sample from
     * all schedules into one series and dropping samples inside exclusion annotations.
     *
     * @param filePath path to the barometer file
     * @return time series plus serial id and model name of the barometer instrument
     */
    public static BarometerSource read(String filePath) {
        try (RskFile rskFile = RskFileManager.open(filePath)) {

            validateSchema(rskFile);

            int dataSetId = rskFile.getDeploymentID();
            Deployment deployment = rskFile.selectDeploymentAndInstrument(dataSetId);
            int instrumentId = rskFile.getInstrumentId();

            Channel pressureChannel = findBarometerChannel(rskFile, dataSetId, instrumentId);
            // Concatenating with an empty string gives the serial as text whatever its numeric
            // type.
            String serialId = "" + deployment.getInstrumentSerial();
            String instrumentName = deployment.getInstrumentModel();
            // The channel order is used both to select the sample column and to read it back from
            // each Sample.
            int rawIndex = pressureChannel.getChannelOrder();

            List<Sample> samples = readPressureSamples(rskFile, dataSetId, rawIndex);

            long[] timestamps = new long[samples.size()];
            double[] pressures = new double[samples.size()];
            for (int i = 0; i < samples.size(); i++) {
                Sample s = samples.get(i);
                timestamps[i] = s.getTimestamp();
                pressures[i] = s.getReading(rawIndex);
            }

            LOG.info("Read " + samples.size() + " barometer samples from " + filePath);

            BarometerTimeSeries rawSeries = new BarometerTimeSeries(timestamps, pressures);
            // Exclusions are applied after pooling and sorting, so the result stays ascending; an
            // exception is thrown if every sample is excluded.
            BarometerTimeSeries timeSeries = BarometerExclusions.apply(rawSeries, readExclusionRanges(rskFile, dataSetId));
            return new BarometerSource(timeSeries, serialId, instrumentName);

        } catch (BarometerReadException e) {
            // Rethrown as-is so specific messages are not wrapped in the generic failure message.
            throw e;
        } catch (Exception e) {
            throw new BarometerReadException("Failed to read barometer file: " + filePath, e);
        }
    }

    private static void validateSchema(RskFile rskFile) {
        IDBVersion version = rskFile.getSchemaVersion();
        // Files older than schema 3.2.0 are rejected before any data is queried.
        if (version.isEarlierThan(DBVersion.V_3_2_0)) {
            throw new BarometerReadException(
                    "RSK file version is not supported. Version 3.2.0 or later is required.");
        }
    }

    /** The first non-derived pressure channel of the instrument. */
    private static Channel findBarometerChannel(RskFile rskFile, int dataSetId, int instrumentId) {
        List<Channel> channels = rskFile.selectInstrumentChannels(dataSetId, instrumentId, 0);

        for (Channel ch : channels) {
            L2ChannelKeyEnum chKey = L2ChannelKeyEnum.get(ch.getShortName());
            // Derived pressure channels are skipped because only a measured channel is wanted; the
            // first match in the returned channel order wins.
            if (chKey.isPressureChannel() && !chKey.isDerived()) {
                return ch;
            }
        }

        throw new BarometerReadException("No non-derived pressure channel found in the RSK file.");
    }

    /** Gathers pressure samples from every schedule into one time-ordered series. */
    private static List<Sample> readPressureSamples(RskFile rskFile, int dataSetId, int rawIndex) {
        // A TreeMap sorts samples by time across schedules, and putIfAbsent keeps the first
        // schedule's sample when timestamps collide.
        SortedMap<Long, Sample> byTimestamp = new TreeMap<>();
        for (Schedule schedule : rskFile.selectSchedules(dataSetId)) {
            for (Sample sample : rskFile.selectSampleData(schedule.getId(), new int[] { rawIndex })) {
                // Non-finite readings are dropped here, so the series holds only finite pressures
                // unless later data adds others.
                if (Double.isFinite(sample.getReading(rawIndex))) {
                    byTimestamp.putIfAbsent(sample.getTimestamp(), sample);
                }
            }
        }

        if (byTimestamp.isEmpty()) {
            throw new BarometerReadException("No pressure readings found in the RSK file.");
        }
        return new ArrayList<>(byTimestamp.values());
    }

    /** All exclusion annotations in the barometer file, as {@code {start, end}} time ranges. */
    private static List<long[]> readExclusionRanges(RskFile rskFile, int dataSetId) {
        // Queries the widest time range so every exclusion annotation in the deployment is
        // returned.
        Set<Annotation> annotations = rskFile.retrieveAnnotations(dataSetId, AnnotationType.EXCLUSION,
                TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
        List<long[]> ranges = new ArrayList<>(annotations.size());
        for (Annotation a : annotations) {
            ranges.add(new long[] { a.getStart(), a.getEnd() });
        }
        return ranges;
    }

    /**
     * Linearly interpolates the barometer time series at each target timestamp. Timestamps at or
     * outside the barometer's first and last sample get {@code fallback}, as do timestamps whose
     * bracketing barometer values are not finite.
     *
     * Both {@code barometer.timestamps()} and {@code targetTimestamps} must be in ascending order.
     *
     * @param barometer          barometer time series from {@link #read}
     * @param targetTimestamps   ascending timestamps to interpolate onto
     * @param fallback           substitution value for missing or non-finite barometer samples
     * @return array of barometer pressures interpolated at each target timestamp
     */
    public static double[] interpolate(BarometerTimeSeries barometer, long[] targetTimestamps,
            double fallback) {
        double[] result = new double[targetTimestamps.length];

        if (barometer.isEmpty()) {
            Arrays.fill(result, fallback);
            return result;
        }

        long[] baroTime = barometer.timestamps();
        double[] baroPres = barometer.pressures();
        int baroLast = baroTime.length - 1;
        int baroIndex = 0;

        for (int i = 0; i < targetTimestamps.length; i++) {
            long t = targetTimestamps[i];

            // Boundary timestamps themselves get fallback even though an exact sample exists
            // there, unlike the clamping overloads.
            if (t <= baroTime[0] || t >= baroTime[baroLast]) {
                result[i] = fallback;
                continue;
            }

            // A forward-only scan makes the pass linear but relies on ascending targets; a target
            // earlier than the current interval is extrapolated.
            while (baroIndex < baroLast - 1 && baroTime[baroIndex + 1] <= t) {
                ++baroIndex;
            }

            long t0 = baroTime[baroIndex];
            long t1 = baroTime[baroIndex + 1];
            double p0 = baroPres[baroIndex];
            double p1 = baroPres[baroIndex + 1];
            if (Double.isFinite(p0) && Double.isFinite(p1)) {
                // Example: t0 = 0, t1 = 4 and t = 1 give fraction 0.25, so p0 + 0.25 * (p1 - p0).
                double fraction = (double) (t - t0) / (t1 - t0);
                result[i] = p0 + fraction * (p1 - p0);
            } else {
                result[i] = fallback;
            }
        }

        return result;
    }

    /**
     * Linearly interpolates the barometer time series at each target timestamp. With
     * {@code useClosest}, timestamps at or outside the barometer's range take the first or last
     * pressure, and non-finite brackets take the earlier bracketing value; otherwise those get 0.
     *
     * @param barometer          barometer time series from {@link #read}
     * @param targetTimestamps   ascending timestamps to interpolate onto
     * @param useClosest         whether to use the nearest barometer value instead of 0
     * @return array of barometer pressures interpolated at each target timestamp
     */
    public static double[] interpolate(BarometerTimeSeries barometer, long[] targetTimestamps,
            boolean useClosest) {
        double[] result = new double[targetTimestamps.length];

        if (barometer.isEmpty()) {
            // An empty barometer yields zeros whatever useClosest says.
            return result;
        }

        long[] baroTime = barometer.timestamps();
        double[] baroPres = barometer.pressures();
        int baroLast = baroTime.length - 1;
        int baroIndex = 0;
        double belowRange = useClosest ? baroPres[0] : 0.0;
        double aboveRange = useClosest ? baroPres[baroLast] : 0.0;

        for (int i = 0; i < targetTimestamps.length; i++) {
            long t = targetTimestamps[i];

            if (t <= baroTime[0]) {
                result[i] = belowRange;
                continue;
            }
            if (t >= baroTime[baroLast]) {
                result[i] = aboveRange;
                continue;
            }

            while (baroIndex < baroLast - 1 && baroTime[baroIndex + 1] <= t) {
                ++baroIndex;
            }

            long t0 = baroTime[baroIndex];
            long t1 = baroTime[baroIndex + 1];
            double p0 = baroPres[baroIndex];
            double p1 = baroPres[baroIndex + 1];
            if (Double.isFinite(p0) && Double.isFinite(p1)) {
                double fraction = (double) (t - t0) / (t1 - t0);
                result[i] = p0 + fraction * (p1 - p0);
            } else {
                // With useClosest a non-finite p0 is kept as is, so NaN or infinity can reach the
                // result.
                result[i] = useClosest ? p0 : 0.0;
            }
        }

        return result;
    }

    private BarometerReader() {
        // static-only
    }
}
