/*
 * Records a stage's fixed step count and per-step weight, plus a running count of completed steps
 * that ProgressTracker subtracts from the step count to find the steps left.
 */
package com.jalrivio.ruskin.common.events.progress;

import java.util.Optional;

/**
 * Representation of a stage within a {@link ProgressTracker}.
 */
public class Stage {

    private final int steps;
    private final double weight;
    private Optional<String> name;
    /**
     * Starts at zero; ProgressTracker also adds one here each time a nested stage below this one
     * finishes.
     */
    private int progress;

    protected Stage(final int pSteps, final double pWeight, final Optional<String> pName) {
        this.steps = pSteps;
        this.weight = pWeight;
        this.name = pName;
    }

    public Optional<String> getName() {
        return name;
    }

    public int getProgress() {
        return progress;
    }

    public int getSteps() {
        return steps;
    }

    public double getWeight() {
        return weight;
    }

    public void updateProgress(final int pSteps) {
        this.progress += pSteps;
    }

}
