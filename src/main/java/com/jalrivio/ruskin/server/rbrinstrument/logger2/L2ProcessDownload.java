/*
 * Consumes downloaded chunks from the instrument's processing queue on its own thread, stores each
 * one as a raw blob in an SQLite dataset and, for non-incremental downloads, parses it into
 * samples. run() calls initialize() to open the database, set its type and comment and pick a
 * parser, then drives the download() loop, then reports problems, flushes the parser and either
 * deletes the partial file or closes, moves and optionally opens it. getManager() must run before
 * getProcessor(), because the parser is built with whatever sqlManager holds at that moment. The
 * byte and chunk counters are read through public getters while the loop updates them.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.IRSKProcessRawData;
import com.jalrivio.ruskin.data.logger2.ProcessRawRSKData;
import com.jalrivio.ruskin.data.logger2.ProcessSoloRawRSKData;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.utils.Timer;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.rsk.DownloadStatus;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.ui.dialogs.DownloadDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class L2ProcessDownload extends Thread {
	private static final String ERROR_DIALOG_TITLE_PROCESSING_FAILED = Messages.L2ProcessDownload_ERROR_DIALOG_TITLE_PROCESSING_FAILED;
	private static final String ERROR_DIALOG_MESSAGE_PROCESSING_FAILED_INVALID_HEADER = Messages.L2ProcessDownload_ERROR_DIALOG_MESSAGE_PROCESSING_FAILED_INVALID_HEADER;

	private static final String ERROR_DIALOG_TITLE_DOWNLOAD_FAILED = Messages.L2ProcessDownload_ERROR_DIALOG_TITLE_DOWNLOAD_FAILED;
	private static final String ERROR_DIALOG_MESSAGE_DOWNLOAD_FAILED_ZERO_BYTES = Messages.L2ProcessDownload_ERROR_DIALOG_MESSAGE_DOWNLOAD_FAILED_ZERO_BYTES;

	private static final Logger LOG = Logger.getLogger(L2ProcessDownload.class);
	/**
	 * Dataset id used both when checking whether a chunk is already stored and when reading sample
	 * times for immersions.
	 */
	private static final int DEFAULT_DATASET_ID = 1;
	private static final int DEFAULT_SCHEDULE_ID = 1;
	protected SQLiteDatasetManager sqlManager = null;
	private L2DatabaseWriter dbw;
	protected final ICoreInstrument instrument;
	protected int processedBytes = 0;
	/**
	 * Fixed when the object is constructed, not when the thread starts.
	 */
	private final long processingStarted = System.currentTimeMillis();
	private RSKDataset uploadDataset;
	protected IRSKProcessRawData dataProcessor;
	protected int[] channelindices;
	protected int processedChunkCount = 0;
	protected final DownloadProperties properties;
	protected final Timer timer = new Timer();
	protected int sizeOfDownload = 0;

	public L2ProcessDownload(ICoreInstrument instrument, DownloadProperties properties) {
		super("DownloadProcessor");
		this.instrument = instrument;
		this.properties = properties;
		initializeChannels();
	}

	/**
	 * Builds the index list handed to the new database, leaving out status-transient channels; L2
	 * firmware older than 11.6 uses only the measured channels.
	 */
	protected void initializeChannels() {
		L2RuskinChannel[] channels = instrument.getDescription().getChannels();
		if (instrument.getFirmwareType().equals(FirmwareType.L2)
				&& instrument.getFirmwareVersion().isOlderThan(FirmwareVersion.of("11.6"))) {
			channels = instrument.getDescription().getMeasuredChannels();
		}

		List<Integer> channelIndexArray = new ArrayList<Integer>();
		for (L2RuskinChannel chan : channels) {
			if (!chan.isStatusTransient()) {
				channelIndexArray.add(Integer.valueOf(chan.getIndex()));
			}
		}

		channelindices = channelIndexArray.stream().mapToInt(Integer::intValue).toArray();

	}

	/**
	 * Polls with a 500 ms timeout, so cancellation and the end of the download are rechecked at
	 * least that often. The loop keeps running after the instrument stops downloading until the
	 * queue is drained.
	 */
	protected DownloadStatus download() {
		DownloadStatus downloadStatus = new DownloadStatus(properties.getFileName());
		waitForNextChunk();
		while ((instrument.isDownloading() || !instrument.getProcessingQueue().isEmpty())
				&& !instrument.wasDownloadCanceled()) {
			TypedDataChunk chunk = null;
			try {
				chunk = (TypedDataChunk) instrument.getProcessingQueue().poll(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; chunk stays null, so the loop simply retries.
				Thread.currentThread().interrupt();
			}

			if (chunk == null) {
				continue;
			}
			// The timer started in waitForNextChunk() measures how long this chunk took to arrive.
			timer.stop();
			LOG.debug("Chunk " + chunk.getIndex() + " obtained [" + timer.getElapsedMillis() + "ms]");
			try {
				insertChunk(chunk);
			} catch (IOException e) {
				instrument.setDownloadFailed(e.getMessage());
				break;
			}
			// Incremental downloads only store blobs here; parsing is deferred, and the file is
			// flagged for reprocessing after the loop.
			if (properties.isIncremental()) {
				waitForNextChunk();
				continue;
			}
			try {
				dataProcessor.processChunk(1, chunk, false);
			} catch (Exception e) {
				handleProcessingError(e);
			} finally {
				// Runs even when processChunk threw, so an invalid header always stops further
				// parsing.
				if (getProcessor().hasInvalidHeader()) {
					getProcessor().haltProcessing();
				}
			}
			// Counted whether or not parsing succeeded, but never for incremental downloads, so
			// their byte count stays at zero.
			processedBytes += chunk.getData().length;
			processedChunkCount++;
			waitForNextChunk();
		}
		if (properties.isIncremental() && downloadStatus.isProcessingSuccessful()) {
			sqlManager.markForReprocessing();
		}

		return downloadStatus;
	}

	protected void waitForNextChunk() {
		LOG.trace("Waiting for chunk...");
		timer.start();
	}

	/**
	 * Opens the database once and caches it; a null result stays null, so the next call tries
	 * again.
	 */
	protected SQLiteDatasetManager getManager() {
		if (sqlManager == null) {
			sqlManager = SQLiteDatasetManager.openNewDatabaseForDownload(properties.getFilePath(),
					properties.getFileName(), channelindices, properties.isFactoryDownload());
		}
		return sqlManager;
	}

	public int getNumberOfProcessedChunks() {
		return processedChunkCount;
	}

	public long getProcessingStartTime() {
		return processingStarted;
	}

	/**
	 * Chooses the parser once: Solo instruments use the Solo parser with measured channels, L2
	 * firmware older than 10.700 uses measured channels, calibration runs use all channels, and
	 * any other instrument passes no channel list.
	 */
	protected IRSKProcessRawData getProcessor() {
		if (dataProcessor == null) {
			if (instrument instanceof PhysicalSolo) {
				dataProcessor = new ProcessSoloRawRSKData(sqlManager, properties,
						Integer.valueOf(instrument.getFirmwareType().getTypeInteger()),
						instrument.getDescription().getMeasuredChannels(),
						instrument.getModel());
			} else if (instrument.getFirmwareType().equals(FirmwareType.L2)
					&& instrument.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.700"))) {
				dataProcessor = new ProcessRawRSKData(sqlManager, properties,
						instrument.getFirmwareType().getTypeInteger(),
						instrument.getDescription().getMeasuredChannels(),
						instrument.getModel());
			} else if (RuntimeOptions.isCalibration()){
				dataProcessor = new ProcessRawRSKData(sqlManager, properties,
						instrument.getFirmwareType().getTypeInteger(),
						instrument.getDescription().getChannels(),
						instrument.getModel());
			} else {
				dataProcessor = new ProcessRawRSKData(sqlManager, properties,
						instrument.getFirmwareType().getTypeInteger(),
						instrument.getModel());
			}

		}
		return dataProcessor;
	}

	public int getProgressedBytes() {
		return processedBytes;
	}

	/**
	 * On a null manager the download is marked failed and nothing else is set up; run() checks
	 * sqlManager to stop there.
	 */
	protected void initialize() {
		timer.start();
		sqlManager = getManager();
		timer.stop();
		if (sqlManager == null) {
			instrument.setDownloadFailed("Unable to write file");
			return;
		}
		if (properties.isIncremental()) {
			LOG.info("Appending to file: " + properties.getFilePath() + " [" + timer.getElapsedMillis() + "ms]");
		} else {
			LOG.info("Created file: " + properties.getFilePath() + " [" + timer.getElapsedMillis() + "ms]");
		}
		setupDBType();
		sqlManager.updateDeploymentComment(1, properties.getComment());
		dataProcessor = getProcessor();
		if (properties.isTcal()) {
			dbw = new L2DatabaseWriter();
			uploadDataset = new RSKDataset();
			// For tcal, parsed data is also collected into uploadDataset so that immersions can be
			// created at the end.
			dataProcessor.setUploadEnabled(dbw, uploadDataset);
		}
		dataProcessor.setSizeOfDownload(properties.getNumberOfBytesToDownload());
	}

	/**
	 * Tries the store up to three times. After each failure it asks the database whether a chunk
	 * with this index is already stored, and if so returns as if it succeeded, skipping the timing
	 * log. With failures on attempts one and two and no stored copy, the third failure throws.
	 */
	protected void insertChunk(TypedDataChunk chunk) throws IOException {
		int attempt = 0;
		timer.start();
		while (attempt < 3) {
			boolean stored;
			switch (chunk.getType()) {
			case CALBIN00_EVENT:
				stored = sqlManager.insertDownloadEventsPart(chunk);
				break;
			case CALBIN00_DATA:
				stored = sqlManager.insertDownloadDataPart(chunk);
				break;
			case CALBIN00_HEADER:
				stored = sqlManager.insertDownloadHeaderPart(chunk);
				break;
			case RAWBIN00_DATA:
				stored = sqlManager.insertDownloadDataPart(chunk);
				break;
			// Chunk types not listed here count as a failed store and go through the retry and
			// lookup path.
			default:
				stored = false;
				break;
			}
			if (stored) {
				break;
			}
			attempt++;
			if (sqlManager.selectDownloadDataChunk(DEFAULT_DATASET_ID, chunk.getIndex()) != null) {
				return;
			}
			if (attempt >= 3) {
				handleInsertChunkFailure(chunk.getIndex());
			}
		}
		timer.stop();
		LOG.trace("Inserted chunk " + chunk.getIndex() + " (binary blob) into RSK [" + timer.getElapsedMillis() + "ms]");
	}

	private void handleInsertChunkFailure(int chunkIndex) throws IOException {
		String errorMessage = String.format("Failed to write downloaded chunk %s to RSK file", chunkIndex);
		LOG.error(errorMessage);
		throw new IOException(errorMessage);
	}

	/**
	 * Writes the processing marker into the database and stops parsing, while the loop keeps
	 * storing chunks.
	 */
	private void handleProcessingError(Exception e) {
		LOG.error("Failed to parse data: " + e.getMessage());
		LOG.error("No longer going to parse data but still downloading. ");
		sqlManager.insertDBInfo(DBType.PROCESSING.getName());
		dataProcessor.haltProcessing();
	}

	@Override
	public void run() {
		boolean downloadFailedWithNoBytes = false;
		initialize();
		if (sqlManager == null) {
			return;
		}
		DownloadStatus downloadStatus = download();
		if (!downloadStatus.isProcessingSuccessful()) {
			UserNotification.error(ERROR_DIALOG_TITLE_PROCESSING_FAILED,
					String.format(ERROR_DIALOG_MESSAGE_PROCESSING_FAILED_INVALID_HEADER, downloadStatus.getMessage()));
		}
		// For a non-incremental download, zero progressed bytes means no chunk reached parsing, so
		// the partial file is deleted below.
		if (instrument.didDownloadFail() && getProgressedBytes() == 0 && !properties.isIncremental()) {
			downloadFailedWithNoBytes = true;
			UserNotification.error(ERROR_DIALOG_TITLE_DOWNLOAD_FAILED, ERROR_DIALOG_MESSAGE_DOWNLOAD_FAILED_ZERO_BYTES);
		}
		// Leftover data is parsed only after a complete, non-incremental download, but finish() is
		// always called; errors here are only logged.
		try {
			if (!instrument.didDownloadFail() && !properties.isIncremental()) {
				dataProcessor.processLeftovers();
			}
			dataProcessor.finish();
		} catch (Exception e) {
			LOG.error("Failed to parse the data for some reason: " + e.getMessage());
		}
		// Clears under the queue's own lock so no leftover chunks remain once this thread ends.
		synchronized (instrument.getProcessingQueue()) {
			instrument.getProcessingQueue().clear();
		}

		// The file is removed when nothing was parsed, or after a cancel when the user chooses not
		// to keep the partial file.
		if (downloadFailedWithNoBytes || (instrument.wasDownloadCanceled() && !DownloadDialogs.keepPartialFile())) {
			sqlManager.close();
			File file = new File(properties.getFilePath());
			if (file.exists() && file.delete()) {
				LOG.info("Successully removed partial file");
			} else {
				LOG.error("Failed to remove partial file");
			}
		} else {
			if (properties.isTcal()) {
				// Must come before close(), because it reads sample times from the open database.
				tcalCreateImmersion();
			}
			sqlManager.close();
			sqlManager.moveDataBase(properties.getFilePath());

			if (properties.isOpenFileWhenFinished() && downloadStatus.isProcessingSuccessful()) {
				// Opening the file is handed to the SWT display thread and runs only if processing
				// succeeded.
				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						new LoadFileAction().openFileAsync(properties.getFilePath(), true);
					}
				});
			}
		}
		LOG.info("Download processing thread no longer running");
	}

	/**
	 * Replaces the full-type marker with the marker for the chosen calibration type.
	 */
	protected void setupDBType() {
		sqlManager.removeDBInfo(DBType.FULL.getName());
		sqlManager.insertDBInfo(properties.getCalibrationType().toDbType());
	}

	protected void tcalCreateImmersion() {
		long start = sqlManager.getFirstSampleTime(DEFAULT_DATASET_ID);
		long end = sqlManager.getLastSampleTime(DEFAULT_DATASET_ID);
		// The serial ID is parsed as an integer, and the immersion spans the first to last sample
		// of the dataset.
		dbw.createImmersions(Integer.parseInt(instrument.getSerialID()), properties.getTcalBathName(), start, end,
				uploadDataset.getChannels());

	}

	/**
	 * Only records the value in sizeOfDownload.
	 */
	public void setDownloadSize(int size) {
		sizeOfDownload = size;
	}
}
