/*
 * Records one error event with its type, timestamp, and sample, channel and schedule positions,
 * and exposes the timestamp through TemporalObject. Within this package the simple name Error
 * refers to this class, not java.lang.Error.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

public class Error implements TemporalObject {
	
	
	/**
	 * Boxed and null until setId assigns a value; deploymentID likewise has no constructor
	 * parameter and stays 0 unless set.
	 */
	private Integer id = null;
	private int type = 0;
	private int deploymentID = 0;
	private int channelIndex = 0;
	private int sampleIndex = 0;
	private int scheduleId = 0;
	private long tstamp = 0;
	
	public Error() {
		//default constructor
	}
	
	public Error(final int type, final long tstamp, final int sampleIndex, final int channelIndex) {
		// Reorders the arguments for the five-argument form and fixes scheduleId at 0: Error(3,
		// 1000L, 7, 2) gives type 3, tstamp 1000, sampleIndex 7 and channelIndex 2.
		this(0, channelIndex, type, tstamp, sampleIndex);
	}

	public Error(final int scheduleId, final int channelIndex, final int type, final long tstamp, final int sampleIndex) {
		this.type = type;
		this.tstamp = tstamp;
		this.sampleIndex = sampleIndex;
		this.channelIndex = channelIndex;
		this.scheduleId = scheduleId;
	}
	

	public int getChannelIndex() {
		return this.channelIndex;
	}

	public int getDeploymentID() {
		return this.deploymentID;
	}

	public Integer getId() {
		return this.id;
	}

	public int getSampleIndex() {
		return this.sampleIndex;
	}

	public int getScheduleId() {
		return this.scheduleId;
	}

	@Override
	public long getTimestamp() {
		return this.tstamp;
	}
	
	public int getType() {
		return this.type;
	}

	public void setChannelIndex(final int channelIndex) {
		this.channelIndex = channelIndex;
	}

	public void setDeploymentID(final int deploymentID) {
		this.deploymentID = deploymentID;
	}

	public void setId(final Integer id) {
		this.id = id;
	}

	public void setSampleIndex(final int sampleIndex) {
		this.sampleIndex = sampleIndex;
	}

	public void setScheduleId(final int scheduleId) {
		this.scheduleId = scheduleId;
	}

	public void setTstamp(final long tstamp) {
		this.tstamp = tstamp;
	}

	public void setType(final int type) {
		this.type = type;
	}


}
