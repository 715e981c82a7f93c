package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

/*  Start characteristics are kept in the upper 16 bits of the 32 bit word; */
/*  each constant holds its bit number.                                     */
public enum StartCharacteristic {
	/**
	 * Bit numbers run from 16 to 31. Bits 22 to 29 are not assigned here. For bit 31, 1<<31 gives
	 * a negative int, so it must be masked as an int or shifted as a long.
	 */
	POWER_ALWAYS_ON       (31),
	SIX_HERTZ_PROFILING   (30),
	REALTIME_INC_SERIAL   (21),
	REALTIME_INC_BATTERY  (20),
	SAMPLING_LED          (19),
	ENGINEERING_UNITS     (18),
	AUTORUN               (17),
	INHIBIT_DATA_STORAGE  (16),
	;
	private final int bitNo;
	StartCharacteristic(int bit) {bitNo=bit;}
	public int getBitNo() {return bitNo;}

}
