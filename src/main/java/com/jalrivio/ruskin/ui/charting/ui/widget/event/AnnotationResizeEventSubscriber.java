/*
 * Routes only AnnotationResizeEvent objects from a publisher's onNext to resize; other types, and
 * null, fail the instanceof check and are ignored.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

/**
 * Interface for subscribing to annotation resize event.
 */
@FunctionalInterface
public interface AnnotationResizeEventSubscriber extends EventSubscriber {
    @Override
    default void onNext(EventObject event) {
        if (event instanceof AnnotationResizeEvent) {
            resize((AnnotationResizeEvent) event);
        }
    }

    void resize(AnnotationResizeEvent event);
}
