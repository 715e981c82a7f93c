/*
 * Tracks one test run: it starts out running with empty status text and an empty SSM list, and
 * gathers status text until stop() is called.
 */
package com.jalrivio.ruskin.data.mlm;

public class MLMTestReport implements IMLMReport {

	private final MLMTestType test;
	private boolean isRunning;
	private String[] ssmList;
	private String status;

	public MLMTestReport(MLMTestType test) {
		isRunning = true;
		ssmList = new String[0];
		status = "";
		this.test = test;
	}

	public String[] getSSMList() {
		return ssmList.clone();
	}

	@Override public String getStatus() {
		return status;
	}

	@Override public MLMTestType getType() {
		return test;
	}

	@Override public boolean isRunning() {
		return isRunning;
	}

	public void setSSMList(String[] ssm) {
		// Null becomes an empty array; arrays are cloned on both set and get.
		ssmList = ssm == null ? new String[0] : ssm.clone();
	}

	public void stop() {
		isRunning = false;
	}

	public void updateStatus(String statusMessage, boolean newLine) {
		// Appends; "a" and then "b" with newLine true give "ab" followed by a newline.
		status += (statusMessage + (newLine ? "\n" : ""));
	}
}
