/*
 * Manages the `dbInfo` table, where each row records a schema version and a database type. Rows
 * are appended, and readers treat the row with the highest rowid as the current one.
 * `changeDbType` swaps the type by deleting every row of the old type and appending one for the
 * new type. `isEasyParseProcessing` instead looks at the whole table, counting rows by type.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.DatabaseVersion;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DbInfoDao extends RskDao
{
    public DbInfoDao(ConnectionProvider connectionProvider)
    {
        super( connectionProvider );
    }

    public void changeDbType( DBType oldDBType, DBType dbType )
    {
        // Deletes every row with the old type name, not just the latest, before the new row is
        // appended at version V_2_19_0.
        removeDbInfo( oldDBType.getName() );
        insertDbInfo( dbType.getName(), DBVersion.V_2_19_0 );
    }

    public void clearTable()
    {
        executeSql( "DELETE FROM dbInfo" );
    }

    public void createTable()
    {
        executeSql( "CREATE TABLE IF NOT EXISTS dbInfo ( version TEXT, type TEXT, status TEXT )" );
    }

    @Override
    public IDBVersion getSchemaVersion()
    {
        // `_rowid_` orders rows by insertion, so the most recently appended row's version is the
        // one returned.
        String version = getString( "SELECT version FROM dbInfo ORDER BY _rowid_ DESC LIMIT 1" );
        return new DatabaseVersion( version );
    }

    public int insertDbInfo( String type, DBVersion version )
    {
        return insertIntoTable( "dbInfo",
                                new String[]{ "version", "type" },
                                new Object[]{ version, type } );
    }

    public int insertDbInfo( DBType type, DBVersion version )
    {
        return insertDbInfo( type.getName(), version );
    }

    public int insertDbInfo( String type, String version )
    {
        return insertIntoTable( "dbInfo",
                                new String[]{ "version", "type" },
                                new Object[]{ version, type } );
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    public void removeDbInfo( String dbType )
    {
        String addDBInfoQuery = "DELETE FROM dbInfo where type = ?";

        try ( Connection connection = getConnection();
              PreparedStatement statement = connection.prepareStatement( addDBInfoQuery ); )
        {

            statement.setString( 1, dbType );
            statement.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw new RskFileException( e );
        }
    }

    public boolean isEasyParseProcessing()
    {
        // Returns true only when exactly one row has type `processing` and at least one type
        // starts with `EP` (LIKE ignores ASCII case). With two `processing` rows, the result is
        // false even if `EP` rows exist.
        if ( getQueryRunner().fetchScalar( "Select count (*) from dbInfo where type like 'processing' " ) == 1 && getQueryRunner().fetchScalar( "Select count (*) from dbInfo where type like 'EP%' " ) > 0 )
        {
            return true;
        }
        return false;
    }

    public DBInfo getDbInfo()
    {
        // The `version` column is read twice: once parsed into a DBVersion and once kept as the
        // raw string.
        RowMapper<DBInfo> converter = rs -> {
            try
            {
                return new DBInfo( DBVersion.getDBVersion( rs.getString( "version" ) ),
                                   DBType.toTypeFromString( rs.getString( "type" ) ),
                                   rs.getString( "version" ) );
            }
            catch ( SQLException e )
            {
                throw new RskFileException( "Error reading DBInfo: " + e.getLocalizedMessage() );
            }
        };
        // ROWID and `_rowid_` are the same SQLite alias, so this picks the same latest row as
        // `getSchemaVersion` and `getDbType`.
        return getQueryRunner().fetchFirst( converter, "SELECT * from dbInfo ORDER by ROWID DESC LIMIT 1 " );
    }

    public String getDbType()
    {
        return getString( "SELECT type FROM dbInfo ORDER BY _rowid_ DESC LIMIT 1" );
    }
}
