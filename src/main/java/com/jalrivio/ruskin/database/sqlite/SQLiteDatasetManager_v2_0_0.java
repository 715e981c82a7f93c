/*
 * Adds a power table on top of the 1.13.8 schema, creating it in a batched transaction after every
 * inherited schema step. The power table holds battery and energy columns per deployment.
 */
package com.jalrivio.ruskin.database.sqlite;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager_v2_0_0 extends SQLiteDatasetManager_v1_13_8{

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v2_0_0.class);

    protected SQLiteDatasetManager_v2_0_0() {
    }

    /**
     * Kept overridable so a later version can change the power table definition.
     */
    protected String createPowerTableString() {
        // externalBatteryType defaults to 100 while the other columns default to 0, and IF NOT
        // EXISTS keeps repeated calls harmless.
        return "CREATE TABLE IF NOT EXISTS power(deploymentID INTEGER NOT NULL REFERENCES deployments(deploymentID), internalBatteryType INTEGER NOT NULL DEFAULT 0, externalBatteryType INTEGER NOT NULL DEFAULT 100, internalBatteryCapacity REAL NOT NULL DEFAULT 0.0, externalBatteryCapacity REAL NOT NULL DEFAULT 0.0, internalEnergyUsed REAL NOT NULL DEFAULT 0.0, externalEnergyUsed REAL NOT NULL DEFAULT 0.0, e1 REAL NOT NULL DEFAULT 0.0, p1 REAL NOT NULL DEFAULT 0.0, p2 REAL NOT NULL DEFAULT 0.0, p3 REAL NOT NULL DEFAULT 0.0)";
    }

    @Override
    protected void checkAndCreateSchema(int[] channelIndices) {
        // Earlier versions' tables are created before the power table.
        super.checkAndCreateSchema(channelIndices);
        try( Connection connection = getConnection() ) {
            // Auto-commit is turned off so the batch runs inside one transaction.
            connection.setAutoCommit( false );

            try( Statement stmt = connection.createStatement() ) {
                stmt.addBatch( createPowerTableString() );

                stmt.executeBatch();
            }
            finally {
                // commit changes
                connection.commit();
                // Commit and the restoring of auto-commit happen even if the batch throws.
                connection.setAutoCommit( true );
            }
        } catch( Exception ex ) {
            // Errors, including a failed commit, are logged and not rethrown.
            LOG.error( ex.getMessage(), ex );
        }
    }
}
