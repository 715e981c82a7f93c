/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A Account record.
 */
public class Account extends SObject {

	public Boolean getCalibration_Facility__c() {
		return (Boolean) get("Calibration_Facility__c");
	}

	public void setCalibration_Facility__c(Boolean value) {
		set("Calibration_Facility__c", value);
	}
	public String getCertificate_Footer__c() {
		return (String) get("Certificate_Footer__c");
	}

	public void setCertificate_Footer__c(String value) {
		set("Certificate_Footer__c", value);
	}
	public byte[] getCertificate_Logo__c() {
		return (byte[]) get("Certificate_Logo__c");
	}

	public void setCertificate_Logo__c(byte[] value) {
		set("Certificate_Logo__c", value);
	}
	public String getCertificate_Page_Size__c() {
		return (String) get("Certificate_Page_Size__c");
	}

	public void setCertificate_Page_Size__c(String value) {
		set("Certificate_Page_Size__c", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public Double getTemperature_Tolerance__c() {
		return (Double) get("Temperature_Tolerance__c");
	}

	public void setTemperature_Tolerance__c(Double value) {
		set("Temperature_Tolerance__c", value);
	}
}
