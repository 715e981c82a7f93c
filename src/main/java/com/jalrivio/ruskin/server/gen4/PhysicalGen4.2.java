package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogatedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogationFinishedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.DatasetStatus;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.data.gen4.InstrumentLog;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.dataset.EventMemoryInformation;
import com.jalrivio.ruskin.data.gen4.dataset.MemoryInformation;
import com.jalrivio.ruskin.data.gen4.dataset.MetadataMemoryInformation;
import com.jalrivio.ruskin.data.gen4.header.parser.Gen4HeaderParser;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.DatasetCommand;
import com.jalrivio.ruskin.server.gen4.command.GroupCommand;
import com.jalrivio.ruskin.server.gen4.command.InstrumentCommand;
import com.jalrivio.ruskin.server.gen4.command.PCBACommand;
import com.jalrivio.ruskin.server.gen4.command.ParametersCommand;
import com.jalrivio.ruskin.server.gen4.command.PauseCommand;
import com.jalrivio.ruskin.server.gen4.command.ResumeCommand;
import com.jalrivio.ruskin.server.gen4.command.ScheduleCommand;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLifecycle;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

public class PhysicalGen4 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument,
		TransportControlListener, CommandTransport, Gen4Commands {

	private static final Logger LOG = Logger.getLogger(PhysicalGen4.class);

	private static final List<String> NO_KEYS = Collections.emptyList();
	private static final Map<String, String> NO_PARAMS = Collections.emptyMap();

	private static final FirmwareVersion FIRST_FACTORY_ONLY_FIRMWARE_VERSION = FirmwareVersion.of("2.0.0");
	private static final Set<FirmwareType> FACTORY_ONLY_FIRMWARE_TYPES = EnumSet
			.of(FirmwareType.L4, FirmwareType.SL4, FirmwareType.SL4_1MB);

	/* ********************* VARIABLES ********************* */
	protected final InstrumentStreamer streamer = new InstrumentStreamer();
	protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();

	protected Gen4Description description;
	protected DataSampleParser dataSampleParser = new DataSampleParser();

	protected boolean expectResponseFromSetCommands = true;

	/* ******************************************************************************
	 *
	 * MEMORY INFO FOR A DATASET
	 *
	 ****************************************************************************** */
	private void initializeDatasetMemoryCounts(Dataset dataset) throws InstrCommException {
		String datasetLabel = dataset.getLabel();
		dataset.setMemoryInformation(DatasetCommand.readDatasetMemoryInfo(this, datasetLabel));

		// Generation 3.5 firmware reports only data counts per schedule, so event and metadata
		// memory are filled with zero counts to keep every schedule's MemoryInformation complete.
		if (getFirmwareType().isGeneration3_5()) {
			for (String scheduleLabel : dataset.getScheduleLabels()) {
				dataset.setScheduleMemoryInformation(
					scheduleLabel,
					new MemoryInformation(
						DatasetCommand.readScheduleDataInfo(this, datasetLabel, scheduleLabel),
						new EventMemoryInformation(0L, 0L),
						new MetadataMemoryInformation(0L)
				));
			}
		} else {
			for (String scheduleLabel : dataset.getScheduleLabels()) {
				dataset.setScheduleMemoryInformation(
					scheduleLabel,
					DatasetCommand.readScheduleMemoryInfo(this, datasetLabel, scheduleLabel)
				);
			}
		}
	}

	/* ********************* GEN4 - PhysicalInstrument INTERFACE ********************* */

	@Override
	public boolean isSupported() {
		FirmwareType firmwareType = description.getFirmwareType();

		// UNKNOWN is checked first so it is never treated as a supported non-factory type by the
		// membership test below.
		if (firmwareType.equals(FirmwareType.UNKNOWN)) {
			return false;
		}

		if (!FACTORY_ONLY_FIRMWARE_TYPES.contains(firmwareType)) {
			return true;
		} else if (!RuntimeOptions.hasFactoryRole() && !getFirmwareVersion().isOlderThan(FIRST_FACTORY_ONLY_FIRMWARE_VERSION)) {
			return false;
		}

		return true;
	}

	/**
	 * Pauses the instrument.
	 * 
	 * @throws InstrCommException
	 */
	@Override
	public InstrumentState pauseSampling() throws InstrCommException {
		// orElse evaluates its argument eagerly, so readInstrumentState() is sent to the
		// instrument even when the pause command already returned a state.
		return PauseCommand.write(this).orElse(readInstrumentState());
	}

	/**
	 * Purge the receiving buffer to the serial port.
	 */
	@Override
	public void purgeReceiver() {
		synchronized (getCommandHandler()) {
			getCommandHandler().purgeRX();
		}
	}

	/**
	 * Retrieves dataset labels from the instrument.
	 *
	 * @throws InstrCommException
	 */
	protected void readDatasetLabels() throws InstrCommException {
		if (!description.isStorageAllowed()) {
			LOG.info("Storage mode is disabled: cancelling read dataset request");
			return;
		}

		description.setMaxDatasetCount(DatasetCommand.readMaxDatasetCount(this));

		for (String datasetLabel : DatasetCommand.readDatasetLabels(this)) {
			Dataset dataset = new Dataset(datasetLabel);
			// Only OPEN is mapped from the status text; any other value leaves the Dataset at its
			// default status.
			String status = readFromLogger("dataset", List.of(datasetLabel, "status"), false);

			if (status.equalsIgnoreCase(DatasetStatus.OPEN.name())) {
				dataset.setStatus(DatasetStatus.OPEN);
			}

			EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), dataset));
		}
	}

	/**
	 * Read the datasets from the instrument.
	 *
	 * @throws InstrCommException
	 */
	public void readDatasets() throws InstrCommException {
		if (!description.isStorageAllowed()) {
			LOG.info("Storage mode is disabled: cancelling read dataset request");
			return;
		}

		description.setMaxDatasetCount(DatasetCommand.readMaxDatasetCount(this));

		for (String datasetLabel : DatasetCommand.readDatasetLabels(this)) {
			// Dot-prefixed labels are skipped here but still reported by readDatasetLabels, which
			// processes every label.
			if (datasetLabel.startsWith(".")) {
				continue; // exclude dot-prefixed labels when reading datasets from instrument
			}

			Dataset dataset = readDataset(datasetLabel);

			// no dataset returned: finish the interrogation early
			if (dataset == null) {
				EventManager.async(new DatasetInterrogationFinishedEvent(this, getSerialID()));
				return;
			}

			description.addDataset(dataset);
			// Every non-closed dataset overwrites the open dataset and thumbprint, so if several
			// are open the last one listed wins.
			if (!dataset.getStatus().isClosed()) {
				description.setOpenDataset(description.getDataset(datasetLabel));
				description.setDeploymentThumbprint(readDeploymentHash(datasetLabel));
			}
		}

		EventManager.async(new DatasetInterrogationFinishedEvent(this, getSerialID()));
	}

	/**
	 * Read the dataset deployment hash.
	 *
	 * @param datasetLabel
	 * @throws InstrCommException
	 */
	public int readDeploymentHash(String datasetLabel) throws InstrCommException {
		// Read just the start of the meta data to get the header including the deployment hash value if one is present.
		LOG.info(String.format("Reading %d meta bytes to retrieve deployment thumbprint", 256));
		int deploymentHash = 0;
		// try to read the deployment hash a few times before giving up
		int maxAttempts = 3;
		int attempts = 0;
		// Up to three reads are made; a result of 0 counts as "no hash" and triggers another try,
		// so an instrument without a thumbprint always costs all three downloads before 0 is
		// returned.
		do {
			try {
				// Only the first 256 bytes of the META stream are fetched, at most once per
				// attempt, with a 1000 timeout; the hash is expected to sit inside that header.
				char[] data = this.downloadCharArray(DownloadDatasetType.META, datasetLabel, null, 0, 256,
													 1000, description.getSerialConnectionSpeed());
				// Convert char array to byte array.
				byte[] processingBytes = new byte[data.length];
				// Each char is narrowed to its low 8 bits; the download delivers one byte per
				// char, so nothing meaningful is lost.
				for (int i = 0; i < data.length; i++) {
					processingBytes[i] = (byte) data[i];
				}
				// Read just the hash value from the header.
				deploymentHash = Gen4HeaderParser.readDeploymentHashFromHeader(processingBytes);
			} catch (InstrCommException instrCommException) {
				LOG.error("Deployment Thumbprint: Issue reading deployment hash: " + instrCommException.getMessage());
			}
		} while (deploymentHash == 0 && ++attempts < maxAttempts);
		if (deploymentHash == 0) {
			LOG.info("Deployment Thumbprint: Instrument has no deployment hash.");
		}
		return deploymentHash;
	}

	public InstrumentState readDeploymentStatus() throws InstrCommException {
		String status = readFromLogger("deployment", List.of("status"), false);
		lifecycle.setState(Gen4InstrumentState.getState(status));
		return lifecycle.getState();
	}

	/**
	 * Read the FE module configuration table.
	 *
	 * @param channelIndex
	 * @param location
	 * @return an FE module configuration table
	 */
	@Override
	public char[] readFEConfigurationTable(int channelIndex, int location) throws RBRErrorException {
		char[] table = null;
		try {
			synchronized (getCommandHandler()) {
				this.lockOff();
				String response = this.readDataFromFEModule(channelIndex, location);
				if (response == null) {
					LOG.error("No response to ranging table request");
					getCommandHandler().purgeRX();
					throw new RBRErrorException("No response to ranging table request");
				}
				// The hex response is turned into chars and a CRC16-CCITT is appended before the
				// table is returned to the caller.
				table = CRC16CCITT.addCRC(HexUtils.hexStringToCharArray(response));
			}
		}
		catch (InstrCommException e) {
			LOG.error(e.getMessage());
		}
		return table;
	}

	@Override
	public char[] readFixedLengthCharArrayFromRXBuffer(int numOfBytes, int timeout, boolean quiet){
		return this.getCommandHandler().readFixedLengthCharArrayFromRXBuffer(numOfBytes, timeout, quiet);
	}

	/**
	 * Read the logger data from a command.
	 *
	 * @param command
	 * @return string from the logger
	 */
	@Override
	public String readFromLogger(String command, boolean requiresLockOff) throws InstrCommException {
		return readFromLogger(command, NO_KEYS, NO_PARAMS, requiresLockOff);
	}

	/**
	 * Read the logger data from a command that contains keys.
	 *
	 * @param keys
	 * @return string from the logger
	 */
	@Override
	public String readFromLogger(String command, List<String> keys, boolean requiresLockOff) throws InstrCommException {
		return readFromLogger(command, keys, NO_PARAMS, requiresLockOff);
	}

	/**
	 * Read the logger data from a command that contains keys and parameters.
	 *
	 * @param keys
	 * @param params
	 * @return string from the logger
	 */
	@Override
	public String readFromLogger(String command, List<String> keys, Map<String, String> params, boolean requiresLockOff) throws InstrCommException {
		synchronized (getCommandHandler()) {
			// A failed lock-off aborts the command with an exception rather than sending it to an
			// instrument that may not accept it.
			if (requiresLockOff && !lockOff()) {
				throw new InstrCommException(String.format("Failed to send command %s", command));
			}

			String commandStr = getCommandHandler().getCommandString(command, keys, params);
			// The single-line pattern captures the first line of the response, up to its CRLF.
			String response = getCommandHandler().readValueFromLogger(commandStr, command, "(.*)\r\n");
			return getCommandHandler().parseValueFromResponse(commandStr, response);
		}
	}

	/**
	 * Read the logger data from a command that contains parameters.
	 *
	 * @param params
	 * @return string from the logger
	 */
	@Override
	public String readFromLogger(String command, Map<String, String> params, boolean requiresLockOff) throws InstrCommException {
		return readFromLogger(command, NO_KEYS, params, requiresLockOff);
	}

	/**
	 * Reads instrument dump values from the logger.
	 *
	 * @return an instrument dump
	 * @throws InstrCommException
	 */
	@Override
	public String readInstrumentDump() throws InstrCommException {
		return InstrumentCommand.readInstrumentDump(this).toString();
	}

	public String readInstrumentLog() throws InstrCommException {
		InstrumentLog log = InstrumentCommand.readInstrumentLog(this);
		return log.getLog();
	}

	public String readInstrumentLogErrors() throws InstrCommException {
		InstrumentLog log = InstrumentCommand.readInstrumentLogError(this);
		return log.getLog();
	}

	public String readInstrumentLogInfo() throws InstrCommException {
		InstrumentLog log = InstrumentCommand.readInstrumentLogInfo(this);
		return log.getLog();
	}

	public String readInstrumentLogWarnings() throws InstrCommException {
		InstrumentLog log = InstrumentCommand.readInstrumentLogWarning(this);
		return log.getLog();
	}

	public InstrumentState readInstrumentState() throws InstrCommException {
		return InstrumentCommand.readInstrumentState(this);
	}

	public String readLastInstrumentLog() throws InstrCommException {
		InstrumentLog log = InstrumentCommand.readInstrumentLogLast(this);
		return log.getLog();
	}

	/**
	 * Sets the instrument details.
	 *
	 * @throws InstrCommException
	 */
	@Override
	public void readLoggerDetails() throws InstrCommException {
		// Order matters: parameters are read first, and datasets last so the deployment and
		// open-dataset information is set after the rest of the description.
		readParameters();
		readCalibrationInformation();
		readMemoryInformation();
		readPowerInformation();
		readRemainingBatteryCapacity();
		readDeployment();
		readDatasets();
	}

	/**
	 * Read the logger data as a map from a command.
	 *
	 * @param command
	 * @return map from the logger
	 */
	@Override
	public Map<String, String> readMapFromLogger(String command, boolean requiresLockOff) throws InstrCommException {
		return readMapFromLogger(command, NO_KEYS, NO_PARAMS, requiresLockOff);
	}

	/**
	 * Read the logger data as a map from a command that contains keys.
	 *
	 * @param keys
	 * @return map from the logger
	 */
	@Override
	public Map<String, String> readMapFromLogger(String command, List<String> keys) throws InstrCommException {
		return readMapFromLogger(command, keys, false);
	}

	@Override
	public Map<String, String> readMapFromLogger(String command, List<String> keys, boolean requiresLockOff) throws InstrCommException {
		return readMapFromLogger(command, keys, NO_PARAMS, requiresLockOff);
	}

	/**
	 * Read the logger data as a map from a long running operation
	 *
	 * @param keys
	 * @return map from the logger
	 */
	@Override
	public Map<String, String> readMapFromLongRunningOperation(String command, List<String> keys, boolean requiresLockOff) throws InstrCommException {
		return readMapFromLongRunningOperation(command, keys, NO_PARAMS, requiresLockOff);
	}

	/**
	 * Read the logger data as a map from a command that contains keys and parameters.
	 *
	 * @param keys
	 * @param params
	 * @return map from the logger
	 */
	@Override
	public Map<String, String> readMapFromLogger(String command, List<String> keys, Map<String, String> params, boolean requiresLockOff) throws InstrCommException {
		// Waits for the host command transport outside the lock so a waiting caller does not hold
		// the command handler; the transport is then asserted again inside the lock because it may
		// have changed in between.
		awaitHostCommandTransport(command);
		synchronized (getCommandHandler()) {
			assertHostCommandTransport(command);
			if (requiresLockOff && !lockOff()) {
				throw new InstrCommException(String.format("Failed to send command %s", command));
			}
			String commandStr = getCommandHandler().getCommandString(command, keys, params);
			String response = getCommandHandler().readValueFromLogger(commandStr, command, "(.*)\r\n");
			return getCommandHandler().parseKeyValuesFromResponse(commandStr, response);
		}
	}

	@Override
	public Map<String, String> readMapFromLogger(String command, boolean requiresLockOff, int timeout, int attempts) throws InstrCommException {
		awaitHostCommandTransport(command);
		synchronized (getCommandHandler()) {
			assertHostCommandTransport(command);
			if (requiresLockOff && !lockOff()) {
				throw new InstrCommException(String.format("Failed to send command %s", command));
			}
			String commandStr = getCommandHandler().getCommandString(command, NO_KEYS, NO_PARAMS);
			String response = getCommandHandler().readValueFromLogger(commandStr, command, "(.*)\r\n", timeout, attempts);
			return getCommandHandler().parseKeyValuesFromResponse(commandStr, response);
		}
	}

	/**
	 * Read the logger data as a map from a long running command that contains keys and parameters.
	 *
	 * @param keys
	 * @param params
	 * @return map from the logger
	 */
	public Map<String, String> readMapFromLongRunningOperation(String command, List<String> keys, Map<String, String> params, boolean requiresLockOff) throws InstrCommException {
		awaitHostCommandTransport(command);
		synchronized (getCommandHandler()) {
			assertHostCommandTransport(command);
			if (requiresLockOff && !lockOff()) {
				throw new InstrCommException(String.format("Failed to send command %s", command));
			}
			String commandStr = getCommandHandler().getCommandString(command, keys, params);
			String response = getCommandHandler().readResponseFromLongRunningOperation(commandStr, command, "(.*)\r\n");
			return getCommandHandler().parseKeyValuesFromResponse(commandStr, response);
		}
	}

	/**
	 * Read the logger data as a map from a command that contains parameters.
	 *
	 * @param params
	 * @return map from the logger
	 */
	@Override
	public Map<String, String> readMapFromLogger(String command, Map<String, String> params, boolean requiresLockOff) throws InstrCommException {
		return readMapFromLogger(command, NO_KEYS, params, requiresLockOff);
	}

	/**
	 * Read the maximum groups count available from the attached instrument and inject it to description.
	 *
	 * @throws InstrCommException
	 */
	public void readMaxGroupCount() throws InstrCommException {
		description.getGroups().setMaxCount(GroupCommand.readMaxCount(this));
	}

	/**
	 * Read multiple lines of logger data from a command that contains keys and parameters.
	 *
	 * @param keys
	 * @param params
	 * @return string from the logger
	 */
	@Override
	public String readMultiLinesFromLogger(String command, List<String> keys, Map<String, String> params) throws InstrCommException {
		synchronized (getCommandHandler()) {
			String commandStr = getCommandHandler().getCommandString(command, keys, params);
			// The reluctant multi-line pattern captures everything up to, but not including, the
			// next "Ready" prompt.
			return getCommandHandler().readValueFromLogger(commandStr, command, "(?ms)(.*?(?=Ready))");
		}
	}

	/**
	 * Reads and store parameters from the instrument.
	 *
	 * @throws InstrCommException
	 */
	public void readParameters() throws InstrCommException {
		// The UTC offset is taken before reading parameters because setParameters replaces the
		// parameter object, which would otherwise lose the offset.
		double offsetFromUTC = getOffsetFromUTC();
		description.setParameters(ParametersCommand.read(this));
		description.getParameters().setOffsetFromUTC(offsetFromUTC);
	}

	/**
	 * Reads PCBA list from the instrument.
	 *
	 * @throws InstrCommException
	 */
	public void readPcbas() throws InstrCommException {
		description.setPcbas(PCBACommand.read(this));

		// the power supply is the product number of the PSU board, "none" if there is none
		Optional<PCBA> powerSupplyUnit = description.getPcbaList()
			.stream()
			.filter(pcba -> pcba.getLabel().equalsIgnoreCase("PSU"))
			.findFirst();
		// "none" marks an instrument without a PCBA labelled PSU; the label match ignores case,
		// and the first PSU found is used.
		description.setPowerSupply(powerSupplyUnit.isPresent() ? powerSupplyUnit.get().getProductNumber() : "none");
	}

	/**
	 * Reads the instrument external power settings.
	 */
	public void readPowerExternal() {
		InstrumentPower extPower = InstrumentCommand.readInstrumentPowerExternal(this);
		description.setPowerExternal(extPower);

		// External power is inferred from streaming support over RS-232 or USB, not from the power
		// settings just read.
		description.setHasExternalPower(description.hasRS232Streaming() || description.hasUSBStreaming());
	}

	/**
	 * Reads the instrument internal power settings.
	 */
	public void readPowerInternal() {
		InstrumentPower intPower = InstrumentCommand.readInstrumentPowerInternal(this);
		// A null internal power reading means no internal power; the stored internal power
		// settings are left unchanged.
		if (intPower == null) {
			description.setHasInternalPower(false);
			return;
		}

		description.setPowerInternal(intPower);

		// For customer Duraturo instruments whose reported cells are not a known Gen4 pack, the
		// description is forced to an XL4 carriage and the instrument is rewritten to match.
		if (correctsInternalBatteryPack(intPower)) {
			description.setHasInternalPower(true);
			description.setInternalBatteryCarriage(Carriage.XL4);

			correctInternalBatteryPackOnInstrument();
			return;
		}

		// Internal power counts as present only with at least one cell; the carriage is derived
		// from cell count and format.
		description.setHasInternalPower(intPower.getCellCount() > 0);
		description.setInternalBatteryCarriage(Carriage.getGen4Carriage(intPower.getCellCount(), intPower.getCellFormat()));
	}

	private boolean correctsInternalBatteryPack(InstrumentPower intPower) {
		// The model is checked for null before isDuraturo so a description without a model never
		// qualifies for correction.
		if (RuntimeOptions.isCustomer()
			&& description.getModel() != null
			&& description.getModel().isDuraturo()
			&& !Carriage.describesGen4Pack(intPower.getCellCount(), intPower.getCellFormat())
		) {
			return true;
		}
		return false;
	}

	private void correctInternalBatteryPackOnInstrument() {
		InstrumentPower corrected = description.getPowerInternal();
		// Capacity is recomputed for the carriage before it is written, so the instrument receives
		// the full capacity for XL4.
		corrected.refreshCapacityForCarriage();

		// Cell count and format are written before capacity; a failure in either step is logged
		// and the local description keeps the XL4 values anyway.
		try {
			// set correct cell count & format
			InstrumentCommand.writeInstrumentPowerCellCountAndCellFormat(
				this,
				Carriage.XL4.getCellCount(),
				Carriage.XL4.getBatteryFormFactor().name(),
				expectResponseFromSetCommands
			);

			// set full capacity
			InstrumentCommand.writeInstrumentPowerInternal(
				this,
				corrected,
				expectResponseFromSetCommands
			);

			LOG.warn(String.format(
				"Corrected the internal battery pack of instrument %s to %d %s cells, capacity %.0f",
				getSerialID(),
				Carriage.XL4.getCellCount(),
				Carriage.XL4.getBatteryFormFactor(),
				corrected.getCapacity()
			));
		} catch (InstrCommException e) {
			LOG.error("Failed to correct the internal battery pack on the instrument: " +  e.getMessage(), e);
		}
	}

	/**
	 * Reads and store the power source mode.
	 */
	public void readPowerSource() throws InstrCommException {
		description.setPowerSource(InstrumentCommand.readInstrumentPower(this).getSource());
	}

	/**
	 * Reads and store the power supply unit.
	 */
	public void readPowerSupply() {
		throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
	}

	/**
	 * Collects the streamed readings from the streaming buffer and the receive buffer and stores them.
	 */
	@Override
	public void readStreamingData() {
		// temporary storage for streamed data readings (likely to be multiple readings in buffer)
		List<String> streamingDataReadings = new ArrayList<>();

		// flag to continue/stop reading the newest incoming data
		boolean moreReadingsAvailable = true;
		// The receive expression is read once before locking and used for every read from the
		// receive buffer below.
		String receiveExpression = description.getOutputFormat().getReceiveExpression();

		// The command handler lock is taken before the streaming buffer lock; keeping that order
		// elsewhere avoids deadlock between the two.
		synchronized (getCommandHandler()) {
			// FIRST take data already held in the streaming buffer
			synchronized (getCommandHandler().getStreamingBuffer()) {
				// loop while we have data from buffered streaming
				while (getCommandHandler().getStreamingBuffer().size() > 0) {
					// avoid storing incoming streaming data if required, clearing streaming buffer
					if (streamer.isIgnoreStreamedData()) {
						getCommandHandler().getStreamingBuffer().clear();
						return; // nothing is to be stored
					}

					// take/remove the first element in the streaming buffer
					String newReading = getCommandHandler().getStreamingBuffer().removeFirst();
					if (newReading != null) {
						streamingDataReadings.add(newReading);
					}
				}
			}

			// SECOND read current incoming data from the Receive Buffer (if we are not downloading)
			if (!isDownloading()) {
				try {
					// Reading stops at the first null or empty result; a communication error also
					// ends the loop and keeps what was already collected.
					while (moreReadingsAvailable) {
						String data = getCommandHandler().readReceiveBuffer(receiveExpression);
						if (data != null && !data.isEmpty()) {
							streamingDataReadings.add(data);
						} else {
							moreReadingsAvailable = false;
						}
					}
				} catch (InstrCommException ignored) {
				}
			}
		}

		// THIRD store the collected readings
		storeStreamedData(streamingDataReadings);
	}

	/**
	 * Reboots the instrument.
	 *
	 * @throws InstrCommException
	 */
	@Override
	public void reboot() throws InstrCommException {
		InstrumentCommand.writeInstrumentReboot(this, expectResponseFromSetCommands);
		// After a reboot the key is discarded so it will not be reused with the restarted
		// instrument.
		throwAwayKey();
	}

	/**
	 * Resumes the instrument.
	 *
	 * @throws InstrCommException
	 */
	@Override
	public InstrumentState resumeSampling() throws InstrCommException {
		// As with pausing, readInstrumentState() runs before orElse decides, so a state query is
		// always issued after the resume command.
		return ResumeCommand.write(this).orElse(readInstrumentState());
	}

	/**
	 * Sample all available channels.
	 */
	@Override
	public synchronized Sample sampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
		String reading = pollAllChannelsFromLogger();

		// A null or empty poll result yields a null Sample rather than an exception.
		if (StringUtils.isNullOrEmpty(reading)) {
			return null;
		}

		// The connection time is set before parsing so parsed samples are timed against the latest
		// "now" date from the streamer.
		dataSampleParser.setConnectionTime(streamer.getLastNowDate());
		return dataSampleParser.parseIncomingData(
			reading,
			true,
			Arrays.asList(description.getChannels()),
			null,
			description.getGen4OutputFormat(),
			description.getParameters().getOffsetFromUTC(),
			streamer.isIgnoreStreamedData()
		);
	}

	/**
	 * Saves the available FAST sampling periods on the instrument.
	 *
	 * @throws InstrCommException
	 */
	public boolean setAvailableFastSamplingPeriods(Gen4Description uiDescription) throws InstrCommException {
		// The local description is updated only when the instrument accepts the new FAST periods,
		// so memory never shows periods the instrument rejected.
		if (!ScheduleCommand.updateAvailableFastPeriods(
			this,
			uiDescription.getSchedules().getAvailableFastPeriods(),
			expectResponseFromSetCommands)
		) {
			return false;
		}

		// reflect the change on memory
		description.getSchedules().setAvailableFastPeriods(
			uiDescription.getSchedules().getAvailableFastPeriods()
		);

		return true;
	}
}
