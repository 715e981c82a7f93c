/*
 * Node of a progress tree: each stage counts completed steps out of a fixed total and may hold
 * child stages that link back to it as their parent. A stage's progress is the fraction of its own
 * steps done plus each child's progress divided by this stage's step count, so each child weighs
 * as much as one step. A stage counts as complete when its own steps are used up or when all of
 * its children are complete.
 */
package com.jalrivio.ruskin.progress;

import java.util.ArrayList;
import java.util.List;

class Stage {

    private final String name;
    private final long totalSteps;
    private long completedSteps = 0;
    private final List<Stage> children = new ArrayList<>();
    private Stage parent;

    protected Stage(String name, long totalSteps) {
        // Requiring at least one step keeps the divisions by totalSteps in calculateProgress away
        // from zero.
        if (totalSteps < 1) {
            throw new IllegalArgumentException("Stages require at least one step to indicate progress");
        }
        this.name = name;
        this.totalSteps = totalSteps;
    }

    protected void addChild(Stage child) {
        children.add(child);
        // The parent link is what lets ProgressCalculator climb back up once this child completes.
        child.parent = this;
    }

    protected double calculateProgress() {
        double progressFromSteps = completedSteps / (double) totalSteps;
        if (children.isEmpty()) {
            return progressFromSteps;
        }

        // Each child's progress runs from 0 to 1 and is divided by totalSteps. With 4 steps, 1 of
        // them done, and children at 0.5 and 1.0, the result is 0.25 + 0.125 + 0.25 = 0.625.
        double weightedProgressFromChildren = children.stream()
                                                      .mapToDouble(child -> child.calculateProgress() / (double) totalSteps)
                                                      .sum();
        return progressFromSteps + weightedProgressFromChildren;
    }

    protected void completeStep() {
        completeSteps(1);
    }

    protected void completeSteps(long steps) {
        // Zero is rejected along with negative counts.
        if (steps < 1) {
            throw new IllegalArgumentException("Number of steps cannot be negative.");
        }
        // Clamped at totalSteps: adding 3 steps at 9 of 10 stops at 10, which lets the equality
        // test in isCompleted match.
        completedSteps = Math.min(completedSteps + steps, totalSteps);
    }

    protected String getName() {
        return name;
    }

    protected Stage getParent() {
        return parent;
    }

    protected boolean isCompleted() {
        // A stage without children completes only by its own step count; a stage with children
        // also completes once every child has.
        return completedSteps == totalSteps || (!children.isEmpty() && children.stream().allMatch(Stage::isCompleted));

    }

    @Override
    @SuppressWarnings("checkstyle:MagicNumber")
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(name);
        double progress = totalSteps == 0 ? 0 : completedSteps / (double) totalSteps;
        builder.append(String.format(" [%f]", progress));
        return builder.toString();
    }
}
