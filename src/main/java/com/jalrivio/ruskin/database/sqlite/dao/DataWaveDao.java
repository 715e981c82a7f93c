/*
 * Stores wave sample rows (dataset, schedule and logger timestamp) in the dataWave table and reads
 * them through the shared sample-query logic of DataDao. Requests for a schedule and time window
 * are turned into a WHERE clause that is passed on together with the table name given to the
 * parent constructor.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.List;

public class DataWaveDao extends DataDao implements WaveDao
{
    public DataWaveDao(ConnectionProvider dbProvider)
    {
        // The table name passed here becomes tableName, which clear and selectSampleData use.
        super(dbProvider, "dataWave");
    }

    @Override
    public void createTable() {
        // Only the table creation is guarded by IF NOT EXISTS. The three index statements that
        // follow are not.
        executeSql("CREATE TABLE IF NOT EXISTS dataWave (\n" +
                               "    id INTEGER PRIMARY KEY,\n" +
                               "    datasetId INTEGER NOT NULL,\n" +
                               "    scheduleId INTEGER NOT NULL,\n" +
                               "    timestamp BIGINTEGER NOT NULL);\n");
        executeSql("CREATE INDEX FK_DATAWAVE_SCHEDULE_idx ON dataWave (scheduleId ASC);");
        executeSql("CREATE INDEX FK_DATAWAVE_DATASET_idx ON dataWave (datasetId ASC);");
        executeSql("CREATE INDEX DATAWAVE_TIMESTAMP_idx ON dataWave (timestamp);");
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void clear(int datasetId)
    {
        // Removes only the rows of the given dataset.
        deleteAllEntries(tableName, datasetId);
    }

    @Override
    public List<Sample> selectSampleData(int scheduleId, int[] channelIds, long start, long end)
    {
        // A scheduleId of -1 drops the schedule filter, so samples from all schedules are
        // returned. Any other id, such as 3, adds "scheduleId = 3 AND".
        String schedule = scheduleId == -1 ? "" : String.format("scheduleId = %s AND", scheduleId);
        // With scheduleId 3 this gives "WHERE scheduleId = 3 AND timestamp BETWEEN a AND b ORDER
        // BY timestamp", where a and b are the epoch bounds converted to logger form. BETWEEN
        // includes both ends.
        String timestampCheck = String.format("WHERE %s timestamp BETWEEN %s AND %s ORDER BY timestamp",
                schedule, epochToLogger(start), epochToLogger(end));
        return selectSampleData(channelIds, tableName, timestampCheck);
    }
}
