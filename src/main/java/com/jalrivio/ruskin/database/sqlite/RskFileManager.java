/*
 * Wraps one SQLite RSK file behind a single object that serves several file-manager roles, mostly
 * by passing each call to one table-specific DAO. Static factories build instances: open reads the
 * dbInfo table to choose between Sailfish and indexed DAO variants, then builds every DAO, gathers
 * them into one list and loads the UTC offset; the create path first refuses an existing path,
 * then builds the DAOs and creates all tables. All DAOs share one ConnectionProvider, which is
 * handed a reference back to this manager. The instrument id, schema version, channel groups and
 * per-table sample DAOs are cached lazily in fields, and the methods that change those tables
 * reset the matching cache. A few methods run their own SQL through a fresh QueryRunner, such as
 * attaching a target database for export and reading dbInfo.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.wave.WaveBurst;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.Dao;
import com.jalrivio.ruskin.data.model.database.IAnnotationDao;
import com.jalrivio.ruskin.data.model.database.ICalibrationDao;
import com.jalrivio.ruskin.data.model.database.ICalibrationSourceDao;
import com.jalrivio.ruskin.data.model.database.IChartViewDao;
import com.jalrivio.ruskin.data.model.database.IMarkerDao;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.dao.AppSettingDao;
import com.jalrivio.ruskin.database.sqlite.dao.BarometerDao;
import com.jalrivio.ruskin.database.sqlite.dao.CalibrationDao;
import com.jalrivio.ruskin.database.sqlite.dao.CalibrationParosDao;
import com.jalrivio.ruskin.database.sqlite.dao.CalibrationPropertyDao;
import com.jalrivio.ruskin.database.sqlite.dao.CalibrationReferenceDao;
import com.jalrivio.ruskin.database.sqlite.dao.ChannelDao;
import com.jalrivio.ruskin.database.sqlite.dao.ChannelGroupDao;
import com.jalrivio.ruskin.database.sqlite.dao.ChartViewDao;
import com.jalrivio.ruskin.database.sqlite.dao.CoefficientDao;
import com.jalrivio.ruskin.database.sqlite.dao.DataBreakDao;
import com.jalrivio.ruskin.database.sqlite.dao.DataCalibrationReferenceDao;
import com.jalrivio.ruskin.database.sqlite.dao.DataDao;
import com.jalrivio.ruskin.database.sqlite.dao.DataWaveDao;
import com.jalrivio.ruskin.database.sqlite.dao.DatasetDao;
import com.jalrivio.ruskin.database.sqlite.dao.DbInfoDao;
import com.jalrivio.ruskin.database.sqlite.dao.DeploymentDao;
import com.jalrivio.ruskin.database.sqlite.dao.DownloadDao;
import com.jalrivio.ruskin.database.sqlite.dao.EventDao;
import com.jalrivio.ruskin.database.sqlite.dao.InstrumentChannelDao;
import com.jalrivio.ruskin.database.sqlite.dao.InstrumentDao;
import com.jalrivio.ruskin.database.sqlite.dao.InstrumentSensorDao;
import com.jalrivio.ruskin.database.sqlite.dao.MarkerDao;
import com.jalrivio.ruskin.database.sqlite.dao.ModuleDao;
import com.jalrivio.ruskin.database.sqlite.dao.PowerDao;
import com.jalrivio.ruskin.database.sqlite.dao.RegionDao;
import com.jalrivio.ruskin.database.sqlite.dao.RskDao;
import com.jalrivio.ruskin.database.sqlite.dao.RskFileExporter;
import com.jalrivio.ruskin.database.sqlite.dao.SailfishDataDao;
import com.jalrivio.ruskin.database.sqlite.dao.SailfishSampleDao;
import com.jalrivio.ruskin.database.sqlite.dao.SailfishWaveDao;
import com.jalrivio.ruskin.database.sqlite.dao.SampleDao;
import com.jalrivio.ruskin.database.sqlite.dao.ScheduleDao;
import com.jalrivio.ruskin.database.sqlite.dao.SensorDao;
import com.jalrivio.ruskin.database.sqlite.dao.SettingDao;
import com.jalrivio.ruskin.database.sqlite.dao.StreamSettingDao;
import com.jalrivio.ruskin.database.sqlite.dao.ThresholdDao;
import com.jalrivio.ruskin.database.sqlite.dao.ValveDao;
import com.jalrivio.ruskin.database.sqlite.dao.WaveBurstDao;
import com.jalrivio.ruskin.database.sqlite.dao.WaveDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Dataset;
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
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * RskFileManager is responsible for managing the SQL file and is the main access to a specific SQL file.
 */
public class RskFileManager implements RskFile, CalibrationFileManager, DownloadFileManager, DaoManager {

  /**
   * Used for the duplicate-instrument warning in initializeInstrument and the DAO report in
   * isValid.
   */
  private static final Logger LOG = Logger.getLogger(RskFileManager.class);

  /**
   * Same path as createFileForDownload but typed as the full manager; throws RskFileException when
   * a file already exists at the path.
   */
  public static RskFileManager create(String filePath) {
    return createNewRskFile(filePath);
  }

  /**
   * Creates a new RSK file for download.
   * 
   * @param filePath
   *        path of the new RSK file
   * @return the file manager of the newly created file
   */
  public static DownloadFileManager createFileForDownload(String filePath) {
    // Fails with RskFileException instead of overwriting when the path already exists.
    return createNewRskFile(filePath);
  }

  /**
   * Returns a RskFileManager pointing to the passed file.
   * 
   * @param filePath
   * @return RskFileManager instance
   */
  public static RskFileManager open(String filePath) {
    // The order below matters: selectDBInfo runs its SQL through the QueryRunner alone, so it
    // works before any DAO exists; useSailfish must be set before initializeAllDaos, which picks
    // the data, wave and sample DAO classes from it; collectAllDaos must follow initializeAllDaos
    // or it would add nulls; setOffsetFromUtc needs settingDao.
    ConnectionProvider connectionProvider = getConnectionProvider(filePath);
    RskFileManager rsk = new RskFileManager(connectionProvider);
    // Registering before the DAOs are built means any DAO can reach this manager through the
    // shared provider.
    connectionProvider.setDaoManager(rsk);
    // Files whose stored version is later than 3.1.0 get the Sailfish DAOs; otherwise
    // isIndexedBased becomes true and the indexed DataDao, DataWaveDao and SampleDao are used.
    rsk.useSailfish(rsk.selectDBInfo().getVersion().isLaterThan(DBVersion.V_3_1_0));
    rsk.initializeAllDaos();
    rsk.collectAllDaos();
    rsk.setOffsetFromUtc();
    return rsk;
  }

  /**
   * Only stores the provider; every DAO field stays null until initializeAllDaos runs.
   */
  public RskFileManager(ConnectionProvider connectionProvider) {
    this.connectionProvider = connectionProvider;
  }

  public RskFileManager(ConnectionProvider connectionProvider, IDBVersion dbVersion) {
    this.connectionProvider = connectionProvider;
  }

  /**
   * Unlike open and createRskFile, this does not register itself with the provider or build any
   * DAO.
   */
  protected RskFileManager(String datasource) {
    this(new ConnectionProvider(datasource));
  }

  /**
   * Checks only for an existing path; directories count as existing because File.exists is true
   * for them.
   */
  private static void assertFileIsNew(String filePath) {
    File file = new File(filePath);
    if (file.exists()) {
      throw new RskFileException("Trying to create new file where one exists: " + filePath);
    }
  }

  private static RskFileManager createNewRskFile(String filePath) {
    assertFileIsNew(filePath);
    return createRskFile(filePath);
  }

  /**
   * useSailfish keeps its default of true here, so a newly created file always gets the Sailfish
   * DAO variants. collectAllDaos must come before createAllTables, which walks the collected list.
   */
  private static RskFileManager createRskFile(String filePath) {
    ConnectionProvider connectionProvider = getConnectionProvider(filePath);
    RskFileManager rsk = new RskFileManager(connectionProvider);
    connectionProvider.setDaoManager(rsk);
    rsk.initializeAllDaos();
    rsk.collectAllDaos();
    // Table creation follows the order in which collectAllDaos adds the DAOs.
    rsk.createAllTables();
    return rsk;
  }

  /**
   * Creates the connection provider for the given data source.
   * 
   * @param datasource
   * @return
   */
  protected static ConnectionProvider getConnectionProvider(String datasource) {
    // Shared by open and createRskFile so both wrap the path the same way.
    return new ConnectionProvider(datasource);
  }

  /**
   * Filled by collectAllDaos and walked by createAllTables, isValid and validateSchema; markerDao
   * and the sample DAOs are never added, so those three methods do not reach them.
   */
  private List<RskDao> allDaos = new ArrayList<>();

  private AppSettingDao appSettingDao;
  private BarometerDao barometerDao;
  private CalibrationDao calibrationDao;
  private CalibrationParosDao calibrationParosDao;
  private CalibrationPropertyDao calibrationPropertyDao;
  /**
   * Holds the CalibrationReferenceDao that serves every calibration source and Kw reference method
   * here; it is built around dataCalibrationReferenceDao.
   */
  private CalibrationReferenceDao calibrationSourceDao;
  private ChannelDao channelDao;
  private ChannelGroupDao channelGroupDao;
  private ChartViewDao chartViewDao;
  private CoefficientDao coefficientDao;
  private DataBreakDao dataBreakDao;
  private DataCalibrationReferenceDao dataCalibrationReferenceDao;
  /**
   * A DataDao or SailfishDataDao, chosen by isIndexedBased when initializeAllDaos runs.
   */
  private DataDao dataDao;
  private WaveBurstDao waveBurstDao;
  /**
   * A DataWaveDao or SailfishWaveDao; typed as WaveDao, so collectAllDaos casts it to RskDao.
   */
  private WaveDao dataWaveDao;
  protected DatasetDao datasetDao;
  protected DbInfoDao dbInfoDao;
  protected DeploymentDao deploymentDao;
  protected DownloadDao downloadDao;
  private EventDao eventDao;
  private InstrumentChannelDao instrumentChannelDao;
  protected InstrumentDao instrumentDao;
  private InstrumentSensorDao instrumentSensorDao;
  private IMarkerDao markerDao;
  private ModuleDao moduleDao;
  private SettingDao settingDao;
  private PowerDao powerDao;
  private RegionDao regionDao;
  /**
   * The sample DAO for the "data" table, taken from the sampleDaos cache at the end of
   * initializeAllDaos.
   */
  private ISampleDao sampleDao;
  private ScheduleDao scheduleDao;
  private SensorDao sensorDao;
  private StreamSettingDao streamSettingDao;
  private ThresholdDao thresholdDao;
  private ValveDao valveDao;

  private ConnectionProvider connectionProvider;
  /**
   * Loaded from the settings table by setOffsetFromUtc during open; files built by the create path
   * keep 0.0 until setOffsetFromUTC is called.
   */
  private double offsetFromUTC;
  /**
   * Negative means not loaded yet; getInstrumentId fills it from the first stored instrument and
   * initializeInstrument overwrites it with the instrument it inserts or finds.
   */
  private int instrumentId = -1;
  /**
   * Starts true, so new files use Sailfish DAOs; only open changes it, from the stored schema
   * version. It also picks the version written by insertDBInfo(type): 3.2.0 when true, 3.1.0 when
   * false.
   */
  private boolean useSailfish = true;
  /**
   * One sample DAO per table name; ConcurrentHashMap.computeIfAbsent builds each entry at most
   * once even when several threads ask for the same table.
   */
  private final Map<String, ISampleDao> sampleDaos = new ConcurrentHashMap<>();

  /**
   * Null until getSchemaVersion reads dbInfo; ensureBarometerSchema sets it back to null after
   * rewriting the stored version so the next read sees the new value.
   */
  private IDBVersion schemaVersion;

  /**
   * Cached channel groups; null when the cache is invalid and has to be reloaded from the DB.
   */
  private List<ChannelGroup> channelGroups;

  @Override
  public int addCalibrationReferenceData(List<ReferenceData> mensorData, int sourceId) {
    // Returns whatever count or id the DAO reports for the inserted reference rows.
    return dataCalibrationReferenceDao.add(mensorData, sourceId);
  }

  @Override
  public int addCalibrationSource(String source, int channelId) {
    return calibrationSourceDao.insertSource(source, channelId);
  }

  /**
   * Adds a channel group to the database and makes a channel group channel table entry for each instrument channel
   * of the group.
   * 
   * @param channelGroup
   *        the channel group to be added.
   * @return the channel group's id.
   */
  public int addChannelGroup(ChannelGroup channelGroup) {
    // The cache is dropped before the insert so the next getChannelGroups call reloads it from the
    // table, including the new group.
    channelGroups = null;
    String[] columns = { "label" };
    Object[] values = { channelGroup.getLabel() };
    // The generated row id becomes the group id that every channel link below refers to.
    int channelGroupID = channelGroupDao.insertIntoTable("channelGroup", columns, values);
    // Each instrument channel order is turned into an instrumentChannel id for the current
    // instrument, which getInstrumentId loads if needed; a group with orders [1, 3] gets two
    // channelGroupChannel rows, and an empty order list leaves only the group row.
    for (final Integer instrumentChannelOrder : channelGroup.getInstrumentChannelOrder()) {
      addChannelGroupChannel(channelGroupID, instrumentChannelDao.getInstrumentChannelId(getInstrumentId(),
          instrumentChannelOrder));
    }
    return channelGroupID;
  }

  /**
   * Files below 3.2.0 are rejected; from 3.2.0 on the barometer table is created, and a file below
   * 3.3.0 then has its stored version raised to 3.3.0. A 3.2.0 file therefore ends at 3.3.0, while
   * a 3.3.0 file only gets the table call.
   */
  @Override
  public void ensureBarometerSchema() {
    if (getSchemaVersion().isEarlierThan(com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion.V_3_2_0)) {
      throw new RskFileException("Barometer correction requires RSK schema 3.2.0 or later");
    }
    barometerDao.createTable();
    if (getSchemaVersion().isEarlierThan(com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion.V_3_3_0)) {
      // The UPDATE has no WHERE clause, so every dbInfo row gets the new version string.
      getQueryRunner().execute("UPDATE dbInfo SET version = ?",
          com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion.V_3_3_0.toString());
      // Clears the cached version so later checks read the 3.3.0 value just written instead of the
      // old 3.2.0.
      schemaVersion = null;
    }
  }

  @Override
  public int addBarometer(String serialId, String name, String sourceFile) {
    return barometerDao.insertBarometer(serialId, name, sourceFile);
  }

  @Override
  public void addBarometerData(int barometerId, long[] timestamps, double[] pressures) {
    barometerDao.insertBarometerData(barometerId, timestamps, pressures);
  }

  @Override
  public boolean hasBarometerData() {
    return barometerDao.hasBarometerData();
  }

  @Override
  public long[] getBarometerTimestamps(int barometerId) {
    return barometerDao.selectTimestamps(barometerId);
  }

  @Override
  public double[] getBarometerPressures(int barometerId) {
    return barometerDao.selectPressures(barometerId);
  }

  @Override
  public java.util.Map<Long, Double> getBarometerLookup() {
    return barometerDao.selectAllBarometerData();
  }

  @Override
  public String getBarometerSourceFile() {
    return barometerDao.selectSourceFile();
  }

  @Override
  public void clearBarometerData() {
    barometerDao.clearBarometerData();
  }

  @Override
  public void deleteChannel(int channelId) {
    channelDao.deleteChannel(channelId);
  }

  @Override
  public void deleteInstrumentChannelByChannel(int instrumentId, int channelId) {
    instrumentChannelDao.deleteByInstrumentAndChannel(instrumentId, channelId);
  }

  @Override
  public void deleteChannelGroup(int channelGroupId) {
    // Drops the cache so the deleted group no longer appears in getChannelGroups.
    channelGroups = null;
    channelGroupDao.deleteChannelGroup(channelGroupId);
  }

  @Override
  public int findChannelGroupIdByLabel(String label) {
    return channelGroupDao.findIdByLabel(label);
  }

  @Override
  public void deleteSchedule(final int scheduleId) {
    scheduleDao.deleteSchedule(scheduleId);
  }

  @Override
  public int findScheduleIdByLabel(int datasetId, String label) {
    return scheduleDao.findIdByLabel(datasetId, label);
  }

  @Override
  public void deleteSamplesByScheduleId(int scheduleId) {
    dataDao.deleteSamplesByScheduleId(scheduleId);
  }

  @Override
  public void deleteDataColumn(int channelOrder) {
    dataDao.deleteDataColumn(channelOrder);
  }

  @Override
  public int addChannelGroup(String label) {
    // Drops the cache before saving so the next read includes the new group.
    channelGroups = null;
    return channelGroupDao.save(label);
  }

  @Override
  public int addChannelGroupChannel(int channelGroupId, int instrumentChannelId) {
    // Each link changes a group's channel list, so the cache is dropped here as well;
    // addChannelGroup(ChannelGroup) calls this once per channel.
    channelGroups = null;
    return channelGroupDao.saveChannelGroupChannel(channelGroupId, instrumentChannelId);
  }

  @Override
  public List<Integer> getChannelGroupIdsForChannel(final int instrumentChannelId) {
    return channelGroupDao.getChannelGroupIdsForChannel(instrumentChannelId);
  }

  /**
   * Adds the same column indices to both the data table and the wave table so the two stay in step
   * with the channel indices.
   */
  @Override
  public void addDataTableColumns(Integer[] indicies) {
    dataDao.addColumns(indicies);
    dataWaveDao.addColumns(indicies);
  }

  @Override
  public void addIrradianceCalibrationChannels(final int datasetId,
      final List<Integer> channelIndicies) {
    calibrationPropertyDao.addIrradianceCalibrationChannels(datasetId, channelIndicies);
  }

  @Override
  public int addModule(int instrumentId, com.jalrivio.ruskin.data.sensors.Module module) {
    return moduleDao.add(instrumentId, module);
  }

  @Override
  public void addPcalKwReferences(List<KwReference> kwReference) {
    calibrationSourceDao.addKwReferences(kwReference);
  }

  @Override
  public int addPcalSources(List<PcalSource> pcalSources) {
    return calibrationSourceDao.add(pcalSources);
  }

  @Override
  public void changeDbType(final DBType oldType, final DBType newType) {
    dbInfoDao.changeDbType(oldType, newType);
  }

  @Override
  public void cleanupRegions() {
    regionDao.cleanupRegions();
  }

  @Override
  public void clearCalibrations() {
    calibrationDao.clearAll();
  }

  /**
   * Removes the dataset's samples, wave samples and events; the data break and wave burst clear
   * calls take no dataset id.
   */
  @Override
  public void clearDataTables(int datasetId) {
    dataBreakDao.clear();
    dataDao.clear(datasetId);
    dataWaveDao.clear(datasetId);
    eventDao.clear(datasetId);
    waveBurstDao.clear();
  }

  @Override
  public void close() {
    // The flag is set before the provider closes, and because the field is volatile,
    // isConnectionOpen on another thread sees the change.
    closed = true;
    connectionProvider.close();
  }

  @Override
  public void convertGeoData(int dataSetId) {
  }

  @Override
  public int countActualNumberOfDownloadParts(int datasetId) {
    return downloadDao.countActualNumberOfDownloadParts(datasetId);
  }

  @Override
  public Map<String, Integer> getLastChunkOffsetPerSchedule(final int datasetId, final DownloadDatasetType type) {
    return downloadDao.getLastChunkOffset(datasetId, type);
  }

  @Override
  public int countDownloadedDataChunks(int datasetId) {
    // Counts only chunks of type DATA; countDownloadedEventChunks counts the EVENTS type through
    // the same DAO call.
    return downloadDao.countDownloadChunks(datasetId, DownloadDatasetType.DATA);
  }

  @Override
  public int countDownloadedEventChunks(int datasetId) {
    return downloadDao.countDownloadChunks(datasetId, DownloadDatasetType.EVENTS);
  }

  @Override
  public int countNumberOfDownloadParts(int datasetId) {
    return downloadDao.countActualNumberOfDownloadParts(datasetId);
  }

  @Override
  public long countSampleData(int datasetId) {
    return dataDao.countSampleData(datasetId);
  }

  @Override
  public void createATMPressureAnnotations(final int datasetId, final List<Event> events) {
    regionDao.createAtmPressureAnnotation(datasetId, events);
  }

  @Override
  public void createCalibrationSourceTables() {
  }

  @Override
  public void createMissingTables(final int[] storedChannelIndices, final int[] recordedMeasuredChannelIndices) {
  }

  @Override
  public void createProfileAnnotations(final int datasetId, List<Event> events) {
    regionDao.createProfileAnotations(datasetId, events);
  }

  @Override
  public void deleteRegions(final List<Region> regions) {
    regionDao.delete(regions);
  }

  @Override
  public int[] determineChannelsInDataTable() {
    return dataDao.determineChannelsInDataTable();
  }

  public Integer[] determineChannelsInDataTableBoxed() {
    // Boxes the primitive result into the Integer[] form that addDataTableColumns takes; for
    // example, [1, 2, 5] becomes Integer[]{1, 2, 5}.
    return Arrays.stream(determineChannelsInDataTable()).boxed().toArray(Integer[]::new);
  }

  @Override
  public void dropCalibrationTables(int datasetId) {
    calibrationDao.clearAllFactoryTables();
  }

  @Override
  public void export(final String targetFileName, final int datasetId, long offsetStart, long offsetEnd,
      final boolean copyDownload)
      throws SQLException {
    // Passes this manager to the exporter together with the dataset, offset range and download
    // flag.
    RskFileExporter.export(this, targetFileName, datasetId, offsetStart, offsetEnd,
        copyDownload);
  }

  @Override
  public void exportSkinny(String fullFilePath) throws SQLException {
    // Always fails here; exportSkinnyDbVersion3 is the export this class carries out.
    throw new UnsupportedOperationException("Attempt to export legacy skinny from RSK file.");
  }

  @Override
  public void exportSkinnyDbVersion3(String fullFilePath) throws SQLException {
    // ATTACH is per SQLite connection, so the attach, the copies and the detach all run on the
    // single connection opened below, which try-with-resources closes at the end.
    QueryRunner runner = getQueryRunner();
    try (Connection connection = connectionProvider.getConnection()) {
      // Attach to the target db and then populate all necessary tables from main to target
      runner.executeDirect(connection,
          "ATTACH DATABASE \"" + String.valueOf(fullFilePath).replace("\"", "\"\"") + "\" AS targetDb;");

      int result = runner.executeDirect(connection, "BEGIN transaction");
      if (result == -1) {
        // A transaction is already open: end it and start a new one
        runner.executeDirect(connection, "END transaction");
        runner.executeDirect(connection, "BEGIN transaction");
      }

      // The dataset copy is committed before the download copy begins, so a failure in the second
      // copy leaves the dataset rows in the target.
      runner.executeDirect(connection, "INSERT INTO targetDb.dataset SELECT * from dataset");
      runner.executeDirect(connection, "END transaction");
      runner.executeDirect(connection, "BEGIN transaction");

      runner.executeDirect(connection, "INSERT INTO targetDb.download SELECT * from download");
      runner.executeDirect(connection, "END transaction");
      // Detaches on the same connection before try-with-resources closes it.
      runner.executeDirect(connection, "DETACH targetDb;");
    }
  }

  /**
   * Copies this file's tables into the attached target. Dataset, schedules, data, events and
   * regions are limited to the dataset, and data, events and regions also to the offset range;
   * copyDownload is handed to the download copy, and the remaining DAOs copy their tables with no
   * arguments.
   */
  public void exportToAttachedDb(final int datasetId, final long offsetStart, final long offsetEnd,
      final boolean copyDownload) {
    datasetDao.exportToAttachedDb(datasetId);
    instrumentDao.exportToAttachedDb();
    channelDao.exportToAttachedDb();
    calibrationDao.exportToAttachedDb();
    coefficientDao.exportToAttachedDb();
    instrumentChannelDao.exportToAttachedDb();
    channelGroupDao.exportToAttahedDb();
    // The schedule copy receives the ids that dataDao.getActiveScheduleIds returns for the same
    // offset range used by the data copy.
    scheduleDao.exportToAttachedDb(datasetId, dataDao.getActiveScheduleIds(offsetStart, offsetEnd));
    dataDao.exportToAttachedDb(datasetId, offsetStart, offsetEnd);
    downloadDao.exportToAttachedDb(copyDownload);
    eventDao.exportToAttachedDb(datasetId, offsetStart, offsetEnd);
    regionDao.exportToAttachedDb(datasetId, offsetStart, offsetEnd);
    appSettingDao.exportToAttachedDb();
    deploymentDao.exportToAttachedDb();
    moduleDao.exportToAttachedDb();
    powerDao.exportToAttachedDb();
    settingDao.exportToAttachedDb();
    thresholdDao.exportToAttachedDb();
  }

  @Override
  public void fixEventsIndexOffByOneProblem(int dataSetId) {
    eventDao.fixIndexOffByOneProblem(dataSetId);
  }

  @Override
  public IAnnotationDao getAnnotationManager() {
    // Builds a new RegionDao on the shared provider for each call rather than returning the
    // regionDao field.
    return new RegionDao(connectionProvider);
  }

  @Override
  public ICalibrationDao getCalibrationDao() {
    // Also builds a new DAO per call instead of returning the calibrationDao field.
    return new CalibrationDao(connectionProvider);
  }

  @Override
  public CalibrationFileManager getCalibrationFileManager() {
    // This object is itself the calibration file manager.
    return this;
  }

  @Override
  public List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, int channelId, long start, long end) {
    return dataCalibrationReferenceDao.getData(source, channelId, start, end);
  }

  @Override
  public List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, double offset, long start,
      long end) {
    return dataCalibrationReferenceDao.getData(source, offset, start, end);
  }

  @Override
  public List<ReferenceData> getCalibrationReferenceData(com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource source, long start,
      long end) {
    return dataCalibrationReferenceDao.getData(source, start, end);
  }

  /**
   * This overload takes the CalibrationSource type from the calibration package, while the three
   * above take the type from the pcal package.
   */
  @Override
  public List<ReferenceData> getCalibrationReferenceData(com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource source) {
    return dataCalibrationReferenceDao.getData(source);
  }

  @Override
  public ICalibrationSourceDao getCalibrationSourceDao() {
    // Returns the CalibrationReferenceDao held in calibrationSourceDao.
    return calibrationSourceDao;
  }

  @Override
  public int getCalibrationSourceID(String source) {
    return calibrationSourceDao.getId(source);
  }

  @Override
  public List<String> getCalibrationSourceTypes() {
    return calibrationSourceDao.getTypes();
  }

  @Override
  public List<com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource> getCalibrationSources() {
    return calibrationSourceDao.get();
  }

  public Channel getChannel(int id) {
    return channelDao.getChannel(id);
  }

  /**
   * Gets the id for a channel group from the channel group's label.
   * 
   * @param label
   *        the label of the channel group whose id is to be determined.
   * @return the id of channel group.
   */
  public Integer getChannelGroupId(String label) {
    return channelGroupDao.getId(label);
  }

  /**
   * Gets the label of the channel group from its id.
   * 
   * @param id
   *        the id of the channel group whose label is to be determined.
   * @return the label of the channel group as a string.
   */
  public String getChannelGroupLabel(int id) {
    return channelGroupDao.getLabel(id);
  }

  /**
   * Gets a list of channelGroup for this RSK.
   * 
   * @return the list of channel groups.
   */
  @Override
  public List<ChannelGroup> getChannelGroups() {
    // Reads the table only when the cache is null; afterwards each call returns the same list
    // instance until a channel group method resets the field.
    if (Objects.isNull(channelGroups)) {
      channelGroups = channelGroupDao.getChannelGroups();
    }
    return channelGroups;
  }

  @Override
  public int getChannelId(String channelName) {
    return channelDao.getId(channelName);
  }

  @Override
  public int getChannelIdByTypeKey(String typeKey) {
    return channelDao.getIdByTypeKey(typeKey);
  }

  @Override
  public IChartViewDao getChartViewDao() {
    return chartViewDao;
  }

  @Override
  public List<byte[]> getChunkDataForSchedule(final int datasetId, final int scheduleId) {
    return downloadDao.getChunkDataForSchedule(datasetId, scheduleId);
  }

  public ConnectionProvider getConnectionProvider() {
    return connectionProvider;
  }

  @Override
  public DaoManager getDaoManager() {
    // Returns the manager the provider holds, which open and createRskFile set to this instance.
    return connectionProvider.getDaoManager();
  }

  @Override
  public DataBreakDao getDataBreakDao() {
    return dataBreakDao;
  }

  @Override
  public DatasetDao getDatasetDao() {
    return datasetDao;
  }

  @Override
  public int getDatasetId(String datasetName) {
    return datasetDao.getDatasetId(datasetName);
  }

  @Override
  public int getDatasetIdByName(String label) {
    return datasetDao.getDatasetIdByName(label);
  }

  @Override
  public String getDatasource() {
    return connectionProvider.getDataSource();
  }

  @Override
  public DataStorageType getDataStorageType(int datasetId) {
    // Converts the stored storage value into the DataStorageType enum through DataStorageType.get.
    return DataStorageType.get(datasetDao.getDataStorage(datasetId));
  }

  public DbDeployment getDeployment(int id) {
    return deploymentDao.getDeployment(id);
  }

  @Override
  public int getDeploymentID() {
    // A "downloads" table gives 1; otherwise a "download" table gives the smallest datasetId in
    // it, raised to at least 1 (MIN 3 gives 3, MIN 0 gives 1); with neither table the result is
    // -1.
    return tableExists("downloads")
        ? 1
        : tableExists("download") ? Math.max(1, getQueryRunner().fetchScalar("SELECT MIN(datasetId) FROM download")) : -1;
  }

  @Override
  public int getDeploymentHash(int dataSetID) {
    return datasetDao.getDeploymentHash(dataSetID);
  }

  @Override
  public EventDao getEventDao() {
    return eventDao;
  }

  @Override
  public byte[] getFirstChunkBytes(int bytes, int datasetId, boolean easyParse) throws SQLException, IOException {
    return downloadDao.getFirstChunkBytes(bytes, datasetId, easyParse);
  }

  @Override
  public long getFirstEventTime(int dataSetId) {
    return eventDao.getEarliestTime(dataSetId);
  }

  @Override
  public long getFirstSampleTime(int datasetId) {
    return dataDao.getFirstSampleTime(datasetId);
  }

  @Override
  public java.lang.String getGeoLocationJsonData(int datasetId) {
    return regionDao.getGeoLocationJsonData(datasetId);
  }

  public InstrumentChannelDao getInstrumentChannelDao() {
    return instrumentChannelDao;
  }

  @Override
  public int getInstrumentChannelId(final int instrumentId, final int channelOrder) {
    return instrumentChannelDao.getInstrumentChannelId(instrumentId, channelOrder);
  }

  @Override
  public int getInstrumentId() {
    // A negative cached id triggers a read of the first instrument; if that read also returns a
    // negative value, the lookup repeats on every call.
    if (instrumentId < 0) {
      instrumentId = instrumentDao.getFirstInstrumentId();
    }
    return instrumentId;
  }

  @Override
  public List<Integer> getIrradianceCalibrationChannelIndicies(final int datasetId) {
    return calibrationPropertyDao.getIrradianceCalibrationChannelIndicies(datasetId);
  }

  @Override
  public List<KwReference> getKwReferences() {
    return calibrationSourceDao.getKwReferences();
  }

  @Override
  public long getLastEventTime(int dataSetID) {
    return eventDao.getLatestTime(dataSetID);
  }

  @Override
  public long getLastSampleTime(int datasetId) {
    return dataDao.getLastSampleTime(datasetId);
  }

  @Override
  public IMarkerDao getMarkerDao() {
    return markerDao;
  }

  public com.jalrivio.ruskin.data.sensors.Module getModule(int instrumentId) {
    return moduleDao.select(instrumentId);
  }

  @Override
  public int getNumberOfDownloadBytes(final int datasetID, final String scheduleLabel, final DownloadDatasetType type) {
    return downloadDao.getNumberOfDownloadBytes(datasetID, scheduleLabel, type);
  }

  @Override
  public Map<Integer, Integer> getNumberOfDataBytes(final int datasetId) {
    return downloadDao.getNumberOfDataBytes(datasetId);
  }

  @Override
  public double getOffsetFromUTC() {
    // Holds whatever setOffsetFromUtc loaded or setOffsetFromUTC last stored.
    return offsetFromUTC;
  }

  @Override
  public List<PcalSource> getPcalSources() {
    return calibrationSourceDao.getPcalSources();
  }

  @Override
  public QueryRunner getQueryRunner() {
    // Each call builds a new QueryRunner over the file's datasource path, so nothing is shared
    // between callers through it.
    return new QueryRunner(getDatasource());
  }

  @Override
  public RegionDao getRegionDao() {
    return regionDao;
  }

  @Override
  public Sample getSample(final int index) {
    return sampleDao.getSampleById(1, index);
  }

  @Override
  public long getSampleCount(final int datasetId) {
    return sampleDao.getFullSampleCount(datasetId);
  }

  @Override
  public ISampleDao getSampleDao() {
    return sampleDao;
  }

  @Override
  public ISampleDao getSampleDao(boolean useBurst, String dataTable) {
    // The DAO is chosen by table name alone, through the same cache as getSampleManager.
    return getSampleDao(dataTable);
  }

  /**
   * Reloads the cached channel indices of all sample DAOs.
   */
  @Override
  public void reloadSampleChannelIndices() {
    // Only sample DAOs already created in the cache are reloaded; tables not yet requested build
    // their indices when first created.
    sampleDaos.values().forEach(ISampleDao::reloadChannelIndices);
  }

  @Override
  public ISampleDao getSampleManager(final String table) {
    return getSampleDao(table);
  }

  @Override
  public IDBVersion getSchemaVersion() {
    // Loaded once from dbInfo and then reused until ensureBarometerSchema clears it.
    if (Objects.isNull(schemaVersion)) {
      schemaVersion = dbInfoDao.getSchemaVersion();
    }
    return schemaVersion;
  }

  public String getDbType() {
    return dbInfoDao.getDbType();
  }

  public StreamSettings getStreamSettings(int datasetId) {
    return streamSettingDao.getStreamSettings(datasetId);
  }

  @Override
  public long getTimeOfDownload(final int datasetId){
    final Dataset dataset = retrieveDataset(datasetId);
    // Returns 0 when the dataset id has no row.
    return dataset == null ? 0 : dataset.getTimeOfDownload();
  }

  @Override
  public int getTotalDownloadBytes(final int datasetId) {
    return downloadDao.getTotalDownloadBytes(datasetId);
  }

  @Override
  public long getWaveBurstEndTimestamp(final long startTimestamp) {
    return waveBurstDao.getWaveBurstEndTimestamp(startTimestamp);
  }

  @Override
  public List<Channel> getWeatherChannels() {
    return channelDao.getWeatherChannels();
  }

  @Override
  public boolean hasAnnotationType(final int datasetId, final AnnotationType type) {
    return regionDao.hasAnnotationType(datasetId, type);
  }

  @Override
  public boolean hasDataInDownloadsTable(final int datasetId) {
    return downloadDao.hasDataInDownloadTable(datasetId);
  }

  @Override
  public int initializeDataset(String datasetName) {
    return datasetDao.save(datasetName);
  }

  /**
   * Adds a dataset to the database.
   * 
   * @param datasetName
   *        is the name of the dataset to add
   * @param deploymentHash
   *        is the hashcode of the deployment from the instrument
   * @return the datasetId of the newly added dataset as an int
   */
  public int initializeDataset(String datasetName, int deploymentHash) {
    return datasetDao.save(datasetName, deploymentHash);
  }

  @Override
  public Map<String, Integer> initializeDatasets(List<com.jalrivio.ruskin.data.gen4.Dataset> deployments) {
    // Maps each label to its dataset id: an existing dataset (id above 0) is reused, otherwise a
    // new one is saved. With "A" stored as id 4 and "B" absent, the result is {A=4, B=the new id}.
    // The map is a HashMap, so it keeps no input order.
    Map<String, Integer> datasetKeys = new HashMap<>();
    for (com.jalrivio.ruskin.data.gen4.Dataset dataset : deployments) {
      int existingId = datasetDao.getDatasetId(dataset.getLabel());
      int datasetId = existingId > 0 ? existingId : datasetDao.save(dataset.getLabel());
      datasetKeys.put(dataset.getLabel(), datasetId);
    }
    return datasetKeys;
  }

  @Override
  public int initializeInstrument(int deploymentID, Instrument instrument) {
    // Instruments are matched by serial; the dataset link below is made whether the instrument was
    // inserted or found.
    Instrument existing = selectInstrument(instrument.getSerial());
    if (existing == null) {
      // Also updates the cached instrumentId, so later getInstrumentId calls return this
      // instrument rather than the first one stored.
      instrumentId = insertInstrument(instrument);
    } else {
      instrumentId = existing.getId();
      LOG.warn(String.format("Instrument %d already exists.", instrument.getSerial()));
    }
    datasetDao.linkInstrument(deploymentID, instrumentId);
    return instrumentId;
  }

  @Override
  public int insertBurstSampleData(final int datasetId, final int scheduleId, final Set<Sample> sampleSet,
      final int[] channelIndices) {
    return dataWaveDao.insertSamples(datasetId, scheduleId, sampleSet, channelIndices);
  }

  @Override
  public int insertCalibration(int instrumentId, Calibration calibration) {
    return calibrationDao.insert(instrumentId, calibration);
  }

  @Override
  public void insertCalibrationProperties(Map<String, String> calibrationProperties) {
    calibrationPropertyDao.insert(calibrationProperties);
  }

  @Override
  public int insertChannel(Channel channel) {
    // The data and wave tables get a column for the channel's order before the channel row is
    // inserted; a channel of order 7 adds column index 7 to both tables.
    Integer[] indicies = { channel.getChannelOrder() };
    dataDao.addColumns(indicies);
    dataWaveDao.addColumns(indicies);
    return channelDao.insert(channel);
  }

  @Override
  public int insertChannelGroup(ChannelGroup channelGroup) {
    // Goes through addChannelGroup, so the channel group cache is reset and the group's channel
    // links are written too.
    return addChannelGroup(channelGroup);
  }

  @Override
  public void insertChannelGroups(List<ChannelGroup> channelGroups) {
    // Inserts the groups one at a time, each with its own id and channel links.
    for (ChannelGroup channelGroup : channelGroups) {
      insertChannelGroup(channelGroup);
    }
  }

  @Override
  public void insertDBInfo(String type) {
    // Stamps 3.2.0 in Sailfish mode and 3.1.0 otherwise, so the version written here decides,
    // through the isLaterThan(V_3_1_0) check in open, which DAO variants a later open of this file
    // chooses.
    insertDBInfo(type, useSailfish ? DBVersion.V_3_2_0 : DBVersion.V_3_1_0);
  }

  @Override
  public void insertDBInfo(DBType type) {
    insertDBInfo(type, useSailfish ? DBVersion.V_3_2_0 : DBVersion.V_3_1_0);
  }

  @Override
  public int insertDBInfo(String type, String version) {
    return dbInfoDao.insertDbInfo(type, version);
  }

  @Override
  public int insertDeploymentCalibration(final int deploymentId, final int instrumentId,
      final int channelId,
      final int calibrationId) {
    // Records the calibration as the active one for the instrument channel; the caller gets the
    // calibrationId it passed in, unchanged.
    instrumentChannelDao.insertActiveCalibrationId(instrumentId, channelId, calibrationId);
    return calibrationId;
  }

  @Override
  public boolean insertDownloadDataPart(ChunkData chunk) {
    // Only TypedDataChunk instances reach the download table; any other ChunkData returns false
    // without writing.
    if (chunk instanceof TypedDataChunk) {
      return downloadDao.saveChunk((TypedDataChunk) chunk);
    } else {
      return false;
    }
  }

  @Override
  public void insertEpoch(final int datasetId, final long startTime, final long endTime) {
    datasetDao.insertEpoch(datasetId, startTime, endTime);
  }

  @Override
  public void insertErrors(final int dataSetID, final List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> errors) {
    eventDao.insertErrors(dataSetID, errors);
  }

  @Override
  public void insertEvents(int dataSetId, List<Event> events) {
    eventDao.insert(dataSetId, events);
  }

  @Override
  public int insertInstrumentChannel(int datasetId, int instrumentId, int moduleId, Channel channel) {
    return instrumentChannelDao.insertInstrumentChannel(datasetId, instrumentId,
        moduleId, channel);
  }

  @Override
  public int insertInstrumentSensor(final Sensor sensor) {
    return instrumentSensorDao.insert(sensor);
  }

  @Override
  public void insertParameters(final int datasetId, final Parameters parameters) {
    settingDao.save(datasetId, parameters);
  }

  @Override
  public void insertParosCalibration(final int datasetId, final ParosCalibration[] parosCalibrations,
      final int serialNumber) {
    calibrationParosDao.insert(datasetId, parosCalibrations, serialNumber);
  }

  @Override
  public int insertRangingChannel(int datasetId, int instrumentId, int channelId, int channelOrder,
      String name, float rangingGain,
      String availableGains) {
    return -1;
  }

  @Override
  public void insertRegion(final int datasetId, final Region region) {
    regionDao.insertRegion(datasetId, region);
  }

  @Override
  public int insertSampleData(final int datasetId, final int scheduleId, final SortedSet<Sample> sampleSet,
      final int[] channelIndices) {
    return dataDao.insertSamples(datasetId, scheduleId, sampleSet, channelIndices);
  }

  @Override
  public int insertSchedule(final int datasetId, final int instrumentId, Schedule schedule) {
    return scheduleDao.addSchedule(datasetId, instrumentId, schedule);
  }

  @Override
  public int insertSchedule(final int datasetId, final int instrumentId, final String label) {
    return scheduleDao.addSchedule(datasetId, instrumentId, label);
  }

  @Override
  public void insertSchedules(final int datasetId, final int instrumentId, final List<Schedule> schedules) {
    for (Schedule schedule : schedules) {
      insertSchedule(datasetId, instrumentId, schedule);
    }
  }

  @Override
  public void insertStreamSettings(final StreamSettings streamSettings) {
    streamSettingDao.save(streamSettings);
  }

  @Override
  public int insertUVAntifoulingParameters(final int datasetId, RSKUVParameters params) {
    return scheduleDao.insertUvSchedule(datasetId, params);
  }

  @Override
  public void insertWaveBursts(List<WaveBurst> waveBursts) {
    waveBurstDao.save(waveBursts);
  }

  @Override
  public int insertValve(final RSKValve valve) {
    return valveDao.insert(valve);
  }

  @Override
  public boolean isConnectionOpen() {
    // Reflects only whether close() has been called on this manager.
    return !closed;
  }

  @Override
  public boolean isEasyParse() {
    // Uses selectDBInfo, so while exactly one processing row exists its type decides the answer; a
    // null result gives false.
    DBInfo dbInfo = selectDBInfo();

    if (dbInfo != null && (dbInfo.getType().isEPDesktop() || dbInfo.getType().isEasyParse())) {
      return true;
    } else {
      return false;
    }

  }

  @Override
  public boolean isEasyParseReProcessing() {
    return dbInfoDao.isEasyParseProcessing();
  }

  @Override
  public boolean isGen4InstrumentDataset(int datasetId) {
    return downloadDao.isGen4InstrumentDataset(datasetId);
  }

  @Override
  public boolean isMultiSchedule() {
    // Every file handled by this manager is treated as multi-schedule.
    return true;
  }

  @Override
  public boolean isPressureCorrectionCreationRequired(final int datasetId) {
    // Creation is needed only when the dataset has A0A events and no ATMOSPHERE region exists over
    // the full time range; with events present and no region the answer is true, and once a region
    // is stored it becomes false.
    List<Event> events = selectA0AEvents(datasetId);

    if (!events.isEmpty()) {
      if (retrieveRegions(datasetId, RegionType.ATMOSPHERE, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isProcessingRequiredForRinkoTemperatureFix(int datasetId, int instrumentId) {
    return false;
  }

  @Override
  public boolean isProfileCreationRequired(final int datasetId) {
    // As for pressure corrections: only while no profile region was made from the events yet
    return !selectProfileEvents(datasetId).isEmpty()
        && retrieveRegions(datasetId, RegionType.PROFILE, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE).isEmpty();
  }

  /**
   * Gathers every collected DAO whose isValid is false, logs their simple class names, and returns
   * true only when that list is empty.
   */
  public boolean isValid() {
    List<RskDao> invalidDaos = allDaos.stream().filter(d -> !d.isValid()).collect(Collectors.toList());
    LOG.error(String.format("Invalid DAOs: %s", invalidDaos.stream().map(d -> d.getClass().getSimpleName()).collect(Collectors.joining(","))));
    return invalidDaos.isEmpty();
  }

  @Override
  public void markForReprocessing() {
    // Appends a processing-type dbInfo row stamped with the version that matches useSailfish;
    // while it is the only such row, selectDBInfo returns it instead of the latest row.
    insertDBInfo(DBType.PROCESSING.getName());
  }

  @Override
  public void prepareLegacyFilesForProfiles() {
  }

  @Override
  public void removeDBInfo(String name) {
    dbInfoDao.removeDbInfo(name);
  }

  @Override
  public void removeEvent(Event event) {
    eventDao.removeEvent(event);
  }

  @Override
  public void removeEvents(int datasetId, int[] eventTypes) {
    eventDao.removeEvents(datasetId, eventTypes);
  }

  @Override
  public void removeRegions(final int datasetId, final Set<RegionType> regionTypes) {
    regionDao.removeRegions(datasetId, regionTypes);
  }

  @Override
  public List<CastRegion> retrieveCastRegions(int id) {
    return regionDao.retrieveCastRegions(id);
  }

  @Override
  public List<CastRegion> retrieveCastRegions(final int datasetId, final long startTimeStamp, final long endTimeStamp) {
    return regionDao.retrieveCastRegions(datasetId, startTimeStamp, endTimeStamp);
  }

  public Dataset retrieveDataset(int datasetId) {
    return datasetDao.getDataset(datasetId);
  }

  @Override
  public String retrieveDatasetComment(int datasetId) {
    return datasetDao.getComment(datasetId);
  }

  @Override
  public List<ProfileRegion> retrieveProfileRegions(int datasetId, long start, long end) {
    return regionDao.retrieveProfileRegions(datasetId, start, end);
  }

  @Override
  public Set<Annotation> retrieveAnnotations(int datasetId, AnnotationType type, long start, long end) {
    return regionDao.retrieveAnnotations(datasetId, type, start, end);
  }

  @Override
  public List<Region> retrieveRegions(int datasetId, RegionType type, long min, long max) {
    return regionDao.retrieveRegions(datasetId, type, min, max);
  }

  @Override
  public void saveAnnotation(int dataSetId, Annotation annotation) {
    regionDao.saveAnnotation(dataSetId, annotation);
  }

  @Override
  public boolean saveChunk(TypedDataChunk chunk) {
    return downloadDao.saveChunk(chunk);
  }

  @Override
  public boolean saveChunk(TypedDataChunk chunk, int deploymentId) {
    // The deployment id is not passed on; the chunk is saved exactly as in the one-argument
    // overload.
    return downloadDao.saveChunk(chunk);
  }

  @Override
  public boolean saveChunks(List<TypedDataChunk> chunks) {
    return downloadDao.saveChunks(chunks);
  }

  @Override
  public int saveDeployment(DbDeployment deployment) {
    return deploymentDao.insert(deployment);
  }

  @Override
  public void savePower(Power power) {
    powerDao.save(power);
  }

  @Override
  public void saveRuskinVersion(int datasetId, final String ruskinVersion) {
    appSettingDao.saveRuskinVersion(datasetId, ruskinVersion);
  }

  @Override
  public void saveStreamSettings(final StreamSettings streamSettings) {
    streamSettingDao.save(streamSettings);
  }

  @Override
  public int saveThresholding(final int datasetId, final Threshold threshold) {
    return thresholdDao.insert(datasetId, threshold);
  }

  @Override
  public List<Event> selectA0AEvents(int dataSetID) {
    return eventDao.selectA0AEvents(dataSetID);
  }

  @Override
  public List<Sample> selectBurstSampleData(final int scheduleId, final int[] databaseSourceChannels, final long start,
      final long end) {
    return dataWaveDao.selectSampleData(scheduleId, databaseSourceChannels, start, end);
  }

  @Override
  public List<Sample> selectBurstSampleDataFromDataTable(int[] indices, long start, long end) {
    throw new UnsupportedOperationException("BurstData not scoped by datasetId is not supported in schema 3.0");
  }

  public List<ChunkData> selectCalibrationChunks(final int datasetId) {
    return downloadDao.selectCalibrationChunks(datasetId);
  }

  public Map<String, Integer> selectChannelOrdersByLabel() {
    return instrumentChannelDao.selectChannelOrdersByLabel();
  }

  public List<ChunkData> selectSensorChunks(int datasetId) {
    return downloadDao.selectSensorChunks(datasetId);
  }

  @Override
  public Map<String, String> selectCalibrationProperties() {
    return calibrationPropertyDao.getProperties();
  }

  @Override
  public List<Calibration> selectCalibrations(int serialId) {
    // Precondition: an instrument with this serial must be stored, because the lookup result is
    // dereferenced directly to get its id.
    return calibrationDao.selectCalibrations(instrumentDao.select(serialId).getId(), serialId);
  }

  @Override
  public ChunkData selectChunk(int chunkId) {
    return downloadDao.selectChunk(chunkId);
  }

  @Override
  public List<Integer> selectDataChunkIds(final int datasetId, final int scheduleId) {
    return downloadDao.selectDataChunkIds(datasetId, scheduleId);
  }

  @Override
  public List<Sample> selectDataSamples(int[] channelOrders, long start, int sampleCount) {
    return dataDao.selectDataSamples(channelOrders, start, sampleCount);
  }

  @Override
  public List<Integer> selectDataScheduleIds(final int datasetId) {
    return downloadDao.selectDataScheduleIds(datasetId);
  }

  @Override
  public Long selectDatasetSampleCount(int datasetId) {
    return dataDao.countSampleData(datasetId);
  }

  @Override
  public DBInfo selectDBInfo() {
    // Reading the type is guarded so a row whose type cannot be read still yields a DBInfo with
    // its version set.
    RowMapper<DBInfo> converter = rs -> {
      DBInfo dbInfo = new DBInfo();

      try {
        dbInfo.setType(DBType.toTypeFromString(rs.getString("type")));
      } catch (SQLException e) {
        // Type is left unset when it cannot be read
      }

      dbInfo.setVersion(DBVersion.getDBVersion(rs.getString("version")));

      return dbInfo;
    };

    // Works without any DAO, which lets open call it before the DAOs exist. When exactly one
    // processing row exists, that row wins; otherwise the highest ROWID, the most recently
    // inserted row, is used.
    return isProcessingRequired() ? readProcessingDBInfo() : getQueryRunner().fetchFirst(converter, "SELECT * from dbInfo ORDER by ROWID DESC LIMIT 1 ");
  }

  @Override
  public Deployment selectDeploymentAndInstrument(final int datasetId) {
    return datasetDao.selectDeploymentAndInstrument(datasetId);
  }

  @Override
  public java.lang.Integer[] selectDeploymentCalibration(int instrumentId) {
    return instrumentChannelDao.selectActiveCalibrationIds(instrumentId);
  }

  @Override
  public List<TypedDataChunk> selectDownloadChunks(int datasetId, int scheduleId, DownloadDatasetType type, int offset,
      int maxOffset) {
    return downloadDao.selectDownloadChunks(datasetId, scheduleId, type, offset, maxOffset);
  }

  @Override
  public ChunkData selectDownloadDataChunk(int datasetId, int partNumber) {
    // Looks up the chunk by part number within the DATA type only; selectDownloadedEventChunk does
    // the same for EVENTS.
    return downloadDao.selectDownloadChunk(datasetId, DownloadDatasetType.DATA, partNumber);
  }

  @Override
  public List<ChunkData> selectDownloadDataChunks(int datasetId, int fromOffset, int numberOfChunks) {
    return downloadDao.selectDownloadDataChunks(datasetId, fromOffset, numberOfChunks);
  }

  @Override
  public ChunkData selectDownloadedEventChunk(final int datasetId, final int offset) {
    return downloadDao.selectDownloadChunk(datasetId, DownloadDatasetType.EVENTS, offset);
  }

  @Override
  public List<ChunkData> selectDownloadEventChunks(int datasetId, int fromOffset, int numberOfChunks) {
    return downloadDao.selectDownloadEventChunks(datasetId, fromOffset, numberOfChunks);
  }

  public ChunkData selectDownloadHeader(int datasetId) {
    return downloadDao.selectDownloadHeader(datasetId);
  }

  @Override
  public List<Long> selectEpochs(final int datasetId) {
    return datasetDao.selectEpochs(datasetId);
  }

  @Override
  public List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> selectErrors(int dataSetID) {
    return eventDao.selectErrors(dataSetID);
  }

  @Override
  public List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> selectErrors(final int datasetId, final long start, final long end) {
    return eventDao.selectErrors(datasetId, start, end, Collections.emptyList(), 0L);
  }

  @Override
  public List<Integer> selectEventChunkIds(int datasetId, final int scheduleId) {
    return downloadDao.selectEventChunkIds(datasetId, scheduleId);
  }

  @Override
  public List<Event> selectEvents(int datasetId) {
    return eventDao.selectEvents(datasetId, Collections.emptyList());
  }

  @Override
  public List<Event> selectEvents(final int datasetId, final long start, final long end) {
    return eventDao.selectEvents(datasetId, start, end, Collections.emptyList());
  }

  @Override
  public List<Event> selectEvents(final int datasetId, final long start, final long end, int[] eventTypes) {
    return eventDao.selectEvents(datasetId, start, end, eventTypes, Collections.emptyList());
  }

  @Override
  public List<Integer> selectEventScheduleIds(final int datasetId) {
    return downloadDao.selectEventScheduleIds(datasetId);
  }

  @Override
  public Instrument selectInstrument(int serial) {
    return instrumentDao.select(serial);
  }

  @Override
  public List<Channel> selectInstrumentChannels(int datasetId, int instrumentId, int serialId) {
    // Precondition: an instrument must exist for this dataset and serial, since its id is read
    // from the lookup result directly.
    return instrumentChannelDao.selectChannels(instrumentDao.select(datasetId, serialId).getId(), serialId);
  }

  public List<Integer> selectLegacyDownloadChunkIds(final int datasetId) {
    return downloadDao.selectLegacyDownloadChunkIds(datasetId);
  }

  public ChunkData selectLegacyDownloadChunkData() {
    return downloadDao.selectLegacyDownloadData();
  }

  public ChunkData selectLegacyEventChunkData() {
    return downloadDao.selectLegacyDownloadEvents();
  }

  public ChunkData selectLegacyMetaChunkData() {
    return downloadDao.selectLegacyDownloadHeader();
  }

  @Override
  public List<Integer> selectMetaChunkIds(int datasetId, int scheduleId) {
    return downloadDao.selectMetaChunkIds(datasetId, scheduleId);
  }

  @Override
  public long selectNumberOfErrors(final int datasetId) {
    return eventDao.selectNumberOfErrors(datasetId);
  }

  @Override
  public long selectNumberOfEvents(final int datasetId) {
    return eventDao.selectNumberOfEvents(datasetId);
  }

  @Override
  public Parameters selectParameters() {
    // Reads the newest setting key first and then loads the parameters stored under it.
    return settingDao.select(settingDao.getLatestSettingKey());
  }

  @Override
  public ParosCalibration selectParosCalibration(final int sensorId) {
    return calibrationParosDao.get(sensorId);
  }

  @Override
  public int selectPartLength(int datasetId, int datasetPartNumber) {
    return downloadDao.selectPartLength(datasetId, datasetPartNumber);
  }

  @Override
  public List<Integer> selectPartLengths(final int datasetId) {
    return downloadDao.selectPartLengths(datasetId);
  }

  @Override
  public List<Integer> selectParts(final int datasetId) {
    return downloadDao.selectPartNumbers(datasetId);

  }

  @Override
  public List<Event> selectProfileEvents(int dataSetID) {
    return eventDao.selectProfileEvents(dataSetID);
  }

  @Override
  public List<RangingInfo> selectRangingInformation(int serialId, int datasetId) {
    // Precondition: the serial must belong to a stored instrument, whose id is read from
    // selectInstrument directly.
    return channelDao.select(selectInstrument(serialId).getId(), datasetId);
  }

  @Override
  public String selectRuskinVersion(final int datasetId) {
    return appSettingDao.selectRuskinVersion(datasetId);
  }

  @Override
  public List<Sample> selectSampleData(final int scheduleId, final int[] storedChannelIndicesIncludingWaves) {
    return dataDao.selectSampleData(scheduleId, storedChannelIndicesIncludingWaves);
  }

  @Override
  public List<Sample> selectSampleData(final int scheduleId, final int[] indices, final long startTimeStamp,
      final long endTimeStamp) {
    return dataDao.selectSampleData(scheduleId, indices, startTimeStamp, endTimeStamp);
  }

  @Override
  public List<Sample> selectSampleDataFromIndices(int[] indices, final long start, final long end) {
    return dataDao.selectSampleDataFromIndices(indices, start, end);
  }

  @Override
  public int selectSampleIndex(int datasetId, long timestamp) {
    return dataDao.selectSampleIndex(datasetId, timestamp);
  }

  @Override
  public long[] selectSampleTimestamps(long start, long end) {
    return dataDao.selectSampleTimestamps(start, end);
  }

  @Override
  public Schedule selectSchedule(int id) {
    // Returns a single schedule by row id; selectSchedules returns all schedules of a dataset.
    return scheduleDao.getSchedule(id);
  }

  public List<Integer> getScheduleIds() {
    return scheduleDao.getIds();
  }

  @Override
  public List<Schedule> selectSchedules(int datasetId) {
    return scheduleDao.getSchedules(datasetId);
  }

  @Override
  public Sensor selectSensor(int channelOrder) {
    // The instrument id is resolved through getInstrumentId(), which loads the first instrument if
    // it is not yet known.
    return sensorDao.select(getInstrumentId(), channelOrder);
  }

  @Override
  public List<Sensor> selectSensors() {
    return instrumentSensorDao.selectSensors();
  }

  @Override
  public Threshold selectThresholding(int datasetId) {
    return thresholdDao.select(datasetId);
  }

  @Override
  public List<Sample> selectTideSampleData(final int scheduleId, final int[] indices, final long start,
      final int records) {
    return dataDao.selectTideSampleData(scheduleId, indices, start, records);
  }

  @Override
  public RSKUVParameters selectUVAntifoulingParameters(final int datasetId) {
    return scheduleDao.selectUvAntifoulingParameters(datasetId);
  }

  @Override
  public RSKValve selectValve() {
    return valveDao.select();
  }

  @Override
  public List<Event> selectWaveEvents() {
    return eventDao.selectWaveEvents();
  }

  @Override
  public void setOffsetFromUTC(final double offset) {
    // Changes only the in-memory value; nothing is written to the settings table here.
    offsetFromUTC = offset;
  }

  public void setOffsetFromUtc() {
    // Called by open so the offset is ready before the manager is returned.
    offsetFromUTC = settingDao.loadOffsetFromUTC();
  }

  @Override
  public boolean tableExists(String string) {
    // Matches only objects of type 'table', so a view or index with the same name does not count;
    // when no row comes back, equalsIgnoreCase on a null result returns false.
    return string.equalsIgnoreCase(getQueryRunner().fetchFirst(RowMapper.STRING_CONVERTER, "SELECT name FROM sqlite_master WHERE type='table' AND name=?", string));
  }

  @Override
  public void updateCoreCoefficients(final IL2Calibration cal) {
    calibrationDao.updateCoreCoefficients(cal);
  }

  public int updateDbDeployment(DbDeployment deployment) {
    return deploymentDao.update(deployment);
  }

  @Override
  public int updateDeployment(final Deployment deployment) {
    return datasetDao.update(deployment);
  }

  @Override
  public void updateDeploymentCalibration(final int datasetId, final int newCalibrationId,
      final int oldCalibrationId) {
    instrumentChannelDao.updateActiveCalibrationId(datasetId, newCalibrationId, oldCalibrationId);
  }

  @Override
  public void updateDeploymentComment(final int datasetId, final String comment) {
    datasetDao.updateComment(comment, datasetId);
  }

  @Override
  public void updateDataset(final int datasetId, final String label) {
    datasetDao.updateDataset(datasetId, label);
  }

  @Override
  public void updateDeploymentSampleSize(long sampleSize) {
  }

  @Override
  public void updateInstrumentAltitude(int dataSetID, double height) {
  }

  @Override
  public void updateRegion(Region region) {
    regionDao.updateRegion(region);
  }

  @Override
  public void updateRuskinVersion(final int datasetId, final String currentRuskinVersion) {
    appSettingDao.saveRuskinVersion(datasetId, currentRuskinVersion);
  }

  @Override
  public int updateSampleDataMap(final List<Sample> samples, final int[] channelIndices) {
    return dataDao.updateSampleDataMap(samples, channelIndices);
  }

  @Override
  public int updateSampleDataMap(final List<Sample> samples, final int[] channelIndices, final int scheduleId) {
    return dataDao.updateSampleDataMap(samples, channelIndices, scheduleId);
  }

  @Override
  public int updateSampleDataMap(final List<Sample> samples, final List<Integer> channelIndexOrders) {
    return dataDao.updateSampleDataMap(samples, channelIndexOrders);
  }

  @Override
  public void validate() {
    // Runs the sample DAO check and then the chart view, marker and region validations in that
    // order.
    sampleDao.isValid();
    chartViewDao.validate();
    markerDao.validate();
    regionDao.validate();

  }

  @Override
  public void validate(IProgressMonitor monitor) {
    try {
      // An interrupt cancels the monitor and restores the thread's interrupt flag, so callers
      // further up the stack still see the interruption.
      sampleDao.validateData(false, monitor);
    } catch (InterruptedException e) {
      monitor.setCanceled(true);
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void validateSchema() {
    // Calls isValid on each collected DAO; unlike isValid() on this class, nothing is logged or
    // returned.
    allDaos.forEach(Dao::isValid);


  }

  @Override
  public boolean verifiedChunkWritten(TypedDataChunk chunk) {
    // Attempt to retrieve the data segment from the dataset
    if(selectDownloadDataChunk(String.join("/", chunk.getDatasetLabel(), chunk.getScheduleLabel()), chunk.getIndex())
        != null) {
      return true;
    }
    return false;
  }

  /**
   * Volatile so a close on one thread is seen by isConnectionOpen on another.
   */
  private volatile boolean closed;

  private ISampleDao getSampleDao(String table) {

    // The class is fixed when a table's DAO is first built: SampleDao for indexed files,
    // SailfishSampleDao otherwise, each sharing this manager's provider, scheduleDao and
    // dataBreakDao.
    if (isIndexedBased()) {
      return sampleDaos.computeIfAbsent(table, t -> new SampleDao(this, table, connectionProvider, scheduleDao, dataBreakDao));
    }

    return sampleDaos.computeIfAbsent(table, t -> new SailfishSampleDao(this, table, connectionProvider, scheduleDao, dataBreakDao));
  }

  private int insertDBInfo(String type, DBVersion version) {
    return dbInfoDao.insertDbInfo(type, version);
  }

  private int insertDBInfo(DBType type, DBVersion version) {
    return dbInfoDao.insertDbInfo(type, version);
  }

  private int insertInstrument(Instrument instrument) {
    return instrumentDao.insert(instrument);
  }

  /*
   * True when exactly one dbInfo row has the 'processing' type.
   */
  private boolean isProcessingRequired() {
    // True only for exactly one matching row: zero rows or two processing rows both give false.
    // SQLite's LIKE ignores ASCII case, so a 'Processing' row also matches.
    if (getQueryRunner().fetchScalar("Select count (*) from dbInfo where type like 'processing' ") ==1)
      return true;
    return false;
  }

  /*
   * Reads the dbInfo row that has the 'processing' type.
   */
  private DBInfo readProcessingDBInfo() {
    // Unlike the converter in selectDBInfo, a read failure here is wrapped in RskFileException
    // instead of leaving the type unset.
    RowMapper<DBInfo> converter = rs -> {
      DBInfo dbInfo = new DBInfo();

      try {
        dbInfo.setType(DBType.toTypeFromString(rs.getString("type")));
        dbInfo.setVersion(DBVersion.getDBVersion(rs.getString("version")));
        return dbInfo;
      } catch (SQLException e) {
        throw new RskFileException(e);
      }
    };

    // LIMIT 1 with no ORDER BY is enough here because the method runs only when
    // isProcessingRequired found exactly one such row.
    return getQueryRunner().fetchFirst(converter, "SELECT version, type from dbInfo where type like 'processing' LIMIT 1 ");
  }

  private ChunkData selectDownloadDataChunk(String datasetName, int partNumber) {
    // Resolves the dataset name to its id first, then fetches the chunk by part number within that
    // dataset.
    return downloadDao.getChunkData(datasetDao.getDatasetId(datasetName), partNumber);
  }

  private void useSailfish(boolean useSailfish) {
    // Only open calls this, before initializeAllDaos, so the DAO classes are chosen with the final
    // value.
    this.useSailfish = useSailfish;
  }

  /**
   * Must run after initializeAllDaos or it adds null entries. The list is never cleared, so a
   * second call adds every DAO twice and createAllTables would then run each DAO's table creation
   * twice.
   */
  protected void collectAllDaos() {
    allDaos.add(deploymentDao);
    allDaos.add(appSettingDao);
    allDaos.add(barometerDao);
    allDaos.add(calibrationDao);
    allDaos.add(calibrationParosDao);
    allDaos.add(calibrationPropertyDao);
    allDaos.add(calibrationSourceDao);
    allDaos.add(channelDao);
    allDaos.add(channelGroupDao);
    allDaos.add(chartViewDao);
    allDaos.add(coefficientDao);
    allDaos.add(dataBreakDao);
    // The cast is needed because the field is declared as WaveDao while the list holds RskDao.
    allDaos.add((RskDao) dataWaveDao);
    allDaos.add(dataCalibrationReferenceDao);
    allDaos.add(dataDao);
    allDaos.add(dbInfoDao);
    allDaos.add(datasetDao);
    allDaos.add(downloadDao);
    allDaos.add(eventDao);
    allDaos.add(instrumentChannelDao);
    allDaos.add(instrumentDao);
    allDaos.add(instrumentSensorDao);
    allDaos.add(moduleDao);
    allDaos.add(settingDao);
    allDaos.add(powerDao);
    allDaos.add(regionDao);
    allDaos.add(scheduleDao);
    allDaos.add(sensorDao);
    allDaos.add(streamSettingDao);
    allDaos.add(thresholdDao);
    allDaos.add(valveDao);
    allDaos.add(waveBurstDao);
  }

  protected void createAllTables() {
    // Each DAO creates its own tables, in the order collectAllDaos added them.
    allDaos.forEach(RskDao::createTable);
  }

  /**
   * Construction order follows the dependencies: dataCalibrationReferenceDao before
   * calibrationSourceDao, instrumentChannelDao before channelGroupDao and scheduleDao, eventDao
   * and regionDao before markerDao, and scheduleDao and dataBreakDao before the sample DAO that
   * captures them.
   */
  protected void initializeAllDaos() {
    deploymentDao = new DeploymentDao(connectionProvider);
    appSettingDao = new AppSettingDao(connectionProvider);
    barometerDao = new BarometerDao(connectionProvider);
    calibrationDao = new CalibrationDao(connectionProvider);
    calibrationParosDao = new CalibrationParosDao(connectionProvider);
    calibrationPropertyDao = new CalibrationPropertyDao(connectionProvider);
    dataCalibrationReferenceDao = new DataCalibrationReferenceDao(connectionProvider);
    calibrationSourceDao = new CalibrationReferenceDao(connectionProvider, dataCalibrationReferenceDao);
    channelDao = new ChannelDao(connectionProvider);
    instrumentChannelDao = new InstrumentChannelDao(connectionProvider);
    channelGroupDao = new ChannelGroupDao(connectionProvider, instrumentChannelDao);
    chartViewDao = new ChartViewDao(connectionProvider);
    coefficientDao = new CoefficientDao(connectionProvider);
    dataBreakDao = new DataBreakDao(connectionProvider);
    dbInfoDao = new DbInfoDao(connectionProvider);
    // isIndexedBased reads useSailfish, so open has to set that flag before this method runs.
    dataDao = isIndexedBased() ? new DataDao(connectionProvider) : new SailfishDataDao(connectionProvider);
    dataWaveDao = isIndexedBased() ? new DataWaveDao(connectionProvider) : new SailfishWaveDao(connectionProvider);
    datasetDao = new DatasetDao(connectionProvider);
    downloadDao = new DownloadDao(connectionProvider);
    eventDao = new EventDao(connectionProvider);
    instrumentDao = new InstrumentDao(connectionProvider);
    instrumentSensorDao = new InstrumentSensorDao(connectionProvider);
    moduleDao = new ModuleDao(connectionProvider);
    settingDao = new SettingDao(connectionProvider);
    powerDao = new PowerDao(connectionProvider);
    regionDao = new RegionDao(connectionProvider);
    scheduleDao = new ScheduleDao(connectionProvider, instrumentChannelDao);
    sensorDao = new SensorDao(connectionProvider);
    streamSettingDao = new StreamSettingDao(connectionProvider);
    thresholdDao = new ThresholdDao(connectionProvider);
    valveDao = new ValveDao(connectionProvider);
    waveBurstDao = new WaveBurstDao(connectionProvider);
    markerDao = new MarkerDao(connectionProvider, eventDao, regionDao);
    // Runs last because the sample DAO is built with scheduleDao and dataBreakDao. A later call to
    // this method still returns the "data" DAO already cached in sampleDaos, built with the
    // earlier DAOs.
    sampleDao = getSampleDao("data");
  }

  @Override
  public void purgeDbInfoTable() {
    dbInfoDao.clearTable();
  }


  public void dbOpen(){
    if (!isIndexedBased()){
    QueryRunner runner = getQueryRunner();
    runner.execute("PRAGMA temp_store = MEMORY;");
    runner.execute("PRAGMA foreign_keys = OFF;");
    }
  }

  public void dbReady() {
    if (!isIndexedBased()) {
      QueryRunner runner = getQueryRunner();
      runner.execute("PRAGMA temp_store = MEMORY;");
      runner.execute("PRAGMA foreign_keys = OFF;");
    }
  }

    @Override
    public boolean isIndexedBased(){
      // True only after open has read a stored version that is not later than 3.1.0; files made by
      // the create path keep useSailfish true and are never index-based.
      return !useSailfish;
    }

}
