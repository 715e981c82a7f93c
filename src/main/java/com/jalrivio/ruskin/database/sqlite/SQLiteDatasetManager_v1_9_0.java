/*
 * Builds and reads the SQLite schema for a dataset, adding a per-deployment streamsettings table
 * alongside the inherited tables. checkAndCreateSchema queues every CREATE statement into one
 * batch and commits it as a single transaction. createMissingTables runs the same statements one
 * at a time and then adds the region table. Stream settings are keyed by getDeploymentID(), so
 * insertStreamSettings and selectStreamSettings only meet on the same row while that ID stays
 * unchanged between the two calls. The insert writes a subset of columns chosen by the settings,
 * and the select reads the aux columns back only when the aux flag is set.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager_v1_9_0
  extends SQLiteDatasetManager_v1_8_12
{
  private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v1_9_0.class);
  
  protected SQLiteDatasetManager_v1_9_0() {}
  
  @Override
  protected void checkAndCreateSchema(int[] channels) {
    // The resources close in reverse order: statement, then transaction, then connection.
    // tx.commit() is reached only after executeBatch() completes without throwing.
    try (Connection conn = getConnection();
         RskTransaction tx = new RskTransaction(conn);
         Statement statement = conn.createStatement())
    {
      // The statements are queued here and sent together by executeBatch(), in the order they are
      // added.
      statement.addBatch(DbInfoDao.createDBInfoTableString());
      statement.addBatch(createDatasetsTableString());
      statement.addBatch(createDeploymentsTableString());
      statement.addBatch(createDatasetDeploymentsTableString());
      statement.addBatch(createDownloadsTableString());
      statement.addBatch(createDataTableString(channels));
      statement.addBatch(createBurstDataTableString(channels));
      statement.addBatch(createEventsTableString());
      statement.addBatch(createErrorsTableString());
      statement.addBatch(createInstrumentsTableString());
      statement.addBatch(createInstrumentChannelsTableString());
      statement.addBatch(createInstrumentSensorsTableString());
      statement.addBatch(createChannelsTableString());
      statement.addBatch(createEpochsTableString());
      statement.addBatch(createSchedulesTableString());
      statement.addBatch(createCalibrationsTableString());
      statement.addBatch(createDeploymentCalibrationsTableString());
      statement.addBatch(createAppSettingsTableString());
      statement.addBatch(createParametersTableString());
      statement.addBatch(createRangingTableString());
      statement.addBatch(createThresholdsTableString());
      statement.addBatch(createParosCalibrationTableString());
      statement.addBatch(createRegimesTableString());
      statement.addBatch(createStreamTableString());
      
      statement.executeBatch();
      tx.commit();
    }
    catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      LOG.error(e.getMessage());
    }
  }
  

  @Override
  public void createMissingTables(int[] channels)
  {
    // There is no RskTransaction here, and each statement is executed on its own. If one throws,
    // the statements after it are skipped, including the region table step, while tables already
    // created stay in place. The error is then logged.
    try (Connection conn = getConnection();
         Statement statement = conn.createStatement())
    {
      statement.execute(DbInfoDao.createDBInfoTableString());
      statement.execute(createDownloadsTableString());
      statement.execute(createDatasetsTableString());
      statement.execute(createDeploymentsTableString());
      statement.execute(createDatasetDeploymentsTableString());
      statement.execute(createDataTableString(channels));
      statement.execute(createBurstDataTableString(channels));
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
      statement.execute(createStreamTableString());
      // This runs only after every CREATE statement above has succeeded.
      checkAndCreateRegionTable();
    }
    catch (Exception e) {
      LOG.error(e.getMessage());
    }
  }
  
  /**
   * deploymentID is the primary key, so the table holds at most one row per deployment. Because of
   * IF NOT EXISTS, an existing streamsettings table is left as it is and gains no new columns.
   */
  protected String createStreamTableString() {
    StringBuilder result = new StringBuilder();
    result.append("CREATE TABLE if not exists ");
    result.append("streamsettings");
    result.append(" (deploymentID INTEGER PRIMARY KEY,");
    result.append("usbenabled BOOLEAN,");
    result.append("serialenabled BOOLEAN,");
    result.append("serialmode TEXT,");
    result.append("auxenabled BOOLEAN,");
    result.append("auxactivelevel TEXT,");
    result.append("auxsleeplevel TEXT,");
    result.append("auxsetup INTEGER,");
    result.append("auxhold INTEGER)");
    
    return result.toString();
  }
  

  @Override
  public void insertStreamSettings(StreamSettings settings)
  {
    // The column set depends on the settings. With no serial mode, only the two enable flags are
    // written. With a serial mode but aux disabled, the mode is added. Otherwise all nine columns
    // are written. Columns left out are stored as NULL.
    if (settings.getSerialMode() == null)
    {
      String[] columns = { "deploymentID", "usbenabled", "serialenabled" };
      Object[] values = { getDeploymentID(), settings.getUSBEnabled(), settings.getSerialEnabled() };
      insertIntoTable("streamsettings", columns, values);
    }
    else if (settings.getSerialAuxEnabled() == false)
    {
      String[] columns = { "deploymentID", "usbenabled", "serialenabled", "serialmode" };
      Object[] values = { getDeploymentID(), settings.getUSBEnabled(), settings.getSerialEnabled(), settings.getSerialMode() };
      insertIntoTable("streamsettings", columns, values);
    } else
    {
      String[] columns = { "deploymentID", "usbenabled", "serialenabled", "serialmode", "auxenabled", "auxactivelevel", "auxsleeplevel", "auxsetup", "auxhold" };
      // The values line up by position with the columns array, so the two arrays must change
      // together. The setup and hold times are boxed as Integer for the INTEGER columns.
      Object[] values = { getDeploymentID(), settings.getUSBEnabled(), settings.getSerialEnabled(), settings.getSerialMode(), settings.getSerialAuxEnabled(), settings.getSerialAuxActiveLevel(), settings.getSerialAuxSleepLevel(), Integer.valueOf(settings.getSerialAuxSetupTime()), Integer.valueOf(settings.getSerialAuxHoldTime()) };
      insertIntoTable("streamsettings", columns, values);
    }
  }
  


  public StreamSettings selectStreamSettings()
  {
    // This stays null when the deployment has no row or the query fails.
    StreamSettings settings = null;
    
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM streamsettings WHERE deploymentID = ?"))
    {
      pstmt.setInt(1, getDeploymentID());
      try (ResultSet rs = pstmt.executeQuery())
      {
        if (rs.next())
        {
          settings = new StreamSettings();
          
          settings.setUSBEnabled(rs.getBoolean("usbenabled"));
          settings.setSerialEnabled(rs.getBoolean("serialenabled"));
          settings.setSerialMode(rs.getString("serialmode"));
          // For SQL NULL, JDBC getBoolean returns false. Rows written by the first two insert
          // branches therefore read back with aux disabled, and their aux level and time fields
          // are left unset.
          settings.setSerialAuxEnabled(rs.getBoolean("auxenabled"));
          if (settings.getSerialAuxEnabled())
          {
            settings.setSerialAuxActiveLevel(rs.getString("auxactivelevel"));
            settings.setSerialAuxSleepLevel(rs.getString("auxsleeplevel"));
            settings.setSerialAuxSetupTime(rs.getInt("auxsetup"));
            settings.setSerialAuxHoldTime(rs.getInt("auxhold"));
          }
        }
      }
    } catch (SQLException e) {
      // The exception is logged and not rethrown, so the caller receives null, the same result as
      // when no row exists.
      LOG.error(e.getMessage(), e);
    }
    
    return settings;
  }
}
