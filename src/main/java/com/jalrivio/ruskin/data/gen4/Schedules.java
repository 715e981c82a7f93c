/*
 * Holds a maximum count, a list of labels, the sampling modes on offer as SamplingMode name
 * strings, a list of fast periods and a factory period limit. Each has and setHas pair reads or
 * toggles one mode string in the shared mode set. reachedMaxCount compares the label list's size
 * against maxCount.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Schedules  {

    /**
     * The default of 16 applies only to the no-argument constructor; the four-argument form
     * replaces it.
     */
    private int maxCount = 16;
    private Integer factoryPeriodLimit;
    private List<String> labels = new ArrayList<>();
    private Set<String> availableSamplingModes = new LinkedHashSet<>();
    private List<Integer> availableFastPeriods = new ArrayList<>();

    public Schedules() {
    }

    /**
     * Stores the passed collections as they are, so later changes by the caller show through here.
     */
    public Schedules(int maxCount, List<String> labels, Set<String> availableSamplingModes, List<Integer> availablefastperiods) {
        this.maxCount = maxCount;
        this.labels = labels;
        this.availableSamplingModes = availableSamplingModes;
        this.availableFastPeriods = availablefastperiods;
    }

    /**
     * Labels and sampling modes are copied into new collections. The fast-period list is the same
     * object as the one in other, so changes to it appear in both.
     */
    public Schedules (Schedules other) {
        this.maxCount = other.maxCount;
        this.factoryPeriodLimit = other.factoryPeriodLimit;
        this.labels = new ArrayList<>(other.labels);
        this.availableSamplingModes = new LinkedHashSet<>(other.availableSamplingModes);
        this.availableFastPeriods = other.availableFastPeriods;
    }

    @Override
    public boolean equals( final Object obj ) {
        if ( this == obj ) return true;
        if ( !( obj instanceof Schedules) ) return false;

        // Equality compares sampling modes, labels and maxCount.
        // factoryPeriodLimit and the fast periods are ignored.
        final Schedules other = (Schedules) obj;
        return Objects.equals( this.availableSamplingModes, other.availableSamplingModes )
                && Objects.equals( this.labels, other.labels )
                && this.maxCount == other.maxCount;
    }

    public List<Integer> getAvailableFastPeriods() {
        return availableFastPeriods;
    }

    public Set<String> getAvailableSamplingModes() {
        return availableSamplingModes;
    }

    /**
     * Falls back to 1000 when no fast periods are listed, otherwise returns the smallest; [500,
     * 250, 1000] gives 250. An empty list reports 1000 while hasFastSampling is false.
     */
    public Integer getFastestSamplingPeriod() {
        if(getAvailableFastPeriods().isEmpty()){
            return 1000;
        }
        return Collections.min(getAvailableFastPeriods());
    }

    public Integer getFactoryPeriodLimit() {
        return factoryPeriodLimit;
    }

    public List<String> getLabels() {
        return labels;
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    public boolean hasAggregateSampling() {
        // Each has check tests set membership of the enum constant's toString. Mode strings
        // supplied through the constructor or setAvailableSamplingModes must match that form
        // exactly.
        return availableSamplingModes.contains(SamplingMode.AGGREGATE.toString());
    }

    public boolean hasAverageSampling() {
        return availableSamplingModes.contains(SamplingMode.AVERAGE.toString());
    }

    public boolean hasBurstSampling() {
        return availableSamplingModes.contains(SamplingMode.BURST.toString());
    }

    public boolean hasContinuousSampling() {
        return availableSamplingModes.contains(SamplingMode.CONTINUOUS.toString());
    }

    public boolean hasDirectionalSampling() {
        return availableSamplingModes.contains(SamplingMode.DDSAMPLING.toString());
    }

    public boolean hasFastSampling() {
        return !availableFastPeriods.isEmpty();
    }

    /**
     * True only when the label count equals maxCount exactly.
     */
    public boolean reachedMaxCount() {
        if(labels.size() == maxCount) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects hash alike. getLabels
        // and getAvailableSamplingModes return the live collections, so editing them changes the
        // hash of an object already stored in a hash set or map.
        return Objects.hash( this.availableSamplingModes, this.labels, this.maxCount );
    }

    public boolean hasRegimesSampling() {
        return availableSamplingModes.contains(SamplingMode.REGIMES.toString());
    }

    public boolean hasTideSampling() {
        return availableSamplingModes.contains(SamplingMode.TIDE.toString());
    }

    public boolean hasWaveSampling() {
        return availableSamplingModes.contains(SamplingMode.WAVE.toString());
    }

    public void setAvailableFastPeriods(List<Integer> availableFastPeriods) {
        this.availableFastPeriods = availableFastPeriods;
    }

    public void setAvailableSamplingModes(Set<String> availableSamplingModes) {
        // Rejects null because every has and setHas method dereferences the set. The set passed in
        // is kept, not copied.
        this.availableSamplingModes = Objects.requireNonNull(availableSamplingModes, "Schedules.availableSamplingModes cannot be null");
    }

    public void setFactoryPeriodLimit(Integer factoryPeriodLimit) {
        this.factoryPeriodLimit = factoryPeriodLimit;
    }

    public void setHasAggregateSampling(boolean hasAggregationSampling) {
        // Adding a mode the set already holds, or removing one it lacks, changes nothing, so these
        // setters can be called repeatedly.
        if(hasAggregationSampling){
            availableSamplingModes.add(SamplingMode.AGGREGATE.toString());
        } else {
            availableSamplingModes.remove(SamplingMode.AGGREGATE.toString());
        }
    }

    public void setHasAverageSampling(boolean hasAverageSampling) {
        if(hasAverageSampling){
            availableSamplingModes.add(SamplingMode.AVERAGE.toString());
        } else {
            availableSamplingModes.remove(SamplingMode.AVERAGE.toString());
        }
    }

    public void setHasBurstSampling(boolean hasBurstSampling) {
        if(hasBurstSampling){
            availableSamplingModes.add(SamplingMode.BURST.toString());
        } else {
            availableSamplingModes.remove(SamplingMode.BURST.toString());
        }
    }

    public void setHasContinuousSampling(boolean hasContinuousSampling) {
        if(hasContinuousSampling){
            availableSamplingModes.add(SamplingMode.CONTINUOUS.toString());
        } else {
            availableSamplingModes.remove(SamplingMode.CONTINUOUS.toString());
        }
    }

    public void setHasDirectionalSampling(boolean hasDirectionalSampling) {
        if(hasDirectionalSampling){
            availableSamplingModes.add(SamplingMode.DDSAMPLING.toString());
        } else {
            availableSamplingModes.remove(SamplingMode.DDSAMPLING.toString());
        }
    }

    public void setHasRegimesSampling(boolean hasRegimesSampling) {
        if(hasRegimesSampling){
            availableSamplingModes.add(SamplingMode.REGIMES.toString());
        } else {
            availableSamplingModes.remove(SamplingMode.REGIMES.toString());
        }
    }

    public void setHasTideSampling(boolean hasTideSampling) {
        if(hasTideSampling){
            availableSamplingModes.add(SamplingMode.TIDE.toString());
        } else {
            availableSamplingModes.remove(SamplingMode.TIDE.toString());
        }
    }

    public void setHasWaveSampling(boolean hasWaveSampling) {
        if(hasWaveSampling){
            availableSamplingModes.add(SamplingMode.WAVE.toString());
        } else {
            availableSamplingModes.remove(SamplingMode.WAVE.toString());
        }
    }

    public void setLabels(List<String> labels) {
        // Unlike the constructor, this copies the list, so later edits to the caller's list do not
        // change these labels or the hash.
        this.labels = new ArrayList<>(Objects.requireNonNull(labels, "Schedules.labels cannot be null"));
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public String toString() {
        // Fast periods and the factory period limit are left out of the text. Each label and mode
        // goes on its own tab-indented line.
        StringBuilder builder = new StringBuilder("Schedules").append(System.lineSeparator());
        builder.append("Max count:  ").append(maxCount).append(System.lineSeparator());
        builder.append("Labels:").append(System.lineSeparator());
        labels.forEach(c -> builder.append("\t").append(c).append(System.lineSeparator()));
        builder.append("Available SamplingModes:").append(System.lineSeparator());
        availableSamplingModes.forEach(c -> builder.append("\t").append(c).append(System.lineSeparator()));
        return builder.toString();
    }
}
