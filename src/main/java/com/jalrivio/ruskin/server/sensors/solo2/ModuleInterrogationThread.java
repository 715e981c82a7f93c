/*
 * Configures the shared module interrogation thread for the Solo2 model. Four module addresses are
 * searched, and the channel filter returns false for every input, so no channel is ever accepted
 * as valid for a module.
 */
package com.jalrivio.ruskin.server.sensors.solo2;

import com.jalrivio.ruskin.data.logger2.SupportingModuleList;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;

public class ModuleInterrogationThread extends AbstractModuleInterrogationThread {

	/**
	 * Unlike the optode list, address 7 is not searched here.
	 */
	private final ModuleAddress[] searchAddress = new ModuleAddress[] { 
		ModuleAddress.ADDRESS_1,
		ModuleAddress.ADDRESS_2, 
		ModuleAddress.ADDRESS_3,
		ModuleAddress.ADDRESS_6
	};
	
	
	public ModuleInterrogationThread(ICoreInstrument _parent, String _port, L2CommandHandler _commandhandler, IFSMModel _fsm) {
		super(_parent, _port, _commandhandler, _fsm);
	}

	@Override
	protected ModuleAddress[] getSearchAddresses() {
		return searchAddress;
	}

	@Override
	protected boolean isChannelValidForModule(SupportingModuleList channel) {
		return false;
	}
}
