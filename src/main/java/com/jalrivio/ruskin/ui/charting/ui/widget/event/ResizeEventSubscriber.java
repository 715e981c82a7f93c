/*
 * Forwards events that are ResizeEvent instances to resize and ignores the rest, so one publisher
 * can feed mixed event types to it.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

/**
 * Interface for subscribing to resize events.
 */
@FunctionalInterface
public interface ResizeEventSubscriber extends EventSubscriber {
    @Override
    default void onNext(EventObject event) {
        if (event instanceof ResizeEvent) {
            resize((ResizeEvent) event);
        }
    }

    void resize(ResizeEvent event);
}
