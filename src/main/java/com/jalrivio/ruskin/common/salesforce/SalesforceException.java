package com.jalrivio.ruskin.common.salesforce;

/**
 * Raised when a Salesforce request can't be made or its answer can't be used. A ConnectionException, so
 * callers that wrap connection calls catch both with one clause.
 */
public class SalesforceException extends com.sforce.ws.ConnectionException {

	private static final long serialVersionUID = 1L;

	public SalesforceException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so the underlying failure still shows in stack traces and logs.
	 */
	public SalesforceException(String message, Throwable cause) {
		super(message, cause);
	}
}
