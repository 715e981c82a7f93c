/*
 * Reads a channel's gain switching record: a mode, a count, the current gain and then as many
 * further gain values as the count says.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.parser.ByteReader;

import java.util.ArrayList;
import java.util.List;

public class GainSwitchingData extends ChannelSpecificData {

    public final int mode;
    public final int gainCount;
    public final float currentGainValue;
    public final List<Float> allGainValues = new ArrayList<>();

    public GainSwitchingData(ByteReader byteReader) throws ParseException {
        mode = byteReader.getNextByte();
        // The count read here sets how many floats the loop consumes. For example, 3 reads three
        // more floats, and 0 leaves the list empty.
        gainCount = byteReader.getNextByte();
        currentGainValue = byteReader.getNextFloat();
        for (int i = 0; i < gainCount; i++) {
            allGainValues.add(byteReader.getNextFloat());
        }
    }

    public int getMode() {
        return mode;
    }

    public int getGainCount() {
        return gainCount;
    }

    public float getCurrentGainValue() {
        return currentGainValue;
    }

    public List<Float> getAllGainValues() {
        return allGainValues;
    }

}
