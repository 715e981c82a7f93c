/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

/**
 * The outcome of deleting one record.
 */
public class DeleteResult {

	private final String id;
	private final Error[] errors;

	public DeleteResult(String id, Error... errors) {
		this.id = id;
		this.errors = errors.clone();
	}

	public boolean isSuccess() {
		return errors.length == 0;
	}

	public String getId() {
		return id;
	}

	public Error[] getErrors() {
		return errors.clone();
	}
}
