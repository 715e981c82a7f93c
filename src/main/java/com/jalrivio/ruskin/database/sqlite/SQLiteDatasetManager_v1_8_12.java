/*
 * Creates the tables a dataset file needs and updates deployment rows; the deployments schema here
 * adds name and sampleSize columns. Both createMissingTables overloads run the same fixed sequence
 * of table-creation statements on one connection and finish with the region-table check, logging
 * any failure instead of throwing. updateDeployment writes the instrument's serial, firmware and
 * download time into the row of the manager's current deployment. If that update raises
 * SQLException, it hands the call to the parent class's update.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager_v1_8_12 extends SQLiteDatasetManager_v1_8_9 {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v1_8_12.class);

    /**
     * Protected, so instances come from subclasses or code in the same package.
     */
    protected SQLiteDatasetManager_v1_8_12() {
        super();
    }

    /**
     * Because of "if not exists", an existing deployments table is left as it is, so running this
     * against an older file does not add the name or sampleSize columns. SQLite gives the declared
     * type long NUMERIC affinity, so integer times are stored as integers.
     */
    @Override
    protected  String createDeploymentsTableString() {
        // In SQLite an INTEGER PRIMARY KEY column is the rowid, so an insert that leaves
        // deploymentID out gets one assigned.
        return "CREATE TABLE if not exists deployments (" +
                "deploymentID INTEGER PRIMARY KEY," +
                "serialID INTEGER," +
                "comment TEXT," +
                "loggerStatus TEXT," +
                "firmwareVersion TEXT," +
                "firmwareType INTEGER," +
                "loggerTimeDrift long," +
                "timeOfDownload long," +
                "name TEXT," +
                "sampleSize INTEGER" +
                ")";
    }

    /**
     * Runs the creation strings one at a time on a single statement. The first exception skips
     * every later table, including the region check, and the caller still returns normally.
     */
    @Override
    public void createMissingTables(int[] channelIndices) {

        // Try-with-resources closes the statement and then the connection, including when a create
        // fails part way.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {

            // Create tables if they don't exist
            statement.execute(DbInfoDao.createDBInfoTableString());
            statement.execute(createDownloadsTableString());
            statement.execute(createDatasetsTableString());
            statement.execute(createDeploymentsTableString());
            statement.execute(createDatasetDeploymentsTableString());
            // Only the data and burst-data builders take the channel index array.
            statement.execute(createDataTableString(channelIndices));
            statement.execute(createBurstDataTableString(channelIndices));
            statement.execute(createEventsTableString());
            statement.execute(createErrorsTableString());
            statement.execute(createInstrumentsTableString());
            statement.execute(createInstrumentChannelsTableString());
            statement.execute(createInstrumentSensorsTableString());
            statement.execute(createChannelsTableString());
            statement.execute(createEpochsTableString());
            statement.execute(createSchedulesTableString());
            statement.execute(createCalibrationsTableString());
            statement.execute(createDeploymentCalibrationsTableString());
            statement.execute(createAppSettingsTableString());
            statement.execute(createParametersTableString());
            statement.execute(createRangingTableString());
            statement.execute(createThresholdsTableString());
            statement.execute(createParosCalibrationTableString());
            statement.execute(createRegimesTableString());
            // The region table is handled by its own check method, and only after every table
            // above has been created.
            checkAndCreateRegionTable();

        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Create any requisite tables that were not present in prior versions of the database
     *
     * @param recordedChannelIndices - description of the data recorded by the instrument
     */
    @Override
    public void createMissingTables(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {

        // Runs the same creation sequence as the single-array overload. Only
        // recordedChannelIndices is passed on, to the data and burst-data builders.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {

            // Create tables if they don't exist

            statement.execute(DbInfoDao.createDBInfoTableString());
            statement.execute(createDownloadsTableString());
            statement.execute(createDatasetsTableString());
            statement.execute(createDeploymentsTableString());
            statement.execute(createDatasetDeploymentsTableString());
            statement.execute(createDataTableString(recordedChannelIndices));
            statement.execute(createBurstDataTableString(recordedChannelIndices));
            statement.execute(createEventsTableString());
            statement.execute(createErrorsTableString());
            statement.execute(createInstrumentsTableString());
            statement.execute(createInstrumentChannelsTableString());
            statement.execute(createInstrumentSensorsTableString());
            statement.execute(createChannelsTableString());
            statement.execute(createEpochsTableString());
            statement.execute(createSchedulesTableString());
            statement.execute(createCalibrationsTableString());
            statement.execute(createDeploymentCalibrationsTableString());
            statement.execute(createAppSettingsTableString());
            statement.execute(createParametersTableString());
            statement.execute(createRangingTableString());
            statement.execute(createThresholdsTableString());
            statement.execute(createParosCalibrationTableString());
            statement.execute(createRegimesTableString());
            checkAndCreateRegionTable();

        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * The row to change is picked by getDeploymentID(), the manager's current deployment, not by
     * any field of the argument. On success that same ID is returned.
     */
    @Override
    public int updateDeployment(Deployment deployment)  {

        // SQLite matches table names without regard to case, so DEPLOYMENTS finds the deployments
        // table.
        try (Connection connection = getConnection();
             PreparedStatement prepStatement = connection.prepareStatement(
                     "UPDATE DEPLOYMENTS SET serialID = ?, firmwareVersion = ?, firmwareType = ?, " +
                             "timeOfDownload = ? " +
                             "WHERE deploymentID = ? ")) {

            prepStatement.setInt(1, deployment.getInstrumentSerial());
            // The firmware version is stored as its toString text in the TEXT column.
            prepStatement.setString(2, deployment.getInstrumentFirmwareVersion().toString());
            prepStatement.setInt(3, deployment.getInstrumentFirmwareType());
            prepStatement.setLong(4, deployment.getTimeOfDownload());
            prepStatement.setInt(5, getDeploymentID());
            // The update count is not checked, so if no row matches, nothing changes and the ID is
            // still returned.
            prepStatement.executeUpdate();

        } catch (SQLException sqlEx) {
            // Only SQLException falls back to the parent, whose result is returned in place of the
            // ID. Other exceptions propagate.
            return  super.updateDeployment(deployment);
        }

        return getDeploymentID();

    }


}
