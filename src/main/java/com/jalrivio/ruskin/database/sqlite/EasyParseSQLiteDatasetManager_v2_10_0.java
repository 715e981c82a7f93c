/*
 * Extends the 1.13.8 dataset manager to read and write the 2.10.0 layout of an SQLite dataset
 * file. It adds download header and event blob tables, a valve table and a key/value coefficients
 * table, and redefines the instruments and calibrations tables. A calibration's scalar fields go
 * into calibrations, and its coefficient arrays go into coefficients as one row per value, keyed
 * by a prefix plus index. Reading reverses this: the rows are loaded into a sorted map, the naming
 * scheme is detected, and consecutive indices are collected. The inherited instrumentID field is
 * shared: selectInstrument sets it, and the calibration methods call selectInstrument first when
 * it is still null.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 *
 * Class to manage the SQL Lite database for New Dataset files. The Dataset
 * retrieves data for the SQL Lite Dataset file version 2.10.0.
 *
 *
 */
public class EasyParseSQLiteDatasetManager_v2_10_0 extends EasyParseSQLiteDatasetManager_v1_13_8 {

    private static final Logger LOG = Logger.getLogger(EasyParseSQLiteDatasetManager_v2_10_0.class);
    /**
     * Names every column created by createValveTableString but has no WHERE or ORDER BY, so
     * selectValve uses whichever row SQLite returns first.
     */
    private static final String VALVE_SELECT = "SELECT valveID, type, address, startAction, endAction, label, "
            + "firmwareVersion, firmwareType, scheduled, scheduleAtmosphereStart, "
            + "scheduleInterval, scheduleDuration, powerOnDelay, powerOffDelay "
            + "FROM valve";

    protected EasyParseSQLiteDatasetManager_v2_10_0() {
    }

    /**
     * Builds the parent schema first, then adds the four 2.10.0 tables in one batch. Because every
     * statement uses IF NOT EXISTS, running this on a file that already has the tables changes
     * nothing.
     */
    @Override
    protected void checkAndCreateSchema(int[] channelOrder) {
        super.checkAndCreateSchema(channelOrder);
        try (Connection connection = getConnection();
                RskTransaction txn = new RskTransaction(connection);
                Statement stmt = connection.createStatement();) {
            stmt.addBatch(createDownloadsHeaderTableString());
            stmt.addBatch(createDownloadsEventsTableString());
            stmt.addBatch(createValveTableString());
            stmt.addBatch(createCalibrationCoefficientsTableString());
            stmt.executeBatch();
            // The batch is committed only after all four CREATE statements have executed. Runtime
            // exceptions are rethrown, while checked failures are logged and swallowed, so the
            // caller is not told that the schema is incomplete.
            txn.commit();
        } catch (final RuntimeException rex) {
            throw rex;
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    protected String createCalibrationsTableString() {
        // Holds no coefficient columns; coefficients live in the coefficients table and are joined
        // through calibrationID. tstamp holds logger time, converted by epochToLogger on insert
        // and loggerToEpoch on read.
        return "CREATE TABLE if not exists calibrations ( calibrationID INTEGER PRIMARY KEY,channelOrder INTEGER,instrumentID INTEGER,type TEXT,tstamp long,equation TEXT)";
    }

    protected String createCalibrationCoefficientsTableString() {
        // The composite primary key allows each key, such as c0, only once per calibration, so
        // inserting the same key twice for one calibrationID fails.
        return "CREATE TABLE if not exists coefficients (calibrationID INTEGER NOT NULL,key TEXT,value TEXT,PRIMARY KEY (calibrationID, key) )";
    }

    protected String createDownloadsEventsTableString() {
        // Same layout as downloadsheader: each deployment's data is split into parts, and the pair
        // (deploymentID, part) is unique.
        return "CREATE TABLE IF NOT EXISTS downloadsevents ( deploymentID INTEGER NOT NULL, part INTEGER NOT NULL,offset INTEGER NOT NULL, data BLOB, PRIMARY KEY (deploymentID, part))";
    }

    protected String createDownloadsHeaderTableString() {
        return "CREATE TABLE IF NOT EXISTS downloadsheader ( deploymentID INTEGER NOT NULL, part INTEGER NOT NULL,offset INTEGER NOT NULL, data BLOB, PRIMARY KEY (deploymentID, part))";
    }

    @Override
    protected String createInstrumentsTableString() {
        // firmwareVersion is TEXT here, but selectInstrument reads it back with getDouble and
        // reformats it.
        return "CREATE TABLE if not exists instruments "
                + "( instrumentID INTEGER PRIMARY KEY, "
                + "serialID INTEGER,"
                + "model TEXT NOT NULL, "
                + "firmwareVersion TEXT, "
                + "firmwareType INTEGER, "
                + "partNumber TEXT)";
    }

    protected String createValveTableString() {
        return "CREATE TABLE IF NOT EXISTS valve "
                + "( valveID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type INTEGER,"
                + "address INTEGER, "
                + "startAction INTEGER, "
                + "endAction INTEGER, "
                + "label TEXT, "
                + "firmwareVersion TEXT, "
                + "firmwareType TEXT, "
                + "scheduled BOOLEAN, "
                + "scheduleAtmosphereStart BOOLEAN, "
                + "scheduleInterval INTEGER, "
                + "scheduleDuration INTEGER, "
                + "powerOnDelay INTEGER, "
                + "powerOffDelay INTEGER)";
    }

    @Override
    public int insertInstrument(Instrument instrument) {
        // The names are matched to values by position, so the two arrays must keep the same order
        // and length.
        String[] columnNames = new String[]{
            "instrumentID",
            "serialID",
            "model",
            "firmwareVersion",
            "firmwareType",
            "partNumber"
        };

        Object[] values = new Object[]{
            getDeploymentID(),
            instrument.getSerial(),
            instrument.getModel(),
            instrument.getFirmwareVersion(),
            instrument.getFirmwareType(),
            instrument.getPart()};

        return insertIntoTable("instruments", columnNames, values);
    }

    @Override
    public int insertValve(RSKValve valve) {

        // valveID is left out, so SQLite's AUTOINCREMENT assigns it.
        String[] columnNames = new String[]{
            "type",
            "address",
            "startAction",
            "endAction",
            "label",
            "firmwareVersion ",
            "firmwareType",
            "scheduled",
            "scheduleAtmosphereStart",
            "scheduleInterval",
            "scheduleDuration",
            "powerOnDelay",
            "powerOffDelay"};

        // Each value is bound to the column at the same index in columnNames; for example,
        // isScheduleEndabled fills scheduled.
        Object[] values = new Object[]{
            valve.getType(),
            valve.getAddress(),
            valve.getStartAction(),
            valve.getEndAction(),
            valve.getLabel(),
            valve.getFirmwareVersion(),
            valve.getFirmwareType(),
            valve.isScheduleEndabled(),
            valve.isScheduleStartWithAtmosphericMeasurement(),
            valve.getScheduleInterval(),
            valve.getScheduleDuration(),
            valve.getPowerOnDelay(),
            valve.getPowerOffDelay()
        };

        return insertIntoTable("valve", columnNames, values);
    }

    @Override
    public Instrument selectInstrument(int serialID) {
        // Only the first row with this serial is used; null is returned when none exists or the
        // query fails.
        String sql = "SELECT * FROM instruments WHERE serialID = ?";

        // Test for optional columns, which older schemas may lack
        boolean hasPartNumberColumn = tableHasColumn("instruments", "partNumber");
        boolean hasInstrumentIDColumn = tableHasColumn("instruments", "instrumentID");
        boolean hasFirmwareColumn = tableHasColumn("instruments", "firmwareVersion");

        Instrument instrument = null;

        try (final Connection connection = getConnection();
                final PreparedStatement preparedStatement = connection.prepareStatement(sql);
            ) {
            preparedStatement.setInt(1, serialID);
            try (final ResultSet rs = preparedStatement.executeQuery();){
                if (rs.next()) {
                    instrument = new Instrument();
                    if (hasInstrumentIDColumn) {
                        instrument.setId(rs.getInt("instrumentID"));
                        // Side effect: stores the id in the shared field that insertCalibration
                        // and selectCalibrations rely on. When the column is absent, the field is
                        // left unchanged.
                        instrumentID = instrument.getId();
                    }
                    instrument.setSerial(rs.getInt("serialID"));
                    instrument.setModel(rs.getString("model"));
                    // Locale.ROOT keeps a dot as the separator under any default locale. For
                    // example, a stored 1.05 becomes "1.050" before FirmwareVersion.of parses it,
                    // and a SQL NULL reads as 0 and becomes "0.000".
                    if (hasFirmwareColumn) {
                        // The stored firmware version is read as a number and formatted with three decimals
                        instrument.setFirmwareVersion(FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", rs.getDouble("firmwareVersion"))));
                        // firmwareType is read under the same column check as firmwareVersion, so
                        // a schema with a version column is assumed to have a type column too.
                        instrument.setFirmwareType(rs.getInt("firmwareType"));
                    }
                    if (hasPartNumberColumn) {
                        instrument.setPart(rs.getString("partNumber"));
                    }
                }
            }
        } catch (SQLException ex) {
            LOG.error("Failed to retrieve instrument: ", ex);
        }
        return instrument;
    }

    @Override
    public RSKValve selectValve() {
        // A file without a valve table yields the same result as an empty table or a failed query:
        // a valve constructed with false.
        if (!tableExists("valve")) {
            return new RSKValve(false);
        }

        try (final Connection connection = getConnection();
                final PreparedStatement preparedStatement = connection.prepareStatement(VALVE_SELECT);){
            try (final ResultSet rs = preparedStatement.executeQuery();) {
                if (rs.next()) {
                    RSKValve valve = new RSKValve(true);
                    valve.setDeviceType(rs.getInt("type"));
                    valve.setModuleAddress(rs.getInt("address"));
                    valve.setStartAction(rs.getInt("startAction"));
                    valve.setEndAction(rs.getInt("endAction"));
                    valve.setLabel(rs.getString("label"));
                    valve.setFirmwareVersion(rs.getString("firmwareVersion"));
                    valve.setFirmwareType(rs.getString("firmwareType"));
                    valve.setScheduleEndabled(rs.getBoolean("scheduled"));
                    valve.setScheduleStartWithAtmosphericMeasurement(rs.getBoolean("scheduleAtmosphereStart"));
                    // The interval and duration are read as long, while the power delays are read
                    // as int, matching the setters' parameter types.
                    valve.setScheduleInterval(rs.getLong("scheduleInterval"));
                    valve.setScheduleDuration(rs.getLong("scheduleDuration"));
                    valve.setPowerOnDelay(rs.getInt("powerOnDelay"));
                    valve.setPowerOffDelay(rs.getInt("powerOffDelay"));
                    return valve;
                }
            }
        } catch (SQLException ex) {
            // Logs only the message, without the stack trace, then falls through to the
            // false-flagged valve.
            LOG.error(ex.getMessage());
        }

        return new RSKValve(false);
    }

    @Override
    public int insertCalibration(int instrumentId, Calibration calibration) {
        // Check for the instrumentID, it is needed here
        if (instrumentID == null) {
            // The returned instrument is discarded; the call only fills the instrumentID field
            // when a row with the calibration's serial exists.
            selectInstrument(calibration.getSerialID());
        }

        int calibrationID = -1;
        final String sql = "INSERT INTO calibrations("
                + " channelOrder, "
                + "instrumentID, "
                + "type, "
                + "tstamp, "
                + "equation) VALUES(?, ?, ?, ?, ?)";
        try (final Connection connection = getConnection();
                final PreparedStatement pst = connection.prepareStatement(sql);) {
            pst.setInt(1, calibration.getChannelOrder());
            // If no instrument was found, instrumentID is still null and the given instrumentId
            // is stored instead.
            pst.setInt(2, instrumentID != null ? instrumentID : instrumentId);
            pst.setString(3, calibration.getType());
            // Converts from epoch time to the logger's time base; selectCalibrations applies
            // loggerToEpoch to reverse this.
            pst.setLong(4, epochToLogger(calibration.getTstamp()));
            pst.setString(5, calibration.getEquation());
            pst.executeUpdate();

            // SQLite's last_insert_rowid is per connection, so this must run on the same
            // connection as the INSERT above to return the new calibrationID.
            try (final PreparedStatement request = connection.prepareStatement("select last_insert_rowid();");
                    final ResultSet rs = request.executeQuery();) {
                if (rs.next()) {
                    calibrationID = rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        // Coefficients are written through their own connection and transaction after the
        // calibration row has been written. This call is reached even when calibrationID remained
        // -1.
        insertCoefficients(calibrationID, calibration);

        return calibrationID;
    }

    /**
     * Stores the core coefficients (c), correction coefficients (x) and
     * correction channel indices (n) of a calibration in one transaction.
     *
     * @param calibrationID
     * @param calibration
     */
    private void insertCoefficients(int calibrationID, Calibration calibration) {
        // Insert coefficients
        String sqlStatement = "INSERT INTO coefficients(calibrationID,key,value)VALUES(?, ?, ?)";
        try (final Connection connection = getConnection();
                RskTransaction txn = new RskTransaction(connection);
                final PreparedStatement prepStatement = connection.prepareStatement(sqlStatement);) {

            // Each counter numbers its own group from 0. For example, core {1.0, 2.5}, correction
            // {0.1} and channels {3} produce the rows c0=1.0, c1=2.5, x0=0.1 and n0=3.
            int c = 0;
            int x = 0;
            int n = 0;
            if (calibration.getCoreCoefficients() != null && calibration.getCoreCoefficients().length > 0) {
                for (Double coeff : calibration.getCoreCoefficients()) {
                    prepStatement.setInt(1, calibrationID);
                    prepStatement.setString(2, "c" + c++);
                    // Values are stored as text via toString. A null element would throw a
                    // NullPointerException, which is not caught here.
                    prepStatement.setString(3, coeff.toString());
                    prepStatement.addBatch();
                }
            }
            // With no correction calibration, only c keys are written, and selectCalibrations then
            // builds no CorrectionCalibration.
            if (calibration.getCorrectionCalibration() != null) {
                if (calibration.getCorrectionCalibration().getCorrectionCoefficients() != null && calibration.getCorrectionCalibration().getCorrectionCoefficients().length > 0) {
                    for (Double coeff : calibration.getCorrectionCalibration().getCorrectionCoefficients()) {
                        prepStatement.setInt(1, calibrationID);
                        prepStatement.setString(2, "x" + x++);
                        prepStatement.setString(3, coeff.toString());
                        prepStatement.addBatch();
                    }
                }
                if (calibration.getCorrectionCalibration().getCorrectionChannels() != null && calibration.getCorrectionCalibration().getCorrectionChannels().length > 0) {
                    for (Integer coeff : calibration.getCorrectionCalibration().getCorrectionChannels()) {
                        prepStatement.setInt(1, calibrationID);
                        prepStatement.setString(2, "n" + n++);
                        prepStatement.setString(3, coeff.toString());
                        prepStatement.addBatch();
                    }
                }
            }
            // If every group is null or empty, the batch is empty and no coefficient rows are
            // written.
            prepStatement.executeBatch();
            txn.commit();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public List<Calibration> selectCalibrations(int serialID) {
        List<Calibration> calibrations = new ArrayList<>();

        // Check for the instrumentID, it is needed here
        if (instrumentID == null) {
            // The result is ignored; only the instrumentID field it may set matters. If it stays
            // null, no instrument has this serial and an immutable empty list is returned.
            selectInstrument(serialID);
            if (instrumentID == null) {
                return Collections.emptyList();
            }
        }

        // Calibrations are matched by instrumentID, not by serial, so they are found only when
        // they were stored under the id that selectInstrument resolved.
        String sql = "SELECT * FROM calibrations WHERE instrumentID = ?";

        try (final Connection connection = getConnection();
                final PreparedStatement preparedStatement = connection.prepareStatement(sql);) {

            preparedStatement.setInt(1, instrumentID);
            try (final ResultSet rs = preparedStatement.executeQuery();) {
                while (rs.next()) {
                    int calibrationID = rs.getInt("calibrationID");
                    int channelOrder = rs.getInt("channelOrder");
                    String type = rs.getString("type");
                    // Converts back from logger time with the inverse of the conversion applied in
                    // insertCalibration.
                    long tstamp = loggerToEpoch(rs.getLong("tstamp"));
                    String equation = rs.getString("equation");

                    // Coefficients sorted by key
                    SortedMap<String, String> coefficients = selectCoefficients(calibrationID);

                    // Detect the coefficient naming scheme, which defines the key prefixes
                    CoefficientNaming coeffNaming = CoefficientNaming.detect(coefficients);

                    ArrayList<Double> coreCoefficientList = populateCoefficients(coeffNaming.prefix(CoefficientGroup.CORE), coefficients);
                    ArrayList<Double> xCoefficientList = populateCoefficients(coeffNaming.prefix(CoefficientGroup.CORRECTION), coefficients);
                    ArrayList<Integer> nCoefficientList = populateCorrectionChannelIndices(coeffNaming.prefix(CoefficientGroup.DEPENDENT_CHANNEL), coefficients);

                    // The streams copy the values into new primitive arrays, so clearing the lists
                    // below does not affect the built calibration.
                    double[] ccoefficients = coreCoefficientList.stream().mapToDouble(Double::doubleValue).toArray();
                    double[] xcoefficients = xCoefficientList.stream().mapToDouble(Double::doubleValue).toArray();
                    int[] ncoefficients = nCoefficientList.stream().mapToInt(Integer::intValue).toArray();

                    Calibration calibration = new Calibration(
                            calibrationID,
                            channelOrder,
                            serialID,
                            type,
                            tstamp,
                            ccoefficients,
                            equation);
                    calibration.setCoefficientNaming(coeffNaming);
                    // A CorrectionCalibration is attached only when x or n keys were found;
                    // otherwise the calibration has none.
                    if (! xCoefficientList.isEmpty() || ! nCoefficientList.isEmpty()) {
                        CorrectionCalibration corCalibration = new CorrectionCalibration(calibrationID, xcoefficients, ncoefficients, equation);
                        calibration.setCorrectionCalibration(corCalibration);
                    }
                    calibrations.add(calibration);

                    coreCoefficientList.clear();
                    xCoefficientList.clear();
                    nCoefficientList.clear();
                }
            }
        } catch (final RuntimeException rex) {
            // Runtime exceptions propagate, including a NumberFormatException from a malformed
            // coefficient value.
            throw rex;
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
            // On a checked failure, all rows collected so far are dropped and the parent's query
            // is used instead.
            return super.selectCalibrations(serialID);
        }
        return calibrations;
    }

    public SortedMap<String, String> selectCoefficients(int calibrationID) {
        // A TreeMap orders keys as strings, so c10 sorts before c2. The populate methods look keys
        // up by name, so this order does not change the result. Failures are logged and yield an
        // empty or partial map.
        final SortedMap<String, String> map = new TreeMap<>();
        String sql = "SELECT * FROM coefficients WHERE calibrationID = ?";

        try (final Connection connection = getConnection();
                final PreparedStatement preparedStatement = connection.prepareStatement(sql);) {

            preparedStatement.setInt(1, calibrationID);
            try (final ResultSet rs = preparedStatement.executeQuery();) {
                while (rs.next()) {
                    map.put(rs.getString("key"),
                            rs.getString("value"));
                }
            }

        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return map;
    }

    /**
     * Create a list of coefficients stored under consecutively numbered keys
     * with the given prefix, starting at 0.
     *
     * @param prefix the key prefix of the coefficients, e.g. c, x or n
     * @param map The map of String to String coefficients retrieved from the
     * database
     * @return the list of coefficients. Will return empty list if none.
     */
    private ArrayList<Double> populateCoefficients(String prefix, SortedMap<String, String> map) {
        // Stops at the first missing index. For example, keys c0, c1 and c3 give two values, and
        // c3 is ignored.
        ArrayList<Double> coefficients = new ArrayList<>();
        int count = 0;
        while (map.containsKey(prefix + count)) {
            // Double.parseDouble throws on non-numeric text; the exception is not caught here.
            coefficients.add(Double.parseDouble(map.get(prefix + count++)));
        }
        return coefficients;
    }

    /**
     * Works like populateCoefficients but parses integers, so a value such as "3" is accepted
     * while "3.0" throws a NumberFormatException.
     */
    private ArrayList<Integer> populateCorrectionChannelIndices(String prefix, SortedMap<String, String> map) {
        ArrayList<Integer> coefficients = new ArrayList<>();
        int count = 0;
        while (map.containsKey(prefix + count)) {
            coefficients.add(Integer.parseInt(map.get(prefix + count++)));
        }
        return coefficients;
    }
}
