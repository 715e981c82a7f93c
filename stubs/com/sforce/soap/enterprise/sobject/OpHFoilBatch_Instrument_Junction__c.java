/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A OpHFoilBatch_Instrument_Junction__c record.
 */
public class OpHFoilBatch_Instrument_Junction__c extends SObject {

	public OpHFoilBatch__c getOpHFoilBatch__r() {
		return (OpHFoilBatch__c) get("OpHFoilBatch__r");
	}

	public void setOpHFoilBatch__r(OpHFoilBatch__c value) {
		set("OpHFoilBatch__r", value);
	}
}
