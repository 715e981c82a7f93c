/*
 * Sends only ZoomSelectionEvent instances to zoomSelection and ignores every other event.
 */
package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

@FunctionalInterface
public interface ZoomSelectionEventSubscriber extends EventSubscriber {

    @Override
    default void onNext(EventObject event) {
        if (event instanceof ZoomSelectionEvent) {
            zoomSelection((ZoomSelectionEvent) event);
        }
    }

    void zoomSelection(ZoomSelectionEvent event);
}
