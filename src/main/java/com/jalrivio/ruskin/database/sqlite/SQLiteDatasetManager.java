/*
 * Manages one SQLite RSK file of the older schema generations. The static open methods read dbInfo
 * to pick a version-specific manager, and the instance methods create tables and store or read
 * download parts, samples, events, errors, calibrations and annotation regions. No connection is
 * kept open; each call builds a connection, QueryRunner or DAO from the stored path. Times are
 * stored as logger times through epochToLogger and loggerToEpoch, which use the UTC offset loaded
 * when the path is set. A region is a base region row, whose generated id is written back to the
 * object, plus a row in its type's table.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.database.AnnotationDao;
import com.jalrivio.ruskin.data.model.database.CalibrationDao;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.data.model.database.IAnnotationDao;
import com.jalrivio.ruskin.data.model.database.ICalibrationDao;
import com.jalrivio.ruskin.data.model.database.IMarkerDao;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.data.model.database.MarkerDao;
import com.jalrivio.ruskin.data.model.database.SampleDao;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.dao.BarometerDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.DbDeployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveConductivity;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDO;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDefaults;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDepth;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveSos;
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
import com.jalrivio.ruskin.database.sqlite.datatypes.region.AtmosphereRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationInfoRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CellGpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ExcludeRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.OldSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.sqlite.SQLiteException;

/**
 * Class which is responsible for managing an SQLite dataset file. This class
 * provides the methods that can be used to create regions, cast region, profile
 * regions, retrieve regions and their comments.
 *
 */
public class SQLiteDatasetManager implements RskFile, CalibrationFileManager,
        DownloadFileManager {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

	/**
	 * Stays -1 until initialize sets 1 or insertDatasetDeployment stores a new datasets row id.
	 * Region inserts write it into region.datasetID, and updateBaseRegion and
	 * retrieveExcludeRegions filter on it, so regions written under another value are not seen by
	 * those two methods.
	 */
	private int datasetID = -1;
	/**
	 * The database path. Every connection, QueryRunner and ConnectionProvider is built from it, so
	 * changing it through setDatasource redirects all later calls to another file.
	 */
	private String filePath;

	/**
	 * Cached schema version, null until initialize, setVersion or the first getVersion call fills
	 * it from dbInfo. The deriveDO insert, update and select methods read it to choose between the
	 * old and new name of one column.
	 */
	protected IDBVersion version;

	/**
	 * Offset in hours used by epochToLogger and loggerToEpoch for every stored timestamp.
	 * setDatasource reloads it from the parameters tables; the String constructor leaves it at
	 * 0.0.
	 */
	private double offsetFromUTC;

	/**
	 * One latitude and longitude row per GPS region. The cascade takes effect only on connections
	 * where SQLite foreign key enforcement is on, so deleteRegion and cleanupRegions also remove
	 * rows here by explicit DELETE statements.
	 */
	public static String createGeoDataTableString() {
		return "CREATE TABLE IF NOT EXISTS regionGeoData (" +
				" regionID INTEGER, " +
				"latitude DOUBLE," +
				"longitude DOUBLE," +
                " FOREIGN KEY(regionID) REFERENCES REGION(regionID) ON DELETE CASCADE" +
                " )";
		}

	/**
	 * Base table shared by every region kind: type holds a RegionType name, tstamp1 and tstamp2
	 * hold logger times. regionID INTEGER PRIMARY KEY aliases the SQLite rowid, so inserts that
	 * leave it out get a new id, which insertBaseRegion writes back onto the region. Older files
	 * lack datasetID, description or collapsed; checkAndCreateRegionTable adds them.
	 */
	public static String createRegionTableString() {
		return "CREATE TABLE IF NOT EXISTS region (" +
				" datasetID INTEGER NOT NULL, " +
				"regionID INTEGER PRIMARY KEY," +
				"type VARCHAR(50), " +
				"tstamp1 LONG, " +
				"tstamp2 LONG, " +
				"label VARCHAR(512), " +
				"description TEXT, " +
                "collapsed BOOLEAN DEFAULT false" +
				" )";
	}

    /**
     * Reads the version information of an RSK file and closes the file again.
     *
     * @param filePath a path to an RSK file on disk
     */
    public static DBInfo getDbInfo(String filePath) {
        // Only the path is stored here; selectDBInfo opens its own connections, so no initialize
        // call is needed just to read dbInfo.
        SQLiteDatasetManager manager = new SQLiteDatasetManager(filePath);
        try {
            return manager.selectDBInfo();
        }
        finally {
            // Runs even when selectDBInfo throws, so the provider for this path is released either
            // way.
            manager.close();
        }
    }

    /**
     * The cast succeeds only when the returned manager also implements CalibrationFileManager; a
     * null result passes through unchanged and any other manager type raises ClassCastException.
     */
    public static CalibrationFileManager openCalibrationFile(String fileFullPath) {
        return (CalibrationFileManager) openExistingDatabaseForDataset(fileFullPath);
    }

    public static CalibrationFileManager openCalibrationFile(String fileFullPath, DBInfo dbInfo) {
        return (CalibrationFileManager) openExistingDatabaseForDataset(fileFullPath, dbInfo);
    }

    public static DownloadFileManager openExistingDatabaseForDataset(String filePath) {
        // Checked before peekDbInfo so no version lookup is attempted on a path that does not
        // exist.
        if (!new File(filePath).exists()) {
            throw new IllegalStateException("Cannot open rsk file that does not already exist.");
        }
        return openExistingDatabaseForDataset(filePath, peekDbInfo(filePath));
    }

	/**
	 * Picks the manager for an existing file. Files at schema 3.0.0 or later that are not Cervello
	 * go to RskFileManager. Otherwise a base manager is initialized; Cervello files keep it, LIVE
	 * files get a LiveSQLiteDatasetManager, and all others get the subclass for their exact
	 * version. For example a FULL file at 2.16.0 ends up with an initialized
	 * SQLiteDatasetManager_v2_16_0. A false result from initialize gives null.
	 */
	public static DownloadFileManager openExistingDatabaseForDataset(String filePath, DBInfo dbInfo) {
		//Open the correct DB manager class depending on the version of the dataset
        if (!new File(filePath).exists()) {
            throw new IllegalStateException("Cannot open rsk file that does not already exist.");
        }

        if (!dbInfo.getVersion().isEarlierThan(DBVersion.V_3_0_0)
                && !dbInfo.getType().isCervello()) {
            return RskFileManager.open(filePath);
        }

        SQLiteDatasetManager sm = new SQLiteDatasetManager(filePath);
        // This first initialize sets the path, loads the UTC offset and stores dbInfo's version,
        // which the default branch needs from getVersion.
        if (!sm.initialize(filePath, dbInfo)) {
            return null;
        }
		switch (dbInfo.getType()) {
		case CERVELLO:
            return sm;
        case LIVE:
            // The manager built above is not returned here; LiveSQLiteDatasetManager builds its
            // own from dbInfo and the path.
            return LiveSQLiteDatasetManager.getManager(dbInfo, filePath);

		default:
			//Instantiate SQLiteDatasetManager_xx, which has the functionality for its specific version
			sm = getManagerForVersion((DBVersion)sm.getVersion(), sm);
			// A new subclass instance comes from the no-argument constructor and has no path or
			// version, so it has to be initialized again before use.
			if (!sm.initialize(filePath, dbInfo)) {
                return null;
            }
			return sm;
		}
	}

	/**
	 * Create a new SQLite file and open it.
	 */
    public static SQLiteDatasetManager openNewDatabaseForDownload(String datasetFilePath, String datasetFileName,
            int[] channelIndices) {
        // Same as the four-argument form with the file created at datasetFilePath rather than at a
        // temporary name.
        return openNewDatabaseForDownload(datasetFilePath, datasetFileName, channelIndices, false);
    }

    /**
     * Create a new SQLite file and open it.
     *
     * @param useTemporaryLocation when specified, create the RSK file in a temporary location
     */
    public static SQLiteDatasetManager openNewDatabaseForDownload(String datasetFilePath, String datasetFileName,
            int[] chMap, boolean useTemporaryLocation) {
        // New download files always get the 2.19.0 manager, and insertDBInfo(String) records
        // version 2.19.0, so the new file and its manager agree on the schema.
        SQLiteDatasetManager sm = getManagerForVersion(DBVersion.V_2_19_0, null);
        if (useTemporaryLocation) {
            // With a temporary location the database goes to a reserved temp name and
            // datasetFilePath is not used; moveDataBase can later move the file to a final path.
            try {
                if (!sm.openDatabase(getTemporaryFilePath()))
                    return null;
            }
            catch (IOException e) {
                // A failure to reserve the temporary name is reported like any other open failure,
                // by returning null.
                return null;
            }

        }
        else {
            if (!sm.openDatabase(datasetFilePath))
                return null;
        }
        // Builds the schema, writes the dbInfo row on a fresh file and creates the dataset and
        // deployment rows; any failure there gives null.
        if (!sm.initializeTables(chMap, datasetFileName))
            return null;

        LOG.info("Tables initialized");
        return sm;
    }

    /*
     * Return instrument version info with minimal overhead.
     */
    public static DBInfo peekDbInfo(String filePath) {
        // Builds a manager from the path alone and reads dbInfo through per-call connections, with
        // no initialize step and no UTC offset loaded.
        return new SQLiteDatasetManager(filePath).selectDBInfo();
    }

    /*
     * Return Ruskin version info with minimal overhead.
     */
    public static String peekRuskinVersion(String filePath) {
        // selectRecordedRuskinVersion tries the appSetting and appSettings tables, so both
        // spellings used by files are covered.
        return new SQLiteDatasetManager(filePath).selectRecordedRuskinVersion();
    }

	//Gets the correct version for a specific version of DB file
	private static SQLiteDatasetManager getManagerForVersion(DBVersion version, SQLiteDatasetManager sm) {
	    SQLiteDatasetManager manager = null;
		switch (version) {
		//Add new versions to the case statement as they are added to the DBVersion enum list
            case V_1_8_0:
                manager = new SQLiteDatasetManager_v1_8_0();
				break;
			case V_1_8_4:
                manager = new SQLiteDatasetManager_v1_8_4();
				break;
			case V_1_8_9:
                manager = new SQLiteDatasetManager_v1_8_9();
				break;
            case V_1_8_12:
                manager = new SQLiteDatasetManager_v1_8_12();
                break;
                case V_1_9_0:
                    manager = new SQLiteDatasetManager_v1_9_0();
                    break;
			case V_1_12_0:
                manager = new SQLiteDatasetManager_v1_12_0();
				break;
			case V_1_12_1:
			case V_1_12_2:
                manager = new SQLiteDatasetManager_v1_12_2();
				break;
			case V_1_13_4:
                manager = new SQLiteDatasetManager_v1_13_4();
				break;
			case V_1_13_8:
                manager = new SQLiteDatasetManager_v1_13_8();
				break;
			case V_1_14_4:
			case V_2_10_0:
                manager = new SQLiteDatasetManager_v2_10_0();
				break;
            case V_2_14_0:
                manager = new SQLiteDatasetManager_v2_14_0();
				break;
                case V_2_15_0:
                    manager = new SQLiteDatasetManager_v2_15_0();
                   break;
            case V_2_16_0:
                manager = new SQLiteDatasetManager_v2_16_0();
                break;
            case V_2_18_2:
                manager = new SQLiteDatasetManager_v2_18_2();
                break;
            case V_2_19_0:
                manager = new SQLiteDatasetManager_v2_19_0();
                break;

			default:
				//If there is no known version, revert back to SQLiteDatasetManager
                manager = sm != null ? sm : new SQLiteDatasetManager();
		}

		return manager;
	}

	protected static String getTemporaryFilePath() throws IOException {
	    // Reserve a unique temporary name; only the path is kept, the file itself is deleted.
        File file = File.createTempFile("RSK", ".rsk");
        String path = file.getAbsolutePath();
        // A failed delete is only logged; the path is returned anyway and the database is opened
        // at it.
        if (!file.delete()) {
            LOG.error("Failed to delete file: " + file.getAbsolutePath());
        }
        return path;
	}

	/**
	 * Open an existing SQLite file.
	 *
	 * @param filePath an existing path on disk
	 */
	public SQLiteDatasetManager(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Used by getManagerForVersion; the caller must set the path through initialize or
	 * openDatabase before any database call.
	 */
	protected SQLiteDatasetManager() {
	}

    //CalibrationFileManager interface
    @Override
    public int addBarometer(final String serialNumber, final String model, final String description) {
        // A fresh DAO over a fresh ConnectionProvider on each call; nothing is cached between
        // barometer calls.
        BarometerDao barometerDao = new BarometerDao(getConnectionProvider());
        return barometerDao.insertBarometer(serialNumber, model, description);
    }

    @Override
    public void addBarometerData(final int barometerId, final long[] tstamps, final double[] values) {
        BarometerDao barometerDao = new BarometerDao(getConnectionProvider());
        barometerDao.insertBarometerData(barometerId, tstamps, values);
    }

    /**
     * Writes all readings in one batch inside one transaction and returns the number of readings
     * added to the batch; three readings give 3. SQL errors are logged rather than thrown.
     */
    @Override
    public int addCalibrationReferenceData(List<ReferenceData> mensorData, int mensor_id) {
        int reading_id = 0;
        try (Connection connection = this.getConnection()) {
            try (RskTransaction trx = new RskTransaction(connection)) {
                try (PreparedStatement mensorDataInsert =
                        connection.prepareStatement("INSERT INTO caldata(tstamp, sourceID, value) VALUES(?, ?, ?)")) {
                    for (ReferenceData mensorDatum : mensorData) {
                        // Reference times arrive in epoch form and are stored as logger times, the
                        // form getCalibrationReferenceData converts back.
                        mensorDataInsert.setLong(1, epochToLogger(mensorDatum.getTstamp()));
                        mensorDataInsert.setDouble(2, mensor_id);
                        mensorDataInsert.setDouble(3, mensorDatum.getValue());
                        mensorDataInsert.addBatch();

                        reading_id++;
                    }
                    mensorDataInsert.executeBatch();
                    // Commit is reached only after the whole batch has executed, so either all
                    // readings are written or the transaction is not committed.
                    trx.commit();
                }
            }
        }
        catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return reading_id;
    }

    /**
     * Inserts one calsource row and returns its generated sourceID, or -1 when the insert or the
     * id lookup fails.
     */
    @Override
    public int addCalibrationSource(String name, int channelId) {
        int id = -1;
        String query = "INSERT INTO calsource (name, channelId) VALUES(?, ?)";
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                preparedStatement.setString(1, name);
                preparedStatement.setInt(2, channelId);
                preparedStatement.executeUpdate();
                // last_insert_rowid is tracked per SQLite connection, so the id query has to run
                // on the same connection as the insert above.
                try (PreparedStatement getLastID = connection.prepareStatement("select last_insert_rowid();")) {
                    try (ResultSet result = getLastID.executeQuery()) {
                        if (result.next()) {
                            id = result.getInt(1);
                        }
                    }
                }
            }
        }
        catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return id;
    }

    /**
     * Channel groups are not stored by this manager; every call returns -1 and writes nothing.
     */
    @Override
    public int addChannelGroupChannel(int groupId, int channelId) {
        return -1;
    }

    /**
     * Same as addChannelGroupChannel: no row is written and -1 is returned.
     */
    @Override
    public int addChannelGroup(String name) {
        return -1;
    }

    /**
     * Adds a DOUBLE column for each index not yet present in the data table; the name pads to two
     * digits, so 3 becomes channel03 and 12 stays channel12. Each ALTER runs on its own connection
     * and a failure is logged before the loop moves on.
     */
    @Override
    public void addDataTableColumns(Integer[] channelIndices) {
        for (int i = 0; i < channelIndices.length; i++) {
            if (!tableHasColumn("data", String.format("channel%02d", channelIndices[i]))) {
                try (Connection c = getConnection(); Statement s = c.createStatement()) {
                    s.execute(addDataTableColumnString(channelIndices[i]));
                }
                catch (SQLException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void addIrradianceCalibrationChannels(int calId, List<Integer> channels) {
        // One property row per channel, such as key "channel.index4" with value "4" for channel 4.
        // key is the table's primary key, so each channel can appear at most once.
        for (Integer channel : channels) {
            String[] columns = new String[] { "key", "value" };
            Object[] values = new Object[] { "channel.index" + channel, Integer.toString(channel) };
            insertIntoTable("irradianceCalibrationProperties", columns, values);
        }
    }

    @Override
    public int addModule(int deviceId, com.jalrivio.ruskin.data.sensors.Module module) {
        throw new UnsupportedOperationException("Not supported");

    }

    /**
     * Stores a source only when the list holds exactly one; any other size writes nothing and
     * returns -1.
     */
    @Override
    public int addPcalSources(List<PcalSource> sources) {
        if (sources.size() == 1) {
            PcalSource source = sources.get(0);
            String[] columns = { "sourceID", "name" };
            Object[] values = { source.getId(), source.getDBName() };
            return insertIntoTable("pcalsource", columns, values);
        }
        return -1;
    }

    /**
     * One pcalKwReference row per reference. sourceID is that table's primary key, so two
     * references with the same id cannot both be stored.
     */
    @Override
    public void addPcalKwReferences(List<KwReference> sources) {
        for (KwReference source : sources) {
            String[] columns = { "sourceID", "serial", "pressure_rating", "temperature_channel", "pressure_channel",
                    "tank_position", "head" };
            Object[] values = { source.getId(), source.getSerial(), source.getPressureRating(),
                    source.getTemperatureChannelIndex(), source.getPressureChannelIndex(), source.getTankPosition(),
                    source.getHead() };
            insertIntoTable("pcalKwReference", columns, values);
        }
    }

    /**
     * Deletes every dbInfo row of the old type, then appends a row of the new type. The new row
     * records version 2.19.0 through insertDBInfo(String), whatever version the removed rows held.
     */
    @Override
    public void changeDbType(DBType fromDbType, DBType toDbType) {
        removeDBInfo(fromDbType.getName());
        insertDBInfo(toDbType.getName());
    }

    @Override
    public void cleanupRegions() {
        // Delete rows of the region type tables whose region no longer exists in the region table.
        String[] regionTables = new String[] { "regionProfile", "regionCast", "regionComment", "regionExclude", "regionGeoData",
                "regionPlateau", "regionAtmosphere", "regionCal" };
        for (String tableName : regionTables) {
            // The per-type tables are created lazily, so a file may lack some; only existing ones
            // are cleaned.
            if (tableExists(tableName)) {
                getQueryRunner().execute(String.format("DELETE FROM %1$s\n" +
                        "WHERE regionID IN\n" +
                        "    (SELECT %1$s.regionID FROM %1$s\n" +
                        "        LEFT JOIN region ON %1$s.regionID = region.regionID\n" +
                        "            WHERE region.regionID IS NULL)\n", tableName));
                // A cast row is also removed when its own region still exists but the profile
                // region it points to through regionProfileID is gone.
                if (tableName.equals("regionCast")) {
                    getQueryRunner().execute(String.format("DELETE FROM %1$s\n" +
                            "WHERE regionID IN\n" +
                            "        (SELECT %1$s.regionID FROM %1$s\n" +
                            "            LEFT JOIN region ON %1$s.regionProfileID = region.regionID\n" +
                            "            WHERE region.regionID IS NULL)\n", tableName));
                }
            }
        }
    }

    @Override
    public void clearBarometerData() {
        BarometerDao barometerDao = new BarometerDao(getConnectionProvider());
        barometerDao.clearBarometerData();
    }

    @Override
    public void clearCalibrations() {
        deleteAllEntries("calibrations");
        deleteAllEntries("coefficients");
        deleteAllEntries("deploymentCalibrations");
    }

    @Override
    public void clearDataTables(int deploymentId) {
        deleteAllEntries("breaksdata");
        deleteAllEntries("data");
        deleteAllEntries("burstData");
        deleteAllEntries("thumbnailData");
        deleteAllEntries("events");
        deleteAllEntries("errors");
    }

    @Override
    public synchronized void convertGeoData(int deploymentId) {
        List<GpsRegion> gpsList = retrieveGpsRegions(TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
        gpsList = gpsList.stream()
                .filter(r -> r.getRegionType() == RegionType.CELL_GPS)
                .collect(Collectors.toList());
        if (!gpsList.isEmpty()) {
            return; // has already been migrated
        }

        // loadGeoData shifts each geodata time by the epochs UTC delta, in hours, and every
        // resulting CELL_GPS region is inserted through insertRegion.
        insertRegions(deploymentId, loadGeoData(getUTCDelta()));
    }

    @Override
    public int countActualNumberOfDownloadParts(int deploymentId) {
        if (!doesTableExist("downloads")) {
            return 0;
        }
        return getQueryRunner().fetchScalar("SELECT COUNT(`offset`) FROM downloads WHERE deploymentID = ?", deploymentId);
    }

    @Override
    public Map<String, Integer> getLastChunkOffsetPerSchedule(int deploymentId, DownloadDatasetType type) {
        throw new UnsupportedOperationException("Not supported for versions prior to Gen3.5");
    }

    @Override
    public int countDownloadedDataChunks(int deploymentId) {
        return countNumberOfDownloadParts(deploymentId);
    }

    /**
     * Return the highest (latest) part of the event download.
     */
    @Override
    public int countDownloadedEventChunks(int deploymentId) {
        return getQueryRunner().fetchScalar("SELECT MAX(part) FROM downloadsevents WHERE deploymentID = ?",
                deploymentId);
    }

    @Override
    public int countNumberOfDownloadParts(int deploymentId) {
        if (!doesTableExist("downloads")) {
            return 0;
        }
        return getQueryRunner().fetchScalar("SELECT MAX(part) FROM downloads WHERE deploymentID = ?", deploymentId);
    }

    @Override
    public long countSampleData(int deploymentID) {
        return getQueryRunner().fetchScalar("SELECT COUNT(*) FROM data");
    }

    @Override
    public void createATMPressureAnnotations(int deploymentId, List<Event> events) {
        if (events.size() != 2) {
            // The count is only logged; processing continues and reads the first two entries.
            LOG.error("Pressure region does not contain the correct number of events");
        }
        Event event1 = events.get(0);
        Event event2 = events.get(1);

        long start = event1.getTimestamp() - RBRPreferences.getAtmosphereRegionTransitionEntry();
        long end = event2.getTimestamp() + RBRPreferences.getAtmosphereRegionTransitionExit();
        // -1 is a placeholder id; insertBaseRegion replaces it with the generated region id.
        AtmosphereRegion region = new AtmosphereRegion(-1, start, end, "", "Instrument-generated atmospheric region.");

        insertRegion(deploymentId, region);
    }

    @Override
    public void createCalibrationSourceTables() {
        try (Connection c = this.getConnection(); Statement statement = c.createStatement()) {
            statement.execute(createCalibrationDataTableString());
            statement.execute(createCalibrationSourcesTableString());
            statement.execute(createPcalSourcesTableString());
            statement.execute(createPcalKWReferenceTableString());
            statement.execute(createIrradianceCalibrationPropertiesTableString());
        }
        catch (SQLException e) {
            throw new RskFileException(e);
        }
    }

    // Lookup table used to switch on SQLite result codes
    private static volatile int[] $SWITCH_TABLE$org$sqlite$SQLiteErrorCode;

    /**
     * Creates any missing core table without a transaction; the first failing statement stops the
     * rest and is only logged. The data and burstData tables get channel columns for the given
     * indices only when they do not exist yet.
     */
    public void createMissingTables(int[] channelIndices) {
        try (Connection connection = getConnection();
            Statement stmt = connection.createStatement()) {
            stmt.execute(DbInfoDao.createDBInfoTableString());
            stmt.execute(createDownloadsTableString());
            stmt.execute(createDatasetsTableString());
            stmt.execute(createDeploymentsTableString());
            stmt.execute(createDatasetDeploymentsTableString());
            stmt.execute(createDataTableString(channelIndices));
            stmt.execute(createBurstDataTableString(channelIndices));
            stmt.execute(createEventsTableString());
            stmt.execute(createErrorsTableString());
            stmt.execute(createInstrumentsTableString());
            stmt.execute(createInstrumentChannelsTableString());
            stmt.execute(createInstrumentSensorsTableString());
            stmt.execute(createChannelsTableString());
            stmt.execute(createEpochsTableString());
            stmt.execute(createSchedulesTableString());
            stmt.execute(createCalibrationsTableString());
            stmt.execute(createDeploymentCalibrationsTableString());
            stmt.execute(createAppSettingsTableString());
            stmt.execute(createDeriveDefaultsTableString());
            stmt.execute(createDeriveConductivityTableString());
            stmt.execute(createDeriveSosTableString());
            stmt.execute(createDeriveDOTableString());
            stmt.execute(createDeriveDepthTableString());
            stmt.execute(createRangingTableString());
            stmt.execute(createThresholdsTableString());
            stmt.execute(createParosCalibrationTableString());
            // The region table needs extra columns on older files, which a plain CREATE TABLE IF
            // NOT EXISTS cannot add, so it goes through checkAndCreateRegionTable.
            checkAndCreateRegionTable();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void createMissingTables(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {
    }

    @Override
    public void createProfileAnnotations(int downloadId, List<Event> downloadEvents) {
        if (downloadEvents.size() != 4) {
            // The count is only logged; the first four entries are read anyway.
            LOG.error("Profile does not contain the correct number of events");
        }

        Event Event1 = downloadEvents.get(0);
        Event Event2 = downloadEvents.get(1);
        Event Event3 = downloadEvents.get(2);
        Event Event4 = downloadEvents.get(3);

        ProfileRegion profile = new ProfileRegion(-1, Event1.getTimestamp(),
                Event4.getTimestamp(), "", "Instrument-generated profile.");

        CastRegion cast1 = new CastRegion(-1, Event1.getTimestamp(),
                Event2.getTimestamp(), "", "Instrument-generated cast.");
        cast1.setCastType(Event1.getType() == L2EventType.PROFILES_DOWNCAST.getType() ? "DOWN" : "UP");

        CastRegion cast2 = new CastRegion(-1, Event3.getTimestamp(),
                Event4.getTimestamp(), "", "Instrument-generated cast.");
        cast2.setCastType(Event3.getType() == L2EventType.PROFILES_DOWNCAST.getType() ? "DOWN" : "UP");

        // A profile needs both casts linked; if the first cast is a downcast it fills the down
        // slot, otherwise the second cast does, and the up slot is chosen the same way.
        profile.setDownCast(cast1.isDownCast() ? cast1 : cast2);
        profile.setUpCast(cast1.isUpCast() ? cast1 : cast2);

        // insertCastRegion reads getProfile().getId(), so each cast must point at the profile,
        // whose id is set when the profile is inserted first.
        cast1.setProfile(profile);
        cast2.setProfile(profile);

        // insertRegion writes the profile row and then both cast rows, earliest start first.
        insertRegion(downloadId, profile);
    }

    public void deleteRegion(Region region) {
        // Only the base row, comment and geodata rows are removed here; rows in other per-type
        // tables rely on the cascade or on cleanupRegions.
        String[] queries = {
                "delete from region where regionID = ?",
                "delete from regionComment where regionID = ?",
                "delete from regionGeoData where regionID = ?"
        };
        for (String query : queries) {
            try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, region.getId());
                statement.execute();
                // Commits only when the connection is not in auto-commit mode; in auto-commit mode
                // each DELETE is already final.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            } catch (SQLException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void deleteRegions(List<Region> regions) {
        regions.forEach(this::deleteRegion);
    }

    @Override
    public int[] determineChannelsInDataTable() {
        String query = "PRAGMA table_info(data)";
        try {
            while (true) {
                try (Connection con = getConnection();
                    PreparedStatement statement = con.prepareStatement(query);
                    ResultSet rs = statement.executeQuery()) {
                    List<Integer> channels = new ArrayList<>();
                    while (rs.next()) {
                        String s = rs.getString("name");
                        if (s.startsWith("channel")) {
                            channels.add(Integer.parseInt(s.substring("channel".length())));
                        }
                    }
                    return channels.stream().mapToInt(i -> i).toArray();
                } catch (SQLiteException ex) {
                    // Busy and locked result codes are retried after a 1 ms pause with no retry
                    // limit, so the loop ends only on success, another error or an interrupt.
                    switch (ex.getResultCode()) {
                        case SQLITE_BUSY:
                        case SQLITE_LOCKED:
                        case SQLITE_LOCKED_SHAREDCACHE:
                            // Pause briefly and retry the query for these result codes
                            Thread.sleep(1L);
                            continue;
                        default:
                            throw ex;
                    }
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag cleared by the sleep so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }
        return new int[0];
    }

    public boolean doesTableHaveColumn(String tableName, String columnName){
        // Public wrapper so code outside the class can ask for a column without tableHasColumn's
        // protected access.
        return tableHasColumn(tableName, columnName);
    }

    @Override
    public void dropCalibrationTables(int downloadId) {
            dropTable("regionPlateau");
            dropTable("regionCal");
            dropTable("region");
            dropTable("caldata");
            dropTable("calsource");
            dropTable("pcalKwReference");
    }

    @Override
    public void ensureBarometerSchema() {
        new BarometerDao(getConnectionProvider()).createTable();
    }

    /**
     * Export the dataset file to the specified file path
     *
     * @param targetDatasetFile
     * @throws SQLException
     */
    @Override
    public void export(String targetDatasetFile, int downloadId, long startTime, long endTime, boolean copyDownloads) throws SQLException {
        // These tables are created empty in the target and filled later with filtered rows; all
        // other tables are copied whole.
        List<String> filterTables = new ArrayList<String>(Arrays.asList("data","downloads", "events", "errors", "region"));

        QueryRunner runner = getQueryRunner();
        try (Connection con = this.getConnection()) {

            // ATTACH is per connection, so every later statement in this method must run on con to
            // reach targetDb.
            runner.executeDirect(con, "ATTACH DATABASE \"" + targetDatasetFile + "\" AS targetDb;");

            // get schema's table
            List<String> listTbls = getSchemaTables(con);

            for (final String tblName : listTbls) {
                // filter out the unwanted table
                if ("sqlite_stat1".equals(tblName)) {
                    continue;
                }
                // Downsample tables and thumbnailData are left out of the export entirely: no
                // schema and no rows.
                if (tblName.startsWith("downsample")) {
                    continue;
                }
                if (tblName.equals("thumbnailData")) {
                    continue;
                }
                if (tblName.equals("sqlite_sequence")) {
                    continue;
                }
                // When BEGIN reports -1 the code ends whatever transaction is open and begins a
                // new one.
                int resultCode = runner.executeDirect(con, "BEGIN transaction");
                if (resultCode == -1) {
                    runner.executeDirect(con, "END transaction");
                    runner.executeDirect(con, "BEGIN transaction");
                }
                String sql;
                if(filterTables.contains(tblName)){
                    sql = exportTableSchema(con, tblName);
                    // Turns "CREATE TABLE data(...)" into "CREATE TABLE targetDB.data(...)".
                    // SQLite schema names ignore case, so targetDB and targetDb name the same
                    // attached file.
                    sql = sql.replaceFirst("TABLE ", "TABLE targetDB.");
                } else {
                    // CREATE TABLE AS SELECT copies all rows but not the primary keys or
                    // constraints of the source table.
                    sql = "CREATE TABLE targetDb." + tblName + " as SELECT * FROM " + tblName + ";";
                }
                runner.executeDirect(con, sql);
                runner.executeDirect(con, "END transaction");
            }
            if (listTbls.contains("data")) {
                runner.executeDirect(con, "BEGIN transaction");
                // Both bounds are inclusive and are bound without epochToLogger, so they must
                // already be in the units stored in tstamp.
                runner.executeDirect(con, "INSERT INTO targetDb.data SELECT * FROM data WHERE tstamp >= ? AND tstamp <= ?", startTime, endTime);
                runner.executeDirect(con, "END transaction");
            }

            // Download parts are copied whole, without a time filter, and only when copyDownloads
            // is true; otherwise the target downloads table stays empty.
            if (listTbls.contains("downloads") && copyDownloads) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "INSERT INTO targetDb.downloads SELECT * FROM downloads", startTime, endTime);
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("events")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "INSERT INTO targetDb.events SELECT * FROM events WHERE tstamp >= ? AND tstamp <= ?", startTime, endTime);
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("errors")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "INSERT INTO targetDb.errors SELECT * FROM errors WHERE tstamp >= ? AND tstamp <= ?", startTime, endTime);
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("region")) {
                runner.executeDirect(con, "BEGIN transaction");
                // A region is copied only when both of its ends lie in the range; with a range of
                // 100 to 200, a region from 150 to 250 is left out.
                runner.executeDirect(con, "INSERT INTO targetDb.region SELECT * FROM region WHERE (tstamp1 >= ? AND tstamp1 <= ?) AND (tstamp2 >= ? AND tstamp2 <=?)", startTime, endTime, startTime, endTime);

                //Get any profile regions with casts included within the time region.
                runner.executeDirect(con, "INSERT INTO targetDb.region SELECT * FROM region WHERE regionID IN\n" +
                        "    (SELECT regionProfileID FROM regionCast INNER JOIN targetDb.region ON regionCast.regionID = targetDb.region.regionID\n" +
                        "                WHERE regionProfileID NOT IN (SELECT regionID from targetDb.region))\n");
                runner.executeDirect(con, "END transaction");
            }

            // create index
            for (final String tblName : listTbls) {
                // Only the first index of each table is copied, since exportTableIdxSchema returns
                // a single row. "CREATE INDEX idx ON data(tstamp)" becomes "CREATE INDEX
                // targetDB.idx ON data(tstamp)", which SQLite builds on the table in the attached
                // schema.
                String sql = exportTableIdxSchema(con, tblName);
                if (sql != null) {
                    runner.executeDirect(con, "BEGIN transaction");
                    sql = sql.replaceFirst("INDEX ", "INDEX targetDB.");
                    runner.executeDirect(con, sql);
                    runner.executeDirect(con, "END transaction");
                }
            }

            runner.executeDirect(con, "DETACH targetDb;");
        }
    }

    @Override
    public void exportSkinny(String targetDatasetFile) throws SQLException {
        QueryRunner runner = getQueryRunner();
        try (Connection con = this.getConnection()) {

            runner.executeDirect(con, "ATTACH DATABASE \"" + targetDatasetFile + "\" AS targetDb;");

            // get schema's table
            List<String> listTbls = getSchemaTables(con);

            if (listTbls.contains("downloads")) {
                int resultCode = runner.executeDirect(con, "BEGIN transaction");
                if (resultCode == -1) {
                    runner.executeDirect(con, "END transaction");
                    runner.executeDirect(con, "BEGIN transaction");
                }
                runner.executeDirect(con, "INSERT INTO targetDb.downloads SELECT * FROM downloads");

                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("downloadsheader")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "INSERT INTO targetDb.downloadsheader SELECT * FROM downloadsheader");
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("downloadsevents")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "INSERT INTO targetDb.downloadsevents SELECT * FROM downloadsevents");
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("pcalsource")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "CREATE TABLE IF NOT EXISTS targetDb.pcalsource (sourceID INTEGER PRIMARY KEY, name TEXT)");
                runner.executeDirect(con, "INSERT INTO targetDb.pcalsource SELECT * FROM pcalsource");
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("irradianceCalibrationProperties")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "CREATE TABLE IF NOT EXISTS targetDb.irradianceCalibrationProperties (key TEXT PRIMARY KEY, value TEXT)");
                runner.executeDirect(con, "INSERT INTO targetDb.irradianceCalibrationProperties SELECT * FROM irradianceCalibrationProperties");
                runner.executeDirect(con, "END transaction");
            }
            runner.executeDirect(con, "DETACH targetDb;");
        }
    }

    public String exportTableIdxSchema(Connection con, String tableName) throws SQLException {
        // Use prepared statement to escape table name
        String sql = "SELECT sql FROM sqlite_master WHERE type='index' AND tbl_name=? and sql is not null";
        String result = null;
        try (PreparedStatement prepStatement = con.prepareStatement(sql)) {
            prepStatement.setString(1, tableName);
            try (ResultSet rs = prepStatement.executeQuery()) {
                if (rs.next()) {
                    result = rs.getString(1);
                }
            }
        }
        return result;
    }

    public String exportTableSchema(Connection con, String tableName) throws SQLException {
        // Use prepared statement to escape table name
        String sql = "SELECT sql FROM sqlite_master WHERE type='table' AND name=?";
        String result = null;
        try (PreparedStatement prepStatement = con.prepareStatement(sql)) {
            prepStatement.setString(1, tableName);
            try (ResultSet rs = prepStatement.executeQuery()) {
                if (rs.next()) {
                    result = rs.getString(1);
                }
            }
        }
        return result;
    }

    /**
     * Nothing to repair in this schema version.
     */
    public void fixErrorsIndexOffByOneProblem() {
    }

    @Override
    public void fixEventsIndexOffByOneProblem(int downloadId) {
    }

    @Override
    public IAnnotationDao getAnnotationManager() {
        return new AnnotationDao(getConnectionProvider());
    }

    @Override
    public Map<Long, Double> getBarometerLookup() {
        return new BarometerDao(getConnectionProvider()).selectAllBarometerData();
    }

    @Override
    public double[] getBarometerPressures(int barometerId) {
        return new BarometerDao(getConnectionProvider()).selectPressures(barometerId);
    }

    @Override
    public String getBarometerSourceFile() {
        return new BarometerDao(getConnectionProvider()).selectSourceFile();
    }

    @Override
    public long[] getBarometerTimestamps(int barometerId) {
        return new BarometerDao(getConnectionProvider()).selectTimestamps(barometerId);
    }

    @Override
    public ICalibrationDao getCalibrationDao() {
        return new CalibrationDao(getConnectionProvider());
    }

    @Override
    public CalibrationFileManager getCalibrationFileManager(){
        return this;
    }

    @Override
    public List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, int channelId, long startTime, long endTime){
        String query = String.format("SELECT * from caldata " +
                "where sourceID = (SELECT sourceID from calsource where name = '%s' %s LIMIT 1) " +
                "AND tstamp BETWEEN %s AND %s",
                source.name().toLowerCase(Locale.ROOT), doesTableHaveColumn("calsource", "channelId") ? String.format(Locale.ENGLISH, " AND channelId = '%d'", channelId) : "",
                epochToLogger(startTime), epochToLogger(endTime));
        return getCalibrationReferenceDataForSql(query);
    }




    @Override
    public List<ReferenceData> getCalibrationReferenceData(final CalibrationSource source, final long startDate, final long endDate) {
        final String sql = String.format(
                "SELECT * from caldata where sourceID = (SELECT sourceID from calsource where name = '%s' LIMIT 1) AND tstamp BETWEEN %s AND %s",
                source.name().toLowerCase(Locale.ROOT), epochToLogger(startDate), epochToLogger(endDate));
        return getCalibrationReferenceDataForSql(sql);
    }


    @Override
    public List<ReferenceData> getCalibrationReferenceData(final CalibrationSource source, final double offset, final long startDate, final long endDate) {
        final String sql = String.format(
                "SELECT * from caldata where sourceID = (SELECT sourceID from calsource where name = '%s' LIMIT 1) AND tstamp BETWEEN %s AND %s",
                source.name().toLowerCase(Locale.ROOT), epochToLogger(startDate), epochToLogger(endDate));

        // Same query as the overload without offset. The offset is applied only by the helper.
        return getCalibrationReferenceDataForSql(sql, offset);
    }

	@Override
    public List<ReferenceData> getCalibrationReferenceData(
            final com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource source) {
        final String sql = String.format(Locale.ENGLISH,
                "SELECT * from caldata where sourceID = (SELECT sourceID from calsource where name = '%s' AND channelId = '%d' LIMIT 1)",
                source.getSource().toLowerCase(Locale.ROOT), source.getChannelId());
        return getCalibrationReferenceDataForSql(sql);
    }

    @Override
    public int getCalibrationSourceID(final String source) {
        checkAndCreateCalSourceTable();

        final String query = "SELECT sourceID FROM calsource WHERE name like ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, source);
                try (final ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        return resultSet.getInt("sourceID");
                    }
                }
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return -1;
    }

    public String getCalibrationSourceName(final int sourceID) {
        // Unlike getCalibrationSourceID, a database error here is thrown as RskFileException; null
        // means no source has that id.
        checkAndCreateCalSourceTable();

        final String query = "SELECT name FROM calsource WHERE sourceID = '" + sourceID + "'";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                try (final ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        return resultSet.getString("name");
                    }
                }
            }
        } catch (final SQLException e) {
            throw new RskFileException(e);
        }

        return null;
    }

    @Override
    public List<String> getCalibrationSourceTypes() {
        final List<String> sources = new ArrayList<>();

        final String sql = "SELECT name FROM calibrationReference";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(sql)) {
                try (final ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        sources.add(resultSet.getString("name"));
                    }
                }
            }
        } catch (final SQLException e) {
            LOG.error(String.format("Error retrieving Calibration Sources names: %s", e));
            throw new RskFileException(e);
        }

        return sources;
    }

    @Override
	public List<com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource> getCalibrationSources() {
        final List<com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource> sources = new ArrayList<>();

        if (tableExists("calsource") && tableHasColumn("calsource","channelId")) {
            final boolean hasChannelId = tableHasColumn("calsource", "channelId");
            try (final Connection connection = getConnection()) {
                try (final PreparedStatement statement = connection.prepareStatement("SELECT * FROM calsource")) {
                    try (final ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
							sources.add(
                                    new com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource(
													resultSet.getInt("sourceID"),
													resultSet.getString("name"),
	                                    hasChannelId ? resultSet.getInt("channelId") : -1));
                        }
                    }
                }
            } catch (final SQLException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return sources;
    }

    @Override
    public int getChannelId(final String channel) {
        checkAndCreateCalSourceTable();

        int id = -1;
        final String query = "SELECT channelID FROM channels WHERE longName like ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, channel);
                try (final ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        id = resultSet.getInt("channelID");
                    }
                }
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return id;
    }

    @Override
    public int getChannelIdByTypeKey(final String typeKey) {
        int id = -1;
        final String query = "SELECT channelID FROM channels WHERE shortName = ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, typeKey);
                try (final ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        id = resultSet.getInt("channelID");
                    }
                }
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return id;
    }

	@Override
    public void deleteChannel(final int channelID) {
        final String query = "DELETE FROM channels WHERE channelID = ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, channelID);
                statement.executeUpdate();
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

	@Override
	public void deleteInstrumentChannelByChannel(final int instrumentID, final int channelID) {
		final String query = "DELETE FROM instrumentChannels WHERE instrumentID = ? AND channelID = ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, instrumentID);
                statement.setInt(2, channelID);
                statement.executeUpdate();
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void deleteDataColumn(final int channelOrder)  {
        final String columnName = DataColumns.name(channelOrder);

        if (!tableHasColumn("data", columnName)) return;

        final String sql = String.format("ALTER TABLE data DROP COLUMN %s", columnName);
        try (final Connection connection = getConnection()) {
            try (final Statement statement = connection.createStatement()) {
                statement.execute(sql);
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public String getChannelLongName(final int channelID) {
        // Returns the long name or null when no channel has the id; the calibration tables may be
        // created first as a side effect.
        checkAndCreateCalSourceTable();

        final String query = "SELECT longName FROM channels WHERE channelID = ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, channelID);

                try (final ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        return resultSet.getString("longName");
                    }
                }
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return null;
    }

	@Override
	public List<byte[]> getChunkDataForSchedule(final int datasetId, final int scheduleId) {
		return null;
	}

	public Connection getConnection() throws SQLException {
        // Each call returns a new connection for the current path; callers close it with
        // try-with-resources.
        return ConnectionManager.getConnection(getDatasource());
    }

    public ConnectionProvider getConnectionProvider() {
        return new ConnectionProvider(filePath);
    }

    @Override
    public DaoManager getDaoManager() {
        return new ConnectionProvider(filePath);
    }

    @Override
    public int getDatasetId(final String datasetName) {
        return getDatasetID();
    }

    public int getDatasetID() {
        return datasetID;
    }

    @Override
    public String getDatasource() {
        return filePath;
    }

    @Override
    public int getDeploymentID() {
        // Fall back to the downloads table when no deployment is found; -1 if neither has one.
        int id = 0;
        if (tableExists("deployments")) {
            id = getQueryRunner().fetchScalar("SELECT MAX(deploymentID) FROM deployments");
        }

        // Reached when deployments is missing or its MAX was 0.
        if (id == 0) {
            if (tableExists("downloads")) {
                id = getQueryRunner().fetchScalar("SELECT MAX(deploymentID) FROM downloads");
            }
        }
        return id == 0 ? -1 : id;
    }

    public double getDouble(final String sql) {
        // A String result is parsed and a Number is converted; anything else, including no row,
        // gives 0. The text "2.5" gives 2.5, while non-numeric text throws NumberFormatException.
        final Object result = getObject(sql);
        if (result instanceof String) {
            return Double.parseDouble((String)result);
        } else if (result instanceof Number) {
            return ((Number)result).doubleValue();
        } else {
            return 0;
        }
    }

	
	// system properties
	
	// database properties	
	
	// Public methods
	
	@Override
	public byte[] getFirstChunkBytes(int numBytes, int deploymentId, boolean isEasyParse) throws SQLException, IOException {
		byte[] buffer = new byte[numBytes];
		String table = isEasyParse ? "downloadsheader" : "downloads";
		String query = String.format("SELECT data FROM %s WHERE deploymentID = ? AND part = ?", table);
		
		try (
			Connection c = this.getConnection();
			PreparedStatement ps = c.prepareStatement(query);
		) {
			ps.setInt(1, deploymentId);
			// the first chunk is stored as part 1
			ps.setInt(2, 1);
			
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				InputStream input = rs.getBinaryStream("data");
				input.read(buffer);
			}
		}
		
		return buffer;
	}
	
	@Override
	public long getFirstEventTime(int deploymentId) {
		return selectEventAndErrorTime("ASC");
	}	
		
    @Override
    public long getFirstSampleTime(int deploymentId) {
    	return getFirstSampleTime("data");
    }
    
    public long getFirstSampleTime(String dataTable) {
    	// The table name is formatted into the SQL. An empty table gives TimeUtils.MINIMUM_RANGE
    	// instead of a converted time.
    	Long firstSampleTimeFromLogger = getQueryRunner().fetchFirst(
    				RowMapper.LONG_CONVERTER,
    				String.format("SELECT tstamp FROM %s ORDER BY tstamp ASC LIMIT 1", dataTable)
				);
    	
    	return (null != firstSampleTimeFromLogger) ? loggerToEpoch(firstSampleTimeFromLogger) : TimeUtils.MINIMUM_RANGE;
	}

    @Override
	public String getGeoLocationJsonData(int datasetId) {
		List<String> markerData = new ArrayList<>();		
		
		if(this.tableExists("region")) {			
			// generate the linear locations
			TreeSet<GpsRegion> ltreeset = new TreeSet<>(this.retrieveGpsRegions(TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE));
			for(Iterator<GpsRegion> lit = ltreeset.iterator(); lit.hasNext(); ) {
				GpsRegion loc = lit.next();
				markerData.add(String.format("{lat:%.7f, lng:%.7f}",loc.getLatitude(),loc.getLongitude()));
			}
			
			// Generate the profile locations
			TreeSet<ProfileRegion> treeset = new TreeSet<>(this.retrieveProfileRegions(datasetId, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE));
			
			// query the start and end times of the samples for this profile
			int i=1;
			GpsRegion loc = null;
			// i grows for every profile, even one that gets no marker, so a marker's id is its
			// profile's 1-based position in time order.
			for(Iterator<ProfileRegion> it = treeset.iterator(); it.hasNext(); i++) {
				ProfileRegion p = it.next();
				TreeSet<GpsRegion> ttreeset = new TreeSet<>(this.retrieveGpsRegions(p.getStart(), p.getEnd()));
				// loc is not reset per profile, so a profile without a GPS region inside it reuses
				// the last location found; profiles before the first location get no marker.
				if(!ttreeset.isEmpty()) loc = ttreeset.first();
				
				// if the profile doesn't have a start/end location, get the first previous location
				if(loc != null) {
					// Backslashes and single quotes are escaped so the name and description stay
					// inside their quoted fields. The output is a JavaScript object literal with
					// unquoted keys, not strict JSON.
					markerData.add(String.format("{lat:%.7f, lng:%.7f, id:%d, name:'%s', description:'%s', start:%d, end:%d}", 
							loc.getLatitude(), loc.getLongitude(), i, p.getName().replace("\\", "\\\\").replace("'", "\\'"), p.getDescription().replace("\\", "\\\\").replace("'", "\\'"), p.getStart(), p.getEnd()));
					
				}
			}			
		}
		
		// Joins the entries with commas, so two entries give "[a,b]".
		boolean first = true;
		StringBuilder jsonfile = new StringBuilder();
		jsonfile.append("[");
		for(String str : markerData) {
			if(first) first = false;
			else jsonfile.append(",");
			jsonfile.append(str);
		}
		jsonfile.append("]");
		
		return jsonfile.toString();
	}    
	
    @Override
    public int getInstrumentId() {
    	return 1;
    }
    
    @Override
    public int getInstrumentChannelId(int instrumentId, int instrumentOrder) {
    	throw new UnsupportedOperationException("Not supported");
    }
    
	@Override
	public List<Integer> getIrradianceCalibrationChannelIndicies(int deploymentId) {
		List<Integer> result = new ArrayList<>();
		
		try(
				Connection c = this.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT * FROM irradianceCalibrationProperties");
				ResultSet rs = ps.executeQuery()
		) {
			while (rs.next()) {
				result.add(Integer.parseInt(rs.getString("value")));
			}
				
		} catch (SQLException e) {
			LOG.error(e.getMessage(),e);
		}
		return result;
	}
	
	@Override
	public List<KwReference> getKwReferences() {
		List<KwReference> kwReferences = new ArrayList<>();
		
		try(
			Connection c = this.getConnection();
			PreparedStatement ps = c.prepareStatement("SELECT * FROM pcalKwReference");
			ResultSet rs = ps.executeQuery();
		) {				
			while(rs.next()) {
				kwReferences.add(new KwReference(
						rs.getInt("sourceId"), 
						rs.getString("serial"), 
						rs.getInt("pressure_rating"), 
						rs.getInt("temperature_channel"), 
						rs.getInt("pressure_channel"), 
						rs.getInt("tank_position"), 
						rs.getDouble("head"),
						true)
				);
			}
			
		} catch(SQLException e) {
			throw new RskFileException(e);
		}

		return kwReferences;
	}
	
	public int getLastChunkNumber(int deploymentId, DownloadDatasetType downloadDatasetType) {		
		// getTableForType throws IllegalArgumentException for CALIBRATION and any unlisted type.
		String query = String.format("SELECT MAX(part) FROM %s WHERE deploymentID = ?", this.getTableForType(downloadDatasetType));
		return getQueryRunner().fetchScalar(query, deploymentId);
	}	
	
	@Override
	public long getLastEventTime(int deploymentId) {
		return selectEventAndErrorTime("DESC");		
	}
	
    @Override
    public long getLastSampleTime(int deploymentId) {
    	Long lastSampleTimeFromLogger = getQueryRunner().fetchFirst(
    				RowMapper.LONG_CONVERTER,
    				"SELECT tstamp FROM data ORDER BY tstamp DESC LIMIT 1"
				);
    	
    	return (null != lastSampleTimeFromLogger) ? loggerToEpoch(lastSampleTimeFromLogger): TimeUtils.MINIMUM_RANGE;
	}	
    
	@Override
	public IMarkerDao getMarkerDao() {
		return new MarkerDao(getConnectionProvider());
	}
	
	@Override
	public int getNumberOfDownloadBytes(int deploymentId, String scheduleLabel, DownloadDatasetType downloadDatasetType) {
		// The byte total is offset plus length of the highest-numbered part, so a 4096-byte last
		// part stored at offset 8192 gives 12288. The inner MAX(part) reads the same table as
		// the outer query.
		String query = String.format(
			"SELECT offset, length(data) FROM %1$s WHERE deploymentID = ? AND part = (SELECT MAX(part) FROM %1$s WHERE deploymentID = ?)",
			this.getTableForType(downloadDatasetType)
		);
		int bytes = 0;
		
		try (
			Connection c = this.getConnection();
			PreparedStatement ps = c.prepareStatement(query);
		) {
			ps.setInt(1, deploymentId);
			ps.setInt(2, deploymentId);
			
			try (ResultSet result = ps.executeQuery()) {
				// No stored part for the deployment means nothing downloaded yet.
				if (!result.next()) return 0;
				
				int lastChunkOffset = result.getInt(1);
				int lastChunkSize = result.getInt(2);
				
				// total number of bytes downloaded is the offset of the most recent chunk plus its size
				bytes = lastChunkOffset + lastChunkSize;
			}
		}
		
		catch (SQLException e)
		{
			LOG.error("Failed to retrieve number of bytes in last chunk", e);
		}
		
		return bytes;
	}
	
	public Object getObject(String query)
	{
		RowMapper<Object> mapper = (ResultSet rs) -> rs.getObject(1);
		return new QueryRunner(filePath).fetchFirst(mapper, query);
	}
	
	@Override
	public double getOffsetFromUTC() {
		return offsetFromUTC;
	}
	
	@Override
	public List<PcalSource> getPcalSources() {		
		try(
				Connection c = this.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT * FROM pcalsource");
				ResultSet rs = ps.executeQuery()
			) {
			if (rs.next()) {
					return List.of(new PcalSource(
						rs.getInt("sourceID"), 
						rs.getString("name")
					));
				}
				
			} catch (SQLException e) {
				LOG.error("Error retrieving PcalSources: " + e.getMessage());
			}
		
		return Collections.emptyList();
	}
	
	@Override
	public QueryRunner getQueryRunner() {
		return new QueryRunner(getDatasource());
	}

	@Override
	public Sample getSample(int sampleOrderNumber) {
		return getSampleManager("data").getSampleById(getDatasetID(), 1, sampleOrderNumber);
	}
	
	@Override
	public long getSampleCount(int deploymentId) {
		return getQueryRunner().fetchScalar("SELECT COUNT(*) FROM data");
	}
	
	@Override
	public ISampleDao getSampleManager(String dataTable) {
		return new SampleDao(getConnectionProvider(), dataTable);
	}
	
	/**
	 * Run query and get the first column of the first row.
	 */
	public long getScalar(String query)
	{
		Object scalarValue = getObject(query);
		return (scalarValue == null) ? 0 : ((Number) scalarValue).longValue();
	}
	
	@Override
	public IDBVersion getSchemaVersion() {
		return getVersion();
	}
	
	/**
	 * Run query and get the first column of the first row as a String.
	 */
	public String getString(String query)
	{
		Object scalarValue = getObject(query);
		return (scalarValue == null) ? "" : scalarValue.toString();
	}
	
	@Override
	public int getTotalDownloadBytes(int deploymentId) {
		String query = "SELECT SUM(LENGTH(data)) FROM downloads WHERE deploymentID = ?";

		return getQueryRunner().fetchScalar(query, deploymentId);
	}
	
	public IDBVersion getVersion() {
    	// Loaded once from dbInfo and cached, so later changes to dbInfo are not seen until
    	// setVersion is called.
    	if( version == null ) {
    		DBInfo dbInfo = this.selectDBInfo();
    		this.setVersion(dbInfo.getVersion());
    	}
    	return version;
	}
	
	@Override
	public List<Channel> getWeatherChannels() {
		
		List<Channel> weatherChannels = new ArrayList<>();
		int instrumentId = 999999;
		
		try(
			Connection c = this.getConnection();
			PreparedStatement ps = c.prepareStatement(
				"SELECT channelID, shortName, longName, units, longNamePlainText, unitsPlainText\n" +
				"FROM processedChannelsWeather\n"
			);
			ResultSet rs = ps.executeQuery()
		) {
			while (rs.next()) {
				weatherChannels.add(new ChannelBuilder()
						.withId(rs.getInt("channelID"))
						.withOrder(rs.getInt("channelID"))
						.withSerialId(instrumentId)
						.withShortName(rs.getString("shortName"))
						.withLongName(rs.getString("longName"))
						.withUnits(rs.getString("units"))
						.withLongNamePlainText(rs.getString("longNamePlainText"))
						.withUnitsPlainText(rs.getString("unitsPlainText"))
						.build()
				);
			}
		} catch (SQLException e) {
			LOG.error(String.format("Failed to retrieve weather channels : %s", e.getMessage()));
		}
		
		return weatherChannels;
	}

    @Override
    public boolean hasAnnotationType(int deploymentId, AnnotationType type) {        
    	ConnectionProvider cp = new ConnectionProvider(getDatasource()); 
    	AnnotationDao dao = new AnnotationDao(cp);
    	return dao.hasAnnotationType(deploymentId, type);
    }
	
    @Override
    public boolean hasBarometerData() {
    	BarometerDao rbrBarometer = new BarometerDao(getConnectionProvider());
    	return rbrBarometer.hasBarometerData();
    }
    
	@Override
	public boolean hasDataInDownloadsTable(int deploymentId) {
		int exists = getQueryRunner().fetchScalar(
			"SELECT EXISTS(SELECT _rowid_ FROM downloads WHERE deploymentID = ?)", 
			getDeploymentID()
		);
		
		return (1 == exists);
	}
	
	/**
	 * Order matters: the path is set first because loading the UTC offset reads the file. The
	 * dataset id is fixed at 1 for existing files, and the version is stored only after both steps
	 * succeed. Any exception is logged and gives false.
	 */
	public boolean initialize(String path, DBInfo dbInfo) {
		try {
			if(!setupSQLiteConnection(path)) return false;
			this.setOffsetFromUTC(loadOffsetFromUTC());
			this.setDatasetID(1); 
        } catch(Exception ex) {
        	LOG.error(ex.getMessage(),ex);
        	return false;
        }
        
        this.setVersion(dbInfo.getVersion());        
        return true;
	}
	
    @Override
    public int initializeDataset(String filePath) {    	
    	return this.insertDatasetDeployment(filePath, "");
    }
    
    @Override
    public int initializeInstrument(int deploymentId, Instrument instrument) {
        // check if instrument exists
        Instrument existingInstrument = this.selectInstrument(instrument.getSerial());
        if(existingInstrument == null) {
        	return this.insertInstrument(instrument);
        } else {        	
        	LOG.warn(String.format("Instrument %d already exists.", instrument.getSerial()));
            return existingInstrument.getId();
        }
    }


    public boolean initializeTables(int[] channelIndices, String datasetFileName) {
        try {
            // Read before checkAndCreateSchema creates the datasets table, so it tells whether the
            // file was new before this call.
            boolean updateInfo = !tableExists("datasets");

            checkAndCreateSchema(channelIndices);

            checkAndCreateAnnotationTables();

            // Only a new file gets a FULL dbInfo row, at version 2.19.0; reopening keeps the
            // existing type and version.
            if (updateInfo) {
                insertDBInfo(DBType.FULL.getName());
            }

            // With no deployment yet, a deployment and dataset are created; otherwise the dataset
            // id is looked up by the file name.
            if (getDeploymentID() == -1) {
                setDatasetID(insertDatasetDeployment(datasetFileName, ""));
            } else {
                setDatasetID(selectDatasetID(datasetFileName));
            }

            return true;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public int insertCalibration(int instrumentId, Calibration calibration) {
        try {
            // Build the base calibration info insert
            StringBuilder q = new StringBuilder("INSERT INTO calibrations(channelOrder, serialID, type, tstamp,");
            int calibrationID = -1;

            for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
                q.append("coef");
                q.append(String.format("%02d", i + 1));
                if (i + 1 >= calibration.getCoreCoefficients().length) {
                    q.append(")");
                } else {
                    q.append(",");
                }
            }

            q.append("VALUES(?, ?, ?, ?, ");
            for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
                q.append("?");
                if (i + 1 >= calibration.getCoreCoefficients().length) {
                    q.append(")");
                } else {
                    q.append(", ");
                }
            }

            try (final Connection connection = getConnection()) {
                try (final PreparedStatement insertStatement = connection.prepareStatement(q.toString())) {
                    insertStatement.setInt(1, calibration.getChannelOrder());
                    insertStatement.setInt(2, calibration.getSerialID());
                    insertStatement.setString(3, calibration.getType());
                    insertStatement.setLong(4, epochToLogger(calibration.getTstamp()));

                    for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
                        // Coefficients fill placeholders 5 onward, after the four fixed columns.
                        insertStatement.setDouble(i + 5, calibration.getCoreCoefficients()[i]);
                    }
                    insertStatement.executeUpdate();

                    // last_insert_rowid is per connection, so it must be read on the connection
                    // that ran the insert.
                    try (final PreparedStatement lastIdStatement = connection.prepareStatement("select last_insert_rowid();")) {
                        try (final ResultSet rs = lastIdStatement.executeQuery()) {
                            if (rs.next()) {
                                calibrationID = rs.getInt(1);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                throw new RskFileException(e);
            }

            return calibrationID;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public int insertInstrumentSensor(Sensor sensor) {
        String[] sensorColumns = {"serialID", "channelOrder", "details"};
        Object[] sensorValues = {sensor.getSerial(), sensor.getChannelOrder(), sensor.getDetails()};
        int sensorID = insertIntoTable("instrumentSensors", sensorColumns, sensorValues);

        return sensorID;
    }

    @Override
    public void insertCalibrationProperties(Map<String, String> assocList) {
    }

    @Override
    public void insertEpoch(int datasetId, long loggingStartTime, long loggingEndTime) {
        insertEpoch(loggingStartTime, loggingEndTime);
    }

    public void insertEpoch(long startTime, long endTime) {
        // epochs keeps one row per deployment, keyed by deploymentID, so an existing row is
        // updated in place rather than duplicated.
        int count = getQueryRunner().fetchScalar("SELECT COUNT(*) FROM epochs WHERE deploymentID = ?", getDeploymentID());

        if (count == 0) {
            getQueryRunner().insert("INSERT INTO epochs(deploymentID, startTime, endTime) VALUES(?, ?, ?)", getDeploymentID(), epochToLogger(startTime), epochToLogger(endTime));
        } else {
            getQueryRunner().insert("UPDATE epochs SET startTime = ?, endTime = ? WHERE deploymentID = ?", epochToLogger(startTime), epochToLogger(endTime), getDeploymentID());
        }
    }

    /**
     * Every derive table is keyed by deploymentID, so a second insert for the same deployment
     * fails; later changes go through updateDeriveDepth and the other update methods.
     */
    public void insertDeriveDepth(DeriveDepth defaults) {
        getQueryRunner().insert("INSERT INTO deriveDepth(deploymentID, enableDepthChannel, atmosphericPressure, latitude, longitude, hydrostaticPressure, deriveDensity, density, simplifiedDerivation) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                getDeploymentID(),
                defaults.isEnableDepthChannel(),
                defaults.getAtmosphericPressure(),
                defaults.getLatitude(),
                defaults.getLongitude(),
                defaults.getHydrostaticPressure(),
                defaults.isDeriveDensity(),
                defaults.getDensity(),
                defaults.isSimplifiedDerivation()
        );
    }

    public void insertDeriveDefaults(DeriveDefaults defaults) {
        // Adds the default salinity, pressure and temperature row for the current deployment.
        getQueryRunner().insert("INSERT INTO deriveDefaults(deploymentID, defaultSalinity, defaultPressure, defaultTemp) VALUES(?, ?, ?, ?)",
                getDeploymentID(), defaults.getDefaultSalinity(), defaults.getDefaultPressure(), defaults.getDefaultTemp());
    }

    public void insertDeriveSos(DeriveSos defaults) {
        // Adds the speed of sound row for the current deployment.
        getQueryRunner().insert("INSERT INTO deriveSos(deploymentID, deriveSpeedOfSound, speedOfSoundType) VALUES(?, ?, ?)",
                getDeploymentID(), defaults.isDeriveSpeedOfSound(), defaults.getSpeedOfSoundType());
    }

    public void insertDeriveDO(DeriveDO defaults) {
        // The column names depend on the database version, so load it if it isn't known yet
        if (getVersion() == null) {
            setVersion(selectDBInfo().getVersion());
        }

        String sql;
        // Files before 1.7.18 name the optode Garcia-Gordon column deriveOptSaturationGG; later
        // files name it deriveOptConcGG. Both get the same isDeriveOptConcentrationGG value.
        if (getVersion().isEarlierThan(DBVersion.V_1_7_18)) {
            sql = "INSERT INTO deriveDO(deploymentID, enableDissolvedOxygen, " +
                    "deriveOxyConcWeiss," +
                    "oxyConcWeissUnit, deriveOptConcWeiss, optConcWeissUnit, " +
                    "deriveOptSaturationGG," +
                    "deriveRinkoConcWeiss, rinkoConcWeissUnit) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else {
            sql = "INSERT INTO deriveDO(" +
                    " deploymentID, enableDissolvedOxygen, " +
                    "deriveOxyConcWeiss," +
                    "oxyConcWeissUnit, deriveOptConcWeiss, optConcWeissUnit, " +
                    "deriveOptConcGG," +
                    "deriveRinkoConcWeiss, rinkoConcWeissUnit) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }

        getQueryRunner().insert(sql,
                getDeploymentID(),
                defaults.isEnableDissolvedOxygen(),
                defaults.isDeriveOxyConcWeiss(),
                defaults.getOxyConcWeissUnit(),
                defaults.isDeriveOptConcWeiss(),
                defaults.getOptConcWeissUnit(),
                defaults.isDeriveOptConcentrationGG(),
                defaults.isDeriveRinkoConcWeiss(),
                defaults.getRinkoConcWeissUnit());
    }

    public void insertDeriveConductvity(DeriveConductivity deriveConductivity) {
        // Adds the conductivity row for the current deployment.
        getQueryRunner().insert("INSERT INTO deriveConductivity(deploymentID, enableConductivityCorrection, deriveSpecificConductivity, deriveSalinity) " +
                        "VALUES(?, ?, ?, ?)",
                getDeploymentID(),
                deriveConductivity.isEnableConductivityCorrection(),
                deriveConductivity.isDeriveSpecificConductivity(),
                deriveConductivity.isDeriveSalinity()
        );
    }

    @Override
    public int insertBurstSampleData(int datasetId, int scheduleId, Set<Sample> samples, int[] channelIndices) {
        String sql = createSampleInsertStatement("burstData", channelIndices);
        return insertSamples(sql, samples, channelIndices);
    }

    @Override
    public void insertParosCalibration(int datasetId, ParosCalibration[] parosCalibrations, int loggerSerial) {
        if (parosCalibrations == null || parosCalibrations.length == 0) {
            return;
        }

        // The channel order is the 1-based position in the array
        for (int x = 0; x < parosCalibrations.length; x++) {
            if (parosCalibrations[x] == null) continue;
            int channelOrder = x + 1;
            // A null entry is skipped but still takes its position, so [a, null, c] stores a at
            // order 1 and c at order 3.
            insertParosCalibration(datasetId, parosCalibrations[x], loggerSerial, channelOrder);
        }
    }

    // Deployment Methods

    @Override
    public boolean insertDownloadDataPart(ChunkData part) {
        // downloads is keyed by deploymentID and part, so storing a part number twice fails and
        // returns false.
        if (-1 != getQueryRunner().insert("INSERT INTO downloads(deploymentID, part, offset, data) VALUES(?, ?, ?, ?)",
                getDeploymentID(), part.getIndex(), part.getOffset(), part.getData())) {
            return true;
        }
        return false;
    }

    public boolean insertDownloadDataPart(ChunkData part, int deploymentId) {
        // Same as the form above with an explicit deployment instead of the current one.
        if (-1 != getQueryRunner().insert("INSERT INTO downloads(deploymentID, part, offset, data) VALUES(?, ?, ?, ?)",
                deploymentId, part.getIndex(), part.getOffset(), part.getData())) {
            return true;
        }
        return false;
    }

    public boolean insertDownloadHeaderPart(ChunkData part) {
        // Header parts go to downloadsheader, keyed the same way as downloads.
        if (-1 != getQueryRunner().insert("INSERT INTO downloadsheader(deploymentID, part, offset, data) VALUES(?, ?, ?, ?)",
                getDeploymentID(), part.getIndex(), part.getOffset(), part.getData())) {
            return true;
        }
        return false;
    }

    public boolean insertDownloadHeaderPart(ChunkData part, int deploymentId) {
        if (-1 != getQueryRunner().insert("INSERT INTO downloadsheader(deploymentID, part, offset, data) VALUES(?, ?, ?, ?)",
                deploymentId, part.getIndex(), part.getOffset(), part.getData())) {
            return true;
        }
        return false;
    }

    public boolean insertDownloadEventsPart(ChunkData part) {
        // Event parts go to downloadsevents for the current deployment.
        if (-1 != getQueryRunner().insert("INSERT INTO downloadsevents(deploymentID, part, offset, data) VALUES(?, ?, ?, ?)",
                getDeploymentID(), part.getIndex(), part.getOffset(), part.getData())) {
            return true;
        }
        return false;
    }

    public boolean insertDownloadEventsPart(ChunkData part, int deploymentId) {
        if (-1 != getQueryRunner().insert("INSERT INTO downloadsevents(deploymentID, part, offset, data) VALUES(?, ?, ?, ?)",
                deploymentId, part.getIndex(), part.getOffset(), part.getData())) {
            return true;
        }
        return false;
    }

    // Insert a series of events into the dataset
    @Override
    public void insertEvents(int datasetId, List<Event> eventList) {
        try {
            String query = "INSERT INTO events(deploymentID, tstamp, type, sampleIndex, channelIndex) VALUES(?, ?, ?, ?, ?)";

            // Read once before the loop so every event row gets the same deployment id.
            int deploymentID = getDeploymentID();

            // All events go in one batch inside a single transaction, and commit is reached only
            // after the whole batch has executed. An SQLException is logged and passed on to the
            // caller.
            try (final Connection connection = getConnection();
                 final RskTransaction txn = new RskTransaction(connection);
                 final PreparedStatement prepStatement = connection.prepareStatement(query)) {
                // Build the batch of inserts and then do a bulk insert
                for (Event event : eventList) {
                    prepStatement.setInt(1, deploymentID);
                    prepStatement.setLong(2, epochToLogger(event.getTimestamp()));
                    prepStatement.setInt(3, event.getType());
                    prepStatement.setInt(4, event.getSampleIndex());
                    // setObject is used so a null channel index is stored as NULL.
                    prepStatement.setObject(5, event.getChannelIndex());

                    prepStatement.addBatch();
                }

                prepStatement.executeBatch();
                txn.commit();
            } catch (SQLException e) {
                LOG.error(e.getMessage(), e);
                throw e;
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void insertErrors(int datasetId, List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> errors) {
        try {
            // Nothing to write for a null or empty list, so no connection is opened.
            if (errors == null || errors.isEmpty()) {
                return;
            }

            String sql = "INSERT INTO errors(deploymentID, tstamp, type, sampleIndex, channelOrder) VALUES(?, ?, ?, ?, ?)";

            try (final Connection connection = getConnection();
                 final RskTransaction txn = new RskTransaction(connection);
                 final PreparedStatement prepStatement = connection.prepareStatement(sql)) {
                for (com.jalrivio.ruskin.database.sqlite.datatypes.Error error : errors) {
                    if (error == null) continue;
                    // The caller's datasetId is stored as deploymentID here, unlike insertEvents,
                    // which uses the current deployment.
                    prepStatement.setInt(1, datasetId);
                    prepStatement.setLong(2, epochToLogger(error.getTimestamp()));
                    prepStatement.setInt(3, error.getType());
                    prepStatement.setInt(4, error.getSampleIndex());
                    // A channel index of -1 is stored as NULL.
                    prepStatement.setObject(5, error.getChannelIndex() == -1 ? null : error.getChannelIndex());

                    prepStatement.addBatch();
                }

                prepStatement.executeBatch();
                txn.commit();
            } catch (SQLException e) {
                // Errors are logged only; unlike insertEvents the exception is not passed on.
                LOG.error(e.getMessage(), e);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void insertParameters(int datasetId, Parameters parameters) {

        // These are UPDATE statements, so the derive rows for the current deployment must already
        // exist; with no row, nothing is written.
        updateDeriveDepth(new DeriveDepth(true, true, parameters));
        updateDeriveDefaults(new DeriveDefaults(parameters));
        updateDeriveSos(new DeriveSos(true, parameters));
        updateDeriveDO(new DeriveDO(true, true, true, false, true, parameters));
    }

    @Override
    public int insertInstrumentChannel(int datasetId, int instrumentId, int moduleId, Channel channel) {
        String[] dcColumns = {"serialID", "channelID", "channelOrder"};
        Object[] dcValues = {channel.getSerialID(),
                channel.getChannelID(),
                channel.getChannelOrder()};
        return insertIntoTable("instrumentChannels", dcColumns, dcValues);
    }

    @Override
    public int insertDeploymentCalibration(int datasetId, int instrumentId, int channelId, int calibrationID) {
        // The pair is the table's primary key, and OR IGNORE skips a pair already present instead
        // of failing.
        return getQueryRunner().insert("INSERT OR IGNORE INTO deploymentCalibrations (deploymentID, calibrationID) VALUES (?, ?)",
                getDeploymentID(), calibrationID);
    }

    public void insertLegacyRegion(Region region) {
        // Types without their own table get only the base region row.
        insertBaseRegion(region);
    }

    public int insertAtmosphereRegion(AtmosphereRegion region) {
        // The base row goes first because the atmosphere row needs the id it assigns to the
        // region.
        insertBaseRegion(region);
        checkAndCreateAtmTable();

        String[] atmColumns = {"regionID", "pressure", "unit"};
        Object[] atmValues = {region.getId(), region.getPressure(), region.getUnit()};
        return insertIntoTable("regionAtmosphere", atmColumns, atmValues);
    }

    public int insertCalibrationRegion(CalibrationRegion region) {
        insertBaseRegion(region);
        // Creating calsource first makes isCalibrationDataset true, so the regionCal table below
        // is then created as well.
        checkAndCreateCalSourceTable();
        checkAndCreateRegionCalTable();

        String[] calColumns = {"regionID", "plateauSize", "channelID", "sourceID"};
        // The source name goes through the LIKE lookup; an unknown name is stored as sourceID -1.
        int sourcelID = getCalibrationSourceID(region.getSource());
        int channelID = region.getChannel();
        Object[] calValues = {region.getId(), region.getPlateauSize(), channelID, sourcelID};
        return insertIntoTable("regionCal", calColumns, calValues);
    }

    public int insertCommentRegion(CommentRegion region) {
        // The description is stored twice: in the base row and in regionComment.content, which
        // updateCommentRegion keeps in step.
        insertBaseRegion(region);
        checkAndCreateRegionCommentTable();

        String[] commentColumns = {"regionID", "content"};
        Object[] commentValues = {region.getId(), region.getDescription()};
        return insertIntoTable("regionComment", commentColumns, commentValues);
    }

    public int insertExcludeRegion(ExcludeRegion region) {
        // The exclude row carries the enable flag that buildExcludeStatment filters on.
        insertBaseRegion(region);
        checkAndCreateRegionExcludeTable();

        String[] excludeColumns = {"regionID", "enable", "type"};
        Object[] excludeValues = {region.getId(), region.isEnabled(), region.getExcludeType()};
        return insertIntoTable("regionExclude", excludeColumns, excludeValues);
    }

    @Override
    public void insertDBInfo(String dbType) {
        insertDBInfo(dbType, DBVersion.V_2_19_0.toString());
    }

    @Override
    public void insertDBInfo(DBType dbType) {
        insertDBInfo(dbType.getName());
    }

    @Override
    public int insertDBInfo(String dbType, String version) {
        String[] dbColumns = {"version", "type"};
        Object[] dbValues = {version, dbType};
        return insertIntoTable("dbInfo", dbColumns, dbValues);
    }

    @Override
    public int insertChannel(Channel channel) {
        String[] channelColumns = {"shortName", "longName", "units", "isDerived"};
        Object[] channelValues = {channel.getShortName(), channel.getLongName(), channel.getUnits(), channel.isDerived()};
        return insertIntoTable("channels", channelColumns, channelValues);
    }

    public int insertIntoTable(String table, String[] columns, Object[] values) {
        // Builds the statement from names and placeholders: columns {"a", "b"} with two values
        // give "INSERT INTO t (a,b) VALUES (?,?)". Table and column names go into the SQL text,
        // values are bound, and the two arrays must have the same length.
        String colStr = String.join(",", columns);

        String bindStr = String.join(",", IntStream.range(0, values.length).mapToObj(x -> "?").collect(Collectors.toList()));

        String query = MessageFormat.format("INSERT INTO {0} ({1}) VALUES ({2})",
                table, colStr, bindStr);

        // The returned value is used as the new row's id, as in insertBaseRegion, and -1 is
        // treated as failure by callers.
        return getQueryRunner().insert(query, values);
    }



	// Insertion

	@Override
	public int insertRangingChannel(int datasetId, int instrumentId, int channelID, int channelOrder, String rangingMode,
			float gain, String availableGains) {
		// Looks up an instrument whose serialID equals instrumentId, so the stored serial is that
		// same number when the instrument exists.
		int serialID = getQueryRunner().fetchScalar("SELECT serialID FROM instruments WHERE serialID = ?",
				instrumentId);
		String[] columns = new String[] { "serialID", "channelID", "channelOrder", "mode", "gain", "availableGains" };
		Object[] values = new Object[] { serialID, channelID, channelOrder, rangingMode, gain, availableGains };
		return insertIntoTable("ranging", columns, values);
	}

	@Override
	public int insertSampleData(int datasetId, int scheduleId, SortedSet<Sample> samples, int[] storedChannelIndices) {
		return insertSampleData(samples, storedChannelIndices);
	}

	public int insertSampleData(SortedSet<Sample> samples, int[] channelIndices) {
		// Placeholder order is tstamp then each channel, which insertSamples follows when binding.
		String sql = createSampleInsertStatement("data", channelIndices);
		return insertSamples(sql, samples, channelIndices);
	}

	/**
	 * Writes all samples in one batch and returns how many rows reported an update count of 1;
	 * three samples each inserted give 3. SQL errors other than busy or locked are logged and give
	 * 0.
	 */
	public int insertSamples(String sql, Set<Sample> samples, int[] channelIndices) {
		try {
			// Retry with a fresh connection until the samples are written
			while (true) {
				try (Connection connection = getConnection()) {
					// A read-only connection cannot write, so another connection is fetched.
					if (connection.isReadOnly()) {
						continue;
					}

					// Busy and locked results are retried on the same connection for up to 60
					// seconds; after that, the outer loop fetches a new connection and starts
					// again.
					long stop = System.currentTimeMillis() + 60000L;
					while (stop > System.currentTimeMillis()) {
						try (RskTransaction txn = new RskTransaction(connection);
								PreparedStatement prepStatement = connection.prepareStatement(sql);) {

							for (Sample sample : samples) {
								// Parameter 1 is the logger time; channels follow from 2 in the
								// order of channelIndices.
								prepStatement.setLong(1, epochToLogger(sample.getTimestamp()));
								for (int i = 0; i < channelIndices.length; i++) {
									prepStatement.setDouble(i + 2, sample.getReading(channelIndices[i]));
								}
								prepStatement.addBatch();
							}
							int[] results = prepStatement.executeBatch();
							txn.commit();
							// data has tstamp as its primary key, so a sample with a time already
							// stored makes the batch fail.
							return (int) Arrays.stream(results).boxed().filter(r -> r.intValue() == 1).count();
						} catch (SQLiteException sqliteEx) {

							switch (sqliteEx.getResultCode()) {
							case SQLITE_BUSY:
							case SQLITE_LOCKED:
							case SQLITE_LOCKED_SHAREDCACHE:
								continue;
							default:
								throw sqliteEx;
							}
						}
					}
				}
			}
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public int insertSchedule(int datasetId, int instrumentId, Schedule schedule) {
		// Schedule objects are not stored by this manager; the long-form overloads below are used
		// instead.
		throw new UnsupportedOperationException("Unexpected call to legacy method.");
	}

	/**
	 * The averaging interval is stored in repetitionPeriod and the burst count in samplingCount,
	 * the names selectSchedule reads back.
	 */
	public int insertSchedule(long samplingPeriod, long averagingInterval, int burstCount, String mode, double altitude,
			String qualifier) {
		String[] columns = new String[] { "deploymentID", "samplingPeriod", "repetitionPeriod", "samplingCount", "mode",
				"altitude", "gate" };
		Object[] values = new Object[] { getDeploymentID(), samplingPeriod, averagingInterval, burstCount, mode,
				altitude, qualifier };
		return insertIntoTable("schedules", columns, values);
	}

	public int insertSchedule(long samplingPeriod, String mode, String qualifier) {
		// Older schedule tables link to an instrument rather than a deployment; for those the
		// instrument id 1 is stored.
		boolean tiedToDeployment = tableHasColumn("schedules", "deploymentID");
		String[] columns = new String[] { tiedToDeployment ? "deploymentID" : "instrumentID", "samplingPeriod", "mode",
				"gate" };
		Object[] values = new Object[] { tiedToDeployment ? getDeploymentID() : 1, samplingPeriod, mode, qualifier };
		return insertIntoTable("schedules", columns, values);
	}

	@Override
	public void insertStreamSettings(StreamSettings settings) {

	}

	public int insertProfileRegion(int datasetId, ProfileRegion region) {
		// The profile row needs only the region id assigned by the base insert.
		insertBaseRegion(region);
		checkAndCreateProfileTable();
		String[] columns = new String[] { "regionID" };
		Object[] values = new Object[] { region.getId() };
		return insertIntoTable("regionProfile", columns, values);
	}

	@Override
	public void insertRegion(int datasetId, Region region) {
		if (region == null) {
			return;
		}
		if (region instanceof CommentRegion) {
			insertCommentRegion((CommentRegion) region);
		} else if (region instanceof ExcludeRegion) {
			insertExcludeRegion((ExcludeRegion) region);
		} else if (region instanceof CalibrationRegion) {
			insertCalibrationRegion((CalibrationRegion) region);
		} else if (region instanceof CalibrationInfoRegion) {
			insertCalibrationInfoRegion((CalibrationInfoRegion) region);
		} else if (region instanceof ProfileRegion) {
			// The profile goes first because each cast row stores the profile's id.
			insertProfileRegion(datasetId, (ProfileRegion) region);

			// Insert the cast that starts first before the other one
			Region downCast = ((ProfileRegion) region).getDownCast();
			Region upCast = ((ProfileRegion) region).getUpCast();
			// The earlier-starting cast is written first so cast ids rise with time; with equal
			// starts the upcast goes first.
			insertRegion(datasetId, (downCast.getStart() < upCast.getStart()) ? downCast : upCast);
			insertRegion(datasetId, (downCast.getStart() < upCast.getStart()) ? upCast : downCast);

		} else if (region instanceof CastRegion) {
			insertCastRegion((CastRegion) region);
		} else if (region instanceof GpsRegion) {
			insertGpsRegion((GpsRegion) region);
		} else if (region instanceof AtmosphereRegion) {
			insertAtmosphereRegion((AtmosphereRegion) region);
		} else {
			// Any other region type gets only the base row.
			insertLegacyRegion(region);
		}
	}

	public void insertRegions(int datasetId, List<? extends Region> regions) {
		regions.forEach(r -> insertRegion(datasetId, r));
	}

	public void insertRegimes(RegimeSchedule regimeInfo) {
		// Regime schedules belong to other managers; a call here is only logged.
		LOG.error("ERROR: Shouldn't get here!!");
	}

	@Override
	public int insertValve(RSKValve valve) {
		return -1;
	}

	@Override
	public int insertUVAntifoulingParameters(int datasetId, RSKUVParameters parameters) {
		return -1;
	}

	public void insertRuskinVersion(String ruskinVersion) {
		// appSettings is keyed by deploymentID, so a second insert for the same deployment fails
		// and is logged; updateRuskinVersion picks insert or update.
		try (Connection connection = getConnection();
				PreparedStatement prepStatement = connection
						.prepareStatement("INSERT INTO appSettings(deploymentID, ruskinVersion) VALUES(?, ?)")) {
			prepStatement.setInt(1, getDeploymentID());
			prepStatement.setString(2, ruskinVersion);
			prepStatement.executeUpdate();
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	// Checks & Tests

	@Override
	public boolean isEasyParse() {
		// Looks at the type of the newest dbInfo row; either EasyParse flavour counts.
		DBInfo info = selectDBInfo();
		if (info == null) {
			return false;
		}

		if (!info.getType().isEPDesktop() && !info.getType().isEasyParse()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isConnectionOpen() {
		return true;
	}

	public boolean isCalibrationDataset() {
		// The presence of calsource marks a calibration file. checkAndCreateCalSourceTable creates
		// that table, after which the file counts as one.
		String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='calsource'";
		try (Connection connection = getConnection();
				PreparedStatement prepStatement = connection.prepareStatement(query);
				ResultSet rs = prepStatement.executeQuery();) {
			return rs.next(); // Exists in database
		} catch (SQLException ex) {
			throw new RskFileException(ex);
		}
	}

	@Override
	public boolean isPressureCorrectionCreationRequired(int datasetId) {
		List<Event> events = selectA0AEvents(datasetId);
		if (events.isEmpty()) {
			return false;
		}
		List<? extends Region> regions = retrieveRegions(datasetId, RegionType.ATMOSPHERE, TimeUtils.MINIMUM_RANGE,
				TimeUtils.MAXIMUM_RANGE);
		if (regions.isEmpty()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isProfileCreationRequired(int datasetId) {
		List<Event> events = selectProfileEvents(datasetId);
		if (!events.isEmpty()) {
			if (!doesTableExist("regionProfile")) {
				return true;
			}
			List<? extends Region> regions = retrieveRegions(datasetId, RegionType.PROFILE, TimeUtils.MINIMUM_RANGE,
					TimeUtils.MAXIMUM_RANGE);
			if (regions.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isProcessingRequiredForRinkoTemperatureFix(int datasetId, int instrumentId) {
		// The three checks run left to right and stop at the first false one.
		return (isCorrectDatasetTypeFroRinkoTemperatureFix()
				&& hasRinkoChannelsRequiredForTemperatureFix(datasetId, instrumentId)
				&& downloadedWithProblematicVersionOfRuskin());
	}

	@Override
	public boolean isEasyParseReProcessing() {
		// Needs exactly one 'processing' row and at least one row whose type starts with EP; LIKE
		// ignores ASCII case here.
		if (getQueryRunner().fetchScalar("Select count (*) from dbInfo where type like 'processing' ") == 1
				&& getQueryRunner().fetchScalar("Select count (*) from dbInfo where type like 'EP%' ") > 0) {
			return true;
		}
		return false;
	}

	public void purgeThumnailSampleData() {
		// Every thumbnail row is removed.
		getQueryRunner().execute(("DELETE FROM thumbnailData"));
	}

	// Custom EasyParse methods

	@Override
	public void markForReprocessing() {
		// Appends a 'processing' row; while exactly one such row exists, selectDBInfo reports it
		// instead of the newest row.
		insertDBInfo(DBType.PROCESSING.getName());
	}

	@Override
	public void removeDBInfo(String type) {
		try (Connection connection = getConnection();
				PreparedStatement addDBInfoStatement = connection.prepareStatement("DELETE FROM dbInfo where type = ?")) {
			addDBInfoStatement.setString(1, type);
			addDBInfoStatement.executeUpdate();
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void removeEvent(Event event) {
		try (Connection connection = getConnection();
				PreparedStatement statement = connection
						.prepareStatement("DELETE FROM Events WHERE type=? AND tstamp=? AND sampleIndex=?");) {
			statement.setInt(1, event.getType());
			statement.setLong(2, epochToLogger(event.getTimestamp()));
			statement.setInt(3, event.getSampleIndex());
			statement.execute();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void removeEvents(int datasetId, int[] events) {
		// Arrays.toString gives "[1, 2, 3]"; stripping the brackets leaves "1, 2, 3" for the IN
		// list.
		String values = Arrays.toString(events);
		if (values.startsWith("[")) {
			values = values.substring(1);
		}
		if (values.endsWith("]")) {
			values = values.substring(0, values.length() - 1);
		}
		// Deletes by type across all deployments; datasetId is not used.
		String sql = "DELETE FROM Events WHERE type IN (" + values + ")";

		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql);) {
			statement.execute();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void removeRegions(int datasetId, Set<RegionType> types) {
		for (RegionType type : types) {
			String subTable = null;
			switch (type) {
			case CAST:
				subTable = "regionCast";
				break;
			case PROFILE:
				subTable = "regionProfile";
				break;
			default:
				subTable = null;
			}

			try (Connection connection = getConnection()) {
				if (subTable != null) {
					try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + subTable)) {
						statement.executeUpdate();
					}
				}
				try (PreparedStatement statement = connection.prepareStatement("DELETE FROM region WHERE type = ?")) {
					statement.setString(1, type.name());
					statement.executeUpdate();
				}
			} catch (SQLException ex) {
				LOG.error(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void prepareLegacyFilesForProfiles() {
		// A file that already has regionProfile is taken as prepared.
		if (doesTableExist("regionProfile")) {
			return;
		}

		// Region first, then profile, then cast, since cast creation also ensures the other two.
		checkAndCreateRegionTable();
		checkAndCreateProfileTable();
		checkAndCreateCastTable();
	}

	// Other Methods

	public boolean moveDataBase(String datasetFilePath) {
		// The file is moved first and then opened at the new path; the same path, or a failed
		// move, gives false.
		if (moveDataBaseLocation(datasetFilePath)) {
			return openDatabase(datasetFilePath);
		}
		return false;
	}



    public void renameTable(final String oldName, final String newName) {
        // Names are placed in the SQL text as given; errors are logged.
        String sql = "ALTER TABLE " + oldName + " RENAME TO " + newName;
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public List<CastRegion> retrieveCastRegions(final int regionProfileId) {
        if (!tableExists("regionCast")) return new ArrayList<>();
        final RowMapper<CastRegion> converter = rs -> {
            CastRegion region = new CastRegion(rs.getInt("ID"), loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")), "", "");
            region.setCastType(rs.getString("castType"));
            region.setProfileId(rs.getInt("regionProfileID"));
            return region;
        };
        return getQueryRunner().fetch(converter,
                "select REGION.regionID as ID, REGION.type as type, tstamp1, tstamp2, label, regionProfileID," +
                        " regionCast.type as castType from region, regionCast " +
                        "where region.regionID = regionCast.regionID " +
                        "AND region.type = ? " +
                        "AND regionProfileId = ? " +
                        "ORDER BY tstamp1", RegionType.CAST.name(), regionProfileId);
    }

    @Override
    public List<CastRegion> retrieveCastRegions(final int datasetId, final long startEpoch, final long stopEpoch) {
        if (!tableExists("regionCast")) return new ArrayList<>();
        final RowMapper<CastRegion> converter = rs -> {
            CastRegion region = new CastRegion(rs.getInt("ID"), loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")), "", "");
            region.setCastType(rs.getString("castType"));
            region.setProfileId(rs.getInt("regionProfileID"));
            return region;
        };
        return getQueryRunner().fetch(converter,
                "select REGION.regionID as ID, REGION.type as type, tstamp1, tstamp2, label, regionProfileID," +
                        " regionCast.type as castType from region, regionCast " +
                        "where region.regionID = regionCast.regionID " +
                        "AND region.type = ? " +
                        "AND tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1", RegionType.CAST.name(), epochToLogger(startEpoch), epochToLogger(stopEpoch));
    }

    @Override
    public String retrieveDatasetComment(final int datasetId) {
        return selectDeploymentComment();
    }

    public List<Region> retrieveLegacyRegions(final RegionType type, final long startDateEpoch, final long endTimeEpoch) {
        // Each row becomes a CalibrationRegion object tagged with the requested type. An end of 0
        // means no time filter; otherwise a region is kept when either end lies in the range, so
        // with 100 to 200 a region from 150 to 300 is kept.
        if (!tableExists("region")) return new ArrayList<>();
        final RowMapper<Region> converter = rs -> {
            Region r = new CalibrationRegion(rs.getInt("regionID"), loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"),
                    "");
            r.setRegionType(type);
            return r;
        };

        // Matches the RegionType name and, when one exists, the AnnotationType of the same name.
        String selectType = getTypeClause(type);
        String selectEpochStrings = endTimeEpoch == 0 ?
                "" :
                String.format(Locale.ENGLISH, " AND (tstamp1 BETWEEN %d AND %d OR tstamp2 BETWEEN %d AND %s) ",
                        epochToLogger(startDateEpoch),
                        epochToLogger(endTimeEpoch),
                        epochToLogger(startDateEpoch),
                        epochToLogger(endTimeEpoch));

        String sql = String.format("SELECT * FROM region WHERE %s %s ORDER BY tstamp1", selectType, selectEpochStrings);
        return getQueryRunner().fetch(converter, sql);
    }

    @Override
    public List<ProfileRegion> retrieveProfileRegions(final int datasetId, final long startEpoch, final long stopEpoch) {
        final RowMapper<ProfileRegion> converter = rs -> new ProfileRegion(rs.getInt("ID"), loggerToEpoch(rs.getLong("tstamp1")),
                loggerToEpoch(rs.getLong("tstamp2")), rs.getString("label"), rs.getString("description"));

        return getQueryRunner().fetch(converter,
                "select REGION.regionID as ID, tstamp1, tstamp2, label, description from REGION, regionProfile " +
                        "where REGION.regionID = regionProfile.regionID " +
                        "AND type = ? " +
                        "AND tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1", RegionType.PROFILE.name(), epochToLogger(startEpoch), epochToLogger(stopEpoch));
    }

    public List<Region> retrieveRegions(final int datasetId) {
        // Region.createRegion picks the region class from each row's type string.
        final RowMapper<Region> converter = rs -> Region.createRegion(RegionType.getRegionType(rs.getString("type")),
                rs.getInt("regionID"), loggerToEpoch(rs.getLong("tstamp1")),
                loggerToEpoch(rs.getLong("tstamp2")), rs.getString("label"),
                rs.getString("description"));
        if (!tableExists("region")) return new ArrayList<>();

        return getQueryRunner().fetch(converter, "SELECT * FROM region ORDER BY tstamp1");
    }

    @Override
    public List<Region> retrieveRegions(final int datasetId, final RegionType regionType,
                                        final long startDate, final long endtime) {
        // The single-type form of the private set-based lookup.
        return retrieveRegions(datasetId, EnumSet.of(regionType), startDate, endtime);
    }

    public List<Double> retrieveTidalSlopeBuffer(final Integer channelId, final long regionStartTime) {

        final DecimalFormat df = new DecimalFormat("00");
        // DecimalFormat "00" pads the index, so 5 gives channel05.
        String sql = "SELECT channel" + df.format(channelId);
        sql += " FROM data WHERE rowid Between (select rowid from data where tstamp == " + epochToLogger(regionStartTime) + ") - 7";
        sql += " AND (select rowid from data where tstamp == " + epochToLogger(regionStartTime) + ") + 7";
        sql += " ORDER BY tstamp";

        ArrayList<Double> samples = new ArrayList<>();
        try (Connection c = getConnection()) {
            try (PreparedStatement stmt = c.prepareStatement(sql)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        samples.add(rs.getDouble(1));
                    }
                }
            }
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }

        return samples;
    }

    @Override
    public void saveAnnotation(final int datasetId, final Annotation annotation) {
        getDaoManager().getRegionDao().saveAnnotation(datasetId, annotation);
    }

    @Override
    public boolean saveChunks(final List<TypedDataChunk> chunks) {
        // allMatch stops at the first chunk that fails to save, so later chunks in the list are
        // not written.
        return chunks.stream().allMatch(this::saveChunk);
    }

    @Override
    public int saveDeployment(final DbDeployment deployment) {
        // Legacy files keep one deployment created at set-up, so this call is rejected.
        throw new IllegalStateException("Incorrect saveDeployment call on legacy RskFile");
    }

    @Override
    public void savePower(final Power power) {

    }

    @Override
    public void saveRuskinVersion(final int deploymentId, final String version) {
        insertRuskinVersion(version);
    }

    @Override
    public int saveThresholding(int datasetId, Threshold threshold) {
        String[] fields = new String[] {
                "deploymentID", "channelID", "condition", "interval", "value"
        };

        Object[] row = new Object[] {
                datasetId, threshold.getChannelIndex(), threshold.getConditionIndex(), threshold.getInterval(), threshold.getValue()
        };
        return insertIntoTable("threshold", fields, row);
    }

    @Override
    public void saveStreamSettings(StreamSettings streamSettings) {
        insertStreamSettings(streamSettings);
    }

    @Override
    public List<Event> selectA0AEvents(int datasetId) {
        Set<Integer> types = new HashSet<>();
        types.add(309);
        types.add(310);
        types.add(311);

        return selectEvents(datasetId, types.stream().mapToInt(i -> i).toArray())
                .stream()
                .filter(e -> e != null && types.contains(e.getType()))
                .sorted((a,b)-> {
                    int v = Long.compare(a.getTimestamp(), b.getTimestamp());
                    return v != 0 ? v : Integer.compare(a.getId(), b.getId());
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<Sample> selectBurstSampleData(int deploymentID, final int[] channelIDs, final long startTime, final long endTime) {
        String criteria = String.format("WHERE tstamp BETWEEN %s AND %s ORDER BY tstamp",
                epochToLogger(startTime), epochToLogger(endTime));
        return selectSampleData(channelIDs, "burstData", criteria);
    }

    @Override
    public List<Sample> selectBurstSampleDataFromDataTable(final int[] channelIDs, final long startTime, final long endTime) {
        String criteria = String.format("WHERE tstamp BETWEEN %s AND %s ORDER BY tstamp",
                epochToLogger(startTime), epochToLogger(endTime));
        return selectSampleData(channelIDs, "data", criteria);
    }

    @Override
    public Map<String, String> selectCalibrationProperties() {
        return Collections.emptyMap();
    }

    @Override
    public List<Calibration> selectCalibrations(int serialID) {
        if (!tableExists("calibrations") || !tableHasColumn("calibrations", "serialID")) return Collections.emptyList();
        final RowMapper<Calibration> converter = rs -> {
            List<Double> coefficientList = new ArrayList<>();
            final int calibrationID = rs.getInt(1);
            final int channelID = rs.getInt(2);
            final String type = rs.getString(4) ;
            final long timeOfCalibration = loggerToEpoch(rs.getLong(5));
            try {
                // Reads coef01, coef02 and so on until a NULL value or a missing column; coef01 to
                // coef03 set with coef04 NULL gives three coefficients and so "qad".
                int c = 1;
                double coef = rs.getDouble(String.format("%s%02d", "coef", c));
                while (!rs.wasNull()) {
                    coefficientList.add(coef);
                    coef = rs.getDouble(String.format("%s%02d", "coef", ++c));
                }
            } catch (SQLException e) {
                // Column doesn't exist, ignore
            }
            double[] coef = coefficientList.stream().mapToDouble(Double::doubleValue).toArray();
            String equation = "";
            // The equation name depends only on how many coefficients were read. Two gives "lin",
            // three "qad", four "cub", and any other count, including zero, falls back to "lin".
            switch (coef.length) {
                case 2: equation = "lin"; break;
                case 3: equation = "qad"; break;
                case 4: equation = "cub"; break;
                default: equation = "lin"; break;
            }

            return new Calibration(calibrationID, channelID, serialID, type, timeOfCalibration, coef, equation);
        };

        return getQueryRunner().fetch(converter, "SELECT * FROM calibrations WHERE serialID = ?", serialID);
    }

    public int selectChannelID(String shortName) {
        // A missing channel, or an id below 1, gives -1.
        int channelID = getQueryRunner().fetchScalar("SELECT channelID FROM channels WHERE shortName = ?", shortName);
        return channelID < 1 ? -1 : channelID;
    }

    public List<ChunkData> selectChunks(String table, int partNumber, int numberOfChunks) {
        // Reads up to numberOfChunks parts of the current deployment, from partNumber upward in
        // part order.
        String sql = String.format("SELECT * FROM %s WHERE deploymentID = ? AND part >= ? ORDER BY part ASC LIMIT ?", table);
        // The row converter depends on the file's schema version, which is read from dbInfo on
        // every call.
        final RowMapper<ChunkData> converter = ChunkData.getConverter(selectDBInfo().getVersion());
        return getQueryRunner().fetch(converter, sql, getDeploymentID(), partNumber, numberOfChunks);
    }

    @Override
    public List<Sample> selectDataSamples(final int[] channelIDs, final long startTime, final int limit) {
        String criteria = String.format("WHERE tstamp >= %s ORDER BY tstamp LIMIT %s",
                Math.max(0, epochToLogger(startTime)), limit);
        return selectSampleData(channelIDs, "data", criteria);
    }

    @Override
    public Long selectDatasetSampleCount(final int datasetId) {
        final StringBuilder sql = new StringBuilder();
        if (getDeploymentID() == -1) return null;
        try (Connection c = getConnection()) {
            sql.append("select ");
            sql.append("sampleSize");
            sql.append(" from ");
            sql.append("deployments");
            sql.append(" where ");
            sql.append("deploymentID");
            sql.append(" = ?");
            try (PreparedStatement stmt = c.prepareStatement(sql.toString())) {
                stmt.setInt(1, getDeploymentID());
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? (long) rs.getInt(1) : null;
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return null;
    }

    @Override
    public DBInfo selectDBInfo() {
        // Files without a type column keep only version text in dbInfo, which the legacy reader
        // handles.
        if (!doesTableHaveColumn("dbInfo", "type")) return selectLegacyDBInfo();

        final RowMapper<DBInfo> converter = rs -> {
            DBInfo info = new DBInfo();
            try {
                info.setType(DBType.toTypeFromString(rs.getString("type")));
            } catch (SQLException sqlex) {
                // ignore
            }
            // EasyParse and Cervello files get a fixed version whatever text dbInfo holds; other
            // types parse the stored version text.
            if (info.isEasyParse()) {
                info.setVersion(EasyParseDBVersion.V_1_1_0);
            } else if (info.isCervello()) {
                info.setVersion(DBVersion.V_2_18_2);
            } else {
                info.setVersion(DBVersion.getDBVersion(rs.getString("version")));
                info.setVersionText(rs.getString("version"));
            }

            return info;
        };

        // While exactly one 'processing' row exists it is reported; otherwise the newest row by
        // ROWID is reported.
        DBInfo retrieved = isProcessingRequired() ? readProcessingDBInfo() :
                getQueryRunner().fetchFirst(converter, "SELECT * from dbInfo ORDER by ROWID DESC LIMIT 1");
        // A missing or unreadable row gives UNKNOWN version and type rather than null.
        return Objects.nonNull(retrieved) ? retrieved : new DBInfo(DBVersion.UNKNOWN, DBType.UNKNOWN);
    }

    @Override
    public Deployment selectDeploymentAndInstrument(int deploymentID) {
        // The id is not used here; the other selectDeploymentAndInstrument method does the work
        return selectDeploymentAndInstrument();
    }

    /**
     * Probes each column first so files with either layout map cleanly. The join uses instrumentID
     * when deployments has it and serialID otherwise, and the current deployment is always read.
     * Returns null when either table is missing.
     */
    public Deployment selectDeploymentAndInstrument() {
        if (!tableExists("deployments") || !tableExists("instruments")) return null;

        final boolean hasComment = doesTableHaveColumn("deployments", "comment");
        final boolean hasTimeOfDownload = doesTableHaveColumn("deployments", "timeOfDownload");
        final boolean hasInstrumentID = doesTableHaveColumn("deployments", "instrumentID");
        final boolean hasSerialID = doesTableHaveColumn("deployments", "serialID") || doesTableHaveColumn("instruments", "serialID");
        final boolean hasModel = doesTableHaveColumn("deployments", "model") || doesTableHaveColumn("instruments", "model");
        final boolean hasFirmwareVersion = doesTableHaveColumn("deployments", "firmwareVersion") || doesTableHaveColumn("instruments", "firmwareVersion");
        final boolean hasFirmwareType = doesTableHaveColumn("deployments", "firmwareType") || doesTableHaveColumn("instruments", "firmwareType");
        final boolean hasLoggerStatus = doesTableHaveColumn("deployments", "loggerStatus") || doesTableHaveColumn("instruments", "loggerStatus");
        final boolean hasLoggerTimeDrift = doesTableHaveColumn("deployments", "loggerTimeDrift") || doesTableHaveColumn("instruments", "loggerTimeDrift");
        final boolean hasPartNumber = doesTableHaveColumn("instruments", "partNumber");

        final RowMapper<Deployment> converter = rs -> {
            Deployment dep = new Deployment();
            if (hasComment) dep.setComment(rs.getString("comment"));
            // firmwareVersion is read as a number and printed with three decimals, so 1.5 becomes
            // "1.500".
            if (hasFirmwareVersion) dep.setInstrumentFirmwareVersion(FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", rs.getDouble("firmwareVersion"))));
            if (hasTimeOfDownload) dep.setTimeOfDownload(rs.getLong("timeOfDownload"));
            if (hasSerialID) dep.setInstrumentSerial(rs.getInt("serialID"));
            if (hasModel) dep.setInstrumentModel(rs.getString("model"));
            if (hasFirmwareType) dep.setInstrumentFirmwareType(rs.getInt("firmwareType"));
            if (hasLoggerStatus) dep.setInstrumentStatus(rs.getString("loggerStatus"));
            if (hasLoggerTimeDrift) dep.setInstrumentTimeDrift(rs.getLong("loggerTimeDrift"));
            if (hasPartNumber) dep.setPartNumber(rs.getString("partNumber"));
            dep.setId(rs.getInt("deploymentID"));

            return dep;
        };

        final String sql = hasInstrumentID ?
                "SELECT deployments.*, instruments.* FROM instruments JOIN deployments ON deployments.instrumentID = instruments.instrumentID WHERE deployments.deploymentID = ?" :
                "SELECT deployments.*, instruments.* FROM instruments JOIN deployments ON deployments.serialID = instruments.serialID WHERE deployments.deploymentID = ?";

        return getQueryRunner().fetchFirst(converter, sql, getDeploymentID());
    }


    
    @Override
    public Integer[] selectDeploymentCalibration(int instrumentId) {
        Integer[] calibrationIndicies = null;
        if (!tableExists("deploymentCalibrations")) {
            return new Integer[0];
        }
        ArrayList<Integer> results = new ArrayList<>();
        try (Connection connection = this.getConnection();
                PreparedStatement pstmt = connection.prepareStatement("SELECT * from deploymentCalibrations WHERE deploymentID = ? ORDER BY rowid");) {
            pstmt.setInt(1, this.getDeploymentID());	
            try (ResultSet rs = pstmt.executeQuery();
                    ) {
                while (rs.next()) {
                    results.add(rs.getInt("CalibrationID"));
                }
            }
        } catch (SQLException e) {
            LOG.error("Failed selecting deployment calibration: "+ e.getMessage());
        }
        calibrationIndicies = new Integer[results.size()];
        for (int i = 0; i < calibrationIndicies.length; i++) {
            calibrationIndicies[i] = results.get(i);
        }
        return calibrationIndicies;
    }

    /**
     * Each derive reader returns the current deployment's row, or whatever fetchFirst gives when
     * none exists; selectParameters treats null as no row.
     */
    public DeriveConductivity selectDeriveConductivity() {
        RowMapper<DeriveConductivity> mapper = (rs) -> {
            boolean cCorrection = rs.getBoolean(1);
            boolean specCond = rs.getBoolean(2);
            boolean salinity = rs.getBoolean(3);
            return new DeriveConductivity(cCorrection, specCond, salinity);
        };
        return this.getQueryRunner()
                .fetchFirst(mapper, "SELECT enableConductivityCorrection, "
                        + "deriveSpecificConductivity, deriveSalinity "
                        + "FROM deriveConductivity WHERE deploymentID = ?", this.getDeploymentID());
    }

    /**
     * Reads the three default values by position for the current deployment.
     */
    public DeriveDefaults selectDeriveDefaults() {
        RowMapper<DeriveDefaults> mapper = (rs) -> {
            double salinity = rs.getDouble(1);
            double pressure = rs.getDouble(2);
            double temperature = rs.getDouble(3);
            return new DeriveDefaults(salinity, pressure, temperature);
        };
        return this.getQueryRunner()
                .fetchFirst(mapper, "SELECT defaultSalinity, defaultPressure, defaultTemp "
                        + "FROM deriveDefaults WHERE deploymentID = ?", this.getDeploymentID());
    }

    /**
     * Reads the eight depth settings by position, in the column order of the SELECT below.
     */
    public DeriveDepth selectDeriveDepth() {
        RowMapper<DeriveDepth> mapper = (rs) -> {
            boolean enableDepthChannel = rs.getBoolean(1);
            double atmosphericPressure = rs.getDouble(2);
            double latitude = rs.getDouble(3);
            double longitude = rs.getDouble(4);
            double hydrostaticPressure = rs.getDouble(5);
            boolean deriveDensity = rs.getBoolean(6);
            double density = rs.getDouble(7);
            boolean simplifiedDerivation = rs.getBoolean(8);
            return new DeriveDepth(enableDepthChannel, atmosphericPressure, latitude,
                    longitude, hydrostaticPressure, deriveDensity, density, simplifiedDerivation);
        };
        return this.getQueryRunner().fetchFirst(mapper, 
                "SELECT enableDepthChannel, atmosphericPressure, latitude, longitude, "
                + "hydrostaticPressure, deriveDensity, density, simplifiedDerivation "
                + "FROM deriveDepth WHERE deploymentID = ?", this.getDeploymentID());
    }

    /**
     * Probes each column so values missing from the table fall back. The Garcia-Gordon flag comes
     * from deriveOptConcGG when that column exists and otherwise from deriveOptSaturationGG.
     */
    public DeriveDO selectDeriveDO() {
        final boolean hasEnableDissolvedOxygen = doesTableHaveColumn("deriveDO", "enableDissolvedOxygen");
        final boolean hasDeriveOxyConcWeiss = doesTableHaveColumn("deriveDO", "deriveOxyConcWeiss");
        final boolean hasOxyConcWeissUnit = doesTableHaveColumn("deriveDO", "oxyConcWeissUnit");
        final boolean hasDeriveOptConcWeiss = doesTableHaveColumn("deriveDO", "deriveOptConcWeiss");
        final boolean hasOptConcWeissUnit = doesTableHaveColumn("deriveDO", "optConcWeissUnit");
        final boolean hasDeriveOptSaturationGG = doesTableHaveColumn("deriveDO", "deriveOptSaturationGG");
        final boolean hasDeriveRinkoConcWeiss = doesTableHaveColumn("deriveDO", "deriveRinkoConcWeiss");
        final boolean hasRinkoConcWeissUnit = doesTableHaveColumn("deriveDO", "rinkoConcWeissUnit");
        final boolean hasDeriveOptConcGG = doesTableHaveColumn("deriveDO", "deriveOptConcGG");
        RowMapper<DeriveDO> mapper = (rs) -> { 
            // Columns missing from the table fall back to defaults
            boolean enableDO = (hasEnableDissolvedOxygen) ? rs.getBoolean("enableDissolvedOxygen") : false;
            boolean deriveOxyConcW = (hasDeriveOxyConcWeiss) ? rs.getBoolean("deriveOxyConcWeiss") : false;
            String oxyConcWUnit = (hasOxyConcWeissUnit) ? rs.getString("oxyConcWeissUnit") : null;
            boolean deriveOptConcW = (hasDeriveOptConcWeiss) ? rs.getBoolean("deriveOptConcWeiss") : false;
            String optConcWUnit = (hasOptConcWeissUnit) ? rs.getString("optConcWeissUnit") : null;
            boolean deriveOptConcGG = (hasDeriveOptSaturationGG) ? rs.getBoolean("deriveOptSaturationGG") : false;
            deriveOptConcGG = (hasDeriveOptConcGG) ? rs.getBoolean("deriveOptConcGG") : deriveOptConcGG;
            boolean deriveRinkoConcW = (hasDeriveRinkoConcWeiss) ? rs.getBoolean("deriveRinkoConcWeiss") : false;
            String rinkoConcWUnit = (hasRinkoConcWeissUnit) ? rs.getString("rinkoConcWeissUnit") : null;
            return new DeriveDO(enableDO, deriveOxyConcW, oxyConcWUnit, deriveOptConcW, optConcWUnit,
                        deriveOptConcGG, deriveRinkoConcW, rinkoConcWUnit);
        };
        String sql = null;
        // Loads the version when none is cached, since the SELECT below depends on it.
        if (this.getVersion() == null) {
            DBInfo info = this.selectDBInfo();
            this.setVersion(info.getVersion());
        }
        if (this.getVersion().isEarlierThan(DBVersion.V_1_7_18)) {
            sql = "SELECT enableDissolvedOxygen, deriveOxyConcWeiss, oxyConcWeissUnit, deriveOptConcWeiss, "
                    + "optConcWeissUnit, deriveOptSaturationGG, deriveRinkoConcWeiss, rinkoConcWeissUnit "
                    + "FROM deriveDO WHERE deploymentID = ?";
        } else {
            sql = "SELECT enableDissolvedOxygen, deriveOxyConcWeiss, oxyConcWeissUnit, deriveOptConcWeiss, "
                    + "optConcWeissUnit, deriveOptConcGG, deriveRinkoConcWeiss, rinkoConcWeissUnit "
                    + "FROM deriveDO WHERE deploymentID = ?";
        }
        return this.getQueryRunner().fetchFirst(mapper, sql, this.getDeploymentID());
    }

    public DeriveSos selectDeriveSos() {
        // Reads the speed of sound flag and type for the current deployment.
        RowMapper<DeriveSos> mapper = (rs) -> {
            boolean derive = rs.getBoolean(1);
            String type = rs.getString(2);
            return new DeriveSos(derive, type);
        };
        return this.getQueryRunner().fetchFirst(mapper, 
                "SELECT deriveSpeedOfSound, speedOfSoundType FROM deriveSos WHERE deploymentID = ?",
                this.getDeploymentID());
    }
        
    @Override
    public List<TypedDataChunk> selectDownloadChunks(final int datasetId,
            final int scheduleId, final DownloadDatasetType type,
            final int offset, final int maxOffset) {
        // Typed chunk reads belong to later file generations.
        throw new UnsupportedOperationException("Supported only for version after Gen3...");
    }

    @Override
    public ChunkData selectDownloadDataChunk(int datasetId, int partNumber) {
        final String table = "downloads";
        return selectChunk(table, partNumber);
    }
    
    @Override
    public List<ChunkData> selectDownloadDataChunks(int datasetId, int partNumber, int numOfChunks) {
        return selectChunks("downloads", partNumber, numOfChunks);
    }
    
    @Override
    public ChunkData selectDownloadedEventChunk(int datasetId, int partNumber) {
        return selectChunk("downloadsevents", partNumber);
    }

    @Override
    public List<ChunkData> selectDownloadEventChunks(int datasetId, int partNumber, int numOfChunks) {
        return selectChunks("downloadsevents", partNumber, numOfChunks);
    }
        
    @Override
    public List<Long> selectEpochs(final int deploymentId) {
        String sql = "SELECT t FROM (SELECT deploymentID, startTime as t FROM epochs UNION SELECT deploymentID, endTime as t FROM epochs) WHERE deploymentID = ? ORDER BY t";
        List<Long> results = this.getQueryRunner().fetch(RowMapper.LONG_CONVERTER, sql, deploymentId);
        return results.stream().map(r -> loggerToEpoch(r)).collect(Collectors.toList());
    }
    
    @Override
    public List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> selectErrors(int deploymentId) {
        List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> errors = null;
        if (!tableExists("errors")) {
            errors = new ArrayList<>();
            return errors;
        }
        errors = new ArrayList<>();
        String excludeStatment = this.buildExcludeStatment(TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
        String sql = "SELECT tstamp, type, sampleIndex, channelOrder FROM errors WHERE deploymentID = ? " + (excludeStatment.isEmpty() ? "" : " AND " + excludeStatment);
        try (Connection connection = this.getConnection();
                PreparedStatement prepStatement = connection.prepareStatement(sql);) {
            prepStatement.setInt(1, this.getDeploymentID());
            try (ResultSet rs = prepStatement.executeQuery();) {
                while (rs.next()) {
                    long tstamp = loggerToEpoch(rs.getLong(1));
                    int type = rs.getInt(2);
                    int sampleIndex = rs.getInt(3);
                    Integer channelIndex = rs.getInt(4);
                    com.jalrivio.ruskin.database.sqlite.datatypes.Error error = new com.jalrivio.ruskin.database.sqlite.datatypes.Error(type,
                            tstamp, sampleIndex, channelIndex);
                    errors.add(error);
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return errors;
    }
    
    @Override
    public List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> selectErrors(int deploymentId, long start, long end) {
        List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> errors = new ArrayList<>();
        if (!tableExists("errors")) {
            return errors;
        }
        final String excludeStatment = this.buildExcludeStatment(start, end);
        final String sql = "SELECT tstamp, type, sampleIndex, channelOrder FROM errors WHERE tstamp BETWEEN "+ epochToLogger(start) +" AND "+ epochToLogger(end)+ ((excludeStatment.isEmpty()) ? "" : " AND " + excludeStatment) + " AND deploymentID = ?";
        try (Connection connection = this.getConnection();
                PreparedStatement prepStatement = connection.prepareStatement(sql);) {
            prepStatement.setInt(1, this.getDeploymentID());
            try (ResultSet rs = prepStatement.executeQuery();) {
                while (rs.next()) {
                    long tstamp = loggerToEpoch(rs.getLong(1));
                    int type = rs.getInt(2);
                    int sampleIndex = rs.getInt(3);
                    int channelIndex = -1;
                    // A NULL or unreadable channel is reported as -1.
                    try {
                        channelIndex = rs.getInt(4);
                        channelIndex = (rs.wasNull()) ? -1 : channelIndex;
                    } catch (SQLException e) {
                        // Channel unreadable: keep -1
                    }
                    com.jalrivio.ruskin.database.sqlite.datatypes.Error error = new com.jalrivio.ruskin.database.sqlite.datatypes.Error(type,
                            tstamp, sampleIndex, channelIndex);
                    errors.add(error);
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return errors;
    }
    
    public long selectEventAndErrorTime(final String direction) {
        // Picks the query for whichever of events and errors exist.
        final boolean hasErrors = tableExists("errors");
        final boolean hasEvents = tableExists("events");
        String template = null;
        if (hasErrors && hasEvents) {
            template = "SELECT tstamp FROM (SELECT tstamp FROM events UNION SELECT tstamp FROM errors) ORDER BY tstamp %s"; 
        } else if (hasErrors) {
            template = "SELECT tstamp FROM errors ORDER BY tstamp %s";
        } else if (hasEvents) {
            template = "SELECT tstamp FROM events ORDER BY tstamp %s";
        }
        // Only a sort order may go into the query
        final String order = "DESC".equalsIgnoreCase(direction == null ? null : direction.trim()) ? "DESC" : "ASC";
        final String sql = (template == null) ? null : String.format(template, order);
        final Long value = (sql == null) ? null : this.getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER, sql);
        // With neither table, or no row, the minimum logger time is returned rather than a
        // converted value.
        final long epoch = (value == null) ? TimeUtils.getMinimumLoggerTime() : loggerToEpoch(value);
        return epoch;
    }
    
    @Override
    public List<Event> selectEvents(int deploymentId) {
        return this.selectEvents(deploymentId, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
    }
    
    public List<Event> selectEvents(int deploymentId, int[] types) {
        // Same, filtered to the given types.
        return this.selectEvents(deploymentId, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE, types);
    }

    @Override
    public List<Event> selectEvents(int deploymentId, long start, long end) {
        return selectEvents(deploymentId, start, end, null);
    }
    
    @Override
    public List<Event> selectEvents(int deploymentId, long start, long end, int[] types) {
        RowMapper<Event> mapper = (rs) -> { 
            int id = rs.getInt("id");
            long tstamp = loggerToEpoch(rs.getLong("tstamp"));
            int type = rs.getInt("type");
            int sampleIndex = rs.getInt("sampleIndex");
            Integer channelIndex = null;
            String notes = null;
            // channelIndex and notes may be missing in older files; their reads fall back to null.
            try {
                channelIndex = rs.getInt("channelIndex");
                channelIndex = (rs.wasNull()) ? null : channelIndex;
            } catch (SQLException e) {
                // Column may be absent: leave null
            }
            try {
                notes = rs.getString("notes");
                notes = (rs.wasNull()) ? null : notes;
            } catch (SQLException e) {
                // Column may be absent: leave null
            }
            Event event = new Event();
            event.setType(type);
            event.setTstamp(tstamp);
            event.setSampleIndex(sampleIndex);
            event.setChannelIndex(channelIndex);
            event.setNotes(notes);
            event.setId(id);
            return event;
        };
        final StringBuilder sb = new StringBuilder();
        if (types != null) {
            sb.append(" AND (");
            for (int i = 0; i < types.length; i++) {
                sb.append("type = ").append(types[i]);
                if ((i + 1) < types.length) {
                    sb.append(" OR ");
                }
            }
            sb.append(") ");
        }
        String sql = String.format("SELECT _rowid_ as id, *"
                + " FROM events"
                + " WHERE deploymentId = ? AND tstamp BETWEEN ? AND ? %s ORDER BY tstamp, _rowid_", sb.toString());
        List<Event> events = this.getQueryRunner().fetch(mapper, sql, this.getDeploymentID(),
                epochToLogger(start), epochToLogger(end));
        return events;
    }

    @Override
    public Instrument selectInstrument(int serialId) {
        Instrument instrument = null;
        try (Connection connection = this.getConnection();
                PreparedStatement prepStatement = connection.prepareStatement("SELECT model FROM instruments WHERE serialID = ?");) {
            prepStatement.setInt(1, serialId);
            try (ResultSet rs = prepStatement.executeQuery();) {
                if (rs.next()) {
                    instrument = new Instrument(1, serialId, rs.getString("model"));
                }
            } 
        } catch (SQLException e) {
            LOG.error(e.getMessage(),e);
        }
        return instrument;
    }





    @Override
    public List<Channel> selectInstrumentChannels(int datasetId, int instrumentId, int serialID) {
        // Creates and fills instrumentChannels when missing. That method calls back here only
        // after the table exists, so the inner call does not recurse again.
        checkAndCreateInstrumentChannels(datasetId, instrumentId, serialID);
        RowMapper<Map<String, String>> converter =
            (rs) -> {
                ResultSetMetaData rsm = rs.getMetaData();
                Map<String, String> result = new HashMap<>();
                for (int i = 1; i <= rsm.getColumnCount(); i++) {
                    // Names are lower-cased because the map is looked up in lower case below.
                    // Joined tables share channelID; the later column overwrites the earlier, and
                    // both hold the same value because of the join.
                    result.put(rsm.getColumnName(i).toLowerCase(Locale.ENGLISH), rs.getString(i));
                }
                return result;
            };
        return getQueryRunner()
            .fetch(
                converter,
                "SELECT * "
                    + " FROM instrumentChannels"
                    + " JOIN channels ON instrumentChannels.channelID = channels.channelID "
                    + " WHERE instrumentChannels.serialID = ? ORDER BY instrumentChannels.channelOrder",
                serialID)
            .stream()
            .map(m -> {
                int channelID = Integer.parseInt(m.getOrDefault("channelID".toLowerCase(Locale.ENGLISH), "0"));
                int channelOrder = Integer.parseInt(m.getOrDefault("channelOrder".toLowerCase(Locale.ENGLISH), "0"));
                int status = Integer.parseInt(m.getOrDefault("channelStatus".toLowerCase(Locale.ENGLISH), "0"));
                String shortName = m.getOrDefault("shortName".toLowerCase(Locale.ENGLISH), "");
                String longName = m.getOrDefault("longName".toLowerCase(Locale.ENGLISH), "");
                String units = m.getOrDefault("units".toLowerCase(Locale.ENGLISH), "");
                // The value is upper-cased before parsing, but Boolean.parseBoolean ignores case
                // anyway. "true" in some casing or "1" yields true; anything else yields false.
                String derivedText = m.getOrDefault("isDerived".toLowerCase(Locale.ENGLISH), "FALSE").toUpperCase(Locale.ENGLISH);
                boolean isDerived = Boolean.parseBoolean(derivedText) || "1".equals(derivedText.trim());
                return new ChannelBuilder()
                    .withId(channelID)
                    .withOrder(channelOrder)
                    .withSerialId(serialID)
                    .withShortName(shortName)
                    .withLongName(longName)
                    .withUnits(units)
                    .withDerived(isDerived)
                    .withStatus(status)
                    .build();
            })
            .collect(Collectors.toList());
    }

    public DBInfo selectLegacyDBInfo() {
        // Read the highest version recorded in dbInfo
        RowMapper<String> converter = (rs) -> rs.getString("version");
        String versionString =
            getQueryRunner()
                .fetchFirst(
                    converter,
                    "SELECT version,"
                        + " CAST(mj AS INTEGER) AS MAJOR,"
                        + " CAST(substr(rst, 1, "
                        + " instr(rst, '.') - 1) AS INTEGER) AS MINOR, "
                        + " CAST(substr(rst, instr(rst, '.') + 1) AS INTEGER) AS REVISION "
                        + " FROM (SELECT "
                        + " version, substr(version, 1, instr(version, '.') - 1) AS mj, substr(version, instr(version, '.') + 1) as rst "
                        + " FROM dbInfo)"
                        + " ORDER BY MAJOR DESC, MINOR DESC, REVISION DESC "
                        + " LIMIT 1 ");

        DBVersion version = DBVersion.getDBVersion(versionString);

        DBInfo info = new DBInfo();
        info.setType(DBType.FULL);
        info.setVersion(version == null ? DBVersion.V_1_0_0 : version);
        info.setVersionText(versionString);

        return info;
    }

    public Integer selectMaxPartLength() {
        // Largest stored part of the current deployment.
        return getQueryRunner()
            .fetchScalar(
                "SELECT MAX(LENGTH(data)) FROM downloads WHERE deploymentID = ?",
                getDeploymentID());
    }

    @Override
    public long selectNumberOfErrors(int datasetId) {
        if (doesTableExist("errors")) {
            return getQueryRunner().fetchScalar("SELECT COUNT(_rowid_) FROM errors");
        } else {
            return 0;
        }
    }

    @Override
    public long selectNumberOfEvents(int datasetId) {
        if (doesTableExist("events")) {
            return getQueryRunner().fetchScalar("SELECT COUNT(_rowid_) FROM events");
        } else {
            return 0;
        }
    }

    @Override
    public Parameters selectParameters() {
        final DeriveDepth depth = selectDeriveDepth();
        final DeriveDefaults defaults = selectDeriveDefaults();
        final DeriveSos sos = selectDeriveSos();
        final DeriveDO dissolvedO2 = selectDeriveDO();

        final Parameters parameters = new Parameters();
        parameters.setAtmosphere(depth == null ? Double.NaN : depth.getAtmosphericPressure());
        parameters.setDensity(depth == null ? Double.NaN : depth.getDensity());
        parameters.setLatitude(depth == null ? 0.0 : depth.getLatitude());
        parameters.setLongitude(depth == null ? 0.0 : depth.getLongitude());
        parameters.setOxygenConcentrationUnit(dissolvedO2 == null ? "" : dissolvedO2.getOptConcWeissUnit());
        parameters.setSimpleDepth(depth == null ? true : depth.isSimplifiedDerivation());
        parameters.setSpeedOfSoundType(sos == null ? null : sos.getSpeedOfSoundType());
        parameters.setPressure(defaults == null ? Double.NaN : defaults.getDefaultPressure());
        parameters.setTemperature(defaults == null ? Double.NaN : defaults.getDefaultTemp());
        parameters.setSalinity(defaults == null ? Double.NaN : defaults.getDefaultSalinity());

        return parameters;
    }

    @Override
    public ParosCalibration selectParosCalibration(int sensorID) {
        return null;
    }

    public ParosCalibration selectParosCalibration(int serialID, int channel) {
        // When several rows match, the last one read wins; null when none match.
        ParosCalibration pc = null;

        try (Connection connection = getConnection()) {
            try (PreparedStatement prepStatement = connection.prepareStatement(
                "SELECT * FROM parosCalibration"
                    + " WHERE serialID = ?"
                    + " AND channelOrder = ?")) {
                prepStatement.setInt(1, serialID);
                prepStatement.setInt(2, channel);
                try (ResultSet rs = prepStatement.executeQuery()) {
                    while (rs.next()) {
                        Integer serialId = rs.getInt("parosSerialID");
                        long calibrationDate = loggerToEpoch(rs.getLong("tstamp"));
                        float pressureRange = rs.getFloat("pressureRange");
                        float u0 = rs.getFloat("U0");
                        float y1 = rs.getFloat("Y1");
                        float y2 = rs.getFloat("Y2");
                        float y3 = rs.getFloat("Y3");
                        float c1 = rs.getFloat("C1");
                        float c2 = rs.getFloat("C2");
                        float c3 = rs.getFloat("C3");
                        float d1 = rs.getFloat("D1");
                        float d2 = rs.getFloat("D2");
                        float t1 = rs.getFloat("T1");
                        float t2 = rs.getFloat("T2");
                        float t3 = rs.getFloat("T3");
                        float t4 = rs.getFloat("T4");
                        float t5 = rs.getFloat("T5");

                        pc =
                            new ParosCalibration(
                                serialId.toString(),
                                calibrationDate,
                                pressureRange,
                                u0,
                                y1,
                                y2,
                                y3,
                                c1,
                                c2,
                                c3,
                                d1,
                                d2,
                                t1,
                                t2,
                                t3,
                                t4,
                                t5);
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return pc;
    }

    @Override
    public int selectPartLength(int datasetId, int partNumber) {
        return getQueryRunner()
            .fetchScalar("SELECT LENGTH(data) FROM downloads WHERE deploymentID = ? AND part= ?", getDeploymentID(), partNumber);
    }

    @Override
    public List<Integer> selectPartLengths(int deploymentID) {
        return getQueryRunner()
            .fetch(RowMapper.INTEGER_CONVERTER, "SELECT LENGTH(data) FROM downloads WHERE deploymentID = ?", deploymentID);
    }

    @Override
    public List<Integer> selectParts(int deploymentID) {
        return getQueryRunner()
            .fetch(RowMapper.INTEGER_CONVERTER, "SELECT part FROM downloads WHERE deploymentID = ?", deploymentID);
    }

    @Override
    public List<Event> selectProfileEvents(int datasetId) {
        Set<Integer> eventTypes = new HashSet<>();
        eventTypes.add(33);
        eventTypes.add(34);
        eventTypes.add(35);

        return selectEvents(datasetId, eventTypes.stream().mapToInt(i -> i).toArray())
            .stream()
            .filter(e -> (e != null) && (eventTypes.contains(e.getType())))
            .sorted((a, b) -> {
                final int v = Long.compare(a.getTimestamp(), b.getTimestamp());
                return v != 0 ? v : Integer.compare(a.getId(), b.getId());
            })
            .collect(Collectors.toList());
    }

    @Override
    public List<RangingInfo> selectRangingInformation(int serialId, int datasetId) {
        RowMapper<RangingInfo> converter =
            (rs) -> {
                int channelOrder = rs.getInt(1);
                String mode = rs.getString(2);
                Float gain = rs.getFloat(3);
                String availableGains = rs.getString(4);
                return new RangingInfo(channelOrder, mode, gain, availableGains);
            };

        return getQueryRunner()
            .fetch(
                converter,
                "SELECT ranging.channelOrder, ranging.mode, ranging.gain, ranging.availableGains"
                    + " FROM ranging"
                    + " WHERE ranging.serialID = ?",
                serialId);
    }

    public String selectRawDbVersion() {
        // First dbInfo row with no ORDER BY, unlike selectDBInfo, which reads the newest.
        RowMapper<String> converter = (rs) -> rs.getString(1);
        return getQueryRunner()
            .fetchFirst(
                converter,
                "SELECT version FROM dbInfo");
    }

    public RegimeSchedule selectRegimeInformation() {
        // Regime schedules belong to other managers; a call here is only logged and returns null.
        LOG.error("ERROR: Shouldn't get here!!");
        return null;
    }

    String selectRecordedRuskinVersion() {
        // The first table that has a ruskinVersion column decides; its newest value is trimmed,
        // and blank text gives null. Runtime errors are logged and give null.
        try {
            for (String table : List.of("appSetting", "appSettings")) {
                if (tableHasColumn(table, "ruskinVersion")) {
                    String version = getQueryRunner().fetchFirst(
                        RowMapper.STRING_CONVERTER,
                        String.format("SELECT ruskinVersion FROM %s ORDER BY ROWID DESC LIMIT 1", table));
                    return version == null || version.isBlank() ? null : version.trim();
                }
            }
        } catch (RuntimeException e) {
            LOG.warn("Unable to read the Ruskin version recorded in " + filePath + ": " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public String selectRuskinVersion(int deploymentId) {
        if (!tableExists("appSettings")) {
            return "";
        }
        return getQueryRunner().fetchFirst(
            RowMapper.STRING_CONVERTER,
            "SELECT ruskinVersion FROM appSettings WHERE deploymentID = ?",
            deploymentId);
    }

    @Override
    public List<Sample> selectSampleData(int datasetId, int[] channelIndices) {
        return selectSampleData(channelIndices, "data", "ORDER BY tstamp");
    }

    @Override
    public List<Sample> selectSampleData(int scheduleId, int[] channelIndices, long start, long end) {
        final String excludeStatment = buildExcludeStatment(start, end);
        String criteria =
            String.format(
                "WHERE (tstamp BETWEEN %s AND %s) %s ORDER BY tstamp",
                epochToLogger(start),
                epochToLogger(end),
                (excludeStatment.isEmpty() ? "" : " AND " + excludeStatment));

        return selectSampleData(channelIndices, "data", criteria);
    }

    public List<Sample> selectSampleData(
        int[] channelIndices, long start, long end, int numberOfSamples) {
        final String excludeStatment = buildExcludeStatment(start, end);

        String criteria =
            String.format(
                "WHERE (tstamp BETWEEN %s AND %s) %s ORDER BY tstamp LIMIT %s",
                epochToLogger(start),
                epochToLogger(end),
                (excludeStatment.isEmpty() ? "" : " AND " + excludeStatment),
                numberOfSamples);

        return selectSampleData(channelIndices, "data", criteria);
    }

    public List<Sample> selectSampleData(
        int[] channelIndices, String table, String criteria) {
        /*
         * Here we determine which channels are available in the database.
         */
        List<Integer> channelsAvailable = new ArrayList<>();

        for (int c : channelIndices) {
            if (doesTableHaveColumn(table, DataColumns.name(c))) {
                channelsAvailable.add(c);
            }
        }

        RowMapper<Sample> converter =
            (rs) -> {
                Sample sample = new Sample(loggerToEpoch(rs.getLong("tstamp")));
                sample.setId(rs.getInt("idx"));

                for (int c : channelsAvailable) {
                    try {
                        double d = rs.getDouble(DataColumns.name(c));
                        d = rs.wasNull() ? Double.NaN : d;
                        sample.setReading(c, d);
                    } catch (SQLException e) {
                        if (e.getMessage().startsWith("no such column")) {
                            /*
                             * this is required as the method will throw an exception
                             * if you ask for an unknown column.
                             */
                        } else {
                            throw e;
                        }
                    }
                }

                return sample;
            };

        return getQueryRunner()
            .fetch(
                converter,
                String.format("SELECT _rowid_ as idx,* FROM %s %s", table, criteria));
    }

    @Override
    public List<Sample> selectSampleDataFromIndices(int[] channelIndices, long start, long end) {
        String criteria = String.format("WHERE (_rowid_ BETWEEN %s AND %s) ORDER BY tstamp", start, end);

        return selectSampleData(channelIndices, "data", criteria);
    }

    @Override
    public int selectSampleIndex(int datasetId, long time) {
        final String sql = "SELECT _rowid_ FROM data WHERE tstamp = ?";
        try (final Connection connection = getConnection();
            final PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setLong(1, epochToLogger(time));

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                } else {
                    return 0;
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
    }

    @Override
    public long[] selectSampleTimestamps(long start, long end) {
        final String excludeStatment = buildExcludeStatment(start, end);

        final String sql =
            String.format(
                "SELECT tstamp FROM data WHERE (tstamp BETWEEN %s AND %s) %s ORDER BY tstamp",
                epochToLogger(start),
                epochToLogger(end),
                (excludeStatment.isEmpty() ? "" : " AND " + excludeStatment));

        final List<Long> timestamps =
            getQueryRunner()
                .fetch((rs) -> loggerToEpoch(rs.getLong("tstamp")), sql);

        final long result[] = new long[timestamps.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = timestamps.get(i);
        }

        return result;
    }

    @Override
    public Schedule selectSchedule(int datasetId) {
        RowMapper<Schedule> converter =
            (rs) -> {
                int id = -1;
                try {
                    id = rs.getInt("scheduleID");
                } catch (SQLException e) {
                }

                long samplingPeriod = 0;
                try {
                    samplingPeriod = rs.getLong("samplingPeriod");
                } catch (SQLException e) {
                }

                long repetitionPeriod = 0;
                try {
                    repetitionPeriod = rs.getLong("repetitionPeriod");
                } catch (SQLException e) {
                }

                int burstcount = 0;
                try {
                    burstcount = rs.getInt("samplingCount");
                } catch (SQLException e) {
                }

                Double altitude = null;
                try {
                    // getDouble reads NULL as 0.0, so altitude is null only when the column is
                    // missing.
                    altitude = rs.getDouble("altitude");
                } catch (SQLException e) {
                }

                String gate = null;
                try {
                    gate = rs.getString("gate");
                } catch (SQLException e) {
                    // Ignore
                }
                // Older files name this column qualifier.
                if (gate == null) {
                    try {
                        gate = rs.getString("qualifier");
                    } catch (SQLException e) {
                        // Ignore
                    }
                }

                SamplingMode mode = null;
                try {
                    mode = SamplingMode.valueOf(rs.getString("mode").toUpperCase(Locale.ROOT));
                } catch (SQLException e) {
                    // Ignore to allow logic below to process
                }
                if (mode == null) {
                    if (rs.getBoolean("averaging")) {
                        mode = SamplingMode.AVERAGE;
                    } else if (repetitionPeriod != 0) {
                        mode = SamplingMode.BURST;
                    } else {
                        mode = SamplingMode.CONTINUOUS;
                    }
                }

                OldSchedule schedule = new OldSchedule();
                schedule.setMode(mode);
                schedule.setSamplingPeriod(samplingPeriod);
                schedule.setRepetitionPeriod(repetitionPeriod);
                schedule.setBurstCount(burstcount);
                schedule.setGate(gate);
                schedule.setId(id);
                if (altitude != null) {
                    schedule.setAltitude(altitude);
                }

                return schedule;
            };

        boolean useId = doesTableHaveColumn("schedules", "deploymentID");
        String sql =
            useId
                ? "SELECT * FROM schedules WHERE deploymentID = ?"
                : "SELECT * FROM schedules LIMIT 1";

        return getQueryRunner().fetchFirst(converter, sql, useId ? Integer.valueOf(getDeploymentID()) : null);
    }

    @Override
    public Sensor selectSensor(int channelOrder) {
        return null;
    }

    @Override
    public List<Sensor> selectSensors() {
        if (!tableExists("instrumentSensors")) {
            return new ArrayList<>();
        }

        final boolean hasDetails = tableHasColumn("instrumentSensors", "details");
        RowMapper<Sensor> converter =
            (rs) -> {
                int channelIndex = rs.getInt("channelOrder");
                String sensorID = rs.getString("serialID");
                String details = hasDetails ? rs.getString("details") : "";

                return new Sensor(channelIndex, sensorID, details);
            };

        return getQueryRunner().fetch(converter, "SELECT * FROM instrumentSensors");
    }







    @Override
    public Threshold selectThresholding(int datasetID) {
        Threshold threshold = new Threshold();
        try (Connection con = this.getConnection();
                PreparedStatement prepStatement = con.prepareStatement("SELECT * FROM threshold WHERE deploymentID = ?")) {
            prepStatement.setInt(1, datasetID);
            try (ResultSet rs = prepStatement.executeQuery()) {
                if (rs.next()) {
                    threshold.setChannelIndex(rs.getInt("channelID"));
                    threshold.setConditionIndex(rs.getInt("condition"));
                    threshold.setInterval(rs.getInt("interval"));
                    threshold.setValue(rs.getDouble("value"));
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return threshold;
    }

    public List<Sample> selectThumbnailSampleData(int[] dataChannels) {

        long start = TimeUtils.MINIMUM_RANGE;
        long end = TimeUtils.MAXIMUM_RANGE;

        String excludeStatment = buildExcludeStatment(start, end);

        String statement = excludeStatment.isEmpty() ? "" : " WHERE " + excludeStatment;

        statement = String.format("%s ORDER BY tstamp", statement);

        return selectSampleData(dataChannels, "thumbnailData", statement);
    }

    @Override
    public List<Sample> selectTideSampleData(int datasetId, int[] dataChannelsToQuery, long centerTime, int secondsToPlot) {
        // Rows within secondsToPlot rows on either side of the sample taken at centerTime
        String criteria = "WHERE rowid Between (select rowid from data where tstamp == " + epochToLogger(centerTime) + ") - " + secondsToPlot + " AND (select rowid from data where tstamp == "
                + epochToLogger(centerTime) + ") + " + secondsToPlot + " ORDER BY tstamp";
        return selectSampleData(dataChannelsToQuery, "data", criteria);
    }

    @Override
    public RSKUVParameters selectUVAntifoulingParameters(int datasetID) {
        return new RSKUVParameters(false);
    }

    @Override
    public RSKValve selectValve() {
        return new RSKValve(false);
    }

    @Override
    public List<Event> selectWaveEvents() {
        return this.selectEvents(1, new int[]{L2EventType.WAVE_START.getType()});
    }

    public void setDatasetID(int datasetID) {
        this.datasetID = datasetID;
    }

    public void setDatasource(String filePath) {
        // The path is set before the offset load so the load reads the new file.
        this.filePath = filePath;
        this.setOffsetFromUTC(loadOffsetFromUTC());
    }

    @Override
    public void setOffsetFromUTC(double offsetInHours) {
        this.offsetFromUTC = offsetInHours;
    }

    public void setVersion(IDBVersion version) {
        this.version = version;
    }

    @Override
    public boolean tableExists(String tableName) {
        String table = getQueryRunner().fetchFirst(RowMapper.STRING_CONVERTER, "SELECT name FROM sqlite_master WHERE type='table' AND name=?", tableName);
        return tableName.equalsIgnoreCase(table);
    }

    public void updateAtmospherePressureRegion(AtmosphereRegion region) {
        // The base row is updated first, then the atmosphere row for the same id.
        updateBaseRegion(region);

        String preparedStmt = "UPDATE regionAtmosphere set pressure = ?, unit = ?  where  regionID = ? ";

        try (Connection con = getConnection();
                PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            preparedStatement.setDouble(1, region.getPressure());
            preparedStatement.setString(2, region.getUnit());
            preparedStatement.setInt(3, region.getId());
            preparedStatement.execute();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public void updateCalibrationInfoRegion(CalibrationInfoRegion region) {

        updateBaseRegion(region);

        if (region instanceof PlateauRegion) {

            String preparedStmt = "UPDATE regionPlateau set regionCalID = ?, refValue = ? where  regionID = ? ";

            try (Connection con = getConnection();
                    PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
                preparedStatement.setInt(1, region.getCalibrationId());
                preparedStatement.setDouble(2, ((PlateauRegion) region).getReferenceValue());
                preparedStatement.setInt(3, region.getId());
                preparedStatement.execute();
            } catch (SQLException e) {
                LOG.error(e.getMessage(), e);
            }

        }

    }

    public void updateCalibrationRegion(CalibrationRegion region) {

        updateBaseRegion(region);

        String preparedStmt = "UPDATE regionCal set plateauSize = ?, channelID = ?, sourceID= ?  where  regionID = ? ";

        try (Connection con = getConnection();
                PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            preparedStatement.setInt(1, (int) region.getPlateauSize());
            preparedStatement.setInt(2, region.getChannel());
            // The source name is resolved through the LIKE lookup, so an unknown name stores -1.
            preparedStatement.setInt(3, this.getCalibrationSourceID(region.getSource()));
            preparedStatement.setInt(4, region.getId());
            preparedStatement.execute();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    public void updateCastRegion(CastRegion region) {
        updateBaseRegion(region);
        String preparedStmt = "UPDATE regionCast set regionProfileID = ?, type = ? where  regionID = ? ";

        try (Connection con = getConnection();
                PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            // The cast must already point at a profile with an id.
            preparedStatement.setInt(1, region.getProfile().getId());
            preparedStatement.setString(2, region.getCastType());
            preparedStatement.setInt(3, region.getId());
            preparedStatement.execute();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    public void updateCommentRegion(CommentRegion region) {
        // Keeps regionComment.content in step with the base description.
        updateBaseRegion(region);

        String preparedStmt = "UPDATE regionComment set content = ?  where  regionID = ? ";

        try (Connection con = getConnection();
                PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            preparedStatement.setString(1, region.getDescription());
            preparedStatement.setInt(2, region.getId());
            preparedStatement.execute();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    @Override
    public void updateCoreCoefficients(IL2Calibration calibration) {
        this.getCalibrationDao().updateCoreCoefficients(calibration);
    }

    public void updateDbInfo(DBType dbType) {
        // Every dbInfo row gets the new type; nothing happens when the table is missing.
        if (!tableExists("dbInfo")) {
            return;
        }
        getQueryRunner().execute("UPDATE dbInfo set type = ?", dbType.getName());
    }

    @Override
    public int updateDeployment(Deployment deployment) {

        if (deployment == null) {
            return -1;
        }

        getQueryRunner().execute("UPDATE DEPLOYMENTS SET serialID = ?, firmwareVersion = ?, timeOfDownload = ? WHERE deploymentID = ?", deployment.getInstrumentSerial(), deployment.getInstrumentFirmwareVersion().toString(), deployment.getTimeOfDownload(), this.getDeploymentID());

        return this.getDeploymentID();
    }

    @Override
    public void updateDeploymentCalibration(int deploymentID, int newID, int currentID) {
        if (newID == currentID) {
            return;
        }

        String preparedStmt = "UPDATE deploymentCalibrations set calibrationID = ? where calibrationID = ? ";

        try (Connection con = getConnection(); PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            preparedStatement.setInt(1, newID);
            preparedStatement.setInt(2, currentID);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    @Override
    public void updateDeploymentComment(int deploymentID, String comment) {

        if (this.getDeploymentID() == -1 || comment == null) {
            return;
        }

        String sql = "UPDATE DEPLOYMENTS set COMMENT = ? where deploymentID = ? ";

        try (Connection con = getConnection(); PreparedStatement preparedStatement = con.prepareStatement(sql)) {
            preparedStatement.setString(1, comment);
            preparedStatement.setInt(2, this.getDeploymentID());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    @Override
    public void updateDeploymentSampleSize(long samples) {
        if (!doesTableHaveColumn("deployments", "sampleSize")) {
            getQueryRunner().execute("ALTER TABLE deployments ADD COLUMN sampleSize INTEGER");
        }
        getQueryRunner().execute("UPDATE deployments SET sampleSize = ? WHERE deploymentID = ?", samples, this.getDeploymentID());
    }

    public void updateDeriveConductvity(DeriveConductivity conductivity) {
        // Updates the current deployment's row; with no row, nothing changes.
        getQueryRunner().execute("UPDATE deriveConductivity SET enableConductivityCorrection = ?, deriveSpecificConductivity = ?, deriveSalinity = ? WHERE deploymentID = ?", conductivity.isEnableConductivityCorrection(), conductivity.isDeriveSpecificConductivity(),
            conductivity.isDeriveSalinity(), this.getDeploymentID());
    }

    public void updateDeriveDefaults(DeriveDefaults defaults) {
        // Updates the current deployment's defaults row.
        getQueryRunner().execute("UPDATE deriveDefaults SET defaultSalinity = ?, defaultPressure = ?, defaultTemp = ? WHERE deploymentID = ? ", defaults.getDefaultSalinity(), defaults.getDefaultPressure(), defaults.getDefaultTemp(),
            this.getDeploymentID());
    }

    public void updateDeriveDepth(DeriveDepth depth) {
        // Updates the current deployment's depth row.
        getQueryRunner().execute(
            "UPDATE deriveDepth SET enableDepthChannel = ?, atmosphericPressure = ?, latitude = ?, longitude = ?, hydrostaticPressure = ?, deriveDensity = ?, density = ?, simplifiedDerivation = ? WHERE deploymentID = ? ", depth.isEnableDepthChannel(),
            depth.getAtmosphericPressure(), depth.getLatitude(), depth.getLongitude(), depth.getHydrostaticPressure(), depth.isDeriveDensity(), depth.getDensity(), depth.isSimplifiedDerivation(), this.getDeploymentID());
    }

    public void updateDeriveDO(DeriveDO dissolvedO2) {
        String sql;

        // Loads the version when none is cached, since the column name below depends on it.
        if (this.getVersion() == null) {
            this.setVersion(this.selectDBInfo().getVersion());
        }

        // Older schemas name the optode Garcia-Gordon column deriveOptSaturationGG
        if (this.getVersion().isEarlierThan(DBVersion.V_1_7_18)) {
            sql = "UPDATE deriveDO SET enableDissolvedOxygen = ?, deriveOxyConcWeiss = ?, oxyConcWeissUnit = ?, deriveOptConcWeiss = ?, optConcWeissUnit = ?,  deriveOptSaturationGG = ?, deriveRinkoConcWeiss = ?, rinkoConcWeissUnit = ? WHERE deploymentID = ? ";
        } else {
            sql = "UPDATE deriveDO SET enableDissolvedOxygen = ?, deriveOxyConcWeiss = ?, oxyConcWeissUnit = ?, deriveOptConcWeiss = ?, optConcWeissUnit = ?, deriveOptConcGG = ?, deriveRinkoConcWeiss = ?, rinkoConcWeissUnit = ? WHERE deploymentID = ? ";
        }
        getQueryRunner().execute(sql, dissolvedO2.isEnableDissolvedOxygen(), dissolvedO2.isDeriveOxyConcWeiss(), dissolvedO2.getOxyConcWeissUnit(), dissolvedO2.isDeriveOptConcWeiss(), dissolvedO2.getOptConcWeissUnit(), dissolvedO2.isDeriveOptConcentrationGG(),
            dissolvedO2.isDeriveRinkoConcWeiss(), dissolvedO2.getRinkoConcWeissUnit(), this.getDeploymentID());

    }

    public void updateDeriveSos(DeriveSos sos) {
        // Updates the current deployment's speed of sound row.
        getQueryRunner().execute("UPDATE deriveSos SET deriveSpeedOfSound = ?, speedOfSoundType = ? WHERE deploymentID = ? ", sos.isDeriveSpeedOfSound(), sos.getSpeedOfSoundType(), this.getDeploymentID());
    }

    public void updateExcludeRegion(ExcludeRegion region) {
        // The base row is updated first, then the exclude flag and type.
        updateBaseRegion(region);

        String preparedStmt = "UPDATE regionExclude set enable = ?,  type = ?  where  regionID = ? ";

        try (Connection con = getConnection(); PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            preparedStatement.setBoolean(1, region.isEnabled());
            preparedStatement.setString(2, region.getExcludeType());
            preparedStatement.setInt(3, region.getId());
            preparedStatement.execute();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }


    public void updateGpsRegion( GpsRegion r ) {
        // Files without regionGeoData are left untouched, including the base row.
        if ( !this.tableExists( "regionGeoData" ) ) {
            return;
        }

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
        if ( ruskinVersion == null || ruskinVersion.equals( "" ) ) {
            this.insertRuskinVersion( version );
        } else {
            this.updateExistingRuskinVersion( deploymentID, version );
        }
    }

    @Override
    public int updateSampleDataMap( final List<Sample> samples, final int[] chanIDs ) {
        int numberOfSamples = 0;

        final DecimalFormat df = new DecimalFormat( "00" );
        final StringBuilder sb = new StringBuilder( "UPDATE data SET " );
        for ( int i = 0; i < chanIDs.length; i++ ) {
            sb.append( " channel" );
            sb.append( df.format( chanIDs[i] ) );
            sb.append( " = ?" );
            if ( i < chanIDs.length - 1 ) {
                sb.append( "," );
            }
        }
        sb.append( " WHERE tstamp = ?" );
        try ( final Connection connection = this.getConnection(); final RskTransaction tran = new RskTransaction( connection ); final PreparedStatement getChanRead = connection.prepareStatement( sb.toString() ); ) {
            for ( final Sample s : samples ) {
                // The time is the last placeholder, after one per channel.
                getChanRead.setLong( chanIDs.length + 1, this.epochToLogger( s.getTimestamp() ) );
                for ( int i = 0; i < chanIDs.length; i++ ) {
                    getChanRead.setDouble( i + 1, s.getReading( chanIDs[ i ] ) );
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

    @Override
    public int updateSampleDataMap( final List<Sample> samples, final List<Integer> chanIDs ) {
        int numberOfSamples = 0;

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
                getChanRead.setLong( length + 1, this.epochToLogger( s.getTimestamp() ) );
                for ( int i = 0; i < length; i++ ) {
                    final Double double1 = s.getReading( chanIDs.get( i ).intValue() );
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
        // VACUUM rewrites the whole file; SQLite cannot run it inside an open transaction.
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
        this.checkAndCreateSchema( new int[0] );
    }

    private void checkAndCreateAtmTable() {
        // The atmosphere table's foreign key names region, so that table is ensured first.
        this.checkAndCreateRegionTable();
        this.executeStatement( this.createAtmosphereTableString() );
    }

    private void checkAndCreateCalSourceTable() {
        // Creates all five calibration tables when calsource is missing.
        if ( !this.tableExists( "calsource" ) ) {
            this.createCalibrationSourceTables();
        }

    }

    private void checkAndCreateCastTable() {
        // Cast rows point at profile regions, so both of those tables are ensured first.
        this.checkAndCreateRegionTable();
        this.checkAndCreateProfileTable();
        this.executeStatement( this.createRegionCastString() );
    }

    private void checkAndCreatePlateauRegionTable() {
        // Plateau tables are created only in calibration files.
        if ( this.isCalibrationDataset() ) {
            this.checkAndCreateRegionTable();
            this.executeStatement( this.createRegionPlateauTableString() );
        }
    }

    private void checkAndCreateProfileTable() {
        // Ensures region, with its added columns, before the profile table.
        this.checkAndCreateRegionTable();
        this.executeStatement( this.createRegionProfileTableString() );
    }

    private void checkAndCreateRegionCalTable() {
        // The regionCal table is created only in calibration files, after region and calsource,
        // which its foreign keys name.
        if ( this.isCalibrationDataset() ) {
            this.checkAndCreateRegionTable();
            this.checkAndCreateCalSourceTable();
            this.executeStatement( this.createRegionCalTableString() );
        }
    }

    private void checkAndCreateRegionCommentTable() {
        // Ensures region, with its added columns, before the comment table.
        this.checkAndCreateRegionTable();
        this.executeStatement( this.createRegionCommentTableString() );
    }

    private void checkAndCreateRegionExcludeTable() {
        // Ensures region, with its added columns, before the exclude table.
        this.checkAndCreateRegionTable();
        this.executeStatement( this.createRegionExcludeTableString() );
    }

    private String createAtmosphereTableString() {
        return "CREATE TABLE IF NOT EXISTS regionAtmosphere ( regionID INTEGER, pressure DOUBLE, unit STRING, FOREIGN KEY(regionID) REFERENCES REGION(regionID) ON DELETE CASCADE )"; //$NON-NLS-1$
    }

    private void deleteAllEntries( String tableName ) {
        // Missing tables are skipped, so callers may list tables an older file lacks.
        if ( !this.tableExists( tableName ) ) {
            return;
        }

        final String sql = "DELETE FROM " + tableName;
        try ( final Connection connection = this.getConnection(); final PreparedStatement deleteStatement = connection.prepareStatement( sql ); ) {
            deleteStatement.execute();
        } catch ( final SQLException ex ) {
            LOG.error( ex.getMessage(), ex );
        }
    }

    private boolean doesInstrumentChannelsExist() {
        // True when the instrumentChannels table exists.
        return this.tableExists( "instrumentChannels" ); //$NON-NLS-1$
    }

    private boolean doesTableExist( String tableName ) {
        return this.tableExists( tableName );
    }

    private boolean downloadedWithProblematicVersionOfRuskin() {
        // The dataset id is used as the deployment key for appSettings. Any recorded version below
        // 2.10.0 counts as affected.
        final String ruskinVersion = this.selectRuskinVersion( this.getDatasetID() );
        final DatabaseVersion version = new DatabaseVersion( ruskinVersion );
        final DatabaseVersion badVersionMax = new DatabaseVersion( "2.10.0" );
        if ( version.compareTo( badVersionMax ) < 0 ) {
            return true;
        }
        return false;
    }

    private boolean executeStatementExpectingErrors( String sql ) {
        try {
            this.getQueryRunner().execute( sql );
        } catch ( final Exception e ) {
            // Exception thrown because statement can and will be executed multiple times against
            // same DB,
            // with only the first execution will be succesfull.
            // ( SQLITE DOES NOT SUPPORT ALTER TABLE ADD COLUMN IF NOT EXISTS )
        }
        // Always true, since failures are expected and ignored.
        return true;
    }

    private String getBaseDataTypeTableCreation( String tableName, int[] chanIDs ) {
        // Data tables get tstamp as their primary key by default.
        return this.getBaseDataTypeTableCreation( tableName, chanIDs, true );

    }

    private String getBaseDataTypeTableCreation( String tableName, int[] chanIDs, boolean primaryKey ) {
        // For channels {1} this gives "CREATE TABLE IF NOT EXISTS data(tstamp BIGINT, channel01
        // DOUBLE, PRIMARY KEY (tstamp))".
        return String.format( "CREATE TABLE IF NOT EXISTS %s(%s%s)", tableName, this.getDataTableColumnsDDL( chanIDs ), //$NON-NLS-1$
                primaryKey ? ", PRIMARY KEY (tstamp)" : "" ); //$NON-NLS-1$
    }

    private List<ReferenceData> getCalibrationReferenceDataForSql( String sql ) {
        final List<ReferenceData> data = new ArrayList<>();
        try ( final Connection connection = this.getConnection(); final PreparedStatement selectStatement = connection.prepareStatement( sql ); ) {
            // A fetch size hint of 1024 rows for large reading sets.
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

    private List<ReferenceData> getCalibrationReferenceDataForSql( String sql, double offset ) {
        final List<ReferenceData> data = new ArrayList<>();
        try ( final Connection connection = this.getConnection(); final PreparedStatement selectStatement = connection.prepareStatement( sql ); ) {
            selectStatement.setFetchSize( 1024 );
            try ( final ResultSet rs = selectStatement.executeQuery() ) {
                while ( rs.next() ) {
                    final ReferenceData refData = new ReferenceData( this.loggerToEpoch( rs.getLong( "tstamp" ) ) );
                    // The offset is added to every value as it is read; the stored values stay
                    // unchanged.
                    refData.addValue( rs.getDouble( "value" ) + offset );
                    data.add( refData );
                }
            }
        } catch ( final SQLException e ) {
            throw new RskFileException( e );
        }
        return data;
    }

    private int getLastId( String tableName, String idColumnName ) {
        // The highest id is taken as the row just inserted, so this relies on ids rising; an empty
        // table gives -1.
        final int id = this.getQueryRunner().fetchScalar( String.format( "SELECT MAX(%s) FROM %s", idColumnName, tableName ) );
        return id < 1 ? -1 : id;
    }

    private List<String> getSchemaTables( final Connection conn ) throws SQLException {
        // All table names in alphabetical order.
        final String sql = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name";
        final List<String> tables = new ArrayList<>();

        try ( final PreparedStatement stmt = conn.prepareStatement( sql ); final ResultSet rs = stmt.executeQuery(); ) {
            while ( rs.next() ) {
                tables.add( rs.getString( 1 ) );
            }
        }
        return tables;
    }


    /**
     * CALBIN00_DATA and RAWBIN00_DATA both map to the "downloads" table. CALIBRATION and any
     * unlisted type fall through to the throw, so callers must not pass them.
     */
    private String getTableForType(DownloadDatasetType type) {
        switch (type) {
            case CALBIN00_EVENT: return "downloadsevents";
            case CALBIN00_DATA: return "downloads";
            case CALBIN00_HEADER: return "downloadsheader";
            case RAWBIN00_DATA: return "downloads";
            case CALIBRATION:
            default:
                throw new IllegalArgumentException(String.format("%s is not a valid DownloadDatasetType", type));
        }
    }

    private String getTypeClause(RegionType type) {
        // Matches the RegionType name and, when AnnotationType has a constant of the same name,
        // that name too; with none, lookup throws and only the RegionType name is matched.
        try {
            AnnotationType annotationType = AnnotationType.lookup(type.name());
            return String.format("(type = '%s' or type = '%s')", type.name(), annotationType.name());
        } catch(IllegalArgumentException ex) {
            return String.format("type = '%s'", type.name());
        }
    }

    private boolean hasOldCalibrationData() {
        // True when MENSORPROGRAM regions exist but regionCal is missing or no plateau region is
        // stored.
        return !retrieveRegions(1,
                RegionType.MENSORPROGRAM,
                TimeUtils.MINIMUM_RANGE,
                TimeUtils.MAXIMUM_RANGE).isEmpty() &&
                (!doesTableExist("regionCal") || retrievePlateauRegions(TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE).isEmpty());
    }

    private boolean hasRinkoChannelsRequiredForTemperatureFix(int datasetId, int instrumentId) {
        // The id 1 is not used by selectDeploymentAndInstrument, which reads the current
        // deployment.
        Deployment deployment = selectDeploymentAndInstrument(1);
        List<Channel> channels = selectInstrumentChannels(datasetId, instrumentId, deployment.getInstrumentSerial());
        return channels.stream().anyMatch(c ->
                c.getShortName().equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B_RBRT.getKey()) ||
                        c.getShortName().equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_RBR_TEMP.getKey()));
    }

    private void insertBaseRegion(Region region) {
        // Writes the base row and stores its id on the region, which every per-type insert reads
        // next.
        checkAndCreateRegionTable();
        String[] columns = {
                "datasetID",
                "type",
                "tstamp1",
                "tstamp2",
                "label",
                "description",
                "collapsed"
        };
        Object[] values = {
                getDatasetID(),
                region.getRegionType().name(),
                epochToLogger(region.getStart()),
                epochToLogger(region.getEnd()),
                region.getName(),
                region.getDescription(),
                region.isCollapsed()
        };
        int id = insertIntoTable("REGION", columns, values);
        region.setId(id);
    }

    private int insertCalibrationInfoRegion(CalibrationInfoRegion region) {
        // Plateau regions also store their reference value; other calibration info regions store
        // only the two ids.
        insertBaseRegion(region);
        checkAndCreatePlateauRegionTable();
        String[] columns = {
                "regionID",
                "regionCalID"
        };
        Object[] values = {
                region.getId(),
                region.getCalibrationId()
        };

        if(region instanceof PlateauRegion) {
            columns = new String[]{
                    "regionID",
                    "regionCalID",
                    "refValue"
            };
            values = new Object[]{
                    region.getId(),
                    region.getCalibrationId(),
                    ((PlateauRegion) region).getReferenceValue()
            };
        }
        return insertIntoTable("regionPlateau", columns, values);
    }

    private int insertCastRegion(CastRegion region){
        // The base row supplies the id, and the profile supplies regionProfileID.
        insertBaseRegion(region);
        checkAndCreateRegionTable();
        String[] columns = {
                "regionID",
                "regionProfileID",
                "type"
        };
        Object[] values = {
                region.getId(),
                region.getProfile().getId(),
                region.getCastType().replace("CAST", "")
        };
        return insertIntoTable("regionCast", columns, values);
    }

    private int insertGpsRegion(GpsRegion region) {
        // The base row supplies the id for the geodata row.
        insertBaseRegion(region);
        checkAndCreateGeoDataTable();
        String[] columns = {
                "regionID",
                "latitude",
                "longitude"
        };
        Object[] values = {
                region.getId(),
                region.getLatitude(),
                region.getLongitude()
        };
        return insertIntoTable("regionGeoData", columns, values);
    }

    private boolean isCorrectDatasetTypeFroRinkoTemperatureFix() {
        // A processing file or a FULL file qualifies.
        return isProcessingRequired() || selectDBInfo().getType().isFull();
    }

    private boolean isProcessingRequired() {
        // True only with exactly one 'processing' row.
        if(getQueryRunner().fetchScalar("Select count (*) from dbInfo where type like 'processing' ") == 1)
            return true;
        return false;
    }

    private List<CellGpsRegion> loadGeoData(double offset) {
        // tableExists matches case exactly, so both spellings are tried; SQL itself ignores table
        // name case, so later queries can use "geodata".
        if(!tableExists("geoData") && !tableExists("geodata"))
            return new ArrayList<>();

        boolean hasOrigin = doesTableHaveColumn("geodata", "origin");
        boolean hasAccuracy = doesTableHaveColumn("geodata", "accuracy");

        RowMapper<CellGpsRegion> converter = rs -> {
            // The zone offset is added in milliseconds; an offset of -05:00 adds -18,000,000.
            long utcOffsetInMillis = TimeUtils.offsetToZoneOffset(offset).getTotalSeconds() * 1000;
            long t = rs.getLong("tstamp") + utcOffsetInMillis;
            double lat = rs.getDouble("latitude");
            double lon = rs.getDouble("longitude");
            // Each location becomes a point region, with start equal to end.
            CellGpsRegion region =  new CellGpsRegion(-1, t, t,
                    "GPS location",
                    hasAccuracy ? String.format("Accuracy %d m", (int)Math.round(Double.parseDouble(rs.getString("accuracy")))) : ""
                    );
            region.setLatitude(lat);
            region.setLongitude(lon);
            return region;
        };

        String sql =
                (hasAccuracy ? "SELECT tstamp, latitude, longitude, accuracy FROM geodata" : "SELECT tstamp, latitude, longitude FROM geodata") +
                (hasOrigin ? " WHERE origin <> 'gpx'" : "");
        return getQueryRunner().fetch(converter, sql);
    }

    private void migrateOldPlateauData() {
        // Tables are created only when old calibration regions lack plateau data.
        if(!hasOldCalibrationData())
            return;

        checkAndCreateCalSourceTable();
        checkAndCreateRegionCalTable();
        checkAndCreatePlateauRegionTable();
    }

    private DBInfo readProcessingDBInfo() {
        // Reads type and version from the processing row; a read error leaves the fields unset.
        RowMapper<DBInfo> converter = rs -> {
            DBInfo info = new DBInfo();
            try {
                info.setType(DBType.toTypeFromString(rs.getString("type")));
                info.setVersion(DBVersion.getDBVersion(rs.getString("version")));
            } catch (SQLException ex) {
            }
            return info;
        };

        return getQueryRunner().fetchFirst(converter, "SELECT version, type from dbInfo where type like 'processing' LIMIT 1 ");
    }

    private List<AtmosphereRegion> retrieveAtmRegions(long start, long end) {
        RowMapper<AtmosphereRegion> converter = rs -> {
            AtmosphereRegion region = new AtmosphereRegion(
                    rs.getInt("ID"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"),
                    rs.getString("description")
            );
            region.setPressure(rs.getDouble("pressure"));
            region.setUnit(rs.getString("unit"));
            return region;
        };

        // Created first so the join below has a table to read.
        checkAndCreateAtmTable();

        return getQueryRunner().fetch(
                converter,
                "select REGION.regionID as ID, tstamp1, tstamp2, label, description, pressure, unit from REGION, regionAtmosphere where REGION.regionID = regionAtmosphere.regionID AND type = ? " +
                        "AND tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1",
                RegionType.ATMOSPHERE.name(),
                epochToLogger(start),
                epochToLogger(end)
        );
    }

    private List<CalibrationRegion> retrieveCalibrationRegions(long start, long end) {
        // An empty list when regionCal is missing.
        if(!tableExists("regionCal"))
            return new ArrayList<>();

        RowMapper<CalibrationRegion> converter = rs -> {
            CalibrationRegion region = new CalibrationRegion(
                    rs.getInt("ID"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"),
                    rs.getString("description")
            );
            region.setPlateauSize(rs.getInt("plateauSize"));
            region.setChannel(rs.getInt("channelID"));
            // Each row runs one more query to turn its sourceID into a name, which throws
            // RskFileException on error.
            region.setSource((getCalibrationSourceName(rs.getInt("sourceID"))));
            return region;
        };

        checkAndCreateRegionCalTable();

        return getQueryRunner().fetch(
                converter,
                "select REGION.regionID as ID, tstamp1, tstamp2, label, description, plateauSize, channelID, sourceID from REGION, regionCal where REGION.regionID = regionCal.regionID AND type = ? " +
                "AND tstamp1 >= ? " +
                "AND tstamp2 <= ? " +
                "ORDER BY tstamp1",
                RegionType.CAL.name(),
                epochToLogger(start),
                epochToLogger(end)
        );
    }

    private List<CommentRegion> retrieveCommentRegions(long start, long end) {
        // Created first so the check below passes on files without the table.
        checkAndCreateRegionCommentTable();

        if(!tableExists("regionComment"))
            return new ArrayList<>();

        RowMapper<CommentRegion> converter = rs -> (new CommentRegion(
                rs.getInt("ID"),
                loggerToEpoch(rs.getLong("tstamp1")),
                loggerToEpoch(rs.getLong("tstamp2")),
                rs.getString("label"),
                rs.getString("description")
        ));

        return getQueryRunner().fetch(
                converter,
                "select REGION.regionID as ID, tstamp1, tstamp2, label, description from REGION, regionComment " +
                "WHERE REGION.regionID = regionComment.regionID " +
                "AND type = ? " +
                "AND tstamp1 >= ? " +
                "AND tstamp2 <= ? " +
                "ORDER BY tstamp1",
                RegionType.COMMENT.name(),
                epochToLogger(start),
                epochToLogger(end)
        );
    }

    private Collection<? extends Region> retrieveErrorRegions(long start, long end) {
        // Error regions are not stored as regions here; always empty.
        return new ArrayList<>();
    }

    private Collection<? extends Region> retrieveEventRegions(long start, long end) {
        // Event regions are not stored as regions here; always empty.
        return new ArrayList<>();
    }

    private List<ExcludeRegion> retrieveExcludeRegions(long start, long end) {
        // The start and end arguments are not used. Every exclude region of the current dataset is
        // returned, whatever its time. Without a REGION table the join below can't run; a missing
        // regionExclude table is created before it.
        if(!tableExists("region"))
            return new ArrayList<>();

        RowMapper<ExcludeRegion> converter = rs -> {
            ExcludeRegion region = new ExcludeRegion(
                    rs.getInt("ID"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"),
                    rs.getString("description")
            );
            region.setEnabled(rs.getBoolean("enable"));
            region.setExcludeType((rs.getString("type")));
            return region;
        };

        // Created before the join so files without regionExclude return an empty list.
        checkAndCreateRegionExcludeTable();

        return getQueryRunner().fetch(
                converter,
                "select REGION.regionID as ID, tstamp1, tstamp2, label, description, enable, regionExclude.type as type from REGION, regionExclude where REGION.regionID = regionExclude.regionID " +
                        "AND datasetID = ?  " +
                        "ORDER BY tstamp1",
                getDatasetID()
        );
    }

    private List<GpsRegion> retrieveGpsRegions(long start, long end) {
        // An empty list when regionGeoData is missing.
        if(!tableExists("regionGeoData"))
            return new ArrayList<>();

        // Older region tables lack description; those rows get an empty one.
        boolean hasDescriptionColumn = tableHasColumn("region", "description");
        RowMapper<GpsRegion> converter = rs -> {
            String description = hasDescriptionColumn ? rs.getString("description") : "";
            GpsRegion region;
            RegionType type = RegionType.getRegionType(rs.getString("type"));
            switch (type)  {
                case GPS:
                    region =  new GpsRegion(
                            rs.getInt("ID"),
                            loggerToEpoch(rs.getLong("tstamp1")),
                            loggerToEpoch(rs.getLong("tstamp2")),
                            rs.getString("label"), description
                    );
                    break;
                case CELL_GPS:
                    region = new CellGpsRegion(
                            rs.getInt("ID"),
                            loggerToEpoch(rs.getLong("tstamp1")),
                            loggerToEpoch(rs.getLong("tstamp2")),
                            rs.getString("label"),
                            description);
                    break;
                default:
                    // Rows of any type other than GPS or CELL_GPS map to null.
                    region = null;
            }
            if (region != null) {
                region.setLatitude(rs.getDouble("latitude"));
                region.setLongitude(rs.getDouble("longitude"));
                region.setRegionType(RegionType.valueOf(rs.getString("type")));
            }
            return region;
        };

        String sql = hasDescriptionColumn ?
                "select region.regionID as ID, tstamp1, tstamp2, label, description, latitude, longitude, type from regionGeoData " +
                        "JOIN region ON region.regionID = regionGeoData.regionID " +
                        "WHERE tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1" :
                "select region.regionID as ID, tstamp1, tstamp2, label, latitude, longitude, type from regionGeoData " +
                        "JOIN region ON region.regionID = regionGeoData.regionID " +
                        "WHERE tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1";

        return getQueryRunner().fetch(
                converter,
                sql,
                epochToLogger(start),
                epochToLogger(end)
        );
    }

    private List<PlateauRegion> retrievePlateauRegions(long start, long end) {
        // In calibration files the table is created first; elsewhere a missing table gives an
        // empty list.
        checkAndCreatePlateauRegionTable();

        if(!tableExists("regionPlateau"))
            return new ArrayList<>();

        RowMapper<PlateauRegion> converter = rs -> {
            PlateauRegion region = new PlateauRegion(
                    rs.getInt("ID"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    "",
                    ""
            );
            region.setReferenceValue(rs.getDouble("refValue"));
            region.setCalibrationId(rs.getInt("regionCalID"));
            return region;
        };

        return getQueryRunner().fetch(
                converter,
                "select REGION.regionID as ID, type, tstamp1, tstamp2, label, regionCalID, refValue  from region, regionPlateau where region.regionID = regionPlateau.regionID AND type = ? " +
                        "AND tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1",
                RegionType.PLATEAU.name(),
                epochToLogger(start),
                epochToLogger(end)
        );
    }

    private Collection<? extends Region> retrieveRegions(int datasetId, long start, long end) {
        // Not used for lookup; always empty.
        return new ArrayList<>();
    }

    private List<Region> retrieveRegions(int datasetId, Set<RegionType> types, long start, long end) {
        // Gathers each requested type in set order. CAL migrates old plateau data first and
        // CELL_GPS converts geodata first, so reads can write to the file. Unsupported types are
        // logged and skipped.
        List<Region> regions = new ArrayList<>();

        for(RegionType regionType : types) {
            switch (regionType) {
                case COMMENT:
                    regions.addAll(retrieveCommentRegions(start, end));
                    break;
                case GPS:
                    regions.addAll(retrieveGpsRegions(start, end).stream().filter(r -> r.getRegionType() == RegionType.GPS).collect(Collectors.toList()));
                    break;
                case ATMOSPHERE:
                    regions.addAll(retrieveAtmRegions(start, end));
                    break;
                case CAL:
                    migrateOldPlateauData();
                    regions.addAll(retrieveCalibrationRegions(start, end));
                    break;
                case PLATEAU:
                    regions.addAll(retrievePlateauRegions(start, end));
                    break;
                case EXCLUDE:
                    regions.addAll(retrieveExcludeRegions(start, end));
                    break;
                case CAST:
                    regions.addAll(retrieveCastRegions(datasetId, start, end));
                    break;
                case PROFILE:
                    regions.addAll(retrieveProfileRegions(datasetId, start, end));
                    break;
                case CELL_GPS:
                    convertGeoData(datasetId);
                    regions.addAll(retrieveGpsRegions(start, end).stream().filter(r -> r.getRegionType() == RegionType.CELL_GPS).collect(Collectors.toList()));
                    break;
                case MENSORPROGRAM:
                    regions.addAll(retrieveLegacyRegions(regionType, start, end));
                    break;
                case ERROR:
                    regions.addAll(retrieveErrorRegions(start, end));
                    break;
                case EVENT:
                    regions.addAll(retrieveEventRegions(start,end));
                    break;
                case TIMESTAMP:
                    regions.addAll(retrieveTimestampRegions(start, end));
                    break;
                default:
                    LOG.error("Unsupported region type: " + regionType.name());
            }
        }

        return regions;
    }

    private Collection<? extends Region> retrieveTimestampRegions(long start, long end) {
        // Timestamp regions are not stored here; always empty.
        return new ArrayList<>();
    }

    private ChunkData selectChunk(String table, int partNumber) {
        // A missing table gives null rather than an error.
        if(!tableExists(table)) {
            return null;
        }
        String sql = String.format("SELECT * FROM %s WHERE deploymentID = ? AND part = ?", table);
        RowMapper<ChunkData> converter = ChunkData.getConverter(selectDBInfo().getVersion());
        return getQueryRunner().fetchFirst(converter, sql, getDeploymentID(), partNumber);
    }

    private void updateBaseRegion(Region region) {
        // Matches both the stored dataset id and the region id, so a region written under another
        // dataset id is not changed.
        String sql = "UPDATE REGION set tstamp1 = ?, tstamp2 = ?, label = ?, description = ?, collapsed = ? where datasetID = ? AND  regionID = ? ";
        try {
            try (Connection connection = getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setLong(1, epochToLogger(region.getStart()));
                    statement.setLong(2, epochToLogger(region.getEnd()));
                    statement.setString(3, region.getName());
                    statement.setString(4, region.getDescription());
                    statement.setBoolean(5, region.isCollapsed());
                    statement.setInt(6, getDatasetID());
                    statement.setInt(7, region.getId());
                    statement.execute();
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private void updateExistingRuskinVersion(int datasetId, String ruskinVersion) {
        // insert() runs this UPDATE for the given deployment.
        getQueryRunner().insert("UPDATE appSettings set ruskinVersion = ? WHERE deploymentID = ?", ruskinVersion, datasetId);
    }

    protected String addDataTableColumnString(Integer channelIndex) {
        // Pads the index to two digits, so 3 gives "ALTER TABLE data ADD channel03 DOUBLE".
        return String.format("ALTER TABLE data ADD channel%02d DOUBLE", channelIndex);
    }

    protected String alterRegionTableAddCollapsedString() {
        // Added as false to existing rows.
        return "ALTER TABLE region ADD `collapsed` BOOLEAN DEFAULT false";
    }

    protected String alterRegionTableAddDatasetIdString() {
        // SQLite can add a NOT NULL column only with a non-null default, so existing regions get
        // dataset id 1.
        return "ALTER TABLE region ADD `datasetID` INTEGER NOT NULL DEFAULT 1";
    }

    protected String alterRegionTableAddDescriptionString() {
        // Existing regions get a NULL description.
        return "ALTER TABLE region ADD `description` TEXT";
    }

    protected void augmentParametersWithUTCDelta(Parameters parameters) {
        if(parameters != null && parameters.getOffsetFromUTC() != null) {
            parameters.getOffsetFromUTC().doubleValue();
        }
    }

    protected String buildExcludeStatment(long start, long end) {
        // Builds one NOT BETWEEN term per enabled exclude region, joined by AND: two regions give
        // "(tstamp NOT BETWEEN a AND b) AND (tstamp NOT BETWEEN c AND d)". No enabled region gives
        // an empty string, which callers check before adding AND.
        StringBuilder statement = new StringBuilder();
        List<ExcludeRegion> excludeRegions = retrieveExcludeRegions(start, end).stream().
                filter(r -> r.isEnabled()).collect(Collectors.toList());

        for(ExcludeRegion r : excludeRegions) {
            if(statement.length() != 0) {
                statement.append(" AND ");
            }
            statement.append(" (tstamp NOT BETWEEN ");
            statement.append(epochToLogger(r.getStart()));
            statement.append(" AND ");
            statement.append(epochToLogger(r.getEnd()));
            statement.append(") ");
        }
        return statement.toString();
    }



    protected void checkAndCreateAnnotationTables() {
        // Region tables first, then each per-type table; cal and plateau tables appear only in
        // calibration files.
        checkAndCreateRegionTable();
        checkAndCreateAtmTable();
        checkAndCreateCastTable();
        checkAndCreateGeoDataTable();
        checkAndCreateProfileTable();
        checkAndCreateRegionCommentTable();
        checkAndCreateRegionExcludeTable();
        checkAndCreateRegionCalTable();
        checkAndCreatePlateauRegionTable();
    }

    protected void checkAndCreateGeoDataTable() {
        // Ensures region, with its added columns, before the geodata table.
        checkAndCreateRegionTable();
        executeStatement(createGeoDataTableString());
    }

    protected void checkAndCreateInstrumentChannels(int datasetId, int instrumentId, int serialID) {
        // Files that already have instrumentChannels are left alone.
        if (doesInstrumentChannelsExist()) return;

        getQueryRunner().execute(createInstrumentChannelsTableString());

        List<Channel> channels =  selectInstrumentChannels(datasetId, instrumentId, serialID);

        for (Channel channel : channels) {
            // Links a channel only when it is not already linked to some instrument.
            int count = getQueryRunner().fetchScalar(
                    "SELECT COUNT(*) FROM instrumentChannels WHERE channelID = ?",
                    channel.getChannelID());
            if (count == 0) {
                insertInstrumentChannel(datasetId, instrumentId, -1, channel);
            }
        }
    }

    protected void checkAndCreateRegionTable() {
        // A new file gets all columns at once; an older file gets each missing column added.
        executeStatement(createRegionTableString());
        if (!doesTableHaveColumn("region", "datasetID")) {
            executeStatementExpectingErrors(alterRegionTableAddDatasetIdString());
        }
        if (!doesTableHaveColumn("region", "description")) {
            executeStatementExpectingErrors(alterRegionTableAddDescriptionString());
        }
        if (!doesTableHaveColumn("region", "collapsed")) {
            executeStatementExpectingErrors(alterRegionTableAddCollapsedString());
        }
    }

    protected void checkAndCreateSchema(int[] channelIndices) {

        try (Connection conn = getConnection();
                RskTransaction txn = new RskTransaction(conn);
                Statement stmt = conn.createStatement()) {
            stmt.addBatch(DbInfoDao.createDBInfoTableString());
            stmt.addBatch(createDatasetsTableString());
            stmt.addBatch(createDeploymentsTableString());
            stmt.addBatch(createDatasetDeploymentsTableString());
            stmt.addBatch(createDownloadsTableString());
            stmt.addBatch(createDataTableString(channelIndices));
            stmt.addBatch(createBurstDataTableString(channelIndices));
            stmt.addBatch(createEventsTableString());
            stmt.addBatch(createErrorsTableString());
            stmt.addBatch(createInstrumentsTableString());
            stmt.addBatch(createInstrumentChannelsTableString());
            stmt.addBatch(createInstrumentSensorsTableString());
            stmt.addBatch(createChannelsTableString());
            stmt.addBatch(createEpochsTableString());
            stmt.addBatch(createSchedulesTableString());
            stmt.addBatch(createCalibrationsTableString());
            stmt.addBatch(createDeploymentCalibrationsTableString());
            stmt.addBatch(createAppSettingsTableString());
            stmt.addBatch(createDeriveDefaultsTableString());
            stmt.addBatch(createDeriveConductivityTableString());
            stmt.addBatch(createDeriveSosTableString());
            stmt.addBatch(createDeriveDOTableString());
            stmt.addBatch(createDeriveDepthTableString());
            stmt.addBatch(createRangingTableString());
            stmt.addBatch(createThresholdsTableString());
            stmt.addBatch(createParosCalibrationTableString());
            stmt.executeBatch();
            txn.commit();


        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    protected String createAppSettingsTableString() {
        // One Ruskin version row per deployment.
        return "CREATE TABLE IF NOT EXISTS appSettings ( deploymentID INTEGER PRIMARY KEY, ruskinVersion TEXT)";
    }

    protected String createBurstDataTableString(int[] channelIndices) {
        // Same layout as the data table.
        return getBaseDataTypeTableCreation("burstData", channelIndices);
    }

    protected String createCalibrationDataTableString() {
        // One reading per source and time, keyed by both.
        return "CREATE TABLE IF NOT EXISTS caldata " + "(sourceID INTEGER, "
                + "tstamp long, value DOUBLE, PRIMARY KEY(`sourceID`,`tstamp`))";
    }

    protected String createCalibrationSourcesTableString() {
        return "CREATE TABLE IF NOT EXISTS calsource (sourceID INTEGER PRIMARY KEY, "
                + "name TEXT, channelId INTEGER)";
    }

    protected String createCalibrationsTableString() {
        // Room for four coefficients, which insertCalibration and selectCalibrations use.
        return "CREATE TABLE IF NOT EXISTS calibrations ( calibrationID INTEGER PRIMARY KEY,"
                + "channelOrder INTEGER, serialID INTEGER, type TEXT, tstamp long,"
                + " coef01 DOUBLE,coef02 DOUBLE, coef03 DOUBLE, coef04 DOUBLE )";
    }

    protected String createChannelsTableString() {
        // channelID is the rowid alias, so inserts without it get a new id.
        return "CREATE TABLE IF NOT EXISTS channels ( channelID INTEGER PRIMARY KEY, "
                + "shortName TEXT NOT NULL,longName TEXT NOT NULL, units TEXT, "
                + "isDerived BOOLEAN)";

    }

    protected String createDatasetDeploymentsTableString() {
        return "CREATE TABLE IF NOT EXISTS datasetDeployments "
                + "(datasetID INTEGER NOT NULL, deploymentID INTEGER NOT NULL, "
                + "PRIMARY KEY (datasetID, deploymentID) )";
    }

    protected String createDatasetsTableString() {
        // datasetID is the rowid alias, assigned on insert.
        return "CREATE TABLE IF NOT EXISTS datasets (datasetID INTEGER PRIMARY KEY, "
                + "startTime long, endTime long, name VARCHAR(512) )";
    }

    protected String createDataTableString(int[] channelIndices) {
        // tstamp as primary key plus one DOUBLE column per given channel.
        return getBaseDataTypeTableCreation("data", channelIndices);
    }

    protected String createDeploymentCalibrationsTableString() {
        // One row per deployment and calibration pair.
        return "CREATE TABLE IF NOT EXISTS deploymentCalibrations "
                + "( deploymentID INTEGER NOT NULL,"
                + "calibrationID INTEGER NOT NULL, PRIMARY KEY (deploymentID, calibrationID) )";
    }

    protected String createDeploymentsTableString() {
        // deploymentID is the rowid alias, assigned on insert.
        return "CREATE TABLE IF NOT EXISTS deployments ( deploymentID INTEGER PRIMARY KEY, "
                + "serialID INTEGER,comment TEXT, loggerStatus TEXT, "
                + "firmwareVersion TEXT, loggerTimeDrift long,"
                + "timeOfDownload long, name TEXT, sampleSize INTEGER)";
    }

    protected String createDeriveConductivityTableString() {
        return "CREATE TABLE IF NOT EXISTS deriveConductivity "
                + "( deploymentID INTEGER PRIMARY KEY,"
                + "enableConductivityCorrection BOOLEAN, deriveSpecificConductivity BOOLEAN,"
                + "deriveSalinity BOOLEAN)";
    }

    protected String createDeriveDefaultsTableString() {
        return "CREATE TABLE IF NOT EXISTS deriveDefaults "
                + "( deploymentID INTEGER PRIMARY KEY,"
                + "defaultSalinity DOUBLE, defaultPressure DOUBLE, defaultTemp DOUBLE)";

    }

    protected String createDeriveDepthTableString() {
        return "CREATE TABLE IF NOT EXISTS deriveDepth "
                + "( deploymentID INTEGER PRIMARY KEY,"
                + "enableDepthChannel BOOLEAN, atmosphericPressure DOUBLE, latitude DOUBLE,"
                + "longitude DOUBLE, hydrostaticPressure DOUBLE, deriveDensity BOOLEAN, "
                + "density DOUBLE,simplifiedDerivation BOOLEAN)";
    }

    protected String createDeriveDOTableString() {
        return "CREATE TABLE IF NOT EXISTS deriveDO "
                + "( deploymentID INTEGER PRIMARY KEY,"
                + "enableDissolvedOxygen BOOLEAN, deriveOxyConcWeiss BOOLEAN, "
                + "oxyConcWeissUnit TEXT,deriveOptConcWeiss BOOLEAN, optConcWeissUnit TEXT, "
                + "deriveOptConcGG BOOLEAN,deriveRinkoConcWeiss BOOLEAN, "
                + "rinkoConcWeissUnit TEXT)";
    }

    protected String createDeriveSosTableString() {
        return "CREATE TABLE IF NOT EXISTS deriveSos "
                + "(deploymentID INTEGER PRIMARY KEY,"
                + "deriveSpeedOfSound BOOLEAN,speedOfSoundType TEXT)";
    }

    protected String createDownloadsTableString() {
        // One row per deployment and part; offset is the part's byte position in the full
        // download.
        return "CREATE TABLE IF NOT EXISTS downloads ( deploymentID INTEGER NOT NULL, part INTEGER NOT NULL,"
                + "offset INTEGER NOT NULL, data BLOB, PRIMARY KEY (deploymentID, part))";
    }

    protected String createEpochsTableString() {
        // One start and end pair per deployment.
        return "CREATE TABLE IF NOT EXISTS epochs ( deploymentID INTEGER PRIMARY KEY, "
                + "startTime long,endTime long )";
    }

    protected String createErrorsTableString() {
        return "CREATE TABLE IF NOT EXISTS errors (deploymentID INTEGER NOT NULL, tstamp long NOT NULL, "
                + "type INTEGER NOT NULL, sampleIndex INTEGER NOT NULL, "
                + "channelOrder INTEGER NOT NULL)";
    }

    protected String createEventsTableString() {
        // channelIndex may be NULL; the other columns are required.
        return "CREATE TABLE IF NOT EXISTS events ( deploymentID INTEGER NOT NULL, tstamp long NOT NULL,"
                + "type INTEGER NOT NULL, sampleIndex INTEGER NOT NULL, channelIndex INTEGER)";
    }

    protected String createInstrumentChannelsTableString() {
        // Links serials to channels in a given order.
        return "CREATE TABLE IF NOT EXISTS instrumentChannels ( serialID INTEGER, channelID INTEGER,"
                + "channelOrder INTEGER, PRIMARY KEY (serialID, channelID, channelOrder))";
    }

    protected String createInstrumentsTableString() {
        // One instrument per serial.
        return "CREATE TABLE IF NOT EXISTS instruments ( serialID INTEGER PRIMARY KEY, "
                + "model TEXT NOT NULL )";
    }

    protected String createInstrumentSensorsTableString() {
        return "CREATE TABLE IF NOT EXISTS instrumentSensors ( serialID INTEGER, channelOrder INTEGER,"
                + "details VARCHAR(512) )";
    }

    protected String createIrradianceCalibrationPropertiesTableString() {
        return "CREATE TABLE IF NOT EXISTS irradianceCalibrationProperties (key TEXT PRIMARY KEY, value TEXT)";
    }


    protected String createParosCalibrationTableString() {
        // One row per calibration; coefficients are stored as FLOAT.
        return "CREATE TABLE IF NOT EXISTS parosCalibration ("
                + "parosCalibrationID INTEGER PRIMARY KEY,"
                + "deploymentID INTEGER NOT NULL,"
                + "channelOrder INTEGER," + "serialID INTEGER,"
                + "parosSerialID INTEGER," + "pressureRange INTEGER," + "tstamp LONG,"
                + "U0 FLOAT," + "Y1 FLOAT," + "Y2 FLOAT," + "Y3 FLOAT," + "C1 FLOAT,"
                + "C2 FLOAT," + "C3 FLOAT," + "D1 FLOAT," + "D2 FLOAT," + "T1 FLOAT,"
                + "T2 FLOAT," + "T3 FLOAT," + "T4 FLOAT," + "T5 FLOAT )";
    }

    protected String createPcalSourcesTableString() {
        // sourceID is the primary key.
        return "CREATE TABLE IF NOT EXISTS pcalsource (sourceID INTEGER PRIMARY KEY, name TEXT)";
    }

    protected String createPcalKWReferenceTableString() {
        return "CREATE TABLE IF NOT EXISTS pcalKwReference (sourceID INTEGER PRIMARY KEY, "
                + "serial TEXT, pressure_rating int, temperature_channel int, "
                + "pressure_channel int, tank_position int, head double)";

    }

    protected String createRangingTableString() {
        // Keyed by serial, channel and order.
        return "CREATE TABLE IF NOT EXISTS ranging ("
                + "serialID INTEGER,"
                + "channelID INTEGER,"
                + "channelOrder INTEGER,"
                + "mode VARCHAR(512),"
                + "gain FLOAT,"
                + "availableGains VARCHAR(512),"
                + "PRIMARY KEY (serialID, channelID, channelOrder))";
    }

    protected String createRegionCalTableString() {
        // Foreign keys name region, channels and calsource, so those tables must exist first.
        return "CREATE TABLE IF NOT EXISTS regionCal ( regionID INTEGER, "
                + "plateauSize INTEGER," + "channelID INTEGER, sourceID INTEGER,"
                + "FOREIGN KEY(regionID) REFERENCES REGION(regionID) ON DELETE CASCADE "
                + "FOREIGN KEY(channelID) REFERENCES CHANNELS(channelID) ON DELETE CASCADE "
                + "FOREIGN KEY(sourceID) REFERENCES CALSOURCE(sourceID) ON DELETE CASCADE  )";
    }

    protected String createRegionCastString() {
        // The cast type is stored without the CAST suffix.
        return "CREATE TABLE IF NOT EXISTS regionCast ( regionID INTEGER, regionProfileID INTEGER,"
                + "type STRING, FOREIGN KEY(regionID) REFERENCES REGION(regionID)  ON DELETE CASCADE )";
    }
    protected String createRegionCommentTableString() {
        return "CREATE TABLE IF NOT EXISTS regionComment ( regionID INTEGER, content VARCHAR(1024),"
                + "FOREIGN KEY(regionID) REFERENCES REGION(regionID)   ON DELETE CASCADE )";
    }

    protected String createRegionExcludeTableString() {
        return "CREATE TABLE IF NOT EXISTS regionExclude ( regionID INTEGER, enable BOOLEAN, type STRING,"
                + "FOREIGN KEY(regionID) REFERENCES REGION(regionID) ON DELETE CASCADE )";
    }

    protected String createRegionPlateauTableString() {
        // Points at both the base region and its calibration region.
        return "CREATE TABLE IF NOT EXISTS regionPlateau( regionID INTEGER NOT NULL, "
                + "regionCalID INTEGER NOT NULL, "
                + "refValue DOUBLE, "
                + "refUnit VARCHAR(512), "
                + "FOREIGN KEY (regionID) REFERENCES region(regionID)"
                + " ON DELETE CASCADE ON UPDATE CASCADE "
                + " FOREIGN KEY (regionCalID) REFERENCES regionCal(regionID)"
                + " ON DELETE CASCADE ON UPDATE CASCADE  )";
    }

    protected String createRegionProfileTableString() {
        // Holds only the region id.
        return "CREATE TABLE IF NOT EXISTS regionProfile ( regionID INTEGER,"
                + "FOREIGN KEY(regionID) REFERENCES REGION(regionID) ON DELETE CASCADE )";
    }

    protected String createSampleInsertStatement(String table, int[] channelIndices) {
        // For channels {1, 3} this gives "INSERT INTO data(tstamp, ...) VALUES(?,?,?)" with the
        // two channel columns from DataColumns.name.
        StringBuilder columns = new StringBuilder("tstamp");
        StringBuilder values = new StringBuilder("?");

        for (int i : channelIndices) {
            columns.append(String.format(", %s", DataColumns.name(i)));
            values.append(",?");
        }

        return String.format("INSERT INTO %s(%s) VALUES(%s)", table, columns.toString(),
                values.toString());
    }

    protected String createSchedulesTableString() {
        // scheduleID is the rowid alias; deploymentID is required.
        return "CREATE TABLE IF NOT EXISTS schedules ( scheduleID INTEGER PRIMARY KEY,"
                + "deploymentID INTEGER NOT NULL, samplingPeriod long, "
                + "repetitionPeriod long,samplingCount INTEGER, mode TEXT, altitude DOUBLE, gate VARCHAR(512) )";
    }

    protected String createThresholdsTableString() {
        // Keyed by thresholdID; all other columns are required.
        return "CREATE TABLE IF NOT EXISTS threshold (thresholdID INTEGER PRIMARY KEY, "
                + "deploymentID INTEGER NOT NULL, channelID INTEGER NOT NULL, "
                + "condition INTEGER NOT NULL, interval INTEGER NOT NULL, value DOUBLE NOT NULL)";
    }


    protected void dropTable(String table) {
        // Runs on its own connection; errors are logged.
        String sql = "DROP TABLE IF EXISTS " + table;
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.execute();
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    protected long epochToLogger(long time) {
        // Converts epoch to logger time with the stored hour offset.
        return TimeUtils.epochToLogger(time, getOffsetFromUTC());
    }

    protected boolean executeStatement(String sql) {
        // Always true; failures surface from QueryRunner.
        getQueryRunner().execute(sql);
        return true;
    }

    protected String getDataTableColumnsDDL(int[] channels) {
        // For channels {1, 2} this gives "tstamp BIGINT, channel01 DOUBLE, channel02 DOUBLE".
        StringBuilder s = new StringBuilder("tstamp BIGINT");
        for (int idx : channels) {
            s.append(String.format(", channel%02d DOUBLE", idx));
        }
        return s.toString();
    }

    protected String getDataTableColumnsDML(Integer[] channels) {
        // For channels {1, 2} this gives "tstamp, channel01, channel02".
        StringBuilder s = new StringBuilder("tstamp");
        for (Integer idx : channels) {
            s.append(String.format(", channel%02d", idx));
        }
        return s.toString();
    }

    protected double getUTCDelta() {

        double offset = 0.0;

        if (doesTableExist("epochs") && doesTableHaveColumn("epochs", "UTCdelta")) {

            try (Connection conn = getConnection();
                    PreparedStatement stmt = conn.prepareStatement("SELECT UTCdelta from epochs");
                    ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // milliseconds to hours
                    offset = (rs.getDouble(1) / 1000.0 / 3600.0);
                }

            } catch (SQLException ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }
        return offset;
    }

    protected int insertDatasetDeployment(String fileName, String comment) {
        // Creates a deployment named by the file when none exists, then a datasets row when the
        // dataset id is still -1. A link row is added only when one of these inserts gave a valid
        // id. Returns the dataset id, which may still be -1.
        boolean insert = false;

        int deploymentID = selectDeploymentID(fileName);

        if (deploymentID == -1) {

            if (!tableExists("deployments")) return -1;

            // File does not exist in DB
            getQueryRunner().execute("INSERT INTO deployments(comment, name) VALUES(?, ?)",
                    comment == null ? "" : comment,
                    fileName);
            int id = getLastId("deployments", "deploymentID");
            insert = id != -1;
        }

        if (getDatasetID() == -1) {
            getQueryRunner().insert("INSERT INTO datasets(name) VALUES(?)", fileName);
            int id = getLastId("datasets", "datasetID");
            setDatasetID(id);
            insert = id != -1;
        }

        if (insert) {
            // relate dataset to the current file deployment
            if (!tableExists("datasetDeployments")) {
                getQueryRunner().executeTransaction(createDatasetDeploymentsTableString());
            }

            // Links through getDeploymentID, the highest deployment id, which is the one just
            // inserted.
            getQueryRunner().insert("INSERT INTO datasetDeployments(datasetID, deploymentID) VALUES(?,?)",
                    getDatasetID(), getDeploymentID());

        }

        return getDatasetID();
    }

    protected int insertInstrument(Instrument instrument) {
        // Returns the insert result for the instrument row.
        String[] columns = {"serialID", "model"};
        Object[] values = {instrument.getSerial(), instrument.getModel()};
        return insertIntoTable("instruments", columns, values);
    }



	protected int insertParosCalibration(int datasetId, final ParosCalibration pc, final Integer serialId,
			final Integer channelOrder) {
		if (null == pc)
			return -1;

		final String[] columnNames = { "deploymentID", "channelOrder", "serialID", "parosSerialID", "pressureRange",
				"tstamp", "U0", "Y1", "Y2", "Y3", "C1", "C2", "C3", "D1", "D2", "T1", "T2", "T3", "T4", "T5" };
		// The Paros serial is parsed as an integer and the coefficients are stored as text.
		// SQLite's FLOAT affinity stores numeric text as a real number.
		final Object[] values = new Object[] { getDeploymentID(), channelOrder, serialId,
				Integer.parseInt(pc.getSerial()), pc.getPressureRange(), epochToLogger(pc.getCalibrationDate()),
				pc.getU0().toString(), pc.getY1().toString(), pc.getY2().toString(), pc.getY3().toString(),
				pc.getC1().toString(), pc.getC2().toString(), pc.getC3().toString(), pc.getD1().toString(),
				pc.getD2().toString(), pc.getT1().toString(), pc.getT2().toString(), pc.getT3().toString(),
				pc.getT4().toString(), pc.getT5().toString() };
		return insertIntoTable("parosCalibration", columnNames, values);
	}

	protected final boolean isDataUsesDatasetId() {
		// True when data has a datasetid column; the column match ignores case.
		return tableHasColumn("data", "datasetid");
	}

	protected double loadOffsetFromUTC() {
		// Newer files keep key-value parameters; the value comes from the newest parameters row by
		// tstamp. Older files keep an offsetfromutc column. Files with neither give 0.0.
		if (tableExists("parameters") && tableExists("parameterKeys")) {
			return getDouble(
					"SELECT value FROM parameterKeys WHERE key='OFFSET_FROM_UTC' AND parameterID IN (SELECT parameterID FROM parameters ORDER BY tstamp DESC LIMIT 1)");
		}
		if (tableExists("parameters") && doesTableHaveColumn("parameters", "offsetfromutc")) {
			return getDouble("SELECT offsetfromutc AS value FROM parameters");
		}
		else
			return 0.0D;
	}

	protected long loggerToEpoch(long l) {
		// Converts logger time back to epoch with the stored hour offset.
		return TimeUtils.loggerToEpoch(l, getOffsetFromUTC());
	}

	protected boolean moveDataBaseLocation(final String filePath) {
		// Moving onto the current path is refused.
		if (getDatasource().equals(filePath))
			return false;

		final File dest = new File(filePath);
		final File source = new File(getDatasource());
		try {
			// Files.move fails when the target already exists, and any failure is logged as fatal.
			Files.move(source.toPath(), dest.toPath());
			return true;
		}
		catch (final Throwable t) {
			LOG.fatal(t.getMessage(), t);
		}

		return false;
	}

	protected boolean openDatabase(final String filePath) {
		// Sets the path and loads the offset; any exception is logged and gives false.
		try {
			return setupSQLiteConnection(filePath);
		}
		catch (final Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return false;
	}

	protected int selectDatasetID(final String datasetName) {
		// Returns -1 when the table is missing or the name has no row.
		int datasetID = -1;

		if (!tableExists("datasets"))
			return datasetID;

		final String sql = "SELECT datasetID FROM datasets WHERE name=?";
		datasetID = getQueryRunner().fetchScalar(sql, datasetName);
		return (datasetID < 1) ? -1 : datasetID;
	}

	protected String selectDeploymentComment() {
		// Returns null without a deployment, without a row, or on error.
		if (getDeploymentID() == -1)
			return null;

		try (Connection con = getConnection();
				PreparedStatement prepStatement = con.prepareStatement(
						"select comment from deployments where deploymentID = ?")) {
			prepStatement.setInt(1, getDeploymentID());
			try (ResultSet rs = prepStatement.executeQuery()) {
				if (rs.next()) {
					return rs.getString(1);
				}
			}
		}

		catch (final SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	protected int selectDeploymentID(final String deploymentName) {
		// Returns -1 when the table is missing.
		if (!tableExists("deployments")) {
			return -1;
		}

		final String sql = "SELECT deploymentID FROM deployments WHERE name = ?";
		final int deploymentID = getQueryRunner().fetchScalar(sql, deploymentName);
		// 0, which stands for no row, gives -1.
		return (deploymentID == 0) ? -1 : deploymentID;
	}

	protected boolean setupSQLiteConnection(final String filePath) {
		// No connection is opened here; the path is stored and the offset loaded, so this always
		// returns true unless loading throws.
		setDatasource(filePath);
		return true;
	}

	protected boolean tableHasColumn(final String tableName, final String columnName) {
		// Missing tables give false. The column name match ignores case, through the
		// case-insensitive map key and equalsIgnoreCase.
		if (!tableExists(tableName))
			return false;

		final RowMapper<Map<String, Object>> stringMapRowMapper = (rs) -> {
			final ResultSetMetaData md = rs.getMetaData();

			final Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 1; i <= md.getColumnCount(); i++) {
				row.put(md.getColumnName(i), rs.getObject(i));
			}

			return row;
		};

		final List<Map<String, Object>> rowList = getQueryRunner().fetch(
				stringMapRowMapper, String.format("PRAGMA table_info(%s)", tableName));
		for (final Map<String, Object> row : rowList) {
			if (columnName.equalsIgnoreCase((String) row.getOrDefault("name", ""))) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void close() {
		getConnectionProvider().close();
	}

	@Override
	public Map<String, Integer> initializeDatasets(final List<Dataset> datasets) {
		// datasets must be non-empty, and only the first label is used. The returned map always
		// pairs that label with 1.
		final var datasetName = datasets.get(0).getLabel();

		// The four tables are created in one batch inside one transaction; runtime exceptions pass
		// to the caller, while checked ones are logged.
		try (final Connection connection = getConnection();
				final var txn = new RskTransaction(connection);
				final Statement sta = connection.createStatement()) {

			sta.addBatch(createDatasetsTableString());
			sta.addBatch(createDeploymentsTableString());
			sta.addBatch(createDatasetDeploymentsTableString());
			sta.addBatch(createAppSettingsTableString());

			sta.executeBatch();
			txn.commit();
		}
		catch (final RuntimeException e) {
			throw e;
		}
		catch (final Exception e) {
			LOG.error(e.getMessage());
		}

		// deal with datasets and deployments tables
		insertDatasetDeployment(datasetName, "");

		return Map.of(datasetName, 1);
	}

	@Override
	public ChunkData selectChunk(int partIndex) {
		return selectChunks("downloads", partIndex, 1).get(0);
	}

	@Override
	public boolean saveChunk(TypedDataChunk tdc) {
		// RAWBIN00_DATA is stored like data and CALBIN00_EVENT like events. Any unlisted type
		// stores nothing and returns false.
		switch (tdc.getType()) {
		case DATA:
		case CALBIN00_DATA:
			return insertDownloadDataPart(tdc);
		case EVENTS:
			return insertDownloadEventsPart(tdc);
		case META:
		case CALBIN00_HEADER:
			return insertDownloadHeaderPart(tdc);
		case RAWBIN00_DATA:
			return insertDownloadDataPart(tdc);
		case CALBIN00_EVENT:
			return insertDownloadEventsPart(tdc);
		default:
			return false;
		}
	}

	@Override
	public boolean saveChunk(TypedDataChunk tdc, int deploymentId) {
		switch (tdc.getType()) {
		case DATA:
		case CALBIN00_DATA:
			return insertDownloadDataPart(tdc, deploymentId);
		case EVENTS:
			return insertDownloadEventsPart(tdc, deploymentId);
		case META:
		case CALBIN00_HEADER:
			return insertDownloadHeaderPart(tdc, deploymentId);
		case RAWBIN00_DATA:
			return insertDownloadDataPart(tdc, deploymentId);
		case CALBIN00_EVENT:
			return insertDownloadEventsPart(tdc, deploymentId);
		default:
			return false;
		}
	}

	@Override
	public Set<Annotation> retrieveAnnotations(int datasetId, AnnotationType annotationType, long startTime,
			long stopTime) {
		return getAnnotationManager().retrieveAnnotations(datasetId, annotationType, startTime, stopTime);
	}


    /**
     * The cast to T is erased at run time, so the throwable is thrown unchanged and checked
     * exceptions leave without a throws clause; the declared return type lets callers write throw
     * rethrow$(x).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable x) throws T {
        throw (T) x;
    }
}
