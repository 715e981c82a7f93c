package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.winch.Winch;

/**
 * Marker type to indicate that a raw string representing information from a particular Winch has been
 * received.
 */
@Topic(topic = "com/jalrivio/ruskin/events/winch/data/RECEIVED")
public final class WinchCommunicatorDataReceivedEvent extends WinchEvent {
    
    /**
     * The string is kept exactly as received, with no trimming or parsing.
     */
    private final String data;
    
    public WinchCommunicatorDataReceivedEvent(final Object source, final Winch winch, final String data) {
        super(source, winch);
        this.data = data;
    }

    /**
     * The winch serves as both the event source and the winch the data came from.
     */
    public WinchCommunicatorDataReceivedEvent(final Winch winch, final String data) {
        // This calls winch methods on nothing, so a null winch is simply passed on as both
        // arguments.
        this(winch, winch, data);
    }
    
    public String getData() {
        return this.data;
    }
}
