/*
 * Enumerates the known firmware types, each pairing an integer type code with the lowest and
 * highest firmware version it supports. getFirmwareType maps a code from image metadata back to a
 * constant, and isValid checks a version against that constant's range. Most other methods are
 * fixed membership tests over groups of constants, several built from one another. getVintage
 * picks a label from the type and, for a few types, the PCB revision.
 */
package com.jalrivio.ruskin.firmware;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.firmware.version.LegacyFirmwareVersion;

import java.util.Locale;

public enum FirmwareType
{
	/**
	 * Bounds given as doubles go through getVersionString, so 1.11 is built from the string 1.110
	 * and 1.0 from 1.000.
	 */
	SOLO_T(0, 1.0,1.11),
	SOLO_DO(1, 1.12, 1.12),
	SOLO_D(2, 1.12, 1.14),
	SOLO_D_TIDE(3, 1.0,1.0),
	SOLO_D_WAVE(4, 1.0,1.0),
	SOLO_D_10HZ(5, 1.0,1.0),
	SOLO_D_20HZ(6, 1.0,1.0),
	SOLO_D_40HZ(7, 1.0,1.0),
	SOLO_D_4HZ(8, 1.0,1.0),
	SOLO_T_INT(9, 1.0,1.1),

	L2(100, 10.12, 12.04),
	L2_REV_C_EASY(101, 1.0, 1.02),
	SOLO_2(102, 1.0, 3.29),
	L2_REVG(103, 1.0, 1.46),

	L3(104, 1.0, 1.162),

	SL3(105, 0.0f, 1.069),
	SL3_SERIAL(106, 0.0f, 1.069),
	SL3_WINBONDMEMORY(107, 1.053, 1.068),
	// Bootloader-Loader for serial communal
	SL3_SERIAL_BOOTLOADER(108, 1.0, 1.0),
	SL3_WINBONDMEMORY_SERIAL(109, 1.053, 1.068),
	SL3_WB_RADIOMETER(110, 1.055, 1.068),

	//Generation 3.5
	L3_5(120, "0.0.0", "2.4.1"),

	/**
	 * Bounds given as strings go to FirmwareVersion.of unchanged, as dotted three-part versions.
	 */
	SL4(130, "0.0.0", "1.0.2"),
	SL4_1MB(131, "0.0.0", "1.0.2"),
	L4(150, "0.0.0", "1.0.1"),

	SENSOR_ODO(200, 1.0, 1.08),
	BSL_SERIAL(201, 1.0, 1.01),
	TRIDENTE_SENSOR(202, 1.001, 1.018),
	QUADRANTE_SENSOR(203, 1.0, 1.006),
	CODA_TU(204, 1.0, 1.007),

	CODA_CHLA(205, 0.0, 1.002),
	CODA_OPH(206, "0.0.0", "1.0.0"),

	SENSOR_ALTI(300, 1.0, 1.0),
	ASN(301, 0.0, 1.0),
	/**
	 * UNKNOWN is the fallback of getFirmwareType; its float bounds widen to 0.0 and both become
	 * the string 0.000.
	 */
	UNKNOWN(Integer.MAX_VALUE, 0.0f, 0.0f);

	private int fwType;
	/**
	 * Both bounds are set once in a constructor and used as inclusive ends by isValid.
	 */
	private FirmwareVersion min;
	private FirmwareVersion max;

	public static final FirmwareVersion L3_TWIST_PERMISSION_MIN_FW_VERSION = FirmwareVersion.of("1.134");

	/**
	 * Scans values() in declaration order and returns the constant whose code equals fwType; the
	 * codes are distinct, so at most one matches. Any unmatched code, such as the -1 from
	 * FirmwareTypeClassifier, yields UNKNOWN rather than null.
	 */
	public static FirmwareType getFirmwareType(int fwType) {
		for(FirmwareType type : FirmwareType.values()) {
			if(type.getTypeInteger() == fwType) {
				return type;
			}
		}
		return UNKNOWN;
	}

	/**
	 * Used by constants whose bounds are numeric; float arguments such as 0.0f widen to double
	 * here.
	 */
	FirmwareType(int fwType, double min, double max){
		this.fwType = fwType;
		this.min = FirmwareVersion.of(getVersionString(min));
		this.max = FirmwareVersion.of(getVersionString(max));
	}

	FirmwareType(int fwType, String min, String max){
		this.fwType = fwType;
		this.min = FirmwareVersion.of(min);
		this.max = FirmwareVersion.of(max);
	}

	/**
	 * Locale.ENGLISH keeps a dot as the separator whatever the default locale, and %.3f pads to
	 * three decimals, so 12.04 becomes 12.040 and 1.1 becomes 1.100.
	 */
	private String getVersionString(double version) {
		// ensure that three decimal places are shown
		return String.format(Locale.ENGLISH, "%.3f", version);
	}

	public FirmwareVersion getMaximumSupportedVersion() {
		return max;
	}

	/**
	 * Works only when the stored maximum is a LegacyFirmwareVersion, whose toString form is parsed
	 * back to a double; any other version kind throws UnsupportedOperationException.
	 */
	public double getMaximumSupportedVersionAsDouble() {
		if (!(max instanceof LegacyFirmwareVersion)) {
			throw new UnsupportedOperationException("Only avaiable for legacy versions");
		}
		return Double.parseDouble(max.toString());
	}

	public FirmwareVersion getMinimumSupportedVersion() {
		return min;
	}

	/**
	 * Same rule as the maximum variant, applied to the lower bound.
	 */
	public double getMinimumSupportedVersionAsDouble() {
		if (!(min instanceof LegacyFirmwareVersion)) {
			throw new UnsupportedOperationException("Only avaiable for legacy versions");
		}
		return Double.parseDouble(min.toString());
	}

	public int getTypeInteger()
	{
		return fwType;
	}

	/**
	 * pcbVersion matters only for L2, SOLO_2 and L2_REVG and may be null. Types with no case, such
	 * as UNKNOWN, get an empty string.
	 */
	public String getVintage(String pcbVersion) {
		String s;
		switch (this)
		{
			case SOLO_T:
				s = "Late 2012";
				break;
			case SOLO_DO:
				s = "Early 2013";
				break;
			case SOLO_D:
				s = "Early 2013";
				break;
			case SOLO_D_TIDE:
				s = "Mid 2013";
				break;
			case SOLO_D_WAVE:
				s = "Mid 2013";
				break;
			case SOLO_D_10HZ:
				s = "Late 2013";
				break;
			case SOLO_D_40HZ:
				s = "Early 2014";
				break;
			case SOLO_D_4HZ:
				s = "Early 2014";
				break;
			case SOLO_T_INT:
				s = "Early 2015";
				break;
			case L2:
				// For L2 a null or unrecognised PCB revision gives an empty label; only C and F
				// are mapped.
				if(pcbVersion == null) {
					s = "";
				} else {
					switch (pcbVersion) {
						case "C":
							s =  "Late 2011";
							break;
						case "F":
							s =  "Early 2013";
							break;
						default:
							s =  "";
							break;
					}
				}
				break;
			case L2_REV_C_EASY:
				s =  "Early 2014";
				break;
			case SOLO_2:
				// SOLO_2 takes the later label only for revision F; null and every other revision
				// fall back to the earlier one.
				if(pcbVersion == null) {
					s =  "Late 2014";
				} else {
					if("F".equals(pcbVersion)) {
						s =  "Late 2017";
					} else {
						s =  "Late 2014";
					}
				}
				break;
			case L2_REVG:
				// Calling equals on the literal sends a null pcbVersion to the else branch instead
				// of throwing.
				if("J".equals(pcbVersion)){
					s =  "Late 2017";
				} else {
					s =  "Early 2015";
				}
				break;
			case L3:
				s = "Late 2017";
				break;
			case SL3:
				s = "Late 2017";
				break;
			case SL3_SERIAL:
				s = "Mid 2018";
				break;
			// Both Winbond variants share one label through case fall-through.
			case SL3_WINBONDMEMORY:
			case SL3_WINBONDMEMORY_SERIAL:
				s = "Mid 2020";
				break;
			case SL3_WB_RADIOMETER:
				s = "Late 2021";
				break;
			case L3_5:
				s = "Early 2025";
				break;
			case SL4:
				s = "Late 2025";
				break;
			case SL4_1MB:
				s = "Late 2025";
				break;
			case L4:
				s = "Late 2025";
				break;
			case SENSOR_ODO:
				s =  "Mid 2016";
				break;
			case TRIDENTE_SENSOR:
				s =  "Late 2021";
				break;
			case QUADRANTE_SENSOR:
				s =  "Late 2022";
				break;
			case CODA_TU:
				s =  "Early 2025";
				break;
			case CODA_CHLA:
				s =  "Late 2025";
				break;
			case CODA_OPH:
				s = "Mid 2026";
				break;
			case SENSOR_ALTI:
				s = "Late 2016";
				break;
			case ASN:
				s =  "Mid 2024";
				break;
			default:
				s = "";
				break;
		}
		return s;
	}

	public boolean isASN(){
		return this.equals(ASN);
	}

	public boolean isCodaChla(){
		return this.equals(CODA_CHLA);
	}

	public boolean isCodaOpH(){
		return this.equals(CODA_OPH);
	}

	/**
	 * Matches SENSOR_ODO only.
	 */
	public boolean isCodaTODO(){
		return this.equals(SENSOR_ODO);
	}

	public boolean isCodaTu(){
		return this.equals(CODA_TU);
	}

	/**
	 * Generation 3 spans L3, the five SL3 variants listed in isGeneration3Small, and
	 * TRIDENTE_SENSOR, CODA_TU and QUADRANTE_SENSOR.
	 */
	public boolean isGeneration3(){
		return isGeneration3Large()
				|| isGeneration3Small() || isGeneration3Sensor();
	}

	public boolean isGeneration3Small(){
		return this.equals(SL3) || this.equals(SL3_SERIAL)
				|| this.equals(SL3_WINBONDMEMORY) || this.equals(SL3_WINBONDMEMORY_SERIAL)
				|| this.equals(SL3_WB_RADIOMETER);
	}

	public boolean isGeneration3Sensor(){
		return this.equals(TRIDENTE_SENSOR)
				|| this.equals(CODA_TU) || this.equals(QUADRANTE_SENSOR);
	}

	public boolean isGeneration3Large(){
		return this.equals(L3);
	}

	/**
	 * CODA_OPH counts as generation 4 through isCodaOpH, the same test as isGeneration4Sensor.
	 */
	public boolean isGeneration4(){
		return isGeneration4Small() || isGeneration4Large() || isCodaOpH();
	}

	public boolean isGeneration4Large(){
		return this.equals(L4);
	}

	public boolean isGeneration4Sensor() { return this.equals(CODA_OPH); }

	public boolean isGeneration4Small(){
		return this.equals(SL4) || this.equals(SL4_1MB);
	}

	public boolean isGeneration3_5(){
		return this.equals(L3_5);
	}

	/**
	 * Same set as isNewerThanGen3: L3_5, SL4, SL4_1MB, L4 and CODA_OPH.
	 */
	public boolean isMultiSchedule(){
		return isGeneration3_5() || isGeneration4();
	}

	public boolean isNewerThanGen3(){
		return isGeneration3_5() || isGeneration4();
	}

	public boolean isNewerThanGen3_5(){
		return isGeneration4();
	}

	public boolean isOpticalSensor(){
		return this.equals(TRIDENTE_SENSOR)
				|| this.equals(QUADRANTE_SENSOR)
				|| this.equals(CODA_TU) || this.equals(CODA_CHLA);
	}

	/**
	 * The four fixed-rate SOLO_D variants; SOLO_D itself is not locked.
	 */
	public boolean isSamplingRateLocked(){
		return this.equals(SOLO_D_10HZ) || this.equals(SOLO_D_20HZ)
				|| this.equals(SOLO_D_40HZ) || this.equals(SOLO_D_4HZ);
	}

	/**
	 * True for the generation 3.5 and 4 types plus ASN.
	 */
	public boolean isSupportSchema3() { return isGeneration3_5() || isGeneration4() || isASN(); }

	/**
	 * False only for L3 and L2_REVG; every other type, UNKNOWN included, reports true.
	 */
	public boolean supportsLegacyEvents(){
		if(isGeneration3Large() || this.equals(L2_REVG)){
			return false;
		}
		return true;
	}

	// Quadrante sensor
	public boolean isQuadrante(){
		return this.equals(QUADRANTE_SENSOR);
	}

	public boolean isRadiometerParSensor() {
		return this.equals(SL3_WB_RADIOMETER);
	}

	/**
	 * Delegates to isNewerThanGen3, so it holds for the generation 3.5 and 4 types.
	 */
	public boolean requiresProductConfiguration(){
		return isNewerThanGen3();
	}

	// Tridente, Coda TU, Quadrante or Coda Chla STM sensor
	public boolean isSTMFirmware(){
		return this.equals(TRIDENTE_SENSOR) || this.equals(CODA_TU) || this.equals(QUADRANTE_SENSOR) || this.equals(CODA_CHLA);
	}

	// Tridente sensor
	public boolean isTridente(){
		return this.equals(TRIDENTE_SENSOR);
	}

	/**
	 * True when version is not older than the minimum and is older than the maximum, or equals the
	 * maximum, so both ends are inclusive; for SOLO_D (1.12 to 1.14) both 1.12 and 1.14 pass. A
	 * null version throws NullPointerException.
	 */
	public boolean isValid(FirmwareVersion version) {
		return (!version.isOlderThan(getMinimumSupportedVersion()) && version.isOlderThan(getMaximumSupportedVersion()) || version.equals(getMaximumSupportedVersion()));
	}

	/**
	 * L3 and L3_5 count as L3 hardware; the SL3 variants do not.
	 */
	public boolean usesL3Hardware(){
		return this.equals(L3) || this.equals(L3_5);
	}
}
