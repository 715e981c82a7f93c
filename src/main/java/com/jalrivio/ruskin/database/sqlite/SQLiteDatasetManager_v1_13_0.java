/*
 * Extends the 1.12.2 schema with a simulation table, creating it in a batch inside one
 * transaction. It stores and reads one simulation setting per deployment, keyed on
 * getDeploymentID(). Reads check that the table exists first and return a default Simulation when
 * the table or row is absent.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.Simulation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager_v1_13_0 extends SQLiteDatasetManager_v1_12_2{
	private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v1_13_0.class);

    
    protected SQLiteDatasetManager_v1_13_0() {
    }

    
    @Override
    protected void checkAndCreateSchema( int[] channelIndices ) {
        // The parent's tables are created before the simulation table is added.
        super.checkAndCreateSchema( channelIndices );
        
        try( Connection connection = getConnection() ) {
            // With auto-commit off, the batch runs as a single transaction that the finally block
            // commits.
            connection.setAutoCommit( false );
            
            try( Statement stmt = connection.createStatement() ) {
                // The SQL comes from an overridable method, so subclasses can change the table
                // definition.
                stmt.addBatch( createSimulationTableString() );
                
                stmt.executeBatch();
            }
            finally {
                // commit changes
                connection.commit();
                // Commit and the restoring of auto-commit run even when the batch throws, leaving
                // the connection back in its default mode.
                connection.setAutoCommit( true );
            }
        } catch( Exception ex ) {
            // Catches any exception, including a failed commit, and only logs it.
            LOG.error( ex.getMessage(), ex );
        }
    }
    
	protected String createSimulationTableString() {
		// BOOLEAN and long both get numeric affinity in SQLite, and with no unique key a
		// deployment can gain several rows.
		return "CREATE TABLE if not exists simulation (deploymentID INTEGER NOT NULL,isSimulated BOOLEAN,simulationPeriod long)";
	}
	
	public void insertSimulation( Simulation simulation ) {
		
		final String[] columns = {
				"deploymentID",
				"isSimulated",
				"simulationPeriod",
		};
		// The values must follow the same order as the columns array.
		final Object[] values = {
				getDeploymentID(),
				simulation.isSimulated(),
				simulation.getSimulatedSamplingPeriod(),
		};
		insertIntoTable( "simulation", columns, values );
	}
	
   
    public Simulation selectSimulation( ) {

        Simulation simulation = new Simulation();

        // A database without the simulation table gives a default Simulation without running a
        // query.
        if( !tableExists( "simulation" ) ) {
        	return simulation;
        }
        try( Connection connection = getConnection();
                PreparedStatement prepStatement = connection.prepareStatement(
                        "SELECT * FROM simulation WHERE deploymentID = ?")
                ) {
            prepStatement.setInt(1, getDeploymentID() );
            try( ResultSet rs = prepStatement.executeQuery() ) {
                // Only the first row for the deployment is used.
                if(rs.next()) {

                    simulation.setIsSimulated(rs.getBoolean("isSimulated"));
                    simulation.setSimulatedSamplingPeriod(rs.getLong("simulationPeriod"));

                }

            }
        } catch(SQLException ex) {
            // On a SQL error the Simulation is still returned, with defaults or partial values.
            LOG.error(ex.getMessage(), ex);
        }
        return simulation;
    }
    
}
