/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A ServiceAction__c record.
 */
public class ServiceAction__c extends SObject {

	public String getComments__c() {
		return (String) get("Comments__c");
	}

	public void setComments__c(String value) {
		set("Comments__c", value);
	}
	public java.util.Calendar getEffective_Date__c() {
		return (java.util.Calendar) get("Effective_Date__c");
	}

	public void setEffective_Date__c(java.util.Calendar value) {
		set("Effective_Date__c", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public Boolean getQuiet__c() {
		return (Boolean) get("Quiet__c");
	}

	public void setQuiet__c(Boolean value) {
		set("Quiet__c", value);
	}
	public String getResolution__c() {
		return (String) get("Resolution__c");
	}

	public void setResolution__c(String value) {
		set("Resolution__c", value);
	}
	public String getService_Detail__c() {
		return (String) get("Service_Detail__c");
	}

	public void setService_Detail__c(String value) {
		set("Service_Detail__c", value);
	}
	public String getState__c() {
		return (String) get("State__c");
	}

	public void setState__c(String value) {
		set("State__c", value);
	}
	public String getType__c() {
		return (String) get("Type__c");
	}

	public void setType__c(String value) {
		set("Type__c", value);
	}
}
