package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.winch.Winch;

/**
 * Marker type to indicate that a response has been received from a particular Winch.
 */
@Topic(topic = "com/jalrivio/ruskin/events/winch/data/RECEIVED")
public final class WinchDataReceivedEvent extends WinchEvent {
    
    /**
     * This topic is the same one used by WinchCommunicatorDataReceivedEvent, so subscribers to
     * either event type may receive both.
     */
    private final String data;
    
    /**
     * Convenience form that uses the winch itself as the event source.
     */
    public WinchDataReceivedEvent(final Winch winch, final String data) {
        this(winch, winch, data);
    }

    /**
     * Creates a new {@code WinchDataReceivedEvent} {@link Topic} to all subscribers of
     * {@link WinchDataReceivedEvent}s.
     * 
     * @param source
     *            the source
     * @param winch
     *            the winch from which {@code data} came
     * @param data
     *            a raw {@link String} representing a response from a Winch
     */
    public WinchDataReceivedEvent(final Object source, final Winch winch, final String data) {
        // This order is required because Java must call super before assigning fields.
        super(source, winch);
        this.data = data;
    }

    public String getData() {
        return this.data;
    }
}
