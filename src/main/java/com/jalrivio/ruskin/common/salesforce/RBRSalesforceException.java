package com.jalrivio.ruskin.common.salesforce;

/**
 * A Salesforce record of the program's own data is missing or inconsistent (as opposed to a
 * failure to reach Salesforce).
 */
public class RBRSalesforceException extends SalesforceException {

	private static final long serialVersionUID = 1L;

	public RBRSalesforceException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace stays with this exception.
	 */
	public RBRSalesforceException(String message, Throwable cause) {
		super(message, cause);
	}
}
