/*
 * Adds a thresholds table and a power table on top of the 1.13.8 live schema. It runs the
 * inherited schema steps first and then creates both tables over one statement.
 */
package com.jalrivio.ruskin.database.sqlite;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class LiveSQLiteDatasetManager_v2_0_0 extends LiveSQLiteDatasetManager_v1_13_8{
    private static final Logger LOG = Logger.getLogger(LiveSQLiteDatasetManager_v2_0_0.class);

    protected LiveSQLiteDatasetManager_v2_0_0() {
    }

    @Override
    protected void checkAndCreateSchema(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices){
        // Inherited tables are created before this version's tables.
        super.checkAndCreateSchema(recordedChannelIndices, recordedMeasuredChannelIndices);

        try(Connection connection = getConnection();
            Statement stmt = connection.createStatement()) {

            // The thresholds SQL comes from an inherited method and runs before the power table on
            // the same statement.
            stmt.execute(createThresholdsTableString());
            stmt.execute("CREATE TABLE IF NOT EXISTS power(deploymentID INTEGER NOT NULL REFERENCES deployments(deploymentID), internalBatteryType INTEGER NOT NULL DEFAULT 0, externalBatteryType INTEGER NOT NULL DEFAULT 100, internalBatteryCapacity REAL NOT NULL DEFAULT 0.0, externalBatteryCapacity REAL NOT NULL DEFAULT 0.0, internalEnergyUsed REAL NOT NULL DEFAULT 0.0, externalEnergyUsed REAL NOT NULL DEFAULT 0.0, e1 REAL NOT NULL DEFAULT 0.0, p1 REAL NOT NULL DEFAULT 0.0, p2 REAL NOT NULL DEFAULT 0.0, p3 REAL NOT NULL DEFAULT 0.0)");
        }catch(Exception ex) {
            // Both creates share one try, so a failure in the thresholds statement skips the power
            // table, and the error is only logged.
            LOG.error(ex.getMessage(), ex);
        }
    }
}
