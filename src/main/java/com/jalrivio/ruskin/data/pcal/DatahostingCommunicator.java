/*
 * Reads reference pressure readings from a remote MySQL sample table over JDBC.
 * getPressuresFromReference opens a fresh connection through openConnection and queries a single
 * fixed instrument serial for rows whose time lies in the given range. It wraps each row in a
 * ReferenceData, and getAveragePressureFromReference reduces that list to its mean. Connection and
 * query failures caught here are logged and produce an empty list rather than an exception.
 */
package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.common.credentials.DatahostingCredentials;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jfree.data.statistics.Statistics;

public class DatahostingCommunicator {
    /**
     * Logging object.
     */
    private static final Logger LOG = Logger.getLogger(DatahostingCommunicator.class);

    /**
     * The reference query filters on this instrument serial, so every row returned belongs to that
     * one instrument.
     */
    private static final int DR1050_SERIAL = 14523;
    protected double uploadProgress = 1d;
    protected boolean upload = false;
    protected int uploadTimeRemaining = 0;
    protected long uploadStartTime;

    public DatahostingCommunicator() {

    }

    public void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                ;
            }
            conn = null;
        }
    }

    /**
     * Returns null, not NaN, when no rows fall in the range or no connection could be opened, so
     * callers must check for null. Otherwise it returns the mean of the channel01 values, computed
     * by JFreeChart's Statistics.
     */
    public Double getAveragePressureFromReference(long startTime, long endTime) {
        List<Double> pressures = new ArrayList<>();
        for (ReferenceData ref : getPressuresFromReference(startTime, endTime)
        ) {
            pressures.add(ref.getValue());
        }
        if (!pressures.isEmpty()) {
            return Statistics.calculateMean(pressures);
        }
        return null;
    }

    public List<ReferenceData> getPressuresFromReference(long startTime, long endTime) {
        List<ReferenceData> pressures = new ArrayList<>();
        // SQL BETWEEN is inclusive, so samples stamped exactly at startTime or endTime are
        // included. Locale.ENGLISH keeps the formatted numbers in ASCII digits whatever the
        // default locale is.
        String tempStatement = String.
                format(Locale.ENGLISH, "select channel01, time from sample where instrument_serial = %d and time between %d and %d", DR1050_SERIAL, startTime, endTime);
        Connection conn = openConnection();
        // openConnection has already logged the cause, and the empty list is all the caller sees
        // of the failure.
        if (conn == null) {
            return pressures;
        }
        // Binding conn into try-with-resources closes the connection, statement and result set
        // whether the loop finishes or throws.
        try (Connection dbConn = conn;
             PreparedStatement preparedQuery = dbConn.prepareStatement(tempStatement);
             ResultSet rs = preparedQuery.executeQuery();) {
            while (rs.next()) {
                // Column 2 is time and column 1 is channel01, following the select order; each row
                // becomes a ReferenceData holding a single value.
                ReferenceData newRef = new ReferenceData(rs.getLong(2));
                newRef.addValue(rs.getDouble(1));
                pressures.add(newRef);
            }
        } catch (SQLException e) {
            // Failures are logged and yield an empty or partial list, never an exception.
            LOG.error(e.getMessage());
        }

        return pressures;
    }

    public double getUploadProgress() {
        return uploadProgress;
    }

    protected Connection openConnection() {
        String currentUrl = "";

        try {
            DatahostingCredentials dbCreds = new DatahostingCredentials();
            currentUrl = dbCreds.getServer() + dbCreds.getDb() + "?user=" + dbCreds.getUser() + "&password=" + dbCreds.getPass();

            // Loading the MySQL driver class lets DriverManager find a driver for the URL before
            // the connection is requested.
            final Class JDBC_CLASS = Class.forName("com.mysql.jdbc.Driver");
            JDBC_CLASS.newInstance();

            return DriverManager.getConnection(currentUrl);
        } catch (InstantiationException e) {
            LOG.error("\nProblem: " + e.getMessage());
        } catch (java.sql.SQLException ex) {
            LOG.error("SQLException: " + ex.getMessage());
            LOG.error("SQLState: " + ex.getSQLState());
            LOG.error("VendorError: " + ex.getErrorCode());
        } catch (IllegalAccessException e) {
            LOG.error("\nAccess Problem: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            LOG.error("\nClass NOT found: " + e.getMessage());
        }

        // Reached only after one of the caught exceptions has been logged; callers treat null as
        // no connection.
        return null;
    }
}
