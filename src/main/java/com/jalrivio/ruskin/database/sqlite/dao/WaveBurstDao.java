/*
 * Stores wave burst time spans in an SQLite table keyed by schedule and start time, and reads back
 * the end time of a burst. Timestamps go through epochToLogger on the way in and loggerToEpoch on
 * the way out, so callers work in epoch time while the table holds the converted values.
 * createTable must run before save or the lookup. save writes a whole list inside one transaction.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.logger2.wave.WaveBurst;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class WaveBurstDao extends RskDao
{
	public WaveBurstDao(ConnectionProvider connectionProvider)
	{
		super(connectionProvider);
	}

	@Override
	public void createTable()
	{
		// WITHOUT ROWID stores rows by the composite key, so a second burst with the same schedule
		// and start time is rejected.
		String createTable = "" +
			"CREATE TABLE IF NOT EXISTS waveBurst (\n" +
			"    scheduleId INTEGER NOT NULL,\n" +
			"    startTimestamp LONG NOT NULL,\n" +
			"    endTimestamp LONG NOT NULL,\n" +
			"    PRIMARY KEY (scheduleId, startTimestamp)\n" +
			"    ) WITHOUT ROWID\n";
		// The key leads with scheduleId, so this index serves getWaveBurstEndTimestamp, which
		// filters on startTimestamp alone.
		String createIndex = "" +
			"CREATE INDEX idx_waveBurst_start ON waveBurst (startTimestamp)";
		executeSql(createTable);
		executeSql(createIndex);
	}

	public void clear()
	{
		deleteAllEntries("waveBurst", 1);
	}

	public long getWaveBurstEndTimestamp(long startTimestamp)
	{
		// Matches on start time across all schedules; if several rows share that start, fetchFirst
		// yields only one of them.
		Long timestamp = getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER,
			"SELECT endTimestamp FROM waveBurst WHERE startTimestamp = ?",
			epochToLogger(startTimestamp)
		);
		// No stored burst gives 0, as the RskFile default does.
		return timestamp == null ? 0L : loggerToEpoch(timestamp);
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	public void save(List<WaveBurst> waveBurstList)
	{
		String sql = "INSERT INTO waveBurst(scheduleId, startTimestamp, endTimestamp) VALUES(?, ?, ?)";

		// Resources close in reverse order, so the transaction closes before the connection;
		// commit is reached only when every batch ran without an SQLException.
		try (Connection connection = getConnection(); RskTransaction transaction = new RskTransaction(connection))
		{
			try (PreparedStatement saveBurstStatement = connection.prepareStatement(sql))
			{
				int saveBatchCount = 0;
				for (WaveBurst waveBurst : waveBurstList)
				{
					saveBurstStatement.setInt(1, waveBurst.getScheduleId());
					saveBurstStatement.setLong(2, epochToLogger(waveBurst.getStartTimestamp()));
					saveBurstStatement.setLong(3, epochToLogger(waveBurst.getEndTimestamp()));

					saveBurstStatement.addBatch();

					saveBatchCount++;
					// Keeps at most getBatchSize() rows queued; with a size of 100 and 250 bursts,
					// flushes happen after the 100th and 200th rows.
					if (saveBatchCount % getBatchSize() == 0)
					{
						saveBurstStatement.executeBatch();
						saveBurstStatement.clearBatch();
					}
				}

				// Sends the remainder, the last 50 rows in that example, before the single commit.
				saveBurstStatement.executeBatch();
				transaction.commit();
			}
		}
		catch (SQLException e)
		{
			// A duplicate key or any other SQL failure surfaces as the unchecked RskFileException.
			throw new RskFileException(e);
		}
	}
}
