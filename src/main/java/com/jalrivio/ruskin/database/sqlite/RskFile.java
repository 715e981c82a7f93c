/*
 * Declares the operations a .rsk dataset file offers to the rest of the program: access to its DAO
 * and query helpers, writing and reading samples, storing downloaded data and event chunks, and
 * managing events, annotations, regions, calibrations, channels, schedules and export. Many
 * methods are scoped by an integer dataset or deployment id that the caller passes in. Default
 * bodies give implementations without a feature, such as barometer data, channel groups or several
 * schedules, empty, zero or no-op results. Some methods served only by GEN4 files instead default
 * to throwing UnsupportedOperationException. Instances are AutoCloseable, so they can be used in
 * try-with-resources.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.wave.WaveBurst;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.database.IAnnotationDao;
import com.jalrivio.ruskin.data.model.database.ICalibrationDao;
import com.jalrivio.ruskin.data.model.database.IMarkerDao;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DbDeployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.KwReference;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.Power;
import com.jalrivio.ruskin.database.sqlite.datatypes.RangingInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Provides an interface to methods in .rsk files
 */
public	interface RskFile extends AutoCloseable
{
    String	getDatasource	();
    // Manager getters
    QueryRunner		getQueryRunner();
    DaoManager		getDaoManager();
    IAnnotationDao	getAnnotationManager();
    IMarkerDao		getMarkerDao();
    ICalibrationDao	getCalibrationDao();

    /**
     * Redeclared without a throws clause, narrowing AutoCloseable.close, so try-with-resources
     * over an RskFile needs no catch for Exception.
     */
    @Override
    void	close();

    /**
     * Takes a SortedSet, so samples arrive in the set's own ordering; the burst variant below
     * accepts a plain Set and uses an event id where this one uses a group id.
     */
    int		insertSampleData( int datasetId, int groupId, SortedSet<Sample> samples, int[] channelOrders );
    int		insertBurstSampleData( int datasetId, int eventId, Set<Sample> samples, int[] channelOrders );

    // Barometer data; files without barometer support keep the defaults
    default	Map<Long,Double>	getBarometerLookup() { return Collections.emptyMap(); }
    /**
     * Both defaults return empty arrays rather than null, so callers can loop over them, and the
     * timestamp and pressure arrays stay the same length (zero).
     */
    default	long[]		getBarometerTimestamps( int barometerId ) { return new long[0]; }
    default	double[]	getBarometerPressures( int barometerId ) { return new double[0]; }
    default	boolean		hasBarometerData() { return false; }
    /**
     * The default id of -1 is handed back in place of a real id; passing it on to addBarometerData
     * reaches that method's no-op default, so nothing is stored.
     */
    default	int			addBarometer( String serialId, String name, String sourceFile ) { return -1; }
    default	void		addBarometerData( int barometerId, long[] timestamps, double[] pressures ) {}
    default	void		clearBarometerData() {}
    /**
     * Returns an empty string, not null, when there is no barometer support.
     */
    default	String		getBarometerSourceFile() { return ""; }
    default	void		ensureBarometerSchema() {}

    /**
     * @param chunkData - ChunkData
     * @return true/false on success
     */
    boolean	saveChunk( TypedDataChunk chunkData );
    /**
     * Overload that names the deployment explicitly; the one-argument form above takes no
     * deployment id.
     */
    boolean	saveChunk( TypedDataChunk chunkData, int deploymentId );
    /**
     * Batch form with one boolean for the whole list, so a false result does not say which chunk
     * failed.
     */
    boolean	saveChunks( List<TypedDataChunk> chunkList );

    /**
     * Get list of all Chunks for deployment
     *
     * @param datasetId
     * @return list of TypedDataChunk for the given 'scheduleId'
     */
    List<TypedDataChunk>	selectDownloadChunks( int datasetId, int scheduleId, DownloadDatasetType datasetType, int streamId, int batchSize );
    int		countDownloadedDataChunks( int datasetId );
    int		countDownloadedEventChunks( int datasetId );
    /**
     * Returns long, unlike the int chunk counts above, so sample counts beyond the int range can
     * be represented.
     */
    long	countSampleData( int datasetId );
    List<byte[]>	getChunkDataForSchedule( int datasetId, int scheduleId );
    /**
     * Unlike the surrounding methods, this one declares the checked SQLException and IOException,
     * so callers must handle both.
     */
    byte[]	getFirstChunkBytes( int datasetId, int scheduleId, boolean isEventChunk ) throws SQLException, IOException;
    /**
     * Gives one last chunk offset per schedule, keyed by a string, for the chosen download type.
     */
    Map<String,Integer>	getLastChunkOffsetPerSchedule( int datasetId, DownloadDatasetType downloadType );
    int		getTotalDownloadBytes( int datasetId );
    int		getNumberOfDownloadBytes( int datasetId, String type, DownloadDatasetType dataOrEventChunks );
    boolean	insertDownloadDataPart( ChunkData chunkData );
    ChunkData	selectDownloadDataChunk	( int deploymentId, int part );
    ChunkData	selectDownloadedEventChunk( int deploymentId, int part );
    List<ChunkData>	selectDownloadDataChunks( int deploymentId, int part, int groupId );
    List<ChunkData>	selectDownloadEventChunks( int deploymentId, int part, int groupId );
    List<Integer>		selectPartLengths( int deploymentId );
    List<Integer>		selectParts( int deploymentId );
    int		selectPartLength( int deploymentId, int part );

    /**
     * Reads onward from start for the given channel orders; it takes no dataset id and no end
     * time.
     */
    List<Sample>	selectDataSamples( int[] channelOrders, long start, int rangingChannelIndex );
    boolean		isPressureCorrectionCreationRequired( int deploymentId );

    // Charting

    List<Sample>	selectSampleData( int datasetId, int[] channelGroup );
    /**
     * Same as the overload above, but limited to samples between startTime and endTime.
     */
    List<Sample>	selectSampleData( int datasetId, int[] channelGroup, long startTime, long endTime );
    /**
     * Bounded by sample indices instead of timestamps, and takes no dataset id.
     */
    List<Sample>	selectSampleDataFromIndices( int[] channelGroup, long minIndex, long maxIndex );
    Sample	getSample( int index );
    long[]	selectSampleTimestamps( long startTime, long endTime );
    List<Long>	selectEpochs( int datasetId );
    long	getFirstSampleTime( int datasetId );

    // Geo data and profiles

    void	prepareLegacyFilesForProfiles(	);
    void	convertGeoData( int datasetId );
    boolean	isProfileCreationRequired( int datasetId );
    void	fixEventsIndexOffByOneProblem( int datasetId );
    String	getGeoLocationJsonData( int datasetId );
    List<Channel>	getWeatherChannels( );

    // EasyParse

    boolean	isEasyParse( );
    boolean	isEasyParseReProcessing( );
    void	dropCalibrationTables( int instrumentId );
    void	createCalibrationSourceTables( );
    void	createMissingTables( int[] channelOrders, int[] rangingChannelIndexes );
    boolean	tableExists( String tableName );
    /**
     * By default a file counts as index based and holding one schedule; implementations with
     * several schedules must override isMultiSchedule.
     */
    default	boolean	isIndexedBased( ) { return true; }
    default	boolean	isMultiSchedule( ) { return false; }

    // Annotations

    void			saveAnnotation( int datasetId, Annotation ann );
    boolean			hasAnnotationType( int datasetId, AnnotationType type );
    void			createProfileAnnotations( int datasetId, List<Event> profileEvents );
    void			createATMPressureAnnotations( int datasetId, List<Event> profileEvents );
    Set<Annotation>	retrieveAnnotations( int datasetId, AnnotationType type, long from, long to );

    // Datasource scope

    boolean	hasDataInDownloadsTable( int ds );
    /**
     * Looks up the dataset id from a timestamp passed as a string rather than a long.
     */
    int		getDatasetId(String timestamp);
    int[]	determineChannelsInDataTable();

    /**
     * Create a dataset with the given name
     *
     * @param datasetName
     *            - the name of the dataset
     * @return dataset ID
     */
    int	initializeDataset( String datasetName );

    /**
     * Count number of samples for given dataset
     *
     * @param datasetId
     *            - the dataset to query
     * @return number of samples
     */
    long	getSampleCount( int datasetId );

    /**
     * Count the data samples of the given dataset.
     *
     * @param datasetId
     *            - the dataset to query
     * @return The number of data samples
     */
    Long	selectDatasetSampleCount( int datasetId );

    double	getOffsetFromUTC();

    void	setOffsetFromUTC( double offset );
    int		selectSampleIndex( int datasetId, long time );

    int		updateSampleDataMap( List<Sample> samples, int[] channelIndices );
    /**
     * The default ignores scheduleId and delegates to the two-argument form, so implementations
     * that keep samples per schedule must override it for the id to have any effect.
     */
    default	int	updateSampleDataMap( List<Sample> samples, int[] channelIndices, int scheduleId )
    {
        return updateSampleDataMap( samples, channelIndices );
    }
    /**
     * Same update, with the channel indices passed as a List instead of an int array.
     */
    int		updateSampleDataMap( List<Sample> samples, List<Integer> channelIndices );

    List<Channel>	selectInstrumentChannels( int instrumentId, int configId, int datasetId );
    /**
     * Insert calibration for deployment. Returns the ID of the inserted row.
     *
     * @param deploymentId
     *            - the dataset id to query
     * @param calibration
     *            - the serialized calibration object
     * @return the primary id of the inserted row.
     */
    int	insertCalibration( int deploymentId, Calibration calibration );
    List<Calibration>	selectCalibrations( int deploymentId );
    void	clearCalibrations( );
    int		insertSchedule( int datasetId, int configId, Schedule sch );
    default	void	insertSchedules( int datasetId, int instrumentId, List<Schedule> schedules )
    {
        // Every implementation that does not override this throws here, so the call only works on
        // files that handle several schedules.
        throw new UnsupportedOperationException( "Unexpected call to GEN4 method" );
    }
    Schedule	selectSchedule( int streamId );
    /** Legacy datasets hold a single schedule with id 1 */
    default	List<Schedule>	selectSchedules( int datasetId )
    {
        // The default ignores datasetId and returns a one-element immutable list built from
        // selectSchedule(1); List.of rejects null, so a null schedule from selectSchedule makes
        // this throw NullPointerException.
        return	List.of( selectSchedule(1) );
    }

    Sensor	selectSensor( int sensorId );
    List<Sensor>	selectSensors( );
    int		insertInstrumentSensor( Sensor sensor );
    Deployment	selectDeploymentAndInstrument( int deploymentId );
    int		updateDeployment( Deployment deployment );
    /**
     * Takes no deployment id, unlike updateDeployment above.
     */
    void		updateDeploymentSampleSize( long sampleSize );
    Integer[]	selectDeploymentCalibration( int deploymentId );
    void		updateDeploymentCalibration( int deploymentId, int calibrationId, int configId );
    /**
     * Links a deployment to a calibration for a config and an instrument; the update form above
     * leaves out the instrument id.
     */
    int		insertDeploymentCalibration( int deploymentId, int calibrationId, int configId, int instrId );
    int		getDeploymentID( );
    int		getInstrumentId( );

    void		updateCoreCoefficients( IL2Calibration deploymentCalibration );

    void				cleanupRegions( );
    int					saveThresholding( int deploymentId, Threshold thrSettings );
    Threshold			selectThresholding( int deploymentId );
    void				addPcalKwReferences( List<KwReference> references );
    List<KwReference>	getKwReferences();

    RSKUVParameters	selectUVAntifoulingParameters( int datasetId );
    int				insertUVAntifoulingParameters( int datasetId, RSKUVParameters parameters );
    /**
     * Error is written out in full because the simple name, which is not imported here, would
     * resolve to java.lang.Error.
     */
    void			insertErrors( int datasetId, List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> errors );
    List<com.jalrivio.ruskin.database.sqlite.datatypes.Error>	selectErrors( int datasetId );
    /**
     * Overload restricted to errors between startTime and endTime.
     */
    List<com.jalrivio.ruskin.database.sqlite.datatypes.Error>	selectErrors( int datasetId, long startTime, long endTime );
    long			selectNumberOfErrors( int datasetId );
    void			insertEvents( int deploymentId, List<Event> events );

    List<Event>	selectA0AEvents( int deploymentId );
    List<Event>	selectEvents( int deploymentId );
    Parameters	selectParameters( );
    ParosCalibration	selectParosCalibration( int deploymentId );
    void		insertParosCalibration( int datasetId, ParosCalibration[] calibrations, int instrumentId );
    RSKValve	selectValve( );
    boolean	isConnectionOpen( );

    int		initializeInstrument( int instrumentId, Instrument instrument );
    Instrument	selectInstrument( int instrumentId );
    void		updateInstrumentAltitude( int instrumentId, double altitude );
    void		validate( IProgressMonitor monitor );
    void		validateSchema( );
    /**
     * Declares SQLException, so a database failure during export reaches the caller as a checked
     * exception.
     */
    void		export( String destination, int datasetId, long startTime, long endTime, boolean includeEvents ) throws SQLException;
    void		exportSkinny( String destination ) throws SQLException;
    /**
     * The default writes nothing and returns normally, so an implementation that does not override
     * it produces no output.
     */
    default	void	exportSkinnyDbVersion3( String destination ) throws SQLException {}

    /**
     * Get all the cached calibrations
     *
     * @return all the cached calibrations
     */
Map<String,String> selectCalibrationProperties();

/**
 * The new type comes first and the old type second; both are DBType, so the compiler does not
 * catch the two being swapped.
 */
void	changeDbType(DBType newType, DBType oldType);
    void					clearDataTables( int datasetId );

CalibrationFileManager	getCalibrationFileManager();
/**
 * The DAO returned is chosen by a string sample type.
 */
ISampleDao				getSampleManager( String sampleType );

void		updateDeploymentComment( int deploymentId, String comment );
String		retrieveDatasetComment( int datasetId );

void		insertRegion( int deploymentId, Region region );
void		updateRegion( Region region );
String	selectRuskinVersion( int datasetId );
void		saveRuskinVersion( int datasetId, String version );
/**
 * Saving and updating the dataset's version string are separate calls.
 */
void		updateRuskinVersion( int datasetId, String version );

void				removeEvent( Event event );
void				removeEvents( int datasetId, int[] eventIds );

List<Event>			selectEvents( int datasetId, long startTime, long endTime );
/**
 * Adds a filter by event type codes to the time-window form above.
 */
List<Event>			selectEvents( int datasetId, long startTime, long endTime, int[] eventTypes );
List<Event>			selectProfileEvents( int datasetId );

/**
 * Reads noOfSamples samples starting at startTime instead of taking an end time.
 */
List<Sample>	selectTideSampleData( int datasetId, int[] channelGroup, long startTime, int noOfSamples );
void				insertParameters( int datasetId, Parameters params );
int				insertRangingChannel( int datasetId, int instrumentId, int rangingChannelIndex, int rangingType, String rangingMode, float newRangingValue, String rangingUnit );
List<RangingInfo>	selectRangingInformation( int datasetId, int rangingChannelType );

long	selectNumberOfEvents( int datasetId );

IDBVersion			getSchemaVersion();

void			insertStreamSettings( StreamSettings streamSettings );
void			saveStreamSettings( StreamSettings streamSettings );
int				insertValve( RSKValve valve );
void			savePower( Power power );
DBInfo			selectDBInfo( );
List<Region>	retrieveRegions( int deploymentId, RegionType regionType, long beginDate, long endDate );
void			removeRegions( int deploymentId, Set<RegionType> types );
void			deleteRegions( List<Region> regions );

List<CastRegion>	retrieveCastRegions( int deploymentId );
List<CastRegion>	retrieveCastRegions( int deploymentId, long beginDate, long endDate );
List<ProfileRegion>	retrieveProfileRegions( int deploymentId, long beginDate, long endDate );

List<Sample>	selectBurstSampleData( int datasetId, int[] channelGroup, long startTime, long endTime );
List<Sample>	selectBurstSampleDataFromDataTable( int[] channelGroup, long minIndex, long maxIndex );
boolean		isProcessingRequiredForRinkoTemperatureFix( int deploymentId, int instrumentId );

List<Integer>	getIrradianceCalibrationChannelIndicies( int instrumentId );
void			addIrradianceCalibrationChannels( int calibrationId, List<Integer> positionsArray );
/**
 * Without channel group support, these return an empty list, and the label lookup below returns 0.
 */
default	List<Integer>	getChannelGroupIdsForChannel( int instrumentChannelId ) { return Collections.emptyList(); }
default	List<ChannelGroup>	getChannelGroups( ) { return Collections.emptyList(); }
default	int				findChannelGroupIdByLabel( String label ) { return 0; }
int				insertChannel( Channel channel );
int				insertInstrumentChannel( int instrumentId, int channelId, int channelOrder, Channel channel );
int				getChannelId( String channelName );
int				getChannelIdByTypeKey( String typeKey );
int				getInstrumentChannelId( int configId, int rangingChannelIndex );
/**
 * The deletes are no-ops by default, so calling them on an implementation that lacks them changes
 * nothing.
 */
default	void			deleteChannel( int channelId ) {}
default	void			deleteInstrumentChannelByChannel( int instrumentId, int channelId ) {}

default	int				getDeploymentHash( int	datasetId )
{
    // Throws for every implementation that does not override it.
    throw new UnsupportedOperationException( "Supported for Gen4 only ..." );
}
void			addDataTableColumns( Integer[] rksChannelIndexes );
int				addChannelGroup( String channelGroup );
int				addChannelGroupChannel( int channelId, int channelGroupId );
/**
 * Both channel group inserts throw unless overridden, in the same way as insertSchedules.
 */
default	int				insertChannelGroup( ChannelGroup channelGroup )
{
    throw new UnsupportedOperationException( "Unexpected call to GEN4 method" );
}
default	void			insertChannelGroups( List<ChannelGroup> channelGroups )
{
    throw new UnsupportedOperationException( "Unexpected call to GEN4 method" );
}
/**
 * Three insertDBInfo overloads take a version string, a DBType, or a type name with a version;
 * only the last returns an int.
 */
void			insertDBInfo( final String version );
void			removeDBInfo( final String version );
void			insertDBInfo( DBType type );
int				insertDBInfo( String type, String version );
/**
 * Default no-ops, while findScheduleIdByLabel returns 0 when schedules by label are not supported.
 */
default	void			deleteChannelGroup( int channelGroupId ) {}
default	void			deleteSchedule( int scheduleId ) {}
default	int				findScheduleIdByLabel( int datasetId, String label ) { return 0; }
default	void			deleteSamplesByScheduleId( int scheduleId ) {}
List<Event>		selectWaveEvents( );

int				addPcalSources( List<PcalSource> readPcalSources );
List<PcalSource>	getPcalSources( );
default	void			deleteDataColumn( int channelOrder ) {}
long			getFirstEventTime( int datasetId );
long			getLastEventTime( int datasetId );
long			getLastSampleTime( int datasetId );
/**
 * The defaults describe a non-Gen4 dataset: storage type NONE, download time 0, wave burst end 0,
 * and dataset id 0 for any name.
 */
default	boolean			isGen4InstrumentDataset( int datasetId ) { return false; }
default	DataStorageType getDataStorageType( int datasetId ) { return DataStorageType.NONE; }
default	long			getTimeOfDownload( int datasetId ) { return 0L; }
default	int				getDatasetIdByName( String datasetName ) { return 0; }
default	long			getWaveBurstEndTimestamp( long startTimestamp ) { return 0L; }
   int				countActualNumberOfDownloadParts( int ds );
void			insertEpoch( int instrId, long deploymentTime, long downloadTime );

int	countNumberOfDownloadParts( int dsId );
int				addCalibrationSource( String inputData, int id );

int	saveDeployment( DbDeployment dep );
/**
 * The default drops the wave bursts without storing them.
 */
default	void			insertWaveBursts( List<WaveBurst> waveBursts ) {}

/**
 * Module is written out in full because it is not imported.
 */
int		addModule( int ds, com.jalrivio.ruskin.data.sensors.Module dbModule );

}
