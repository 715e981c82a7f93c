/*
 * Groups pipe-off and atmosphere samples into runs bounded by reference samples, with each run
 * holding an optional start pair taken before a reference and an optional end pair taken after it.
 * group walks time-sorted pairs and references in one pass. endOfRunPairs is the fallback when
 * there are no references and gives end-only runs. Callers read a pair through getPipeOff and
 * getAtmosphere, which fall back to whichever pair is present.
 */
package com.jalrivio.ruskin.calibration.validation.pa10;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class Pa10Run {
    private final Pa10PressureData startPipeOff;
    private final Pa10PressureData startAtmosphere;
    private final Pa10PressureData endPipeOff;
    private final Pa10PressureData endAtmosphere;
    /**
     * Time of the end pair's pipe-off sample, or of the reference when a run has no end pair.
     */
    private final long endTime;

    // Take in array for start pair
    private Pa10Run(Pa10PressureData[] startPair, Pa10PressureData[] endPair, long endTime) {
        // If there is no start pair, just set start values to null too
        this.startPipeOff = startPair == null ? null : startPair[0];
        this.startAtmosphere = startPair == null ? null : startPair[1];
        this.endPipeOff = endPair == null ? null : endPair[0];
        this.endAtmosphere = endPair == null ? null : endPair[1];
        this.endTime = endTime;
    }

    public Pa10PressureData getAtmosphere(Pa10PipeOffPair pair) {
        return usesStartPair(pair) ? startAtmosphere : endAtmosphere;
    }
    
    public Pa10PressureData getPipeOff(Pa10PipeOffPair pair) {
        return usesStartPair(pair) ? startPipeOff : endPipeOff;
    }
    
    /**
     * The constructor sets both fields of a pair from the same array or sets both to null, so the
     * pipe-off fields stand for the whole pair.
     */
    public boolean hasStartAndEndPairs() {
        if (startPipeOff != null && endPipeOff != null) {
            return true;
        }
        return false;
    }
    
    static List<Pa10Run> endOfRunPairs(List<Pa10PressureData> pipeOffPoints, List<Pa10PressureData> atmospherePoints) {
        // By returning null for the start pair, the info available effectively becomes limited to end of run pairs only
        return pairs(pipeOffPoints, atmospherePoints).stream().map(pair -> new Pa10Run(null, pair, pair[0].getTime())).collect(Collectors.toList());
    }
    
    static List<Pa10Run> group(List<Pa10PressureData> referencePoints, List<Pa10PressureData> pipeOffPoints, List<Pa10PressureData> atmospherePoints) {
        final List<Pa10PressureData[]> pairs = pairs(pipeOffPoints, atmospherePoints);
        final List<Pa10PressureData> references = referencePoints.stream().sorted(Comparator.comparingLong(Pa10PressureData::getTime)).collect(Collectors.toList());
        // Pair taken before the current reference point, if any
        Pa10PressureData[] startPair = null;

        if (references.isEmpty()) {
            return endOfRunPairs(pipeOffPoints, atmospherePoints);
        }
        
        final List<Pa10Run> runs = new ArrayList<>();
        
        // First advance to the first reference point
        int pairIndex = 0;
        
        // Pairs taken before the first reference are skipped, and only the latest is kept as the
        // start pair; for example, pairs at times 1, 5, 6, 9 with references at 3, 8 leave the
        // pair at 1 as the start.
        while (pairIndex < pairs.size() && pairs.get(pairIndex)[0].getTime() < references.get(0).getTime()) {
            startPair = pairs.get(pairIndex++);
        }
        
        for (int i = 0; i < references.size(); i++) {
            // The last reference has no upper bound, so it collects every remaining pair.
            final long nextReferenceTime = i + 1 < references.size() ? references.get(i + 1).getTime() : Long.MAX_VALUE;

            final List<Pa10PressureData[]> between = new ArrayList<>();
            
            while (pairIndex < pairs.size() && pairs.get(pairIndex)[0].getTime() < nextReferenceTime) {
                between.add(pairs.get(pairIndex++));
            }
            
            // A middle reference with no following pairs is skipped and its start pair carries
            // over to the next reference; the last reference can still form a start-only run.
            if (!between.isEmpty() || nextReferenceTime == Long.MAX_VALUE) {
                // Only the first pair after the reference ends the run; continuing the example,
                // reference 3 gets pairs 5 and 6, which gives a run from pair 1 to pair 5 with end
                // time 5.
                final Pa10PressureData[] endPair = between.isEmpty() ? null : between.get(0);

                if (startPair != null || endPair != null) {
                    final long endTime = endPair == null ? references.get(i).getTime() : endPair[0].getTime();
                    final Pa10Run run = new Pa10Run(startPair, endPair, endTime);
                    runs.add(run);
                }
                
                // The last of several pairs becomes the next run's start, so pair 6 starts the run
                // that ends at pair 9; a single pair is used only as an end, which leaves the next
                // run without a start.
                startPair = between.size() > 1 ? between.get(between.size() - 1) : null;
            }
        }
        
        return runs;
    }
    
    long getEndTime() {
        return endTime;
    }
 
    private static List<Pa10PressureData[]> pairs(List<Pa10PressureData> pipeOffPoints, List<Pa10PressureData> atmospherePoints) {
        final List<Pa10PressureData> pipeOffs = pipeOffPoints.stream().sorted(Comparator.comparingLong(Pa10PressureData::getTime)).collect(Collectors.toList());
        final List<Pa10PressureData> atmospheres = atmospherePoints.stream().sorted(Comparator.comparingLong(Pa10PressureData::getTime)).collect(Collectors.toList());

        final List<Pa10PressureData[]> pairs = new ArrayList<>();
        
        // Samples are matched by rank in time order, not by nearest time, and the extra samples in
        // the longer list are dropped.
        for (int i = 0; i < Math.min(pipeOffs.size(), atmospheres.size()); i++) {
            pairs.add(new Pa10PressureData[] { pipeOffs.get(i), atmospheres.get(i) });
        }
        
        return pairs;
    }
    
    private boolean usesStartPair(Pa10PipeOffPair pair) {
        // The start pair serves START_OF_RUN requests and stands in when there is no end pair;
        // otherwise the end pair is returned, including when there is no start pair.
        if (startPipeOff != null && (pair == Pa10PipeOffPair.START_OF_RUN || endPipeOff == null)) {
            return true;
        }
        return false;
    }
}
