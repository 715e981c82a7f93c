package com.jalrivio.ruskin.rsk;

/**
 * Used to return a download status to the download manager
 * 
 *
 */
public class DownloadStatus {
    private int datasetId;
    private final String datasetLabel;
    private String message;
    /** This is set to false as soon as {@link #setProcessingIncomplete()} is called */
    private boolean processingSuccessful = true;
    /** This is set to false through {@link #setDownloadSuccessful(boolean)} */
    private boolean downloadSuccessful = true;

    /**
     * datasetId stays 0 until setDatasetId is called.
     */
    public DownloadStatus(String label) {

        datasetLabel = label;
    }

    public int getDatasetId() {
        return datasetId;
    }

    public String getDatasetLabel() {
        return datasetLabel;
    }

    public String getMessage() {
        return message;
    }

    public boolean isDownloadSuccessful() {
        return downloadSuccessful;
    }

    /** Returns true if ALL chunks processed successfully */
    public boolean isProcessingSuccessful() {
        return processingSuccessful;
    }

    /**
     * Returns true if ALL chunks downloaded successfully AND ALL processed successfully
     */
    public boolean isSuccessful() {
        // Both flags start true, so a new status counts as successful until a failure is recorded.
        if (isProcessingSuccessful() && isDownloadSuccessful()) { return true; }
        return false;
    }

    public void setDatasetId(int id) {
        datasetId = id;
    }

    public void setDownloadSuccessful(boolean bool) {
        downloadSuccessful = bool;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void setProcessingIncomplete() {
        processingSuccessful = false;
    }

}
