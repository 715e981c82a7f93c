/*
 * Records one firmware update as a FIRMWAREUPDATE diagnostics event, keeping the old and new
 * versions as strings beside the inherited serial and timestamp.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.firmware.version.FirmwareVersion;

public class FirmwareUpdateEvent extends InstrumentEvent
{
    private String oldFirmwareVersion;
    private String newFirmwareVersion;
    
    public FirmwareUpdateEvent()
    {
        eventType = DiagnosticsTableEnum.FIRMWAREUPDATE;
    }
    
    /**
     * Versions are turned into text here through toString, so a null version throws
     * NullPointerException. The bare constructor leaves both versions null.
     */
    public FirmwareUpdateEvent(String serial, long time, FirmwareVersion oldFirmwareVersion, FirmwareVersion newFirmwareVersion)
    {
        eventType = DiagnosticsTableEnum.FIRMWAREUPDATE;
        this.serial = serial;
        this.timeStamp = time;
        this.oldFirmwareVersion = oldFirmwareVersion.toString();
        this.newFirmwareVersion = newFirmwareVersion.toString();
    }

    public String getNewFirmwareVersion()
    {
        return newFirmwareVersion;
    }

    public String getOldFirmwareVersion()
    {
        return oldFirmwareVersion;
    }
}
