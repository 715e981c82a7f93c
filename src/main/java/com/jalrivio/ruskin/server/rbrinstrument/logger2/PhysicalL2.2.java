package com.jalrivio.ruskin.server.rbrinstrument.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLifecycle;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class PhysicalL2 implements
ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {

	private final static Logger LOG = Logger.getLogger(PhysicalL2.class);
	private static long MINIMUM_TIMEOUT_DOWNLOAD = 4000;
	protected final InstrumentDownloader downloader = new InstrumentDownloader();
	protected L2CommandHandler commandhandler;
	protected String containerKey = "NO_CONTAINER";
	protected IL2ServerModel serverLoggerModel;
	protected L2Description description;
	protected final InstrumentStreamer streamer = new InstrumentStreamer();
	protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();
	protected boolean hasChanelStatusCommand = false;
	protected boolean startNow = false;
	protected AbstractModuleInterrogationThread moduleInterrogationThread;


	@Override
	public boolean enterBSLMode(String fileOrUrl, String l2FlashString, int fwType) throws InstrCommException {
		// Logging is stopped before the bootloader command is sent.
		stopInstrument();
		switch (Link.getLink(description.getLink())) {
		case USB:
			// USB firmware older than 10.059 gets a bare "#bsl" with no parameter map. Newer
			// firmware also receives the flash string, host version and firmware type.
			if (getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.059"))) {
				return enterBSLMode("#bsl");
			} else {
				return enterBSLMode("#bsl",
						getBSLMap(l2FlashString, fwType, fileOrUrl));
			}
		// Over TCP the instrument is reported lost once it accepts "#sbsl", because it stops
		// answering on this connection while in the bootloader.
		case TCP:
			final boolean enteredBSLMode = enterBSLMode("#sbsl",
					getBSLMap(l2FlashString, fwType, fileOrUrl));
			if (enteredBSLMode) {
				serverLoggerModel.instrumentLost();
			}
			return enteredBSLMode;
		// Links other than USB and TCP send no command but still report success.
		default:
			return true;
		}
	}


	protected boolean enterBSLMode(final String command) throws InstrCommException {
		// The lock is held on the command handler so no other command can interleave between
		// unlocking, sending the bootloader command and marking the handler as in bootloader mode.
		synchronized (getCommandHandler()) {
			lockOff();
			getCommandHandler().writeSingleValueToLogger(command, command);
			getCommandHandler().enteredBSL();
		}
		return true;
	}

	protected boolean enterBSLMode(final String command, final Map<String, String> map)
			throws InstrCommException {
		// A null or empty map falls back to the single-command form rather than sending an empty
		// parameter list.
		if ((map == null) || map.isEmpty()) {
			return enterBSLMode(command);
		}
		try {
			writeMapToLogger(command, map, false, true, true);
		} catch (final InstrCommNullReturnException e) {
			// ignored
		}

		getCommandHandler().enteredBSL();

		return true;
	}

	@Override
	public void enterFrontEndPassthroughMode() throws IOException {
		try {
			writeCommandToLogger("fepassthrough", false, true);
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}

	}

	protected long epochToLogger(final long time) {
		return TimeUtils.epochToLogger(time, description.getParameters()
				.getOffsetFromUTC());
	}

	private void eraseLegacyMemory() throws InstrCommException {
		int attempts = 0;
		try {
			synchronized (getCommandHandler()) {
				// Up to three attempts are made. A null or empty reply to "memclear" counts as
				// success and returns at once. A non-empty reply, or a refused permit, uses up one
				// attempt. A null-return exception stops retrying without raising an error.
				while (attempts < 3) {
					try {
						if (permit("memclear")) {
							final String response = getCommandHandler()
									.sendAndReceiveRegExpRBR("memclear",
											"memclear",
											getCommandHandler().getEraseTimeout(), "(.*)\r\n", 1);
							if ((response == null) || response.isEmpty()) {
								return;
							}

						}
						attempts++;
						continue;
					} catch (final InstrCommNullReturnException e) {
						break;
					}
				}
			}
		} finally {

			// The erasing flag is cleared on every exit, including exceptions, so
			// getInstrumentState stops reporting the erasing state.
			lifecycle.setErasingMemory(false);
		}

	}


	@Override
	public void eraseMemory() throws InstrCommException {
		try {
			// Only firmware of type L2 at version 10.67 or older takes the legacy path, which
			// retries "memclear" up to three times. Every other combination uses the generic erase
			// with the same command and pattern.
			if ((description.getFirmwareType().equals(FirmwareType.L2)) && (!FirmwareVersion.of("10.67")
					.isOlderThan(description.getFirmwareVersion()))) {
				eraseLegacyMemory();
				return;
			}
			eraseMemory("memclear", "(.*)\r\n", true, true);
		} finally {
			lifecycle.setErasingMemory(false);
		}
	}

	@Override
	public void exitFrontEndPassthroughMode() throws IOException {
		try {
			writeCommandToLogger("$$$", false, false);
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}

	}

	protected String fetchSampleFromLogger() throws InstrCommException {
		synchronized (getCommandHandler()) {
			// Factory and developer sessions unlock the instrument before fetching. All other
			// sessions lock it first.
			if (isFactory() || isDeveloper()) {
				lockOff();
			} else {
				lockOn();
			}
			final String response = getCommandHandler().readValueFromLogger("fetch", "(.*)\r\n",
					getCommandHandler().getFetchTimeout());

			return getCommandHandler().parseValueFromResponse("fetch", response);

		}
	}


	protected L2RuskinChannel generateDerivedChannel(final Map<String, String> map, final int index,
			final AbstractFEModule module) {
		final String channelType = map.get("type");
		final L2RuskinChannel channel = L2RuskinChannel.get(channelType.toLowerCase(Locale.ROOT));
		channel.setKey((Integer.toString(index)) + ": " + channel.getName());
		channel.setIndex(index);
		channel.setAddress(module.getAddress());
		// As in the measured case, the provisional factory channel is replaced once the channel is
		// fully populated.
		module.setChannel(L2FactoryChannel.get(channelType.toLowerCase(Locale.ROOT)));
		channel.setStatusBits(getStatusFromMap(map));
		channel.setSensor(readSensorInformation(index, module, channel.getLabel()));
		// Without a "label" entry the label is the channel type's label plus a two-digit index.
		// For example, index 3 gives "_03".
		channel.setChannelLabel(map.containsKey("label") ? map.get("label") : Channel
				.get(channelType).getLabel() + String.format("_%02d", index));
		module.setChannel(new L2FactoryChannel(channel));
		module.getChannel().setIsEnabled(true);
		return channel;
	}

	protected L2RuskinChannel generateMeasuredChannel(final Map<String, String> map, final int index,
			final AbstractFEModule module, final List<AbstractFEModule> modules) {
		final String channelType = map.get("type");
		final L2RuskinChannel channel = new L2RuskinChannel(
				channelType.toLowerCase(Locale.ROOT));
		channel.setIndex(index);
		channel.setAddress(module.getAddress());
		channel.setBaseAddress(module.getBaseAddress());
		// The module is given a placeholder factory channel here, which is replaced at the end by
		// one built from the finished channel.
		module.setChannel(new L2FactoryChannel(channelType.toLowerCase(Locale.ROOT)));
		if (map.containsKey("latency")) {
			final int latency = Integer.parseInt(map.get("latency"));
			channel.setLatency(latency);
		}
		if (map.containsKey("readtime")) {
			final int readTime = Integer.parseInt(map.get("readtime"));
			channel.setReadTime(readTime);
		}
		if (map.containsKey("type")) {
			final String key = map.get("type");
			// A channel type the key enum does not recognise gets non-switching ranging and no
			// sensor, and returns before the label, status bits and key are set.
			if (L2ChannelKeyEnum.get(key).equals(L2ChannelKeyEnum.UNKNOWN)) {
				channel.setRangingInformation(new L2RangingInformation(
						L2RangingInformation.RangingMode.NON_SWITCHING));
				channel.setSensor(null);
				return channel;
			}
		}
		channel.setChannelLabel(map.containsKey("label") ? map.get("label") : Channel
				.get(channelType).getLabel() + String.format("_%02d", index));
		channel.setRangingInformation(readRangingInformation(index, module));
		// Automatic ranging needs the read time adjusted, so this must come after the ranging
		// information is set.
		if (channel.isRangingAutomatic()) {
			channel.adjustReadTimeForAutomaticRanging();
		}
		channel.setStatusBits(getStatusFromMap(map));
		channel.setSensor(readMeasuredSensorInformation(index, module, channel.getLabel()));
		channel.setKey(String.format("%d: %s", index, channel.getName()));
		module.setChannel(new L2FactoryChannel(channel));
		module.getChannel().setIsEnabled(true);
		return channel;
	}



	protected Map<String, String> getBSLMap(final String utilityString, final int fwType,
			final String fwVersion) {
		// LinkedHashMap keeps insertion order, so the parameters are written in the order utility
		// entry, Ruskin, fwtype.
		final Map<String, String> map = new LinkedHashMap<>();
		if (utilityString != null) {
			// The utility string must hold "key=value". A string with no '=' makes parts[1] throw
			// ArrayIndexOutOfBoundsException. For example, "flash = 5" becomes the entry "flash"
			// -> "5".
			final String[] parts = utilityString.split("=");
			map.put((parts[0]).trim(), (parts[1]).trim());
		}
		map.put("Ruskin", "v" + System.getProperties().getProperty("Ruskin.version"));
		// An fwType of -1 means "use the connected instrument's firmware type".
		map.put("fwtype", Integer.toString((fwType == -1 ? description.getFirmwareType()
				.getTypeInteger() : fwType)));
		return map;
	}


	protected int[] getChannelAddresses() {
		return Stream.of(description.getChannels()).mapToInt(m -> m.getAddress())
				.toArray();
	}



	protected L2CommandHandler getCommandHandler() {
		if (commandhandler == null) {
			commandhandler = new L2CommandHandler(getTransport().getPortIO());
		}
		return commandhandler;
	}

	@Override
	public String getContainerKey() {
		return containerKey;
	}

	@Override
	public int getCurrentInterrogationAddress() {
		// With no interrogation thread, -1 means no module is being interrogated.
		if (moduleInterrogationThread == null) {
			return -1;
		}
		return moduleInterrogationThread.getCurrentInterrogationAddress();
	}


	public final String getDNSSDResource() {
		return "_rbrinstrument._tcp";
	}


	@Override
	public ArrayBlockingQueue<ChunkData> getProcessingQueue() {
		return downloader.getProcessingQueue();
	}



	@Override
	public Model.Processor getProcessor() {
		return description.getProcessor();
	}

	@Override
	public String getDownloadFailureMessage() {
		return downloader.getDownloadFailureMessage();
	}


	@Override
	public double getDownloadProgress() throws InstrCommException {
		return downloader.getDownloadProgress();
	}

	@Override
	public final int getDownloadSecondsRemaining() throws InstrCommException {
		return downloader.getDownloadSecondsRemaining();
	}


	protected int[] getEnabledChannelAddresses(final AbstractFEModule[] modules) {
		return Stream.of(modules).filter(m -> m.getChannel().isEnabled())
				.mapToInt(m -> m.getAddress()).toArray();
	}

	protected String getEquationFromMap(final Map<String, String> map) {
		if (map.containsKey("equation")) {
			return map.get("equation");
		}
		return L2ChannelKeyEnum.UNKNOWN.getCalibrationEquation();
	}

	@Override
	public String getErrorMessage() {
		return lifecycle.getErrorMessage();
	}

	@Override
	public List<AbstractFEModule> getChannelModuleList() {
		if (moduleInterrogationThread == null) {
			// With no interrogation thread, the configured modules that have a channel are used. A
			// fresh mutable list is returned.
			return new ArrayList<AbstractFEModule>(
					Arrays.asList(description.getConfiguredModules()).stream().filter(module -> module.getChannel() != null)
							.collect(Collectors.toList()));
		}
		return moduleInterrogationThread.getFEModuleList().stream()
				.filter(module -> module.supportsChannels())
				.collect(Collectors.toList());
	}

	@Override
	public List<AbstractFEModule> getPhysicalModuleList() {
		if (moduleInterrogationThread == null) {
			return Collections.emptyList();
		}
		return  moduleInterrogationThread.getPhysicalModuleList();

	}

	@Override
	public List<AbstractFEModule> getSupportingModuleList() {
		if (moduleInterrogationThread == null) {
			return new ArrayList<>();
		}
		return moduleInterrogationThread.getFEModuleList().stream()
				.filter(module -> !module.supportsChannels())
				.collect(Collectors.toList());
	}


	public List<L2FactoryChannel> getFactoryChannels() {
		return description.getFactoryChannels();
	}



	@Override
	public String getFirmwareString() {
		return description.getFirmwareString();
	}

	@Override
	public FirmwareType getFirmwareType() {
		return description.getFirmwareType();
	}

	@Override
	public FirmwareVersion getFirmwareVersion(){
		return description.getFirmwareVersion();
	}


	@Override
	public L2Flavour getFlavour() {
		return description.getFlavour();
	}

	@Override
	public String getInstrumentName() {
		return description.getInstrumentName();
	}

	@Override
	public synchronized InstrumentState getInstrumentState() throws InstrCommException {
		// The erasing flag takes precedence over everything else, so no "status" query is sent
		// while an erase is running.
		if (lifecycle.isErasingMemory()) {
			LOG.info("ERASING");
			return L2State.getErasingState();
		}
		// During initialisation a cached state is returned when one exists, which avoids querying
		// the instrument mid-setup.
		if (lifecycle.isInitialising() && (lifecycle.getState() != null)) {
			return lifecycle.getState();
		}
		lifecycle.setState(L2State.getState(readValueFromLogger("status", false, true)));
		return lifecycle.getState();
	}

	@Override
	public L2Description getDescription() {
		// A missing description is treated as a lost instrument: the connection is shut down, the
		// server is notified, and null is returned.
		if (description == null) {
			LOG.error("Logger description is null");
			shutdown();
			getServer().instrumentLost();
			return null;
		}
		return description;
	}

	protected L2Description getDefaultDescription() {
		return new L2Description();
	}

	@Override
	public long getLastHeardFrom() {
		return getTransport().getLastHeardFrom();
	}


	public String getLastRecivedCRC() {
		return downloader.getLastReceivedCRC();
	}

	@Override
	public long getLastSpokenTo() {
		return getTransport().getLastSpokenTo();
	}

	@Override
	public Link getLink() {
		// The link is resolved lazily and cached in the description. A TCP transport is assumed
		// without asking the instrument. If the query fails, the error is logged and the link
		// stays unset.
		if (description.getLink() == null) {
			try {
				if (getTransport() instanceof TCPIPTransport) {
					description.setLink(Link.TCP.toString());
				} else {
					description.setLink(readValueFromLogger("link"));
				}
			} catch (final InstrCommException e) {
				LOG.error(e.getMessage());
			}
		}
		return Link.getLink(description.getLink());
	}

	protected synchronized long getLoggingEndTime() throws InstrCommException {
		final String endTime = readValueFromLogger("endtime",false,true);
		// The instrument reports times in its own clock, which is converted to epoch using the
		// offset from UTC.
		description.setDeploymentEndTime(loggerToEpoch(TimeUtils.parseInstantFromLogger2(endTime)));
		return description.getLoggingEndTime();
	}


	protected synchronized Integer getLoggingSamplingPeriod() throws InstrCommException {
		long samplingPeriodInMillis;
		final String loggerSamplePeriod = readValueFromLogger("period");
		try {
			samplingPeriodInMillis = Integer.parseInt(loggerSamplePeriod);
			// Periods under 1000 ms are accepted only when the instrument supports fast continuous
			// mode and the value matches a SubSecondPeriod. Any other value is forced to 1000 ms.
			if (samplingPeriodInMillis < 1000) {
				boolean found = false;
				if (description.hasFastContinuous()) {
					for (final SubSecondPeriod period : SubSecondPeriod
							.values()) {
						if (period.getPeriod() == samplingPeriodInMillis) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					LOG.info("Sampling period seems bogus so we are setting it to 1000ms");
					samplingPeriodInMillis = 1000;
				}
			}
		} catch (final NumberFormatException e) {
			// A non-numeric reply is treated as a rate string and is built from whole seconds
			// times 1000 plus a sub-second part. For example, a rate of 2 s with a 500 ms
			// remainder gives 2500 ms.
			try {
				samplingPeriodInMillis = L2Utilities
						.convertRBRLogger2SampleRateStringtoInteger(loggerSamplePeriod);
				samplingPeriodInMillis = samplingPeriodInMillis * 1000;
				samplingPeriodInMillis = samplingPeriodInMillis + L2Utilities
						.convertRBRLogger2SampleRateStringtoSubSeccondInteger(loggerSamplePeriod);
			} catch (final RBRIllegalArgumentException e1) {
				throw new InstrCommException("Garbled response from instrument: "
						+ loggerSamplePeriod);
			}
		}

		// In continuous mode the value is the sampling period. Otherwise it is stored as the burst
		// interval. The returned value is always the stored sampling period, so in burst mode it
		// does not reflect what was just read.
		if ((description.getSamplingMode().equals(SamplingMode.CONTINUOUS))) {
			description.setLoggingSamplingPeriod(samplingPeriodInMillis);
		} else {
			description.setBurstingInterval(samplingPeriodInMillis);
		}
		return description.getLoggingSamplingPeriod();
	}

	protected long getLoggingStartTime() throws InstrCommException {
		final String startTime = readValueFromLogger("starttime",false,true);
		description.setDeploymentStartTime(loggerToEpoch(TimeUtils.parseInstantFromLogger2(startTime)));
		// Reading an explicit start time clears any pending "start now" request.
		description.setStartNow(false);
		startNow = false;
		return description.getLoggingStartTime();
	}

	public int getMemoryCapacity() throws InstrCommException {
		return getMemoryValue("capacity");
	}


	@Override
	public int getMemoryHeaderLength() {
		return description.getMemoryHeaderLength();
	}



	@Override
	public long getMemoryUsed() throws InstrCommException {
		return getMemoryValue("used");
	}


	@Override
	public long getMemoryUsed(final DownloadDatasetType type) throws InstrCommException {
		int value = 0;
		// When only one data format is supported, the per-dataset query is skipped and total
		// memory used is returned.
		if (description.getSupportedDataFormats().length == 1) { return getMemoryUsed(); }
		final Map<String, String> map = readMapFromLogger("meminfo", "dataset",
				type.getDataset(), "(.*)\r\n");
		if (map.containsKey("used")) {
			final String tempMemUsed = map.get("used");
			value = Integer.parseInt(tempMemUsed.replace(" bytes", ""));
		}
		// Negative values are clamped to zero. A missing "used" key also gives 0.
		return value < 0 ? 0 : value;
	}


	protected int getMemoryValue(final String key) throws InstrCommException {
		int value = 0;
		try {
			final Map<String, String> map = readMapFromLogger("meminfo", key, "(.*)\r\n");
			// A missing key returns 0. The containsKey check that follows is then always true.
			if (map.get(key) == null) {
				return 0;
			}
			if (map.containsKey(key)) {
				final String tempMemUsed = map.get(key);
				// The reply value may carry a " bytes" suffix, which is stripped before parsing.
				// For example, "1024 bytes" becomes 1024. A value beyond int range throws
				// NumberFormatException.
				value = Integer.parseInt(tempMemUsed.replace(" bytes", ""));
			}
		} catch (final InstrCommException e) {
			LOG.error("No response to meminfo " + key);
			return 0;
		}
		return value < 0 ? 0 : value;
	}

	@Override
	public long getMinimumTimeoutForDownload() {
		return MINIMUM_TIMEOUT_DOWNLOAD;

	}

	public double getMinimumHostVersionRequired() throws InstrCommException {
		return Double.parseDouble(readValueFromLogger("minimumhostversion"));
	}

	@Override
	public String getModel() {
		return description.getModelName();
	}


	public L2Description getNewDescription() {
		return new L2Description();
	}

	public Double getOffsetFromUTC() {
		return description.getParameters().getOffsetFromUTC();
	}

	@Override
	public String getPort() {
		return getTransportName();
	}

	@Override
	public int getSerialConnectionSpeed() {
		return description.getSerialConnectionSpeed();
	}

	@Override
	public String getSerialID() {
		return description.getSerialID();
	}

	@Override
	public IL2ServerModel getServer() {
		if (serverLoggerModel == null) {
			serverLoggerModel = new L2ServerModel(this);
		}
		return serverLoggerModel;
	}

	@Override
	public String getServiceName() {
		return description.getServiceName();
	}

	protected int getStatusFromMap(final Map<String, String> map) {
		int statusInfo = 0;
		if (map.containsKey("status")) {
			final String status = map.get("status");
			try {
				// Status is numeric when it parses, and otherwise is mapped from its text name.
				statusInfo = Integer.parseInt(status);
			} catch (final NumberFormatException e) {
				statusInfo = ChannelStatus.getStatusFromString(status);
			}
			// Once any channel reports status, hasChanelStatusCommand stays true. The
			// description's capability flag, however, follows whichever channel was parsed last.
			hasChanelStatusCommand = true;
			description.setIsCapableChannelStatus(true);
		} else {
			description.setIsCapableChannelStatus(false);
		}
		return statusInfo;
	}


	@Override
	public final FixedLengthFIFO<Sample> getStreamingBuffer() {
		return streamer.getStreamingBuffer();
	}

	protected List<Integer> getStreamingChannelIndicesOrder(final boolean isFetching) {
		// Quiet and concealed channels are left out of the streaming order. The isFetching
		// argument does not affect the result.
		return Arrays.asList(description.getChannels()).stream().filter(c -> !c.isStatusQuiet() && !c.isStatusConcealed()).map(c -> c.getIndex()).collect(Collectors.toList());
	}

}
