/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

import com.sforce.soap.enterprise.QueryResult;

/**
 * A Calibration__c record.
 */
public class Calibration__c extends SObject {

	public String getApprover__c() {
		return (String) get("Approver__c");
	}

	public void setApprover__c(String value) {
		set("Approver__c", value);
	}
	public QueryResult getAttachments() {
		return (QueryResult) get("Attachments");
	}

	public void setAttachments(QueryResult value) {
		set("Attachments", value);
	}
	public String getC0__c() {
		return (String) get("C0__c");
	}

	public void setC0__c(String value) {
		set("C0__c", value);
	}
	public String getC1__c() {
		return (String) get("C1__c");
	}

	public void setC1__c(String value) {
		set("C1__c", value);
	}
	public String getC2__c() {
		return (String) get("C2__c");
	}

	public void setC2__c(String value) {
		set("C2__c", value);
	}
	public String getC3__c() {
		return (String) get("C3__c");
	}

	public void setC3__c(String value) {
		set("C3__c", value);
	}
	public String getC4__c() {
		return (String) get("C4__c");
	}

	public void setC4__c(String value) {
		set("C4__c", value);
	}
	public String getC5__c() {
		return (String) get("C5__c");
	}

	public void setC5__c(String value) {
		set("C5__c", value);
	}
	public String getC6__c() {
		return (String) get("C6__c");
	}

	public void setC6__c(String value) {
		set("C6__c", value);
	}
	public String getC7__c() {
		return (String) get("C7__c");
	}

	public void setC7__c(String value) {
		set("C7__c", value);
	}
	public String getCalibrationEquation__c() {
		return (String) get("CalibrationEquation__c");
	}

	public void setCalibrationEquation__c(String value) {
		set("CalibrationEquation__c", value);
	}
	public java.util.Calendar getCalibration_date__c() {
		return (java.util.Calendar) get("Calibration_date__c");
	}

	public void setCalibration_date__c(java.util.Calendar value) {
		set("Calibration_date__c", value);
	}
	public String getChannel__c() {
		return (String) get("Channel__c");
	}

	public void setChannel__c(String value) {
		set("Channel__c", value);
	}
	public Channel__c getChannel__r() {
		return (Channel__c) get("Channel__r");
	}

	public void setChannel__r(Channel__c value) {
		set("Channel__r", value);
	}
	public java.util.Calendar getDate_stored_in_logger__c() {
		return (java.util.Calendar) get("Date_stored_in_logger__c");
	}

	public void setDate_stored_in_logger__c(java.util.Calendar value) {
		set("Date_stored_in_logger__c", value);
	}
	public String getDescription__c() {
		return (String) get("Description__c");
	}

	public void setDescription__c(String value) {
		set("Description__c", value);
	}
	public String getFacility__c() {
		return (String) get("Facility__c");
	}

	public void setFacility__c(String value) {
		set("Facility__c", value);
	}
	public java.util.Calendar getIssueDate__c() {
		return (java.util.Calendar) get("IssueDate__c");
	}

	public void setIssueDate__c(java.util.Calendar value) {
		set("IssueDate__c", value);
	}
	public Boolean getKApplied__c() {
		return (Boolean) get("KApplied__c");
	}

	public void setKApplied__c(Boolean value) {
		set("KApplied__c", value);
	}
	public String getK__c() {
		return (String) get("K__c");
	}

	public void setK__c(String value) {
		set("K__c", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public String getOperator__c() {
		return (String) get("Operator__c");
	}

	public void setOperator__c(String value) {
		set("Operator__c", value);
	}
	public String getRecordTypeId() {
		return (String) get("RecordTypeId");
	}

	public void setRecordTypeId(String value) {
		set("RecordTypeId", value);
	}
	public String getStage__c() {
		return (String) get("Stage__c");
	}

	public void setStage__c(String value) {
		set("Stage__c", value);
	}
}
