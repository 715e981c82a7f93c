/*
 * Routes PanEvent objects from onNext to pan, so a publisher can send mixed events and this
 * subscriber ignores the rest.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

/**
 * Interface for subscribing to pan events.
 */
@FunctionalInterface
public interface PanEventSubscriber extends EventSubscriber {
    @Override
    default void onNext(EventObject event) {
        if (event instanceof PanEvent) {
            pan((PanEvent) event);
        }
    }

    void pan(PanEvent event);
}
