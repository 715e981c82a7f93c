package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.database.sqlite.dao.BarometerDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.KwReference;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.AtmosphereRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager,
        DownloadFileManager {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

	private int datasetID = -1;
	private String filePath;

	protected IDBVersion version;

	private double offsetFromUTC;

	public static String createGeoDataTableString() {
		return "CREATE TABLE IF NOT EXISTS regionGeoData (" +
				" regionID INTEGER, " +
				"latitude DOUBLE," +
				"longitude DOUBLE," +
                " FOREIGN KEY(regionID) REFERENCES REGION(regionID) ON DELETE CASCADE" +
                " )";
		}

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
        SQLiteDatasetManager manager = new SQLiteDatasetManager(filePath);
        try {
            // The finally block closes the manager even when selectDBInfo throws, so the file is
            // never left open.
            return manager.selectDBInfo();
        }
        finally {
            manager.close();
        }
    }

    public static CalibrationFileManager openCalibrationFile(String fileFullPath) {
        return (CalibrationFileManager) openExistingDatabaseForDataset(fileFullPath);
    }

    public static CalibrationFileManager openCalibrationFile(String fileFullPath, DBInfo dbInfo) {
        return (CalibrationFileManager) openExistingDatabaseForDataset(fileFullPath, dbInfo);
    }

    public static DownloadFileManager openExistingDatabaseForDataset(String filePath) {
        if (!new File(filePath).exists()) {
            throw new IllegalStateException("Cannot open rsk file that does not already exist.");
        }
        return openExistingDatabaseForDataset(filePath, peekDbInfo(filePath));
    }

	public static DownloadFileManager openExistingDatabaseForDataset(String filePath, DBInfo dbInfo) {
		//Open the correct DB manager class depending on the version of the dataset
        if (!new File(filePath).exists()) {
            throw new IllegalStateException("Cannot open rsk file that does not already exist.");
        }

        // Files at version 3.0.0 or later that are not Cervello are handled by RskFileManager, so
        // no SQLiteDatasetManager is built for them at all.
        if (!dbInfo.getVersion().isEarlierThan(DBVersion.V_3_0_0)
                && !dbInfo.getType().isCervello()) {
            return RskFileManager.open(filePath);
        }

        SQLiteDatasetManager sm = new SQLiteDatasetManager(filePath);
        if (!sm.initialize(filePath, dbInfo)) {
            return null;
        }
		switch (dbInfo.getType()) {
		case CERVELLO_LEGACY:
        case OPENOCEAN_LEGACY:
            return sm;
        case LOGGERSIM:
            return LiveSQLiteDatasetManager.getManager(dbInfo, filePath);

		default:
			//Instantiate SQLiteDatasetManager_xx, which has the functionality for its specific version
			sm = getManagerForVersion((DBVersion)sm.getVersion(), sm);
			// If the version is unknown, getManagerForVersion returns this same sm, so initialize
			// runs on it a second time.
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
        return openNewDatabaseForDownload(datasetFilePath, datasetFileName, channelIndices, false);
    }

    /**
     * Create a new SQLite file and open it.
     *
     * @param useTemporaryLocation when specified, create the RSK file in a temporary location
     */
    public static SQLiteDatasetManager openNewDatabaseForDownload(String datasetFilePath, String datasetFileName,
            int[] chMap, boolean useTemporaryLocation) {
        // New download files are always created with the V_2_19_0 layout, no matter which version
        // of the program is asking.
        SQLiteDatasetManager sm = getManagerForVersion(DBVersion.V_2_19_0, null);
        if (useTemporaryLocation) {
            try {
                if (!sm.openDatabase(getTemporaryFilePath()))
                    return null;
            }
            catch (IOException e) {
                return null;
            }

        }
        else {
            if (!sm.openDatabase(datasetFilePath))
                return null;
        }
        if (!sm.initializeTables(chMap, datasetFileName))
            return null;

        LOG.info("Tables initialized");
        return sm;
    }

    /*
     * Return instrument version info with minimal overhead.
     */
    public static DBInfo peekDbInfo(String filePath) {
        // This manager is not closed here, unlike in getDbInfo.
        return new SQLiteDatasetManager(filePath).selectDBInfo();
    }

    /*
     * Return Ruskin version info with minimal overhead.
     */
    public static String peekRuskinVersion(String filePath) {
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
        // If the delete fails, the path is still returned and the file is left on disk. The
        // failure is only logged.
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

	protected SQLiteDatasetManager() {
	}

    //CalibrationFileManager interface
    @Override
    public int addBarometer(final String serialNumber, final String model, final String description) {
        BarometerDao barometerDao = new BarometerDao(getConnectionProvider());
        return barometerDao.insertBarometer(serialNumber, model, description);
    }

    @Override
    public void addBarometerData(final int barometerId, final long[] tstamps, final double[] values) {
        BarometerDao barometerDao = new BarometerDao(getConnectionProvider());
        barometerDao.insertBarometerData(barometerId, tstamps, values);
    }

    @Override
    public int addCalibrationReferenceData(List<ReferenceData> mensorData, int mensor_id) {
        // Counts the rows queued in the batch. On SQLException the count reached so far is still
        // returned, even though the transaction was not committed.
        int reading_id = 0;
        try (Connection connection = this.getConnection()) {
            try (RskTransaction trx = new RskTransaction(connection)) {
                try (PreparedStatement mensorDataInsert =
                        connection.prepareStatement("INSERT INTO caldata(tstamp, sourceID, value) VALUES(?, ?, ?)")) {
                    for (ReferenceData mensorDatum : mensorData) {
                        // Stored timestamps are in logger time, so each epoch value is converted
                        // before it is inserted.
                        mensorDataInsert.setLong(1, epochToLogger(mensorDatum.getTstamp()));
                        mensorDataInsert.setDouble(2, mensor_id);
                        mensorDataInsert.setDouble(3, mensorDatum.getValue());
                        mensorDataInsert.addBatch();

                        reading_id++;
                    }
                    mensorDataInsert.executeBatch();
                    trx.commit();
                }
            }
        }
        catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return reading_id;
    }

    @Override
    public int addCalibrationSource(String name, int channelId) {
        // Stays -1 when the insert fails or no row id comes back.
        int id = -1;
        String query = "INSERT INTO calsource (name, channelId) VALUES(?, ?)";
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                preparedStatement.setString(1, name);
                preparedStatement.setInt(2, channelId);
                preparedStatement.executeUpdate();
                // last_insert_rowid is per connection in SQLite. It must run on the same
                // connection as the INSERT for the new calsource id to be read correctly.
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

    @Override
    public int addChannelGroupChannel(int groupId, int channelId) {
        return -1;
    }

    @Override
    public int addChannelGroup(String name) {
        return -1;
    }

    @Override
    public void addDataTableColumns(Integer[] channelIndices) {
        for (int i = 0; i < channelIndices.length; i++) {
            // Column names are zero-padded to two digits, for example index 5 gives channel05. A
            // column that already exists is skipped, so calling this again adds nothing twice.
            if (!tableHasColumn("data", String.format("channel%02d", channelIndices[i]))) {
                // Each column gets its own connection and statement. A failure on one column is
                // logged and the loop moves on to the rest.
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
        for (Integer channel : channels) {
            String[] columns = new String[] { "key", "value" };
            // Each channel becomes one key/value row, for example channel 3 gives key
            // "channel.index3" and value "3".
            Object[] values = new Object[] { "channel.index" + channel, Integer.toString(channel) };
            insertIntoTable("irradianceCalibrationProperties", columns, values);
        }
    }

    @Override
    public int addModule(int deviceId, com.jalrivio.ruskin.data.sensors.Module module) {
        throw new UnsupportedOperationException("Not supported");

    }

    @Override
    public int addPcalSources(List<PcalSource> sources) {
        // Only a list with exactly one source is stored. An empty list or a list with several
        // sources inserts nothing and returns -1.
        if (sources.size() == 1) {
            PcalSource source = sources.get(0);
            String[] columns = { "sourceID", "name" };
            Object[] values = { source.getId(), source.getDBName() };
            return insertIntoTable("pcalsource", columns, values);
        }
        return -1;
    }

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

    @Override
    public void changeDbType(DBType fromDbType, DBType toDbType) {
        // The old type entry is removed before the new one is inserted.
        removeDBInfo(fromDbType.getName());
        insertDBInfo(toDbType.getName());
    }

    @Override
    public void cleanupRegions() {
        // Delete rows of the region type tables whose region no longer exists in the region table.
        String[] regionTables = new String[] { "regionProfile", "regionCast", "regionComment", "regionExclude", "regionGeoData",
                "regionPlateau", "regionAtmosphere", "regionCal" };
        for (String tableName : regionTables) {
            if (tableExists(tableName)) {
                // Removes type-table rows whose regionID has no matching row in region. The LEFT
                // JOIN leaves region.regionID NULL exactly for those orphans.
                getQueryRunner().execute(String.format("DELETE FROM %1$s\n" +
                        "WHERE regionID IN\n" +
                        "    (SELECT %1$s.regionID FROM %1$s\n" +
                        "        LEFT JOIN region ON %1$s.regionID = region.regionID\n" +
                        "            WHERE region.regionID IS NULL)\n", tableName));
                // A cast also refers to a profile region through regionProfileID. Casts whose
                // profile region is gone are removed as well, even if their own region still
                // exists.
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
        // Only CELL_GPS regions count as proof that the geo data was already moved over.
        gpsList = gpsList.stream()
                .filter(r -> r.getRegionType() == RegionType.CELL_GPS)
                .collect(Collectors.toList());
        if (!gpsList.isEmpty()) {
            return; // has already been migrated
        }

        // The geo data is loaded with the current UTC offset and written as regions for the given
        // deployment.
        insertRegions(deploymentId, loadGeoData(getUTCDelta()));
    }

    @Override
    public int countActualNumberOfDownloadParts(int deploymentId) {
        // Older files may not have a downloads table. In that case the count is 0 instead of a
        // failed query.
        if (!doesTableExist("downloads")) {
            return 0;
        }
        // Counts every offset row for the deployment, not the highest part number that
        // countNumberOfDownloadParts returns.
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
        // Unlike the downloads queries, this one does not first check that the table exists.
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
        // The deploymentID argument is not used. The count covers every row in data.
        return getQueryRunner().fetchScalar("SELECT COUNT(*) FROM data");
    }

    @Override
    public void createATMPressureAnnotations(int deploymentId, List<Event> events) {
        // A list without exactly two events is only logged. The code still reads the first two
        // events, so a shorter list throws.
        if (events.size() != 2) {
            LOG.error("Pressure region does not contain the correct number of events");
        }
        Event event1 = events.get(0);
        Event event2 = events.get(1);

        // The region is widened by the entry and exit transition times from preferences. For
        // example, events at 1000 and 5000 with margins of 100 and 200 give a region from 900 to
        // 5200.
        long start = event1.getTimestamp() - RBRPreferences.getAtmosphereRegionTransitionEntry();
        long end = event2.getTimestamp() + RBRPreferences.getAtmosphereRegionTransitionExit();
        AtmosphereRegion region = new AtmosphereRegion(-1, start, end, "", "Instrument-generated atmospheric region.");

        insertRegion(deploymentId, region);
    }

    @Override
    public void createCalibrationSourceTables() {
        // The five tables are created in this order on a single statement. Any SQL error stops the
        // rest and is rethrown as RskFileException.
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
}
