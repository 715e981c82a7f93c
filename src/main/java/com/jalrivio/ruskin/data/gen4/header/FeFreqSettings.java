/*
 * Reads one channel's front-end frequency settings from a ByteReader in a fixed sequence:
 * integration time, measurement average, settling time, four interpolation coefficients, pot
 * setting, crystal settling and calibration date. The statement order in the constructor is the
 * record layout, so reordering it misreads every later field.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.parser.ByteReader;

import java.util.ArrayList;
import java.util.List;

public class FeFreqSettings extends ChannelSpecificData {

    public final int integrationTime;
    public final int measAverage;
    public final int settlingTime;
    public final List<Integer> interpolationCoefficients = new ArrayList<>();
    public final int potSetting;
    public final int xtalSettling;
    public final long calDate;

    public FeFreqSettings(ByteReader byteReader) throws ParseException {
        integrationTime = byteReader.getNextInteger();
        measAverage = byteReader.getNextByte();
        settlingTime = byteReader.getNextShort();
        // Exactly four coefficients are always read; each short is widened to int before it is
        // stored.
        for (int i = 0; i < 4; i++) {
            interpolationCoefficients.add((int) byteReader.getNextShort());
        }
        potSetting = byteReader.getNextByte();
        xtalSettling = byteReader.getNextShort();
        calDate = byteReader.getNextLong();
    }

    public int getIntegrationTime() {
        return integrationTime;
    }

    public int getMeasAverage() {
        return measAverage;
    }

    public int getSettlingTime() {
        return settlingTime;
    }

    /**
     * Returns the live ArrayList, so changes a caller makes show up in this object.
     */
    public List<Integer> getInterpolationCoefficients() {
        return interpolationCoefficients;
    }

    public int getPotSetting() {
        return potSetting;
    }

    public int getXtalSettling() {
        return xtalSettling;
    }

    public long getCalDate() {
        return calDate;
    }
}
