/*
 * Keeps a change-only history of settings in SQLite, on top of the inherited dataset schema: a
 * parameters table gets one timestamped row per save, and parameterKeys holds that row's key/value
 * pairs. insertParameters compares the incoming settings with the merged result of
 * selectParameters and writes a new row only if something differs, storing just the changed keys
 * under the new row's id. selectParameters replays all key rows in id order, so the newest value
 * of each key wins. checkAndCreateSchema creates these two tables last, in the same batch and
 * transaction as the inherited tables.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class EasyParseSQLiteDatasetManager_v1_13_4 extends EasyParseSQLiteDatasetManager_v1_13_0 {
	private static final Logger LOG = Logger.getLogger(EasyParseSQLiteDatasetManager_v1_13_4.class);
	
	/**
	 * Protected, so instances come only from subclasses or code in this package.
	 */
	protected EasyParseSQLiteDatasetManager_v1_13_4() {}
    
    @Override
    @SneakyThrows
    protected void checkAndCreateSchema(int[] recordedChannelIndices) {
        // tx.commit() is reached only after the whole batch executes; a SQLException is logged and
        // not rethrown, so callers get no signal that schema creation stopped.
        try (Connection c = this.getConnection();
             RskTransaction tx = new RskTransaction(c);
             Statement stmt = c.createStatement();) {
            
            stmt.addBatch(DbInfoDao.createDBInfoTableString());
            stmt.addBatch(createDatasetsTableString());
            stmt.addBatch(createDeploymentsTableString());
            stmt.addBatch(createDatasetDeploymentsTableString());
            stmt.addBatch(createDownloadsTableString());
            // recordedChannelIndices goes only to the data and burst-data table builders; every
            // other statement is independent of it.
            stmt.addBatch(createDataTableString(recordedChannelIndices));
            stmt.addBatch(createBurstDataTableString(recordedChannelIndices));
            stmt.addBatch(createEventsTableString());
            stmt.addBatch(createErrorsTableString());
            stmt.addBatch(createInstrumentsTableString());
            stmt.addBatch(createInstrumentChannelsTableString());
            stmt.addBatch(createInstrumentSensorsTableString());
            stmt.addBatch(createChannelsTableString());
            stmt.addBatch(createEpochsTableString());
            stmt.addBatch(createSchedulesTableString());
            stmt.addBatch(createCalibrationsTableString());
            stmt.addBatch(createDeploymentCalibrationsTableString());
            stmt.addBatch(createAppSettingsTableString());
            stmt.addBatch(createRangingTableString());
            stmt.addBatch(createThresholdsTableString());
            stmt.addBatch(createParosCalibrationTableString());
            stmt.addBatch(createSimulationTableString());
            // The two parameter tables come last in the batch; both shown builders use "if not
            // exists", so rerunning against an existing file doesn't fail on them.
            stmt.addBatch(createParametersTableString());
            stmt.addBatch(createParameterKeysTableString());

            stmt.executeBatch();
            tx.commit();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }
    
    protected String createParameterKeysTableString() {
        // The composite key allows each key at most once per parameterID, so inserting the same
        // key twice under one id fails the batch.
        return "CREATE TABLE if not exists parameterKeys (parameterID INTEGER NOT NULL," +
                "key TEXT," +
                "value TEXT," +
               "PRIMARY KEY (parameterID, key) )";
    }
    @Override
    protected String createParametersTableString() {
        // INTEGER PRIMARY KEY aliases the SQLite rowid, so inserting only tstamp assigns the next
        // id, which insertParameters reads back with last_insert_rowid.
        return "CREATE TABLE if not exists parameters (parameterID INTEGER PRIMARY KEY," +
               "tstamp LONG)";
    }
    
    /**
     * Returns only the keys of newParameters whose value is new or differs from savedParameters;
     * with savedParameters null every key of newParameters counts as changed. Keys present only in
     * savedParameters are never reported, so a key can't be removed this way.
     */
    private HashMap<String, String> getParameterChanges(Parameters savedParameters, Parameters newParameters) {
        HashMap<String, String> chng = new HashMap<>();
        for (String key : newParameters.getSettings().keySet()) {
            if (savedParameters == null) {
                chng.put(key, newParameters.getSettings().get(key));
                continue;
            }
            if (!savedParameters.getSettings().containsKey(key) ||
                    !Objects.equals(savedParameters.getSettings().get(key), newParameters.getSettings().get(key))) {
                chng.put(key, newParameters.getSettings().get(key));
            }
        }
        return chng;
    }
    @SneakyThrows
    private void insertParameterKeyValues(int parameterID, HashMap<String, String> params) {
        // Creates the table on demand, so a database file without parameterKeys can still receive
        // values.
        if (!this.tableExists("parameterKeys")) {
            this.getQueryRunner().execute(this.createParameterKeysTableString());
        }
        try (Connection c = this.getConnection();
                RskTransaction tx = new RskTransaction(c);){
            try (PreparedStatement stmt = c.prepareStatement(
                    "INSERT INTO parameterKeys(parameterID,key,value)" +
                    "VALUES(?, ?, ?)");) {

                // Every row in the batch shares one parameterID; an empty map yields an empty
                // batch.
                for(Map.Entry<String, String> param:params.entrySet()) {
                    stmt.setInt(1, parameterID);
                    stmt.setString(2, param.getKey());
                    stmt.setString(3, param.getValue());
                    stmt.addBatch();
                }
             
                stmt.executeBatch();
                tx.commit();
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }
    @Override
    @SneakyThrows
    public void insertParameters(int datasetID, Parameters parameters) {
        // Example: saved {A=1,B=2} and new {A=1,B=3,C=4} give chng {B=3,C=4}, so the new row
        // stores only those two keys.
        HashMap<String, String> chng = this.getParameterChanges(this.selectParameters(), parameters);
        if (chng.isEmpty()) { return; }
        
        // If the insert or rowid read fails, parameterID stays 0 and the key rows are still
        // written under id 0.
        int parameterID = 0;
        try (Connection c = this.getConnection()) {
            try (PreparedStatement stmt = c.prepareStatement(
                    "INSERT INTO parameters(tstamp)" +
                    "VALUES(?)");) {
                
                stmt.setLong(1, epochToLogger(System.currentTimeMillis()));
                stmt.executeUpdate();
                
                // last_insert_rowid is tracked per connection, so it must run on the same
                // connection c as the insert above.
                try (PreparedStatement s2 = c.prepareStatement("select last_insert_rowid();")) {
                    try (ResultSet rs = s2.executeQuery()) {
                        if (rs.next()) {
                            parameterID = rs.getInt(1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        // Runs after c is closed, on a fresh connection with its own transaction, so the
        // parameters row and its keys are committed separately.
        this.insertParameterKeyValues(parameterID, chng);
    }
    
    @Override
    @SneakyThrows
    public Parameters selectParameters() {
        // Returns early, so an empty Parameters skips the UTC augmentation below.
        if (!this.tableExists("parameterKeys")) {
            return new Parameters();
        }
        HashMap<String, String> params = new HashMap<>();
        Parameters p = null;
        
        try (Connection c = this.getConnection();
                PreparedStatement stmt = c.prepareStatement("SELECT * FROM parameterKeys order by parameterID asc");) {
            
            try (ResultSet rs = stmt.executeQuery();) {
                while(rs.next()) {
                    params.put(rs.getString("key"), rs.getString("value"));
                }
            }
            p = new Parameters(params);
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        // A missing OFFSET_FROM_UTC, or one that parses to 0.0, triggers
        // augmentParametersWithUTCDelta on p; a non-numeric value makes parseDouble throw
        // NumberFormatException.
        if (params.get("OFFSET_FROM_UTC") == null ||
                Double.parseDouble(params.get("OFFSET_FROM_UTC")) == 0.0) {
            this.augmentParametersWithUTCDelta(p);
        }
        return p;
    }
}
