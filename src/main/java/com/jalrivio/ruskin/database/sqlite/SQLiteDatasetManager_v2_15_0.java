/*
 * Stores sensor metadata as key/value rows in a sensors table, linked to an instrument and a
 * channel through instrumentSensors, and sends schedule inserts to per-type detail tables. A
 * sensor write stores its parameters first and then the link row. Reads join the two tables on
 * sensorID and rebuild Sensor objects per channel order for the instrument held in the shared
 * instrumentID field, which every select binds as a query parameter. Schema setup chains to the
 * v2.14.0 steps and then adds the sensors table.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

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

public class SQLiteDatasetManager_v2_15_0 extends SQLiteDatasetManager_v2_14_0 {
	private static final Logger LOG = Logger
			.getLogger(SQLiteDatasetManager_v2_15_0.class);

	protected SQLiteDatasetManager_v2_15_0() {
		super();
	}

	@Override
	protected String createInstrumentSensorsTableString() {
		// Adds a details column; each row ties one sensorID to an instrument and a channel
		// position.
		return "CREATE TABLE if not exists instrumentSensors ( instrumentID INTEGER, sensorID INTEGER, channelOrder INTEGER, serialID INTEGER, details VARCHAR(512))";
	}

	private String createSensorsTableString() {
		// The composite key (sensorID, key) holds one row per sensor parameter, so a sensor can
		// store each parameter name only once.
		return "CREATE TABLE if not exists sensors ( sensorID INTEGER NOT NULL, key VARCHAR(512) NOT NULL, value VARCHAR(512), PRIMARY KEY (sensorID, key))";
	}

	@Override
	public int insertSchedule(int datasetId, int instrumentId,
			Schedule schedule) {
		// When no instrument is known yet, its ID is taken from deployment 1, with 1 as the
		// default.
		if (instrumentID == null) {
			instrumentID = populateInstruemntId();
		}
		getQueryRunner()
				.execute(
						"INSERT INTO schedules (mode, gate, instrumentID) VALUES(?, ?, ?)",
						schedule.getSamplingModeAsString(),
						schedule.getGate(),
						instrumentID);
		// The new schedule is taken to be the row with the highest scheduleID, which holds while
		// IDs grow with each insert and nothing else writes in between.
		int scheduleID = getQueryRunner().fetchScalar(
				"SELECT MAX(scheduleID) FROM schedules");
		schedule.setId(scheduleID);
		insertSchedule(schedule);
		return scheduleID;
	}

	/**
	 * The detail table is chosen from the schedule's runtime class; a schedule of any other type
	 * gets only the base schedules row.
	 */
	protected void insertSchedule(Schedule schedule) {
		if (schedule instanceof BurstSchedule) {
			insertBurstSchedule((BurstSchedule) schedule);
		}else if(schedule instanceof ContinuousSchedule){
			insertContinuousSchedule((ContinuousSchedule) schedule);
		} else if (schedule instanceof DirectionalSchedule) {
			insertDirectionalSchedule((DirectionalSchedule) schedule);
		} else if (schedule instanceof RegimeSchedule) {
			insertRegimeSchedule((RegimeSchedule) schedule);
		}
	}

	/**
	 * Example: if there is no deployment 1, or no instrument matches its serial, the result is 1;
	 * otherwise it is that instrument's ID.
	 */
	private int populateInstruemntId() {
		Deployment depl = selectDeploymentAndInstrument(1);
		Instrument instr = null;
		int instrID = 1;
		if (depl != null) {
			instr = selectInstrument(depl.getInstrumentSerial());
		}
		if (instr != null) {
			instrID = instr.getId();
		}
		return instrID;
	}

	@Override
	public int insertInstrumentSensor(Sensor sens) {
		if (instrumentID == null) {
			// The serial must parse as an integer, otherwise Integer.parseInt throws
			// NumberFormatException.
			selectInstrument(Integer.parseInt(sens.getSerial()));
		}
		// The parameters are stored first because the link row needs the sensor ID they were
		// written under.
		int sensID = instertSensor(sens);
		String[] columns = { "sensorID", "instrumentID", "channelOrder",
				"serialID", "details" };
		Object[] values = { sensID, instrumentID, sens.getChannelOrder(),
				sens.getSerial(), sens.getDetails() };

		return insertIntoTable("instrumentSensors", columns, values);
	}

	private int instertSensor(Sensor sens) {
		// Example: if the highest stored sensorID is 4, every parameter of the new sensor is
		// written under 5.
		int lastSensorID = getlastSensorId();
		// next free sensor ID, starting at 1 for an empty table
		int sensIndex = lastSensorID < 0 ? 1 : lastSensorID + 1;
		String[] columns = { "sensorID", "key", "value" };
		// A sensor with no parameters writes no rows but still gets an ID, so the next insert
		// computes that same ID again.
		for (Map.Entry<String, String> set : sens.getParameters().entrySet()) {
			Object[] values = { sensIndex, set.getKey(), set.getValue() };
			insertIntoTable("sensors", columns, values);
		}
		return sensIndex;
	}

	private int getlastSensorId() {
		return getQueryRunner().fetchScalar(
				"SELECT MAX (sensors.sensorID) FROM sensors");
	}

	@Override
	public Sensor selectSensor(int channelOrder) {
		final String sql = "SELECT sensors.sensorID, key,value, details FROM instrumentSensors inner JOIN sensors ON instrumentSensors.sensorID = sensors.sensorID WHERE channelOrder = ? AND instrumentID = ?";
		Sensor sensor = null;
		try (Connection conn = getConnection();
				PreparedStatement psttmnt = conn.prepareStatement(sql)) {
			psttmnt.setInt(1, channelOrder);
			psttmnt.setInt(2, instrumentID);
			try (ResultSet rs = psttmnt.executeQuery()) {
				// isBeforeFirst is true only when rows exist, so null is returned when no sensor
				// matches the channel and instrument.
				if (rs.isBeforeFirst()) {
					sensor = new Sensor(channelOrder);
					// Each joined row adds one parameter; ID and details are set again on every
					// row, so the last row's values remain.
					while (rs.next()) {
						sensor.setValue(rs.getString("key"),
								rs.getString("value"));
						sensor.setId(rs.getInt("sensorID"));
						sensor.setDetails(rs.getString("details"));
					}
					return sensor;
				}
			}

		} catch (SQLException e) {
			throw new RskFileException(e);
		}
		return sensor;

	}

	@Override
	public int selectSensorID(Integer channelOrder) {
		// Returns -1 when no link row matches or the query fails; here failures are logged rather
		// than thrown. With several matches, the last row read wins.
		int sensorID = -1;
		try (Connection conn = getConnection();
				PreparedStatement pstmnt = conn
						.prepareStatement("SELECT sensorID FROM instrumentSensors WHERE channelOrder = ? AND instrumentID = ? ")) {
			pstmnt.setInt(1, channelOrder);
			pstmnt.setInt(2, instrumentID);
			try (ResultSet rs = pstmnt.executeQuery()) {
				while (rs.next()) {
					sensorID = rs.getInt("sensorID");
				}
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		return sensorID;
	}

	@Override
	public List<Sensor> selectSensors() {
		Map<Integer, Sensor> sensorsMap = new HashMap<>();
		final String sql = "SELECT sensors.sensorID, sensors.key, sensors.value, instrumentSensors.channelOrder, instrumentSensors.details FROM instrumentSensors inner JOIN sensors ON instrumentSensors.sensorID = sensors.sensorID WHERE instrumentID = ?";
		try (Connection conn = getConnection();
				PreparedStatement prepStatement = conn.prepareStatement(sql)) {
			prepStatement.setInt(1, instrumentID);
			try (ResultSet rs = prepStatement.executeQuery()) {
				while (rs.next()) {
					// Rows of one sensor share a channelOrder and so build up in a single map
					// entry; the default Sensor made here is discarded when an entry already
					// exists.
					Sensor sens = sensorsMap.getOrDefault(
							rs.getInt("channelOrder"),
							new Sensor(rs.getInt("channelOrder")));

					sens.setValue(rs.getString("key"), rs.getString("value"));

					sens.setId(rs.getInt("sensorID"));
					sens.setDetails(rs.getString("details"));
					sensorsMap.put(sens.getChannelOrder(), sens);
				}
			}
		} catch (SQLException sqlException) {
			throw new RskFileException(sqlException);
		}

		// The list follows HashMap iteration order, not channel order.
		return sensorsMap.values().stream().collect(Collectors.toList());
	}

	@Override
	public void checkAndCreateSchema(int[] channelsIndices) {
		// The parent steps, including the uvAntifouling table, run before the sensors table is
		// created; unlike the parent's step, a failure here is thrown.
		super.checkAndCreateSchema(channelsIndices);
		checkAndCreateSensorTable();

	}

	private void checkAndCreateSensorTable() {
		try (Connection connection = getConnection();
				Statement stmt = connection.createStatement()) {
			stmt.execute(createSensorsTableString());
		} catch (SQLException sqlException) {
			throw new RskFileException(sqlException);
		}

	}

}
