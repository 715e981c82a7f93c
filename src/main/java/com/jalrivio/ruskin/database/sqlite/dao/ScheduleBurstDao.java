/*
 * Stores and reads burst sampling settings for schedules in a SQLite table whose name defaults to
 * scheduleBurst but can be set at construction. createTable builds the table, getSchedule lays one
 * stored row over a base Schedule, and exportToAttachedDb copies one schedule's rows into an
 * attached database, with all SQL run through helpers inherited from RskDao.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.Locale;

public class ScheduleBurstDao extends RskDao {
    // the table name to use
    private String tableName = "scheduleBurst";

    public ScheduleBurstDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    public ScheduleBurstDao(ConnectionProvider connectionProvider, String tableName) {
        this(connectionProvider);
        this.tableName = tableName;
    }

    @Override
    public void createTable() {
        String sql =
        "    CREATE TABLE IF NOT EXISTS %s ( id INTEGER PRIMARY KEY,\n" +
        "    scheduleId INTEGER NOT NULL,\n" +
        "    burstInterval long NOT NULL,\n" +
        "    samplingPeriod long NOT NULL,\n" +
        "    samplingCount INTEGER NOT NULL)\n";

        executeSql(String.format(sql, tableName));
    }

    @Override
    public boolean isValid() {
        return true;
    }


    public BurstSchedule getSchedule(Schedule baseSchedule) {
        // Copies the base schedule into a BurstSchedule and then fills the burst fields from the
        // row; the samplingCount column feeds setBurstCount.
        RowMapper<BurstSchedule> converter = rs -> {
            BurstSchedule schedule = new BurstSchedule(baseSchedule);
            schedule.setId(rs.getInt("scheduleId"));
            schedule.setBurstInterval(rs.getLong("burstInterval"));
            schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));
            schedule.setBurstCount(rs.getInt("samplingCount"));

            return schedule;
        };

        String sql = "SELECT scheduleId, burstInterval, samplingPeriod, samplingCount FROM %s WHERE scheduleId = ?";

        return getQueryRunner().fetchFirst(converter, String.format(sql,tableName), baseSchedule.getId());
    }

    public int exportToAttachedDb(int scheduleId) {
        // Needs a database attached under the alias targetDb with a scheduleBurst table in the
        // same column order, because SELECT * with no column list inserts by position;
        // Locale.ENGLISH keeps the %d digits ASCII.
        return executeSql(String.format(Locale.ENGLISH, "INSERT INTO targetDb.scheduleBurst " +
                "SELECT * FROM scheduleBurst WHERE scheduleId = %d", scheduleId));
    }

    protected String getTableName() {
        return this.tableName;
    }
}
