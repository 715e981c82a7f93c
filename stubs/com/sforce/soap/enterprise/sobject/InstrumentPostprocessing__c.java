/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A InstrumentPostprocessing__c record.
 */
public class InstrumentPostprocessing__c extends SObject {

	public java.util.Calendar getExpiry__c() {
		return (java.util.Calendar) get("Expiry__c");
	}

	public void setExpiry__c(java.util.Calendar value) {
		set("Expiry__c", value);
	}
}
