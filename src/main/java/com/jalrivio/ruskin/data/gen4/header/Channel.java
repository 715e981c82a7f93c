/*
 * Holds the parsed description of one channel: identity and addressing, front-end module info,
 * group memberships, timing values, calibration coefficients, units and channel-specific data, all
 * fixed once built. Two copy constructors produce a variant with a new index or with replacement n
 * coefficients, sharing every other field with the source. getCalibration assembles a fresh
 * Gen4Calibration on each call from the stored coefficients, equation type, index and user offset
 * and slope. Several getters delegate to the FEModuleInfo or ChannelFlags held here.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;

import java.util.List;
import java.util.Map;

public class Channel {

	private final String label;
	private final int index;
	private final int moduleAddress;
	private final String typeKey;
	private final FEModuleInfo feModuleInfo;
	private final List<Integer> channelGroupIds;
	private final List<Integer> feGroupIds;
	private final ChannelFlags flags;
	private final int settlingTime;
	private final int readTime;
	private final int guardTime;
	private final int specificsCount;
	private final int specificsOffset;
	private final Equation equation;
	private final long calibrationDate;
	private final float userOffset;
	private final float userSlope;
	private final String factoryUnits;
	private final String userUnits;
	/**
	 * The coefficient lists feed the counts, the array getters and the calibration, so a null list
	 * fails the first time any of those is called.
	 */
	private final List<Double> cCoefficients;
	private final List<Double> xCoefficients;
	private final List<Integer> nCoefficients;
	private final List<ChannelSpecificData> channelSpecificData;

	/**
	 * Takes every value as given with no validation or copying; list arguments stay shared with
	 * the caller, so later changes to them show through this channel.
	 */
	public Channel(String label, int index, int moduleAddress, String typeKey, FEModuleInfo feModuleInfo, List<Integer> channelGroupIds, List<Integer> feGroupIds, ChannelFlags flags, int settlingTime, int readTime, int guardTime, int specificsCount, int specificsOffset, Equation equation, long calibrationDate, float userOffset, float userSlope, String factoryUnits, String userUnits, List<Double> cCoefficients, List<Double> xCoefficients, List<Integer> nCoefficients, List<ChannelSpecificData> channelSpecificData) {
		this.label = label;
		this.index = index;
		this.moduleAddress = moduleAddress;
		this.typeKey = typeKey;
		this.feModuleInfo = feModuleInfo;
		this.channelGroupIds = channelGroupIds;
		this.feGroupIds = feGroupIds;
		this.flags = flags;
		this.settlingTime = settlingTime;
		this.readTime = readTime;
		this.guardTime = guardTime;
		this.specificsCount = specificsCount;
		this.specificsOffset = specificsOffset;
		this.equation = equation;
		this.calibrationDate = calibrationDate;
		this.userOffset = userOffset;
		this.userSlope = userSlope;
		this.factoryUnits = factoryUnits;
		this.userUnits = userUnits;
		this.cCoefficients = cCoefficients;
		this.xCoefficients = xCoefficients;
		this.nCoefficients = nCoefficients;
		this.channelSpecificData = channelSpecificData;
	}

	/**
	 * Copies every field from origChannel except index, which becomes updatedIndex; lists, flags
	 * and module info are the same objects as in the original because its getters return the
	 * fields directly.
	 */
	public Channel(Channel origChannel, int updatedIndex) {
		this.index = updatedIndex;
		this.label = origChannel.getLabel();
		this.moduleAddress = origChannel.getModuleAddress();
		this.typeKey = origChannel.getTypeKey();
		this.feModuleInfo = origChannel.getFEModuleInfo();
		this.channelGroupIds = origChannel.getChannelGroupIds();
		this.feGroupIds = origChannel.getFeGroupIds();
		this.flags = origChannel.getFlags();
		this.settlingTime = origChannel.getSettlingTime();
		this.readTime = origChannel.getReadTime();
		this.guardTime = origChannel.getGuardTime();
		this.specificsCount = origChannel.getSpecificsCount();
		this.specificsOffset = origChannel.getSpecificsOffset();
		this.equation = origChannel.getEquation();
		this.calibrationDate = origChannel.getCalibrationDate();
		this.userOffset = origChannel.getUserOffset();
		this.userSlope = origChannel.getUserSlope();
		this.factoryUnits = origChannel.getFactoryUnits();
		this.userUnits = origChannel.getUserUnits();
		this.cCoefficients = origChannel.getCCoefficients();
		this.xCoefficients = origChannel.getXCoefficients();
		this.nCoefficients = origChannel.getNCoefficients();
		this.channelSpecificData = origChannel.getChannelSpecificData();
	}
	
	/**
	 * Same sharing as the index-changing constructor, but keeps the index and swaps in
	 * correctedNCoefficients, which changes getNCoefficientCount, getTotalCoefficientCount and the
	 * n array passed into the calibration.
	 */
	public Channel(Channel origChannel, List<Integer> correctedNCoefficients) {
		this.index = origChannel.getIndex();
		this.label = origChannel.getLabel();
		this.moduleAddress = origChannel.getModuleAddress();
		this.typeKey = origChannel.getTypeKey();
		this.feModuleInfo = origChannel.getFEModuleInfo();
		this.channelGroupIds = origChannel.getChannelGroupIds();
		this.feGroupIds = origChannel.getFeGroupIds();
		this.flags = origChannel.getFlags();
		this.settlingTime = origChannel.getSettlingTime();
		this.readTime = origChannel.getReadTime();
		this.guardTime = origChannel.getGuardTime();
		this.specificsCount = origChannel.getSpecificsCount();
		this.specificsOffset = origChannel.getSpecificsOffset();
		this.equation = origChannel.getEquation();
		this.calibrationDate = origChannel.getCalibrationDate();
		this.userOffset = origChannel.getUserOffset();
		this.userSlope = origChannel.getUserSlope();
		this.factoryUnits = origChannel.getFactoryUnits();
		this.userUnits = origChannel.getUserUnits();
		this.cCoefficients = origChannel.getCCoefficients();
		this.xCoefficients = origChannel.getXCoefficients();
		this.nCoefficients = correctedNCoefficients;
		this.channelSpecificData = origChannel.getChannelSpecificData();
	}

	/**
	 * Builds a new L2GenericCalibration on every call and wraps it with userOffset and userSlope;
	 * needs equation and all three coefficient lists to be non-null.
	 */
	public Gen4Calibration getCalibration() {
		return new Gen4Calibration(this.getGenericCalibration(), userOffset, userSlope);
	}
	
	public long getCalibrationDate() {
		return calibrationDate;
	}

	public int getCCoefficientCount() {
		return cCoefficients.size();
	}
	
	public List<Double> getCCoefficients() {
		return cCoefficients;
	}
	
	/**
	 * Unboxes into a new array, so edits to the result do not reach the list; a null element
	 * throws NullPointerException during unboxing.
	 */
	public double[] getCCoefficientsArray() {
		return cCoefficients.stream().mapToDouble(Double::doubleValue).toArray();
	}
	
	public Equation getEquation() {
		return equation;
	}

	public String getFactoryUnits() {
		return factoryUnits;
	}

	public List<Integer> getFeGroupIds() {
		return feGroupIds;
	}

	public ChannelFlags getFlags() {
		return flags;
	}

	public FEModuleInfo getFEModuleInfo() {
		return feModuleInfo;
	}

	/**
	 * This and the front-end getters below dereference feModuleInfo and fail if it was null at
	 * construction.
	 */
	public Map<String, String> getFEModuleInfoMap() {
		return feModuleInfo.getInfo();
	}
	
	public int getFEBaseAddress() {
		return feModuleInfo.getAddress();
	}
	
	public String getFEFirmwareType() {
		return feModuleInfo.getFirmwareType();
	}

	public FirmwareVersion getFEFirmwareVersion() {
		return feModuleInfo.getFirmwareVersion();
	}

	public int getFEHardwareVersion() {
		return feModuleInfo.getHardwareVersion();
	}
	
	public int getGuardTime() {
		return guardTime;
	}

	public int getIndex() {
		return index;
	}

	public String getLabel() {
		return label;
	}

	public int getModuleAddress() {
		return moduleAddress;
	}

	public int getNCoefficientCount() {
		return nCoefficients.size();
	}
	
	public List<Integer> getNCoefficients() {
		return nCoefficients;
	}
	
	public int[] getNCoefficientsArray() {
		return nCoefficients.stream().mapToInt(Integer::intValue).toArray();
	}

	public int getReadTime() {
		return readTime;
	}

	public int getSettlingTime() {
		return settlingTime;
	}

	public int getSpecificsCount() {
		return specificsCount;
	}

	public int getSpecificsOffset() {
		return specificsOffset;
	}

	/**
	 * Sum of the three list sizes, for example 3 c, 2 x and 1 n coefficients give 6.
	 */
	public int getTotalCoefficientCount() {
		return this.getCCoefficientCount() + this.getXCoefficientCount() + this.getNCoefficientCount();
	}

	public String getTypeKey() {
		return typeKey;
	}

	public List<Integer> getChannelGroupIds() {
		return channelGroupIds;
	}
	
	public float getUserOffset() {
		return userOffset;
	}

	public float getUserSlope() {
		return userSlope;
	}

	public String getUserUnits() {
		return userUnits;
	}

	public int getXCoefficientCount() {
		return xCoefficients.size();
	}
	
	public List<Double> getXCoefficients() {
		return xCoefficients;
	}
	
	public double[] getXCoefficientsArray() {
		return xCoefficients.stream().mapToDouble(Double::doubleValue).toArray();
	}

	public List<ChannelSpecificData> getChannelSpecificData() {
		return channelSpecificData;
	}

	/**
	 * Delegates to ChannelFlags.isHidden, which reports the visibility-hidden bit decoded there; a
	 * null flags object throws here.
	 */
	public boolean isHidden() {
		return flags.isHidden();
	}

	/**
	 * Passes the arrays in c, x, n order followed by the equation type and this channel's index,
	 * so a copy made with a new index calibrates under that new index.
	 */
	private L2GenericCalibration getGenericCalibration() {
		
		L2GenericCalibration calibration = new L2GenericCalibration(
			this.getCalibrationDate(),
			this.getCCoefficientsArray(),
			this.getXCoefficientsArray(),
			this.getNCoefficientsArray(),
			this.getEquation().getType(),
			this.getIndex()
		);
		
		return calibration;		
	}
}
