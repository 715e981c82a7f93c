/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

import com.sforce.soap.enterprise.sobject.SObject;

/**
 * The records a query found, in batches of at most 2000.
 */
public class QueryResult {

	private SObject[] records = new SObject[0];
	private boolean done = true;
	private String queryLocator;

	public QueryResult() {
	}

	public QueryResult(SObject[] records) {
		setRecords(records);
	}

	public SObject[] getRecords() {
		return records.clone();
	}

	public void setRecords(SObject[] records) {
		this.records = records == null ? new SObject[0] : records.clone();
	}

	/**
	 * Counts this batch only; Salesforce's size counts every matched row.
	 */
	public int getSize() {
		return records.length;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	/**
	 * @return where the next batch of a query that is not done starts, for
	 *         {@link EnterpriseConnection#queryMore(String)}; null when done
	 */
	public String getQueryLocator() {
		return queryLocator;
	}

	public void setQueryLocator(String queryLocator) {
		this.queryLocator = queryLocator;
	}
}
