/*
 * Passes only AnnotationSaveEvent objects from onNext to save; every other event reaching this
 * subscriber through a publisher is ignored without error.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

/**
 * Interface for subscribing to annotation save events.
 */
@FunctionalInterface
public interface AnnotationSaveEventSubscriber extends EventSubscriber {
    void save(AnnotationSaveEvent event);

    @Override
    default void onNext(EventObject event) {
        if (event instanceof AnnotationSaveEvent) {
            save((AnnotationSaveEvent) event);
        }
    }
}
