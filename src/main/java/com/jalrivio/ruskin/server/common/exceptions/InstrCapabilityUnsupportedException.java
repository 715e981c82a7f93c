package com.jalrivio.ruskin.server.common.exceptions;

/**
 * An exception for the failed attempt to access capability 
 *
 */
public class InstrCapabilityUnsupportedException extends InstrCapabilityException {

	private static final long serialVersionUID = 5956404833994547545L;

	/**
	 * The capability name is inserted as given; null prints as "null" in the message.
	 */
	public InstrCapabilityUnsupportedException(String capability) {
		super("Instrument does not support the " + capability + " capability");
	}
}
