/*
 * Sends only HoverEvent instances to hover, so a lambda can serve as the subscriber.
 */
package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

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
