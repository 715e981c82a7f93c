package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveConductivity;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDO;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDefaults;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDepth;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveSos;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.AtmosphereRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ExcludeRegion;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {
    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

    /**
     * Prepares the file for a dataset: creates any missing tables, writes dbInfo for a new file,
     * and sets the current dataset ID. Any exception is logged and reported as false instead of
     * being thrown.
     */
    public boolean initializeTables(int[] channelIndices, String datasetFileName) {
        try {
            // This is checked before the schema is created, so it records whether the file was new
            // when the call started. Only in that case is a dbInfo row written below.
            boolean updateInfo = !tableExists("datasets");

            checkAndCreateSchema(channelIndices);

            checkAndCreateAnnotationTables();

            if (updateInfo) {
                insertDBInfo(DBType.FULL.getName());
            }

            // A deployment ID of -1 means no deployment exists yet, so one is inserted. Otherwise
            // the existing dataset ID is looked up by file name.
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
                // Coefficient columns are numbered from 1 and zero-padded to two digits, so
                // coefficient index 0 maps to coef01.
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
                        // Offset by 5 because the first four parameters hold the fixed columns and
                        // JDBC parameters start at 1.
                        insertStatement.setDouble(i + 5, calibration.getCoreCoefficients()[i]);
                    }
                    insertStatement.executeUpdate();

                    // last_insert_rowid() is tracked per connection, so it has to run on the same
                    // connection as the insert and before that connection is closed.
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
            // Checked exceptions leave through rethrow$ so this method can keep an undeclared
            // signature.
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
        // Keeps at most one epochs row per deployment. The first call inserts the row and later
        // calls overwrite its times.
        int count = getQueryRunner().fetchScalar("SELECT COUNT(*) FROM epochs WHERE deploymentID = ?", getDeploymentID());

        if (count == 0) {
            getQueryRunner().insert("INSERT INTO epochs(deploymentID, startTime, endTime) VALUES(?, ?, ?)", getDeploymentID(), epochToLogger(startTime), epochToLogger(endTime));
        } else {
            getQueryRunner().insert("UPDATE epochs SET startTime = ?, endTime = ? WHERE deploymentID = ?", epochToLogger(startTime), epochToLogger(endTime), getDeploymentID());
        }
    }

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
        getQueryRunner().insert("INSERT INTO deriveDefaults(deploymentID, defaultSalinity, defaultPressure, defaultTemp) VALUES(?, ?, ?, ?)",
                getDeploymentID(), defaults.getDefaultSalinity(), defaults.getDefaultPressure(), defaults.getDefaultTemp());
    }

    public void insertDeriveSos(DeriveSos defaults) {
        getQueryRunner().insert("INSERT INTO deriveSos(deploymentID, deriveSpeedOfSound, speedOfSoundType) VALUES(?, ?, ?)",
                getDeploymentID(), defaults.isDeriveSpeedOfSound(), defaults.getSpeedOfSoundType());
    }

    public void insertDeriveDO(DeriveDO defaults) {
        // The column names depend on the database version, so load it if it isn't known yet
        if (getVersion() == null) {
            setVersion(selectDBInfo().getVersion());
        }

        String sql;
        // Databases older than 1.7.18 name the seventh column deriveOptSaturationGG instead of
        // deriveOptConcGG. Both statements bind the same value in the same position.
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
        int sampleId = insertSamples(sql, samples, channelIndices);

        return sampleId;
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
            insertParosCalibration(datasetId, parosCalibrations[x], loggerSerial, channelOrder);
        }
    }

    // Deployment Methods

    @Override
    public boolean insertDownloadDataPart(ChunkData part) {
        // The query runner returns -1 when the insert fails, which is turned into false here.
        if (-1 != getQueryRunner().insert("INSERT INTO downloads(deploymentID, part, offset, data) VALUES(?, ?, ?, ?)",
                getDeploymentID(), part.getIndex(), part.getOffset(), part.getData())) {
            return true;
        }
        return false;
    }

    /**
     * Same as the method above, but writes to the given deployment instead of the current one.
     */
    public boolean insertDownloadDataPart(ChunkData part, int deploymentId) {
        if (-1 != getQueryRunner().insert("INSERT INTO downloads(deploymentID, part, offset, data) VALUES(?, ?, ?, ?)",
                deploymentId, part.getIndex(), part.getOffset(), part.getData())) {
            return true;
        }
        return false;
    }

    public boolean insertDownloadHeaderPart(ChunkData part) {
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

            // The deploymentID column uses the current deployment, not the datasetId argument.
            int deploymentID = getDeploymentID();

            // All events go in one batch inside a single transaction, and commit is reached only
            // after the whole batch has executed. An SQLException is logged and not passed to the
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
                    // setObject lets a null channel index be stored as NULL.
                    prepStatement.setObject(5, event.getChannelIndex());

                    prepStatement.addBatch();
                }

                prepStatement.executeBatch();
                txn.commit();
            } catch (SQLException e) {
                LOG.error(e.getMessage(), e);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void insertErrors(int datasetId, List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> errors) {
        try {
            // A null or empty list returns without opening a connection.
            if (errors == null || errors.isEmpty()) {
                return;
            }

            String sql = "INSERT INTO errors(deploymentID, tstamp, type, sampleIndex, channelOrder) VALUES(?, ?, ?, ?, ?)";

            try (final Connection connection = getConnection();
                 final RskTransaction txn = new RskTransaction(connection);
                 final PreparedStatement prepStatement = connection.prepareStatement(sql)) {
                for (com.jalrivio.ruskin.database.sqlite.datatypes.Error error : errors) {
                    if (error == null) continue;
                    // Unlike insertEvents, this binds the datasetId argument as the deploymentID.
                    prepStatement.setInt(1, datasetId);
                    prepStatement.setLong(2, epochToLogger(error.getTimestamp()));
                    prepStatement.setInt(3, error.getType());
                    prepStatement.setInt(4, error.getSampleIndex());
                    // A channel index of -1 means no channel and is stored as NULL.
                    prepStatement.setObject(5, error.getChannelIndex() == -1 ? null : error.getChannelIndex());

                    prepStatement.addBatch();
                }

                prepStatement.executeBatch();
                txn.commit();
            } catch (SQLException e) {
                LOG.error(e.getMessage(), e);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void insertParameters(int datasetId, Parameters parameters) {

        // The single Parameters object is spread across four derive tables. Conductivity settings
        // are not written here.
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
        // INSERT OR IGNORE makes a conflicting calibration link for this deployment a no-op
        // instead of an error.
        return getQueryRunner().insert("INSERT OR IGNORE INTO deploymentCalibrations (deploymentID, calibrationID) VALUES (?, ?)",
                getDeploymentID(), calibrationID);
    }

    public void insertLegacyRegion(Region region) {
        insertBaseRegion(region);
    }

    public int insertAtmosphereRegion(AtmosphereRegion region) {
        // The base region row is inserted first so the regionID used by the detail row already
        // exists. The detail table is created on demand before its insert.
        insertBaseRegion(region);
        checkAndCreateAtmTable();

        String[] atmColumns = {"regionID", "pressure", "unit"};
        Object[] atmValues = {region.getId(), region.getPressure(), region.getUnit()};
        return insertIntoTable("regionAtmosphere", atmColumns, atmValues);
    }

    public int insertCalibrationRegion(CalibrationRegion region) {
        // Both the source table and the regionCal table must exist before the source lookup and
        // the insert.
        insertBaseRegion(region);
        checkAndCreateCalSourceTable();
        checkAndCreateRegionCalTable();

        String[] calColumns = {"regionID", "plateauSize", "channelID", "sourceID"};
        // The calibration source is stored by its ID, not by the source value itself.
        int sourcelID = getCalibrationSourceID(region.getSource());
        int channelID = region.getChannel();
        Object[] calValues = {region.getId(), region.getPlateauSize(), channelID, sourcelID};
        return insertIntoTable("regionCal", calColumns, calValues);
    }

    public int insertCommentRegion(CommentRegion region) {
        insertBaseRegion(region);
        checkAndCreateRegionCommentTable();

        String[] commentColumns = {"regionID", "content"};
        Object[] commentValues = {region.getId(), region.getDescription()};
        return insertIntoTable("regionComment", commentColumns, commentValues);
    }

    public int insertExcludeRegion(ExcludeRegion region) {
        insertBaseRegion(region);
        checkAndCreateRegionExcludeTable();

        String[] excludeColumns = {"regionID", "enable", "type"};
        Object[] excludeValues = {region.getId(), region.isEnabled(), region.getExcludeType()};
        return insertIntoTable("regionExclude", excludeColumns, excludeValues);
    }

    @Override
    public void insertDBInfo(String dbType) {
        // When no version is given, the file is stamped with version 2.19.0.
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

    /**
     * Inserts one row and returns the query runner's result for it. columns and values must have
     * the same length and order.
     */
    public int insertIntoTable(String table, String[] columns, Object[] values) {
        String colStr = String.join(",", columns);

        // One placeholder is made per value, so 3 values give "?,?,?".
        String bindStr = String.join(",", IntStream.range(0, values.length).mapToObj(x -> "?").collect(Collectors.toList()));

        // The table and column names are pasted into the SQL text, not bound as parameters, so
        // they must be fixed identifiers. MessageFormat treats single quotes and braces in the
        // pattern as special, so the pattern must not gain any.
        String query = MessageFormat.format("INSERT INTO {0} ({1}) VALUES ({2})",
                table, colStr, bindStr);

        // Only the values are bound as parameters, in array order.
        return getQueryRunner().insert(query, values);
    }
}
