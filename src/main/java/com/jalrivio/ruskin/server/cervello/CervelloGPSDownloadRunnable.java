/*
 * A polling loop meant for its own thread that copies device GPS data into one RSK file. Each pass
 * looks up the current device from the manager. If there is none, or a download is already
 * flagged, the pass is skipped; otherwise a new downloader runs. The loop then sleeps 30 seconds.
 * close() clears the flag, so the loop ends after the current sleep, while an interrupt ends it at
 * once.
 */
package com.jalrivio.ruskin.server.cervello;

import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.server.common.RBRManager;

import org.apache.log4j.Logger;

public class CervelloGPSDownloadRunnable implements Runnable {
    private static final Logger LOG = Logger.getLogger(CervelloGPSDownloadRunnable.class);

    private final RskFile rskFile;

    /**
     * Checked once per pass. It is cleared by close() or by an interrupt during the sleep.
     */
    private boolean isRunnable = true;

    public CervelloGPSDownloadRunnable(RskFile dataset) {
        this.rskFile = dataset;
    }

    @Override
    public void run() {
        while (isRunnable) {
            LOG.info("Starting Cervello GPS data -> Winch RSK gathering process.");

            PhysicalCervello cervello = RBRManager.getInstance().getCervello();

            if (cervello == null) {
                LOG.warn("Cervello not connected, cannot grab GPS data.");
            } else {
                // The downloader sets this flag for the length of its work, so two passes never
                // download from the same device at once.
                if (cervello.isDownloading()) {
                    LOG.info("Cervello is in use... waiting until complete.");
                } else {
                    LOG.info("Cervello detected.. attempting to grab GPS data.");
                    CervelloGPSDataDownloader gpsDownloader = new CervelloGPSDataDownloader(cervello, rskFile);
                    gpsDownloader.download();
                }
            }

            // Check periodically until we are told to break
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                LOG.info(e.getMessage());
                isRunnable = false;
                // Restores the interrupt status that catching the exception cleared, so code
                // further up the thread can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void close() {
        isRunnable = false;
    }
}
