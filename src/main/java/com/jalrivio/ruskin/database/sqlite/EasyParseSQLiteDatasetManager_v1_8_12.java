/*
 * Maps deployment rows for a schema whose deployments table adds firmware version, firmware type,
 * download time, name and sample size columns. The read joins deployments to instruments, and the
 * update writes the firmware and download fields. Both fall back to the parent class's
 * older-layout logic when their SQL fails, and the read also falls back when the firmware columns
 * are absent.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class EasyParseSQLiteDatasetManager_v1_8_12 extends EasyParseSQLiteDatasetManager_v1_8_11 {

	
	protected EasyParseSQLiteDatasetManager_v1_8_12() {
		super();
	}

	@Override
	protected String createDeploymentsTableString() { 
		// SQLite gives the declared type long numeric affinity, so drift and download times are
		// stored as numbers.
		return "CREATE TABLE if not exists deployments (deploymentID INTEGER PRIMARY KEY,serialID INTEGER,comment TEXT,"
		 		+ "loggerStatus TEXT,firmwareVersion TEXT,firmwareType INTEGER,loggerTimeDrift long,timeOfDownload long,"
		 		+ "name TEXT,sampleSize INTEGER)";	
	}
	
	@Override
	public Deployment selectDeploymentAndInstrument(int deploymentID) {
		Deployment d = null;
		// The wider query runs only when both firmware columns exist; otherwise the parent's query
		// is used.
		if (tableHasColumn("deployments", "firmwareVersion") && tableHasColumn("deployments", "firmwaretype")) {
			try (	Connection conn = getConnection();
					PreparedStatement pstmt = conn.prepareStatement("SELECT deployments.comment, deployments.firmwareVersion, deployments.firmwaretype, deployments.timeOfDownload "
																+ ",instruments.serialID, instruments.model"
																+ " FROM instruments JOIN deployments ON"
																+ " deployments.serialID = instruments.serialID WHERE deployments.deploymentID = ?");)
			{
				pstmt.setInt(1, getDeploymentID());
				try ( ResultSet rs = pstmt.executeQuery(); ) {
					// Only the first matching row is read; with no row, null is returned.
					if(rs.next()) {
						d = new Deployment();
						d.setComment(rs.getString(1));
						// The stored version is read as a number and formatted with three decimals
						// in the root locale, so the separator is a period; for example, 2.1
						// becomes "2.100" before parsing.
						d.setInstrumentFirmwareVersion(FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", rs.getDouble(2))));
						d.setInstrumentFirmwareType(rs.getInt(3));
						d.setTimeOfDownload(rs.getLong(4));
						d.setInstrumentSerial(rs.getInt(5));
						d.setInstrumentModel(rs.getString(6));
						d.setId(getDeploymentID());
					}
				}
			} catch (SQLException e) {
				// query failed on this schema; fall back to the older layout
				d = super.selectDeploymentAndInstrument(deploymentID);
			}
		}
		else {
			d = super.selectDeploymentAndInstrument(deploymentID); 
		}
		return d;
	}	

	@Override
	public int updateDeployment(Deployment d) {
		try (	Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement("UPDATE DEPLOYMENTS SET serialID = ?, firmwareVersion = ?, firmwareType = ?, timeOfDownload = ? WHERE deploymentID = ? ");){
			pstmt.setInt(1, d.getInstrumentSerial());
			// The version is written as text from its toString, while the read above parses it
			// back through a double.
			pstmt.setString(2, d.getInstrumentFirmwareVersion().toString());
			pstmt.setInt(3, d.getInstrumentFirmwareType());
			pstmt.setLong(4, d.getTimeOfDownload());
			pstmt.setInt(5, getDeploymentID());
			pstmt.executeUpdate();
			return getDeploymentID();
		} catch (SQLException e) {
			// update failed on this schema; fall back to the older layout
			return super.updateDeployment(d);
		}
	}
	

}
