/*
 * Extends the v2.14.0 dataset manager with a sensors table that stores each sensor's parameters as
 * key/value rows under one sensorID, plus an instrumentSensors link table that ties that ID to an
 * instrument, channel order, serial and details. insertInstrumentSensor picks the instrument from
 * the sensor's serial when none is selected, writes the parameter rows under a fresh ID, then
 * writes the link row. The reads join both tables and filter on the current instrumentID, so an
 * instrument must be selected before they run. Schema creation runs the parent's steps first and
 * then adds the sensors table.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 *
 * Adds methods to work with the SQLite dataset sensor tables (schema v2.15.0)
 *
 */
public class EasyParseSQLiteDatasetManager_v2_15_0 extends EasyParseSQLiteDatasetManager_v2_14_0 {
	
	private static final Logger LOG = Logger.getLogger(EasyParseSQLiteDatasetManager_v2_15_0.class);

	protected EasyParseSQLiteDatasetManager_v2_15_0() {
		super();
	}
	
    @Override
    protected String createInstrumentSensorsTableString() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE if not exists instrumentSensors");
        sql.append(" ( ");
        sql.append("instrumentID INTEGER, ");
        sql.append("sensorID INTEGER, ");
        sql.append("channelOrder INTEGER, ");
        sql.append("serialID INTEGER, ");
        sql.append("details VARCHAR(512)");
        sql.append(")");

        return sql.toString();
    }
    
    private String createSensorsTableString() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE if not exists sensors");
        sql.append(" ( ");
        sql.append("sensorID INTEGER NOT NULL, ");
        sql.append("key VARCHAR(512) NOT NULL, ");
        sql.append("value VARCHAR(512), ");
        // The composite key allows one row per parameter name for each sensor, so a duplicate key
        // for the same sensorID is rejected by the database.
        sql.append("PRIMARY KEY (sensorID, key)");
        sql.append(")");

        return sql.toString();
    }
    
    /**
     * insert the sensor details and link them to the current instrument
     * @param sensor sensor to insert
     * @return result of the insert into the instrumentSensors table
     */
    @Override
	public int insertInstrumentSensor(Sensor sensor) {

		// Integer.parseInt throws NumberFormatException if the serial is not a plain integer, so
		// the serial doubles as the instrument lookup key here.
		if (instrumentID == null) {
			selectInstrument(Integer.parseInt(sensor.getSerial()));
		}

		// The parameter rows must be written first because the link row needs the ID they were
		// stored under.
		int id = instertSensor(sensor);

		// The fields and values arrays are paired by position, so reordering one without the other
		// stores values in the wrong columns.
		String[] fields = {"sensorID", "instrumentID", "channelOrder", "serialID", "details"};
		Object[] values = {id, instrumentID, sensor.getChannelOrder(), sensor.getSerial(), sensor.getDetails()};

		return insertIntoTable("instrumentSensors", fields, values);
	}

	/**
	 * add sensor details
	 * @param sensor
	 * @return the new sensor ID under which the parameters were stored
	 */
    private int instertSensor(Sensor sensor) {

		int id = 0;
		// The ID is taken as the current maximum plus one, so a stored maximum of 4 gives the new
		// sensor ID 5.
		int lastSensorID = getlastSensorId();

		// A negative result is treated as an empty table, and the first sensor then gets ID 1.
		if (lastSensorID < 0) {
			id = 1;
		} else {
			id = lastSensorID + 1;
		}

		String[] sensorFields = {"sensorID", "key", "value"};

		for (Map.Entry<String, String> set : sensor.getParameters().entrySet()) {

			Object[] sensorValuse = {id, set.getKey(), set.getValue()};

			insertIntoTable("sensors", sensorFields, sensorValuse);
		}

		return id;
	}

	/**
	 * @return the highest sensor ID in the sensors table
	 */
    private int getlastSensorId() {

		String sql = "SELECT MAX (sensors.sensorID) FROM sensors";

		return getQueryRunner().fetchScalar(sql);

	}
    
    /**
	 * @return Sensor
	 * 
	 * @param channelOrder  integer 
	 */
	@Override
	public Sensor selectSensor(int channelOrder) {
		// The sensor is built before the query, so when nothing matches or the query fails it
		// comes back with only its channel order set.
		Sensor sensor = new Sensor(channelOrder);
		try (Connection connection = getConnection()) {
			try (PreparedStatement statement = connection.prepareStatement("SELECT sensors.sensorID, key,value, details FROM instrumentSensors inner JOIN sensors ON instrumentSensors.sensorID = sensors.sensorID WHERE channelOrder = ? AND instrumentID = ?"); ) {
				statement.setInt(1, channelOrder);
				statement.setInt(2, instrumentID);

				try (ResultSet rs = statement.executeQuery()) {
					// Every joined row is read, so the sensor carries each stored key/value
					// pair.
					while (rs.next()) {
						sensor.setId(rs.getInt("sensorID"));
						sensor.setValue(rs.getString("key"), rs.getString("value"));
						sensor.setDetails(rs.getString("details"));
					}
				}

			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		return sensor;
	}
	
	/**
	 * @return SensorId
	 * 
	 * @param channelOrder
	 */
	public int selectSensorID(Integer channelOrder) {
		
		// Stays -1 when no link row matches or the query fails; if several rows match, the last
		// one read wins.
		int id = -1;
		
		try(Connection connection = getConnection()){
			try (PreparedStatement statement = 
					connection.prepareStatement("SELECT sensorID FROM instrumentSensors WHERE channelOrder = ? AND instrumentID = ? ");){
				statement.setInt(1,channelOrder);
				statement.setInt(2,instrumentID );
				
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						id = rs.getInt("sensorID");
					}
				}
				
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}

		return id;
		
	}
	
	/**
	 * select sensor details from dataset base sensors table
	 */
    @Override
    public List<Sensor> selectSensors() {
        // An empty list is returned when the table is absent, so callers need no null check.
        if (!tableExists("sensors")) {
        	return Collections.emptyList();
        }
        
        // Keying by channel order folds the one-row-per-parameter join back into one Sensor per
        // channel: three rows for channel 2 with keys a, b and c give a single Sensor holding all
        // three.
        Map<Integer, Sensor> map = new HashMap<>();

        String sql = "SELECT sensors.sensorID, sensors.key, sensors.value, instrumentSensors.channelOrder, instrumentSensors.details FROM instrumentSensors inner JOIN sensors ON instrumentSensors.sensorID = sensors.sensorID WHERE instrumentID = ?";

        try (Connection connection = getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setInt(1, instrumentID);

                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        Sensor sensor = map.getOrDefault(rs.getInt("channelOrder"), new Sensor(rs.getInt("channelOrder")));
                        sensor.setValue(rs.getString("key"), rs.getString("value"));
                        sensor.setId(rs.getInt("sensorID"));
                        sensor.setDetails(rs.getString("details"));
                        
                        map.put(sensor.getChannelOrder(), sensor);
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        // The list follows HashMap iteration order, not channel order.
        return map.values().stream().collect(Collectors.toList());
	}
    
    @Override
    protected void checkAndCreateSchema(int[] recordedChannelIndices) {
        // The parent runs first so its tables exist before this class adds its own; "if not
        // exists" makes repeated calls harmless.
        super.checkAndCreateSchema(recordedChannelIndices);
        
        /**
         * create sensors table in this class
         */
        try (Connection conn = getConnection();
                Statement stmt = conn.createStatement();) {
            stmt.execute(createSensorsTableString());
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a missing sensors table shows up later as
            // an empty selectSensors result.
            LOG.error(e.getMessage(), e);
        }
    }

}
