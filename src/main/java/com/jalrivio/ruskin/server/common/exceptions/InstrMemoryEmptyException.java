/*
 * Checked exception for empty instrument memory, built with or without a message.
 */
package com.jalrivio.ruskin.server.common.exceptions;

public class InstrMemoryEmptyException extends Exception {
	
	private static final long serialVersionUID = -224788115477849379L;

	/**
	 * Leaves the detail message null.
	 */
	public InstrMemoryEmptyException() {
		super();
	}

	public InstrMemoryEmptyException(String string) {
		super(string);
	}

}
