/*
 * Plain holder for a deployment's stream, baud rate and storage setting; each field is null until
 * its setter runs.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

public class DeploymentConfiguration {

	private DeploymentStream stream;
	private Integer baud;
	private String storage;

	public Integer getBaud() {
		return this.baud;
	}

	public String getStorage() {
		return this.storage;
	}

	public DeploymentStream getStream() {
		return this.stream;
	}

	public void setBaud(Integer baud) {
		this.baud = baud;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}

	public void setStream(DeploymentStream stream) {
		this.stream = stream;
	}

}
