package com.jalrivio.ruskin.ui.calibration;

import com.jalrivio.ruskin.server.events.tcal.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.tcal.ServerEvent;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalModel;

import org.apache.log4j.Logger;

/**
 * This class is responsible for listening to services of TCals and ensuring that
 * the association between services and TCals is maintained in a central registry.
 *
 */
public class TCalListener {
    private static final Logger LOG = Logger.getLogger(TCalListener.class);
    private static TCalListener singleton = null;

    public static void initialize() {
        // Repeated calls do nothing, so only one broadcast listener is ever registered.
        if (singleton == null) {
            singleton = new TCalListener();
        }
    }

    private final TCalRegistry instrumentregistry;

    /**
     * Create a TCal Service Listener.
     *
     */
    private TCalListener() {
        // The cast requires this registry to be a TCalRegistry, since getInstrumentByServiceName
        // is defined only there.
        instrumentregistry = (TCalRegistry) com.jalrivio.ruskin.ui.calibration.TCalInstrumentManager.getSingleton().getRegistry();

        // Add listener object with service listener to register, unregister services as they appear / disappear
        LOG.debug("create TCalInstrument service listener");
        ServerEvent.getListenerManager().addListenerObject(new IServerBroadcastEventListener() {

            // Callback we will issue when a service is added (a TCal)
            @Override
            public void instrumentAdded(TCalModel tcalServer) {
                connect(tcalServer);
            }

            // Callback we will issue when a service is removed (A Tcal disconnects)
            @Override
            public void instrumentRemoved(String serviceName) {
                disconnect(serviceName);
            }
        });
    }

    /**
     * Add a tcal to our registry
     * @param server
     */
    private synchronized void connect(TCalModel server) {
        ITCalInstrument instrument = null;
        // Each added service gets a new wrapper. The registry's HashSet compares by identity
        // unless ClientTCalModel overrides equals, so duplicates are not caught.
        instrument = new ClientTCalModel(server);
        LOG.debug("connecting to " + instrument.getServiceName());
        instrumentregistry.addTCal(instrument);
    }

    /**
     * Remove a tcal from our registry
     * @param serviceName
     */
    private synchronized void disconnect(String serviceName) {
        // The service name is the only key, and the first match is removed.
        ITCalInstrument instrument = instrumentregistry.getInstrumentByServiceName(serviceName);
        if (instrument != null) {
            instrumentregistry.removeTCal(instrument);
            // The instrument is removed from the registry before its threads are stopped.
            instrument.instrumentLost();
        } else {
            LOG.warn("Instrument with serviceName <" + serviceName + "> was not in registry and could not be removed");
        }
    }
}
