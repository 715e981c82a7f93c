/*
 * Lets a lambda react to AutorangeEvent alone: onNext forwards matching events to autorange and
 * drops all other event types.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

/**
 * Interface for subscribing to autorange events.
 */
@FunctionalInterface
public interface AutorangeEventSubscriber extends EventSubscriber {
    void autorange(AutorangeEvent event);

    @Override
    default void onNext(EventObject event) {
        if (event instanceof AutorangeEvent) {
            autorange((AutorangeEvent) event);
        }
    }
}
