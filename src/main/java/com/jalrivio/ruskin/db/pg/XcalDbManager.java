/*
 * Records temperature calibration jobs and their reference readings in the xCal PostgreSQL
 * database. Each public method opens its own connection through getConnection and closes it with
 * try-with-resources, so calls share no connection. A caller gets a job id from insertJobRecord,
 * passes it to writeJobReferenceReading for each sample, and finally to terminateJobRecord to mark
 * the job completed. Channel ids are looked up by device and channel name and kept in a static
 * cache shared by all calls and threads, while the controller device id is queried afresh for each
 * job.
 */
package com.jalrivio.ruskin.db.pg;

import com.jalrivio.ruskin.common.credentials.XcalPgDbCredentials;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.ReferenceSample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Best-effort access to the xCal PostgreSQL database.
 * SQL and driver failures in the public methods are logged rather than thrown.
 */
public class XcalDbManager {

    private static final Logger LOG = Logger.getLogger(XcalDbManager.class);
    private static final String CHANNEL_TEMPERATURE = "TEMPERATURE";
    private static final String CHANNEL_SETPOINT = "SETPOINT";
    private static final String JOB_STATUS_RUNNING = "RUNNING";
    private static final String JOB_STATUS_COMPLETED = "COMPLETED";
    private static final String JOB_TYPE_TEMPERATURE = "TEMPERATURE";
    private static final String JOB_CREATED_BY = "Ruskin-TCal";
    private static final int CONNECT_TIMEOUT_SECONDS = 3;
    private static final int SOCKET_TIMEOUT_SECONDS = 10;
    /**
     * Sentinel for a device and channel pair with no row; it is cached like a real id, so a
     * missing pair is queried only once.
     */
    private static final int CHANNEL_NOT_FOUND = -1;

    /**
     * Returned by insertJobRecord when the insert fails or returns no id.
     */
    public static final int NO_JOB = -1;

    /**
     * Keyed by device name, a pipe, then channel name. Nothing here removes entries, so a channel
     * created in the database after a miss stays skipped while this class is loaded.
     */
    private static final Map<String, Integer> CHANNEL_ID_CACHE = new ConcurrentHashMap<>();

    private static Connection getConnection() throws SQLException, ClassNotFoundException {
        // Loads the PostgreSQL driver so DriverManager can find it; if it is absent, the
        // ClassNotFoundException reaches the public methods, which log it.
        Class.forName("org.postgresql.Driver");
        final String uri = String.format("jdbc:postgresql://%s/", RBRPreferences.getXcalPgDbEndpoint());
        final XcalPgDbCredentials creds = new XcalPgDbCredentials("xcal", uri);
        // Appends the timeouts in seconds, giving a suffix of
        // "?connectTimeout=3&socketTimeout=10", which bounds how long a call can block on an
        // unreachable server.
        final String url = String.format("%s%s?connectTimeout=%d&socketTimeout=%d", creds.getServer(), creds.getDb(),
                CONNECT_TIMEOUT_SECONDS, SOCKET_TIMEOUT_SECONDS);
        final Connection con = DriverManager.getConnection(url, creds.getUser(), creds.getPass());
        con.setClientInfo("ApplicationName", "Ruskin");
        return con;
    }

    private static OffsetDateTime getOffsetDateTime(long time) {
        return Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC);
    }

    /**
     * RETURNING id makes the insert yield a result set, so executeQuery reads the new job id in
     * the same round trip.
     */
    public static int insertJobRecord(final ReferenceSample sample) {
        final String query = "INSERT INTO job (controller_device_id, description, created_by, started_at, status, job_type)"
                + " VALUES(?,?,?,?,?,?) RETURNING id";
        try (final Connection con = getConnection(); final PreparedStatement job = con.prepareStatement(query)) {
            // Looks the bath up on the same connection; if no device matches, the job is still
            // created with a NULL controller rather than failing.
            final Integer controllerId = resolveDeviceId(con, sample.getBathName());
            if (controllerId == null) {
                job.setNull(1, Types.INTEGER);
            } else {
                job.setInt(1, controllerId);
            }
            job.setString(2,
                    String.format("Created by Ruskin (TCal): %s / %s", sample.getBathName(), sample.getThermometerName()));
            job.setString(3, JOB_CREATED_BY);
            // started_at is the wall clock at insert time, not the sample's timestamp.
            job.setObject(4, getOffsetDateTime(System.currentTimeMillis()));
            job.setString(5, JOB_STATUS_RUNNING);
            job.setString(6, JOB_TYPE_TEMPERATURE);

            try (final ResultSet result = job.executeQuery()) {
                if (result.next()) {
                    return result.getInt("id");
                }
            }
        } catch (ClassNotFoundException | SQLException e) {
            LOG.error("Failed to create xCal job record: " + e.getMessage(), e);
        }
        return NO_JOB;
    }

    /**
     * An id that matches no row, such as NO_JOB, updates zero rows and only logs a warning.
     */
    public static void terminateJobRecord(final int jobId) {
        final String query = "UPDATE job SET status = ?, completed_at = ? WHERE id = ?";
        try (final Connection con = getConnection(); final PreparedStatement job = con.prepareStatement(query)) {
            job.setString(1, JOB_STATUS_COMPLETED);
            job.setObject(2, getOffsetDateTime(System.currentTimeMillis()));
            job.setInt(3, jobId);
            if (job.executeUpdate() < 1) {
                LOG.warn(String.format("xCal job %d not found to terminate", jobId));
            }
        } catch (ClassNotFoundException | SQLException e) {
            LOG.error("Failed to terminate xCal job record: " + e.getMessage(), e);
        }
    }

    public static void writeJobReferenceReading(final ReferenceSample sample, final int jobId) {
        final String query = "INSERT INTO reading_reference (time, channel_id, job_id, value) VALUES(?,?,?,?)";
        try (final Connection con = getConnection(); final PreparedStatement pstmt = con.prepareStatement(query)) {
            final OffsetDateTime time = getOffsetDateTime(sample.getTime());
            // Each of the three readings is queued independently, so a missing channel drops only
            // that reading.
            boolean hasRows = false;

            hasRows |= addReading(con, pstmt, time, jobId, sample.getBathName(), CHANNEL_TEMPERATURE,
                    sample.getBathTemperature());
            hasRows |= addReading(con, pstmt, time, jobId, sample.getBathName(), CHANNEL_SETPOINT,
                    sample.getBathSetpoint());
            hasRows |= addReading(con, pstmt, time, jobId, sample.getThermometerName(), CHANNEL_TEMPERATURE,
                    sample.getThermometerTemperature());

            // The batch runs only if at least one row was queued; for example, a bath with
            // TEMPERATURE but no SETPOINT channel sends two rows, and if all three channels are
            // missing nothing is sent.
            if (hasRows) {
                pstmt.executeBatch();
            }
        } catch (ClassNotFoundException | SQLException e) {
            LOG.error("Failed to write reference reading to xCal: " + e.getMessage(), e);
        }
    }

    /**
     * Binds all four parameters before addBatch, which stores the current set, so the same
     * statement can be rebound for the next reading. Returns whether a row was queued.
     */
    private static boolean addReading(final Connection con, final PreparedStatement pstmt, final OffsetDateTime time,
            final int jobId, final String deviceName, final String channelName, final double value) throws SQLException {
        final int channelId = resolveChannelId(con, deviceName, channelName);
        if (channelId == CHANNEL_NOT_FOUND) {
            return false;
        }
        pstmt.setObject(1, time);
        pstmt.setInt(2, channelId);
        pstmt.setInt(3, jobId);
        pstmt.setDouble(4, value);
        pstmt.addBatch();
        return true;
    }

    private static int resolveChannelId(final Connection con, final String deviceName, final String channelName)
            throws SQLException {
        final String cacheKey = deviceName + "|" + channelName;
        final Integer cached = CHANNEL_ID_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        final String query = "SELECT dc.id"
                + " FROM device d JOIN device_channel dc ON dc.device_id = d.id"
                + " WHERE d.name = ? AND dc.name = ?";
        int channelId = CHANNEL_NOT_FOUND;
        try (PreparedStatement pstmt = con.prepareStatement(query)) {
            pstmt.setString(1, deviceName);
            pstmt.setString(2, channelName);
            try (ResultSet result = pstmt.executeQuery()) {
                // If several channels match, only the first row returned is used.
                if (result.next()) {
                    channelId = result.getInt("id");
                }
            }
        }
        // Caching the miss as well means the warning below is logged once per device and channel
        // pair, not once per sample.
        CHANNEL_ID_CACHE.put(cacheKey, channelId);
        if (channelId == CHANNEL_NOT_FOUND) {
            LOG.warn(String.format("No xCal device_channel for device '%s' channel '%s'; skipping reference reading",
                    deviceName, channelName));
        }
        return channelId;
    }

    private static Integer resolveDeviceId(final Connection con, final String deviceName) throws SQLException {
        // When several devices share a name, the one with the highest id is chosen.
        final String query = "SELECT id FROM device WHERE name = ? ORDER BY id DESC LIMIT 1";
        try (PreparedStatement pstmt = con.prepareStatement(query)) {
            pstmt.setString(1, deviceName);
            try (ResultSet result = pstmt.executeQuery()) {
                if (result.next()) {
                    return result.getInt("id");
                }
            }
        }
        LOG.warn(String.format("No xCal device found for '%s'; job controller_device_id left NULL", deviceName));
        // Returns null rather than a sentinel so insertJobRecord can bind SQL NULL for the
        // controller.
        return null;
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private XcalDbManager() {
    }
}
