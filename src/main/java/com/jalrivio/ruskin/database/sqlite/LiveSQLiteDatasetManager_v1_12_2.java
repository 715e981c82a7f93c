/*
 * Stores and reads one logger dataset in SQLite. It defines the table layouts, inserts rows for
 * instruments, channels, sensors, calibrations and ranging, and runs queries and batched updates
 * on sample data. Most per-instrument methods share the cached instrumentID field: when it is
 * still null they call selectInstrument with a serial, which fills the field as a side effect on a
 * match, and then they bind that cached value. Timestamps pass through epochToLogger on the way
 * into the database and loggerToEpoch on the way out. Most SQL failures are caught and logged,
 * leaving -1, null, empty or partial results instead of exceptions.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.RangingInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Every create*TableString override below returns a CREATE TABLE if not exists statement. Running
 * one against a file that already has that table leaves the existing table unchanged, even if its
 * columns differ from the ones listed here.
 */
public class LiveSQLiteDatasetManager_v1_12_2 extends LiveSQLiteDatasetManager_v1_12_0 {

    private static final Logger LOG = Logger.getLogger(LiveSQLiteDatasetManager_v1_12_2.class);

    /**
     * Database key of the instrument row, set only by selectInstrument when a serial matches and
     * never reset to null in this class. Callers check only for null, so once it is set they skip
     * the lookup and keep binding this value whatever serial they are given.
     */
    protected Integer instrumentID = null;

    /**
     * Leaves the inherited version field untouched, and instrumentID stays null.
     */
    protected LiveSQLiteDatasetManager_v1_12_2() {

    }

    /**
     * Records the schema version on the inherited version field. Nothing else is set up, and
     * instrumentID stays null until the first lookup.
     */
    public LiveSQLiteDatasetManager_v1_12_2(DBVersion dbVersion) {
        this.version = dbVersion;
    }


    /**
     * Calibration rows hold up to nine core coefficients (c0 to c8), eleven correction
     * coefficients (x0 to x10) and four correction channels (n0 to n3). insertCalibration names
     * columns by array index, so these counts bound the array lengths it can store. tstamp holds
     * logger time, not epoch time.
     */
    @Override
    protected String createCalibrationsTableString() {
        return new StringBuilder()
            .append("CREATE TABLE if not exists calibrations (")
            .append("calibrationID INTEGER PRIMARY KEY,")
            .append("channelOrder INTEGER,")
            .append("instrumentID INTEGER,")
            .append("type TEXT,")
            .append("tstamp long,")
            .append("equation TEXT,")
            .append("c0 DOUBLE,")
            .append("c1 DOUBLE,")
            .append("c2 DOUBLE,")
            .append("c3 DOUBLE,")
            .append("c4 DOUBLE,")
            .append("c5 DOUBLE,")
            .append("c6 DOUBLE,")
            .append("c7 DOUBLE,")
            .append("c8 DOUBLE,")
            .append("x0 DOUBLE,")
            .append("x1 DOUBLE,")
            .append("x2 DOUBLE,")
            .append("x3 DOUBLE,")
            .append("x4 DOUBLE,")
            .append("x5 DOUBLE,")
            .append("x6 DOUBLE,")
            .append("x7 DOUBLE,")
            .append("x8 DOUBLE,")
            .append("x9 DOUBLE,")
            .append("x10 DOUBLE,")
            .append("n0 INTEGER,")
            .append("n1 INTEGER,")
            .append("n2 INTEGER,")
            .append("n3 INTEGER )")
            .toString();
    }

    /**
     * isMeasured and isDerived are stored side by side. insertChannel writes isMeasured as the
     * negation of isDerived.
     */
    @Override
    protected String createChannelsTableString() {
        return new StringBuilder().append("CREATE TABLE if not exists channels (")
            .append("channelID INTEGER PRIMARY KEY,")
            .append("shortName TEXT NOT NULL,")
            .append("longName TEXT NOT NULL,")
            .append("units TEXT,")
            .append("longNamePlainText TEXT NOT NULL,")
            .append("unitsPlainText TEXT,")
            .append("isMeasured BOOLEAN,")
            .append("isDerived BOOLEAN)").toString();
    }

    /**
     * The name column is declared VARCHAR(512), but SQLite does not enforce declared lengths.
     */
    @Override
    protected String createDatasetsTableString() {
        return "CREATE TABLE if not exists datasets (datasetID INTEGER PRIMARY KEY, name VARCHAR(512))";
    }

    /**
     * A deployment refers to its instrument through instrumentID, which updateDeployment fills
     * from the cached field and selectDeploymentAndInstrument joins on. loggerTimeDrift and
     * timeOfDownload are declared long.
     */
    @Override
    protected String createDeploymentsTableString() {
        return new StringBuilder()
            .append("CREATE TABLE if not exists deployments (")
            .append("deploymentID INTEGER PRIMARY KEY,")
            .append("instrumentID INTEGER,")
            .append("comment TEXT,")
            .append("loggerStatus TEXT,")
            .append("loggerTimeDrift long,")
            .append("timeOfDownload long,")
            .append("name TEXT,")
            .append("sampleSize INTEGER)")
            .toString();
    }

    /**
     * The composite key lets one channel appear more than once for an instrument, as long as each
     * occurrence has a different channelOrder.
     */
    @Override
    protected String createInstrumentChannelsTableString() {
        return new StringBuilder().append("CREATE TABLE if not exists instrumentChannels (")
            .append("instrumentID INTEGER,")
            .append("channelID INTEGER,")
            .append("channelOrder INTEGER,")
            .append("channelStatus INTEGER,")
            .append("PRIMARY KEY (instrumentID, channelID, channelOrder))").toString();
    }

    @Override
    protected String createInstrumentSensorsTableString() {
        return new StringBuilder().append("CREATE TABLE if not exists instrumentSensors (")
            .append("instrumentID INTEGER,")
            .append("sensorID INTEGER,")
            .append("serialID INTEGER,")
            .append("channelOrder INTEGER,")
            .append("PRIMARY KEY (instrumentID, sensorID))").toString();
    }

    /**
     * firmwareVersion is declared TEXT, yet selectInstrument and selectDeploymentAndInstrument
     * read it with getDouble and reformat it to three decimals.
     */
    @Override
    protected String createInstrumentsTableString() {
        return new StringBuilder().append("CREATE TABLE if not exists instruments (").append(
            "instrumentID INTEGER PRIMARY KEY,").append("serialID INTEGER,").append(
            "model TEXT NOT NULL,").append("firmwareVersion TEXT,")
            .append("firmwareType INTEGER)").toString();
    }

    /**
     * Ranging rows use the same key shape as instrumentChannels: one row per instrument, channel
     * and channel order. gain is a float and availableGains is free text.
     */
    @Override
    protected String createRangingTableString() {
        return new StringBuilder()
            .append("CREATE TABLE if not exists ranging (")
            .append("instrumentID INTEGER,")
            .append("channelID INTEGER,")
            .append("channelOrder INTEGER,")
            .append("mode VARCHAR(512),")
            .append("gain FLOAT,")
            .append("availableGains VARCHAR(512),")
            .append("PRIMARY KEY (instrumentID, channelID, channelOrder))")
            .toString();
    }

    /**
     * Add the Calibration data to the calibrations table of the dataset.
     *
     * @param instrumentId
     * @param calibration
     * @return the id of the new calibration row, or -1 on failure.
     */
    @Override
    public int insertCalibration(int instrumentId, Calibration calibration) {

        // If instrument not assigned yet, search.
        if (instrumentID == null) {
            // Looks up the instrument by the calibration's serial to fill instrumentID. The
            // instrumentId parameter is used for the row only when none was found.
            selectInstrument(calibration.getSerialID());
        }

        // The statement is assembled in pieces: five fixed columns, one c column per core
        // coefficient, then x and n columns when a correction exists, with the parenthesis closing
        // after the last column. For two core coefficients and a correction with one x coefficient
        // and no channels this gives ...equation,c0,c1,x0)VALUES(?, ?, ?, ?, ?,?, ?, ?), which is
        // eight placeholders for eight columns.
        StringBuilder query = new StringBuilder(
            "INSERT INTO calibrations(channelOrder, instrumentID, type, tstamp, equation,");
        // Stays -1 unless both the insert and the rowid query succeed.
        int calibrationID = -1;
        // Counts every c, x and n column named, so the VALUES clause gets exactly that many
        // placeholders after the five fixed ones.
        int numberOfCoefficients = 0;

        CorrectionCalibration correction = calibration.getCorrectionCalibration();
        for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
            query.append("c" + i);
            numberOfCoefficients++;
            // The list closes here only when no correction columns follow. Otherwise a comma
            // leaves room for the x and n columns.
            if ((i + 1 >= calibration.getCoreCoefficients().length) && (correction == null
                    || (correction.getCorrectionCoefficients().length == 0 && (correction.getCorrectionChannels() == null
                    || correction.getCorrectionChannels().length == 0)))) {
                query.append(")");
            } else {
                query.append(",");
            }
        }
        // x columns are written even when a correction has no channels. The n loop is skipped
        // entirely when the channel array is null.
        if (correction != null) {

            for (int i = 0; i < correction.getCorrectionCoefficients().length; i++) {
                numberOfCoefficients++;
                query.append("x" + i);
                // The x list closes only when no n columns will follow it.
                if (i + 1 >= correction.getCorrectionCoefficients().length && (correction.getCorrectionChannels() == null
                        || correction.getCorrectionChannels().length == 0)) {
                    query.append(")");
                } else {
                    query.append(",");
                }
            }

            if (correction.getCorrectionChannels() != null) {
                for (int i = 0; i < correction.getCorrectionChannels().length; i++) {
                    numberOfCoefficients++;
                    query.append("n" + i);

                    // The last n column always closes the list, since nothing is appended after
                    // the channels.
                    if (i + 1 >= correction.getCorrectionChannels().length) {
                        query.append(")");
                    } else {
                        query.append(",");
                    }
                }
            }
        }

        // No space precedes VALUES. The closing parenthesis of the column list separates the two
        // tokens, which SQLite accepts.
        query.append("VALUES(?, ?, ?, ?, ?,");

        for (int i = 0; i < numberOfCoefficients; i++) {
            query.append("?");
            if (i + 1 >= numberOfCoefficients) {
                query.append(")");
            } else {
                query.append(", ");
            }
        }

        // Placeholders are bound in the order the columns were appended: index runs 1 to 5 for the
        // fixed columns, then through c, x and n in turn. The two must stay in step or values land
        // in the wrong columns.
        int index = 1;
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement setStmt = conn.prepareStatement(query.toString())) {
                setStmt.setInt(index++, calibration.getChannelOrder());
                // Prefers the cached database key. The instrumentId argument is written only when
                // the lookup found no instrument.
                setStmt.setInt(index++, instrumentID != null ? instrumentID : instrumentId);
                setStmt.setString(index++, calibration.getType());
                // Stored in logger time; selectCalibrations converts it back with loggerToEpoch.
                setStmt.setLong(index++, epochToLogger(calibration.getTstamp()));
                setStmt.setString(index++, calibration.getEquation());
                for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
                    setStmt.setDouble(index++, calibration.getCoreCoefficients()[i]);
                }
                if (correction != null) {
                    for (int i = 0; i < correction.getCorrectionCoefficients().length; i++) {
                        // A NaN correction coefficient is stored as 0, so reading the calibration
                        // back shows 0 where NaN was passed in.
                        setStmt.setDouble(index++,
                            Double.isNaN(correction.getCorrectionCoefficients()[i]) ? 0
                                : correction.getCorrectionCoefficients()[i]);
                    }

                    if (correction.getCorrectionChannels() != null) {
                        for (int i = 0; i < correction.getCorrectionChannels().length; i++) {
                            setStmt.setInt(index++, correction.getCorrectionChannels()[i]);
                        }
                    }
                }
                setStmt.executeUpdate();
                // In SQLite last_insert_rowid is scoped to a connection, so this query must run on
                // conn, the connection that did the insert, to return this row's id.
                try (PreparedStatement stmt = conn.prepareStatement("select last_insert_rowid();")) {
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            calibrationID = rs.getInt(1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // After a failure the initial -1 is returned.
            LOG.error(e.getMessage(), e);
        }
        return calibrationID;
    }

    /**
     * Override.  The channel table includes an isMeasured column, derived from isDerived.   We need to make sure
     * that the value for this is included in the SQL we generate.
     *
     * @param channel the channel to add.
     * @return the new row id.
     */
    @Override
    public int insertChannel(Channel channel) {

        // Columns and values are paired by position for insertIntoTable. A derived channel stores
        // isMeasured false and isDerived true, and a measured one the reverse.
        String[] columns = {"shortName", "longName", "units", "longNamePlainText",
            "unitsPlainText", "isMeasured", "isDerived"};
        Object[] values = {channel.getShortName(), channel.getLongName(), channel.getUnits(),
            channel.getLongNamePlainText(), channel.getUnitsPlainText(), !channel.isDerived(),
            channel.isDerived()};

        return insertIntoTable("channels", columns, values);
    }

    @Override
    protected int insertInstrument(Instrument instrument) {
        // The instrument's primary key is set to the current deployment id instead of being chosen
        // by SQLite. That gives one instrument row per deployment id, and a second insert under
        // the same deployment id would violate the key.
        String[] columns =
            {"instrumentID", "serialID", "model", "firmwareVersion", "firmwareType"};
        Object[] values =
            {getDeploymentID(), instrument.getSerial(), instrument.getModel(),
                instrument.getFirmwareVersion(), instrument.getFirmwareType()};

        return insertIntoTable("instruments", columns, values);
    }

    /**
     * Add a row to the instrument channel table.
     *
     * @param datasetId    The dataset this channel is part of.
     * @param instrumentId Instrument Channel belongs to.
     * @param moduleId     the module number.
     * @param channel      the channel to add.
     * @return the id of this channel.
     */
    @Override
    public int insertInstrumentChannel(int datasetId, int instrumentId, int moduleId, Channel channel) {

        // The instrumentId argument is written directly rather than the cached field, so the
        // caller must pass the key the instrument row actually received.
        String[] columns = {"instrumentID", "channelID", "channelOrder", "channelStatus"};
        Object[] values = {instrumentId, channel.getChannelID(), channel.getChannelOrder(),
            channel.getChannelStatus()};

        return insertIntoTable("instrumentChannels", columns, values);
    }

    /**
     * Add an entry to the InstrumentSensors table for this instrument.
     *
     * @param sensor
     * @return the id of this instrument sensor
     */
    @Override
    public int insertInstrumentSensor(Sensor sensor) {

        // If instrument not assigned yet, search.
        if (instrumentID == null) {
            // The serial is parsed as an int only for the lookup. A non-numeric serial throws
            // NumberFormatException before anything is inserted.
            selectInstrument(Integer.parseInt(sensor.getSerial()));
        }

        String[] columns = {"instrumentID", "channelOrder", "serialID"};
        // serialID receives the sensor's serial as returned by getSerial, not the parsed int used
        // for the lookup.
        Object[] values = {instrumentID, sensor.getChannelOrder(), sensor.getSerial()};

        return insertIntoTable("instrumentSensors", columns, values);
    }

    @Override
    public int insertRangingChannel(int datasetId, int instrumentId, int channelID, int channelOrder,
        String rangingMode, float gain, String availableGains) {

        String[] columns = {"instrumentID", "channelID", "channelOrder", "mode", "gain",
            "availableGains"};
        Object[] values = {instrumentId, channelID, channelOrder, rangingMode, gain,
            availableGains};

        return insertIntoTable("ranging", columns, values);
    }

    /**
     * Override
     *
     * @param serialID the serial ID of the instrument.
     * @return a list with all the calibration instances for the instrument
     */
    @Override
    public List<Calibration> selectCalibrations(int serialID) {

        // Make sure db id available for serial.
        if (instrumentID == null) {
            selectInstrument(serialID);
            // An unknown serial yields an empty list without running the calibrations query.
            if (instrumentID == null) {
                return new ArrayList<>();
            }
        }

        // The three buffers are reused for every row and cleared at the start of each one, so
        // their contents are copied into arrays before the next row overwrites them.
        List<Calibration> calibrations = new ArrayList<>();
        List<Double> coefficientList = new ArrayList<>();
        List<Double> xCoefficientList = new ArrayList<>();
        List<Integer> nCoefficientList = new ArrayList<>();
        int calibrationID;
        int channelOrder;
        String type;
        long tstamp;
        double[] coefficients;
        String equation;
        double[] xCoefficients;
        int[] nCoefficients;
        int index;

        try (Connection conn = this.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT * FROM calibrations WHERE instrumentID = ?")) {
            // Rows are matched on the cached database key, while each Calibration built below is
            // tagged with the serialID argument.
            stmt.setInt(1, this.instrumentID);
            try (ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    coefficientList.clear();
                    xCoefficientList.clear();
                    nCoefficientList.clear();

                    index = 0;
                    calibrationID = rs.getInt("calibrationID");
                    channelOrder = rs.getInt("channelOrder");
                    type = rs.getString("type");
                    tstamp = loggerToEpoch(rs.getLong("tstamp"));
                    // Read c0, c1, ... until a null or missing column is reached
                    try {
                        // getDouble returns 0 for SQL NULL and wasNull flags it, so the scan stops
                        // at the first NULL: a row with c0 and c1 set and c2 NULL yields two
                        // coefficients, even if c3 holds a value. Asking for c9 names a column the
                        // table lacks, which throws and ends the scan with the values read so far.
                        double value = rs.getDouble("c" + index);
                        while (!rs.wasNull()) {
                            coefficientList.add(value);
                            index++;
                            value = rs.getDouble("c" + index);
                        }
                    } catch (SQLException e) {
                    }

                    coefficients = coefficientList.stream().mapToDouble(d -> d).toArray();
                    try {
                        equation = rs.getString("equation");
                    } catch (SQLException e) {
                        // A missing equation column is inferred from the coefficient count: 2
                        // gives lin, 3 gives qad, 4 gives cub, and any other count gives lin.
                        switch (coefficientList.size()) {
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

                    index = 0;
                    try {
                        // x columns are scanned the same way, stopping at the first NULL or after
                        // x10.
                        double value = rs.getDouble("x" + index);
                        while (!rs.wasNull()) {
                            xCoefficientList.add(value);
                            index++;
                            value = rs.getDouble("x" + index);
                        }
                    } catch (SQLException e) {
                    }

                    xCoefficients = xCoefficientList.stream().mapToDouble(d -> d).toArray();

                    index = 0;
                    try {
                        // n columns are read as ints and scanned the same way, stopping at the
                        // first NULL or after n3.
                        int value = rs.getInt("n" + index);
                        while (!rs.wasNull()) {
                            nCoefficientList.add(value);
                            index++;
                            value = rs.getInt("n" + index);
                        }
                    } catch (SQLException e) {
                    }
                    nCoefficients = nCoefficientList.stream().mapToInt(i -> i).toArray();

                    Calibration newCalibration =
                        new Calibration(calibrationID, channelOrder, serialID, type, tstamp,
                            coefficients, equation);
                    // A correction is attached only when at least one x or n value was read, so a
                    // row whose correction columns are all NULL reads back without one. The
                    // correction reuses this row's calibrationID and equation.
                    if (xCoefficients.length != 0 || nCoefficients.length != 0) {
                        CorrectionCalibration corCalibration =
                            new CorrectionCalibration(calibrationID, xCoefficients, nCoefficients,
                                equation);
                        newCalibration.setCorrectionCalibration(corCalibration);
                    }

                    calibrations.add(newCalibration);
                }
            }
        } catch (SQLException e) {
            // Calibrations built before a failure are still returned.
            LOG.error(e.getMessage(), e);
        }

        return calibrations;
    }


    @Override
    public List<Channel> selectInstrumentChannels(int datasetId, int instrumentId, int serialID) {

        // Will be accessing by serial id so make sure available
        if (instrumentID == null) {
            selectInstrument(serialID);
        }

        List<Channel> channels = new ArrayList<>();


        try (Connection connection = getConnection()) {
            // Joins each instrumentChannels row to its channel definition, ordered by
            // channelOrder, and binds the cached instrumentID rather than the instrumentId
            // argument.
            try (PreparedStatement statement = connection.prepareStatement(
                "SELECT instrumentChannels.channelID, instrumentChannels.channelOrder," + "\n"
                    + "    channels.shortName, channels.longName, channels.units, channels.longNamePlainText,"
                    + "\n" + "    channels.unitsPlainText, channels.isMeasured, "
                    + "channels.isDerived," + "\n" + "    instrumentChannels.channelStatus"
                    + "\n" + "FROM instrumentChannels JOIN channels "
                    + "ON instrumentChannels.channelID = channels.channelID" + "\n"
                    + "WHERE instrumentChannels.instrumentID = ? " + "ORDER BY instrumentChannels.channelOrder"
                    + "\n")) {
                statement.setInt(1, instrumentID);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        // Columns are read by position: 1 channelID, 2 channelOrder, 3 to 7 names
                        // and units, 9 isDerived, 10 channelStatus. Position 8, isMeasured, is not
                        // passed to the builder, which receives only isDerived.
                        Channel channel = new ChannelBuilder().withId(rs.getInt(1))
                            .withOrder(rs.getInt(2)).withSerialId(serialID)
                            .withShortName(rs.getString(3)).withLongName(rs.getString(4))
                            .withUnits(rs.getString(5)).withLongNamePlainText(rs.getString(6))
                            .withUnitsPlainText(rs.getString(7)).withDerived(rs.getBoolean(9))
                            .withStatus(rs.getInt(10)).build();
                        channels.add(channel);
                    }
                }
            }
        } catch (SQLException e) {
            // Fall back to the parent class select instrument channels.
            channels = super.selectInstrumentChannels(datasetId, instrumentId, serialID);
        }

        return channels;
    }

    @Override
    public Deployment selectDeploymentAndInstrument(int datasetId) {
        // Stays null when no deployment matches the current deployment id or the query fails.
        Deployment deployment = null;

        try (Connection connection = this.getConnection()) {
            try (PreparedStatement prepStatement = connection.prepareStatement(
                "SELECT deployments.comment, deployments.timeOfDownload, instruments.serialID, instruments.model, "
                    + "instruments.firmwareVersion, instruments.firmwareType FROM instruments JOIN deployments ON "
                    + "deployments.instrumentID = instruments.instrumentID WHERE deployments.deploymentID = ?")) {
                // The deployment is selected by this manager's own deployment id.
                prepStatement.setInt(1, this.getDeploymentID());
                try (ResultSet rs = prepStatement.executeQuery()) {
                    if (rs.next()) {
                        deployment = new Deployment();
                        deployment.setComment(rs.getString(1));
                        deployment.setTimeOfDownload(rs.getLong(2));
                        deployment.setInstrumentSerial(rs.getInt(3));
                        deployment.setInstrumentModel(rs.getString(4));
                        // firmwareVersion is read as a double and printed with three decimals
                        // under Locale.ROOT, so a stored 1.1 becomes "1.100" with a dot separator
                        // whatever the default locale.
                        deployment.setInstrumentFirmwareVersion(
                            FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", rs.getDouble(5))));
                        deployment.setInstrumentFirmwareType(rs.getInt(6));
                        // The id is the same deployment id that was matched in the WHERE clause.
                        deployment.setId(this.getDeploymentID());
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return deployment;
    }

    /**
     * Get the id associated to the pre-existing instrument, based on serial number.
     */
    @Override
    public Instrument selectInstrument(int serialID) {
        // Returns null when no row has this serial or the query fails. On a match only the first
        // row returned is used.
        Instrument instrument = null;
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement
                ("SELECT instrumentID, serialID, model, firmwareVersion , firmwareType FROM instruments WHERE serialID = ?")) {
                stmt.setInt(1, serialID);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        instrument = new Instrument();
                        instrument.setId(rs.getInt("instrumentID"));
                        // Other methods rely on this side effect. The cached key is assigned only
                        // when a row matches, so a miss leaves instrumentID as it was.
                        this.instrumentID = instrument.getId();
                        instrument.setSerial(rs.getInt("serialID"));
                        instrument.setModel(rs.getString("model"));
                        instrument.setFirmwareVersion(
                            FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", rs.getDouble("firmwareVersion"))));
                        instrument.setFirmwareType(rs.getInt("firmwareType"));
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return instrument;
    }

    @Override
    public List<RangingInfo> selectRangingInformation(int serialId, int datasetId) {

        // Will be accessing by id so make sure available
        if (instrumentID == null) {
            selectInstrument(serialId);
        }

        List<RangingInfo> rangingInfo = new ArrayList<>();

        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT channelOrder, mode, gain, availableGains FROM ranging WHERE instrumentID = ?")) {
                // Bound to the cached key. The query has no ORDER BY, so rows come back in
                // whatever order SQLite produces.
                stmt.setInt(1, instrumentID);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        int channelOrder = rs.getInt(1);
                        String mode = rs.getString(2);
                        // A NULL gain reads as 0.0, because getFloat returns 0 for SQL NULL and
                        // wasNull is not checked.
                        Float gain = rs.getFloat(3);
                        String availableGains = rs.getString(4);
                        RangingInfo newRangingInfo =
                            new RangingInfo(channelOrder, mode, gain, availableGains);
                        rangingInfo.add(newRangingInfo);
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return rangingInfo;
    }


    /**
     * Method to pull back all of the samples stored in the database that are between the supplied start
     * and end times.
     *
     * @param recordedMeasuredChannelIndices the indices of the channel columns to read.
     * @param start                          the time (UTC standard) for the start of the period required.
     * @param end                            the time (UTC standard) for the supplied end time of interest.
     * @param numberOfSamples                the maximum number of sample to pull back.
     * @return the list of samples containing the data between the defined start and end times.
     */
    @Override
    public List<Sample> selectSampleData(Integer[] recordedMeasuredChannelIndices, long start, long end,
        int numberOfSamples) {
        // Column names are "channel" plus the index padded to at least two digits: 3 gives
        // channel03, 12 gives channel12 and 123 gives channel123.
        DecimalFormat twoPlaces = new DecimalFormat("00");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT tstamp,");

        // For indices {1, 12} the statement becomes SELECT tstamp, channel01, channel12 FROM data
        // WHERE tstamp BETWEEN a AND b AND datasetID = d ORDER BY tstamp limit n, with a and b in
        // logger time.
        for (int i = 0; i < recordedMeasuredChannelIndices.length; i++) {
            sql.append(" channel");
            sql.append(twoPlaces.format(recordedMeasuredChannelIndices[i]));
            if (i < recordedMeasuredChannelIndices.length - 1) {
                sql.append(",");
            }
        }

        // The bounds, dataset id and limit are appended as numbers, not bound as parameters.
        // BETWEEN includes both endpoints.
        sql.append(" FROM data WHERE tstamp BETWEEN ");
        sql.append(this.epochToLogger(start));
        sql.append(" AND ");
        sql.append(this.epochToLogger(end));
        sql.append(" AND datasetID = ");
        sql.append(this.getDatasetID());
        sql.append(" ORDER BY tstamp limit ");
        sql.append(numberOfSamples);

        List<Sample> samples = new ArrayList<>();
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement prepStatement = connection.prepareStatement(sql.toString())) {
                // The fetch size is a hint to the driver about how many rows to pull per round
                // trip.
                prepStatement.setFetchSize(1024);
                try (ResultSet rs = prepStatement.executeQuery()) {
                    while (rs.next()) {
                        long timestamp = this.loggerToEpoch(rs.getLong(1));
                        Sample newSample = new Sample(timestamp);
                        for (int i = 0; i < recordedMeasuredChannelIndices.length; i++) {
                            // Result column i + 2 follows tstamp in column 1, and the reading is
                            // stored under index i + 1. Readings are therefore numbered by their
                            // position in the requested array, not by channel number, and a NULL
                            // column becomes NaN.
                            double channel = rs.getDouble(i + 2);
                            channel = rs.wasNull() ? Double.NaN : channel;
                            newSample.setReading(i + 1, channel);
                        }
                        samples.add(newSample);
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return samples;
    }

    @Override
    public int updateDeployment(Deployment deployment) {

        // Fills the cached key from the deployment's serial when it is not set yet; the key is
        // bound with setInt below.
        if (instrumentID == null) {
            selectInstrument(deployment.getInstrumentSerial());
        }

        try (Connection conn = this.getConnection()) {
            try (PreparedStatement prepStatement = conn.prepareStatement(
                "UPDATE DEPLOYMENTS SET instrumentID = ?, timeOfDownload = ? WHERE deploymentID = ? ")) {
                prepStatement.setInt(1, instrumentID);
                // timeOfDownload is written without epochToLogger, and
                // selectDeploymentAndInstrument reads it back unconverted, so the two stay
                // consistent with each other.
                prepStatement.setLong(2, deployment.getTimeOfDownload());
                prepStatement.setInt(3, this.getDeploymentID());
                prepStatement.executeUpdate();
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        // The deployment id is returned whether or not the update succeeded.
        return this.getDeploymentID();
    }

    @Override
    public int updateSampleDataMap(List<Sample> samples, int[] channelIndices) {
        int count = 0;
        DecimalFormat twoPlaces = new DecimalFormat("00");
        StringBuilder query = new StringBuilder();
        query.append("UPDATE data SET ");

        // Parameters 1 to n hold the channel values in channelIndices order, n + 1 is the logger
        // timestamp and n + 2 the dataset id. For {2, 5} this gives SET channel02 = ?, channel05 =
        // ?, with tstamp bound at 3 and datasetID at 4.
        for (int i = 0; i < channelIndices.length; i++) {
            query.append(" channel");
            query.append(twoPlaces.format(channelIndices[i]));
            query.append(" = ?");
            if (i < channelIndices.length - 1) {
                query.append(",");
            }
        }

        query.append(" WHERE tstamp = ? and datasetID = ? ");

        try (Connection conn = this.getConnection()) {
            // All updates run inside one RskTransaction and are committed only after the whole
            // batch has executed.
            try (RskTransaction txn = new RskTransaction(conn)) {
                try (PreparedStatement insertReading = conn.prepareStatement(query.toString())) {
                    // A sample whose timestamp matches no row in this dataset updates nothing and
                    // raises no error.
                    for (Sample sample : samples) {
                        insertReading.setLong(channelIndices.length + 1,
                            epochToLogger(sample.getTimestamp()));
                        insertReading.setInt(channelIndices.length + 2, this.getDatasetID());
                        for (int i = 0; i < channelIndices.length; i++) {
                            // Each value is fetched from the sample by its channel index.
                            // selectSampleData, by contrast, stores readings by position.
                            insertReading.setDouble(i + 1, sample.getReading(channelIndices[i]));
                        }
                        insertReading.addBatch();
                        // count tracks samples added to the batch, not rows changed. It is still
                        // returned when executeBatch or commit then throws.
                        count++;
                    }
                    insertReading.executeBatch();
                    txn.commit();
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return count;
    }

    @Override
    public void updateThumnailSampleDataMap(List<Sample> samples, int[] channelIndices) {
        DecimalFormat twoPlaces = new DecimalFormat("00");
        StringBuilder query = new StringBuilder();
        query.append("UPDATE thumbnailData SET");

        // Builds the same SET list and parameter layout as updateSampleDataMap, against
        // thumbnailData instead of data.
        for (int i = 0; i < channelIndices.length; i++) {
            query.append(" channel");
            query.append(twoPlaces.format(channelIndices[i]));
            query.append(" = ?");
            if (i < channelIndices.length - 1) {
                query.append(",");
            }
        }

        query.append("WHERE tstamp = ? and datasetID = ?");

        try (Connection conn = this.getConnection()) {
            // Batched in one transaction like the data update, but no count is kept and failures
            // are only logged.
            try (RskTransaction txn = new RskTransaction(conn)) {
                try (PreparedStatement insertThumbnail = conn.prepareStatement(query.toString())) {
                    for (Sample sample : samples) {
                        insertThumbnail.setLong(channelIndices.length + 1, epochToLogger(sample.getTimestamp()));
                        insertThumbnail.setInt(channelIndices.length + 2, this.getDatasetID());
                        for (int i = 0; i < channelIndices.length; i++) {
                            insertThumbnail.setDouble(i + 1, sample.getReading(channelIndices[i]));
                        }
                        insertThumbnail.addBatch();
                    }
                    insertThumbnail.executeBatch();
                    txn.commit();
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }


}
