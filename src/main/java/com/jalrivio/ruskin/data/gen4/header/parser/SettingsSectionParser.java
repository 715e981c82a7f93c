/*
 * Reads the settings section of a Gen4 header into a Settings object. parse runs the CRC, section
 * id and section size checks, then getSettings reads nine integer fields in a fixed order and
 * passes them to the Settings constructor in that same order.
 */
package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.Aux1Polarities;
import com.jalrivio.ruskin.data.gen4.header.FeatureUsage;
import com.jalrivio.ruskin.data.gen4.header.Settings;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;

public class SettingsSectionParser extends AbstractParser {
    public static Settings parse(ByteReader byteReader) throws ParseException {
        validateCRC(byteReader);
        validateSection(byteReader.getNextInteger(), 50331648);
        validateSectionSize(byteReader.getNextShort(), byteReader, 50331648);
        return getSettings(byteReader);
    }

    private static Settings getSettings(final ByteReader byteReader) throws ParseException {
        // Calculate vars required to instantiate a Settings object
        int serialBaudRate = byteReader.getNextInteger();
        // The serial mode integer is mapped through L2SerialMode.getMode. The aux1 polarity and
        // feature usage words are wrapped whole, so Aux1Polarities and FeatureUsage decode their
        // bits.
        L2SerialMode serialMode =
                L2SerialMode.getMode(Integer.valueOf(byteReader.getNextInteger()));

        Aux1Polarities aux1Polarities = new Aux1Polarities(byteReader.getNextInteger());
        int aux1SetupTime = byteReader.getNextInteger();
        int aux1HoldTime = byteReader.getNextInteger();

        int wifiInitialTimeout = byteReader.getNextInteger();
        int wifiCommandTimeout = byteReader.getNextInteger();
        int pollPoweroffDelay = byteReader.getNextInteger();
        FeatureUsage featureUsage = new FeatureUsage(byteReader.getNextInteger());

        return new Settings(serialBaudRate, serialMode, aux1Polarities, aux1SetupTime,
                aux1HoldTime, wifiInitialTimeout, wifiCommandTimeout, pollPoweroffDelay,
                featureUsage);
    }

}
