/*
 * Keeps the set of known Wi-Fi instruments and announces changes to it. Adding a new instrument
 * posts an added event. Removing a present instrument shuts it down and then posts a removed
 * event. Every method is synchronized on the registry, so calls from different threads do not
 * interleave. Lookups scan the set in hash order and return the first instrument whose identifier
 * or service name matches, or null.
 */
package com.jalrivio.ruskin.ui.core.wifi;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.WifiInstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.instrument.WifiInstrumentRemovedEvent;
import com.jalrivio.ruskin.ui.core.Registry;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class WIFIRegistry implements Registry {
	private static final Logger LOG = Logger.getLogger(WIFIRegistry.class);
			
	private final Set<IInstrument> wifiInstruments = new HashSet<IInstrument>();

	@Override
	public synchronized void addInstrument(final IInstrument instrument) {
		// Duplicates are judged by the instrument's equals and hashCode. A repeat add only logs a
		// warning and posts no event.
		final boolean status = this.wifiInstruments.add(instrument);
		if(status == false) {
			LOG.warn("WIFI add failed, exists in registry.");
			return; 
		}
		
		// The event is posted while the registry lock is still held.
		final EventManager eventManager = new EventManager();
		eventManager.post(new WifiInstrumentAddedEvent(this,instrument));
	}

	@Override
	public synchronized IInstrument getInstrument(final String name) {
		for(final IInstrument instrument : this.wifiInstruments) {
			// Matches on the combined name and serial identifier, not on the bare model name.
			if(instrument.getInstrumentNameSerialNumberIdentifier().equals(name)) {
				return instrument;
			}
		}
		return null;
	}

	@Override
	public synchronized IInstrument getInstrumentByServiceName(final String serviceName) {
		for(final IInstrument instrument : this.wifiInstruments) {
			if(instrument.getServiceName().equals(serviceName)) {
				return instrument;
			}
		}
		return null;
	}

	@Override
	public synchronized void removeInstrument(final IInstrument instrument) {
		final boolean status = this.wifiInstruments.remove(instrument);
		if(status == false) {
			LOG.warn("WIFI remove failed.");
			return;
		}
		// Only an instrument that was actually in the set is shut down, and this happens before
		// listeners receive the removed event.
		instrument.shutdown();
		
		final EventManager eventManager = new EventManager();
		eventManager.post(new WifiInstrumentRemovedEvent(this,instrument));
	}

}
