package com.jalrivio.ruskin.data.logger2.revg.header;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class L2RevGHeaderFormat1Test {

    @Test
    void anEmptySectionOfZeroLengthEndsTheParse() {
        // metadata section (9 bytes, version 1.009, header length 16), then 0xFF with length 0
        byte[] header = new byte[16];
        header[0] = 0x01;
        header[1] = 9;
        header[3] = (byte) 0xF1;
        header[4] = 0x03;
        header[7] = 16;
        header[9] = (byte) 0xFF;
        L2RevGHeaderFormat1 format = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new L2RevGHeaderFormat1(header));
        assertFalse(format.isValid());
    }
}
