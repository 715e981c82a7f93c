/*
 * Lists the kinds of database file, each with a stored name, and groups them for the checks the
 * rest of the code makes. toTypeFromString maps a name back to a constant. Each predicate method
 * tests either for one constant or for membership in one of the two fixed sets.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import java.util.EnumSet;

public enum DBType
{
	SKINNY("skinny"),
	CERVELLO("cervello"),
	FULL("full"),
	FAT("fat"),
	EASYPARSE("EasyParse"),
	EPDESKTOP("EPdesktop"),
	PROCESSING("processing"),
	CCAL("ccal"),
	CCALLINEARITY("ccallinearity"),
	GAINCAL("gcal"),
	OPTCAL("optcal"),
	PCAL("pcal"),
	PCALDEADWEIGHT("pcaldw"),
	PCALDEEP("pcaldeep"),
	PCAL_KW("pcalkw"),
	PA10_CAL("pa10cal"),
	PA10_DEEP_CAL("pa10DeepCal"),
	PAA10_CAL("paa10cal"),
	RADIOMETER_CALIBRATION("radCal"),
	TCAL("tcal"),
	LIVE("live"),
	GPS("gps"),
	UNKNOWN("unknown");

	/** Pressure calibration file types. */
	private static final EnumSet<DBType> PCAL_TYPES =
		EnumSet.of(PCAL, PCALDEEP, PCALDEADWEIGHT, PCAL_KW, PA10_CAL, PA10_DEEP_CAL, PAA10_CAL);

	/**
	 * Overlaps PCAL_TYPES but differs from it: it adds CCAL and RADIOMETER_CALIBRATION and leaves
	 * out PCALDEADWEIGHT.
	 */
	private static final EnumSet<DBType> SECONDARY_CALIBRATION_TYPES =
		EnumSet.of(CCAL, PCAL, PCALDEEP, PCAL_KW, PA10_CAL, PA10_DEEP_CAL, PAA10_CAL, RADIOMETER_CALIBRATION);

	/**
	 * Converts the given string to a DBType, ignoring case.
	 *
	 * @param str the type name
	 * @return the matching type
	 * @throws NumberFormatException if no type name matches str
	 */
	public static DBType toTypeFromString(String str)
	{
		// Scans in declaration order and compares case-insensitively, so "easyparse" and
		// "EASYPARSE" both give EASYPARSE; null matches nothing and ends in the exception.
		for (DBType dbt : DBType.values())
		{
			if (dbt.getName().equalsIgnoreCase(str))
			{
				return dbt;
			}
		}

		throw new NumberFormatException("DBType is not recognized: " + str);
	}

	private String name;

	private DBType(String name)
	{
		this.name = name;
	}

	public boolean canRecalculateData()
	{
		// False only for LIVE, EASYPARSE and EPDESKTOP.
		return !(isLive() || isEasyParse() || isEPDesktop());
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns true if this type is a variation of the calibration file.
	 */
	public boolean isCalibrationType()
	{
		// Covers the seven PCAL_TYPES plus CCAL, CCALLINEARITY, GAINCAL, OPTCAL, TCAL and
		// RADIOMETER_CALIBRATION; FULL, LIVE and the remaining types give false.
		return	(PCAL_TYPES.contains(this) || isCcal() || isCcalLinearity() || isGainCal()
				|| isOpticalCalibration() || isTcal() || isRadiometerCalibration());
	}

	public boolean isCcal()
	{
		return equals(CCAL);
	}

	public boolean isCcalLinearity()
	{
		return equals(CCALLINEARITY);
	}

	public boolean isCervello()
	{
		return equals(CERVELLO);
	}

	public boolean isEasyParse()
	{
		return equals(EASYPARSE);
	}

	public boolean isEPDesktop()
	{
		return equals(EPDESKTOP);
	}

	public boolean isFull()
	{
		return equals(FULL);
	}

	public boolean isGainCal()
	{
		return equals(GAINCAL);
	}

	public boolean isLive()
	{
		return equals(LIVE);
	}

	public boolean isOpticalCalibration()
	{
		return equals(OPTCAL);
	}

	public boolean isPa10Calibration()
	{
		// True for both PA10 constants, unlike isPa10DeepCalibration, which matches only the deep
		// one.
		return equals(PA10_CAL) || equals(PA10_DEEP_CAL);
	}

	public boolean isPa10DeepCalibration()
	{
		return equals(PA10_DEEP_CAL);
	}

	public boolean isPaa10Calibration()
	{
		return equals(PAA10_CAL);
	}

	public boolean isPcal()
	{
		return this.equals(PCAL);
	}

	public boolean isPcalDeadweight()
	{
		return this.equals(PCALDEADWEIGHT);
	}

	public boolean isPcalDeep()
	{
		return this.equals(PCALDEEP);
	}

	public boolean isPcalFile()
	{
		// Uses the same set that isCalibrationType starts from, so PCALDEADWEIGHT counts here but
		// not in isSecondaryCalibrationFile.
		return (PCAL_TYPES.contains(this));
	}

	public boolean isPcalDeepKW()
	{
		return this.equals(PCAL_KW);
	}

	public boolean isProcessing()
	{
		return this.equals(PROCESSING);
	}

	public boolean isRadiometerCalibration()
	{
		return equals(RADIOMETER_CALIBRATION);
	}

	public boolean isRebuildable()
	{
		// False only for LIVE and GAINCAL.
		return !(isLive() || isGainCal());
	}

	public boolean isSecondaryCalibrationFile()
	{
		return SECONDARY_CALIBRATION_TYPES.contains(this);
	}

	public boolean isSkinny()
	{
		return this.equals(SKINNY);
	}

	public boolean isTcal()
	{
		return equals(TCAL);
	}
}
