/*
 * Runs a download that stores each raw chunk taken from the instrument's processing queue and
 * passes it to an easy-parse processor as it arrives. initializeChannels must run before the first
 * call to getManager or getProcessor, because the database is opened lazily from the two index
 * arrays that it fills. download then drains the queue until the instrument has stopped
 * downloading and the queue is empty, or until the download is cancelled. The database manager and
 * the processor are each created once and reused for every chunk.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.easyparse.EasyParseProcessRawRSKData;
import com.jalrivio.ruskin.data.logger2.easyparse.IRSKEasyParseProcessRawData;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.EasyParseSQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Variant of L2ProcessDownload that processes raw data from the
 * logger with the easy parse processor as each chunk is downloaded.
 *
 */
public class L2EasyParseProcessDownload extends L2ProcessDownload {
	private static final Logger LOG = Logger
			.getLogger(L2EasyParseProcessDownload.class);


	/**
	 * Indices of channels that are non-transient and also measured, always a subset of
	 * channelindices. Example: channel 1 measured, channel 2 transient and channel 3 not measured
	 * give channelindices {1,3} and this array {1}.
	 */
	int[] measuredChannelIndices;

	public L2EasyParseProcessDownload(ICoreInstrument instrument,
			DownloadProperties properties) {
		super(instrument, properties);

	}

	/**
	 * This function initialises the channelindices and measuredChannelIndices
	 * from the non-transient channels of the instrument description.
	 */
	@Override
	protected void initializeChannels() {
		L2RuskinChannel[] channels = instrument.getDescription()
				.getChannels();

		ArrayList<Integer> recordedChannelIndicesList = new ArrayList<Integer>();
		ArrayList<Integer> recordedMeasuredChannelIndicesList = new ArrayList<Integer>();
		for (L2RuskinChannel channel : channels) {
			if (!channel.isStatusTransient()) {
				// Get the indices of recorded instrument channels to know which
				// of them we should use in the insert method
				recordedChannelIndicesList.add(channel.getIndex());
				if (channel.isMeasured())
					recordedMeasuredChannelIndicesList.add(channel.getIndex());
			}
		}
		channelindices = recordedChannelIndicesList.stream()
				.mapToInt(index -> index).toArray();
		measuredChannelIndices = recordedMeasuredChannelIndicesList.stream()
				.mapToInt(index -> index).toArray();
	}

	@Override
	protected void download() {
		LOG.debug("Waiting for chunk...");
		timer.start();
		chunkCount = 0;
		// The loop keeps draining after downloading stops, so chunks already queued are still
		// stored and parsed; a cancellation ends the loop at once.
		while ((instrument.isDownloading() || !instrument.getProcessingQueue()
				.isEmpty())
				&& !instrument.wasDownloadCanceled()) {
			TypedDataChunk chunk = null;
			try {
				// The 500 ms timeout lets the loop recheck the download and cancel flags while the
				// queue is empty. An interrupt leaves chunk null, so the loop simply runs again.
				chunk = (TypedDataChunk) instrument.getProcessingQueue().poll(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e1) {
				LOG.error(e1.getMessage());
			}
			// if the chunk is null we need to poll again if we are downloading
			if (chunk == null)
				continue;
			timer.stop();
			LOG.debug("Chunk " + chunk.getIndex() + " obtained [" + timer.getElapsedMillis() + "ms]");

			try {
				// A storage failure marks the download as failed and ends the loop. A parse
				// failure below is only logged, so the raw chunk is still kept and counted.
				insertChunk(chunk);
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
				instrument.setDownloadFailed(e.getMessage());
				return;
			}
			try {
				getProcessor().processChunk(chunk, sizeOfDownload);
			} catch (Exception e) {
				LOG.error("Failed to parse data: " + e.getMessage());
				LOG.error("No longer going to parse data but still downloading. ");
			}
			processedBytes += chunk.getData().length;
			chunkCount++;
			LOG.debug("Waiting for chunk...");
			timer.start();
		}

	}

	@Override
	protected void setupDBType() {
	}


	@Override
	protected SQLiteDatasetManager getManager() {

		// The manager is opened on the first call; every later call returns the same manager.
		if (sqlManager == null) {
			sqlManager = EasyParseSQLiteDatasetManager
					.openNewDatabaseForDownload(properties.getFilePath(), properties.getFileName(),
							channelindices, measuredChannelIndices);
		}
		return sqlManager;
	}

	@Override
	protected IRSKEasyParseProcessRawData getProcessor() {
		// easy parse in use:
		if (dataProcessor == null) {
			dataProcessor = new EasyParseProcessRawRSKData(
					(EasyParseSQLiteDatasetManager) getManager(), properties,
					instrument.getDescription().getFirmwareType()
							.getTypeInteger(),
					instrument.getDescription().getModelName());
		}
		return (IRSKEasyParseProcessRawData) dataProcessor;
	}
}
