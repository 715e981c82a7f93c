/*
 * Reads and writes rows of the SQLite `dataset` table, where each row ties a dataset label to its
 * deployment, instrument, comment, storage mode and time span. A dataset row usually starts as
 * just a label (or a label and deployment hash) from `save`. Later calls fill in the rest:
 * `update` from a `Deployment`, `insertEpoch` for the time span, `linkInstrument` for the
 * instrument. Reads either map whole rows into `Dataset` objects, join with `instrument` to build
 * a `Deployment`, or fetch single columns by id or label. All statements go through the connection
 * provider given to the base class.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.Dataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public class DatasetDao extends RskDao
{
    public DatasetDao(ConnectionProvider connectionProvider)
    {
        super( connectionProvider );
    }

    /**
     * Creates the dataset table.
     * {@link #save} should be used to insert.
     */
    public void createTable()
    {

        final String sql =
            "CREATE TABLE dataset ( id INTEGER PRIMARY KEY,\n" +
            "    deploymentId INTEGER,\n" +
            "    instrumentId INTEGER,\n" +
            "    label TEXT,\n" +
            "    deploymentHash INTEGER,\n" +
            "    comment TEXT,\n" +
            "    configurationLabel TEXT,\n" +
            "    instrumentStatus TEXT,\n" +
            "    instrumentTimeDrift long,\n" +
            "    timeOfDownload long,\n" +
            "    dataStorage INTEGER DEFAULT 0,\n" +
            "    startTime LONG,\n" +
            "    endTime LONG,\n" +
            "    firstSampleTime LONG,\n" +
            "    lastSampleTime LONG,\n" +
            "    gate TEXT )\n";

        executeSql( sql );
    }

    /**
     * Gives an empty string instead of null when no row has this id, so callers can use the result
     * directly as text.
     */
    public String getComment( int datasetId )
    {

        Dataset dataset = getDataset( datasetId );

        if ( Objects.nonNull( dataset ) )
        {
            return dataset.getComment();
        }

        return "";
    }

    public Dataset getDataset( int datasetId )
    {

        // JDBC `getInt` and `getLong` read SQL NULL as 0, so times that were never set come back
        // as 0 here rather than being skipped as in `selectEpochs`.
        RowMapper<Dataset> converter = ( rs ) -> new Dataset( rs.getInt( "id" ),
                                                              rs.getInt( "deploymentId" ),
                                                              rs.getInt( "instrumentId" ),
                                                              rs.getString( "label" ),
                                                              rs.getInt( "deploymentHash" ),
                                                              rs.getString( "comment" ),
                                                              rs.getString( "configurationLabel" ),
                                                              rs.getString( "instrumentStatus" ),
                                                              rs.getLong( "instrumentTimeDrift" ),
                                                              rs.getLong( "timeOfDownload" ),
                                                              rs.getInt( "dataStorage" ),
                                                              rs.getLong( "startTime" ),
                                                              rs.getLong( "endTime" ),
                                                              rs.getLong( "firstSampleTime" ),
                                                              rs.getLong( "lastSampleTime" ),
                                                              rs.getString( "gate" ) );

        String sql = "SELECT * FROM dataset WHERE id = ?";
        return getQueryRunner().fetchFirst( converter, sql, datasetId );

    }

    public List<String> getDatasetLabels()
    {

        RowMapper<String> labels = ( rs -> rs.getString( "label" ) );

        String sql = "SELECT label FROM dataset";
        return getQueryRunner().fetch( labels, sql );

    }

    /**
     * Matches the label exactly; compare `getDatasetIdByName`, which matches on a prefix.
     */
    public int getDatasetId( String datasetLabel )
    {

        String sql = "SELECT id FROM dataset WHERE label = ?";
        return getQueryRunner().fetchScalar( sql, datasetLabel );
    }

    public int getDatasetIdByName( String datasetLabel )
    {

        // With the appended `%`, a label such as "Cast" also matches "Cast 2". Any `%` or `_`
        // inside the label acts as a wildcard too, and SQLite's LIKE ignores ASCII case by
        // default.
        String sql = "SELECT id FROM dataset WHERE label LIKE ?";
        // SQL wildcard character is %
        return getQueryRunner().fetchScalar( sql, datasetLabel + "%" );
    }

    public int getDataStorage( int datasetId )
    {

        String sql = "SELECT dataStorage FROM dataset WHERE id = ?";
        return getQueryRunner().fetchScalar( sql, datasetId );
    }

    public int getDeploymentHash( int datasetId )
    {

        String sql = "SELECT deploymentHash FROM dataset WHERE id = ?";
        return getQueryRunner().fetchScalar( sql, datasetId );
    }

    /**
     * Both times pass through `epochToLogger` before storage, and `selectEpochs` undoes this with
     * `loggerToEpoch`, so the two methods must keep using matching conversions.
     */
    public void insertEpoch( int datasetId, long startTime, long endTime )
    {
        getQueryRunner().execute( "UPDATE dataset SET startTime =?, endTime = ? WHERE id = ?",
                                  epochToLogger( startTime ),
                                  epochToLogger( endTime ),
                                  datasetId );
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    public int save( String datasetLabel )
    {

        // Only the label is set; every other column stays NULL except `dataStorage`, which takes
        // its default of 0.
        return insertIntoTable( "dataset",
                                new String[]{ "label" },
                                new Object[]{ datasetLabel } );
    }

    public int save( String datasetLabel, int deploymentHash )
    {

        return insertIntoTable( "dataset",
                                new String[]{ "label", "deploymentHash" },
                                new Object[]{ datasetLabel, deploymentHash } );
    }

    public Deployment selectDeploymentAndInstrument( int datasetId )
    {

        // Sets the deployment id to the dataset id passed in, not to any id column in the joined
        // row.
        RowMapper<Deployment> converter = ( rs -> {
            Deployment deployment = new Deployment();
            deployment.setComment( rs.getString( "comment" ) );
            deployment.setInstrumentFirmwareVersion( FirmwareVersion.of( rs.getString("firmwareVersion") ) );
            deployment.setTimeOfDownload( rs.getLong( "timeOfDownload" ) );
            deployment.setInstrumentSerial( rs.getInt( "serialId" ) );
            deployment.setInstrumentModel( rs.getString( "model" ) );
            deployment.setInstrumentPartNumber( rs.getString( "partNumber" ) );
            deployment.setInstrumentFirmwareType( rs.getInt( "firmwareType" ) );
            deployment.setInstrumentStatus( rs.getString( "instrumentStatus" ) );
            deployment.setInstrumentTimeDrift( rs.getLong( "instrumentTimeDrift" ) );
            deployment.setPartNumber( rs.getString( "partNumber" ) );
            deployment.setGate( rs.getString( "gate" ) );
            deployment.setId( datasetId );

            return deployment;
        } );

        // Because this is an inner join, no row comes back until `linkInstrument` or `update` has
        // set an `instrumentId` that matches a row in `instrument`.
        String sql = "SELECT dataset.*, instrument.* FROM instrument JOIN dataset ON dataset.instrumentId = instrument.id WHERE dataset.id = ?";
        return getQueryRunner().fetchFirst( converter, sql, datasetId );

    }

    public List<Long> selectEpochs( int datasetId )
    {
        // UNION drops duplicates, so when startTime equals endTime only one value comes back. Times
        // not yet set, as in a dataset written without samples, are left out.
        List<Long> results = getQueryRunner().fetch( RowMapper.LONG_CONVERTER,
                                                     "SELECT t FROM (SELECT id, startTime as t FROM dataset UNION SELECT id, endTime as t FROM dataset) WHERE id = ? ORDER BY t",
                                                     datasetId
        );

        // Null entries are dropped before conversion, so the list holds zero, one or two epoch
        // values in ascending order.
        return results.stream().filter(r -> r != null).map(r -> loggerToEpoch(r)).collect(Collectors.toList());
    }

    public int update( Deployment deployment )
    {
        if ( deployment == null )
        {
            return -1;
        }

        // The instrument is found by serial number rather than taken from the deployment, so the
        // matching `instrument` row has to exist before this runs.
        int instrumentId = getQueryRunner().fetchScalar( "SELECT id FROM instrument WHERE serialId = ?", deployment.getInstrumentSerial() );

        //@formatter:off
        String sql = "UPDATE dataset\n" +
                "SET\n" +
                "    deploymentId = ?,\n" +
                "    instrumentId = ?,\n" +
                "    deploymentHash = ?,\n" +
                "    comment = ?,\n" +
                "    instrumentStatus = ?,\n" +
                "    instrumentTimeDrift = ?,\n" +
                "    timeOfDownload = ?,\n" +
                "    dataStorage = ?,\n" +
                "    gate = ?\n" +
                "WHERE id = ?\n";
        //@formatter:on

        getQueryRunner().execute( sql,
                                  deployment.getId(),
                                  instrumentId,
                                  deployment.getHash(),
                                  deployment.getComment(),
                                  deployment.getLoggerStatus(),
                                  deployment.getLoggerTimeDrift(),
                                  deployment.getTimeOfDownload(),
                                  deployment.getDataFormat(),
                                  deployment.getGate(),
                                  deployment.getDatasetId() );

        return deployment.getDatasetId();
    }

    public void updateComment( String comment, int datasetId )
    {

        // A null comment is ignored, so this method can't reset the column to NULL; an empty
        // string does overwrite it.
        if ( comment == null )
        {
            return;
        }

        String addDBInfoQuery = "UPDATE dataset set COMMENT = ? where id = ? ";

        // Try-with-resources closes both the statement and the connection taken from the provider,
        // even when execution fails. The SQLException is rethrown as an unchecked
        // RskFileException.
        try ( Connection connection = getConnection();
              PreparedStatement statement = connection.prepareStatement( addDBInfoQuery ); )
        {

            statement.setString( 1, comment );
            statement.setInt( 2, datasetId );

            statement.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw new RskFileException( e );
        }
    }

    public void updateDataset( int datasetId, String label )
    {
        // A null label leaves the row untouched, the same as `updateComment` does.
        if ( label == null )
        {
            return;
        }

        String addDBInfoQuery = "UPDATE dataset set label = ? where id = ? ";

        try ( Connection connection = getConnection();
              PreparedStatement statement = connection.prepareStatement( addDBInfoQuery ); )
        {

            statement.setString( 1, label );
            statement.setInt( 2, datasetId );

            statement.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw new RskFileException( e );
        }
    }

    public void linkInstrument( int datasetId, int instrumentId )
    {
        getQueryRunner().execute( "UPDATE dataset SET instrumentId = ? WHERE id = ?", instrumentId, datasetId );
    }

    /**
     * The target database must already be attached as `targetDb`. `SELECT *` copies columns by
     * position, so both `dataset` tables need the same column order. Locale.ENGLISH keeps the `%d`
     * id in ASCII digits whatever the default locale is.
     */
    public int exportToAttachedDb( int datasetId )
    {
        return executeSql( String.format( Locale.ENGLISH, "INSERT INTO targetDb.dataset SELECT * FROM dataset WHERE id = %d", datasetId ) );
    }
}
