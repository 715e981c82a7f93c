/*
 * Package-private base for the transport added and removed events, storing the ITransport involved
 * alongside the event source for listeners to read.
 */
package com.jalrivio.ruskin.common.events.transport;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.server.transports.ITransport;

/**
 * Abstract representation of a transport-related event.
 */
abstract class TransportEvent extends EventObject {

    private final ITransport transport;

    public TransportEvent(final Object pSource, final ITransport pTransport) {
        super(pSource);
        transport = pTransport;
    }

    public ITransport getTransport() {
        return transport;
    }

}
