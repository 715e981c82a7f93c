package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.database.sqlite.DaoManager;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.dao.DataBreakDao;
import com.jalrivio.ruskin.database.sqlite.dao.DatasetDao;
import com.jalrivio.ruskin.database.sqlite.dao.EventDao;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Hands out pooled connections to one SQLite file (the data source) and the DAOs working on it.
 * <p>
 * When a {@link DaoManager} is set (an {@code RskFileManager} sets itself), the DAOs are that
 * manager's. Otherwise this provider is the DAO manager of the file and builds the DAOs of the
 * older RSK schema itself, once each, on first use.
 */
public class ConnectionProvider implements DaoManager {

  private static final Logger LOG = Logger.getLogger(ConnectionProvider.class);

  private final String datasource;
  private final QueryRunner runner;

  private DaoManager daoManager;
  private RskFile rskFile;

  private AnnotationDao annotationDao;
  private CalibrationSourceDao calibrationSourceDao;
  private ChannelDao channelDao;
  private ChartViewDao chartViewDao;
  private DataBreakDao dataBreakDao;
  private DatasetDao datasetDao;
  private DeploymentsDao deploymentsDao;
  private EventDao eventDao;
  private MarkerDao markerDao;
  private SampleDao sampleDao;
  private StreamSettingsDao streamSettingsDao;
  private ValveDao valveDao;

  public ConnectionProvider(String datasource) {
    this.datasource = datasource;
    this.runner = new QueryRunner(datasource);
  }

  /**
   * Closes every pooled connection of the data source; a later {@link #getConnection()} opens a
   * new pool.
   */
  public void close() {
    ConnectionManager.remove(datasource);
  }

  /**
   * The returned connection is pooled and must be closed by the caller.
   */
  public final Connection getConnection() throws SQLException {
    return ConnectionManager.getConnection(datasource);
  }

  public final String getDataSource() {
    return datasource;
  }

  /**
   * @return the DAO manager set with {@link #setDaoManager(DaoManager)}, else this provider
   */
  public DaoManager getDaoManager() {
    // Never null: without a set manager, this provider is the manager.
    return daoManager == null ? this : daoManager;
  }

  public void setDaoManager(DaoManager daoManager) {
    this.daoManager = daoManager;
  }

  private boolean isDelegating() {
    // Setting this provider as its own manager does not count as delegating. Otherwise the getters
    // would call themselves without end.
    return daoManager != null && daoManager != this;
  }

  /**
   * @return the DAO manager when it is an RSK file, else the RSK file opened on the data source
   */
  public synchronized RskFile getRskFile() {
    // An RSK file manager is returned as is; the cached file is used only otherwise.
    if (daoManager instanceof RskFile file) {
      return file;
    }
    // The file is reopened when the cached one has closed its connection.
    if (rskFile == null || !rskFile.isConnectionOpen()) {
      rskFile = SQLiteDatasetManager.openExistingDatabaseForDataset(datasource);
    }
    return rskFile;
  }

  public final boolean isTableExists(String table) {
    // Null or empty names return false without opening a connection.
    if ((table == null) || table.isEmpty()) {
      return false;
    }
    // sqlite_master also lists indexes, views and triggers, so any of these with this name counts.
    // The name comparison is case-sensitive, unlike the column checks.
    return runner.fetchScalar("SELECT COUNT(*) FROM sqlite_master WHERE name = ?", table) > 0;
  }

  public final boolean isFieldExists(String table, String field) {
    if (!isTableExists(table)) {
      return false;
    }
    // Column names are compared as SQLite does, without regard to case.
    return columnInfo(table).stream().anyMatch(c -> c.name.equalsIgnoreCase(field));
  }

  /**
   * @return whether {@code key} is a column of the primary key of {@code table}
   */
  public final boolean isKey(String table, String key) {
    if (!isTableExists(table)) {
      return false;
    }
    return columnInfo(table).stream().anyMatch(c -> c.pk && c.name.equalsIgnoreCase(key));
  }

  private List<Column> columnInfo(String table) {
    // PRAGMA takes no bound parameters; the name is quoted as an identifier.
    String sql = "PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")";
    // pk is the column's 1-based position in the primary key and 0 for other columns. So every
    // column of a composite key matches.
    RowMapper<Column> mapper = rs -> new Column(rs.getString("name"), rs.getInt("pk") > 0);
    return runner.fetch(mapper, sql);
  }

  private record Column(String name, boolean pk) {
  }

  /**
   * These four DAOs never delegate. They are always built on this provider, even when a DAO
   * manager is set.
   */
  public synchronized ChannelDao getChannelDao() {
    if (channelDao == null) {
      channelDao = new ChannelDao(this);
    }
    return channelDao;
  }

  public synchronized DeploymentsDao getDeploymentsDao() {
    if (deploymentsDao == null) {
      deploymentsDao = new DeploymentsDao(this);
    }
    return deploymentsDao;
  }

  public synchronized StreamSettingsDao getStreamSettingsDao() {
    if (streamSettingsDao == null) {
      streamSettingsDao = new StreamSettingsDao(this);
    }
    return streamSettingsDao;
  }

  public synchronized ValveDao getValveDao() {
    if (valveDao == null) {
      valveDao = new ValveDao(this);
    }
    return valveDao;
  }

  @Override
  public synchronized ICalibrationSourceDao getCalibrationSourceDao() {
    // Delegation is checked before the cache, so DAOs cached here earlier are ignored once a
    // manager is set.
    if (isDelegating()) {
      return daoManager.getCalibrationSourceDao();
    }
    if (calibrationSourceDao == null) {
      calibrationSourceDao = new CalibrationSourceDao(this);
    }
    return calibrationSourceDao;
  }

  @Override
  public synchronized DataBreakDao getDataBreakDao() {
    if (isDelegating()) {
      return daoManager.getDataBreakDao();
    }
    if (dataBreakDao == null) {
      dataBreakDao = new DataBreakDao(this);
    }
    return dataBreakDao;
  }

  @Override
  public synchronized DatasetDao getDatasetDao() {
    if (isDelegating()) {
      return daoManager.getDatasetDao();
    }
    if (datasetDao == null) {
      datasetDao = new DatasetDao(this);
    }
    return datasetDao;
  }

  @Override
  public synchronized EventDao getEventDao() {
    if (isDelegating()) {
      return daoManager.getEventDao();
    }
    if (eventDao == null) {
      eventDao = new EventDao(this);
    }
    return eventDao;
  }

  @Override
  public synchronized IMarkerDao getMarkerDao() {
    if (isDelegating()) {
      return daoManager.getMarkerDao();
    }
    if (markerDao == null) {
      markerDao = new MarkerDao(this);
    }
    return markerDao;
  }

  @Override
  public IAnnotationDao getAnnotationManager() {
    // This is not synchronized itself, but it goes through the synchronized getRegionDao.
    return getRegionDao();
  }

  @Override
  public synchronized IAnnotationDao getRegionDao() {
    if (isDelegating()) {
      return daoManager.getRegionDao();
    }
    if (annotationDao == null) {
      annotationDao = new AnnotationDao(this);
    }
    return annotationDao;
  }

  @Override
  public synchronized IChartViewDao getChartViewDao() {
    if (isDelegating()) {
      return daoManager.getChartViewDao();
    }
    if (chartViewDao == null) {
      chartViewDao = new ChartViewDao(this);
    }
    return chartViewDao;
  }

  @Override
  public ISampleDao getSampleDao(boolean isAnalysisDatabase, String sourceTable) {
    if (isDelegating()) {
      return daoManager.getSampleDao(isAnalysisDatabase, sourceTable);
    }
    // A new DAO is built on each call; this one is not cached.
    return new SampleDao(this, sourceTable);
  }

  @Override
  public synchronized ISampleDao getSampleDao() {
    if (isDelegating()) {
      return daoManager.getSampleDao();
    }
    if (sampleDao == null) {
      sampleDao = new SampleDao(this);
    }
    return sampleDao;
  }

  @Override
  public void validate() {
    if (isDelegating()) {
      daoManager.validate();
      return;
    }
    // The casts hold because, when not delegating, these getters return this provider's own DAO
    // classes.
    getSampleDao().isValid();
    ((ChartViewDao) getChartViewDao()).validate();
    ((MarkerDao) getMarkerDao()).validate();
    ((AnnotationDao) getRegionDao()).validate();
  }

  /**
   * Creates the annotation tables the file lacks, then checks the sample data of the file (order,
   * breaks) and repairs what needs it.
   */
  public void validate(IProgressMonitor monitor) {
    // A file made by the legacy writer (a live file, a 2.x download) has regionCal, regionPlateau
    // and calsource only when it is a calibration dataset, but the annotation query reads them
    getRegionDao().validate();
    try {
      getSampleDao().validateData(false, monitor);
    } catch (InterruptedException e) {
      LOG.info("Validation of " + datasource + " interrupted");
      // Cancelling the monitor and restoring the interrupt flag lets callers see the interruption.
      monitor.setCanceled(true);
      Thread.currentThread().interrupt();
    }
  }
}
