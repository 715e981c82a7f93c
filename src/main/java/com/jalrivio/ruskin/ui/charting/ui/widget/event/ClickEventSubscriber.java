/*
 * Narrows onNext to ClickEvent: matching events reach click, and anything else, such as a
 * DoubleClickEvent, is dropped.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

/**
 * Interface for subscribing to click events.
 */
public interface ClickEventSubscriber extends EventSubscriber {
    void click(ClickEvent event);

    @Override
    default void onNext(EventObject event) {
        if (event instanceof ClickEvent) {
            click((ClickEvent) event);
        }
    }
}
