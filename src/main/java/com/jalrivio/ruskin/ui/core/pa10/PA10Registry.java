/*
 * Holds the PA-10 instruments in a synchronized set, posting a PA10 added or removed event through
 * a new EventManager only when the add or remove changes the set; a duplicate add or a missing
 * remove only logs a warning. Lookups scan linearly and return the first instrument whose
 * name-serial identifier or service name equals the key, else null.
 */
package com.jalrivio.ruskin.ui.core.pa10;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.PA10InstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.instrument.PA10InstrumentRemovedEvent;
import com.jalrivio.ruskin.ui.core.Registry;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * A registry for the PA10 instruments. Instruments that have been added to the 
 * instrument tree are stored in this class's set
 */
public class PA10Registry implements Registry {
    private static final Logger LOG = Logger
            .getLogger(PA10Registry.class);

    /**
     * Duplicates and removals are judged by the instruments' equals and hashCode, so an equal
     * instance removes the held one.
     */
    private final Set<IInstrument> pA10Instruments = new HashSet<IInstrument>();
    
    @Override
    public synchronized void addInstrument(IInstrument instrument) {
        if (!pA10Instruments.add(instrument)) {
            LOG.warn("PA10 add failed, exists in registry.");
        } else {
            EventManager eventManager = new EventManager();
            eventManager.post(new PA10InstrumentAddedEvent(this, instrument));
        }
    }

    @Override
    public synchronized IInstrument getInstrument(String key) {
        for (IInstrument instrument : pA10Instruments) {
            if (instrument.getInstrumentNameSerialNumberIdentifier().equals(key)) {
                return instrument;
            }
        }
        return null;
    }

    @Override
    public synchronized IInstrument getInstrumentByServiceName(String serviceName) {
        // PA10ClientModel returns its model name as its service name, so for those instruments
        // this lookup matches on that name.
        for (IInstrument instrument : pA10Instruments) {
            if (instrument.getServiceName().equals(serviceName)) {
                return instrument;
            }
        }
        return null;
    }

    @Override
    public synchronized void removeInstrument(IInstrument instrument) {
        if (!pA10Instruments.remove(instrument)) {
            LOG.warn("PA10 remove failed.");
        } else {
            EventManager eventManager = new EventManager();
            eventManager.post(new PA10InstrumentRemovedEvent(this, instrument));
        }
    }

}
