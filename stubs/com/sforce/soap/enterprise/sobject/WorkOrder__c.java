/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A WorkOrder__c record.
 */
public class WorkOrder__c extends SObject {

	public Account getAccount__r() {
		return (Account) get("Account__r");
	}

	public void setAccount__r(Account value) {
		set("Account__r", value);
	}
	public Contact getContact__r() {
		return (Contact) get("Contact__r");
	}

	public void setContact__r(Contact value) {
		set("Contact__r", value);
	}
	public java.util.Calendar getCreatedDate() {
		return (java.util.Calendar) get("CreatedDate");
	}

	public void setCreatedDate(java.util.Calendar value) {
		set("CreatedDate", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public RecordType getRecordType() {
		return (RecordType) get("RecordType");
	}

	public void setRecordType(RecordType value) {
		set("RecordType", value);
	}
}
