/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

/**
 * The description of an object: its fields and record types.
 */
public class DescribeSObjectResult {

	private final String name;
	private final Field[] fields;
	private final RecordTypeInfo[] recordTypeInfos;

	public DescribeSObjectResult(String name, Field[] fields, RecordTypeInfo[] recordTypeInfos) {
		this.name = name;
		this.fields = fields.clone();
		this.recordTypeInfos = recordTypeInfos.clone();
	}

	public String getName() {
		return name;
	}

	/**
	 * This stub hands out a copy, so changing the returned array leaves the result unchanged; the
	 * API's generated getter returns its own array.
	 */
	public Field[] getFields() {
		return fields.clone();
	}

	public RecordTypeInfo[] getRecordTypeInfos() {
		return recordTypeInfos.clone();
	}
}
