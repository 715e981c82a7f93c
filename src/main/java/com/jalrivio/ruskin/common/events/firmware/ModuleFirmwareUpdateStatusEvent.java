/*
 * Reports a change in the status of a module firmware update. It carries the update info and an
 * error message; callers without an error use the two-argument constructor.
 */
package com.jalrivio.ruskin.common.events.firmware;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.configuration.json.ModuleFirmwareUpdateInfo;

@Topic(topic = "com/jalrivio/ruskin/events/modulefirmwareupdate/status/CHANGED")
public final class ModuleFirmwareUpdateStatusEvent extends EventObject
{
    /**
     * The empty default means the two-argument constructor yields an empty message rather than
     * null. The three-argument constructor replaces it with whatever it is passed, null included.
     */
    private String errorMessage = "";
    private ModuleFirmwareUpdateInfo info;

    public ModuleFirmwareUpdateStatusEvent(Object source, String errorMessage, ModuleFirmwareUpdateInfo info)
    {
        super(source);
        this.errorMessage = errorMessage;
        this.info = info;
    }

    public ModuleFirmwareUpdateStatusEvent(Object source, ModuleFirmwareUpdateInfo info)
    {
        super(source);
        this.info = info;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public ModuleFirmwareUpdateInfo getInfo()
    {
        return info;
    }
}
