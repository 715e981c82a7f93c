package com.jalrivio.ruskin.common.salesforce;

/**
 * Raised when a Salesforce request can't be made or its answer can't be used. Unchecked: callers
 * that can report it catch it, the others let it end their job.
 */
public class SalesforceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SalesforceException(String message) {
		super(message);
	}

	public SalesforceException(String message, Throwable cause) {
		super(message, cause);
	}
}
