/*
 * Stores service actions as rows in the serviceAction table, reached through the RuskinDao
 * session. A row is inserted with status Pending and later set to Success or Error, with a reason,
 * by matching its actionId. Each method opens its own connection, commits explicitly after the
 * write, and logs SQL or database errors instead of throwing them, so callers cannot tell whether
 * a write happened.
 */
package com.jalrivio.ruskin.serviceactions;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ServiceActionDao extends RuskinDao {
	private static final Logger LOG = Logger.getLogger(ServiceActionDao.class);
	
	private static final String UPDATE_SQL = "UPDATE serviceAction SET status = ?, reason = ? WHERE actionId = ?;";

	/**
	 * Inserts one row per action id; a repeated call for the same id does nothing.
	 */
	public static void addServiceAction(ServiceAction sa) {
		// Don't add Actions that are already in the DB
		if (recordExists(sa.getId())){
			return;
		}
		// Status starts as Pending; reason and sfUpdate start as empty strings.
		final String sql = 
		"        INSERT INTO serviceAction\n" +
		"                (actionId, instrument, actionType, status, reason, sfUpdate)\n" +		
		"        VALUES (?, ?, ?, ?, ?, ?);\n";
		
		try(Connection conn = getSession().getConnection();
				PreparedStatement ps = conn.prepareStatement(sql);){
			ps.setString(1, sa.getId());
			ps.setString(2, sa.getInstrumentSerialNumber());
			ps.setString(3, sa.getConfigType().toString());
			ps.setString(4, "Pending");
			ps.setString(5, "");
			ps.setString(6, "");
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException | DatabaseException e) {
			LOG.error(String.format("Failed to save Service Action %s : %s", sa.getId(), e.getMessage()));
		}
	}

	/**
	 * COUNT(*) always yields exactly one row, so rs.next() is true and the count is read from
	 * column 1; an error is logged and treated as not found.
	 */
	private static boolean recordExists(String actionId) {
		final String sql = "SELECT COUNT(*) FROM serviceAction WHERE actionId = ?";
		try (Connection conn = getSession().getConnection();
				PreparedStatement pst = conn.prepareStatement(sql);) {
			pst.setString(1, actionId);
			ResultSet rs = pst.executeQuery();
			rs.next();
			return rs.getInt(1) > 0;
		} catch (SQLException | DatabaseException e) {
			LOG.error(String.format("Failed to Count Service Action %s : %s", actionId, e.getMessage()));
			return false;
		}
	}

	/**
	 * Writes Success or Error from the job status and stores its message as the reason; if no row
	 * has this actionId, zero rows change and nothing is logged.
	 */
	public static void updateServiceAction(ServiceAction sa, JobStatus status) {
		try (Connection conn = getSession().getConnection();
				PreparedStatement ps = conn.prepareStatement(UPDATE_SQL);) {
			String newStatus = status.isSuccess() ? "Success" : "Error";
			ps.setString(1, newStatus);
			ps.setString(2, status.getMessage());
			ps.setString(3, sa.getId());
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException | DatabaseException e) {
			LOG.error(String.format("Failed to update Service Action %s : %s", sa.getId(), e.getMessage()));
		}
	}

	/**
	 * Same update as above with a fixed Success status and an empty reason.
	 */
	public static void markServiceActionComplete(ServiceAction sa) {
		try (Connection conn = getSession().getConnection();
				PreparedStatement ps = conn.prepareStatement(UPDATE_SQL);) {
			ps.setString(1, "Success");
			ps.setString(2, "");
			ps.setString(3, sa.getId());
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException | DatabaseException e) {
			LOG.error(String.format("Failed to update Service Action %s : %s", sa.getId(), e.getMessage()));
		}
	}

	/**
	 * Same update with a fixed Error status and an empty reason.
	 */
	public static void markServiceActionFailed(ServiceAction sa) {
		try (Connection conn = getSession().getConnection();
				PreparedStatement ps = conn.prepareStatement(UPDATE_SQL);) {
			ps.setString(1, "Error");
			ps.setString(2, "");
			ps.setString(3, sa.getId());
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException | DatabaseException e) {
			LOG.error(String.format("Failed to update Service Action %s : %s", sa.getId(), e.getMessage()));
		}		
	}

	/**
	 * Returns the table's create statement; IF NOT EXISTS makes rerunning it harmless. The id
	 * column is a separate autoincrement key, and actionId has no UNIQUE constraint, so one row
	 * per action rests on the check in addServiceAction.
	 */
	public static String getSchema_1_2_5_Sql_Version() {
		return "CREATE TABLE IF NOT EXISTS serviceAction ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
				+ "    actionId TEXT,\n"
				+ "    instrument TEXT,\n"
				+ "    actionType TEXT,\n"
				+ "    status TEXT,\n"
				+ "    reason TEXT,\n"
				+ "    sfUpdate TEXT"
				+ ");\n";
	}
}
