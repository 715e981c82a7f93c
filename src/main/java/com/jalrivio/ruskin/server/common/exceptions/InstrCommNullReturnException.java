/*
 * InstrCommException subtype built from a caller's message; catching the parent also catches it.
 */
package com.jalrivio.ruskin.server.common.exceptions;

public class InstrCommNullReturnException extends InstrCommException {

	private static final long serialVersionUID = -4874618050097072472L;

	public InstrCommNullReturnException(String string) {
		super(string);
	}

}
