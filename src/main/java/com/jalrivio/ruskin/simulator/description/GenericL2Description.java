/*
 * Builds a simulated logger description from lists of channel keys, one list per module. The
 * constructor runs fillDescription, which fills fixed identity, epoch, sampling, feature, link,
 * realtime and memory values, then channels, then power and parameters. Channel generation takes
 * addresses per address block from moduleChannelMap and numbers the visible channels first. It
 * then adds derived channels, appends the hidden channels after them, renumbers and labels every
 * channel, builds one module per channel and calibrates whatever lacks a calibration. Subclasses
 * can change the result by overriding the protected configure methods, generatePartNumber or
 * getDefaultInstrumentSettings.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.DerivedChannelFactory;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.IModuleType;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2MemorySizeOptions;
import com.jalrivio.ruskin.data.logger2.factory.VoltageModuleConfiguration;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericL2Description extends L2Description {

	/**
	 * Next free address for each address block. It lives as long as the instance, so modules in
	 * the same block get consecutive, non-overlapping address ranges.
	 */
	private Map<ModuleAddress, Integer> moduleChannelMap = new HashMap<ModuleAddress, Integer>();
	
	private static final String PART_EMPTY = "";
	
	/**
	 * With no modules the channel loop never runs, so no channels are created from keys.
	 */
	protected GenericL2Description() {
		this(Collections.emptyList());
	}	
	
	/**
	 * Each inner list is one module. Its first key's module type chooses the address block, so
	 * every inner list must be non-empty.
	 */
	public GenericL2Description(List<List<L2ChannelKeyEnum>> modules){
		fillDescription(modules);
	}
	
	/**
	 * Each default setting string is looked up and registered with the value from the current
	 * parameters' full map, so setParameters must have run first. The base list is empty, so
	 * nothing is added unless a subclass supplies settings.
	 */
	protected void addInstrumentSettings() {
		for (String settingString : getDefaultInstrumentSettings()) {
			Setting s = Setting.get(settingString);			
			getParameters().addInstrumentSetting(s, getParameters().getAllParameters().get(s));
		}
	}

	/**
	 * System latency is the largest channel latency, and 0 for an empty array. For example,
	 * latencies 5, 20 and 12 give 20.
	 */
	private static int calculateSystemLatency(L2RuskinChannel[] channels) {
		int systemLatency = 0;
		for (L2RuskinChannel channel : channels) {
			systemLatency = Math.max(channel.getLatency(), systemLatency);
		}
		return systemLatency;
	}

	/**
	 * Same maximum rule as the latency calculation, applied to read times.
	 */
	protected static int calculateSystemReadTime(L2RuskinChannel[] channels) {
		int systemReadTime = 0;
		for (L2RuskinChannel channel : channels) {
			systemReadTime = Math.max(channel.getReadTime(), systemReadTime);
		}
		return systemReadTime;
	}

	protected void configureConnectionDetails() {
		setLink(Link.SERIAL.toString());
		setSerialConnectionSpeed(115200);
		setisConnectedViaNetwork(false);
	}

	protected void configureEpoch() {
		setDeploymentStartTime(TimeUtils.getCurrentTimeTruncatedToHour());
		setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
	}

	protected void configureFeatures() {
		setHasAveraging(true);
		setHasBursting(false);
		setHasTides(false);
		setHasWaves(false);
		setHasFastContinuous(false);
		setHasFastAverage(false);
		setHasFastBurst(false);
		setHasFastTide(false);
		setHasFastWave(false);
		setHasInstrumentAltitude(false);
	}

	protected void configureGenericDetails() {
		setSerialID("900000");
		setFirmwareType(FirmwareType.L2_REVG);
		// Reads the firmware type set on the line above, so the two calls must stay in this order.
		setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
		setIsSimulated(true);
		setSVNVersion(0);
		setFlavour(L2Flavour.NONE);
		// Taken from an overridable hook; the base class returns an empty part number.
		setPartNumber(generatePartNumber());
	}
	
	protected String generatePartNumber() {
		return PART_EMPTY;
	}

	protected void configureMemoryDetails() {
		setHasDataFormat(true);
		setSupportedDataFormats(new L2DataFormat[]{L2DataFormat.RAWBIN00, L2DataFormat.CALBIN00});
		setDataFormat(L2DataFormat.RAWBIN00);
		setHasNewDataFormat(false);
		// Mirrors the current data format, so setDataFormat must come before this line.
		setNewDataFormat(getDataFormat());
		setMemoryCapacity(L2MemorySizeOptions.option_1Gb.getSizeInBytes());
		setMemoryHeaderLength(1024);
	}

	protected void configureParameters() {
		L2Parameters parameters = new L2Parameters();
		parameters.setOffsetFromUTC(TimeUtils.getOffsetFromUTC(false));
		setParameters(parameters);
		addInstrumentSettings();
	}

	protected void configurePowerDetails() {
		setInternalBatteryCarriage(Carriage.L2_12V);
		setPowerSupply("12i12e");
		setPowerSource(L2Power.Source.INT);
		setHasInternalPower(true);
		setInternalPower(12);
		setHasExternalPower(true);
		setExternalPower(0);
		setHasRemainingBatteryCapacityCapability(false);
		setRemainingBatteryCapacity(112320000);
		setPowerScheme(PowerScheme.REGULAR);
	}

	protected void configureRealtimeDataDetails() {
		setSerialMode(L2SerialMode.RS232);
		setHasSerialMode(true);
		setHasSerial(true);
		setHasRS232Streaming(true);
		setHasUSBStreaming(false);
		setIsRS232StreamingEnabled(false);
		setIsUSBStreamingEnabled(false);
		setSupportedOutputFormats(configureSupportedOutputFormats());
		// Defaults to the first supported format. The supported list depends on the firmware type,
		// so configureGenericDetails must run before this method.
		setOutputFormat(getSupportedOutputFormats()[0]);
		setHasOutputFormat(true);
	}

	protected void configureSamplingDetails() {
		setLoggingSamplingPeriod(1000);
		setSamplingMode(SamplingMode.CONTINUOUS);
		setStartNow(false);
		setThresholdingInformation(new L2ThresholdingInformation(false));
		setTwistActivationInformation(new L2TwistActivationInformation(true));
		setRegimesSamplingSchedule(new RegimesSamplingSchedule(false));
		setUIPeriods(SubSecondPeriod.getFast6Rates());
		setUserPeriodLimit(SubSecondPeriod.ONE_HZ.getPeriod());
		setDirectionalSamplingSchedule(new DirectionalSamplingSchedule(false));
	}

	/**
	 * Keeps every output format except BETA, in declaration order. For L2_REVG firmware it also
	 * drops RAWTEXT01 and RAWTEXT02; for any other firmware it drops CALTEXT03 and CALTEXT04
	 * instead.
	 */
	protected L2OutputFormat[] configureSupportedOutputFormats() {
		ArrayList<L2OutputFormat> supportedFormats = new ArrayList<>();
		for (L2OutputFormat format: L2OutputFormat.values()) {
			if (!format.equals(L2OutputFormat.BETA)) {
				if (getFirmwareType() == FirmwareType.L2_REVG) {
					if (format.equals(L2OutputFormat.RAWTEXT01) || format.equals(L2OutputFormat.RAWTEXT02)) {
						continue;
					}
				} else {
					if (format.equals(L2OutputFormat.CALTEXT03) || format.equals(L2OutputFormat.CALTEXT04)) {						
						continue;
					}
				}

				supportedFormats.add(format);
			}
		}
		return supportedFormats.toArray(new L2OutputFormat[supportedFormats.size()]);
	}

	/**
	 * Latency and read time come from the key, but populateSensor may overwrite them afterwards.
	 */
	protected L2RuskinChannel createChannel(int index, int moduleAddress, L2ChannelKeyEnum key) {
		L2RuskinChannel channel = L2RuskinChannel.get(key.getKey());
		channel.setIndex(index);
		channel.setRangingInformation(getRangingInformation(key));
		channel.setLatency(key.getLatency());
		channel.setReadTime(key.getReadTime());
		// A derived channel is addressed by its index plus 240, for example index 7 gives 247.
		// Other channels use the module address passed in.
		channel.setAddress(key.isDerived() ? channel.getIndex() + 240 : moduleAddress);
		channel.setKey(index + ": " + key.getCalibrationName());
		channel.setStatusBits(getStatusInformation(key.getKey()));
		populateSensor(channel);		
		return channel;
	}

	/**
	 * Visible channels are numbered channels.size()+1, so across modules they run 1, 2, 3 in
	 * order. The address advances for every key, hidden or not: with base 32, keys A and B get 32
	 * and 33. The method returns the hidden channels for the caller to append later.
	 */
	protected List<L2RuskinChannel> createChannels(List<L2RuskinChannel> channels, List<L2ChannelKeyEnum> module, int moduleAddress) {
		int channelAddress = moduleAddress;
		List<L2RuskinChannel> hidden = new ArrayList<>();
		for (L2ChannelKeyEnum key : module) {
			L2RuskinChannel channel = createChannel(channels.size()+1,channelAddress++,key);
			if(!channel.isStatusVisible()){
				hidden.add(channel);
				continue;
			}
			channels.add(channel);
			if (!requiresTemperatureCorrection(key.getKey())) {
				continue;
			}

			if (key.isConductivityChannel()) {
				// The temperature-correction companion takes the module's base address, not the
				// incremented one. Its index of 1 is provisional and is replaced when
				// generateChannels appends the hidden channels.
				hidden.add(createChannel(1, moduleAddress, L2ChannelKeyEnum.TEMPERATURE_CPU_G_COND_COR));
			} else if (key.isNonBPRPressureChannel()) {
				hidden.add(createChannel(1, moduleAddress, L2ChannelKeyEnum.TEMPERATURE_CPU_G_PRES_COR));
			}

		}

		return hidden;
	}

	private static boolean requiresTemperatureCorrection(String channelKey) {
		return Channel.get(channelKey).requiresTemperatureCorrection();
	}

	/**
	 * Order matters here. Identity must come before realtime details, which read the firmware
	 * type, and channels are generated before power and parameters are set.
	 */
	protected void fillDescription(List<List<L2ChannelKeyEnum>> modules){
		configureGenericDetails();
		configureEpoch();
		configureSamplingDetails();
		configureFeatures();
		configureConnectionDetails();
		configureRealtimeDataDetails();
		configureMemoryDetails();
		setPCBVersion("I");
		setIsFirmwareUpdateAllowed(false);
		setIsRuskinUpdateRequired(false);
		setSerialAux1(new StreamSerialAuxilarySettings(false));
		generateChannels(modules);
		configurePowerDetails();
		configureParameters();
	}

	/**
	 * Coefficients and equation type come from the channel table entry for the key, and the
	 * calibration time is the current clock.
	 */
	protected IL2Calibration generateCalibration(L2ChannelKeyEnum key, int index) {
		Channel channel = Channel.get(key.getKey());
		double[] c = channel.getC();
		double[] x = channel.getX();
		int[] n = Channel.get(key.getKey()).getN();
		IL2Calibration calibration = new L2GenericCalibration(
				System.currentTimeMillis(),
				c, x, n,
				channel.getEquationType(),
				index
		);
		calibration.setIsCalibrated(true);
		return calibration;
	}

	/**
	 * Only channels without a calibration get one, so a second call leaves earlier calibrations
	 * untouched.
	 */
	protected void generateCalibrations() {
		for (L2RuskinChannel channel : getChannels()) {
			if (channel.getCalibration() != null) {
				continue;
			}
			channel.setCalibration(generateCalibration(L2ChannelKeyEnum.get(channel.getTypeKey()),channel.getIndex()));
		}
		setIsCalibrated(true);
	}

	protected void generateChannels(List<List<L2ChannelKeyEnum>> modules) {
		List<L2RuskinChannel> channels = new ArrayList<>();
		List<L2RuskinChannel> hidden = new ArrayList<>();
		int moduleAddress;
		for (List<L2ChannelKeyEnum> module : modules) {
			moduleAddress = getNextModuleAddressInBlock(module.get(0).getModuleType());
			hidden.addAll(createChannels(channels, module, moduleAddress));
		}

		// Only visible channels are installed at first. This keeps hidden channels out of the
		// first latency and read-time calculation and out of derived-channel generation.
		setChannels(channels.toArray(new L2RuskinChannel[channels.size()]));
		setLatency(calculateSystemLatency(getMeasuredChannels()));
		setReadingTime(calculateSystemReadTime(getMeasuredChannels()));

		generateCalibrations();

		generateDerivedChannels();

		// The list is reused. It is refilled with the current channels, now including the derived
		// ones, before the hidden ones are appended.
		channels.clear();
		channels.addAll(getChannelsAsList());
		hidden.forEach(c -> {
			// Hidden channels continue the numbering. If six channels exist after derivation, the
			// first hidden channel becomes index 7 with key "7: " plus its name.
			c.setIndex(channels.size() + 1);
			c.setKey(c.getIndex() + ": " + c.getName());
			channels.add(c);
		});
		setChannels(channels.toArray(new L2RuskinChannel[channels.size()]));
		// Labels as an instrument's channels get them (PhysicalL2): the channel table's label and
		// the index, so a calibration can name the channels it depends on.
		channels.forEach(c -> c.setChannelLabel(Channel.get(c.getTypeKey()).getLabel() + String.format("_%02d", c.getIndex())));
		// Called after every channel, hidden and derived included, has its final index and
		// address.
		generateModules(channels);

		// Recomputed because the hidden channels appended above can change the maximum.
		setLatency(calculateSystemLatency(getMeasuredChannels()));
		setReadingTime(calculateSystemReadTime(getMeasuredChannels()));

		// This second pass covers the appended hidden channels, which had no calibration yet.
		generateCalibrations();
	}

	/**
	 * Creates one front-end module per channel, looked up by the channel's address, its channel
	 * table entry and the firmware type and version. Each module carries a factory channel with
	 * the same type key.
	 */
	private void generateModules(List<L2RuskinChannel> allChannels) {
		List<AbstractFEModule> modules = new ArrayList<>();
		for (L2RuskinChannel channel : allChannels) {
			AbstractFEModule module = com.jalrivio.ruskin.data.sensors.Module.get(
					channel.getAddress(),
					Channel.get(channel.getTypeKey()),
					getFirmwareType(),
					getFirmwareVersion().toString()
			);
			module.setChannel(new L2FactoryChannel(channel.getTypeKey()));
			modules.add(module);
		}
		setConfiguredModules(modules.toArray(new AbstractFEModule[modules.size()]));
	}

	/**
	 * Derived channels are built from the current channels and parameters. The result is then
	 * reordered so that each qualifying derived channel sits right after the channel it corrects.
	 */
	protected void generateDerivedChannels() {
		DerivedChannelFactory factory = new DerivedChannelFactory(
				getChannels(),
				getParameters(),
				true,
				(getUserPeriodLimit() == 31),
				false
		);
		factory.addDerivedChannels(4);
		setChannels(placeCorrectedPhBesidePh(factory.getChannels()));
	}

	/**
	 * Each string maps to the enum constant at the same position, so the output length equals the
	 * input length.
	 */
	protected L2ChannelKeyEnum[] generateKeyEnumListFromStrings(String[] keys) {
		L2ChannelKeyEnum[] list = new L2ChannelKeyEnum[keys.length];
		for (int i=0;i<list.length; i++) {
			list[i] = L2ChannelKeyEnum.get(keys[i]);
		}
		return list;
	}

	protected List<String> getDefaultInstrumentSettings() {
		return Arrays.asList();
	}

	/**
	 * The first module in a block starts at the block's base address, and each call then advances
	 * by addresses per module. With base 32 and 8 addresses per module, calls return 32, 40 and
	 * 48.
	 */
	protected int getNextModuleAddressInBlock(IModuleType module) {
		int value = moduleChannelMap.containsKey(module.getAddressBlock()) ? moduleChannelMap.get(module.getAddressBlock()) : module.getBaseAddress();
		moduleChannelMap.put(module.getAddressBlock(), value + module.getAddressesPerModule());
		return value;
	}

	/**
	 * A key that cannot range is non-switching. Otherwise automatic ranging uses the nominal gains
	 * and delay from the voltage-module configuration and starts on the first gain, so that gain
	 * table must not be empty.
	 */
	protected L2RangingInformation getRangingInformation(L2ChannelKeyEnum channel) {
		if (!channel.isCapableRanging()) {
			return new L2RangingInformation(L2RangingInformation.RangingMode.NON_SWITCHING);
		}

		VoltageModuleConfiguration factoryRangingInfo = new VoltageModuleConfiguration(channel);
		L2FEGainTable[] gains = factoryRangingInfo.getAvailableGains();
		float[] availableGains = new float[gains.length];
		for (int i = 0; i < availableGains.length; i++) {
			availableGains[i] = gains[i].getNominalGain();
		}

		L2RangingInformation rangingInfo = new L2RangingInformation(L2RangingInformation.RangingMode.AUTOMATIC);
		rangingInfo.setAvailableGains(availableGains);
		rangingInfo.setDelay(factoryRangingInfo.getDelay());
		rangingInfo.setGain(rangingInfo.getAvailableGains()[0]);
		return rangingInfo;
	}

	protected int getStatusInformation(String channelKey) {
		// status bits: 9 for hidden channels, 4 for derived ones, 0 otherwise
		if(!Channel.get(channelKey).isVisible()){
			return 9;
		}
		// Reached only for visible channels, so a channel that is both hidden and derived gets 9.
		if(Channel.get(channelKey).isDerived()){
			return 4;
		}
		return 0;
	}

	/**
	 * Each derived channel passing the isCodaOpHChannel check moves right after the channel at its
	 * first correction index, which is 1-based. Indices out of range are skipped. Every channel is
	 * then renumbered from 1, and its calibration is rebuilt whenever its own index or a
	 * dependency index changes. For example, 1..5 with channel 5 depending on 2 becomes 1, 2, 5,
	 * 3, 4, so old index 3 maps to 4.
	 */
	private static L2RuskinChannel[] placeCorrectedPhBesidePh(L2RuskinChannel[] channels) {
		List<L2RuskinChannel> ordered = new ArrayList<>(Arrays.asList(channels));
		for(L2RuskinChannel channel : channels){
			IL2Calibration calibration = channel.getCalibration();
			if(!channel.isCodaOpHChannel() || !channel.isDerived() || calibration == null|| calibration.getCorrectionChannelIndices().length == 0){
				continue;
			}
			int phIndex = calibration.getCorrectionChannelIndices()[0];
			if(phIndex < 1 || phIndex > channels.length){
				continue;
			}
			ordered.remove(channel);
			// Found by position in the reordered list, so moves made earlier in this loop are
			// taken into account.
			ordered.add(ordered.indexOf(channels[phIndex -1]) + 1,channel);
		}
		Map<Integer,Integer> newIndices = new HashMap<>();
		for (int i = 0; i< channels.length; i++){
			newIndices.put(i+1,ordered.indexOf(channels[i]) + 1);
		}
		for (int i = 0; i< ordered.size(); i++){
			L2RuskinChannel channel = ordered.get(i);
			int index = i + 1;
			channel.setIndex(index);
			channel.setKey(index + ": "+channel.getName());
			IL2Calibration calibration = channel.getCalibration();
			if(calibration == null)continue;
			// A dependency index with no entry in the map is kept as it is.
			int[] dependencies = Arrays.stream(calibration.getCorrectionChannelIndices()).map(d -> newIndices.getOrDefault(d,d)).toArray();
			if(calibration.getChannelIndex() != index || !Arrays.equals(dependencies,calibration.getCorrectionChannelIndices())){
				channel.setCalibration(new L2GenericCalibration(calibration.getCalibrationTime(),calibration.getCoreCoefficients(), calibration.getCorrectionCoefficients(),dependencies,calibration.getType(),calibration.getEquation(),index));
			}
		}
		return ordered.toArray(new L2RuskinChannel[ordered.size()]);
	}

	/**
	 * BPR keys bpr_00 and bpr_04 get a sensor with fixed serial and calibration and default user
	 * settings. Their latency becomes the larger of the two settling times and their read time
	 * becomes the integration time, replacing the key's values. The four frequency keys get a
	 * sensor using the channel's default calibration. All other keys get no sensor.
	 */
	protected void populateSensor(L2RuskinChannel channel) {
		switch(channel.getTypeKey()) {
			case "bpr_00":
			case "bpr_04":
				L2BPRParosSensor bprSensor = new L2BPRParosSensor("123456", channel.getIndex());
				bprSensor.setCalibration(new ParosCalibration("123456"));
				bprSensor.setSettings(new L2ParosUserSettings());
				channel.setSensor(bprSensor);
				channel.setLatency(Math.max(bprSensor.getSettings().getCrystalSettlingTime(), bprSensor.getSettings().getSensorSettlingTime()));
				channel.setReadTime(bprSensor.getSettings().getIntegrationTime());
				break;
			case "baro02":
			case "baro03":
			case "bpr_08":
			case "bpr_09":
				L2FreqParosSensor freqSensor = new L2FreqParosSensor("", channel.getIndex());
				freqSensor.setCalibration(channel.getDefaultCalibration());
				channel.setSensor(freqSensor);
				break;
			default:
				channel.setSensor(null);
				break;
		}
	}

	/**
	 * Called by configureSamplingDetails; it forwards the periods unchanged as the supported
	 * sampling rates.
	 */
	public void setUIPeriods(SubSecondPeriod[] periods){
		setSupportedSamplingRates(periods);
	}
}
