/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A KFactor__c record.
 */
public class KFactor__c extends SObject {

	public Boolean getAvailable__c() {
		return (Boolean) get("Available__c");
	}

	public void setAvailable__c(Boolean value) {
		set("Available__c", value);
	}
	public String getComment__c() {
		return (String) get("Comment__c");
	}

	public void setComment__c(String value) {
		set("Comment__c", value);
	}
	public java.util.Calendar getCreatedDate() {
		return (java.util.Calendar) get("CreatedDate");
	}

	public void setCreatedDate(java.util.Calendar value) {
		set("CreatedDate", value);
	}
	public Boolean getDefault__c() {
		return (Boolean) get("Default__c");
	}

	public void setDefault__c(Boolean value) {
		set("Default__c", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public String getPartNumber__c() {
		return (String) get("PartNumber__c");
	}

	public void setPartNumber__c(String value) {
		set("PartNumber__c", value);
	}
	public String getValue__c() {
		return (String) get("Value__c");
	}

	public void setValue__c(String value) {
		set("Value__c", value);
	}
}
