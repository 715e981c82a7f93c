/*
 * Immutable record of one dataset row: every field is final and set once by the constructor, and
 * the class has only getters, so changing a value means building a new Dataset.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

public class Dataset {

	/**
	 * id, deploymentId and instrumentId are plain ints; nothing here ties them to Deployment
	 * objects or checks that they exist.
	 */
	private final int id;
	private final int deploymentId;
	private final int instrumentId;
	private final String label;
	private final int deploymentHash;
	private final String comment;
	private final String configurationLabel;
	private final String instrumentStatus;
	private final long instrumentTimeDrift;
	private final long timeOfDownload;
	private final int dataStorage;
	private final long startTime;
	private final long endTime;
	private final long firstSampleTime;
	private final long lastSampleTime;
	private final String gate;
	
	

	/**
	 * Takes sixteen positional arguments, and many share a type. The three leading ints and the
	 * four trailing time longs (startTime, endTime, firstSampleTime, lastSampleTime) can be
	 * swapped without a compile error, so callers must keep this exact order. Strings are stored
	 * as passed, including null.
	 */
	public Dataset(final int id, final int deploymentId, final int instrumentId,
			final String label, final int deploymentHash,
			final String comment, final String configurationLabel,
			final String instrumentStatus, final long instrumentTimeDrift,
			final long timeOfDownload, final int dataStorage,
			final long startTime, final long endTime, final long firstSampleTime,
			final long lastSampleTime, final String gate) {
		super();
		this.id = id;
		this.deploymentId = deploymentId;
		this.instrumentId = instrumentId;
		this.label = label;
		this.deploymentHash = deploymentHash;
		this.comment = comment;
		this.configurationLabel = configurationLabel;
		this.instrumentStatus = instrumentStatus;
		this.instrumentTimeDrift = instrumentTimeDrift;
		this.timeOfDownload = timeOfDownload;
		this.dataStorage = dataStorage;
		this.startTime = startTime;
		this.endTime = endTime;
		this.firstSampleTime = firstSampleTime;
		this.lastSampleTime = lastSampleTime;
		this.gate = gate;
	}

	public String getComment() {
		return this.comment;
	}

	public String getConfigurationLabel() {
		return this.configurationLabel;
	}

	public int getDataStorage() {
		return this.dataStorage;
	}

	public int getDeploymentHash() {
		return this.deploymentHash;
	}

	public int getDeploymentId() {
		return this.deploymentId;
	}

	public long getEndTime() {
		return this.endTime;
	}

	public long getFirstSampleTime() {
		return this.firstSampleTime;
	}

	/**
	 * gate is returned exactly as supplied and may be null; no default is substituted, unlike
	 * Deployment.setComment.
	 */
	public String getGate() {
		return this.gate;
	}

	public int getId() {
		return this.id;
	}

	public int getInstrumentId() {
		return this.instrumentId;
	}

	public String getInstrumentStatus() {
		return this.instrumentStatus;
	}

	public long getInstrumentTimeDrift() {
		return this.instrumentTimeDrift;
	}

	public String getLabel() {
		return this.label;
	}

	public long getLastSampleTime() {
		return this.lastSampleTime;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public long getTimeOfDownload() {
		return this.timeOfDownload;
	}
}
