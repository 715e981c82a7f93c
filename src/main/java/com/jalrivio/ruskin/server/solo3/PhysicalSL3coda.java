package com.jalrivio.ruskin.server.solo3;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2Utilities;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PhysicalSL3coda extends PhysicalSL3 {
	private static final Logger LOG = Logger.getLogger(PhysicalSL3coda.class);

	private static final int[] SERIAL_CONNECTIONS_SPEEDS = BaudUtility.DEFAULT_SENSOR_GEN2_BAUDS_ARRAY;

	protected long connectionTime = -1;

	protected boolean initializeConnectionTime = false;

	public PhysicalSL3coda(ITransport _transport, Map<String, String> id) {
		super(_transport, id);
		try {
			description.insertInternalBattery(Battery.NONE_AA);
			description.connectExternalPowerSource(Battery.OTHER);
		} catch (Exception e) {
		}
		description.setInternalBatteryCarriage(Carriage.EXTERNAL);
		description.setPowerScheme(PowerScheme.REGULAR);
		description.setSerialSupportedConnectionSpeeds(SERIAL_CONNECTIONS_SPEEDS);

		// no batery ports
		description.setInternalPowerCellCount(0);
	}

	private boolean changeBaudFirst(L2Description uiDescription) {
		// A period shorter than the baud rate can carry means the baud has to be raised before the
		// faster sampling is written.
		if (getMinimumSamplingSpeedForBaud() > getStreamingSampleRate(uiDescription)) {
			return true;
		}
		return false;
	}

	@Override
	protected Map<String, String> enable(String expression, L2DataFormat dataFormat) throws InstrCommException {
		Map<String, String> map;
		synchronized (getCommandHandler()) {
			lockOff();
			String response = getCommandHandler().sendEnableAndErase("(.*)\r\n",
					description.getDataFormat());
			map = getCommandHandler().parseKeyValuesFromResponse("enable", response);
		}
		return map;
	}

	@Override
	protected void enableInstrument() throws InstrCommException {
		// An already enabled logger is left as is, unless it is still erasing, in which case the
		// caller is told it is busy.
		if (lifecycle.getState().isEnabled()) {
			if (lifecycle.getState().isErasing()) {
				throw new InstrCommBusyException("Erasing memory");
			} else {
				return;
			}
		}
		// clear previous streaming buffer
		clearStreamingBuffer();
		// stop interrogation thread
		shutdownInterrogationThread();
		// The erasing flag is cleared on every exit path below, including the rethrow.
		lifecycle.setErasingMemory(true);
		// enable command needs to get confirmation of erasing memory
		try {
			synchronized (getCommandHandler()) {
				String response = getCommandHandler().sendEnableAndEraseWithStartTime("(.*)\r\n",
						TimeUtils.formatInstantForLogger2(epochToLogger(System.currentTimeMillis())));
				getCommandHandler().parseValueFromResponse("enable",
						response.substring(response.indexOf("enable")));
			}
		} catch (InstrumentWarning e) {
			LOG.info(getLoggingStateFromWarning(e));
		} catch (InstrCommParameterException e) {
			// ignore instrument enabled, thrown by coda instruments
			if (e.getExceptionCode() != 1) {
				lifecycle.setErasingMemory(false);
				// rethrow the exception when other than not enabled
				throw e;
			}
			LOG.info(getLoggingStateFromWarning(e));
		} catch (Throwable t) {
			LOG.error(t.getMessage());
			lifecycle.setErasingMemory(false);
			throw new InstrCommException(String.format("Failed to enable logger: %s", t.getMessage()));
		}

		lifecycle.setErasingMemory(false);
	}

	@Override
	public void enableStreaming(boolean enableStreaming) throws InstrCommException {
		synchronized (getCommandHandler()) {
			if (enableStreaming) {
				// Pending streamed data is dropped before streaming restarts, so no stale samples
				// are parsed with the new connection time.
				synchronized (getCommandHandler().getStreamingBuffer()) {
					while(getCommandHandler().getStreamingBuffer().size() > 0) {
						getCommandHandler().getStreamingBuffer().removeFirst();
					}
				}
			}
			getCommandHandler().purgeRX();

			if (enableStreaming) {
				// enable streaming on coda, clear last streamed time
				streamer.setLastNowDate(TimeUtils.getMinimumLoggerTime());
				initializeConnectionTime();
			}
		}
		boolean success = writeStateToLogger("stream", enableStreaming, expectResponseFromSetCommands);
		// If the write fails, the stored flag is set to the opposite of what was requested.
		description.setIsRS232StreamingEnabled(success ? enableStreaming : !enableStreaming);
	}

	@Override
	public boolean enterBSLMode(String fwVersion, String l2FlashString, int firmwareType) throws
			InstrCommException {
		switch (Link.getLink(description.getLink())) {
			case USB:
				return enterBSLMode("#bsl", getBSLMap(l2FlashString, firmwareType, fwVersion));
			case SERIAL:
				boolean enteredBSLMode = enterBSLMode("#sbsl", getBSLMap(l2FlashString, firmwareType, fwVersion));
				// when serial reset the connection
				if (enteredBSLMode) {
					// Entering the serial bootloader drops the serial connection, so the
					// instrument is marked lost.
					serverLoggerModel.instrumentLost();
				}
				return enteredBSLMode;
			default:
				break;
		}
		// Links other than USB and serial do not need the bootloader command.
		return true;
	}

	@Override
	public void eraseMemory() throws InstrCommException {
		try {
			readMapFromLogger("memclear", "(.*)\r\n", true, true);
		} finally {
			// Runs even when memclear fails, so the erasing state is never left set.
			lifecycle.setErasingMemory(false);
		}
	}

	private String getLoggingStateFromWarning(Exception e) {
		return parseLoggingStateFromWarning(e.getMessage()) ? "Instrument is enabled" : "Instrument failed to enable";
	}

	@Override
	public long getMemoryUsed(DownloadDatasetType type) throws InstrCommException {
		long value = 0;
  		// With a single data format there is one dataset, so the per-dataset query is skipped.
  		if (description.getSupportedDataFormats().length == 1) {
  			return getMemoryUsed();
  		}
  		Map<String, String> map = readMapFromLogger("meminfo", "dataset",type.getDataset(), "(.*)\r\n", false, true);
  		if (map.containsKey("used")) {
  			value = Long.parseLong(map.get("used").replace(" bytes", ""));
  		}
  		// Negative reported usage is reported as 0.
  		return value < 0 ? 0 : value;
	}

	@Override
	protected int getMemoryValue(final String key) throws InstrCommException {
		try {
			int value = 0;
			Map<String, String> map = readMapFromLogger("meminfo", key, "(.*)\r\n", false, true);

			if(map.get(key)==null){
				return 0;
			}
			value = Integer.parseInt(map.get(key));
			return value<0?0:value;
		} catch (InstrCommException e) {
			LOG.error("No response to meminfo " + key);
			return 0;
		}
	}

	private int getMinimumSamplingSpeedForBaud() {
		// About 10 bits are sent on the wire per byte. Example: 9600 baud gives 960 bytes per
		// second.
		int maxBytesPerSecond = getSerialConnectionSpeed() / 10;
		int bytesPerSample = description.getOutputFormat().getBytesPerSample(
				getStreamingChannelIndicesOrder(false).size());

		// Smallest period in ms the link can carry. Example: 960 B/s and 48 B per sample give 20
		// samples/s, so min = 50 ms. Once a sample is larger than the bytes per second, the period
		// is taken from the bytes directly.
		int samplesPerSecond = maxBytesPerSecond / bytesPerSample;
		int min = samplesPerSecond > 0 ? 1000 / samplesPerSecond
				: (int) Math.ceil(1000.0 * bytesPerSample / maxBytesPerSecond);

		SubSecondPeriod[] periods = description.getSupportedSamplingRates();
		// Scans from the end of the supported periods and returns the first one at or above min.
		// The result is never below the user period limit.
		for (int counter = periods.length - 1; counter >= 0; counter--) {

			if (periods[counter].getPeriod() >= min) {
				return Math.max(description.getUserPeriodLimit(), periods[counter].getPeriod());
			}
		}

		return Math.max(description.getUserPeriodLimit(), min);
	}

	private long getStreamingSampleRate(L2Description uiDescription) {
		long period;


		// For regime sampling the fastest regime period is used, capped at 1000 ms.
		if (uiDescription.getSamplingMode().isRegimeSampling()) {
			period = 1000;
			for (RegimeConfiguration regime : uiDescription.getRegimesSamplingSchedule().getRegimes()) {
				period = Math.min(period, regime.getSamplingPeriod());
			}
			return period;
		}

		switch (uiDescription.getSamplingMode()) {
		case CONTINUOUS:
		case BURST:
		case WAVE:
			period = uiDescription.getLoggingSamplingPeriod();
			break;
		case AVERAGE:
		case TIDE:
			period = uiDescription.getBurstingInterval();
			break;
		case DDSAMPLING:
			period = uiDescription.getDirectionalSamplingSchedule().getFastPeriod();
			break;
		default:
			period = 1000;
			break;
		}

		return period;
	}

	@Override
	public long getTime() throws InstrCommException {
		try {
			return super.getTime();
		} finally {
			// Runs in finally, so the connection time is reset even when reading the time fails.
			initializeConnectionTime();
		}
	}

	/**
	 * Initialize the connection time
	 *
	 * @throws InstrCommException
	 */
	public void initializeConnectionTime() throws InstrCommException {
		synchronized (getTransport()) {
			// minimum logger time ..  takes care of coda needing timestamp X seconds before the requested one
			connectionTime = System.currentTimeMillis() - (streamer.getLastNowDate() - TimeUtils.getMinimumLoggerTime());
		}
		// Clears the request set by setSampling, so writeDescriptionToLogger re-initializes only
		// after a sampling change.
		initializeConnectionTime = false;
	}

	/**
	 * Adjust the connection time in case the instrument went back after a reset
	 *
	 * @param connectionTime
	 *            Time at which the logger time was equal to 0. Used to convert currentLoggerTime to epoch time
	 * @param currentLoggerTime
	 *            Current logger time when the outcome is needed
	 * @param lastSampleDate
	 *            Time of the last streamed/fetched sample
	 * @param systemTime
	 *            Current system time
	 * @return The new connection time
	 */
	static long adjustConnectionTimeForRestart(final long connectionTime, final long currentLoggerTime,
			final long lastSampleDate, final long systemTime) {
		// Keeps the old connection time while the instrument clock is still at or past the last
		// sample. Example: connectionTime 1000, logger time 500, last sample 1400 gives 1500 >=
		// 1400, so 1000 is returned.
		if (connectionTime + currentLoggerTime >= lastSampleDate) {
			return connectionTime;
		}
		// The instrument clock went back, so epoch 0 of the logger is moved so that the current
		// logger time maps to now, and never at or before the last sample. Example: logger time
		// 100, last sample 5000, system time 4000 gives max(4000, 5001) - 100 = 4901.
		return Math.max(systemTime, lastSampleDate + 1) - currentLoggerTime;
	}

	@Override
	protected Sample parseIncomingData(String reading, boolean fetching) {

		long date = 0;
		Sample sample = null;
		int numChls = getStreamingChannelIndicesOrder(fetching).size();

		synchronized (getTransport()) {
			try {
				// parse the reading
				reading = reading.replaceFirst("Ready: ", "");
				String[] fields = null;
				L2OutputFormat outputFormat = description.getOutputFormat();
				
				if (!outputFormat.isOfExpectedStreamedFormat(reading, numChls)) {
					LOG.error("Streamed/Fetched data is not of expected format");
					return null;
				} else {
					switch (outputFormat) {
					case RAWTEXT01: // CAB
						fields = reading.split(" ");
						date = L2Utilities.convertRBRLogger2RAWTEXT01StringToDate(fields[0] + " " + fields[1]);
						break;
					case CALTEXT06: // SL3-coda
					case CALTEXT08: // SAT-coda
						fields = reading.split(", ");
						// date is milliseconds since first timestamp = 01-Jan-2000
						// calculate when timestamp = 0 occured
						long offset = Long.parseLong(fields[0]);

						long tempLastStreamedDate = TimeUtils.getMinimumLoggerTime() + offset;
						// Restart detection is for streaming only. Fetched samples reuse the
						// connection time as it stands.
						if (!fetching) {

							long adjustedConnectionTime = adjustConnectionTimeForRestart(connectionTime,
									offset, previousdatemillis, System.currentTimeMillis());

							if (adjustedConnectionTime != connectionTime) {
								LOG.warn(String.format("The streamed sample time went back %d ms. The instrument restarted.",
										previousdatemillis - (connectionTime + offset)));
								connectionTime = adjustedConnectionTime;
							}
						}

						date = connectionTime + offset;

						// Drop streamed sample if the previous timestamp does not make sense
						if (streamer.getLastStreamedSampleDate() != TimeUtils.getMinimumLoggerTime()
								&& tempLastStreamedDate - streamer.getLastStreamedSampleDate() > 4000000000L) {
							LOG.warn(String.format(
									"The streamed sample time stamp (%d) does not seem reasonable. Dropping sample.", offset));
							return null;
						}
						streamer.setLastStreamedSampleDate(tempLastStreamedDate);
						break;
					case ECOTEXT01:
						// srno pin na\t n1\t n2\t n3\t
						String dataReading = reading.split(" ")[2];

						fields = dataReading.split("\t");

						// date is the last sample date plus one sampling period
						date = streamer.getLastStreamedSampleDate()
								+ description.getLoggingSamplingPeriod();

						// For streaming, a date earlier than the previous sample is discarded so
						// dates do not go backwards.
						if (date < previousdatemillis && !fetching) {
							return null;
						}

						// set last sample received time
						streamer.setLastStreamedSampleDate(date);
						break;
					case ECOTEXT02:
						fields = reading.split("\t");
						date = TimeUtils.getCurrentTimeInMilli();
						if (date < previousdatemillis && !fetching) {
							return null;
						}
						streamer.setLastStreamedSampleDate(date);
						break;
					default:
						// TIMESTAMP, N1, N2, ...
						fields = reading.split(", ");
						date = L2Utilities.convertRBRLogger2RAWTEXT01StringToDate(fields[0]);
						break;
					}

					// CALTEXT06 is left out because its dates come from the connection time, which
					// is already restart-adjusted. Other streamed formats with a repeated or
					// earlier date are pushed forward by whole sampling periods.
					if (!fetching && !outputFormat.equals(L2OutputFormat.CALTEXT06)) {
						// if current date is lesser than or equal to previous date
						// add subsecond period to get next date
						if (date <= previousdatemillis) {
							// multiple counts consecutive repeated dates, so each repeat is placed
							// one more period after previousdatemillis. It is reset to 1 when a
							// later date arrives.
							date += SubSecondPeriod.getRate(description.getLoggingSamplingPeriod())
									.computeMillis(multiple);

							// increment the value for next use
							multiple++;
						} else {
							previousdatemillis = date;
							multiple = 1;
						}
					}

					// These formats already stored their own last streamed date in the switch
					// above.
					if (!outputFormat.equals(L2OutputFormat.CALTEXT06)
							&& !outputFormat.equals(L2OutputFormat.CALTEXT08)
							&& !outputFormat.equals(L2OutputFormat.ECOTEXT01)
							&& !outputFormat.equals(L2OutputFormat.ECOTEXT02)) {
						streamer.setLastStreamedSampleDate(date);
					}

					sample = new Sample(date);

					// Map columns of data file to ruskin sample object
					Double value;

					List<Integer> realtimeChannelIndices = description.getChannelRealtimeIndices(fetching);
					// process fields
					for (int i = 1; i <= Math.min(realtimeChannelIndices.size(), fields.length - 1); ++i) {
						int channelIndex = realtimeChannelIndices.get(i - 1);

						try {
							Sample s = sample;
							switch (description.getOutputFormat()) {
							case RAWTEXT01:
								// In RAWTEXT01 the timestamp takes two fields, date and time, so
								// values are shifted by one.
								value = Double.parseDouble(fields[i + 1]);
								break;
							case RAWTEXT02:
								value = Double.parseDouble(fields[i]);
								break;
							case CALTEXT02: // unit of measure attached to each value
								value = Double.parseDouble(fields[i].split(" ")[0]);
								break;
							case ECOTEXT01:
							case ECOTEXT02:
								// ECOTEXT fields alternate between a label and a value, so channel
								// i reads field 2i-1.
								value = Double.parseDouble(fields[(i * 2) - 1]);
								break;
							default:
								value = Double.parseDouble(fields[i]);
								break;
							}
							// put reading in sample object
							s.setReading(channelIndex, value);

						} catch (NumberFormatException e) {
							// real time responses can also return #............
							// when not calibrated
							if (fields[i].contains("#")) {
								sample.setError(channelIndex, L2Error.CHANNEL_NOT_CALIBRATED);
							} else if (fields[i].contains("Error")) {
								sample.setError(channelIndex,
										L2Error.getForInt(Integer.parseInt(fields[i].split(" ")[0].split("-")[1])));
							} else if (fields[i].contains("inf")) {
								sample.setError(channelIndex, L2Error.RUSKIN_OUT_OF_RANGE);
							} else if (fields[i].contains("nan")) {
								sample.setError(channelIndex, L2Error.DATA_NAN);
							} else {
								sample.setError(channelIndex, L2Error.RUSKIN_UNKNOWN);
								LOG.error("Could not parse position: " + i + " ***" + reading.trim() + "***");
							}
						}
					}
				}
			} catch (NumberFormatException e) {
				LOG.error(e.getMessage());
			}
		}

		// Samples are parsed but not returned while writeDescriptionToLogger is reconfiguring the
		// instrument.
		if (streamer.isIgnoreStreamedData()) {
			return null;
		}

		return sample;
	}

	@Override
	protected void readExternalDataDetails() throws InstrCommException {
		// stream,usb
		// Streams the most recent 10 samples contained in memory to
		// the USB port or disables this stream.
		// “showusb” shows if USB streaming is “on” or “off”.
		// stream,serial
		// Streams the most recent 10 samples contained in memory
		// to the serial port or disables the stream.
		// “showserial” shows if serial port streaming is “on” or “off”.
		readStreamUSBDetails();
		readStreamSerialDetails();
		readOutputFormatDetails();
	}

	@Override
	protected void readPowerInformation() throws InstrCommException {
		readPowerStatusInformation();
		readPowerExternal();
	}

	@Override
	public void setLoggingEnabled(boolean enable) throws InstrCommException {
		lockOff();
		// Lock is released before the logging state changes.
		super.setLoggingEnabled(enable);
		// changing the logging state may change the format on the coda, reread the memory format
		readMemoryFormatInformation();
	}

	@Override
	protected boolean setNewMemoryFormat(L2DataFormat memoryFormat) throws InstrCommException {

		// new memory format triggered, erase memory before we can switch format
		eraseMemory();

		// write the new format
		if (super.setNewMemoryFormat(memoryFormat)) {
			switchToNewMemoryType();
		}

		// Always reports success, even if the base write did not change the format.
		return true;
	}

	@Override
	protected boolean setSampling(L2Description uiDescription) throws InstrCommException {
		// base set sampling
		if (!super.setSampling(uiDescription)) {
			return false;
		}

		// once a new sampling is set,
		// we'll have to remember the new time stamp of the coda
		// once we start streaming again
		initializeConnectionTime = true;
		return true;
	}

	private void switchToNewMemoryType() throws InstrCommException {
		// re-read all details before we continue
		reboot(true);

		// relevant formats
		readMemoryFormatInformation();

		// switch to other memory details
		readMemoryInformation();

		// output formats
		readOutputFormat();

		// Logging is re-enabled if the logger was enabled, or if the new format is none.
		if ((description.getNewDataFormat().isNone() && !getInstrumentState().isEnabled()) || getInstrumentState().isEnabled()) {
			// enable the logger when it was enabled, or when the new format is none
			setLoggingEnabled(true);
		}
	}

	/**
	 * write description to the logger
	 *
	 * @param uiDescription
	 *            description containing details to be written to logger
	 */
	@Override
	public boolean writeDescriptionToLogger(final L2Description uiDescription)
			throws RBRIllegalArgumentException, InstrCommException {
		// if a new data memory format setup is required ... call the generic implementation
		if (!uiDescription.getNewDataFormat().isNone()) {
			// A pending memory format change goes through the generic path, not the streaming-only
			// setup below.
			return super.writeDescriptionToLogger(uiDescription);
		}

		boolean returnval = false;

		// only setup streamed samples
		streamer.setIgnoreStreamedData(true);
		try {

		// apply all settings
		if (setExternalPowerDetails(uiDescription) && setChannelDetails(uiDescription)
				&& ((changeBaudFirst(uiDescription))
				?
				setSerialDetails(uiDescription) && setSampling(uiDescription)
				:
				setSampling(uiDescription) && setSerialDetails(uiDescription)
				)
				&& setStreamingDetails(uiDescription)) {

			synchronized (getCommandHandler()) {
				// clear everything
				getCommandHandler().purgeRX();
				getCommandHandler().getStreamingBuffer().clear();
			}

			if (!description.getDataFormat().equals(uiDescription.getNewDataFormat())
					|| !description.getNewDataFormat().equals(uiDescription.getNewDataFormat())) {
				// when description differs indicate instrument does need reboot
				setNewMemoryFormat(uiDescription.getNewDataFormat());
			}

			try {
				// Waits 1 s after reconfiguring before a possible reboot.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LOG.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
			}

			// reboot when the instrument was not previously enables
			if (!getInstrumentState().isEnabled()) {
				reboot(true);
			}

			streamer.clearStreamingBuffer();

			// reset coda with minimum logger time
			// next streamed/fetched sample will set the timestamp to the current system time
			if (initializeConnectionTime) {
				streamer.setLastNowDate(TimeUtils.getMinimumLoggerTime());
				initializeConnectionTime();
			}
			// accept streamed data again
			streamer.setIgnoreStreamedData(false);

			// update the instrument state
			serverLoggerModel.getFSM().updateInstrumentState();

			setOutputFormat(uiDescription);

			returnval = true;
		}
		} finally {
			streamer.setIgnoreStreamedData(false);
		}

		return returnval;
	}
}
