/*
 * Runs the application's single SQLite database: it creates it, upgrades its schema, trims its
 * diagnostics tables, and passes reads and writes for calibrations, K factors, instrument events
 * and usage records to the BO and DAO helpers. Instrument events and usage records are not written
 * at once but queued for a daemon worker thread. That thread writes nothing until
 * initializeDatabases has set the initDatabase flag, and queued records are only written after
 * startWorkerThread has been called. Each event or usage class is tied to its DAO class through
 * lookup maps built in the constructor. Initialization creates the tables from a DDL script when
 * the dbinfo table is missing, then moves the schema forward one version at a time until it
 * reaches RuskinDbVersion.LATEST_VERSION.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.database.RuskinDbVersion;
import com.jalrivio.ruskin.data.database.SFDescription;
import com.jalrivio.ruskin.data.database.UploadTarget;
import com.jalrivio.ruskin.database.sqlite.datatypes.internal.RuskinFile;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.usage.files.PendingFileUpload;
import com.jalrivio.ruskin.database.sqlite.usage.files.PendingFileUploadDao;
import com.jalrivio.ruskin.database.sqlite.usage.instrument.InstrumentUpdate;
import com.jalrivio.ruskin.database.sqlite.usage.instrument.InstrumentUpdateDao;
import com.jalrivio.ruskin.database.sqlite.usage.instrument.feature.InstrumentFeature;
import com.jalrivio.ruskin.database.sqlite.usage.instrument.feature.InstrumentFeatureDao;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.CalibrationEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.ConnectionEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.DatasetRuskinUsageDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.DeploymentEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.DownloadEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.ExportEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.FirmwareUpdateEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.HardwareRuskinUsageDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.IPLocationRuskinUsageDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.InstrumentEventBaseDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.RuskinUsageBaseDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.SessionRuskinUsageDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.SimulateRuskinUsageDAO;
import com.jalrivio.ruskin.feature.FeatureDaoSchema;
import com.jalrivio.ruskin.marketing.MarketingDaoSchema;
import com.jalrivio.ruskin.serviceactions.ServiceActionDao;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * The only instance is SINGLETON, because the constructor is private; all callers share its maps,
 * its worker thread and its flags.
 */
public final class DatabaseManager
{
    /**
     * A non-static inner class, so it reads the outer trace flag and both DAO class maps directly.
     */
    private class DatabaseManagerThread
        extends Thread
    {
        /**
         * dwList is a thread-safe list shared between callers of addWritable and this thread.
         */
        private final List<DatabaseWritable> dwList = new CopyOnWriteArrayList<>();
        /**
         * The manager whose isDatabaseInitialized flag holds back every write pass.
         */
        private final DatabaseManager dm;

        public DatabaseManagerThread(DatabaseManager dm)
        {
            super("DatabaseManager Worker Thread");
            this.dm = dm;
        }

        public void addWritable(DatabaseWritable dw)
        {
            dwList.add(dw);
        }

        @Override
        public void run()
        {
            // Each pass tries every queued record once, and records whose write failed stay queued
            // for the next pass. For example, with three queued records where the second one
            // throws, the first and third are removed and the second is tried again about 10 ms
            // later.
            while (!Thread.currentThread().isInterrupted())
            {
                // Blocks here, before any record is written, until initializeDatabase has
                // finished.
                waitUntilDiagnosticsDatabaseHasBeenInitialized();
                // Works on a copy, so records added during a pass are handled in the next pass.
                List<DatabaseWritable> instanceList=new ArrayList<>(dwList);
                List<DatabaseWritable> removeList = new ArrayList<>();
                for(DatabaseWritable dw : instanceList)
                {
                    // Only these two kinds are written; a DatabaseWritable of any other kind is
                    // never written or removed.
                    if (dw instanceof InstrumentEvent)
                    {
                        if (writeInstrumentEvent((InstrumentEvent)dw))
                        {
                            removeList.add(dw);
                        }
                    }
                    else if (dw instanceof RuskinUsage)
                    {
                        if (writeRuskinUsage((RuskinUsage)dw))
                        {
                            removeList.add(dw);
                        }
                    }
                }

                // removeAll drops every element equal to a written record, and leaves the failed
                // ones and the newly added ones in place.
                dwList.removeAll(removeList);
                try
                {
                    // A short pause between passes, so that an empty or failing queue does not
                    // keep the CPU busy.
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                    LOG.error("The DatabaseWritable thread has been interrupted (" + e.getMessage() + ")");
                    // Sets the interrupt flag again so that the while condition sees it and the
                    // worker loop ends.
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Checks the flag every 50 ms.
         */
        private void waitUntilDiagnosticsDatabaseHasBeenInitialized()
        {
            while(!dm.isDatabaseInitialized())
            {
                try
                {
                    Thread.sleep(50);
                } catch (InterruptedException e)
                {
                    LOG.error("The DatabaseWritable thread could not start (" + e.getMessage() + ")");
                    // Sets the interrupt flag again after the interrupted sleep.
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Returns true only when the write succeeds, which tells run to dequeue the record; false
         * keeps it for a retry. The DAO class is looked up by the record's exact runtime class, so
         * a class that is not in the map gets a null DAO class.
         */
        private boolean writeRuskinUsage(RuskinUsage usage)
        {
            try
            {
                RuskinUsageBO.addRuskinUsage(usage, ruskinUsageDAOClassMap.get(usage.getClass()));
                
                if(trace)
                    LOG.info("Record Recorded: " + usage.toString());
                return true;
            } catch (Exception e)
            {
                LOG.error("Error writing RuskinUsage to database (" + e.getMessage() + ")");
            }
            return false;
        }

        /**
         * Works the same way as writeRuskinUsage, but for instrument events and their DAO map.
         */
        private boolean writeInstrumentEvent(InstrumentEvent event)
        {
            try
            {
                InstrumentEventBO.addInstrumentEvent(event, instrumentEventDAOClassMap.get(event.getClass()));
                if(trace)
                    LOG.info("Record Recorded: " + event.toString());
                return true;
            } catch (Exception e)
            {
                LOG.error("Error writing InstrumentEvent to database (" + e.getMessage() + ")");
            }
            return false;
        }
    }

    private static final Logger LOG = Logger.getLogger(DatabaseManager.class);
    // our singleton instance
    private static final DatabaseManager SINGLETON = new DatabaseManager();
    /**
     * Matches the '1.0.1' value that initializeDatabaseInfo inserts into dbinfo for a new
     * database.
     */
    public static final String VERSION = "1.0.1";
    /**
     * A relative path; this script runs only when the dbinfo table does not exist.
     */
    private static final String RUSKIN_SENSORS_DDL_SCRIPT = "docs/RuskinSensors_1_0_1.ddl";

    public static DatabaseManager getSingleton()
    {
        return SINGLETON;
    }
    
    /**
     * Row cap used while culling. cullTableInDiagnosticsDatabase resets it for each table, and
     * cullOldRowsFromTableInDiagnosticsDatabase reads it, so the two must run in that order.
     */
    private int maxRows = 100;

    /**
     * Maps each exact event class to the DAO class that reads and writes its rows.
     */
    private final Map<Class<? extends InstrumentEvent>, Class<? extends InstrumentEventBaseDAO>> instrumentEventDAOClassMap;
    /**
     * Sets the order in which event classes are queried, and so the order of the combined list
     * that getUnsynchedInstrumentEvents returns.
     */
    private final List<Class<? extends InstrumentEvent>> instrumentEventPOJOClassList;
    /**
     * Maps each exact usage class to its DAO class, as the event map does.
     */
    private final Map<Class<? extends RuskinUsage>, Class<? extends RuskinUsageBaseDAO>> ruskinUsageDAOClassMap;
    /**
     * Sets the query order for getUnsynchedRuskinUsage.
     */
    private final List<Class<? extends RuskinUsage>> ruskinUsagePOJOClassList;
    private final DatabaseManagerThread dmThread;
    /**
     * Counts failed upgrade steps and unrecognized versions. It is never reset, so it adds up
     * across calls, and at 5 upgradeSchema gives up and throws.
     */
    private int dbUpgradeRetryCounter = 0;
    /**
     * Set true only at the end of a successful initializeDatabase, and polled by the worker
     * thread.
     */
    private boolean initDatabase = false;
    /**
     * Set only through markInitFailed and read only through hasInitFailed.
     */
    private boolean initFailed = false;
    /**
     * When true, every successful write and cull is logged at info level.
     */
    private boolean trace = false;

    /*
        Sqlite driver must be loaded up before any Connection requests are made.
    */
    private DatabaseManager()
    {
        try
        {
            // If the driver is missing, the error is only logged and the constructor goes on.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e)
        {
            LOG.error("Could not find class for SQLite JDBC");
        }

        instrumentEventDAOClassMap = new HashMap<>();
        instrumentEventPOJOClassList = new ArrayList<>();

        // The events are added in this order, so this is also the order in which their results are
        // concatenated.
        instrumentEventPOJOClassList.add(CalibrationEvent.class);
        instrumentEventPOJOClassList.add(ConnectionEvent.class);
        instrumentEventPOJOClassList.add(DeploymentEvent.class);
        instrumentEventPOJOClassList.add(DownloadEvent.class);
        instrumentEventPOJOClassList.add(ExportEvent.class);
        instrumentEventPOJOClassList.add(FirmwareUpdateEvent.class);
        instrumentEventDAOClassMap.put(CalibrationEvent.class, CalibrationEventDAO.class);
        instrumentEventDAOClassMap.put(ConnectionEvent.class, ConnectionEventDAO.class);
        instrumentEventDAOClassMap.put(DeploymentEvent.class, DeploymentEventDAO.class);
        instrumentEventDAOClassMap.put(DownloadEvent.class, DownloadEventDAO.class);
        instrumentEventDAOClassMap.put(ExportEvent.class, ExportEventDAO.class);
        instrumentEventDAOClassMap.put(FirmwareUpdateEvent.class, FirmwareUpdateEventDAO.class);

        ruskinUsageDAOClassMap = new HashMap<>();
        ruskinUsagePOJOClassList = new ArrayList<>();
        ruskinUsagePOJOClassList.add(DatasetRuskinUsage.class);
        ruskinUsagePOJOClassList.add(HardwareRuskinUsage.class);
        ruskinUsagePOJOClassList.add(IPLocationRuskinUsage.class);
        ruskinUsagePOJOClassList.add(SessionRuskinUsage.class);
        ruskinUsagePOJOClassList.add(SimulateRuskinUsage.class);

        ruskinUsageDAOClassMap.put(DatasetRuskinUsage.class, DatasetRuskinUsageDAO.class);
        ruskinUsageDAOClassMap.put(HardwareRuskinUsage.class, HardwareRuskinUsageDAO.class);
        ruskinUsageDAOClassMap.put(IPLocationRuskinUsage.class, IPLocationRuskinUsageDAO.class);
        ruskinUsageDAOClassMap.put(SessionRuskinUsage.class, SessionRuskinUsageDAO.class);
        ruskinUsageDAOClassMap.put(SimulateRuskinUsage.class, SimulateRuskinUsageDAO.class);

        // Created here but not started; startWorkerThread starts it.
        dmThread = new DatabaseManagerThread(this);

        // Configures log4j with a console appender on the root logger.
        BasicConfigurator.configure();
    }

    // **************************************************************************
    // ** STATIC DB UPDATES
    // **************************************************************************

    public static void createFeatureUpdateRequest(String instrumentSerialId, InstrumentFeature feature, Object featureValue)
    {
        // These static pass-throughs write request rows directly through their DAOs and do not use
        // the worker queue.
        InstrumentFeatureDao.createFeatureUpdateRequest(instrumentSerialId, feature, featureValue);
    }

    public static void createInstrumentUpdateRequest(SFDescription description)
    {
        InstrumentUpdateDao.createInstrumentUpdateRequest(description);
    }

    public static void createPendingFileUpload(UploadTarget target, String fileName, byte[] fileBody)
    {
        PendingFileUploadDao.createPendingFileUpload(target, fileName, fileBody);
    }

    // **************************************************************************
    // ** DIAGNOSTICS DATABASE METHODS
    // **************************************************************************

    /**
     * Removes synched and excess rows from the diagnostics tables and vacuums the database.
     */
    public void cullDiagnosticsDatabase()
    {
        // Opens a fresh connection for each cull and closes it afterwards. Failures are logged and
        // not rethrown.
        try (Connection	connection = SqliteSession.get().getConnection()) {
        	cullDiagnosticsDatabase(connection);
        }
        catch(SQLException | PersistenceException | DatabaseException e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    private void cullDiagnosticsDatabase(Connection	connection) {

        // One Statement is shared by the culls of all the tables.
        try(Statement statement = connection.createStatement())
        {
            cullTablesInDiagnosticsDatabase(connection, statement);
        } catch (SQLException e)
        {
            LOG.error("Error creating Statement - database will not be culled (" + e.getMessage() + ")");
        }
    }

    private void cullTablesInDiagnosticsDatabase(Connection connection, Statement statement)
    {
        try
        {
            // Tables are culled in the enum's declaration order. An SQLException in one table
            // stops the rest and also skips the vacuum.
            for (DiagnosticsTableEnum table : DiagnosticsTableEnum.values())
            {
                cullTableInDiagnosticsDatabase(connection, statement, table);
            }
            // SQLite cannot vacuum inside a transaction, so autocommit is switched on first.
            connection.setAutoCommit(true);
            statement.executeUpdate("vacuum");
        } catch (SQLException e)
        {
            LOG.error("Problem culling tables");
        }
    }

    private void cullTableInDiagnosticsDatabase(Connection connection, Statement statement, DiagnosticsTableEnum table) throws SQLException
    {
        // Synched rows are deleted first, so the count below covers only the rows that are left.
        cullSynchedItemsFromTableInDiagnosticsDatabase(connection, statement, table);
        
        // In developer or factory mode the cap is 0, so any rows that remain are deleted.
        if(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory())
        {
            maxRows = 0;
        }
        else
        {
            maxRows = table.getMaxRow();
        }

        try(ResultSet results = statement.executeQuery("select count(*) from " + table.getTableName()))
        {
            int numrows = results.getInt(1);
            
            // For example, with a cap of 100 and 130 rows left, the table is trimmed; with 100
            // rows it is left alone.
            if(numrows > maxRows)
            {
                cullOldRowsFromTableInDiagnosticsDatabase(connection, statement, table);
            }
        }
    }

    private void cullOldRowsFromTableInDiagnosticsDatabase(Connection connection, Statement statement, DiagnosticsTableEnum table) throws SQLException
    {
        // Keeps the newest maxRows rows by rowid. "order by rowid desc limit -1 offset N" selects
        // every row after the newest N, since a limit of -1 means no limit in SQLite. For example,
        // with rowids 1 to 130 and a cap of 100, rowids 1 to 30 are deleted.
        statement.executeUpdate("delete from "+ table.getTableName() +" where rowid in (select rowid from " + table.getTableName() + " order by rowid desc limit -1 offset "+maxRows+" );");
        // JDBC commit throws when autocommit is on, so this only commits when autocommit is off.
        if(!connection.getAutoCommit())
            connection.commit();

        if(trace)
            LOG.info("Culled table: " + table.getTableName());
    }

    private void cullSynchedItemsFromTableInDiagnosticsDatabase(Connection connection, Statement statement, DiagnosticsTableEnum table) throws SQLException
    {
        // Only rows flagged synched = 1 are removed, and the commit here is not guarded by an
        // autocommit check.
        statement.executeUpdate("delete from " + table.getTableName() + " where synched = 1");
        connection.commit();
    }

    // **************************************************************************
    // ** DATABASE GETTERS
    // **************************************************************************
    
    public List<KFactor> getKFactorList(String partNumber) throws DatabaseException
    {
        // The K factor, Paros and sensor calibration getters below hand the call straight to their
        // BO classes.
        return KFactorBO.getAllKFactors(partNumber);
    }
    
    public List<KFactor> getAvailableKFactorList(String partNumber) throws DatabaseException
    {
        return KFactorBO.getAvailableKFactors(partNumber);
    }
    
    public KFactor getDefaultKFactor(String partNumber) throws DatabaseException
    {
        return KFactorBO.getDefaultKFactor(partNumber);
    }
            
    public List<ParosCalibration> getAllParosCalibrations() throws DatabaseException
    {
        return ParosCalibrationBO.getParosCalibrationList();
    }
    
    public ParosCalibration getParosCalibration(String serial)
    {
        return ParosCalibrationBO.getParosCalibration(serial);
    }
    
    public SensorCalibration getSensorCalibration(String serial, int channelindex) throws DatabaseException
    {
        return SensorCalibrationBO.getSensorCalibration(serial, channelindex);
    }
    
    /**
     * Returns null when the serial has no calibrations at all. Otherwise the system type comes
     * from the first calibration whose ssType parses. If none of them parses, the SensorSystem is
     * still built, with a null type.
     */
    public SensorSystem getSensorSystem(String serial) throws DatabaseException
    {
        SensorSystem senSys = null;
        SensorSystemEnum senSysEnum;
        List<SensorCalibration> list = SensorCalibrationBO.getSensorCalibrationList(serial);
        if (list != null && !list.isEmpty()) {
        	senSysEnum = SensorSystemEnum.fromString(list.get(0).getSsType());
        	if (senSysEnum == null) {
        		for (int i = 0; i < list.size(); i++) {
        			senSysEnum = SensorSystemEnum.fromString(list.get(i).getSsType());
        			if (senSysEnum != null) {
        				break;
        			}
        		}
        	}
        	senSys = new SensorSystem(serial, senSysEnum, list);
        }        
        return senSys;
    }

    public List<InstrumentEvent> getUnsynchedInstrumentEvents()
    {
        // Queries each event class in list order. An exception stops the loop and is logged at
        // info level, and whatever had already been collected is returned.
        ArrayList<InstrumentEvent> list = new ArrayList<>();
        try
        {
            for(Class<? extends InstrumentEvent> clazz : instrumentEventPOJOClassList)
            {
                list.addAll(InstrumentEventBO.getInstrumentEvents(clazz, instrumentEventDAOClassMap.get(clazz)));
            }
        } catch (Exception e)
        {
            LOG.info("Error retrieving InstrumentEvent lists from Database (" + e.getMessage() + ")");
        }
        
        return list;
    }

    public List<InstrumentFeatureUpdate> getUnsynchedInstrumentFeatureUpdates()
    {
        // These three getters pass the call straight to their DAOs.
        return InstrumentFeatureDao.getUnsynched();
    }

    public List<InstrumentUpdate> getUnsynchedInstrumentUpdates()
    {
        return InstrumentUpdateDao.getUnsynched();
    }

    public List<PendingFileUpload> getUnsynchedPendingFileUploads()
    {
        return PendingFileUploadDao.getUnsynched();
    }


    public List<RuskinUsage> getUnsynchedRuskinUsage()
    {
        // Builds its result the same way as getUnsynchedInstrumentEvents, so a failure also
        // returns a partial list here.
        ArrayList<RuskinUsage> list = new ArrayList<>();
        try
        {
            for(Class<? extends RuskinUsage> clazz : ruskinUsagePOJOClassList)
            {
                list.addAll(RuskinUsageBO.getRuskinUsages(clazz, ruskinUsageDAOClassMap.get(clazz)));
            }
        } catch (Exception e)
        {
            LOG.info("Error retrieving RuskinUsage lists from Database (" + e.getMessage() + ")");
        }
        
        return list;
    }

    /**
     * Reads the version column from dbinfo and maps it through RuskinDbVersion.get. An SQL failure
     * returns null, which upgradeSchema treats as an unrecognized version.
     */
    private RuskinDbVersion getVersion(Connection connection) {
    	RuskinDbVersion version = null;
		try (Statement statement = connection.createStatement();
			 ResultSet rs = statement.executeQuery("SELECT version FROM dbinfo")
		){
			version = RuskinDbVersion.get(rs.getString("version"));
		} catch (SQLException e) {
			LOG.error("Failed to retrieve Version from database", e);
		}
		return version;
	}

    /**
     * The worker thread polls this flag before each pass.
     */
    public boolean isDatabaseInitialized()
    {
        return initDatabase;
    }

    /**
     * Only sets the flag; this class never reads it except through hasInitFailed.
     */
    public void markInitFailed()
    {
        initFailed = true;
    }

    public boolean hasInitFailed()
    {
        return initFailed;
    }

    /**
     * Synchronizes on the singleton, so two concurrent calls cannot both create or upgrade the
     * schema. SQLException and PersistenceException are logged. A DatabaseException from creation
     * or upgrade goes to the caller: the multi-catch in cullDiagnosticsDatabase shows that it is
     * neither of those two types.
     */
    public void initializeDatabases() throws Exception
    {
        try (Connection connection = SqliteSession.get().getConnection()) {
        	// With no connection the method returns without setting initDatabase, so the worker
        	// keeps waiting.
        	if(connection == null)
            {
            	LOG.error("Could not initialize database, no connection instructions found.");
            	return;
            }
        	else
        	{
        		synchronized(this)
        		{
        			initializeDatabase(connection);
        		}        		
        	}
        }
        catch(SQLException | PersistenceException e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    private void initializeDatabase(Connection connection) throws Exception
    {
        // The presence of the dbinfo table is the only marker that the database already exists.
        final boolean databaseExists = isDatabaseExists(connection);
        if (!databaseExists) {
            try (Statement statement = connection.createStatement()) {
                try {
                    // If the DDL script cannot be read, the database is marked invalid in
                    // preferences before the exception is thrown.
                    RuskinFile.Database.createTables(statement, RUSKIN_SENSORS_DDL_SCRIPT);
                } catch (IOException e) {
                    LOG.error(e.getMessage());
                    RBRPreferences.setRuskinDbValid(false);
                    throw new DatabaseException("Could not initialize Ruskin.db");
                }
                // Switches autocommit on, so each dbinfo statement takes effect as soon as it
                // runs.
                connection.setAutoCommit(true);
                initializeDatabaseInfo(statement);
            }
        }

        // Runs for new and existing databases alike. A new one starts at 1.0.1 and goes through
        // every step of the chain.
        upgradeSchema(connection);
        RBRPreferences.setRuskinDbValid(true);
        // This flag is set last, which lets the worker thread begin writing.
        initDatabase = true;
    }

    /**
     * INSERT OR IGNORE keeps an existing row. A row that still reads 1.0.0 causes the table to be
     * dropped and rebuilt, so the version reads 1.0.1.
     */
    private void initializeDatabaseInfo(Statement statement) throws SQLException {
        // Ensure the New Table is created
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS dbinfo(id integer unique, version VARCHAR(50) PRIMARY KEY)");

        statement.executeUpdate("INSERT OR IGNORE INTO dbinfo(id, version) VALUES(1, '1.0.1')");

        try (
                ResultSet rs1 = statement.executeQuery("SELECT version FROM dbinfo")
        ) {
            final String version = rs1.getString("version");
            if (version.equals("1.0.0")) {
                statement.executeUpdate("DROP TABLE IF EXISTS dbinfo");
                // Ensure the New Table is created
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS dbinfo(id integer unique, version VARCHAR(50) PRIMARY KEY)");

                statement.executeUpdate("INSERT OR IGNORE INTO dbinfo(id, version) VALUES(1, '1.0.1')");
            }
        }
    }

    private boolean isDatabaseExists(Connection connection) throws SQLException {
        // True when the metadata lists any table named dbinfo.
        try (ResultSet resultSet = connection.getMetaData().getTables(null, null, "dbinfo", new String[]{"TABLE"})) {
            return resultSet.next();
        }
    }
    
    private boolean isInstrumentSimulated(String serial)
    {
        // Any serial whose first character is '9' counts as simulated.
        return serial.startsWith("9");
    }
    
    
    /**
     * Static, so the database properties can be registered before the singleton is used.
     */
    public static void setFilePath(String dbFilePath)
    {
        Properties properties = MyBatisPropertiesCreator.createDatabaseProperties(dbFilePath);
        ConnectionFactory.addDatabaseProperties(properties);
    }

    // **************************************************************************
    // ** DATABASE SETTERS
    // **************************************************************************

    public void setInstrumentEventSynched(List<? extends InstrumentEvent> ieList)
    {
        // Each event is marked on its own. A failure is logged and the loop moves on to the next
        // event.
        for(InstrumentEvent ru : ieList)
        {
            try
            {
                InstrumentEventBO.setSynched(ru, instrumentEventDAOClassMap.get(ru.getClass()));
            } catch (Exception e)
            {
                LOG.error("Error synching InstrumentEvent to database " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
        }
    }

    public void setInstrumentUpdateSynched(List<InstrumentUpdate> updates)
    {
        InstrumentUpdateDao.setInstrumentUpdatesSynched(updates);
    }

    public void setPendingFileUploadSynched(List<PendingFileUpload> uploads)
    {
        PendingFileUploadDao.setPendingFileUploadsSynched(uploads);
    }


    /**
     * A null list is ignored. Each entry is written at once, not through the worker queue.
     */
    public void setParosCalibrationList(List<ParosCalibration> parosCalibrationList)
    {
        if(parosCalibrationList != null)
        {
            for (ParosCalibration pc : parosCalibrationList)
            {
                writeToDatabase(pc);
            }
        }
    }

    
    /**
     * Like setParosCalibrationList, but it also skips an empty list.
     */
    public void setKFactors(List<KFactor> kFactors)
    {
        if(kFactors != null && !kFactors.isEmpty())
        {
            for(KFactor kFactor : kFactors)
            {
                writeToDatabase(kFactor);
            }
        }
        
    }
    
    /**
     * A null list is ignored. Each record is marked on its own, and a failure is logged without
     * stopping the loop.
     */
    public void setRuskinUsageSynched(List<? extends RuskinUsage> ruList)
    {
        if(ruList != null)
        {
            for(RuskinUsage ru : ruList)
            {
                try
                {
                    RuskinUsageBO.setSynched(ru, ruskinUsageDAOClassMap.get(ru.getClass()));
                } catch (Exception e)
                {
                    LOG.error("Error synching RuskinUsage to database " + e.getClass().getSimpleName() + " " + e.getMessage());
                }
            }
        }
    }

    
    /**
     * Writes each calibration of each system. A failed calibration is logged and the remaining
     * ones are still written.
     */
    public void setSensorSystemList(List<SensorSystem> systems)
    {
        if(systems == null)
        {
            return;
        }
       
        for(SensorSystem system : systems)
        {
            for(SensorCalibration calibration : system.getSensorCalibrations())
            {
                try
                {
                    SensorCalibrationBO.addSensorCalibration(calibration);
                    if(trace)
                        LOG.info("Added sensor calibration: " + calibration);
                    
                } catch (Exception e)
                {
                    LOG.error("Error writing " + SensorTableEnum.SENSOR + " data to database: "+e.getMessage());
                }
            }
        }
    }

    public void setTrace(boolean enabled)
    {
        trace = enabled;
    }

    /**
     * Runs as a daemon, so it does not keep the JVM alive. It can only be started once, since a
     * Thread cannot be started twice.
     */
    public void startWorkerThread()
    {
        dmThread.setDaemon(true);
        dmThread.start();
    }

    public void setInstrumentFeatureUpdateSynched(List<InstrumentFeatureUpdate> features)
    {
        InstrumentFeatureDao.setInstrumentFeatureUpdateSynched(features);
    }

    
    // **************************************************************************
    // ** WRITE EVENT TO DATABASE
    // **************************************************************************
    
    public void writeEventToDatabase(InstrumentEvent ie)
    {
        // Events from simulated serials are dropped silently; the others are queued and written
        // later by the worker.
        if(!isInstrumentSimulated(ie.getSerial()))
            dmThread.addWritable(ie);
    }

    private void writeToDatabase(ParosCalibration calibration)
    {
        ParosCalibrationBO.addParosCalibration(calibration);
    }
    
    private void writeToDatabase(KFactor kFactor)
    {
        KFactorBO.addKFactor(kFactor);
    }

    /**
     * Usage records are queued without any filter.
     */
    public void writeUsageToDatabase(RuskinUsage ru) { dmThread.addWritable(ru); }

    /**
     * Moves the file within its own directory, replacing any file already named newName. A missing
     * source file does nothing, and a failed move is only logged.
     */
    public static void renameDatabaseFile(Path oldFile, String newName)
    {
        final File old = oldFile.toFile();
        if(old.exists())
        {
            try {
                Files.move(
                        oldFile,
                        oldFile.resolveSibling(newName),
                        StandardCopyOption.REPLACE_EXISTING
                );
                LOG.info("Renamed Database file from " + oldFile + " to " + newName);
            } catch (IOException e) {
                LOG.error("Failed to rename Database file: " + e.getMessage());
            }
        }
    }


    /**
     * Each pass applies the single step for the current version and then reads the version again.
     * For example, 1.6.0 gets pendingFileUploads and becomes 1.7.0, and the next pass adds
     * foilBatch and sets 1.8.0. The walk continues until LATEST_VERSION is reached. A failed step
     * adds one to the counter and is tried again on the next pass. An unrecognized version,
     * including null, adds one and stops the walk. The throw below happens only once the counter
     * has reached 5.
     */
    private void upgradeSchema(Connection connection) throws DatabaseException {
    	RuskinDbVersion version = getVersion(connection);
    	while (!RuskinDbVersion.LATEST_VERSION.equals(version) && dbUpgradeRetryCounter < 5) {
    		if (RuskinDbVersion.V_1_7_0.equals(version)) {
				// This step needs two statements, the table and its index, so it uses the batch
				// overload.
				upgradeSchema(connection, List.of(
									"CREATE TABLE \"foilBatch\" (\n"
											+ "  \"sfId\"         TEXT PRIMARY KEY,\n"
											+ "  \"itemNumber\"   TEXT,\n"
											+ "  \"name\"         TEXT,\n"
											+ "  \"barcode\"      TEXT,\n"
											+ "  \"manufacturer\" TEXT,\n"
											+ "  \"model\"        TEXT,\n"
											+ "  \"quantity\"     REAL,\n"
											+ "  \"lastModified\" INTEGER,\n"
											+ "  \"tstamp\"       INTEGER\n"
											+ ");\n",
									"CREATE INDEX IF NOT EXISTS \"idx_foilBatch_itemNumber\" ON \"foilBatch\" (\"itemNumber\");"),
								RuskinDbVersion.V_1_8_0
							);
    		} else if (RuskinDbVersion.V_1_6_0.equals(version)) {
    			upgradeSchema(connection,
						"CREATE TABLE IF NOT EXISTS pendingFileUploads (\n"
								+ "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
								+ "    targetType TEXT NOT NULL,\n"
								+ "    targetKey TEXT NOT NULL,\n"
								+ "    targetQualifier TEXT,\n"
								+ "    fileName TEXT NOT NULL,\n"
								+ "    fileBody BLOB NOT NULL,\n"
								+ "    synced BOOLEAN DEFAULT 0\n"
								+ ");\n",
						RuskinDbVersion.V_1_7_0);
    		} else if (RuskinDbVersion.V_1_5_0.equals(version)) {
    			upgradeSchema(connection,
						"CREATE TABLE \"firmwarePcba\" (\n"
								+ "  \"id\"              INTEGER PRIMARY KEY AUTOINCREMENT,\n"
								+ "  \"firmwareId\"      INTEGER NOT NULL,\n"
								+ "  \"firmwareName\"    TEXT NOT NULL,\n"
								+ "  \"firmwareType\"    TEXT NOT NULL,\n"
								+ "  \"firmwareVersion\" TEXT NOT NULL,\n"
								+ "  \"pcbaPartNumber\"  TEXT NOT NULL,\n"
								+ "  \"pcbaRevision\"    TEXT NOT NULL,\n"
								+ "  \"firmwareImage\"   BLOB NOT NULL,\n"
								+ "  FOREIGN KEY(\"firmwareId\") REFERENCES \"firmware\"(\"id\") ON DELETE CASCADE\n"
								+ ");\n",
						RuskinDbVersion.V_1_6_0);
    		} else if (RuskinDbVersion.V_1_4_0.equals(version)) {
    			// Several steps take their SQL from the schema helpers of other classes instead of
    			// from inline text.
    			upgradeSchema(connection, MigrateSchema.getSchema_1_5_0_Sql(), RuskinDbVersion.V_1_5_0);
    		} else if (RuskinDbVersion.V_1_3_0.equals(version)) {
				upgradeSchema(connection,
						"CREATE TABLE IF NOT EXISTS instrumentUpdates (\n"
								+ "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
								+ "    instrument TEXT NOT NULL,\n"
								+ "    synced BOOLEAN DEFAULT 0\n"
								+ ");\n",
						RuskinDbVersion.V_1_4_0);
			} else if (RuskinDbVersion.V_1_2_9.equals(version)) {
    			upgradeSchema(connection,
						"CREATE TABLE IF NOT EXISTS instrumentFeatures (\n"
						+ "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
						+ "    serialId TEXT NOT NULL,\n"
						+ "    feature TEXT NOT NULL,\n"
						+ "    value TEXT NOT NULL,\n"
						+ "    synced BOOLEAN NOT NULL\n"
						+ ");\n",
						RuskinDbVersion.V_1_3_0);
			} else if (RuskinDbVersion.V_1_2_8.equals(version)) {
				upgradeSchema(connection, MigrateSchema.getSchema_1_2_9_Sql(), RuskinDbVersion.V_1_2_9);
			} else if (RuskinDbVersion.V_1_2_7.equals(version)) {
				upgradeSchema(connection, MarketingDaoSchema.getSchema_1_2_8_Sql(), RuskinDbVersion.V_1_2_8);
			} else if (RuskinDbVersion.V_1_2_6.equals(version)) {
				upgradeSchema(connection, WinchDao.getSchema_1_2_7_Sql(), RuskinDbVersion.V_1_2_7);
			} else if (RuskinDbVersion.V_1_2_5.equals(version)) {
				upgradeSchema(connection, FeatureDaoSchema.getSchema_1_2_6_Sql(), RuskinDbVersion.V_1_2_6);
			} else if (RuskinDbVersion.V_1_2_4.equals(version)) {
				upgradeSchema(connection, ServiceActionDao.getSchema_1_2_5_Sql_Version(), RuskinDbVersion.V_1_2_5);
			} else if (RuskinDbVersion.V_1_2_3.equals(version)) {
				upgradeSchema(connection, SessionRuskinUsageDAO.getSchema_1_2_4_Sql_Version(), RuskinDbVersion.V_1_2_4);
			} else if (RuskinDbVersion.V_1_2_2.equals(version)) {
				upgradeSchema(connection, SessionRuskinUsageDAO.getSchema_1_2_3_Sql_Features(), RuskinDbVersion.V_1_2_3);
			} else if (RuskinDbVersion.V_1_2_1.equals(version)) {
				upgradeSchema(connection, FeatureDaoSchema.getSchema_1_2_2_Sql(), RuskinDbVersion.V_1_2_2);
			} else if (RuskinDbVersion.V_1_2_0.equals(version)) {
				upgradeSchema(connection, FeatureDaoSchema.getSchema_1_2_1_Sql(), RuskinDbVersion.V_1_2_1);
			} else if (RuskinDbVersion.V_1_1_0.equals(version)) {
				upgradeSchema(connection, FeatureDaoSchema.getSchema_1_2_0_Sql(), RuskinDbVersion.V_1_2_0);
			} else if (RuskinDbVersion.V_1_0_1.equals(version)) {
				// 1.0.1 is the version that initializeDatabaseInfo writes for a new database, so
				// this is where a new database's upgrade starts.
				upgradeSchema(connection, FeatureDaoSchema.getTableCreationSql(), RuskinDbVersion.V_1_1_0);
			} else {
				dbUpgradeRetryCounter++;
				LOG.error("Unexpected version : " + " - Unable to upgrade to schema 1.1.0");
				break;
			}
    		version = getVersion(connection);
		}

    	LOG.info("Database schema : " + version);

    	// Marks the database invalid in preferences before the exception goes up through
    	// initializeDatabases.
    	if (dbUpgradeRetryCounter >= 5) {
			RBRPreferences.setRuskinDbValid(false);
			throw new DatabaseException("Ruskin.db is in an invalid state and will be recreated on next startup.");
    	}
	}

	/**
	 * Runs the step's SQL and then writes the new version into dbinfo, both under one
	 * RskTransaction. An SQLException is logged and adds one to the retry counter, which makes
	 * upgradeSchema try the step again.
	 */
	private void upgradeSchema(Connection connection, String sql, RuskinDbVersion version) {
		try (RskTransaction txn = new RskTransaction(connection);
		     Statement statement = connection.createStatement()
		){
			statement.execute(sql);
			// The version is written into the SQL through the string form of the enum.
			statement.execute(String.format("UPDATE dbinfo SET version = '%s';", version));
			txn.commit();
		} catch (SQLException e) {
			LOG.error("Failed to upgrade Schema to v" + version);
			dbUpgradeRetryCounter++;
		}
	}

	/**
	 * Adds each statement to a batch. A statement that cannot be added is logged and left out, and
	 * the rest of the batch still runs before the version is updated.
	 */
	private void upgradeSchema(Connection connection, List<String> sql, RuskinDbVersion version) {
		try (RskTransaction txn = new RskTransaction(connection);
			 Statement statement = connection.createStatement()
		) {
			sql.stream().forEach(s -> {
				try {
					statement.addBatch(s);
				} catch (SQLException e) {
					LOG.error("Error in add to Batch");
				}
			});
			statement.executeBatch();
			statement.execute(String.format("UPDATE dbinfo SET version = '%s';", version));
			txn.commit();
		} catch (SQLException e) {
			LOG.error("Failed to upgrade Schema to v" + version);
			dbUpgradeRetryCounter++;
		}
	}
}
