/*
 * Checked, message-less exception signalling that a description rejected a string key.
 */
package com.jalrivio.ruskin.data.instruments;

public class InvalidKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidKeyException() {
		super();
	}

}
