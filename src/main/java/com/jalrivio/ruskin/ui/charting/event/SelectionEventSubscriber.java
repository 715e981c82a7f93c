/*
 * Sends only SelectionEvent instances to select and ignores every other event.
 */
package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

@FunctionalInterface
public interface SelectionEventSubscriber extends EventSubscriber {

    @Override
    default void onNext(EventObject event) {
        if (event instanceof SelectionEvent) {
            select((SelectionEvent) event);
        }
    }

    void select(SelectionEvent event);
}
