/*
 * Adds a UV antifouling settings table to the dataset schema, and reads and writes one set of
 * those settings. Schema checking runs the parent's checks first and then creates the table if it
 * is absent. A read returns a filled parameter object flagged true, or an empty one flagged false
 * when the table is missing, has no rows or the query fails. A write passes parallel column-name
 * and value arrays to a shared insert helper.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.logger2.RSKUVParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class EasyParseSQLiteDatasetManager_v2_14_0 extends EasyParseSQLiteDatasetManager_v2_10_0 {
	
	private static final Logger LOG = Logger.getLogger(EasyParseSQLiteDatasetManager_v2_14_0.class);

	/**
	 * The primary key autoincrements, so inserts supply every column except the ID.
	 */
	private static final String TABLE_CREATE_UV_ANTIFOULING = "CREATE TABLE IF NOT EXISTS uvAntifouling ( "
				+ "uvAntifoulingID INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,address INTEGER, startAction INTEGER, endAction INTEGER, "
				+ "label TEXT, firmwareVersion TEXT, firmwareType TEXT, scheduled BOOLEAN, scheduleStartImediately BOOLEAN, scheduleInterval INTEGER, "
				+ "scheduleDuration INTEGER, powerOnDelay INTEGER, powerOffDelay INTEGER, pwm INTEGER)";
		
	/**
	 * There is no WHERE clause, so the query spans the whole table, and the reader below takes
	 * only its first row.
	 */
	private static final String UV_PARAMETERS_SELECT =  "SELECT uvAntifoulingID, type, address, startAction, endAction, label, firmwareVersion, firmwareType, scheduled, "
														+ "scheduleStartImediately, scheduleInterval, scheduleDuration, powerOnDelay, powerOffDelay, pwm "
														+ "FROM uvAntifouling";
	
	protected EasyParseSQLiteDatasetManager_v2_14_0() {
		super();
	}
	
	protected String createUVAntifoulingTableString() {
		return TABLE_CREATE_UV_ANTIFOULING;
	}
	

	
	
	@Override
	protected void checkAndCreateSchema(int[] channelIndices) {
		// The parent schema is created first, so this table is added on top of it.
		super.checkAndCreateSchema(channelIndices);
		try {
			// create UVAntifouling table if does not exist already
			try (Connection conn = getConnection();
					Statement stat = conn.createStatement();) {
				stat.execute(createUVAntifoulingTableString());
			}
		} catch (RuntimeException rte) {
			throw rte;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	@Override
	public RSKUVParameters selectUVAntifoulingParameters(int datasetID) {
		if(tableExists("uvAntifouling")) {
			try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(UV_PARAMETERS_SELECT);)
			{
				try (ResultSet res = pstmt.executeQuery()) {
					if(res.next()) {
						// The true flag marks that stored settings were found, unlike the false
						// object returned at the end.
						RSKUVParameters parameters = new RSKUVParameters(true);
						parameters.setType(res.getInt("type"));
						parameters.setAddress(res.getInt("address"));
						parameters.setStartAction(res.getInt("startAction"));
						parameters.setEndAction(res.getInt("endAction"));
						parameters.setLabel(res.getString("label"));
						parameters.setFirmwareVersion(res.getString("firmwareVersion"));
						parameters.setFirmwareType(res.getString("firmwareType"));
						parameters.setScheduleEndabled(res.getBoolean("scheduled"));
						parameters.setScheduleStartImmediately(res.getBoolean("scheduleStartImediately"));
						parameters.setScheduleInterval(res.getLong("scheduleInterval"));
						parameters.setScheduleDuration(res.getLong("scheduleDuration"));
						parameters.setPowerOnDelay(res.getInt("powerOnDelay"));
						parameters.setPowerOffDelay(res.getInt("powerOffDelay"));
						parameters.setPwm(res.getInt("pwm"));
						return parameters;
					}
				}
			} catch (SQLException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		// This is reached when the table is absent, has no rows, or the query throws SQLException.
		return new RSKUVParameters(false);
	}
	
	

	@Override
	public int insertUVAntifoulingParameters(int datasetID, RSKUVParameters parameters) {
		// Each name pairs by position with the value at the same index in data, so the two arrays
		// must keep the same order and length.
		String[] header =  {
								"type",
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
		Object[] data = {
							parameters.getType(),
							parameters.getAddress(),
							parameters.getStartAction(),
							parameters.getEndAction(),
							parameters.getLabel(),
							parameters.getFirmwareVersion(),
							parameters.getFirmwareType(),
							parameters.isScheduleEnabled(),
							parameters.isScheduleStartImmediately(),
							parameters.getScheduleInterval(),
							parameters.getScheduleDuration(),
							parameters.getPowerOnDelay(),
							parameters.getPowerOffDelay(),
							parameters.getPwm()
						};
		// Returns whatever int the shared insert helper reports.
		return insertIntoTable("uvAntifouling", header, data);
	}
	
}
