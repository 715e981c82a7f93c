package com.jalrivio.ruskin.server.instrument.delegate;

import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2DownloadThread;

import java.util.concurrent.ArrayBlockingQueue;

/** A class for coordinating download threads, including their state. */
public class InstrumentDownloader {
    private boolean fullSpeedDownload;
    private String lastReceivedCRC;
    private String downloadFailureMessage = "";
    private IL2DownloadThread downloadThread;
    private ArrayBlockingQueue<ChunkData> downloadBuffer;

    /**
     * Indicates that the download should terminate. This differs from
     * downloadCanceled in that this flag may be reset.
     */
    private boolean stopDownloading = true;

    /** indicates that when/if the download finishes, it should NOT be processed. */
    private volatile boolean downloadCanceled = false;

    public InstrumentDownloader() {
        // no action
    }

    /** Starts a download on the provided thread.
     *
     * @param thread The thread running the download.
     */
    public synchronized void start(IL2DownloadThread thread) {
        // Only checked when assertions are enabled; otherwise a null thread fails on
        // thread.start() after the fields have already been updated.
        assert (thread != null): "Download thread must not be null";
        this.downloadThread = thread;
        // Flags are reset before the thread starts, so the new thread never sees a cancel or stop
        // left over from a previous download.
        this.downloadCanceled = false;
        this.stopDownloading = false;
        thread.start();
    }

    public synchronized void cancelDownload() {
        this.stopDownloading = true;
        // Cancel sets both flags: the download stops and its result must not be processed.
        // stopDownload() sets only the stop flag, leaving the result usable.
        this.downloadCanceled = true;
    }

    public boolean isDownloading() {
        return !this.stopDownloading;
    }

    public boolean didDownloadFail() {
        // Returns false before any download has started, because no thread has been assigned yet.
        return this.downloadThread != null && this.downloadThread.getDownloadFailed();
    }

    public boolean wasDownloadCanceled() {
        return this.downloadCanceled;
    }

    public double getDownloadProgress() throws InstrCommException {
        if (this.downloadThread != null) {
            return this.downloadThread.getDownloadProgress();
        }
        // Before start() there is no thread, so progress and remaining time report 0 instead of
        // throwing.
        return 0;
    }

    public int getDownloadSecondsRemaining() throws InstrCommException {
        if (this.downloadThread != null) {
            return this.downloadThread.reportDownloadSecondsRemaining();
        }
        return 0;
    }

    /** Gets the message regarding a download error.
     *
     * @return The download failure message.
     */
    public String getDownloadFailureMessage() {
        return downloadFailureMessage;
    }

    /** Creates a new download buffer. */
    public void initializeDownloadBuffer() {
        // Capacity 1 means the producer blocks on put until the consumer takes the previous chunk,
        // so at most one chunk waits between download and processing.
        downloadBuffer = new ArrayBlockingQueue<ChunkData>(1);
    }

    public synchronized void stopDownload() {
        this.stopDownloading = true;
    }

    /** Shuts down the download thread. */
    public void shutdown() {
        if (this.downloadThread != null) {
            this.downloadThread.shutdown();
        }
    }

    /** Marks the download as failed, and sets a message.
     *
     * @param message The message detailing the failure.
     */
    public void setDownloadFailed(String message) {
        // The message is kept even when no thread exists, but didDownloadFail() stays false in
        // that case because it reads the flag from the thread.
        this.downloadFailureMessage = message;
        if (this.downloadThread != null) {
            this.downloadThread.setDownloadFailed();
        }
    }

    public ArrayBlockingQueue<ChunkData> getProcessingQueue() {
        return downloadBuffer;
    }

    public boolean isFullSpeedDownload() {
        return fullSpeedDownload;
    }

    public String getLastReceivedCRC() {
        return lastReceivedCRC;
    }

    public boolean isStopDownloading() {
        return stopDownloading;
    }

    public void setStopDownloading(boolean stopDownloading) {
        this.stopDownloading = stopDownloading;
    }

    public void setDownloadCanceled(boolean downloadCanceled) {
        this.downloadCanceled = downloadCanceled;
    }

    public boolean isDownloadCanceled() {
        return downloadCanceled;
    }

    public void setFullSpeedDownload(boolean fullSpeedDownload) {
        this.fullSpeedDownload = fullSpeedDownload;
    }

    public void setLastReceivedCRC(String lastReceivedCRC) {
        this.lastReceivedCRC = lastReceivedCRC;
    }

    public void setDownloadFailureMessage(String downloadFailureMessage) {
        this.downloadFailureMessage = downloadFailureMessage;
    }


    public ArrayBlockingQueue<ChunkData> getDownloadBuffer() {
        return downloadBuffer;
    }

    public void setDownloadBuffer(ArrayBlockingQueue<ChunkData> downloadBuffer) {
        this.downloadBuffer = downloadBuffer;
    }
}
