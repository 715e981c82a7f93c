/*
 * Holds the channel definitions read from three JSON configuration files when the class loads,
 * kept in one static map keyed by channel key, and answers questions about a channel: labels,
 * units, timing, scaling, nature, CPU compatibility and calibration defaults. Calibration data is
 * resolved in two layers, either the channel's own default equation or a per-module,
 * per-hardware-id equation. When the chosen equation's arrays are empty, the equation registered
 * for the same equation type supplies them instead. Dependency lookups turn the equation type's
 * valid channel keys into addresses of enabled modules from the array the caller passes in. Module
 * calibration maps are filled only after all three files are merged, so only the channel objects
 * kept in the map get them.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.factory.product.component.Sensor;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Channel {

	/**
	 * Describes one CPU compatibility window. A value of -1 in any field marks it as unset, and a
	 * negative maximum hardware or firmware version leaves that range open above its minimum.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class CPUDetails {
		@JsonProperty("minhw")  private int      minimumHardwareVersion = -1;
		@JsonProperty("maxhw")  private int      maximumHardwareVersion = -1;
		@JsonProperty("fwtype") private int      firmwareType           = -1;
		@JsonProperty("minfw")  private double   minimumFirmwareVersion = -1;
		@JsonProperty("maxfw")  private double   maximumFirmwareVersion = -1;

		/**
		 * An unset maximum becomes version 0.000. Otherwise the double is formatted to three
		 * decimals with Locale.ROOT, so the separator is always a dot; for example 1.2 becomes
		 * 1.200.
		 */
		public FirmwareVersion getMaximumFirmwareVersion() {
			if (maximumFirmwareVersion == -1) {
				return FirmwareVersion.of("0.000");
			}
			return FirmwareVersion.of(String.format(Locale.ROOT, "%.3f",maximumFirmwareVersion));
		}
		/**
		 * Same conversion for the minimum; an unset minimum gives 0.000, which accepts any version
		 * not older than 0.000.
		 */
		public FirmwareVersion getMinimumFirmwareVersion() {
			if (minimumFirmwareVersion == -1) {
				return FirmwareVersion.of("0.000");
			}
			return FirmwareVersion.of(String.format(Locale.ROOT, "%.3f",minimumFirmwareVersion));
		}

		/**
		 * A CPU matches only when the hardware version is in range and both the firmware type and
		 * the firmware version match.
		 */
		public boolean isValid(int hardwareVersion, int firmwareType, FirmwareVersion firmwareVersion) {
			if (isHardwareVersionValid(hardwareVersion) && isFirmwareValid(firmwareType, firmwareVersion)) {
				return true;
			}
			return false;
		}
		private boolean isFirmwareValid(int firmwareType, FirmwareVersion firmwareVersion) {
			if (isFirmwareTypeValid(firmwareType) && isFirmwareVersionValid(firmwareVersion)) {
				return true;
			}
			return false;
		}
		/**
		 * The match must be exact, so an entry whose fwtype was left at -1 matches only a caller
		 * passing -1.
		 */
		private boolean isFirmwareTypeValid(int firmwareType) {
			if (this.firmwareType == firmwareType) {
				return true;
			}
			return false;
		}
		/**
		 * Bounds are inclusive. With minfw 1.2 and maxfw 1.5, versions 1.200 and 1.500 both pass
		 * and 1.501 fails; with no maximum only the lower bound is checked.
		 */
		private boolean isFirmwareVersionValid(FirmwareVersion firmwareVersion) {

			if (isFirmwareVersionOpenEnded()) {
				if (!firmwareVersion.isOlderThan(getMinimumFirmwareVersion())) {
					return true;
				}
				return false;
			}

			if (!firmwareVersion.isOlderThan(getMinimumFirmwareVersion()) &&
					!getMaximumFirmwareVersion().isOlderThan(firmwareVersion)) {
				return true;
			}
			return false;
		}

		/**
		 * Any negative hardware version passes without checks. Otherwise, minhw 3 with maxhw unset
		 * accepts 3 and above, and minhw 3 with maxhw 5 accepts 3 to 5 inclusive.
		 */
		private boolean isHardwareVersionValid(int hardwareVersion) {
			if (hardwareVersion < 0) {
				return true;
			}
			if (isHardwareVersionOpenEnded()) {
				if (hardwareVersion >= minimumHardwareVersion) {
					return true;
				}
				return false;
			}

			if (minimumHardwareVersion <= hardwareVersion && maximumHardwareVersion >= hardwareVersion) {
				return true;
			}
			return false;
		}
		private boolean isHardwareVersionOpenEnded() {
			if (maximumHardwareVersion < 0) {
				return true;
			}
			return false;
		}
		private boolean isFirmwareVersionOpenEnded() {
			if (maximumFirmwareVersion < 0) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Used as the scalingFactor of any channel whose JSON omits scalingfactor.
	 */
	public static final float                        DEFAULT_CHANNEL_SCALING_FACTOR = 838.8608F;
	/**
	 * Registry of all loaded channels, keyed by channel key and written only in the static
	 * initializer below.
	 */
	private static final Map<String, Channel>        MAP                            = new HashMap<String, Channel>();
	/**
	 * Maps module type to hardware id to default equation. TreeMap keeps hardware ids sorted, so
	 * the first entry is the lowest id, which getModuleDefaultCalibration uses as its fallback.
	 */
	private final Map<String, TreeMap<Integer, Equation>> moduleCalibrationMap           = new HashMap<String, TreeMap<Integer, Equation>>();
	static {
		final List<Channel> json = JsonUtils.loadConfigurationJson("channel.json", new TypeReference<List<Channel>>() {
		});

		final List<Channel> jsonL35 = JsonUtils.loadConfigurationJson("channelL35.json",
				new TypeReference<List<Channel>>() {
				});

		final List<Channel> jsonGen4 = JsonUtils.loadConfigurationJson("channelGen4.json",
				new TypeReference<List<Channel>>() {
				});


		// Insertion order sets precedence: a key defined in several files keeps the entry from the
		// last put. So channelGen4.json overrides channelL35.json, which overrides channel.json.
		json.forEach(channel -> MAP.put(channel.getKey(), channel));
		jsonL35.forEach(channel -> MAP.put(channel.getKey(), channel));
		jsonGen4.forEach(channel -> MAP.put(channel.getKey(), channel));

		// Every channel kept in MAP, from whichever file won, gets its module calibration maps.
		for (final Channel c : MAP.values()) {
			// Without per-module calibrations, every listed module type maps to the same single
			// TreeMap instance, which holds the default equation under hardware id 0.
			if (c.defaultModuleCalibrations == null) {
				final TreeMap<Integer, Equation> map = new TreeMap<Integer, Equation>();
				for (final String type : c.modules) {
					map.put(0, c.defaultEquation);
					c.moduleCalibrationMap.put(type, map);
				}
			} else {
				// getOrDefault reuses an existing map, so several hardware ids for one module type
				// accumulate in it; a repeated type and hardware id pair keeps the later equation.
				for (final ModuleEquation moduleEquation : c.defaultModuleCalibrations) {
					final TreeMap<Integer, Equation> map = c.moduleCalibrationMap.getOrDefault(moduleEquation.getType(),
							new TreeMap<Integer, Equation>());
					map.put(moduleEquation.getHardwareId(), moduleEquation.getEquation());
					c.moduleCalibrationMap.put(moduleEquation.getType(), map);
				}
			}
		}
	}

	/**
	 * Unknown keys fall back to the channel stored under "notype"; if that key was never loaded,
	 * HashMap.get yields null.
	 */
	public static Channel get(final String key) {
		return MAP.getOrDefault(key, MAP.get("notype"));
	}

	/**
	 * Returns the live values view of the registry in HashMap iteration order, not a copy.
	 */
	public static Collection<Channel> getAll() {
		return MAP.values();
	}

	@JsonProperty("alias") private String                            alias                      = "";
	@JsonProperty("cfconventionid")                                      private String             cfConventionId;
	@JsonProperty("cpumodule")                                           private List<CPUDetails>   cpu                        = new ArrayList<CPUDetails>();
	@JsonProperty("units") private String                            units;

	@JsonProperty("defaultcalibration")
	private Equation                        defaultEquation;

	/**
	 * When present, these replace the per-module map that would otherwise be built from
	 * defaultcalibration, and the first entry also serves modules that have no map of their own.
	 */
	@JsonProperty("defaultmodulecalibration")
	private List<ModuleEquation>            defaultModuleCalibrations;

	/**
	 * Field initializers are the values used when the JSON omits a property; for example, a
	 * channel without guardTime gets 10.
	 */
	@JsonProperty("guardTime") private int                               guardTime                  = 10;
	@JsonProperty("key")   private String                            key;
	@JsonProperty("label")                                               private String             labelPrefix                = "";
	@JsonProperty("labelSuffix")                                         private String             labelSuffix                = "";
	@JsonProperty("maxrange")                                            private float              maximumRange               = 0;
	@JsonProperty("measuringTime")                                       private int                measuringTime;
	@JsonProperty("properties")                                          private String             properties;
	@JsonProperty("name")  private String                            name;
	@JsonProperty("module")
	private List<String>                    modules;
	@JsonProperty("modulehwid") private int                          moduleHardwareId;
	@JsonProperty("postsamplingblankingperiod")
	private int                                 postSamplingBlankingPeriod = 0;
	@JsonProperty("calibrationresidualthreshold")
	private double                          calibrationResidualThreshold = 0.0;
	@JsonProperty("userCalibratable")
	private boolean                         userCalibratable = false;
	/**
	 * Stored as a string and parsed by ChannelNature.get on every getNature call. An unrecognized
	 * value therefore fails only when isDerived, isRaw, isMeasured or isSystem is called.
	 */
	@JsonProperty("nature")
	private String                          channelNature = ChannelNature.MEASURED.getString();
	@JsonProperty("pressurerating") private int pressureRating;
	@JsonProperty("readoutTime")                                         private int                readoutTime;
	@JsonProperty("readTime")                                            private int                read;
	/**
	 * NaN marks calrange as absent, so getCalibrationRange can fall back to maxrange.
	 */
	@JsonProperty("calrange")                                            private float              calibrationRange           = Float.NaN;
	@JsonProperty("scalingfactor")                                       private float              scalingFactor              = DEFAULT_CHANNEL_SCALING_FACTOR;;

	@JsonProperty("type")  private String                            type;

	@JsonProperty("sensor")
	private String                          sensor;

	@JsonProperty("sftype")
	private String                          sfType                     = "other";

	@JsonProperty("showSensorName")                                            private boolean            showSensorName             = true;

	@JsonProperty("tag")                                                 private String             tag;

	@JsonProperty("settling")                                            private int                settling;
	@JsonProperty("speedofsoundtype")                                    private boolean            isSpeedOfSound             = false;
	@JsonProperty("specificconductivitytype") private boolean                           isSpecificConductivity     = false;
	@JsonProperty("odosaturationtype")
	private boolean isOdoSaturation = false;
	@JsonProperty("statistics") private boolean                         isStatistics             = false;

	@JsonProperty("wavelength")                                          private String             wavelength;

	@JsonProperty("visible")                                             private boolean            visible                    = true;

	@JsonProperty("tau")                                                 private int                tau;

	/**
	 * Uses the channel's own coefficients unless that array is empty, in which case the equation
	 * registered for the same equation type supplies them; getX follows the same rule.
	 */
	public double[] getC() {
		return defaultEquation.getC().length == 0 ? Equation.get(defaultEquation.getType()).getC()
				: defaultEquation.getC();
	}

	public float getCalibrationRange() {
		return Float.isNaN(calibrationRange) ? maximumRange : calibrationRange;
	}

	public String getCfConventionId() {
		return cfConventionId;
	}

	/**
	 * Picks the module- and hardware-specific equation, but an empty coefficient array falls back
	 * to the equation registered for the channel's default equation type, not the module
	 * equation's type.
	 */
	public double[] getDefaultC(final String module, final int hardwareid) {
		final Equation defaultModuleEquation = getModuleDefaultCalibration(module, hardwareid);

		return defaultModuleEquation.getC().length == 0 ? Equation.get(defaultEquation.getType()).getC()
				: defaultModuleEquation.getC();
	}

	/**
	 * For each dependency type, in the equation type's order, collects the addresses of every
	 * enabled module whose channel key is one of that type's valid keys. Addresses equal to -1 are
	 * skipped, and a type with no match maps to an empty array.
	 */
	public Map<String, int[]> getDependancyOptions(final AbstractFEModule[] modules) {
		final Map<String, int[]> map = new LinkedHashMap<>();
		final List<Integer> address = new ArrayList<>();
		for (final String type : Equation.get(defaultEquation.getType()).getDependencyTypes()) {
			// The list is reused across types but copied into a new int array at the end of each
			// pass, so clearing it here leaves earlier map entries intact.
			address.clear();
			for (final String key : Equation.get(defaultEquation.getType()).getValidChannelKeys(type)) {
				final List<Integer> list = getModuleAddress(key, modules);
				if (!list.isEmpty()) {
					for (final Integer a : list) {
						if (a != -1) {
							address.add(a);
						}
					}
				}
			}
			map.put(type, address.stream().mapToInt(Integer::intValue).toArray());
		}

		return map;
	}

	public String[] getDependancyTypes() {
		return Equation.get(defaultEquation.getType()).getDependencyTypes();
	}

	/**
	 * Returns one address per dependency type, in order, taken from the first valid key that
	 * matches an enabled module, or -1 when none does. For example, types A and B with only A
	 * found at address 3 give [3, -1].
	 */
	public int[] getDependentChannelAddresses(final AbstractFEModule[] modules) {
		final List<Integer> address = new ArrayList<>();
		int badaddress;

		for (final String type : Equation.get(defaultEquation.getType()).getDependencyTypes()) {
			badaddress = -1;
			for (final String key : Equation.get(defaultEquation.getType()).getValidChannelKeys(type)) {
				badaddress = getChannelModuleAddress(key, modules);
				if (badaddress != -1) {
					break;
				}
			}

			address.add(badaddress);
		}

		return address.stream().mapToInt(Integer::intValue).toArray();
	}

	public String getEquationType() {
		return defaultEquation.getType();
	}

	/**
	 * A declared expiration on the channel's default equation wins; otherwise the equation type's
	 * expiration is used, so a declared 365 returns 365 whatever the type says.
	 */
	public int getExpiration() {
		final Integer declared = getExpirationOverride();
		return declared == null ? Equation.get(defaultEquation.getType()).getExpiration() : declared;
	}

	/**
	 * Returns null both when there is no default equation and when it declares no expiration, so
	 * callers cannot tell these cases apart.
	 */
	public Integer getExpirationOverride() {
		return defaultEquation == null ? null : defaultEquation.getDeclaredExpiration();
	}

	/**
	 * Builds "Name (Sensor)", dropping the parentheses when getSensor gives null or blank text.
	 * That includes the hidden-sensor case, where getSensor returns an empty string.
	 */
	public String getFactoryLabel() {
		final StringBuilder sb = new StringBuilder(100);
		sb.append(getName());
		final String sensorString = getSensor();
		if (sensorString != null && !sensorString.isBlank()) {
			sb.append(" (").append(sensorString).append(")");
		}

		return sb.toString();
	}

	public int getGuardTime() {
		return guardTime;
	}

	public String getKey() {
		return key;
	}

	/**
	 * An empty alias means the key is used instead.
	 */
	public String getAlias() {
		return alias.isEmpty() ? key : alias;
	}

	public String getLabel() {
		return labelPrefix + labelSuffix;
	}

	public float getMaximumRange() {
		return maximumRange;
	}

	public int getMeasuringTime() {
		return measuringTime;
	}

	public List<String> getModule() {
		return modules;
	}

	/**
	 * Same lookup and fallback as getDefaultC, applied to the n array.
	 */
	public int[] getDefaultN(final String module, final int hardwareid) {
		final Equation defaultModuleEquation = getModuleDefaultCalibration(module, hardwareid);
		return defaultModuleEquation.getN().length == 0 ? Equation.get(defaultEquation.getType()).getN()
				: defaultModuleEquation.getN();
	}

	/**
	 * isAsnBprFreqChannel channels always get an empty array. Every other channel takes n from its
	 * equation type and ignores any values on its own default equation.
	 */
	public int[] getN() {
		if (isAsnBprFreqChannel()) {
			return new int[0];
		}
		return Equation.get(defaultEquation.getType()).getN();
	}

	public String getName() {
		return name;
	}

	public ChannelNature getNature() {
		return ChannelNature.get(channelNature);
	}

	public String getPlainTextName() {
		return L2Utilities.toPlainText(getName());
	}

	public String getPlainTextUnits() {
		return L2Utilities.toPlainText(getUnits());
	}

	public int getPostSamplingBlankingPeriod() {
		return postSamplingBlankingPeriod;
	}

	public int getPressureRating() {
		return pressureRating;
	}

	public String getProperties() {
		return properties;
	}

	public int getReadoutTime() {
		return readoutTime;
	}

	public int getReadTime() {
		return read;
	}

	public float getScalingFactor() {
		return scalingFactor;
	}

	/**
	 * The sensor name is hidden only when the runtime lacks the factory role and showSensorName is
	 * false; with the factory role it is always returned.
	 */
	public String getSensor() {
		if (!RuntimeOptions.hasFactoryRole() && !showSensorName) {
			return "";
		}
		return sensor;
	}

	public String getSensorType() {
		return type;
	}

	public int getSettling() {
		return settling;
	}

	public String getSFType() {
		return sfType;
	}

	public String getTag() {
		return tag;
	}

	public int getTau() {
		return tau;
	}

	public String getUnits() {
		return units;
	}

	public String getWavelength() {
		return wavelength;
	}

	public double[] getDefaultX(final String module, final int hardwareid) {
		final Equation defaultModuleEquation = getModuleDefaultCalibration(module, hardwareid);
		return defaultModuleEquation.getX().length == 0 ? Equation.get(defaultEquation.getType()).getX()
				: defaultModuleEquation.getX();
	}

	public double[] getX() {
		return defaultEquation.getX().length == 0 ? Equation.get(defaultEquation.getType()).getX()
				: defaultEquation.getX();
	}

	public boolean hasCfConvetions() {
		if (cfConventionId != null) {
			return true;
		}
		return false;
	}

	public boolean isCalibrationRequired() {
		// Only an explicit TRUE counts. A null declaration or a missing default equation means no
		// calibration is required.
		if (defaultEquation != null && Boolean.TRUE.equals(defaultEquation.getDeclaredRequiresCalibration())) {
			return true;
		}
		return false;
	}

	/**
	 * An empty cpumodule list means no restriction; otherwise at least one CPU window must accept
	 * all three values.
	 */
	public boolean isChannelSupportedOnCPU(final int hardwareVersion, final int firmwareType, final FirmwareVersion firmwareVersion) {
		if (cpu.isEmpty()) {
			return true;
		}
		return cpu.stream().anyMatch(c -> c.isValid(hardwareVersion, firmwareType, firmwareVersion));
	}

	public boolean isDerived() {
		return getNature().isDerived();
	}

	public boolean isRaw() {
		return getNature().isRaw();
	}

	public boolean isMeasured() {
		return getNature().isMeasured();
	}

	public boolean isModuleSupported(final String module) {
		return modules.contains(module);
	}

	public boolean isSpecificConductivityChannel() {
		return isSpecificConductivity;
	}

	public boolean isOdoSaturationChannel() {
		return isOdoSaturation;
	}

	public boolean isSpeedOfSoundChannel() {
		return isSpeedOfSound;
	}

	public boolean isStatisticsChannel() {
		return isStatistics;
	}

	public boolean isSystem() {
		return getNature().isSystem();
	}

	public boolean isUserCalibratable() {
		return userCalibratable;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Works as an OR: if the channel's default equation says false, the answer comes from its
	 * equation type.
	 */
	public boolean requiresDependentChannels() {
		return !defaultEquation.requiresDependentChannels()
				? Equation.get(defaultEquation.getType()).requiresDependentChannels()
				: defaultEquation.requiresDependentChannels();
	}

	/**
	 * Fast32 is refused for specific conductivity and speed-of-sound channels and allowed for all
	 * others.
	 */
	public boolean supportsFeatureFast32() {
		if (isSpecificConductivityChannel() || isSpeedOfSoundChannel()) {
			return false;
		}
		return true;
	}




	public boolean requires12VoltRail() {
		return Sensor.get(sensor).requires12VoltRail();
	}

	/**
	 * These checks compare the exact key string; aliases are not considered.
	 */
	public boolean isDriftChannel() {
		return key.equals("drft00");
	}

	public boolean isDerivedBPRPressureChannel() {
		return key.equals("bpr_08");
	}

	public boolean isAsnBprFreqChannel() {
		return L2ChannelKeyEnum.get(key).isAsnBprFreqChannel();
	}

	public boolean isAsnBPRTemperatureChannel() {
		return key.equals("bpr_10");
	}

	public boolean isAsnBPRPressureChannel() {
		return key.equals("bpr_11");
	}

	public boolean isBarometerPressureChannel() {
		return key.equals("baro02");
	}

	public boolean isAsnBarometerTemperatureChannel() {
		return key.equals("baro06");
	}

	public boolean isAsnBarometerPressureChannel() {
		return key.equals("baro07");
	}

	public double getResidualAcceptanceThreshold() {
		return calibrationResidualThreshold;
	}

	public int getModuleHardwareId() {
		return moduleHardwareId;
	}

	/**
	 * Decided by the equation type alone, not by the channel's own default equation.
	 */
	public boolean requiresTemperatureCorrection() {
		return Equation.get(defaultEquation.getType()).requiresTemperatureChannel();
	}

	/**
	 * Returns the address of the first enabled module, in array order, whose channel key matches.
	 * Disabled modules are ignored even when their key matches.
	 */
	private int getChannelModuleAddress(final String channelKey, final AbstractFEModule[] modules) {
		for (final AbstractFEModule module : modules) {
			if (module.getChannel().isEnabled() && module.getChannel().getChannel().getKey().equals(channelKey)) {
				return module.getAddress();
			}
		}
		return -1;
	}

	/**
	 * Unlike getChannelModuleAddress, this collects every enabled match, so a key carried by two
	 * modules yields two addresses.
	 */
	private List<Integer> getModuleAddress(final String channelKey, final AbstractFEModule[] modules) {
		final List<Integer> list = new ArrayList<Integer>();
		for (final AbstractFEModule module : modules) {
			if (module.getChannel().isEnabled() && module.getChannel().getChannel().getKey().equals(channelKey)) {
				list.add(module.getAddress());
			}
		}

		return list;
	}

	/**
	 * When the module type has no map, this uses the default equation or, if per-module
	 * calibrations exist, the first one listed. When the type is known but the hardware id is not,
	 * the lowest id wins: with ids 0 and 3, a request for 5 returns the id-0 equation.
	 */
	private Equation getModuleDefaultCalibration(final String module, final int hardwareid) {
		if (!moduleCalibrationMap.containsKey(module)) {
			return defaultModuleCalibrations == null ? defaultEquation : defaultModuleCalibrations.get(0).getEquation();
		} else {
			final TreeMap<Integer, Equation> map = moduleCalibrationMap.get(module);
			if (!map.containsKey(hardwareid)) {
				final Map.Entry<Integer, Equation> entry = map.entrySet().iterator().next();
				return entry.getValue();
			} else {
				return map.get(hardwareid);
			}
		}
	}

	/**
	 * Checks only for the module type string "derived" in the channel's module list, independent
	 * of the channel's own nature.
	 */
	public boolean isAvailableOnVirtualModule() {
		return modules.contains("derived");
	}
}
