/*
 * Decodes three output format flags from bits 0, 1 and 2 of a single word. Deployment forwards its
 * has methods to these flags.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;

public class OutputFormat {
    private static final int SERIAL_NUMBER_BIT = 0;
    private static final int SCHEDULE_LABEL_BIT = 1;
    private static final int CONTAINS_CRC_BIT = 2;

    private final boolean hasSerialNumber;
    private final boolean hasScheduleLabel;
    private final boolean hasCRC;

    /**
     * Each flag reads one bit. For example, a value of 5 sets bits 0 and 2, which gives a serial
     * number and a CRC but no schedule label.
     */
    public OutputFormat(int outputFormat) throws ParseException {
        hasSerialNumber = ByteUtils.getBitAsBoolean(outputFormat, SERIAL_NUMBER_BIT);
        hasScheduleLabel = ByteUtils.getBitAsBoolean(outputFormat, SCHEDULE_LABEL_BIT);
        hasCRC = ByteUtils.getBitAsBoolean(outputFormat, CONTAINS_CRC_BIT);
    }

    public boolean hasSerialNumber() {
        return hasSerialNumber;
    }

    public boolean hasScheduleLabel() {
        return hasScheduleLabel;
    }

    public boolean hasCRC() {
        return hasCRC;
    }

}
