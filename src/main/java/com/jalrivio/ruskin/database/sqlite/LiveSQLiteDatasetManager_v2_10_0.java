/*
 * Extends the v1_13_8 manager with a partNumber column on the instruments table. selectInstrument
 * reads an instrument by serial number, copes with tables that lack partNumber, and records the
 * row's instrumentID on the manager, where readGenericSchedule uses it. insertInstrument writes
 * all six columns through insertIntoTable.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

public class LiveSQLiteDatasetManager_v2_10_0 extends
		LiveSQLiteDatasetManager_v1_13_8 {

	private static final Logger LOG = Logger
			.getLogger(LiveSQLiteDatasetManager_v2_10_0.class);

	protected LiveSQLiteDatasetManager_v2_10_0() {
	}

	public LiveSQLiteDatasetManager_v2_10_0(DBVersion dbVersion) {
		this.version = dbVersion;
	}

	@Override
	protected String createInstrumentsTableString() {
		return "CREATE TABLE if not exists instruments"
				+ " ( instrumentID INTEGER PRIMARY KEY, "
				+ "serialID INTEGER," + "model"
				+ " TEXT NOT NULL, " + "firmwareVersion"
				+ " TEXT, " + "firmwareType INTEGER, " + "partNumber"
				+ " TEXT)";
	}

	@Override
	public Instrument selectInstrument(int serialID) {

		Instrument instrument = null;

		// The check names the table "instruments", which the query below reads.
		boolean hasPartNumberColumn = tableHasColumn("instruments",
				"partNumber");

		String sql = "SELECT * FROM instruments WHERE serialID = ?";

		try (Connection connection = this.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql);) {

			statement.setInt(1, serialID);
			try (ResultSet rs = statement.executeQuery();) {

				if (rs.next()) {
					instrument = new Instrument();
					instrument.setId(rs.getInt("instrumentID"));
					// Sets the manager's instrumentID, which later schedule reads filter on.
					instrumentID = instrument.getId();
					instrument.setSerial(rs.getInt("serialID"));
					instrument.setModel(rs.getString("model"));

					// The version is read as a double and formatted with three decimals under
					// Locale.ROOT so the separator is always a dot, e.g. 1.1 becomes "1.100".
					instrument.setFirmwareVersion(FirmwareVersion.of(String
							.format(Locale.ROOT, "%1.3f", rs.getDouble("firmwareVersion"))));
					instrument.setFirmwareType(rs.getInt("firmwareType"));

					if (hasPartNumberColumn) {
						instrument.setPart(rs.getString("partNumber"));
					}
				}
			}
		} catch (SQLException ex) {
			// On a database error the exception is logged and null is returned, just as when no
			// row matches.
			LOG.error(ex.getMessage(), ex);
		}

		return instrument;
	}

	@Override
	public int insertInstrument(Instrument instrument) {

		String[] keys = new String[] { "instrumentID",
				"serialID", "model", "firmwareVersion",
				"firmwareType", "partNumber" };
		// Values pair with keys by index; the instrumentID slot is filled from getDeploymentID(),
		// not from the instrument.
		Object[] data = new Object[] { getDeploymentID(),
				instrument.getSerial(), instrument.getModel(),
				instrument.getFirmwareVersion(), instrument.getFirmwareType(),
				instrument.getPart() };

		return insertIntoTable("instruments", keys, data);
	}
}
