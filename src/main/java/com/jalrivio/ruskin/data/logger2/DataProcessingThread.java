/*
 * Rebuilds a dataset's processed tables from the raw chunks stored in an RSK file, on its own
 * thread. run calls reprocessData, which counts the stored chunks and samples, picks a processor
 * by the easy-parse flag or the firmware type, and clears the dataset's data tables. It then
 * replays the chunks through the easy-parse, desktop and Gen4 paths, each guarded by its own
 * check. Afterwards it stores tide and wave data when needed, adds drift data, finishes the
 * processor and reapplies barometer correction. The chunk counters are shared by getNextChunk,
 * hasMoreChunks and the desktop loop, while isProcessing is volatile so other threads can poll it.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.download.Gen4DataParser;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.easyparse.EasyParseProcessSkinnyRSKData;
import com.jalrivio.ruskin.data.logger2.easyparse.IRSKEasyParseProcessRawData;
import com.jalrivio.ruskin.data.logger2.revg.RevGProcessRawRSKData;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.Solo2ProcessRawRSKData;
import com.jalrivio.ruskin.data.utils.Timer;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataProcessingThread extends Thread {

	private static final Logger LOG = Logger.getLogger(DataProcessingThread.class);

	// number of raw bytes handed to the processor per read on desktop reprocessing
	private static final int BIG_CHUNK_SIZE = 68000;

	/**
	 * Total of stored raw chunks, loaded in reprocessData; hasMoreChunks stops the desktop loop
	 * once numberOfChunksRead reaches it.
	 */
	private int numberOfDataChunks = 0;
	/**
	 * Byte length of the first non-null chunk read singly; it stays zero until then, so the first
	 * read in getNextChunk always takes the single-chunk path.
	 */
	private int readChunkSize = 0;
	/**
	 * Only loaded from the file while still zero.
	 */
	private long numberOfSamples = 0L;
	/**
	 * Running count of chunks consumed, found or missing; the next chunk to fetch is
	 * numberOfChunksRead + 1, so chunk indexes are 1-based.
	 */
	private int numberOfChunksRead = 0;
	private final boolean isEasyParse;

	private final RskFile rskFile;
	private final RSKDataset dataset;
	private RSKDBReader reader;
	private volatile boolean isProcessing;

	/**
	 * Set in the constructor from the sampling mode; hasWaveSchedules is set only by the Gen4
	 * path.
	 */
	private boolean hasWaveChannels;
	private boolean hasTideChannel;
	private boolean hasWaveSchedules;

	public DataProcessingThread(RskFile file, RSKDataset dataset, RSKDBReader reader) {
		super("Data reprocessing");
		this.rskFile = file;
		this.dataset = dataset;
		this.reader = reader;
		this.isEasyParse = file.isEasyParseReProcessing();

		if (dataset.getSamplingMode().equals(SamplingMode.WAVE) || dataset.getSamplingMode().equals(SamplingMode.TIDE)) {
			hasWaveChannels = true;
			hasTideChannel = true;
		}
	}

	/**
	 * Returns a new array holding a's bytes followed by b's, e.g. 3 bytes plus 2 bytes gives 5
	 * bytes with b at positions 3 and 4; the accumulated bytes are copied again on every call.
	 */
	private byte[] concatenate(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Merges a batch into one chunk whose index and offset are those of the last non-null entry;
	 * null entries add no bytes but still count as read through size(). An empty list yields index
	 * 0, offset 0 and no data.
	 */
	private ChunkData generateSingleChunk(List<ChunkData> singleChunks) {
		byte[] multipleData = new byte[0];
		int index = 0;
		int offset = 0;

		for (ChunkData singleChunk : singleChunks) {
			if (singleChunk == null) {
				continue;
			}

			multipleData = concatenate(multipleData, singleChunk.getData());
			index = singleChunk.getIndex();
			offset = singleChunk.getOffset();
		}
		numberOfChunksRead += singleChunks.size();

		return new ChunkData(index, offset, multipleData);
	}

	private ChunkData getNextChunk(int datasetId, int readChunkSize) {
		// A batch read happens only once a single chunk's size is known and is smaller than the
		// request; e.g. stored chunks of 5000 bytes and a 68000-byte request fetch 68000 / 5000 =
		// 13 chunks, since integer division drops the remainder.
		if (this.readChunkSize != 0 && this.readChunkSize < readChunkSize) {
			// reading multiple chunks
			return generateSingleChunk(getRskFile().selectDownloadDataChunks(datasetId, numberOfChunksRead + 1, readChunkSize / this.readChunkSize));
		} else {
			// reading one chunk; a missing chunk still counts as read, as in the multiple-chunk read
			ChunkData singleChunk = getRskFile().selectDownloadDataChunk(datasetId, numberOfChunksRead + 1);
			if (singleChunk != null) {
				this.readChunkSize = singleChunk.getData().length;
			}
			numberOfChunksRead++;
			return singleChunk;
		}
	}

	private RskFile getRskFile() {
		return rskFile;
	}

	/**
	 * Easy-parse datasets take priority over the firmware switch; every other processor gets the
	 * dataset's file name, full path, firmware type number, channels and logger model.
	 */
	private IRSKProcessRawData getProcessor() {
		DownloadProperties properties = new DownloadProperties();
		properties.setFileName(dataset.getFilenamePlain());
		properties.setFilePath(dataset.getFileFullPath());

		if (isEasyParse) {
			L2RuskinChannel[] channels = dataset.getChannels().toArray(new L2RuskinChannel[dataset.getChannels().size()]);
			return EasyParseProcessSkinnyRSKData.getProcessorForReProcessing(getRskFile(), dataset.getId(), properties, dataset.getFirmwareType().getTypeInteger(),
					channels, dataset.getLoggerModel());
		} else {
			ProcessRawRSKData dataProcessor;

			switch (dataset.getFirmwareType()) {
				case SOLO_T:
				case SOLO_DO:
				case SOLO_D:
				case SOLO_D_TIDE:
				case SOLO_D_WAVE:
				case SOLO_D_10HZ:
				case SOLO_D_20HZ:
				case SOLO_D_40HZ:
				case SOLO_D_4HZ:
				case SOLO_T_INT:
					dataProcessor = new ProcessSoloRawRSKData(getRskFile(), properties, dataset.getFirmwareType().getTypeInteger(), dataset.getChannels()
							.toArray(new L2RuskinChannel[dataset.getChannelCount()]), dataset.getLoggerModel());
					break;
				case SOLO_2:
					dataProcessor = new Solo2ProcessRawRSKData(getRskFile(), properties, dataset.getFirmwareType().getTypeInteger(), dataset.getChannels()
							.toArray(new L2RuskinChannel[dataset.getChannelCount()]), dataset.getLoggerModel());
					break;
				case L2_REVG:
				case L3:
				case SL3:
				case SL3_SERIAL:
				case SL3_WINBONDMEMORY:
				case SL3_WINBONDMEMORY_SERIAL:
				case SL3_WB_RADIOMETER:
				case TRIDENTE_SENSOR:
				case QUADRANTE_SENSOR:
				case CODA_TU:
					dataProcessor = new RevGProcessRawRSKData(getRskFile(), properties, dataset.getFirmwareType().getTypeInteger(), dataset.getChannels().toArray(
							new L2RuskinChannel[dataset.getChannelCount()]), dataset.getLoggerModel());
					break;
				case L3_5:
				case SL4:
				case SL4_1MB:
				case L4:
					Gen4DataParser gen4Parser;

					gen4Parser = Gen4DataParser.getParserForReProcessing(getRskFile(), dataset.getId(), properties, dataset.getFirmwareType().getTypeInteger(),
							dataset.getLoggerModel());
					gen4Parser.recomputePressureDerivedChannels(true);

					dataProcessor = gen4Parser;
					break;
				// Firmware types not listed above use the general processor.
				default:
					dataProcessor = new ProcessRawRSKData(getRskFile(), properties, dataset.getFirmwareType().getTypeInteger(), dataset.getChannels().toArray(
							new L2RuskinChannel[dataset.getChannelCount()]), dataset.getLoggerModel());
					break;
			}

			return dataProcessor;
		}
	}

	private boolean hasMoreChunks() {
		return numberOfChunksRead < numberOfDataChunks ? true : false;
	}

	private void processDataChunksDesktop(int datasetId, IRSKProcessRawData dataProcessor) {
		// Every read advances the counter, so a missing chunk is skipped and the loop ends once the
		// stored chunk count is reached.
		while (hasMoreChunks()) {
			// With 4000-byte chunks, each call after the first returns 17 chunks merged into one.
			ChunkData dataChunk = getNextChunk(datasetId, BIG_CHUNK_SIZE);
			if (dataChunk != null) {
				// The final flag is true only when the counter equals the stored total exactly.
				dataProcessor.processChunk(datasetId, dataChunk, numberOfChunksRead == numberOfDataChunks);
				// Integer percentage, e.g. 17 of 68 chunks gives 25; the loop only runs while the
				// total exceeds the counter, so the divisor is positive here.
				reader.setProgress(numberOfChunksRead * 100 / numberOfDataChunks);
				LOG.debug("Processed " + numberOfChunksRead + "/" + numberOfDataChunks + " [size: " + dataChunk.getData().length + "]");
			}
		}
		// Leftover bytes are flushed before an empty chunk with index -1, offset set to the chunk
		// count and the final flag true closes the output.
		dataProcessor.processLeftovers();
		dataProcessor.processChunk(datasetId, new ChunkData(-1, numberOfChunksRead, new byte[0]), true); // finish
																											// current
																											// file
	}

	@Override
	public void run() {
		// Set only after both reprocessing and barometer correction complete, so any exception
		// leaves it false.
		boolean isDone = false;

		try {
			LOG.debug("Starting reprocessing thread");
			isProcessing = true;
			reprocessData(dataset.getId());
			restoreBarometerCorrection();
			isDone = true;
		} catch (Exception e) {
			// Exceptions are logged and swallowed; the thread ends normally either way.
			LOG.error(e.getMessage(), e);
		} finally {
			// Cleared in finally so pollers see the thread as idle even after a failure; the
			// reader is reset only on success.
			isProcessing = false;
			if (isDone) {
				reader.resetStartedDataProcessing();
			} else {
				LOG.error(String.format("Reprocessing failed for dataset %d; it will not be attempted again for this file", dataset.getId()));
			}
			LOG.debug("Reprocessing thread stopping");
		}
	}

	/**
	 * Does nothing when the file holds no barometer data; files with a schema older than 3.0.0 use
	 * the legacy writer.
	 */
	private void restoreBarometerCorrection() {
		RskFile rskFile = getRskFile();
		if (!rskFile.hasBarometerData()) {
			return;
		}

		if (rskFile.getSchemaVersion().isEarlierThan(DBVersion.V_3_0_0)) {
			LegacyBarometerWriter.reapplyBarometerCorrection(rskFile, dataset.getParameters());
		} else {
			BarometerWriter.reapplyBarometerCorrection(rskFile, dataset.getParameters());
		}
	}

	private void reprocessData(int datasetId) {
		numberOfDataChunks = getRskFile().countDownloadedDataChunks(datasetId);
		// The sample count is read before clearDataTables runs further down.
		if (numberOfSamples == 0) {
			numberOfSamples = getRskFile().countSampleData(datasetId);
		}

		// The processor is configured before the tables are cleared, and onlyWriteData(true) is
		// passed before any chunk is replayed.
		IRSKProcessRawData dataProcessor = getProcessor();
		dataProcessor.setDataset(dataset);
		dataProcessor.setNumberOfSamples(numberOfSamples);
		dataProcessor.onlyWriteData(true);

		getRskFile().clearDataTables(datasetId);

		LOG.info("Reprocessing " + numberOfDataChunks + " data chunks for dataset ID " + datasetId);
		Timer timer = new Timer();

		// Desktop runs only when the dataset is neither easy-parse nor Gen4; easy-parse and Gen4
		// each check their own condition.
		reprocessForEasyParse(datasetId, dataProcessor);
		reprocessForDesktop(datasetId, dataProcessor);
		reprocessForGen4(datasetId, dataProcessor);

		// Called after the Gen4 path because that path sets hasWaveSchedules.
		storeTideAndWaveData();
		reader.addDriftDataToFile(datasetId);

		getRskFile().removeDBInfo(DBType.PROCESSING.getName());
		dataProcessor.finish();

		LOG.info(String.format("Reprocessing completed in %.2f seconds.", timer.getElapsedMillis() / 1000.));
	}

	private void reprocessForDesktop(int datasetId, IRSKProcessRawData dataProcessor) {
		if (!isEasyParse && !isGen4Instrument()) {
			processDataChunksDesktop(datasetId, dataProcessor);
		}
	}

	/**
	 * Datasets with wave data replay event chunks before data chunks; all others replay data first
	 * and then events.
	 */
	private void reprocessForEasyParse(int datasetId, IRSKProcessRawData dataProcessor) {
		if (isEasyParse) {
			if (dataset.hasWaveData()) {
				ProcessSkinnyCalibratedRSK.processEventChunks(datasetId, getRskFile(), reader, ((IRSKEasyParseProcessRawData) dataProcessor));
			}
			ProcessSkinnyCalibratedRSK.processDataChunks(datasetId, getRskFile(), reader, (IRSKEasyParseProcessRawData) dataProcessor);
			if (!dataset.hasWaveData()) {
				ProcessSkinnyCalibratedRSK.processEventChunks(datasetId, getRskFile(), reader, (IRSKEasyParseProcessRawData) dataProcessor);
			}
		}
	}

	private void reprocessForGen4(int datasetId, IRSKProcessRawData dataProcessor) {
		if (!isGen4Instrument()) {
			return;
		}

		// Maps each schedule label to its last stored chunk offset; the null key holds events not
		// tied to a schedule.
		Map<String, Integer> lastEventChunkOffsetMap = getRskFile().getLastChunkOffsetPerSchedule(datasetId, DownloadDatasetType.EVENTS);
		if (!lastEventChunkOffsetMap.isEmpty() && lastEventChunkOffsetMap.get(null) != null) {
			// Unscheduled events are replayed first, from offset 0 to their last offset, with
			// schedule id 0.
			ProcessSkinnyCalibratedRSK.processGen4Chunks(datasetId, getRskFile(), reader, DownloadDatasetType.EVENTS, null, 0, lastEventChunkOffsetMap.get(null),
					(IRSKEasyParseProcessRawData) dataProcessor);
		}

		Map<String, Integer> lastDataChunkOffsetMap = getRskFile().getLastChunkOffsetPerSchedule(datasetId, DownloadDatasetType.DATA);
		List<Schedule> schedules = getRskFile().selectSchedules(datasetId);
		// Only the WAVE mode sets this flag, while the loop below orders its calls by
		// isWaveSampling.
		hasWaveSchedules = schedules.stream().anyMatch(s -> s.getMode().equals(SamplingMode.WAVE));
		for (Schedule schedule : schedules) {
			// Wave-sampling schedules replay events before data; other schedules replay data
			// first.
			if (schedule.getMode().isWaveSampling()) {
				processEvents(datasetId, schedule, lastEventChunkOffsetMap, (IRSKEasyParseProcessRawData) dataProcessor);
				processData(datasetId, schedule, lastDataChunkOffsetMap, (IRSKEasyParseProcessRawData) dataProcessor);
			} else {
				processData(datasetId, schedule, lastDataChunkOffsetMap, (IRSKEasyParseProcessRawData) dataProcessor);
				processEvents(datasetId, schedule, lastEventChunkOffsetMap, (IRSKEasyParseProcessRawData) dataProcessor);
			}
		}
	}

	private void processGen4Chunks(int datasetId, Schedule schedule, Map<String, Integer> chunkOffsetMap, IRSKEasyParseProcessRawData dataProcessor,
			DownloadDatasetType type) {
		// A schedule with no entry in the offset map has nothing stored of that type and is
		// skipped.
		if (!chunkOffsetMap.containsKey(schedule.getLabel())) {
			return;
		}

		ProcessSkinnyCalibratedRSK.processGen4Chunks(datasetId, getRskFile(), reader, type, schedule.getLabel(), schedule.getId(), chunkOffsetMap.get(schedule
				.getLabel()), dataProcessor);
	}

	private void processData(int datasetId, Schedule schedule, Map<String, Integer> lastDataChunkOffsetMap, IRSKEasyParseProcessRawData dataProcessor) {
		processGen4Chunks(datasetId, schedule, lastDataChunkOffsetMap, dataProcessor, DownloadDatasetType.DATA);
	}

	private void processEvents(int datasetId, Schedule schedule, Map<String, Integer> lastEventChunkOffsetMap, IRSKEasyParseProcessRawData dataProcessor) {
		processGen4Chunks(datasetId, schedule, lastEventChunkOffsetMap, dataProcessor, DownloadDatasetType.EVENTS);
	}

	private void storeTideAndWaveData() {
		// && binds tighter than ||, so this reads (WAVE and wave channels) or (TIDE and tide
		// channel) or any WAVE schedule.
		if (dataset.getSamplingMode().equals(SamplingMode.WAVE) && hasWaveChannels || dataset.getSamplingMode().equals(SamplingMode.TIDE) && hasTideChannel
				|| hasWaveSchedules) {
			reader.storeTideAndWaveData();
		}
	}

	public boolean isProcessing() {
		return isProcessing;
	}

	public boolean isGen4Instrument() {
		// Covers firmware of generation 3.5 or 4; such datasets skip the desktop path and use
		// per-schedule chunk replay instead.
		return (dataset.getFirmwareType().isGeneration3_5() || dataset.getFirmwareType().isGeneration4()) ? true : false;
	}
}
