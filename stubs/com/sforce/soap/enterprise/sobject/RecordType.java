/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A RecordType record.
 */
public class RecordType extends SObject {

	public String getDeveloperName() {
		return (String) get("DeveloperName");
	}

	public void setDeveloperName(String value) {
		set("DeveloperName", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public String getSobjectType() {
		return (String) get("SobjectType");
	}

	public void setSobjectType(String value) {
		set("SobjectType", value);
	}
}
