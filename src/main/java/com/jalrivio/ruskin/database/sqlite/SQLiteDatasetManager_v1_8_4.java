/*
 * Defines the events table, whose channelIndex and notes columns may be null, and inserts a list
 * of events for the current deployment. The whole list goes in as one batch inside an
 * RskTransaction. Each timestamp is converted with epochToLogger before it is stored. SQL failures
 * are logged and rethrown as RskFileException.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager_v1_8_4 extends SQLiteDatasetManager_v1_8_0 {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v1_8_4.class);

    protected SQLiteDatasetManager_v1_8_4() {
        super();
    }

    /**
     * Four columns are NOT NULL, so any row must supply deploymentID, tstamp, type and
     * sampleIndex.
     */
    @Override
    protected String createEventsTableString() {
        String createEventsTableString =
                "CREATE TABLE if not exists events (" +
                        "deploymentID INTEGER NOT NULL," +
                        "tstamp long NOT NULL," +
                        "type INTEGER NOT NULL," +
                        "sampleIndex INTEGER NOT NULL," +
                        "channelIndex INTEGER," +
                        "notes TEXT" +
                        ")";
        return createEventsTableString;
    }


    @Override
    public void insertEvents(int datasetId, List<Event> events) {

        // The deployment ID is read once and written into every event row.
        int deploymentID = getDeploymentID();

        String insertEventString =
                "INSERT INTO events(deploymentID, tstamp, type, sampleIndex, channelIndex, notes) " +
                        "VALUES(?, ?, ?, ?, ?, ?)";

        // The statement, transaction and connection are closed in reverse order of opening.
        try (Connection connection = getConnection();
             RskTransaction txn = new RskTransaction(connection);
             PreparedStatement prepStatement = connection.prepareStatement(insertEventString)) {

            for (Event event : events) {
                prepStatement.setInt(1, deploymentID);
                // Event times are converted to the logger's time base before they are stored.
                prepStatement.setLong(2, epochToLogger(event.getTimestamp()));
                prepStatement.setInt(3, event.getType());
                prepStatement.setInt(4, event.getSampleIndex());
                prepStatement.setObject(5, event.getChannelIndex());
                prepStatement.setObject(6, event.getNotes());
                prepStatement.addBatch();
            }

            // An empty list runs an empty batch and the commit still happens.
            prepStatement.executeBatch();
            // The commit only runs after the whole batch succeeds, so an exception skips it.
            txn.commit();

        } catch (SQLException sqlEx) {
            // Errors are logged and passed on to the caller, with the events not stored.
            LOG.error(sqlEx.getMessage(), sqlEx);
            throw new RskFileException(sqlEx);
        }
    }

}
