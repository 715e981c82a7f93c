package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

    /**
     * The region table is checked first because the annotation tables below declare foreign keys
     * on region(regionID).
     */
    protected void checkAndCreateAnnotationTables() {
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

    /**
     * The region table, with its added columns, is made sure of before the geodata table is
     * created.
     */
    protected void checkAndCreateGeoDataTable() {
        checkAndCreateRegionTable();
        executeStatement(createGeoDataTableString());
    }

    /**
     * Does nothing once the instrumentChannels table exists, so channel rows are copied in only
     * the first time the table is created here. The per-channel COUNT check skips a channelID that
     * is already present, so no channel is inserted twice.
     */
    protected void checkAndCreateInstrumentChannels(int datasetId, int instrumentId, int serialID) {
        if (doesInstrumentChannelsExist()) return;

        getQueryRunner().execute(createInstrumentChannelsTableString());

        List<Channel> channels =  selectInstrumentChannels(datasetId, instrumentId, serialID);

        for (Channel channel : channels) {
            int count = getQueryRunner().fetchScalar(
                    "SELECT COUNT(*) FROM instrumentChannels WHERE channelID = ?",
                    channel.getChannelID());
            if (count == 0) {
                // -1 is passed as the third argument in place of serialID.
                insertInstrumentChannel(datasetId, instrumentId, -1, channel);
            }
        }
    }

    /**
     * The CREATE only takes effect on a new file; the three ALTERs add the datasetID, description
     * and collapsed columns to region tables that predate them. Each ALTER runs only when its
     * column is absent, and goes through the error-tolerant executor so an existing column does
     * not abort the upgrade.
     */
    protected void checkAndCreateRegionTable() {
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

    /**
     * All core tables are queued in one batch and committed in one transaction, so a file gets
     * either the whole schema or none of it. Every statement uses IF NOT EXISTS, so running this
     * on an existing file leaves its tables and data alone. A RuntimeException is rethrown to the
     * caller, but a checked exception (such as SQLException) is only logged, and the caller cannot
     * tell that the schema is missing.
     */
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
        return "CREATE TABLE IF NOT EXISTS appSettings ( deploymentID INTEGER PRIMARY KEY, ruskinVersion TEXT)";
    }

    protected String createBurstDataTableString(int[] channelIndices) {
        return getBaseDataTypeTableCreation("burstData", channelIndices);
    }

    protected String createCalibrationDataTableString() {
        return "CREATE TABLE IF NOT EXISTS caldata " + "(sourceID INTEGER, "
                + "tstamp long, value DOUBLE, PRIMARY KEY(`sourceID`,`tstamp`))";
    }

    protected String createCalibrationSourcesTableString() {
        return "CREATE TABLE IF NOT EXISTS calsource (sourceID INTEGER PRIMARY KEY, "
                + "name TEXT, channelId INTEGER)";
    }

    protected String createCalibrationsTableString() {
        return "CREATE TABLE IF NOT EXISTS calibrations ( calibrationID INTEGER PRIMARY KEY,"
                + "channelOrder INTEGER, serialID INTEGER, type TEXT, tstamp long,"
                + " coef01 DOUBLE,coef02 DOUBLE, coef03 DOUBLE, coef04 DOUBLE )";
    }

    protected String createChannelsTableString() {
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
        return "CREATE TABLE IF NOT EXISTS datasets (datasetID INTEGER PRIMARY KEY, "
                + "startTime long, endTime long, name VARCHAR(512) )";
    }

    protected String createDataTableString(int[] channelIndices) {
        return getBaseDataTypeTableCreation("data", channelIndices);
    }

    protected String createDeploymentCalibrationsTableString() {
        return "CREATE TABLE IF NOT EXISTS deploymentCalibrations "
                + "( deploymentID INTEGER NOT NULL,"
                + "calibrationID INTEGER NOT NULL, PRIMARY KEY (deploymentID, calibrationID) )";
    }

    protected String createDeploymentsTableString() {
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

    /**
     * A download is stored in parts keyed by (deploymentID, part), so each part number can appear
     * only once per deployment.
     */
    protected String createDownloadsTableString() {
        return "CREATE TABLE IF NOT EXISTS downloads ( deploymentID INTEGER NOT NULL, part INTEGER NOT NULL,"
                + "offset INTEGER NOT NULL, data BLOB, PRIMARY KEY (deploymentID, part))";
    }

    protected String createEpochsTableString() {
        return "CREATE TABLE IF NOT EXISTS epochs ( deploymentID INTEGER PRIMARY KEY, "
                + "startTime long,endTime long )";
    }

    protected String createErrorsTableString() {
        return "CREATE TABLE IF NOT EXISTS errors (deploymentID INTEGER NOT NULL, tstamp long NOT NULL, "
                + "type INTEGER NOT NULL, sampleIndex INTEGER NOT NULL, "
                + "channelOrder INTEGER NOT NULL)";
    }

    protected String createEventsTableString() {
        return "CREATE TABLE IF NOT EXISTS events ( deploymentID INTEGER NOT NULL, tstamp long NOT NULL,"
                + "type INTEGER NOT NULL, sampleIndex INTEGER NOT NULL, channelIndex INTEGER)";
    }

    protected String createInstrumentChannelsTableString() {
        // The composite key lets the same channelID appear at several channelOrder positions on
        // one instrument.
        return "CREATE TABLE IF NOT EXISTS instrumentChannels ( serialID INTEGER, channelID INTEGER,"
                + "channelOrder INTEGER, PRIMARY KEY (serialID, channelID, channelOrder))";
    }

    protected String createInstrumentsTableString() {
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
        return "CREATE TABLE IF NOT EXISTS pcalsource (sourceID INTEGER PRIMARY KEY, name TEXT)";
    }

    protected String createPcalKWReferenceTableString() {
        return "CREATE TABLE IF NOT EXISTS pcalKwReference (sourceID INTEGER PRIMARY KEY, "
                + "serial TEXT, pressure_rating int, temperature_channel int, "
                + "pressure_channel int, tank_position int, head double)";

    }

    protected String createRangingTableString() {
        return "CREATE TABLE IF NOT EXISTS ranging ("
                + "serialID INTEGER,"
                + "channelID INTEGER,"
                + "channelOrder INTEGER,"
                + "mode VARCHAR(512),"
                + "gain FLOAT,"
                + "availableGains VARCHAR(512),"
                + "PRIMARY KEY (serialID, channelID, channelOrder))";
    }

    /**
     * Deleting the referenced region, channel or calibration source also deletes the matching
     * regionCal rows. SQLite enforces these foreign keys only when foreign key support is enabled
     * on the connection.
     */
    protected String createRegionCalTableString() {
        return "CREATE TABLE IF NOT EXISTS regionCal ( regionID INTEGER, "
                + "plateauSize INTEGER," + "channelID INTEGER, sourceID INTEGER,"
                + "FOREIGN KEY(regionID) REFERENCES REGION(regionID) ON DELETE CASCADE "
                + "FOREIGN KEY(channelID) REFERENCES CHANNELS(channelID) ON DELETE CASCADE "
                + "FOREIGN KEY(sourceID) REFERENCES CALSOURCE(sourceID) ON DELETE CASCADE  )";
    }

    protected String createRegionCastString() {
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

    /**
     * Deleting or renumbering a region cascades to its plateau rows. Note that regionCalID
     * references regionCal's regionID column, not a separate ID.
     */
    protected String createRegionPlateauTableString() {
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
        return "CREATE TABLE IF NOT EXISTS regionProfile ( regionID INTEGER,"
                + "FOREIGN KEY(regionID) REFERENCES REGION(regionID) ON DELETE CASCADE )";
    }

    /**
     * Builds a parameterised insert whose placeholders follow the column order: tstamp first, then
     * one per entry of channelIndices. For example, two indices give "INSERT INTO data(tstamp, c1,
     * c2) VALUES(?,?,?)", where c1 and c2 come from DataColumns.name. An empty array gives an
     * insert of tstamp only. Values must be bound in that same order.
     */
    protected String createSampleInsertStatement(String table, int[] channelIndices) {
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
        return "CREATE TABLE IF NOT EXISTS schedules ( scheduleID INTEGER PRIMARY KEY,"
                + "deploymentID INTEGER NOT NULL, samplingPeriod long, "
                + "repetitionPeriod long,samplingCount INTEGER, mode TEXT, altitude DOUBLE, gate VARCHAR(512) )";
    }

    protected String createThresholdsTableString() {
        return "CREATE TABLE IF NOT EXISTS threshold (thresholdID INTEGER PRIMARY KEY, "
                + "deploymentID INTEGER NOT NULL, channelID INTEGER NOT NULL, "
                + "condition INTEGER NOT NULL, interval INTEGER NOT NULL, value DOUBLE NOT NULL)";
    }


    /**
     * The table name is concatenated into the SQL because identifiers cannot be bound as
     * parameters. Failures are logged and not thrown.
     */
    protected void dropTable(String table) {
        String sql = "DROP TABLE IF EXISTS " + table;
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.execute();
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * Converts using the offset from getOffsetFromUTC(), so the result depends on the offset
     * loaded for this file.
     */
    protected long epochToLogger(long time) {
        return TimeUtils.epochToLogger(time, getOffsetFromUTC());
    }

    /**
     * Always returns true; a failure can only surface as an exception thrown by the query runner.
     */
    protected boolean executeStatement(String sql) {
        getQueryRunner().execute(sql);
        return true;
    }

    /**
     * The channel index is zero-padded to two digits. For example, {1, 12} gives "tstamp BIGINT,
     * channel01 DOUBLE, channel12 DOUBLE". An index of 100 or more gives three digits
     * (channel100). The names must match what getDataTableColumnsDML produces for the same
     * indices.
     */
    protected String getDataTableColumnsDDL(int[] channels) {
        StringBuilder s = new StringBuilder("tstamp BIGINT");
        for (int idx : channels) {
            s.append(String.format(", channel%02d DOUBLE", idx));
        }
        return s.toString();
    }

    /**
     * Column list for DML, using the same channelNN naming as the DDL. For example, {3} gives
     * "tstamp, channel03".
     */
    protected String getDataTableColumnsDML(Integer[] channels) {
        StringBuilder s = new StringBuilder("tstamp");
        for (Integer idx : channels) {
            s.append(String.format(", channel%02d", idx));
        }
        return s.toString();
    }

    /**
     * Returns 0.0 when epochs has no UTCdelta column, when the table is empty, or when the query
     * fails. Only the first row is read.
     */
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

    /**
     * Returns the dataset ID, or -1 when the deployments table is missing and no deployment was
     * found for fileName. A new deployment row is added only when fileName has none, and a new
     * dataset row only when no dataset ID is set yet.
     */
    protected int insertDatasetDeployment(String fileName, String comment) {
        boolean insert = false;

        int deploymentID = selectDeploymentID(fileName);

        if (deploymentID == -1) {

            if (!tableExists("deployments")) return -1;

            // File does not exist in DB
            getQueryRunner().execute("INSERT INTO deployments(comment, name) VALUES(?, ?)",
                    comment == null ? "" : comment,
                    fileName);
            int id = getLastId("deployments", "deploymentID");
            // The dataset branch below overwrites this flag, so when both branches run, the
            // dataset insert decides whether the link row is written.
            insert = id != -1;
        }

        if (getDatasetID() == -1) {
            getQueryRunner().insert("INSERT INTO datasets(name) VALUES(?)", fileName);
            int id = getLastId("datasets", "datasetID");
            setDatasetID(id);
            insert = id != -1;
        }

        // The link row uses getDatasetID() and getDeploymentID(), not the id local to the
        // deployment branch. Because of IF NOT EXISTS, creating the datasetDeployments table here
        // does nothing if it is already present.
        if (insert) {
            // relate dataset to the current file deployment
            if (!tableExists("datasetDeployments")) {
                getQueryRunner().executeTransaction(createDatasetDeploymentsTableString());
            }

            getQueryRunner().insert("INSERT INTO datasetDeployments(datasetID, deploymentID) VALUES(?,?)",
                    getDatasetID(), getDeploymentID());

        }

        return getDatasetID();
    }

    protected int insertInstrument(Instrument instrument) {
        String[] columns = {"serialID", "model"};
        Object[] values = {instrument.getSerial(), instrument.getModel()};
        return insertIntoTable("instruments", columns, values);
    }

}
