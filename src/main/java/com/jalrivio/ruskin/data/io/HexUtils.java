package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;

import java.util.Arrays;
import java.util.Locale;

/**
 * <p>
 * Contains methods related to converting between Hex and other data types.
 */
public final class HexUtils {
	private HexUtils() {
		super();
	}
	
	/**
	 * <p>
	 * Convert a byte character array into a acsii character string.
	 *
	 * @param bytearray Byte character array
	 * @return The acsii character string
	 */
	public static String bytearray2CharString(byte[] bytearray) {
		// Loops forever on no 'T': indexing past the end throws ArrayIndexOutOfBoundsException, as
		// does an empty array.
		StringBuilder sb = new StringBuilder(bytearray.length * 6);
		
		int start = 0;
		//find the start
		for (start = 0; (char) bytearray[start] != 'T'; start++) ;
		
		for (int i = start; i < bytearray.length; i++) {
			char data = (char) bytearray[i];
			// Drops control characters below space; bytes at or above 0x80 become negative and are
			// dropped too.
			if (data >= 32)//avoid special characters
				sb.append(data);
		}
		return sb.toString();
	}
	
	/**
	 * <p>
	 * Convert a byte array into a hex string format.
	 *
	 * @param input
	 * @return The hex string array
	 */
	public static String byteArrayToHexString(byte[] input) {
		String[] hex = new String[input.length];
		for (int j = 0; j < input.length; j++) {
			//use the hex char to obtain the value
			String s = Integer.toHexString(0xFF & input[j]);
			if (s.length() == 1) s = '0' + s;
			hex[j] = "0x" + s.toUpperCase();
		}
		// Result looks like "[0x0A, 0xFF]", not a continuous hex string.
		return Arrays.toString(hex);
	}
	
	/**
	 * <p>
	 * Convert a bytearray to an int array (3 bytes each).
	 *
	 * @param bytearray
	 * @return The int array
	 */
	public static int[] bytearray2intarray(byte[] bytearray) {
		int[] intvalues = new int[bytearray.length / 3];
		int mod = bytearray.length % 3;
		
		int tmp1, tmp2, tmp3;
		// Big-endian 24-bit values; trailing bytes beyond a multiple of 3 are ignored. Example: 01
		// 02 03 gives 0x010203 = 66051.
		for (int i = 0, j = 0; i < bytearray.length - 2; i += 3) {
			tmp1 = (char) bytearray[i] & 0xff;
			tmp2 = (char) bytearray[i + 1] & 0xff;
			tmp3 = (char) bytearray[i + 2] & 0xff;
			intvalues[j++] = ((tmp1 << 16) + (tmp2 << 8) + tmp3);
		}
		
		return intvalues;
	}
	
	/**
	 * Converts a given array of chars to a array of hex chars
	 *
	 * @param charArray character array
	 * @return hex String
	 */
	public static String charArrayToHexString(char[] charArray) {
		StringBuilder sb = new StringBuilder();
		for (char c : charArray) {
			sb.append(String.format("%02X", (int) c));
		}
		return sb.toString();
	}
	
	/**
	 * <p>
	 * Convert a hexstring to an integer array.
	 *
	 * @param hexstring
	 * @return The int array
	 */
	public static int[] hexstring2intarray(String hexstring) throws RBRFileException {
		// Each value takes exactly six hex digits; an empty string passes and gives an empty
		// array.
		if (hexstring.length() % 6 != 0) {
			throw new RBRFileException("HEX string length should be a multiple of 6, but is " + hexstring.length() + ".  This file is not valid.");
		}
		
		int[] intvalues = new int[hexstring.length() / 6];
		String hs = "";
		
		try {
			for (int i = 0; i < hexstring.length(); i += 6) {
				hs = hexstring.substring(i, i + 6);
				intvalues[i / 6] = Integer.parseInt(hs, 16);
			}
		} catch (NumberFormatException nfe) {
			throw nfe;
		}
		
		return intvalues;
	}
	
	/**
	 * Converts a given String in hex format into the corresponding character array.
	 *
	 * @param hexStr String in hex format
	 * @return corresponding character array
	 */
	public static char[] hexStringToCharArray(String hexStr) {
		// An odd-length string makes the last substring run past the end and throw.
		char[] response = new char[hexStr.length() / 2];
		
		for (int i = 0; i < hexStr.length(); i = i + 2) {
			String str = hexStr.substring(i, i + 2);
			response[i / 2] = (char) Integer.parseInt(str, 16);
		}
		
		return response;
	}
	
	/**
	 * Returns a string containing the hexadecimal representation
	 * of the given value. The string will consist of 6 characters.
	 *
	 * @param value
	 * @return hexadecimal value string
	 */
	public static String int2hexstring(int value) {
		String results;
		int mask = 0x00ffffff;
		// Only the low 24 bits are kept, e.g. -1 gives "FFFFFF".
		results = String.format("%06x", value & mask).toUpperCase(Locale.ENGLISH);
		
		return results;
	}
	
	/**
	 * Converts two integer values (date and time, each holding two-digit
	 * fields as hex digits) to a UTC time instant.
	 *
	 * @param date
	 * @param time
	 * @return UTC time instant
	 */
	public static long int2long(int date, int time) {
		
		String datehex = int2hexstring(date);
		String timehex = int2hexstring(time);
		
		// Hex digits are parsed as decimal, so 0x241231 reads as year 24, month 12, day 31; a
		// digit A-F throws NumberFormatException.
		int yr = Integer.parseInt(datehex.substring(0, 2));
		int m = Integer.parseInt(datehex.substring(2, 4)) - 1;
		int d = Integer.parseInt(datehex.substring(4, 6));
		int h = Integer.parseInt(timehex.substring(0, 2));
		int min = Integer.parseInt(timehex.substring(2, 4));
		int s = Integer.parseInt(timehex.substring(4, 6));
		
		// 2 digit years or less than  50 were meant for the 21st century.
		// this is under the RTC programming guidelines post-y2k.
		final int millenium = 1900 + ((yr < 50) ? 100 : 0);
		
		// m was lowered by one and is raised back here, so months are passed as 1 to 12.
		return TimeUtils.createUTCInstant(millenium + yr, m + 1, d, h, min, s, 0);
	}
	
	/**
	 * Converts an array of integers into a hex string.
	 *
	 * @param intarray
	 * @return hex string
	 */
	public static String intarray2hexstring(int[] intarray) {
		StringBuilder hexString = new StringBuilder(intarray.length * 6);
		for (int ia : intarray) {
			String hexval = String.format("%06x", ia & 0x00ffffff).toUpperCase(Locale.ENGLISH);
			hexString.append(hexval.toUpperCase(Locale.ENGLISH));
		}
		return hexString.toString();
	}
}
