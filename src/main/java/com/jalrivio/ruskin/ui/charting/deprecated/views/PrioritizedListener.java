package com.jalrivio.ruskin.ui.charting.deprecated.views;

/**
 * Listeners carry an integer priority so callers can order them.
 */
public interface PrioritizedListener {

    /**
     * returns the priority of this listener
     *
     * @return int
     */
    int getPriority();
}
