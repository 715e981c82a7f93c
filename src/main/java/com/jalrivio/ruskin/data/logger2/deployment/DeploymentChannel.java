/*
 * Plain holder for one channel's deployment settings: a fixed index plus a settable type, latency,
 * current, range, settling time and integration time.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

public class DeploymentChannel {

	public static enum Type {
		VOLTAGE, BPR, UNKNOWN
	}

	/**
	 * Set once by the package-private constructor, so only code in this package can create
	 * channels.
	 */
	private final Integer index;
	private DeploymentChannel.Type type;
	/**
	 * Boxed, so this and the other settings stay null until their setters are called.
	 */
	private Integer latency;
	private Integer current;
	private String range;
	private Integer settlingTime;
	private Integer integrationTime;

	DeploymentChannel(Integer index) {
		this.index = index;
	}

	public Integer getCurrent() {
		return this.current;
	}

	public Integer getIndex() {
		return this.index;
	}

	public Integer getIntegrationTime() {
		return this.integrationTime;
	}

	public Integer getLatency() {
		return this.latency;
	}

	public String getRange() {
		return this.range;
	}

	public Integer getSettlingTime() {
		return this.settlingTime;
	}

	public DeploymentChannel.Type getType() {
		return this.type;
	}

	public void setCurrent(Integer current) {
		this.current = current;
	}

	public void setIntegrationTime(Integer integrationTime) {
		this.integrationTime = integrationTime;
	}

	public void setLatency(Integer latency) {
		this.latency = latency;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public void setSettlingTime(Integer settlingTime) {
		this.settlingTime = settlingTime;
	}

	public void setType(DeploymentChannel.Type type) {
		this.type = type;
	}

}
