package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.AutorangingChannelLatency;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;
import java.util.EnumMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol {
	private final static Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);
	private Baudrates streamingBaud = Baudrates.BAUD_DEFAULT;

	/** transport used to communicate with the logger */
	private ITransport transport;

	/** thresholding variables */
	private Map<Thresholding, Object> thresholdingParameter = new EnumMap<Thresholding, Object>(
			Thresholding.class);
	private Map<WaveConst, Object> wavesParameter = new EnumMap<WaveConst, Object>(
			WaveConst.class);

	/** Translates operational commands into instrument level commands */
	public RBRCommandHandler commandhandler;

	/** Stores auto ranging information */
	private AutoRangingInfo[] autoranginginfo = null;

	/** streaming data buffers */
	private FixedLengthFIFO<Object[]> streamingBuffer;
	private FixedLengthFIFO<Object[]> streamingBatteryVoltageBuffer;
	private FixedLengthFIFO<Object[]> streamingWaveBurstBuffer;

	private String serialID;

	protected Integer numberOfChannels;
	protected String[] channels;
	protected Integer[] capabilities = null;

	private ICalibration[] calibration;
	protected long lastlivereadingtimestamp = System.currentTimeMillis();
	protected Object[] lastlivereading;
	protected Integer autoslowestchannelindex;
	protected int timetillsleep;
	protected Boolean iscalibrated;
	protected boolean hasGenericCard = false;
	private boolean isFactoryMode = false;
	private volatile boolean metatableActionComplete = false;

	/**
	 * Returns the next, new (ie not read before) sample from logger.
	 */
	@Override
	public synchronized Object[] getSampleAllChannels()
			throws InstrCommException, InstrNotCalibratedException {

		// Unboxing throws a NullPointerException if calibration state was never set, so it must be
		// assigned before sampling.
		if (!iscalibrated) {
			throw new InstrNotCalibratedException();
		}

		// Slot 0 holds the timestamp and slots 1..n hold the channel values, so the array is one
		// longer than the channel list.
		Object[] data = new Object[1 + channels.length];
		String tmp = null;

		// Generate sample via command_F asking for raw or engineering samples
		if (isEngineeringUnitsOutputEnabled() == false) {
			char[] tmp_char = commandhandler.command_F00_raw(numberOfChannels);

			// The single-byte checksum is checked before any slicing, so a corrupt frame is
			// rejected before its date or channel bytes are read.
			if (!RBRUtilities.checksum_check_SingleByte(tmp_char)) {
				throw new InstrCommNullReturnException(
						"Could not parse returned streaming binary data");
			}
			int q;
			try {
				// Pull out date
				char[] datehex = RBRUtilities.getSubCharArray(tmp_char, 6, 12);
				// Chars 6 to 12 hold the binary timestamp. It is stored as a decimal string of
				// epoch millis, the same form as the engineering branch, so callers see one
				// format.
				data[0] = Long.valueOf(
						RBRUtilities.convertRBRBinaryDateToDate(datehex))
						.toString();
			} catch (RBRIllegalArgumentException e1) {
				LOG.warn("Had trouble parsing the date: " + e1.getMessage());
				throw new InstrCommNullReturnException(
						"Could not parse serial output");
			}

			// Parse data response: three bytes per channel
			for (int i = 0; i < numberOfChannels; i++) {
				// Each channel value is three bytes, most significant first, after the 12-char
				// header. For example bytes 0x01 0x02 0x03 give 0x010203 = 66051. Every char must
				// be 0..255 or the shifts overlap.
				q = (tmp_char[12 + i * 3] << 16) + (tmp_char[13 + i * 3] << 8)
						+ (tmp_char[14 + i * 3]);
				data[i + 1] = Integer.valueOf(q);
			}
		} else {
			tmp = commandhandler.command_F00_engineering();

			// Take sample, split it
			String[] str = tmp.split(" ");
			// The reply must have at least a leading token and a date token. Values start at
			// str[2], and a short line for a non-generic card still fails below on the index.
			if (str.length < 2) {
				throw new InstrCommException(String.format(Locale.ENGLISH,
						"Tried to parse %s as a fetched sample", tmp));
			}

			// Pull out date - read as local time
			try {
				data[0] = Long.valueOf(
						RBRUtilities.convertRBRStringToDate(str[1], false))
						.toString();
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
			}

			// Generic cards return their values merged into one string
			if (hasGenericCard) {
				StringBuilder dataString = new StringBuilder();
				// Generic card values after the date are joined with single spaces into slot 1.
				// Slots 2..n stay null and are then filled with " ".
				for (int i = 2; i < str.length; i++) {
					if (str[i] == null) {
						dataString.append(" ");
					} else {
						dataString.append(str[i]);
					}
					if (i + 1 < str.length) {
						dataString.append(" ");
					}
				}
				data[1] = dataString.toString();
				for (int i = 0; i < data.length; i++) {
					if (data[i] == null) {
						data[i] = " ";
					}
				}
			} else {
				// Otherwise store data - starting from str[2]
				for (int i = 1; i <= channels.length; i++) {
					// The channel at index i comes from token i+1, because tokens 0 and 1 are the
					// leading token and the date.
					data[i] = Double.valueOf(str[i + 1]);
				}
			}
		}

		// Cached only after a successful parse, so a failed fetch leaves the previous live reading
		// in place.
		lastlivereadingtimestamp = System.currentTimeMillis();
		lastlivereading = data;
		return data;
	}

	@Override
	public final String getSerialID() {
		return serialID;
	}

	public final synchronized Integer getSlowestChannelIndex()
			throws RBRIllegalArgumentException {
		int chIndex;

		// If global is null, assume channel 1 is slowest
		if (autoslowestchannelindex == null) {
			chIndex = 1;
		} else {
			chIndex = autoslowestchannelindex;
		}

		// If this logger has autoranging channels, use them to set sampling
		// rates instead. Special case: if we have none on auto gain,
		// return 1.
		if (hasAutoranging()) {
			int GCD = 0;
			int ConvDelay = getInstrumentSampleConversionDelay();

			// If the starting channel switches gain but is not in automatic variable-gain mode,
			// fall back to channel 1 before the scan.
			if (autoranginginfo[chIndex - 1].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING
					&& autoranginginfo[chIndex - 1].getGainSwitchingMode() != AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
				chIndex = 1;
			}

			// Find channel with slowest sampling time in exising min period
			// calculation.
			for (int i = 0; i < channels.length; i++) {
				if (autoranginginfo[i].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING
						&& autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {

					// Get gain change delay
					try {
						GCD = AutorangingChannelLatency
								.getGainChangeDelay((channels[i])
										.toUpperCase(Locale.ENGLISH));
					} catch (RBRIllegalArgumentException e) {
						// An automatic gain channel with no known delay is an error, not a skip,
						// so the slowest channel is never understated.
						throw new RBRIllegalArgumentException(
								"Gain Change delay for autoraning channel "
										+ channels[i] + " not defined.");
					}

					// Each automatic gain channel costs 400 plus its gain change delay. The
					// channel with the largest cost above the conversion delay wins. For example,
					// a delay of 150 gives 550, which beats a conversion delay of 500.
					if (ConvDelay < (400 + GCD)) {
						ConvDelay = (400 + GCD);
						chIndex = i + 1;
					}
				}
			}
		}

		return chIndex;
	}

	/**
	 * Returns the last available streamed battery voltages if the date is null,
	 * or a differential buffer if a date is provided. ie a date of 'now' will
	 * return all new samples of the buffer (presumably an empty buffer).
	 */
	public final Object[] getStreamedBatteryVoltages(Long latestData) {
		// With no date, the whole buffer is returned. This copy is taken without holding the
		// buffer's lock.
		if (latestData == null) {
			LOG.debug("returning ENTIRE Battery Voltage Buffer");
			return streamingBatteryVoltageBuffer.toArray();
		}

		// guard against concurrent modifications of the FIFO
		synchronized (streamingBatteryVoltageBuffer) {
			ListIterator<Object[]> it = streamingBatteryVoltageBuffer
					.listIterator();
			int size = streamingBatteryVoltageBuffer.size();
			int index = size;
			// Entries are in time order with a Long timestamp in slot 0. The scan stops at the
			// first entry newer than latestData, and everything from there to the end is returned.
			while (it.hasNext()) {
				Long date = (Long) it.next()[0];
				if (date > latestData) {
					// previousIndex()+1 is the index of the entry just read, i.e. the first new
					// one.
					index = (it.previousIndex() + 1);
					break;
				}
			}
			// The index stays at size when no entry is newer, and that yields an empty array.
			if (index == size) {
				LOG.debug("no new battery volatges - returning nothing");
				return new Object[] {};
			} else {
				LOG.debug("returning date-limited buffer: " + latestData);
				return streamingBatteryVoltageBuffer.subList(index, size)
						.toArray();
			}
		}
	}

	@Override
	public final FixedLengthFIFO<Object[]> getStreamingBatteryVoltageBuffer() {
		return streamingBatteryVoltageBuffer;
	}

	@Override
	public final synchronized Integer getStreamingBaud()
			throws InstrCommException {
		// The rate is read from the instrument only when the cached value is null. It starts at
		// the default, so the query runs only after something clears it.
		if (streamingBaud == null) {
			streamingBaud = getStreamingBaud_internal();
		}
		return streamingBaud.getBaud();
	}

	protected final Baudrates getStreamingBaud_internal()
			throws InstrCommException {
		// Read IM and return
		String strRtBr = null;
		String subStrin;

		strRtBr = commandhandler.command_IM();

		// Now strip extra characters.
		subStrin = strRtBr.substring(0, 2);
		try {
			return Baudrates.hexStringToBaudrate(subStrin);
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
	}

	@Override
	public final FixedLengthFIFO<Object[]> getStreamingBuffer() {
		return streamingBuffer;
	}

	@Override
	public final FixedLengthFIFO<Object[]> getStreamingWaveBurstBuffer() {
		return streamingWaveBurstBuffer;
	}

	@Override
	public final synchronized Integer getThresholdingChannel()
			throws InstrCapabilityUnsupportedException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		// this should be modified of we ever support multiple channel
		return (Integer) thresholdingParameter.get(Thresholding.CHANNEL);
	}

	protected final synchronized Double getThresholdingHighLimit()
			throws InstrCapabilityUnsupportedException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		LOG.error("MISSING CODE!!");
		return 0.0;
	}

	@Override
	public final synchronized Long getThresholdingHysteresisDurationInSamples()
			throws InstrCommException, InstrCapabilityUnsupportedException,
			RBRIllegalArgumentException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}

		Long intHysteresisSampleCount = null;
		String instrResponse = commandhandler.command_IO();

		try {
			// The hysteresis count is hex with the least significant byte first, read from the IO
			// reply using the "HYS\r\n" marker.
			intHysteresisSampleCount = (long) RBRUtilities
					.hexStringLSFirstToInteger(instrResponse, "HYS\r\n");
		} catch (RBRIllegalArgumentException e) {
			throw e;
		}

		return intHysteresisSampleCount;
	}

	protected final synchronized Double getThresholdingLowLimit()
			throws InstrCapabilityUnsupportedException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}

		// this should be modified of we ever support multiple channel
		Double lowValue = (Double) thresholdingParameter
				.get(Thresholding.LLIMIT);
		return lowValue;
	}

	protected final synchronized String getThresholdingMode()
			throws InstrCapabilityUnsupportedException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		return ((Thresholding.MODES) (thresholdingParameter
				.get(Thresholding.MODE))).getModeString();
	}

	@Override
	public final synchronized Long getThresholdingSamplingPeriod()
			throws InstrCapabilityUnsupportedException, InstrCommException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}

		Long value = null;
		try {
			value = (long) RBRUtilities
					.convertRBRSampleRateStringtoDate(commandhandler
							.command_IP());
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
		return value;
	}

	/*
	 * @param channelndx
	 * 
	 * @return An array with two elements: - element [0] = low value - element
	 * [1] = high value
	 */
	@Override
	public final synchronized Double[] getThresholdingValidRange(
			Integer channelndx) throws InstrCapabilityUnsupportedException {
		if (!iscalibrated) {
			throw new InstrCapabilityUnsupportedException(
					"Instrument not calibrated, cannot calculate threshold limits.");
		}

		// Params
		double[] calCoeffs = null;
		// channelndx is a 0-based index into both calibration and channels.
		calCoeffs = calibration[(channelndx)].getCoefficients();

		double highValue;
		double lowValue;

		// Do thermistor channel calculation
		if (channels[channelndx].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {

			double x;
			highValue = 100.0; // Maximun on a PTT. Take care of this one.
			// A value just slightly under 1.0 keeps the calculation
			// computable. The value 1.0 gives "ln(1/x - 1) = -inf".

			x = 0.9999998807907033;
			x = Math.log((1 / x) - 1);

			lowValue = calCoeffs[0] + (calCoeffs[1] * x) + (calCoeffs[2] * x)
					* x + (calCoeffs[3] * x) * x * x;
			// The cubic gives 1/T in kelvin. Inverting and subtracting 273.15 gives degrees
			// Celsius.
			lowValue = (1 / lowValue) - 273.15;

		} else { // regular channels
			// Get channel type. Important, Due to the fact, that a sensor can
			// read
			// negative values the channel polarity has to be read and taken
			// into account
			String thresCh = channels[channelndx];
			ChannelType.Polarity pol = ChannelMap.getInstance().get(thresCh)
					.getPolarity();
			double hlimit = pol.getLimit();

			// The polarity limit is scaled to the 24-bit full scale 16777215 (2^24-1), so x lies
			// in the same normalised range the cubic calibration expects.
			double x = (hlimit / 16777215.0); // Max Rbr24bit number...

			// Special case for rinko
			if (channels[channelndx].equals(ChannelKeyEnum.RINKO_TEMPERATURE
					.getKey())) {
				hlimit = ChannelType.Polarity.THRESHOLDINGLIMIT.getLimit();
				x = (hlimit / 16777215.0); // Max Rbr24bit number...

				// The RINKO temperature channel uses five times the scaled
				// limit.
				x *= 5.0;
			}

			// Compute
			highValue = calCoeffs[0] + (calCoeffs[1] * x) + (calCoeffs[2] * x)
					* x + (calCoeffs[3] * x) * x * x;
			// With a raw count of 0 the cubic reduces to its constant term, so c0 is the low
			// limit.
			lowValue = calCoeffs[0];
		}

		// Both limits round up to two decimals. For example 12.341 becomes 12.35, and -3.456
		// becomes -3.45.
		highValue = Math.ceil(highValue * 100.0); // Snappy rounds up the high
													// and low-limit.
		highValue /= 100.0;
		lowValue = Math.ceil(lowValue * 100.0);
		lowValue /= 100.0;

		return new Double[] { lowValue, highValue };
	}

	@Override
	public Double getThresholdingValue()
			throws InstrCapabilityUnsupportedException {
		return getThresholdingLowLimit();
	}

	/**
	 * Adaptor method to isolate the moved thresholding responsibility from the
	 * GUI.
	 */
	@Override
	public boolean getThresholdingWhenGreaterThan()
			throws InstrCapabilityUnsupportedException {
		// OUTSIDE modes mean trigger above the limit, while DISABLED, UNDEFINED and BETWEEN modes
		// give false. Any other mode string throws.
		if (getThresholdingMode()
				.equals(Thresholding.MODES.DISABLED.getModeString())) {
			return false;
		} else if (getThresholdingMode().equals(
				Thresholding.MODES.UNDEFINED.getModeString())) {
			return false;
		} else if (getThresholdingMode().equals(
				Thresholding.MODES.CON_OUTSIDE_LO_HI.getModeString())) {
			return true;
		} else if (getThresholdingMode().equals(
				Thresholding.MODES.CON_BETWEEN_LO_HI.getModeString())) {
			return false;
		} else if (getThresholdingMode().equals(
				Thresholding.MODES.PSAVE_OUTSIDE_LO_HI.getModeString())) {
			return true;
		} else if (getThresholdingMode().equals(
				Thresholding.MODES.PSAVE_BETWEEN_LO_HI.getModeString())) {
			return false;
		} else {
			LOG.error("Illegal mode value: " + getThresholdingMode());
			throw new InstrCapabilityUnsupportedException("");
		}
	}

	@Override
	public final synchronized long getTime() throws InstrCommException {
		String instrString = null;
		try {
			// A comm failure is logged and rethrown unchanged. A parse failure is wrapped so
			// callers see only InstrCommException.
			instrString = commandhandler.command_B();
			return RBRUtilities.convertRBRStringToDate(instrString, false);
		} catch (InstrCommException e1) {
			LOG.warn(e1.getMessage());
			LOG.warn("This code might need to be maintained...");
			LOG.error("INSTRUMENT LOST");
			throw e1;
		} catch (RBRIllegalArgumentException e) {
			String msg = "Garbled response: " + instrString + " "
					+ e.getMessage();
			LOG.error(msg);

			throw new InstrCommException(msg);
		}
	}

	@Override
	public final int getTimeTillSleep() {
		return timetillsleep;
	}

	public ITransport getTransport() {
		return transport;
	}

	@Override
	public final boolean getWakeupFirst() {
		return commandhandler.getWakeupFirst();
	}

	@Override
	public final Double[] getWavesEstimatedBandwidthFrequencies(
			LoggerDescription id) throws RBRIllegalArgumentException {
		Double min_freq = null; // Minimal freq to do fft
		Double max_freq = null; // Maximal freq to do fft

		// read values
		Double instrHeight = (Double) id
				.read(LoggerDescriptionKey.WAVESINSTRUMENTHEIGHT);
		Double meanDepth = (Double) id
				.read(LoggerDescriptionKey.WAVESINSTRUMENTMEANDEPTH);
		Integer samplerRate = (Integer) id
				.read(LoggerDescriptionKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		Integer burstLen = (Integer) id.read(LoggerDescriptionKey.WAVESWAVEBURSTLENGTH);

		// The instrument must be at or below the surface. Depth below the surface, meanDepth minus
		// instrHeight, must not be negative.
		if (instrHeight > meanDepth) {
			throw new RBRIllegalArgumentException(
					"Instrument height can not be greater then mean depth of water");
		}

		// The lowest resolvable frequency is the sample rate divided by burst length. For example,
		// 4 Hz over 1024 samples gives about 0.0039 Hz.
		min_freq = (samplerRate.doubleValue() / burstLen.doubleValue());
		max_freq = Waves.waveFindMaxFreq(meanDepth.doubleValue(),
				meanDepth - instrHeight,
				burstLen.intValue(), samplerRate.intValue());

		return new Double[] { min_freq, max_freq };
	}

	@Override
	public final Double getWavesInstrumentHeight()
			throws InstrCapabilityUnsupportedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}

		// Parameters load lazily on first access. If the read fails, only a warning is logged and
		// null is returned.
		if (wavesParameter.isEmpty()) {
			try {
				readWavesParameters();
			} catch (InstrCommException e) {
				LOG.warn("Lost logger: " + e.getMessage());
			}
		}

		return (Double) wavesParameter.get(WaveConst.LOGGER_HEIGHT);
	}

	@Override
	public final Integer getWavesTideAndWaveSamplingFrequency()
			throws InstrCapabilityUnsupportedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}

		if (wavesParameter.isEmpty()) {
			try {
				readWavesParameters();
			} catch (InstrCommException e) {
				LOG.warn("Lost logger: " + e.getMessage());
			}
		}

		return (Integer) wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE);
	}

	@Override
	public final Integer getWavesWaveBurstLength()
			throws InstrCapabilityUnsupportedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}

		if (wavesParameter.isEmpty()) {

			try {
				readWavesParameters();
			} catch (InstrCommException e) {
				LOG.warn("Lost logger: " + e.getMessage());
			}
		}
		return (Integer) wavesParameter.get(WaveConst.WAVES_BURST_LENGTH);
	}

	@Override
	public final Integer getWavesWaveSamplingPeriod()
			throws InstrCapabilityUnsupportedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}

		if (wavesParameter.isEmpty()) {
			try {
				readWavesParameters();
			} catch (InstrCommException e) {
				LOG.warn("Lost logger: " + e.getMessage());
			}
		}

		return (Integer) wavesParameter.get(WaveConst.SAMPLING_PERIOD_WAVE);
	}

	@Override
	public final synchronized boolean has6HzProfiling() {
		if (capabilities[Caps.PROFILING.Address()] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Method that says if the instrument has autoranging channels
	 * 
	 * @return true if autoranging channels ar present - false if not
	 */
	@Override
	public final synchronized boolean hasAutoranging() {
		// In factory mode, autoranging is reported without looking at the per-channel info.
		if (isFactoryMode) {
			return true;
		}
		// Always scans 24 entries, so autoranginginfo must hold at least 24 elements whatever the
		// channel count.
		for (int x = 0; x < 24; x++) {
			if (autoranginginfo[x].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final synchronized boolean hasAveraging() {
		if (capabilities[Caps.BURST.Address()] > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean hasBatteryVoltage() {
		if (capabilities[Caps.BATTERY.Address()] > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean hasBatteryVoltageDuringRealtime() {
		// STARTCHAR is a level. 2 or more gives the LED, 4 or more gives battery voltage in
		// realtime, and 8 or more gives serial during realtime.
		if (capabilities[Caps.STARTCHAR.Address()] >= 4) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasChannelExtendedDataRange(Integer channel) {
		/* Todo: Write function. Is it needed ? */
		return false;
	}

	@Override
	public boolean hasChannelRangeSwitching(Integer channel) {
		/* Todo: Write function. Is it needed ? */
		return false;
	}

	@Override
	public boolean hasCondCorrCoefficients() throws InstrCommException {
		// Firmware below 0x08 on this capability cannot hold the coefficients, so the instrument
		// is not queried.
		if (capabilities[Caps.RSCOMM.Address()] < 0x08) {
			return false;
		}
		try {
			// Probing with a read. A null reply means the blade is unsupported, while other comm
			// errors propagate.
			commandhandler.command_R_CharArray("0600");
			return true;
		} catch (InstrCommNullReturnException e) {
			return false; // blade not supported
		} catch (InstrCommException e) {
			throw e;
		}
	}

	/**
	 * Returns true if engineering units are supported. Returns false if raw
	 * output only.
	 */
	@Override
	public final boolean hasEngineeringUnitsOutput() {

		if (capabilities[Caps.ENGUNITS.Address()] != 0) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean hasExternalPowerConnector() {
		if (capabilities[Caps.EXTPOWER.Address()] > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean hasHighRateSamplingFrequency() {
		if (capabilities[Caps.HI_RATE.Address()] > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean hasInhibitDataStorage() {
		return hasStreaming();
	}

	/**
	 * accessor method.
	 */
	@Override
	public boolean hasMetaTableActionCompleted() {
		return metatableActionComplete;
	}

	@Override
	public final synchronized boolean hasMinimumWinVersionRequired() {
		if (capabilities[Caps.WINDOWS.Address()] != 0) {
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean hasSamplingLED() {
		if (capabilities[Caps.STARTCHAR.Address()] >= 2) {
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean hasSerialDuringRealtime() {
		if (capabilities[Caps.STARTCHAR.Address()] >= 8) {
			return true;
		}
		return false;
	}
}
