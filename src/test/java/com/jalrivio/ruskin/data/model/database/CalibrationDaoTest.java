/*
 * Builds a calibration database by hand in the earlier two-table schema, calls
 * updateCoreCoefficients, and reads every coefficient back. In that schema, calibrations map
 * calibrationID to channelOrder, and coefficients hold text key/value pairs per calibrationID. Ids
 * and channel orders are seeded crossed, so the result shows whether the update picks the row by
 * channel order or by id.
 */
package com.jalrivio.ruskin.data.model.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Storing new coefficients in a calibration database of the earlier schema.
 */
class CalibrationDaoTest {

    @TempDir
    Path dir;

    @Test
    void newCoefficientsGoToTheCalibrationOfTheChannelWithThatIndex() throws Exception {
        ConnectionProvider provider = new ConnectionProvider(dir.resolve("cal.rsk").toString());
        try {
            try (Connection connection = provider.getConnection(); Statement statement = connection.createStatement()) {
                // SQLite accepts any type name, so "long" here is only an affinity hint.
                statement.execute("CREATE TABLE calibrations (calibrationID INTEGER PRIMARY KEY, channelOrder INTEGER, tstamp long)");
                statement.execute("CREATE TABLE coefficients (calibrationID INTEGER NOT NULL, key TEXT, value TEXT, PRIMARY KEY (calibrationID, key))");
                // channel 1's calibration has id 2; id 1 belongs to channel 2
                statement.execute("INSERT INTO calibrations VALUES (2, 1, 0), (1, 2, 0)");
                statement.execute("INSERT INTO coefficients VALUES (2, 'c0', '0'), (1, 'c0', '0')");
            }
            // A calibration with a single core coefficient 1.5, passed in the same call shape the
            // dao test uses for the channel-1 case.
            new CalibrationDao(provider).updateCoreCoefficients(
                    new L2GenericCalibration(0, new double[] { 1.5 }, new double[0], new int[0], "lin", 1));
            try (Connection connection = provider.getConnection(); Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("SELECT group_concat(pair) FROM (SELECT calibrationID || '=' || value AS pair FROM coefficients ORDER BY calibrationID)")) {
                assertEquals("1=0,2=1.5", rs.getString(1));
            }
        } finally {
            // Closed in finally so the temp file is released even when an assertion fails.
            provider.close();
        }
    }
}
