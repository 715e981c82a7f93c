/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A PCBA__c record.
 */
public class PCBA__c extends SObject {

	public Double getBaseAddress__c() {
		return (Double) get("BaseAddress__c");
	}

	public void setBaseAddress__c(Double value) {
		set("BaseAddress__c", value);
	}
	public String getFW_type__c() {
		return (String) get("FW_type__c");
	}

	public void setFW_type__c(String value) {
		set("FW_type__c", value);
	}
	public String getFW_version__c() {
		return (String) get("FW_version__c");
	}

	public void setFW_version__c(String value) {
		set("FW_version__c", value);
	}
	public String getInstrument2__c() {
		return (String) get("Instrument2__c");
	}

	public void setInstrument2__c(String value) {
		set("Instrument2__c", value);
	}
	public Boolean getJunked__c() {
		return (Boolean) get("Junked__c");
	}

	public void setJunked__c(Boolean value) {
		set("Junked__c", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public String getPart_number__c() {
		return (String) get("Part_number__c");
	}

	public void setPart_number__c(String value) {
		set("Part_number__c", value);
	}
	public String getRevision__c() {
		return (String) get("Revision__c");
	}

	public void setRevision__c(String value) {
		set("Revision__c", value);
	}
}
