package com.jalrivio.ruskin.data.logger2;

import java.util.Locale;

/**
 * L2 firmware available.
 */
public enum L2FirmwareType
{
	/**
	 * Each constant holds its firmware type number and the minimum and maximum supported firmware
	 * versions as decimals.
	 */
	SOLO_T(0, 1.0, 1.11), SOLO_DO(1, 1.12, 1.12), SOLO_D(2, 1.12, 1.14), SOLO_D_TIDE(3, 1.00, 1.00), SOLO_D_WAVE(4, 1.00,
			1.00), SOLO_D_10HZ(5, 1.00, 1.00), SOLO_D_20HZ(6, 1.00, 1.00), SOLO_D_40HZ(7, 1.00, 1.00), SOLO_D_4HZ(8, 1.00,
					1.00), SOLO_T_INT(9, 1.00, 1.10), L2(100, 10.12, 12.04), L2_REV_C_EASY(101, 1.00, 1.02), SOLO_2(102, 1.00,
							3.29), L2_REVG(103, 1.00, 1.44), L3(104, 1.00, 1.128), SL3(105, 0.00, 1.053), SL3_SERIAL(106, 0.00,
									1.053), SL3_WINBONDMEMORY(107, 1.053, 1.053), SL3_SERIAL_BOOTLOADER(108, 1.0,
											1.0), SL3_WINBONDMEMORY_SERIAL(109, 1.053, 1.053), SENSOR_ODO(200, 1.00, 1.05), BSL_SERIAL(201, 1.00,
													1.01), SENSOR_ALTI(300, 1.00, 1.00), UNKNOWN(Integer.MAX_VALUE, 0, 0);

	public static L2FirmwareType getFirmwareType(final int fwType)
	{
		for (final L2FirmwareType type : values())
		{
			if (type.getTypeInteger() == fwType)
			{
				return type;
			}
		}
		// Unmatched type numbers fall back to UNKNOWN, whose type is Integer.MAX_VALUE so it
		// cannot collide with a real one.
		return UNKNOWN;
	}

	/**
	 * Ensure that the displayed version string always has three digits after the decimal point.
	 * 
	 * @param firmware
	 *            The L2 firmware version number
	 * @return Version string. ie. "%.3f"
	 */
	public static String getVersionString(final double firmware)
	{
		// The English locale keeps a dot as the decimal separator; 1.128 stays "1.128", and 1.1
		// becomes "1.100".
		return String.format(Locale.ENGLISH, "%.3f", firmware);
	}

	private int fwType;
	private double max;
	private double min;

	L2FirmwareType(final int fwType, final double min, final double max)
	{
		this.fwType = fwType;
		this.min = min;
		this.max = max;
	}

	public double getMaximumSupportedVersion()
	{
		return max;
	}

	public double getMinimumSupportedVersion()
	{
		return min;
	}

	public int getTypeInteger()
	{
		return fwType;
	}

	public String getVintage(final String pcbVersion)
	{
		// Types with no case, such as SOLO_D_20HZ, fall through to the empty string.
		switch (this)
		{
			case SOLO_T:
				return "Late 2012";
			case SOLO_DO:
				return "Early 2013";
			case SOLO_D:
				return "Early 2013";
			case SOLO_D_TIDE:
				return "Mid 2013";
			case SOLO_D_WAVE:
				return "Mid 2013";
			case SOLO_D_10HZ:
				return "Late 2013";
			case SOLO_D_40HZ:
				return "Early 2014";
			case SOLO_D_4HZ:
				return "Early 2014";
			case SOLO_T_INT:
				return "Early 2015";
			case L2:
			{
				// A switch on a null string throws NullPointerException, so L2 needs a non-null
				// PCB version unlike SOLO_2; unlisted versions return the empty string.
				switch (pcbVersion)
				{
					case "F":
						return "Early 2013";
					case "C":
						return "Late 2011";
				}
			}
				return "";
			case L2_REV_C_EASY:
				return "Early 2014";
			case SOLO_2:
				if (pcbVersion == null)
				{
					return "Late 2014";
				}
				else if ("F".equals(pcbVersion))
				{
					return "Late 2017";
				}
				return "Late 2014";
			case L2_REVG:
				if ("J".equals(pcbVersion))
				{
					return "Late 2017";
				}
				return "Early 2015";
			case L3:
				return "Late 2017";
			case SL3:
				return "Late 2017";
			case SL3_SERIAL:
				return "Mid 2018";
			case SL3_WINBONDMEMORY:
			case SL3_WINBONDMEMORY_SERIAL:
				return "Mid 2020";
			case SENSOR_ODO:
				return "Mid 2016";
			case SENSOR_ALTI:
				return "Late 2016";
			default:
				return "";
		}
	}

	/**
	 * Identifies that this firmware type represents a third generation logger product
	 * 
	 * @return true if the logger is a generation 3 logger product
	 */
	public boolean isGeneration3()
	{
		return (isGeneration3Large() || isGeneration3Small());
	}

	/**
	 * Identifies that this firmware type represents a third generation logger product, in the small form factor
	 * 
	 * @return true if the logger is a generation 3 logger product
	 */
	public boolean isGeneration3Small()
	{
		// The Winbond and serial variants count as small generation 3 loggers as well as the plain
		// SL3.
		return (equals(SL3) || equals(SL3_SERIAL) || equals(SL3_WINBONDMEMORY) || equals(SL3_WINBONDMEMORY_SERIAL));
	}

	/**
	 * Identifies that this firmware type represents a third generation logger product, in the large form factor
	 * 
	 * @return true if the logger is a generation 3 logger product
	 */
	public boolean isGeneration3Large()
	{
		return equals(L3);
	}

}
