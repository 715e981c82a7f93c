/*
 * Lists the supported serial baud rates and converts between their forms: a position index, a
 * two-character code, an integer code value and a response-time multiplier. Each static lookup
 * scans values() in declaration order, returns the first match and throws
 * RBRIllegalArgumentException when nothing matches. BAUD_MAX and BAUD_DEFAULT are aliases that
 * copy every field of another constant. A lookup by baud or by index therefore reaches the aliased
 * constant first and never returns an alias.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

public enum MLMBaudrates {

	/**
	 * The index is the first constructor argument. Indices 0 to 9 are each used once by a
	 * non-alias constant, and these are the values that indexToBaud and indexToBaudrate look up.
	 */
	BAUD_19200(0, 19200, "0D", 13, 1),
	BAUD_115200(1, 115200, "01", 1, 1),
	BAUD_9600(2, 9600, "1C", 28, 1),
	BAUD_4800(3, 4800, "3A", 58, 1),
	BAUD_2400(4, 2400, "76", 118, 2),
	BAUD_1200(5, 1200, "EE", 238, 3),
	BAUD_57600(6, 57600, "03", 3, 1),
	/**
	 * BAUD_38400 and BAUD_300 share the code "FF", so a lookup by code for "FF" stops at
	 * BAUD_38400 and never reaches BAUD_300.
	 */
	BAUD_38400(7, 38400, "FF", 255, 1),
	BAUD_300(8, 300, "FF", 255, 5),
	/**
	 * An alias must name a constant declared above it, because the copy constructor reads that
	 * constant's fields while the enum is being initialised.
	 */
	BAUD_MAX(BAUD_115200),
	BAUD_DEFAULT(BAUD_19200),
	/**
	 * Baud 0 maps here, so baudToBaudrate(0) returns BAUD_DISABLED rather than throwing.
	 */
	BAUD_DISABLED(9, 0, "00", 0, 1);

	private int index;
	private int baud;
	private String rbrHexString;
	private int rbrHexValue;
	/**
	 * The multiplier is 1 for most rates and rises to 2, 3 and 5 for 2400, 1200 and 300 baud.
	 */
	private int responseTimeMultiplier;

	/**
	 * Get the MLMBaudrate enum for the specified baud
	 * 
	 * @param baud
	 *            (MLMBaudrates.getBaud())
	 * @return the equivalent MLMBaudrates enum
	 * @throws RBRIllegalArgumentException
	 *             when baud is not equivalent to any of the MLMBaudrates values
	 */
	public static MLMBaudrates baudToBaudrate(int baud)
			throws RBRIllegalArgumentException {
		// Example: 115200 matches BAUD_115200 at position 1 before the loop reaches the alias
		// BAUD_MAX.
		for (MLMBaudrates enumBaud : MLMBaudrates.values()) {
			if (enumBaud.getBaud() == baud) {
				return enumBaud;
			}
		}
		throw new RBRIllegalArgumentException("Invalid baud");
	}

	public static String baudToHexString(int _baud)
			throws RBRIllegalArgumentException {

		for (MLMBaudrates enumBaud : MLMBaudrates.values()) {
			if (enumBaud.baud == _baud) {
				return enumBaud.rbrHexString;
			}
		}
		throw new RBRIllegalArgumentException("Invalid baud");
	}

	public static int baudToHexValue(int _baud)
			throws RBRIllegalArgumentException {
		for (MLMBaudrates enumBaud : MLMBaudrates.values()) {
			if (enumBaud.baud == _baud) {
				return enumBaud.rbrHexValue;
			}
		}
		throw new RBRIllegalArgumentException("Invalid baud");
	}

	public static int hexStringToBaud(String hexString)
			throws RBRIllegalArgumentException {
		for (MLMBaudrates enumBaud : MLMBaudrates.values()) {
			if (enumBaud.rbrHexString.equals(hexString)) {
				return enumBaud.rbrHexValue;
			}
		}
		throw new RBRIllegalArgumentException("Invalid baud");
	}

	/**
	 * Get the MLMBaudrate for the specified string
	 * 
	 * @param hexString
	 * @return the equivalent MLMBaudrates enum
	 * @throws RBRIllegalArgumentException
	 *             when hexString is not valid
	 */
	public static MLMBaudrates hexStringToBaudrate(String hexString)
			throws RBRIllegalArgumentException {
		for (MLMBaudrates enumBaud : MLMBaudrates.values()) {
			if (enumBaud.rbrHexString.equals(hexString)) {
				return enumBaud;
			}
		}
		throw new RBRIllegalArgumentException("Invalid baud");
	}

	public static int indexToBaud(int ndx) throws RBRIllegalArgumentException {
		for (MLMBaudrates enumBaud : MLMBaudrates.values()) {
			if (enumBaud.index == ndx) {
				return enumBaud.baud;
			}
		}
		throw new RBRIllegalArgumentException("Invalid baud");
	}

	/**
	 * Get the MLMBaudrate for the specified index
	 * 
	 * @param ndx
	 * @return the equivalent MLMBaudrates enum
	 * @throws RBRIllegalArgumentException
	 *             when ndx is not valid
	 */
	public static MLMBaudrates indexToBaudrate(int ndx)
			throws RBRIllegalArgumentException {
		for (MLMBaudrates enumBaud : MLMBaudrates.values()) {
			if (enumBaud.index == ndx) {
				return enumBaud;
			}
		}
		throw new RBRIllegalArgumentException("Invalid baud");
	}

	MLMBaudrates(int _index, int _baud, String _rbrHexString, int _rbrHexValue,
			int _responseTimeMultiplier) {
		this.baud = _baud;
		this.index = _index;
		this.rbrHexString = _rbrHexString;
		this.rbrHexValue = _rbrHexValue;
		this.responseTimeMultiplier = _responseTimeMultiplier;
	}

	/**
	 * Copies all five fields, so an alias equals its target in every value but is still a separate
	 * constant for == and ordinal().
	 */
	MLMBaudrates(MLMBaudrates enumBaud) {
		this.baud = enumBaud.baud;
		this.index = enumBaud.index;
		this.rbrHexString = enumBaud.rbrHexString;
		this.rbrHexValue = enumBaud.rbrHexValue;
		this.responseTimeMultiplier = enumBaud.responseTimeMultiplier;
	}

	public int getBaud() {
		return baud;
	}

	public String getHexString() {
		return rbrHexString;
	}

	public int getHexValue() {
		return rbrHexValue;
	}

	public int getIndex() {
		return index;
	}

	public int getResponseTimeMultiplier() {
		return responseTimeMultiplier;
	}
}
