package com.jalrivio.ruskin.server.common.exceptions;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;

/**
 * Class used to pass an xml-rpc exception back to the client with a severity.
 * 
 *
 */
public class RBRXmlRpcException extends RBRInstrumentException {

	private static final long serialVersionUID = -6675194397850879519L;
	
	private final Severity severity;
	
	public enum Severity {
		FATAL,
		ERROR,
		WARNING
	}
	
	/**
	 * A null severity makes getSeverity throw NullPointerException.
	 */
	public RBRXmlRpcException(final Severity severity, final String message) {
		super(message);
		this.severity = severity;
	}
	
	/**
	 * Returns the severity of the exception.
	 *
	 * @return the exception severity
	 */
	@Override
	public String getSeverity() {
		return severity.name();
	}
}
