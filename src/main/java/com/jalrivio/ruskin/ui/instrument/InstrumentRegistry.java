/*
 * Keeps the set of known instruments and announces changes to it through EventManager events.
 * Adding posts an InstrumentAddedEvent only when the instrument was not already in the set.
 * Removal shuts down and drops ordinary instruments and always posts an InstrumentRemovedEvent.
 * Winch clients are handled on a separate path that leaves the set untouched. Lookups scan the set
 * linearly and return null when nothing matches. Set membership depends on the instruments' own
 * equals and hashCode.
 */
package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchRemovedEvent;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.winch.WinchClientModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.instrument.interfaces.IInstrumentRegistry;
import com.jalrivio.ruskin.ui.pages.logger3.factory.InstrumentPage;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A RBR instrument registry implementation.
 */
public class InstrumentRegistry implements IInstrumentRegistry {

    private static final Logger LOG = Logger.getLogger(InstrumentPage.class);
    private final Set<IInstrument> instruments = new HashSet<IInstrument>();

    @Override
    public final void addInstrument(IInstrument instrument) {
        LOG.trace("Attempting to add instrument to registry");
        // HashSet.add returns false for an instrument already present, so a duplicate gets an
        // error log and no event.
        if (instruments.add(instrument)) {
            // A fresh EventManager is built for each post, and the registry holds none.
            EventManager eventManager = new EventManager();
            eventManager.post(new InstrumentAddedEvent(this, instrument));
        } else {
            LOG.error("Instrument not added to registry - already present");
        }
    }

    @Override
    public IInstrument getInstrument(String instrName) {
        for (IInstrument instrument : instruments) {
            String registryInstrumentName = instrument.getServiceName();
            // Both names are reduced to plain text and compared ignoring case, so "CTD" matches
            // "ctd". The first match in set order wins.
            if (StringUtilities.toPlainText(registryInstrumentName).equalsIgnoreCase(
                    StringUtilities.toPlainText(instrName))) {
                return instrument;
            }
        }
        return null;
    }

    public IInstrument getInstrumentByServiceName(String serviceName) {
        for (IInstrument instr : instruments) {
            // Unlike getInstrument, this lookup is exact and case-sensitive.
            if (instr.getServiceName().equals(serviceName)) {
                return instr;
            }
        }
        return null;
    }

    @Override
    public Set<IInstrument> getInstruments() {
        // Returns the live backing set, so changes made through it bypass the add and remove
        // events.
        return this.instruments;
    }

    @Override
    public final void removeInstrument(IInstrument instrument) {
        // If Winch Model is a client, we should also remove the winch.
        if (instrument instanceof WinchClientModel) {
            removeWinch((WinchClientModel) instrument);
            return;
        }

        // All local instruments can be shutdown when removed.
        if (instruments.remove(instrument)) {
            LOG.info("Instrument removed from the registry.");
            instrument.shutdown();
        } else {
            LOG.error("Instrument not found in the registry.");
        }

        // Posted whether or not the instrument was found, after any shutdown has run.
        EventManager eventManager = new EventManager();
        eventManager.post(new InstrumentRemovedEvent(this, instrument));

    }

    private void removeWinch(WinchClientModel winchClientModel) {
        LOG.info("Instrument is WinchClientModel. Trying to remove the Winch.");
        EventManager eventManager = new EventManager();
        // The removal event is posted before the winch is disconnected.
        eventManager.post(new WinchRemovedEvent(this, winchClientModel.getWinch()));
        winchClientModel.getWinch().disconnect();
    }

}
