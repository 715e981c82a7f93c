package com.jalrivio.ruskin.data.gen4;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Represents the part numbers for the Keller PA10 sensors.
 *
 */
public enum Pa10 {

	/**
	 * "N/A" means there is no unconfigured part number, so these entries match only on their
	 * configured number. A rating of -1 gives no pressure rating.
	 */
	KELLER_GENERIC_PA10_HPX(-1, "N/A", "0014669"),
	KELLER_GENERIC_PA10_LX(-1, "N/A", "0014670"),
	KELLER_12_DBAR_UNCONFIGURED(12, "N/A", "0019726"),
	KELLER_12_DBAR_CONFIGURED(12, "N/A", "0019727"),

	KELLER_26_DBAR(26, "0016107", "0019284"),
	KELLER_125_DBAR(125, "0016108", "0019285"),
	KELLER_400_DBAR(400, "0016109", "0019286"),
	KELLER_1_350_DBAR(1350, "0016110", "0019287"),
	KELLER_2_700_DBAR(2700, "0016111", "0019288"),
	KELLER_6_300_DBAR(6300, "0016112", "0019289"),
	KELLER_10_000_DBAR(10000, "0016113", "0019290"),

	KELLER_30_DBAR(30, "0020452", "0020453"),
	KELLER_110_DBAR(110, "0020448", "0020449"),
	KELLER_310_DBAR(310, "0020450", "0020451"),
	KELLER_1_000_DBAR(1000, "0020439", "0020441"),
	KELLER_2_000_DBAR(2000, "0020444", "0020445"),
	KELLER_6_000_DBAR(6000, "0020446", "0020447"),
	KELLER_10_000_DBAR_REV(10000, "0020442", "0020443");

	/**
	 * Matches PA10, PAA10, PA-10 or PAA-10 anywhere in a label.
	 */
	private static final Pattern MODEL_REGEX = Pattern.compile("PAA?-?10");
	/**
	 * Matches only the PAA variants, so a plain "PA10" label is not a PAA10 model.
	 */
	private static final Pattern PAA10_MODEL_REGEX = Pattern.compile("PAA-?10");

	/** The part number of the PA10 sensor without configuration. */
	private final String partNumber;

	/** The part number of the PA10 sensor after configuration. */
	private final String configuredPartNumber;

	/** The maximum pressure rating of the sensor in decibar. */
	private final int pressureRatingDecibar;

	private Pa10(final int pressureRatingDecibar, final String partNumber, final String configuredPartNumber) {
		this.pressureRatingDecibar = pressureRatingDecibar;
		this.partNumber = partNumber;
		this.configuredPartNumber = configuredPartNumber;
	}

	/**
	 * Attempts to resolve a product number string to a Pa10 sensor. In order to
	 * resolve, the product number must contain the part number. An exact match is
	 * not required.
	 *
	 * @param productNumber The product number, as per {@link PCBA#getProductNumber}
	 * @return If found, the Pa10 sensor or empty Optional if not found.
	 */
	public static Optional<Pa10> fromProductNumber(final String productNumber) {
		if (productNumber == null) {
			return Optional.empty();
		}

		for (final Pa10 pa10 : Pa10.values()) {
			// The "&&" binds before the "||", so the configured number is always checked, while
			// the plain number is checked only when it is not "N/A". This is a substring test, and
			// the first entry in declaration order wins.
			if (!pa10.partNumber.equals("N/A") && productNumber.contains(pa10.partNumber)
					|| productNumber.contains(pa10.configuredPartNumber)) {
				return Optional.of(pa10);
			}
		}

		return Optional.empty();
	}

	/**
	 * Returns the configured part number of the PA10.
	 *
	 * @return The configured part number of the PA10.
	 */
	public String getConfiguredPartNumber() {
		return configuredPartNumber;
	}

	/**
	 * Returns the part number of the PA10.
	 *
	 * @return The part number of the PA10.
	 */
	public String getPartNumber() {
		return partNumber;
	}

	/**
	 * Returns the pressure rating of the sensor in decibar.
	 *
	 * @return The pressure rating of the sensor in decibar.
	 */
	public int getPressureRating() {
		return pressureRatingDecibar;
	}

	/**
	 * Checks whether the object is a PA10 sensor.
	 *
	 * @param sensor The sensor to check.
	 * @return Returns true if the object is a PA10 sensor, false otherwise.
	 */
	public static boolean isSensor(final Sensor sensor) {
		if (sensor == null) {
			return false;
		}
		// Either the label or the product number is enough. A sensor with a plain label is still
		// recognised by its part number.
		return labelContainsPa10(sensor.getLabel()) || isValidProductNumber(sensor.getProductNumber());
	}

	/**
	 * Checks whether the product number is for a PA10 sensor.
	 *
	 * @param productNumber The product number, as per {@link PCBA#getProductNumber}
	 * @return Returns true if the product number is for a PA10 sensor, false
	 *         otherwise.
	 */
	public static boolean isValidProductNumber(final String productNumber) {
		if (productNumber == null) {
			return false;
		}

		return Pa10.fromProductNumber(productNumber).isPresent();
	}

	/**
	 * Checks whether the label matches a PAA10 model.
	 *
	 * @param label The label to check.
	 * @return Returns true if the label matches a PAA10 model, false otherwise.
	 */
	public static boolean isPaa10Model(final String label) {
		if (label != null && PAA10_MODEL_REGEX.matcher(label).find()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the label contains a PA10 sensor model.
	 *
	 * @param label The label to check.
	 * @return Returns true if the label contains a PA10 sensor model, false
	 *         otherwise.
	 */
	public static boolean labelContainsPa10(final String label) {
		if (label != null && MODEL_REGEX.matcher(label).find()) {
			return true;
		}
		return false;
	}

}
