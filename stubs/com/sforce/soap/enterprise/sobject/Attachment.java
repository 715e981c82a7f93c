/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A Attachment record.
 */
public class Attachment extends SObject {

	public byte[] getBody() {
		return (byte[]) get("Body");
	}

	public void setBody(byte[] value) {
		set("Body", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public String getParentId() {
		return (String) get("ParentId");
	}

	public void setParentId(String value) {
		set("ParentId", value);
	}
}
