/*
 * Stores calibration properties as key/value rows grouped under a timestamp row, so each insert
 * call forms one new group and reads see only the newest group. insert adds a
 * calibrationPropertyTimestamp row first, then one calibrationProperty row per map entry pointing
 * at it. getProperties finds the highest timestamp id through getMostRecentId and collects that
 * group's rows. The irradiance channel methods sit on top of that pair: they write channel indices
 * as values and read the newest group's values back as integers, without using the datasetId
 * argument.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public class CalibrationPropertyDao extends RskDao {

    public CalibrationPropertyDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    /**
     * Each index becomes one entry keyed by CHANNEL_PREFIX plus the index, with the index text as
     * the value: [2, 5] gives {"channel.index 2"="2", "channel.index 5"="5"}. A repeated index
     * makes Collectors.toMap throw IllegalStateException before anything is written.
     */
    public void addIrradianceCalibrationChannels(int datasetId, List<Integer> channelIndicies) {
        insert(
            channelIndicies
                .stream()
                .collect(Collectors.toMap(c -> CHANNEL_PREFIX + c, Object::toString))
        );
    }

    @Override
    public void createTable() {
        executeSql("  CREATE TABLE IF NOT EXISTS calibrationProperty (\n"
                + "  id INTEGER PRIMARY KEY,\n"
                + "  key TEXT NOT NULL,\n"
                + "  value TEXT NOT NULL,\n"
                + "  calibrationPropertyTimestampId INTEGER NOT NULL,\n"
                + "  CONSTRAINT FK_TIMESTAMP\n"
                + "    FOREIGN KEY (calibrationPropertyTimestampId)\n"
                + "    REFERENCES calibrationPropertyTimestamp (id)\n"
                + "    ON DELETE NO ACTION\n"
                + "    ON UPDATE NO ACTION)\n");

        executeSql("   CREATE TABLE IF NOT EXISTS calibrationPropertyTimestamp (\n"
                   + "    id INTEGER PRIMARY KEY,\n"
                   + "    timestamp INTEGER NOT NULL)\n");

        executeSql("CREATE INDEX FK_TIMESTAMP_idx ON calibrationProperty (calibrationPropertyTimestampId ASC);");
    }

    /**
     * Parses every value of the newest property group, so a group with a non-integer value makes
     * Integer.valueOf throw. The list follows HashMap iteration order, not insertion order.
     */
    public List<Integer> getIrradianceCalibrationChannelIndicies(int datasetId) {
        return getProperties().values().stream().map(Integer::valueOf).collect(Collectors.toList());
    }

    private static final String CHANNEL_PREFIX = "channel.index ";

    @SneakyThrows
    public Map<String, String> getProperties() {
        // With no timestamp rows the id is 0, and the query then looks up group 0.
        var id = getMostRecentId();
        var sql = "SELECT key, value FROM calibrationProperty WHERE calibrationPropertyTimestampId=?";
        Map<String, String> calibrationProperties = new HashMap<>();
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    calibrationProperties.put(rs.getString("key"), rs.getString("value"));
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return calibrationProperties;
    }

    public int insert(Map<String, String> properties) {

        if (properties == null) {
            return 0;
        }

        // Every call adds a new timestamp row, even for an empty map, and that row then becomes
        // the group getProperties reads.
        var id = insertTimestamp();

        var fields = new String[] {"calibrationPropertyTimestampId", "key", "value"};

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            var values = new Object[] {id, entry.getKey(), entry.getValue()};
            insertIntoTable("calibrationProperty", fields, values);
        }

        return id;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Picks the highest id rather than the latest timestamp value, so the newest group is the one
     * inserted last. Returns 0 when the table is empty.
     */
    @SneakyThrows
    private int getMostRecentId() {
        var sql = "SELECT id from calibrationPropertyTimestamp ORDER BY id DESC LIMIT 1;";
        var id = 0;

        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql);
        ) {

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    id = rs.getInt("id");
                }
            }
        } catch (SQLException ex) {
            throw new RskFileException(ex);
        }

        return id;
    }

    private int insertTimestamp() {
        return getQueryRunner()
            .insert(
                "INSERT INTO calibrationPropertyTimestamp(timestamp) VALUES(?)",
                epochToLogger(TimeUtils.getCurrentTimeInMilli())
            );
    }

}
