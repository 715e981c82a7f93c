package com.jalrivio.ruskin.common.validation;

import com.jalrivio.ruskin.common.Severity;

/**
 * Checked exception to be thrown when a critical status is encountered (e.g. critical validation errors).
 *
 */
public class StatusException extends Exception
{
	private static final long serialVersionUID = 5617495179258528314L;
	private final Severity severity;

	public StatusException(String message, Severity severity)
	{
		super(message);
		this.severity = severity;
	}

	public Status getStatus()
	{
		// Rebuilds a Status on each call, so a null severity passed to the constructor fails here
		// with NullPointerException.
		return new Status(getMessage(), severity);
	}

}
