/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A Contact record.
 */
public class Contact extends SObject {

	public Account getAccount() {
		return (Account) get("Account");
	}

	public void setAccount(Account value) {
		set("Account", value);
	}
	public String getFirstName() {
		return (String) get("FirstName");
	}

	public void setFirstName(String value) {
		set("FirstName", value);
	}
	public String getLastName() {
		return (String) get("LastName");
	}

	public void setLastName(String value) {
		set("LastName", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}

	public Boolean getRuskin_Calibration__c() {
		return (Boolean) get("Ruskin_Calibration__c");
	}

	public void setRuskin_Calibration__c(Boolean value) {
		set("Ruskin_Calibration__c", value);
	}
	public Boolean getRuskin_Developer__c() {
		return (Boolean) get("Ruskin_Developer__c");
	}

	public void setRuskin_Developer__c(Boolean value) {
		set("Ruskin_Developer__c", value);
	}
	public Boolean getRuskin_Factory__c() {
		return (Boolean) get("Ruskin_Factory__c");
	}

	public void setRuskin_Factory__c(Boolean value) {
		set("Ruskin_Factory__c", value);
	}
	public Boolean getRuskin_QA__c() {
		return (Boolean) get("Ruskin_QA__c");
	}

	public void setRuskin_QA__c(Boolean value) {
		set("Ruskin_QA__c", value);
	}
	public String getRuskin_Username__c() {
		return (String) get("Ruskin_Username__c");
	}

	public void setRuskin_Username__c(String value) {
		set("Ruskin_Username__c", value);
	}
	public byte[] getSignature__c() {
		return (byte[]) get("Signature__c");
	}

	public void setSignature__c(byte[] value) {
		set("Signature__c", value);
	}
}
