package com.jalrivio.ruskin.server.solo3;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.solo2.Solo2FEModuleInterrogationThread;

import java.util.Map;

/**
 * This class has been added to handle hardware specific differences during
 * front end interrogation.
 * 
 * If a configured module exists with an address of 240 or above, it is added
 * to the front end card list as is and no further derived channels are added.
 * 
 * Otherwise, if a serial channel 3 module is present, a disabled virtual
 * ODO saturation module is added.
 *
 */
@SuppressWarnings({ "PMD.LooseCoupling", "PMD.AvoidInstantiatingObjectsInLoops", })
public class FEModuleInterrogationThread extends Solo2FEModuleInterrogationThread {
	
	/**
	 * Constructor
	 * 
	 * @param instr		The instrument interrogated
	 * @param portName	The port used
	 */
	public FEModuleInterrogationThread(ICoreInstrument instr, String portName, L2CommandHandler commandHandler,  IFSMModel fsm) {
		super(instr, portName, commandHandler, fsm);
	}
	
	@Override
	protected void addDerivedChannels() {
		// A configured module at address 240 or above goes into the card list unchanged, and the
		// method returns at once, so no virtual saturation module is added alongside it.
		for (AbstractFEModule fem : this.instrument.getDescription().getConfiguredModules()) {
			if (fem.getAddress() >= 240) {
				this.frontEndCardsList.add(fem);
				return;
			}
		}
		
		// Only the first serial channel 3 module counts; the return after adding prevents a second
		// virtual module at address 240.
		for (AbstractFEModule fem : this.frontEndCardsList) {
			if (fem.getType().equals(ModuleType.SL3_SERIAL_CH3)) {
				// The virtual module takes address 240 so a later interrogation finds it through
				// the configured-module check above.
				AbstractFEModule supportingModule = new Module(240, ModuleType.LOGGER_DERIVED);
				supportingModule.setChannel(new L2FactoryChannel(L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION.getKey()));
				// The saturation channel is created disabled and stays off unless it is enabled
				// somewhere else.
				supportingModule.getChannel().setIsEnabled(false);
				this.frontEndCardsList.add(supportingModule);
				return;
			}
		}		
	}
	
	@Override
	protected Map<String,String> discover() throws InstrCommException {
		return processMap(super.discover());
	}
	
	/*
	 * Maps module types reported with SL2 type strings to their SL3 equivalents.
	 */
	private Map<String,String> processMap(Map<String,String> map) {
		// An empty map has no "T" entry, and the get calls below would throw on null without this
		// check.
		if (map.isEmpty()) {
			return map;
		}
		// Only the "T" entry is rewritten, in place, so the caller sees the mapped type string; a
		// type not listed here passes through unchanged.
		if (map.get("T").equals(ModuleType.SL2_DUET_T.getTypeString())) {
			map.put("T", ModuleType.SL3_DUET_T.getTypeString());
		} else if (map.get("T").equals(ModuleType.SL2_T.getTypeString())) {
			map.put("T", ModuleType.SL3_T.getTypeString());
		} else if (map.get("T").equals(ModuleType.SL2_CPU_T.getTypeString())) {
			map.put("T", ModuleType.SL3_CPU_T.getTypeString());
		}
		return map;
	}
}
