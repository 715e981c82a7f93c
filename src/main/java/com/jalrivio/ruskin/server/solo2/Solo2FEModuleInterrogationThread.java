/*
 * Probes a fixed list of module address blocks for attached sensors. search walks each block from
 * its start to its end address. Before each readFromLogger it sets the inherited moduleAddress,
 * currentAddress and offset fields. A communication error skips only that address. After all
 * blocks it signals that interrogation is complete. The derived channel step is an empty override,
 * so this thread adds no derived channels.
 */
package com.jalrivio.ruskin.server.solo2;

import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.FEModuleInterrogationThread;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;

import org.apache.log4j.Logger;

public class Solo2FEModuleInterrogationThread extends FEModuleInterrogationThread {
	private final static Logger LOG = Logger.getLogger(Solo2FEModuleInterrogationThread.class);
	
	/**
	 * Blocks are searched in this order; getSearchAddresses returns this shared array.
	 */
	private final static ModuleAddress[] SEARCH_ADDRESS = new ModuleAddress[] { 
		ModuleAddress.ADDRESS_1,
		ModuleAddress.ADDRESS_2,
		ModuleAddress.ADDRESS_3,
		ModuleAddress.ADDRESS_5,
		ModuleAddress.ADDRESS_6,
		ModuleAddress.ADDRESS_7,
		ModuleAddress.ADDRESS_8,
		ModuleAddress.SL3_SERIAL};
	
	public Solo2FEModuleInterrogationThread(ICoreInstrument instrument,
			String port, L2CommandHandler commandhandler, IFSMModel fsm) {
		super(instrument, port, commandhandler, fsm);
	}

	@Override
	protected void addDerivedChannels() {
		
	}
	
	@Override
	protected ModuleAddress[] getSearchAddresses() {
		return SEARCH_ADDRESS;
	}
	
	/**
	 * Queries each {@link ModuleAddress} of every digit within if any sensors are present
	 */
	@Override
	protected void search() {
		for (ModuleAddress addressBlock : getSearchAddresses()) {		
			// Shutdown is checked only between blocks, so a block that has started is walked to
			// its end.
			if (shutdown) {
				return;
			}
			
			for (moduleAddress = addressBlock.getStartAddress(); moduleAddress <= addressBlock.getEndAddress(); ++moduleAddress)
			{
				// Offset within the block, e.g. 2 for the third address of a block.
				moduleAddressDifferenceFromBase = moduleAddress - addressBlock.getStartAddress();
				currentAddress = moduleAddress;
							
				try {
					readFromLogger();
				} catch (InstrCommException e) {
					LOG.error(e.getMessage());
					// Moves to the next address without the pause.
					continue;
				}
				
				try 
				{
					// A 1 ms pause between addresses.
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					LOG.error(e.getMessage());
				}
			}
		}
		
		// Reached only without shutdown; an early return skips the completion notice.
		sendInterrogationComplete();
	}
}
