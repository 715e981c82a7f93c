package com.jalrivio.ruskin.pyroscience.commands;

/**
 * Immutable value object representing the data encoded in a Pyroscience foil QR code.
 *
 * <p>The QR code is a '#'-separated payload.
 * Each field is a prefix followed by its value:</p>
 * <ul>
 *   <li>{@code a<sensorType>} &mdash; sensor type</li>
 *   <li>{@code s<serialNumber>} &mdash; instrument serial number</li>
 *   <li>{@code c<sensorCode>} &mdash; sensor code</li>
 *   <li>{@code f<pKa>,<r1>,<r2>} &mdash; the three foil coefficients</li>
 *   <li>{@code if<firmwareId>} &mdash; firmware identifier</li>
 * </ul>
 *
 * @param sensorType   the sensor type string
 * @param serialNumber the instrument serial number
 * @param firmwareId   the firmware identifier
 * @param sensorCode   the sensor code
 * @param pKa          the pKa coefficient
 * @param r1           the r1 coefficient
 * @param r2           the r2 coefficient
 */
public record PyroscienceFoil(String sensorType, String serialNumber, String firmwareId, String sensorCode,
		double pKa, double r1, double r2) {

	private static final char SENSOR_TYPE_PREFIX = 'a';
	private static final char SERIAL_NUMBER_PREFIX = 's';
	private static final char SENSOR_CODE_PREFIX = 'c';
	private static final char FOIL_COEFFICIENTS_PREFIX = 'f';
	private static final String FIRMWARE_ID_PREFIX = "if";
	private static final int EXPECTED_COEFFICIENT_COUNT = 3;

	/**
	 * Parses the '#'-separated token list form ({@code a<sensorType>#s<serialNumber>#
	 * c<sensorCode>#f<pKa>,<r1>,<r2>#if<firmwareId>}) directly from the QR string.
	 *
	 * @param qrPayload the raw QR code string
	 * @return a {@link PyroscienceFoil} with the fields found in the qr code.
	 * @throws IllegalArgumentException if the foil coefficients segment is missing or malformed
	 */
	public static PyroscienceFoil fromQrCode(String qrPayload) {
		String sensorType = null;
		String serialNumber = null;
		String sensorCode = null;
		String firmwareId = null;
		double pKa = 0.0, r1 = 0.0, r2 = 0.0;
		boolean foilFound = false;

		// Empty tokens from leading, trailing or doubled '#' are skipped. Tokens with an
		// unrecognised prefix are ignored. A null payload throws NullPointerException.
		for (String token : qrPayload.split("#")) {
			if (token.isEmpty()) {
				continue;
			}
			char prefix = token.charAt(0);
			if (prefix == FOIL_COEFFICIENTS_PREFIX) {
				// Example: "f4.5,1.2,0.8" gives pKa 4.5, r1 1.2 and r2 0.8. split drops trailing
				// empty strings, so "f1,2," yields two parts and is rejected.
				String[] parts = token.substring(1).split(",");
				if (parts.length != EXPECTED_COEFFICIENT_COUNT) {
					throw new IllegalArgumentException(
							"Expected %d foil coefficients but found %d".formatted(EXPECTED_COEFFICIENT_COUNT, parts.length));
				}
				// A non-numeric part throws NumberFormatException, which is itself an
				// IllegalArgumentException.
				pKa = Double.parseDouble(parts[0]);
				r1 = Double.parseDouble(parts[1]);
				r2 = Double.parseDouble(parts[2]);
				// If the same field appears in several tokens, the last one wins. This applies to
				// the coefficients and to the string fields.
				foilFound = true;
			} else if (token.startsWith(FIRMWARE_ID_PREFIX)) {
				firmwareId = token.substring(FIRMWARE_ID_PREFIX.length());
			} else if (prefix == SENSOR_CODE_PREFIX) {
				sensorCode = token.substring(1);
			} else if (prefix == SERIAL_NUMBER_PREFIX) {
				serialNumber = token.substring(1);
			} else if (prefix == SENSOR_TYPE_PREFIX) {
				sensorType = token.substring(1);
			}
		}

		// Only the coefficients are mandatory. A string field stays null when its token is absent.
		if (!foilFound) {
			throw new IllegalArgumentException("QR code missing foil coefficients segment");
		}

		return new PyroscienceFoil(sensorType, serialNumber, firmwareId, sensorCode, pKa, r1, r2);
	}
}
