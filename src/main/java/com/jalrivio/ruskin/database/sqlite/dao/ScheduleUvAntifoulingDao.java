/*
 * Saves a dataset's UV antifouling settings in the scheduleUvAntifouling table and reads them
 * back. Insertion writes a row only when the parameters report antifouling, returning -1
 * otherwise. Selection maps the first row for the dataset into an RSKUVParameters built with true,
 * and returns one built with false when no row is found or the query fails.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class ScheduleUvAntifoulingDao extends RskDao {

    public ScheduleUvAntifoulingDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        this.executeSql(
            "CREATE TABLE scheduleUvAntifouling ( id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    datasetId INTEGER NOT NULL,\n" +
                "    type INTEGER,\n" +
                "    address INTEGER,\n" +
                "    startAction INTEGER,\n" +
                "    endAction INTEGER,\n" +
                "    label TEXT,\n" +
                "    isScheduled BOOLEAN,\n" +
                "    startImmediately BOOLEAN,\n" +
                "    interval INTEGER,\n" +
                "    duration INTEGER,\n" +
                "    powerOnDelay INTEGER,\n" +
                "    powerOffDelay INTEGER,\n" +
                "    pwm INTEGER )\n"
        );
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public int insertUvSchedule(int datasetId, RSKUVParameters uvParameters) {
        if (uvParameters.hasUVAntifouling()) {
            // Names pair by position with the values array below; the isScheduled column takes
            // isScheduleEnabled and startImmediately takes isScheduleStartImmediately.
            String[] columns = new String[]{
                "datasetId", "type", "address", "startAction", "endAction", "label", "isScheduled",
                "startImmediately", "interval", "duration", "powerOnDelay", "powerOffDelay", "pwm"
            };
            Object[] values = new Object[]{
                datasetId,
                uvParameters.getType(),
                uvParameters.getAddress(),
                uvParameters.getStartAction(),
                uvParameters.getEndAction(),
                uvParameters.getLabel(),
                uvParameters.isScheduleEnabled(),
                uvParameters.isScheduleStartImmediately(),
                uvParameters.getScheduleInterval(),
                uvParameters.getScheduleDuration(),
                uvParameters.getPowerOnDelay(),
                uvParameters.getPowerOffDelay(),
                uvParameters.getPwm()
            };

            return insertIntoTable("scheduleUvAntifouling", columns, values);
        }
        // Returned when the parameters have no antifouling, in which case no row is written.
        return -1;
    }

    public RSKUVParameters select(int datasetId) {

        // The dataset id goes into the text rather than being bound; Locale.ENGLISH keeps the %d
        // output in ASCII digits.
        final String sql = String.format(Locale.ENGLISH, "SELECT id, type, address, startAction, endAction, label,\n" +
            "    isScheduled, startImmediately, interval,\n" +
            "    duration, powerOnDelay, powerOffDelay, pwm\n" +
            "FROM scheduleUvAntifouling\n" +
            "WHERE datasetId = %d\n", datasetId);

        try (Connection resource = getConnection()) {
            try (PreparedStatement statement = resource.prepareStatement(sql)) {
                try (ResultSet rs = statement.executeQuery()) {
                    // Only the first matching row is read; further rows for the same dataset are
                    // ignored.
                    if (rs.next()) {
                        RSKUVParameters paramters = new RSKUVParameters(true);
                        paramters.setType(rs.getInt("type"));
                        paramters.setAddress(rs.getInt("address"));
                        paramters.setStartAction(rs.getInt("startAction"));
                        paramters.setEndAction(rs.getInt("endAction"));
                        paramters.setLabel(rs.getString("label"));
                        paramters.setScheduleEndabled(rs.getBoolean("isScheduled"));
                        paramters.setScheduleStartImmediately(rs.getBoolean("startImmediately"));
                        // interval and duration are read as long, while the delays and pwm are
                        // read as int.
                        paramters.setScheduleInterval(rs.getLong("interval"));
                        paramters.setScheduleDuration(rs.getLong("duration"));
                        paramters.setPowerOnDelay(rs.getInt("powerOnDelay"));
                        paramters.setPowerOffDelay(rs.getInt("powerOffDelay"));
                        paramters.setPwm(rs.getInt("pwm"));
                        return paramters;
                    }
                }
            }
        } catch (SQLException e) {
            // The error is logged and not rethrown, so callers get the same fallback as for a
            // missing row and cannot tell the two apart.
            LOG.error(String.format("Failed to read UVAntifouling schedule: %s", e.getMessage()));
        }
        return new RSKUVParameters(false);
    }
}
