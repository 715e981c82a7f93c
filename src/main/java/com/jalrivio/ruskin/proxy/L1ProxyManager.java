/*
 * Turns logger1 server events into client instrument models held in the shared local registry. A
 * single instance is built when the class loads, and its constructor registers it as a listener,
 * so events reach it from then on. On an add, the isFactory parameter picks a factory or logger
 * model, which is initialised, given its generated service name, marked local and connected,
 * registered, and then started. Removal and end-of-initialisation events find the instrument by
 * service name in the same registry.
 */
package com.jalrivio.ruskin.proxy;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.server.events.logger1.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.logger1.ServerEvent;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;
import com.jalrivio.ruskin.ui.core.factory.ClientFactoryModel;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;

import java.net.MalformedURLException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Listens for logger1 server broadcast events and keeps the local instrument
 * registry in step with the instruments that are added and removed.
 */
public class L1ProxyManager implements IServerBroadcastEventListener {

    /**
     * Logger for the class
     */
    private static final Logger LOG = Logger.getLogger(L1ProxyManager.class);

    /**
     * Singleton instance of the class
     */
    private static final L1ProxyManager INSTANCE = new L1ProxyManager();

    /**
     * Gets the singleton instance of the class
     */
    public static L1ProxyManager getInstance() {
        return INSTANCE;
    }


    /**
     * A registry of instruments
     */
    private final InstrumentRegistry instrumentregistry = (InstrumentRegistry) LocalInstrumentManager.getSingleton()
            .getRegistry();

    /**
     * Constructor for the class
     */
    public L1ProxyManager() {
        LOG.info("Starting " + this.getClass().getSimpleName());
        // The constructor is public, so any other instance built also registers itself and
        // receives the same events.
        ServerEvent.getListenerManager().addListenerObject(this);
    }
    
    @Override
    public void instrumentAdded(final L1ServerModel server, final Map<String, Object> instrumentParameters) {
        LOG.info("Instrument added");
        IInstrument instrument = null;
        try {
            // A missing key counts as false; a value that is not a Boolean would raise a
            // ClassCastException, which neither catch handles.
            Boolean isFactory = (Boolean) instrumentParameters.getOrDefault("isFactory", false);
            if (isFactory) {
                instrument = new ClientFactoryModel(server, instrumentParameters);
            } else {
                instrument = new ClientLoggerModel(server, instrumentParameters);
            }
            instrument.initialise(); 
            LOG.debug("connecting to " + instrument.getInstrumentNameSerialNumberIdentifier());
            String serviceName = instrument.generateServiceName();
            instrument.setServiceName(serviceName);
            LOG.info("***** Setting (" + instrument.getModel() + " " + instrument.getSerialID() + ") ");
            instrument.setLocal(true);
            instrument.setConnected(true);
            instrument.setConnectionTime(System.currentTimeMillis());
            // The instrument is registered before startup runs, so if startup throws one of the
            // caught exceptions the instrument stays in the registry.
            instrumentregistry.addInstrument(
                    instrument);
            // The initialising flag is changed only when the parameters carry that key.
            if (instrumentParameters.containsKey("isInitialising")){
                instrument.setisInitialising((boolean) instrumentParameters.get("isInitialising"));
            }
            instrument.startup();
        } catch (MalformedURLException e) {
            LOG.error(e.getMessage());
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void instrumentFinishedInitialisation(String serviceName) {
        // Unknown service names are ignored without logging.
        IInstrument instr = instrumentregistry.getInstrumentByServiceName(serviceName);
        if (instr != null) {
            instr.setisInitialising(false);
        }
    }
    
    @Override
    public void instrumentRemoved(final String serviceName) {
        LOG.info("Trying to remove <" + serviceName + ">");
        IInstrument instrument = instrumentregistry.getInstrumentByServiceName(serviceName);
        if (instrument != null) {
            instrumentregistry.removeInstrument(instrument);
        } else {
            LOG.warn("Instrument with serviceName <" + serviceName + "> was not in registry and could not be removed");
        }
    }

    public void shutdown() {
        // Only logs; the listener registration stays in place.
        LOG.info("Shutdown called on BridgeManager");
        
    }

}
