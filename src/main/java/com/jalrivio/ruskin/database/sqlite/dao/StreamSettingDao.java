/*
 * Persists one stream configuration per schedule id in the streamSetting table. save first reads
 * the row for the settings' dataset id through getStreamSettings, then issues an INSERT when none
 * is found or an UPDATE keyed on scheduleId otherwise, so callers never choose the statement
 * themselves. Both paths bind their values in a fixed order through executeStatement, which opens
 * its own connection for each call. The dataset id of StreamSettings is what is stored in and read
 * from the scheduleId column.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

public class StreamSettingDao extends RskDao {
    public StreamSettingDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        // serialBaud is NOT NULL with DEFAULT 0, so a row written without a baud rate reads back
        // as 0.
        executeSql(
                "CREATE TABLE streamSetting ("
                        + " id INTEGER PRIMARY KEY,\n"
                        + "    scheduleId INTEGER,\n"
                        + "    usbEnabled BOOLEAN,\n"
                        + "    serialEnabled BOOLEAN,\n"
                        + "    serialMode TEXT,\n"
                        + "    auxEnabled BOOLEAN,\n"
                        + "    auxActiveLevel TEXT,\n"
                        + "    auxSleepLevel TEXT,\n"
                        + "    auxSetup INTEGER,\n"
                        + "    auxHold INTEGER,\n"
                        + "    serialBaud INTEGER NOT NULL DEFAULT 0 )\n"
        );
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public StreamSettings getStreamSettings(int scheduleId) {
        // Maps one result row into StreamSettings; the lower-case labels still find the camel-case
        // columns because JDBC column labels are matched without regard to case.
        RowMapper<StreamSettings> streamSettingMapper = rs -> {
            StreamSettings streamSetting = new StreamSettings();
            streamSetting.setDatasetId(rs.getInt("scheduleId"));
            streamSetting.setUSBEnabled(rs.getBoolean("usbenabled"));
            streamSetting.setSerialEnabled(rs.getBoolean("serialenabled"));
            streamSetting.setSerialMode(rs.getString("serialmode"));
            streamSetting.setSerialAuxEnabled(rs.getBoolean("auxenabled"));
            streamSetting.setSerialAuxActiveLevel(rs.getString("auxactivelevel"));
            streamSetting.setSerialAuxSleepLevel(rs.getString("auxsleeplevel"));
            streamSetting.setSerialAuxSetupTime(rs.getInt("auxsetup"));
            streamSetting.setSerialAuxHoldTime(rs.getInt("auxhold"));
            // JDBC getInt and getBoolean return 0 and false for SQL NULL, so NULL columns read
            // back as those defaults.
            streamSetting.setBaudRate(rs.getInt("serialBaud"));

            return streamSetting;
        };

        // scheduleId is an int formatted with %d under Locale.ENGLISH, so the literal holds only
        // ASCII digits and an optional minus sign, e.g. 42 gives "WHERE scheduleId = 42".
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM streamSetting WHERE scheduleId = %d", scheduleId);
        return getQueryRunner().fetchFirst(streamSettingMapper, sql);
    }

    public void save(StreamSettings streamSettings) {
        // The lookup uses getDatasetId as the scheduleId, so that id must be set before saving; a
        // null result sends the call to insert.
        StreamSettings existing = getStreamSettings(streamSettings.getDatasetId());
        if (existing == null) {
            // There is no setting for the user for this schedule
            insert(streamSettings);
        } else {
            // This is a update to a setting for the user for this streamschedule
            update(streamSettings);
        }
    }

    /**
     * Overwrites every stored column of the row whose scheduleId equals the settings' dataset id;
     * the last bound value fills the WHERE placeholder, so the value order must match the SET list
     * exactly.
     */
    private void update(StreamSettings streamSettings) {
        String sql = "UPDATE streamSetting\n"
                        + "    SET usbenabled = ?,\n"
                        + "    serialenabled = ?,\n"
                        + "    serialmode = ?,\n"
                        + "    auxenabled = ?,\n"
                        + "    auxactivelevel = ?,\n"
                        + "    auxsleeplevel = ?,\n"
                        + "    auxsetup = ?,\n"
                        + "    auxhold = ?,\n"
                        + "    serialBaud = ?\n"
                        + "    WHERE scheduleId = ?\n";
        executeStatement(sql,
                streamSettings.getUSBEnabled(),
                streamSettings.getSerialEnabled(),
                streamSettings.getSerialMode(),
                streamSettings.getSerialAuxEnabled(),
                streamSettings.getSerialAuxActiveLevel(),
                streamSettings.getSerialAuxSleepLevel(),
                streamSettings.getSerialAuxSetupTime(),
                streamSettings.getSerialAuxHoldTime(),
                streamSettings.getBaudRate(),
                streamSettings.getDatasetId());
    }

    /**
     * Here the dataset id comes first because scheduleId heads the column list; the ten values
     * bind to the ten placeholders in the listed order.
     */
    private void insert(StreamSettings streamSettings) {
        String sql = "INSERT INTO streamSetting(scheduleId,\n"
                        + "    usbenabled,\n"
                        + "    serialenabled,\n"
                        + "    serialmode,\n"
                        + "    auxenabled,\n"
                        + "    auxactivelevel,\n"
                        + "    auxsleeplevel,\n"
                        + "    auxsetup,\n"
                        + "    auxhold,\n"
                        + "    serialBaud)\n"
                        + "    VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";
        executeStatement(sql,
                streamSettings.getDatasetId(),
                streamSettings.getUSBEnabled(),
                streamSettings.getSerialEnabled(),
                streamSettings.getSerialMode(),
                streamSettings.getSerialAuxEnabled(),
                streamSettings.getSerialAuxActiveLevel(),
                streamSettings.getSerialAuxSleepLevel(),
                streamSettings.getSerialAuxSetupTime(),
                streamSettings.getSerialAuxHoldTime(),
                streamSettings.getBaudRate());
    }

    /**
     * Binds each value with setObject at position i + 1 because JDBC parameters are 1-based, e.g.
     * values[0] goes to the first placeholder. A SQLException is rethrown as the unchecked
     * RskFileException, and try-with-resources closes the statement and connection on every path.
     */
    private void executeStatement(String sql, Object... values) {
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                preparedStatement.setObject(i + 1, values[i]);
            }
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
    }
}
