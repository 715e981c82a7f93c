package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

/**
 * Interface for subscribing to annotation save events.
 */
@FunctionalInterface
public interface AnnotationSaveEventSubscriber extends EventSubscriber {
    void move(AnnotationMoveEvent event);

    @Override
    default void onNext(EventObject event) {
        // Reacts to AnnotationMoveEvent, not AnnotationSaveEvent, so save events do not reach
        // move.
        if (event instanceof AnnotationMoveEvent) {
            move((AnnotationMoveEvent) event);
        }
    }
}
