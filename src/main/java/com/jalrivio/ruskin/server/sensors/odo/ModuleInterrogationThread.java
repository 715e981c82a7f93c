/*
 * Supplies the optode settings for the shared module interrogation thread by overriding two of its
 * hooks. One hook returns a fixed list of five module addresses to search, and the other accepts
 * only the four DO2_RBR_ODO channels named in the switch.
 */
package com.jalrivio.ruskin.server.sensors.odo;

import com.jalrivio.ruskin.data.logger2.SupportingModuleList;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;

/**
 * Class that interrogates for the optode modules.
 * 
 */
public class ModuleInterrogationThread extends AbstractModuleInterrogationThread {

	/**
	 * Addresses 4 and 5 are left out. The same array instance is handed out on every call to
	 * getSearchAddresses.
	 */
	private final ModuleAddress[] searchAddress = new ModuleAddress[] { ModuleAddress.ADDRESS_1, ModuleAddress.ADDRESS_2, ModuleAddress.ADDRESS_3,
			ModuleAddress.ADDRESS_6, ModuleAddress.ADDRESS_7 };

	public ModuleInterrogationThread(ICoreInstrument _parent, String _port, L2CommandHandler _commandhandler, IFSMModel _fsm) {
		super(_parent, _port, _commandhandler, _fsm);
	}

	@Override
	protected ModuleAddress[] getSearchAddresses() {
		return searchAddress;
	}

	@Override
	protected boolean isChannelValidForModule(SupportingModuleList channel) {
		// Case labels fall through, so each of the four listed channels reaches the single return
		// true, and every other channel hits default and is rejected.
		switch (channel) {
			case DO2_RBR_ODO_CORRECTED_PHASE:
			case DO2_RBR_ODO_UNCOMP_CONC:
			case DO2_RBR_ODO_COMP_CONC:
			case DO2_RBR_ODO_SATURATION:
				return true;
			default:
				return false;

		}
	}

}
