/*
 * Sends only ResizeEvent instances to resize, so a lambda can serve as the subscriber.
 */
package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

@FunctionalInterface
public interface ResizeEventSubscriber extends EventSubscriber  {
    
    @Override
    default void onNext(EventObject event) {
        if (event instanceof ResizeEvent) {
            resize((ResizeEvent) event);
        }
    }
    
    void resize(ResizeEvent event);
    
}
