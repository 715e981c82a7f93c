/*
 * Stores data breaks, which are start/end spans for a dataset and optional schedule, and reads
 * them back as date ranges. Timestamps are kept in logger form in the table and converted to epoch
 * time when read.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.schema.SqlParameters;

import java.util.List;
import java.util.Locale;

public class DataBreakDao extends RskDao
{
    public DataBreakDao(ConnectionProvider dbProvider)
    {
        super(dbProvider);
    }

    @Override
    public void createTable()
    {
        // IF NOT EXISTS lets this run again on a database that already has the table. scheduleId
        // may be null, and start and end may not.
        executeSql("CREATE TABLE IF NOT EXISTS dataBreak( id INTEGER PRIMARY KEY,\n" +
                           "    datasetId INTEGER NOT NULL REFERENCES dataset(id),\n" +
                           "    scheduleId INTEGER REFERENCES schedule(id),\n" +
                           "    start LONG NOT NULL,\n" +
                           "    end LONG NOT NULL )\n");
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    public void clear()
    {
        deleteAllEntries("dataBreak");
    }

    public List<ComparableDateRange> getExclusions(int datasetId)
    {
        // Each row's start and end go through loggerToEpoch, so callers get epoch-based ranges.
        RowMapper<ComparableDateRange> rangeRowMapper = rs -> new ComparableDateRange(loggerToEpoch(rs.getLong("start")), loggerToEpoch(rs.getLong("end")));
        // Ordering by start returns the ranges in time order. A dataset with no breaks gives an
        // empty list.
        return getQueryRunner().fetch(rangeRowMapper, String.format(Locale.ENGLISH, "SELECT start, end FROM dataBreak WHERE datasetId = %d ORDER BY start", datasetId));
    }

    public void insertBreaks(List<SqlParameters> breaks)
    {
        // Each SqlParameters entry fills the four placeholders in the order datasetId, scheduleId,
        // start, end. Start and end are written as given, so they should already be logger
        // timestamps, since getExclusions converts them back with loggerToEpoch.
        getQueryRunner().batch("INSERT INTO dataBreak(datasetId, scheduleId, start, end) VALUES(?, ?, ?, ?)", breaks);
    }
}
