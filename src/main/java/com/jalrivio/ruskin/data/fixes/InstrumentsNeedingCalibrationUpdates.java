/*
 * Holds a fixed set of instrument serial numbers as enum constants and answers whether a serial
 * string is one of them. Both contains and get scan every constant in declaration order and
 * compare the string with getSerial, so callers must pass the zero-padded six-character form.
 */
package com.jalrivio.ruskin.data.fixes;

/**
 * Serial numbers of the instruments whose calibrations need updating for the CAL-30 fix.
 * The serial is the constant name without its leading letter, zero-padded to six digits.
 */
public enum InstrumentsNeedingCalibrationUpdates {
	s40103,
	s40267,
	s40273,
	s40275,
	s40276,
	s40278,
	s40280,
	s40281,
	s40325,
	s40326,
	s40327,
	s40328,
	s40329,
	s40330,
	s40331,
	s40332,
	s40341,
	s40342,
	s40343,
	s40344,
	s50519,
	s50841,
	s50842,
	s50843,
	s50844,
	s50845,
	s50850,
	s50851,
	s50859,
	s50860,
	s50861,
	s50862,
	s50863,
	s50864,
	s51099,
	s51181,
	s51193,
	s51195,
	s51857,
	s51858,
	s51867,
	s51868,
	s54181,
	s60075,
	s60298,
	s60299,
	s60300,
	s60301,
	s61632,
	s62940,
	s65745,
	s65747,
	s65752,
	s65753,
	s65754,
	s65764,
	s72305,
	s80214,
	s80284,
	s80287,
	s81415,
	s82714,
	s82715,
	s82716,
	s82717,
	s82718,
	s82719,
	s82720,
	s90021,
	s90022,
	s90023,
	s90024,
	s90025,
	s90026,
	s92022,
	s100318,
	s100319,
	s100340,
	s100370,
	s100371,
	s100372,
	s100373,
	s100374,
	s100382,
	s100383,
	s100384,
	s100385,
	s100386,
	s100387,
	s100388,
	s100389,
	s100390,
	s100391,
	s100399,
	s100430,
	s100431,
	s100432,
	s100433,
	s100434,
	s100435,
	s100437,
	s100438,
	s100439,
	s100440,
	s100441,
	s100442,
	s100443,
	s100444,
	s100445,
	s100446,
	s100447,
	s100448,
	s100449,
	s100450,
	s100452,
	s100453,
	s100454,
	s100497,
	s100498,
	s100499,
	s100500,
	s100501,
	s100502,
	s100503,
	s100504,
	s100505,
	s100506,
	s100507,
	s100508,
	s100509,
	s100510,
	s100511,
	s100512,
	s100513,
	s100514,
	s100515,
	s100516,
	s100528,
	s100529,
	s14646,
	s15122,
	s16435,
	s18623,
	s21518,
	s21599,
	s21601,
	s21607,
	s86026,
	s90029,
	s100817,
	s100818,
	s100819,
	s100820,
	s100821;
	
	/**
	 * Matching uses exact string equality: "40103" is not found, but "040103" is.
	 */
	public static boolean contains(String serial) {
		for (InstrumentsNeedingCalibrationUpdates serialObject : values()) {
			if(serialObject.getSerial().equals(serial))
				return true;
		}
		
		return false;
	}
	
	public static InstrumentsNeedingCalibrationUpdates get(String serial) {
		for (InstrumentsNeedingCalibrationUpdates serialObject : values()) {
			if(serialObject.getSerial().equals(serial))
				return serialObject;
		}	
		
		// An unknown serial returns null rather than throwing, so callers must check for null.
		return null;
	}
	
	public static String getDescription() {
		// The method is static, so every constant shares the same fixed text.
		return "Updated in field for CAL-30 fix";
	}
	
    public String getSerial() {
    	// Drops the leading letter and left-pads with zeros to six characters: s40103 becomes
    	// "040103", while s100318 already has six digits and stays "100318". Longer names are
    	// never truncated.
    	String serial = name().substring(1, name().length());
    	
    	while (serial.length() < 6) {
    		serial = "0" + serial;
    	}
    	
    	return serial;
    }
}
