/*
 * Keeps threshold rules per dataset in the threshold table. insert maps a Threshold and its
 * dataset id onto the five data columns through insertIntoTable and returns its result, and select
 * reads a Threshold back for a dataset id. exportToAttachedDb copies all rows, ids included, into
 * the table of the same name in a database attached as targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ThresholdDao extends RskDao {
    public ThresholdDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        executeSql("CREATE TABLE threshold ("
                + "id INTEGER PRIMARY KEY,\n"
                + "    datasetId INTEGER NOT NULL,\n"
                + "    channelId INTEGER NOT NULL,\n"
                + "    condition INTEGER NOT NULL,\n"
                + "    interval INTEGER NOT NULL,\n"
                + "    value DOUBLE NOT NULL)\n");
    }

    public void exportToAttachedDb() {
        //language=SQLite
        executeSql("INSERT INTO targetDb.threshold SELECT * FROM threshold");
    }

    public int insert(int datasetId, Threshold threshold) {
        String[] columns = {"datasetId", "channelId", "condition", "interval", "value"};
        // The values must match the columns one to one by position; channel and condition are
        // stored as their index numbers.
        Object[] values = {datasetId, threshold.getChannelIndex(), threshold.getConditionIndex(),
                threshold.getInterval(), threshold.getValue()};
        return insertIntoTable("threshold", columns, values);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public Threshold select(int datasetId) {
        // Created up front so that a dataset with no threshold row yields a Threshold with its
        // default field values instead of null.
        Threshold threshold = new Threshold();

        String sql = "SELECT * FROM threshold WHERE datasetId = ?"; //TODO: Order by ?

        try (Connection updateConnection = getConnection();
             PreparedStatement statement = updateConnection.prepareStatement(sql);) {

            statement.setInt(1, datasetId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first returned row is mapped; any further rows for the same dataset are
                // not read.
                if (resultSet.next()) {
                    threshold.setChannelIndex(resultSet.getInt("channelId"));
                    threshold.setConditionIndex(resultSet.getInt("condition"));
                    threshold.setInterval(resultSet.getInt("interval"));
                    threshold.setValue(resultSet.getDouble("value"));
                }
            }

        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        return threshold;
    }
}
