package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Interface governing data operations on the in progress database.
 *
 * Many of the methods have non-functional empty defaults.
 */
public interface DownloadFileManager extends RskFile {
    /**
     * These defaults return immutable empty collections, so callers must not add to the results.
     */
    default List<Integer> selectDataChunkIds(final int datasetID, final int scheduleID) {
        return Collections.emptyList();
    }

    default List<Integer> selectDataScheduleIds(int datasetID) {
            return Collections.emptyList();
    }

    default List<Integer> selectEventChunkIds(final int datasetID, final int scheduleID) {
        return Collections.emptyList();
    }

    default List<Integer> selectMetaChunkIds(final int datasetID, final int scheduleID) {
        return Collections.emptyList();
    }

    default List<Integer> selectEventScheduleIds(int datasetID) {
        return Collections.emptyList();
    }

    default Map<Integer, Integer> getNumberOfDataBytes(int datasetID) {
        return Collections.emptyMap();
    }

    /**
     * @param chunk the chunk to check
     * @return if the chunk was written during downloads; always false by default
     */
    default boolean verifiedChunkWritten(TypedDataChunk chunk) { return false; }

    void markForReprocessing();

    /**
     * Not supported by default.
     * @param datasetID the id of the dataset to update
     * @param newName unused
     */
    default void updateDataset (final int datasetID, final String newName) {
        // The default always throws, so only implementations that override it can rename a
        // dataset.
        throw new UnsupportedOperationException("updateDataset is not supported by 2.18.2 schema");
    }

    default void purgeDbInfoTable() {
        // no-op
    }

    /**
     * -1 is returned in place of an id when scheduling is not supported.
     */
    default int insertSchedule (int datasetID, int instrumentID, String label){
        return -1;
    }

    public Map<String, Integer> initializeDatasets(List<Dataset> datasets);

    ChunkData selectChunk(int chunkID);


}
