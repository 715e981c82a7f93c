package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Defines sensor types and provides a utility to map a set of channel types to a sensor type.
 */
public enum SensorType {
	/** CODA Chl-a sensor. */
	CODA_CHLA("RBRcoda chl-a", "chla", "205"),
	/** CODA Temp/Pres/ODO sensor combination. */
	CODA_T_ODO("RBRcoda ODO", "0012114revG", "200"),
	/** CODA TU sensor. */
	CODA_TU("RBRcoda Tu", "0016100revA", "204"),
	/** CODA OpH sensor. */
	CODA_OPH("RBRcoda OpH", "oph", "206"),
	/** RBR Tridente. */
	TRIDENTE("RBRtridente", "tridente", "202"),
	/** RBR Quadrante. */
	QUADRANTE("RBRquadrante", "quad", "203");

	/**
	 * The SENSOR_TYPE_MAP defines these sensor types in relation to their set of channels (using {@link Predicate}s)
	 */
	private static final Map<SensorType, Predicate<L2ChannelKeyEnum>> SENSOR_TYPE_MAP = new EnumMap<>(SensorType.class);

	static {
		// Each predicate must hold for every channel of a sensor; an EnumMap iterates in
		// declaration order, not this insertion order, which decides ties in get.
		SENSOR_TYPE_MAP.put(CODA_TU, L2ChannelKeyEnum::isCodaTuChannel);
		SENSOR_TYPE_MAP.put(CODA_CHLA, L2ChannelKeyEnum::isCodaChlaChannel);
		SENSOR_TYPE_MAP.put(CODA_T_ODO, L2ChannelKeyEnum::isOdoChannel);
		SENSOR_TYPE_MAP.put(CODA_OPH, L2ChannelKeyEnum::isCodaOpHChannel);
		SENSOR_TYPE_MAP.put(TRIDENTE, L2ChannelKeyEnum::isTridenteChannel);
		SENSOR_TYPE_MAP.put(QUADRANTE, L2ChannelKeyEnum::isQuadranteChannel);
	}

	/**
	 * Gets the sensor type by unique firmware type
	 *
	 * @param firmwareTypeString the firmware type string
	 *
	 * @return the sensor type
	 */
	public static SensorType byFirmwareType(String firmwareTypeString) {
		if (firmwareTypeString == null || firmwareTypeString.isEmpty()) {
			return null;
		}

		// The first constant whose firmware type string matches exactly is returned.
		for (SensorType type : values()) {
			if (type.firmwareType.equals(firmwareTypeString)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Attempts to find a sensor type that matches the given collection of L2ChannelKeyEnum objects
	 *
	 * @param channels the list of channels
	 * @return the matching {@link SensorType}, or null if not found
	 */
	public static SensorType get(final List<L2RuskinChannel> channels) {
		if (channels == null || channels.isEmpty()) {
			return null;
		}

		// With several types accepting all keys, the one declared earliest in the enum wins.
		final List<L2ChannelKeyEnum> keys = channels.stream().map(L2RuskinChannel::getChannelKeyType).collect(Collectors.toList());
		return SENSOR_TYPE_MAP.entrySet().stream()
				.filter(entry -> keys.stream().allMatch(entry.getValue()))
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(null);
	}

	private final String modelName;
	private final String powerModelName;
	private final String firmwareType;

	/**
	 * Instantiates a new instance.
	 *
	 * @param modelName the model name
	 * @param firmwareTypeLabel the label used in sensor power files
	 * @param firmwareType the firmware type label
	 */
	SensorType(final String modelName, final String firmwareTypeLabel, final String firmwareType) {
		this.modelName = modelName;
		// The second constructor argument is the power-file identifier, returned by
		// getPowerModelName.
		this.powerModelName = firmwareTypeLabel;
		this.firmwareType = firmwareType;
	}

	/**
	 * Gets firmware type for non-resolved sensors.
	 *
	 * @return firmware type
	 */
	public String getFirmwareType() {
		return firmwareType;
	}

	/**
	 * Gets the human-readable name of the sensor.
	 *
	 * @return the model name
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * Gets sensor identifier used in power files.
	 *
	 * @return the identifier used in power files
	 */
	public String getPowerModelName() {
		return powerModelName;
	}

	/**
	 * Gets the sensor schedule name: the model name with spaces replaced by underscores and dots removed,
	 * e.g. RBRcoda_ODO for 'RBRcoda ODO'.
	 * 
	 * @return the schedule name
	 */
	public String getScheduleName() {
		// "RBRcoda chl-a" becomes "RBRcoda_chl-a": only spaces and dots are changed, so hyphens
		// remain.
		return modelName.replace(" ", "_").replace(".", "");
	}
	
	/**
	 * Determines if this is a high-power sensor for the Gen4.
	 * 
	 * @return true, if is high power sensor
	 */
	public boolean isHighPowerSensor() {
		return true; // All sensors are treated as high power.
	}

	/**
	 * Checks whether the sensor is limited by its fastest sampling period.
	 *
	 * @param period The period limited by the CPU power.
	 * @return true if limited by the sensor's time constant.
	 */
	public boolean isLimitedByFastestSamplingPeriod(long period) {
		switch(this) {
		case CODA_T_ODO:
		case CODA_OPH:
			return false;
		default:
			// A period longer than the 32 Hz sub-second period counts as limited; CODA_T_ODO and
			// CODA_OPH never do.
			if(period > SubSecondPeriod.THIRTYTWO_HZ.getPeriod()) return true;

			return false;
		}
	}
}
