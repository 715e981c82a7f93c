/*
 * Drives an ASN instrument over a serial transport that normally streams binary samples and must
 * be switched into an ASCII command mode for queries and writes. The setup method switches to
 * ASCII mode and fills the shared AsnDescription with PCBAs, channels, calibrations and instrument
 * settings. User and factory edits go through the writeToLogger overloads, each of which enters
 * ASCII mode, sends one text command, checks the echoed reply and returns to binary mode.
 * readStreamingData drains fixed-size samples and hands the parsed samples to the streamer,
 * tracking valve position changes as they arrive. Every exchange synchronizes on the command
 * handler, so a command and its reply are never interleaved with another thread's traffic.
 */
package com.jalrivio.ruskin.server.gen4.asn;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.asn.ValveStatusUpdatedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerCalibrationChangedEvent;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.asn.parser.AsnDataParser;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.gen4.ChannelAndModule;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.data.gen4.InstrumentFlash;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.gen4.asn.AsnSample;
import com.jalrivio.ruskin.data.gen4.asn.ConfigType;
import com.jalrivio.ruskin.data.gen4.asn.DataFormat;
import com.jalrivio.ruskin.data.gen4.asn.ValveStatus;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.command.CalibrationCommand;
import com.jalrivio.ruskin.server.gen4.command.ChannelCommand;
import com.jalrivio.ruskin.server.gen4.command.Gen4Command;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Instrument back end for ASN devices. Many logger operations inherited from PhysicalL2 are empty
 * or return constants here, because the instrument streams continuously and is configured only
 * through ASCII-mode commands.
 */
public class PhysicalAsn extends PhysicalL2
{
	// enter/exit ASCII mode command
	public static final byte[] ASN_INSTRUMENT_ENTER_ASCII_MODE = new byte[]{'R', 'B', 'R', (byte) 0xFD, (byte) 0xFB, (byte) 0xFF, 0x77, (byte) 0x9A};
	public static final byte[] ASN_INSTRUMENT_EXIT_ASCII_MODE = new byte[]{'R', 'B', 'R', (byte) 0xFD, (byte) 0xFC, (byte) 0xFF, (byte) 0xEE, (byte) 0x0D};

	// Valve commands
	public static final byte[] MOVE_VALVE_TO_ATMOSPHEIC_POSITION = new byte[]{'R', 'B', 'R', (byte) 0xFD, 0x01, 0x00, (byte) 0x95, 0x60};
	/**
	 * Raw binary valve frames. setValvePosition sends them directly, without entering ASCII mode,
	 * and picks between them with ValveStatus.isAtmospheric().
	 */
	public static final byte[] MOVE_VALVE_TO_MARINE_POSITION = new byte[]{'R', 'B', 'R', (byte) 0xFD, 0x00, 0x00, (byte) 0xA6, 0x51};

	// log4j logger instance
	private static final Logger LOG = Logger.getLogger(PhysicalAsn.class);

	/**
	 * Created lazily by getCommandHandler. Its monitor is the lock every send/receive sequence in
	 * this class holds, so always reach it through getCommandHandler rather than the field, or it
	 * may still be null.
	 */
	private AsnCommandHandler commandHandler;
	/**
	 * Typed view of the inherited description. getNewDescription replaces it, and every read in
	 * this class writes into whichever instance is current.
	 */
	private AsnDescription	description = (AsnDescription) super.description;

	public PhysicalAsn(ITransport transport)
	{
		super(transport);
		// Links the transport to the server model, which getServer creates on first use.
		getTransport().setAttachedServer(getServer());
	}

	@Override
	public boolean enterBSLMode(String fwVersion, String l2FlashString, int firmwareType) throws InstrCommException
	{
		// Writes a flash request that carries the firmware type and version. The handler is told
		// it is in BSL only after the write is confirmed.
		var flash = new InstrumentFlash(firmwareType, fwVersion, "ignore");
		if (writeToLogger("instrument", List.of("flash"), flash.getMap()))
		{
			getCommandHandler().enteredBSL();
			return true;
		}
		return false;
	}

	@Override
	public void eraseMemory() throws InstrCommException
	{
		// Not used with Gen4
	}

	@Override
	public String getInstrumentName()
	{
		// Model name and serial joined by one space; for example, model "M" and serial "42" give
		// "M 42".
		return String.join(" ", description.getModelName(), description.getSerialID());
	}

	@Override
	public synchronized InstrumentState getInstrumentState() throws InstrCommException
	{
		// Constant answer; the instrument is never queried for its state.
		return Gen4InstrumentState.ASN_STREAMING;
	}

	@Override
	public Link getLink()
	{
		return Link.getLink(description.getLink());
	}

	@Override
	public long getMemoryUsed(DownloadDatasetType type) throws InstrCommException
	{
		return 0;
	}

	@Override
	public AsnDescription getNewDescription()
	{
		// Replaces the field so that the following reads fill the fresh description instead of the
		// previous one.
		var description = new AsnDescription();
		this.description = description;
		return description;
	}

	@Override
	public IL2ServerModel getServer()
	{
		// Lazily creates the server model and reuses it on later calls.
		if (serverLoggerModel == null)
			serverLoggerModel = new AsnServerModel(this);

		return serverLoggerModel;
	}

	@Override
	public List<AbstractFEModule> getSupportingModuleList()
	{
		// Exclude already configured modules
		var configuredModules = description.getConfiguredModulesAsList().stream()
				.map(m -> m.getDetails().getKey())
				.collect(Collectors.toSet());

		var supportingList = description.getSupportingModuleList().stream()
				.filter(sm -> !configuredModules.contains(sm.getDetails().getKey()))
				.collect(Collectors.toList());

		return supportingList;
	}

	@Override
	public long getTime()
	{
		// The instrument clock is not read. The UTC offset is forced to zero and the host clock,
		// converted by loggerToEpoch, becomes the last "now" stored in the streamer.
		description.getParameters().setOffsetFromUTC(0.0);
		streamer.setLastNowDate(loggerToEpoch(System.currentTimeMillis()));
		return streamer.getLastNowDate();
	}

	/**
	 * Check if the command is received from the instrument
	 */
	@Override
	public boolean isConnected()
	{
		// Queries id and instrument details, which refresh model, serial, firmware and part number
		// in the description. This returns true even when enterAsciiMode fails, because only an
		// InstrCommException from the reads yields false.
		try
		{
			if (enterAsciiMode())
			{
				// Clears pending input, such as streamed sample bytes, so the id reply is parsed
				// from fresh data.
				purgeReceiver();
				readCommandId();
				readCommandInstrument();
				exitAsciiMode();

			}
		}
		catch (InstrCommException e)
		{
			LOG.error("Could not send Id command", e);
			return false;
		}
		return true;
	}

	@Override
	public boolean isSupported()
	{
		return !description.getFirmwareType().equals(FirmwareType.UNKNOWN);
	}

	public String readFromLogger(String command, List<String> keys) throws InstrCommException
	{
		// Single-value read with no extra parameters.
		return readFromLogger(command, keys, NO_PARAMS);
	}

	/**
	 * Sends the query and parses one value from the first CRLF-terminated reply line. It does not
	 * switch modes itself; within this class it is only used while ASCII mode has already been
	 * entered.
	 */
	public String readFromLogger(String command, List<String> keys, Map<String, String> params) throws InstrCommException
	{
		String value;
		self_lock:
		synchronized (getCommandHandler())
		{
			var commandStr = getCommandHandler().getCommandString(command, keys, params);
			var response = getCommandHandler().readValueFromLogger(commandStr, command, "(.*)\r\n");
			value = getCommandHandler().parseValueFromResponse(commandStr, response);
		}
		return value;
	}

	@Override
	public void readStreamingData()
	{
		// Accumulates raw readings so that parsing and streamer delivery happen after the handler
		// lock is released.
		var streamingData = new ArrayList<AsnSample>();
		var moreReadingsAvailable = true;
		// The byte count per sample depends on whether the output format is calibrated binary, so
		// it must match the current DataFormat.
		var sampleSize = AsnDataParser.getSampleSize(description.getDataType().isCalBinary());

		self_lock:
		synchronized (getCommandHandler())
		{
			while (moreReadingsAvailable)
			{
				// A read that returns no data bytes ends the loop. Everything read before it is
				// kept, and the 20 ms pause between reads spaces the polling.
				var response = getCommandHandler().readFixedLengthByteArray(sampleSize);
				if (response.getDataBytes() != null)
				{
					streamingData.add(response);
				}
				else
				{
					moreReadingsAvailable = false;
				}
				try
				{
					TimeUnit.MILLISECONDS.sleep(20);
				}
				catch (InterruptedException e)
				{
					LOG.error(e.getMessage());
				}
			}
		}
		storeByteStream(streamingData);
	}

	@Override
	public String readValvePosition() throws InstrCommException
	{
		// On a communication error the failure is logged, the valve status in the description is
		// left unchanged and an empty string is returned.
		var response = "";
		try
		{
			response = readFromLogger("valve", List.of("position"));
			description.setValveStatus(ValveStatus.getStatus(response));
		}
		catch (InstrCommException e)
		{
			LOG.error("Could not read valve position", e);
		}
		return response;

	}

	@Override
	public void reboot() throws InstrCommException
	{
		// Holds the handler lock across entering ASCII mode, the short settle delay, the purge and
		// the reboot send. No reply is awaited and ASCII mode is not exited, since the instrument
		// restarts.
		self_lock: synchronized (getCommandHandler())
		{
			if (enterAsciiMode())
			{
				try
				{
					TimeUnit.MILLISECONDS.sleep(10);
					purgeReceiver();
					var commandStr = getCommandHandler().getCommandString("instrument", List.of("reboot"), NO_PARAMS);
					getCommandHandler().sendCommand(commandStr);
				}
				catch (InterruptedException e)
				{
					LOG.error("Could not reboot the instrument ", e);
				}
			}
		}
	}

	@Override
	public Sample sampleAllChannels() throws InstrCommException, InstrNotCalibratedException
	{
		// Single-shot sampling is not offered for this instrument; callers receive null.
		return null;
	}

	/**
	 * Calibration coefficients are set one by one
	 */
	@Override
	public boolean setCalibrationCoefficients(IL2Calibration calibration) throws InstrCommException
	{
		// Perform some basic parameter acceptance checks
		checkCorrectionChannelSettings(calibration);
		// Coefficients are written under the channel's label, not its numeric index.
		var channelLabel = getChannelLabel(calibration.getChannelIndex());

		// Four separate writes run in order, and && stops at the first one that fails, so a
		// partial failure can leave some groups written on the instrument while the local
		// calibration stays unflagged.
		if (setCalibrationInformation(channelLabel, calibration) && setCoreCoefficients(channelLabel, calibration)
				&& setCorrectionCoefficients(channelLabel, calibration)
				&& setCorrectionChannels(channelLabel, calibration, description.getChannelIndexLabelMap()))
		{
			// Flag the channel as calibrated, and update the description
			calibration.setIsCalibrated(true);
			// Channel indices are 1-based, so channel index 3 is stored in array slot 2.
			description.getChannels()[calibration.getChannelIndex() - 1].setCalibration(calibration);
			// Notify the client software of the change
			EventManager.async(new LoggerCalibrationChangedEvent(this, description.getSerialID()));
			return true;
		}
		return false;
	}

	@Override
	public void setLoggingEnabled(boolean enabled) throws InstrCommException
	{
		// Not used with Gen4
	}

	@Override
	public boolean setSerialConnectionSpeed(int baud) throws RBRIllegalArgumentException, InstrCommException
	{
		// The requested baud is ignored and 19200 is always recorded; no command is sent.
		description.setSerialConnectionSpeed(19200);
		return true;
	}

	@Override
	public boolean setTime(long now) throws RBRIllegalArgumentException, InstrCommException
	{
		// Time is returned as log time but not set
		return true;
	}

	/**
	 * @param syncType {@link ClockSync}
	 */
	@Override
	public boolean syncTime(ClockSync syncType) throws RBRIllegalArgumentException, InstrCommException
	{
		LOG.info("Sync time: " + syncType.name());
		// Records the sync type and a zero UTC offset locally only; the instrument clock is not
		// touched.
		description.setIsClockSync(syncType);
		description.getParameters().setOffsetFromUTC(0.0);
		return true;
	}

	@Override
	public int[] updateChannelStatus() throws InstrCommException
	{
		// Not used with Gen4
		return new int[0];
	}

	/**
	 * @param parameters L2 logger parameters
	 */
	@Override
	public void updateParameters(L2Parameters parameters) throws InstrCommException
	{
		// Not used with Gen4
	}

	@Override
	public boolean writeDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException
	{
		// Each step compares the new description with the current one and sends nothing when they
		// match.
		var uiDescription = (AsnDescription) newDescription;

		// detect what was actually updated and perform corresponding commands here
		if (setOutputFormat(uiDescription) && setConfigType(uiDescription) && resetValve(uiDescription) && setValvePosition(uiDescription))
			return true;

		return false;

	}

	@Override
	public boolean writeFactoryDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException
	{
		var uiDescription = (AsnDescription) newDescription;

		// factory description updated
		if (setInstrumentSerial(uiDescription) && setInstrumentPN(uiDescription) && setInstrumentModel(uiDescription) && setConfigType(uiDescription)
				&& setConfigType(uiDescription) && setPCBAs(uiDescription) && setDefaultCalibrations(uiDescription))
			return true;

		return false;
	}

	private SFChannel createSFChannel(L2RuskinChannel channel, PCBA pcba)
	{
		// With no matching PCBA, an empty SFPCBA is attached. The card address is the channel's
		// numeric address as a string.
		var sfpcba = pcba == null ? new SFPCBA() : new SFPCBA(ModuleType.typeFromString(pcba.getLabel()), pcba.getProductNumber(), pcba.getSerialNumber());
		var sfChannel = new SFChannel(channel);
		sfChannel.setCardAddress(String.valueOf(channel.getAddress()));
		sfChannel.setPCBA(sfpcba);
		return sfChannel;
	}

	/**
	 * Sends the raw enter frame without waiting for a reply, so success only means the bytes were
	 * handed to the handler. Any exception yields false. The nested synchronized is harmless
	 * because Java monitors are reentrant.
	 */
	private boolean enterAsciiMode()
	{
		try
		{
			synchronized (getCommandHandler())
			{
				getCommandHandler().sendCommand(ASN_INSTRUMENT_ENTER_ASCII_MODE);
				LOG.info("switch mode to ascii");
			}
		}
		catch (Exception e)
		{
			LOG.error("Cound not enter ascii mode : " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Leaves ASCII mode with the text command "instrument binarymode" rather than a raw frame.
	 * Success requires the reply to contain the command string that was sent, and any exception
	 * yields false.
	 */
	private boolean exitAsciiMode()
	{
		try
		{
			var commandStr = getCommandHandler().getCommandString("instrument", List.of("binarymode"), NO_PARAMS);
			var response = getCommandHandler().sendAndReceiveRegExpRBR(commandStr, "instrument", getCommandHandler().getGeneralTimeout(), "(.*)\r\n", 2);
			LOG.info(" RESPONSE: " + response);

			return response.contains(commandStr);
		}
		catch (Exception e)
		{
			LOG.error("Cound not exit ascii mode : " + e.getMessage());
			return false;
		}
	}

	private String getChannelLabel(int channelIndex)
	{
		return description.getChannel(channelIndex).getLabel();
	}

	/**
	 * Reads one channel's key/value map and builds a module from its address, its channel type and
	 * the instrument firmware. A map with "derived" equal to "on" produces a derived channel, and
	 * anything else produces a measured one.
	 */
	private ChannelAndModule readChannelAndModule(String label)
	{
		L2RuskinChannel channel;
		AbstractFEModule module = null;
		Map<String, String> map = new HashMap<>();
		try
		{
			map = readMapFromLogger("channel", List.of(label));

			final var channelType = ChannelCommand.getChannelType(map);
			module = com.jalrivio.ruskin.data.sensors.Module.get(
					Integer.parseInt(map.get("address")),
					Channel.get(channelType),
					description.getFirmwareType(),
					description.getFirmwareVersion().toString());

			if ("on".equals(map.get("derived")))
				channel = ChannelCommand.generateDerivedChannel(label, map, 0, module);

			else
				channel = ChannelCommand.generateMeasuredChannel(label, map, 0, module);

			module.getChannel().setIsEnabled(true);
			channel.setFeModuleType(module.getType().getTypeString());
		}
		catch (Throwable e)
		{
			channel = new L2RuskinChannel();
			channel.setKey(String.valueOf(Integer.parseInt(map.get("index"))) + ": " + channel.getName());
			channel.setIndex(Integer.parseInt(map.get("index")));
			channel.setChannelLabel(label);
		}
		return new ChannelAndModule(channel, module);
	}

	private List<String> readChannelList()
	{
		try
		{
			var map = readMapFromLogger("channel", List.of("list"));
			var channels = map.get("list");
			// The literal "none" means no channels are configured. A communication failure is also
			// treated as an empty list.
			if ("none".equals(channels))
				return Collections.emptyList();
			return Gen4Command.pipeDelimitedStringToList(channels);
		}
		catch (InstrCommException e)
		{
			return Collections.emptyList();
		}
	}

	/**
	 * Read all channels
	 */
	private void readChannels()
	{
		var channelLabels = readChannelList();
		if (channelLabels.isEmpty())
		{
			LOG.warn("zero channels detected ...");
			return;
		}
		List<L2RuskinChannel> channels = new ArrayList<>();
		List<AbstractFEModule> modules = new ArrayList<>();
		List<SFChannel> sfChannels = new ArrayList<>();
		for (var label : channelLabels)
		{
			var result = readChannelAndModule(label);
			final var channel = result.getChannel();

			var pcba = description.getPcbaList().stream().filter(p -> p.getLabel().equals(channel.getFeModuleType())).findFirst();
			var pcbaRecord = pcba.isPresent() ? pcba.get() : null;

			channels.add(channel);
			sfChannels.add(createSFChannel(channel, pcbaRecord));

			// Module firmware comes from the matched PCBA when there is one, otherwise from the
			// instrument-wide firmware string.
			result.getModule().setFirmware(pcbaRecord != null ? pcbaRecord.getFirmwareVersion().toString() : description.getFirmwareString());

			modules.add(result.getModule());
		}

		// The channel list, channel array, SF channels and configured modules are all replaced
		// together, so they stay index-aligned in label order.
		description.setChannels(channels);
		description.setChannels(channels.toArray(new L2RuskinChannel[channels.size()]));
		description.getSFDescription().setChannels(sfChannels);
		description.setConfiguredModules(modules.toArray(new AbstractFEModule[modules.size()]));
	}

	private void readCommandId() throws InstrCommException
	{
		// The id reply provides model, serial, firmware string and the numeric firmware type that
		// isSupported checks later.
		var parameters = readMapFromLogger("id");
		description.setModel(Model.getModel(parameters.get("model")));
		description.setSerialID(parameters.get("sn"));
		description.setFirmwareString(parameters.get("fwversion"));
		description.setFirmwareType(FirmwareType.getFirmwareType(Integer.parseInt(parameters.get("fwtype"))));
	}

	private void readCommandInstrument()
	{
		Map<String, String> parameters;
		try
		{
			// Only the part number is taken from this reply; a read failure is logged and leaves
			// the previous value.
			parameters = readMapFromLogger("instrument");
			description.setPartNumber(parameters.get("pn"));
		}
		catch (InstrCommException e)
		{
			LOG.error("Could not read instrument command", e);
		}

	}

	private String readConfigType()
	{
		var response = "";
		try
		{
			// On failure the error is logged, the config type is left unchanged and an empty
			// string is returned.
			response = readFromLogger("instrument", List.of("config"));
			description.setConfigType(ConfigType.stringToConfigType(response));
		}
		catch (InstrCommException e)
		{
			LOG.error("Could not read instrument config type", e);
		}
		return response;

	}

	private void readInstrumentSettings() throws InstrCommException
	{
		// The config type is read first because the valve position and offset are only queried for
		// BPR-zero configurations.
		readConfigType();
		readOutputFormatType();
		if (description.getConfigType().isBprZero())
		{
			readValvePosition();
			readValveOffset();
		}
	}

	private Map<String, String> readMapFromLogger(String command) throws InstrCommException
	{
		// Map read with no keys and no parameters.
		return readMapFromLogger(command, NO_KEYS, NO_PARAMS);
	}

	private Map<String, String> readMapFromLogger(String command, List<String> keys) throws InstrCommException
	{
		// Map read with keys and no parameters.
		return readMapFromLogger(command, keys, NO_PARAMS);
	}

	/**
	 * Generic read routine + parser for map based commands
	 */
	private Map<String, String> readMapFromLogger(String command, List<String> keys, Map<String, String> params) throws InstrCommException
	{
		Map<String, String> map;
		synchronized (getCommandHandler())
		{

			var commandStr = commandHandler.getCommandString(command, keys, params);
			var response = commandHandler.readValueFromLogger(commandStr, command, "(.*)\r\n");
			map = commandHandler.parseKeyValuesFromResponse(commandStr, response);
		}
		return map;
	}

	private String readOutputFormatType()
	{
		var response = "";
		try
		{
			// Queries "instrument outputformat datatype". If the read fails, the data type falls
			// back to ASN00, so the streaming sample size always has a format to go by.
			response = readFromLogger("instrument", List.of("outputformat", "datatype"));
			description.setDataType(DataFormat.stringToDataFormat(response));
		}
		catch (InstrCommException e)
		{
			LOG.error("Could not read instrument output format type", e);
			description.setDataType(DataFormat.ASN00);
		}
		return response;

	}

	private List<PCBA> readPcbas()
	{
		List<PCBA> pcbas = new ArrayList<>();
		try
		{
			// First reads the list of PCBA labels, then issues one detail query per label.
			var map = readMapFromLogger("pcba");

			// A missing or "none" list returns early and leaves the description's PCBA list as it
			// was.
			if (!map.containsKey("list") || "none".equals(map.get("list")))
				return Collections.emptyList();

			var labels = Gen4Command.pipeDelimitedStringToList(map.get("list"));

			for (var label : labels)
				pcbas.add(new PCBA(label, readMapFromLogger("pcba", List.of(label))));
		}
		catch (InstrCommException e)
		{
			// A failure part-way through keeps the PCBAs read so far, and that partial list is
			// still stored below.
			LOG.error("Could not read PCBA...");
		}
		description.setPcbaList(pcbas);
		return pcbas;
	}

	private void readValveOffset() throws InstrCommException
	{
		try
		{
			var response = readFromLogger("valve", List.of("offset"));
			// The offset is stored as the raw reply string, without parsing.
			description.setValveOffset(response);
		}
		catch (InstrCommException e)
		{
			LOG.error("Could not read valve offset", e);
		}
	}

	private boolean resetValve(AsnDescription newDescription) throws InstrCommException
	{

		// BPR configurations need no valve action, so they report success.
		if (description.getConfigType().isBpr())
			return true;

		if (newDescription.isResetValve())
		{
			try
			{
				// Only a write that reports failure aborts the reset. An exception is logged, and
				// the method then clears the flag and re-reads the offset anyway.
				var command = writeToLogger("valve", List.of("reset"));
				if (!command)
					return false;
			}
			catch (Exception e)
			{
				LOG.error("Could not reset valve ", e);
			}
			description.setResetValve(false);
			// The offset is re-read after the reset, which needs ASCII mode again because
			// writeToLogger returned to binary mode.
			if (enterAsciiMode())
				readValveOffset();
		}
		return true;
	}

	private boolean setCalibrationInformation(String channelLabel, IL2Calibration calibration) throws InstrCommException
	{
		// LinkedHashMap keeps offset, slope and datetime in insertion order when the parameters
		// are iterated into the command.
		var map = new LinkedHashMap<String, String>();

		var gen4Calibration = (IGen4Calibration) calibration;

		map.put("offset", Double.toString(gen4Calibration.getUserOffset()));
		map.put("slope", Double.toString(gen4Calibration.getUserSlope()));
		map.put("datetime", TimeUtils.formatInstantForLogger2(calibration.getCalibrationTime()));
		return writeToLogger("calibration", List.of(channelLabel), map);
	}

	private boolean setConfigType(AsnDescription newDescription) throws InstrCommException
	{
		// An unchanged config type is reported as success without sending anything.
		if (description.getConfigType().equals(newDescription.getConfigType()))
			return true;

		try
		{
			// Spaces are stripped from the config name, so a name such as "A B" is sent as "AB".
			// The local description is updated only after a confirmed write.
			var command = writeToLogger("instrument",
					Map.of("config", newDescription.getConfigType().getName().replace(" ", "")));
			if (!command)
				return false;
			description.setConfigType(newDescription.getConfigType());

		}
		catch (Exception e)
		{
			LOG.error("Could not set config type ", e);
			return false;
		}
		return true;

	}

	/**
	 * Set core coefficients for calibration
	 */
	private boolean setCoreCoefficients(String channelLabel, IL2Calibration calibration) throws InstrCommException
	{
		// Nothing to do!
		if (!calibration.hasC())
			return true;
		// Core coefficients are formatted with the naming scheme that belongs to this
		// calibration's type.
		return writeToLogger("calibration", List.of(channelLabel),
				CalibrationCommand.coefficientsToMap(CoefficientGroup.CORE, IGen4Calibration.namingOf(calibration), calibration));
	}

	/**
	 * Set correction channels calibration
	 */
	private boolean setCorrectionChannels(String channelLabel, IL2Calibration calibration, Map<Integer, String> channelLabelIndexMap) throws InstrCommException
	{
		// Nothing to write when the calibration has no correction channels.
		if (!calibration.hasN())
			return true;
		// The index-to-label map lets correction channels be sent by label instead of by numeric
		// index.
		return writeToLogger("calibration", List.of(channelLabel),
				CalibrationCommand.correctionChannelsToMap(IGen4Calibration.namingOf(calibration), calibration, channelLabelIndexMap));
	}

	/**
	 * Set correction coefficients calibration
	 */
	private boolean setCorrectionCoefficients(String channelLabel, IL2Calibration calibration) throws InstrCommException
	{
		// Nothing to do!
		if (!calibration.hasX())
			return true;

		return writeToLogger("calibration", List.of(channelLabel),
				CalibrationCommand.coefficientsToMap(CoefficientGroup.CORRECTION, IGen4Calibration.namingOf(calibration), calibration));
	}

	/**
	 * Limited to modules whose channel type is ASN temperature, BPR period pressure, BPR period
	 * temperature or 12 V ASN voltage. Each gets its default core coefficients copied into its own
	 * calibration, which is modified in place, and those coefficients are then written to the
	 * instrument.
	 */
	private boolean setDefaultCalibrations(AsnDescription uiDescription) throws InstrCommException
	{
		// Copy the default core coefficients into each module's calibration
		Consumer<List<AbstractFEModule>> consumer = (moduleList) ->
		{
			moduleList.forEach(
					m -> 
					{
						var moduleCal = getDefaultCalibration(m);
						// A module with no default calibration keeps its existing core
						// coefficients, and those are the ones written below.
						if (moduleCal != null)
						{
							var calibration = m.getChannel().getCalibration();
							calibration.setCoreCoefficients(moduleCal.getCoreCoefficients());
						}
					});
		};
		
		List<AbstractFEModule> modules = uiDescription.getConfiguredModulesAsList().stream()
				.filter(m -> m.getChannel().getTypeKey().equals(L2ChannelKeyEnum.TEMPERATURE_ASN.getKey())
							|| m.getChannel().getTypeKey().equals(L2ChannelKeyEnum.PERIOD_BPR_PRES.getKey())
							|| m.getChannel().getTypeKey().equals(L2ChannelKeyEnum.PERIOD_BPR_TEMP.getKey())
							|| m.getChannel().getTypeKey().equals(L2ChannelKeyEnum.VOLTAGE_12_12_ASN.getKey()))
				.collect(Collectors.toList());

		consumer.accept(modules);
		
		for (var module : modules)
		{
			// Stops at the first module whose write fails.
			if(!setCoreCoefficients(module.getChannel().getLabel(), module.getChannel().getCalibration()))
				return false;
		}
		
		return true;
	}

	private boolean setInstrumentModel(AsnDescription newDescription)
	{
		try
		{
			// A write that reports failure returns false. An exception is only logged and still
			// returns true.
			var command = writeToLogger("instrument", Map.of("model", newDescription.getModel().getUnicodeName()));
			if (!command)
				return false;
			description.setModel(newDescription.getModel());
		}
		catch (Exception e)
		{
			LOG.error("Could not write instrument model ", e);
		}

		return true;
	}

	private boolean setInstrumentPN(AsnDescription newDescription)
	{
		try
		{
			// Unlike setInstrumentModel, any exception here returns false.
			return writeToLogger("instrument", Map.of("pn", newDescription.getPartNumber()));
		}
		catch (Exception e)
		{
			LOG.error("Could not write instrument PN ", e);

		}
		return false;
	}

	private boolean setInstrumentSerial(AsnDescription newDescription)
	{
		try
		{
			return writeToLogger("instrument", Map.of("sn", newDescription.getSerialID()));
		}
		catch (Exception e)
		{
			LOG.error("Could not write serial number ", e);
		}
		return false;
	}

	private boolean setOutputFormat(AsnDescription newDescription) throws InstrCommException
	{
		if (description.getDataType().equals(newDescription.getDataType()))
			return true;

		try
		{
			// Sends the lower-cased data type name as the "datatype" parameter of "instrument
			// outputformat". The local data type changes only after a confirmed write.
			var command = writeToLogger("instrument",
					List.of("outputformat"),
					Map.of("datatype", newDescription.getDataType().toString().toLowerCase()));

			if (!command)
				return false;
			description.setDataType(newDescription.getDataType());

		}
		catch (Exception e)
		{
			LOG.error("Could not set data type in output format ", e);
			return false;
		}
		return true;
	}

	private boolean setPCBAs(AsnDescription newDescription)
	{
		try
		{
			// One write per PCBA, carrying its serial and product number, in list order. A failed
			// write stops the loop, but an InstrCommException is logged and the method still
			// returns true.
			for (var pcba : newDescription.getPcbaList())
			{
				var command = writeToLogger("pcba", List.of(pcba.getLabel()),
						Map.of("sn", pcba.getSerialNumber(), "pn", pcba.getProductNumber()));
				if (!command)
					return false;
			}
		}
		catch (InstrCommException e)
		{
			LOG.error("Could not write serial number ", e);
		}
		return true;
	}

	private void setPreConfiguredValues()
	{
		// Fixed streaming setup: continuous sampling at 20 Hz, where 1000 ms / 20 = 50 ms gives
		// the period and its limit. Output goes over RS-232 serial with USB streaming off, prompts
		// off, and a valve present.
		description.setEnableUponConfiguration(true);
		description.allowFastContinuous(true);
		description.setSamplingMode(SamplingMode.CONTINUOUS);
		description.setUserPeriodLimit(50);
		description.setLoggingSamplingPeriod(50L);
		description.setSupportedSamplingRates(new SubSecondPeriod[]
		{ SubSecondPeriod.TWENTY_HZ });
		description.setIsUSBStreamingEnabled(false);
		description.setIsRS232StreamingEnabled(true);
		description.allowSerialStreaming(true);
		description.setLink(Link.SERIAL.toString());
		description.setPromptEnabled(false);
		description.setHasValve(true);
		description.getSFDescription().setPartNumber(description.getPartNumber());
	}

	private boolean setValvePosition(AsnDescription newDescription) throws InstrCommException
	{

		// BPR configurations need no valve move; an unchanged status also returns true.
		if (description.getConfigType().isBpr())
			return true;

		if (description.getValveStatus().equals(newDescription.getValveStatus()))
			return true;

		try
		{
			synchronized (getCommandHandler())
			{
				// Sent as a raw binary frame, with no ASCII mode and no reply check. The
				// description is updated right after the send, and the offset is then re-read in
				// ASCII mode.
				final byte[] command = newDescription.getValveStatus().isAtmospheric() ? MOVE_VALVE_TO_ATMOSPHEIC_POSITION : MOVE_VALVE_TO_MARINE_POSITION;
				LOG.info("move valve position to " + newDescription.getValveStatus().getStatus());
				getCommandHandler().sendCommand(command);
				LOG.info("binary command sent to update valve position");
				description.setValveStatus(newDescription.getValveStatus());
				if (enterAsciiMode())
					readValveOffset();
			}
		}
		catch (Exception e)
		{
			LOG.error("Cound not send ascii command to update valve position : " + e.getMessage());
			return false;
		}
		return true;
	}

	private void storeByteStream(List<AsnSample> streamingData)
	{
		// vpos starts fresh on each call, so within a batch the first sample only seeds it and
		// cannot raise an event.
		Sample sample = null;
		double vpos = 0;
		var isFirstSample = true;
		for (final var reading : streamingData)
		{
			sample = AsnDataParser.parseIncomingData(reading, description.getDataType().isCalBinary());
			// Unparseable readings are skipped and never reach the streamer.
			if (sample == null)
				continue;
			else
			{
				if (description.getConfigType().isBprZero())
				{
					// reading 22 holds the valve position code
					if (!isFirstSample && vpos != sample.getReading(22))
					{
						final var valveStatus = ValveStatus.getStatusByCode((int) sample.getReading(22));
						description.setValveStatus(valveStatus);
						EventManager.async(new ValveStatusUpdatedEvent(getSerialID(), valveStatus));
					}
					vpos = sample.getReading(22);
					isFirstSample = false;
				}
				streamer.offerSample(sample);
			}
		}
	}

	private void storePcbaIntoModules()
	{
		// One supporting module per PCBA, built from its address, label type, firmware, product
		// number and serial. getSupportingModuleList filters this list later.
		final List<AbstractFEModule> modules = description.getPcbaList().stream()
				.map(pcba -> new com.jalrivio.ruskin.data.sensors.Module(
						pcba.getAddress(),
						ModuleType.typeFromString(pcba.getLabel()),
						pcba.getFirmwareVersion().toString(),
						pcba.getProductNumber(),
						pcba.getSerialNumber()))
				.collect(Collectors.toList());
		description.setSupportingModules(modules);
	}

	/**
	 * Generic write without values and parameters
	 */
	private boolean writeToLogger(String command, List<String> keys) throws InstrCommException
	{
		// Write with keys and no parameters.
		return writeToLogger(command, keys, NO_PARAMS);
	}

	/**
	 * Generic write
	 */
	private boolean writeToLogger(String command, List<String> keys, Map<String, String> params) throws InstrCommException
	{
		synchronized (getCommandHandler())
		{
			if (enterAsciiMode())
			{
				try
				{
					TimeUnit.MILLISECONDS.sleep(10);
				}
				catch (InterruptedException e)
				{
					LOG.error(e.getMessage());
				}

				purgeReceiver();

				var commandStr = getCommandHandler().getCommandString(command, keys, params);
				String response = getCommandHandler().sendAndReceiveRegExpRBR(commandStr, command, getCommandHandler().getGeneralTimeout(),
						"(.*)\r\n", 2);

				LOG.info(" RESPONSE: " + response);

				// exitAsciiMode is evaluated first, so binary mode is always requested again.
				// Success needs both a confirmed exit and a reply that contains the command word.
				return exitAsciiMode() && response.contains(command);
			}
		}
		return false;
	}

	/**
	 * Generic write without keys
	 */
	private boolean writeToLogger(String command, Map<String, String> params) throws InstrCommException
	{
		// Write with parameters and no keys.
		return writeToLogger(command, NO_KEYS, params);
	}

	@Override
	protected AsnCommandHandler getCommandHandler()
	{
		if (commandHandler == null)
		{
			// Built on first use from the transport's I/O.
			commandHandler = new AsnCommandHandler(getTransportIO());
		}
		return commandHandler;
	}

	@Override
	protected void logLoggerInformation()
	{
		// Builds the banner in one buffer so it goes to the instrument log as a single entry. An
		// unset Ruskin.fullversion property prints as "null".
		StringBuilder builder = new StringBuilder(4096);

		try
		{
			builder.append("\r\n");
			builder.append("^^^^^^^^^^^^^^^");
			builder.append(" FOUND INSTRUMENT: " + getTransportName());
			builder.append("^^^^^^^^^^^^^^^");
			builder.append("\r\n");

			builder.append("-- RUSKIN --" + "\r\n");
			builder.append(TAB + "VERSION: " + System.getProperty("Ruskin.fullversion") + "\r\n");

			builder.append("-- LOGGER --" + "\r\n");
			builder.append(TAB + "MODEL: " + description.getModelName() + "\r\n");
			builder.append(TAB + "SERIAL: " + description.getSerialID() + "\r\n");
			builder.append(TAB + "VERSION: " + description.getFirmwareString() + "\r\n");

			builder.append("^^^^^^^^^^^^^^^");
			builder.append(" END OF LOGGER INFORMATION ");
			builder.append("^^^^^^^^^^^^^^^");
			builder.append("\r\n");

			INSTRUMENT_LOG.info(builder.toString());
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage());
		}
	}

	@Override
	protected void readCalibrationInformation() throws InstrCommException
	{
		// Needs readChannels first. Each channel's calibration is read by label, and the
		// label/index map lets correction channels be resolved back to channel indices.
		var channelLabelIndexMap = description.getChannelLabelIndexMap();
		for (var channel : description.getChannels())
		{
			var map = readMapFromLogger("calibration", List.of(channel.getChannelLabel()));
			var calibration = CalibrationCommand.getCalibrationFromCoefficientMap(map, channel.getIndex(), channelLabelIndexMap);
			channel.setCalibration(calibration);
		}
	}

	@Override
	protected void readConnectionInformation() throws InstrCommException
	{
		// Do nothing
	}

	@Override
	protected synchronized void setup() throws InstrCommException
	{
		// isSupported depends on the firmware type stored by readCommandId; while it is UNKNOWN,
		// nothing is read.
		if (isSupported())
		{
			setPreConfiguredValues();
			if (enterAsciiMode())
			{
				// Order matters. PCBAs are read before channels because channels match against
				// them, channels before calibrations, the PCBA list before the modules built from
				// it, and settings last before returning to binary mode.
				purgeReceiver();
				readPcbas();
				readChannels();
				readCalibrationInformation();
				storePcbaIntoModules();
				readInstrumentSettings();
				exitAsciiMode();
			}
		}
	}
}
