/*
 * Checked exception carrying only a message, thrown when no job matches an action.
 */
package com.jalrivio.ruskin.serviceactions;

public class ServiceActionException extends Exception {
	private static final long serialVersionUID = -544327733139149442L;

	public ServiceActionException(String message) {
		super(message);
	}
}
