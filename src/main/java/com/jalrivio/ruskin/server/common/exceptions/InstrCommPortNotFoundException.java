package com.jalrivio.ruskin.server.common.exceptions;

/**
 * An exception for a port failure during the instrument communication 
 *
 */
public class InstrCommPortNotFoundException extends Exception {

	/**
	 * Extends Exception directly, so handlers catching InstrCommException do not see it.
	 */
	private static final long serialVersionUID = 3147587845713402019L;

	public InstrCommPortNotFoundException(String string) {
		super(string);
	}

}
