/*
 * Keeps a synchronized set of MLM instruments and posts an added or removed event through a new
 * EventManager only when the set actually changes; a duplicate add or a missing remove just logs a
 * warning. Lookups scan the set linearly and return the first instrument whose identifier or
 * service name equals the key, or null. Removal by protocol looks the instrument up by the
 * protocol's instrument name, so that name must equal an instrument's name-serial identifier.
 */
package com.jalrivio.ruskin.ui.core.mlm;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.MLMInstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.instrument.MLMInstrumentRemovedEvent;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class MLMRegistry implements IMLMRegistry {
    private static final Logger LOG = Logger
            .getLogger(MLMRegistry.class);

    /**
     * Membership follows the instruments' equals and hashCode, so an instrument equal to one
     * already held counts as a duplicate.
     */
    private final Set<IInstrument> mlmInstruments = new HashSet<IInstrument>();

    @Override
    public synchronized void addInstrument(IInstrument instrument) {
        if (!mlmInstruments.add(instrument)) {
            LOG.warn("MLM add failed, exists in registry.");
        } else {
            EventManager eventManager = new EventManager();
            eventManager.post(new MLMInstrumentAddedEvent(this, instrument));
        }
    }

    @Override
    public synchronized IInstrument getInstrument(String key) {
        for (IInstrument instrument : mlmInstruments) {
            // HashSet iteration order is unspecified, so if two instruments share a key, which one
            // is returned is not fixed.
            if (instrument.getInstrumentNameSerialNumberIdentifier().equals(key)) {
                return instrument;
            }
        }
        return null;
    }

    @Override
    public synchronized IInstrument getInstrumentByServiceName(String serviceName) {
        if (mlmInstruments != null) {
            for (IInstrument instrument : mlmInstruments) {
                if (instrument.getServiceName().equals(serviceName)) {
                    return instrument;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void removeInstrument(IInstrument instrument) {
        if (!mlmInstruments.remove(instrument)) {
            LOG.warn("MLM remove failed.");
        } else {
            EventManager eventManager = new EventManager();
            eventManager.post(new MLMInstrumentRemovedEvent(this, instrument));
        }
    }

    @Override
    public void removeInstrument(IProtocol protocol) {
        IInstrument instrument = getInstrument(protocol.getInstrumentName());

        removeInstrument(instrument);
    }
}
