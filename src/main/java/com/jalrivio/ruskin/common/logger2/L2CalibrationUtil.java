package com.jalrivio.ruskin.common.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utility class for tasks common to the logger 2 calibration.
 * 
 */
public class L2CalibrationUtil
{
  /* the maximum number of places to use in formatting the whole number portion of a double */
  private static final int DOUBLE_WHOLE_NUMBER_LEFT_PADDING = 4;

  /* the maximum number of places to use in formatting a double */
  private static final int DOUBLE_FRACTION_RIGHT_PADDING = 7;
  private static final int DOUBLE_EXPONENT_RIGHT_PADDING = 4;

  /* the maximum number of places to use in formatting an integer */
  private static final int INTEGER_LEFT_PADDING = 4;

  private static final int DOUBLE_VALUE_SIG_FIGS = 8;

  /**
   * Returns a string that represents the number that is in engineering format. The format is without the exponent power
   * if in scientific notation the power is zero. A number that cannot be a decimal is returned as its plain string.
   * 
   * @param number
   * @param numberOfSignificantDigits
   *          the number of significant digits to include in the formatted number.
   * @param locale
   *          to use in creating the formatted number string.
   */
  public static String getCalibrationCoefficentEngineeringFormat(Number number, int numberOfSignificantDigits,
      Locale locale)
  {
    /*
     * Formats in engineering notation, then strips a zero exponent so such values show without the E.
     */
    if (!isValid(number))
    {
      // Values with no decimal form, such as NaN or infinite doubles, skip formatting and return
      // their plain toString. A null number throws in isValid.
      return number.toString();
    }
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
    DecimalFormat format = new DecimalFormat("##0.0################E0", symbols);
    // Rounds to the requested significant digits before formatting. With 8 digits, 12345.6789
    // becomes 12345.679.
    BigDecimal bd = new BigDecimal(number.toString()).round(new MathContext(numberOfSignificantDigits));
    // The pattern keeps exponents at multiples of three, so 12345.679 prints as 12.345679E3. A
    // zero exponent is stripped, so 1.5 prints as 1.5 and not 1.5E0.
    return format.format(bd.doubleValue()).replace("E0", "").replace("E-0", "");
  }

  /**
   * Formats using the application's current locale.
   */
  public static String formatForTableEntry(Number number)
  {
    return formatForTableEntry(number, RuskinApplicationManager.getLocale());
  }

  /**
   * Format the number in a way that will offer the most consistency in width such that it can be displayed in a table or
   * report.
   * 
   * @param number
   */
  public static String formatForTableEntry(Number number, Locale locale)
  {
    // Integers are only right-aligned to four places and never get a fraction or exponent column.
    if (number instanceof Integer)
    {
      return padLeft(INTEGER_LEFT_PADDING, " ", String.valueOf(number));
    }

    String value = getCalibrationCoefficentEngineeringFormat(number, DOUBLE_VALUE_SIG_FIGS, locale);
    // Splits off the exponent so that the whole, fraction and exponent columns can each be padded
    // to a fixed width.
    String exponent = value.contains("E") ? value.substring(value.indexOf('E')) : "";
    String valueWithoutExponent = exponent.isEmpty() ? value : value.substring(0, value.indexOf('E'));
    String separator = String.valueOf(new DecimalFormatSymbols(locale).getDecimalSeparator());
    String[] parts = valueWithoutExponent.split(Pattern.quote(separator));
    String integer = parts[0];
    // With no fraction part, "0" is used so the fraction column is never empty.
    String fraction = parts.length > 1 ? parts[1] : "0";
    integer = padLeft(DOUBLE_WHOLE_NUMBER_LEFT_PADDING, " ", integer);
    fraction = padRight(DOUBLE_FRACTION_RIGHT_PADDING, "0", fraction);
    exponent = padRight(DOUBLE_EXPONENT_RIGHT_PADDING, " ", exponent);
    // For 12.345679E3 this gives "  12.3456790 E3  ", with 4 whole places, 7 fraction places and a
    // 4-place exponent.
    return integer + separator + fraction + " " + exponent;
  }

  private static String padLeft(int size, String padCharacter, String value)
  {
    // Pads with spaces, then turns every space into the pad character. This includes any space
    // already inside the value.
    return String.format("%" + size + "s", value).replace(" ", padCharacter);
  }

  private static String padRight(int size, String padCharacter, String value)
  {
    return String.format("%-" + size + "s", value).replace(" ", padCharacter);
  }

  public static Number parseNumber(String coefficient) throws ParseException
  {
    // Locale.ROOT fixes '.' as the decimal separator whatever the user's locale. Uppercasing lets
    // a lowercase exponent marker match 'E'.
    NumberFormat nf = NumberFormat.getInstance(Locale.ROOT);
    return nf.parse(coefficient.toUpperCase());
  }

  public static String getCalibrationCoefficentEngineeringFormat(Number number)
  {
    return getCalibrationCoefficentEngineeringFormat(number, RuskinApplicationManager.getLocale());
  }

  public static String getCalibrationCoefficentEngineeringFormat(Number number, Locale locale)
  {
    // Integers are returned unformatted. All other numbers are rounded to 8 significant digits.
    if (number instanceof Integer)
    {
      return String.valueOf(number);
    }
    return getCalibrationCoefficentEngineeringFormat(number, DOUBLE_VALUE_SIG_FIGS, locale);
  }

  /**
   * Returns the height of the calibration tab in pixels.
   * 
   * @return 220 on Windows, otherwise 280
   */
  public static int getCalibrationTabHeight()
  {
    return (RuntimeOptions.isWindows() ? 220 : 280);
  }

  public static int getTableHeight()
  {
    return (RuntimeOptions.isWindows() ? 150 : 190);
  }

  public static int getTableWidth()
  {
    return 860;
  }

  /**
   * True when the number's string form parses as a BigDecimal.
   */
  private static boolean isValid(Number number)
  {
    try
    {
      new BigDecimal(number.toString());
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

}
