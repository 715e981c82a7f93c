/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * An optical pH sensor foil, as its QR code describes it: a '#'-separated list of fields, each a
 * prefix and a value: {@code a<sensor type>}, {@code s<serial number>}, {@code c<sensor code>},
 * {@code f<pKa>,<r1>,<r2>} and {@code if<firmware id>}.
 */
public record Foil(String sensorType, String serialNumber, String firmwareId, String sensorCode, double pKa,
		double r1, double r2) {

	/**
	 * @throws IllegalArgumentException when the code has no well-formed foil coefficients
	 */
	public static Foil fromQrCode(String qrCode) {
		if (qrCode == null) {
			throw new IllegalArgumentException("No QR code");
		}
		String sensorType = null;
		String serialNumber = null;
		String firmwareId = null;
		String sensorCode = null;
		double[] coefficients = null;
		for (String token : qrCode.trim().split("#")) {
			if (token.isEmpty()) {
				continue;
			}
			if (token.startsWith("if")) {
				firmwareId = token.substring(2);
			} else if (token.charAt(0) == 'f') {
				String[] parts = token.substring(1).split(",");
				if (parts.length != 3) {
					throw new IllegalArgumentException("Expected 3 foil coefficients but found " + parts.length);
				}
				coefficients = new double[3];
				for (int i = 0; i < 3; i++) {
					coefficients[i] = Double.parseDouble(parts[i].trim());
				}
			} else if (token.charAt(0) == 'c') {
				sensorCode = token.substring(1);
			} else if (token.charAt(0) == 's') {
				serialNumber = token.substring(1);
			} else if (token.charAt(0) == 'a') {
				sensorType = token.substring(1);
			}
		}
		if (coefficients == null) {
			throw new IllegalArgumentException("QR code missing foil coefficients");
		}
		return new Foil(sensorType, serialNumber, firmwareId, sensorCode, coefficients[0], coefficients[1],
				coefficients[2]);
	}
}
