package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.GateCondition;

import java.util.Objects;

/**
 * The Gen4 deployment data for a given instrument.
 */
public class Deployment {

	/**
	 * True if the channel simulator is active in this deployment.
	 */
	private boolean channelSimulation;

	/**
	 * The configuration label of this deployment.
	 */
	private String configLabel;

	/**
	 * The dataset label of this deployment.
	 */
	private String datasetLabel;

	/**
	 * The factory period limit if has one was set in this deployment.
	 */
	private SubSecondPeriod factoryPeriodLimit;

	/**
	 * The gate in this deployment.
	 */
	private GateCondition gate = GateCondition.NONE;

	/**
	 * True if the deployment has a factory period limit.
	 */
	private boolean hasFactoryPeriodLimit;

	/**
	 * True if the deployment has a custom dataset label.
	 */
	private boolean isCustomDatasetLabel;

	/**
	 * The deployed start time.
	 */
	private long startTime;

	/**
	 * The current status of the logger for this deployment.
	 */
	private InstrumentState status;

	/**
	 * Gen4 device storage mode.
	 */
	private StorageMode storageMode = StorageMode.NORMAL;

	/**
	 * Starts as SYNTHETIC, the same default EnableLogger uses when no output mode is given.
	 */
	private TimestampOutputMode timestampOutputMode = TimestampOutputMode.SYNTHETIC;

	/**
	 * Default constructor for a {@code Deployment}.
	 *
	 */
	public Deployment() {
	}

	/**
	 * Copy constructor for a {@code Deployment}.
	 *
	 * @param deployment The {@code Deployment} to use.
	 */
	public Deployment(Deployment deployment) {
		// Rejects null up front so the copy never half-completes.
		Objects.requireNonNull(deployment, "Deployment must not be null");
		this.channelSimulation = deployment.channelSimulation;
		this.configLabel = deployment.configLabel;
		this.datasetLabel = deployment.datasetLabel;
		// The period object is shared with the source, not duplicated.
		this.factoryPeriodLimit = deployment.factoryPeriodLimit;
		this.gate = deployment.gate;
		this.hasFactoryPeriodLimit = deployment.hasFactoryPeriodLimit;
		this.startTime = deployment.startTime;
		this.status = deployment.status;
		this.storageMode = deployment.storageMode;
		this.isCustomDatasetLabel = deployment.isCustomDatasetLabel;
		this.timestampOutputMode = deployment.timestampOutputMode;
	}

	/**
	 * Deployment constructor.
	 *
	 * @param startTime         Start time of the deployment
	 * @param gate              Gate condition of the deployment
	 * @param channelSimulation True if channel simulation
	 * @param status            Status of the logger for this deployment
	 */
	public Deployment(long startTime, GateCondition gate, boolean channelSimulation, InstrumentState status) {
		this.startTime = startTime;
		// The gate is taken as given here, so passing null replaces the NONE default, and isGated
		// and the other gate checks then throw.
		this.gate = gate;
		this.channelSimulation = channelSimulation;
		this.status = status;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Deployment)) {
			return false;
		}

		// Equality compares the same fields that are listed in hashCode.
		Deployment other = (Deployment) obj;
		return channelSimulation == other.channelSimulation && Objects.equals(configLabel, other.configLabel)
				&& Objects.equals(datasetLabel, other.datasetLabel)
				&& Objects.equals(factoryPeriodLimit, other.factoryPeriodLimit) && Objects.equals(gate, other.gate)
				&& hasFactoryPeriodLimit == other.hasFactoryPeriodLimit && startTime == other.startTime
				&& Objects.equals(status, other.status) && Objects.equals(storageMode, other.storageMode)
				&& Objects.equals(timestampOutputMode, other.timestampOutputMode);
	}

	/**
	 * Get the configuration label related to this {@code Deployment}.
	 *
	 * @return The configuration label of this {@code Deployment}
	 */
	public String getConfigLabel() {
		return configLabel;
	}

	/**
	 * Get the dataset label of this {@code Deployment}.
	 *
	 * @return Label string of the attached dataset in this {@code Deployment}
	 */
	public String getDatasetLabel() {
		return datasetLabel;
	}

	/**
	 * Get the factory period limit of this {@code Deployment}.
	 * 
	 * @return The factory period limit of this {@code Deployment}
	 */
	public SubSecondPeriod getFactoryPeriodLimit() {
		return factoryPeriodLimit;
	}

	/**
	 * Get the gate condition associated with this {@code Deployment}.
	 *
	 * @return The Gate condition related to this {@code Deployment}
	 */
	public GateCondition getGate() {
		return gate;
	}

	/**
	 * Get the time stamp output mode for this {@code Deployment}.
	 * 
	 * @return The time stamp output mode
	 */
	public TimestampOutputMode getTimestampOutputMode() {
		return timestampOutputMode;
	}

	/**
	 * Get the start time related to this {@code Deployment}.
	 *
	 * @return The deployment start time
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Get the status of this {@code Deployment}.
	 *
	 * @return The deployment status related to this {@code Deployment}
	 */
	public InstrumentState getStatus() {
		return status;
	}

	public StorageMode getStorageMode() {
		return storageMode;
	}

	/**
	 * Check whether the channel simulator is active in this {@code Deployment}.
	 *
	 * @return True if the channel simulator is active in this {@code Deployment}
	 */
	public boolean hasChannelSimulation() {
		return channelSimulation;
	}

	/**
	 * Check if a factory period limit is set in this {@code Deployment}.
	 * 
	 * @return True if a factory limit is set in this {@code Deployment}
	 */
	public boolean hasFactoryPeriodLimit() {
		return this.hasFactoryPeriodLimit;
	}

	@Override
	public int hashCode() {
		// isCustomDatasetLabel is left out, so deployments that differ only in that flag compare
		// equal.
		return Objects.hash(channelSimulation, configLabel, datasetLabel, factoryPeriodLimit, gate, hasFactoryPeriodLimit,
				startTime, status, storageMode, timestampOutputMode);
	}

	/**
	 * Check whether the dataset label within this {@code Deployment} has been
	 * assigned by a user.
	 * 
	 * @return True if the dataset label was assigned by a user
	 */
	public boolean isCustomDatasetLabel() {
		return this.isCustomDatasetLabel;
	}

	/**
	 * Returns true if the gate of this {@code Deployment} is a gated condition.
	 *
	 * @return True if a logger is gated
	 */
	public boolean isGated() {
		// Relies on gate being non-null, which holds unless a setter or constructor supplied null.
		return gate.isGated();
	}

	/**
	 * Returns true if the gate within this {@code Deployment} is set to time gated.
	 *
	 * @return True if the gate is time gated
	 */
	public boolean isTimeGated() {
		return gate.isTime();
	}

	/**
	 * Returns true if the gate within this {@code Deployment} is set to twist
	 * gated.
	 *
	 * @return True if the gate is twist activated
	 */
	public boolean isTwistGated() {
		return gate.isTwistActivated();
	}

	/**
	 * Set the channel simulation flag of this {@code Deployment}.
	 *
	 * @param simulation True if channel simulation is set
	 */
	public void setChannelSimulation(boolean simulation) {
		this.channelSimulation = simulation;
	}

	/**
	 * Set the configuration label of this {@code Deployment}.
	 *
	 * @param configLabel The configuration label string
	 */
	public void setConfigLabel(String configLabel) {
		this.configLabel = configLabel;
	}

	public void setCustomDatasetLabel(boolean isCustomDatasetLabel) {
		this.isCustomDatasetLabel = isCustomDatasetLabel;
	}

	/**
	 * Set the dataset label used in this {@code Deployment}.
	 *
	 * @param datasetLabel The dataset label string
	 */
	public void setDatasetLabel(String datasetLabel) {
		this.datasetLabel = datasetLabel;
	}

	/**
	 * Set the factory period limit on this {@code Deployment}.
	 * 
	 * @param factoryPeriodLimit The factory period limit
	 */
	public void setFactoryPeriodLimit(SubSecondPeriod factoryPeriodLimit) {
		this.factoryPeriodLimit = factoryPeriodLimit;
	}

	/**
	 * Set the gate condition of this {@code Deployment}.
	 *
	 * @param gate The gate condition to set
	 */
	public void setGate(GateCondition gate) {
		this.gate = gate;
	}

	/**
	 * Set the factory period limit flag.
	 * 
	 * @param hasFactoryPeriodLimit True if a factory period limit is set in this
	 *                              {@code Deployment}
	 */
	public void setHasFactoryPeriodLimit(boolean hasFactoryPeriodLimit) {
		// Kept separate from factoryPeriodLimit. Setting one does not change the other.
		this.hasFactoryPeriodLimit = hasFactoryPeriodLimit;
	}

	/**
	 * Set the time stamp output mode for a {@code Deployment}.
	 * 
	 * @param outputMode The mode for the time stamp output time with the
	 *                   {@code Deployment}
	 */
	public void setTimestampOutputMode(TimestampOutputMode outputMode) {
		this.timestampOutputMode = outputMode;
	}

	/**
	 * Set the start time associated with this {@code Deployment}.
	 *
	 * @param startTime The start time
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Set the status of the deployment.
	 *
	 * @param status The status to update this {@code Deployment}
	 */
	public void setStatus(InstrumentState status) {
		this.status = status;
	}

	public void setStorageMode(StorageMode storageMode) {
		this.storageMode = storageMode;
	}

	/**
	 * Get a descriptive string of all variables within the {@code Deployment}.
	 *
	 * @return Formatted string of {@code Deployment} contents.
	 */
	@Override
	public String toString() {
		// Uses the platform line separator, so the text differs between operating systems.
		StringBuilder builder = new StringBuilder("Deployment").append(System.lineSeparator());
		builder.append("Status:                         ").append(status).append(System.lineSeparator());
		builder.append("Storage mode:                   ").append(storageMode).append(System.lineSeparator());
		builder.append("Start time:                     ").append(startTime).append(System.lineSeparator());
		builder.append("Configuration:                  ").append(configLabel).append(System.lineSeparator());
		builder.append("Dataset:                        ").append(datasetLabel).append(System.lineSeparator());
		builder.append("Factory period limit enabled:   ").append(hasFactoryPeriodLimit)
				.append(System.lineSeparator());
		builder.append("Factory period limit:           ").append(factoryPeriodLimit).append(System.lineSeparator());
		builder.append("Gate:                           ").append(gate).append(System.lineSeparator());
		builder.append("Channel simulation:             ").append(channelSimulation).append(System.lineSeparator());
		builder.append("Timestamps:                     ").append(timestampOutputMode).append(System.lineSeparator());

		return builder.toString();
	}
}
