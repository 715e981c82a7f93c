/*
 * Sends only PanEvent instances to pan and ignores every other event.
 */
package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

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
