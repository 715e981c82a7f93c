/*
 * Checked exception that carries only a message and no cause.
 */
package com.jalrivio.ruskin.server.instrument.firmware;

public class L2FirmwareException extends Exception{

	private static final long serialVersionUID = 1L;

	public L2FirmwareException(String s) {
		super(s);
	}
}
