package com.jalrivio.ruskin.data.logger2;

/**
 * Pure math for aligning barometer samples onto an instrument's sample clock.
 */
public final class BarometerCorrectionMath {

    private BarometerCorrectionMath() {
    }

    /**
     * Linearly interpolates the barometer series at each target timestamp. A timestamp at or before
     * the first barometer sample gets the first pressure, one at or after the last sample gets the
     * last pressure. Where a bracketing pressure is non-finite, 0 is assigned.
     */
    public static double[] interpolate(BarometerReader.BarometerTimeSeries barometer, long[] targetTimestamps) {
        // An empty barometer yields all zeros.
        double[] result = new double[targetTimestamps.length];
        if (barometer.isEmpty()) {
            return result;
        }

        long[] baroTime = barometer.timestamps();
        double[] baroPres = barometer.pressures();
        int baroLast = baroTime.length - 1;
        int baroIndex = 0;
        // Out-of-range targets are clamped to the nearest end pressure. For example, with samples
        // at 10 and 20, a target at 5 gets the pressure at 10.
        double belowRange = baroPres[0];
        double aboveRange = baroPres[baroLast];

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

            // The index only moves forward, so targets must be ascending; a smaller later target
            // is interpolated against a later interval. The bound stops at baroLast - 1 so
            // baroIndex + 1 stays valid.
            while (baroIndex < baroLast - 1 && baroTime[baroIndex + 1] <= t) {
                ++baroIndex;
            }

            double p0 = baroPres[baroIndex];
            double p1 = baroPres[baroIndex + 1];
            if (Double.isFinite(p0) && Double.isFinite(p1)) {
                // Example: samples (10, 100.0) and (20, 102.0) with target 15 give fraction 0.5
                // and pressure 101.0. The denominator is nonzero while barometer timestamps are
                // strictly increasing.
                double fraction = (double) (t - baroTime[baroIndex]) / (baroTime[baroIndex + 1] - baroTime[baroIndex]);
                result[i] = p0 + fraction * (p1 - p0);
            } else {
                result[i] = 0.0;
            }
        }

        return result;
    }

    /** The overlapping {@code {start, end}} time range shared by the barometer and the instrument. */
    public static long[] overlapRange(long[] baroTime, long[] instrumentTime) {
        // If the series do not overlap, start is greater than end; both arrays must be non-empty
        // and ascending.
        long start = Math.max(instrumentTime[0], baroTime[0]);
        long end = Math.min(instrumentTime[instrumentTime.length - 1], baroTime[baroTime.length - 1]);
        return new long[] { start, end };
    }
}
