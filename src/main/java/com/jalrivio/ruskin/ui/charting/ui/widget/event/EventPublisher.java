package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Simple publisher to subscribe to events.
 */
public interface EventPublisher {
    public static final Logger LOG = Logger.getLogger(EventPublisher.class);
    
    /**
     * @return the current set of subscribers for the {@link EventPublisher}
     */
    Set<EventSubscriber> getSubscribers();

    /**
     * Publishes to subscribers an issued event.
     *
     * @param event
     *            base event which will take subclasses
     */
    default void publish(EventObject event) {
        // The outer catch covers failures in getSubscribers or the iteration itself, such as
        // concurrent modification.
        try {
            for (EventSubscriber subscriber : getSubscribers()) {
                // Each subscriber is isolated, so one that throws does not stop delivery to the
                // rest. Errors are not caught.
                try {
                    subscriber.onNext(event);
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

    }

    /**
     * Adds the subscriber to the set of subscribers of the {@link EventPublisher}
     * 
     * @param subscriber
     *            the subscriber to add
     */
    default void subscribe(EventSubscriber subscriber) {
        // The returned set must be mutable; a set without duplicates ignores a second subscription
        // of the same subscriber.
        getSubscribers().add(subscriber);
    }

    /**
     * Removes the subscriber from the set of subscribers of the {@link EventPublisher}
     * 
     * @param subscriber
     *            the subscriber to remove
     */
    default void unsubscribe(EventSubscriber subscriber) {
        getSubscribers().remove(subscriber);
    }
}
