/*
 * Byte offsets of the 32-bit little-endian fields in the Solo header, spaced four bytes apart from
 * the length word at 0 to the burst altitude at 60.
 */
package com.jalrivio.ruskin.data.logger2.header;

public enum SL2HeaderVersionOffsets {
	LENGTH(0),
	VERSION(4),
	SERIAL(8),
	LOGGERTIME(12),
	STARTTIME(16),
	ENDTIME(20),
	SAMPLINGPERIOD(24),
	SAMPLINGRATE(28),
	STATUS(32),
	BAUD(36),
	FEATURES(40),
	AVGINTERVAL(44),
	AVGCOUNT(48),
	BSTINTERVAL(52),
	BSTCOUNT(56),
	BSTALTITUDE(60);
	
	private final int offset;
	SL2HeaderVersionOffsets(int offset) {
		this.offset = offset;
	}
	
	public int getOffset() {
		return offset;
	}
}
