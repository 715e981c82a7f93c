/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A WorkOrder_Instrument_Junction__c record: links an instrument to a work order.
 */
public class WorkOrder_Instrument_Junction__c extends SObject {

	public String getInstrument__c() {
		return (String) get("Instrument__c");
	}

	public void setInstrument__c(String value) {
		set("Instrument__c", value);
	}
	public Instrument2__c getInstrument__r() {
		return (Instrument2__c) get("Instrument__r");
	}

	public void setInstrument__r(Instrument2__c value) {
		set("Instrument__r", value);
	}
	public String getWorkOrder__c() {
		return (String) get("WorkOrder__c");
	}

	public void setWorkOrder__c(String value) {
		set("WorkOrder__c", value);
	}
	public WorkOrder__c getWorkOrder__r() {
		return (WorkOrder__c) get("WorkOrder__r");
	}

	public void setWorkOrder__r(WorkOrder__c value) {
		set("WorkOrder__r", value);
	}
}
