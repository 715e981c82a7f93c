/*
 * onNext checks the type of each generic event, passes AutorangeEvent instances to autorange, and
 * ignores all others, so a lambda can serve as the subscriber.
 */
package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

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
