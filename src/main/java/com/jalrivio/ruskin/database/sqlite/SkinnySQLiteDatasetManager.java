/*
 * Manages a reduced SQLite dataset that holds raw download chunks and a db info row, and can later
 * be extended into a full deployment. An instance comes from one of two static factories. One
 * opens an existing file and remembers its file name. The other creates a fresh file with the
 * skinny schema. Callers then create channel tables and link the file name into the deployments,
 * datasets and datasetDeployments tables, using the inherited deployment, dataset and instrument
 * IDs as shared state. Header chunks stored by part are read back in part order and joined into
 * one ChunkData.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.log4j.Logger;

public class SkinnySQLiteDatasetManager extends SQLiteDatasetManager_v2_18_2 {

    private final static Logger LOG = Logger.getLogger(SkinnySQLiteDatasetManager.class);

    /**
     * Set only by openExistingDatabaseForDataset, and stays null on instances from
     * openNewDatabaseForDownload. It is used as the deployment and dataset name by the initialize
     * methods and retrieveDeploymentID.
     */
    private String datasetFileName;

    /**
     * opens an existing SQLite dataset and initializes internal variables
     *
     * @param filePath        path to dataset file
     * @param datasetFileName original filename. Used as the dataset and deployment name
     * @return initialized SkinnySQLiteDatasetManager object if successful, <code>NULL</code> otherwise.
     */
    public static SkinnySQLiteDatasetManager openExistingDatabaseForDataset(String filePath, String datasetFileName) {
        SkinnySQLiteDatasetManager sm = new SkinnySQLiteDatasetManager();
        // initialize runs before any connection exists, with version 2.18.2 and the SKINNY type; a
        // false result ends the open with null.
        if (!sm.initialize(filePath, new DBInfo(DBVersion.V_2_18_2, DBType.SKINNY)))
            return null;
        try {
            boolean successfulConnection = sm.setupSQLiteConnection(filePath);
            if (!successfulConnection)
                return null;
            // The name is stored only after the connection succeeds, so any manager returned here
            // carries it.
            sm.datasetFileName = datasetFileName;
        } catch (Exception ex) {
            LOG.error(ex.getMessage());
            return null;
        }

        return sm;
    }

    /**
     * create a new dataset file and initializes internal variables
     *
     * @param filePath path to dataset file to be created.
     */
    public static SkinnySQLiteDatasetManager openNewDatabaseForDownload(Path filePath) {
        SkinnySQLiteDatasetManager sm = new SkinnySQLiteDatasetManager();
        try {
            boolean successfulConnection = sm.setupSQLiteConnection(filePath.toString());
            if (!successfulConnection)
                return null;
            // The schema is built only after setupSQLiteConnection returns true; a false result
            // returns null without creating tables.
            sm.createSkinnySchema();
        } catch (Exception ex) {
            LOG.error(ex.getMessage());
            return sm;
        }

        return sm;
    }

    private SkinnySQLiteDatasetManager() {
    }


    /**
     * The primary key makes each (deploymentID, part) pair unique, so a part of one deployment's
     * event stream occupies a single row with its own offset.
     */
    protected String createDownloadsEventsTableString() {
        return "CREATE TABLE IF NOT EXISTS downloadsevents ( " +
                "deploymentID INTEGER NOT NULL, " +
                "part INTEGER NOT NULL," +
                "offset INTEGER NOT NULL, " +
                "data BLOB, " +
                "PRIMARY KEY (deploymentID, part))";
    }

    /**
     * Same layout as the events table; selectDownloadsHeader reads these rows back and joins their
     * data in part order.
     */
    protected String createDownloadsHeaderTableString() {
        return "CREATE TABLE IF NOT EXISTS downloadsheader ( " +
                "deploymentID INTEGER NOT NULL, " +
                "part INTEGER NOT NULL," +
                "offset INTEGER NOT NULL, " +
                "data BLOB, " +
                "PRIMARY KEY (deploymentID, part))";
    }

    /**
     * Every statement uses IF NOT EXISTS, so rerunning on an existing file adds nothing. Failures
     * are logged, not rethrown, so a partly built schema can remain. The final insertDBInfo call
     * tags the file with the SKINNY type name.
     */
    private void createSkinnySchema() {

        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute(DbInfoDao.createDBInfoTableString());
            stmt.execute(createDownloadsTableString());
            stmt.execute(createDownloadsEventsTableString());
            stmt.execute(createDownloadsHeaderTableString());
            insertDBInfo(DBType.SKINNY.getName());
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }

    }

    public void createWeatherStationSchema(int[] channelIndicies) {
        createMissingTables(channelIndicies);
    }

    /**
     * Drops thirteen named tables one at a time. The downloads tables, datasets,
     * datasetDeployments and the db info table are not in the list.
     */
    public void dropNonEssentialTables() {
        dropTable("appSettings");
        dropTable("deployments");
        dropTable("data");
        dropTable("channels");
        dropTable("instrumentChannels");
        dropTable("ranging");
        dropTable("calibrations");
        dropTable("coefficients");
        dropTable("deploymentCalibrations");
        dropTable("region");
        dropTable("events");
        dropTable("instruments");
        dropTable("schedules");
    }

    /**
     * Moves download rows stored under the placeholder deploymentID -1 to the current deployment
     * ID; rows with any other ID are untouched, and SQL errors are only logged.
     */
    private void fixDeploymentIDInDownloadTable() {

        String query = "UPDATE DOWNLOADS SET deploymentID = ? WHERE deploymentID = -1";

        try (Connection connection = getConnection();
             PreparedStatement pstmt = connection.prepareStatement(query)) {
            pstmt.setInt(1, getDeploymentID());
            pstmt.executeUpdate();
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }

    }


    /**
     * After creating tables for recorded and measured channels, a deployment ID of -1 takes the
     * two-argument insert and rewrites the -1 download rows. Any other ID inserts the deployment
     * under that ID through the three-argument version.
     */
    public void initializeAllTables(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {

        createMissingTables(recordedChannelIndices, recordedMeasuredChannelIndices);

        if (getDeploymentID() == -1) {
            if (getDeploymentID() == -1) {
                setDatasetID(insertDatasetDeployment(datasetFileName, ""));
                fixDeploymentIDInDownloadTable();
            }
        } else {
            setDatasetID(insertDatasetDeployment(datasetFileName, "", true));
        }

    }


    /**
     * Same flow as initializeAllTables with a single channel array, except that the -1 download
     * rows are rewritten again at the end, whichever branch ran.
     */
    public void initializeDeployment(int[] channelIndices) {
        createMissingTables(channelIndices);
        if (getDeploymentID() == -1) {
            if (getDeploymentID() == -1) {
                setDatasetID(insertDatasetDeployment(datasetFileName, ""));
                fixDeploymentIDInDownloadTable();
            }
        } else {
            setDatasetID(insertDatasetDeployment(datasetFileName, "", true));
        }
        fixDeploymentIDInDownloadTable();
    }

    /**
     * Runs three inserts in order and returns the current dataset ID, even after an SQL error. A
     * deployments row is inserted unless that table holds exactly one row. A datasets row named
     * fileName is always inserted and its ID read back by name. The link row is added unless that
     * dataset already has exactly one.
     */
    protected int insertDatasetDeployment(String fileName, String comment, boolean useCurrentDeploymentID) {

        String c = comment == null ? "" : comment;

        String deploymentQuery = (useCurrentDeploymentID ? "INSERT INTO DEPLOYMENTS(comment, name, deploymentID) VALUES(?, ?, ?)" : "INSERT INTO DEPLOYMENTS(comment, name) VALUES(?, ?)");
        String datasetQuery = "INSERT INTO DATASETS(name) VALUES(?)";
        String datasetDeploymentQuery = "INSERT INTO DATASETDEPLOYMENTS(datasetID, deploymentID) VALUES(?, ?)";
        // Only a count of exactly 1 skips the insert: with 0 or 2 existing rows a new deployment
        // is still added.
        boolean hasDeploymentsRecord = getQueryRunner().fetchScalar(String.format("SELECT COUNT(*) FROM deployments")) == 1;

        try {

            //INSERT INTO DEPLOYMENTS
            if (!hasDeploymentsRecord) {
                try (Connection connection = getConnection();
                     PreparedStatement pstmt = connection.prepareStatement(deploymentQuery)) {

                    pstmt.setString(1, c);
                    pstmt.setString(2, fileName);
                    // Without useCurrentDeploymentID no ID is bound, and deploymentID is left to
                    // the table's default.
                    if (useCurrentDeploymentID)
                        pstmt.setInt(3, getDeploymentID());
                    pstmt.executeUpdate();
                }
            }

            //INSERT INTO DATASETS
            try (Connection connection = getConnection();
                 PreparedStatement pstmt = connection.prepareStatement(datasetQuery)) {

                pstmt.setString(1, fileName);
                pstmt.executeUpdate();
                // The dataset ID must be set here because the link check and insert below read it
                // through getDatasetID.
                setDatasetID(selectDatasetID(fileName));
            }
            //INSERT INTO DATASETDEPLOYMENTS
            boolean hasDatasetDeploymentRecord = getQueryRunner().fetchScalar(
                    String.format(Locale.ENGLISH, "SELECT COUNT(*) FROM datasetDeployments WHERE datasetID = %d", getDatasetID())) == 1;
            // The count query was formatted with Locale.ENGLISH, so %d gives plain ASCII digits
            // whatever the default locale.
            if (!hasDatasetDeploymentRecord) {
                try (Connection connection = getConnection();
                     PreparedStatement pstmt = connection.prepareStatement(datasetDeploymentQuery)) {
                    pstmt.setInt(1, getDatasetID());
                    pstmt.setInt(2, getDeploymentID());
                    pstmt.executeUpdate();
                }
            }

        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }
        return getDatasetID();
    }

    /**
     * selectDeploymentID returns -1 when no deployment has this file name; that case inserts the
     * deployment and dataset rows. Otherwise only the dataset ID is looked up by name.
     */
    public void retrieveDeploymentID() {

        int id = selectDeploymentID(datasetFileName);
        if (id == -1) {
            setDatasetID(insertDatasetDeployment(this.datasetFileName, ""));
        } else
            setDatasetID(selectDatasetID(this.datasetFileName));
    }

    /**
     * Returns null when the table is missing or holds no data. Part and offset come from the first
     * row, which has the lowest part; every row's data is appended in part order. Example: parts
     * 0, 1, 2 with 100, 100 and 40 bytes give ChunkData(0, offset of part 0, 240 bytes).
     */
    public ChunkData selectDownloadsHeader() {

        if (!tableExists("downloadsheader"))
            return null;

        ChunkData download = null;
        String sql = "SELECT * FROM downloadsheader ORDER BY part";
        try (Connection connection = getConnection();
             PreparedStatement pstmt = connection.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {

            // Starting from an empty array means a table with no rows ends with length 0 and a
            // null result.
            byte[] data = new byte[0];
            int part = 0;
            int offset = 0;

            if (rs.next()) {
                part = rs.getInt("part");
                offset = rs.getInt("offset");
                data = rs.getBytes("data");
            }

            while (rs.next()) {
                byte[] next = rs.getBytes("data");
                data = concatenate(data, next);
            }
            if (data.length > 0)
                download = new ChunkData(part, offset, data);

        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }

        return download;
    }

    /**
     * Allocates aLen + bLen bytes, with a at index 0 and b from index aLen. For example, 3 and 2
     * bytes give 5, with b starting at index 3. Each call copies all bytes gathered so far.
     */
    private byte[] concatenate(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);

        return c;
    }

    /**
     * Reads only the first instruments row by rowId and also stores its ID in the inherited
     * instrumentID field. Returns null when there are no rows or on an SQL error.
     */
    public Instrument selectInstrument() {
        Instrument instrument = null;
        String sql = "SELECT * FROM instruments order by rowId asc limit 1";
        // Checked before the query so that files whose instruments table lacks partNumber still
        // load, with the part left unset.
        boolean hasPartNumber = tableHasColumn("instruments", "partNumber");

        try (Connection connection = getConnection();
             PreparedStatement pstmt = connection.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                instrument = new Instrument();
                instrument.setId(rs.getInt("instrumentID"));
                instrumentID = instrument.getId();
                instrument.setSerial(rs.getInt("serialID"));
                instrument.setModel(rs.getString("model"));
                // The firmware column is read as a double and turned into text with
                // Double.toString (for example 1.5 becomes "1.5") before it is passed to
                // FirmwareVersion.of.
                instrument.setFirmwareVersion(FirmwareVersion.of(Double.toString(rs.getDouble("firmwareVersion"))));
                instrument.setFirmwareType(rs.getInt("firmwareType"));
                if (hasPartNumber)
                    instrument.setPart(rs.getString("partNumber"));
            }
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }

        return instrument;
    }


}
