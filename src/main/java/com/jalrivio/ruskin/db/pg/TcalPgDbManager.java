/*
 * Keeps a PostgreSQL calibration database in step with the application. At startup it empties and
 * refills the bath, sprt and jobConfiguration tables from DatabaseWriter's records, then marks
 * every active job inactive. While running it inserts and ends job rows and appends temperature
 * readings to jobTemperature. Each method opens its own connection through getConnection and
 * closes it with try-with-resources. SQL and driver-loading errors are caught and logged rather
 * than thrown, and job-changing methods end by re-reading the row through getJobRecord to pick up
 * its database id.
 */
package com.jalrivio.ruskin.db.pg;

import com.jalrivio.ruskin.common.credentials.TcalPgDbCredentials;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.MysqlJobRecord;
import com.jalrivio.ruskin.data.tcal.PgJobRecord;
import com.jalrivio.ruskin.data.tcal.ThermometerRecord;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.ReferenceSample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; every method is static, so nothing is shared between calls except the
 * database itself.
 */
public class TcalPgDbManager {
	private static final Logger LOG = Logger.getLogger(TcalPgDbManager.class);


	/**
	 * Both timeouts are in seconds and go into the JDBC URL as the driver's connectTimeout and
	 * socketTimeout parameters.
	 */
	private static final int CONNECT_TIMEOUT_SECONDS = 3;
	private static final int SOCKET_TIMEOUT_SECONDS = 10;

	private static Connection getConnection() throws SQLException, ClassNotFoundException
	{
		Class.forName("org.postgresql.Driver");
		String endpointOverride = String.format("jdbc:postgresql://%s/", RBRPreferences.getTcalPgDbEndpoint());
		TcalPgDbCredentials credentials = new TcalPgDbCredentials("calibration", endpointOverride);
		String dbAddress = String.format("%s%s?connectTimeout=%d&socketTimeout=%d",
			                                credentials.getServer(),
			                                credentials.getDb(),
			                                CONNECT_TIMEOUT_SECONDS,
			                                SOCKET_TIMEOUT_SECONDS);
		Connection connection = DriverManager.getConnection(dbAddress, credentials.getUser(), credentials.getPass());
		// Tags the session with an application name, which PostgreSQL shows for the connection in
		// pg_stat_activity.
		connection.setClientInfo( "ApplicationName", "Ruskin" );
		return connection;
	}

	/**
	 * Finds the job row whose jobConfigurationId and timesubmitted equal the record's, and takes
	 * the id from the first match. If no row matches or an error is logged, the argument object
	 * itself is returned unchanged. The timestamp must convert to exactly the stored value for the
	 * lookup to hit.
	 */
	private static PgJobRecord getJobRecord(PgJobRecord jobrecord)
	{
		String job;
		job = "SELECT * FROM job WHERE jobConfigurationId = ? AND timesubmitted = ?";
		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(job))
			{
				statement.setObject(1, jobrecord.getJobConfigurationId());
				statement.setObject(2, getOffsetDateTime(jobrecord.getTimeSubmitted()));

				try (ResultSet tResultSet = statement.executeQuery())
				{
					if (tResultSet.next())
					{
						// The id goes onto the new object, so the caller's argument is not
						// modified here.
						jobrecord = new PgJobRecord(jobrecord); // re-instantiate the object
						jobrecord.setId(tResultSet.getInt("id"));
					}
				}
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
		}
		return jobrecord;
	}

	/**
	 * Treats the input as epoch milliseconds in UTC: 0 gives 1970-01-01T00:00Z and 1500 gives
	 * 1970-01-01T00:00:01.500Z.
	 */
	protected static OffsetDateTime getOffsetDateTime(long timeInMilliSec)
	{
		return Instant.ofEpochMilli(timeInMilliSec).atOffset(ZoneOffset.UTC);
	}

	// todo note that we are not boolean checking on the initialization sequence -- if one fails during startup, then it will have no sql entries
	public static void initializeTablesWithSQLData()
	{
		// Each step opens its own connection, so a failure in one does not stop the later ones.
		// Orphaned jobs are ended last, after the configuration tables are rebuilt.
		initializeTableBath();
		initializeTableSprt();
		initializeTableJobConfiguration();
		terminateAllOrphanedJobs();
	}

	/**
	 * The purge and the insert run in separate connections. If the purge fails, the insert is
	 * still attempted against the old rows.
	 */
	private static void initializeTableBath()
	{
		purgeTableEntries("bath");
		insertBathRecords(DatabaseWriter.getBathRecords());
	}

	private static void initializeTableSprt()
	{
		purgeTableEntries("sprt");
		insertSprtRecords(DatabaseWriter.getThermometerRecords());
	}

	private static void initializeTableJobConfiguration()
	{
		purgeTableEntries("jobConfiguration");
		insertJobConfigurationRecords(DatabaseWriter.getJobRecords());
	}

	/**
	 * All rows go in one batch inside one transaction. If executeBatch throws, the catch logs the
	 * error and the connection closes without a commit, so none of the rows are kept.
	 */
	private static void insertBathRecords(List<BathRecord> records)
	{
		String query = "INSERT INTO bath (id, name, serialnumber, ip, port, active) VALUES(?,?,?,?,?,?)";
		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(query))
			{
				// Auto-commit is turned off before any row is queued, so the commit below applies
				// the whole batch at once.
				conn.setAutoCommit(false);

				for (BathRecord record : records)
				{
					statement.setInt(1, record.getId());
					statement.setString(2, record.getName());
					statement.setString(3, record.getSerialNumber());
					statement.setString(4, record.getIp());
					statement.setInt(5, record.getPort());
					statement.setBoolean(6, record.isActive());
					statement.addBatch();
				}
				statement.executeBatch();
				conn.commit();
				conn.setAutoCommit(true);
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
		}
	}

	/**
	 * Works the same way as insertBathRecords, with one extra column: the thermometer channel.
	 */
	private static void insertSprtRecords(List<ThermometerRecord> records)
	{
		String query = "INSERT INTO sprt (id, name, serialnumber, ip, port, channel, active) VALUES(?,?,?,?,?,?,?)";
		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(query))
			{
				conn.setAutoCommit(false);

				for (ThermometerRecord record : records)
				{
					statement.setInt(1, record.getId());
					statement.setString(2, record.getName());
					statement.setString(3, record.getSerialNumber());
					statement.setString(4, record.getIp());
					statement.setInt(5, record.getPort());
					statement.setInt(6, record.getChannel());
					statement.setBoolean(7, record.isActive());
					statement.addBatch();
				}
				statement.executeBatch();
				conn.commit();
				conn.setAutoCommit(true);
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
		}
	}

	/**
	 * Copies each configuration's own id, bath id and thermometer id. Both timestamps are
	 * converted from epoch milliseconds to UTC, as in the other inserts.
	 */
	private static void insertJobConfigurationRecords(List<MysqlJobRecord> records)
	{
		String query = "INSERT INTO jobConfiguration (id, description, bathid, sprtid, timesubmitted, timecancelled, active) " +
			               "VALUES(?,?,?,?,?,?,?)";
		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(query))
			{
				conn.setAutoCommit(false);

				for (MysqlJobRecord record : records)
				{
					statement.setInt(1, record.getId());
					// No description is carried by the record, so the column is written as an
					// empty string.
					statement.setString(2, ""); // description
					statement.setInt(3, record.getBathId());
					statement.setInt(4, record.getThermometerId());
					statement.setObject(5, getOffsetDateTime(record.getTimeSubmitted()));
					statement.setObject(6, getOffsetDateTime(record.getTimeCancelled()));
					statement.setBoolean(7, record.isActive());
					statement.addBatch();
				}
				statement.executeBatch();
				conn.commit();
				conn.setAutoCommit(true);
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
		}
	}

	/**
	 * The insert gives no id, leaving the job id to the database. The lookup at the end finds the
	 * new row by configuration id and submit time to return its id. The lookup still runs after a
	 * logged failure.
	 */
	public static PgJobRecord insertJobRecord(PgJobRecord record)
	{
		String query = "INSERT INTO job ( description, jobConfigurationId, timesubmitted, timecancelled, active)" +
			               " VALUES(?,?,?,?,?)";
		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(query))
			{
				statement.setString(1, "");
				statement.setInt(2, record.getJobConfigurationId());
				statement.setObject(3, getOffsetDateTime(record.getTimeSubmitted()));
				statement.setObject(4, getOffsetDateTime(record.getTimeCancelled()));
				statement.setBoolean(5, record.isActive());

				int id = statement.executeUpdate();
				record.setId(id);
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
		}
		return getJobRecord(record);
	}

	/**
	 * The table name is formatted straight into the SQL, because placeholders cannot bind
	 * identifiers. The callers here pass only the fixed names "bath", "sprt" and
	 * "jobConfiguration".
	 */
	private static void purgeTableEntries(String tableName)
	{
		String query = String.format("DELETE from %s", tableName);
		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(query))
			{
				statement.executeUpdate();
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
		}
	}

	/**
	 * Clears the active flag on every job regardless of configuration. timecancelled is left as it
	 * was.
	 */
	public static void terminateAllOrphanedJobs()
	{
		String query = "UPDATE job SET active = false WHERE active = true";

		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(query))
			{
				statement.executeUpdate();
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
		}
	}


	/**
	 * Stamps the row matching the record's id with the current time as timeCancelled and clears
	 * active. Zero updated rows is only logged. The record is then re-read by configuration id and
	 * submit time.
	 */
	public static PgJobRecord terminateJobRecord(PgJobRecord jobrecord)
	{
		String query = "UPDATE job SET timeCancelled = ?, active = ? WHERE id = ?";

		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(query))
			{
				statement.setObject(1, getOffsetDateTime(System.currentTimeMillis())); // shut down immediately
				statement.setBoolean(2, false);
				statement.setInt(3, jobrecord.getId());

				if (statement.executeUpdate() < 1)
				{
					LOG.error("Failed to update record :( ");
				}
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
		}
		return getJobRecord(jobrecord);
	}

	/**
	 * Affects every active job sharing the record's configuration, not just this record's row, and
	 * leaves timecancelled untouched.
	 */
	public static PgJobRecord terminateOrphanedJobRecord(PgJobRecord jobrecord)
	{
		String query = "UPDATE job SET active = false WHERE jobconfigurationid = ? AND active = true";

		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(query))
			{
				statement.setInt(1, jobrecord.getJobConfigurationId());

				statement.executeUpdate(); // don't care if any records were updated
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
		}
		return getJobRecord(jobrecord);
	}

	/**
	 * Returns true only when the insert reports at least one row. A logged SQL or driver error, or
	 * zero rows, gives false.
	 */
	public static boolean writeJobReferenceReading(ReferenceSample referenceSample, PgJobRecord jobRecord)
	{
		String query = "INSERT INTO jobTemperature (time, setpoint, bathtemperature, sprttemperature, jobid) VALUES(?,?,?,?," +
			               "?)";
		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(query))
			{
				statement.setObject(1, getOffsetDateTime(referenceSample.getTime()));
				statement.setDouble(2, referenceSample.getBathSetpoint());
				statement.setDouble(3, referenceSample.getBathTemperature());
				statement.setDouble(4, referenceSample.getThermometerTemperature());
				statement.setInt(5, jobRecord.getId());

				if (statement.executeUpdate() < 1)
				{
					LOG.error("Failed to add record :( ");
					return false;
				}
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Writes the same columns as writeJobReferenceReading, but with jobid fixed at 0 instead of a
	 * record's id. Failures are only logged, since nothing is returned.
	 */
	public static void writeReferenceReading(ReferenceSample referenceSample)
	{
		String query = "INSERT INTO jobTemperature (time, setpoint, bathtemperature, sprttemperature, jobid) VALUES(?,?,?,?," +
			               "?)";
		try (Connection conn = getConnection())
		{
			try (PreparedStatement statement = conn.prepareStatement(query))
			{

				statement.setObject(1, getOffsetDateTime(referenceSample.getTime()));
				statement.setDouble(2, referenceSample.getBathSetpoint());
				statement.setDouble(3, referenceSample.getBathTemperature());
				statement.setDouble(4, referenceSample.getThermometerTemperature());
				statement.setInt(5, 0);

				if (statement.executeUpdate() < 1)
				{
					LOG.error("Failed to add record :( ");
				}
			}
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			LOG.error(ex.getMessage());
		}
	}
}
