/*
 * Loads and exports averaging settings kept per schedule in the scheduleAverage table, using the
 * ScheduleBurstDao behaviour with that table name. getSchedule wraps a base Schedule in an
 * AverageSchedule and fills in the burst fields from the matching row.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AverageSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.Locale;

public class ScheduleAverageDao extends ScheduleBurstDao
{
    public ScheduleAverageDao(ConnectionProvider connectionProvider)
    {
        super(connectionProvider, "scheduleAverage");
    }

    @Override
    public int exportToAttachedDb(int scheduleId)
    {
        // Copies every row for the schedule into the attached targetDb's scheduleAverage table.
        return executeSql(String.format(Locale.ENGLISH, "INSERT INTO targetDb.scheduleAverage SELECT * FROM scheduleAverage WHERE scheduleId = %d", scheduleId));
    }

    @Override
    public AverageSchedule getSchedule(Schedule baseSchedule)
    {
        final RowMapper<AverageSchedule> converter = (rs) -> {
            AverageSchedule schedule = new AverageSchedule(baseSchedule);
            schedule.setId(rs.getInt("scheduleId"));
            schedule.setBurstInterval(rs.getLong("burstInterval"));
            schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));
            // The samplingCount column is stored as the burst count.
            schedule.setBurstCount(rs.getInt("samplingCount"));
            return schedule;
        };

        final String sql = "SELECT scheduleId, burstInterval, samplingPeriod, samplingCount FROM %s WHERE scheduleId = ?";
        // The table name is formatted into the SQL, while the schedule id is bound as a parameter.
        return getQueryRunner().fetchFirst(converter, String.format(sql, getTableName()), baseSchedule.getId());
    }
}
