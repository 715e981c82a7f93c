package com.jalrivio.ruskin.common.salesforce;

import com.sforce.soap.enterprise.sobject.ServiceAction__c;

import java.util.Calendar;

/**
 * A service action planned in Salesforce for one instrument, with its JSON instructions (kept as a
 * file on the record).
 */
public class SFServiceAction {

	private final String id;
	private final String name;
	private final String type;
	private final String serviceDetail;
	private final Calendar effectiveDate;
	private String state;
	private String resolution;
	private String comments;
	private boolean quiet;
	private String json;

	public SFServiceAction(ServiceAction__c record, String json) {
		this.id = record.getId();
		this.name = record.getName();
		this.type = record.getType__c();
		this.serviceDetail = record.getService_Detail__c();
		this.effectiveDate = record.getEffective_Date__c();
		this.state = record.getState__c();
		this.resolution = record.getResolution__c();
		this.comments = record.getComments__c();
		// A null Quiet__c reads as not quiet.
		this.quiet = Boolean.TRUE.equals(record.getQuiet__c());
		this.json = json;
	}

	/**
	 * The record fields this program changes, for an update of the Salesforce record.
	 */
	public ServiceAction__c toSalesForce() {
		// Only the Id and the fields this program edits are set. Name, type, detail and effective
		// date are never written back from here.
		final ServiceAction__c record = new ServiceAction__c();
		record.setId(id);
		record.setState__c(state);
		record.setResolution__c(resolution);
		record.setComments__c(comments);
		record.setQuiet__c(quiet);
		return record;
	}

	/**
	 * An action can run when it is effective, not resolved yet, and its effective date (if any)
	 * has come.
	 */
	public boolean isActionable(Calendar now) {
		// State and resolution are kept as the raw Salesforce strings and parsed again on each
		// check.
		if (ServiceActionState.of(state) != ServiceActionState.EFFECTIVE) {
			return false;
		}
		if (ServiceActionResolution.of(resolution) == ServiceActionResolution.COMPLETED) {
			return false;
		}
		// An effective date equal to now counts as come. A date even a moment later does not.
		return effectiveDate == null || !effectiveDate.after(now);
	}

	/**
	 * An action whose JSON instructions the user may edit before it runs.
	 */
	public boolean isConfigurable() {
		return hasJsonFile();
	}

	public boolean hasJsonFile() {
		// JSON that is only whitespace counts as no file, so the action is not configurable.
		return json != null && !json.isBlank();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getServiceDetail() {
		return serviceDetail;
	}

	public String getState() {
		return state;
	}

	public void setState(ServiceActionState state) {
		// Stored as the enum's string, which is the form written back to Salesforce by
		// toSalesForce().
		this.state = state.toString();
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(ServiceActionResolution resolution) {
		this.resolution = resolution.toString();
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public boolean isQuietAction() {
		return quiet;
	}

	public void setIsQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
