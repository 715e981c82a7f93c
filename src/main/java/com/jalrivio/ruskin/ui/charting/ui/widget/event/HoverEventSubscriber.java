/*
 * Lets a lambda handle HoverEvent alone: onNext casts matching events to hover and ignores every
 * other event from the publisher.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

/**
 * Interface for subscribing to hover events.
 */
@FunctionalInterface
public interface HoverEventSubscriber extends EventSubscriber {
    void hover(HoverEvent event);

    @Override
    default void onNext(EventObject event) {
        if (event instanceof HoverEvent) {
            hover((HoverEvent) event);
        }
    }
}
