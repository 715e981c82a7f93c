package com.jalrivio.ruskin.data.gen4.oph;

import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects the constant optical-pH plateaux of an OpH acquisition.
 *
 * <p>Two plateaux are fixed:
 * <ul>
 *   <li>The <b>acid</b> plateau is the most stable {@code window}-sample stretch of the optical signal
 *       above the midpoint of the window means, at reference pH 2.14 (pHis1).</li>
 *   <li>The <b>base</b> plateau is the most stable {@code window}-sample stretch below that midpoint, at
 *       reference pH 11.73 (pHis2).</li>
 * </ul>
 * If either plateau is not found, the first window (and the second one, if the data has room for it) is
 * used instead.
 */
public final class OpHPlateauDetector {

    /**
     * @param startTime   acquisition time of the plateau's first sample
     * @param endTime     acquisition time of the plateau's last sample
     * @param referencePh the calibration reference pH assigned to this plateau (pHis1 / pHis2)
     */
    public record DetectedPlateau(long startTime, long endTime, double referencePh) {
    }

    private OpHPlateauDetector() {
    }

    /**
     * Detect the two constant plateaux at reference pH 2.14 and 11.73.
     */
    public static List<DetectedPlateau> detect(final List<Sample> samples, final int dataIndex,
        final int windowLength) {
        final List<DetectedPlateau> result = new ArrayList<>();
        if (samples == null || samples.isEmpty()) {
            return result;
        }

        final int size = samples.size();
        final double[] rValues = new double[size];
        final long[] timestamps = new long[size];
        int index = 0;
        for (final Sample sample : samples) {
            rValues[index] = sample.getReading(dataIndex);
            timestamps[index] = sample.getTimestamp();
            index++;
        }

        // Window is clamped to 1..size, so a window longer than the data becomes the whole series.
        final int window = Math.max(1, Math.min(windowLength, size));
        final double midpoint = windowMeanMidpoint(rValues, window);
        // Base lies below the midpoint and acid above, matching a lower optical signal at high pH.
        final int baseStart = mostStableWindowStart(rValues, window, midpoint, true);
        final int acidStart = mostStableWindowStart(rValues, window, midpoint, false);

        final double pHis1 = 2.14;
        final double pHis2 = 11.73;

        // Either side missing, for example flat data where no mean differs from the midpoint,
        // falls back to fixed leading windows.
        if ((baseStart < 0) || (acidStart < 0)) {
            result.add(new DetectedPlateau(timestamps[0], timestamps[window - 1], pHis1));
            // The second fallback plateau is added only when two full windows fit, so the result
            // may hold one entry.
            if (size >= 2 * window) {
                result.add(new DetectedPlateau(timestamps[window], timestamps[(2 * window) - 1], pHis2));
            }
            return result;
        }

        result.add(new DetectedPlateau(timestamps[acidStart], timestamps[acidStart + window - 1], pHis1));
        result.add(new DetectedPlateau(timestamps[baseStart], timestamps[baseStart + window - 1], pHis2));
        return result;
    }

    /**
     * The start of the most stable {@code window}-sample stretch whose mean lies strictly below (base) or
     * above (acid) the midpoint, or {@code -1} if there is none.
     */
    private static int mostStableWindowStart(final double[] r, final int window, final double midpoint,
        final boolean baseSegment) {
        int bestStart = -1;
        double bestSpread = Double.MAX_VALUE;
        for (int start = 0; start + window <= r.length; start++) {
            final double average = windowMean(r, start, window);
            // Windows containing NaN or infinite readings are skipped.
            if (!Double.isFinite(average)) {
                continue;
            }
            final boolean correctSegment = baseSegment? average < midpoint : average > midpoint;
            if (!correctSegment) {
                continue;
            }
            double variance = 0.0;
            for (int i = start; i < start + window; i++) {
                final double deviation = r[i] - average;
                variance += deviation * deviation;
            }
            final double spread = Math.sqrt(variance / window);
            // Strict comparison: among equally stable windows the earliest wins.
            if (spread < bestSpread) {
                bestSpread = spread;
                bestStart = start;
            }
        }
        return bestStart;
    }

    private static double windowMean(final double[] r, final int start, final int window) {
        double sum = 0.0;
        for (int i = start; i < start + window; i++) {
            sum += r[i];
        }
        return sum / window;
    }

    /**
     * The midpoint between the smallest and largest finite window mean; it separates the two plateaux.
     */
    private static double windowMeanMidpoint(final double[] r, final int window) {
        double min = Double.MAX_VALUE;
        // Starts at the most negative finite double so any finite mean replaces it.
        double max = -Double.MAX_VALUE;
        for (int start = 0; start + window <= r.length; start++) {
            final double average = windowMean(r, start, window);
            if (!Double.isFinite(average)) {
                continue;
            }
            min = Math.min(min, average);
            max = Math.max(max, average);
        }
        // With no finite window mean, this yields MAX + -MAX = 0.0.
        return (min + max) / 2.0;
    }
}
