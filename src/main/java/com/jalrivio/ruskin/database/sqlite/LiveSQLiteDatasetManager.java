/*
 * Opens a live SQLite dataset file through a manager chosen by its stored database version, and
 * reads and writes its tables. getManager picks the subclass, then setupManager checks the file
 * exists, connects, ensures the region table, requires a valid deployment ID and sets the dataset
 * ID to 1; any failure throws RskFileException. The instance methods that follow rely on that
 * setup, since schedules and epoch updates are keyed to the deployment ID it confirmed.
 * checkAndCreateSchema builds the full table set only when no datasets table is present.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LiveSQLiteDatasetManager extends SQLiteDatasetManager {
	private static final Logger LOG = Logger.getLogger(LiveSQLiteDatasetManager.class);
	
	

	/**
	 * Several versions share one subclass; for example, V_2_15_0 and V_2_16_0 both get the v2_15_0
	 * manager. A version without a case throws before any file access is tried.
	 */
	public static LiveSQLiteDatasetManager getManager(DBInfo dbinfo, String filePath) {
		LiveSQLiteDatasetManager manager;
		DBVersion version = DBVersion.getDBVersion(dbinfo.getVersion().toString());

		switch (version) {
			
			
			case V_1_12_0:	manager = new LiveSQLiteDatasetManager_v1_12_0(version);
							break;
			case V_1_12_2:
			case V_1_13_0:	manager = new LiveSQLiteDatasetManager_v1_12_2(version);
							break;
			case V_1_13_4:	manager = new LiveSQLiteDatasetManager_v1_13_4(version);
							break;
			case V_1_13_8:	manager = new LiveSQLiteDatasetManager_v1_13_8(version);
							break;
			case V_2_0_0:
			case V_2_10_0:	manager = new LiveSQLiteDatasetManager_v2_10_0(version);
							break;
			case V_2_14_0:	manager = new LiveSQLiteDatasetManager_v2_14_0(version);
							break;
			case V_2_15_0:
			case V_2_16_0:	manager = new LiveSQLiteDatasetManager_v2_15_0(version);
							break;
			case V_2_18_2:
			case V_2_19_0:	manager = new LiveSQLiteDatasetManager_v2_18_0();
							break;
			default:		throw new RskFileException("Unknown DBVersion for LIVE file");
						
		}
		setupManager(manager, filePath);
		return manager;
	}

	/**
	 * The existence check runs before connecting, so a missing path is reported instead of being
	 * opened as a new database. A deployment ID of -1 is treated as a failed read and aborts
	 * setup.
	 */
	protected static void setupManager(LiveSQLiteDatasetManager manager, String filePath) {
		if (! new File(filePath).exists()) {
			throw new RskFileException("Unsuccessful connection - file does not exist");
		}
		boolean successfulConnection = manager.setupSQLiteConnection(filePath); // opens the SQLiteConnection
		if (! successfulConnection) {
			throw new RskFileException("Unsuccessful connection");
		}
		manager.checkAndCreateRegionTable();
		if (manager.getDeploymentID() == -1) {
			throw new RskFileException("Error getting deploymentId");
		}
		manager.setDatasetID(1);

	}

	protected LiveSQLiteDatasetManager() {}

	/**
	 * If sqlite_master already lists a table named datasets, the method returns and the file is
	 * left unchanged. A query error is logged and also returns without creating anything.
	 */
	protected void checkAndCreateSchema(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {
		try {
			try (
					Connection connection = getConnection();
					) {
				try (
						Statement statement = connection.createStatement();
						ResultSet rs = statement
								.executeQuery("SELECT name FROM sqlite_master WHERE name='datasets'");
						) {
					if (rs.next()) {
						return;
					}
				}
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
			return;
		}
		// the table might not exist, try and create the schema
		try (  
				Connection connection = getConnection();
				Statement statement = connection.createStatement();
				) {
			// The tables are created one statement at a time, so a failure part way leaves the
			// earlier tables in place. Runtime exceptions propagate to the caller; checked ones
			// are only logged.
			statement.execute(DbInfoDao.createDBInfoTableString());
			statement.execute(createDatasetsTableString());
			statement.execute(createDeploymentsTableString());
			statement.execute(createDatasetDeploymentsTableString());
			statement.execute(createDataTableString(recordedChannelIndices));
			statement.execute(createBurstDataTableString(recordedChannelIndices));
			statement.execute(createEventsTableString());
			statement.execute(createErrorsTableString());
			statement.execute(createInstrumentsTableString());
			statement.execute(createInstrumentChannelsTableString());
			statement.execute(createInstrumentSensorsTableString());
			statement.execute(createChannelsTableString());
			statement.execute(createEpochsTableString());
			statement.execute(createSchedulesTableString());
			statement.execute(createAppSettingsTableString());
			statement.execute(createThresholdsTableString());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	
	
	/**
	 * Column names and values are matched by position, so both arrays must keep the same order.
	 */
	public void insertChannel(String shortName, String longName, String units, 
			boolean isMeasured, boolean isDerived) {
		String[] columns = new String[] {"shortName", "longName", "units", "isDerived"};
		Object[] values = new Object[] {shortName, longName, units, isDerived};
		insertIntoTable("channels", columns, values);	
	}
	
	

	/**
	 * This implementation writes V_2_19_0 as the version string next to the given type.
	 */
	@Override
	public void insertDBInfo(String dbType) {
		insertDBInfo(dbType, DBVersion.V_2_19_0.toString());
	}
	
	/**
	 * The stored values all come from the Channel object, and the result is whatever
	 * insertIntoTable returns for the new row.
	 */
	@Override
	public int insertInstrumentChannel(int serialID, int instrumentSerialID, int elementHostSerialID, Channel channel) {
		String[] columns = new String[] {"serialID", "channelID", "channelOrder" };
		Object[] values = new Object[] {channel.getSerialID(), channel.getChannelID(),
				channel.getChannelOrder()};
		return insertIntoTable("instrumentChannels", columns, values);
	}
	
	/**
	 * Each schedule row is tied to the current deployment ID, so setup must have run first.
	 */
	public void insertSchedule(String mode) {
		String[] columns = new String[] {"deploymentID", "mode"};
		Object[] values = new Object[] {getDeploymentID(), mode};
		insertIntoTable("schedules", columns, values);
	}

	

	/**
	 * Returns null here, so callers must handle a missing Parameters object.
	 */
	@Override
	public Parameters selectParameters() {
		return null;
	}
	
	/**
	 * Each index becomes a two-digit column name, e.g. 3 gives channel03 and 12 gives channel12.
	 * Bounds are converted with epochToLogger, and rows come back in tstamp order, capped at
	 * nSamples. On an SQL error the samples read so far are returned, possibly none.
	 */
	public List<Sample> selectSampleData(Integer[] recordedMeasuredChannelIndices, long startTstamp, long endTstamp, int nSamples) {
		final DecimalFormat df = new DecimalFormat("00");
		StringBuilder sql = new StringBuilder("SELECT tstamp");
		for (Integer colIdx : recordedMeasuredChannelIndices) {
			sql.append(", channel");
			sql.append(df.format(colIdx));
		}
		sql.append(" FROM data WHERE tstamp BETWEEN ");
		sql.append(epochToLogger(startTstamp));
		sql.append(" AND ");
		sql.append(epochToLogger(endTstamp));
		sql.append(" ORDER BY tstamp limit ");
		sql.append(nSamples);
		List<Sample> samples = new ArrayList<>();
		try (	
				Connection connection = this.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql.toString());
			) {
			statement.setFetchSize(1024);
			try (	
					ResultSet rs = statement.executeQuery()
				) {
				while (rs.next()) {
					/* First column is timestamp, next is as many columns as there are channels (reading)*/
					long currentTimestamp = loggerToEpoch(rs.getLong(1));
					Sample currentSample = new Sample(currentTimestamp);
					for (int i = 0; i < recordedMeasuredChannelIndices.length; i++) {
						double reading = rs.getDouble(i+2); // skip the timestamp, so start from 2nd column
						// getDouble yields 0 for an SQL NULL, so wasNull is what separates a
						// missing reading, stored as NaN, from a real zero.
						if (rs.wasNull()) {
							reading = Double.NaN;
						}
						// Readings are keyed by channel index, not column position, so a sample
						// for indices {3, 12} holds entries at 3 and 12.
						currentSample.setReading(recordedMeasuredChannelIndices[i], reading);
					}
					samples.add(currentSample);
				}
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		return samples;
	}
	
	/**
	 * Every epoch row with the current deployment ID gets the new end time. Errors are logged, not
	 * thrown.
	 */
	public void updateEpochEndTime(long endTstamp) {
		try (	
				Connection connection = this.getConnection();
				PreparedStatement statement = connection.prepareStatement("UPDATE epochs SET endTime = ? WHERE deploymentID = ? ")
			) {
			// Placeholders are bound by index: 1 is endTime and 2 is deploymentID, so the order of
			// the set calls does not matter.
			statement.setInt(2, this.getDeploymentID());
			statement.setLong(1, epochToLogger(endTstamp));
			statement.executeUpdate();
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		
	}
	
}
