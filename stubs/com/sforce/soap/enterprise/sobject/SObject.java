/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise.sobject;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A record. Its fields are kept by API name (case-insensitive, as Salesforce treats them); the
 * record types' getters and setters read and write them here.
 */
public class SObject {

	private final Map<String, Object> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private String[] fieldsToNull;
	private String type;

	public SObject() {
		this.type = getClass() == SObject.class ? null : getClass().getSimpleName();
	}

	/**
	 * A record of an object type that has no record class here.
	 */
	public SObject(String type) {
		this.type = type;
	}

	/**
	 * @return the object's API name, e.g. "Instrument2__c"
	 */
	public String getSObjectType() {
		return type;
	}

	public String getId() {
		return (String) get("Id");
	}

	public void setId(String id) {
		set("Id", id);
	}

	/**
	 * @return the fields an update clears
	 */
	public String[] getFieldsToNull() {
		return fieldsToNull == null ? null : fieldsToNull.clone();
	}

	public void setFieldsToNull(String[] fieldsToNull) {
		this.fieldsToNull = fieldsToNull == null ? null : fieldsToNull.clone();
	}

	protected Object get(String name) {
		return fields.get(name);
	}

	protected void set(String name, Object value) {
		fields.put(name, value);
	}

	/**
	 * @return the fields that have been set, by API name
	 */
	public Map<String, Object> getFieldValues() {
		return Collections.unmodifiableMap(fields);
	}

	/**
	 * Sets a field by its API name.
	 */
	public void setField(String name, Object value) {
		set(name, value);
	}

	/**
	 * Reads a field by its API name.
	 */
	public Object getField(String name) {
		return get(name);
	}

	@Override
	public String toString() {
		return type + fields;
	}
}
