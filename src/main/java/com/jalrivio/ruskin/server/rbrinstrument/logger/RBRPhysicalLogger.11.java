package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.StartCharacteristic;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/** This class handles the requests of the core software and translates each request
 * to the appropriate command to the instrument.
 */

public class RBRPhysicalLogger implements IRBRLogger, IProtocol {
	private static final Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);

	private final static String SUCCESS_TABLE_WRITE = Messages.RBRPhysicalLogger_SUCCESS_TABLE_WRITE;
	private final static String FAIL_TABLE_WRITE = Messages.RBRPhysicalLogger_FAIL_TABLE_WRITE;
	private final static String CHECKING_FOR_TRANSFERS_IN_PROGRESS = Messages.RBRPhysicalLogger_CHECKING_FOR_TRANSFERS_IN_PROGRESS;
	private final static String WRITING_TABLE = Messages.RBRPhysicalLogger_WRITING_TABLE;

	private Integer startCharacteristics = null;
	private Baudrates streamingBaud = Baudrates.BAUD_DEFAULT;
	private Boolean thresholdEnabled = null; //Set to Boolean to know when it has been set and disabled
	private Boolean thresholdingHysteresisEnabled = null; //Set to Boolean to know when it has been set and disabled
	private Boolean wavesEnabled = null; //Set to Boolean to know when it has been set and disabled
	private StringBuilder thresholdConfigString = new StringBuilder();
	private ITransport transport;
	private Map<Thresholding, Object> thresholdingParameter = new EnumMap<Thresholding, Object>(
			Thresholding.class);
	private Map<WaveConst, Object> wavesParameter = new EnumMap<WaveConst, Object>(
			WaveConst.class); // configuration set for waves sampling
	public RBRCommandHandler commandhandler;
	private Integer minimumIntegerSamplingPeriod;
	private Integer minimumIntegerSamplingPeriodWithPowerCycling;
	private Integer instrSamplePeriod; // as it is stored in the instrument

	/**
	 * The channels this instrument has
	 */
	protected String[] channels;
	protected Integer[] capabilities = null;

	private ICalibration[] calibration;

	//This boolean determines whether certain aspects of the program are behaving as if it's being used in a lab or the field
	private boolean isFactoryMode = false;

	// ==========================
	// Protocol specific settings
	// ==========================

	private IPortIO portIO;

	// ==========================================================
	// Metatable storage and meta table thread barrier variables
	// ==========================================================

	private ArrayList<String> metaTableRetrievalStatusMessages;
	private volatile boolean metatableActionComplete = false;


	// ////////////////////////////////////////////////////////////////////////
	// SetXX Methods
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public final synchronized void setLoggingSamplingPeriod(final Integer samplePeriod)
			throws InstrCommException, RBRIllegalArgumentException,
			InstrSettingFailedException {
		int spis = 0;
		LOG.info("Set Sample period Time: " + samplePeriod);

		commandhandler.command_K(RBRUtilities.convertIntegertoRBRSamplePeriodString(samplePeriod));

		spis = getLoggingSamplingPeriod();
		if (spis != samplePeriod) {
			throw new InstrSettingFailedException("Could not set sample period");
		}

		this.instrSamplePeriod = spis;
	}

	@Override
	public final synchronized void setLoggingStartTime(final long starttime) throws InstrCommException {
		LOG.info("setLoggingStarTime: " + starttime);
		commandhandler.command_L(RBRUtilities.convertLocalDateTimetoRBRString(starttime));
		LOG.warn("No verification that starttime was set correctly yet");
	}

	/**
	 * Sets the ASCII text meta table that has been read from a configuration file. Verifies the configuration
	 * by reading the table back from the instrument.
	 *
	 * @param table
	 * @throws InstrCommException
	 */
	protected void setMetaTable(String table, String channel) throws InstrCommException {
		String results = null;

		LOG.info(CHECKING_FOR_TRANSFERS_IN_PROGRESS);

		if (channel.length()<2)
			channel = '0' + channel;
		// Check for transfers in progress
		metaTableRetrievalStatusMessages.add(CHECKING_FOR_TRANSFERS_IN_PROGRESS);
		while ((results == null) || ((!results.equals("0000")) && (!results.equals("00" + channel)))) {
			results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2);
			this.metaTableRetrievalStatusMessages.add(parseX00Response("05", results));
			LOG.info("RESULTS: " + results);
		}

		//Send 05 with the channel as parameter
		String command = ("!X05" + channel);
		byte [] bytes = new byte [command.length()];
		for(int i =0; i<bytes.length; i++)
			bytes[i] = (byte) (command.charAt(i));

		LOG.info("Sending command: " + command);
		commandhandler.genericCommand(bytes, 1, 1, 0);

		table += "\u0003";

		table = table.replaceAll("\n", "\r\n");
		table = table.replaceAll("\r\r", "\r");

		//Calculate Checksum and append to output
		Byte checksumByte = 0;
		try {
			checksumByte = RBRUtilities.calculateChks(table);
			Integer checkSum = Integer.valueOf(checksumByte);
			if (checkSum < 0)
				checkSum += 256;
			table += RBRUtilities.toHexStringLeadingZeros(checkSum, 1);
		}
		catch (RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
		}

		// Convert string into byte array so that we can transmit it
		bytes = new byte[table.length()];
		for(int i =0; i<bytes.length; i++)
			bytes[i] = (byte) table.charAt(i);

		this.metaTableRetrievalStatusMessages.add(WRITING_TABLE);

		LOG.info("Sending table: " + "\r\n" + table);
		// Transmit the new meta table and the checksum

		commandhandler.genericCommand(bytes, 1, 1, 0);

		try {
			Thread.sleep(1500);
		} catch (InterruptedException e1) {
			LOG.error(e1.getMessage());
		}
		results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 1);
		LOG.info("RESULTS: " + results);
		while ((results == null) || ((!results.equals("0000")) && (!results.equals("00" + channel)))) {
			this.metaTableRetrievalStatusMessages.add(parseX00Response(command, results));
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LOG.error(e.getMessage());
			}
			results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2);
		}
		// Purge receiver before we do the verify. Otherwise we run the risk of
		// re-reading the old meta configuration.

		portIO.purgeReceiver();

		// Verify what was sent with what is stored in the instrument.
		String retrievedTable = getMetaTable(channel);
		String channelResponse = "00" + channel + "MTS\r\n";
		retrievedTable = retrievedTable.replace("0000MTS\r\n", "");
		retrievedTable = retrievedTable.replace(channelResponse, "");

		// Remove the trailing end-of-text character and checksum before comparing
		if (table.length() > 6)
			table = table.substring(0,table.length()-3);
		// If the content passes checks we are done
		Boolean suceeded = table.equals(retrievedTable);
		if (suceeded) {
			metaTableRetrievalStatusMessages.add(SUCCESS_TABLE_WRITE + "\r\n");
		} else {
			metaTableRetrievalStatusMessages.add(FAIL_TABLE_WRITE + "\r\n");
		}

		metatableActionComplete = true;
	}

	@Override
	public void setMinimulIntegerSamplingPeriod(final Integer minSamplingPeriod_) {
		minimumIntegerSamplingPeriod = minSamplingPeriod_;
	}


	/**
	 * Contains the minimum sampling period interval in seconds the instrument
	 * can take with the power being cycled between samples.
	 */
	@Override
	public void setMinimulIntegerSamplingPeriodWithPowerCycling(
			final Integer minSamplingPeriod_) {
		minimumIntegerSamplingPeriodWithPowerCycling = minSamplingPeriod_;
		commandhandler.setFetchTimeout((minSamplingPeriod_ + 2) * 1000);
	}

	@Override
	public synchronized void setNewStartCharacteristics() throws InstrCommIOException {
		String strNewStartChar = Integer.toHexString(startCharacteristics).toUpperCase(Locale.ENGLISH);
		while (strNewStartChar.length() < 8) {
			strNewStartChar = "0" + strNewStartChar;
		}
		LOG.info("Setting startcharacteristic: " + strNewStartChar);
		commandhandler.command_I1(strNewStartChar);
	}


	public final synchronized void setPowerAlwaysOn(final boolean ON_OFF) {
		setStartCharacteristicsBit(StartCharacteristic.POWER_ALWAYS_ON, ON_OFF);
	}

	@Override
	public void setPowerAlwaysOnEnabled(final boolean enable)
			throws InstrCapabilityUnsupportedException {
		if (capabilities[Caps.STARTCHAR.Address()] < 1) {
			throw new InstrCapabilityUnsupportedException(
					"Instrument does not support Auto-Power-On feature. CAP0F = "
							+ capabilities[Caps.STARTCHAR.Address()]);
		}
		setStartCharacteristicsBit(StartCharacteristic.POWER_ALWAYS_ON, enable);
	}

	@Override
	public final synchronized void setSamplingLEDEnabled(final boolean ON_OFF)
			throws InstrCapabilityUnsupportedException {
		if (capabilities[Caps.STARTCHAR.Address()] < 2) {
			throw new InstrCapabilityUnsupportedException(Caps.STARTCHAR.Alias());
		}
		setStartCharacteristicsBit(StartCharacteristic.SAMPLING_LED, ON_OFF);
	}

	@Override
	public final synchronized void setSerialDuringRealtimeEnabled(final boolean ON_OFF)
			throws InstrCapabilityUnsupportedException {

		if (isFactoryMode() && factoryIsCapableRealtime()){
			setStartCharacteristicsBit(StartCharacteristic.REALTIME_INC_SERIAL, ON_OFF);
		}
		else if (hasSerialDuringRealtime()) {
			setStartCharacteristicsBit(StartCharacteristic.REALTIME_INC_SERIAL, ON_OFF);
		} else {
			throw new InstrCapabilityUnsupportedException(
					"Instrument does not support serial number addition durning streaming.");
		}
	}

	protected synchronized void setSerialPortBaudRate(final Baudrates baud)
			throws IOException {
		if (transport instanceof RS232Transport) {
			((RS232Transport) transport).setBaud(baud.getBaud());
		} else {
			LOG.error("Cannot change baud of non-RS232 transport");
		}
	}

	protected void setStartCharacteristicsBit(
			final StartCharacteristic stFeature, final boolean bit) {
		LOG.debug("Set bit #[" + stFeature.getBitNo() + "] for: "
				+ stFeature.toString());
		if (bit == true) {
			startCharacteristics = RBRUtilities.setBit(startCharacteristics,
					stFeature.getBitNo());
		} else {
			startCharacteristics = RBRUtilities.clearBit(startCharacteristics,
					stFeature.getBitNo());
		}
		String strNewStartChar = Integer.toHexString(startCharacteristics)
				.toUpperCase(Locale.ENGLISH);
		while (strNewStartChar.length() < 8) {
			strNewStartChar = "0" + strNewStartChar;
		}
		LOG.debug("New Startcharacteristic: 0x"
				+ strNewStartChar
				+ " [b"
				+ Integer.toBinaryString(startCharacteristics).toUpperCase(
						Locale.ENGLISH) + "]");

	}

	@Override
	public final synchronized void setStreamingBaud(final Integer baud)
			throws InstrCapabilityUnsupportedException,
			RBRIllegalArgumentException {
		if (!hasStreaming()) {
			LOG.debug("The streaming feature is not supported by this instrument");
			throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
		}
		streamingBaud = Baudrates.baudToBaudrate(baud);
	}

	@Override
	public final synchronized void setStreamingEnabled(final boolean enabled)
			throws InstrCapabilityUnsupportedException, InstrCommException {
		if (capabilities[Caps.REALTIME.Address()] == 0) {
			LOG.debug("The streaming feature is not supported by this instrument");
			throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
		} else {
			if (enabled) {
				LOG.warn("ENABLING STREAMING");
				internalStreaming(streamingBaud);

			} else {
				LOG.warn("DISABLING STREAMING");
				internalStreaming(Baudrates.BAUD_DISABLED);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Thresholding
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public final synchronized void setThresholdingChannel(final Integer channel)
			throws InstrCapabilityUnsupportedException {

		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		thresholdingParameter.put(Thresholding.CHANNEL, channel);

	}

	@Override
	public final synchronized void setThresholdingEnabled(final boolean enable)
			throws InstrCapabilityException, RBRIllegalArgumentException,
			InstrCommException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}

		thresholdEnabled = enable;
		if (thresholdEnabled == true) {
			thresholdConfigString = new StringBuilder();
			String mode = ((Thresholding.MODES) thresholdingParameter
					.get(Thresholding.MODE)).getHexMode();

			if (mode.equals("00")) {
				throw new InstrCapabilityException("No thresholding mode choosen. Please choose a threshold mode before enabling the threshold feature.");
			} else if (thresholdingParameter.get(Thresholding.MODE) == Thresholding.MODES.UNDEFINED) {
				throw new InstrCapabilityException("Thresholding mode is undefined. Please choose a threshold mode before enabling the threshold feature.");
			}

			thresholdConfigString.append(mode);
			Integer ichannel = (Integer) thresholdingParameter
					.get(Thresholding.CHANNEL);

			thresholdConfigString.append(RBRUtilities.toHexStringLeadingZeros(
					ichannel, 1));
			// Append the polarity limit text of the threshold channel
			String thresCh = channels[ichannel];
			String hvalue = ChannelMap.getInstance().get(thresCh)
					.getPolarity().getLimitText();
			thresholdConfigString.append(hvalue);
			thresholdConfigString.append(RBRUtilities.toHexStringLeadingZeros(
					(Integer) thresholdingParameter.get(Thresholding.HLIMIT),
					3));
		}
	}

	@Override
	public final synchronized void setThresholdingHysteresisDurationInSamples(
			final long nSamples) throws InstrCapabilityUnsupportedException,  InstrSettingFailedException, RBRIllegalArgumentException,
			InstrCommException {
		if (!hasThresholding()) {
			LOG.error("This instrument does not support thresholding!");
			throw new InstrCapabilityUnsupportedException("thresholding");
		}

		getHighRateSamplingFrequency();
		getLoggingSamplingPeriod();

		if (nSamples > 65536) {
			LOG.error("Maximum Hysteresis Sample Count cannot exceed 65536.");
			throw new RBRIllegalArgumentException("Maximum Hysteresis Sample Count cannot exceed 65536.");
		}

		thresholdingParameter.put(Thresholding.HYSCOUNT, nSamples);
		// Hex string, least significant byte first, 2 bytes with leading zeros
		String instrParString = null;
		instrParString = RBRUtilities.toHexStringLSFirstLeadingZeros((int) nSamples, 2);
		commandhandler.command_IH(instrParString);
	}

	@Override
	public final void setThresholdingHysteresisEnabled(final boolean enable)
			 {
	
		thresholdingHysteresisEnabled = enable;
	}

	protected final synchronized void setThresholdingLimits(final Double lvalue,
			final Double hvalue) throws InstrCapabilityUnsupportedException, InstrNotCalibratedException,
			InstrCommException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		final Integer channelIndex = (Integer) thresholdingParameter
				.get(Thresholding.CHANNEL);
		final double[] coef = calibration[channelIndex].getCoefficients();

		Integer iLvalue = 0;
		Integer iHvalue = 0;
		Integer tmp = (Integer) thresholdingParameter.get(Thresholding.CHANNEL);

		// Temperature channels use their own raw value approximation
		if (channels[tmp].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
			iLvalue = RBRUtilities.succApproxTempRawValue(lvalue, coef);
			iHvalue = RBRUtilities.succApproxTempRawValue(hvalue, coef);
		} else if (channels[tmp].equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) {
			iLvalue = RBRUtilities.succApproxRinkoTempRawValue(lvalue, coef);
			iHvalue = RBRUtilities.succApproxRinkoTempRawValue(hvalue, coef);
		} else {
			iLvalue = RBRUtilities.succApproxGenericRawValue(lvalue, coef);
			iHvalue = RBRUtilities.succApproxGenericRawValue(hvalue, coef);
		}

		thresholdingParameter.put(Thresholding.HLIMIT, iHvalue);
		thresholdingParameter.put(Thresholding.LLIMIT, iLvalue);
	}

	protected final synchronized void setThresholdingMode(
			final Thresholding.MODES thresholdMode)
					throws InstrCapabilityUnsupportedException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		thresholdingParameter.put(Thresholding.MODE, thresholdMode);
	}

	/**
	 * Stores the power-save sampling period for thresholding operation.
	 * A period of 0 is rejected.
	 */
	@Override
	public final synchronized void setThresholdingSamplingPeriod(
			final long powerSaveSamplePeriod) throws InstrCapabilityUnsupportedException,
			InstrSettingFailedException, InstrCommException, RBRIllegalArgumentException {

		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		} else {
			if (powerSaveSamplePeriod != 0) {
				thresholdingParameter.put(Thresholding.POWERSAVESAMPLEPERIOD,
						powerSaveSamplePeriod);
			} else {
				throw new InstrSettingFailedException("Thresholding sampling period cannot be 0");
			}
		}
	}

	@Override
	public void setThresholdingValue(final Double value) throws InstrCapabilityUnsupportedException,
	InstrNotCalibratedException, InstrCommException {
		setThresholdingLimits(Double.valueOf(0), value);
		// It is only one value !
		// For CON and PSAVE set the low limit to 0 always
	}

	@Override
	public void setThresholdingWhenGreaterThan(final boolean isgreaterthan)
			throws InstrCapabilityUnsupportedException, InstrCommException {
		// The direction is reversed for all channels except temperature
		Integer channelIndex = (Integer) thresholdingParameter
				.get(Thresholding.CHANNEL);
		boolean on;
		if (!channels[channelIndex].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
			on = !isgreaterthan;
		} else {
			on = isgreaterthan;
		}
		if (this.getThresholdingSamplingPeriod() == 0) {
			// =========================
			// Continuous Sampling Mode
			// =========================
			if (on) {
				this.setThresholdingMode(Thresholding.MODES.CON_OUTSIDE_LO_HI);
			} else {
				this.setThresholdingMode(Thresholding.MODES.CON_BETWEEN_LO_HI);
			}
		} else {
			// ===========================
			// Powersave Thresholding Mode
			// ===========================
			if (on) {
				this.setThresholdingMode(Thresholding.MODES.PSAVE_OUTSIDE_LO_HI);
			} else {
				this.setThresholdingMode(Thresholding.MODES.PSAVE_BETWEEN_LO_HI);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Time
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public final synchronized void setTime(final long now, final boolean utc) throws InstrCommException, RBRIllegalArgumentException {
		LOG.info("setTime:  current "
				+ TimeUtils.formatInstantForLogger(getTime(), utc) + " new: "
				+ TimeUtils.formatInstantForLogger(now, utc));

		commandhandler.command_J(TimeUtils.formatInstantForLogger(now, utc));
		getTime();
	}

	public void setTransport(final ITransport transport) {
		this.transport = transport;
	}

	@Override
	public final void setWakeupFirst(final boolean wakeupfirst_) {
		boolean current = commandhandler.getWakeupFirst();
		if (current != wakeupfirst_)
			LOG.error("WAKEUP BEING SET: " + wakeupfirst_);

		commandhandler.setWakeupFirst(wakeupfirst_);

	}

	@Override
	public final void setWavesEnabled(final boolean enable)
			throws InstrCapabilityUnsupportedException, InstrSettingFailedException {
		if (!hasWaves()) {
			throw new InstrCapabilityUnsupportedException("waves");
		} else {
			wavesEnabled = enable;
		}
	}

	@Override
	public final void setWavesInstrumentHeight(final Double height)
			throws InstrCapabilityUnsupportedException, InstrSettingFailedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}
		if (height < 0) {
			LOG.error("The value for the height of logger is negative!");
			throw new InstrSettingFailedException("The value for the height of logger is negative.");
		} else {
			wavesParameter.put(WaveConst.LOGGER_HEIGHT, height);
		}
	}

	@Override
	public final void setWavesTideWaveSamplingFrequency(final Integer tideWaveSamplFreq)
			throws InstrCapabilityUnsupportedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}
		if ((tideWaveSamplFreq != 1) && (tideWaveSamplFreq != 2) && (tideWaveSamplFreq != 4)) {
			LOG.error("This instrument only supports wave sampling at 1Hz, 2Hz and 4Hz");
			throw new InstrCapabilityUnsupportedException(
					"Sampling frequency not supported. Instrument only supports 1Hz,2Hz and 4Hz sampling for waves");
		} else {
			wavesParameter.put(WaveConst.SAMPLE_FREQ_TIDE_WAVE, tideWaveSamplFreq);
		}
	}

}
