/*
 * Checked exception thrown by MarketingDao when saving or removing a marketing image fails,
 * carrying the SQL or database cause.
 */
package com.jalrivio.ruskin.marketing;

@SuppressWarnings("WeakerAccess")
public class MarketingException extends Exception {

	private static final long serialVersionUID = 8212342624609932577L;

	public MarketingException(final String errorMessage, final Throwable cause) {
		super(errorMessage, cause);
	}

	public MarketingException(final String errorMessage) {
		super(errorMessage);
	}

}
