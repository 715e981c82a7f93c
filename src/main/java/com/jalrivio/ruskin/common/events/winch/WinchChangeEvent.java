package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.winch.Winch;

/**
 * Marker type to indicate that a {@link Winch} has changed and should be updated.
 */
@Topic(topic = "com/jalrivio/ruskin/events/winch/CHANGED")
public final class WinchChangeEvent extends WinchEvent {
    
    /**
     * Creates a new {@code WinchChangeEvent} with the given {@code source} and {@code winch} stored in the superclass
     * {@link WinchEvent} for use as a {@link Topic} to all subscribers of {@link WinchChangeEvent}s indicating that
     * the given {@code winch} should be updated.
     * 
     * @param source
     *            the source
     * @param winch
     *            the winch that should be updated
     */
    public WinchChangeEvent(final Object source, final Winch winch) {
        // This event adds no state of its own; everything a subscriber reads comes from the
        // superclass.
        super(source, winch);
    }
}
