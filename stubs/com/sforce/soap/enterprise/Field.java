/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

/**
 * A field of a described object.
 */
public class Field {

	private final String name;
	private final String type;
	private final PicklistEntry[] picklistValues;

	public Field(String name, String type, PicklistEntry[] picklistValues) {
		this.name = name;
		this.type = type;
		this.picklistValues = picklistValues.clone();
	}

	public String getName() {
		return name;
	}

	/**
	 * @return "string", "double", "boolean", "datetime", "base64", "reference" or "picklist"
	 */
	public String getType() {
		// Text here, unlike the generated API, whose getType returns a FieldType enum.
		return type;
	}

	public PicklistEntry[] getPicklistValues() {
		return picklistValues.clone();
	}
}
