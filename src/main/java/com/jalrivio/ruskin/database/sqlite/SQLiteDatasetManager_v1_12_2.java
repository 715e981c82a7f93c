/*
 * Stores and reads one instrument's deployment metadata in an SQLite file through JDBC: table
 * definitions, then inserts and selects for calibrations, instruments, channels, sensors, Paros
 * pressure calibrations, ranging settings and deployments. The field instrumentID is the shared
 * state. selectInstrument fills it from a serial number, and most other methods either trigger
 * that lookup or bind the cached key directly. selectSensor and selectSensorID bind the field
 * without looking it up, so the instrument must be resolved before they run. Calibrations keep
 * variable-length coefficient lists in numbered columns: inserts name only the columns in use, and
 * reads scan upward until a column is NULL or missing. Several readers and updateDeployment return
 * the parent class's result when their own SQL fails.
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
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Every lookup here runs only while instrumentID is null, so once a key is cached, calls for any
 * serial reuse it.
 */
public class SQLiteDatasetManager_v1_12_2 extends SQLiteDatasetManager_v1_12_0 {
    
    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v1_12_2.class);
    
    /**
     * Database key of the current instrument (instruments.instrumentID). It is null until
     * selectInstrument finds a row for a serial, and it is unboxed when bound, so methods that
     * bind it need it resolved first.
     */
    protected Integer instrumentID = null;
    
    /**
     * Protected, so instances come only from subclasses or code in this package.
     */
    protected SQLiteDatasetManager_v1_12_2() {}

	
    @Override
    protected String createCalibrationsTableString() {
        // Fixed slots hold up to 9 core coefficients (c0..c8), 11 correction coefficients
        // (x0..x10) and 4 correction channel indices (n0..n3). An insert needing more slots names
        // a column that does not exist; the prepare fails and insertCalibration logs the error and
        // returns -1. tstamp holds logger time, written by epochToLogger.
        String str = "CREATE TABLE if not exists calibrations ("
            + "calibrationID INTEGER PRIMARY KEY,"
            + "channelOrder INTEGER, "
            + "instrumentID INTEGER, "
            + "type TEXT, "
            + "tstamp long, " 
            + "equation TEXT,"
            + "c0 DOUBLE, "
            + "c1 DOUBLE, "
            + "c2 DOUBLE, "
            + "c3 DOUBLE, "
            + "c4 DOUBLE, "
            + "c5 DOUBLE, "
            + "c6 DOUBLE,"
            + "c7 DOUBLE, "
            + "c8 DOUBLE, "
            + "x0 DOUBLE, "
            + "x1 DOUBLE, "
            + "x2 DOUBLE, "
            + "x3 DOUBLE, "
            + "x4 DOUBLE,"
            + "x5 DOUBLE, "
            + "x6 DOUBLE, "
            + "x7 DOUBLE, "
            + "x8 DOUBLE, "
            + "x9 DOUBLE, "
            + "x10 DOUBLE,"
            + "n0 INTEGER, "
            + "n1 INTEGER, "
            + "n2 INTEGER, "
            + "n3 INTEGER "
            + ")";

        return str;
    }
    

    @Override
    protected String createDatasetsTableString() {
        String str = "CREATE TABLE if not exists datasets ("
            + "datasetID INTEGER PRIMARY KEY, "
            + "name VARCHAR(512) "
            + ")";

        return str;
    }


    @Override
    protected String createDeploymentsTableString() {
        // instrumentID is left to be filled later by updateDeployment, which sets it on the row
        // whose key is getDeploymentID().
        String str = "CREATE TABLE if not exists deployments ("
            + " deploymentID INTEGER PRIMARY KEY, "
            + "instrumentID INTEGER,"
            + "comment TEXT, "
            + "loggerStatus TEXT, "
            + "loggerTimeDrift long,"
            + "timeOfDownload long, "
            + "name TEXT, "
            + "sampleSize INTEGER"
            + ")";

        return str;
    }

    
    @Override
    protected String createInstrumentChannelsTableString() {
        // The composite key lets one channel appear at several orders for the same instrument, but
        // inserting a repeated (instrumentID, channelID, channelOrder) triple violates the key.
        String str = "CREATE TABLE if not exists instrumentChannels ("
            + " instrumentID INTEGER, "
            + "channelID INTEGER,"
            + "channelOrder INTEGER, "
            + "channelStatus INTEGER,"
            + "PRIMARY KEY (instrumentID, channelID, channelOrder)"
            + ")";

        return str;
    }
    

    @Override
    protected String createInstrumentSensorsTableString() {
        // sensorID is the row key that parosCalibration.sensorID refers to; the readers find a
        // sensor by the pair (channelOrder, instrumentID).
        String str = "CREATE TABLE if not exists instrumentSensors ("
            + " sensorID INTEGER PRIMARY KEY, "
            + "instrumentID INTEGER, "
            + "serialID INTEGER, "
            + "channelOrder INTEGER, "
            + "details VARCHAR(512)"
            + ")";

        return str;
    }


    @Override
    protected String createInstrumentsTableString() {
        // insertInstrument writes instrumentID explicitly as the deployment ID rather than letting
        // SQLite assign it. firmwareVersion is TEXT but is read back with getDouble.
        String str = "CREATE TABLE if not exists instruments ("
            + " instrumentID INTEGER PRIMARY KEY, "
            + "serialID INTEGER,"
            + "model TEXT NOT NULL, "
            + "firmwareVersion TEXT, "
            + "firmwareType INTEGER"
            + ")";

        return str;
    }


    @Override
    protected String createParosCalibrationTableString() {
        // The coefficients are declared FLOAT; insertParosCalibration binds them as strings, which
        // SQLite stores as REAL when the text is numeric.
        String str = "CREATE TABLE if not exists parosCalibration ("
            + " parosCalibrationID INTEGER PRIMARY KEY,"
            + "sensorID INTEGER, "
            + "pressureRange INTEGER, "
            + "tstamp LONG, "
            + "U0 FLOAT, "
            + "Y1 FLOAT,"
            + "Y2 FLOAT, "
            + "Y3 FLOAT, "
            + "C1 FLOAT, "
            + "C2 FLOAT, "
            + "C3 FLOAT, "
            + "D1 FLOAT, "
            + "D2 FLOAT,"
            + "T1 FLOAT, "
            + "T2 FLOAT, "
            + "T3 FLOAT, "
            + "T4 FLOAT, "
            + "T5 FLOAT "
            + ")";

        return str;
    }
    

    @Override
    protected String createRangingTableString() {
        // Uses the same key as instrumentChannels, so a channel has at most one ranging row per
        // order. The list of available gains is kept as one text value.
        String str = "CREATE TABLE if not exists ranging ("
            + " instrumentID INTEGER, "
            + "channelID INTEGER,"
            + "channelOrder INTEGER, "
            + "mode VARCHAR(512), "
            + "gain FLOAT, "
            + "availableGains VARCHAR(512),"
            + "PRIMARY KEY (instrumentID, channelID, channelOrder)"
            + ")";

        return str;
    }
    

    @Override
    public int insertCalibration(int instrumentId, Calibration calibration) {

        // The database key of the instrument is cached in instrumentID on the first lookup by
        // serial and reused afterwards. If no instrument matches, instrumentID stays null and the
        // instrumentId parameter is stored instead.
        if (instrumentID==null) {
            selectInstrument(calibration.getSerialID());
        }
        
        int index = 1;
        // Five fixed columns come first. The trailing comma is closed by whichever coefficient
        // loop runs last, and n counts the coefficient columns so that VALUES gets 5 + n
        // placeholders. Example: two core coefficients and no correction give "c0,c1)" and seven
        // placeholders.
        StringBuilder query = new StringBuilder("INSERT INTO calibrations("
            + " channelOrder, instrumentID, type, tstamp, equation,");
        // ID stays -1 if the insert fails or no row id comes back.
        int ID = -1, n = 0;
        
        CorrectionCalibration cc = calibration.getCorrectionCalibration();
        
        // add core coefficient entries
        for (int i = 0; i < calibration.getCoreCoefficients().length; i++, n++) {
            query.append("c").append(i);
            // A comma is appended when correction data follows; otherwise the list is closed here.
            if (i + 1 < calibration.getCoreCoefficients().length || (cc != null
                    && ((cc.getCorrectionCoefficients() != null && cc.getCorrectionCoefficients().length != 0)
                    || (cc.getCorrectionChannels() != null && cc.getCorrectionChannels().length != 0)))) {
                query.append(",");
            } else {
                query.append(")");
            }
        }
        
        // add correction coeff and channel mapping (if present)
        if(cc != null) {
            // Example: two correction coefficients and one channel extend the list with
            // "x0,x1,n0)". Each loop closes with ")" only when nothing else follows.
            if(cc.getCorrectionCoefficients() != null) {
                for(int i = 0; i < cc.getCorrectionCoefficients().length; i++, n++) {
                    query.append("x").append(i);
                    if(i+1 < cc.getCorrectionCoefficients().length || (cc.getCorrectionChannels()!=null&& cc.getCorrectionChannels().length!=0)) {
                        query.append(",");
                    } else {
                        query.append(")");
                    }
                }
            }
            if(cc.getCorrectionChannels() != null) {
                for(int i = 0; i < cc.getCorrectionChannels().length; i++, n++) {
                    query.append("n").append(i);
                    if(i+1 < cc.getCorrectionChannels().length ) {
                        query.append(",");
                    } else {
                        query.append(")");
                    }
                }
            }
        }

        // finish populating the rest of the insert statement
        query.append("VALUES(?, ?, ?, ?, ?,");
        // Adds only the n coefficient placeholders; the five fixed ones come from the literal
        // above.
        for (int i = 0; i < n; i++) {
            query.append("?");
            if (i + 1 < n) {
                query.append(", ");
            } else {
                query.append(")");
            }
        }



        // The values are bound in the same order the columns were appended, so any change to one
        // loop must be made in the matching binding loop.
        try ( Connection conn0 = getConnection();
              PreparedStatement ps = conn0.prepareStatement(query.toString())) {
            ps.setInt(index++, calibration.getChannelOrder());
            // The cached key takes precedence; the argument is used only when the serial lookup
            // found no instrument.
            ps.setInt(index++, instrumentID != null ? instrumentID : instrumentId);
            ps.setString(index++, calibration.getType());
            // Converted to logger time here; selectCalibrations converts it back with
            // loggerToEpoch.
            ps.setLong(index++, epochToLogger(calibration.getTstamp()));
            ps.setString(index++, calibration.getEquation());
            for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
                ps.setDouble(index++, calibration.getCoreCoefficients()[i]);
            }
            if(cc != null) {
                if(cc.getCorrectionCoefficients() != null) {
                    for(int i = 0; i < cc.getCorrectionCoefficients().length; i++) {
                        // A NaN correction coefficient is stored as 0, so reading it back yields 0
                        // rather than NaN.
                        ps.setDouble(index++, Double.isNaN(cc.getCorrectionCoefficients()[i]) ? 0 : cc.getCorrectionCoefficients()[i]);
                    }
                } 
                if(cc.getCorrectionChannels() != null) {
                    for(int i = 0; i < cc.getCorrectionChannels().length; i++) {
                        ps.setInt(index++, cc.getCorrectionChannels()[i]);
                    }
                }
            }

            ps.executeUpdate();
            
            // In SQLite, last_insert_rowid is per connection, so it must run on conn0, the
            // connection that did the insert, to return the new calibrationID.
            try (final PreparedStatement psLast = conn0.prepareStatement("select last_insert_rowid();");
                    final ResultSet rsLast = psLast.executeQuery()) {
                if( rsLast.next() ) {
                    ID = rsLast.getInt(1);
                }
            }
        } catch (SQLException e) {
            // The error is logged and -1 is returned to the caller.
            LOG.error(e.getMessage(), e);
        }

        return ID;
    }


    @Override
    protected int insertInstrument(Instrument instrument) {
        // The instrument's key is set to the current deployment ID, which ties the instrument row
        // to the deployment. The value returned is whatever insertIntoTable returns.
        final String[] columns = {"instrumentID", "serialID", "model", "firmwareVersion", "firmwareType"};
        final Object[] data = {getDeploymentID(), instrument.getSerial(), instrument.getModel(), instrument.getFirmwareVersion(), instrument.getFirmwareType()};
        return insertIntoTable("instruments", columns, data);
    }


    @Override
    public int insertInstrumentChannel(int datasetId, int instrumentId, int moduleId, Channel channel) {
        // The row is keyed by the cached instrumentID resolved from the channel's serial, not by
        // the instrumentId argument.
        if(instrumentID==null) {
            selectInstrument(channel.getSerialID());
        }

        final String[] columns = {"instrumentID", "channelID", "channelOrder", "channelStatus"};
        final Object[] data = {instrumentID, channel.getChannelID(), channel.getChannelOrder(), channel.getChannelStatus()};
        return insertIntoTable("instrumentChannels", columns, data);
    }


    @Override
    public int insertInstrumentSensor(Sensor instrumentSensor) {

        // find the actual ID of the instrument in the database to resolve sensorID reference
        if (instrumentID == null) {
            // The sensor serial is a string and is parsed to an int for the lookup; a non-numeric
            // serial throws NumberFormatException here.
            selectInstrument(Integer.parseInt(instrumentSensor.getSerial()));
        }

        final String[] columns = {"instrumentID", "channelOrder", "serialID", "details"};
        final Object[] data = {instrumentID, instrumentSensor.getChannelOrder(), instrumentSensor.getSerial(), instrumentSensor.getDetails()};
        return insertIntoTable("instrumentSensors", columns, data);
    }


    @Override
    public int insertParosCalibration(int datasetId, ParosCalibration pc, Integer loggerSerial, Integer chOrderSensor) {
        if(pc == null) {
            // A missing calibration writes nothing and returns -1.
            return -1;
        }

        // Finds the sensor row at this channel order for the cached instrument.
        // insertInstrumentSensor must have stored that row first; otherwise sensorId is -1 and -1
        // is written as the reference.
        final int sensorId = selectSensorID(chOrderSensor);
        
        final String[] columns = {"sensorID", "pressureRange", "tstamp", "U0", "Y1", "Y2", "Y3",
            "C1", "C2", "C3", "D1", "D2", "T1", "T2", "T3", "T4", "T5"};
        // Each coefficient is bound as its toString() text. The timestamp goes through
        // epochToLogger, matching loggerToEpoch in selectParosCalibration.
        final Object[] data = {sensorId, pc.getPressureRange(), epochToLogger(pc.getCalibrationDate()),
            pc.getU0().toString(), pc.getY1().toString(), pc.getY2().toString(), pc.getY3().toString(),
            pc.getC1().toString(), pc.getC2().toString(), pc.getC3().toString(), pc.getD1().toString(), pc.getD2().toString(),
            pc.getT1().toString(), pc.getT2().toString(), pc.getT3().toString(), pc.getT4().toString(), pc.getT5().toString()};
        return insertIntoTable("parosCalibration", columns, data);
    }
    
    
    @Override
    public int insertRangingChannel(int datasetId, int instrumentId, int channelId, int channelOrder, String mode, float currentGain, String availableGains) {
        final String[] columns = {"instrumentID", "channelID", "channelOrder", "mode", "gain", "availableGains"};
        // Stores the instrumentId argument as given, while selectRangingInformation filters by the
        // cached instrumentID, so rows are found only when the caller passes that same key.
        final Object[] data = {instrumentId, channelId, channelOrder, mode, currentGain, availableGains};
        return insertIntoTable("ranging", columns, data);
    }
    
    
    @Override
    public List<Calibration> selectCalibrations(int serialID) {
        // With no cached key, the serial is resolved first; if no instrument matches, an empty
        // list is returned without querying calibrations.
        if(instrumentID==null) {
            selectInstrument(serialID);
            if(instrumentID==null) {
                return new ArrayList<>();
            }
        }

        List<Calibration> cals = new ArrayList<>();
        // These three lists are reused across rows and emptied at the start of each row.
        ArrayList<Double> d = new ArrayList<>();  // core coefficients
        ArrayList<Double> x = new ArrayList<>();  // correction coefficients
        ArrayList<Integer> n = new ArrayList<>(); // correction channels
        int i = 0;

        String sql2 = "SELECT * FROM calibrations WHERE instrumentID = ?";
        
        try (Connection conn0 = getConnection();
                PreparedStatement ps = conn0.prepareStatement(sql2)) {
            ps.setInt(1, instrumentID);

            try (ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    d.clear();
                    x.clear();
                    n.clear();  // initialise to empty arrays for each row fetched
                    
                    int calibrationID = rs.getInt("calibrationID");
                    int channelOrder = rs.getInt("channelOrder");
                    String type = rs.getString("type");
                    long tstamp = loggerToEpoch(rs.getLong("tstamp"));
                    String eqn = null;

                    i = 0;
                    Double coefficient = null;
                    
                    // fetch core coefficients of calibration
                    try {
                        // getDouble returns 0 for SQL NULL, so wasNull is what ends the scan. It
                        // also stops when the next column name does not exist (c9) and the
                        // exception is swallowed. Example: c0=1.5, c1=0.2, c2 NULL gives [1.5,
                        // 0.2].
                        coefficient = rs.getDouble("c" + i);
                        while (!rs.wasNull()) {
                            d.add(coefficient);
                            i++;
                            coefficient = rs.getDouble("c" + i);
                        }
                    } catch (SQLException e) {
                        // no further coefficient columns
                    }
                    final double[] coeffs = d.stream().mapToDouble(Double::doubleValue).toArray();  // from arraylist object to primitive array
                    
                    // if no equation field found (legacy) set a reasonable default
                    try {
                        // If the equation column is missing, the getString call throws and the
                        // equation is chosen by coefficient count: 2 gives lin, 3 gives qad, 4
                        // gives cub, and any other count falls back to lin.
                        eqn = rs.getString("equation");  // new equation column replaces the need for legacy code
                    } catch (SQLException e) {
                        switch (d.size()) {
                            case 2:
                                eqn = "lin";  // 2 coefficients -> linear equation
                                break;
                            case 3:
                                eqn = "qad";  // 3 coefficients -> quadratic equation
                                break;
                            case 4:
                                eqn = "cub";  // 4 coefficients -> cubic equation
                                break;
                            default:
                                eqn = "lin";
                                break;
                        }
                    }
                    
                    i = 0;
                    // also fetch correction coefficient values and channel mapping
                    Double correctionCoefficient = null;
                    try {
                        // Same NULL-or-missing-column scan as the core coefficients, over x0 to
                        // x10.
                        correctionCoefficient = rs.getDouble("x" + i);
                        while (!rs.wasNull()) {
                            x.add(correctionCoefficient);
                            i++;
                            correctionCoefficient = rs.getDouble("x" + i);
                        }
                    } catch (SQLException e) {
                        // no further correction coefficient columns
                    }

                    final double[] corrCoeffs = x.stream().mapToDouble(Double::doubleValue).toArray();  // from arraylist object to primitive array
                    
                    i = 0;
                    // .. of required channels in the correction equation
                    Integer correctionChannel = null;                
                    try {
                        // getInt also returns 0 for NULL, so wasNull again marks the end of the
                        // stored channel indices.
                        correctionChannel = rs.getInt("n" + i);
                        while (!rs.wasNull()) {
                            n.add(correctionChannel);
                            i++;
                            correctionChannel = rs.getInt("n" + i);
                        }
                    } catch (SQLException e) {
                        // no further correction channel columns
                    }
                    
                    final int[] corrChannels = n.stream().mapToInt(Integer::intValue).toArray();  // from arraylist object to primitive array

                    // build the new calibration with associated correction equation
                    Calibration c = new Calibration(calibrationID, channelOrder, serialID, type, tstamp, coeffs, eqn);
                    if (corrCoeffs.length != 0 || corrChannels.length != 0) {
                        CorrectionCalibration cc = new CorrectionCalibration(calibrationID, corrCoeffs, corrChannels, eqn);
                        c.setCorrectionCalibration(cc);
                    }
                    cals.add(c);
                }
            }

        } catch (RuntimeException e) {
            // Runtime exceptions propagate unchanged; only checked exceptions trigger the fallback
            // below.
            throw e;  // pass runtime exceptions through
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // After logging, the parent class's reader result is returned instead of the partial
            // list.
            return super.selectCalibrations(serialID);
        }

        return cals;
    }



    @Override
    public List<Channel> selectInstrumentChannels(int datasetId, int moduleSerial, int serialId) {
        // The lookup does not check its result, so if the serial is unknown the null key is
        // unboxed when bound below.
        if (instrumentID == null) {
            selectInstrument(serialId);
        }

        List<Channel> cs = new ArrayList<>();
        Channel c;
        // Names and units come from the channels table through the join, and rows arrive in
        // ascending channelOrder. Column indexes in the builder follow this SELECT list.
        final String sql = "SELECT instrumentChannels.channelID, instrumentChannels.channelOrder,\n"
            + "    channels.shortName, channels.longName, channels.units, channels.longNamePlainText,\n"
            + "    channels.unitsPlainText, channels.isMeasured, channels.isDerived,\n"
            + "    instrumentChannels.channelStatus\n"
            + "FROM instrumentChannels JOIN channels ON instrumentChannels.channelID = channels.channelID\n"
            + "WHERE instrumentChannels.instrumentID = ? ORDER BY instrumentChannels.channelOrder\n";

        try (final Connection conn0 = getConnection()) {
            try (final PreparedStatement ps = conn0.prepareStatement(sql)) {
                ps.setInt(1, instrumentID);

                try (final ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        c = new ChannelBuilder()
                            .withId(rs.getInt(1))
                            .withOrder(rs.getInt(2))
                            .withSerialId(serialId)
                            .withShortName(rs.getString(3))
                            .withLongName(rs.getString(4))
                            .withUnits(rs.getString(5))
                            .withLongNamePlainText(rs.getString(6))
                            .withUnitsPlainText(rs.getString(7))
                            .withDerived(rs.getBoolean(9))
                            .withStatus(rs.getInt(10))
                            .build();

                        cs.add(c);
                    }
                }
            }
        } catch (SQLException e) {
            // On any SQL error, the parent's result replaces whatever was collected, and nothing
            // is logged.
            cs = super.selectInstrumentChannels(datasetId, moduleSerial, serialId);
        }

        return cs;
    }
    
    
    @Override
    public Instrument selectInstrument(int serial) {
        
        Instrument instrument = null;

        // Only the first row for the serial is used. When none matches, null is returned and
        // instrumentID keeps its previous value.
        final String sql = "SELECT instrumentID, serialID, model, firmwareVersion , firmwareType FROM instruments WHERE serialID = ?";

        try (final Connection conn0 = getConnection();
             final PreparedStatement ps = conn0.prepareStatement(sql);
        ) {
            ps.setInt(1, serial);

            try (final ResultSet rs = ps.executeQuery()) {

                if (rs.next()) {
                    instrument = new Instrument();
                    
                    instrument.setId(rs.getInt("instrumentID"));
                    
                    // remember the database ID of this instrument for later queries
                    instrumentID = instrument.getId();

                    instrument.setSerial(rs.getInt("serialID"));
                
                    instrument.setModel(rs.getString("model"));
                    
                    // The stored version is read as a number and formatted to three decimals with
                    // Locale.ROOT, so the separator is always a dot whatever the default locale;
                    // for example 1.12 becomes "1.120" before parsing.
                    instrument.setFirmwareVersion(FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", rs.getDouble("firmwareVersion"))));
                    
                    instrument.setFirmwareType(rs.getInt("firmwareType")); 
                }
            }

        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return instrument;
    }

    
    @Override
    public ParosCalibration selectParosCalibration(int sensorId) {

        ParosCalibration pc = null;

        // The join supplies the sensor's serial. If several calibrations reference the sensor, the
        // loop keeps the last row; with no rows, null is returned.
        final String sql = "SELECT parosCalibration.tstamp, parosCalibration.pressureRange,\n"
            + "    parosCalibration.sensorID, parosCalibration.U0, parosCalibration.Y1, parosCalibration.Y2,\n"
            + "    parosCalibration.Y3, parosCalibration.C1, parosCalibration.C2,\n"
            + "    parosCalibration.C3, parosCalibration.D1, parosCalibration.D2, parosCalibration.T1, parosCalibration.T2,\n"
            + "    parosCalibration.T3, parosCalibration.T4, parosCalibration.T5,\n"
            + "    instrumentSensors.serialID\n"
            + "FROM parosCalibration JOIN instrumentSensors ON parosCalibration.sensorID = instrumentSensors.sensorID\n"
            + "WHERE parosCalibration.sensorID = ?\n";

        try (final Connection conn0 = getConnection();
             final PreparedStatement ps = conn0.prepareStatement(sql);
        ) {
            ps.setInt(1, sensorId);

            try (final ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    Integer serialID = rs.getInt("serialID");
                    long tstamp = loggerToEpoch(rs.getLong("tstamp"));
                    float pr = rs.getFloat("pressureRange");

                    float u0 = rs.getFloat("U0");
                    float y1 = rs.getFloat("Y1");
                    float y2 = rs.getFloat("Y2");
                    float y3 = rs.getFloat("Y3");
                    float c1 = rs.getFloat("C1");
                    float c2 = rs.getFloat("C2");
                    float c3 = rs.getFloat("C3");
                    float d1 = rs.getFloat("D1");
                    float d2 = rs.getFloat("D2");
                    float t1 = rs.getFloat("T1");
                    float t2 = rs.getFloat("T2");
                    float t3 = rs.getFloat("T3");
                    float t4 = rs.getFloat("T4");
                    float t5 = rs.getFloat("T5");

                    pc = new ParosCalibration(serialID.toString(), tstamp, pr, u0, y1, y2, y3, c1, c2, c3, d1, d2, t1, t2, t3, t4, t5);
                }
            }

        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return pc;
    }


    @Override
    public List<RangingInfo> selectRangingInformation(int serial, int datasetID) {
        // The instrument is resolved before the table check.
        if(instrumentID==null) {
            selectInstrument(serial);
        }

        // Default to empty list to be backwards compatible
        if (!tableExists("ranging")) {
            // Files without the ranging table yield an immutable empty list instead of an error.
            return List.of();
        }

        List<RangingInfo> ranging = new ArrayList<>();

        final String sql = "SELECT channelOrder, mode, gain, availableGains FROM ranging WHERE instrumentID = ?";

        try (final Connection conn0 = getConnection();
             final PreparedStatement ps = conn0.prepareStatement(sql);
        ) {
            // Requires a resolved instrument, because the cached key is unboxed when bound.
            ps.setInt(1, instrumentID);

            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final int channelOrder = rs.getInt(1);
                    final String rangingMode = rs.getString(2);
                    final float currentGain = rs.getFloat(3);
                    final String availableGains = rs.getString(4);

                    ranging.add(new RangingInfo(
                        channelOrder,
                        rangingMode,
                        currentGain,
                        availableGains
                    ));
                }
            }

        } catch (SQLException e) {
            // Unlike most readers here, a SQL failure is wrapped and thrown as RskFileException
            // rather than logged.
            throw new RskFileException(e);
        }

        return ranging;
    }

    
    @Override
    public Sensor selectSensor(int sensorOrder) {
        
        // Default to no sensor when the table is missing
        if (!tableExists("instrumentSensors")) {
            // With no sensor table, null is returned, the same result as when no sensor matches.
            return null;
        }

        Sensor sensor = null;

        final String sql = "SELECT sensorID, serialID, details FROM instrumentSensors WHERE channelOrder = ? AND instrumentID = ?";

        try (final Connection conn0 = getConnection();
             final PreparedStatement ps = conn0.prepareStatement(sql);
        ) {
            ps.setInt(1, sensorOrder);
            // instrumentID is bound without a lookup, so it must already be cached.
            ps.setInt(2, instrumentID);

            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The Sensor is built with sensorOrder - 1, so channel order 3 gives 2. If
                    // several rows match, the last one wins.
                    sensor = new Sensor(sensorOrder-1, rs.getString("details"));
                    sensor.setSerial(String.valueOf(rs.getInt("serialID")));
                    sensor.setId(rs.getInt("sensorID"));
                }
            }

        } catch (SQLException e) {
            // Only the message is logged, and null is returned unless a row was read before the
            // failure.
            LOG.error(e.getMessage());
        }

        return sensor;
    }


    /**************************************************************
     * Get a specific sensor ID by the channel number that its
     * associated calibration refers to. Used to identify the
     * Paros calibration.
     *
     * @param sensorOrder channel order of the sensor
     *
     * @return the sensor ID, or -1 if none was found
     *************************************************************/
    public int selectSensorID(Integer sensorOrder) {
        int id = -1;

        final String sql = "SELECT sensorID FROM instrumentSensors WHERE channelOrder = ? AND instrumentID = ? ";

        try (final Connection conn0 = getConnection();
             final PreparedStatement ps = conn0.prepareStatement(sql);
        ) {
            ps.setInt(1, sensorOrder);
            // Binds the cached key without resolving it, so the instrument must be looked up
            // first.
            ps.setInt(2, instrumentID);

            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // If several sensors share the order, the last row's ID is returned; -1
                    // remains when no row matches or the query fails.
                    id = rs.getInt(1);
                }
            }

        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return id;
    }

    
    @Override
    public int updateDeployment(Deployment deployment) {
        
        // The deployment's instrument serial resolves the key written into the row.
        if (instrumentID == null) {
            selectInstrument(deployment.getInstrumentSerial());
        }

        try (final Connection conn0 = getConnection();
             final PreparedStatement ps = conn0.prepareStatement("UPDATE DEPLOYMENTS"
                 + " SET instrumentID = ?, timeOfDownload = ?, loggerStatus = ?, loggerTimeDrift = ? WHERE deploymentID = ? ");
        ) {
            ps.setInt(1, instrumentID);
            ps.setLong(2, deployment.getTimeOfDownload());
            ps.setString(3, deployment.getLoggerStatus());
            ps.setLong(4, deployment.getLoggerTimeDrift());

            ps.setInt(5, getDeploymentID());

            ps.executeUpdate();

        } catch (SQLException e) {
            // On a SQL error, the parent's updateDeployment runs and its return value is passed
            // back.
            return super.updateDeployment(deployment);
        }

        // Returns the deployment key that was updated.
        return getDeploymentID();
    }

	
}
