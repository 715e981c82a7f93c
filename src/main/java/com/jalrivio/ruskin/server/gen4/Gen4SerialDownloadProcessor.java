/*
 * Downloads one or more datasets from an instrument over serial, chunk by chunk, into a file per
 * dataset. For each dataset, run first prepares download properties and a fresh processing thread,
 * then downloads the META and EVENTS data, and then each schedule's data types in the order used
 * for wave or standard sampling. Each chunk is fetched with up to three attempts and put on the
 * instrument's processing queue. A shared ProgressCalculator, sized up front from all datasets,
 * drives the progress events. When auto-append is on, existing files with a matching deployment
 * are reused for incremental downloads, and the lookups are cached by path.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.DownloadProgressUpdateEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.download.AppendToFile;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.header.Gen4Header;
import com.jalrivio.ruskin.data.gen4.header.Schedule;
import com.jalrivio.ruskin.data.io.FileDownloadUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;
import com.jalrivio.ruskin.progress.ProgressCalculator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.rsk.Gen4SerialDownloader;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2DataDownloadThread;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.log4j.Logger;

/**
 * Keeps per-dataset state (chunkSize, datasetByteSize, downloadProgressBytes, downloader) in
 * inherited fields, so datasets are handled strictly one after another inside run.
 */
public class Gen4SerialDownloadProcessor extends L2DataDownloadThread {

	private static final Logger LOG = Logger.getLogger(Gen4SerialDownloadProcessor.class);

	/**
	 * A private copy of the property datasets, so list order fixes both the download order and the
	 * later-dataset check in hasLaterDatasetWithSamePath.
	 */
	private final List<Dataset> datasets = new ArrayList<>();

	private final ProgressCalculator progressCalculator;

	private final Gen4DownloadProperties baseProperties;

	/**
	 * Cache of {@link AppendToFile} objects, keyed on resolved file path.
	 * A null value records that no appendable file was found at that path.
	 */
	private final Map<String, AppendToFile> appendableCache = new HashMap<>();

	/**
	 * Last whole percentage sent in a progress event, used to send events only when the percentage
	 * changes.
	 */
	private int lastReportedProgress;

	public Gen4SerialDownloadProcessor(ICoreInstrument instrument, Gen4DownloadProperties baseProperties) {
		super(instrument, baseProperties);
		progressCalculator = new ProgressCalculator(String.format("%s Dataset Download", instrument.getSerialID()));
		this.datasets.addAll(baseProperties.getDatasets());
		this.baseProperties = baseProperties;
	}

	@Override
	public void run() {
		
		if (datasets.isEmpty()) {
			LOG.info("Datasets not available for download");
			return;
		}
		
		// The single progress stage covers every dataset, so progress reads across the whole run
		// rather than resetting per dataset.
		long totalDownloadSize = calculateTotalDownloadSize(datasets, baseProperties);
		progressCalculator.addStage("Downloading " + instrument.getSerialID(), totalDownloadSize);
		
		this.downloadStarted = System.currentTimeMillis();
		progressCalculator.startTimer();
		
		for (Dataset dataset : this.datasets) {
			// A null result means the file already holds all of this dataset's bytes, so nothing
			// is downloaded for it.
			DownloadProperties properties = setupDownload(baseProperties, dataset);
			if (properties == null) {
				// Dataset is already up to date - skip to next
				continue;
			}
			LOG.info("Start download. Bytes size: " + amountOfData);
			Gen4SerialDownloader gen4SerialDownloader = (Gen4SerialDownloader) downloader;
			if (!downloadFailed) {
				downloadDataset(DownloadDatasetType.META, dataset, null, properties);
				if (!downloadFailed) {
					downloadDataset(DownloadDatasetType.EVENTS, dataset, null, properties);
				}
				if (!downloadFailed) {
					// The header comes from the processing thread after META is parsed, so it is
					// read only after the META download has succeeded.
					Gen4Header header = getHeader(gen4SerialDownloader);
					for (String scheduleLabel : dataset.getScheduleLabels()) {
						List<DownloadDatasetType> downloadOrder;
						if (isWaveSamplingSchedule(header, scheduleLabel)) {
							downloadOrder = new ArrayList<>(DownloadDatasetType.getGen4WaveDatasetOrder());
						} else {
							downloadOrder = new ArrayList<>(DownloadDatasetType.getGen4StandardDatasetOrder());
						}
						// Remove all meta datasets since they are already downloaded
						downloadOrder.removeIf(DownloadDatasetType::isMeta);

						for (DownloadDatasetType type : downloadOrder) {
							if(!downloadFailed) {
								downloadDataset(type, dataset, scheduleLabel, properties);
							}
						}
					}
				}
			}
		}
		// Usage is recorded whether or not the run failed or was stopped.
		recordInstrumentUsage(instrument.getSerialID(), downloadStarted, amountOfData, timeElapsed);

		// The instrument is no longer flagged as downloading when the user stopped it, so progress
		// is reset and the processing thread is interrupted instead of awaited.
		if (!instrument.isDownloading()) {  
			resetDownloadProgress();
			// if downloading was explicitly stopped, interrupt the downloading thread.
			downloader.interrupt();
		}
		instrument.stopDownload();

		// Waits for the processing thread to drain the queue only after a successful run.
		if (!downloadFailed) {
			waitForProcessingThreadToFinish();
		}
		long total = (System.currentTimeMillis() - downloadStarted);
		LOG.info("*** DOWNLOAD THREAD FINISHED *** Problem: " + downloadFailed + ", total time = " + total + "ms");

		// Revert baud to original rate
		if (baudRaised) {
			this.revertBaud();
		}
	}

	/**
	 * Total bytes to download over the course of the running downloader, accounting for incremental byte offsets
	 */
	private long calculateTotalDownloadSize(List<Dataset> datasets, DownloadProperties baseProperties) {
		// In a full download the total is just the sum of byte counts. In incremental mode each
		// dataset contributes only its remaining bytes, measured on a throwaway copy of the
		// properties so the base properties stay unchanged.
		if (!baseProperties.isIncremental()) {
			return datasets.stream().mapToLong(Dataset::getByteCount).sum();
		} else {
			long size = 0;
			for (Dataset dataset : datasets) {
				DownloadProperties properties = baseProperties.copyOf();
				properties.setNumberOfBytesToDownload(dataset.getByteCount());
				size += properties.getNumberOfBytesRemainingToDownload(dataset);
			}
			return size;
		}
	}
 
	/**
	 * Not supported here; chunk sizes come from DownloadUtils.
	 */
	@Override
	protected int getMinimumChunkSize(DownloadDatasetType type) {
		throw new UnsupportedOperationException("moved to DownloadUtils");
	}
  
	private void downloadDataset(DownloadDatasetType type, Dataset dataset, String scheduleLabel,
			DownloadProperties properties) {
		// A failure is stored in the shared flag that the loops in run check before every later
		// download step, so one failed type stops the rest of the run.
		this.downloadFailed = !doDownload(type, dataset, scheduleLabel, properties);
		if (downloadFailed) {
			waitForUserNotification();
		}
	}

	/**
	 * Main download routine.
	 *
	 * @return boolean false if download failed for any reason, can't continue.
	 */
	private boolean doDownload(DownloadDatasetType type, Dataset dataset, String scheduleLabel,
			DownloadProperties properties) {
		int attempt = 0;  
		// Chunk numbers start at 1, or in incremental mode continue after the last saved chunk: a
		// last chunk of 7 means this download starts at chunk 8.
		int chunk = properties.isIncremental() ? properties.getLastChunkNumber(type, scheduleLabel) + 1 : 1;  
		datasetByteSize = DownloadUtils.getAmountOfDataToDownload(dataset, scheduleLabel, type);
		if (datasetByteSize == 0) {
			// Nothing to download
			return true;
		}
		if (!StringUtils.isNullOrEmpty(scheduleLabel)) {
			// Schedule data uses the channel count stored for that schedule. Meta and events keep
			// the count set in setupDownload.
			this.numberOfChannels = ((Gen4SerialDownloader) downloader).getNumberOfStoredChannelsForSchedule(scheduleLabel);
		}
		chunkSize = DownloadUtils.getChunkSize(type, dataset.getDataType(), datasetByteSize, maximumChunkSize, numberOfChannels);
		downloader.setDownloadSize(datasetByteSize);
		
		int previouslyDownloaded = properties.isIncremental() ? properties.getNumBytesPreviousDownloaded(type, scheduleLabel) : 0;
		downloader.setPreviouslyDownloaded(previouslyDownloaded);
		
		// This is computed before downloadProgressBytes is overwritten. It is true when nothing
		// has been counted yet on this thread, or in every incremental download.
		boolean isFirstChunkOfDownload = downloadProgressBytes == 0 || properties.isIncremental();
		// Progress resumes from the bytes already in the file, so an incremental download asks the
		// instrument only for the rest.
		downloadProgressBytes = previouslyDownloaded;

		while (downloadProgressBytes < datasetByteSize) {  
			if (!instrument.isDownloading() || stop || instrument.wasDownloadCanceled()) {
				LOG.info(String.format("Download was requested to stop.  User request = %s", Boolean.toString(!instrument.isDownloading())));
				return false;  
			}  
	        // try the chunk 3 times only  
	        if (attempt >= 3) {  
	            LOG.error(String.format("Failed to download chunk %d after %d attempts", chunk, attempt));
	            return false;
	        }
	        if (downloadAndQueueChunk(type, dataset.getLabel(), scheduleLabel, attempt, chunk, isFirstChunkOfDownload)) {
	            // Progress advances by the requested chunk size, which also serves as the offset
	            // of the next request.
	            downloadProgressBytes += chunkSize;
	            attempt = 0;
	            isFirstChunkOfDownload = false;
	            chunk++;
	            
	            // For example, a progress of 0.427 gives 42, and an event is sent only when this
	            // differs from the last reported value.
	            int downloadProgress = (int) (progressCalculator.getProgress() * 100d);  
	            int downloadTimeRemainingMillis = progressCalculator.getEstimatedTimeRemaining();
	            if (downloadProgress != lastReportedProgress) {
	            	lastReportedProgress = downloadProgress;
	            	EventManager.async(new DownloadProgressUpdateEvent(dataset, instrument.getSerialID(), 
	    	    			Messages.DatasetManagerPage_DOWNLOADING, 
	    	    			downloadProgress,
	    	    			downloadTimeRemainingMillis,
	    	    			-1.0,
	    	    			-1.0));
				}
	        } else {
	            attempt++;
	        }
		}
		
	    if (downloadProgressBytes >= datasetByteSize) {
	        return true;
	    }
	    return false;
	}
	
	private void queueChunk(DownloadDatasetType type, String datasetLabel, String scheduleLabel, int chunk, char[] data) throws InterruptedException {
    	validateChunkData(data);
        // The last two chars of the reply are dropped. For example, 1026 chars give 1024 bytes,
        // and each char is narrowed to its low 8 bits by the cast.
        int dataLength = data.length - 2; // Don't copy prompt or acknowledgment chars to byte array
        byte[] processingBytes = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            processingBytes[i] = (byte) data[i];
        }
        LOG.debug(String.format("Putting chunk %d in processing queue", chunk));
		// The chunk carries the byte offset it was requested at, because downloadProgressBytes is
		// advanced only after this returns.
		instrument.getProcessingQueue().put(new TypedDataChunk(datasetLabel, scheduleLabel, chunk, downloadProgressBytes, processingBytes, type));
	}
	
	private boolean downloadAndQueueChunk(DownloadDatasetType type, String datasetLabel, String scheduleLabel, int attempt, int chunk, boolean isFirstChunkOfDownload) {
        try {
        	updateProgress();
        	// The chunk size is recomputed from the bytes left, so the last request can be smaller
        	// than the usual chunk. A size of zero counts as success without asking the
        	// instrument.
        	chunkSize = DownloadUtils.updateChunkSize(downloadProgressBytes, chunkSize, datasetByteSize);
        	if (chunkSize == 0) {
        		return true;
        	}
        	LOG.info(String.format("Attempting to get chunk %d of size %d from instrument. Attempt number %d", chunk, chunkSize, attempt + 1));
        	
    	    // Both the first chunk and any retry are flagged, which keeps the transfer timer from
    	    // being restarted for them.
    	    boolean failedLastAttempt = isFirstChunkOfDownload || attempt > 0;
            // The timeout is estimated from the chunk size but never falls below the instrument's
            // minimum.
            long timeout = Math.max(getExpectedTimeout(chunkSize), instrument.getMinimumTimeoutForDownload());
            char[] data = getNextChunkFromInstrument(type, datasetLabel, scheduleLabel, (int) timeout, failedLastAttempt);
        	queueChunk(type, datasetLabel, scheduleLabel, chunk, data);
            // Progress steps count the raw reply length, including the two trailing chars left out
            // of the queued bytes.
            progressCalculator.completeSteps(data.length);
            return true;
        } catch (InterruptedException | InstrCommException | IllegalArgumentException e) {
            LOG.error(String.format("Failed to download part %d with size of %d. %s", chunk, chunkSize, e.getMessage()));
        }
       return false;
	}
	
	private char[] getNextChunkFromInstrument(DownloadDatasetType type, String datasetLabel, String scheduleLabel, int timeout, boolean failedLastAttempt) throws InstrCommException {
        // timer is not restarted for the first chunk or a retry; it is stopped once data is available
		if(!failedLastAttempt) { 
			timer.start();
		}
		
		char[] data = instrument.downloadCharArray(type, datasetLabel, scheduleLabel, downloadProgressBytes, chunkSize, timeout, baud);
		timer.stop();
		
		// For example, 4096 bytes in 500 ms give 8192 B/s. The kbps figure counts ten bits per
		// byte, so 8192 B/s shows as 80 kbps.
		double bytesPerSecond = data.length / (timer.getElapsedMillis() / 1000d);
		double kbps = ((bytesPerSecond * 10) / 1024);
		// This is a running mean over all chunks: with two chunks averaging 1000 B/s and a new
		// chunk at 4000 B/s, the new average is (4000 + 2000) / 3 = 2000.
		averageBPS = chunkCount == 0 ? bytesPerSecond : ((bytesPerSecond + (chunkCount * averageBPS)) / (chunkCount + 1));
		chunkCount++;
		LOG.debug(String.format("Downloaded %d bytes [%.2f]ms. Bitrate = %.2fkbps", data.length, timer.getElapsedMillis(), kbps));
		LOG.debug(String.format("Average download speed %d BPS (%.2fkbps)", (int) averageBPS, ((averageBPS * 10) / 1024)));
		
		return data;
	}
	
	private void setupDataProcessor(DownloadProperties properties) {
        // A still-running processor from the previous dataset is stopped and waited for before the
        // downloader reference is replaced.
        if (downloader != null && downloader.isAlive()) {
			((Gen4SerialDownloader) downloader).stopProcessing();
			waitForProcessingThreadToFinish();
        }
		downloader = new Gen4SerialDownloader(instrument, properties);
		downloader.start();
	}
	
	private DownloadProperties setupDownload(Gen4DownloadProperties baseProperties, Dataset dataset) {
		Gen4DownloadProperties properties = baseProperties.copyOf();
		properties.setNumberOfBytesToDownload(dataset.getByteCount());
		
		
		if (RBRPreferences.isAutoAppendDownload()) {
			String candidatePath = resolveCandidatePath(baseProperties, dataset);
			AppendToFile appendToFile = findOrCacheAppendable(candidatePath, dataset);
			if (appendToFile != null) {
				// Equal sizes mean the file already has everything. The file is opened now only if
				// no later dataset in this run will append to the same path.
				if (dataset.getByteCount() == appendToFile.getFileDataSize()) {
					if (!hasLaterDatasetWithSamePath(dataset, candidatePath)) {
						LOG.info("Dataset is already up to date. Nothing new to download: " + dataset.getLabel());
						// Open the existing file
						new LoadFileAction().openFileAsync(appendToFile.getPath(), true);						
					}
					return null;
				}
				
				properties.setIncrementalFile(appendToFile);			
				
				// When a later dataset writes to the same file, opening is left to that later
				// download.
				if (hasLaterDatasetWithSamePath(dataset, candidatePath)) {
					properties.setOpenFileWhenFinished(false);
				}
			} else {
				FileDownloadUtils.resolveAndApplyFilePath(properties, dataset, Optional.ofNullable(baseProperties.getFilePath()).orElse(RBRPreferences.getDataStoreDirectory()));			
			}
		} else {
			FileDownloadUtils.resolveAndApplyFilePath(properties, dataset, Optional.ofNullable(baseProperties.getFilePath()).orElse(RBRPreferences.getDataStoreDirectory()));
		}
				
		// Each processing thread gets properties that name only its own dataset.
		properties.setDatasets(List.of(dataset));
		
		instrument.initializeDownloadBuffer();
		this.amountOfData = properties.getNumberOfBytesToDownload();
		// Status-transient channels are left out of the default channel count.
		this.numberOfChannels = (int) instrument.getDescription().getChannelsAsList().stream().filter(Predicate.not(L2RuskinChannel::isStatusTransient)).count();
		// The chunk size is reset, because the previous dataset may have shrunk it for its final
		// chunk.
		this.chunkSize = this.maximumChunkSize;
		this.downloadFailed = false;
		
		setupDataProcessor(properties);
		
		return properties;
	}
    
    @Override
    protected void updateProgress() {
    	// Run by downloadAndQueueChunk before each chunk request, so the logged figures reflect
    	// the bytes completed before that request.
    	downloadProgressPercent = progressCalculator.getProgress();
    	downloadTimeRemaining = progressCalculator.getEstimatedTimeRemaining();
    	LOG.info(String.format("Current download progress = %.1f%% with an estimated time remaining of %ds.", downloadProgressPercent * 100, downloadTimeRemaining));        	                  
    }

	private AppendToFile findOrCacheAppendable(String path, Dataset dataset) {
		// Cached misses are stored as null, so a path that had no appendable file is not opened
		// again during this run.
		if (appendableCache.containsKey(path)) {
			return appendableCache.get(path);
		}
		
		// A connection that was already open before this lookup is left open. Only one opened here
		// is closed afterwards.
		boolean alreadyOpen = ConnectionManager.hasConnection(path);
		AppendToFile result = null;
		try {
			RskFile rskFile = SQLiteDatasetManager.openExistingDatabaseForDataset(path);
			try {
				// Only a file whose first deployment hash matches the dataset's thumbprint is
				// offered for appending.
				if (rskFile.getDeploymentHash(1) == dataset.getDeploymentThumbprint()) {
					result = FileUtilities.createAppendToFile(path, rskFile, false);
				}
			} finally {
				if (!alreadyOpen) {
					rskFile.close();
				}
			}
		} catch (Exception e) {
			LOG.debug("No appendable file at " + path + ": " + e.getMessage());
		}
		appendableCache.put(path, result);
		return result;
	}
	
	private Gen4Header getHeader(Gen4SerialDownloader gen4SerialDownloader) {
		// wait up to 10 seconds for the metadata header
		long timeout = System.currentTimeMillis() + 10000L;
		Gen4Header header = null;
		while (header == null && System.currentTimeMillis() < timeout) {	
			try {
				header = gen4SerialDownloader.getMetaDataHeader();
				if (header == null) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return header;
	}
	
	private boolean hasLaterDatasetWithSamePath(Dataset current, String candidatePath) {
		// Scans only datasets after the current one's first position in the list, resolving each
		// one's path the same way as the current one.
		int myIndex = this.datasets.indexOf(current);
	    for (int i = myIndex + 1; i < this.datasets.size(); i++) {
	    	if (candidatePath.equals(resolveCandidatePath(baseProperties, datasets.get(i)))) {
	    		return true; // A later dataset will add to the same file; defer opening until that download completes
			}
	    }
	    return false;
	}

	private boolean isWaveSamplingSchedule(Gen4Header header, String scheduleLabel) {
		// A missing header, an unknown label or a missing mode all select the standard order.
		if (header != null) {
			try {
				Schedule schedule = header.getSchedule(scheduleLabel);				
				if (schedule.getMode() == null || !schedule.getMode().isWaveSampling()) {
					return false;
				}
				return true;
			} catch (IllegalArgumentException e) {
				// no schedule with that label
				return false;
			}
		}
		return false;
	}
	
	private String resolveCandidatePath(Gen4DownloadProperties props, Dataset dataset) {
		// The directory falls back to the data store preference when the properties give none. A
		// filename "X" becomes "X.rsk" in that directory, and a name already ending in .rsk is
		// kept as is.
		String filename = FileDownloadUtils.buildSuggestedFilename(dataset, props);
		String dir = java.util.Optional.ofNullable(props.getFilePath())
				.orElse(RBRPreferences.getDataStoreDirectory());
		if (!filename.endsWith(".rsk")) {
			filename += ".rsk";
		}
		return java.nio.file.Paths.get(dir, filename).toString();
	}
}
