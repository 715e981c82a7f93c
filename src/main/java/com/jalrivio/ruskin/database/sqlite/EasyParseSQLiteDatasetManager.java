/*
 * Opens, creates and reads EasyParse SQLite dataset files. openExisting reads the file's DBInfo
 * before connecting, sends files at version 3.0.0 or later to RskFileManager, and otherwise picks
 * a manager by file type and then by version; setupManager then connects it, ensures the region
 * table exists and settles the deployment and dataset IDs. openNewEasyParseForDownload builds a
 * fresh file through the v2.18.2 manager, creating the schema and DBInfo before the deployment
 * row. The deployment ID and dataset ID held by the base class are shared state: the insert
 * methods set them, and the parameter, download-chunk and link-row queries read them.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.data.model.database.IChartViewDao;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.ui.core.ChartViewService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

/**
 * Used directly for the oldest file versions; openExisting assigns the version-specific managers
 * to this type, so they all extend it.
 */
public class EasyParseSQLiteDatasetManager extends SQLiteDatasetManager {

    /**
     * Used by insertParameters for both the existence check and the insert, so it must match the
     * table name in createParametersTableString.
     */
    private static final String PARAMETERS_TABLE = "parameters";

    private static final Logger LOG = Logger.getLogger(EasyParseSQLiteDatasetManager.class);

    /**
     * Opens an existing EasyParse set for further use (display, annotations).
     * Files of version 3.0.0 or later are opened through RskFileManager.
     *
     * @param filePath  Full path to the file
     * @param fileName
     * @return Opened DatasetManager
     */
    public static RskFile openExisting(String filePath, String fileName) {
        // DBInfo is read from the path before any connection is set up, because type and version
        // decide which class opens the file.
        DBInfo dbinfo = getDbInfo(filePath);
        // "Not earlier than 3.0.0" sends 3.0.0 and every later version to RskFileManager, which
        // returns its own RskFile instead of a manager from this class.
        if (!dbinfo.getVersion().isEarlierThan(DBVersion.V_3_0_0)) {
            return RskFileManager.open(filePath);
        }
        EasyParseSQLiteDatasetManager sm;
        // Type is checked before version: an EASYPARSE file always gets the v1.12.0 manager and a
        // SKINNY file the v2.18.2 manager, whatever version number it carries.
        if (dbinfo.getType() == DBType.EASYPARSE) {
            sm = new EasyParseSQLiteDatasetManager_v1_12_0();
        } else if (dbinfo.getType() == DBType.SKINNY) {
            sm = new EasyParseSQLiteDatasetManager_v2_18_2();
        } else {
                // The version goes through its string form to get the enum constant; each group of
                // cases maps to the manager for that layout, for example a 1.9.0 file is read by
                // the 1.8.11 manager.
                switch (DBVersion.getDBVersion(dbinfo.getVersion().toString())) {
                    case V_1_0_0:
                    case V_1_5_0:
                    case V_1_6_1:
                    case V_1_6_2:
                    case V_1_7_0:
                    case V_1_7_4:
                    case V_1_7_5:
                    case V_1_7_11:
                    case V_1_7_15:
                    case V_1_7_16:
                    case V_1_7_17:
                    case V_1_7_18:
                    case V_1_8_0:
                    case V_1_8_4:
                    case V_1_8_9:
                        // Every version from 1.0.0 through 1.8.9 uses this base class without a
                        // subclass.
                        sm = new EasyParseSQLiteDatasetManager();
                        break;
                    case V_1_8_11:
                    case V_1_9_0:
                        sm = new EasyParseSQLiteDatasetManager_v1_8_11();
                        break;
                    case V_1_8_12:
                        sm = new EasyParseSQLiteDatasetManager_v1_8_12();
                        break;
                    case V_1_12_0:
                        sm = new EasyParseSQLiteDatasetManager_v1_12_0();
                        break;
                    case V_1_12_2:
                        sm = new EasyParseSQLiteDatasetManager_v1_12_2();
                        break;
                    case V_1_13_0:
                        sm = new EasyParseSQLiteDatasetManager_v1_13_0();
                        break;
                    case V_1_13_4:
                        sm = new EasyParseSQLiteDatasetManager_v1_13_4();
                        break;
                    case V_1_13_8:
                        sm = new EasyParseSQLiteDatasetManager_v1_13_8();
                        break;
                    case V_2_0_0:
                    case V_2_10_0:
                        sm = new EasyParseSQLiteDatasetManager_v2_10_0();
                        break;
                    case V_2_14_0:
                        sm = new EasyParseSQLiteDatasetManager_v2_14_0();
                        break;
                    case V_2_15_0:
                    case V_2_16_0:
                        sm = new EasyParseSQLiteDatasetManager_v2_15_0();
                        break;
                    case V_2_18_2:
                    case V_2_19_0:
                    case V_3_0_0:
                    case V_3_1_0:
                    case V_3_2_0:
                        sm = new EasyParseSQLiteDatasetManager_v2_18_2();
                        break;
                    case V_3_3_0:
                    case UNKNOWN :
                        // Version 3.3.0 and UNKNOWN stop here with an exception naming both the
                        // version and the path.
                        throw new RskFileException(
                                String.format("Unknown EasyParse version: %s for %s",
                                        DBVersion.getDBVersion(dbinfo.getVersion().toString())
                                , filePath));
                    default:
                        throw new MatchException(null, null);
                }
        }
        // Any failure in setupManager, including its unsuccessful-connection exception, is
        // rethrown as RskFileException, which must be unchecked since this method declares no
        // throws.
        try {
            setupManager(sm, filePath, fileName);
        } catch (Exception ex) {
            throw new RskFileException(ex);
        }
        return sm;
    }

    /**
     * Creates the schema and annotation tables, then writes a deployment row; returns false after
     * logging if any step throws.
     */
    @Override
    public boolean initializeTables(int[] recordedChannelIndices, String datasetFileName) {
        try {
            this.checkAndCreateSchema(recordedChannelIndices);
            this.checkAndCreateAnnotationTables();
            // A deployment ID of -1 means none exists: one is inserted without an explicit ID,
            // then download rows still marked -1 are set to whatever getDeploymentID returns after
            // that insert.
            if(getDeploymentID()==-1) {
                if (getDeploymentID() == -1) {
                    setDatasetID(this.insertDatasetDeployment(datasetFileName, ""));
                    fixDeploymentIDInDownloadTable();
                }
            } else {
                // With a known deployment ID, the three-argument form inserts a deployment row
                // that reuses that same ID.
                setDatasetID(this.insertDatasetDeployment(datasetFileName, "", true));
            }
            return true;
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Writes three rows in order: the deployment, the dataset named after the file, and the row
     * linking them. SQLExceptions are logged rather than thrown, and the method returns whatever
     * dataset ID is held afterwards.
     */
    @SneakyThrows
    protected int insertDatasetDeployment(String fileName, String comment, boolean useCurrentDeploymentID) {
        int datasetDeploymentID;

        String _comment = (comment == null) ? "" : comment;
        // When useCurrentDeploymentID is true the deploymentID column is bound explicitly;
        // otherwise the database assigns it.
        String addDeploymentQuery = useCurrentDeploymentID
                ? "INSERT INTO DEPLOYMENTS(comment, name, deploymentID) VALUES(?, ?, ?)"
                : "INSERT INTO DEPLOYMENTS(comment, name) VALUES(?, ?)";
        try (   Connection connection = getConnection();
                PreparedStatement addDeploymentStatement = connection.prepareStatement(addDeploymentQuery);
                PreparedStatement addDatasetStatement = connection.prepareStatement(
                        "INSERT INTO DATASETS(name) VALUES(?)");
                PreparedStatement addDatasetDeploymentStatement
                        = connection.prepareStatement("INSERT INTO DATASETDEPLOYMENTS(datasetID, deploymentID) VALUES(?, ?)")
        ) {

            // Deployment
            addDeploymentStatement.setString(1, _comment);
            addDeploymentStatement.setString(2, fileName);
            // Parameter 3 exists only in the three-column query, so it is bound only in that case.
            if(useCurrentDeploymentID)
                addDeploymentStatement.setInt(3, getDeploymentID());
            addDeploymentStatement.executeUpdate();

            // Dataset
            addDatasetStatement.setString(1, fileName);
            // The new dataset ID is not read from the statement; the lookup below finds it again
            // by file name and stores it before the link row binds it.
            addDatasetStatement.executeUpdate();

            /* After inserting the new dataset, look up its ID */
            setDatasetID(this.selectDatasetID(fileName));

            // Dataset Deployments
            addDatasetDeploymentStatement.setInt(1, getDatasetID());
            // The link row uses the deployment ID held by the manager, not a value read back from
            // the deployment row just inserted.
            addDatasetDeploymentStatement.setInt(2, getDeploymentID());
            addDatasetDeploymentStatement.executeUpdate();

        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        // After a full run this is the ID looked up by name; if an SQLException cut the steps
        // short, it is the value held before the lookup.
        datasetDeploymentID = getDatasetID();
        return datasetDeploymentID;
    }

    @SneakyThrows
    private void fixDeploymentIDInDownloadTable() {
        try (   Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("UPDATE DOWNLOADS SET deploymentID = ? WHERE deploymentID = -1")
        ) {
            statement.setInt(1, getDeploymentID());
            statement.executeUpdate();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /*
     * Opens a new EasyParse file to receive downloaded data
     *
     * @param datasetFilePath
     * @param datasetFileName
     * @param channelIndices
     * @return the manager, or null if the connection could not be set up
     */
    public static DownloadFileManager openNewEasyParseForDownload(String datasetFilePath, String datasetFileName, int[] channelIndices) {
        // New download files always use the v2.18.2 manager, while DBInfo below records them as
        // EPDESKTOP 2.19.0.
        EasyParseSQLiteDatasetManager sm = new EasyParseSQLiteDatasetManager_v2_18_2();
        try {
            /*
             * Try to open the fresh file
             */
            boolean successfulConnection = sm.setupSQLiteConnection(datasetFilePath);
            // null is returned only when the connection fails; exceptions in later steps are
            // logged and the partly prepared manager is still returned.
            if (!successfulConnection)
                return null;

            /*
             * If we have a fresh database, we should create the schema
             */
            sm.checkAndCreateSchema(channelIndices);

            /*
             * Insert DBInfo
             */
            sm.insertDBInfo(DBType.EPDESKTOP.getName(), DBVersion.V_2_19_0.toString());

            // A fresh file normally has no deployment, so one is inserted; otherwise the dataset
            // is looked up by the file name.
            if (sm.getDeploymentID() == -1) {
                /*
                 * If no deployment inserted, insert one first
                 */
                sm.setDatasetID(sm.insertDatasetDeployment(datasetFileName, ""));
            } else
                sm.setDatasetID(sm.selectDatasetID(datasetFileName));
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
        return sm;
    }

    /**
     * Setups the manager with a set of parameters into the database
     *
     * @param sm        DatasetManager
     * @param filePath  Full path to file
     * @param fileName
     */
    protected static void setupManager(EasyParseSQLiteDatasetManager sm, String filePath, String fileName) throws Exception {
        /*
         * Step 1: Open the connection to the file and see if its okay
         */
        boolean successfulConnection = sm.setupSQLiteConnection(filePath);
        // Thrown as a plain Exception; openExisting wraps it in RskFileException.
        if (!successfulConnection) {
            throw new Exception("Unsuccessful connection");
        }

        /*
         * Check For the Region Table
         */
        sm.checkAndCreateRegionTable();

        /*
         * Insert a deployment if none exists yet
         */
        if (sm.getDeploymentID() == -1) {
            // The returned ID is not kept here because the dataset ID is selected by file name in
            // the next step.
            sm.insertDatasetDeployment(fileName, "");
        }

        /*
         * By default check the first dataset ID
         */
        sm.setDatasetID(sm.selectDatasetID(fileName));

        // When no dataset with this name is found (-1), the manager falls back to dataset 1.
        if (sm.getDatasetID() == -1)
            sm.setDatasetID(1);

    }

    /**
     * Hidden constructor
     */
    protected EasyParseSQLiteDatasetManager() {
    }

    @Override
    protected void checkAndCreateSchema(int[] recordedChannelIndices) {
        super.checkAndCreateSchema(recordedChannelIndices);
    }

    /**
     * Create tables required to read/write datasets
     */
    @Override
    public void createMissingTables(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {
        // Base tables are created first, then the EasyParse tables; the CREATE strings are
        // expected to tolerate tables that already exist, as the parameters one does with "if not
        // exists".
        super.createMissingTables(recordedChannelIndices, recordedMeasuredChannelIndices);

        try (   Connection connection = getConnection();
                Statement stmt = connection.createStatement()
        ) {
            // The DBInfo table is created before selectDBInfo is called below, so the type check
            // has a table to read.
            stmt.execute(DbInfoDao.createDBInfoTableString());

            stmt.execute(createDatasetsTableString());
            stmt.execute(createDeploymentsTableString());
            stmt.execute(createDatasetDeploymentsTableString());
            stmt.execute(createDataTableString(recordedChannelIndices));
            // The thumbnail table is dropped every time this method runs.
            stmt.execute("DROP TABLE IF EXISTS thumbnail");

            // Annotations
            stmt.execute(createEventsTableString());

            stmt.execute(createInstrumentsTableString());
            stmt.execute(createChannelsTableString());
            stmt.execute(createEpochsTableString());
            stmt.execute(createSchedulesTableString());
            stmt.execute(createParametersTableString());
            checkAndCreateRegionTable();

            /*
             * Mark the database as EPDESKTOP if it is not already
             */
            DBInfo info = selectDBInfo();
            // Any file not already typed EPDESKTOP is stamped EPDESKTOP with version 1.12.0,
            // unlike the 2.19.0 stamp written for new download files.
            if (!info.getType().equals(DBType.EPDESKTOP)) {
                this.insertDBInfo(DBType.EPDESKTOP.getName(), DBVersion.V_1_12_0.toString());
            }
        } catch (RuntimeException ex) {
            // Unchecked exceptions such as RskFileException propagate to the caller; checked ones
            // are only logged.
            throw ex;
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }

    }

    /*******************
     * UTILITY FUNCTION
     **************************/
    /**
     * Returns the SQL statement to create the parameters table
     *
     * @return String
     */
    protected String createParametersTableString() {
        // tstamp alone is the primary key, so two parameter rows with the same converted timestamp
        // cannot both be stored, even for different deployments.
        return "CREATE TABLE if not exists parameters ("
                + "deploymentID INTEGER NOT NULL,"
                + "tstamp LONG PRIMARY KEY,"
                + "temperature DOUBLE,"
                + "conductivity DOUBLE,"
                + "pressure DOUBLE,"
                + "salinity DOUBLE,"
                + "atmosphere DOUBLE,"
                + "density DOUBLE,"
                + "simpleDepth BOOLEAN,"
                + "latitude DOUBLE,"
                + "longitude DOUBLE,"
                + "oxygenConcentrationUnit VARCHAR(50),"
                + "speedOfSoundType VARCHAR(50) "
                + ")";
    }

    @Override
    public void insertParameters(int datasetId, Parameters parameters) {
        // Files without a parameters table get one created before the insert.
        if (!tableExists(PARAMETERS_TABLE)) {
            getQueryRunner().executeDirect(createParametersTableString());
        }

        // Column names and the values array are matched by position, so both must keep the same
        // order as the CREATE statement's columns.
        String[] columns = {"deploymentID", "tstamp", "temperature", "conductivity",
                "pressure", "salinity", "atmosphere", "density", "simpleDepth",
                "latitude", "longitude", "oxygenConcentrationUnit", "speedOfSoundType"};

        // The row is tied to the manager's current deployment ID and stamped with the current
        // wall-clock time converted to logger time.
        Object[] values = new Object[]{
                getDeploymentID(), epochToLogger(System.currentTimeMillis()),
                parameters.getTemperature(),
                parameters.getConductivity(), parameters.getPressure(),
                parameters.getSalinity(), parameters.getAtmosphere(),
                parameters.getDensity(), parameters.getSimpleDepth(),
                parameters.getLatitude(), parameters.getLongitude(),
                parameters.getOxygenConcentrationUnit(), parameters.getSpeedOfSoundType()
        };

        insertIntoTable(PARAMETERS_TABLE, columns, values);
    }

    @SneakyThrows
    public List<Sample> selectBurstSampleData(Integer numberOfChannels, long start, long end) {
        // Channel columns are zero-padded to two digits: for 3 channels the query starts "SELECT
        // tstamp, channel01, channel02, channel03".
        DecimalFormat df = new DecimalFormat("00");
        StringBuilder sbSelect = new StringBuilder("SELECT tstamp,");
        for (int i = 1; i <= numberOfChannels; i++) {
            sbSelect.append(" channel").append(df.format(i));
            if (i < numberOfChannels) {
                sbSelect.append(",");
            }
        }

        // start is inclusive and end exclusive, both converted to logger time; Locale.ENGLISH
        // keeps the formatted numbers in plain ASCII digits.
        sbSelect.append(String.format(Locale.ENGLISH, " FROM burstData WHERE tstamp >= %d AND tstamp < %d ORDER BY tstamp",
                epochToLogger(start), epochToLogger(end)));

        List<Sample> samples = new ArrayList<Sample>();
        try (   Connection conn = getConnection();
                PreparedStatement select = conn.prepareStatement(sbSelect.toString());
                ResultSet rs = select.executeQuery()) {
            while (rs.next()) {
                // Timestamps are converted back from logger time so each Sample carries epoch
                // time.
                long tstamp = loggerToEpoch(rs.getLong(1));
                Sample ds = new Sample(tstamp);
                for (int i = 0; i < numberOfChannels; i++) {
                    // Column 1 is tstamp, so channel i is read from column i + 2 and stored as
                    // 1-based reading i + 1; getDouble returns 0 for SQL NULL, which is why
                    // wasNull turns it into NaN.
                    double n = rs.getDouble(i + 2);
                    if (rs.wasNull()) {
                        n = Double.NaN;
                    }
                    ds.setReading(i + 1, n);
                }
                samples.add(ds);
            }
        } catch (SQLException e) {
            // On an SQLException the error is logged and the samples already read are returned.
            LOG.error(e.getMessage(), e);
        }

        return samples;
    }

    @Override
    @SneakyThrows
    public List<Channel> selectInstrumentChannels(int datasetId, int instrumentId, int serialID) {
        // Visibility is migrated into chartView before channels are read, and missing channel rows
        // are created for this dataset and instrument.
        migrateChannelVisibiity(serialID);
        checkAndCreateInstrumentChannels(datasetId, instrumentId, serialID);
        List<Channel> channels = new ArrayList<Channel>();

        try (   Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT * FROM channels");
                ResultSet rs = statement.executeQuery()
        ) {
            while (rs.next()) {
                // Every row of the channels table is returned; channelID serves as both id and
                // display order, and each channel gets the serialID passed in.
                int datasetChannelID = rs.getInt("channelID");

                Channel ch = new ChannelBuilder()
                        .withId(datasetChannelID)
                        .withOrder(rs.getInt("channelID"))
                        .withSerialId(serialID)
                        .withShortName(rs.getString("shortName"))
                        .withLongName(rs.getString("longName"))
                        .withUnits(rs.getString("units"))
                        .withDerived(rs.getBoolean("isDerived"))
                        .build();
                channels.add(ch);
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        return channels;
    }

    @SneakyThrows
    private void migrateChannelVisibiity(int serialID) {
        // Runs only while the channels table still has an isVisible column and no chartView table
        // exists.
        if (doesTableHaveColumn("channels", "isVisible") && !tableExists("chartView")) {
            Map<Integer, Boolean> visibility = new HashMap<Integer, Boolean>();
            String sql = "SELECT channelID, isVisible FROM channels";
            try (   Connection connection = getConnection();
                    PreparedStatement statement = connection.prepareStatement(sql);
                    ResultSet rs = statement.executeQuery()
            ) {
                // All flags are collected and the connection closed before ChartViewService writes
                // them through its own DAO.
                while (rs.next()) {
                    visibility.put(rs.getInt("channelID"), rs.getBoolean("isVisible"));
                }
            } catch (SQLException e) {
                throw new RskFileException(e);
            }

            IChartViewDao chartViewDao = new ConnectionProvider(getDatasource()).getChartViewDao();
            ChartViewService chartViewService = new ChartViewService(chartViewDao);
            for (Map.Entry<Integer, Boolean> entry : visibility.entrySet()) {
                chartViewService.setChannelVisible(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    @SneakyThrows
    public ChunkData selectDownloadDataChunk(int datasetId, int partNumber) {
        // Stays null when no download row matches the current deployment ID and part number.
        ChunkData dlData = null;
        try (   Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("select * from downloads where deploymentID = ? AND part = ?")
        ) {
            statement.setInt(1, this.getDeploymentID());
            statement.setInt(2, partNumber);
            try (ResultSet  rs = statement.executeQuery()) {
                if (rs.next()) {
                    dlData = new ChunkData(rs.getInt("part"), rs.getInt("offset"), rs.getBytes("data"));
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        return dlData;
    }

    @Override
    @SneakyThrows
    public Parameters selectParameters() {
        String SQL_SELECT = "SELECT * FROM parameters WHERE deploymentID = ? ORDER BY tstamp DESC";
        Parameters parameters = null;
        // A missing table, or an older table lacking deploymentID, yields null.
        if (tableExists("parameters") && tableHasColumn("parameters", "deploymentID")) {
            try (   Connection connection = getConnection();
                    PreparedStatement statement = connection.prepareStatement(SQL_SELECT)
            ) {
                statement.setInt(1, this.getDeploymentID());

                try (ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {    // only the most recent row is used
                        parameters = new Parameters();
                        parameters.setAtmosphere(rs.getDouble("atmosphere"));
                        parameters.setConductivity(rs.getDouble("conductivity"));
                        parameters.setPressure(rs.getDouble("pressure"));
                        parameters.setDensity(rs.getDouble("density"));
                        parameters.setLatitude(rs.getDouble("latitude"));
                        parameters.setLongitude(rs.getDouble("longitude"));
                        parameters.setOxygenConcentrationUnit(rs.getString("oxygenConcentrationUnit"));
                        parameters.setSalinity(rs.getDouble("salinity"));
                        // Numeric columns that are NULL come back as 0 here, unlike
                        // selectBurstSampleData, which maps them to NaN.
                        parameters.setSimpleDepth(rs.getBoolean("simpleDepth"));
                        parameters.setSpeedOfSoundType(rs.getString("speedOfSoundType"));
                        parameters.setTemperature(rs.getDouble("temperature"));
                    }
                }
                // Called after the result set closes, with the parameters built from the newest
                // row or null if no row matched.
                augmentParametersWithUTCDelta(parameters);
            } catch (SQLException e) {
                throw new RskFileException(e);
            }
        }

        return parameters;
    }

}
