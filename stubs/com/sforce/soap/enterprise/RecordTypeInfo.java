/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

/**
 * A record type of a described object.
 */
public class RecordTypeInfo {

	private final String name;
	private final String recordTypeId;

	public RecordTypeInfo(String name, String recordTypeId) {
		this.name = name;
		this.recordTypeId = recordTypeId;
	}

	public String getName() {
		return name;
	}

	public String getRecordTypeId() {
		return recordTypeId;
	}
}
