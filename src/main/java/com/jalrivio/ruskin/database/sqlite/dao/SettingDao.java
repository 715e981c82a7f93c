/*
 * Stores named settings as key/value text rows grouped under a log entry. save writes one
 * settingLog row stamped with the dataset id and the current time, then batches every map entry
 * into setting rows that point at that log id. select rebuilds a Parameters object from all rows
 * of one log id, and getLatestSettingKey returns the highest log id so a caller can read back the
 * most recent save. exportToAttachedDb needs a database already attached under the name targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SettingDao extends RskDao {
    public SettingDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        executeSql("CREATE TABLE settingLog ("
                + " id INTEGER PRIMARY KEY, "
                + "datasetId INTEGER, "
                + "timestamp LONG"
                + " )");

        executeSql("CREATE TABLE setting ("
                + " id INTEGER PRIMARY KEY, "
                + "settingLogId INTEGER NOT NULL, "
                + "key TEXT, "
                + "value TEXT"
                + " )");
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Copies rows with their ids unchanged via SELECT *, so the target tables need the same column
     * order and must not already hold those primary keys, or the INSERT fails.
     */
    public void exportToAttachedDb() {
        //language=SQLite
        executeSql("INSERT INTO targetDb.setting SELECT * FROM setting");
        //language=SQLite
        executeSql("INSERT INTO targetDb.settingLog SELECT * FROM settingLog");
    }

    public int getLatestSettingKey() {
        // Takes MAX(id) over settingLog; the long result is narrowed to the int id type that save
        // and select use.
        long id = getScalar("SELECT MAX(id) FROM settingLog");
        return (int) id;
    }

    public void save(int datasetId, Parameters parameters) {
        Map<String, String> settings = parameters.getSettings();

        if (settings.isEmpty()) {
            // Don't save anything if there's nothing to save
            return;
        }

        // The settingLog id returned by insert becomes the settingLogId of every key/value row,
        // tying the batch to this save; epochToLogger converts the current epoch millis before
        // storing.
        int key = getQueryRunner().insert("INSERT INTO settingLog(datasetId, timestamp) VALUES(?,?)",
                datasetId, epochToLogger(System.currentTimeMillis()));
        insertParameterKeyValues(key, settings);
    }

    public Parameters select(int settingsId) {
        // SELECT
        String sql = "SELECT * FROM setting WHERE settingLogId = ?";

        // GET
        Map<String, String> map = new HashMap<>();
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(sql)) {
            preparedStatement.setInt(1, settingsId);

            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString("key");
                    String value = rs.getString("value");
                    // A repeated key keeps the value of the last row read; an id with no rows
                    // yields an empty Parameters.
                    map.put(key, value);
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        return new Parameters(map);
    }

    private void insertParameterKeyValues(int settingsId, Map<String, String> changes) {
        String sql = "INSERT INTO setting(settingLogId, key, value) VALUES(?, ?, ?)";
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(sql)) {
            for (Map.Entry<String, String> entry : changes.entrySet()) {
                preparedStatement.setInt(1, settingsId);
                preparedStatement.setString(2, entry.getKey());
                preparedStatement.setString(3, entry.getValue());
                // Every entry reuses the one prepared statement, and the rows are sent together by
                // the single executeBatch below.
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        // reload the offset from UTC if it was changed
        if (changes.containsKey("OFFSET_FROM_UTC")) {
            loadOffsetFromUTC();
        }
    }
}
