package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.command.ChannelCommand;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.PCBACommand;
import com.jalrivio.ruskin.server.logger3.FEModuleInterrogationThread;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;

import java.util.Map;

/**
 * Front-end module interrogation thread for Gen4 instruments.
 * 
 */
public class Gen4FEModuleInterrogationThread extends FEModuleInterrogationThread {

	private CommandTransport commandTransport;
	
	/**
	 * Initializes a new instance of the {@link Gen4FEModuleInterrogationThread} class.
	 * 
	 * @param instrument        the Instrument object
	 * @param serialPortName    the name of the serial port in use
	 * @param commands          the command handler to be used
	 * @param fsm				the Instruments Finite State Machine
     * @param commandTransport  the command transport
	 */
	public Gen4FEModuleInterrogationThread(final ICoreInstrument instrument, final String serialPortName, final L2CommandHandler commands, final IFSMModel fsm, 
			final CommandTransport commandTransport) {
		
		super(instrument, serialPortName, commands, fsm);
		this.commandTransport = commandTransport;
	}

	///////////////////////////////////////////////////////////////////
	// Overridden Parent Methods
	///////////////////////////////////////////////////////////////////
	
	@Override
	protected Map<String, String> discover() throws InstrCommException {
		
		// PCBAs may be queried for
		if (this.supportsPcbaDiscover()) {
			// Discovery is addressed at super.currentAddress, which the parent thread maintains.
			return PCBACommand.discovery(this.commandTransport, super.currentAddress);
		}
		
		// ... or channel links
		return ChannelCommand.discovery(this.commandTransport, super.currentAddress);
	}

	/**
	 * Tests whether the instrument supports PCBA discovery: Gen3.5
	 * firmware newer than 2.0.1.
	 * 
     * @return whether or not discovery of PCBAs is supported
	 */
	private boolean supportsPcbaDiscover() {
		// The version comparison is strict, so version 2.0.1 itself falls back to channel
		// discovery, and any firmware other than Gen3.5 always does.
		if (!instrument.getFirmwareType().isGeneration3_5() ||
				!instrument.getFirmwareVersion().isNewerThan(FirmwareVersion.of("2.0.1"))) {
			return false;
		}
		return true;
	}
}
