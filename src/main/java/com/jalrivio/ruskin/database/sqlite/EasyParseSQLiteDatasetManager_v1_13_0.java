/*
 * Extends schema creation so that, once the parent's tables are checked and created, a simulation
 * table also exists. That table holds a simulated flag and a simulation period for each
 * deployment.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class EasyParseSQLiteDatasetManager_v1_13_0 extends EasyParseSQLiteDatasetManager_v1_12_2 {
    private static final Logger LOG = Logger.getLogger(EasyParseSQLiteDatasetManager_v1_13_0.class);

    protected EasyParseSQLiteDatasetManager_v1_13_0() {
    }

    @Override
    protected void checkAndCreateSchema(final int[] recordedChannelIndices) {
        // The parent's schema is built first, before this method opens its own connection and
        // transaction to add the simulation table.
        super.checkAndCreateSchema(recordedChannelIndices);

        try (
            final Connection conn = getConnection();
            final RskTransaction txn = new RskTransaction(conn);
            final Statement stmt = conn.createStatement();
        ) {
            stmt.addBatch(createSimulationTableString());
            stmt.executeBatch();
            txn.commit();
        } catch(Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * The statement uses "if not exists", so running the schema check on a file that already has
     * the table leaves that table as it is.
     */
    protected String createSimulationTableString() {
        final StringBuilder b = new StringBuilder();
        b
            .append("CREATE TABLE if not exists simulation (")
            .append("deploymentID INTEGER NOT NULL,")
            .append("isSimulated BOOLEAN,")
            .append("simulationPeriod long")
            .append(")");
        return b.toString();
    }
}
