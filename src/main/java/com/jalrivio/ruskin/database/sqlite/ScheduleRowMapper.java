/*
 * Builds Schedule objects from rows of a schedule query and names the table that holds each
 * sampling mode's extra parameters. A row supplies only the schedule ID, gate and mode.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ScheduleRowMapper implements RowMapper<Schedule> {

    @Override
    public Schedule map(ResultSet rs) throws SQLException {
        Schedule schedule = new Schedule();
        schedule.setId(rs.getInt("scheduleID"));
        schedule.setGate(rs.getString("gate"));
        schedule.setMode(SamplingMode.getSampleMode(rs.getString("mode")));
        schedule.setDatasetId(1); // Currently the user's datasets will be always set to 1
        return schedule;
    }

    public static String getTable(SamplingMode mode) {
        // The enum switch must cover every constant. For example, AGGREGATE and AVERAGE both
        // resolve to "average", and UNKNOWN falls back to "continuous". A null mode throws
        // NullPointerException.
        return switch (mode) {
            case CONTINUOUS, UNKNOWN -> "continuous";
            case AVERAGE, AGGREGATE -> "average";
            case BURST -> "burst";
            case TIDE -> "tide";
            case WAVE -> "wave";
            case REGIMES -> "regimes";
            case FETCHING -> "fetching";
            case DDSAMPLING -> "directional";
        };
    }
}
