package com.jalrivio.ruskin.calibration.validation;

import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

/**
 * Locates the lowest-noise stability window within a pressure plateau.
 *
 * <p>Slides a window of {@code windowMs} duration across
 * {@code [searchStart, searchEnd]} in {@code strideMs} steps and returns
 * the window with the minimum {@link Statistics#getStandardDeviation()}.
 * Falls back to {@code [searchStart, searchEnd]} when the range is
 * not longer than one {@code windowMs}.</p>
 */
public final class PressureCalibrationPlateauDetector {
    private PressureCalibrationPlateauDetector(){}

    /**
     * Finds the sub-window with the lowest pressure standard deviation.
     *
     * @param dataset     the RSK dataset
     * @param channelIndex the pressure channel index
     * @param searchStart timestamp of the plateau start
     * @param searchEnd   timestamp of the plateau end
     * @param windowMs    sliding window duration
     * @param strideMs    step size between window start positions
     * @return a two-element {@code long[]} containing {@code {start, end}}
     *         of the lowest-noise window, or the whole search range when no
     *         window has at least two samples.
     */
    public static long[] detectMinStdDevWindow(final RSKDataset dataset,
                                               final int channelIndex,
                                               final long searchStart,
                                               final long searchEnd,
                                               final long windowMs,
                                               final long strideMs) {
        // Uses <=, so a range exactly one window long returns the whole range without sampling.
        if (searchEnd - searchStart <= windowMs) {
            return new long[]{searchStart, searchEnd};
        }

        // -1 marks "no usable window yet"; valid timestamps are assumed non-negative.
        long bestStart = -1L;
        double bestStdDev = Double.MAX_VALUE;

        // Only whole windows are tried; a tail shorter than windowMs is never examined. Example:
        // start 0, end 25000, window 10000, stride 5000 tries starts 0, 5000, 10000, 15000.
        // strideMs must be positive or the loop never ends.
        for (long candidateStart = searchStart;
             candidateStart + windowMs <= searchEnd;
             candidateStart += strideMs) {

            final Statistics stats = PressureCalibrationStatistics.getSensorStatistics(
                    dataset, channelIndex, candidateStart, candidateStart + windowMs);

            // A standard deviation needs at least two samples, so sparser windows are skipped.
            if (stats.getN() < 2) {
                continue;
            }

            final double stdDev = stats.getStandardDeviation();
            // Strict < keeps the earliest window on ties; NaN results are never chosen.
            if (!Double.isNaN(stdDev) && stdDev < bestStdDev) {
                bestStdDev = stdDev;
                bestStart = candidateStart;
            }
        }

        // Falls back to the whole range when every window was too sparse.
        if (bestStart < 0) {
            return new long[]{searchStart, searchEnd};
        }
        return new long[]{bestStart, bestStart + windowMs};
    }
}
