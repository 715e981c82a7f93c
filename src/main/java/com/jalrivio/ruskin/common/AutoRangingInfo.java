/*
 * Packs and unpacks a one-byte auto-ranging setting, and maps gain indexes to each sensor family's
 * range labels. The char constructor decodes the byte and getAutoRangingSettingsByteRepresentative
 * builds it. Both put the gain in bits 5-6, the mode in bits 3-4 and the sensor type in bits 0-2,
 * with a marker in bit 7. The Integer constructor and the numeric getters use enum ordinals, not
 * these byte codes.
 */
package com.jalrivio.ruskin.common;

import java.util.Arrays;

public class AutoRangingInfo {

	/* Enums and Inner Classes */
	public enum GainSwitchingMode {
		FIXED_GAIN, VARIABLE_GAIN_MANUAL_FIXED, VARIABLE_GAIN_CONFUSED, VARIGABLE_GAIN_AUTOMATIC;

		/**
		 * Codes run opposite to the ordinal: FIXED_GAIN (ordinal 0) is 0x3 and
		 * VARIGABLE_GAIN_AUTOMATIC (ordinal 3) is 0x0.
		 */
		public byte byteValue() {
			switch (this) {
			case FIXED_GAIN:
				return 0x3;
			case VARIABLE_GAIN_MANUAL_FIXED:
				return 0x2;
			case VARIABLE_GAIN_CONFUSED:
				return 0x1;
			case VARIGABLE_GAIN_AUTOMATIC:
				return 0x0;
			default:
			}
			return 0;
		}
	};

	/**
	 * Labels are listed in ascending order; three-range and four-range families number their gains
	 * differently, and the mapping methods below handle that.
	 */
	public enum RangeGainInfo {
		SEAPOINT_FLUOROMETRY_GENERIC_RANGES(new String[] { "5ug/L", "15ug/L", "50ug/L", "150ug/L" }),
		SEAPOINT_FLUOROMETRY_UV_RANGES(new String[] { "50ug/L", "150ug/L", "500ug/L", "1500ug/L" }),
		SEAPOINT_FLUOROMETRY_FLPE_RANGES(new String[] { "30ug/L", "90ug/L", "300ug/L", "900ug/L" }),
		SEAPOINT_TURBIDITY_RANGES(new String[] { "25NTU", "125NTU", "500NTU", "2500NTU" }),
		TURNER_PHYCO_RANGES(new String[] { "1500cells/ml", "15000cells/ml", "150000cells/ml" }),
		TURNER_CHLOROPHYLL_RANGES(new String[] { "5ug/L", "50ug/L", "500ug/L" }),
		TURNER_TURBIDITY_RANGES(new String[] { "30NTU", "300NTU", "3000NTU" }),
		TURNER_RHODAMINE_RANGES(new String[] { "10ppb", "100ppb", "1000ppb" }),
		TURNER_CRUDE_OIL_RANGES(new String[] { "15ppb", "150ppb", "1500ppb" }),
		TURNER_OPTICAL_BRIGHTENERS_RANGES(new String[] { "150ppb", "1500ppb", "15000ppb" }),
		TURNER_CDOM_RANGES(new String[] { "25ppb", "250ppb", "2500ppb" }),
		TURNER_CYANOBATERIA_RANGES(new String[] { "1500cells/ml", "15000cells/ml", "150000cells/ml" }),
		TURNER_FLUORESCEIN_RANGES(new String[] { "5ppb", "50ppb", "500ppb" }),
		TURNER_REFINED_FUELS_RANGES(new String[] { "100ppb", "1000ppb", "10000ppb" }),
		TURNER_BTEX_RANGES(new String[] { "25ppm", "250ppm", "2500ppm" }),
		TURNER_GENERIC_RANGES(new String[] { "100x", "10x", "1x" });

		private RangeGainInfo(String[] rangeGainArray) {
			this.gainArray = rangeGainArray;
		}

		public Integer getGainsIndexFromGainValue(int gainValueFromFirmware) {
			// The three-range swap is its own inverse, so both directions share one mapping.
			return getGainValueFromGainsIndex(gainValueFromFirmware); // they
																		// are
																		// the
																		// same
																		// value
		}

		/**
		 * For three-range families 0 and 2 swap and 1 stays, and any other input returns 2;
		 * four-range families pass the value through. Example: TURNER_CDOM_RANGES index 2 gives 0.
		 */
		public Integer getGainValueFromGainsIndex(int gainIndexForArray) {
			if (gainArray.length == 3) {
				if (gainIndexForArray == 1) {// index 1 still the same value
					return gainIndexForArray;
				}
				if (gainIndexForArray == 2) {// index 2 maps to 0 value
					return 0;
				}
				return 2;

			}
			return gainIndexForArray;
		}

		public String[] getRangesForDisplay() {
			// The array is copied so callers cannot alter the labels shared through this constant.
			return Arrays.copyOf(gainArray, gainArray.length);
		}

		public String[] getRangesForEvents() {
			// three ranges get an empty slot at the beginning, others are reversed

			String[] result = new String[gainArray.length];
			// Example: TURNER_CHLOROPHYLL_RANGES gives {null, "5ug/L", "50ug/L", "500ug/L"}, while
			// SEAPOINT_TURBIDITY_RANGES gives {"2500NTU", "500NTU", "125NTU", "25NTU"}.
			if (gainArray.length == 3) {
				result = new String[gainArray.length + 1];
				for (int i = 1; i < result.length; i++) {
					result[i] = gainArray[i - 1];
				}
			} else {
				for (int i = 0, j = result.length - 1; i < result.length; i++, j--) {
					result[i] = gainArray[j];
				}
			}
			return result;
		}

		private final String[] gainArray;
	}

	public enum SensorType {
		NON_SWITCHING, SEAPOINT_TURBIDITY, SEAPOINT_FLUOREMETRY;

		/**
		 * Returns the code for bits 0-2 of the settings byte, matching what the char constructor
		 * decodes.
		 */
		public byte byteValue() {
			switch (this) {
			case NON_SWITCHING: {
				return 0x7;
			}
			case SEAPOINT_TURBIDITY: {
				return 0x6;
			}
			case SEAPOINT_FLUOREMETRY: {
				return 0x5;
			}
			default:
				return 0x0;
			}

		}
	}

	/* Fields */

	private SensorType sensorType;
	private GainSwitchingMode gainSwitchingMode;

	private Integer fixedGain;

	public AutoRangingInfo() {
		super();
		this.sensorType = SensorType.NON_SWITCHING;
		this.gainSwitchingMode = GainSwitchingMode.FIXED_GAIN;
		this.fixedGain = 1;
	}

	public AutoRangingInfo(char autoRangingSettingsSettingsByteRepresentative) {
		int byteRep = autoRangingSettingsSettingsByteRepresentative;

		// init
		this.fixedGain = (byteRep >>> 5) & 0b11;

		// The four cases cover every 2-bit value, so the mode is always set.
		int gainSwitchingModeValue = (byteRep >>> 3) & 0b11;
		switch (gainSwitchingModeValue) {
		case 0b11: {
			this.gainSwitchingMode = GainSwitchingMode.FIXED_GAIN;
			break;
		}
		case 0b10: {
			this.gainSwitchingMode = GainSwitchingMode.VARIABLE_GAIN_MANUAL_FIXED;
			break;
		}
		case 0b01: {
			this.gainSwitchingMode = GainSwitchingMode.VARIABLE_GAIN_CONFUSED;
			break;
		}
		case 0b00: {
			this.gainSwitchingMode = GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC;
			break;
		}
		}
		// Only 0x7, 0x6 and 0x5 name a sensor; values 0 to 4 fall back to NON_SWITCHING.
		int sensorTypeValue = byteRep & 0b111;
		switch (sensorTypeValue) {

		case 0b111: { // 0x7
			this.sensorType = SensorType.NON_SWITCHING;
			break;
		}
		case 0b110: { // 0x6
			this.sensorType = SensorType.SEAPOINT_TURBIDITY;
			break;
		}
		case 0b101: { // 0x5
			this.sensorType = SensorType.SEAPOINT_FLUOREMETRY;
			break;
		}
		default:
			this.sensorType = SensorType.NON_SWITCHING;
		}

		// This overrides the gain and mode bits just read. Example: 0xBF reads gain 1 and
		// FIXED_GAIN, then ends with gain 3.
		if (this.sensorType == SensorType.NON_SWITCHING) {
			this.fixedGain = 0b11;
			this.gainSwitchingMode = GainSwitchingMode.FIXED_GAIN;
		}

	}

	/**
	 * The arguments are ordinals: mode 0 is FIXED_GAIN and sensor 0 is NON_SWITCHING. An
	 * out-of-range index throws ArrayIndexOutOfBoundsException, and a null mode or sensor throws
	 * NullPointerException.
	 */
	public AutoRangingInfo(Integer fixedGain, Integer gainSwitchingMode, Integer sensorType) {
		this.fixedGain = fixedGain;
		this.gainSwitchingMode = GainSwitchingMode.values()[gainSwitchingMode];
		this.sensorType = SensorType.values()[sensorType];
	}

	/**
	 * Fields are shifted in from the top. For the default object, 0b100 OR gain 1 gives 0b101,
	 * shifted to 0b10100; OR FIXED_GAIN 0x3 gives 0b10111, shifted to 0b10111000; OR NON_SWITCHING
	 * 0x7 gives 0xBF, which is -65 as a signed byte.
	 */
	public byte getAutoRangingSettingsByteRepresentative() {
		byte settings = (byte) 0b100; // Marker bit
		// Gain
		settings |= (byte) (this.fixedGain.byteValue() & 0b111);
		settings <<= 2;
		settings |= (byte) (this.gainSwitchingMode.byteValue() & 0b11);
		settings <<= 3;
		settings |= (byte) (this.sensorType.byteValue() & 0b111);

		return settings;
	}

	public Integer getFixedGain() {
		return fixedGain;
	}

	public GainSwitchingMode getGainSwitchingMode() {
		return gainSwitchingMode;
	}

	/**
	 * Returns the ordinal, like getNumericGainSwitchingMode, not the byteValue code.
	 */
	public Integer getGainSwitchingModeValue() {
		return this.gainSwitchingMode.ordinal();
	}

	public Integer getNumericGainSwitchingMode() {
		return this.gainSwitchingMode.ordinal();
	}

	public Integer getNumericSensorType() {
		return this.sensorType.ordinal();
	}

	public SensorType getSensorType() {
		return sensorType;
	}

	public int getSensorTypeValue() {
		return this.sensorType.ordinal();
	}

	public void setGainSwitchingMode(GainSwitchingMode gainSwitchingMode) {
		this.gainSwitchingMode = gainSwitchingMode;
	}

	public void setNumericFixedGain(int gain) {
		this.fixedGain = gain;
	}

	public void setSensorType(SensorType sensorType) {
		this.sensorType = sensorType;
	}

}
