/*
 * Reads port text that matches a regular expression. A null from the port is thrown as
 * InstrCommNullReturnException instead of being returned.
 */
package com.jalrivio.ruskin.server.gps;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.portio.IPortIO;

public class GPSCommandHandler {

	protected IPortIO portIO;

	public GPSCommandHandler(IPortIO portIO) {
		this.portIO = portIO;
	}

	/**
	 * Locks this handler, which is the same monitor PhysicalGPS holds around its read loop, so
	 * reads through one handler run one at a time.
	 */
	public synchronized String readValueFromRXBuffer(String expressioin, final int timeout) throws InstrCommNullReturnException {
		return receiveRegExp(expressioin, timeout);
	}
	
	private String receiveRegExp(String regexp, final int timeout) throws InstrCommNullReturnException {

		String response = portIO.readRegExp(regexp, timeout);
		
		if(response == null) {
			throw new InstrCommNullReturnException("Null return from portIO");
		}
		return response;
	}
}
