/*
 * Builds the 2.0.0 schema by running every inherited schema step first and then adding a power
 * table. The power table holds battery and energy columns that refer to a deployment.
 */
package com.jalrivio.ruskin.database.sqlite;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class EasyParseSQLiteDatasetManager_v2_0_0 extends EasyParseSQLiteDatasetManager_v1_13_8{
    private static final Logger LOG = Logger.getLogger(EasyParseSQLiteDatasetManager_v2_0_0.class);

    protected EasyParseSQLiteDatasetManager_v2_0_0() {}

    @Override
    protected void checkAndCreateSchema(int[] recordedChannelIndices){
        // The parent's steps run first, so the tables of earlier versions are created before this
        // version's table.
        super.checkAndCreateSchema(recordedChannelIndices);

        try(Connection connection = getConnection();
            Statement stmt = connection.createStatement()) {
            // IF NOT EXISTS makes repeated calls harmless; externalBatteryType defaults to 100,
            // while every other column defaults to 0.
            stmt.execute("CREATE TABLE IF NOT EXISTS power(deploymentID INTEGER NOT NULL REFERENCES deployments(deploymentID), internalBatteryType INTEGER NOT NULL DEFAULT 0, externalBatteryType INTEGER NOT NULL DEFAULT 100, internalBatteryCapacity REAL NOT NULL DEFAULT 0.0, externalBatteryCapacity REAL NOT NULL DEFAULT 0.0, internalEnergyUsed REAL NOT NULL DEFAULT 0.0, externalEnergyUsed REAL NOT NULL DEFAULT 0.0, e1 REAL NOT NULL DEFAULT 0.0, p1 REAL NOT NULL DEFAULT 0.0, p2 REAL NOT NULL DEFAULT 0.0, p3 REAL NOT NULL DEFAULT 0.0)");
        }catch(Exception ex) {
            // Errors are only logged and not rethrown, so the caller carries on even if the power
            // table was not created.
            LOG.error(ex.getMessage(), ex);
        }

    }

}
