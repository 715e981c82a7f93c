/*
 * Drains the typed data chunks that the instrument puts on its processing queue for one dataset,
 * stores each one in the RSK file and, unless the download is incremental, parses it with a
 * Gen4DataParser. Meta chunks are collected until their combined length reaches the dataset's meta
 * byte count from the instrument description, then joined and parsed as a single chunk. The loop
 * in download ends on cancel, or once the queue is empty and the instrument has stopped
 * downloading or stopProcessing was called from another thread. After the loop, incremental runs
 * mark the file for reprocessing, a full run that parsed nothing is flagged as failed, and for a
 * physical Gen4 the integrated sensor calibrations and inventory are captured.
 */
package com.jalrivio.ruskin.rsk;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.download.Gen4DataParser;
import com.jalrivio.ruskin.data.gen4.header.Gen4Header;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.gen4.DownloadUtils;
import com.jalrivio.ruskin.server.gen4.IntegratedSensorCalibrationCapture;
import com.jalrivio.ruskin.server.gen4.IntegratedSensorInventoryCapture;
import com.jalrivio.ruskin.server.gen4.PhysicalGen4;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class Gen4SerialDownloader extends EasyParseDownloader {

    private static final Logger LOG = Logger.getLogger(Gen4SerialDownloader.class);

    /**
     * Poll wait in milliseconds; a timeout only sends download back round its loop, so the stop
     * conditions are rechecked about twice a second.
     */
    private static final int TIMEOUT = 500;

    /**
     * Bytes of meta chunks received so far for the current dataset, compared with the
     * description's meta byte count to tell when the meta data is complete.
     */
    private int metaByteCount = 0;

    /**
     * Meta chunks in arrival order, joined by DownloadUtils.parseChunks once all meta bytes are
     * in.
     */
    private final List<TypedDataChunk> metaChunks = new ArrayList<>();

    /**
     * Volatile so a stop set on another thread is seen by the download loop, which still drains
     * chunks already queued before it ends.
     */
    private volatile boolean stopRequested = false;

    public Gen4SerialDownloader(ICoreInstrument instrument, DownloadProperties properties) {
        super(instrument, properties);
    }

    public void stopProcessing() {
        stopRequested = true;
    }

    /**
     * When the instrument is a physical Gen4, captures the integrated sensor calibrations and inventory
     * after a full, successful download has processed data.
     */
    private void captureIntegratedSensorCalibrations(String datasetLabel) {
        // Skips incremental runs, runs that parsed no chunk and failed downloads, so capture only
        // follows a full download whose data was processed.
        if (properties.isIncremental() || processedChunkCount == 0 || instrument.didDownloadFail()) {
            return;
        }

        if (instrument instanceof PhysicalGen4 physicalGen4 && rskFile instanceof RskFileManager rskFileManager) {
            // Each capture has its own try, so a RuntimeException in the calibration step neither
            // stops the inventory step nor escapes into the download result.
            try {
                new IntegratedSensorCalibrationCapture().capture(physicalGen4, rskFileManager, datasetLabel);
            } catch (RuntimeException e) {
                LOG.error("Failed to capture integrated sensor calibrations: " + e.getMessage(), e);
            }

            try {
                IntegratedSensorInventoryCapture inventoryCapture = new IntegratedSensorInventoryCapture();
                inventoryCapture.writeSensorInventoryBlob(physicalGen4, rskFileManager, datasetLabel);
                // Sensors are built from the blobs, so the blob must be written first.
                inventoryCapture.buildSensorsFromBlobs(rskFileManager, datasetLabel);
            } catch (RuntimeException e) {
                LOG.error("Failed to capture integrated sensor inventory: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Whether there is still data to wait for or process.
     *
     * @return false if the download was canceled, or if nothing is queued and the instrument
     * stopped downloading or a stop was requested; true otherwise
     */
    private boolean downloadDataRemaining() {
        // Example: instrument still downloading with an empty queue gives true and the loop keeps
        // polling; instrument stopped with chunks still queued gives true until they are drained;
        // a cancel ends at once even with chunks queued.
        boolean notDownloadingAndNoDataRemaining = !instrument.isDownloading() && instrument.getProcessingQueue().isEmpty();
        if (notDownloadingAndNoDataRemaining || instrument.wasDownloadCanceled()) {
            return false;
        } else if (stopRequested && instrument.getProcessingQueue().isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Attempts to obtain data obtained by the downloader.
     * Waits up to {@link #TIMEOUT} milliseconds for new data to be added to queue.
     *
     * @return ChunkData object or null if timed out or interrupted
     */
    private TypedDataChunk getChunkData() {
        TypedDataChunk chunkData;

        try {
            // An interrupt is handled like a timeout: null comes back and the caller loops again.
            chunkData = (TypedDataChunk) instrument.getProcessingQueue().poll(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage());
            return null;
        }

        return chunkData;
    }

    /**
     * Calls the {@code #processChunk} method from the inherited {@code BinaryProcessor}.
     *
     * @param downloadStatus object used for setting failed processing status.
     */
    private void processChunk(int datasetId, TypedDataChunk chunkData, DownloadStatus downloadStatus) {
        try {
            // A parse failure only marks processing incomplete; the exception is swallowed so
            // chunks keep being stored.
            processor.processChunk(datasetId, chunkData, sizeOfDownload);
        } catch (Exception e) {
            downloadStatus.setProcessingIncomplete();
            LOG.error("Failed to parse data: " + e.getMessage());
            LOG.error("No longer going to parse data but still downloading. ");
        } finally {
            // Runs after success too, so the first chunk that reveals an invalid header halts
            // further parsing.
            if (Objects.nonNull(processor) && processor.hasInvalidHeader()) {
                processor.haltProcessing();
            }
        }
    }

    private void setChunkDataset(TypedDataChunk chunkData, String datasetLabel) {
        // A label already carried by the chunk is kept; only unlabelled chunks get the current
        // dataset's label.
        if (Objects.isNull(chunkData.getDatasetLabel())) {
            chunkData.setDatasetLabel(datasetLabel);
        }
    }

    private void stitchMetaDataChunks(TypedDataChunk chunkData) {
        metaByteCount += chunkData.getData().length;
        metaChunks.add(chunkData);
    }

    @Override
    protected DownloadStatus download(String datasetLabel) {
        // Resets per-dataset counters and the meta buffer so values from a dataset downloaded
        // earlier by this instance do not carry over.
        processedChunkCount = 0;
        metaByteCount = 0;
        metaChunks.clear();

        DownloadStatus downloadStatus = new DownloadStatus(datasetLabel);

        // wait for first chunk
        waitForNextChunk();

        // Assumes the description is a Gen4Description holding this label.
        long metaBytesInDataset = ((Gen4Description)(instrument.getDescription())).getDataset(datasetLabel).getMetaByteCount();

        int datasetId = rskFile.getDatasetId(datasetLabel);

        // getProcessor builds a Gen4DataParser only when none exists, otherwise returns the
        // existing one.
        processor = getProcessor(datasetId, instrument, properties, rskFile);

        while (downloadDataRemaining()) {
            TypedDataChunk chunkData = getChunkData();

            if (chunkData == null) {
                // timed out waiting for chunk data
                continue;
            }

            timer.stop();
            LOG.debug("Chunk " + chunkData.getIndex() + " obtained [" + timer.getElapsedMillis() + "ms]");

            downloadStatus.setDatasetId(datasetId);

            setChunkDataset(chunkData, datasetLabel);

            try {
                // Meta chunks are not inserted during incremental updates
                boolean skipMetaChunk = chunkData.getType().isMeta() && properties.isIncremental();
                if (!skipMetaChunk) {
                    insertChunk(datasetId, chunkData);
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
                instrument.setDownloadFailed(e.getMessage());
                break;
            }

            // skip processing in incremental updates
            if (properties.isIncremental()) {
                waitForNextChunk();
                continue;
            }

            // Begin Processor
            if (chunkData.getType().isMeta()) {
                stitchMetaDataChunks(chunkData);
                // Example: meta byte count 300 and 128-byte chunks: totals 128 and 256 wait for
                // more, 384 reaches it and the three are joined. A count of 0 parses the first
                // meta chunk alone at once.
                if (metaByteCount < metaBytesInDataset) {
                    // Waiting for more meta data to be downloaded.
                    waitForNextChunk();
                    continue;
                } else {
                    // The concatenated meta chunks are processed as a single chunk with index 0.
                    chunkData = new TypedDataChunk(datasetLabel, chunkData.getScheduleLabel(), 0, DownloadUtils.parseChunks(metaChunks), DownloadDatasetType.META);
                }
            }

            processChunk(datasetId, chunkData, downloadStatus);
            // For meta this adds the joined length, not the last chunk's.
            processedBytes += chunkData.getData().length;
            ++processedChunkCount;

            waitForNextChunk();
        }

        if (properties.isIncremental()) {
            // mark file for re-processing if we were doing an incremental
            rskFile.markForReprocessing();
        }

        // Only full runs count zero parsed chunks as failure, since incremental runs never parse
        // and always leave the count at 0.
        if (processedChunkCount == 0 && !properties.isIncremental()) {
            instrument.setDownloadFailed("No data received");
            downloadStatus.setDownloadSuccessful(false);
        }

        // Called even after a storage failure; the method's own checks decide whether to capture.
        captureIntegratedSensorCalibrations(datasetLabel);

        return downloadStatus;
    }


    /**
     * Displays a UserNotification listing the datasets that failed, unless the download was cancelled.
     *
     * @param downloadStatuses statuses of the downloaded datasets
     */
    @Override
    protected void notifyInvalidDatasets(List<DownloadStatus> downloadStatuses) {
        // Failed means not successful overall; the two sections below split these by which part
        // failed.
        List<DownloadStatus> downloadFailed = downloadStatuses.stream().filter(Predicate.not(DownloadStatus::isSuccessful)).collect(Collectors.toList());
        if (downloadFailed.isEmpty()) {
            return;
        } else if (instrument.wasDownloadCanceled()) {
            LOG.info("Download cancelled");
            return;
        }

        StringBuilder dialogMsg = new StringBuilder();

        // A status failing both processing and download is listed in both sections.
        if (downloadFailed.stream().anyMatch(Predicate.not(DownloadStatus::isProcessingSuccessful))) {
            dialogMsg.append("The following deployment(s) contain invalid headers:").append("\n");
            downloadFailed.stream().filter(Predicate.not(DownloadStatus::isProcessingSuccessful)).forEach(ds -> dialogMsg.append("\t").append(String.format("%s: %s", toDatasetDeployment(ds), ds.getMessage())).append("\n"));
        }

        if (downloadFailed.stream().anyMatch(Predicate.not(DownloadStatus::isDownloadSuccessful))) {
            dialogMsg.append("The following deployment(s) did not contain any data:").append("\n");
            downloadFailed.stream().filter(Predicate.not(DownloadStatus::isDownloadSuccessful)).forEach(ds -> dialogMsg.append("\t").append(toDatasetDeployment(ds)).append("\n"));
        }

        UserNotification.error(Messages.L2ProcessDownload_ERROR_DIALOG_TITLE_DOWNLOAD_FAILED, dialogMsg.toString());
    }


    @Override
    protected BinaryProcessor getProcessor(int datasetId, ICoreInstrument instrument, DownloadProperties properties, RskFile rskFile) {
        // Built once and cached in the inherited processor field, so later calls ignore their
        // datasetId and rskFile arguments.
        if (processor == null) {
            processor = new Gen4DataParser(rskFile, datasetId, properties,
                    instrument.getDescription().getFirmwareType().getTypeInteger(),
                    instrument.getDescription().getModelName());
        }
        return processor;
    }

    @Override
    protected void setSpecializedDBType() {
        // Remove new/existing line
        rskFile.removeDBInfo(DBType.FULL.getName());
        // Replace it with actual db type
        rskFile.insertDBInfo(properties.getCalibrationType().toDbType());
    }

    @Override
    protected void setupDBType() {
        // FULL is inserted and at once replaced by setSpecializedDBType, so the calibration type
        // entry is what remains.
        rskFile.insertDBInfo(DBType.FULL.getName());
        setSpecializedDBType();
    }

    private String toDatasetDeployment(DownloadStatus ds) {
        // The dataset label is a file name that encodes the dataset's start instant.
        long instant = FilenameUtils.getInstantFromDatasetFileName(ds.getDatasetLabel());
        return TimeUtils.getDateTime(instant, false, true);
    }

    public Gen4Header getMetaDataHeader() {
        // Null until a download has created the parser.
        if (processor == null) {
            return null;
        }
        return ((Gen4DataParser)processor).getMetaDataHeader();
    }

    /**
     * Returns 0 before any download has created the parser.
     */
    public int getNumberOfStoredChannelsForSchedule(String scheduleLabel) {
        if (processor == null) {
            return 0;
        }
        return ((Gen4DataParser)processor).getNumberOfStoredChannelsForSchedule(scheduleLabel);
    }
}
