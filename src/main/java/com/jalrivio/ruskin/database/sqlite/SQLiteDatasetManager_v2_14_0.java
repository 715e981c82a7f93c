/*
 * Adds a uvAntifouling table that stores UV antifouling settings as a single row. Schema setup
 * runs the parent's checks first and then creates the table. Reads check that the table exists and
 * fall back to a disabled RSKUVParameters when it is missing or empty. Writes map each
 * RSKUVParameters getter onto the matching column.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager_v2_14_0 extends SQLiteDatasetManager_v2_10_0 {
	private static final Logger LOG = Logger
			.getLogger(SQLiteDatasetManager_v2_14_0.class);
	/**
	 * The reader below fetches every value by column name, so the column order here does not
	 * matter to it; with no WHERE clause, the whole table is returned.
	 */
	private static final String UV_PARAMETERS_SELECT = "SELECT uvAntifoulingID, type, address, startAction, endAction, label, "
			+ "firmwareVersion, firmwareType, scheduled, scheduleStartImediately, scheduleInterval, "
			+ "scheduleDuration, powerOnDelay, powerOffDelay, pwm FROM uvAntifouling";
	/**
	 * IF NOT EXISTS lets schema setup run again on a file that already has the table without
	 * failing.
	 */
	private static final String TABLE_CREATE_UV_ANTIFOULING = "CREATE TABLE IF NOT EXISTS uvAntifouling ( "
			+ "uvAntifoulingID INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "type INTEGER,"
			+ "address INTEGER, "
			+ "startAction INTEGER, "
			+ "endAction INTEGER, "
			+ "label TEXT, "
			+ "firmwareVersion TEXT, "
			+ "firmwareType TEXT, "
			+ "scheduled BOOLEAN, "
			+ "scheduleStartImediately BOOLEAN, "
			+ "scheduleInterval INTEGER, "
			+ "scheduleDuration INTEGER, "
			+ "powerOnDelay INTEGER, "
			+ "powerOffDelay INTEGER, "
			+ "pwm INTEGER)";

	protected SQLiteDatasetManager_v2_14_0() {
		super();
	}

	/**
	 * checkAndCreateSchema gets its DDL through this protected method, so a subclass that
	 * overrides it changes which table is created.
	 */
	protected String createUVAntifoulingTableString() {
		return TABLE_CREATE_UV_ANTIFOULING;
	}

	@Override
	public RSKUVParameters selectUVAntifoulingParameters(int datasetId) {
		RSKUVParameters uvParam;
		try {
			// Checking for the table first means a file that lacks it yields the disabled default
			// below rather than an SQL error.
			if (tableExists("uvAntifouling")) {
				try (Connection conn = getConnection();
						PreparedStatement prepStatement = conn
								.prepareStatement(UV_PARAMETERS_SELECT);
						ResultSet rs = prepStatement.executeQuery()) {

					// Only the first row is read; any further rows are ignored.
					if (rs.next()) {
						uvParam = new RSKUVParameters(true);
						uvParam.setType(rs.getInt("type"));
						uvParam.setAddress(rs
								.getInt("address"));
						uvParam.setStartAction(rs
								.getInt("startAction"));
						uvParam.setEndAction(rs
								.getInt("endAction"));
						uvParam.setLabel(rs.getString("label"));
						uvParam.setFirmwareVersion(rs
								.getString("firmwareVersion"));
						uvParam.setFirmwareType(rs
								.getString("firmwareType"));
						uvParam.setScheduleEndabled(rs
								.getBoolean("scheduled"));
						uvParam.setScheduleStartImmediately(rs
								.getBoolean("scheduleStartImediately"));
						uvParam.setScheduleInterval(rs
								.getLong("scheduleInterval"));
						uvParam.setScheduleDuration(rs
								.getLong("scheduleDuration"));
						uvParam.setPowerOnDelay(rs
								.getInt("powerOnDelay"));
						uvParam.setPowerOffDelay(rs
								.getInt("powerOffDelay"));
						uvParam.setPwm(rs.getInt("pwm"));

						return uvParam;
					}
				}
			}
		} catch (SQLException e) {
			// SQL failures are rethrown as RskFileException rather than falling through to the
			// disabled default.
			throw new RskFileException(e);
		}
		return new RSKUVParameters(false);
	}

	@Override
	public int insertUVAntifoulingParameters(int datasetId,
			RSKUVParameters parameters) {
		// Each name pairs by index with the entry at the same position in values, so a new field
		// must go into both arrays at the same place.
		String[] columns = { "type",
				"address",
				"startAction",
				"endAction",
				"label",
				"firmwareVersion ",
				"firmwareType",
				"scheduled",
				"scheduleStartImediately",
				"scheduleInterval",
				"scheduleDuration",
				"powerOnDelay",
				"powerOffDelay",
				"pwm"
		};
		Object[] values = { parameters.getType(), parameters.getAddress(),
				parameters.getStartAction(), parameters.getEndAction(),
				parameters.getLabel(), parameters.getFirmwareVersion(),
				parameters.getFirmwareType(), parameters.isScheduleEnabled(),
				parameters.isScheduleStartImmediately(),
				parameters.getScheduleInterval(), parameters.getScheduleDuration(),
				parameters.getPowerOnDelay(), parameters.getPowerOffDelay(),
				parameters.getPwm()
		};

		return insertIntoTable("uvAntifouling", columns, values);
	}

	@Override
	protected void checkAndCreateSchema(int[] channelsIndices) {
		// The parent schema is built first, and then the UV table is added in its own transaction;
		// a failure here is only logged, so the caller carries on without the table.
		super.checkAndCreateSchema(channelsIndices);
		try (Connection connection = getConnection();
				RskTransaction rskTransaction = new RskTransaction(connection);
				Statement statmnt = connection.createStatement()) {
			statmnt.addBatch(createUVAntifoulingTableString());
			statmnt.executeBatch();
			rskTransaction.commit();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

	}

}
