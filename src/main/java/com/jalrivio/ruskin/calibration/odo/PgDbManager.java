package com.jalrivio.ruskin.calibration.odo;

import com.jalrivio.ruskin.common.credentials.OdoPgDbCredentials;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads DO calibration rows from the DoCal Postgres database. All members are static and each call
 * opens and closes its own connection.
 */
public class PgDbManager {
    private static final Logger LOG = Logger.getLogger(PgDbManager.class);

    /**
     * 0-23
     */
    private static final int                COEFF_COUNT = 24;
    /**
     * "c0","c1","c2",...,"c23"
     */
    private static final String[]           COEFF_COLS  = new String[COEFF_COUNT];
    /**
     * select queuery used to retrieve Calibration data for a given serial number.
     */
    private static final String             SQL_GET_CALIBRATION;

    static {
        // Populate COEFF_COLS
        for (int i = 0; i < COEFF_COLS.length; i++) {
            // Gives "c0" through "c23". These names are both the selected column names and the
            // keys of each Calibration's value map.
            COEFF_COLS[i] = 'c' + String.valueOf(i);
        }

        // Build query
        StringBuilder sb = new StringBuilder(256);
        sb.append("SELECT ic.id, ic.job, ic.instrument, ic.\"time\", ic.r2, ic.rmse, ic.description, ic.\"user\", ic.status");
        // Appends one ", ci.cN" per coefficient, so the select list always follows COEFF_COLS. The
        // query text is fixed once, when the class is loaded.
        for (String c : COEFF_COLS) {
            sb.append(", ci.").append(c);
        }
        sb.append(" FROM docal.instrumentcoefficients ic");
        // The join matches on both calibration id and instrument, so a calibration yields one row
        // per instrument it has coefficients for.
        sb.append(" JOIN docal.calibrationinstrument ci ON ci.calibration = ic.id AND ci.instrument = ic.instrument");
        sb.append(" WHERE ic.serialnumber = ?");
        SQL_GET_CALIBRATION = sb.toString();
    }


    // ---
    // ---  Public API
    // ---
    /**
     * Attempts to retrieve all {@link Calibration}s for the given serial number from the DO Calibration Database.
     *
     * @param serial The instrument's serial number as a String (e.g. "0")
     * @return The list of Calibrations from the DoCal DB (maybe empty, but never null).
     */
    public static List<Calibration> getCalibration(String serial) {
        // A null or blank serial never reaches the database and gives an immutable empty list,
        // unlike the mutable list returned otherwise.
        if ((serial == null) || serial.isBlank()) {
            return Collections.emptyList();
        }

        List<Calibration> calibrations = new ArrayList<>();
        // The connection and statement are closed by try-with-resources even when reading rows
        // throws.
        try (   Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement(SQL_GET_CALIBRATION)    ) {
            ps.setString(1, serial);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Calibration calibration = new Calibration();

                    // Populate Calibration metadata
                    calibration.setCalibration  (rs.getInt("id"));
                    calibration.setJob          (rs.getInt("job"));
                    // The fit type is always 1 for DoCal rows and is not read from the database.
                    calibration.setFittype      (1);
                    calibration.setInstrument   (rs.getInt("instrument"));
                    calibration.setDescription  (rs.getString("description"));
                    // The column is selected as ic."user", but the result label is plain "user",
                    // which is what getString looks up.
                    calibration.setUser         (rs.getString("user"));
                    calibration.setStatus       (rs.getString("status"));
                    Timestamp ts = rs.getTimestamp("time");
                    // A null time becomes 0 instead of failing the row.
                    calibration.setRunAt(ts!=null ? ts.getTime() : 0);

                    calibration.setR2           (rs.getDouble("r2"));
                    calibration.setRmse         (rs.getDouble("rmse"));

                    // Populate Coefficient values
                    Map<String,Double> values = new HashMap<>(COEFF_COUNT+9);
                    for (String c : COEFF_COLS) {
                        // getDouble returns 0.0 for SQL NULL, so a missing coefficient cannot be
                        // told apart from a real zero.
                        values.put(c, rs.getDouble(c));
                    }
                    calibration.setValues(values);

                    calibrations.add(calibration);
                }
            }
        }
        catch (ClassNotFoundException | SQLException e) {
            // On failure, any rows read before the error remain in the returned list, and the user
            // is notified instead of receiving an exception.
            LOG.error(String.format("Failed to retrieve calibration data for serial=%s", serial), e);
            UserNotification.error("DOcal Failure", "Failed to retrieve calibrations.");
        }

        return calibrations;
    }


    // ---
    // ---  Helpers
    // ---
    /**
     * Opens and returns an open Connection to the DO Calibration database at {@link RBRPreferences#getDoCalEndpoint()}.
     * @throws ClassNotFoundException If the DoCal Postgres DB driver cannot be loaded.
     * @throws SQLException If a Connection to the DoCal DB cannot be established.
     */
    private static Connection getConnection() throws SQLException, ClassNotFoundException {
        // Loads the Postgres JDBC driver explicitly and throws ClassNotFoundException if it is
        // absent.
        Class.forName("org.postgresql.Driver");
        final String url = String.format("jdbc:postgresql://%s/", RBRPreferences.getDoCalEndpoint());
        OdoPgDbCredentials creds = new OdoPgDbCredentials("docal", url);

        // The URL is the server plus the database name, which is why the formatted server URL ends
        // with "/".
        Connection conn = DriverManager.getConnection(creds.getServer()+creds.getDb(), creds.getUser(), creds.getPass());
        // Tags the session with an application name so it can be identified on the server side.
        conn.setClientInfo("ApplicationName", "Ruskin");
        return conn;
    }
}
