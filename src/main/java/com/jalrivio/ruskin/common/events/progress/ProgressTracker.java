package com.jalrivio.ruskin.common.events.progress;

import com.jalrivio.ruskin.common.events.progress.listeners.ProgressListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

/**
 * Provides a scalable means of outputting progress status information for processes spanning multiple stages.
 */
public class ProgressTracker {

    /**
     * Stages nest: the last element is the innermost, currently active stage, and it is the only
     * one that receives completed steps.
     */
    private final LinkedList<Stage> stages = new LinkedList<>();

    /**
     * Synchronized so that listeners may be added or removed from other threads, though iteration
     * during notification is not itself guarded.
     */
    private final Set<ProgressListener> progressListeners = Collections.synchronizedSet(new HashSet<>());

    private double progress = MIN_PROGRESS;

    private static final double MIN_PROGRESS = 0.0;
    private static final double MAX_PROGRESS = 1.0;

    public void addProgressListener(final ProgressListener pListener) {
        Optional.ofNullable(pListener).ifPresent(progressListeners::add);
    }

    /**
     * Adds a new sub-stage to the current process.
     *
     * @param pSteps the number of steps this sub-stage consists of
     * @param pStageName the name of this sub-stage, or an {@code Optional.empty()} if this sub-stage has no name
     */
    public void addStage(final int pSteps, final Optional<String> pStageName) {

        // A stage with zero or negative steps could never complete and would make its weight
        // infinite or negative, so such stages are ignored.
        if (pSteps <= 0) {
            return;
        }

        if (stages.isEmpty()) {
            // This is the first stage. Reset progress.

            progress = MIN_PROGRESS;

            // Listeners see the reset to 0.0 with no stage name, before the new stage exists.
            progressListeners.forEach(progressListener -> progressListener.updateProgress(progress, Optional.empty()));

        }

        // The weight must be computed before the stage is appended, because it multiplies over the
        // enclosing stages already in the list.
        final double stageWeighting = updateStageWeighting(pSteps);

        stages.addLast(new Stage(pSteps, stageWeighting, pStageName));

    }

    /**
     * Marks a number of steps as completed.
     *
     * @param pSteps the completed number of steps
     * @return the new progress value as a double within the range [0.0, 1.0]
     * @throws IllegalStateException when no stages have been added
     * @throws IllegalArgumentException when attempting to complete more steps than the current stage has remaining
     */
    public double complete(final int pSteps) {

        Stage currentStage = stages.peekLast();

        if (currentStage == null) {
            throw new IllegalStateException(String.format("Tried to complete %d step(s), but no stages have been added",
                                                          pSteps));
        }

        final int remainingStageSteps = currentStage.getSteps() - currentStage.getProgress();

        if (remainingStageSteps < pSteps) {
            throw new IllegalArgumentException(String.format("Tried to complete %d step(s) of a stage having only "
                                                             + "%d step(s) remaining",
                                                             pSteps,
                                                             remainingStageSteps));
        }

        // Clamped because floating-point sums of fractional weights can overshoot 1.0 slightly.
        progress = Math.min(progress + (currentStage.getWeight() * pSteps), MAX_PROGRESS);

        // Notify listeners of the new progress
        for (ProgressListener progressListener : progressListeners) {
            progressListener.updateProgress(progress, currentStage.getName());
        }

        // Steps are recorded after listeners are notified, so listeners receive the name of the
        // stage that was just advanced even if it completes here.
        currentStage.updateProgress(pSteps);

        // Remove completed stage(s)
        while (!stages.isEmpty() && currentStage != null && currentStage.getSteps() - currentStage.getProgress() == 0) {

            // A finished inner stage counts as exactly one step of its enclosing stage, so
            // completion cascades outward through every stage that is now full.
            stages.removeLast();
            currentStage = stages.peekLast();

            if (currentStage != null) {
                // The enclosing stage's overall progress was already added through the inner
                // stage's weights, so only the step count advances here, not the progress value.
                currentStage.updateProgress(1);
            }

        }

        return progress;

    }

    /**
     * The current overall progress.
     *
     * @return the progress as a double within the range [0.0, 1.0]
     */
    public double getProgress() {
        return progress;
    }

    /**
     * The name of the currently active stage.
     *
     * @return the name of the currently active stage, or an empty {@code Optional} when no stage is active, or the
     * current stage has no name
     */
    public Optional<String> getCurrentStageName() {
        final Stage currentStage = stages.peekLast();
        if (currentStage == null) {
            return Optional.empty();
        }
        return currentStage.getName();
    }

    public void removeProgressListener(final ProgressListener pListener) {
        Optional.ofNullable(pListener).ifPresent(progressListeners::remove);
    }

    /**
     * Calculates the new weighting of the upcoming stage.
     *
     * @param pNewSteps the number of steps of the upcoming stage
     * @return the weighting of the upcoming stage
     */
    private double updateStageWeighting(final int pNewSteps) {

        // For example, with an outer stage of 4 steps and a new stage of 5 steps, the weight is
        // 1/4 * 1/5 = 0.05 of total progress per step.
        double weight = 1.0;

        for (final Stage stage : stages) {
            // Each enclosing stage divides the weighting by its number of steps
            weight *= 1.0 / stage.getSteps();
        }

        weight *= 1.0 / pNewSteps;

        return weight;

    }

}
