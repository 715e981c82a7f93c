/*
 * Contract for starting or cancelling a writer and polling its progress.
 */
package com.jalrivio.ruskin.data.filewriters;

public interface IRSKFileDataWriter
{
    void start();

    void cancel();

    long getTimeRemaining();

    int getCurrentChunkNumber();

    boolean isAlive();
}
