package com.jalrivio.ruskin.common.events.transport;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.server.transports.ITransport;

/**
 * Contains information about an instrument transport system which has been removed. Listeners interested in transport
 * removal may listen for events with topic 'com/jalrivio/ruskin/events/transport/REMOVED'.
 */
@Topic(topic = "com/jalrivio/ruskin/events/transport/REMOVED")
public final class TransportRemovedEvent extends TransportEvent {

    /**
     * Constructor.
     *
     * @param pSource    the object on which this event initially occurred
     * @param pTransport the transport which has been removed
     */
        public TransportRemovedEvent(final Object pSource, final ITransport pTransport) {
        // The removed transport is held by the base class, and the topic annotation routes this
        // event to REMOVED listeners.
        super(pSource, pTransport);
    }

}
