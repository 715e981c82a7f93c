package com.jalrivio.ruskin.common.events.firmware;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * Status text of a firmware update.
 */
@Topic(topic = "com/jalrivio/ruskin/events/firmwareupdate/status/CHANGED")
public final class FirmwareUpdateStatusEvent extends EventObject
{
    private final String status;

    public FirmwareUpdateStatusEvent(Object source, String status)
    {
        super(source);
        // The status text is kept as given; null and empty strings are not rejected here.
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }
}
