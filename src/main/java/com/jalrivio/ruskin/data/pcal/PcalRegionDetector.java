package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Locates the Deep Cold and Deep Warm regions of a Precision Calibration
 * profile. Detection is data-driven (reference-temperature thresholds and the
 * DUT pressure span), so it works on any stored profile.
 */
public class PcalRegionDetector {

    private static final Logger LOG = Logger.getLogger(PcalRegionDetector.class);

    /** Names given to the detected regions. */
    private static final String REGION_WARM = "Warm Program region";
    private static final String REGION_COLD = "Cold Program region";

    /**
     * Tunable geometry for region detection.
     */
    static class Config {
        /**
         * A stretch is split into two regions when consecutive samples are more than
         * this many sample periods apart.
         */
        public int breakGapPeriods = 5;
        /**
         * A Deep Cold stretch yields a Cold region only if its pressure reaches at
         * least this fraction of the span.
         */
        public double minColdRunRangeFraction = 0.25;
        /**
         * A Deep Warm stretch yields Warm regions only if its pressure reaches at least this fraction of the
         * span.
         */
        public double minWarmRunRangeFraction = 0.10;
        /**
         * A run is a Deep Cold stretch if its reference temperature stays at or below
         * this value.
         */
        public double coldUpperBound = 14.0;
        /**
         * A run is a Deep Warm stretch if its reference temperature stays at or above this value.
         */
        public double warmLowerBound = 18.0;
        /**
         * Boundary T: a change of at least this many degrees within
         * {@link #boundaryJumpWindowMs} marks the samples as mid-transition.
         */
        public double boundaryJumpCelsius = 1.0;
        /**
         * Time window in which to look at boundary T for jumps. Must exceed one
         * transition's duration or a ramp's endpoints are never diffed together, but
         * must not exceed the gap to the next transition or two transitions' differences
         * combine and inflate the jump.
         */
        public long boundaryJumpWindowMs = 30_000;
        /**
         * Readings more than this fraction of the span above its minimum count as
         * pressurised. Each end of a stretch is trimmed to its first piece holding a
         * pressurised reading, so the atmosphere before and after the Program holds is
         * dropped.
         */
        public double atmosphericFraction = 0.02;
    }

    private final CalibrationSampleStore store;
    private final IRuskinChannel dutChannel;
    private final IRuskinChannel temperatureChannel;
    private final IRuskinChannel boundaryChannel;
    private final Config config;
    private final long samplePeriodMs;
    private final Collection<ComparableDateRange> breaks;

    /** Load segment of each sample: +1 on each boundary (time gap or Break range). */
    private int[] segments;

    /**
     * Pieces within a segment: the segment is split where the boundary temperature
     * jumps, with any sample caught in such a jump set to -1 so it belongs to no
     * piece at all. Stretches are trimmed piece by piece.
     */
    private int[] pieces;

    /**
     * Per-sample channel readings, loaded once in a single pass.
     */
    private double[] dutReadings;
    private double[] temperatures;
    private double[] boundaryTemperatures;

    /**
     * @param dutChannel         the channel whose pressure readings are judged
     * @param temperatureChannel the reference temperature channel
     * @param breaks             ranges marked as Breaks; a stretch is split wherever
     *                           one lies between two consecutive samples
     */
    public PcalRegionDetector(
        final CalibrationSampleStore store,
        final IRuskinChannel dutChannel,
        final IRuskinChannel temperatureChannel,
        final long samplePeriodMs,
        final Collection<ComparableDateRange> breaks,
        final Config config
    ) {
        this(store, dutChannel, temperatureChannel, temperatureChannel, samplePeriodMs, breaks, config);
    }

    public PcalRegionDetector(
        final CalibrationSampleStore store,
        final IRuskinChannel dutChannel,
        final IRuskinChannel temperatureChannel,
        final IRuskinChannel boundaryChannel,
        final long samplePeriodMs, final Collection<ComparableDateRange> breaks,
        final Config config
    ) {
        // Both bands would otherwise overlap, so one stretch could become both a warm and a cold
        // region; equal bounds are rejected too.
        if (config.coldUpperBound >= config.warmLowerBound) {
            throw new IllegalArgumentException(
                "coldUpperBound (" + config.coldUpperBound + ") must be strictly less than warmLowerBound ("
                    + config.warmLowerBound + ")"
            );
        }
        // A zero period would make the gap limit zero and divide by zero when the jump window is
        // turned into a sample lag.
        if (samplePeriodMs <= 0) {
            throw new IllegalArgumentException("samplePeriodMs (" + samplePeriodMs + ") must be positive");
        }
        this.store = store;
        this.dutChannel = dutChannel;
        this.temperatureChannel = temperatureChannel;
        this.boundaryChannel = boundaryChannel;
        this.samplePeriodMs = samplePeriodMs;
        // A null collection is taken as "no breaks", so isBreakBetween never has to check for
        // null.
        this.breaks = breaks == null ? Collections.emptyList() : breaks;
        this.config = config;
    }

    /**
     * Detects the Deep Warm and Deep Cold regions of the stored profile.
     *
     * <p>Any number of regions may be returned:
     * <ul>
     *   <li>a missing DUT or reference channel, an empty store, or DUT readings
     *       with no span yield an empty list;</li>
     *   <li>each in-band stretch within one load segment yields at most one region,
     *       after trimming its atmospheric ends, if its pressure reaches the
     *       configured fraction of the span.</li>
     * </ul>
     * Warm regions are listed before cold ones.
     *
     * @return non-null list of regions; possibly empty
     */
    public List<Region> detect() {
        // Without a DUT or reference channel there is nothing to judge, so the store is not even
        // read.
        if (dutChannel == null || temperatureChannel == null) {
            return new ArrayList<>();
        }

        if (store.size() == 0) {
            return new ArrayList<>();
        }
        loadReadings();
        assignSegments();
        assignPieces();

        // Span is taken over finite DUT readings only; with no finite reading min stays +infinity
        // and max -infinity, so the check below rejects it.
        double[] span = signalSpan();
        // The negated form also rejects NaN and a flat signal where min equals max, which would
        // otherwise divide by zero when reach is computed.
        if (!(span[1] > span[0])) {
            LOG.info("PcalRegionDetector: the DUT channel has no pressure span; no regions");
            return new ArrayList<>();
        }
        // Example: a span of 0 to 100 with fraction 0.02 gives a ceiling of 2; only readings above
        // 2 count as pressurised.
        final double atmosphericCeiling = span[0] + config.atmosphericFraction * (span[1] - span[0]);
        final List<Region> regions = new ArrayList<>();
        // Warm regions are added first, so callers see every warm region before any cold one.
        regions.addAll(findRegions(true, span, atmosphericCeiling));
        regions.addAll(findRegions(false, span, atmosphericCeiling));
        return regions;
    }

    /** Loads the DUT and reference channels once (a single pass over the profile). */
    private void loadReadings() {
        int n = store.size();
        dutReadings = new double[n];
        temperatures = new double[n];
        // With a single reference channel the boundary array shares storage with temperatures, and
        // the loop skips a second read.
        boundaryTemperatures = boundaryChannel == temperatureChannel ? temperatures : new double[n];
        for (int i = 0; i < n; i++) {
            dutReadings[i] = store.reading(i, dutChannel);
            temperatures[i] = store.reading(i, temperatureChannel);
            if (boundaryTemperatures != temperatures) {
                // A null boundary channel fills NaN, so every boundary difference is NaN, no jump
                // is ever found and each segment stays one piece.
                boundaryTemperatures[i] = boundaryChannel == null
                    ? Double.NaN
                    : store.reading(i, boundaryChannel);
            }
        }
    }

    /**
     * Assigns each sample a load-segment index. A boundary (+1) is placed where two
     * consecutive samples are more than {@link Config#breakGapPeriods} sample periods
     * apart, or where a Break range lies between them.
     */
    private void assignSegments() {
        int n = store.size();
        segments = new int[n];
        // Widened to long before multiplying so a large gap count times the period cannot overflow
        // int; with 5 periods of 1000 ms, gaps over 5000 ms split.
        long maxGap = (long) config.breakGapPeriods * samplePeriodMs;
        for (int i = 1; i < n; i++) {
            long previous = store.timeAt(i - 1);
            long current = store.timeAt(i);
            boolean split = current - previous > maxGap || isBreakBetween(previous, current);
            segments[i] = segments[i - 1] + (split ? 1 : 0);
        }
    }

    private boolean isBreakBetween(final long previous, final long current) {
        for (ComparableDateRange b : breaks) {
            // Any overlap with the open interval between the two sample times counts, including a
            // break that only partly covers the gap.
            if (b.getLowerBound() < current && b.getUpperBound() > previous) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits each segment into pieces at boundary-T jumps: every sample inside a
     * window (of {@link Config#boundaryJumpWindowMs}) whose boundary temperature
     * changes by at least {@link Config#boundaryJumpCelsius} is set to -1, and a new
     * piece starts after such a jump or at a segment change.
     */
    private void assignPieces() {
        int n = store.size();
        boolean[] inJump = new boolean[n];
        // Example: a 30000 ms window at a 1000 ms period gives a lag of 30 samples; a window
        // shorter than half a period still gives a lag of 1.
        int lag = (int) Math.max(1, Math.round((double) config.boundaryJumpWindowMs / samplePeriodMs));
        for (int i = 0; i + lag < n; i++) {
            // Differences are never taken across a segment boundary, so a load gap is not mistaken
            // for a temperature jump.
            if (segments[i] != segments[i + lag]) {
                continue;
            }
            // A NaN difference fails the comparison below, so gaps in the boundary channel never
            // mark a jump.
            double change = boundaryTemperatures[i + lag] - boundaryTemperatures[i];
            if (Math.abs(change) >= config.boundaryJumpCelsius) {
                // The whole window, both ends included, is marked, because any sample inside it
                // may be mid-transition.
                Arrays.fill(inJump, i, i + lag + 1, true);
            }
        }
        pieces = new int[n];
        int piece = 0;
        boolean afterJump = false;
        for (int i = 0; i < n; i++) {
            if (inJump[i]) {
                pieces[i] = -1;
                afterJump = true;
                continue;
            }
            // A new piece begins after every run of jump samples and at each segment change, so
            // pieces never span either.
            if (i > 0 && (afterJump || segments[i] != segments[i - 1])) {
                piece++;
            }
            pieces[i] = piece;
            afterJump = false;
        }
    }

    private List<Region> findRegions(boolean warm, final double[] span, final double atmosphericCeiling) {
        String band = warm ? "warm" : "cold";
        double minFraction = warm ? config.minWarmRunRangeFraction : config.minColdRunRangeFraction;
        final List<Region> regions = new ArrayList<>();
        int n = store.size();
        int i = 0;
        while (i < n) {
            // The first sample of a stretch must carry a real in-band temperature; a NaN can only
            // extend a stretch that has already begun.
            if (isInBand(i, warm, false)) {
                int first = i;
                // A stretch never crosses a segment boundary, so each segment yields its own
                // regions.
                while (i + 1 < n && segments[i + 1] == segments[first] && isInBand(i + 1, warm, true)) {
                    i++;
                }
                final int last = i;
                // The scan resumes just past the stretch; the sample that ended it is tested again
                // as a possible start.
                i++;
                final int trimmedFirst = trimAtmosphericPieces(first, last, 1, atmosphericCeiling);
                // Scanning backwards with limit first; if nothing is pressurised the two returns
                // cross, which the next check detects.
                final int trimmedLast = trimAtmosphericPieces(last, first, -1, atmosphericCeiling);
                if (trimmedFirst > trimmedLast) {
                    LOG.info(
                        "PcalRegionDetector: " + band + " stretch " + store.timeAt(first) + "-" + store.timeAt(last)
                            + " stays at atmospheric; not a program"
                    );
                    continue;
                }
                // Reach is measured on the trimmed range only, as a fraction of the whole-profile
                // span; e.g. a max of 30 in a 0 to 100 span gives 0.3.
                double reach = (maxReading(trimmedFirst, trimmedLast) - span[0]) / (span[1] - span[0]);
                if (reach < minFraction) {
                    LOG.info(
                        "PcalRegionDetector: " + band + " stretch " + store.timeAt(trimmedFirst) + "-"
                            + store.timeAt(trimmedLast) + " rejected (pressure reaches " + reach
                            + " of the span, needs " + minFraction + ")"
                    );
                    continue;
                }
                LOG.info(
                    "PcalRegionDetector: " + band + " region " + store.timeAt(trimmedFirst) + "-"
                        + store.timeAt(trimmedLast) + " (pressure reaches " + reach + " of the span)"
                );
                // The region spans the trimmed sample times; the id of -1 marks a region not yet
                // stored.
                Region region = new Region(-1, store.timeAt(trimmedFirst), store.timeAt(trimmedLast),
                    warm ? REGION_WARM : REGION_COLD);
                region.setRegionType(warm ? RegionType.PCALDEEPWARM : RegionType.PCALDEEPCOLD);
                regions.add(region);
                continue;
            }
            i++;
        }
        return regions;
    }

    /**
     * Scans from {@code from} toward {@code limit} and returns the first index (in
     * scan order) of the first piece holding a reading above
     * {@code atmosphericCeiling}. Samples outside any piece are skipped. If no piece
     * is pressurised, the index just past {@code limit} is returned.
     */
    private int trimAtmosphericPieces(final int from, final int limit, final int step, final double atmosphericCeiling) {
        int i = from;
        // The step direction decides the bound test, so one method trims either end of a stretch.
        while (step > 0 ? i <= limit : i >= limit) {
            if (pieces[i] < 0) {
                i += step;
                continue;
            }
            final int pieceStart = i;
            boolean pressurised = false;
            // A piece is read to its end before it is judged, so the returned index is always
            // where that piece starts in scan order.
            while ((step > 0 ? i <= limit : i >= limit) && pieces[i] == pieces[pieceStart]) {
                if (dutReadings[i] > atmosphericCeiling) {
                    pressurised = true;
                }
                i += step;
            }
            if (pressurised) {
                return pieceStart;
            }
        }
        // When no piece qualifies this is limit plus one step, which puts the forward result past
        // the backward one.
        return i;
    }

    private double maxReading(final int from, final int to) {
        // If no reading in range is finite this stays -infinity and the reach check rejects the
        // stretch.
        double max = Double.NEGATIVE_INFINITY;
        for (int i = from; i <= to; i++) {
            if (Double.isFinite(dutReadings[i])) {
                max = Math.max(max, dutReadings[i]);
            }
        }
        return max;
    }

    /** Returns {min, max} of the finite DUT readings. */
    private double[] signalSpan() {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (double v : dutReadings) {
            if (Double.isFinite(v)) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        return new double[] { min, max };
    }

    private boolean isInBand(int index, boolean warm, boolean previousInBand) {
        double temperature = temperatures[index];
        if (Double.isNaN(temperature)) {
            // A missing reference does not split a run: ride along within the current
            // band.
            return previousInBand;
        }
        return warm ? temperature >= config.warmLowerBound : temperature <= config.coldUpperBound;
    }

}
