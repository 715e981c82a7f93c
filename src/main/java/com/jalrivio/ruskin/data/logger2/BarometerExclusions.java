/*
 * Removes barometer samples whose timestamp falls inside any inclusive {start, end} exclusion
 * range. The input series itself is returned when there are no ranges, no samples, or nothing to
 * drop. Otherwise new trimmed arrays are built, and dropping every sample raises
 * BarometerReadException.
 */
package com.jalrivio.ruskin.data.logger2;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Drops barometer samples covered by an exclusion annotation.
 */
public final class BarometerExclusions {

    private static final Logger LOG = Logger.getLogger(BarometerExclusions.class);

    private BarometerExclusions() {
    }

    /** The samples of {@code raw} outside every exclusion range. Returns {@code raw} as-is when
     *  nothing is excluded; throws if the exclusions cover every barometer sample. */
    public static BarometerReader.BarometerTimeSeries apply(BarometerReader.BarometerTimeSeries raw,
            List<long[]> ranges) {
        // An empty series returns here before the all-excluded check, so empty input never throws.
        if (raw.isEmpty() || ranges.isEmpty()) {
            return raw;
        }

        long[] timestamps = raw.timestamps();
        double[] pressures = raw.pressures();
        // Buffers are sized for the case where every sample is kept; Arrays.copyOf trims them to
        // the kept count afterwards.
        long[] keptTimestamps = new long[timestamps.length];
        double[] keptPressures = new double[timestamps.length];
        int kept = 0;

        for (int i = 0; i < timestamps.length; i++) {
            if (!isExcluded(timestamps[i], ranges)) {
                keptTimestamps[kept] = timestamps[i];
                keptPressures[kept] = pressures[i];
                kept++;
            }
        }

        if (kept == 0) {
            throw new BarometerReadException(
                    "All barometer samples fall within exclusion regions; no data is available for correction.");
        }
        // No sample fell in a range, so the original series is returned and no copy is made.
        if (kept == timestamps.length) {
            return raw;
        }

        LOG.info("Excluded " + (timestamps.length - kept) + " barometer sample(s) within exclusion regions");
        return new BarometerReader.BarometerTimeSeries(
                Arrays.copyOf(keptTimestamps, kept),
                Arrays.copyOf(keptPressures, kept));
    }

    private static boolean isExcluded(long timestamp, List<long[]> ranges) {
        for (long[] range : ranges) {
            // Entries not of length 2 are ignored, and both ends are inclusive: with {100, 200},
            // timestamps 100 and 200 are excluded but 201 is kept; a range whose start exceeds its
            // end excludes nothing.
            if (range.length == 2 && range[0] <= timestamp && timestamp <= range[1]) {
                return true;
            }
        }
        return false;
    }
}
