/*
 * Tests parsing across the Logger2 header formats. It covers little-endian parameter reads,
 * version-dependent offsets, thresholding and serial-mode lookups, and locale-independent version
 * text. It also covers per-instance versions, length checks, termination on a zero-length section,
 * and calibration sharing in a derived BPR channel.
 */
package com.jalrivio.ruskin.data.logger2.header;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation.ThresholdingCheckInterval;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation.ThresholdingCondition;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.revg.header.L2RevGHeaderChannelParser_1V004;
import com.jalrivio.ruskin.data.logger2.revg.header.L2RevGHeaderFormat1;
import com.jalrivio.ruskin.data.solo2.header.Solo2HeaderFormat1;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class L2HeaderParsingTest {

    @Test
    void readsUnsignedLittleEndianParameters() {
        byte[] data = { 0x34, 0x12, (byte) 0xFF, 0x01, 0x00, 0x00, (byte) 0x80 };
        // Little-endian, so 0x34 then 0x12 reads as 0x1234.
        assertEquals(0x1234L, L2HeaderChannelParser.byteToParameter(data, 0, 2));
        assertEquals(0xFFL, L2HeaderChannelParser.byteToParameter(data, 2, 1));
        // Bytes 01 00 00 80 give 0x80000001, which stays positive because it is returned as a long
        // and read unsigned.
        assertEquals(0x80000001L, L2HeaderChannelParser.byteToParameter(data, 3, 4));
        // A negative offset yields null, not an exception.
        assertNull(L2HeaderChannelParser.byteToParameter(data, -1, 4));
    }

    @Test
    void deploymentFieldsFollowTheSectionPrefix() {
        // Offsets depend on the header version passed in.
        assertEquals(39, L2HeaderDeploymentVersionOffsets.FEATURES.getOffset(1.014));
        assertEquals(79, L2HeaderDeploymentVersionOffsets.FETCH_PWR_OFF_DELAY.getOffset(1.005));
        // Version 0.5 has no offset for SERIAL.
        assertNull(L2HeaderDeploymentVersionOffsets.SERIAL.getOffset(0.5));
    }

    @Test
    void thresholdingCodesAndIntervals() {
        assertEquals(ThresholdingCondition.BELOW, ThresholdingCondition.getCondition("below"));
        // A condition can be looked up by text or by numeric code. Codes 1 and 7 map to BELOW and
        // ABOVE.
        assertEquals(ThresholdingCondition.BELOW, ThresholdingCondition.getCondition(1));
        assertEquals(ThresholdingCondition.ABOVE, ThresholdingCondition.getCondition(7));
        // 14000 ms is not an exact interval, so get returns null while getNearest picks 15000.
        assertNull(ThresholdingCheckInterval.get(14000));
        assertEquals(15000, ThresholdingCheckInterval.getNearest(14000).getTime());
        ThresholdingCheckInterval oneMinute = ThresholdingCheckInterval.get(60000);
        // An interval's text must lead back to the same interval.
        assertEquals(oneMinute, ThresholdingCheckInterval.get(oneMinute.getText()));
    }

    @Test
    void serialModesByCommandTextUiTextAndCode() {
        assertEquals(L2SerialMode.RS485_FULL, L2SerialMode.getMode("rs485f"));
        assertEquals(L2SerialMode.RS232, L2SerialMode.getMode(L2SerialMode.RS232.getUIText()));
        assertEquals(L2SerialMode.UART, L2SerialMode.getMode(2));
        // Unknown text falls back to NONE instead of failing.
        assertEquals(L2SerialMode.NONE, L2SerialMode.getMode("bogus"));
    }

    @Test
    void firmwareVersionReadsWithADotUnderADecimalCommaLocale() {
        byte[] section = new byte[83];
        section[3] = (byte) 0xD2; // 1234, that is 1.234
        section[4] = 0x04;
        Locale locale = Locale.getDefault();
        // Under the German locale the decimal separator is a comma, so the version text must be
        // built without the default locale. The finally block restores the previous default for
        // later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            L2HeaderDeploymentParser parser = new L2HeaderDeploymentParser(section, 1.0);
            assertTrue(parser.isValid());
            assertEquals("1.234", parser.getFirmwareVersion().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void eachFormat0HeaderKeepsItsOwnVersion() {
        L2HeaderFormat0 first = new L2HeaderFormat0(format0Header(10100));
        // The second header is built only to check that it does not overwrite the first one's
        // version: 10100 thousandths stays 10.1.
        new L2HeaderFormat0(format0Header(10250));
        assertEquals(10.1, first.getVersion());
    }

    @Test
    void aSoloHeaderShorterThanItsFieldsIsInvalid() {
        // The length word says 8 bytes, which holds the version but not the serial
        byte[] header = { 8, 0, 0, 0, (byte) 0xF0, 0x03, 0, 0 };
        // Bytes 4 and 5 are 0x03F0, that is 1008, and the length word 8 ends the header before the
        // serial.
        assertFalse(new L2SoloHeaderParser(header).isValid());
    }

    @Test
    void anEmptySectionOfZeroLengthEndsTheParse() {
        // metadata section (9 bytes, version 1.008, header length 16), then 0xFF with length 0
        byte[] header = new byte[16];
        // Section id 1 with length 9. Bytes 3 and 4 give 1008, and byte 7 gives a header length of
        // 16.
        header[0] = 0x01;
        header[1] = 9;
        header[3] = (byte) 0xF0;
        header[4] = 0x03;
        header[7] = 16;
        // Byte 10 stays 0, so the 0xFF section has length 0 and gives the parser no bytes to
        // advance by.
        header[9] = (byte) 0xFF;
        // Each parser runs under a time limit, so a loop that never advanced would fail the test
        // instead of hanging.
        Duration limit = Duration.ofSeconds(5);
        assertFalse(assertTimeoutPreemptively(limit, () -> new L2HeaderFormat1(header)).isValid());
        assertFalse(assertTimeoutPreemptively(limit, () -> new L2RevGHeaderFormat1(header)).isValid());
        assertFalse(assertTimeoutPreemptively(limit, () -> new Solo2HeaderFormat1(header)).isValid());
    }

    @Test
    void aDerivedBprChannelsFrequencySensorAndItsTemporaryCopyHoldTheChannelCalibration() {
        // One derived BPR pressure channel at offset 6: key, extension, date, 2 correction indices,
        // ranging, gain block, then a 16-byte front-end module named "serial" with serial 7
        byte[] section = new byte[6 + 6 + 2 + 4 + 1 + 8 + 1 + 21 + 2 + 16];
        section[3] = 1;
        section[4] = 6;
        // The channel key is written at offset 6.
        System.arraycopy("bpr_08".getBytes(StandardCharsets.ISO_8859_1), 0, section, 6, 6);
        section[18] = 2;
        section[49] = 16;
        System.arraycopy("serial".getBytes(StandardCharsets.ISO_8859_1), 0, section, 55, 6);
        // The front-end module's serial byte, which must come back as the string "7".
        section[63] = 7;
        L2RuskinChannel channel = new L2RevGHeaderChannelParser_1V004(section).getChannels()[0];

        assertEquals("7", channel.getSensor().getSerial());
        // The sensor must share the channel's calibration object, not a copy.
        assertSame(channel.getCalibration(), ((L2FreqParosSensor) channel.getSensor()).getCalibration());
        assertNotNull(((L2FreqParosSensor) channel.getTemporarySensor()).getCalibration());
        // Building the temporary sensor must not count as a sensor change.
        assertFalse(channel.hasSensorChanged());
    }

    private static byte[] format0Header(int thousandths) {
        byte[] header = new byte[64];
        // The first byte is the header length, matching the array size. Bytes 4 and 5 hold the
        // version in thousandths, little-endian.
        header[0] = 64;
        header[4] = (byte) thousandths;
        header[5] = (byte) (thousandths >> 8);
        return header;
    }
}
