/*
 * A base for instrument managers that creates its InstrumentRegistry on the first getRegistry call
 * and returns that same object on every later call. Subclasses supply the rest of
 * IInstrumentManager.
 */
package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.ui.instrument.interfaces.IInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.interfaces.IInstrumentRegistry;

public abstract class InstrumentManager implements IInstrumentManager {
	
	private IInstrumentRegistry registry;
		
	protected InstrumentManager() {}
	
	@Override
	public IInstrumentRegistry getRegistry() {
		// Null here means the registry has not been requested yet on this manager.
		if(this.registry == null) {
			this.registry = new InstrumentRegistry();
		}
		return this.registry;
	}

}
