package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.ruskin.firmware.FirmwareType;

/**
 * Byte offsets of each deployment field, with one column per header-version range. A value of -1
 * means the field does not exist in that range.
 */
public enum L2HeaderVersionOffsets
{

	LENGTH(new int[] { 0, 0, 0, 0 }),
	VERSION(new int[] { -1, 4, 4, 4 }),
	SERIAL(new int[] { -1, 8, 8, 8 }),
	LOGGERTIME(new int[] { 4, 12, 12, 12 }),
	STARTTIME(new int[] { 8, 16, 16, 16 }),
	ENDTIME(new int[] { 12, 20, 20, 20 }),
	SAMPLINGPERIOD(new int[] { 16, 24, 24, 24 }),
	SAMPLINGRATE(new int[] { 20, 28, 28, 28 }),
	STATUS(new int[] { 24, 32, 32, 32 }),
	BAUD(new int[] { 32, 36, 36, 36 }),
	FEATURES(new int[] { -1, -1, 40, 40 }),
	AVGINTERVAL(new int[] { -1, -1, 44, 44 }),
	AVGCOUNT(new int[] { -1, -1, 48, 48 }),
	BSTINTERVAL(new int[] { -1, -1, 52, 52 }),
	BSTCOUNT(new int[] { -1, -1, 56, 56 }),
	BSTALTITUDE(new int[] { -1, -1, -1, 60 });

	/**
	 * These are the upper bounds of the first three ranges; the last entry is the maximum
	 * supported firmware version.
	 */
	private static Double[] versionLimits = new Double[] { 10.0, 10.15,
			10.21,
			FirmwareType.L2.getMaximumSupportedVersionAsDouble() };

	private final int[] offsets;

	private L2HeaderVersionOffsets(int[] offsets)
	{
		this.offsets = offsets;
	}

	/**
	 * Returns the column for the first limit the version does not exceed. For example, 10.15
	 * selects column 1 and 10.18 selects column 2, so SERIAL is 8 for both. Versions above the
	 * last limit are clamped to the final column.
	 */
	public int get(double headerVersion)
	{
		Integer index = 0;

		// Iterate though all the version limits, and check them against the
		// provided
		// version increasing the index when greater and breaking when lesser.
		for (Double versionLimit : versionLimits)
		{
			// Math.abs means a negative version is matched as if it were positive.
			if (Math.abs(headerVersion) > versionLimit && index + 1 < versionLimits.length)
			{
				// Increase the index we are testing so long as incurring the
				// next outer loop will not result in an ArrayIndexOutOfBounds
				++index;
			}
			else
			{
				// if index was not increased there is really nothing else to
				// do
				break;
			}
		}

		// return the offset found at the max index we are going to test against
		return offsets[index];
	}
}
