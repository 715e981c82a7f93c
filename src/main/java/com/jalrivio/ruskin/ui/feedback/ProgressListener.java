package com.jalrivio.ruskin.ui.feedback;

/**
 * Receives progress of a transfer: the bytes transferred so far and the total.
 */
@FunctionalInterface
public interface ProgressListener {

    /**
     * totalRead is the running count of bytes transferred so far, and totalBytes is the total.
     */
    public void transferred(long totalRead, long totalBytes);
}
