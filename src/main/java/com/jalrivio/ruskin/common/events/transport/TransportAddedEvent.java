package com.jalrivio.ruskin.common.events.transport;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.server.transports.ITransport;

/**
 * Contains information about a transport which has been added. Listeners interested in transport addition may
 * listen for events with topic 'com/jalrivio/ruskin/events/transport/ADDED'.
 */
@Topic(topic = "com/jalrivio/ruskin/events/transport/ADDED")
public final class TransportAddedEvent extends TransportEvent {

        /**
         * Constructor.
         *
         * @param pSource    the object on which this event initially occurred
         * @param pTransport the transport which was added
         */
            public TransportAddedEvent(final Object pSource, final ITransport pTransport) {
                // The added transport is held by the base class, and the topic annotation routes
                // this event to ADDED listeners.
                super(pSource, pTransport);
            }

    }
