/*
 * Deprecated table that ties each serial baud rate to a position index, a two-character hex code,
 * that code's integer value and a response time multiplier, with static lookups between these
 * forms. Each lookup scans values() in declaration order and returns the first match, or throws
 * RBRIllegalArgumentException. BAUD_MAX and BAUD_DEFAULT copy another constant's fields, so they
 * share its rate, index and codes, and no scan ever returns them first.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Supported Baudrates
 */

@Deprecated
public enum Baudrates {

    /**
     * Each hex string is the two-digit hex form of its hex value, for example 1C is 28 and EE is
     * 238.
     */
    BAUD_19200(0, 19200, "0D", 13, 1),
    BAUD_115200(1, 115200, "01", 1, 1),
    BAUD_9600(2, 9600, "1C", 28, 1),
    BAUD_4800(3, 4800, "3A", 58, 1),
    BAUD_2400(4, 2400, "76", 118, 1),
    BAUD_1200(5, 1200, "EE", 238, 2),
    BAUD_57600(6, 57600, "03", 3, 1),
    /**
     * The copied constant must be declared above this one, because enum constants are built in
     * order and a later one is not yet available.
     */
    BAUD_MAX(BAUD_115200), // Duplicate of BAUD_115200
    BAUD_DEFAULT(BAUD_19200), // Duplicate of BAUD_19200
    BAUD_DISABLED(7, 0, "00", 0, 1);

    /**
     * A fixed count that matches the indices 0 to 6 of the real rates; it is not derived from
     * values().
     */
    public static final int numBauds = 7;

    private int index;
    private int baud;
    private String rbrHexString;

    private int rbrHexValue;

    private int responseTimeMultiplier;

    Baudrates(Baudrates enumBaud) {
        this.baud = enumBaud.baud;
        this.index = enumBaud.index;
        this.rbrHexString = enumBaud.rbrHexString;
        this.rbrHexValue = enumBaud.rbrHexValue;
        this.responseTimeMultiplier = enumBaud.responseTimeMultiplier;
    }

    Baudrates(int _index, int _baud, String _rbrHexString, int _rbrHexValue, int multiplier) {
        this.baud = _baud;
        this.index = _index;
        this.rbrHexString = _rbrHexString;
        this.rbrHexValue = _rbrHexValue;
        this.responseTimeMultiplier = multiplier;
    }

    /**
     * @return baudrate
     */
    public int getBaud() {
        return baud;
    }

    /**
     * @return baudrate as hex string
     */
    public String getHexString() {
        return rbrHexString;
    }

    /**
     * @return baudrate as hex value
     */
    public int getHexValue() {
        return rbrHexValue;
    }

    /**
     * Returns the highest baudrate defined in this enum
     *
     * @return baudrate
     */
    public static int getHighestRuskinSupportedBaudRate() {
        // BAUD_115200 and BAUD_MAX tie at the maximum, so this gives 115200. values() is never
        // empty, so the BAUD_DISABLED fallback is not taken.
        return Arrays.stream(values()).max(Comparator.comparing(Baudrates::getBaud))
                .orElse(BAUD_DISABLED).getBaud();
    }

    /**
     * @return baudrates array index position
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param _baud baud rate
     * @return the matching baudrate constant
     * @throws RBRIllegalArgumentException if no constant matches the baud rate
     */
    public static Baudrates baudToBaudrate(int _baud) throws RBRIllegalArgumentException {
        // For 115200 this returns BAUD_115200, because it is declared before BAUD_MAX; for 0 it
        // returns BAUD_DISABLED.
        for (Baudrates baudrate : Baudrates.values()) {
            if (baudrate.baud == _baud) {
                return baudrate;
            }
        }
        throw new RBRIllegalArgumentException("Invalid baud");
    }

    public static String baudToHexString(int _baud) throws RBRIllegalArgumentException {
        for (Baudrates baudrate : Baudrates.values()) {
            if (baudrate.baud == _baud) {
                return baudrate.rbrHexString;
            }
        }
        throw new RBRIllegalArgumentException("Invalid baud");
    }

    public static int baudToHexValue(int _baud) throws RBRIllegalArgumentException {
        for (Baudrates baudrate : Baudrates.values()) {
            if (baudrate.baud == _baud) {
                return baudrate.rbrHexValue;
            }
        }
        throw new RBRIllegalArgumentException("Invalid baud");
    }

    public static List<Integer> getAllBaudRates() {
        // Drops BAUD_DISABLED's 0 and the rates repeated by the copies, which gives [115200,
        // 57600, 19200, 9600, 4800, 2400, 1200].
        return Arrays.stream(Baudrates.values())
                .map(Baudrates::getBaud)
                .filter(Baud -> Baud != 0)
                .distinct()
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
    }

    /**
     * The comparison is exact and case-sensitive, so 1c does not match 1C; a null argument matches
     * nothing and throws.
     */
    public static Baudrates hexStringToBaudrate(String _hexRbrString) throws RBRIllegalArgumentException {
        for (Baudrates baudrate : Baudrates.values()) {
            if (baudrate.rbrHexString.equals(_hexRbrString)) {
                return baudrate;
            }
        }
        throw new RBRIllegalArgumentException("Invalid baud");
    }


    /**
     * Index 1 yields 115200 from BAUD_115200, and index 7 yields 0 from BAUD_DISABLED.
     */
    public static int indexToBaud(int ndx) throws RBRIllegalArgumentException {
        for (Baudrates baudrate : Baudrates.values()) {
            if (baudrate.index == ndx) {
                return baudrate.baud;
            }
        }
        throw new RBRIllegalArgumentException("Invalid baud");
    }

    public static Baudrates indexToBaudrate(int ndx) throws RBRIllegalArgumentException {
        for (Baudrates baudrate : Baudrates.values()) {
            if (baudrate.index == ndx) {
                return baudrate;
            }
        }
        throw new RBRIllegalArgumentException("Invalid baud");
    }

    /**
     * Returns 1 for every rate except 1200, which gives 2.
     */
    public int getResponseTimeMultiplier() {
        return responseTimeMultiplier;
    }
}
