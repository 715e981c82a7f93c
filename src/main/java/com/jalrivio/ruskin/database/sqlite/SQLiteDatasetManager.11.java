package com.jalrivio.ruskin.database.sqlite;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.AtmosphereRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationInfoRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ExcludeRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings( "nls" )
public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {
    private static final Logger LOG = Logger.getLogger( SQLiteDatasetManager.class );

    public void updateGpsRegion( GpsRegion r ) {
        // Files without the regionGeoData table skip the update entirely, and in that case the
        // base region is left unchanged as well.
        if ( !this.tableExists( "regionGeoData" ) ) {
            return;
        }

        // The shared region row is updated first, then the coordinates in regionGeoData are
        // updated for the same region ID.
        this.updateBaseRegion( r );
        this.getQueryRunner().execute( "UPDATE regionGeoData set latitude = ?, longitude = ? where  regionID = ? ",
                r.getLatitude(), r.getLongitude(), r.getId() );
    }

    @Override
    public void updateInstrumentAltitude( int deploymentID, double altitude ) {
        final String sql = "UPDATE schedules SET altitude = ? WHERE deploymentID = ? "; //$NON-NLS-1$

        // Handling pre-existing rsk files without altitude column.
        if ( !this.doesTableHaveColumn( "schedules", "altitude" ) ) {
            return;
        }
        this.getQueryRunner().execute( sql, altitude, deploymentID );
    }

    public void updateProfileRegion( ProfileRegion r ) {

        this.updateBaseRegion( r );
    }

    @Override
    public void updateRegion( Region region ) {
        // The order of checks decides which handler runs when a region matches more than one type;
        // a region of any type not listed here is ignored.
        if ( region instanceof CommentRegion ) {
            this.updateCommentRegion( (CommentRegion) region );
        } else if ( region instanceof ExcludeRegion ) {
            this.updateExcludeRegion( (ExcludeRegion) region );
        } else if ( region instanceof CalibrationRegion ) {
            this.updateCalibrationRegion( (CalibrationRegion) region );
        } else if ( region instanceof CalibrationInfoRegion ) {
            this.updateCalibrationInfoRegion( (CalibrationInfoRegion) region );
        } else if ( region instanceof ProfileRegion ) {
            this.updateProfileRegion( (ProfileRegion) region );
        } else if ( region instanceof CastRegion ) {
            this.updateCastRegion( (CastRegion) region );
        } else if ( region instanceof GpsRegion ) {
            this.updateGpsRegion( (GpsRegion) region );
        } else if ( region instanceof AtmosphereRegion ) {
            this.updateAtmospherePressureRegion( (AtmosphereRegion) region );
        }

    }

    @Override
    public void updateRuskinVersion( final int deploymentID, final String version ) {
        final String ruskinVersion = this.selectRuskinVersion( deploymentID );
        // A missing or empty stored version leads to an insert rather than an update of the
        // existing row.
        if ( ruskinVersion == null || ruskinVersion.equals( "" ) ) {
            this.insertRuskinVersion( version );
        } else {
            this.updateExistingRuskinVersion( deploymentID, version );
        }
    }

    @Override
    public int updateSampleDataMap( final List<Sample> samples, final int[] chanIDs ) {
        int numberOfSamples = 0;

        // The statement text is built once for the whole batch, so every sample must supply a
        // reading for each channel in chanIDs.
        final DecimalFormat df = new DecimalFormat( "00" );
        final StringBuilder sb = new StringBuilder( "UPDATE data SET " );
        for ( int i = 0; i < chanIDs.length; i++ ) {
            sb.append( " channel" );
            // A two-digit pattern pads the channel ID, so ID 3 becomes column channel03 and ID 12
            // stays channel12; IDs of 100 or more produce three digits.
            sb.append( df.format( chanIDs[i] ) );
            sb.append( " = ?" );
            if ( i < chanIDs.length - 1 ) {
                sb.append( "," );
            }
        }
        sb.append( " WHERE tstamp = ?" );
        try ( final Connection connection = this.getConnection(); final RskTransaction tran = new RskTransaction( connection ); final PreparedStatement getChanRead = connection.prepareStatement( sb.toString() ); ) {
            for ( final Sample s : samples ) {
                // Parameters 1..n are the channel columns in the order of chanIDs, and the tstamp
                // bound in the WHERE clause is always the last one, at index n + 1.
                getChanRead.setLong( chanIDs.length + 1, this.epochToLogger( s.getTimestamp() ) );
                for ( int i = 0; i < chanIDs.length; i++ ) {
                    getChanRead.setDouble( i + 1, s.getReading( chanIDs[ i ] ) );
                }
                getChanRead.addBatch();
                numberOfSamples++;
            }
            // All updates run as one batch inside the transaction and only take effect after
            // commit succeeds.
            getChanRead.executeBatch();
            tran.commit();
        } catch ( final SQLException ex ) {
            LOG.error( ex.getMessage(), ex );
        }
        // The count is of samples added to the batch, so it is returned even when executeBatch or
        // commit fails and the error is only logged.
        return numberOfSamples;
    }

    @Override
    public int updateSampleDataMap( final List<Sample> samples, final List<Integer> chanIDs ) {
        int numberOfSamples = 0;

        // Null or empty samples or channels log an error and return 0 without touching the
        // database, so no statement with an empty SET list is ever built.
        if ( samples == null || samples.isEmpty() || chanIDs == null || chanIDs.isEmpty() ) {
            final String sampleString = samples == null ? "null" : samples.isEmpty() ? "empty" : "[samples]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            final String channelString = chanIDs == null ? "null" : chanIDs.toString();
            LOG.error( String.format( "Invalid parameters passed to updateSampleDataMap: %s %s", sampleString, channelString ) ); //$NON-NLS-1$
            return numberOfSamples;
        }

        final DecimalFormat df = new DecimalFormat( "00" ); //$NON-NLS-1$
        final StringBuilder sb = new StringBuilder( "UPDATE data SET " ); //$NON-NLS-1$
        for ( int i = 0; i < chanIDs.size(); i++ ) {
            sb.append( " channel" ).append( df.format( chanIDs.get( i ) ) ).append( " = ?" ); //$NON-NLS-1$
            if ( i < chanIDs.size() - 1 ) {
                sb.append( "," ); //$NON-NLS-1$
            }
        }
        sb.append( " WHERE tstamp = ?" ); //$NON-NLS-1$
        final int length = chanIDs.size();
        try ( final Connection connection = this.getConnection(); final RskTransaction tran = new RskTransaction( connection ); final PreparedStatement getChanRead = connection.prepareStatement( sb.toString() ); ) {
            for ( final Sample s : samples ) {
                // The WHERE parameter sits after all channel parameters, so with three channels
                // the timestamp is parameter 4.
                getChanRead.setLong( length + 1, this.epochToLogger( s.getTimestamp() ) );
                for ( int i = 0; i < length; i++ ) {
                    final Double double1 = s.getReading( chanIDs.get( i ).intValue() );
                    // Null and non-finite readings such as NaN or infinity are written as SQL
                    // NULL; a finite reading is stored as it is.
                    getChanRead.setObject( i + 1, double1 != null && Double.isFinite( double1 ) ? double1 : null );
                }
                getChanRead.addBatch();
                numberOfSamples++;
            }
            getChanRead.executeBatch();
            tran.commit();
        } catch ( final SQLException ex ) {
            LOG.error( ex.getMessage(), ex );
        }
        return numberOfSamples;
    }

    /**
     * Utility method for updating the thumbnail data table with samples from a list of Samples
     *
     * @param samples
     * @param chanIDs
     */
    public void updateThumnailSampleDataMap( final List<Sample> samples, final int[] chanIDs ) {

        final DecimalFormat df = new DecimalFormat( "00" );
        final StringBuilder sb = new StringBuilder( "UPDATE thumbnailData SET" );
        for ( int i = 0; i < chanIDs.length; i++ ) {
            sb.append( " channel" );
            sb.append( df.format( chanIDs[i] ) );
            sb.append( " = ?" );
            if ( i < chanIDs.length - 1 ) {
                sb.append( "," );
            }
        }
        // The timestamp is matched after conversion with epochToLogger, so rows must be stored in
        // the logger time base.
        sb.append( "WHERE tstamp = ?" );
        try ( final Connection connection = this.getConnection(); final RskTransaction tran = new RskTransaction( connection ); final PreparedStatement getChanRead = connection.prepareStatement( sb.toString() ); ) {
            for ( final Sample s : samples ) {

                getChanRead.setLong( chanIDs.length + 1, this.epochToLogger( s.getTimestamp() ) );
                for ( int i = 0; i < chanIDs.length; i++ ) {
                    getChanRead.setDouble( i + 1, s.getReading( chanIDs[ i ] ) );
                }
                getChanRead.addBatch();
            }
            getChanRead.executeBatch();
            tran.commit();
        } catch ( final SQLException ex ) {
            LOG.error( ex.getMessage(), ex );
        }

    }

    /**
     * runs VACUUM command on the SQLite database. This should make the file smaller.
     */
    public void vacuum() {
        String sql = "VACUUM"; //$NON-NLS-1$
        try ( final Connection connection = this.getConnection(); final PreparedStatement st = connection.prepareStatement( sql ); ) {
            st.execute();
        } catch ( final SQLException ex ) {
            LOG.error( ex.getMessage(), ex );
        }
    }

    @Override
    public void validate( final IProgressMonitor progressMonitor ) {
        this.getConnectionProvider().validate( progressMonitor );
    }

    @Override
    public void validateSchema() {
        // An empty channel list is passed, so schema checks run without creating any channel
        // columns.
        this.checkAndCreateSchema( new int[0] );
    }

    private void checkAndCreateAtmTable() {
        this.checkAndCreateRegionTable();
        this.executeStatement( this.createAtmosphereTableString() );
    }

    private void checkAndCreateCalSourceTable() {
        if ( !this.tableExists( "calsource" ) ) {
            this.createCalibrationSourceTables();
        }

    }

    /**
     * The region and profile tables are ensured before the cast table is created.
     */
    private void checkAndCreateCastTable() {
        this.checkAndCreateRegionTable();
        this.checkAndCreateProfileTable();
        this.executeStatement( this.createRegionCastString() );
    }

    private void checkAndCreatePlateauRegionTable() {
        // Plateau region tables are created only for calibration datasets.
        if ( this.isCalibrationDataset() ) {
            this.checkAndCreateRegionTable();
            this.executeStatement( this.createRegionPlateauTableString() );
        }
    }

    private void checkAndCreateProfileTable() {
        this.checkAndCreateRegionTable();
        this.executeStatement( this.createRegionProfileTableString() );
    }

    /**
     * Calibration region tables need both the region table and the calibration source tables, and
     * are created only for calibration datasets.
     */
    private void checkAndCreateRegionCalTable() {
        if ( this.isCalibrationDataset() ) {
            this.checkAndCreateRegionTable();
            this.checkAndCreateCalSourceTable();
            this.executeStatement( this.createRegionCalTableString() );
        }
    }

    private void checkAndCreateRegionCommentTable() {
        this.checkAndCreateRegionTable();
        this.executeStatement( this.createRegionCommentTableString() );
    }

    private void checkAndCreateRegionExcludeTable() {
        this.checkAndCreateRegionTable();
        this.executeStatement( this.createRegionExcludeTableString() );
    }

    private String createAtmosphereTableString() {
        return "CREATE TABLE IF NOT EXISTS regionAtmosphere ( regionID INTEGER, pressure DOUBLE, unit STRING, FOREIGN KEY(regionID) REFERENCES REGION(regionID) ON DELETE CASCADE )"; //$NON-NLS-1$
    }

    /**
     * A missing table is skipped without error; any other SQL failure is logged and not rethrown.
     */
    private void deleteAllEntries( String tableName ) {
        if ( !this.tableExists( tableName ) ) {
            return;
        }

        // The table name is concatenated into the SQL text and cannot be bound as a parameter.
        final String sql = "DELETE FROM " + tableName;
        try ( final Connection connection = this.getConnection(); final PreparedStatement deleteStatement = connection.prepareStatement( sql ); ) {
            deleteStatement.execute();
        } catch ( final SQLException ex ) {
            LOG.error( ex.getMessage(), ex );
        }
    }

    private boolean doesInstrumentChannelsExist() {
        return this.tableExists( "instrumentChannels" ); //$NON-NLS-1$
    }

    private boolean doesTableExist( String tableName ) {
        return this.tableExists( tableName );
    }

    /**
     * Any version comparing below 2.10.0 counts as problematic, so only 2.10.0 and later return
     * false.
     */
    private boolean downloadedWithProblematicVersionOfRuskin() {
        final String ruskinVersion = this.selectRuskinVersion( this.getDatasetID() );
        final DatabaseVersion version = new DatabaseVersion( ruskinVersion );
        final DatabaseVersion badVersionMax = new DatabaseVersion( "2.10.0" );
        if ( version.compareTo( badVersionMax ) < 0 ) {
            return true;
        }
        return false;
    }

    /**
     * This always returns true, whether the statement succeeded or threw.
     */
    private boolean executeStatementExpectingErrors( String sql ) {
        try {
            this.getQueryRunner().execute( sql );
        } catch ( final Exception e ) {
            // Exception thrown because statement can and will be executed multiple times against
            // same DB,
            // with only the first execution will be succesfull.
            // ( SQLITE DOES NOT SUPPORT ALTER TABLE ADD COLUMN IF NOT EXISTS )
        }
        return true;
    }

    private String getBaseDataTypeTableCreation( String tableName, int[] chanIDs ) {
        return this.getBaseDataTypeTableCreation( tableName, chanIDs, true );

    }

    private String getBaseDataTypeTableCreation( String tableName, int[] chanIDs, boolean primaryKey ) {
        // When primaryKey is true, tstamp is made the primary key, so each timestamp can appear
        // only once in the table.
        return String.format( "CREATE TABLE IF NOT EXISTS %s(%s%s)", tableName, this.getDataTableColumnsDDL( chanIDs ), //$NON-NLS-1$
                primaryKey ? ", PRIMARY KEY (tstamp)" : "" ); //$NON-NLS-1$
    }

    /**
     * Each row becomes one ReferenceData holding the timestamp converted to epoch time and a
     * single value; SQL errors are rethrown as RskFileException.
     */
    private List<ReferenceData> getCalibrationReferenceDataForSql( String sql ) {
        final List<ReferenceData> data = new ArrayList<>();
        try ( final Connection connection = this.getConnection(); final PreparedStatement selectStatement = connection.prepareStatement( sql ); ) {
            // Rows are fetched 1024 at a time.
            selectStatement.setFetchSize( 1024 );
            try ( final ResultSet rs = selectStatement.executeQuery() ) {
                while ( rs.next() ) {
                    final ReferenceData refData = new ReferenceData( this.loggerToEpoch( rs.getLong( "tstamp" ) ) );
                    refData.addValue( rs.getDouble( "value" ) );
                    data.add( refData );
                }
            }
        } catch ( final SQLException e ) {
            throw new RskFileException( e );
        }
        return data;
    }

    /**
     * Same as the single-argument form, except that the offset is added to every value read.
     */
    private List<ReferenceData> getCalibrationReferenceDataForSql( String sql, double offset ) {
        final List<ReferenceData> data = new ArrayList<>();
        try ( final Connection connection = this.getConnection(); final PreparedStatement selectStatement = connection.prepareStatement( sql ); ) {
            selectStatement.setFetchSize( 1024 );
            try ( final ResultSet rs = selectStatement.executeQuery() ) {
                while ( rs.next() ) {
                    final ReferenceData refData = new ReferenceData( this.loggerToEpoch( rs.getLong( "tstamp" ) ) );
                    refData.addValue( rs.getDouble( "value" ) + offset );
                    data.add( refData );
                }
            }
        } catch ( final SQLException e ) {
            throw new RskFileException( e );
        }
        return data;
    }

    /**
     * When the table is empty or the largest ID is below 1, the result is -1 instead of 0.
     */
    private int getLastId( String tableName, String idColumnName ) {
        final int id = this.getQueryRunner().fetchScalar( String.format( "SELECT MAX(%s) FROM %s", idColumnName, tableName ) );
        return id < 1 ? -1 : id;
    }

    private List<String> getSchemaTables( final Connection conn ) throws SQLException {
        // Table names come back in alphabetical order.
        final String sql = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name";
        final List<String> tables = new ArrayList<>();

        try ( final PreparedStatement stmt = conn.prepareStatement( sql ); final ResultSet rs = stmt.executeQuery(); ) {
            while ( rs.next() ) {
                tables.add( rs.getString( 1 ) );
            }
        }
        return tables;
    }
}
