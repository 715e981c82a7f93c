package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Exception thrown when there's an I/O problem during a communication session.
 */
public class InstrCommIOException extends InstrCommException {

	private static final long serialVersionUID = -4874618050097072472L;

	/**
	 * The code is always empty; callers must tell this case apart by type.
	 */
	public InstrCommIOException(String string) {
		super(string);
	}

}
