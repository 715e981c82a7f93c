/*
 * Tracks progress through a tree of nested stages and estimates the time left. addStage hangs a
 * new stage under the current one and makes it current; completeSteps advances the current stage
 * and climbs back to its parent once that stage completes. Progress is always read from the root,
 * whose single step carries the weight of all its children. The time estimate depends on
 * startTimer having been called first.
 */
package com.jalrivio.ruskin.progress;

public class ProgressCalculator {

    private final Stage root;
    private Stage current;
    /**
     * Stays Long.MAX_VALUE until startTimer runs, so an estimate taken before then works from a
     * negative elapsed time.
     */
    private long startTime = Long.MAX_VALUE;

    public ProgressCalculator(String rootStageName) {
        root = new Stage(rootStageName, 1);
        current = root;
    }

    public void addStage(long totalSteps) {
        addStage("", totalSteps);
    }

    public void addStage(String stageName, long totalSteps) {
        Stage newStage = new Stage(stageName, totalSteps);
        current.addChild(newStage);
        // The new stage becomes current, so later steps land on it until it completes.
        current = newStage;
    }

    public void completeStep() {
        completeSteps(1);
    }

    public void completeSteps(int steps) {
        current.completeSteps(steps);
        // The root has no parent, so once it completes it stays current, and any extra steps are
        // clamped by Stage.
        if (current.isCompleted() && current.getParent() != null) {
            current = current.getParent();
        }
    }

    public String getCurrentStageName() {
        return current.getName();
    }

    /**
     * @return The estimated number of milliseconds remaining before completion.
     */
    public int getEstimatedTimeRemaining() {
        double progress = getProgress();
        long timeElapsed = System.currentTimeMillis() - startTime;
        if (timeElapsed == 0) {
            return 0;
        }
        // Scales elapsed time by the unfinished share over the finished rate: 25% done after 1000
        // ms gives 0.75 / 0.00025 = 3000 ms. At zero progress the rate is zero, the division gives
        // infinity, and the int cast turns that into Integer.MAX_VALUE.
        return (int) ((1 - progress) / (progress / timeElapsed));
    }

    public double getProgress() {
        return root.calculateProgress();
    }

    public int getProgressPercent() {
        // Truncates rather than rounds, so a progress of 0.999 reads as 99.
        return (int) (100.0 * getProgress());
    }

    public boolean isCompleted() {
        return root.isCompleted();
    }

    public void startTimer() {
        startTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return String.format("%s [%.3f]", root.getName(), getProgress() * 100);
    }
}
