/*
 * Maps the two sampling directions to a display name and a fixed index (DESCENDING 0, ASCENDING 1)
 * and resolves either value back to its constant.
 */
package com.jalrivio.ruskin.data.schedule;

import java.util.Locale;

/** Symbolic names for directional sampling, ascending/descending */
public enum Direction {
    DESCENDING("Descending", 0),
    ASCENDING("Ascending", 1);

    /**
     * Scans the constants by index and returns null for any value other than 0 or 1, rather than
     * throwing, so callers must check the result.
     */
    public static Direction getCondition(int index) {
        for (Direction condition : Direction.values()) {
            if (condition.getIndex() == index)
                return condition;
        }
        return null;
    }

    /**
     * Matching ignores case under Locale.ROOT, so "ASCENDING" and "ascending" both resolve; a null
     * argument throws NullPointerException from toLowerCase.
     */
    public static Direction get(String direction) {
        for (Direction condition : Direction.values()) {
            if (direction.toLowerCase(Locale.ROOT).equals(condition.getName().toLowerCase(Locale.ROOT)))
                return condition;
        }
        //cant parse input
        throw new IllegalArgumentException("Cannot parse direction: " + direction);
    }

    private final String name;

    private final int index;

    Direction(String name, Integer index) {
        this.name = name;
        this.index = index;
    }

    /** Returns the index of this */
    public int getIndex() {
        return index;
    }

    /** Returns the name of this */
    public String getName() {
        return name;
    }

    public boolean isAscending() {
        return this.equals(Direction.ASCENDING);
    }

    public boolean isDescending() {
        return this.equals(Direction.DESCENDING);
    }
}
