/*
 * Extends the 1.12.2 live schema with a simulation table and stores or reads one simulation
 * setting per deployment. Both insertSimulation and selectSimulation key on the current
 * getDeploymentID(). Reads fall back to a default Simulation when no row matches or the query
 * fails.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.Simulation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class LiveSQLiteDatasetManager_v1_13_0 extends LiveSQLiteDatasetManager_v1_12_2{
	private static final Logger LOG = Logger.getLogger(LiveSQLiteDatasetManager_v1_13_0.class);
	
    protected LiveSQLiteDatasetManager_v1_13_0() {
    }
    
    @Override
    protected void checkAndCreateSchema(int[] channelIndices, int[] measuredChannelIndices) {
        // Earlier versions' tables are created first, and then this version's table is added.
        super.checkAndCreateSchema(channelIndices, measuredChannelIndices);

        try(Connection connection = getConnection();
            Statement stmt = connection.createStatement()
        ) {

            // The table SQL comes from createSimulationTableString, which a subclass can override.
            stmt.execute(createSimulationTableString());

        } catch(Exception ex) {
            // Failures are logged, not rethrown, so the caller cannot tell the table is missing.
            LOG.error(ex.getMessage(), ex);
        }       
    }
	
    protected String createSimulationTableString() {
		// SQLite gives both BOOLEAN and long numeric affinity; with no key or uniqueness, each
		// insert for a deployment adds another row.
		return "CREATE TABLE if not exists simulation (deploymentID INTEGER NOT NULL,isSimulated BOOLEAN,simulationPeriod long)";
	}
    
    
    public void insertSimulation( Simulation simulation ) {
        
        // Columns and values are paired by position, so both arrays must keep the same order.
        final String[] columns = {
                "deploymentID",
                "isSimulated",
                "simulationPeriod",
        };
        final Object[] values = {
                getDeploymentID(),
                simulation.isSimulated(),
                simulation.getSimulatedSamplingPeriod(),
        };
        insertIntoTable( "simulation", columns, values );
    }
    
   
    public Simulation selectSimulation( ) {

        Simulation simulation = new Simulation();

        try( Connection connection = getConnection();
                PreparedStatement prepStatement = connection.prepareStatement(
                        "SELECT * FROM simulation WHERE deploymentID = ?")
                ) {
            prepStatement.setInt(1, getDeploymentID() );
            try( ResultSet rs = prepStatement.executeQuery() ) {
                // Only the first matching row is read; with no match the Simulation keeps its
                // constructor defaults.
                if(rs.next()) {

                    simulation.setIsSimulated(rs.getBoolean("isSimulated"));
                    simulation.setSimulatedSamplingPeriod(rs.getLong("simulationPeriod"));

                }

            }
        } catch(SQLException ex) {
            // Only SQLException is caught, and the Simulation is still returned, holding whatever
            // was set before the failure.
            LOG.error(ex.getMessage(), ex);
        }
        return simulation;
    }
       
}
