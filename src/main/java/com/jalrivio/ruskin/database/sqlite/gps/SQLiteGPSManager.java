package com.jalrivio.ruskin.database.sqlite.gps;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.data.model.database.GeoDataFixDao;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager_v2_18_2;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Dataset manager for GPS fix databases, seeded with one fixed instrument, deployment and
 * continuous schedule so GPS data fits the regular dataset layout.
 */
public class SQLiteGPSManager extends SQLiteDatasetManager_v2_18_2 {
    private static final Logger LOG = Logger.getLogger(SQLiteGPSManager.class);

    private GeoDataFixDao geoDataFixDao;
    private ConnectionProvider connectionProvider;
    
    /**
     * Opens an existing database with the given file path
     *
     * @param filePath the database file
     * @return the opened database in form of SQLiteGPSManager or null in case of errors
     */
    public static SQLiteGPSManager openExistingDatabase(String filePath) {
        return openDatabase(filePath, false);
    }

    /**
     * Opens a new database with the given file path
     *
     * @param filePath the database file
     * @return the opened database in form of SQLiteGPSManager or null in case of errors
     */
    public static SQLiteGPSManager openNewDatabase(String filePath) {
        return openDatabase(filePath, true);
    }

    /**
     * Opens an existing or new database with the given file path
     *
     * @param filePath the database file
     * @param isNew    false if it is an existing database, true if it is a new one
     * @return the opened database in form of SQLiteGPSManager or null in case of errors
     */
    private static SQLiteGPSManager openDatabase(String filePath, boolean isNew) {
        // A new database gets a fresh GPS-typed DBInfo; an existing one reads its DBInfo from the
        // file before the connection is initialised.
        SQLiteGPSManager manager = new SQLiteGPSManager(filePath);
        DBInfo dbInfo = isNew ? new DBInfo(DBVersion.V_2_18_2, DBType.GPS) : getDbInfo(filePath);
        boolean successfulConnection = manager.initialize(filePath, dbInfo);
        if (!successfulConnection) {
            return null;
        }
        // Only reached after a successful initialise, since table creation needs an open
        // connection.
        manager.prePopulateDb(isNew);
        return manager;
    }

    /**
     * Creates a manager for the given database file
     *
     * @param datasource the database file
     */
    protected SQLiteGPSManager(String datasource) {
        setDatasource(datasource);
    }


    /**
     * Initialises and pre populates the database with the tables needed
     *
     * @param isCreate true indicates that a new db is created
     */
    private void prePopulateDb(boolean isCreate) {
        // Tables are created before any rows are inserted; reordering these steps would insert
        // into missing tables.
        checkAndCreateGeoDataTable();
        checkAndCreateSchema(new int[0]);
        executeStatement(createInstrumentsTableString());
        // Fixed serial and instrument id 1 tie the instrument, deployment and schedule rows
        // together.
        int serialNumber = 9999999;
        instrumentID = 1;
        initializeInstrument(instrumentID, new Instrument(instrumentID, serialNumber, "NMEA GPS"));
        insertDatasetDeployment(getConnectionProvider().getDataSource(), "NMEA GPS data");
        updateDeployment(new Deployment(1, serialNumber, System.currentTimeMillis(), 0, 0L, null, 2));
        insertSchedule(1, 1, new ContinuousSchedule(1, 1000L));

        try (Connection con = getConnection();
             Statement stmt = con.createStatement();
        ) {
            // The DBInfo row is written only for new files; existing files keep the row read on
            // open.
            if (isCreate) {
                //get dbInfoDao from the connection provider
                DbInfoDao dbInfoDao = DbInfoDao.getDao(this.getConnectionProvider());
                //insert new dbInfo
                dbInfoDao.insertDBInfo(new DBInfo(DBVersion.V_2_18_2, DBType.FULL));
            }
            // Left null if the try fails, in which case insertGeoFix would throw.
            geoDataFixDao = GeoDataFixDao.getDao(this.getConnectionProvider());
        } catch (SQLException se) {
            LOG.error(se.getMessage());
        }
    }

    @Override
    public ConnectionProvider getConnectionProvider() {
        // Created lazily on first use and then reused for the life of the manager.
        if (connectionProvider == null) {
            connectionProvider = new ConnectionProvider(getDatasource());
        }
        return connectionProvider;
    }

    @Override
    public boolean isConnectionOpen() {
        try {
            Connection connection = getConnection();
            if (connection == null || connection.isClosed()) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage());
            return false;
        }
    }

    public void insertGeoFix(GpsRegion fix) {
        geoDataFixDao.insertGpsRegion(fix);
    }

    public void insertGeoDataFix(List<GpsRegion> data) {
        // Inserts one fix at a time; an exception stops the loop, leaving earlier fixes stored.
        for (GpsRegion region : data) {
            insertGeoFix(region);
        }
    }
}
