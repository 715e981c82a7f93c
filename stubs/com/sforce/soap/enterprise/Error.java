/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

/**
 * Why a record could not be saved or deleted.
 */
public class Error {

	private final String statusCode;
	private final String message;
	private final String[] fields;

	public Error(String statusCode, String message, String... fields) {
		this.statusCode = statusCode;
		this.message = message;
		// Text here, unlike the generated API, whose getStatusCode returns a StatusCode enum.
		this.fields = fields.clone();
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public String[] getFields() {
		return fields.clone();
	}

	@Override
	public String toString() {
		return statusCode + ": " + message;
	}
}
