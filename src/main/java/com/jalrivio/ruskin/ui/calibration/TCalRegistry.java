/*
 * Holds the set of known TCal instruments and posts an added or removed event through a new
 * EventManager for each change. One instance is created on the first getSingleton call, and the
 * set is created on first use by getInstruments. Lookups by service name scan the set and return
 * null when nothing matches or the set was never created. Adding a duplicate or removing an absent
 * instrument only logs a warning and posts no event.
 */
package com.jalrivio.ruskin.ui.calibration;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.tcal.TCalInstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.tcal.TCalInstrumentRemovedEvent;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Registry class to hold TCals
 *
 */
public class TCalRegistry implements ITCalRegistry {
    private static final Logger LOG = Logger.getLogger(TCalRegistry.class);
    private static ITCalRegistry singleton;

    public static ITCalRegistry getSingleton() {
        if (singleton == null) {
            singleton = new TCalRegistry();
        }
        return singleton;
    }

    /**
     * Membership goes by the instruments' equals and hashCode; ClientTCalModel overrides neither,
     * so two wrappers of one server model count as different entries.
     */
    private Set<ITCalInstrument> instruments;

    private TCalRegistry() {
    }

    @Override
    public void addTCal(ITCalInstrument tcal) {
        // add returns false when an equal instrument is already present, which is how duplicates
        // are detected.
        boolean added = getInstruments().add(tcal);

        if (added) {
            LOG.info("TCal Instrument added to registry");
            EventManager eventMgr = new EventManager();
            eventMgr.post(new TCalInstrumentAddedEvent(this, tcal));
        } else {
            LOG.warn("Instrument not added to registry - already present");
        }
    }

    @Override
    public ITCalInstrument[] getAllTCalInstances() {
        // The array follows the HashSet's iteration order, which is unspecified; an empty registry
        // gives an empty array.
        return getInstruments().toArray(new ITCalInstrument[getInstruments().size()]);
    }

    @Override
    public ITCalInstrument getInstrument(String instrName) {
        // Reads the field directly so that a lookup never creates the set.
        if (instruments != null) {
            for (ITCalInstrument instrument : instruments) {
                if (instrument.getServiceName().equals(instrName)) {
                    return instrument;
                }
            }
        }
        return null;
    }

    /**
     * Returns the instrument corresponding to the service name associated with
     * it.
     *
     * @param serviceName the service name of the instrument
     * @return the matching instrument  (assumes service names are unique)
     */
    public ITCalInstrument getInstrumentByServiceName(String serviceName) {
        if (instruments == null) {
            return null;
        }
        for (ITCalInstrument tcal : instruments) {
            if (tcal.getServiceName().equals(serviceName)) {
                return tcal;
            }
        }
        return null;
    }

    private Set<ITCalInstrument> getInstruments() {
        if (instruments == null) {
            instruments = new HashSet<ITCalInstrument>();
        }
        return instruments;
    }

    @Override
    public void removeTCal(ITCalInstrument tcal) {
        LOG.info("Attempting to remove instrument from registry");
        // remove returns false when the instrument is absent, and then no removed event is posted.
        boolean removed = getInstruments().remove(tcal);

        if (removed) {
            LOG.info("Removal of instrument from registry was accomplished");
            new EventManager().post(new TCalInstrumentRemovedEvent(this, tcal));
        } else {
            LOG.warn("Unable to remove instrument from registry");
        }
    }
}
