package com.jalrivio.ruskin.common;

import java.nio.charset.StandardCharsets;

public class RBRCommonUtilities {

	/**
	 * Calculates check sum on the bytes passed in.
	 * 
	 * @param in
	 *            The bytes to sum.
	 * @return The checksum as a char.
	 */
	public static char calculateCheckSum(byte[] in) {
		int sum = 0;

		// Bytes are signed, so values 0x80 and above subtract.
		for (byte b : in) {
			sum += b;
		}

		// 0xA5 minus the byte sum modulo 0x100, kept to the low byte
		return (char) (((0xA5 - (sum % 0x100))) & 0xFF);
	}

	/**
	 * Calculates check sum on the hexadecimal string passed in. If the string is
	 * odd in length it will be truncated to an even number
	 * 
	 * @param hex
	 *            A string in hexadecimal characters, e.g. "A0B111".
	 * @return The checksum as a char.
	 */
	public static char calculateCheckSum(String hex) {
		StringBuilder ip = new StringBuilder();

		// Make sure we have an even length.
		for (int i = 0; i < hex.length() - 1; i += 2) {
			int c = Integer.parseInt(hex.substring(i, i + 2), 16);
			ip.append((char) c);
		}

		// ISO-8859-1 maps each char 0 to 255 back to exactly one byte.
		return calculateCheckSum(ip.toString().getBytes(StandardCharsets.ISO_8859_1));
	}
}
