/*
 * Defines the sensor table as key/value rows per sensor id and builds one Sensor for an instrument
 * channel. select joins instrumentSensor to sensor, gathers every matching row into a single
 * Sensor, and returns null when nothing matches.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SensorDao extends RskDao {

    public SensorDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        executeSql(
            "CREATE TABLE sensor ( id INTEGER NOT NULL,\n" +
                "    key VARCHAR(512) NOT NULL,\n" +
                "    value VARCHAR(512),\n" +
                "    deploymentId INTEGER NOT NULL REFERENCES deployment(deploymentId),\n" +
                "    PRIMARY KEY (id, key) )\n\n"
        );
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public Sensor select(int instrumentId, int channelOrder) {
        Sensor sensor = null;
        // Parameter 1 is the channel order and parameter 2 the instrument id, the reverse of the
        // method's argument order.
        String sql = "SELECT sensor.id, key, value, detail FROM instrumentSensor INNER JOIN sensor ON instrumentSensor.sensorId = sensor.id WHERE channelOrder = ? AND instrumentId = ?";

        try (Connection connection = getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setInt(1, channelOrder);
                statement.setInt(2, instrumentId);
                try (ResultSet rs = statement.executeQuery()) {
                    // isBeforeFirst is false for an empty result, so a channel with no linked rows
                    // yields null rather than an empty Sensor.
                    if (rs.isBeforeFirst()) {
                        sensor = new Sensor(channelOrder);

                        // Each row adds one key/value pair; id and details are set again on every
                        // row, so the last row's values remain.
                        while (rs.next()) {
                            sensor.setValue(rs.getString("key"), rs.getString("value"));
                            sensor.setId(rs.getInt("id"));
                            sensor.setDetails(rs.getString("detail"));
                        }
                    } else {
                        return null;
                    }
                }
            }
        } catch (SQLException e) {
            // Database errors are rethrown wrapped in RskFileException rather than logged.
            throw new RskFileException(e);
        }
        return sensor;
    }
}
