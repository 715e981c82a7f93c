/*
 * Stores events for an easy-parse dataset in an events table with deploymentID, timestamp, type
 * and sample index, plus an optional channel index and notes. insertEvents writes a whole list as
 * one batch inside one transaction. Each row is tagged with the current deployment id, and each
 * event's epoch timestamp is converted with epochToLogger before it is stored.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class EasyParseSQLiteDatasetManager_v1_8_11 extends EasyParseSQLiteDatasetManager
{
	private static final Logger LOG = Logger.getLogger(EasyParseSQLiteDatasetManager_v1_8_11.class);
	
    protected EasyParseSQLiteDatasetManager_v1_8_11()
    {
        super();
    }

    /**
     * channelIndex and notes have no NOT NULL, so they may hold SQL NULL when an event has no
     * channel or notes.
     */
    @Override
    protected String createEventsTableString()
    {
        StringBuilder sb = new StringBuilder();
        return sb.append("CREATE TABLE if not exists events (")
                 .append("deploymentID INTEGER NOT NULL,")
                 .append("tstamp long NOT NULL,")
                 .append("type INTEGER NOT NULL,")
                 .append("sampleIndex INTEGER NOT NULL,")
                 .append("channelIndex INTEGER,")
                 .append("notes TEXT)").toString();
    }

    @Override
    @SneakyThrows
    public void insertEvents(int datasetId, List<Event> events)
    {
        // The deployment id is read once, before the connection opens, and every row in the batch
        // gets it.
        int deploymentId = getDeploymentID();
        try (Connection connection = getConnection();
        		RskTransaction autoCommit = new RskTransaction(connection)) {
        	
            try (PreparedStatement prepStatement = connection.prepareStatement("INSERT INTO events(deploymentID, tstamp, type, sampleIndex, channelIndex, notes) VALUES(?, ?, ?, ?, ?, ?)")) {
                for (Event event : events) {
                    prepStatement.setInt(1, deploymentId);
                    // The stored tstamp is the value epochToLogger gives for the event's epoch
                    // timestamp, not the raw epoch value.
                    prepStatement.setLong(2, epochToLogger(event.getTimestamp()));
                    prepStatement.setInt(3, event.getType());
                    prepStatement.setInt(4, event.getSampleIndex());
                    // setObject is used instead of setInt or setString so that a null channel
                    // index or null notes become SQL NULL.
                    prepStatement.setObject(5, event.getChannelIndex());
                    prepStatement.setObject(6, event.getNotes());
                    prepStatement.addBatch();
                }
                // An empty list gives an empty batch and a commit with no rows; an SQL error is
                // logged and passed on to the caller, with the batch not stored.
                prepStatement.executeBatch();
                // The commit runs only after the whole batch has executed without an SQLException.
                autoCommit.commit();
            }
        } catch (SQLException ex) {
        	LOG.error(ex.getMessage(), ex);
        	throw ex;
        }
    }
}
