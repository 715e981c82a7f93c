package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * The Cervello winch controller did not answer; the message says what failed.
 */
@Topic(topic = "com/jalrivio/ruskin/events/winch/cervello/DISCONNECTED")
public final class CervelloNotConnectedEvent extends EventObject
{
    private final String message;

    public CervelloNotConnectedEvent(Object source, String message)
    {
        super(source);
        // The message text is stored as given; nothing here checks for null or empty text.
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
