/*
 * Mutable holder for one valve module's settings: address, firmware identity, power delays,
 * schedule timing, start and end actions, and per-segment schedule entries. Segment entries live
 * in a map keyed by segment number and are created on first write by the delay and interval
 * setters. setControlFlags unpacks one bit mask into five booleans and overwrites any value set
 * earlier through the individual boolean setters, so call order decides which wins. equals and
 * hashCode cover the same full field set, segments included.
 */
package com.jalrivio.ruskin.data.logger3.valve;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RSKValve {
	
	private int address;
	private boolean hasValve = false;
	private String firmwareType;
	private String firmwareVersion;
	private String label;
	private long powerOnDelay;
	private long powerOffDelay;
	private long scheduleDuration;
	private long scheduleInterval;
	private boolean userCommandsAvailable;
	private boolean scheduleEndabled;
	private boolean scheduleStartWithAtmosphericMeasurement;
	/**
	 * Only setControlFlags sets this, from bit 0x0020; no dedicated setter exists.
	 */
	private boolean durationIntervalStoredInternallyAsSeconds;
	private boolean segmentedScheduleEnabled;
	/**
	 * Keyed by segment number; holds only segments that were written, so its size need not match
	 * scheduleSegmentCount.
	 */
	private Map<Integer, ValveScheduleSegment> segments = new HashMap<>();
	private int scheduleSegmentCount;
	private int startAction;
	private int endAction;
	private int type;
	
	public RSKValve(final boolean hasValve) {
		this.hasValve = hasValve;
	}
	
	public int getAddress() {
		return address;
	}
	
	public int getEndAction() {
		return endAction;
	}
	
	public String getFirmwareType() {
		return firmwareType;
	}
	
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getLabel() {
		return label;
	}
	
	public long getPowerOffDelay() {
		return powerOffDelay;
	}
	
	public long getPowerOnDelay() {
		return powerOnDelay;
	}

	public long getScheduleDuration() {
		return scheduleDuration;
	}

	public long getScheduleInterval() {
		return scheduleInterval;
	}
	
	/**
	 * The segment must have been stored first; for an unknown segment get returns null and the
	 * call throws NullPointerException.
	 */
	public long getScheduleSegmentDelay(final int segment) {
		return segments.get(segment).getDelay();
	}
	
	public long getScheduleSegmentInterval(final int segment) {
		return segments.get(segment).getInterval();
	}

	/**
	 * The segment argument is ignored; every segment reports the single shared scheduleDuration.
	 */
	public long getScheduleSegmentDuration(final int segment) {
		return scheduleDuration;
	}
	
	public int getScheduleSegmentCount() {
		return scheduleSegmentCount;
	}
	
	public int getStartAction() {
		return startAction;
	}
	
	public int getType() {
		return type;
	}
	
	public boolean hasValve() {
		return hasValve;
	}
	
	public boolean isScheduleEndabled() {
		return scheduleEndabled;
	}
	
	public boolean isScheduleStartWithAtmosphericMeasurement() {
		return scheduleStartWithAtmosphericMeasurement;
	}
	
	public boolean isSegmentedScheduleEnabled() {
		return segmentedScheduleEnabled;
	}

	public void setModuleAddress(final int address) {
		this.address = address;
	}
	
	/**
	 * Example: flags 0x0013 sets user commands, schedule enabled and segmented schedule to true,
	 * and atmospheric start and seconds storage to false. Bit 0x0008 and all bits above 0x0020 are
	 * ignored.
	 */
	public void setControlFlags(final short flags) {
		userCommandsAvailable = (flags & 0x0001) == 1;
		scheduleEndabled = (flags & 0x0002) == 2;
		scheduleStartWithAtmosphericMeasurement = (flags & 0x0004) == 4;
		segmentedScheduleEnabled = (flags & 0x0010) == 16; 
		durationIntervalStoredInternallyAsSeconds = (flags & 0x0020) == 32;
	}
	
	public void setEndAction(int endAction) {
		this.endAction = endAction;
	}

	public void setFirmwareType(String firmwareType) {
		this.firmwareType = firmwareType;
	}

	/**
	 * Example: "1.2-3" becomes "1.23" after the dash is dropped, then "1x23". A version without a
	 * dash is stored unchanged, dots included.
	 */
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
		// Versions containing a dash are normalized: dashes dropped, dots replaced by 'x'
		if (this.firmwareVersion != null && this.firmwareVersion.contains("-"))
			this.firmwareVersion = this.firmwareVersion.replace("-", "").replace(".","x");
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setPowerOffDelay(long powerOffDelay) {
		this.powerOffDelay = powerOffDelay;
	}
	
	public void setPowerOnDelay(long powerOnDelay) {
		this.powerOnDelay = powerOnDelay;
	}

	public void setScheduleDuration(long sampleDuration) {
		this.scheduleDuration = sampleDuration;
	}

	public void setScheduleEndabled(boolean scheduleEndabled) {
		this.scheduleEndabled = scheduleEndabled;
	}

	public void setScheduleInterval(long sampleInterval) {
		this.scheduleInterval = sampleInterval;
	}
	
	public void setScheduleSegmentDelay(final int segment, final long delay) {
		ValveScheduleSegment configuredSegment = getSegmentOrDefault(segment);
		configuredSegment.setDelay(delay);
	}
	
	/**
	 * Writes the shared duration, so the last call wins for all segments and also changes
	 * getScheduleDuration.
	 */
	public void setScheduleSegmentDuration(final int segment, final long duration) {
		scheduleDuration = duration;
	}
	
	public void setScheduleSegmentInterval(final int segment, final long interval) {
		ValveScheduleSegment configuredInterval = getSegmentOrDefault(segment);
		configuredInterval.setInterval(interval);
	}

	/**
	 * Storing the new segment in the map means later delay and interval writes reach the same
	 * object. For example, setScheduleSegmentDelay(2, 10) followed by
	 * setScheduleSegmentInterval(2, 60) leaves one segment 2 with both values. A null stored
	 * through setSegment counts as missing here and is replaced.
	 */
	private ValveScheduleSegment getSegmentOrDefault(final int segment) {
		ValveScheduleSegment configuredSegment = segments.get(segment);
		if (configuredSegment == null) {
			configuredSegment = new ValveScheduleSegment();
			segments.put(segment, configuredSegment);
		}
		return configuredSegment;
	}

	public void setScheduleSegmentCount(int scheduleSegmentCount) {
		this.scheduleSegmentCount = scheduleSegmentCount;
	}
	
	public void setScheduleStartWithAtmosphericMeasurement(boolean startWithAtmosphericMeasurement) {
		this.scheduleStartWithAtmosphericMeasurement = startWithAtmosphericMeasurement;
	}
	
	public void setSegmentedScheduleEnabled(boolean enabled) {
		segmentedScheduleEnabled = enabled;
	}
	
	public void setStartAction(int startAction) {
		this.startAction = startAction;
	}
	
	public void setDeviceType(int type) {
		this.type = type;
	}

	public boolean intervalDurationStoredAsSeconds() {
		return durationIntervalStoredInternallyAsSeconds;
	}
	
	/**
	 * Stores the caller's object itself and replaces any earlier entry. Later delay or interval
	 * setters for this segment therefore change that same object.
	 */
	public void setSegment(final int segment, final ValveScheduleSegment valveScheduleSegment) {
		segments.put(segment, valveScheduleSegment);
	}
	
	public ValveScheduleSegment getSegment(final int segment) {
		return segments.get(segment);
	}
	
	/**
	 * The array order is the HashMap's iteration order, which the map does not specify, so callers
	 * must not rely on it following segment number.
	 */
	public ValveScheduleSegment[] getSegmentList() {
		return segments.values().toArray(new ValveScheduleSegment[0]);
	}

	/**
	 * All fields are mutable and hashed here. A valve changed after being put in a hash-based
	 * collection may no longer be found there.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(address, durationIntervalStoredInternallyAsSeconds,
				endAction, firmwareType, firmwareVersion,
				hasValve, label, powerOffDelay, powerOnDelay, scheduleDuration,
				scheduleEndabled, scheduleInterval, scheduleSegmentCount,
				scheduleStartWithAtmosphericMeasurement,
				segmentedScheduleEnabled, segments, startAction, type,
				userCommandsAvailable);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RSKValve other = (RSKValve) obj;
		if (address != other.address)
			return false;
		if (durationIntervalStoredInternallyAsSeconds != other.durationIntervalStoredInternallyAsSeconds)
			return false;
		if (endAction != other.endAction)
			return false;
		if (!Objects.equals(firmwareType, other.firmwareType))
			return false;
		if (!Objects.equals(firmwareVersion, other.firmwareVersion))
			return false;
		if (hasValve != other.hasValve)
			return false;
		if (!Objects.equals(label, other.label))
			return false;
		if (powerOffDelay != other.powerOffDelay)
			return false;
		if (powerOnDelay != other.powerOnDelay)
			return false;
		if (scheduleDuration != other.scheduleDuration)
			return false;
		if (scheduleEndabled != other.scheduleEndabled)
			return false;
		if (scheduleInterval != other.scheduleInterval)
			return false;
		if (scheduleSegmentCount != other.scheduleSegmentCount)
			return false;
		if (scheduleStartWithAtmosphericMeasurement != other.scheduleStartWithAtmosphericMeasurement)
			return false;
		if (segmentedScheduleEnabled != other.segmentedScheduleEnabled)
			return false;
		// Map equality needs both maps to hold the same segment numbers with equal
		// ValveScheduleSegment values. It therefore depends on how that class defines equals.
		if (!Objects.equals(segments, other.segments))
			return false;
		if (startAction != other.startAction)
			return false;
		if (type != other.type)
			return false;
		if (userCommandsAvailable != other.userCommandsAvailable)
			return false;
		return true;
	}
}
