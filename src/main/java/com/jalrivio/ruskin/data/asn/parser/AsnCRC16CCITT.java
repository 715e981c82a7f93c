/*
 * Computes a 16-bit CRC over byte or char arrays, appends it to a copy of the data, reads a
 * trailing CRC back, and checks a buffer by running the CRC over the data plus its checksum. Every
 * entry point builds a fresh MSBCalculator and feeds it one value at a time, so calls share no
 * state.
 */
package com.jalrivio.ruskin.data.asn.parser;

import com.jalrivio.ruskin.common.exceptions.CRCException;
import com.jalrivio.ruskin.common.exceptions.ParseException;

import java.util.Arrays;

/**
 * Calculates CRC Check Sum, using MSB algorithm
 * 
 * 
 *         DETAILS - compute CRC for ASN data bytes;- Create Cyclic Redundancy
 *         Check (CRC) Sum 2 bytes.
 * 
 **/
public class AsnCRC16CCITT {

	/**
	 * Bitwise MSB-first CRC with polynomial 0x1021, start value 0x1d0f and no final XOR; each
	 * instance holds one running register.
	 */
	private final static class MSBCalculator {
		private static final int POLYNOMIAL = 0x1021;
		private short crc = (short) 0x1d0f;

		public void addValue(int datum) {
			// Only the low 8 bits count, so a char above 0xff contributes just its low byte.
			datum = datum & 0xff;
			crc ^= datum << 8;
			for (int i = 0; i < 8; ++i) {
				boolean shouldXor = (crc & 0x8000) != 0;
				crc <<= 1;
				if (shouldXor)
					crc ^= POLYNOMIAL;
			}
		}

		public short getCRC() {
			return crc;
		}
	}

	public static byte[] addCRC(byte[] data) {
		short crc = calculateCRC(data);
		byte[] buffer = Arrays.copyOf(data, data.length + 2);
		// The & 0xff is needed because the short is sign-extended before the shift. A CRC of
		// (short)0xA51C writes 0xA5 here and 0x1C next, high byte first.
		buffer[data.length] = (byte) (crc >>> 8 & 0xff);
		buffer[data.length + 1] = (byte) (crc & 0xff);
		return buffer;
	}

	public static char[] addCRC(char[] data) {
		short crc = calculateCRC(data);
		char[] buffer = Arrays.copyOf(data, data.length + 2);
		buffer[data.length] = (char) (crc >>> 8 & 0xff);
		buffer[data.length + 1] = (char) (crc & 0xff);
		return buffer;
	}

	public static byte[] addReverseCRC(byte[] data) {
		short crc = calculateCRC(data);
		byte[] buffer = Arrays.copyOf(data, data.length + 2);
		buffer[data.length + 1] = (byte) (crc >>> 8 & 0xff);
		buffer[data.length] = (byte) (crc & 0xff);
		return buffer;
	}

	public static short calculateCRC(byte[] data) {
		final MSBCalculator calculator = new MSBCalculator();
		for (int datum : data)
			calculator.addValue(datum);
		return calculator.getCRC();
	}

	public static short calculateCRC(char[] data) {
		final MSBCalculator calculator = new MSBCalculator();
		for (int datum : data)
			calculator.addValue(datum);
		return calculator.getCRC();
	}

	/**
	 * Retrieve CRCsum from original data string
	 */
	public static short getCRC(char[] data) {
		final int offset;
		offset = data.length - 2;
		return (short) ((((data[offset] & 0xff) << 8) | (data[offset + 1] & 0x00ff)) & 0xffff);
	}

	/**
	 * Retrieve CRCsum from original data string
	 * 
	 * @throws ParseException if the array is shorter than two bytes
	 */
	public static short getCRC(byte[] data) throws ParseException {
		if (data.length < 2) {
			throw new CRCException("Array containing CRC is too small");
		}
		final int offset = data.length - 2;
		return (short) ((((data[offset] & 0xff) << 8) | (data[offset + 1] & 0x00ff)) & 0xffff);
	}

	/**
	 * Running the CRC over data followed by its big-endian CRC, as addCRC writes it, leaves the
	 * register at zero. An empty array gives 0x1d0f and fails.
	 */
	public static boolean hasValidCRC(byte[] bytes) {
		if (calculateCRC(bytes) == 0)
			return true;
		else
			return false;
	}

	public static boolean hasValidCRC(char[] chars) {
		if (calculateCRC(chars) == 0)
			return true;
		else
			return false;
	}
}
