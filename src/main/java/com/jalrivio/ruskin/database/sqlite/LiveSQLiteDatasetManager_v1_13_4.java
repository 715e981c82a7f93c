package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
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

import org.apache.log4j.Logger;

/**
 * Manages live data echoed by a connected instrument and persists only that data.
 * <p>
 * Parameter timestamps are stored as logger time, converted from the current
 * epoch time at insertion.
 * <p>
 * Parameters are saved using a key-value pair structure.
 *
 */
public class LiveSQLiteDatasetManager_v1_13_4 extends LiveSQLiteDatasetManager_v1_12_2 {

    private static final Logger LOG = Logger.getLogger(LiveSQLiteDatasetManager_v1_13_4.class);

    protected LiveSQLiteDatasetManager_v1_13_4(){}

    /**
     * Create a new dataset manager at the specified version
     *
     * @param version version of the data file
     */
    public LiveSQLiteDatasetManager_v1_13_4(DBVersion version){
        this.version = version;
    }

    /**
     * Create any tables that are needed
     */
    @Override
    protected void checkAndCreateSchema(int[] channelNumbers, int[] measuredChannelNumbers){
        // Parent tables are created first; this then replaces the parameters layout with the
        // key-value pair of tables.
        super.checkAndCreateSchema(channelNumbers, measuredChannelNumbers);

            try (Connection conn = getConnection();
                 Statement stmt = conn.createStatement()) {

                // create tables used by dataset
                stmt.execute(createParametersTableString());
                stmt.execute(createParameterKeysTableString());
            } catch (Exception e) {
                // Only the message is logged, so a failed table creation does not stop the caller.
                LOG.error(e.getMessage());
            }
    }

    protected String createParameterKeysTableString() {
        // Each parameterID and key pair is unique, so one insertion can hold at most one value per
        // key.
        return "CREATE TABLE if not exists parameterKeys ("
                + "parameterID INTEGER NOT NULL,"
                + "key TEXT,"
                + "value TEXT,"
                + "PRIMARY KEY (parameterID, key) )";
    }

    /**
     * Retrieves the command string needed to create a new parameters table.
     *
     * @return string value
     */
    @Override
    protected String createParametersTableString(){
        return "CREATE TABLE if not exists parameters ("
                + "parameterID INTEGER PRIMARY KEY,"
                + "tstamp LONG)";
    }

    /**
     * Keys present only in the saved settings are never reported, so a removed setting is not
     * recorded as a change.
     */
    private HashMap<String, String> getParameterChanges(Parameters savedParameters, Parameters newParameters) {
        HashMap<String, String> changes = new HashMap<>();
        for(String key: newParameters.getSettings().keySet()){
            // A saved value that is null equals only a new null value; a new null value against a
            // saved non-null one counts as a change.
            if(!savedParameters.getSettings().containsKey(key) ||
                !Objects.equals(savedParameters.getSettings().get(key), newParameters.getSettings().get(key))){
                changes.put(key, newParameters.getSettings().get(key));
            }
        }

        return changes;
    }

    private void insertParameterKeyValues(int id, HashMap<String, String> values)  {
        // All pairs for one insertion are committed together in a single transaction; on failure
        // they are only logged.
        try(Connection conn = getConnection();
            RskTransaction t = new RskTransaction(conn);
            PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO parameterKeys(parameterID,key,value)"
                            + "VALUES(?, ?, ?)")){

            for(Map.Entry<String, String> entry: values.entrySet()){
                pstmt.setInt(1,id);
                pstmt.setString(2,entry.getKey());
                pstmt.setString(3,entry.getValue());
                pstmt.addBatch();

            }
            pstmt.executeBatch();
            t.commit();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The behavior of this method is different from the one of the parent
     * class.
     * <p>
     * Only the parameters that changed since the last stored values are
     * recorded in the data set.
     */
    @Override
    public void insertParameters(int datasetId, Parameters parameters) {
        //check existing parameters and decide if these differ
        HashMap<String, String> changes = getParameterChanges(selectParameters(), parameters);

        //nothing to change, leave now
        if(changes.isEmpty()){
            return;
        }

        // If the parent insert or the rowid lookup fails, the pairs are still written, under ID 0.
        int newParamID = 0;
        //insert the parent record "parameters"
        try(Connection conn = getConnection();
            PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO parameters(tstamp)"
                            + "VALUES(?)")){

            pstmt.setLong(1,epochToLogger(System.currentTimeMillis()));
            pstmt.executeUpdate();

            // last_insert_rowid is scoped to the connection, so this must run on the same
            // connection as the insert above.
            try (PreparedStatement request = conn.prepareStatement("select last_insert_rowid();");
                 ResultSet rs = request.executeQuery();
            ) {
                if(rs.next()){
                    newParamID = rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        //insert the changed key-value pairs
        insertParameterKeyValues(newParamID, changes);
    }

    /*
     * Load latest parameters values from DB
     */
    @Override
    public Parameters selectParameters() {
        // Rows are read oldest first and later puts overwrite earlier ones, so the map ends with
        // the latest value of every key. For example ID 1 temperature=5 then ID 2 temperature=7
        // yields 7.
        final String qry = "SELECT * FROM parameterKeys order by parameterID asc";

        //setup return
        HashMap<String, String> values = new HashMap<>();
        // Stays null only on SQL failure; an empty table yields Parameters built from an empty
        // map.
        Parameters parameters = null;

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(qry)) {

            try (ResultSet rs = pstmt.executeQuery()) {
                while(rs.next()) {
                    //add parameter values to the map
                    values.put(rs.getString("key"), rs.getString("value"));
                }
            }
            //pass the final map to the parameters object
            parameters = new Parameters(values);
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return parameters;
    }

}
