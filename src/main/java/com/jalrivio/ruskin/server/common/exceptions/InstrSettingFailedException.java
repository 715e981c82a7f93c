package com.jalrivio.ruskin.server.common.exceptions;

/**
 * The exception for an instrument function (setting) failure 
 *
 */
public class InstrSettingFailedException extends Exception {

	private static final long serialVersionUID = 1235291956730360227L;
	
	/**
	 * Has no message, so getMessage returns null.
	 */
	public InstrSettingFailedException() {
		super();
	}

	public InstrSettingFailedException(String string) {
		super(string);
	}

}
