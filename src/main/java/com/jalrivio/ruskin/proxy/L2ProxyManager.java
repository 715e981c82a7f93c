/*
 * Builds a client model for each instrument announced by the logger2 server and keeps the shared
 * local registry in step with add, removal and end-of-initialisation events. The class-load
 * singleton registers itself as a listener in its private constructor. On an add, any existing
 * entry under the incoming service name is dropped first, then the server's firmware type chooses
 * the model class, with SOLO_2 and the SL3 family also checking the flavour. The model is
 * initialised, named, flagged, started, and registered only after startup returns.
 */
package com.jalrivio.ruskin.proxy;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.events.logger2.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.logger2.ServerEvent;
import com.jalrivio.ruskin.server.gen4.Gen4ServerModel;
import com.jalrivio.ruskin.server.gen4.asn.AsnServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.UnsupportedInstrumentClientModel;
import com.jalrivio.ruskin.ui.logger2.revg.ClientL2revGModel;
import com.jalrivio.ruskin.ui.model.QuadranteClientModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.model.gen4.asn.AsnClientModel;
import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;
import com.jalrivio.ruskin.ui.model.logger3.ClientL3Model;
import com.jalrivio.ruskin.ui.model.solo3.SL3ClientModel;
import com.jalrivio.ruskin.ui.model.solo3.SL3CodaClientModel;
import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;
import com.jalrivio.ruskin.ui.sensors.SensorClientModel;
import com.jalrivio.ruskin.ui.solo2.Solo2ClientModel;
import com.jalrivio.ruskin.ui.solo2.Solo2rtClientModel;

import java.net.MalformedURLException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Singleton that listens for logger2 server broadcast events and creates the
 * matching client model for each instrument, keeping the local instrument
 * registry in step.
 */
public class L2ProxyManager implements IServerBroadcastEventListener {

    /**
     * Logger for the class
     */
    private static final Logger LOG = Logger.getLogger(L2ProxyManager.class);

    /**
     * Singleton instance of the class
     */
    private static final L2ProxyManager INSTANCE = new L2ProxyManager();

    /**
     * Gets the singleton instance of the class
     */
    public static L2ProxyManager getInstance() {
        return INSTANCE;
    }


    /**
     * A registry of all the instruments that have been found
     */
    private final InstrumentRegistry instrumentregistry = (InstrumentRegistry) LocalInstrumentManager.getSingleton()
            .getRegistry();

    /**
     * Constructor for the class
     */
    private L2ProxyManager() {
        LOG.info("Starting " + this.getClass().getSimpleName());
        ServerEvent.getListenerManager().addListenerObject(this);
    }


    @Override
    public void instrumentAdded(final IL2ServerModel server, final Map<String, Object> instrumentParameters) {
        // Drops an old entry under the same name first, so a reconnecting instrument does not
        // leave a duplicate behind.
        removeStaleInstrument((String) instrumentParameters.get("serviceName"));
        IInstrument instrument = null;
        try {
            // Firmware types not listed here fall through to the unsupported model instead of
            // failing.
            switch (server.getDescription().getFirmwareType()) {
                case L2:
                case SOLO_T:
                case SOLO_DO:
                case SOLO_D:
                case SOLO_D_TIDE:
                case SOLO_D_WAVE:
                case SOLO_D_10HZ:
                case SOLO_D_20HZ:
                case SOLO_D_40HZ:
                case SOLO_D_4HZ:
                case SOLO_T_INT:
                case L2_REV_C_EASY:
                    instrument = new ClientL2Model(server, instrumentParameters);
                    break;
                case SOLO_2:
                    // For SOLO_2 the flavour parameter must be present, because its isRealtime
                    // call is made without a null check.
                    L2Flavour flavour = (L2Flavour) instrumentParameters.get("flavour");
                    // Realtime units outside factory mode get the realtime model; in factory mode
                    // they get it only when simulated. isSimulated is read only in factory mode,
                    // thanks to short-circuiting, and unboxing a missing value there would throw a
                    // NullPointerException.
                    if (flavour.isRealtime() && (!RuntimeOptions.isFactory() || (boolean) instrumentParameters.get("isSimulated"))) {
                        instrument = new Solo2rtClientModel(server, instrumentParameters);
                    } else if (flavour.isRealtime() && isSolo2SensorFirmware(FirmwareVersion.of(instrumentParameters.get("firmware").toString()))) {
                        instrument = new SensorClientModel(server, instrumentParameters);
                    } else {
                        instrument = new Solo2ClientModel(server, instrumentParameters);
                    }
                    break;
                case L2_REVG:
                    instrument = new ClientL2revGModel(server, instrumentParameters);
                    break;
                case L3:
                    instrument = new ClientL3Model(server, instrumentParameters);
                    break;
                case SL3:
                case SL3_SERIAL:
                case SL3_WB_RADIOMETER:
                case SL3_WINBONDMEMORY_SERIAL:
                case SL3_WINBONDMEMORY:
                    // The SL3 family splits on the realtime flavour alone, with no factory or
                    // firmware check.
                    L2Flavour solo3Flavour = (L2Flavour) instrumentParameters.get("flavour");
                    if (solo3Flavour.isRealtime()) {
                        instrument = new SL3CodaClientModel(server, instrumentParameters);
                    } else {
                        instrument = new SL3ClientModel(server, instrumentParameters);
                    }
                    break;
                case L3_5:
                case SL4:
                case SL4_1MB:
                case L4:
                    // These types require the server to be a Gen4ServerModel; any other server
                    // type raises a ClassCastException here.
                    instrument = new Gen4ClientModel((Gen4ServerModel) server, instrumentParameters);
                    break;
                case SENSOR_ODO:
                case SENSOR_ALTI:
                    instrument = new SensorClientModel(server, instrumentParameters);
                    break;
                case TRIDENTE_SENSOR:
                case CODA_CHLA:
                case CODA_TU:
                    instrument = new OpticalClientModel(server, instrumentParameters);
                    break;
                case QUADRANTE_SENSOR:
                    instrument = new QuadranteClientModel(server, instrumentParameters);
                    break;
                case CODA_OPH:
                    instrument = new OpHClientModel((Gen4ServerModel) server, instrumentParameters);
                    break;
                case ASN:
                    // ASN needs an AsnServerModel; the same cast rule applies.
                    instrument = new AsnClientModel((AsnServerModel) server, instrumentParameters);
                    break;
                default:
                    instrument = new UnsupportedInstrumentClientModel(server, instrumentParameters);
                    break;
            }
            instrument.initialise();
            LOG.debug(String.format("Connecting to %s", instrument.getInstrumentNameSerialNumberIdentifier()));
            String serviceName = instrument.generateServiceName();
            instrument.setServiceName(serviceName);
            LOG.debug(String.format("***** Setting ( %s)", instrument.getSerialID()));
            // The initialising flag is set before startup, so startup already sees it.
            if (instrumentParameters.containsKey("isInitialising")) {
                instrument.setisInitialising((boolean) instrumentParameters.get("isInitialising"));
            }
            instrument.setLocal(true);
            instrument.setConnected(true);
            instrument.setConnectionTime(System.currentTimeMillis());

            // Startup comes before registration, so an instrument whose startup throws one of the
            // caught exceptions never reaches the registry.
            instrument.startup();
            instrumentregistry.addInstrument(instrument);

        } catch (MalformedURLException e) {
            // Failures are only logged; any entry dropped by removeStaleInstrument stays removed.
            LOG.error(e.getMessage());
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void instrumentFinishedInitialisation(String serviceName, boolean isSupported) {
        IInstrument instr = instrumentregistry.getInstrumentByServiceName(serviceName);
        if (instr != null) {
            // Both the supported flag and the end of initialisation come from this one event;
            // unknown names are ignored.
            instr.setIsSupported(isSupported);
            instr.setisInitialising(false);
        }
    }

    @Override
    public void instrumentRemoved(final String serviceName) {
        LOG.info("Trying to remove <" + serviceName + ">");
        // Lookup and removal both go through the service name, which must match the one the model
        // generated when it was added.
        IInstrument instrument = instrumentregistry.getInstrumentByServiceName(serviceName);
        if (instrument != null) {
            instrumentregistry.removeInstrument(instrument);
        } else {
            LOG.warn("Instrument with serviceName <" + serviceName + "> was not in registry and could not be removed");
        }
    }

    private void removeStaleInstrument(final String serviceName) {
        // A missing serviceName parameter skips the stale check altogether.
        if (serviceName == null) {
            return;
        }
        IInstrument stale = instrumentregistry.getInstrumentByServiceName(serviceName);
        if (stale != null) {
            LOG.warn("Removing stale registry entry <" + serviceName + "> before adding the new connection");
            instrumentregistry.removeInstrument(stale);
        }
    }

    public void shutdown() {
        // Only logs; the listener registration stays in place.
        LOG.info("Shutdown called on BridgeManager");
    }
    
    protected static boolean isSolo2SensorFirmware(FirmwareVersion running) {
        // Strictly newer: exactly 3.120 returns false, so such units fall back to the Solo2 model.
        return running.isNewerThan(FirmwareVersion.of("3.120"));
    }
}
