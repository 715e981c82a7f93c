/*
 * Reads wave schedules from the scheduleWave table and copies them to an attached database,
 * reusing ScheduleBurstDao with that table name.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.WaveSchedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.Locale;

public class ScheduleWaveDao extends ScheduleBurstDao {

    public ScheduleWaveDao(ConnectionProvider connectionProvider) {
        super(connectionProvider, "scheduleWave");
    }

    @Override
    public int exportToAttachedDb(int scheduleId) {
        // Rows go across by column position, so the scheduleWave table in the database attached as
        // targetDb must match this table's column order.
        return this.executeSql(String.format(Locale.ENGLISH,
            "INSERT INTO targetDb.scheduleWave SELECT * FROM scheduleWave WHERE scheduleId = %d", scheduleId
        ));
    }

    @Override
    public WaveSchedule getSchedule(Schedule baseSchedule) {
        // As with tide schedules, samplingCount is stored as the burst count and the id comes from
        // the row's scheduleId column.
        RowMapper<WaveSchedule> converter = rs -> {
            WaveSchedule schedule = new WaveSchedule(baseSchedule);
            schedule.setId(rs.getInt("scheduleId"));
            schedule.setBurstInterval(rs.getLong("burstInterval"));
            schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));
            schedule.setBurstCount(rs.getInt("samplingCount"));
            return schedule;
        };

        String sql = "SELECT scheduleId, burstInterval, samplingPeriod, samplingCount FROM %s WHERE scheduleId = ?";

        // getTableName supplies the table formatted into the text; the base schedule's id is bound
        // to the placeholder.
        return getQueryRunner().fetchFirst(converter, String.format(sql, getTableName()), baseSchedule.getId());
    }
}
