/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A OpHFoilBatch__c record.
 */
public class OpHFoilBatch__c extends SObject {

	public Double getPKa__c() {
		return (Double) get("PKa__c");
	}

	public void setPKa__c(Double value) {
		set("PKa__c", value);
	}
	public String getSupplier_Sensor_Code__c() {
		return (String) get("Supplier_Sensor_Code__c");
	}

	public void setSupplier_Sensor_Code__c(String value) {
		set("Supplier_Sensor_Code__c", value);
	}
	public String getSupplier_Serial_Number__c() {
		return (String) get("Supplier_Serial_Number__c");
	}

	public void setSupplier_Serial_Number__c(String value) {
		set("Supplier_Serial_Number__c", value);
	}
}
