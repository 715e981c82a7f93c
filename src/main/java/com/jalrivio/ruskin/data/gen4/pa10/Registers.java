/*
 * Names the PA10 register addresses as "0x"-prefixed, four-digit uppercase hex strings, which
 * serve as the keys of the register maps in this package. It also builds three fixed
 * address-to-number maps, grouped as calibration, configuration and specification. Keys are
 * matched by plain string equality, so a reading keyed with lowercase hex digits or without
 * leading zeros will not match.
 */
package com.jalrivio.ruskin.data.gen4.pa10;

import java.util.Map;

public class Registers {
	
	/**
	 * Default register named in Verification.
	 */
	public static final String PRESSURE = "0x0080";
	
	public static final String UART = "0x0200";
	public static final String FILTER_ORG = "0x0201";
	// Serial number
	public static final String SN_H = "0x0202";
	/**
	 * PA10Description parses this value and SN_H as the low and high 16 bits of the serial.
	 */
	public static final String SN_L = "0x0203";
	
	public static final String CFG_P = "0x0204";
	public static final String CFG_T = "0x0205";
	public static final String CFG_CH0 = "0x0206";
	public static final String CNT_T = "0x0207";
	public static final String CNT_TCOMP_AND_LP_FILT = "0x0208";
	public static final String P_MODE = "0x0209";
	
	public static final String FILT_CTRL = "0x020A";
	public static final String DAC_CTRL = "0x020B";
	
	public static final String STATUS = "0x020C";
	public static final String DEV_ADDR = "0x020D";
	public static final String CALSS_GROUP = "0x020E";
	public static final String YEAR_WEEK = "0x020F";
	
	// Configuration Modbus UART (baud).
    public static final String INTERFRAME_TIME_FOR_BAUD = "0x0216";
    public static final String SYSTEM_CLOCK_SOURCE = "0x0217";
    public static final String INTERBYTE_TIME_FOR_BAUD = "0x021D";
	
	public static final String AUTO_SLEEP_MODE = "0x02C0";
	public static final String TIME_TO_SLEEP = "0x02C1";
	public static final String WAKEUP_SETTLE_TIME = "0x02C2";
	public static final String MOVING_FILTER_AVG = "0x02C3";
	
	// spec related.
	public static final String P1_OFFSET = "0x0380";
	public static final String P1_GAIN = "0x0382";
	public static final String TOB1_OFFSET = "0x0394";
	public static final String MIN_P1 = "0x03A0";
	/**
	 * RegisterReadBack checks a write to this address against the read-back of P1_CALIBRATED_MAX,
	 * not against the requested value.
	 */
	public static final String MAX_P1 = "0x03A2";
	public static final String MIN_TOB1 = "0x03AC";
	public static final String MAX_TOB1 = "0x03AE";
	
	// calibrated registers.
	public static final String P1_CALIBRATED_MIN = "0x0640";
	public static final String P1_CALIBRATED_MAX = "0x0642";
	
	/**
	 * Map.of builds a new immutable map on each call, so put or remove on the result throws
	 * UnsupportedOperationException.
	 */
	public static Map<String, Integer> getCalibratedRegisters() {
		return Map.of(
				P1_CALIBRATED_MIN, 4);
		
	}

	public static Map<String, Integer> getConfigurationRegisters() {
		return Map.of(
				UART, 16,
				INTERFRAME_TIME_FOR_BAUD, 2,
				INTERBYTE_TIME_FOR_BAUD, 1,
				AUTO_SLEEP_MODE, 4);
	}
	
	public static Map<String, Integer> getSpecificationRegisters() {
		return Map.of(
				P1_OFFSET, 4,
				TOB1_OFFSET, 2,
				MIN_P1, 4,
				MIN_TOB1, 4);
	}
}
