/*
 * Extends the 1.9.0 SQLite dataset manager with a schema where channels carry isMeasured and
 * isDerived flags and parameters rows carry specCondCoeff and offsetfromutc. createMissingTables
 * builds the full set of CREATE TABLE IF NOT EXISTS statements, mixing statements from DbInfoDao,
 * this class and the parent. The insert methods write these extra columns through the inherited
 * insertIntoTable. The select methods read them back, and on any SQLException they return the
 * parent's result instead, so databases that lack the new columns can still be read.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings("WeakerAccess")
public class SQLiteDatasetManager_v1_12_0 extends SQLiteDatasetManager_v1_9_0
{

    /**
     * Shared by every instance; failures in table creation are logged at error level, while read
     * failures that fall back to the parent are logged at warn level.
     */
    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v1_12_0.class);


    protected SQLiteDatasetManager_v1_12_0()
    {
    }

    /**
     * Adds isMeasured and isDerived to the channels definition. Because of IF NOT EXISTS, an
     * existing channels table is left unchanged and does not gain these columns.
     */
    @Override
    protected String createChannelsTableString()
    {
        return "CREATE TABLE if not exists channels (channelID INTEGER PRIMARY KEY," +
                "shortName TEXT NOT NULL," +
                "longName TEXT NOT NULL," +
                "units TEXT," +
                "longNamePlainText TEXT NOT NULL," +
                "unitsPlainText TEXT," +
                "isMeasured BOOLEAN," +
                "isDerived BOOLEAN)";
    }

    @Override
    public void createMissingTables(int[] channelIndices)
    {
        // The connection and statement are closed by try-with-resources even when a statement
        // throws.
        try (Connection connection = this.getConnection(); Statement stmt = connection.createStatement()) {
            //CREATE TABLE statements
            String createDBInfo = DbInfoDao.createDBInfoTableString();
            String createDatasets = createDatasetsTableString();
            String createDownloadsTableString = createDownloadsTableString();
            String createDeployments = createDeploymentsTableString();
            String createDatasetDeployments = createDatasetDeploymentsTableString();
            String createData = createDataTableString(channelIndices);
            String createBurstData = createBurstDataTableString(channelIndices);
            String createEvents = createEventsTableString();
            String createErrors = createErrorsTableString();
            String createInstruments = createInstrumentsTableString();
            String createInstrumentChannels = createInstrumentChannelsTableString();
            String createInstrumentSensors = createInstrumentSensorsTableString();
            String createChannels = createChannelsTableString();
            String createEpochs = createEpochsTableString();
            String createSchedules = createSchedulesTableString();
            String createCalibrations = createCalibrationsTableString();
            String createDeploymentCalibrations = createDeploymentCalibrationsTableString();
            String createAppSettings = createAppSettingsTableString();
            String createParameters = createParametersTableString();
            String createRanging = createRangingTableString();
            String createThresholds = createThresholdsTableString();
            String createParosCalibration = createParosCalibrationTableString();
            String createRegimes = createRegimesTableString();

            //Execute the statements
            stmt.execute(createDBInfo);
            // Statements run one by one in this order, which is not the order the strings were
            // built in: downloads is created before datasets. If any statement throws, the later
            // tables and the region table are not created, and the exception is only logged, so
            // the caller gets no signal.
            stmt.execute(createDownloadsTableString);
            stmt.execute(createDatasets);
            stmt.execute(createDeployments);
            stmt.execute(createDatasetDeployments);
            stmt.execute(createData);
            stmt.execute(createBurstData);
            stmt.execute(createEvents);
            stmt.execute(createErrors);
            stmt.execute(createInstruments);
            stmt.execute(createInstrumentChannels);
            stmt.execute(createInstrumentSensors);
            stmt.execute(createChannels);
            stmt.execute(createEpochs);
            stmt.execute(createSchedules);
            stmt.execute(createCalibrations);
            stmt.execute(createDeploymentCalibrations);
            stmt.execute(createAppSettings);
            stmt.execute(createParameters);
            stmt.execute(createRanging);
            stmt.execute(createThresholds);
            stmt.execute(createParosCalibration);
            stmt.execute(createRegimes);

            // Runs only after all the CREATE statements above have succeeded, and it runs outside
            // the statement opened here.
            checkAndCreateRegionTable();
        } catch (SQLException e) {
            // Swallowed rather than rethrown, so a partly created schema goes unnoticed unless the
            // log is read.
            LOG.error(e.getMessage(), e);
        }
    }


    @Override
    public void createMissingTables(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices)
    {
        // Same sequence and failure handling as the single-array overload. Only
        // recordedChannelIndices shapes the data and burstData tables.
        try (Connection connection = this.getConnection(); Statement stmt = connection.createStatement()) {
            //CREATE TABLE statements
            String createDBInfo = DbInfoDao.createDBInfoTableString();
            String createDatasets = createDatasetsTableString();
            String createDownloadsTableString = createDownloadsTableString();
            String createDeployments = createDeploymentsTableString();
            String createDatasetDeployments = createDatasetDeploymentsTableString();
            // The recorded channel indices determine the columns of the data table and of the
            // burst data table.
            String createData = createDataTableString(recordedChannelIndices);
            String createBurstData = createBurstDataTableString(recordedChannelIndices);
            String createEvents = createEventsTableString();
            String createErrors = createErrorsTableString();
            String createInstruments = createInstrumentsTableString();
            String createInstrumentChannels = createInstrumentChannelsTableString();
            String createInstrumentSensors = createInstrumentSensorsTableString();
            String createChannels = createChannelsTableString();
            String createEpochs = createEpochsTableString();
            String createSchedules = createSchedulesTableString();
            String createCalibrations = createCalibrationsTableString();
            String createDeploymentCalibrations = createDeploymentCalibrationsTableString();
            String createAppSettings = createAppSettingsTableString();
            String createParameters = createParametersTableString();
            String createRanging = createRangingTableString();
            String createThresholds = createThresholdsTableString();
            String createParosCalibration = createParosCalibrationTableString();
            String createRegimes = createRegimesTableString();

            //Execute the statements
            stmt.execute(createDBInfo);
            // Execution order and error behaviour match the other overload, including downloads
            // running before datasets.
            stmt.execute(createDownloadsTableString);
            stmt.execute(createDatasets);
            stmt.execute(createDeployments);
            stmt.execute(createDatasetDeployments);
            stmt.execute(createData);
            stmt.execute(createBurstData);
            stmt.execute(createEvents);
            stmt.execute(createErrors);
            stmt.execute(createInstruments);
            stmt.execute(createInstrumentChannels);
            stmt.execute(createInstrumentSensors);
            stmt.execute(createChannels);
            stmt.execute(createEpochs);
            stmt.execute(createSchedules);
            stmt.execute(createCalibrations);
            stmt.execute(createDeploymentCalibrations);
            stmt.execute(createAppSettings);
            stmt.execute(createParameters);
            stmt.execute(createRanging);
            stmt.execute(createThresholds);
            stmt.execute(createParosCalibration);
            stmt.execute(createRegimes);

            checkAndCreateRegionTable();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * tstamp is the primary key, so SQLite rejects a second row with the same tstamp, even when
     * the deploymentID differs. offsetfromutc is nullable, and selectParameters keeps a NULL here
     * apart from 0.
     */
    @Override
    protected String createParametersTableString()
    {
        return "CREATE TABLE if not exists parameters (" +
                "deploymentID INTEGER NOT NULL," +
                "tstamp LONG PRIMARY KEY," +
                "temperature DOUBLE," +
                "conductivity DOUBLE," +
                "pressure DOUBLE," +
                "salinity DOUBLE," +
                "atmosphere DOUBLE," +
                "density DOUBLE," +
                "simpleDepth BOOLEAN," +
                "latitude DOUBLE," +
                "longitude DOUBLE," +
                "oxygenConcentrationUnit VARCHAR(50)," +
                "speedOfSoundType VARCHAR(50)," +
                "specCondCoeff DOUBLE," +
                "offsetfromutc DOUBLE )";
    }

    @Override
    public int insertChannel(Channel channel)
    {
        // The columns and values arrays are matched by position, so the two arrays must keep the
        // same order and length.
        String[] columns = {"shortName", "longName", "units", "longNamePlainText", "unitsPlainText", "isMeasured", "isDerived"};
        Object[] values = {
                channel.getShortName(),
                channel.getLongName(),
                channel.getUnits(),
                channel.getLongNamePlainText(),
                channel.getUnitsPlainText(),
                !channel.isDerived(),
                channel.isDerived()
        };
        // channelID is left out so that the INTEGER PRIMARY KEY is assigned by SQLite. The
        // returned value is whatever insertIntoTable yields.
        return this.insertIntoTable("channels", columns, values);
    }

    @Override
    public void insertParameters(int datasetId, Parameters parameters)
    {
        // datasetId is not written. The row is keyed by the manager's current deployment and the
        // time of the call, not by anything in parameters.
        String[] columns = {"deploymentID", "tstamp", "temperature", "conductivity", "pressure", "salinity", "atmosphere", "density",
                "simpleDepth", "latitude", "longitude", "oxygenConcentrationUnit", "speedOfSoundType", "specCondCoeff", "offsetfromutc"};
        Object[] values = {
                this.getDeploymentID(),
                epochToLogger(System.currentTimeMillis()),
                parameters.getTemperature(),
                parameters.getConductivity(),
                parameters.getPressure(),
                parameters.getSalinity(),
                parameters.getAtmosphere(),
                parameters.getDensity(),
                parameters.getSimpleDepth(),
                parameters.getLatitude(),
                parameters.getLongitude(),
                parameters.getOxygenConcentrationUnit(),
                parameters.getSpeedOfSoundType(),
                parameters.getSpecificConductivityCoefficient(),
                parameters.getOffsetFromUTC()

        };

        // The return value of insertIntoTable is discarded here.
        this.insertIntoTable("parameters", columns, values);
    }

    @Override
    public List<Channel> selectInstrumentChannels(int datasetId, int instrumentId, int serialID)
    {
        List<Channel> channels = new ArrayList<>();
        // Filters on serialID only; datasetId and instrumentId are used only if the query fails
        // and the parent method is called. Rows come back in channelOrder, so the list follows the
        // instrument's channel order.
        try (Connection connection = this.getConnection();
             PreparedStatement prepStatement = connection.prepareStatement(
                     "SELECT instrumentChannels.channelID, instrumentChannels.channelOrder, channels.shortName ,channels.longName, channels.units," +
                             "channels.longNamePlainText, channels.unitsPlainText, channels.isMeasured, channels.isDerived, instrumentChannels.channelStatus " +
                             "FROM instrumentChannels JOIN channels ON instrumentChannels.channelID = channels.channelID " +
                             "WHERE instrumentChannels.serialID = ? " +
                             "ORDER BY instrumentChannels.channelOrder")) {
            prepStatement.setInt(1, serialID);
            try (ResultSet rs = prepStatement.executeQuery()) {
                // Columns are read by position, so the getX indices must stay aligned with the
                // SELECT list. Position 8, isMeasured, is selected but not read.
                while (rs.next()) {
                    int channelID = rs.getInt(1);
                    int channelOrder = rs.getInt(2);
                    String shortName = rs.getString(3);
                    String longName = rs.getString(4);
                    String units = rs.getString(5);
                    String longNamePlainText = rs.getString(6);
                    String unitsPlainText = rs.getString(7);
                    // getBoolean returns false for a NULL column, so a channel with no stored
                    // isDerived value is built as not derived.
                    Boolean isDerived = rs.getBoolean(9);
                    int channelStatus = rs.getInt(10);
                    Channel newChannel = new ChannelBuilder()
                            .withId(channelID)
                            .withOrder(channelOrder)
                            .withSerialId(serialID)
                            .withShortName(shortName)
                            .withLongName(longName)
                            .withUnits(units)
                            .withLongNamePlainText(longNamePlainText)
                            .withUnitsPlainText(unitsPlainText)
                            .withDerived(isDerived)
                            .withStatus(channelStatus)
                            .build();
                    channels.add(newChannel);
                }
                // Returns an empty list when the serial has no channels; only an SQLException
                // triggers the fallback.
                return channels;
            }
        } catch (SQLException e) {
            // An error such as a channels table without the isDerived columns makes the method
            // fall back to the parent's query, discarding any rows read so far.
            return super.selectInstrumentChannels(datasetId, instrumentId, serialID);
        }
    }

    @Override
    public Parameters selectParameters()
    {
        // Stays null when the current deployment has no parameters row.
        Parameters parameters = null;
        try (Connection connection = this.getConnection();
             PreparedStatement prepStatement = connection.prepareStatement("SELECT * FROM parameters WHERE deploymentID = ? ORDER BY tstamp DESC")) {
            prepStatement.setInt(1, getDeploymentID());
            try (ResultSet rs = prepStatement.executeQuery()) {
                if (rs.next()) {
                    parameters = new Parameters();
                    // getDouble and getBoolean return 0.0 and false for NULL, so missing values in
                    // these columns cannot be told apart from real zeros.
                    parameters.setAtmosphere(rs.getDouble("atmosphere"));
                    parameters.setConductivity(rs.getDouble("conductivity"));
                    parameters.setPressure(rs.getDouble("pressure"));
                    parameters.setDensity(rs.getDouble("density"));
                    parameters.setLatitude(rs.getDouble("latitude"));
                    parameters.setLongitude(rs.getDouble("longitude"));
                    parameters.setOxygenConcentrationUnit(rs.getString("oxygenConcentrationUnit"));
                    parameters.setSalinity(rs.getDouble("salinity"));
                    parameters.setSimpleDepth(rs.getBoolean("simpleDepth"));
                    parameters.setSpeedOfSoundType(rs.getString("speedOfSoundType"));
                    parameters.setTemperature(rs.getDouble("temperature"));
                    parameters.setSpecificConductivityCoefficient(rs.getDouble("specCondCoeff"));

                    // wasNull refers to the column read last, so this check must come right after
                    // reading offsetfromutc. For example, a stored NULL reads as 0.0 and is then
                    // replaced by null, while a stored 0.0 stays 0.0.
                    double offsetFromUTC = rs.getDouble("offsetfromutc");
                    parameters.setOffsetFromUTC(offsetFromUTC);
                    if (rs.wasNull()) {
                        parameters.setOffsetFromUTC(null);
                    }
                }
            }
            // Runs inside the try block, so it is also called with null when no row was found. An
            // SQLException it throws sends the method to the parent's fallback as well.
            augmentParametersWithUTCDelta(parameters);
        } catch (SQLException se) {
            LOG.warn(se.getMessage());
            // The failure is logged only as a message, without the stack trace. The parent's
            // result replaces any partly filled object built above.
            parameters = super.selectParameters();
        }
        return parameters;
    }
}
