package com.jalrivio.ruskin.server.rbrinstrument.logger;

import org.apache.log4j.Logger;

/**
 * Class which manages the time delay associated with the download of recorded samples from the instrument.
 * 
 * It is instantiated when downloading is in progress, updates the download progress and simulates some delay.
 */
class DownloadDelayRunnable implements Runnable {
    /** the Logger for this class. */
    private static final Logger LOG = Logger.getLogger(DownloadDelayRunnable.class);
    /** the RBRSimulatedLogger instrument for which this runnable is running. */
    private final RBRSimulatedLogger instrument;

    /**
     * constructor.
     * 
     * @param ins the RBRSimulatedLogger on which this task is running.
     */
    public DownloadDelayRunnable(final RBRSimulatedLogger ins) {
        instrument = ins;
    }

    @Override
    public void run() {
        LOG.info("download progressing...");
        // Runs 101 steps so progress reaches exactly 1.0 at n = 100. Once stopDownloading is set,
        // the remaining steps are skipped without sleeping, so the loop ends almost at once.
        for (int n = 0; n < 101; n++) {
            if (instrument.stopDownloading) {
                continue;
            }
            instrument.progress = n / 100.0;
            /* delay per progress step, in ms */
            final long delay = 100;
            try {
                // With a 100 ms step, an uninterrupted download takes about 10 seconds. An
                // interrupt only cuts one step short and the loop carries on.
                Thread.sleep(delay);
            } catch (final InterruptedException e) {
                LOG.info("interrupted");
            }
        }
        // Progress is reset and the flag cleared here, so the next download starts from zero and
        // is not stopped at once.
        if (instrument.stopDownloading) {
            instrument.progress = 0.0;
            LOG.info("Download was STOPPED");
            instrument.stopDownloading = false;
        } else {
            LOG.info("download finished NORMALLY");
        }
    }
}
