/*
 * Forwards only DoubleClickEvent to click; a ClickEvent does not match, since neither event class
 * extends the other.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

/**
 * Interface for subscribing to double click events.
 */
public interface DoubleClickEventSubscriber extends EventSubscriber {
    void click(DoubleClickEvent event);

    @Override
    default void onNext(EventObject event) {
        if (event instanceof DoubleClickEvent) {
            click((DoubleClickEvent) event);
        }
    }
}
