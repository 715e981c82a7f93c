/*
 * Formats calibration coefficients in locale-aware engineering notation and supplies
 * platform-dependent pixel sizes for the calibration UI. The formatting method builds a
 * DecimalFormat pattern and formats the value. It then edits the resulting string: the digits
 * before the exponent are padded or cut to nine, and non-negative exponents get an explicit "+".
 * The size getters and isOSX all branch on RuntimeOptions.isWindows().
 */
package com.jalrivio.ruskin.ui.editors;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CalibrationUtil
{
    public static String getCalibrationCoefficentEngineeringFormat( Object coefficient )
    {
        Locale locale = RuskinApplicationManager.getLocale();
        NumberFormat format = NumberFormat.getInstance( locale );

        // The cast throws ClassCastException if the locale's NumberFormat is not a DecimalFormat.
        DecimalFormat dformat = ( DecimalFormat )format;
        StringBuilder enginneringFormat = new StringBuilder( "##0." );

        // The built pattern is "##0.#########E00". It allows up to three integer digits, which
        // gives exponents in multiples of three. It also allows up to nine fraction digits and a
        // two-digit exponent, so the output may carry ten significant digits before trimming.
        for( int i = 0; i < 9; i++ )
        {
            enginneringFormat.append( "#" );
        }

        enginneringFormat.append( "E00" );
        dformat.applyPattern( enginneringFormat.toString() );

        // DecimalFormat.format(Object) throws IllegalArgumentException if coefficient is not a
        // Number.
        String returnedString = dformat.format( coefficient );

        if( returnedString.contains( "E" ) )
        {
            int eIndex = returnedString.indexOf( "E" );
            // Both offsets are 1 for negative values, so the substrings below skip the leading
            // minus sign.
            int negativeTransmit = 0;
            int negativeConsideration = 0;

            if( returnedString.startsWith( "-" ) )
            {
                negativeTransmit = 1;
                negativeConsideration = 1;
            }

            // The locale's decimal separator is swapped for "." before this parse.
            if( Double.parseDouble(returnedString.replace( dformat.getDecimalFormatSymbols().getDecimalSeparator(), '.' )) == 0 )
            {
                // A zero value is rebuilt as "0.00000000E00", which drops any minus sign. It
                // becomes "0.00000000E+00" at the end of the method.
                StringBuilder stringZero = new StringBuilder( "0." );

                for( int i = 0; i < 8; i++ )
                {
                    stringZero.append( "0" );
                }

                stringZero.append( "E00" );

                returnedString = stringZero.toString();
            }
            else
            {
                String singnificantPartRaw = returnedString.substring( negativeTransmit, eIndex );

                int lengthSignificantPartWithoutDot = singnificantPartRaw.length();

                if( singnificantPartRaw.contains( "." ) )
                    lengthSignificantPartWithoutDot--;

                // Longer mantissas are truncated, not rounded. For example, "123.4567891E00" keeps
                // its first ten characters, giving "123.456789E00".
                if( lengthSignificantPartWithoutDot > 9 )
                {
                    if( !singnificantPartRaw.contains( "." ) )
                        returnedString = returnedString.replace( singnificantPartRaw, returnedString.substring( negativeTransmit, 9 + negativeConsideration ) );
                    else
                        returnedString = returnedString.replace( singnificantPartRaw, returnedString.substring( negativeTransmit, 10 + negativeConsideration ) );
                }
                else if( lengthSignificantPartWithoutDot < 9 )
                {
                    // Without a dot, "." and enough zeros are appended to reach nine digits. For
                    // example, -0.002 formats as "-2E-03", which becomes "-2.00000000E-03".
                    if( !singnificantPartRaw.contains( "." ) )
                    {
                        String temp_singnificantPartRaw = singnificantPartRaw + ".";

                        for( int i = 0; i < 9 - singnificantPartRaw.length(); i++ )
                        {
                            temp_singnificantPartRaw += "0";
                        }

                        returnedString = returnedString.replace( singnificantPartRaw, temp_singnificantPartRaw );
                    }
                    else
                    {
                        // With a dot, the length counts the dot, hence the +1. For example, 1.5
                        // gives "1.5E00" with three characters, so seven zeros are added:
                        // "1.50000000E00".
                        String temp_singnificantPartRaw = singnificantPartRaw;

                        for( int i = 0; i < 9 - singnificantPartRaw.length() + 1; i++ )
                        {
                            temp_singnificantPartRaw += "0";
                        }

                        returnedString = returnedString.replace( singnificantPartRaw, temp_singnificantPartRaw );
                    }
                }
            }
            // Non-negative exponents gain an explicit sign, so "1.50000000E00" becomes
            // "1.50000000E+00".
            if( !returnedString.contains( "E-" ) )
            {
                returnedString = returnedString.replace( "E", "E+" );
            }
        }

        return returnedString;
    }

    public static int getCalibrationTabHeight()
    {
        return isWindows() ? 220 : 280;
    }

    public static int getTableHeight()
    {
        return isWindows() ? 150 : 190;
    }

    public static int getTableWidth()
    {
        // Both branches return 860, so the width is the same on every platform.
        return  isWindows() ? 860 : 860;
    }

    public static boolean isOSX()
    {
        // Returns true for any platform that is not Windows, not only macOS.
        return !RuntimeOptions.isWindows();
    }

    public static boolean isWindows()
    {
        return RuntimeOptions.isWindows();
    }
}
