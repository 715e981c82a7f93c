/*
 * Lets a lambda handle only AnnotationMoveEvent: onNext casts matching events and passes them to
 * move, and it ignores every other EventObject a publisher sends.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

/**
 * Interface for subscribing to Annotation move events.
 */
@FunctionalInterface
public interface AnnotationMoveEventSubscriber extends EventSubscriber {
    void move(AnnotationMoveEvent event);

    @Override
    default void onNext(EventObject event) {
        if (event instanceof AnnotationMoveEvent) {
            move((AnnotationMoveEvent) event);
        }
    }
}
