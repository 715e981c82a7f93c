/*
 * Picks the database type for a download from its calibration flags. It checks them in a fixed
 * order and falls back to FULL when none is set.
 */
package com.jalrivio.ruskin.data.download;

import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;

public class DbTypeMapper
{

	public static DBType getTypeFromDownloadProperties(final DownloadProperties properties)
	{
		if(properties.isPcal())
		{
			return DBType.PCAL;
		}
		if(properties.isPcalDeep())
		{
			return DBType.PCALDEEP;
		}

		if(properties.isPcalDW())
		{
			return DBType.PCALDEADWEIGHT;
		}
		if(properties.isPcalKw())
		{
			return DBType.PCAL_KW;
		}
		if(properties.isPa10Calibration())
		{
			return DBType.PA10_CAL;
		}
		if(properties.isPa10DeepCalibration())
		{
			return DBType.PA10_DEEP_CAL;
		}
		if(properties.isPaa10Calibration())
		{
			return DBType.PAA10_CAL;
		}
		if(properties.isTcal())
		{
			return DBType.TCAL;
		}
		// Linearity is tested before plain Ccal, so a type reporting both maps to CCALLINEARITY.
		// The first flag that is true decides the result.
		if(properties.isCcalLinearity())
		{
			return DBType.CCALLINEARITY;
		}
		if(properties.isCcal())
		{
			return DBType.CCAL;
		}
		if(properties.isRadiometerCalibration())
		{
			return DBType.RADIOMETER_CALIBRATION;
		}

		return DBType.FULL;
	}
}
