/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A WorkOrderLine__c record.
 */
public class WorkOrderLine__c extends SObject {

	public String getPressureRating__c() {
		return (String) get("PressureRating__c");
	}

	public void setPressureRating__c(String value) {
		set("PressureRating__c", value);
	}
	public String getProductCode__c() {
		return (String) get("ProductCode__c");
	}

	public void setProductCode__c(String value) {
		set("ProductCode__c", value);
	}
	public String getProductName__c() {
		return (String) get("ProductName__c");
	}

	public void setProductName__c(String value) {
		set("ProductName__c", value);
	}
	public RecordType getRecordType() {
		return (RecordType) get("RecordType");
	}

	public void setRecordType(RecordType value) {
		set("RecordType", value);
	}
}
