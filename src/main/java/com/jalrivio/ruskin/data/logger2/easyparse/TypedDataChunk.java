package com.jalrivio.ruskin.data.logger2.easyparse;

import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;

import java.util.Objects;

/**
 * TypedDataChunk derives from ChunkData. It has "DownloadDatasetType" field to know
 * dataset type of raw data chunks for multiple download scenario.
 *
 */
public class TypedDataChunk extends ChunkData {

    private String datasetLabel;
    private String scheduleLabel;
    private DownloadDatasetType type;

    /**
     * Creates an instance with default datasetLabel and scheduleLabel.
     *
     * @param index chunk index
     * @param data raw data array
     * @param type {@link DownloadDatasetType} type of dataset
     */
    public TypedDataChunk(final int index, final byte[] data, final DownloadDatasetType type) {
        // A sqliteId of -1 marks a chunk that is not stored in the database.
        this(index, -1, data, type);
    }

    /**
     * Creates an instance with default datasetLabel and scheduleLabel.
     *
     * @param index chunk index
     * @param data raw data array
     * @param type {@link DownloadDatasetType} type of dataset
     */
    public TypedDataChunk(final int index, final int sqliteId, final byte[] data, final DownloadDatasetType type) {
        super(index, sqliteId, data);
        this.type = type;
    }

    /**
     * Creates an instance with specified datasetLabel and default scheduleLabel.
     *
     * @param datasetLabel datasetLabel for logger
     * @param index chunk index
     * @param data raw data array
     * @param type {@link DownloadDatasetType} type of dataset
     */
    public TypedDataChunk(final String datasetLabel, final int index, final byte[] data,
                          final DownloadDatasetType type) {
        // Unlike the other constructors, this one does not pass a sqliteId, so the id comes from
        // the ChunkData default.
        super(index, data);
        this.datasetLabel = datasetLabel;
        this.type = type;
    }

    /**
     * Creates an instance with specified datasetLabel and scheduleLabel.
     *
     * @param datasetLabel datasetLabel for logger
     * @param scheduleLabel scheduleLabel for logger
     * @param index chunk index
     * @param data raw data array
     * @param type {@link DownloadDatasetType} type of dataset
     */
    public TypedDataChunk(final String datasetLabel, final String scheduleLabel, final int index, final byte[] data,
                          final DownloadDatasetType type) {
        this(datasetLabel, scheduleLabel, index, -1, data, type);
    }

    /**
     * Creates an instance with specified datasetLabel and scheduleLabel.
     *
     * @param datasetLabel datasetLabel for logger
     * @param scheduleLabel scheduleLabel for logger
     * @param index chunk index
     * @param sqliteId internal identifier the chunk is stored in the sqlite database with, -1 if not in database
     * @param data raw data array
     * @param type {@link DownloadDatasetType} type of dataset
     */
    public TypedDataChunk(final String datasetLabel, final String scheduleLabel, final int index, final int sqliteId,
            final byte[] data, final DownloadDatasetType type) {
        super(index, sqliteId, data);
        this.datasetLabel = datasetLabel;
        this.scheduleLabel = scheduleLabel;
        this.type = type;
    }

    /**
     * Creates an instance from an existing chunk.
     *
     * @param datasetLabel datasetLabel for logger
     * @param chunk {@link ChunkData} chunk to clone
     * @param type {@link DownloadDatasetType} type of dataset
     */
    public TypedDataChunk(final String datasetLabel, String scheduleLabel, final ChunkData chunk, final DownloadDatasetType type) {
        // Copies the base chunk through the ChunkData copy constructor. Labels and type are then
        // set from the arguments, not from the chunk.
        super(chunk);
        this.datasetLabel = datasetLabel;
        this.scheduleLabel = scheduleLabel;
        this.type = type;
    }
    /**
    * Returns the type of chunk.
    *
    * @return {@link DownloadDatasetType} enum type
    */
    public DownloadDatasetType getType() {
        return type;
    }

    public String getDatasetLabel() {
        return datasetLabel;
    }

    public void setDatasetLabel(final String datasetLabel) {
        this.datasetLabel = datasetLabel;
    }

    /**
     * Never returns null: an unset schedule label reads as "". The dataset label getter does not
     * do this and may return null.
     */
    public String getScheduleLabel() {
        return Objects.isNull(scheduleLabel) ? "" : scheduleLabel;
    }

    public void setScheduleLabel(final String scheduleLabel) {
        this.scheduleLabel = scheduleLabel;
    }
}
