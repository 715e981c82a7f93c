package com.jalrivio.ruskin.data.logger2.header;

/**
 * Byte offsets of the 4-byte little-endian fields of a format-1 deployment header section. The
 * section starts with a one-byte type and a two-byte length, so the fields start at offset 3. The
 * fields the versioned parsers add (L2HeaderDeploymentParser_1v005 and later) follow
 * FETCH_PWR_OFF_DELAY, from offset 83.
 */
public enum L2HeaderDeploymentVersionOffsets {

	/**
	 * The fields are 4 bytes apart from offset 3. Inserting a field shifts every later offset and
	 * the parser fields that follow from 83.
	 */
	FWVERSION(3),
	SERIAL(7),
	LOGGERTIME(11),
	STARTTIME(15),
	ENDTIME(19),
	SAMPLINGPERIOD(23),
	SAMPLINGRATE(27),
	STATUS(31),
	BAUD(35),
	FEATURES(39),
	AVGINTERVAL(43),
	AVGCOUNT(47),
	BSTINTERVAL(51),
	BSTCOUNT(55),
	BSTALTITUDE(59),
	THRESH_CHANNEL(63),
	THRESH_CONDITION(67),
	THRESH_VALUE(71),
	THRESH_INTERVAL(75),
	FETCH_PWR_OFF_DELAY(79);

	/**
	 * Format-1 headers start at version 1; older headers have no deployment section.
	 */
	private static final double FIRST_VERSION = 1.0;

	private final int offset;

	L2HeaderDeploymentVersionOffsets(int offset) {
		this.offset = offset;
	}

	/**
	 * @return the offset of this field in a deployment section of the given header version, or
	 *         null when that version has no deployment section
	 */
	public Integer getOffset(double headerVersion) {
		// NaN is not below 1.0, so a NaN version still gets an offset.
		if (headerVersion < FIRST_VERSION) {
			return null;
		}
		return offset;
	}
}
