package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.Logger;

public class RBRUtilities {

  private static final Logger LOG = Logger.getLogger(RBRUtilities.class);

  /**
   * General-purpose method to append a byte to a byte array.
   *
   * @param in Array to which the byte is to be added.
   * @param add Byte value to be added.
   * @return Byte array with the added value at the end.
   */
  public static byte[] addToByteArray(byte[] in, byte add) {
    int len = in.length;
    byte[] out = new byte[len + 1];
    for (int i = 0; i < len; i++) {
      out[i] = in[i];
    }
    out[len] = add;
    return out;
  }

  /**
   * Reads the low byte as two packed decimal digits, for example 0x59 (89) gives 5 * 10 + 9 = 59.
   * A nibble above 9 is not checked, so 0x1A gives 20.
   */
  public static int convertBCDtoDEC(char c) {
    int i = (int) c / 16;
    // convert to int
    int j = (int) c % 16;
    // convert to int
    i = i * 10 + j;
    return (i);
  }

  /**
   * Same as convertBCDtoDEC but returns -1 when either nibble is above 9, so 0x1A is rejected.
   */
  public static int convertBCDtoDECValidated(char c) {
    int i = (int) c / 16;
    // convert to int
    int j = (int) c % 16;
    // convert to int
    if (i <= 9 && j <= 9) {
      i = i * 10 + j;
      return (i);
    }
    return -1;
  }

  public static byte calculateChks(byte[] in) throws RBRIllegalArgumentException {
    byte chks = 0;
    for (byte element : in) {
      chks += element;
    }
    // The byte sum wraps modulo 256. The returned byte is chosen so that the data plus this byte
    // sum to 0xA5; the checksum_check methods test for that total.
    chks = (byte) (0xA5 - chks);
    return chks;

  }

  public static byte calculateChks(String in) throws RBRIllegalArgumentException {
    char modsum = 0x0;
    byte checksum;

    // Modulo 256 / modulo 100h algorithm
    int sum = 0x0;

    for (int i = 0; i < in.length(); i++) {
      // Only the low 8 bits of each char count, so the sum matches the ISO-8859-1 bytes of the
      // string.
      sum += (in.charAt(i)) & 0xFF;
    }

    modsum = (char) (sum % 0x100);
    checksum = (byte) (0xA5 - modsum);

    return checksum;
  }

  public static byte calculateChks_256(String in) throws RBRIllegalArgumentException {
    // Hex rendering of each character; the result is not used
    for (int i = 0; i < in.length(); i++) {
      String hex = Integer.toHexString((in.charAt(i)) & 0xFF);
      if (hex.length() < 2) {
        hex = "0" + hex;
      }
    }

    char modsum = 0x0;

    int sum = 0x0;

    for (int i = 0; i < in.length(); i++) {
      sum += (in.charAt(i)) & 0xFF;
    }

    // Two's-complement checksum: the data plus this byte sum to 0 modulo 256. For example, a sum
    // of 0x1F4 leaves 0xF4, and 0x100 - 0xF4 = 0x0C. A sum that is a multiple of 256 gives 0x100,
    // which the byte cast turns into 0.
    modsum = (char) (0x100 - sum % 0x100);
    return (byte) modsum;
  }

  public static byte calculateChks_256_FromHexString(String in) throws RBRIllegalArgumentException {
    char modsum = 0x0;
    int sum = 0x0;
    // Expects an even-length string of hex pairs. An odd length throws IndexOutOfBoundsException
    // and a bad digit throws NumberFormatException.
    for (int i = 0; i < in.length();) {
      sum += Integer.parseInt(in.substring(i, i + 2), 16) & 0xFF;
      i += 2;
    }
    modsum = (char) (0x100 - sum % 0x100);
    return (byte) modsum;
  }

  public static byte[] charToByteArray(char[] in) {
    byte[] out = new byte[in.length];
    for (int i = 0; i < in.length; i++) {
      out[i] = (byte) in[i];
    }
    return out;
  }

  public static boolean checksum_check(char[] array) {
    byte cks = 0;
    for (char element : array) {
      cks += element;
    }
    // -91 is (byte) 0xA5, so this passes when the whole message, checksum included, sums to 0xA5
    // modulo 256.
    if (!(cks == -91)) {
      // Checksum Error
      return false;
    }
    return true;
  }

  /**
   * Validates the checksum of a modern (hex-encoded binary) message.
   *
   * @param in Complete message to be checked, including checksum byte.
   * @return True if checksum OK; false otherwise.
   */
  public static boolean checksum_check_A5(String in) {
    byte[] cksdata = in.getBytes(StandardCharsets.ISO_8859_1);
    byte cks = 0;

    // Loops over the string length but indexes the byte array; with ISO-8859-1 these are equal
    // only if every char is below 256.
    for (int i = 0; i < in.length(); i++) {
      cks += cksdata[i];
    }

    if (cks != (byte) 0xA5) {
      return false;
    }
    return true;
  }

  /**
   * Validates the checksum of a modern (hex-encoded binary) message.
   *
   * @param array Complete message to be checked, including checksum byte.
   * @return True if checksum OK; false otherwise.
   */
  public static boolean checksum_check_SingleByte(char[] array) {
    byte cks = 0;
    // The last element is the checksum, so only the elements before it are summed. An empty array
    // throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < array.length - 1; i++) {
      cks += array[i];
    }

    if (cks != (byte) array[array.length - 1]) {
      LOG.error("Checksum mismatch: calculated = "
          + Integer.toHexString(cks).toUpperCase(Locale.ENGLISH)
          + ", read = "
          + Integer.toHexString((int) array[array.length - 1]).toUpperCase(Locale.ENGLISH));
      return false;
    }
    return true;
  }

  /**
   * pos is meant to be 0 to 31; Java masks the shift count, so 32 acts as 0.
   */
  public static int clearBit(int n, int pos) {
    return (n & ~(1 << pos));
  }

  /**
   * Convert milliseconds from epoch to string in format YYYY-MM-DDTHH:MM:SS.NNN.
   *
   * @param date Date in epoch ms
   * @throws RBRIllegalArgumentException RBR library exception
   * @return String in format YYYY-MM-DDTHH:MM:SS.NNN
   * 
   */
  public static String convertDatetoHEMString(long date) throws RBRIllegalArgumentException {
    return TimeUtils.formatInstantForHEM(date);
  }

  /**
   * Convert milliseconds from epoch to string in format YYYYMMDD HHMMSS.
   *
   * @param date Date in epoch ms
   * @throws RBRIllegalArgumentException RBR library exception
   * @return String in format YYYYMMDD HHMMSS
   * 
   */
  public static String convertDatetoRBRString(long date) throws RBRIllegalArgumentException {
    return TimeUtils.formatInstantForLogger(date);
  }

  /**
   * Converts a HEM string (YYYY-MM-DDTHH:MM:SS.NNN format) to milliseconds from the epoch.
   * 
   * Assumes the string is in UTC.
   *
   * @param str Input string
   * @return Time in milliseconds from epoch
   * @throws RBRIllegalArgumentException RBR library exception
   */
  public static long convertHEMStringToDate(String str) throws RBRIllegalArgumentException {
    return TimeUtils.parseInstantFromHEM(str);
  }

  /**
   * Convert time from long to string (HHMMSS).
   *
   * @param time Time in long (secs from midnight)
   * @throws RBRIllegalArgumentException RBR library exception
   * @return Time in string (HHMMSS)
   * 
   */
  public static String convertIntegertoRBRSamplePeriodString(long time) throws RBRIllegalArgumentException {
    // Accepts 1 to 86400 seconds. 86400 formats as "240000", so 24 hours is still allowed.
    if (time > 86400) {
      LOG.error("samplingperiod more than 24 hours");
      throw new RBRIllegalArgumentException();
    }

    if (time <= 0) {
      LOG.error("samplingperiod less or equal than zero");
      throw new RBRIllegalArgumentException();
    }

    return String.format("%02d%02d%02d", time / 3600, (time % 3600) / 60, time % 60);
  }

  /**
   * Converts a time to its logger string form (YYYYMMDD HHMMSS).
   *
   * @param time Time value
   * @return String with formatted time
   */
  public static String convertLocalDateTimetoRBRString(long time) {
    return TimeUtils.formatInstantForLogger(time);
  }

  /**
   * Converts from raw BCD binary representation to a time value.
   *
   * @param in Input from logger
   * @return Time value corresponding to the same time
   * @throws RBRIllegalArgumentException RBR library failure
   */

  public static long convertRBRBinaryDateToDate(char[] in) throws RBRIllegalArgumentException {
    int yyyy;
    int mm;
    int dd;
    int hr;
    int min;
    int sec;
    try {

      // Only years 2000 to 2099 can be shown. The six chars are BCD year, month, day, hour, minute
      // and second, in that order.
      yyyy = 2000 + convertBCDtoDEC(in[0]);
      mm = convertBCDtoDEC(in[1]);
      dd = convertBCDtoDEC(in[2]);
      hr = convertBCDtoDEC(in[3]);
      min = convertBCDtoDEC(in[4]);
      sec = convertBCDtoDEC(in[5]);

    } catch (NumberFormatException e) {
      LOG.error("[RBRUtilities.convertRBRStringToDate] String conversation error: " + e.toString());
      throw new RBRIllegalArgumentException();
    }

    return TimeUtils.createOffsetInstant(yyyy, mm, dd, hr, min, sec, 0);
  }

  public static long convertRBRBinaryDateToDate(String in) throws RBRIllegalArgumentException {
    int yyyy;
    int mm;
    int dd;
    int hr;
    int min;
    int sec;
    try {
      yyyy = 2000 + convertBCDtoDEC(in.charAt(0));
      mm = convertBCDtoDEC(in.charAt(1));
      dd = convertBCDtoDEC(in.charAt(2));
      hr = convertBCDtoDEC(in.charAt(3));
      min = convertBCDtoDEC(in.charAt(4));
      sec = convertBCDtoDEC(in.charAt(5));
    } catch (NumberFormatException e) {
      LOG.error("[RBRUtilities.convertRBRStringToDate] String conversation error: " + e.toString());
      throw new RBRIllegalArgumentException();
    }
    return TimeUtils.createOffsetInstant(yyyy, mm, dd, hr, min, sec, 0);
  }

  /**
   * Convert a sample period string (HHMMSS) to seconds.
   *
   * @param str Time in HHMMSS format
   * @return Time in seconds
   * @throws RBRIllegalArgumentException RBR library exception
   */
  public static int convertRBRSampleRateStringtoDate(String str) throws RBRIllegalArgumentException {
    try {
      // Needs at least six leading digits as HHMMSS. For example, "013005" gives 3600 + 1800 + 5 =
      // 5405. Any parse or length failure becomes RBRIllegalArgumentException.
      return (Integer.parseInt(str.substring(0, 2)) * 3600
          + Integer.parseInt(str.substring(2, 4)) * 60
          + Integer.parseInt(str.substring(4, 6)) * 1);
    } catch (Exception e) {
      LOG.error("[RBRUtilities.convertRBRSampleRateStringtoDate] String conversation error: " + e.toString());
      throw new RBRIllegalArgumentException();
    }
  }

  /**
   * Converts from a logger string format (YYYYMMDD HHMMSS) to a time value.
   *
   * @param str Time in logger format (YYYYMMDD HHMMSS)
   * @param utc True for UTC time, false for local time
   * @return Time value
   * @throws RBRIllegalArgumentException RBR library exception
   */
  public static long convertRBRStringToDate(String str, boolean utc) throws RBRIllegalArgumentException {
    return TimeUtils.parseInstantFromLogger(str, utc);
  }

  /**
   * Creates a new byte array corresponding to a subset of an input array.
   * 
   * beginIndex must be smaller than endIndex. Valid elements include the element at beginIndex but
   * not the element at endIndex.
   *
   * @param in Input array
   * @param beginIndex Index of first element to be included
   * @param endIndex Index after last element to be included
   * @return Subset array
   */
  public static byte[] getSubByteArray(byte[] in, int beginIndex, int endIndex) {
    int len = endIndex - beginIndex;
    byte[] out = new byte[len];
    for (int i = 0; i < len; i++) {
      out[i] = in[beginIndex + i];
    }
    return out;
  }

  /**
   * Creates a new char array corresponding to a subset of an input array.
   * 
   * beginIndex must be smaller than endIndex. Valid elements include the element at beginIndex but
   * not the element at endIndex.
   *
   * @param in Input array
   * @param beginIndex Index of first element to be included
   * @param endIndex Index after last element to be included
   * @return Subset array
   */
  public static char[] getSubCharArray(char[] in, int beginIndex, int endIndex) {
    int len = endIndex - beginIndex;
    char[] out = new char[len];
    for (int i = 0; i < len; i++) {
      out[i] = in[beginIndex + i];
    }
    return out;
  }


  /**
   * With 16 hex digits (8 bytes), the string holds an IEEE double in little-endian byte order.
   */
  public static Double hexStringLSFirstToDouble(String str) throws RBRIllegalArgumentException {
    return hexStringLSFirstToDouble(str, 16);
  }

  /**
   * Converts the input hex string to a double, with the least significant byte first.
   *
   * @param str Hex string
   * @param numBytes Number of hex digits of the numeric entity
   * @return Double value
   * @throws RBRIllegalArgumentException RBR library exception
   * 
   */
  public static Double hexStringLSFirstToDouble(String str, int numBytes)
      throws RBRIllegalArgumentException {
    StringBuilder revstr = new StringBuilder();

    // Reverses the byte pairs, so "0100" becomes "0001". An odd-length string throws
    // StringIndexOutOfBoundsException.
    for (int i = str.length(); i > 0; i = i - 2) {
      revstr.append(str.substring(i - 2, i));
    }
    return Double.longBitsToDouble(hexToInt(revstr.toString(), numBytes));
  }

  public static int hexStringLSFirstToInteger(String str, String eotSuffix)
      throws RBRIllegalArgumentException {
    if (Objects.isNull(str)) {
      throw new RBRIllegalArgumentException("Cannot convert hex string of null to integer");
    }
    try {
      // Parses only the text before the first eotSuffix. If the suffix is missing, indexOf gives
      // -1 and substring throws, which becomes RBRIllegalArgumentException.
      String s = str.substring(0, str.indexOf(eotSuffix));
      StringBuilder revstr = new StringBuilder();

      for (int i = s.length(); i > 0; i = i - 2) {
        revstr.append(s.substring(i - 2, i));
      }
      // The length check in hexToInt is used with the string's own length. Beyond 8 hex digits the
      // cast to int keeps only the low 32 bits.
      int val = (int) hexToInt(revstr.toString(), s.length());

      return val;
    } catch (IndexOutOfBoundsException | NumberFormatException e) {
      throw new RBRIllegalArgumentException();
    }
  }

  /**
   * Reads exactly the first bytes hex digits, which despite the parameter name counts digits. A
   * string longer than bytes is rejected, and a shorter one throws
   * StringIndexOutOfBoundsException. More than 16 digits shifts the high digits out of the long.
   */
  public static final long hexToInt(String hex, int bytes) throws NumberFormatException {
    if (hex.length() > bytes) {
      throw new NumberFormatException();
    }
    long l = 0;
    for (int i = 0; i < bytes; ++i) {
      l <<= 4;
      long c = Character.digit(hex.charAt(i), 16);
      if (c < 0) {
        throw new NumberFormatException();
      }
      l |= c;
    }
    return l;
  }

  public static String revertCharASCIIString(String str) {
    StringBuilder sb = new StringBuilder();
    for (int i = str.length(); i > 0; i = i - 2) {
      sb.append(str.substring(i - 2, i));
    }
    return sb.toString();
  }

  public static int setBit(int n, int pos) {
    return (n | (1 << pos));
  }

  public static short stateStringToShortArgument(String str) throws RBRIllegalArgumentException {
    int yy;
    int xx;
    try {
      // Takes the hex pair at positions 14 and 15 as the high byte. Only when it is 0x04 is the
      // single digit at position 17 used as the low byte, otherwise the low byte is 0.
      xx = Short.decode("0x" + str.substring(14, 16)).shortValue();
      yy = 0;
      if (xx == 0x04) {
        yy = Short.parseShort(str.substring(17, 18));
      }
    } catch (Exception e) {
      LOG.warn("Unable to parse state string: '" + str + "'");
      throw new RBRIllegalArgumentException();
    }
    // For example, "04" with digit 3 gives 0x0403.
    return (short) (xx << 8 | (yy & 0xff));
  }

  /**
   * Perform a successive approximation algorithm to determine the raw 24-bit value corresponding to
   * an input engineering unit value, for a generic (pressure or auxiliary) channel.
   *
   * @param value Value in engineering units
   * @param coefficients List of four coefficients as raw 64-bit row double floats
   * @return 24-bit raw value as a 32-bit integer
   */
  public static int succApproxGenericRawValue(double value, double[] coefficients) {
    // Binary search over 24 bits, starting at the midpoint 0x800000 and halving the step 24 times.
    // This assumes the calibrated value rises with the raw count, so a result above the target
    // moves the guess down.
    int rawValue = 0x800000;
    int next = 0x800000;

    while (next > 0) {
      // The calibration depends only on the coefficients, so each pass builds the same object.
      GenericCalibration tmp = new GenericCalibration(coefficients[0], coefficients[1], coefficients[2], coefficients[3]);

      if (tmp.computeValueFromInt(rawValue) > value) {
        rawValue = rawValue - next;
      }
      next = next >> 1;
      rawValue = rawValue + next;
    }
    return rawValue;
  }

  /**
   * Performs a successive approximation algorithm to determine the raw 24-bit value corresponding to
   * an input temperature, for a Rinko temperature channel.
   *
   * @param value Temperature in Celsius
   * @param coefficients List of four coefficients as raw 64-bit row double floats
   * @return 24-bit raw value as a 32-bit integer
   */
  public static int succApproxRinkoTempRawValue(double value, double[] coefficients) {
    // Same search as succApproxGenericRawValue, but it uses the Rinko temperature formula.
    int rawValue = 0x800000;
    int next = 0x800000;

    while (next > 0) {
      GenericCalibration tmp = new GenericCalibration(coefficients[0], coefficients[1], coefficients[2], coefficients[3]);

      if (tmp.computeRinkoTempValueFromInt(rawValue) > value) {
        rawValue = rawValue - next;
      }
      next = next >> 1;
      rawValue = rawValue + next;
    }
    return rawValue;
  }

  /**
   * Perform a successive approximation algorithm to determine the raw 24-bit value corresponding to
   * an input temperature, for a temperature channel.
   *
   * @param value Temperature in Celsius
   * @param coefficients List of four coefficients as raw 64-bit row double floats
   * @return 24-bit raw value as a 32-bit integer
   */
  public static int succApproxTempRawValue(double value, double[] coefficients) {
    int rawValue = 0x800000;
    int nextchange = 0x800000;

    // Go through states 1 to 24 bit
    while (nextchange > 0) {
      TemperatureCalibration tmp = new TemperatureCalibration(coefficients[0], coefficients[1], coefficients[2], coefficients[3]);
      // The comparison is reversed from the generic search, so this assumes the temperature falls
      // as the raw count rises.
      if (tmp.computeValueFromInt(rawValue) < value) {
        // Value is too large, subtract...
        rawValue = rawValue - nextchange;
      }
      nextchange = nextchange >> 1; // One beyond the next state
      rawValue = rawValue + nextchange;
    }

    return rawValue;
  }

  public static boolean testBit(int n, int pos) {
    int mask = 1 << pos;
    if ((n & mask) == mask) {
      return true;
    }
    return false;
  }

  public static int toggleBit(int n, int pos) {
    return (n ^ (1 << pos));
  }

  /**
   * Renders the lowest specified number of bytes of the input into a hex string
   * 
   * Leading zeroes are inserted if required.
   *
   * @param i the integer to be rendered as a hex string
   * @param numBytes the number of bytes to be rendered
   * @return the hex string
   * @throws RBRIllegalArgumentException
   * 
   */
  public static String toHexStringLeadingZeros(int i, int numBytes) throws RBRIllegalArgumentException {
    String result = null;
    try {
      // Sets the bit just above the requested width, so the hex text always has one extra leading
      // "1" that substring strips. For example, i = 0x0A with 2 bytes gives 0x1000A, which becomes
      // "000A". With numBytes of 4 or more the shift no longer works, and the output is wrong or
      // throws.
      int pat = 1 << (8 * numBytes);
      result = Integer.toHexString(pat | i).substring(1).toUpperCase(Locale.ENGLISH);
    } catch (Exception e) {
      throw new RBRIllegalArgumentException();
    }

    return result;
  }

  public static String toHexStringLSFirstLeadingZeros(long in, int bytes)
      throws RBRIllegalArgumentException {
    StringBuilder revstr = new StringBuilder();
    try {
      StringBuilder c =
          new StringBuilder(Long.toHexString(in).toUpperCase(Locale.ENGLISH));
      // Pads to 2 * bytes hex digits, then reverses the byte pairs. For example, 0x1234 with 3
      // bytes goes to "001234" and then "341200". A value wider than bytes is not cut down. An odd
      // digit count then throws, which becomes RBRIllegalArgumentException.
      for (int i = ((2 * bytes) - c.length()); i > 0; --i) {
        c.insert(0, "0");
      }
      for (int i = c.length(); i > 0; i = i - 2) {
        revstr.append(c.substring(i - 2, i));
      }
    } catch (IndexOutOfBoundsException | NumberFormatException e) {
      throw new RBRIllegalArgumentException("Unable to convert value");
    }

    return revstr.toString();
  }

  /**
   * Reads the first four bytes big-endian as an unsigned value from 0 to 4294967295. It needs at
   * least four elements.
   */
  public static long unsignedIntToLong(byte[] b) {
    long l = 0;
    l |= b[0] & 0xFF;
    l <<= 8;
    l |= b[1] & 0xFF;
    l <<= 8;
    l |= b[2] & 0xFF;
    l <<= 8;
    l |= b[3] & 0xFF;
    return l;
  }

}
