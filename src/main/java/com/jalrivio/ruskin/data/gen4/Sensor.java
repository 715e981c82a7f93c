package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Holds one discovered sensor: its hardware label, identity strings, channel labels and indices,
 * and an optional type that, once set, takes priority for naming, schedule and power lookups.
 */
public class Sensor {
	private final String label;
	private String name;
	private String serialNumber;
	private String productNumber;
	private FirmwareVersion firmwareVersion;
	// Firmware type reported on sensor discovery. An empty string indicates an unknown firmware type.
	private String firmwareType;
	private List<String> channelLabels = new ArrayList<>();
	private List<Integer> channelIndices = new ArrayList<>();
	private SensorType type;

	/**
	 * Instantiates a new instance.
	 *
	 * @param label the label - name given by hardware
	 */
	public Sensor(final String label) {
		// Identity strings default to empty rather than null, and the firmware version stays null
		// until set.
		this(label, "", "", "", null, "", new ArrayList<>());
	}

	/**
	 * Instantiates a new instance.
	 *
	 * @param label the label - name given by hardware
	 * @param serialNumber the serial number of the sensor
	 * @param channelLabel the label for the channel
	 */
	public Sensor(final String label, final String serialNumber, final String channelLabel) {
		this(label, "", serialNumber, "", null, "", new ArrayList<>());
		// The delegated constructor has just stored a fresh mutable list, so this add cannot fail
		// on an immutable list.
		channelLabels.add(channelLabel);
	}

	/**
	 * Instantiates a new instance.
	 *
	 * @param label the label - name given by hardware
	 * @param serialNumber the serial number of the sensor
	 * @param productNumber the product number of the sensor
	 * @param channelLabels a list of labels for each channel on the sensor
	 */
	public Sensor(final String label, final String serialNumber, final String productNumber, final List<String> channelLabels) {
		this(label, "", serialNumber, productNumber, null, "", channelLabels);
	}
	
	/**
	 * Instantiates a new instance.
	 *
	 * @param label the label - name given by hardware
	 * @param name the name of the sensor
	 * @param serialNumber the serial number of the sensor
	 * @param productNumber the product number of the sensor
	 * @param channelLabels a list of labels for each channel on the sensor
	 */
	public Sensor(final String label, final String name, final String serialNumber, final String productNumber, final List<String> channelLabels) {
		this(label, name, serialNumber, productNumber, null, "", channelLabels);
	}

	/**
	 * Instantiates a new instance.
	 *
	 * @param label the label - name given by hardware
	 * @param serialNumber the serial number of the sensor
	 * @param productNumber the product number of the sensor
	 * @param firmwareVersion the firmware version of the sensor
	 * @param firmwareType the firmware type of the sensor
	 * @param channelLabels a list of labels for each channel on the sensor
	 */
	public Sensor(final String label, final String serialNumber, final String productNumber,
			final FirmwareVersion firmwareVersion, final String firmwareType, final List<String> channelLabels) {
		this(label, "", serialNumber, productNumber, firmwareVersion, firmwareType, channelLabels);
	}

	/**
	 * Instantiates a new instance.
	 *
	 * @param label the label - name given by hardware
	 * @param name the name of the sensor
	 * @param serialNumber the serial number of the sensor
	 * @param productNumber the product number of the sensor
	 * @param firmwareVersion the firmware version of the sensor
	 * @param firmwareType the firmware type of the sensor
	 * @param channelLabels a list of labels for each channel on the sensor
	 */
	public Sensor(final String label, final String name, final String serialNumber, final String productNumber,
			final FirmwareVersion firmwareVersion, final String firmwareType, final List<String> channelLabels) {
		this.label = label;
		this.name = name;
		this.serialNumber = serialNumber;
		this.productNumber = productNumber;
		this.firmwareVersion = firmwareVersion;
		this.firmwareType = firmwareType;
		// The caller's list is stored by reference, not copied, so later changes on either side
		// are shared; an immutable list here makes addChannelLabel throw.
		this.channelLabels = channelLabels;
	}

	/**
	 * Adds a channel label to the list of channels for this sensor.
	 * 
	 * @param label the label to add
	 */
	public void addChannelLabel(final String label) {
		channelLabels.add(label);
	}

	/**{@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Sensor)) {
			return false;
		}
		// Equality compares the fields that are hashed; type is not part of the hash.
		final Sensor other = (Sensor) obj;
		return Objects.equals(channelIndices, other.channelIndices) && Objects.equals(channelLabels, other.channelLabels)
				&& Objects.equals(firmwareVersion, other.firmwareVersion) && Objects.equals(firmwareType, other.firmwareType)
				&& Objects.equals(label, other.label) && Objects.equals(name, other.name)
				&& Objects.equals(productNumber, other.productNumber) && Objects.equals(serialNumber, other.serialNumber);
	}

	/**
	 * Gets the channel indices associated with this sensor. 
	 * 
	 * @return the indices
	 */
	public List<Integer> getChannelIndices() {
		return channelIndices;
	}

	/**
	 * Gets the list of channel labels for this sensor.
	 * 
	 * @return the labels
	 */
	public List<String> getChannelLabels() {
		return channelLabels;
	}

	/**
	 * Gets the sensor schedule name to be used for autodiscovered sensors, i.e. '&lt;schedule name&gt;_&lt;serial number&gt;'.
	 * 
	 * @return the schedule name
	 */
	public String getDiscoveredScheduleName() {
		// With type null and serial "1234" this gives "sch_default_1234"; with no usable serial it
		// gives "sch_default".
		return withSerialNumber(getScheduleName());
	}

	/**
	 * Gets the firmware version.
	 * 
	 * @return the firmware version
	 */
	public FirmwareVersion getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Gets the firmware type.
	 * 
	 * @return the firmware type
	 */
	public String getFirmwareType() {
		return firmwareType;
	}

	/**
	 * Gets the formatted model name.
	 * 
	 * @return the model name
	 */
	public String getFormattedModelName() {
		// A known type wins even over a non-blank name; a null or blank name falls back to the
		// label, which may itself be null.
		if (type != null) {
			return type.getModelName();
		}
		//fall back to the name and then finally the label
		if (name == null || name.isBlank()) {
			return label;
		} else {
			return name;
		}
	}

	/**
	 * Gets the sensor's label as received from discovery by the hardware.
	 * 
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Get sensor name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the sensor's product number, or factory name (e.g. L008-3004).
	 * 
	 * @return the product number
	 */
	public String getProductNumber() {
		return productNumber;
	}

	/**
	 * Returns identifier that can be used to find this sensor's power. If its product number is available, return
	 * that. Otherwise, return an identifier based on the type, if known, or an empty string.
	 *
	 * @return the product number, type based identifier, or an empty string
	 */
	public String getPowerIdentifier() {
		// Only a product number passing hasProductNumber is used; "na", blank or "RBR..." values
		// fall through to the type, then to an empty string.
		if (hasProductNumber()) {
			return productNumber;
		}
		return type != null ? type.getPowerModelName() : "";
	}

	/**
	 * Gets the sensor schedule name to be used for configured sensors, i.e. '&lt;schedule_name&gt;'.
	 * 
	 * @return the schedule name
	 */
	public String getScheduleName() {
		// With type CODA_T_ODO this yields "sch_RBRcoda_ODO"; with no type it yields
		// "sch_default".
		return String.format("%s%s", "sch_", Optional.ofNullable(type).map(SensorType::getScheduleName).orElse("default"));
	}

	/**
	 * Gets the sensor serial number.
	 * 
	 * @return the serial number
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Utility method to get the serial number for use as part of an associated object's
	 * label, e.g. sch_&lt;type&gt;_&lt;SerialNumber&gt;. Note that the result of this method
	 * is NOT a valid serial number. Returns the empty string if there is
	 * no serial number or if the serial number is the placeholder "na".
	 * 
	 * @return a (valid) representation of the serial number for use in labels, or the empty string
	 */
	private String getSerialNumberForLabel() {
		// Leading and trailing whitespace is ignored and "na" matches in any case, so " NA "
		// counts as no serial number.
		final String s = serialNumber == null ? "" : serialNumber.trim();
		if (s.isEmpty() || "na".equalsIgnoreCase(s)) {
			return "";
		}
		// The result is only for building labels and may differ from the raw serial number.
		return StringUtilities.toGen4SafeCommand(s);
	}

	/**
	 * Checks if a label has this sensor's serial number at the end of it.
	 * 
	 * @param label the label to check
	 * @return true if the serial number is present
	 */
	public boolean hasSerialNumberAtEndOf(final String label) {
		if (label == null) {
			return false;
		}
		// True only if withoutSerialNumber actually removed a "_<serial>" suffix; with no usable
		// serial this is always false.
		return !label.equals(withoutSerialNumber(label));
	}
	
	/**
	 * Gets the sensor type.
	 * 
	 * @return the type
	 */
	public SensorType getType() {
		return type;
	}

	/**{@inheritDoc} */
	@Override
	public int hashCode() {
		// Channel indices and labels take part in the hash, so changing either list after
		// inserting the sensor into a hash set or map makes it unreachable there.
		return Objects.hash(channelIndices, channelLabels, firmwareVersion, firmwareType, label, name, productNumber, serialNumber);
	}

	/**
	 * Check to see if the Sensor has a reporting product number.
	 * 
	 * @return true if there is a non-blank string other than "na" not beginning with "RBR" in the product number
	 */
	public boolean hasProductNumber() {
		// The "na" check here is case-sensitive and without trimming, unlike the serial-number
		// check in getSerialNumberForLabel.
		if (productNumber == null || productNumber.isBlank() || productNumber.equals("na") || 
				productNumber.startsWith("RBR")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Check whether this sensor is a known smart sensor, by its type or by its firmware type.
	 * @return true if the sensor is known, and false otherwise
	 */
	public boolean isKnownSmartSensor() {
		// Known if a type is set, or if the firmware type string maps to a SensorType; an empty
		// firmware type never maps.
		return !(type == null && SensorType.byFirmwareType(firmwareType) == null);
	}
	
	/**
	 * Checks whether the sensor is limited by its fastest sampling period.
	 * 
	 * @param period The period limited by the CPU power.
	 * @return true if limited by the sensor's time constant.
	 */
	public boolean isLimitedByFastestSamplingPeriod(long period) {
		// With no type the sensor is never treated as limited.
		return Optional.ofNullable(type).map((t)->t.isLimitedByFastestSamplingPeriod(period)).orElse(false);
	}

	/**
	 * Check if this is PA10
	 *
	 * @return true if this is PA10
	 */
	public boolean isPa10() {
		return Pa10.isSensor(this);
	}

	/**
	 * Check to see if this sensor is a pico (or optode) based on its sensor label.
	 * 
	 * @return true if pico
	 */
	public boolean isPicoSensor() {
		// A null label throws NullPointerException here and in isRBR.
		if (getLabel().startsWith("PICO") || getLabel().startsWith("oph")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Check to see if the Sensor is an RBR's sensor, either by way of its label or by way of its type.
	 * 
	 * @return true if the label begins with "RBR" or if the type mapping is defined
	 */
	public boolean isRBR() {
		if (type != null || getLabel().startsWith("RBR")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the channel indices.
	 * 
	 * @param channelIndices the array of channel indices
	 */
	public void setChannelIndices(final List<Integer> channelIndices) {
		this.channelIndices = channelIndices;
	}
	
	/**
	 * Sets the channel labels.
	 * 
	 * @param channelLabels the array of channel labels
	 */
	public void setChannelLabels(final List<String> channelLabels) {
		this.channelLabels = channelLabels;
	}

	/**
	 * Sets the firmware version.
	 * 
	 * @param firmwareVersion the firmware version
	 */
	public void setFirmwareVersion(final FirmwareVersion firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Sets the sensor's name.
	 * 
	 * @param name the new name
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Sets the product number.
	 * 
	 * @param productNumber the product number of the sensor
	 */
	public void setProductNumber(final String productNumber) {
		this.productNumber = productNumber;
	}

	/**
	 * Sets the serial number.
	 * 
	 * @param serialNumber the serial number of the sensor
	 */
	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Sets the sensor type from the list of defined sensor types.
	 * 
	 * @param type the sensor type to use
	 */
	public void setType(final SensorType type) {
		this.type = type;
	}

	/**{@inheritDoc} */
	@Override
	public String toString() {
		// The first branch is taken only when type is non-null, so the Optional here always holds
		// a value.
		return type != null ? String.format("%s (%s)", Optional.ofNullable(type).map(SensorType::getModelName).orElse(""), serialNumber) : 
					String.format("Sensor %s (%s)", name, getProductNumber());
	}

	/**
	 * Updates the sensor type from an L2 configuration channel list.
	 * 
	 * @param channels the list of channels to update from
	 */
	public void updateType(final List<L2RuskinChannel> channels) {
		// Only channels whose label is among this sensor's channel labels are used; if none match,
		// the type becomes null.
		final List<L2RuskinChannel> sensorChannels = channels.stream().filter(c->this.getChannelLabels().contains(c.getLabel())).collect(Collectors.toList());
		this.setType(SensorType.get(sensorChannels));
	}

	/**
	 * Appends this sensor's serial number to the passed-in label.
	 * Returns label_serial. If this sensor does not have a (valid) serial 
	 * number, the label is returned unchanged.
	 * 
	 * @param label the label to append the serial number to
	 * @return the modified string (label) or the unchanged string (label)
	 */
	public String withSerialNumber(final String label) {
		String s = getSerialNumberForLabel();
		return s.isEmpty() ? label : String.format("%s_%s", label, s);
	}
	
	/**
	 * Removes this sensor's serial number from the passed-in label.
	 * If the label does not have this sensor's serial number appended
	 * to the end (or the serial number from this sensor does not
	 * appear to be valid), the label is returned unchanged.
	 * 
	 * @param label the label (with optional serial number added)
	 * @return the label without any serial number, or the unchanged label
	 */
	public String withoutSerialNumber(final String label) {
		final String suffix = "_" + getSerialNumberForLabel();
		// A suffix of length 1 is just "_" and means there is no usable serial, so the label is
		// returned as is.
		if (suffix.length() == 1 || label == null || !label.endsWith(suffix)) {
			return label;
		}
		//chop off the suffix, including its leading _
		return label.substring(0, label.length() - suffix.length());
	}

}
