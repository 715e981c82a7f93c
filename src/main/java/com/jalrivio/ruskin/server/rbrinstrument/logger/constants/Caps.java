/*
 * Lists logger capability slots, each with a numeric address, a display alias and an array of
 * status texts indexed by the capability's value. Each constructor registers its constant in three
 * static maps, one by address, one by normalized alias and one from address to the texts, and the
 * static lookups read these maps. MemoryCapacity and MemoryType read the memory code at MEMORY's
 * address in a caller's capabilities array and map it to a byte count or to a label.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Caps {

    NULL(0, "", new String[]{""}),
    MEMORY(1, "Memory", new String[]{
            "n/a",
            "Intel 2MB (Zilog CPU)",
            "AMD 4MB (Zilog CPU)",
            "Atmel 8MB AT45DB642",
            "Atmel 8MB AT45DB642D",
            "Atmel 8MB AT45DB642_LP",
            "Atmel 8MB AT45DB642D_LP",
    }),
    PROFILING(2, "6Hz-Profiling", new String[]{"n/a", "available"}),
    HEADERBYTES(3, "Headerbytes", new String[]{""}),
    HYSTERESIS(4, "Hysteresis", new String[]{"n/a", "available"}),
    WHILE_LOGGING(5, "Operations while logging", new String[]{"n/a", "Download data", "Read calibration",
            "RTC date/time changes", "F00 live readings"}),
    BURST(6, "Averaging", new String[]{"n/a", "Scheduled samples only", "Fetched averages"}),
    THRESHOLDING(7, "Thresholding", new String[]{"n/a", "Scheduled samples only", "Fetched averages"}),
    RSCOMM(8, "", new String[]{"", "", ""}),
    UVCOMM(9, "", new String[]{"", "", ""}),
    FEOPEN(10, "", new String[]{"", "", ""}),
    BATTERY(11, "", new String[]{"", "", ""}),
    REALTIME(12, "External-Serial-Connector", new String[]{"", "", ""}),
    EXPRESS(13, "", new String[]{"", "", ""}),
    WINDOWS(14, "", new String[]{"", "", ""}),
    STARTCHAR(15, "", new String[]{"", "", ""}),
    OEM(16, "", new String[]{"", "", ""}),
    WAVES(17, "Waves", new String[]{"", "", ""}),
    HI_RATE(18, "High-Rate-Sampling", new String[]{"", "", ""}),
    EXTPOWER(19, "External-Power-Connector", new String[]{"", "", ""}),
    ENGUNITS(20, "Engineering units", new String[]{"", "", ""}),
    MODEM(21, "Modem control", new String[]{"", "", ""}),
    TEST(22, "Memory test", new String[]{"", "", ""}),
    ADVANCED(23, "Advanced features", new String[]{"", "", "", ""}),
    MBARI_PUCK(24, "MBARI-PUCK", new String[]{"", "", ""}),
    MULTIDROP(25, "Multidrop RS-485", new String[]{"", "", ""}),
    UNUSED2(26, "UNUSED2", new String[]{"", "", ""}),
    UNUSED3(27, "UNUSED3", new String[]{"", "", ""}),
    UNUSED4(28, "UNUSED4", new String[]{"", "", ""}),
    UNUSED5(29, "UNUSED5", new String[]{"", "", ""}),
    UNUSED6(30, "UNUSED6", new String[]{"", "", ""}),
    UNUSED7(31, "UNUSED7", new String[]{"", "", ""}),
    UNUSED8(32, "UNUSED8", new String[]{"", "", ""});


    /**
     * HashMap rounds the capacity of 40 up to 64, whose 0.75 threshold of 48 is above the 33
     * constants, so the maps do not resize while they fill.
     */
    static final int MAPSIZE = 40;
    static final float LOADFACTOR = 0.75f;

    /**
     * The maps sit in nested holder classes because an enum constructor cannot use the enum's own
     * static fields. A holder is initialized on first use, so its map exists when the first
     * constant registers.
     */
    private static final class Addresses {
        static final Map<Integer, Caps> map;
        static {
            map = new HashMap<Integer, Caps>(MAPSIZE, LOADFACTOR);
        }
    }

    private static final class Aliases {
        static final Map<String, Caps> map;
        static {
            map = new HashMap<String, Caps>(MAPSIZE, LOADFACTOR);
        }
    }

    final static class AddressStatusMessages {
        static final Map<Integer, String[]> map;
        static {
            map = new HashMap<Integer, String[]>(MAPSIZE, LOADFACTOR);
        }
    }

    /**
     * Memory capacity for the logger's memory type.
     */
    public static final Integer MemoryCapacity(Integer[] mCaps) throws IllegalArgumentException {
        // The memory code sits at index 1, MEMORY's address, so the array needs at least two
        // elements, and a null there fails on unboxing. Code 0, n/a, throws like any other unknown
        // code.
        switch (mCaps[Caps.MEMORY.Address()]) {
            case 0x01:
                return 2095102;  // Intel (Zilog CPU) 2Mb logger
            case 0x02:
                return 4192254;  // AMD (Zilog CPU) 4Mb logger
            case 0x03:
                return 8380416;    // Atmel 8Mb logger
            case 0x04:
                return 8380416;    // Atmel 8Mb logger
            case 0x05:
                return 8380416;    // Atmel 8Mb logger
            case 0x06:
                return 8380416;    // Atmel 8Mb logger
            // 0x03E7 is 999, the code that MemoryType labels as simulated memory.
            case 0x03E7:
                return 8380416;    // Simulated Atmel 8Mb logger
            default:
                throw new IllegalArgumentException("Could not identify memory type");
        }
    }

    public static final String MemoryType(Integer[] mCaps) throws IllegalArgumentException {
        switch (mCaps[Caps.MEMORY.Address()]) {
            case 0x01:
                return "1 Intel 2MB";
            case 0x02:
                return "2 AMD 4MB";
            case 0x03:
                return "3 AT45DB642";
            case 0x04:
                return "4 AT45DB642D";
            case 0x05:
                return "5 AT45DB642_LP";
            case 0x06:
                return "6 AT45DB642D_LP";
            case 0x03E7:
                return "999 Simulated memory";
            default:
                throw new IllegalArgumentException("Could not identify memory type");
        }
    }
    public static final Integer StartChar(Integer[] mCaps) {
        return null;
    }

    /**
     * key indexes the status array directly; for example address 6, BURST, with key 2 gives
     * Fetched averages. A key past the end of the array throws ArrayIndexOutOfBoundsException, not
     * IllegalArgumentException.
     */
    public static String statusMessageOfAddress(final Integer address, final Integer key)
            throws IllegalArgumentException {
        String[] constant = AddressStatusMessages.map.get(address);
        if (constant == null) {
            throw new IllegalArgumentException("Undefined capabilities constant for: " + address);
        }
        return constant[key];
    }

    public static Caps valueOfAddress(final Integer address) throws IllegalArgumentException {
        // Addresses 0 to 32 are each registered once; any other value, including null, finds
        // nothing and throws.
        Caps constant = Addresses.map.get(address);
        if (constant == null) {
            throw new IllegalArgumentException("Undefined capabilities constant for: " + address);
        }
        return constant;
    }

    public static Caps valueOfAlias(final String alias) throws IllegalArgumentException {
        // Trimming and lowercasing with the root locale lets " Waves " find WAVES; a null alias
        // throws NullPointerException from trim.
        Caps constant = Aliases.map.get(alias.trim().toLowerCase(Locale.ROOT));
        if (constant == null) {
            throw new IllegalArgumentException("Undefined capabilities constant for: " + alias);
        }
        return constant;
    }

    private Integer address;
    private String alias;

    Caps(final Integer address, final String aliases, final String[] status) {
        // Constants register in declaration order, so when two aliases normalize to the same key,
        // the later constant replaces the earlier one in the alias map.
        Aliases.map.put(aliases.trim().toLowerCase(Locale.ROOT), this);
        Addresses.map.put(address, this);
        AddressStatusMessages.map.put(address, status);
        this.address = address;
        this.alias = aliases;
    }

    public int Address() {
        return this.address;
    }

    public String Alias() {
        return this.alias;
    }

}
