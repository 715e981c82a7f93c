package com.jalrivio.ruskin.ui.model.gen4;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadDeleteEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.configuration.json.AutoDeploymentJsonParser;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentJSONFileParser;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.dialogs.DownloadDialogs;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class Gen4ClientModel extends ClientL2Model implements Gen4FactoryConfiguration {

	private static final Logger LOG = Logger.getLogger(Gen4ClientModel.class);

	@Override
	public void connectExistingExternalSource() {
		uiModel.connectExistingExternalSource();
	}

	@Override
	public void connectFreshExternalSource(Battery battery) {
		uiModel.connectFreshExternalSource(battery);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public boolean containsConductivityChannel() {
		return Arrays.asList(getInstrumentChannels()).stream().filter((c) -> c.isConductivityChannel()).findFirst().isPresent();
	}

	@Override
	public boolean containsPressureChannel() {
		return Arrays.asList(getInstrumentChannels()).stream().filter((c) -> c.isPressureChannel()).findFirst().isPresent();
	}

	/**
	 * The event bus delivers this event to every subscriber, so events meant for other instruments
	 * are ignored. The user is asked whether to keep the partial download; if not, the file at the
	 * event path with ".rsk" appended is deleted.
	 */
	@Override
	@Subscribe
	public void deletePartiallyDownloadedFiles(DownloadDeleteEvent event) {
		if (!event.isFor(this))
			return;
		boolean keepPartialFile = DownloadDialogs.keepPartialFile();
		if (!keepPartialFile)
			FileUtilities.deleteIfExists(new File(event.getFilePath() + ".rsk"));
	}

	@Override
	public void enableUpload() {
		cancelUpload = false;
	}

	private boolean enableUponConfiguration() {
		return uiModel.enableUponConfiguration();
	}

	@Override
	public void enableWifi(boolean enable) {
		uiModel.enableWifi(enable);
	}

	@Override
	public void eraseMemory() throws RBRInstrumentException {
		hardwareModel.eraseMemory();
	}

	@Override
	public void finishDownload() {
		for (int i = 0; i < downloadListeners.size(); i++)
			downloadListeners.get(i).downloadEnded(this);
	}

	@Override
	public List<L2RuskinChannel> getAllChannelList() {
		return uiModel.getChannelList();
	}

	@Override
	public List<SamplingMode> getAvailableSamplingModes() {
		return uiModel.getAvailableSamplingModes();
	}

	@Override
	public Carriage getBatteryCarriage() {
		return uiModel.getBatteryCarriage();
	}

	@Override
	public String getBatteryFormFactor() {
		return uiModel.getBatteryFormFactor();
	}

	@Override
	public Battery getBatteryForShipment() {
		return uiModel.getBatteryForShipment();
	}

	@Override
	public long getBurstingCount() {
		return uiModel.getBurstingCount();
	}

	@Override
	public long getBurstingInterval() {
		return uiModel.getBurstingInterval();
	}

	@Override
	public double getBurstMeanDepth() {
		return uiModel.getBurstMeanDepth();
	}

	/**
	 * Unlike getDownloadProgress, instrument errors are logged and reported as zero progress
	 * instead of being thrown.
	 */
	@Override
	public double getCachedDownloadProgress() {
		try {
			return hardwareModel.getDownloadProgress();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
			return 0;
		}
	}

	@Override
	public IL2Calibration[] getMeasuredCalibrationCoefficients() {
		return uiModel.getMeasuredCalibrationCoefficients();
	}

	@Override
	public IL2Calibration[] getCalibrationCoefficients() {
		return uiModel.getCalibrationCoefficients();
	}

	@Override
	public CalibrationMode getCalibrationMode() {
		return calibrationMode;
	}

	@Override
	public String getRealtimeFilenameSuffix() {
		return realtimeFilenameSuffix;
	}

	/**
	 * A missing can-act-as file yields an empty list instead of null.
	 */
	@Override
	public List<BomConfiguration> getCanActAsConfigurations() {
		return getCanActAsFile() == null ? new ArrayList<>() : getCanActAsFile().getConfigurations();
	}

	@Override
	public CanActAsFile getCanActAsFile() {
		return getFactoryModel().getCanActAsFile();
	}

	@Override
	public String[] getChannelNames() {
		return getChannelList().stream().map(L2RuskinChannel::getName).toArray(i -> new String[i]);
	}

	/**
	 * Matches on the channel's own index, not its position in the list. Throws if no channel has
	 * that index.
	 */
	@Override
	public L2RuskinChannel getChannel(int index) {
		return getChannelList().stream().filter((c) -> c.getIndex() == index).findFirst().orElseThrow(() -> new IllegalArgumentException("No channel found on index " + index));
	}

	@Override
	public L2RuskinChannel[] getChannels() {
		List<L2RuskinChannel> channels = getChannelList();
		return channels.toArray(new L2RuskinChannel[channels.size()]);
	}

	@Override
	public String getConnectedExternalSource() {
		return uiModel.getConnectedExternalSource();
	}

	@Override
	public Battery getConnectedExternalBatteryPack() {
		return uiModel.getConnectedExternalBatteryPack();
	}

	@Override
	public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.getContainerKey();
	}

	@Override
	public L2DataFormat getDataFormat() {
		return uiModel.getDataFormat();
	}

	@Override
	public IDataset getDataset() {
		return dataset;
	}

	/**
	 * Returns the cached deployment unless checkForDeployment requests a fresh read. A file that
	 * fails the requirements check or cannot be read leaves the previous cached value in place.
	 * Either way the flag is cleared, so later calls return the cache without touching the file
	 * again.
	 */
	@Override
	public com.jalrivio.ruskin.data.logger2.deployment.Deployment getLegacyDeployment() {
		if (deployment != null && !checkForDeployment)
			return deployment;

		// The null-check uses the file from getLastDeploymentFile(false), but the parser is built
		// from getLegacyLastDeploymentFilePath().
		File file = getLastDeploymentFile(false);
		if (file != null) {
			try {
				DeploymentJSONFileParser parser = new DeploymentJSONFileParser(getLegacyLastDeploymentFilePath());
				if (parser.meetsRequirements(uiModel.getDescription()))
					deployment = parser.getDeployment();
				else
					LOG.warn("Deployment file found but it does not match requirements for current logger.");
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
		}
		checkForDeployment = false;
		return deployment;
	}

	/**
	 * Uses the same caching rule as getLegacyDeployment, with one difference: a file that fails
	 * the requirements check returns null immediately. In that case checkForDeployment stays set,
	 * so the next call reads the file again.
	 */
	@Override
	public com.jalrivio.ruskin.data.configuration.json.model.Deployment getDeployment() {
		if (deploymentConfig != null && !checkForDeployment)
			return deploymentConfig;

		File file = getLastDeploymentFile(true);
		if (file != null) {
			try {
				byte[] data = Files.readAllBytes(Path.of(file.getPath()));
				AutoDeploymentJsonParser parser = new AutoDeploymentJsonParser(data);
				if (parser.meetsRequirements(uiModel.getDescription()))
					deploymentConfig = parser.getDeployment();
				else {
					LOG.warn("Deployment file found but it does not match requirements for current logger.");
					return null;
				}
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
		}
		checkForDeployment = false;
		return deploymentConfig;
	}

	@Override
	public List<String> getDeployments() {
		return hardwareModel.getDeployments();
	}

	@Override
	public double getDeratedExternalBatteryCapacity() {
		return uiModel.getDeratedExternalBatteryCapacity();
	}

	@Override
	public double getDeratedInternalBatteryCapacity() {
		return uiModel.getDeratedInternalBatteryCapacity();
	}

	@Override
	public L2RuskinChannel[] getDerivedChannels() {
		return uiModel.getDerivedChannels();
	}

	@Override
	public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
		return uiModel.getDirectionalSamplingInformation();
	}

	@Override
	public double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getDownloadProgress();
	}

	@Override
	public int getDownloadTimeRemaining() throws RBRWarningException {
		return hardwareModel.getDownloadTimeRemaining();
	}

	@Override
	public String getErrorMessage() {
		return hardwareModel.getErrorMessage();
	}

	@Override
	public double getEstimatedBatteryUsagePercent() {
		return uiModel.getEstimatedBatteryUsagePercent();
	}

	@Override
	public double getEstimatedMemoryUsage() {
		return uiModel.getEstimatedMemoryUsage();
	}

	@Override
	public long getEstimatedSamples() {
		return uiModel.getEstimatedSamples();
	}

	@Override
	public String getExternalBatteryChemistry() {
		return uiModel.getExternalBatteryChemistry();
	}

	/**
	 * The factory model is created lazily on first use from the hardware proxy and reused
	 * afterwards.
	 */
	@Override
	public L2FactoryModel getFactoryModel() {
		if (factoryModel == null)
			factoryModel = new L2FactoryModel(hardwareModel.getProxy());
		return factoryModel;
	}

	@Override
	public L2Description getFactoryDescription() {
		return getFactoryModel().getDescription();
	}

	@Override
	public List<String> getPhysicalModuleNames() {
		return getFactoryModel().getPhysicalModuleList().stream().map(AbstractFEModule::getModuleName).collect(Collectors.toList());
	}

	/**
	 * Throws IllegalArgumentException when no physical module has that base address.
	 */
	@Override
	public AbstractFEModule getPhysicalModuleAtBaseAddress(int baseAddress) {
		return getFactoryModel().getPhysicalModuleList().stream().filter(m -> m.getAddress() == baseAddress).findFirst().orElseThrow(() -> new IllegalArgumentException("No module found with the module address: " + baseAddress));
	}

	@Override
	public boolean isInDiscovery() {
		return getFactoryModel().isInterrogatingFEModules();
	}

	@Override
	public int getFastestSupportedSamplingPeriod() {
		// If there are no supported rates, this returns Integer.MAX_VALUE.
		int fastestPeriod = Integer.MAX_VALUE;
		for (SubSecondPeriod ssp : getSupportedRates()) {
			fastestPeriod = Math.min(fastestPeriod, ssp.getPeriod());
		}
		return fastestPeriod;
	}

	@Override
	public int getFEBaud() {
		return uiModel.getFEBaud();
	}

	/**
	 * Developer and factory sessions get every channel with status enabled straight from the
	 * hardware. Other sessions get only the streaming channels.
	 */
	@Override
	public L2RuskinChannel[] getFetchingChannels() {
		if (RuntimeOptions.isDeveloper() || isFactory()) {
			ArrayList<L2RuskinChannel> channels = new ArrayList<>();
			for (L2RuskinChannel channel : hardwareModel.getChannels()) {
				if (channel.isStatusEnabled())
					channels.add(channel);
			}
			return channels.toArray(new L2RuskinChannel[channels.size()]);
		} else
			return getStreamingChannels();
	}

	@Override
	public boolean getFirmwareLock() {
		return uiModel.getFirmwareLock();
	}

	@Override
	public String getFirmwareString() {
		return uiModel.getFirmwareString();
	}

	@Override
	public FirmwareType getFirmwareType() {
		return hardwareModel.getFirmwareType();
	}

	@Override
	public FirmwareVersion getFirmwareVersion() {
		return hardwareModel.getFirmwareVersion();
	}

	@Override
	public String getHost() {
		return null;
	}

	/**
	 * Developer and factory sessions see every hardware channel. Other sessions see only the
	 * channels whose status is visible.
	 */
	@Override
	public L2RuskinChannel[] getHWInstrumentChannels() {
		if (RuntimeOptions.isDeveloper() || isFactory())
			return hardwareModel.getChannels();
		else {
			ArrayList<L2RuskinChannel> channels = new ArrayList<>();
			for (L2RuskinChannel channel : hardwareModel.getChannels()) {
				if (channel.isStatusVisible())
					channels.add(channel);
			}
			return channels.toArray(new L2RuskinChannel[channels.size()]);
		}
	}

	@Override
	public L2OutputFormat getHWOutputFormat() {
		return hardwareModel.getOutputFormat();
	}

	@Override
	public String getInstalledBatteryChemistry() {
		return uiModel.getInstalledBatteryChemistry();
	}

	@Override
	public double getInstrumentAltitude() {
		return uiModel.getInstrumentAltitude();
	}

	@Override
	public L2RuskinChannel[] getInstrumentChannels() {
		return uiModel.getMeasuredChannels();
	}

	@Override
	public String getInstrumentName() {
		return hardwareModel.getInstrumentName();
	}

	/**
	 * Every query also records the result in lastKnowState.
	 */
	@Override
	public InstrumentState getInstrumentState() throws RBRFatalException {
		lastKnowState = hardwareModel.getInstrumentState();
		return lastKnowState;
	}

	@Override
	public long getLastDataReceivedTime() {
		return lastStreamDataReceivedTime;
	}

	@Override
	public Link getLink() {
		return uiModel.getLink();
	}

	@Override
	public long getLoggingEndTime() {
		return uiModel.getLoggingEndTime();
	}

	@Override
	public long getLoggingSamplingPeriod() {
		return uiModel.getLoggingSamplingPeriod();
	}

	@Override
	public long getLoggingStartTime() {
		return uiModel.getLoggingStartTime();
	}

	@Override
	protected long getMaxBurstSamplingPeriod() {
		// 18 hours in milliseconds
		return 64800000L;
	}

	@Override
	public long getMaximumEndTime() {
		return TimeUtils.getMaximumLoggerTimeForTimezone(getOffsetFromUtc());
	}

	@Override
	public long getMemoryCapacity() {
		return uiModel.getMemoryCapacity();
	}

	@Override
	public double getMemoryCapacityInGigaBits() {
		// Converts bytes to binary gigabytes, then to bits. Example: 1073741824 bytes gives 1 * 8
		// = 8.0.
		return (double) getMemoryCapacity() / 1024 / 1024 / 1024 * Byte.SIZE;
	}

	@Override
	public double getNominalMemoryCapacityInGigaBytes() {
		return uiModel.getNominalMemoryCapacityInGigaBytes();
	}

	@Override
	public long getMemoryPhysicalSize() {
		return uiModel.getMemoryPhysicalSize();
	}

	@Override
	public int getMemoryHeaderLength() {
		return uiModel.getMemoryHeaderLength();
	}

	@Override
	public long getMemoryUsed() throws RBRFatalException, RBRErrorException {
		return hardwareModel.getMemoryUsed();
	}

	@Override
	public long getMinimumStartTime() {
		return TimeUtils.getMinimumLoggerTimeForTimezone(getOffsetFromUtc());
	}

	@Override
	public int getMinimumSamplingPeriod() {
		return uiModel.getMinimumSamplingPeriod();
	}

	@Override
	protected int getMinimumSamplingSpeedForBaud() {
		// Serial framing costs 10 bits per byte, so the baud rate divided by 10 is the byte
		// throughput. Example: 115200 baud gives 11520 bytes per second.
		int maxBytesPerSecond = getSerialConnectionSpeed() / 10;
		int bytesPerSample = getOutputFormat().getBytesPerSample(getStreamingChannels().length);
		if (bytesPerSample > maxBytesPerSecond)
			return 1000 * (bytesPerSample / maxBytesPerSecond + 1);

		// When the link can carry at least one sample per second, the minimum period is 1000 ms
		// divided by whole samples per second. Example: 9600 baud gives 960 bytes/s; at 100 bytes
		// per sample that is 9 samples/s, so 1000 / 9 = 111 ms. The first branch of this ternary
		// cannot be reached here, because larger samples already returned above.
		int min = maxBytesPerSecond < bytesPerSample ? (int) (1000f * ((float) bytesPerSample / maxBytesPerSecond)) : 1000 / (maxBytesPerSecond / bytesPerSample);
		return getMinimumSupportedSamplingSpeed(min);
	}

	@Override
	protected int getMinimumSupportedSamplingSpeed(int minimumAllowedSamplingSpeed) {
		// If no supported rate is slower than the requested period, the requested period itself is
		// kept.
		int minimumSamplingperiod = minimumAllowedSamplingSpeed;
		for (SubSecondPeriod period : getSupportedRates()) {
			// Each supported rate slower than the requested period overwrites the result, so the
			// last such rate in iteration order wins. That is not necessarily the closest one to
			// the request.
			if (period.getPeriod() > minimumAllowedSamplingSpeed) {
				minimumSamplingperiod = period.getPeriod();
			}
		}
		// The user period limit is a floor, so the result is never faster than that limit.
		return Math.max(getUserPeriodLimit(), minimumSamplingperiod);
	}

	@Override
	public String getModel() {
		return hardwareModel.getModel();
	}

	/**
	 * uiModel may still be null here, so the model type is parsed from the hardware model string
	 * instead.
	 */
	@Override
	public Model getModelType() {
		if (uiModel == null) // no UI model yet, fall back to the hardware model
			return Model.getModel(hardwareModel.getModel());
		else
			return uiModel.getModelType();
	}

	@Override
	public L2DataFormat getNewDataFormat() {
		return uiModel.getNewDataFormat();
	}

	@Override
	public int getNumberOfChannels() {
		return getChannelList().size();
	}

	@Override
	public double getOffsetFromUtc() {
		return getParameters().getOffsetFromUTC();
	}

	@Override
	public L2OutputFormat getOutputFormat() {
		return uiModel.getOutputFormat();
	}

	@Override
	public L2Parameters getParameters() {
		return uiModel.getParameters();
	}

	@Override
	public String getPCBVersion() {
		return uiModel.getPCBVersion();
	}

	@Override
	public String getPort() {
		return hardwareModel.getPort();
	}

	@Override
	public L2Power.Source getPowerSource() {
		return uiModel.getPowerSource();
	}

	/**
	 * This value is computed once and then cached. A logging period that is zero or negative falls
	 * back to one second (1000 ms).
	 */
	@Override
	public long getPreviousSamplingPeriod() {
		if (previousSamplingPeriod == null) {
			previousSamplingPeriod = getLoggingSamplingPeriod();
			if (previousSamplingPeriod <= 0)
				previousSamplingPeriod = 1000L;
		}
		return previousSamplingPeriod;
	}

	/**
	 * Returns an empty string rather than null while there is no UI model.
	 */
	@Override
	public String getProductCode() {
		return uiModel == null ? "" : uiModel.getProductCode();
	}

	@Override
	public L2RuskinChannel[] getRangingChannels() {
		return getChannelList().stream().filter((c) -> c.isCapableRanging()).toArray(i -> new L2RuskinChannel[i]);
	}

	@Override
	public String getRealtimeFileLocation() {
		return realtimeFileLocation;
	}

	@Override
	public String getRegulatorIconToolTip() {
		if (!hasRegulatorPower())
			return "This parameter does not exist on the instrument";
		else if (isRegulatorPowerValid())
			return "The system indicates a voltage high enough to sustain a deployment";
		else
			return "The system indicates the voltage is too low to sustain a deployment";
	}

	@Override
	public double getRegulatorPower() {
		return uiModel.getRegulatorPower();
	}

	@Override
	public int getRPCPort() {
		return 0;
	}

	@Override
	public int getSamplesInMemory() throws RBRFatalException, RBRErrorException {
		int numInstrumentChannels = getInstrumentChannels().length;
		// Returning early here also keeps the division below from dividing by zero.
		if (numInstrumentChannels == 0) {
			LOG.error("Instrument does not have any channels: " + getInstrumentNameSerialNumberIdentifier());
			return 0;
		}
		// This assumes each sample takes 4 bytes per measured channel, after the memory header and
		// 4 more bytes. Example: 4100 bytes used with a 96-byte header and 4 channels gives (4100
		// - 96 - 4) / 16 = 250 samples. The long result is truncated to int.
		return (int) ((getMemoryUsed() - getMemoryHeaderLength() - 4) / (4 * numInstrumentChannels));
	}

	@Override
	public long getScheduleBatteryEstimate() {
		return batteryEstimate;
	}

	@Override
	public String getScheduleCheckText() {
		return parameterCheckText;
	}

	@Override
	public ParameterCheck getScheduleCheckValue() {
		return parameterCheckValue;
	}

	@Override
	public String[] getSensors() {
		return getChannelList().stream().map(IRuskinChannel::getSensorModel).toArray(i -> new String[i]);
	}

	@Override
	public long getScheduleMemoryEstimate() {
		return memoryEstimate;
	}

	@Override
	public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
		return uiModel.getSerialAuxSettings();
	}

	@Override
	public int getSerialConnectionSpeed() {
		return uiModel.getSerialConnectionSpeed();
	}

	@Override
	public String getSerialID() {
		return hardwareModel.getSerialID();
	}
	
}
