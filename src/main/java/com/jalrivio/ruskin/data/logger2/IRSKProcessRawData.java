package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.rsk.DownloadStatus;

/**
 * Processes raw data chunks into an rsk dataset.
 */
public interface IRSKProcessRawData {
    /**
     * Completes processing once all chunks have been handed to processChunk.
     */
    void finish();

    int[] getStoredChannelIndices();

    /**
     * Stops processing of the downloaded raw data.
     */
    void haltProcessing();

    /**
     * Did Ruskin run into a problem with the header while downloading the file?
     *
     * @return True if there was a problem with the data.
     */
    boolean hasInvalidHeader();

    boolean isHalted();

    /**
     * When true, processing only writes data.
     */
    void onlyWriteData(boolean onlyWriteData);

    /**
     * lastChunk marks the final chunk of the download so processing can complete.
     */
    void processChunk(int chunkNdx, ChunkData chunk, boolean lastChunk);

    /**
     * Handles bytes left over from earlier chunks that did not yet form a complete record.
     */
    void processLeftovers();

    void setDataset(RSKDataset dataset);

    /**
     * Sets the download status used while processing.
     *
     * @param status
     *            Download status object.
     */
    void setDownloadStatus(DownloadStatus status);

    /**
     * Expected sample count for the download.
     */
    void setNumberOfSamples(long numberOfSamples);

    /**
     * Total download size in bytes.
     */
    void setSizeOfDownload(long sizeOfDownload);

    void setUploadEnabled(L2DatabaseWriter dbWriter, RSKDataset dataset);

    void writePreferencesToDB();

    /**
     * Write details of the deployment and download of the newly imported dataset
     * into the database.
     *
     * @param fileId
     *            Id of the dataset file in the database.
     * @param headerParser
     *            Parsed header in binary form.
     * @param properties
     *            Download properties (optional).
     * @return Id of the newly created deployment record.
     */
    int writeDeploymentToDB(int fileId, IHeaderParser headerParser, DownloadProperties properties);

}
