/*
 * Runs SailfishDataDao's insert and read logic against a dataWave table of the same layout, passed
 * as tableName through the protected constructor. It creates that table, clears only dataWave
 * rather than the downsampled tables too, and reads a time range without exclude-region terms.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.List;
import java.util.Locale;

public class SailfishWaveDao extends SailfishDataDao implements WaveDao
{
    public SailfishWaveDao(ConnectionProvider connectionProvider)
    {
        super(connectionProvider, "dataWave");
    }

    @Override
    public void createTable()
    {
        this.executeSql(
                "CREATE TABLE IF NOT EXISTS dataWave" +
                        " (\n" +
                        "    timestamp INTEGER NOT NULL,\n" +
                        "    scheduleId INTEGER NOT NULL,\n" +
                        "    PRIMARY KEY (scheduleId, timestamp)\n" +
                        "    ) WITHOUT ROWID\n"
        );

        this.executeSql("CREATE INDEX idx_dataWave_timestamp ON dataWave (timestamp)");
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public void clear(int datasetId)
    {
        deleteAllEntries(tableName, datasetId);
    }

    @Override
    public List<Sample> selectSampleData(int scheduleId, int[] channelIndices, long start, long end)
    {
        // Parent's range clause without exclude terms; scheduleId -1 drops the schedule filter,
        // e.g. WHERE  timestamp BETWEEN a AND b ORDER BY timestamp.
        final String criteria = String.format(Locale.ENGLISH, "WHERE %s timestamp BETWEEN %d AND %d ORDER BY timestamp",
                (scheduleId == -1 ? "" : String.format("scheduleId = %s AND", scheduleId)),
                epochToLogger(start),
                epochToLogger(end));

        return selectSampleData(channelIndices, tableName, criteria);
    }
}
