/*
 * Runs the model's dataset listing, usually on another thread, and exposes progress through a
 * volatile flag that run sets on entry and its finally block clears, even when listing fails.
 */
package com.jalrivio.ruskin.server.gen4;

import org.apache.log4j.Logger;

/**
 * Runnable that queries the instrument for its datasets.
 */
public class DatasetInterrogationRunnable implements Runnable {
    private final PhysicalGen4 physicalModel;
    private volatile boolean isRunning = false;
    private final static Logger LOG = Logger.getLogger(DatasetInterrogationRunnable.class);

    public DatasetInterrogationRunnable(PhysicalGen4 physicalModel) {
        this.physicalModel = physicalModel;
    }

    @Override
    public void run() {
        isRunning = true;
        try {
            physicalModel.listDatasets();
        } catch (Exception e) {
            // Failures are only logged, not rethrown, so callers see just the cleared flag.
            LOG.error(e.getMessage());
            return;
        } finally {
            isRunning = false;
        }
    }

    /**
     * Reads false until run has started, so it cannot tell "not yet started" from "finished".
     */
    public boolean isRunning() {
        return isRunning;
    }
}
