/*
 * Downloads each dataset type of an instrument in turn on its own thread, feeding the data to an
 * EasyParseDownloader that is started before the first dataset is requested. The size, chunk,
 * progress and failure fields and the downloadDataset and wait helpers come from
 * L2DataDownloadThread, and the instrument supplies the buffer, description and download state.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.rsk.EasyParseDownloader;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extends L2DataDownloadThread by using an EasyParseDownloader to process the raw data
 * as it is downloaded.
 */

public class L2EasyParseDataDownloadThread extends L2DataDownloadThread {

    private static final Logger LOG = Logger.getLogger(L2EasyParseDataDownloadThread.class);

    public L2EasyParseDataDownloadThread(ICoreInstrument inst, DownloadProperties props) {
        super(inst, props);
    }

    /**
     * Run the download.
     */
    @Override
    public void run() {
        LOG.info("Start download. Bytes size: " + amountOfData);
        instrument.initializeDownloadBuffer();
        setupDataProcessor();

        // The estimate reduces to amountOfData / chunkSize, truncated to an int: for example,
        // 1,000,000 bytes in 4096-byte chunks gives 244.
        downloadTimeRemaining = (int) (((double) amountOfData * 2.0D / (double) chunkSize) * 0.5);
        downloadStarted = System.currentTimeMillis();

        // Copied into an ArrayList so that the removeIf call below can change the standard order.
        List<DownloadDatasetType> downloadOrder = new ArrayList<>(DownloadDatasetType.getStandardDatasetOder());
        if (instrument.getDescription().getSamplingMode().isWaveSampling()) {
            downloadOrder = DownloadDatasetType.getWaveDatasetOder();
        }

        // Incremental downloads leave out the CALBIN00_HEADER dataset.
        if (properties.isIncremental()) {
            downloadOrder.removeIf(t -> t == DownloadDatasetType.CALBIN00_HEADER);
        }

        // Once downloadFailed is set, every remaining dataset is skipped, though the loop still
        // runs to its end.
        for (DownloadDatasetType type : downloadOrder) {
            if (!downloadFailed) {
                downloadDataset(type);
            }
        }

        recordInstrumentUsage(instrument.getSerialID(), downloadStarted, amountOfData, timeElapsed);

        // If the instrument is no longer downloading, the progress is reset and the processor
        // thread is interrupted.
        if (!instrument.isDownloading()) {
            resetDownloadProgress();
            downloader.interrupt();
        }
        // Stored as a fraction, not a percentage: 500 of 1000 bytes gives 0.5.
        downloadProgressPercent = (double) downloadProgressBytes / (double) amountOfData;

        instrument.stopDownload();
        waitForProcessingThreadToFinish();

        long total = System.currentTimeMillis() - downloadStarted;
        LOG.info("*** DOWNLOAD THREAD FINISHED *** Problem: " + downloadFailed + ", total time = " + total + "ms");

        // The baud rate is reverted only for full-speed downloads over a serial link.
        if (instrument.isFullSpeedDownload() && instrument.getLink().equals(Link.SERIAL)) {
            revertBaud();
        }
    }

    @Override
    protected void setupDataProcessor() {
        // Replaces the base processor and starts it here, so it is already running when run()
        // begins calling downloadDataset.
        downloader = new EasyParseDownloader(instrument, properties);
        downloader.start();
    }
}
