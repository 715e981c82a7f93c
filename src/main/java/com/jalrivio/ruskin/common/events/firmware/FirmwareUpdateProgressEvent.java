package com.jalrivio.ruskin.common.events.firmware;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * Progress of a firmware update, in percent.
 */
@Topic(topic = "com/jalrivio/ruskin/events/firmwareupdate/percent/CHANGED")
public final class FirmwareUpdateProgressEvent extends EventObject
{
    private final int progress;

    public FirmwareUpdateProgressEvent(Object source, int progress)
    {
        super(source);
        // Stored as given; nothing here clamps it to the 0 to 100 range that a percentage implies.
        this.progress = progress;
    }

    public int getProgress()
    {
        return progress;
    }
}
