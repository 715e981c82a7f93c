/*
 * Stores and reads sampling schedules in SQLite as one generic row in the schedules table (mode,
 * gate, instrumentID) plus mode-specific rows in per-mode tables that point back through
 * scheduleID. checkAndCreateSchema adds the per-mode tables to the inherited schema.
 * insertSchedule writes the generic row, takes the largest scheduleID as the new id, stamps it on
 * the schedule, then picks the specific insert by the schedule's runtime type. selectSchedule
 * reads the generic row for the current instrument, then the specific row chosen by its mode,
 * falling back to a default continuous schedule. Per-mode table names come from
 * ScheduleRowMapper.getTable.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.OldSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

public class LiveSQLiteDatasetManager_v1_13_8 extends LiveSQLiteDatasetManager_v1_13_4 {
	private static final Logger LOG = Logger
			.getLogger(LiveSQLiteDatasetManager_v1_13_8.class);

	protected LiveSQLiteDatasetManager_v1_13_8() {
	}

	public LiveSQLiteDatasetManager_v1_13_8(DBVersion dbVersion) {
		this.version = dbVersion;
	}

	@Override
	protected void checkAndCreateSchema(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {
		// The inherited schema is created first, then the per-mode tables; IF NOT EXISTS makes
		// repeated calls harmless, and an exception is only logged, so a failing statement
		// silently skips every create after it.
		super.checkAndCreateSchema(recordedChannelIndices, recordedMeasuredChannelIndices);

		try (Connection connection = getConnection();
				Statement statement = connection.createStatement();) {

			statement.execute(createContinuousSamplingTableString());
			statement.execute(createAverageSamplingTableString());
			statement.execute(createBurstSamplingTableString());
			statement.execute(createTideSamplingTableString());
			statement.execute(createWaveSamplingTableString());
			statement.execute(createRegimesTableString());
			statement.execute(createDirectionalSamplingTableString());

		} catch (Exception ex) {
			LOG.error(ex.getMessage());
		}
	}

	/**
	 * The average, burst, tide and wave tables share one column layout, which lets
	 * readBurstSchedule read any of them by table name; a declared type of long gets NUMERIC
	 * affinity under SQLite's type-name rules, so whole numbers are still stored as integers.
	 */
	protected String createAverageSamplingTableString() {
		return "CREATE TABLE IF NOT EXISTS average"
				+ " (averageID INTEGER PRIMARY KEY, "
				+ "scheduleID INTEGER NOT NULL, "
				+ "samplingPeriod long NOT NULL, "
				+ "repetitionPeriod long NOT NULL,"
				+ "samplingCount INTEGER NOT NULL)";
	}

	protected String createBurstSamplingTableString() {
		return "CREATE TABLE IF NOT EXISTS burst"
				+ " (burstID INTEGER PRIMARY KEY, "
				+ "scheduleID INTEGER NOT NULL, "
				+ "samplingPeriod long NOT NULL, "
				+ "repetitionPeriod long NOT NULL,"
				+ "samplingCount INTEGER NOT NULL)";
	}

	protected String createContinuousSamplingTableString() {
		return "CREATE TABLE IF NOT EXISTS continuous"
				+ " (continuousID INTEGER PRIMARY KEY, "
				+ "scheduleID INTEGER NOT NULL, "
				+ "samplingPeriod long NOT NULL)";
	}

	/**
	 * SQLite does not enforce the VARCHAR length, so longer direction strings are still stored.
	 */
	protected String createDirectionalSamplingTableString() {
		return "CREATE TABLE IF NOT EXISTS directional"
				+ " (directionalID INTEGER PRIMARY KEY, "
				+ "scheduleID INTEGER NOT NULL, "
				+ "direction VARCHAR(512) NOT NULL, "
				+ "fastPeriod long NOT NULL, "
				+ "slowPeriod long NOT NULL, "
				+ "fastThreshold DOUBLE NOT NULL, "
				+ "slowThreshold DOUBLE NOT NULL)";

	}

	/**
	 * Unlike the other mode tables, this one holds several rows per scheduleID, one for each
	 * regime.
	 */
	protected String createRegimesTableString() {
		return "CREATE TABLE IF NOT EXISTS regimes "
				+ "(regimeID INTEGER PRIMARY KEY, "
				+ "scheduleID INTEGER NOT NULL, "
				+ "binSize DOUBLE NOT NULL, "
				+ "boundary INTEGER NOT NULL, "
				+ "samplingPeriod long NOT NULL)";
	}

	/**
	 * mode holds the string from getSamplingModeAsString, and instrumentID is the key
	 * readGenericSchedule filters on.
	 */
	@Override
	protected String createSchedulesTableString() {
		return "CREATE TABLE IF NOT EXISTS schedules"
				+ " (scheduleID INTEGER PRIMARY KEY, " + "instrumentID INTEGER, "
				+ "mode TEXT NOT NULL, " + "gate VARCHAR(512) NOT NULL)";
	}

	protected String createTideSamplingTableString() {
		return "CREATE TABLE IF NOT EXISTS tide"
				+ " (tideID INTEGER PRIMARY KEY, "
				+ "scheduleID INTEGER NOT NULL, "
				+ "samplingPeriod long NOT NULL, "
				+ "repetitionPeriod long NOT NULL, "
				+ "samplingCount INTEGER NOT NULL)";
	}

	protected String createWaveSamplingTableString() {
		return "CREATE TABLE IF NOT EXISTS wave"
				+ " (waveID INTEGER PRIMARY KEY, "
				+ "scheduleID INTEGER NOT NULL, "
				+ "samplingPeriod long NOT NULL, "
				+ "repetitionPeriod long NOT NULL, "
				+ "samplingCount INTEGER NOT NULL)";

	}

	//
	// INSERT SCHEDULE
	//

	public void insertBurstSchedule(BurstSchedule schedule) {
		// table name
		String table = getTable(schedule.getMode());
		// insert schedule

		String sql = "INSERT INTO " + table
				+ " ( samplingPeriod, repetitionPeriod, samplingCount, scheduleID"
				+ ") VALUES(?, ?, ?, ?)";

		// The table comes from the schedule's mode, so one BurstSchedule can land in average,
		// burst, tide or wave; burstInterval is stored as repetitionPeriod and burstCount as
		// samplingCount, in the same order as the column list.
		getQueryRunner().execute(sql, schedule.getSamplingPeriod(),
				schedule.getBurstInterval(), schedule.getBurstCount(),
				schedule.getId());
	}

	public void insertContinuousSchedule(ContinuousSchedule schedule) {
		// Always writes to the continuous table, whatever mode the schedule carries.
		String sql = "INSERT INTO continuous"
				+ " ( samplingPeriod, scheduleID"
				+ ") VALUES(?, ?)";

		getQueryRunner().execute(sql, schedule.getSamplingPeriod(),
				schedule.getId());
	}

	public void insertDirectionalSchedule(DirectionalSchedule schedule) {

		// table name
		String table = getTable(schedule.getMode());

		// insert schedule
		String sql = "INSERT INTO "
				+ table
				+ " ( direction"
				+ ", fastPeriod"
				+ ", slowPeriod"
				+ ", fastThreshold"
				+ ", slowThreshold"
				+ ", scheduleID) "
				+ "VALUES(?, ?, ?, ?, ?, ? )";

		getQueryRunner().execute(sql, schedule.getDirection(),
				schedule.getFastPeriod(), schedule.getSlowPeriod(),
				schedule.getFastThreshold(), schedule.getSlowThreshold(),
				schedule.getId());
	}

	/**
	 * The regime's own id is not written; SQLite assigns regimeID as the row's primary key.
	 */
	public void insertRegime(Regime regime, int scheduleID, String table) {
		String sql = "INSERT INTO "
				+ table
				+ " ( binSize"
				+ ", boundary"
				+ ", samplingPeriod"
				+ ", scheduleID) "
				+ "VALUES(?, ?, ?, ?)";

		getQueryRunner().execute(sql, regime.getBinSize(), regime.getBoundary(),
				regime.getSamplingPeriod(), scheduleID);
	}

	public void insertRegimeSchedule(RegimeSchedule schedule) {
		// table name
		String table = getTable(schedule.getMode());

		// insert schedule
		for (Regime r : schedule.getRegimes()) {
			insertRegime(r, schedule.getId(), table);
		}

	}

	@Override
	public int insertSchedule(int datasetId, int instrumentId,
			Schedule schedule) {
		// insert generic schedule

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ");
		sql.append("schedules");
		sql.append(" (");
		sql.append("mode");
		sql.append(", ");
		sql.append("gate");
		sql.append(", ");
		sql.append("instrumentID");
		sql.append(") ");
		sql.append("VALUES(?, ?, ?)");

		// The instrument column takes this manager's instrumentID field, not the instrumentId
		// argument.
		getQueryRunner().execute(sql.toString(), schedule.getSamplingModeAsString(),
				schedule.getGate(), this.instrumentID);

		// get id
		int id = getQueryRunner().fetchScalar(
				"SELECT MAX(scheduleID) FROM schedules");

		// The id must be set before the specific insert, because each of those writes
		// schedule.getId() as its scheduleID.
		schedule.setId(id);

		// insert specific schedule
		if (schedule instanceof BurstSchedule) {
			insertBurstSchedule((BurstSchedule) schedule);
		} else if (schedule instanceof ContinuousSchedule) {
			insertContinuousSchedule((ContinuousSchedule) schedule);
		} else if (schedule instanceof DirectionalSchedule) {
			insertDirectionalSchedule((DirectionalSchedule) schedule);
		} else if (schedule instanceof RegimeSchedule) {
			insertRegimeSchedule((RegimeSchedule) schedule);
		}
		return id;
	}

	//
	// READ SCHEDULE
	//

	public BurstSchedule readBurstSchedule(int scheduleID, String table) {
		// The column names here mirror insertBurstSchedule, so repetitionPeriod maps back to the
		// burst interval and samplingCount back to the burst count; fetchFirst keeps only the
		// first matching row.
		RowMapper<BurstSchedule> converter = rs -> {
			BurstSchedule schedule = new BurstSchedule(scheduleID);
			schedule.setSamplingPeriod(rs
					.getLong("samplingPeriod"));
			schedule.setBurstInterval(rs
					.getLong("repetitionPeriod"));
			schedule.setBurstCount(rs.getInt("samplingCount"));
			return schedule;
		};

		final String sql = "SELECT samplingPeriod, repetitionPeriod, "
				+ "samplingCount FROM " + table
				+ " WHERE scheduleID = ?";

		return getQueryRunner().fetchFirst(converter, sql, scheduleID);
	}

	public ContinuousSchedule readContinuousSchedule(int scheduleID,
			String table) {
		RowMapper<ContinuousSchedule> converter = rs -> new ContinuousSchedule(
				scheduleID, rs.getLong("samplingPeriod"));

		final String sql = String.format(
				"SELECT samplingPeriod FROM %s WHERE scheduleID = ?",
				table);

		return getQueryRunner().fetchFirst(converter, sql, scheduleID);
	}

	public DirectionalSchedule readDirectionalSchedule(int scheduleID,
			String table) {
		RowMapper<DirectionalSchedule> converter = rs -> {
			DirectionalSchedule schedule = new DirectionalSchedule(scheduleID);
			schedule.setDirection(rs.getString("direction"));
			schedule.setFastPeriod(rs.getLong("fastPeriod"));
			schedule.setSlowPeriod(rs.getLong("slowPeriod"));
			schedule.setFastThreshold(rs.getDouble("fastThreshold"));
			schedule.setSlowThreshold(rs.getDouble("slowThreshold"));
			return schedule;
		};

		final String sql = "SELECT fastPeriod, "
				+ "slowPeriod, "
				+ "fastThreshold, slowThreshold, "
				+ "direction FROM " + table
				+ " WHERE scheduleID = ?";

		return getQueryRunner().fetchFirst(converter, sql, scheduleID);
	}

	public Schedule readGenericSchedule() {
		// With no instrument selected yet, the instrument of deployment 1 is looked up by serial;
		// the v2_10_0 selectInstrument sets instrumentID as a side effect, which the query below
		// then binds.
		if(instrumentID == null){
			selectInstrument(selectDeploymentAndInstrument(1).getInstrumentSerial());
		}
		// read scheduleID, mode and gate from schedules
		final String sql = "SELECT "
				+ "scheduleID, "
				+ "mode, "
				+ "gate FROM "
				+ "schedules"
				+ " WHERE instrumentID = ?";

		// Only the first schedule row of the instrument is used, and ScheduleRowMapper turns it
		// into a Schedule carrying id, mode and gate.
		return getQueryRunner().fetchFirst(new ScheduleRowMapper(), sql, instrumentID);
	}

	public List<Regime> readRegimes(int scheduleID, String table) {

		RowMapper<Regime> converter = rs -> {
			// regimeID is read back so each Regime keeps the primary key SQLite assigned on
			// insert.
			Regime regime = new Regime(rs.getInt("regimeID"));

			regime.setBinSize(rs.getDouble("binSize"));
			regime.setBoundary(rs.getInt("boundary"));
			regime.setSamplingPeriod(rs.getLong("samplingPeriod"));
			return regime;
		};

		final String sql = "SELECT regimeID, binSize, boundary, samplingPeriod FROM "
				+ table + " WHERE scheduleID = ?";

		// fetch returns every row for the schedule, unlike fetchFirst in the other readers.
		return getQueryRunner().fetch(converter, sql, scheduleID);
	}

	public RegimeSchedule readRegimeSchedule(int scheduleID, String table) {

		RegimeSchedule schedule = new RegimeSchedule(scheduleID);
		List<Regime> regimes = readRegimes(scheduleID, table);
		schedule.addRegimes(regimes);
		return schedule;
	}

	protected Schedule readSchedule(int id, SamplingMode mode) {

		Schedule schedule;
		// Average, burst, tide and wave all share the BurstSchedule shape and differ only in
		// table; an unmatched mode yields null so selectSchedule can fall back to the generic
		// schedule.
		switch (mode) {
		case CONTINUOUS:
			schedule = readContinuousSchedule(id, getTable(mode));
			break;
		case AVERAGE:
		case BURST:
		case TIDE:
		case WAVE:
			schedule = readBurstSchedule(id, getTable(mode));
			break;
		case REGIMES:
			schedule = readRegimeSchedule(id, getTable(mode));
			break;
		case DDSAMPLING:
			schedule = readDirectionalSchedule(id, getTable(mode));
			break;
		default:
			schedule = null;
		}

		return schedule;
	}
	
	@Override
	public Schedule selectSchedule(int datasetId) {
		
		Schedule genericSchedule = readGenericSchedule();
		// Without a generic row, a continuous schedule with id 1 and an empty gate is assumed, so
		// the continuous row with scheduleID 1 is read next.
		if (genericSchedule == null) {
			// create a default continuous schedule
			
			Schedule oldSchedule = new OldSchedule();
			oldSchedule.setMode(SamplingMode.CONTINUOUS);
			oldSchedule.setId(1);
			oldSchedule.setGate("");
			genericSchedule = oldSchedule;
		}
		
		// read and overwrite the schedule information
		Schedule outSchedule = readSchedule(genericSchedule.getId(), genericSchedule.getMode());
		// When nothing specific was read, the generic schedule itself is returned.
		if (outSchedule == null) {
			outSchedule = genericSchedule;
		}
		
		// overwrite the gate and mode from generic schedule
		outSchedule.setGate(genericSchedule.getGate());
		outSchedule.setMode(genericSchedule.getMode());
		
		return outSchedule;

	}

	//
	// UTILS
	//

	private String getTable(SamplingMode mode) {
		// Table names are shared with ScheduleRowMapper so inserts and reads use the same table
		// for each mode.
		return ScheduleRowMapper.getTable(mode);
	}
}
