/*
 * Reads and writes sensors for the 2.15 live-dataset schema, where each sensor's parameters live
 * as key/value rows in a sensors table and instrumentSensors links an instrument and channel order
 * to a sensorID. Inserting writes the parameter rows first, then the link row that carries the new
 * sensorID. The select methods join the two tables back together for the current instrumentID,
 * which must be set before they run. Schema creation runs the parent's setup first and then adds
 * the sensors table.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class LiveSQLiteDatasetManager_v2_15_0 extends LiveSQLiteDatasetManager_v2_14_0 {

	private static final Logger LOG = Logger.getLogger(LiveSQLiteDatasetManager_v2_15_0.class);

	public LiveSQLiteDatasetManager_v2_15_0() {
	}

	public LiveSQLiteDatasetManager_v2_15_0(DBVersion dbVersion) {
		// Stores the given version in the inherited field rather than passing it to a parent
		// constructor.
		version = dbVersion;
	}

	@Override
	protected String createInstrumentSensorsTableString() {
		// Includes a sensorID column, which is the join key the select queries use to reach the
		// parameter rows.
		return "CREATE TABLE if not exists instrumentSensors ( instrumentID INTEGER, sensorID INTEGER, channelOrder INTEGER, serialID INTEGER, details VARCHAR(512))";
	}

	private String createSensorsTableString() {
		// The composite key allows one row per parameter name per sensor, so one sensor spans as
		// many rows as it has parameters.
		return "CREATE TABLE if not exists sensors ( sensorID INTEGER NOT NULL, " + "key VARCHAR(512) NOT NULL, "
				+ "value VARCHAR(512), " + "PRIMARY KEY (sensorID, key))";
	}

	@Override
	public int insertInstrumentSensor(Sensor sensor) {
		// The serial is parsed as an int, so a non-numeric serial throws NumberFormatException
		// before anything is written.
		if (instrumentID == null)
			selectInstrument(Integer.parseInt(sensor.getSerial()));
		// Parameter rows are written before the link row so that the link can record the sensorID
		// they were given.
		int id = this.instertSensor(sensor);
		String[] columns = { "sensorID", "instrumentID", "channelOrder", "serialID", "details" };
		Object[] values = { id, instrumentID, sensor.getChannelOrder(), sensor.getSerial(), sensor.getDetails() };
		return this.insertIntoTable("instrumentSensors", columns, values);
	}

	private int instertSensor(Sensor sensor) {
		int id = 0;
		int lastSensorID = this.getlastSensorId();
		// The new ID is one past the current maximum, so a maximum of 7 gives 8, and a negative
		// result from the query gives 1.
		id = lastSensorID < 0 ? 1 : lastSensorID + 1;
		String[] columns = { "sensorID", "key", "value" };
		// A sensor with no parameters writes no rows here, so its ID is not taken up and the next
		// insert computes the same ID.
		for (Map.Entry<String, String> set : sensor.getParameters().entrySet()) {
			Object[] values = { id, set.getKey(), set.getValue() };
			this.insertIntoTable("sensors", columns, values);
		}
		return id;
	}

	private int getlastSensorId() {
		return this.getQueryRunner()
				.fetchScalar("SELECT MAX (sensors.sensorID) " + "FROM sensors");
	}

	@Override
	public Sensor selectSensor(int channelOrder) {
		Sensor sensor = new Sensor(channelOrder);
		try (Connection connection = this.getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT sensors.sensorID, " + "key," + "value, " + "details "
								+ "FROM instrumentSensors " + "inner JOIN sensors ON instrumentSensors.sensorID = sensors.sensorID "
								+ "WHERE channelOrder = ? " + "AND instrumentID = ?");
		) {
			statement.setInt(1, channelOrder);
			// instrumentID is unboxed for setInt, so it must already be set when this runs.
			statement.setInt(2, instrumentID);
			try (ResultSet rs = statement.executeQuery();) {
				// Every joined row is read, so a sensor with several parameters comes back
				// holding all of its key/value pairs.
				while (rs.next()) {
					sensor.setId(rs.getInt("sensorID"));
					sensor.setValue(rs.getString("key"), rs.getString("value"));
					sensor.setDetails(rs.getString("details"));
				}
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		// If nothing matched or the query failed, the sensor is returned with only its channel
		// order set, because the exception is logged and not rethrown.
		return sensor;
	}

	public int selectSensorID(Integer channelOrder) {
		int id = -1;
		try (Connection connection = this.getConnection();
				PreparedStatement statement = connection
						.prepareStatement("SELECT sensorID " + "FROM instrumentSensors " + "WHERE channelOrder = ? "
								+ "AND instrumentID = ? ");
		) {
			statement.setInt(1, channelOrder);
			statement.setInt(2, instrumentID);
			try (ResultSet rs = statement.executeQuery();) {
				// When several rows match, the ID from the last row read is returned; when none
				// match, the result stays -1.
				while (rs.next()) {
					id = rs.getInt("sensorID");
				}
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		return id;
	}

	@Override
	public List<Sensor> selectSensors() {
		Map<Integer, Sensor> map = new HashMap<>();
		try (Connection connection = this.getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT sensors.sensorID, " + "sensors.key, "
						+ "sensors.value, " + "instrumentSensors.channelOrder, " + "instrumentSensors.details "
						+ "FROM instrumentSensors " + "inner JOIN sensors ON instrumentSensors.sensorID = sensors.sensorID "
						+ "WHERE instrumentID = ?");
		) {
			statement.setInt(1, instrumentID);
			try (ResultSet rs = statement.executeQuery();) {
				while (rs.next()) {
					// Rows are grouped by channel order, so the parameters of a channel gather on
					// one Sensor; its ID and details come from the last row read for that channel.
					Sensor sensor = map.getOrDefault(rs.getInt("channelOrder"), new Sensor(rs.getInt("channelOrder")));
					sensor.setValue(rs.getString("key"), rs.getString("value"));
					sensor.setId(rs.getInt("sensorID"));
					sensor.setDetails(rs.getString("details"));
					map.put(sensor.getChannelOrder(), sensor);
				}
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		// The list comes from a HashMap, so its order does not follow channel order.
		return map.values().stream().collect(Collectors.toList());
	}

	@Override
	protected void checkAndCreateSchema(int[] channelIndices) {
		// Runs the parent's schema setup first; the sensors table is then created inside a
		// transaction that must be committed.
		super.checkAndCreateSchema(channelIndices);
		try (Connection connection = this.getConnection();
				RskTransaction txn = new RskTransaction(connection);
				Statement stmt = connection.createStatement();) {
			stmt.addBatch(this.createSensorsTableString());
			stmt.executeBatch();
			txn.commit();
		} catch (Exception e) {
			// Failures are logged but not thrown, so callers carry on whether or not the table
			// exists.
			LOG.error(e.getMessage(), e);
		}
	}

	@Override
	protected void checkAndCreateSchema(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {
		super.checkAndCreateSchema(recordedChannelIndices, recordedMeasuredChannelIndices);
		try (Connection connection = this.getConnection();
				Statement stmt = connection.createStatement();) {
			// Runs directly on the connection without the transaction that the other overload
			// uses.
			stmt.execute(createSensorsTableString());
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

	}
}
