package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

/**
 * Sends only ZoomEvent instances to zoom, so a lambda can serve as the subscriber.
 */
@FunctionalInterface
public interface ZoomEventSubscriber extends EventSubscriber {

    @Override
    default void onNext(EventObject event) {
        if (event instanceof ZoomEvent) {
            zoom((ZoomEvent) event);
        }
    }

    void zoom(ZoomEvent event);
}
