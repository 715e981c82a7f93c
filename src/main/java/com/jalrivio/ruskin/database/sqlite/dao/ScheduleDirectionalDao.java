/*
 * Stores the direction-dependent sampling settings of a schedule in scheduleDirectional, one row
 * referring to the base schedule by scheduleId. getSchedule overlays a row on a base Schedule to
 * produce a DirectionalSchedule, insert writes one whose id already names its base row, and
 * exportToAttachedDb copies rows to the attached targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.Locale;

public class ScheduleDirectionalDao extends RskDao {

    public ScheduleDirectionalDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        // Every settings column is NOT NULL, so an insert fails when direction or castDetection is
        // null.
        String sql = "CREATE TABLE scheduleDirectional ( id INTEGER PRIMARY KEY,\n" +
                "    scheduleId INTEGER NOT NULL,\n" +
                "    direction VARCHAR(512) NOT NULL,\n" +
                "    castDetection TEXT NOT NULL,\n" +
                "    fastPeriod long NOT NULL,\n" +
                "    slowPeriod long NOT NULL,\n" +
                "    fastThreshold DOUBLE NOT NULL,\n" +
                "    slowThreshold DOUBLE NOT NULL )\n";
        executeSql(sql);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public DirectionalSchedule getSchedule(Schedule baseSchedule) {
        // Checked once per call, before mapping, because reading a column the table lacks fails;
        // without it the schedule keeps whatever castDetection its constructor gives.
        boolean hasCastDetection = isFieldExists("scheduleDirectional", "castDetection");

        RowMapper<DirectionalSchedule> converter = resultSet -> {
            DirectionalSchedule schedule = new DirectionalSchedule(baseSchedule, resultSet.getString("direction"));
            if(hasCastDetection) {
                schedule.setCastDetection(resultSet.getString("castDetection"));
            }
            schedule.setFastPeriod(resultSet.getLong("fastPeriod"));
            schedule.setSlowPeriod(resultSet.getLong("slowPeriod"));
            schedule.setFastThreshold(resultSet.getDouble("fastThreshold"));
            schedule.setSlowThreshold(resultSet.getDouble("slowThreshold"));

            return schedule;
        };

        String sql = "SELECT * FROM scheduleDirectional WHERE scheduleId = ?";
        // If several rows share the scheduleId, only the first one fetched is used; no row gives
        // whatever fetchFirst returns for an empty result.
        return getQueryRunner().fetchFirst(converter, sql, baseSchedule.getId());
    }

    /**
     * The schedule's id must already be its base schedule id, as addSchedule sets it;
     * castDetection is always written, so the table must have that column.
     */
    public int insert(DirectionalSchedule schedule) {
        String sql = "INSERT INTO scheduleDirectional ( direction, castDetection, fastPeriod, slowPeriod, fastThreshold, slowThreshold, scheduleID) VALUES(?, ?, ?, ?, ?, ?, ? )";
        return getQueryRunner().insert(sql,
                schedule.getDirection(),
                schedule.getCastDetection(),
                schedule.getFastPeriod(),
                schedule.getSlowPeriod(),
                schedule.getFastThreshold(),
                schedule.getSlowThreshold(),
                schedule.getId()
        );
    }

    /**
     * SELECT * copies the row id too and needs targetDb.scheduleDirectional to have the same
     * columns in the same order.
     */
    public int exportToAttachedDb(int scheduleId) {
        return executeSql(String.format(Locale.ENGLISH,
                "INSERT INTO targetDb.scheduleDirectional "
                +"SELECT * FROM scheduleDirectional"
                + " WHERE scheduleId = %d", scheduleId));
    }
}
