package com.jalrivio.ruskin.common.exceptions;

/**
 * <p>
 * This is the class that all Ruskin-specific parse exceptions should extend.
 * </p>
 * 
 */
public class ParseException extends Exception {

	public ParseException(final String msg) {
		// A checked exception, so every parse method must declare or handle it.
		super(msg);
	}

}
