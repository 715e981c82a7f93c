/*
 * Turns raw logger download chunks (header, events, data) into samples, per-channel error markers
 * and event markers, and writes them to the RSK database through inherited helpers. processChunk
 * and processChunks clear the per-chunk buffers and dispatch on chunk type: header chunks set up
 * the header parser, data chunks are split into fixed-width sample records, and event chunks into
 * 16-byte event records. Sample and event times both pass through the shared currentTimeCursor and
 * lastLoggerTime so that logger resets are laid onto one forward-running timeline. Data parsing
 * records the times where it jumped to a new day in resetEvents and sets firstLoggerTime, and
 * later event parsing reads both, so data chunks need to be parsed before event chunks. With wave
 * sampling on, every sample is stored as a burst sample and only the first sample at or after each
 * WAVE_START event is also stored as a regular sample.
 */
package com.jalrivio.ruskin.data.logger2.easyparse;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.L2ChannelErrorMarker;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2EventMarker;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.revg.header.L2RevGHeaderParser;
import com.jalrivio.ruskin.data.logger3.header.HeaderParser;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.factory.product.component.Device;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rsk.BinaryProcessor;
import com.jalrivio.ruskin.rsk.DownloadStatus;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;

public class EasyParseProcessRawRSKData extends BinaryProcessor implements IRSKEasyParseProcessRawData {

	private static final Logger LOG = Logger.getLogger(EasyParseProcessRawRSKData.class);
	/**
	 * Width of the timestamp field that opens every sample record and sits at offset 4 of every
	 * event record.
	 */
	protected static final int BYTESPERTIME = 8;

	/**
	 * Running total of rows reported inserted by insertSampleData; burst rows are not counted.
	 */
	protected int actualNumberOfSamples = 0;

	// time cursor is used to track expanding time domain. It advances to the
	// next day if the logger resets.
	protected List<Sample> binData = new ArrayList<>();
	/**
	 * Adjusted epoch time of the last sample or event placed on the timeline; zero means no sample
	 * has been placed since the first data chunk started.
	 */
	protected long currentTimeCursor;
	/**
	 * lastLoggerTime holds the previous unadjusted time so forward jumps can be measured;
	 * firstLoggerTime is captured from the first sample and becomes the starting cursor for event
	 * parsing.
	 */
	protected long firstLoggerTime, lastLoggerTime;
	// Bytes of an incomplete sample carried over to the next data chunk
	private byte leftovers[] = new byte[0];

	/**
	 * Each flag triggers one-time cursor setup for its chunk type, then stays false.
	 */
	protected boolean firstDataChunk = true;
	private boolean firstEventChunk = true;

	/**
	 * WAVE_START markers in the order their events were parsed.
	 */
	protected List<IL2Event> waveEvents = new ArrayList<>();
	/**
	 * Adjusted times where sample parsing moved to the next day; reset-type events take them
	 * first-in, first-out.
	 */
	protected List<Long> resetEvents = new ArrayList<>();
	/**
	 * Wave event the next regular sample must reach; null until events are parsed or once no later
	 * WAVE_START exists.
	 */
	protected IL2Event waveMarker;

	protected DownloadStatus downloadStatus;

	public EasyParseProcessRawRSKData(RskFile sqlManager, int contextId, DownloadProperties properties,
			int firmwareType, L2RuskinChannel[] chans, String model) {
		super(sqlManager, contextId, properties, firmwareType, chans, model, true);
	}

	public EasyParseProcessRawRSKData(RskFile sqlManager, int contextId, DownloadProperties properties,
			int firmwareType, String model) {
		super(sqlManager, contextId, properties, firmwareType, model, true);
	}
	
	/**
	 * @return the first wave start event after the current wave marker, or
	 *         null if there is none
	 */
	protected IL2Event getNextWaveMarker() {
		// Returns the first listed marker later than the current one; with no current marker the
		// first list entry is returned.
		for (IL2Event marker : waveEvents) {
			if (waveMarker == null || marker.getTime() > waveMarker.getTime()) {
				return marker;
			}
		}
		return null;
	}

	// ------------------ Getters/Setters -------------
	@Override
	public int getNumberOfSamplesStored() {
		return actualNumberOfSamples;
	}
	// ------------------------------------------------

	public boolean isFirstEventChunk() {
		return firstEventChunk;
	}

	private boolean isWaveSampling() {
		return headerParser.isWavesEnabled();
	}

	public void setFirstEventChunk(boolean firstEventChunk) {
		this.firstEventChunk = firstEventChunk;
	}

	/**
	 * Example with 3 stored channels: each record is 3*4+8 = 20 bytes, so 7 leftover bytes plus a
	 * 100-byte chunk make 107 bytes, giving 5 samples and 7 bytes kept for the next call.
	 */
	protected void parseDataChunk(int contextId, byte[] byteArray) {
		timer2.start();
		timer.start();
		/*
		 * Prepend the bytes left over from the previous chunk and keep any
		 * incomplete trailing sample for the next one. Nothing is kept when
		 * the data divides evenly into samples.
		 */
		int bytesPerSample = storedChannelIndices.length * 4 + BYTESPERTIME;
		byte[] byteArrayWithLeftovers = new byte[byteArray.length + leftovers.length];
		System.arraycopy(leftovers, 0, byteArrayWithLeftovers, 0, leftovers.length);
		System.arraycopy(byteArray, 0, byteArrayWithLeftovers, leftovers.length, byteArray.length);

		if (byteArrayWithLeftovers.length % bytesPerSample != 0) {
			leftovers = new byte[byteArrayWithLeftovers.length % bytesPerSample];
			System.arraycopy(byteArrayWithLeftovers, byteArrayWithLeftovers.length - leftovers.length, leftovers, 0,
					leftovers.length);
		} else {
			leftovers = new byte[0];
		}

		byte[] timeByteArray;
		byte[] dataByteArray;

		int numberOfSamples = byteArrayWithLeftovers.length / bytesPerSample;

		for (int i = 0; i < numberOfSamples; i++) {
			timeByteArray = new byte[BYTESPERTIME];
			System.arraycopy(byteArrayWithLeftovers, i * bytesPerSample, timeByteArray, 0, BYTESPERTIME);

			// Logger time is converted to epoch first, then adjusted for resets, which also moves
			// the shared cursor.
			long sampleTime = getAdjustedSampleTime(loggerToEpoch(L2HexUtilities.byteArray2Long(timeByteArray)));

			// Records past MAX_LOGGER_TIME are logged and dropped, and do not advance sampleCount.
			if (sampleTime <= TimeUtils.MAX_LOGGER_TIME) {
				sampleCount++;
				Sample sd = new Sample(sampleTime);

				for (int j = 0; j < storedChannelIndices.length; j++) {
					dataByteArray = new byte[4];
					System.arraycopy(byteArrayWithLeftovers, i * bytesPerSample + BYTESPERTIME + j * 4, dataByteArray, 0,
							4);

					int sample = L2HexUtilities.byteArrayToInt(dataByteArray);

					// error
					if (((sample >> 16) & 0x0000FFFF) == 0x0000FF81) {

						// An upper half of 0xFF81 marks an error word whose lower 16 bits hold the
						// code; unknown codes add no marker, but the reading still becomes NaN.
						L2Error event = L2Error.getForInt(sample & 0x0000FFFF);
						if (event != null) {
							L2ChannelErrorMarker error = new L2ChannelErrorMarker(sampleTime, event, sampleCount, storedChannelIndices[j]);
							error.setUnknownErrorCode(event.getHexValue());
							errors.add(error);
						}
						sd.setReading(storedChannelIndices[j], Double.NaN);
					} else {
						// Non-error words are the same four bytes read as a float.
						float f = L2HexUtilities.byteArrayToFloat(dataByteArray);
						sd.setReading(storedChannelIndices[j], (double) f);
					}
				}

				// In wave mode a sample reaching the current marker is also stored as a regular
				// sample, and the marker moves on, so each wave contributes one regular sample.
				if (isWaveSampling()) {
					burstSampleData.add(sd);
					if (waveMarker != null && sd.getTimestamp() >= waveMarker.getTime()) {
						sampleData.add(sd);
						waveMarker = getNextWaveMarker();
					}
				} else {
					sampleData.add(sd);
				}
			} else {
				LOG.error(String.format("Bad sample rejected: timestamp = %d", sampleTime));
			}
		}

		timer.stop();
		LOG.info("Parsed chunk: samples = " + sampleData.size() + ", errors = " + errors.size() + ", events = "
				+ events.size() + "[" + timer.getElapsedMillis() + "ms]");

		// Buffers are flushed per chunk; processChunk and processChunks clear them before the next
		// chunk.
		writeSamplesToDB(contextId, 1);
		writeErrorsToDB(contextId, errors);
		writeEventsToDB(contextId, events);

		timer2.stop();
		LOG.info("Total chunk processing/writing time [" + timer2.getElapsedMillis() + "ms]");
	}

	/**
	 * Example with cursor and lastLoggerTime at 5000: a time of 4500 is off by under 1000 ms and
	 * becomes 5010; a time of 1000 is a reset and jumps to the next day boundary; after that
	 * reset, a time of 2000 lies 1000 past lastLoggerTime and lands 1000 ms after the cursor.
	 */
	protected long getAdjustedSampleTime(long epochTime) {
		long epochSampleTime = 0;

		if (epochTime <= currentTimeCursor) {
			if (epochTime <= lastLoggerTime) {
				// Handle logger reset
				long loggerResetOffset = lastLoggerTime - epochTime;
				if (loggerResetOffset < 1000) {
					epochTime = currentTimeCursor + 10;
					epochSampleTime = epochTime;
				} else {
					epochSampleTime = advanceTimeLine();
					resetEvents.add(epochSampleTime);
				}
			} else {
				// Logger time moved forward; advance the cursor by the same amount
				long jump = epochTime - lastLoggerTime;
				epochSampleTime = currentTimeCursor + jump;
			}
		} else {
			// No foul - use the time we are given
			epochSampleTime = epochTime;
		}
		// Update lastLoggerTime for next pass.
		lastLoggerTime = epochTime;

		// processChunks sets the cursor to zero before the first data chunk, so the first sample
		// falls through to the unadjusted branch and fixes firstLoggerTime.
		if (currentTimeCursor == 0) {
			firstLoggerTime = epochTime;
		}

		// Update time cursor so that subsequent samples parse correctly
		currentTimeCursor = epochSampleTime;
		return epochSampleTime;
	}

	// Advance currentTimeCursor to the next whole day (next 00:00:00.000) in
	// logger time and return it in epoch time.
	private long advanceTimeLine() {
		long loggerTime = epochToLogger(currentTimeCursor);
		// Example: logger time 90,000,000 ms leaves 3,600,000 past midnight, so the day starts at
		// 86,400,000 and the result is 172,800,000 in logger time, converted back to epoch.
		long onDate = loggerTime - (loggerTime % 86400000L);
		return loggerToEpoch(onDate + 86400000L);
	}

	/**
	 * All payloads are joined and parsed in one pass, so the leftover handling covers the whole
	 * batch at once.
	 */
	protected void parseDataChunks(int contextId, List<ChunkData> byteArray) {
		int size = 0;
		for (ChunkData aDataChunk : byteArray) {
			size = size + aDataChunk.getData().length;
		}

		byte[] byteArraySet = new byte[size];
		int trackerIndex = 0;
		for (ChunkData aDataChunk : byteArray) {
			System.arraycopy(aDataChunk.getData(), 0, byteArraySet, trackerIndex, aDataChunk.getData().length);
			trackerIndex += aDataChunk.getData().length;
		}
		parseDataChunk(contextId, byteArraySet);
	}

	protected void parseEventsChunk(int contextId, byte[] byteArray) {
		// Each record is a 4-byte code, an 8-byte time and a 4-byte payload at offset 12; a
		// trailing partial record is ignored and not carried over.
		int numberOfEvents = byteArray.length / 16;
		byte[] timeByteArray;
		byte[] codeByteArray;

		for (int i = 0; i < numberOfEvents; i++) {
			String notes = null;
			codeByteArray = new byte[4];
			System.arraycopy(byteArray, i * 16, codeByteArray, 0, 4);
			int eventHexValue = L2HexUtilities.byteArrayToInt(codeByteArray);
			L2EventType event = L2EventType.getForHex(eventHexValue);
			// Unknown codes are skipped before time adjustment, so they leave the cursor
			// untouched.
			if (event != null) {
				timeByteArray = new byte[BYTESPERTIME];
				System.arraycopy(byteArray, i * 16 + 4, timeByteArray, 0, BYTESPERTIME);
				// adjust the event time for logger resets so it falls in the
				// right place on the overall time line
				long eventTime = getAdjustedEventTime(event, loggerToEpoch(L2HexUtilities.byteArray2Long(timeByteArray)));

				byte[] payload = null;
				switch (event) {
				case REGIMES_BIN:
					payload = new byte[4];
					System.arraycopy(byteArray, i * 16 + 12, payload, 0, 4);
					notes = String.valueOf(L2HexUtilities.byteArrayToInt(payload));
					break;
				case DEVICE_RESULT:
					payload = new byte[4];
					System.arraycopy(byteArray, i * 16 + 12, payload, 0, 4);

					// The status byte comes from bits 8-15 and the low byte from bits 0-7; for
					// example 0x8000 gives status 128 and low 0, which reads as the marine
					// position when a valve is fitted.
					int eventCode = L2HexUtilities.byteArrayToInt(payload);
					byte lowBitByte = (byte) (eventCode & 0xFF);
					byte midBitByte = (byte) ((eventCode >> 8) & 0xFF);

					int midBitInt = Byte.toUnsignedInt(midBitByte);
					int lowBitInt = Byte.toUnsignedInt(lowBitByte);

					// The valve check wins over UV; a low byte of 253 then replaces any event
					// picked from the status byte, picking a numbered segment when the status is 1
					// to 4, while notes already set are kept.
					if (headerParser.getValve().hasValve()) {
						Device device = Device.getValveTitanDevice();
						if (device.isErrorCode(midBitByte)) {
							event = L2EventType.VALVE_ERROR;
						} else if (128 == midBitInt) {
							event = L2EventType.VALVE_POSITION_MARINE;
						} else if (129 == midBitInt) {
							event = L2EventType.VALVE_POSITION_ATMOSPHERIC;
						} else {
							notes = device.getStatusMessage(midBitByte);
						}
						if (lowBitInt == 253) {
							event = L2EventType.VALVE_SCHEDULE_SEGMENTED_MODE;
							if (1 == midBitInt) {
								event = L2EventType.VALVE_SCHEDULE_SEGMENT_1;
							} else if (2 == midBitInt) {
								event = L2EventType.VALVE_SCHEDULE_SEGMENT_2;
							} else if (3 == midBitInt) {
								event = L2EventType.VALVE_SCHEDULE_SEGMENT_3;
							} else if (4 == midBitInt) {
								event = L2EventType.VALVE_SCHEDULE_SEGMENT_4;
							}
						}
					} else if (headerParser.getUVAntifoulingParameters().hasUVAntifouling()) {
						Device device = Device.getUvDevice();

						if (device.isErrorCode(midBitByte)) {
							event = L2EventType.UV_ERROR;
						} else if (129 == midBitInt) {
							event = L2EventType.UV_ACTIVE;
						} else if (128 == midBitInt) {
							event = L2EventType.UV_INACTIVE;
						} else {
							notes = device.getStatusMessage(midBitByte);
						}
					} else {
						Device device = Device.getGenericDevice();
						notes = device.getStatusMessage(midBitByte);
					}
					break;
				default:
					break;
				}
				L2EventMarker eventMarker = new L2EventMarker(eventTime, event, -1);
				if (notes != null) {
					eventMarker.setNotes(notes);
				}
				events.add(eventMarker);
				// WAVE_START markers are also kept for wave sampling.
				if (eventMarker.getEvent().equals(L2EventType.WAVE_START)) {
					waveEvents.add(eventMarker);
				}
			}
		}
		writeEventsToDB(contextId, events);
		// Only the first wave marker is set here; later ones are reached by sample parsing.
		if (isWaveSampling() && waveMarker == null) {
			waveMarker = getNextWaveMarker();
		}
	}

	/**
	 * Events earlier than the cursor are reset-type events, which take the next reset time stored
	 * by sample parsing, or other events, shifted by their change from lastLoggerTime; both paths
	 * move the shared cursor.
	 */
	protected long getAdjustedEventTime(L2EventType event, long timeStamp) {
		long epochEventTime = 0;

		if (timeStamp < currentTimeCursor) {
			if (isResetTypeEvent(event)) {
				if (!resetEvents.isEmpty()) {
					Long rstTime = resetEvents.remove(0);
					if (rstTime == null) {
						LOG.error(String.format("No matching reset event for reset event recorded at %d when cursor was at %d", timeStamp, currentTimeCursor));
						epochEventTime = currentTimeCursor;
					} else {
						epochEventTime = rstTime;
					}
				} else {
					LOG.error(String.format("No matching reset events left for reset event recorded at %d when cursor was at %d", timeStamp, currentTimeCursor));
					epochEventTime = currentTimeCursor;
				}
			} else {
				// Non-reset event: shift by the change in logger time
				long jump = timeStamp - lastLoggerTime;
				epochEventTime = currentTimeCursor + jump;
			}
		} else {
			// TimeStamp at or after time cursor is okay.
			epochEventTime = timeStamp;
		}
		lastLoggerTime = timeStamp;
		currentTimeCursor = epochEventTime;
		return epochEventTime;
	}

	private boolean isResetTypeEvent(L2EventType event) {
		// A local set, separate from the resetEvents field, built on each call.
		EnumSet<L2EventType> resetEvents = EnumSet.of(L2EventType.RESTART, L2EventType.RECOVERY, L2EventType.RECOVERY_FAIL1,
				L2EventType.RECOVERY_FAIL2, L2EventType.RECOVERY_FAIL3, L2EventType.RTC_ALARM, L2EventType.RECOVERY_FAIL4,
				L2EventType.RECOVERY_FAIL5);
		if (resetEvents.contains(event)) {
			return true;
		} else {
			return false;
		}
	}

	protected void parseEventsChunks(int contextId, List<ChunkData> byteArray) {
		int size = 0;
		for (ChunkData aDataChunk : byteArray) {
			size = size + aDataChunk.getData().length;
		}

		byte[] byteArraySet = new byte[size];
		int trackerIndex = 0;
		for (ChunkData aDataChunk : byteArray) {
			System.arraycopy(aDataChunk.getData(), 0, byteArraySet, trackerIndex, aDataChunk.getData().length);
			trackerIndex += aDataChunk.getData().length;
		}
		parseEventsChunk(contextId, byteArraySet);
	}

	/**
	 * Chunk payloads are joined into one header buffer; parse failures pass to the caller.
	 */
	protected void parseHeaderChunks(int contextId, List<ChunkData> byteArray) throws RBRErrorException {
		int size = 0;
		for (ChunkData aDataChunk : byteArray) {
			size = size + aDataChunk.getData().length;
		}

		byte[] byteArraySet = new byte[size];
		int trackerIndex = 0;
		for (ChunkData aDataChunk : byteArray) {
			System.arraycopy(aDataChunk.getData(), 0, byteArraySet, trackerIndex, aDataChunk.getData().length);
			trackerIndex += aDataChunk.getData().length;
		}
		parseFirstChunk(contextId, byteArraySet);
	}

	@Override
	public synchronized void processChunk(int contextId, TypedDataChunk element, long sizeOfDownloadedData) {
		this.sizeOfDownload = sizeOfDownloadedData;
		sampleData.clear();
		burstSampleData.clear();
		events.clear();
		errors.clear();

		switch (element.getType()) {
		case CALBIN00_EVENT:
			if (firstEventChunk) {
				// Event times replay the timeline from the first sample so they line up with the
				// adjusted sample times.
				currentTimeCursor = firstLoggerTime;
				lastLoggerTime = firstLoggerTime;
				firstEventChunk = false;
			}
			parseEventsChunk(contextId, element.getData());
			break;
		case CALBIN00_DATA:
			if (firstDataChunk) {
				// Needs the header parser and sizeOfDownload, so the header chunk and size come
				// first; a zero cursor lets the first sample set firstLoggerTime.
				setupDataParameters();
				currentTimeCursor = 0;
				firstDataChunk = false;
			}
			parseDataChunk(contextId, element.getData());
			break;
		case CALBIN00_HEADER:
			// Bytes held back from an earlier header chunk are joined in front; if the header is
			// still incomplete, the whole joined chunk is kept for the next try.
			byte[] chunk = getDataMergedWithLeftoverBytes(element.getData());
			try {
				parseFirstChunk(contextId, chunk);
			} catch (RBRErrorException e) {
				// setDownloadStatus has to be called before a header failure can be recorded here.
				downloadStatus.setProcessingIncomplete();
				String msg = String.format("There was an issue with the header chunk in the download file. %nError: %s", e.getMessage());
				downloadStatus.setMessage(msg);
				LOG.error(msg, e);
			}
			if (!wasHeaderRead) {
				leftoverBytes = chunk;
			}
			break;
		default:
			// Nothing to do here.
			break;
		}
	}

	@Override
	protected IHeaderParser getHeaderParser(byte[] headerChunk) {
		// L3-family firmware tries the L3 parser and falls back to the RevG parser when it reports
		// invalid; other firmware uses RevG directly.
		switch (FirmwareType.getFirmwareType(firmwareType)) {
		case L3:
		case SL3:
		case SL3_SERIAL:
		case SL3_WINBONDMEMORY:
		case SL3_WINBONDMEMORY_SERIAL:
		case SL3_WB_RADIOMETER:
		case TRIDENTE_SENSOR:
		case QUADRANTE_SENSOR:
			HeaderParser l3hp = new HeaderParser(headerChunk);
			if (l3hp.isValid()) {
				return l3hp;
			}
			return new L2RevGHeaderParser(headerChunk);
		default:
			break;
		}
		return new L2RevGHeaderParser(headerChunk);
	}

	@Override
	public synchronized void processChunks(int contextId, List<ChunkData> element, DownloadDatasetType downloadType, long sizeOfDownloadedData) {
		this.sizeOfDownload = sizeOfDownloadedData;
		sampleData.clear();
		burstSampleData.clear();
		events.clear();
		errors.clear();

		switch (downloadType) {
		case CALBIN00_EVENT:
			if (firstEventChunk) {
				currentTimeCursor = firstLoggerTime;
				lastLoggerTime = firstLoggerTime;
				firstEventChunk = false;
			}
			parseEventsChunks(contextId, element);
			break;
		case CALBIN00_DATA:
			if (firstDataChunk) {
				setupDataParameters();
				currentTimeCursor = 0;
				// Also clears lastLoggerTime so the first sample is not measured against an
				// earlier value.
				lastLoggerTime = 0;
				firstDataChunk = false;
			}
			parseDataChunks(contextId, element);
			break;
		case CALBIN00_HEADER:
			try {
				parseHeaderChunks(contextId, element);
			} catch (RBRErrorException e) {
				downloadStatus.setProcessingIncomplete();
				String msg = String.format("There was an issue with the header chunk in the download file. %nError: %s", e.getMessage());
				downloadStatus.setMessage(msg);
				LOG.error(msg, e);
			}
			break;
		default:
			// Nothing to do here.
			break;
		}
	}

	@Override
	public void setDownloadStatus(DownloadStatus status) {
		this.downloadStatus = status;
	}

	@Override
	public void setNumberOfSamples(long approximateSamples) {
		this.numberOfSamples = approximateSamples;
	}

	@Override
	public void setSizeOfDownload(long sizeOfDownload) {
		this.sizeOfDownload = sizeOfDownload;
	}

	private void setupDataParameters() {
		switch (headerParser.getSamplingMode()) {
		case BURST:
		case WAVE:
			// Example: 200,000 bytes with 20-byte records gives 10,000 samples, or 1,250 with a
			// bursting count of 8.
			this.expectedNumberOfSamples = sizeOfDownload / (headerParser.getBurstingCount() * (storedChannelIndices.length * 4 + BYTESPERTIME));
			break;
		default:
			this.expectedNumberOfSamples = sizeOfDownload / (storedChannelIndices.length * 4 + BYTESPERTIME);

		}

		// Set up initial binning parameters
		if (expectedNumberOfSamples > 2 * totalNumOfBins) {
			// Binning changes only when samples exceed twice the bin count; with 10,000 samples
			// and 1,000 bins the bin size becomes 10.
			this.initialBinSize = (int) Math.ceil(((double) expectedNumberOfSamples / totalNumOfBins));
			this.binSize = initialBinSize;
		}
	}

	protected void writeSamplesToDB(int datasetId, int scheduleId) {
		if (!sampleData.isEmpty()) {
			int samplesCreated = sqlManager.insertSampleData(datasetId, scheduleId, sampleData, storedChannelIndices);
			actualNumberOfSamples += samplesCreated;
		}
		if (!burstSampleData.isEmpty()) {
			sqlManager.insertBurstSampleData(datasetId, scheduleId, burstSampleData, storedChannelIndices);
		}
	}

	@Override
	public void processChunks(int datasetId, String baseFileName, DownloadDatasetType downloadType, List<TypedDataChunk> dataChunks) {
		// Gen4 file-based chunk processing is not handled by this class.
		throw new UnsupportedOperationException("Not supported for versions prior to Gen4 ...");
	}
}
