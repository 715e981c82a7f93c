/*
 * Stores the continuous-sampling part of a schedule in the scheduleContinuous table, keyed by
 * scheduleId. insert writes the sampling period and cast detection value, getSchedule rebuilds a
 * ContinuousSchedule from a base Schedule plus the stored row, and exportToAttachedDb copies one
 * schedule's rows into an attached database.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.Locale;

public class ScheduleContinuousDao extends RskDao {
    public ScheduleContinuousDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        executeSql("CREATE TABLE scheduleContinuous ( id INTEGER PRIMARY KEY,\n" +
                "    scheduleId INTEGER NOT NULL,\n" +
                "    samplingPeriod long NOT NULL,\n" +
                "    castDetection TEXT NOT NULL )\n");
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public int insert(ContinuousSchedule schedule) {
        String sql = "INSERT INTO scheduleContinuous " +
                "( scheduleId, samplingPeriod, castDetection) " +
                "VALUES(?, ?, ?)";

        // The schedule's own id is stored as scheduleId, so it must equal the base schedule id
        // that getSchedule later looks up.
        return getQueryRunner().insert(sql, schedule.getId(), schedule.getSamplingPeriod(),
                schedule.getCastDetection());
    }


    public ContinuousSchedule getSchedule(Schedule baseSchedule) {
        // Checked once per call before the query, so tables built without a castDetection column
        // can still be read; reading a missing column label would make the JDBC driver throw an
        // SQLException.
        boolean hasCastDetection = isFieldExists("scheduleContinuous", "castDetection");

        RowMapper<ContinuousSchedule> converter = rs -> {
            ContinuousSchedule schedule = new ContinuousSchedule(baseSchedule);
            schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));

            if (hasCastDetection) {
                schedule.setCastDetection(rs.getString("castDetection"));
            }

            return schedule;
        };

        String  sql = "SELECT * FROM scheduleContinuous WHERE scheduleId = ?";

        return getQueryRunner().fetchFirst(converter, sql, baseSchedule.getId());
    }


    public int exportToAttachedDb(int scheduleId) {
        // Requires a database attached as targetDb with a matching scheduleContinuous table;
        // Locale.ENGLISH keeps the %d digits ASCII.
        return executeSql(String.format(Locale.ENGLISH, "INSERT INTO targetDb.scheduleContinuous " +
                "SELECT * FROM scheduleContinuous WHERE scheduleId = %d", scheduleId));
    }
}
