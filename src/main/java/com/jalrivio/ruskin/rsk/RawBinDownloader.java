/*
 * Runs on its own thread to move downloaded data chunks from an instrument's processing queue into
 * an RSK database file, one dataset label at a time. run calls initialize first, which opens or
 * creates the file, registers the datasets and builds the single BinaryProcessor shared by every
 * dataset. download then drains the queue for one label, storing each chunk and, unless the
 * download is incremental, parsing it at once. After each dataset, run finishes processing, clears
 * the queue and may ask the user whether to keep a partial file. At the end it opens the
 * successful datasets, closes the file when needed and posts a DownloadFinishedEvent.
 */
package com.jalrivio.ruskin.rsk;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadFinishedEvent;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.utils.Timer;
import com.jalrivio.ruskin.database.sqlite.DownloadFileManager;
import com.jalrivio.ruskin.database.sqlite.EasyParseSQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class RawBinDownloader extends Thread {

	// texts for the download canceled dialog
	private static final String DIAGLOG_TITLE_DOWNLOAD_CANCELED = Messages.L2ProcessDownload_DIAGLOG_TITLE_DOWNLOAD_CANCELED;
	private static final String DIAGLOG_MESSAGE_DOWNLOAD_CANCELED_KEEP_PARTIAL_FILE = Messages.L2ProcessDownload_DIAGLOG_MESSAGE_DOWNLOAD_CANCELED_KEEP_PARTIAL_FILE;

	// keys for error dialog
	private static final String ERROR_DIALOG_TITLE_PROCESSING_FAILED = Messages.L2ProcessDownload_ERROR_DIALOG_TITLE_PROCESSING_FAILED;
	private static final String ERROR_DIALOG_MESSAGE_PROCESSING_FAILED_INVALID_HEADER = Messages.L2ProcessDownload_ERROR_DIALOG_MESSAGE_PROCESSING_FAILED_INVALID_HEADER;
	private static final String ERROR_DIALOG_TITLE_DOWNLOAD_FAILED = Messages.L2ProcessDownload_ERROR_DIALOG_TITLE_DOWNLOAD_FAILED;
	private static final String ERROR_DIALOG_MESSAGE_DOWNLOAD_FAILED_ZERO_BYTES = Messages.L2ProcessDownload_ERROR_DIALOG_MESSAGE_DOWNLOAD_FAILED_ZERO_BYTES;

	private static final Logger LOG = Logger.getLogger(RawBinDownloader.class);
	private L2DatabaseWriter databaseWriter;
	protected final ICoreInstrument instrument;
	/**
	 * Set only by setPreviouslyDownloaded, as sizeOfDownload minus the bytes already fetched.
	 */
	private double bytesToDownload = 0;
	/**
	 * Grows in insertChunk once a save succeeds, even in incremental mode.
	 */
	private int downloadedBytes = 0;
	/**
	 * Grows only when a chunk goes through the parser. It is never reset between datasets, and run
	 * reads a value of zero as a failure with nothing processed.
	 */
	protected int processedBytes = 0;
	/**
	 * Captured when the object is built, not when run starts, so the duration logged at the end
	 * includes any time before the thread started.
	 */
	private final long processingStarted = System.currentTimeMillis();
	private RSKDataset uploadDataset;
	protected BinaryProcessor processor;
	protected int[] channelIndices;
	protected int processedChunkCount = 0;
	protected final DownloadProperties properties;
	protected final Timer timer = new Timer();
	/**
	 * Stays true unless the user answers No in the cancel dialog.
	 */
	private boolean keepPartialFile = true;
	protected long sizeOfDownload = 0;
	protected DownloadFileManager rskFile;
	/**
	 * Maps each dataset label to the id the file assigned it. Filled by initializeDatasets.
	 */
	private Map<String, Integer> datasetKeys;

	public RawBinDownloader(ICoreInstrument instrument,
			DownloadProperties properties) {
		super("RawBinDownloader");
		this.instrument = instrument;
		this.properties = properties;
		initializeChannels();
	}

	public DownloadFileManager getRskFile() {
		return rskFile;
	}

	/**
	 * Called from the constructor, so an override in a subclass runs before that subclass's own
	 * fields are initialized.
	 */
	protected void initializeChannels() {
		L2RuskinChannel[] channels = instrument.getDescription().getChannels();
		// On L2 firmware older than 11.6, only the measured channels are used instead of the full
		// channel list.
		if (instrument.getFirmwareType().equals(FirmwareType.L2)
				&& instrument.getFirmwareVersion().isOlderThan(FirmwareVersion.of("11.6"))) {
			channels = instrument.getDescription().getMeasuredChannels();
		}
		List<Integer> channelIndexArray = new ArrayList<>();
		for (L2RuskinChannel channel : channels) {
			// Status-transient channels are left out. The kept indices stay in description order.
			if (!channel.isStatusTransient()) {
				channelIndexArray.add(channel.getIndex());
			}
		}
		channelIndices = channelIndexArray.stream().mapToInt(index -> index).toArray();
	}

	/**
	 * Loops while the instrument is still downloading or chunks remain queued, and stops as soon
	 * as the download is canceled. It returns the status for this one label.
	 */
	protected DownloadStatus download(String datasetLabel) {
		DownloadStatus downloadStatus = new DownloadStatus(datasetLabel);
		waitForNextChunk();
		while ((instrument.isDownloading() || !instrument.getProcessingQueue().isEmpty())
				&& !instrument.wasDownloadCanceled()) {
			TypedDataChunk chunk = null;
			try {
				// The 500 ms timeout lets the loop re-check the cancel and downloading flags
				// instead of blocking forever. After an interrupt the flag is restored and chunk
				// stays null, so the loop simply re-checks.
				chunk = (TypedDataChunk) instrument.getProcessingQueue().poll(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (chunk == null) {
				continue;
			}
			// Stops the timer started by waitForNextChunk, so the logged time is how long this
			// chunk took to arrive.
			timer.stop();
			// Chunks without a label belong to the dataset currently being downloaded.
			if (Objects.isNull(chunk.getDatasetLabel()) || chunk.getDatasetLabel().isEmpty()) {
				chunk.setDatasetLabel(datasetLabel);
			}
			LOG.info(String.format("Chunk Part %d from Dataset [%s]", chunk.getIndex(),
					String.join("/", chunk.getDatasetLabel(), chunk.getScheduleLabel())));
			LOG.debug("Chunk " + chunk.getIndex() + " obtained [" + timer.getElapsedMillis() + "ms]");
			// The id is looked up per chunk because a chunk may carry a label other than the
			// current one.
			int datasetId = rskFile.getDatasetId(chunk.getDatasetLabel());
			downloadStatus.setDatasetId(datasetId);
			try {
				insertChunk(datasetId, chunk);
			} catch (IOException e) {
				// A storage failure is recorded on the instrument and ends the loop. run then sees
				// didDownloadFail.
				instrument.setDownloadFailed(e.getMessage());
				break;
			}
			// Incremental downloads only store raw chunks. Parsing is deferred through
			// markForReprocessing after the loop, and processedBytes does not advance.
			if (properties.isIncremental()) {
				waitForNextChunk();
				continue;
			}
			try {
				processor.processChunk(datasetId, chunk, false);
			} catch (Exception e) {
				// A parse error stops parsing, but the loop keeps storing later chunks.
				handleProcessingError(e);
				downloadStatus.setProcessingIncomplete();
			} finally {
				// An invalid header halts the processor even when processChunk returned normally.
				if (processor.hasInvalidHeader()) {
					processor.haltProcessing();
				}
			}
			processedBytes += chunk.getData().length;
			processedChunkCount++;
			waitForNextChunk();
		}
		if (properties.isIncremental() && downloadStatus.isProcessingSuccessful()) {
			rskFile.markForReprocessing();
		}
		// Clears the shared processor's state before the next dataset reuses it.
		processor.reset();
		return downloadStatus;
	}

	protected void waitForNextChunk() {
		LOG.trace("Waiting for chunk...");
		timer.start();
	}

	public int getDownloadedBytes() {
		return downloadedBytes;
	}

	public int getNumberOfProcessedChunks() {
		return processedChunkCount;
	}

	public long getProcessingStartTime() {
		return processingStarted;
	}

	/**
	 * Creates the processor only once. Later calls return the same instance and ignore their
	 * arguments.
	 */
	protected BinaryProcessor getProcessor(int datasetId, ICoreInstrument instrument,
			DownloadProperties properties, RskFile rskFile) {
		if (processor == null) {
			processor = BinaryProcessor.getProcessor(datasetId, instrument, properties, rskFile);
		}
		return processor;
	}

	public int getProcessedBytes() {
		return processedBytes;
	}

	public double getTotalBytesToDownload() {
		return bytesToDownload;
	}

	/**
	 * Must run before download, because it sets rskFile and processor. The start/stop pair resets
	 * the timer before first use.
	 */
	protected void initialize() {
		timer.start();
		timer.stop();

		// Incremental mode appends to an existing file. Schema-3 firmware uses RskFileManager, and
		// anything else uses SQLiteDatasetManager.
		if (properties.isIncremental()) {
			rskFile = instrument.getFirmwareType().isSupportSchema3()
					? RskFileManager.open(properties.getFilePath())
					: SQLiteDatasetManager.openExistingDatabaseForDataset(properties.getFilePath());
			LOG.info("Appending to file: " + properties.getFilePath());
		} else {
			if (instrument.getFirmwareType().isSupportSchema3()) {
				rskFile = RskFileManager.createFileForDownload(properties.getFilePath());
				setupDBType();
			} else {
				// Files for the CALBIN00 data format use the easy-parse manager.
				rskFile = isL3FileEasyParse(instrument) ? EasyParseSQLiteDatasetManager.openNewEasyParseForDownload(
						properties.getFilePath(), properties.getFileName(), channelIndices)
						: SQLiteDatasetManager.openNewDatabaseForDownload(properties.getFilePath(),
								properties.getFileName(), channelIndices);
				setSpecializedDBType();
			}
			LOG.info("Created file: " + properties.getFilePath());
		}
		initializeDatasets();
		// initializeDatasets guarantees at least one dataset, so index 0 exists. The comment and
		// the processor are tied to that first dataset's id.
		int datasetId = datasetKeys.get(properties.getDatasets().get(0).getLabel());
		rskFile.updateDeploymentComment(datasetId, properties.getComment());
		processor = getProcessor(datasetId, instrument, properties, rskFile);
		// For a tcal download, the processor also fills uploadDataset through the writer.
		// tcalCreateImmersion uses both later.
		if (properties.isTcal()) {
			databaseWriter = new L2DatabaseWriter();
			uploadDataset = new RSKDataset();
			processor.setUploadEnabled(databaseWriter, uploadDataset);
		}
		processor.setSizeOfDownload(properties.getNumberOfBytesToDownload());
	}

	private void initializeDatasets() {
		// An empty dataset list becomes a single dataset labelled with the file name.
		if (properties.getDatasets().isEmpty()) {
			properties.setDatasets(List.of(new Dataset(properties.getFileName())));
		}
		datasetKeys = rskFile.initializeDatasets(properties.getDatasets());
	}

	/**
	 * Makes at most three save attempts. After each failed save it checks whether the chunk landed
	 * anyway and returns at once if so. Trace: three failed, unverified saves raise attempt to 3,
	 * and handleInsertChunkFailure throws.
	 */
	protected void insertChunk(int datasetId, TypedDataChunk chunk) throws IOException {
		int attempt = 0;
		timer.start();
		while (attempt < 3) {
			boolean stored = rskFile.saveChunk(chunk);
			if (stored) {
				break;
			}
			attempt++;
			if (rskFile.verifiedChunkWritten(chunk)) {
				// Double check. The chunk may have been written even though saving reported failure.
				return;
			}
			if (attempt >= 3) {
				handleInsertChunkFailure(chunk.getIndex());
			}
		}
		timer.stop();
		downloadedBytes += chunk.getData().length;
		LOG.trace("Inserted chunk " + chunk.getIndex() + " (binary blob) into RSK [" + timer.getElapsedMillis()
				+ "ms]");
	}

	/**
	 * The thrown message names the chunk index. download passes it to
	 * instrument.setDownloadFailed.
	 */
	private void handleInsertChunkFailure(int chunkIndex) throws IOException {
		String errorMessage = String.format("Failed to write downloaded chunk %s to RSK file", chunkIndex);
		LOG.error(errorMessage);
		throw new IOException(errorMessage);
	}

	/**
	 * Records a PROCESSING marker in the file and halts the processor. The download itself
	 * continues.
	 */
	private void handleProcessingError(Exception e) {
		LOG.error("Failed to parse data: " + e.getMessage());
		LOG.error("No longer going to parse data but still downloading. ");
		rskFile.insertDBInfo(DBType.PROCESSING.getName());
		processor.haltProcessing();
	}

	private boolean isL3FileEasyParse(ICoreInstrument instrument) {
		if (instrument.getDescription().getDataFormat() == L2DataFormat.CALBIN00) {
			return true;
		}
		return false;
	}

	/**
	 * Shows the dialog on the SWT UI thread with syncExec, which blocks this thread until the user
	 * answers. Answering No only closes the file here; handleDownloadFailure deletes it.
	 */
	private boolean keepPartialFile() {
		Display.getDefault().syncExec(() -> {
			MessageBox dialog = new MessageBox(Display.getDefault().getActiveShell(),
					SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			dialog.setText(DIAGLOG_TITLE_DOWNLOAD_CANCELED);
			dialog.setMessage(DIAGLOG_MESSAGE_DOWNLOAD_CANCELED_KEEP_PARTIAL_FILE);
			keepPartialFile = (dialog.open() == SWT.YES);
			if (!keepPartialFile) {
				LOG.info("User chose to delete partial file");
				rskFile.close();
			}
		});
		return keepPartialFile;
	}

	@Override
	public void run() {
		boolean downloadFailedWithNoBytes = false;
		initialize();
		List<DownloadStatus> downloadStatus = new ArrayList<>();

		LOG.info("Download processing thread started");
		for (Dataset dataset : properties.getDatasets()) {
			DownloadStatus status = download(dataset.getLabel());
			if (instrument.didDownloadFail()) {
				status.setMessage(instrument.getDownloadFailureMessage());
				status.setDownloadSuccessful(false);
			}
			// processedBytes never grows in incremental mode, so any failure there also sets this
			// flag. handleDownloadFailure then keeps the file anyway.
			if (instrument.didDownloadFail() && getProcessedBytes() == 0) {
				downloadFailedWithNoBytes = true;
				status.setDownloadSuccessful(false);
			}
			try {
				// Leftover data is processed only after a good, non-incremental download, but
				// finish always runs. Exceptions from either call are only logged.
				if (!instrument.didDownloadFail() && !properties.isIncremental()) {
					processor.processLeftovers();
				}
				processor.finish();
			} catch (Exception e) {
				LOG.error("Failed to parse the data for some reason: " + e.getMessage());
			}
			// Drops any chunks still queued under the queue's own lock, so they cannot leak into
			// the next dataset's loop.
			synchronized (instrument.getProcessingQueue()) {
				instrument.getProcessingQueue().clear();
			}
			downloadStatus.add(status);
			if (!status.isDownloadSuccessful()) {
				// Receives every status collected so far, not just this one.
				notifyInvalidDatasets(downloadStatus);
			}

			// && binds tighter than ||, so this reads: no bytes, or (canceled or unsuccessful) and
			// the user declines. Short-circuiting means the dialog is never shown when no bytes
			// were processed.
			if (downloadFailedWithNoBytes
					|| (instrument.wasDownloadCanceled() || !status.isDownloadSuccessful()) && !keepPartialFile()) {
				handleDownloadFailure();
				// Discarded datasets are removed so they are not opened later.
				downloadStatus.remove(status);
			} else if (status.isProcessingSuccessful()) {
				tcalCreateImmersion(status.getDatasetId());
			}
		}
		LOG.info(String.format("Download processing completed: %d", System.currentTimeMillis() - processingStarted));

		openDatasets(downloadStatus);

		// True for an empty list as well. The file is closed when nothing processed successfully,
		// or when it will not be opened and is not being appended to.
		boolean allFailed = downloadStatus.stream().noneMatch(DownloadStatus::isProcessingSuccessful);
		boolean deferredClose = !properties.isOpenFileWhenFinished() && !properties.isIncremental();
		if (allFailed || deferredClose) {
			rskFile.close();
		}
		LOG.info("Download processing thread no longer running");
		EventManager.async(new DownloadFinishedEvent(this, instrument.getSerialID()));
	}

	/**
	 * Notifies the user only when exactly one status is unsuccessful. A processing failure is
	 * reported first, then a non-blank message, then a cancel (logged only), and otherwise the
	 * zero-bytes message.
	 */
	protected void notifyInvalidDatasets(List<DownloadStatus> statuses) {
		List<DownloadStatus> invalidStatuses = statuses.stream().filter(Predicate.not(DownloadStatus::isSuccessful))
				.collect(Collectors.toList());
		if (!invalidStatuses.isEmpty() && invalidStatuses.size() == 1) {
			DownloadStatus invalidStatus = invalidStatuses.get(0);
			if (!invalidStatus.isProcessingSuccessful()) {
				UserNotification.error(ERROR_DIALOG_TITLE_PROCESSING_FAILED,
						String.format(ERROR_DIALOG_MESSAGE_PROCESSING_FAILED_INVALID_HEADER, invalidStatus.getMessage()));
			} else if (!invalidStatus.getMessage().isBlank()) {
				UserNotification.error(ERROR_DIALOG_TITLE_DOWNLOAD_FAILED, invalidStatus.getMessage());
			} else if (instrument.wasDownloadCanceled()) {
				LOG.info("Download cancelled");
			} else {
				UserNotification.error(ERROR_DIALOG_TITLE_DOWNLOAD_FAILED,
						ERROR_DIALOG_MESSAGE_DOWNLOAD_FAILED_ZERO_BYTES);
			}
		}
	}

	/**
	 * Opens the whole file path, so each successful dataset triggers another open of the same
	 * file.
	 */
	private void openDataset(DownloadStatus downloadStatus) {
		if (properties.isOpenFileWhenFinished() && downloadStatus.isProcessingSuccessful()) {
			new LoadFileAction().openFileAsync(properties.getFilePath(), true);
		}
	}

	private void openDatasets(List<DownloadStatus> statuses) {
		statuses.stream().filter(DownloadStatus::isProcessingSuccessful).forEach(this::openDataset);
	}

	/**
	 * In incremental mode the existing file is kept. Otherwise the file is closed, then deleted
	 * from disk.
	 */
	private void handleDownloadFailure() {
		if (properties.isIncremental()) {
			LOG.info("Appending downloads enabled, keeping file");
			return;
		}
		rskFile.close();
		File file = new File(properties.getFilePath());
		if (FileUtilities.deleteIfExists(file)) {
			LOG.info("Successully removed failed download file");
		} else {
			LOG.error("Failed to remove failed download file");
		}
	}

	/**
	 * Inserts FULL, which setSpecializedDBType removes right away. Only the calibration-type entry
	 * remains.
	 */
	protected void setupDBType() {
		rskFile.insertDBInfo(DBType.FULL.getName());
		setSpecializedDBType();
	}

	protected void setSpecializedDBType() {
		rskFile.removeDBInfo(DBType.FULL.getName());
		rskFile.insertDBInfo(properties.getCalibrationType().toDbType());
	}

	/**
	 * Creates immersions covering the dataset's first through last sample time. Integer.parseInt
	 * throws NumberFormatException if the serial ID is not numeric.
	 */
	protected void tcalCreateImmersion(int datasetId) {
		if (properties.isTcal()) {
			long start = rskFile.getFirstSampleTime(datasetId);
			long end = rskFile.getLastSampleTime(datasetId);
			databaseWriter.createImmersions(Integer.parseInt(instrument.getSerialID()), properties.getTcalBathName(),
					start, end, uploadDataset.getChannels());
		}
	}

	public void setDownloadSize(long size) {
		this.sizeOfDownload = size;
	}

	/**
	 * Uses sizeOfDownload as it stands at the call, so setDownloadSize must come first. Example:
	 * size 10000 and 4000 previously downloaded gives 6000.
	 */
	public void setPreviouslyDownloaded(int previouslyDownloaded) {
		this.bytesToDownload = (sizeOfDownload - previouslyDownloaded);
	}
}
