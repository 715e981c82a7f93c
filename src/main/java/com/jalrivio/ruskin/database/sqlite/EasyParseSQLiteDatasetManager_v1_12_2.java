/*
 * Stores and reads instrument, channel, sensor, ranging, calibration and deployment data in an
 * SQLite file for schema 1.12.2, overriding the table layouts and row mapping of the 1.12.0
 * manager it extends. Most methods first resolve the database instrumentID by looking up the
 * instrument's serial number through selectInstrument, which caches the id in a shared field;
 * every later insert or query then keys its rows by that cached id. Calibrations are stored as
 * variable-width rows whose coefficient columns are numbered, and they are read back by probing
 * those numbered columns until one is null or absent. Several methods fall back to the parent's
 * behaviour when a query fails or a column is missing.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.RangingInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * EasyParse dataset manager for database version 1.12.2.
 */
public class EasyParseSQLiteDatasetManager_v1_12_2 extends EasyParseSQLiteDatasetManager_v1_12_0 {

    private static final Logger LOG = Logger.getLogger(EasyParseSQLiteDatasetManager_v1_12_2.class);

    /**
     * Cached database id of the current instrument, null until selectInstrument finds a row for a
     * serial number; once set it is never cleared here, so it takes precedence over the
     * instrumentId arguments passed to the insert methods.
     */
    protected Integer instrumentID = null;
    
    protected EasyParseSQLiteDatasetManager_v1_12_2(){
        super();
    }

    @Override
    protected String createCalibrationsTableString() {
        // Fixed coefficient columns bound the row: up to nine core coefficients (c0 to c8), eleven
        // correction coefficients (x0 to x10) and four correction channels (n0 to n3);
        // insertCalibration names one column per array element, so a longer array names a column
        // the table lacks.
        return "CREATE TABLE if not exists calibrations ("
                + "calibrationID INTEGER PRIMARY KEY,"
                + "channelOrder INTEGER,"
                + "instrumentID INTEGER,"
                + "type TEXT,"
                + "tstamp long,"
                + "equation TEXT,"
                + "c0 DOUBLE,"
                + "c1 DOUBLE,"
                + "c2 DOUBLE,"
                + "c3 DOUBLE,"
                + "c4 DOUBLE,"
                + "c5 DOUBLE,"
                + "c6 DOUBLE,"
                + "c7 DOUBLE,"
                + "c8 DOUBLE,"
                + "x0 DOUBLE,"
                + "x1 DOUBLE,"
                + "x2 DOUBLE,"
                + "x3 DOUBLE,"
                + "x4 DOUBLE,"
                + "x5 DOUBLE,"
                + "x6 DOUBLE,"
                + "x7 DOUBLE,"
                + "x8 DOUBLE,"
                + "x9 DOUBLE,"
                + "x10 DOUBLE,"
                + "n0 INTEGER,"
                + "n1 INTEGER,"
                + "n2 INTEGER,"
                + "n3 INTEGER "
                + ")";
    }

    @Override
    protected String createDatasetsTableString() {
        return "CREATE TABLE if not exists datasets ("
                + "datasetID INTEGER PRIMARY KEY,"
                + "name VARCHAR(512) "
                + ")";
    }

    @Override
    protected String createDeploymentsTableString() {
        return "CREATE TABLE if not exists deployments ("
                + "deploymentID INTEGER PRIMARY KEY,"
                + "instrumentID INTEGER,"
                + "comment TEXT,"
                + "loggerStatus TEXT,"
                + "loggerTimeDrift long,"
                + "timeOfDownload long,"
                + "name TEXT,"
                + "sampleSize INTEGER"
                + ")";
    }

    @Override
    protected String createInstrumentChannelsTableString() {
        // The key includes channelOrder, so one channel id may be recorded at several positions
        // for the same instrument.
        return "CREATE TABLE if not exists instrumentChannels ("
                + "instrumentID INTEGER,"
                + "channelID INTEGER,"
                + "channelOrder INTEGER,"
                + "channelStatus INTEGER,"
                + "PRIMARY KEY (instrumentID, channelID, channelOrder)"
                + ")";
    }

    @Override
    protected String createInstrumentSensorsTableString() {
        return "CREATE TABLE if not exists instrumentSensors ("
                + "instrumentID INTEGER,"
                + "sensorID INTEGER,"
                + "serialID INTEGER,"
                + "channelOrder INTEGER,"
                + "PRIMARY KEY (instrumentID, sensorID)"
                + ")";
    }

    @Override
    protected String createInstrumentsTableString() {
        // model is the only NOT NULL column, so an instrument row needs a model; the instrumentID
        // primary key is supplied explicitly by insertInstrument.
        return "CREATE TABLE if not exists instruments ("
                + "instrumentID INTEGER PRIMARY KEY,"
                + "serialID INTEGER,"
                + "model TEXT NOT NULL,"
                + "firmwareVersion TEXT,"
                + "firmwareType INTEGER"
                + ")";
    }

    @Override
    protected String createRangingTableString() {
        // Keyed like instrumentChannels, so each channel position of an instrument holds at most
        // one ranging row.
        return "CREATE TABLE if not exists ranging ("
                + "instrumentID INTEGER,"
                + "channelID INTEGER,"
                + "channelOrder INTEGER,"
                + "mode VARCHAR(512),"
                + "gain FLOAT,"
                + "availableGains VARCHAR(512),"
                + "PRIMARY KEY (instrumentID, channelID, channelOrder)"
                + ")";
    }

    /**
     * Inserts one calibration row and returns its new calibrationID, or -1 if the insert or the id
     * lookup fails. The row is stored under the cached instrumentID, or under the instrumentId
     * argument when no instrument was found.
     */
    @Override
    public int insertCalibration(int instrumentId, Calibration calibration) {
        // Resolving the instrument first fills the cached instrumentID, which then decides the
        // instrumentID written below.
        if (instrumentID == null) {
            selectInstrument(calibration.getSerialID());
        }

        int calibrationID = -1;
        int index;
        int numberOfCoefficients = 0;
        CorrectionCalibration correction = calibration.getCorrectionCalibration();
        // The column list and the placeholder list are built in the same order and from the same
        // array lengths, so column names and bound values stay aligned.
        StringBuilder query = new StringBuilder("INSERT INTO calibrations("
                + "channelOrder, instrumentID, type, tstamp, equation"
        );
        // For example three core coefficients, two correction coefficients and one correction
        // channel add columns c0, c1, c2, x0, x1, n0, giving five fixed plus six extra
        // placeholders, eleven in total.
        for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
            numberOfCoefficients++;
            query.append(",").append("c").append(i);
        }
        if (correction != null) {
            for (int i = 0; i < correction.getCorrectionCoefficients().length; i++) {
                numberOfCoefficients++;
                query.append(", ").append("x").append(i);
            }
            // Correction channels are optional even when a correction is present; a null array
            // adds no n columns.
            if (correction.getCorrectionChannels() != null) {
                for (int i = 0; i < correction.getCorrectionChannels().length; i++) {
                    numberOfCoefficients++;
                    query.append(", ").append("n").append(i);
                }
            }
        }
        query.append(") VALUES(?, ?, ?, ?, ?");
        for (int i = 0; i < numberOfCoefficients; i++) {
            query.append(", ?");
        }
        query.append(")");
        index = 1;

        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(query.toString())) {
            // Parameters are bound strictly in the order the columns were appended, which the
            // index counter tracks from 1.
            statement.setInt(index++, calibration.getChannelOrder());
            statement.setInt(index++, instrumentID != null ? instrumentID : instrumentId);
            statement.setString(index++, calibration.getType());
            // The timestamp is converted from epoch to the logger's time base before storage;
            // selectCalibrations applies loggerToEpoch to reverse it.
            statement.setLong(index++, epochToLogger(calibration.getTstamp()));
            statement.setString(index++, calibration.getEquation());
            for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
                statement.setDouble(index++, calibration.getCoreCoefficients()[i]);
            }

            if (correction != null) {
                for (int i = 0; i < correction.getCorrectionCoefficients().length; i++) {
                    // NaN correction coefficients are stored as 0.0, so they read back as 0.0
                    // rather than as null.
                    statement.setDouble(index++, Double.isNaN(correction.getCorrectionCoefficients()[i]) ? 0.0 : correction.getCorrectionCoefficients()[i]);
                }
                if (correction.getCorrectionChannels() != null) {
                    for (int i = 0; i < correction.getCorrectionChannels().length; i++) {
                        statement.setInt(index++, correction.getCorrectionChannels()[i]);
                    }
                }
            }

            statement.executeUpdate();

            // last_insert_rowid is scoped to the connection, so it must run on the same connection
            // that did the insert to return this row's calibrationID.
            try (PreparedStatement lastInsertStatement = connection.prepareStatement("select last_insert_rowid();");) {
                try (ResultSet lastInsert = lastInsertStatement.executeQuery()) {
                    if (lastInsert.next()) {
                        calibrationID = lastInsert.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            // Any SQL failure, including a column beyond x10 or n3, is logged and leaves
            // calibrationID at -1.
            LOG.error(e.getMessage(), e);
        }

        return calibrationID;
    }

    @Override
    protected int insertInstrument(Instrument instrument) {
        String[] cols
                = new String[]{"instrumentID", "serialID", "model",
                    "firmwareVersion", "firmwareType"};
        // The instrumentID column is filled with the current deployment id rather than with an id
        // generated by the table.
        Object[] vals
                = new Object[]{getDeploymentID(), instrument.getSerial(),
                    instrument.getModel(), instrument.getFirmwareVersion(),
                    instrument.getFirmwareType()};
        return insertIntoTable("instruments", cols, vals);
    }

    @Override
    public int insertInstrumentChannel(int datasetId, int instrumentId, int moduleId, Channel channel) {
        if (instrumentID == null) {
            selectInstrument(channel.getSerialID());
        }

        String[] cols = new String[]{"instrumentID", "channelID",
            "channelOrder", "channelStatus"};
        // The cached id wins over the instrumentId argument; the argument is used only when no
        // instrument row matched the channel's serial.
        Object[] vals = new Object[]{instrumentID != null ? instrumentID : instrumentId,
            channel.getChannelID(), channel.getChannelOrder(),
            channel.getChannelStatus()};
        return insertIntoTable("instrumentChannels", cols, vals);
    }

    @Override
    public int insertInstrumentSensor(Sensor sensor) {
        if (instrumentID == null) {
            // The sensor's serial is a string and is parsed here as an integer, so a non-numeric
            // serial throws NumberFormatException before any insert.
            selectInstrument(Integer.parseInt(sensor.getSerial()));
        }

        String[] cols = new String[]{"instrumentID", "channelOrder", "serialID"};
        Object[] vals = new Object[]{instrumentID, sensor.getChannelOrder(), sensor.getSerial()};
        return insertIntoTable("instrumentSensors", cols, vals);
    }

    @Override
    public int insertRangingChannel(int datasetId, int instrumentId, int channelID, int channelOrder, String rangingMode, float gain, String availableGains) {
        String[] cols = new String[]{"instrumentID", "channelID",
            "channelOrder", "mode", "gain", "availableGains"};
        // Unlike the other inserts, this method does not look the instrument up first; it relies
        // on an id already cached or on the argument.
        Object[] vals = new Object[]{instrumentID != null ? instrumentID : instrumentId, channelID,
            channelOrder, rangingMode, gain, availableGains};
        return insertIntoTable("ranging", cols, vals);
    }

    @Override
    public List<Calibration> selectCalibrations(int serialID) {
        // Returns an empty list when no instrument matches the serial, since there is no id to
        // filter calibration rows by.
        if (instrumentID == null) {
            selectInstrument(serialID);
            if (instrumentID == null) {
                return Collections.emptyList();
            }
        }
        // An absent calibrations table also yields an empty list instead of a query error.
        if (!tableExists("calibrations")) {
            return Collections.emptyList();
        }
        List<Calibration> calibrations = new ArrayList<>();
        // These lists are reused for every row and cleared at the start of each one, so
        // coefficients never carry over between calibrations.
        ArrayList<Double> coefficientList = new ArrayList<>();
        ArrayList<Double> xCoefficientList = new ArrayList<>();
        ArrayList<Integer> nCoefficientList = new ArrayList<>();
        try {
            try (Connection connection = getConnection();
                    PreparedStatement statement = connection.prepareStatement("SELECT * FROM calibrations WHERE instrumentID = ?");) {
                statement.setInt(1, instrumentID);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        coefficientList.clear();
                        xCoefficientList.clear();
                        nCoefficientList.clear();
                        int index = 0;

                        int calibrationID = resultSet.getInt("calibrationID");

                        int channelOrder = resultSet.getInt("channelOrder");
                        String type = resultSet.getString("type");
                        long tstamp = loggerToEpoch(resultSet.getLong("tstamp"));
                        double coefficient;
                        try {
                            // Reads c0, c1, ... until a column is null or does not exist; with c0
                            // to c2 set and c3 null the loop collects three values, and if all
                            // nine are set the lookup of c9 throws and ends the loop.
                            coefficient = resultSet.getDouble("c" + index);
                            while (!resultSet.wasNull()) {
                                coefficientList.add(coefficient);
                                index++;
                                coefficient = resultSet.getDouble("c" + index);
                            }
                        } catch (SQLException e) {
                            // reading stops at the first missing column
                        }
                        double[] coefficients = coefficientList.stream().mapToDouble(Double::doubleValue).toArray();

                        String equation;
                        try {
                            // A schema without an equation column throws here, and the equation
                            // name is then chosen from the number of core coefficients read above.
                            equation = resultSet.getString("equation");
                        } catch (SQLException e) {
                            // older database, guess the equation name
                            switch (coefficientList.size()) {
                                // Two coefficients map to "lin", three to "qad", four to "cub";
                                // any other count, including zero, falls back to "lin".
                                case 2:
                                    equation = "lin";
                                    break;
                                case 3:
                                    equation = "qad";
                                    break;
                                case 4:
                                    equation = "cub";
                                    break;
                                default:
                                    equation = "lin";
                                    break;
                            }
                        }

                        // The same null-or-missing probing is repeated for the x and n columns,
                        // with the index reset before each pass.
                        index = 0;
                        double xCoefficient;
                        try {
                            xCoefficient = resultSet.getDouble("x" + index);
                            while (!resultSet.wasNull()) {
                                xCoefficientList.add(xCoefficient);
                                index++;
                                xCoefficient = resultSet.getDouble("x" + index);
                            }
                        } catch (SQLException e) {
                            // reading stops at the first missing column
                        }
                        double[] xCoefficients = xCoefficientList.stream().mapToDouble(Double::doubleValue).toArray();

                        index = 0;
                        int nCoefficient;
                        try {
                            nCoefficient = resultSet.getInt("n" + index);
                            while (!resultSet.wasNull()) {
                                nCoefficientList.add(nCoefficient);
                                index++;
                                nCoefficient = resultSet.getInt("n" + index);
                            }
                        } catch (SQLException e) {
                            // reading stops at the first missing column
                        }
                        int[] nCoefficients = nCoefficientList.stream().mapToInt(Integer::intValue).toArray();

                        // The calibration is tagged with the serialID argument, not with the
                        // database instrumentID used in the query.
                        Calibration newCalibration = new Calibration(calibrationID, channelOrder, serialID, type, tstamp, coefficients, equation);
                        // A correction is attached only when at least one x or n value was read,
                        // so rows with all correction columns null come back without one.
                        if (xCoefficients.length != 0 || nCoefficients.length != 0) {
                            CorrectionCalibration corCalibration = new CorrectionCalibration(calibrationID, xCoefficients, nCoefficients, equation);
                            newCalibration.setCorrectionCalibration(corCalibration);
                        }

                        calibrations.add(newCalibration);
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return calibrations;
    }

    @Override
    public List<Channel> selectInstrumentChannels(int datasetId, int instrumentId, int serialID) {
        // The joined query below needs the plain-text name and unit columns; databases without
        // longNamePlainText go straight to the parent's query.
        if (tableHasColumn("channels", "longNamePlainText")) {
            if (instrumentID == null) {
                selectInstrument(serialID);
            }
            List<Channel> channels = new ArrayList<>();
            try (Connection connection = getConnection();
                    PreparedStatement statement = connection.prepareStatement(
                            "SELECT instrumentChannels.channelID, instrumentChannels.channelOrder,\n"
                            + "    channels.shortName, channels.longName, channels.units, channels.longNamePlainText,\n"
                            + "    channels.unitsPlainText, channels.isMeasured, channels.isDerived,\n"
                            + "    instrumentChannels.channelStatus\n"
                            + "FROM instrumentChannels JOIN channels\n"
                            + "    ON instrumentChannels.channelID = channels.channelID\n"
                            + "WHERE instrumentChannels.instrumentID = ? ORDER BY instrumentChannels.channelOrder\n");) {
                // Rows are filtered by the cached instrumentID and returned in channelOrder order.
                statement.setInt(1, instrumentID);

                try (ResultSet resultSet = statement.executeQuery();) {
                    while (resultSet.next()) {
                        // Values are read by result position, so the select list and these indexes
                        // must change together; position 9 is isDerived and 10 is channelStatus.
                        channels.add(new ChannelBuilder()
                                .withId(resultSet.getInt(1))
                                .withOrder(resultSet.getInt(2))
                                .withShortName(resultSet.getString(3))
                                .withLongName(resultSet.getString(4))
                                .withUnits(resultSet.getString(5))
                                .withLongNamePlainText(resultSet.getString(6))
                                .withUnitsPlainText(resultSet.getString(7))
                                .withDerived(resultSet.getBoolean(9))
                                .withStatus(resultSet.getInt(10))
                                .build());
                    }

                }
            } catch (SQLException e) {
                // Any SQL failure here discards partial results and returns whatever the parent's
                // query produces instead.
                return super.selectInstrumentChannels(datasetId, instrumentId, serialID);
            }
            return channels;
        } else {
            // no plain-text columns, use the parent's query
            return super.selectInstrumentChannels(datasetId, instrumentId, serialID);
        }
    }

    @Override
    public Instrument selectInstrument(int serialId) {
        Instrument instrument = null;
        // Only the first row matching the serial is used, and finding it also sets the cached
        // instrumentID that every other method reads.
        try (Connection connection = getConnection();
                PreparedStatement statement
                = connection.prepareStatement(
                        "SELECT instrumentID, model, firmwareVersion "
                        + ", firmwareType "
                        + "FROM instruments WHERE serialID = ?")) {
            statement.setInt(1, serialId);
            try (ResultSet resultSet = statement.executeQuery();) {
                if (resultSet.next()) {
                    instrument = new Instrument();
                    instrument.setId(resultSet.getInt("instrumentID"));
                    instrumentID = instrument.getId();
                    instrument.setSerial(serialId);
                    instrument.setModel(resultSet.getString("model"));
                    // The stored version is read as a number and formatted with three decimals
                    // under Locale.ROOT so the separator is always a dot; a stored 1.1 becomes
                    // "1.100".
                    instrument.setFirmwareVersion(FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", resultSet.getDouble("firmwareVersion"))));
                    instrument.setFirmwareType(resultSet.getInt("firmwareType"));
                }
            }
        } catch (SQLException e) {
            // On failure the error is logged and null is returned, leaving the cached instrumentID
            // unchanged.
            LOG.error(e.getMessage(), e);
        }

        return instrument;
    }

    @Override
    public List<RangingInfo> selectRangingInformation(int serialId, int datasetId) {
        if (instrumentID == null) {
            selectInstrument(serialId);
        }
        List<RangingInfo> rangingInfo = new ArrayList<>();

        // Ranging rows are selected by instrumentID only; the datasetId argument plays no part in
        // the query.
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT channelOrder, mode, gain, availableGains FROM ranging WHERE instrumentID = ?");) {
            statement.setInt(1, instrumentID);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    int channelOrder = resultSet.getInt(1);
                    String mode = resultSet.getString(2);
                    // getFloat returns 0 for a null gain, so a missing gain arrives as 0.0 rather
                    // than null.
                    Float gain = resultSet.getFloat(3);
                    String availableGains = resultSet.getString(4);

                    RangingInfo newRangingInfo = new RangingInfo(channelOrder, mode, gain, availableGains);
                    rangingInfo.add(newRangingInfo);
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return rangingInfo;
    }

    @Override
    public int updateDeployment(Deployment deployment) {
        if (instrumentID == null) {
            selectInstrument(deployment.getInstrumentSerial());
        }
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("UPDATE DEPLOYMENTS SET instrumentID = ?, timeOfDownload = ? WHERE deploymentID = ? ");) {
            statement.setInt(1, instrumentID);
            statement.setLong(2, deployment.getTimeOfDownload());
            statement.setInt(3, getDeploymentID());
            statement.executeUpdate();
        } catch (SQLException e) {
            // A failing update hands the whole deployment to the parent's implementation, whose
            // return value is passed through.
            return super.updateDeployment(deployment);
        }
        // On success the current deployment id is returned as the updated row's id.
        return getDeploymentID();
    }

}
