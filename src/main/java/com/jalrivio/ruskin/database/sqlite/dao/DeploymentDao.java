/*
 * Stores deployments (label, description, start and end time) in a `deployment` table, with
 * `insert`, `update` and lookup by id. It can also copy the whole table into a database attached
 * as `targetDb`.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.DbDeployment;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

public class DeploymentDao extends RskDao
{
    public DeploymentDao(ConnectionProvider connectionProvider)
    {
        super( connectionProvider );
    }

    /**
     * Creates the deployment table.
     * Does nothing if table exists.
     * {@link #insert} should be used to insert.
     */
    public void createTable()
    {

        final String sql =
            "CREATE TABLE IF NOT EXISTS deployment ( id INTEGER PRIMARY KEY,\n" +
            "        label TEXT,\n" +
            "        description TEXT,\n" +
            "        startTime LONG,\n" +
            "        endTime LONG)\n";

        executeSql( sql );
    }

    public void exportToAttachedDb()
    {
        // Copies every row, ids included, by column position, so `targetDb` must be attached and
        // its `deployment` table must have the same column order.
        executeSql( "INSERT INTO targetDb.deployment SELECT * FROM deployment" );
    }

    public DbDeployment getDeployment( int id )
    {

        // A NULL start or end time is read as 0 by JDBC `getLong`.
        RowMapper<DbDeployment> converter = ( rs ) -> new DbDeployment( rs.getInt( "id" ),
                                                                        rs.getString( "label" ),
                                                                        rs.getString( "description" ),
                                                                        rs.getLong( "startTime" ),
                                                                        rs.getLong( "endTime" ) );

        String sql = "SELECT * FROM deployment WHERE id = ?";
        return getQueryRunner().fetchFirst( converter, sql, id );
    }

    public int insert( DbDeployment deployment )
    {

        // `columns` and `values` are paired by index, so a new column has to be added at the same
        // position in both arrays.
        String[] columns = { "label", "description", "startTime", "endTime" };
        Object[] values = { deployment.getLabel(), deployment.getDescription(),
                            deployment.getStartTime(), deployment.getEndTime() };

        return insertIntoTable( "deployment", columns, values );
    }

    @Override
    public boolean isValid()
    {
        // Valid only once `createTable` (or an older file) has provided the table, unlike the
        // other DAOs here, which always report valid.
        return tableExists( "deployment" );
    }

    public int update( DbDeployment deployment )
    {
        if ( deployment == null )
        {
            // A null deployment returns -1 without touching the database; otherwise the
            // deployment's id is returned, whether or not a row matched it.
            return -1;
        }

        String sql = "UPDATE deployment SET label = ?, description = ?, startTime = ?, endTime = ? WHERE id = ?";

        getQueryRunner().execute( sql,
                                  deployment.getLabel(),
                                  deployment.getDescription(),
                                  deployment.getStartTime(),
                                  deployment.getEndTime(),
                                  deployment.getId() );

        return deployment.getId();
    }


}
