/*
 * Records one download from an instrument as a DOWNLOAD diagnostics event, storing its size and
 * duration as doubles next to the inherited serial and start time.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

public class DownloadEvent extends InstrumentEvent
{
    private double  downloadSize, downloadDuration;

    public DownloadEvent()
    {
        eventType = DiagnosticsTableEnum.DOWNLOAD;
    }
    
    /**
     * The long size is widened to double, and the Double duration is unboxed, so a null duration
     * throws NullPointerException.
     */
    public DownloadEvent(String serial, long timestarted, long size, Double duration)
    {
        eventType = DiagnosticsTableEnum.DOWNLOAD;
        this.serial = serial;
        timeStamp = timestarted;
        downloadSize = size;
        downloadDuration = duration;
    }

    public double getDownloadDuration()
    {
        return downloadDuration;
    }

    public double getDownloadSize()
    {
        return downloadSize;
    }
    
}
