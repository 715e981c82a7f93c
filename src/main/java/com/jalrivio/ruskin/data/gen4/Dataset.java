package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.gen4.dataset.MemoryInformation;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Wrapper around a Gen4 Logger dataset.
 */
public class Dataset {

	/**
	 * Name used for a dataset when none is given; DEFAULT_DATASET_ID is its numeric counterpart.
	 */
	public static final String DEFAULT_DATASET_NAME = "DEFAULT_DATASET";
	public static final int DEFAULT_DATASET_ID = 1;

	private long byteCount;
	private DataStorageType dataType;
	private String label;
	private DatasetStatus status;
	/**
	 * Dataset-wide counters. Setters such as setEventCount write here, not to any schedule entry.
	 */
	private MemoryInformation memoryInformation = new MemoryInformation();
	/**
	 * Not part of hashCode, so two datasets that differ only in this value compare equal.
	 */
	private int deploymentThumbprint;

	/**
	 * {@code Map<String, MemoryInformation> }
	 * <ul>
	 * <li>k - the schedule label</li>
	 * <li>v - the memory information for the given schedule label</li>
	 * </ul>
	 */
	private final Map<String, MemoryInformation> scheduleInfo = new HashMap<>();

	/**
	 * Copy constructor.
	 *
	 * @param dataset The dataset to copy.
	 * @throws NullPointerException if {@code dataset} is null.
	 */
	public Dataset(Dataset dataset) {
		// Fails fast so a null source gives a clear message instead of a later field access error.
		Objects.requireNonNull(dataset, "Dataset cannot be null");
		this.byteCount = dataset.byteCount;
		this.dataType = dataset.dataType;
		this.label = dataset.label;
		this.status = dataset.status;
		// Copies the memory information so that changing the copy's counters leaves the source
		// unchanged.
		this.memoryInformation = new MemoryInformation(dataset.memoryInformation);
		this.deploymentThumbprint = dataset.deploymentThumbprint;

		// Each schedule entry is copied too. Sharing the map values would let counter updates leak
		// between the copies.
		dataset.scheduleInfo.forEach((k, v) -> this.scheduleInfo.put(k, new MemoryInformation(v)));
	}

	/**
	 * Status, data type and byte count stay unset. isValidDataType throws until setDataType is
	 * called.
	 */
	public Dataset(String label) {
		this.label = label;
	}

	public Dataset(String label, DatasetStatus status, long byteCount, DataStorageType dataType) {
		this.label = label;
		this.status = status;
		this.byteCount = byteCount;
		this.dataType = dataType;
	}

	public void addSchedule(String scheduleLabel) {
		// Replaces any entry already held for this label with zeroed counters.
		scheduleInfo.put(scheduleLabel, new MemoryInformation());
	}

	/**
	 * Check if two Dataset objects are equal in value.
	 *
	 * @param obj The object under test.
	 * @return True if both objects have the same field values.
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Dataset)) {
			return false;
		}

		// Equality follows the fields listed in hashCode.
		Dataset other = (Dataset) obj;
		return byteCount == other.byteCount && Objects.equals(dataType, other.dataType)
				&& Objects.equals(label, other.label) && Objects.equals(scheduleInfo, other.scheduleInfo)
				&& Objects.equals(status, other.status)
				&& Objects.equals(memoryInformation, other.memoryInformation);
	}
	
	/**
	 * Get the total byte size of this {@code Dataset}.
	 *
	 * @return Total byte size of this {@code Dataset}
	 */
	public long getByteCount() {
		return byteCount;
	}

	/**
	 * Get the data type of this {@code Dataset}
	 *
	 * @return The Data Type of this {@code Dataset}
	 */
	public DataStorageType getDataType() {
		return dataType;
	}

	public int getDeploymentThumbprint() {
		return deploymentThumbprint;
	}

	/**
	 * Get the total byte size of all events in this {@code Dataset}.
	 *
	 * @return Total event byte size in this {@code Dataset}
	 */
	public long getEventByteCount() {
		return memoryInformation.getEventByteCount();
	}

	/**
	 * Get the total number of events in this {@code Dataset}.
	 *
	 * @return Total number of events in this {@code Dataset}
	 */
	public long getEventCount() {
		return memoryInformation.getEventCount();
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Get the total byte size of all meta data in this {@code Dataset}.
	 *
	 * @return Total meta byte size in this {@code Dataset}.
	 */
	public long getMetaByteCount() {
		return memoryInformation.getMetaByteCount();
	}

	/**
	 * Get the total number of samples in this {@code Dataset}.
	 *
	 * @return Total number of samples in this {@code Dataset}
	 */
	public long getSampleCount() {
		if (!this.scheduleInfo.isEmpty()) {
			// With schedules present, the larger of the schedule total and the dataset-wide count
			// is returned. For example, schedules holding 40 and 60 samples against a dataset
			// count of 90 give 100.
			return Math.max(scheduleInfo.values().stream().mapToLong(m -> m.getSampleCount()).sum(),
					memoryInformation.getSampleCount());

		}
		return memoryInformation.getSampleCount();
	}
	
	public long getScheduleByteCount(String scheduleLabel) {
		// The schedule label must have been added first. An unknown label makes get return null
		// and the call throws NullPointerException. The same holds for every per-schedule getter
		// and setter below.
		return scheduleInfo.get(scheduleLabel).getTotalByteCount();
	}

	public long getScheduleDataByteCount(String scheduleLabel) {
		return scheduleInfo.get(scheduleLabel).getDataByteCount();
	}

	public long getScheduleEventByteCount(String scheduleLabel) {
		return scheduleInfo.get(scheduleLabel).getEventByteCount();
	}

	public long getScheduleEventCount(String scheduleLabel) {
		return scheduleInfo.get(scheduleLabel).getEventCount();
	}

	public Map<String, MemoryInformation> getScheduleInfo() {
		// Returns the live map, so callers' changes alter this dataset and its hash code.
		return scheduleInfo;
	}

	public Set<String> getScheduleLabels() {
		// Live key view. Removing a label here also removes its memory information.
		return scheduleInfo.keySet();
	}
	
	public long getScheduleMetaByteCount(String scheduleLabel) {
		return scheduleInfo.get(scheduleLabel).getMetaByteCount();
	}

	public long getScheduleSampleCount(String scheduleLabel) {
		return scheduleInfo.get(scheduleLabel).getSampleCount();
	}

	public long getScheduleTotalByteCount(String scheduleLabel) {
		return scheduleInfo.get(scheduleLabel).getTotalByteCount();
	}

	/**
	 * Get the current status of this {@code Dataset}.
	 *
	 * @return The status of this {@code Dataset}
	 */
	public DatasetStatus getStatus() {
		return status;
	}

	@Override
	public int hashCode() {
		// Includes the mutable schedule map and counters, so the hash changes whenever any count
		// is updated.
		return Objects.hash(byteCount, dataType, label, scheduleInfo, status, memoryInformation);
	}

	/**
	 * Returns {@code true} if the status of this {@code Dataset} indicates the data
	 * on the logger is closed.
	 *
	 * @return True indicates data is closed
	 */
	public boolean isClosed() {
		// A dataset with no status is neither closed nor open.
		if (Objects.nonNull(status) && status.isClosed()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns {@code true} if the status of this {@code Dataset} indicates the data
	 * on the logger is open.
	 *
	 * @return True indicates data is open
	 */
	public boolean isOpen() {
		if (Objects.nonNull(status) && status.isOpen()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns {@code true} if the data type stored in this {@code Dataset} is
	 * valid, {@code false} otherwise.
	 *
	 * @return True if the data type is valid
	 */
	public boolean isValidDataType() {
		// Throws NullPointerException when no data type has been set.
		return dataType.isValid();
	}

	public void setByteCount(long byteCount) {
		this.byteCount = byteCount;
	}

	public void setDataByteCount(long byteCount) {
		memoryInformation.setDataByteCount(byteCount);
	}

	public void setDataType(DataStorageType dataType) {
		this.dataType = dataType;
	}

	public void setDeploymentThumbprint(int deploymentThumbprint) {
		this.deploymentThumbprint = deploymentThumbprint;
	}
	
	public void setEventByteCount(long eventByteCount) {
		memoryInformation.setEventByteCount(eventByteCount);
	}

	public void setEventCount(long eventCount) {
		memoryInformation.setEventCount(eventCount);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setMemoryInformation(MemoryInformation memory) {
		// Stores the given object as is, so later changes made through either reference are
		// shared.
		this.memoryInformation = memory;
	}

	public void setMetaByteCount(long metaByteCount) {
		memoryInformation.setMetaByteCount(metaByteCount);
	}

	public void setSampleCount(long sampleCount) {
		memoryInformation.setSampleCount(sampleCount);
	}

	public void setScheduleDataByteCount(String scheduleLabel, long byteCount) {
		scheduleInfo.get(scheduleLabel).setDataByteCount(byteCount);
	}

	public void setScheduleEventByteCount(String scheduleLabel, long byteCount) {
		scheduleInfo.get(scheduleLabel).setEventByteCount(byteCount);
	}

	public void setScheduleEventCount(String scheduleLabel, long eventCount) {
		scheduleInfo.get(scheduleLabel).setEventCount(eventCount);
	}
	
	public void setScheduleMemoryInformation(String scheduleLabel, MemoryInformation memoryInformation) {
		// Adds the label if absent and keeps a reference to the given object rather than a copy.
		scheduleInfo.put(scheduleLabel, memoryInformation);
	}
	
	public void setScheduleMetaByteCount(String scheduleLabel, long byteCount) {
		scheduleInfo.get(scheduleLabel).setMetaByteCount(byteCount);
	}
	
	public void setScheduleSampleCount(String scheduleLabel, long sampleCount) {
		scheduleInfo.get(scheduleLabel).setSampleCount(sampleCount);
	}

	public void setStatus(DatasetStatus status) {
		this.status = status;
	}

	/**
	 * Get a descriptive string of all variables within the {@code Dataset}.
	 *
	 * @return Formatted string of {@code Dataset} contents.
	 */
	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();

		// Lines end with the platform line separator.
		builder.append("Label:      ").append(label).append(System.lineSeparator());
		builder.append("Status:     ").append(status).append(System.lineSeparator());
		builder.append("Size:       ").append(byteCount).append(System.lineSeparator());

		builder.append("Memory:").append(System.lineSeparator()).append("\t").append(memoryInformation).append(System.lineSeparator());

		// Add schedule information
		builder.append("Schedule information:").append(System.lineSeparator());

		scheduleInfo.forEach((k, v) -> {
			builder.append("\t").append(k).append(System.lineSeparator());
			builder.append("\t").append(v).append(System.lineSeparator());
		});

		return builder.toString();
	}

}
