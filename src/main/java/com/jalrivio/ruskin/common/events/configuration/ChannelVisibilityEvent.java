/*
 * Announces that channel visibility was updated for one device, named by its serial ID; the serial
 * ID is the only payload and has no setter.
 */
package com.jalrivio.ruskin.common.events.configuration;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/configuration/channel/visibility/UPDATED")
public class ChannelVisibilityEvent extends EventObject
{
    private String serialID;

    public ChannelVisibilityEvent(Object source, String serialID)
    {
        super(source);
        this.serialID = serialID;
    }

    public String getSerialID()
    {
        return serialID;
    }


}
