/*
 * Wraps the transport service obtained from TransportServiceManager, and reaches the transport,
 * its port I/O, baud rate, name and network status through it. Every accessor goes through
 * getTransportService, so initTransportService must run first. Before that the service field is
 * null, and each transport accessor throws a NullPointerException.
 */
package com.jalrivio.ruskin.server.instrument.delegate;

import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TransportService;
import com.jalrivio.ruskin.server.transports.TransportServiceManager;

import java.io.IOException;

/** Class to handle calls to the transport service. */
public class InstrumentTransport {

    private TransportService transportService;

    public void initTransportService(ITransport transport) {
        // After the first successful call, later calls return early even if they pass a different
        // transport, so the first transport is kept for the life of this object.
        if (transportService != null) {
            return;
        }
        this.transportService = TransportServiceManager.getOrCreate(transport);
    }

    public ITransport getTransport() {
        return getTransportService().getTransport();
    }

    public IPortIO getTransportIO() {
        return getTransport().getPortIO();
    }

    public int getTransportBaud() {
        return getTransport().getBaud();
    }

    public void setTransportBaud(int baud) throws IOException {
        getTransport().setBaud(baud);
    }

    /** Gets the transport service (if initialized).  The transport service must
     * be initialized by calling `initTransportService(ITransport)` before calling this method.
     */
    public TransportService getTransportService() {
        return transportService;
    }

    public String getTransportName() {
        return getTransport().getName();
    }

    /**
     * Returns the transport's name; no separate port value is stored.
     */
    public String getPort() {
        return getTransportName();
    }

    public boolean isConnectedViaNetwork() {
        return getTransport().isConnectedViaNetwork();
    }
}
