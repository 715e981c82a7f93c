package com.jalrivio.ruskin.data.logger2.easyparse;

import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.IRSKProcessRawData;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;

import java.util.List;

/**
 * An interface for easy parse reader to implement {@link IRSKProcessRawData}.
 */
public interface IRSKEasyParseProcessRawData extends IRSKProcessRawData {
    /**
     * Processes data as chunks.
     *
     * @param orderedChunks List of ordered data chunks
     * @param dataType {@link DownloadDatasetType} type of dataset
     */
    void processChunks(int datasetId, List<ChunkData> orderedChunks, DownloadDatasetType dataType, long sizeOfDownload);

    /**
     * Processes a list of typed data chunks.
     *
     * @param chunks chunks to process
     * @param dataType {@link DownloadDatasetType} type of dataset
     */
    void processChunks(int datasetId, String downloadLabel, DownloadDatasetType dataType, List<TypedDataChunk> chunks);

    /**
     * Processes a single chunk.
     *
     * @param chunk {@link TypedDataChunk} to process
     */
    void processChunk(int datasetId, TypedDataChunk chunk, long sizeOfDownload);

    /**
     * Returns the number of samples stored in the downloaded dataset.
     *
     * @return number of samples stored
     */
    int getNumberOfSamplesStored();
}
