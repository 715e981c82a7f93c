package com.jalrivio.ruskin.server.logger2.revg;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2DataDownloadThread;

/**
 * Download thread for Revolution G (RevG)
 */
public class RevGDataDownloadThread extends L2DataDownloadThread {
    /**
     * <p>
     * Constructor of Revolution G logger download thread.
     * </p>
     *
     * @param instrument instrument to download from.
     * @param properties properties of the requested download.
     */
    public RevGDataDownloadThread(ICoreInstrument instrument, DownloadProperties properties) {
        super(instrument, properties);
    }

    /**
     * Replaces the generic processing with the RevG-specific downloader; the downloader thread is
     * started here, as soon as it is created.
     */
    @Override
    protected void setupDataProcessor() {
        this.downloader = new RevGProcessDownload(this.instrument, this.properties);
        this.downloader.start();
    }
}
