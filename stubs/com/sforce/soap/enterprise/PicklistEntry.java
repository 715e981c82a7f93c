/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

/**
 * One value of a picklist field.
 */
public class PicklistEntry {

	private final String label;
	private final String value;
	private final boolean active;

	public PicklistEntry(String label, String value, boolean active) {
		this.label = label;
		this.value = value;
		this.active = active;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public boolean isActive() {
		return active;
	}
}
