/*
 * Decodes an integer of channel property bits into nineteen booleans when constructed, each from
 * the fixed bit position named by its constant, and afterwards only reports them. Bit 0 is never
 * read, so positions 1 through 19 are the ones used. Channel.isHidden relies on the visibility bit
 * decoded here.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;

public class ChannelFlags {
	
	/**
	 * Each constant is the position passed to ByteUtils.getBitAsBoolean for its matching field;
	 * changing one moves which bit of the header value sets that flag.
	 */
	private final static int MAX11210AD_BIT = 1;
	private final static int GAIN_SWITCHING_BIT = 2;
	/**
	 * The derived bit sits at position 3 among the hardware-related bits, apart from the other
	 * nature bits at 17 to 19.
	 */
	private final static int NATURE_DERIVED_BIT = 3;
	private final static int HIGH_RESOLUTION_BIT = 4;
	private final static int CONTROL_WIFI_CAST_DD_BIT = 5;
	private final static int REGIMES_CONTROL_BIT = 6;
	private final static int CAST_DETECTION_REFERENCE_BIT = 7;
	private final static int LONG_READTIME_BIT = 8;
	private final static int CONDUCTIVITY_CORR_TEMP_CHANNEL_BIT = 9;
	private final static int IS_TEMP_CHANNEL_BIT = 10;
	private final static int IS_FE_FREQ_CHANNEL_BIT = 11;
	private final static int SUPPLY_12V_REQUIRED_BIT = 12;
	private final static int EXTENDED_POWERDOWN_REQUIRED_BIT = 13;
	private final static int SPECIAL_ACTIONS_AT_STARTEND_BIT = 14;
	private final static int HARDWARE_REVISION_VALIDITY_BIT = 15;
	private final static int VISIBILITY_HIDDEN_BIT = 16;
	private final static int NATURE_RAW_BIT = 17;
	private final static int NATURE_SYSTEM_BIT = 18;
	private final static int NATURE_MEASURED_BIT = 19;
	
	/**
	 * Fields mirror the constants one to one and are final, so an instance never changes after
	 * parsing.
	 */
	private final boolean usesMAX11210AD;
	private final boolean supportsGainSwitching;
	private final boolean isDerived;
	private final boolean isHighResolution;
	private final boolean canControlWifiCastDetectionDDSampling;
	private final boolean isRegimesControlChannel;
	private final boolean isCastDetectionReference;
	private final boolean hasLongReadTime;
	private final boolean isConductivityCorrectionTemperatureChannel;
	private final boolean isTemperature;
	private final boolean isFeFreq;
	private final boolean requires12VSupply;
	private final boolean hasExtendedPowerDownSequence;
	private final boolean hasSpecialActionsAtStartOrEnd;
	private final boolean validityDependsOnHardwareRevision;
	private final boolean isVisibilityHidden;
	private final boolean isNatureRaw;
	private final boolean isNatureSystem;
	private final boolean isNatureMeasured;
	
	/**
	 * Reads each bit on its own with no combination checked, so several nature bits, or none, can
	 * be set at once, and bits above 19 have no effect; ParseException is declared though no
	 * statement here throws it directly.
	 */
	public ChannelFlags(int bitFlags) throws ParseException {
		usesMAX11210AD = ByteUtils.getBitAsBoolean(bitFlags, MAX11210AD_BIT);
		supportsGainSwitching = ByteUtils.getBitAsBoolean(bitFlags, GAIN_SWITCHING_BIT);
		isDerived = ByteUtils.getBitAsBoolean(bitFlags, NATURE_DERIVED_BIT);
		isHighResolution = ByteUtils.getBitAsBoolean(bitFlags, HIGH_RESOLUTION_BIT);
		canControlWifiCastDetectionDDSampling = ByteUtils.getBitAsBoolean(bitFlags, CONTROL_WIFI_CAST_DD_BIT);
		isRegimesControlChannel = ByteUtils.getBitAsBoolean(bitFlags, REGIMES_CONTROL_BIT);
		isCastDetectionReference = ByteUtils.getBitAsBoolean(bitFlags, CAST_DETECTION_REFERENCE_BIT);
		hasLongReadTime = ByteUtils.getBitAsBoolean(bitFlags, LONG_READTIME_BIT);
		isConductivityCorrectionTemperatureChannel = ByteUtils.getBitAsBoolean(bitFlags, CONDUCTIVITY_CORR_TEMP_CHANNEL_BIT);
		isTemperature = ByteUtils.getBitAsBoolean(bitFlags,IS_TEMP_CHANNEL_BIT);
		isFeFreq = ByteUtils.getBitAsBoolean(bitFlags, IS_FE_FREQ_CHANNEL_BIT);
		requires12VSupply = ByteUtils.getBitAsBoolean(bitFlags,SUPPLY_12V_REQUIRED_BIT);
		hasExtendedPowerDownSequence = ByteUtils.getBitAsBoolean(bitFlags, EXTENDED_POWERDOWN_REQUIRED_BIT);
		hasSpecialActionsAtStartOrEnd = ByteUtils.getBitAsBoolean(bitFlags, SPECIAL_ACTIONS_AT_STARTEND_BIT);
		validityDependsOnHardwareRevision = ByteUtils.getBitAsBoolean(bitFlags, HARDWARE_REVISION_VALIDITY_BIT);
		isVisibilityHidden = ByteUtils.getBitAsBoolean(bitFlags,VISIBILITY_HIDDEN_BIT);
		isNatureRaw = ByteUtils.getBitAsBoolean(bitFlags, NATURE_RAW_BIT);
		isNatureSystem = ByteUtils.getBitAsBoolean(bitFlags, NATURE_SYSTEM_BIT);
		isNatureMeasured = ByteUtils.getBitAsBoolean(bitFlags, NATURE_MEASURED_BIT);
	}
	
	public boolean hasExtendedPowerDownSequence() {
		return hasExtendedPowerDownSequence;
	}
	public boolean hasLongReadTime() {
		return hasLongReadTime;
	}
	public boolean hasSpecialActionsAtStartOrEnd() {
		return hasSpecialActionsAtStartOrEnd;
	}	
	public boolean isCanControlWifiCastDetectionDDSampling() {
		return canControlWifiCastDetectionDDSampling;
	}
	public boolean isCastDetectionReference() {
		return isCastDetectionReference;
	}
	public boolean isConductivityCorrectionTemperatureChannel() {
		return isConductivityCorrectionTemperatureChannel;
	}
	public boolean isDerived() {
		return isDerived;
	}
	public boolean isFeFreq() {
		return isFeFreq;
	}
	/**
	 * isHidden and isVisible read the same field and always return opposite values.
	 */
	public boolean isHidden() {
		return isVisibilityHidden;
	}
	public boolean isHighResolution() {
		return isHighResolution;
	}
	/**
	 * The nature getters drop the Nature prefix: isMeasured, isRaw and isSystem report bits 19, 17
	 * and 18, while isDerived reports bit 3.
	 */
	public boolean isMeasured() {
		return isNatureMeasured;
	}
	public boolean isRaw() {
		return isNatureRaw;
	}
	public boolean isRegimesControlChannel() {
		return isRegimesControlChannel;
	}
	public boolean isRequires12VSupply() {
		return requires12VSupply;
	}
	public boolean isSupportsGainSwitching() {
		return supportsGainSwitching;
	}
	public boolean isSystem() {
		return isNatureSystem;
	}
	public boolean isTemperature() {
		return isTemperature;
	}
	public boolean isUsesMAX11210AD() {
		return usesMAX11210AD;
	}	
	public boolean isVisible() {
		return !isVisibilityHidden;
	}
	public boolean isValidityDependsOnHardwareRevision() {
		return validityDependsOnHardwareRevision;
	}
}
