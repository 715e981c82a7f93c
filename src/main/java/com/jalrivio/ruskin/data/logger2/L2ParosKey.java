package com.jalrivio.ruskin.data.logger2;

public enum L2ParosKey
	{
		/**
		 * Keys for values read from a Paros sensor.
		 */
		SERIALID,
		/** Calibration date */
		CALDATE,
		TEMPERATURECOEFFICIENTS,
		PRESSURECOEFFICIENTS,
		RANGE,
		/** Valid sensor with valid calibration */
		ISRECOGNIZED
	}
