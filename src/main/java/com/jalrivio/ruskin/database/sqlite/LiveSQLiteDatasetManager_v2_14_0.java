/*
 * Stores and reads UV antifouling parameters and instrument calibrations in an SQLite dataset, on
 * top of the parent manager's schema. A calibration is one row in calibrations plus one
 * coefficients row per value, keyed by a group prefix and a zero-based index. Reading rebuilds
 * each group by walking those keys from index 0 until the first missing one. The inherited
 * instrumentID field is looked up through selectInstrument when null and is shared by
 * selectCalibrations and insertCalibration. Both checkAndCreateSchema variants run the parent
 * schema first, then add these tables with CREATE IF NOT EXISTS so reruns leave existing tables
 * alone.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class LiveSQLiteDatasetManager_v2_14_0 extends LiveSQLiteDatasetManager_v2_10_0 {

    private static final Logger LOG = Logger.getLogger(LiveSQLiteDatasetManager_v2_14_0.class);

    /**
     * Has no WHERE clause, so it reads every row of uvAntifouling; selectUVAntifoulingParameters
     * keeps only the first row returned.
     */
    private static final String UV_PARAMETERS_SELECT = "SELECT uvAntifoulingID, type, address, startAction, endAction, label, firmwareVersion, firmwareType, scheduled, scheduleStartImediately, scheduleInterval, scheduleDuration, powerOnDelay, powerOffDelay, pwm FROM uvAntifouling";

    /**
     * Column names here must match UV_PARAMETERS_SELECT and the names in
     * insertUVAntifoulingParameters exactly, including scheduleStartImediately, or the select or
     * insert fails on an unknown column.
     */
    private static final String TABLE_CREATE_UV_ANTIFOULING =
            "CREATE TABLE IF NOT EXISTS uvAntifouling ( uvAntifoulingID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type INTEGER,"
                    + "address INTEGER, "
                    + "startAction INTEGER, "
                    + "endAction INTEGER, "
                    + "label TEXT, "
                    + "firmwareVersion TEXT, "
                    + "firmwareType TEXT, "
                    + "scheduled BOOLEAN, "
                    + "scheduleStartImediately BOOLEAN, "
                    + "scheduleInterval INTEGER, "
                    + "scheduleDuration INTEGER, "
                    + "powerOnDelay INTEGER, "
                    + "powerOffDelay INTEGER, "
                    + "pwm INTEGER)";

    /**
     * Leaves the inherited version field unset, unlike the public constructor.
     */
    protected LiveSQLiteDatasetManager_v2_14_0() {
    }

    public LiveSQLiteDatasetManager_v2_14_0(DBVersion version) {
        super();
        this.version = version;
    }

    protected String createUVAntifoulingTableString() {

        return TABLE_CREATE_UV_ANTIFOULING;
    }

    /**
     * The composite primary key allows each key at most once per calibration, so inserting the
     * same prefix and index twice for one calibrationID fails with a constraint error.
     */
    protected String createCalibrationCoefficientsTableString() {
        return "CREATE TABLE if not exists coefficients "
                + "("
                + "calibrationID INTEGER NOT NULL,"
                + "key TEXT,"
                + "value TEXT,"
                + "PRIMARY KEY (calibrationID, key) )";
    }

    @Override
    protected String createCalibrationsTableString() {
        // tstamp holds logger time; values are converted with epochToLogger on insert and
        // loggerToEpoch on select.
        return "CREATE TABLE if not exists calibrations "
                + "( calibrationID INTEGER PRIMARY KEY,"
                + "channelOrder INTEGER,"
                + "instrumentID INTEGER,"
                + "type TEXT,"
                + "tstamp long,"
                + "equation TEXT)";
    }

    @Override
    public List<Calibration> selectCalibrations(int serialID) {
        List<Calibration> calibrations = new ArrayList<Calibration>();

        // The instrument is resolved lazily and cached in the inherited field, so later calls skip
        // the lookup.
        if (instrumentID == null) {
            selectInstrument(serialID);
            if (instrumentID == null) {
                // If no instrument can be resolved, the result is an empty list and no query runs.
                return calibrations;
            }
        }

        try {
            try (Connection conn = getConnection();
                    PreparedStatement pst = conn.prepareStatement("SELECT * FROM calibrations WHERE instrumentID = ?");) {
                pst.setInt(1, instrumentID);
                try (ResultSet rs = pst.executeQuery();) {
                    while (rs.next()) {
                        int calibrationID = rs.getInt("calibrationID");
                        int channelOrder = rs.getInt("channelOrder");
                        String type = rs.getString("type");
                        long tstamp = loggerToEpoch(rs.getLong("tstamp"));
                        String equation = rs.getString("equation");

                        // Opens a separate connection and query for each calibration row, while
                        // the outer result set is still open.
                        SortedMap<String, String> coefficients = selectCoefficients(calibrationID);
                        // The naming scheme is detected from the stored keys themselves, so the
                        // prefixes used below match whatever scheme the row was written with.
                        CoefficientNaming naming = CoefficientNaming.detect(coefficients);
                        // The walk stops at the first gap: with core prefix P and stored keys P0,
                        // P1 and P3, the list holds only the values of P0 and P1.
                        ArrayList<Double> coefficientList = populateCoefficients(naming.prefix(CoefficientGroup.CORE),
                                coefficients);
                        ArrayList<Double> xCoefficientList = populateCoefficients(
                                naming.prefix(CoefficientGroup.CORRECTION), coefficients);
                        ArrayList<Integer> nCoefficientList = populateCorrectionChannelIndices(
                                naming.prefix(CoefficientGroup.DEPENDENT_CHANNEL), coefficients);

                        // Lists are copied into primitive arrays here; an empty list gives a
                        // zero-length array, not null.
                        double[] ccoefficients = coefficientList.stream().mapToDouble(Double::doubleValue).toArray();
                        double[] xcoefficients = xCoefficientList.stream().mapToDouble(Double::doubleValue).toArray();
                        int[] ncoefficients = nCoefficientList.stream().mapToInt(Integer::intValue).toArray();
                        Calibration calibration = new Calibration(calibrationID, channelOrder, serialID, type, tstamp,
                                ccoefficients, equation);
                        calibration.setCoefficientNaming(naming);

                        // A correction part is attached only when at least one correction
                        // coefficient or dependent-channel index was found; otherwise the
                        // calibration has none.
                        if (!xCoefficientList.isEmpty() || !nCoefficientList.isEmpty()) {
                            CorrectionCalibration corCalibration = new CorrectionCalibration(calibrationID,
                                    xcoefficients, ncoefficients, equation);
                            calibration.setCorrectionCalibration(corCalibration);
                        }
                        calibrations.add(calibration);

                        // The arrays passed on are new copies made by toArray, so clearing these
                        // per-row lists does not alter the stored calibration.
                        coefficientList.clear();
                        xCoefficientList.clear();
                        nCoefficientList.clear();
                    }
                }
            }
        } catch (RuntimeException ex) {
            // Unchecked exceptions, such as a NumberFormatException from a coefficient value that
            // is not a number, propagate instead of triggering the fallback below.
            throw ex;
        } catch (Exception ex) {
            // if this query fails, fall back to the older version's query
            LOG.error(ex.getMessage(), ex);
            // Any calibrations already collected in this call are discarded and the parent's
            // result is returned in their place.
            return super.selectCalibrations(serialID);
        }

        return calibrations;
    }

    /**
     * Returns keys in natural string order; on an SQLException it logs and returns whatever rows
     * were read so far, possibly none.
     */
    public SortedMap<String, String> selectCoefficients(int calibrationID) {
        SortedMap<String, String> map = new TreeMap<String, String>();
        try {
            try (Connection conn = getConnection();
                    PreparedStatement pst = conn.prepareStatement("SELECT * FROM coefficients WHERE calibrationID = ?");) {
                pst.setInt(1, calibrationID);
                try (ResultSet rs = pst.executeQuery();) {
                    while (rs.next()) {
                        map.put(rs.getString("key"), rs.getString("value"));
                    }
                }
            }
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }
        return map;
    }

    @Override
    public RSKUVParameters selectUVAntifoulingParameters(int datasetId) {
        try (Connection conn = getConnection();
                PreparedStatement statement = conn.prepareStatement(UV_PARAMETERS_SELECT);
                ResultSet rs = statement.executeQuery();) {
            // Only the first row is read; any further rows are ignored.
            if (rs.next()) {
                // will grab just the first value.
                RSKUVParameters result = new RSKUVParameters(true);
                result.setType(rs.getInt("type"));
                result.setAddress(rs.getInt("address"));
                result.setStartAction(rs.getInt("startAction"));
                result.setEndAction(rs.getInt("endAction"));
                result.setLabel(rs.getString("label"));
                result.setFirmwareVersion(rs.getString("firmwareVersion"));
                result.setFirmwareType(rs.getString("firmwareType"));
                result.setScheduleEndabled(rs.getBoolean("scheduled"));
                result.setScheduleStartImmediately(rs.getBoolean("scheduleStartImediately"));
                // Interval and duration are read as long, while the delays and pwm are read as
                // int.
                result.setScheduleInterval(rs.getLong("scheduleInterval"));
                result.setScheduleDuration(rs.getLong("scheduleDuration"));
                result.setPowerOnDelay(rs.getInt("powerOnDelay"));
                result.setPowerOffDelay(rs.getInt("powerOffDelay"));
                result.setPwm(rs.getInt("pwm"));
                return result;
            }

        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }
        // default state
        return new RSKUVParameters(false);
    }

    @Override
    public int insertCalibration(int instrumentId, Calibration calibration) {

        // The lookup runs only when the cached field is null; if it still finds nothing, the
        // instrumentId parameter is used for the row.
        if (instrumentID == null) {
            selectInstrument(calibration.getSerialID());
        }

        // Stays -1 if the insert throws or the rowid query returns no row.
        int calibrationID = -1;

        try (Connection conn = getConnection();
                PreparedStatement prst = conn.prepareStatement(
                        "INSERT INTO calibrations( channelOrder, instrumentID, type, tstamp, equation) VALUES(?, ?, ?, ?, ?)");) {

            prst.setInt(1, calibration.getChannelOrder());
            // This uses the instrumentID field, or the instrumentId parameter when none was found.
            prst.setInt(2, instrumentID != null ? instrumentID : instrumentId);
            prst.setString(3, calibration.getType());
            prst.setLong(4, epochToLogger(calibration.getTstamp()));
            prst.setString(5, calibration.getEquation());
            prst.executeUpdate();
            // the id of the last insert
            try (PreparedStatement last_inserted_statement = conn.prepareStatement("select last_insert_rowid();");
                    ResultSet rs = last_inserted_statement.executeQuery();) {
                // SQLite's last_insert_rowid reports the most recent insert on this connection, so
                // it must run on conn before it closes; calibrationID is INTEGER PRIMARY KEY, so
                // the rowid is the new ID.
                if (rs.next()) {
                    calibrationID = rs.getInt(1);
                }
            }
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }

        // Coefficients are written after the calibration connection has closed, in a separate
        // connection and transaction, using whatever calibrationID holds at this point.
        insertCoefficients(calibrationID, calibration);

        return calibrationID;
    }

    @Override
    public int insertUVAntifoulingParameters(int datasetId, RSKUVParameters parameters) {

        // Names are paired with valueArr by position, so both arrays must keep the same order and
        // length when a column is added or removed.
        final String[] columnNames = new String[] { "type",

                "address",

                "startAction",

                "endAction",

                "label",

                "firmwareVersion ",

                "firmwareType",

                "scheduled",

                "scheduleStartImediately",

                "scheduleInterval",

                "scheduleDuration",

                "powerOnDelay",

                "powerOffDelay",

                "pwm" };

        final Object[] valueArr = new Object[] {

                parameters.getType(),

                parameters.getAddress(),

                parameters.getStartAction(),

                parameters.getEndAction(),

                parameters.getLabel(),

                parameters.getFirmwareVersion(),

                parameters.getFirmwareType(),

                parameters.isScheduleEnabled(),

                parameters.isScheduleStartImmediately(),

                parameters.getScheduleInterval(),

                parameters.getScheduleDuration(),

                parameters.getPowerOnDelay(),

                parameters.getPowerOffDelay(),

                parameters.getPwm() };

        // The return value is whatever the inherited insertIntoTable reports for this insert.
        return insertIntoTable("uvAntifouling", columnNames, valueArr);
    }

    @Override
    protected void checkAndCreateSchema(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {
        // The parent schema is created first, so the inherited table-string methods used below
        // refer to tables layered on it.
        super.checkAndCreateSchema(recordedChannelIndices, recordedMeasuredChannelIndices);
        // Statements run one at a time without a transaction; an exception stops the remaining
        // statements, is logged, and is not rethrown.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement();) {

            stmt.execute(createUVAntifoulingTableString());
            stmt.execute(createCalibrationsTableString());
            stmt.execute(createCalibrationCoefficientsTableString());
            stmt.execute(createCalibrationSourcesTableString());
            stmt.execute(createCalibrationDataTableString());
            stmt.execute(createDeploymentCalibrationsTableString());
            stmt.execute(createDownloadsTableString());
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }

    }

    @Override
    protected void checkAndCreateSchema(int[] channelIndices) {
        super.checkAndCreateSchema(channelIndices);
        // Unlike the other variant, all statements run as one batch inside an RskTransaction;
        // commit is reached only if executeBatch succeeds, and any exception is logged rather than
        // rethrown.
        try (Connection conn = getConnection();
                RskTransaction txn = new RskTransaction(conn);
                Statement stmt = conn.createStatement();) {

            stmt.addBatch(createUVAntifoulingTableString());
            stmt.addBatch(createCalibrationsTableString());
            stmt.addBatch(createCalibrationCoefficientsTableString());
            stmt.addBatch(createCalibrationSourcesTableString());
            stmt.addBatch(createCalibrationDataTableString());
            stmt.addBatch(createDeploymentCalibrationsTableString());
            stmt.addBatch(createDownloadsTableString());
            stmt.executeBatch();
            txn.commit();
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * Each group has its own counter starting at 0, so three core and two correction coefficients
     * give keys core0, core1, core2 and correction0, correction1 under their respective prefixes.
     * Values are stored as text and parsed back by populateCoefficients and
     * populateCorrectionChannelIndices.
     */
    private void insertCoefficients(int calibrationID, Calibration calibration) {

        try (Connection conn = getConnection();
                RskTransaction txn = new RskTransaction(conn); PreparedStatement prepStatement = conn
                        .prepareStatement(
                                "INSERT INTO coefficients(calibrationID,key,value)VALUES(?, ?, ?)");) {
            // Prefixes come from the calibration's own naming, so getCoefficientNaming must be
            // non-null before this runs, or the resulting NullPointerException escapes the
            // SQLException handler.
            String corePrefix = calibration.getCoefficientNaming().prefix(CoefficientGroup.CORE);
            String correctionPrefix = calibration.getCoefficientNaming().prefix(CoefficientGroup.CORRECTION);
            String dependentPrefix = calibration.getCoefficientNaming().prefix(CoefficientGroup.DEPENDENT_CHANNEL);
            int c = 0;
            int x = 0;
            int n = 0;
            // A null or empty core array adds no rows, so reading back yields an empty core list
            // for this calibration.
            if (calibration.getCoreCoefficients() != null && calibration.getCoreCoefficients().length > 0) {
                for (Double coefficient : calibration.getCoreCoefficients()) {
                    prepStatement.setInt(1, calibrationID);
                    prepStatement.setString(2, corePrefix + (c++));
                    prepStatement.setString(3, coefficient.toString());
                    prepStatement.addBatch();
                }
            }
            // Correction coefficients and dependent-channel indices are written only when a
            // correction calibration is attached; each array is skipped separately when null or
            // empty.
            if (calibration.getCorrectionCalibration() != null) {
                if ((calibration.getCorrectionCalibration().getCorrectionCoefficients() != null)
                        && (calibration.getCorrectionCalibration().getCorrectionCoefficients().length > 0)) {
                    for (Double coefficient : calibration.getCorrectionCalibration().getCorrectionCoefficients()) {
                        prepStatement.setInt(1, calibrationID);
                        prepStatement.setString(2, correctionPrefix + (x++));
                        prepStatement.setString(3, coefficient.toString());
                        prepStatement.addBatch();
                    }
                }

                if ((calibration.getCorrectionCalibration().getCorrectionChannels() != null)
                        && (calibration.getCorrectionCalibration().getCorrectionChannels().length > 0)) {
                    // Channel indices are written with Integer.toString so they parse back with
                    // Integer.parseInt when read.
                    for (Integer channel : calibration.getCorrectionCalibration().getCorrectionChannels()) {
                        prepStatement.setInt(1, calibrationID);
                        prepStatement.setString(2, dependentPrefix + (n++));
                        prepStatement.setString(3, channel.toString());
                        prepStatement.addBatch();
                    }
                }
            }
            // All rows for the calibration go in one batch and are committed together; nothing is
            // committed if the batch throws.
            prepStatement.executeBatch();
            txn.commit();
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * Reads prefix0, prefix1 and so on until a key is missing, parsing each with
     * Double.parseDouble; a value that is not a number throws NumberFormatException to the caller.
     */
    private ArrayList<Double> populateCoefficients(String prefix, SortedMap<String, String> map) {
        ArrayList<Double> coefficients = new ArrayList<>();
        int count = 0;
        while (map.containsKey(prefix + count)) {
            coefficients.add(Double.parseDouble(map.get(prefix + (count++))));
        }
        return coefficients;
    }

    /**
     * Same walk as populateCoefficients but parsing integers, used for the dependent-channel
     * indices of a correction calibration.
     */
    private ArrayList<Integer> populateCorrectionChannelIndices(String prefix, SortedMap<String, String> map) {
        ArrayList<Integer> coefficients = new ArrayList<>();
        int count = 0;
        while (map.containsKey(prefix + count)) {
            coefficients.add(Integer.parseInt(map.get(prefix + (count++))));
        }
        return coefficients;
    }
}
