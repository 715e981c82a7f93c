package com.jalrivio.ruskin.data.calibration;

import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;

/**
 * This class is used to contain the different types of RBR calibrations stored
 * in RFRs.
 */

public enum CalibrationType
{
	/**
	 * CT CCAL calibration.
	 */
	CCAL,

	/**
	 * CT CCAL Linearity calibration.
	 */
	CCAL_LINEARITY,

	/**
	 * Used for PAR Licor calibration.
	 */
	GAINCAL,

	/**
	 * Used for optical calibration.
	 */
	OPTCAL,

	/**
	 * Used for PA inline calibration
	 */
	PA10_CAL,

	/**
	 * Used for PA Deep calibration.
	 */
	PA10_DEEP_CAL,

	/**
	 * Used for PAA calibration.
	 */
	PAA10_CAL,

	/**
	 * Used for pressure/depth calibration for standard depth protercted sensors.
	 */
	PCAL,

	/**
	 * Used for pressure/depth calibration for sensors using the deadweight tester.
	 */
	PCAL_DEADWEIGHT,

	/**
	 * Used for pressure/depth calibration for high depth rated sensors.
	 */
	PCAL_DEEP,

	/**
	 * Used for Deep pressure kiloword series.
	 */
	PCAL_KW,

	/**
	 * Used for the radiometer calibration.
	 */
	RADIOMETER,

	/**
	 * Used for temperature calibration of all sensors.
	 */
	TCAL,

	/**
	 * No calibration.
	 */
	NONE;

	/**
	 * Returns the DbType enum equivalent to this CalibrationType.
	 *
	 * @return The DbType enum equivalent to this CalibrationType.
	 */
	public DBType toDbType()
	{
		// Assigned exactly once on every path through the switch, so adding a case without a break
		// or assignment fails to compile rather than returning a stale value.
		final DBType type;

		// Only nine of the fourteen constants have their own database type; the rest fall through
		// to the default below.
		switch (this)
		{
			case CCAL:
				type = DBType.CCAL;
				break;

			case CCAL_LINEARITY:
				type = DBType.CCALLINEARITY;
				break;

			case PA10_CAL:
				type = DBType.PA10_CAL;
				break;

			case PA10_DEEP_CAL:
				type = DBType.PA10_DEEP_CAL;
				break;

			case PAA10_CAL:
				type = DBType.PAA10_CAL;
				break;

			case PCAL:
				type = DBType.PCAL;
				break;

			case PCAL_DEADWEIGHT:
				type = DBType.PCALDEADWEIGHT;
				break;

			case PCAL_DEEP:
				type = DBType.PCALDEEP;
				break;

			case RADIOMETER:
				type = DBType.RADIOMETER_CALIBRATION;
				break;

			// GAINCAL, OPTCAL, PCAL_KW, TCAL and NONE all map to FULL, so converting back from the
			// database type cannot recover which of these it was.
			default:
				type = DBType.FULL;
		}

		return type;
	}

	/**
	 * @return True if this calibration object is a CT CCAL calibration.
	 */
	public boolean isCcal()
	{
		// Enum constants are singletons, so equals here behaves the same as an identity
		// comparison; calling it on this never throws for a null argument.
		return equals(CCAL);
	}

	/**
	 * @return True if this calibration object is a CT CCAL Linearity calibration.
	 */
	public boolean isCcalLinearity()
	{
		return equals(CCAL_LINEARITY);
	}

	/**
	 * @return True if this calibration object is a PA in-line calibration.
	 */
	public boolean isPa10Calibration()
	{
		return equals(PA10_CAL);
	}

	/**
	 * @return True if this calibration object is a PA Deep calibration
	 */
	public boolean isPa10DeepCalibration()
	{
		return equals(PA10_DEEP_CAL);
	}

	/**
	 * @return True if this calibration object is a PAA calibration.
	 */
	public boolean isPaa10Calibration()
	{
		return equals(PAA10_CAL);
	}

	/**
	 * @return True if this calibration object is a pressure/depth calibration for standard depth rated sensors.
	 */
	public boolean isPcal()
	{
		return equals(PCAL);
	}

	/**
	 * @return True if this calibration object is a pressure/depth calibration for high depth rated sensors.
	 */
	public boolean isPcalDeep()
	{
		return equals(PCAL_DEEP);
	}

	/**
	 * @return True if this calibration object is a pressure/depth calibration for sensors using the Deadweight tester.
	 */
	public boolean isPcalDw()
	{
		return equals(PCAL_DEADWEIGHT);
	}

	/**
	 * @return True if this calibration object is a pressure/depth calibration for deep sensors in the Kiloword series.
	 */
	public boolean isPcalKw()
	{
		return equals(PCAL_KW);
	}

	/**
	 * @return True if this calibration object is a radiometer calibration.
	 */
	public boolean isRadiometerCalibration()
	{
		return equals(RADIOMETER);
	}

	/**
	 * @return True if this calibration object is a temperature calibration.
	 */
	public boolean isTcal()
	{
		return equals(TCAL);
	}
}
