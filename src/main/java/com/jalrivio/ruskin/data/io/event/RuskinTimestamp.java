/*
 * Identifies each kind of timestamp record and resolves one from its numeric code, its full name
 * or its abbreviation, through three maps filled once when the class initializes.
 */
package com.jalrivio.ruskin.data.io.event;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum RuskinTimestamp {
    
    TIM (0, "TIME STAMP", 0x54494D, "TIM"),
    WRM (1, "WARM STARTUP", 0x57524D, "WRM"),
    CHG (2, "CHANGE STARTUP", 0x434847, "CHG"),
    LUK (3, "COOL STARTUP", 0x4C554B, "LUK"),
    SEQ (4, "BURST SEQUENCE STAMP", 0x534551, "SEQ"),
    SER (5, "SERIAL STAMP", 0x534552, "SER"),
    GAN (6, "GAIN STAMP", 0x474348, "GAN"),
    STP (7, "STOP STAMP", 0x535450, "STP"),
    REC (8, "RECOVERY STAMP", 0x524543, "REC"),
    CLD (9, "COLD STARTUP", 0x434C44, "CLD"),
    BST (10, "BURST STAMP", 0x425354, "BST"),
    TTY (11, "COMMS STAMP", 0x545459, "TTY"),
    RTC (12, "RTC STAMP", 0x525443, "RTC"),
    ;
    
    private final static Map<Integer, RuskinTimestamp> hexLookup = new HashMap<Integer, RuskinTimestamp>();
    private final static Map<String, RuskinTimestamp> nameLookup = new HashMap<String, RuskinTimestamp>();
    private final static Map<String, RuskinTimestamp> abbrvLookup = new HashMap<String, RuskinTimestamp>();

    static {
        // Runs after all constants are built, so every getter already returns its final value; a
        // repeated key would leave only the later constant in that map.
        for (RuskinTimestamp s : EnumSet.allOf(RuskinTimestamp.class)) {
            hexLookup.put(s.getHexValue(), s);
            nameLookup.put(s.getName(), s);
            abbrvLookup.put(s.getAbbreviation(), s);
        }
    }
    
    /**
     * Returns null for any code that no constant carries.
     */
    public static RuskinTimestamp get(int hv) {
        return hexLookup.get(hv);
    }

    /**
     * Full names are tried before abbreviations, so both BURST STAMP and BST yield BST; an unknown
     * or null string returns null, since HashMap accepts null keys.
     */
    public static RuskinTimestamp get(String str) {
    	if(nameLookup.containsKey(str)) {
        	return nameLookup.get(str);
    	} else {
    		return abbrvLookup.get(str);
    	}
    }

    private final String name;
    private final Integer hexvalue;
    private final String abbrv;

    RuskinTimestamp(Integer index, String name, Integer hexvalue, String abbrv) {
        this.name = name;
        this.hexvalue = hexvalue;
        this.abbrv = abbrv;
    }
    
    public String getAbbreviation() {
        return abbrv;
    }

    public Integer getHexValue() {
        return hexvalue;
    }

    public String getName() {
        return name;
    }
}
