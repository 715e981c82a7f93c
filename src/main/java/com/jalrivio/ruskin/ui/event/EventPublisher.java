/*
 * Lets an implementing type broadcast events to a subscriber set it supplies: publish hands each
 * event to every subscriber in turn, while subscribe and unsubscribe edit that same set.
 */
package com.jalrivio.ruskin.ui.event;

import java.util.EventObject;
import java.util.Set;

import org.apache.log4j.Logger;

public interface EventPublisher {

	public static final Logger LOG = Logger.getLogger(EventPublisher.class);

	Set<EventSubscriber> getSubscribers();

	default void publish(final EventObject event) {
		try {
			for (EventSubscriber subscriber : getSubscribers()) {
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

	default void subscribe(final EventSubscriber subscriber) {
		getSubscribers().add(subscriber);
	}

	default void unsubscribe(final EventSubscriber subscriber) {
		getSubscribers().remove(subscriber);
	}
}
