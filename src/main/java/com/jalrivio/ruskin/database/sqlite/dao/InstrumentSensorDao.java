/*
 * Provides data access for the SQLite "instrumentSensor" table, which ties sensors to an
 * instrument by channel. It creates the table, inserts each Sensor as one row under instrumentId
 * 1, and reads every row back as Sensor objects through a RowMapper passed to the inherited query
 * runner.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.List;

public class InstrumentSensorDao extends RskDao {

    private final static String TABLE = "instrumentSensor";

    public InstrumentSensorDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void createTable() {
        executeSql("CREATE TABLE " + TABLE + " (  id INTEGER PRIMARY KEY,\n" +
                "    instrumentId INTEGER,\n" +
                "    sensorId INTEGER,\n" +
                "    channelOrder INTEGER,\n" +
                "    serialId INTEGER,\n" +
                "    detail VARCHAR(512) )\n");
    }

    public List<Sensor> selectSensors() {
        RowMapper<Sensor> converter = rs -> {
            final int channelIndex = rs.getInt("channelOrder");
            // serialId is declared INTEGER but read with getString, so the stored number comes
            // back in its text form.
            final String sensorId = rs.getString("serialId");
            final String detail = rs.getString("detail");
            return new Sensor(channelIndex, sensorId, detail);
        };
        // There is no ORDER BY, so sensors come back in SQLite's row order rather than sorted by
        // channelOrder.
        return getQueryRunner().fetch(converter, "SELECT * FROM " + TABLE);
    }

    public int insert(Sensor sensor) {
        String[] columns = new String[]{"instrumentId", "serialId", "channelOrder", "detail"};
        // instrumentId is fixed at 1, and id is left out so SQLite assigns it as the rowid.
        Object[] values = new Object[]{1, sensor.getSerial(), sensor.getChannelOrder(), sensor.getDetails()};
        return insertIntoTable(TABLE, columns, values);
    }
}
