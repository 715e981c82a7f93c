/*
 * Builds simulated device descriptions with fixed settings so code that expects a connected
 * MLM-1000 or SSM can run without hardware. Each factory method fills a new description through
 * its setters and returns it, so callers get an independent object on every call. The MLM-1000
 * description takes its poll command from the static hex table. The SSM description takes a serial
 * number from the shared time-seeded generator.
 */
package com.jalrivio.ruskin.data.mlm;

import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.Locale;
import java.util.Random;

public class SimulateMLM {
    /**
     * Seeding from the clock gives each run of the program a different sequence of simulated SSM
     * serial numbers.
     */
    private static final Random RANDOM = new Random(System.currentTimeMillis());

    /**
     * Each entry is the two-digit uppercase hex form of one character code, e.g. 8 becomes "08"
     * and 102 becomes "66"; Locale.ENGLISH keeps the uppercase step the same on every system
     * locale.
     */
    private static String[] L2_POLL_COMMAND = new String[]{
            String.format("%02x", 8 /* Backspace */).toUpperCase(Locale.ENGLISH),
            String.format("%02x", 102 /* Character: f */).toUpperCase(Locale.ENGLISH),
            String.format("%02x", 101 /* Character: e */).toUpperCase(Locale.ENGLISH),
            String.format("%02x", 116 /* Character: t */).toUpperCase(Locale.ENGLISH),
            String.format("%02x", 99 /* Character: c */).toUpperCase(Locale.ENGLISH),
            String.format("%02x", 104 /* Character: h */).toUpperCase(Locale.ENGLISH),
            String.format("%02x", 13 /* Carriage return */).toUpperCase(Locale.ENGLISH),
            String.format("%02x", 10 /* Linefeed */).toUpperCase(Locale.ENGLISH),
    };

    /**
     * Every value is fixed, so repeated calls give equal MLM-1000 descriptions that differ only in
     * object identity.
     */
    public static HEMDescription simulateMLMD_MLM1000() {
        HEMDescription id = new HEMDescription();

        id.setModel("MLM-1000");
        id.setSerialID("900000");
        id.setFirmwareVersion(FirmwareVersion.of("1.30"));
        id.setDeveloperVersion(false);
        id.setHWVersion("B1");
        id.setBaud(115200);
        id.setChannelTimeout(6553D);
        id.setSleepTimeout(6552D);
        id.setBatteryVoltage("12.2");
        id.setCharacterTimeout(100D);
        id.setCharacterTimeoutEnable(false);
        id.setDisplayACKEnable(false);
        id.setDisplayNACKEnable(false);


        // Single-character escape is turned off while the three-entry "01" escape sequence with a
        // 75 timeout is turned on, so the sequence is the escape setting that applies.
        id.setHasEscapeCharacter(false);
        id.setEscapeCharacter("01");
        id.setEscapeCharacterCount(3);
        id.setHasEscapeCharacterSequence(true);
        id.setEscapeSequence(new String[]{"01", "01", "01"});
        id.setEscapeSequenceTimeout(75);
        id.setEscapeSequenceTimeoutEnable(true);

        id.setMaxCharacters(512);
        id.setMaxRetryCount(3);
        id.setRequestACKEnable(false);


        // Characters are written as two-digit hex strings here too, matching the format of the
        // poll command table.
        id.setSendCharacter("0A");
        id.setSendCharacterEnable(false);
        id.setSendCharAndEnable(false);

        id.setPollLatency(500);
        id.setPollEnable(false);
        id.setPollInterval(12);

        id.setHWFlowControl(false);

        // The poll command is set even though polling is turned off just above.
        id.setHasExtendedPollCommands(true);
        id.setPollCommand(L2_POLL_COMMAND);
        id.setPollWakeupCharacter("0A");
        id.setPollWakeupCharacterEnable(false);
        id.setPollSleepEnable(false);
        id.setPollAddress(0);
        return id;
    }


    /**
     * nextInt(10000) returns 0 to 9999, so the serial number always falls between 900000 and
     * 909999 and can repeat across calls.
     */
    static public SSMDescription simulateMLMD_SSM() {

        SSMDescription id = new SSMDescription();
        id.setModel("SSM");
        // Randomizes the last four digits of the simulated serial number
        Integer i = 900000 + RANDOM.nextInt(10000);
        id.setSerialID(i.toString());
        id.setFirmwareVersion(FirmwareVersion.of("1.5"));
        id.setDeveloperVersion(false);
        id.setBaud(4800);
        id.setHWVersion("B1");
        id.setSleepTimeout(4095D);
        id.setBatteryVoltage("11.4");
        id.setCharacterTimeout(1000D);
        id.setCharacterTimeoutEnable(false);
        id.setDisplayACKEnable(false);
        id.setDisplayNACKEnable(false);
        id.setHasEscapeCharacter(false);
        id.setEscapeCharacterCount(3);
        id.setEscapeCharacter("01");
        id.setHasEscapeCharacterSequence(true);
        id.setEscapeSequence(new String[]{"01", "01", "01"});
        id.setEscapeSequenceTimeout(75);
        id.setEscapeSequenceTimeoutEnable(true);
        id.setMaxCharacters(1024);
        id.setMaxRetryCount(1);
        id.setRequestACKEnable(true);
        id.setSendCharacterEnable(true);
        id.setSendCharAndEnable(false);
        id.setSendCharacter("0D");
        id.setGID1(0);
        id.setGID2(0);
        id.setGID3(0);
        return id;
    }
}
