/*
 * Checks whether a string is a decimal serial number from 0 to 999999.
 */
package com.jalrivio.ruskin.api.instrument;

public class SerialNumber
{

    public static boolean isValid(final String serialNumber)
    {
        try
        {
            // Null, non-numeric or int-overflowing text throws and yields false; "007" or "+7"
            // still parses and passes.
            if (Integer.parseInt(serialNumber) < 0 || Integer.parseInt(serialNumber) >= 1_000_000)
            {
                return false;
            }
            return true;
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
    }

    private SerialNumber()
    {

    }

}
