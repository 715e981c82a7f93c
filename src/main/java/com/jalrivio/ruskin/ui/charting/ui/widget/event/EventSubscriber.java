package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Basic {@link EventSubscriber} to get notifications about events to subscribe to.
 */
@FunctionalInterface
public interface EventSubscriber extends EventListener {
    
    /**
     * Notify this {@link EventSubscriber} about next occurring {@link EventObject}
     * 
     * @param event
     */
    void onNext(EventObject event);
}
