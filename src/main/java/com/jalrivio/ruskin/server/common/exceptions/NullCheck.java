/*
 * Throws an unchecked RuntimeException carrying the message when the object is null.
 */
package com.jalrivio.ruskin.server.common.exceptions;

public class NullCheck {
	public static void check(Object objectToCheck, String message) {
		if (objectToCheck == null) throw new RuntimeException(message);
	}
}
