/*
 * Stores and reads temperature-calibration data in a MySQL database over JDBC. The data covers
 * bath and thermometer lookup tables, bath temperature samples, logger metadata and raw readings,
 * immersions, markers and calibrations. Each method opens its own connection through
 * openConnection, runs one or a few statements and closes everything with try-with-resources; most
 * of them log SQL errors and return an empty or partial list, null, -1 or false instead of
 * throwing. The rows form a chain: a logger and its channel rows must exist before its readings or
 * immersions, an immersion before its markers, and markers before a calibration that refers to up
 * to twelve of them. Logger uploads run on a background thread and report progress and take
 * cancellation through volatile fields shared with the caller's thread.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.credentials.TcalCredentials;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.ReferenceSample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Apart from the upload fields below, instances hold no state. The static lookups need no
 * instance; the instance methods serve IDatabaseWriter and the upload thread.
 */
public class DatabaseWriter implements IDatabaseWriter {
    /**
     * Inner, not static, so the thread reads and writes the enclosing writer's upload flag and
     * progress fields while it runs. The dataset is fixed at construction and handed to
     * writeLoggerReadings unchanged.
     */
    class UploadThread extends Thread {
        RuskinDataset dataset;
        UploadThread(RuskinDataset dataset) {
            // The fixed name identifies the upload thread in thread dumps and logs.
            super("Tcal upload thread");
            this.dataset = dataset;
        }
        @Override
        public void run() {
            // Runs the whole upload on this thread. Progress, time remaining and cancellation pass
            // only through the outer volatile fields, not through a return value.
            writeLoggerReadings(dataset);
        }
    }

    private static final Logger LOG = Logger.getLogger(DatabaseWriter.class);
    /**
     * Six placeholders in the listed column order. Both writeBathReading overloads use it, and
     * both bind the time as a java.sql.Timestamp.
     */
    private static final String SQL_BATH_SAMPLE_INSERT =
        "INSERT INTO temperatures (time, bathID, sprtID, setPoint, sprtTemperature, bathTemperature) VALUES(?,?,?,?,?,?)";
    /**
     * Same columns as the bath insert but into referenceTemperature. Only
     * writeBathReadingToReferenceTemperatureTable uses it, and that method binds the time as a raw
     * long rather than a Timestamp.
     */
    private static final String SQL_REFERENCE_TEMPERATURE_SAMPLE_INSERT =
        "INSERT INTO referenceTemperature (time, bathID, sprtID, setPoint, sprtTemperature, bathTemperature) VALUES(?,?,?,?,?,?)";
    /**
     * Used only by writeCalibration, which binds all eight values as strings and leaves the
     * conversion to the driver and server.
     */
    private static final String SQL_CALIBRATION_INSERT =
        "INSERT INTO calibrations ( episodeID, loggerID, channelID, date, coefficient1, coefficient2, coefficient3, coefficient4) VALUES(?,?,?,?,?,?,?,?)";
    /**
     * Appended to the JDBC URL as connectTimeout, so an unreachable server fails the connect after
     * about one second with an SQLException.
     */
    private static final int TIMEOUT_IN_MS = 1000;
    /**
     * Appended as socketTimeout, so a read that blocks longer than ten seconds fails with an
     * SQLException.
     */
    private static final int SOCKET_TIMEOUT_IN_MS = 10000;

    /**
     * Volatile so a polling thread sees the values the upload thread writes. writeLoggerReadings
     * resets it to 1 at the start, sets 100 when the upload finishes and 0 when it is cancelled or
     * fails.
     */
    protected volatile double uploadProgress = 1;
    /**
     * Set true by startLoggerDataUpload and false by stopUpload; writeLoggerReadings checks it
     * before each item and stops adding rows once it is false.
     */
    protected volatile boolean upload = false;
    /**
     * Estimated seconds left, truncated to an int by writeLoggerReadings on each inserted item.
     */
    protected volatile int uploadTimeRemaining = 0;
    /**
     * Start of the upload in epoch milliseconds; writeLoggerReadings subtracts it from
     * System.currentTimeMillis() to get the elapsed time.
     */
    protected long uploadStartTime;

    /**
     * Filters the full bath list in memory. Because getBathRecords swallows SQL errors, a database
     * failure gives an empty list here too.
     */
    public static List<BathRecord> getActiveBathRecords() {
        List<BathRecord> bathRecords = getBathRecords();
        List<BathRecord> activeBathRecords =
            bathRecords.stream().filter(b -> b.isActive()).collect(Collectors.toList());
        return activeBathRecords;
    }

    public static List<String> getBathNames() {
        List<BathRecord> bathRecords = getBathRecords();
        List<String> bathNames = bathRecords.stream().map(BathRecord::getName).collect(Collectors.toList());
        // An empty result, including one caused by a failed query, becomes the single entry "n/a",
        // so the list is never empty. Arrays.asList gives a fixed-size list that callers cannot
        // add to.
        bathNames = bathNames.size() > 0 ? bathNames : Arrays.asList("n/a");
        return bathNames;
    }

    /**
     * Reads every row of baths, active or not. Connection, statement and result set close in
     * reverse order through the nested try blocks. On an SQLException the error is logged and the
     * rows read before the failure are still returned, so the list can be partial.
     */
    public static List<BathRecord> getBathRecords() {
        List<BathRecord> bathRecords = new ArrayList<>();
        try {
            try(Connection connection = openConnection()) {
                try(PreparedStatement statement = connection.prepareStatement("SELECT * from baths")) {
                    try(ResultSet rs = statement.executeQuery()) {
                        while(rs.next()) {
                            int id = rs.getInt("bathID");
                            String name = rs.getString("name");
                            String serialNumber = rs.getString("serialNumber");
                            String ip = rs.getString("ip");
                            int port = rs.getInt("port");
                            boolean active = rs.getBoolean("active");
                            BathRecord bath = new BathRecord(id, name, serialNumber, ip, port, active);
                            bathRecords.add(bath);
                        }
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(String.format("Failed to obtain bath records: %s", e.getMessage()));
        }
        return bathRecords;
    }

    /**
     * Filters in memory like getActiveBathRecords; a database failure also gives an empty list.
     */
    public static List<ThermometerRecord> getActiveThermometerRecords() {
        List<ThermometerRecord> thermometerRecords = getThermometerRecords();
        List<ThermometerRecord> activeThermometerRecords =
            thermometerRecords.stream().filter(r -> r.isActive()).collect(Collectors.toList());
        return activeThermometerRecords;
    }

    /**
     * Reads every row of sprts. As with baths, an SQLException is logged and the rows collected so
     * far are returned.
     */
    public static List<ThermometerRecord> getThermometerRecords() {
        List<ThermometerRecord> thermometerRecords = new ArrayList<>();
        try {
            try(Connection connection = openConnection()) {
                try(PreparedStatement statement = connection.prepareStatement("SELECT * from sprts")) {
                    try(ResultSet rs = statement.executeQuery()) {
                        while(rs.next()) {
                            int sprtID = rs.getInt("sprtID");
                            String name = rs.getString("name");
                            String serialNumber = rs.getString("serialNumber");
                            String ip = rs.getString("ip");
                            int port = rs.getInt("port");
                            // The "channel" column is passed to the record's constructor in the
                            // position the code names remote.
                            int remote = rs.getInt("channel");
                            boolean active = rs.getBoolean("active");
                            ThermometerRecord sprt =
                                new ThermometerRecord(sprtID, name, serialNumber, ip, port, remote, active);
                            thermometerRecords.add(sprt);
                        }
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(String.format("Failed to obtain thermometer records: %s", e.getMessage()));
        }
        return thermometerRecords;
    }

    /**
     * Unlike getJobRecords, the filtering is done in SQL and a failure is reported as
     * Optional.empty(). Callers can therefore tell a broken connection apart from an Optional
     * holding an empty list, which means no active jobs.
     */
    public static Optional<List<MysqlJobRecord>> getActiveJobRecords() {
        List<MysqlJobRecord> jobRecords = new ArrayList<>();
        try {
            try(Connection connection = openConnection()) {
                try(PreparedStatement statement = connection.prepareStatement("SELECT * from jobs where active = true")) {
                    try(ResultSet rs = statement.executeQuery()) {
                        while(rs.next()) {
                            int id = rs.getInt("id");
                            int bathId = rs.getInt("bathId");
                            int thermometerId = rs.getInt("thermometerId");
                            Timestamp submittedTimeStamp = rs.getTimestamp("timeSubmitted");
                            Timestamp cancelledTimeStamp = rs.getTimestamp("timeCancelled");
                            boolean active = rs.getBoolean("active");
                            // A NULL timestamp becomes 0, so 0 means the time is not set, for
                            // example a job that was never cancelled.
                            long submittedTime = submittedTimeStamp == null ? 0 :  submittedTimeStamp.getTime();
                            long cancelledTime = cancelledTimeStamp == null ? 0 :  cancelledTimeStamp.getTime();
                            MysqlJobRecord job = new MysqlJobRecord(id, bathId, thermometerId, submittedTime, cancelledTime, active);
                            jobRecords.add(job);
                        }
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(String.format("Failed to obtain active job records: %s", e.getMessage()));
            // Returns empty even if some rows were already read, so partial results are never
            // exposed from this method.
            return Optional.empty();
        }
        return Optional.of(jobRecords);
    }

    /**
     * Reads all jobs, active or not. Unlike getActiveJobRecords, a failure gives an empty or
     * partial list that cannot be told apart from a real result.
     */
    public static List<MysqlJobRecord> getJobRecords() {
        List<MysqlJobRecord> jobRecords = new ArrayList<>();
        try {
            try(Connection connection = openConnection()) {
                try(PreparedStatement statement = connection.prepareStatement("SELECT * from jobs")) {
                    try(ResultSet rs = statement.executeQuery()) {
                        while(rs.next()) {
                            int id = rs.getInt("id");
                            int bathId = rs.getInt("bathId");
                            int thermometerId = rs.getInt("thermometerId");
                            Timestamp submittedTimeStamp = rs.getTimestamp("timeSubmitted");
                            Timestamp cancelledTimeStamp = rs.getTimestamp("timeCancelled");
                            boolean active = rs.getBoolean("active");
                            long submittedTime = submittedTimeStamp == null ? 0 :  submittedTimeStamp.getTime();
                            long cancelledTime = cancelledTimeStamp == null ? 0 :  cancelledTimeStamp.getTime();
                            MysqlJobRecord job = new MysqlJobRecord(id, bathId, thermometerId, submittedTime, cancelledTime, active);
                            jobRecords.add(job);
                        }
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(String.format("Failed to obtain any job records: %s", e.getMessage()));
        }
        return jobRecords;
    }

    /**
     * Obtain the database key associated with a bath name
     * 
     * @param bathName
     * @return the id associated with bathName
     * @throws IllegalArgumentException if a bath with bathName does not exist 
     */
    public static int getBathId(String bathName) {
        // Reloads the whole bath table on every call, so each lookup costs one query. Names are
        // compared exactly and case-sensitively; if two baths share a name, the first row returned
        // wins. A failed query leaves the list empty, so a connection failure also surfaces as the
        // "does not exist" exception.
        List<BathRecord> bathRecords = getBathRecords();
        for(BathRecord bathRecord : bathRecords) {
            if (bathRecord.getName().equals(bathName)) {
                    return bathRecord.getId();
            }
        }
        throw new IllegalArgumentException(String.format("%s does not exist", bathName));
    }

    /**
     * Obtain the database key associated with a sprt name
     * 
     * @param sprtName
     * @return the id associated with sprtName
     * @throws IllegalArgumentException if a sprt with sprtName does not exist
     */
    public static int getSprtId(String sprtName) {
        // Same pattern as getBathId over the sprts table: one full query per call, exact name
        // match, first match wins, and a database failure ends in the IllegalArgumentException.
        List<ThermometerRecord> thermometerRecords = getThermometerRecords();
        for(ThermometerRecord thermometerRecord : thermometerRecords) {
            if (thermometerRecord.getName().equals(sprtName)) {
                return thermometerRecord.getId();
            }
        }
        throw new IllegalArgumentException(String.format("%s does not exist", sprtName));
    }

    /**
     * Obtain the database name associated with a sprt id
     * 
     * @param sprtId
     * @return the name
     * @throws IllegalArgumentException if a sprt by the given id does not exist
     */
    public static String getSprtName(int sprtId) {
        // Reverse lookup by ID with a full query per call; a database failure also ends in the
        // IllegalArgumentException.
        List<ThermometerRecord> thermometerRecords = getThermometerRecords();
        for(ThermometerRecord thermometerRecord : thermometerRecords) {
            if (thermometerRecord.getId() == sprtId) {
                return thermometerRecord.getName();
            }
        }
        throw new IllegalArgumentException(String.format("%d does not exist", sprtId));
    }
    
    /**
     * Inserts the logger row and then one channel row per measured channel. The logger must go
     * first because the channel rows carry the loggerID, which is looked up again by serial after
     * the insert. The connection stays in auto-commit mode, so each insert commits on its own and
     * a failed channel batch leaves the logger row in place.
     */
    protected void addLoggerToDB(RuskinDataset dataset) {
        try(Connection connection = openConnection())
        {
            try(PreparedStatement statement = connection.prepareStatement("INSERT INTO logger (serialNumber, name, firmware) VALUES(?,?,?)")) {
                // The serial is stored as text; getIDfromSerial also binds serials as text when it
                // looks them up.
                statement.setString(1, dataset.getLoggerSerial().toString());
                // The model goes into the name column, which getLoggerModelfromDB and
                // getLoggerType read back.
                statement.setString(2, dataset.getLoggerModel());
                statement.setString(3, dataset.getLoggerFirmware().toString());
                int count = statement.executeUpdate();
                LOG.debug(String.format("Database Writer: Inserted %s row to the loggers table", count));
            }

            // This lookup opens a second connection while this one is still open. It returns null
            // if the logger row cannot be found.
            Integer loggerID = getLoggerIDfromDB(dataset.getLoggerSerial());

            try(PreparedStatement statement = connection.prepareStatement("INSERT INTO channel (loggerID, channelIndex, channelType) VALUES(?,?,?)")) {
                // Channel indices start at 1 in the database. writeLoggerReadings subtracts 1 to
                // find the dataset channel, so the third measured channel gets index 3 here and is
                // read back with getRawChannel(2).
                int index = 1;
                for (IRuskinChannel channel : dataset.getMeasuredChannels()) {
                    statement.setInt(1, loggerID);
                    statement.setInt(2, index++);
                    // The stored key is what getChannelIndex(type, loggerID) later compares with
                    // the temperature key to find temperature channels.
                    statement.setString(3, channel.getType().getKey());
                    statement.addBatch();
                }
                // All channel rows go to the server in one batch; the per-statement counts are
                // summed only for the log message.
                int[] counts = statement.executeBatch();
                int sum = Arrays.stream(counts).sum();
                LOG.debug(String.format("Database Writer: Inserted %s row%s to the channels table", sum, sum != 1 ? "s" : ""));
            }
        }
        catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Writes a TCAL calibration to the database
     * 
     * @param calibration TCAL calibration
     * @return ID of the calibration
     */
    @Override
    public Integer createCalibration(TcalCalibration calibration) {
        // A null calibration is logged and gives null without opening a connection.
        if (calibration == null) {
            LOG.error("Missing information for marker creation");
            return null;
        }
        try(Connection connection = openConnection())
        {
            // The table holds twelve marker slots m1..m12, then four coefficients c1..c4, then
            // timeStamp, for seventeen parameters in all.
            try(PreparedStatement statement = connection.prepareStatement("INSERT INTO calibration "
                + "( m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, c1, c2, c3, c4, timeStamp) "
                + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))
            {
                List<TcalMarker> markers = calibration.getMarkers();
                double[] coefficients = calibration.getCoefficients();
                Timestamp ts = new Timestamp(calibration.getTstamp());
                // Fills all twelve slots. Slots past the end of the marker list get 0, so five
                // markers give m1..m5 their IDs and m6..m12 the value 0; markers after the twelfth
                // are not stored.
                for (int i = 0 ; i < 12 ; i++) {
                    if (i < markers.size()) {
                        statement.setInt(i+1, markers.get(i).getId());
                    } else {
                        statement.setInt(i+1, 0);
                    }
                }
                // Coefficient i goes to parameter i+13, so indices 0..3 land in c1..c4 (parameters
                // 13..16).
                for (int i = 0 ; i < coefficients.length ; i++) {
                    statement.setDouble(i+13, coefficients[i]);
                }
                // Bound as Timestamp.toString() text. getCalibrationID binds the same text form,
                // which is what lets the lookup that follows find this row.
                statement.setString(17, ts.toString());
                // The new ID is found by searching on the timestamp rather than through generated
                // keys. It is null if no row or more than one calibration carries the same
                // timestamp, because getCalibrationID accepts only a single match.
                if (statement.executeUpdate() == 1)
                {
                    return getCalibrationID(calibration.getTstamp());
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }


    /**
     * Inserts one immersion row and returns nothing. createImmersions re-queries with
     * getImmersionID to learn the new ID.
     */
    public void createImmersion(int loggerID, int channelIndex, int bathID, int sprtID, long startTimeMillis, long endTimeMillis) {
        try(Connection connection = openConnection())
        {
            String SQL = "INSERT INTO immersion ( loggerID, channelIndex, bathID, sprtID, startTime, endTime) VALUES(?,?,?,?,?,?)";
            try(PreparedStatement statement = connection.prepareStatement(SQL)) {
                statement.setInt(1, loggerID);
                statement.setInt(2, channelIndex);
                statement.setInt(3, bathID);
                statement.setInt(4, sprtID);
                // Start and end are bound as Timestamps here, while getImmersionID compares them
                // as Timestamp text.
                statement.setTimestamp(5, new Timestamp(startTimeMillis));
                statement.setTimestamp(6, new Timestamp(endTimeMillis));
                int count = statement.executeUpdate();
                LOG.debug(String.format("Database Writer: Inserted %s row to the immersion table", count));
            }
        }
        catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * For each temperature channel of the logger with this serial, makes sure an immersion
     * covering exactly [start, end] in the named bath exists. Only IDs of immersions created by
     * this call are returned; ones that already existed are logged but left out. An empty array
     * means the logger is unknown, no thermometer sample was found, or nothing new was created.
     */
    public int[] createImmersions(int serial, String bathName, long start, long end) {

        List<Integer> list = new ArrayList<>();
        long startTime = start;
        long endTime = end;
        // The logger must already be in the database; writeLoggerReadings adds it during an
        // upload.
        Integer loggerID = getLoggerIDfromDB(serial);
        if (loggerID == null) {
            LOG.error("Logger not found in database. Not creating immersion");
            return new int[0];
        }

        // Temperature channels are those whose stored channelType equals the temperature key; the
        // result is empty if the logger has none.
        Integer[] channels = getChannelIndex(ChannelKeyEnum.TEMPERATURE.getKey(), loggerID);
        // Throws IllegalArgumentException for an unknown bath name, which is not caught here.
        int bathID = DatabaseWriter.getBathId(bathName);
        // The thermometer is not passed in but read from the temperatures table: any sample of
        // this bath inside the window. Bath readings for the window must therefore be written
        // before immersions can be created.
        Integer sprtID = getSprtIDfromBathID(bathID, start, end);
        if (sprtID == null) {
            LOG.error("No thermometer samples found for bath. Not creating immersion");
            return new int[0];
        }

        LOG.info("Checking for immersions...");
        for (int channel : channels) {
            // A null result means no single immersion matches this logger, channel and exact start
            // and end.
            Integer id = getImmersionID(loggerID, channel, startTime, endTime);
            if (id == null) {
                LOG.info("No immersion for channel " + channel + " ..... creating one");
                createImmersion(loggerID, channel, bathID, sprtID, startTime, endTime);
                // Queries again because createImmersion does not return the new ID; a null here
                // means the insert failed or the row could not be matched.
                id = getImmersionID(loggerID, channel, startTime, endTime);
                if (id == null) {
                    LOG.info(String.format("Failed to create immersion for channel %d", channel));
                }
                else {
                    LOG.info(String.format("Created immersion %d for channel %d", id, channel));
                    list.add(id);
                }
            }
            else {
                LOG.info(String.format("Immersion %d already created for channel %d", id, channel));
            }
        }
        LOG.info("Finished checking for and adding immersions.");
        // Unboxes the collected IDs into a primitive array in channel order.
        return list.stream().mapToInt(i -> i).toArray();
    }

    /**
     * Writes a TCAL marker to the database
     * 
     * @param marker TCAL marker
     * @return return the ID inserted into the marker table
     */
    @Override
    public Integer createMarker(TcalMarker marker) {
        // A null marker is logged and gives null without opening a connection.
        if (marker == null) {
            LOG.error("Missing information for marker creation");
            return null;
        }
        try(Connection connection = openConnection())
        {
            try(PreparedStatement statement = connection.prepareStatement("INSERT INTO marker "
                + "( immersionID, start, duration, sprtAverage, sprtRMS, loggerAverage, loggerRMS) "
                + "VALUES(?,?,?,?,?,?,?)"))
            {
                // The start is bound as Timestamp text, the same form getMarkerID formats into its
                // query, so the lookup that follows matches this row.
                Timestamp starttimeStamp = new Timestamp(marker.getStartTime());
                statement.setInt(1, marker.getImmersionID());
                statement.setString(2, starttimeStamp.toString());
                statement.setLong(3, marker.getDuration());
                statement.setDouble(4, marker.getSprtAverage());
                statement.setDouble(5, marker.getSprtRMS());
                statement.setDouble(6, marker.getLoggerAverage());
                statement.setDouble(7, marker.getLoggerRMS());
                if (statement.executeUpdate() == 1)
                {
                    // The ID comes from getMarkerID, which picks the highest markerID with this
                    // immersion, start and duration. If that lookup fails it returns -1, which is
                    // boxed and returned here instead of null.
                    return getMarkerID(marker.getImmersionID(), marker.getStartTime(), marker.getDuration());
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns every calibration that refers to this marker in any of its twelve slots.
     */
    public Integer[] getAllCalibrationIDs(Integer markerID) {
        List<Integer> calibrationIDs = new ArrayList<>();

        StringBuilder sqlStatement = new StringBuilder("SELECT * FROM `calibration` WHERE ");
        // Builds "m1=ID OR m2=ID ... OR m12=ID" with the ID written into the text; markerID 7
        // gives "m1=7 OR m2=7 ... OR m12=7". No parameters are bound.
        for (int i = 1 ; i <= 12 ; i++) {
            if (i > 1) {
                sqlStatement.append(" OR ");
            }
            sqlStatement.append("m").append(i).append("=").append(markerID);
        }
        try(Connection connection = openConnection())
        {
            try(PreparedStatement statement = connection.prepareStatement(sqlStatement.toString())) {
                try (ResultSet rs = statement.executeQuery()) {
                    while(rs.next()) {
                        calibrationIDs.add(rs.getInt("calibrationID"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return calibrationIDs.toArray(new Integer[0]);
    }

    /**
     * Returns the channel types of one logger in the order the database returns the rows,
     * including duplicates; a failure gives an empty or partial array.
     */
    public String[] getAllChannels(Integer loggerID) {
        List<String> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM `channel` where loggerID=?")) {
                statement.setInt(1, loggerID);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getString("channelType"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return list.toArray(new String[0]);
    }

    /**
     * Returns every immersion ID stored for this logger, across all channels and times.
     */
    public Integer[] getAllImmersionIDs(Integer loggerID) {
        List<Integer> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM `immersion` where loggerID=?")) {
                statement.setInt(1, loggerID);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getInt("immersionID"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return list.toArray(new Integer[0]);
    }

    /**
     * The serialNumber column is read as an int even though addLoggerToDB stores serials as text.
     */
    public Integer[] getAllLoggerSerialNumbers() {
        List<Integer> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM `logger`")) {
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getInt("serialNumber"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return list.toArray(new Integer[0]);
    }

    /**
     * Returns every marker ID belonging to one immersion; a failure gives an empty or partial
     * array.
     */
    public Integer[] getAllMarkerIDs(int immersionID) {
        List<Integer> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM `marker` where immersionID=?")) {
                statement.setInt(1, immersionID);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getInt("markerID"));
                    }
                }
            }
        }
        catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return list.toArray(new Integer[0]);
    }


    /**
     * Wraps the milliseconds in a Timestamp so the lookup binds the same text form that
     * createCalibration stored.
     */
    @Override
    public Integer getCalibrationID(long time) {
        Timestamp timeStamp = new Timestamp(time);
        return getCalibrationID(timeStamp);
    }

    /**
     * Matches timeStamp exactly against Timestamp.toString() text. It returns null when there is
     * no match, when there are several (which is also logged), and when the query fails.
     */
    public Integer getCalibrationID(Timestamp timestamp) {
        List<Integer> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM `calibration` where timeStamp=?")) {
                statement.setString(1, timestamp.toString());
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getInt("calibrationID"));   // returns 0 if column is null
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        if (list.size() > 1) {
            LOG.error("Multiple calibrations can be identified with timestamp = " + timestamp.toString());
        }
        return list.size() == 1 ? list.get(0) : null;
    }

    @Override
    public List<TcalMarker> getCalibrationMarkerDetails(int calibrationID) {
        List<TcalMarker> markers = new ArrayList<>();
       StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append("marker.markerID as markerID").append(",");
        builder.append("marker.immersionID as immersionID").append(",");
        builder.append("marker.start as start").append(",");
        builder.append("marker.duration as duration").append(",");
        builder.append("marker.sprtAverage as sprtAverage").append(",");
        builder.append("marker.sprtRMS as sprtRMS").append(",");
        builder.append("marker.loggerAverage as loggerAverage").append(",");
        builder.append("marker.loggerRMS as loggerRMS");
        builder.append(" FROM marker INNER JOIN calibration ON ");
        for (int i = 1 ; i <= 12 ; i++) {
            if (i > 1) {
                builder.append(" OR ");
            }
            // The join condition is an OR over the twelve slots, for example
            // "marker.markerID=calibration.m1 OR ... marker.markerID=calibration.m12".
            builder.append(" marker.markerID=") .append("calibration.m").append(i);
        }
        builder.append(" WHERE calibrationID = ? ");
        builder.append(" ORDER BY marker.start ");

        try (Connection connection = DatabaseWriter.openConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(builder.toString())) {
                statement.setInt(1, calibrationID);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        TcalMarker marker = new TcalMarker();
                        marker.setEnabled(true);
                        marker.setId(rs.getInt("markerID"));
                        marker.setImmersionID(rs.getInt("immersionID"));
                        // The stored start is passed through loggerToEpoch, which subtracts the
                        // zone offset given by TimeUtils before it is set on the marker.
                        marker.setStartTime(DatabaseWriter.loggerToEpoch(rs.getTimestamp("start").getTime()));
                        marker.setDuration(rs.getInt("duration"));
                        marker.setSprtAverage(rs.getDouble("sprtAverage"));
                        marker.setSprtRMS(rs.getDouble("sprtRMS"));
                        marker.setLoggerAverage(rs.getDouble("loggerAverage"));
                        marker.setLoggerRMS(rs.getDouble("loggerRMS"));
                        markers.add(marker);
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return markers;
    }

    /**
     * Returns all calibrations performed on a particular logger.
     *
     * @param loggerSerialNumber
     *            serial number of the logger being calibrated
     * @return list of all the calibrations
     */
    public List<TcalCalibration> getCalibrations(int loggerSerialNumber) {
        // Filters by logger serial only; with a non-null serial the null-filter guard in the
        // four-argument overload never fires.
        return getCalibrations(loggerSerialNumber, null, null, null);
    }

    /**
     * Builds the query from whichever filters are set and returns calibrations newest-ID first. It
     * returns null, not an empty list, when all four are null. Filters other than calibrationID
     * are combined with AND.
     */
    @Override
    public List<TcalCalibration> getCalibrations(
            Integer loggerSerialNumber,
            Integer calibrationID,
            String bathName,
            Long dateInMillis
    ) {
        ArrayList<String> info = new ArrayList<>();

        if ( loggerSerialNumber == null && bathName==null && calibrationID==null && dateInMillis==null ) {
            LOG.error("Not enough information to retrieve immersion id");
            return null;
        }

        // selecting a particular calibration has precedence over all others
        if ( calibrationID != null ) {
            info.add(String.format("calibrationID=%s", calibrationID));
        }
        else {
            if ( loggerSerialNumber != null ) {
                // An unknown serial gives a null ID and the condition "logger.loggerID=null",
                // which in SQL matches no row, so the result is empty.
                Integer loggerID = getLoggerIDfromDB(loggerSerialNumber);
                info.add(String.format("logger.loggerID=%s", loggerID));
            }
            if ( bathName != null ) {
                // Throws IllegalArgumentException for an unknown bath name.
                int bathID = DatabaseWriter.getBathId(bathName);
                info.add(String.format("baths.bathID=%s", bathID));
            }
            if ( dateInMillis != null ) {
                // The window starts at dateInMillis itself, not at midnight, and ends at 23:59:59
                // of the same day in the JVM's default time zone, because the deprecated Date
                // setters use that zone. A dateInMillis at 09:30 gives 09:30:00 to 23:59:59.
                Timestamp startDayDateStamp = new Timestamp(dateInMillis);
                Timestamp endDayDateStamp = new Timestamp(dateInMillis);
                endDayDateStamp.setHours(23);
                endDayDateStamp.setMinutes(59);
                endDayDateStamp.setSeconds(59);
                // These two conditions test for overlap, not containment. With the 09:30 window
                // above, an immersion from 08:00 to 10:00 starts before 23:59:59 and ends after
                // 09:30, so it is included.
                info.add(String.format("immersion.startTime <= '%s'", endDayDateStamp.toString()));
                info.add(String.format("immersion.endTime >= '%s'", startDayDateStamp.toString()));
            }
        }

        // Joins the collected conditions with AND; a single calibrationID condition is used as it
        // is.
        StringBuilder whereClause = new StringBuilder("");
        for (String entry : info) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(entry);
        }

        // select all calibrations given the where clause
        StringBuilder sql = new StringBuilder("");
        sql.append("SELECT ");
        sql.append("calibration.calibrationID as calibrationID").append(",");
        sql.append("calibration.c1 as c1").append(",");
        sql.append("calibration.c2 as c2").append(",");
        sql.append("calibration.c3 as c3").append(",");
        sql.append("calibration.c4 as c4").append(",");
        // These aliases are the column names that getCalibrations(String) reads, so they must stay
        // in step with it.
        sql.append("calibration.timeStamp as calibrationTime").append(",");

        sql.append("immersion.immersionID as immersionID").append(",");
        sql.append("immersion.loggerID as loggerID").append(",");
        sql.append("immersion.channelIndex as channelIndex").append(",");
        sql.append("immersion.bathID as bathID").append(",");
        sql.append("immersion.sprtID as sprtID").append(",");
        sql.append("immersion.startTime as immersionStartTime").append(",");
        sql.append("immersion.endTime as immersionEndTime").append(",");
        sql.append("logger.serialNumber as loggerSerialNumber").append(",");
        sql.append("logger.name as loggerName").append(",");
        sql.append("channel.channelType as channelType").append(",");

        sql.append("baths.name as bathName");
        sql.append(" FROM ");
        sql.append("calibration");
        // Only slot m1 is used for the join, so a calibration's immersion, bath and logger come
        // from its first marker. A calibration whose m1 matches no marker is dropped by the inner
        // join.
        sql.append(" INNER JOIN marker ON calibration.m1 = marker.markerID ");
        sql.append(" INNER JOIN immersion ON marker.immersionID = immersion.immersionID ");
        sql.append(" INNER JOIN baths ON immersion.bathID = baths.bathID ");
        sql.append(" INNER JOIN logger ON immersion.loggerID = logger.loggerID ");
        // A LEFT JOIN, so an immersion with no matching channel row still appears, with a null
        // channelType.
        sql.append(" LEFT JOIN channel ON immersion.channelIndex=channel.channelIndex AND immersion.loggerID = channel.loggerID ");
        sql.append(" WHERE ");
        sql.append(whereClause.toString());
        // Newest calibrations, those with the highest ID, come first.
        sql.append(" ORDER BY calibration.calibrationID DESC");
        return getCalibrations(sql.toString());
    }

    /**
     * Search returns calibrations according to the where clause 
     *
     * @param searchStatement
     *            sql statement
     * @return list of all the calibrations
     */
    protected ArrayList<TcalCalibration> getCalibrations(String searchStatement) {
        // Runs the given SQL and maps each row to a calibration with its immersion. The SQL must
        // return the aliased columns that the four-argument getCalibrations selects. For every row
        // it also calls getCalibrationMarkerDetails, which opens a second connection and query
        // while this one is open.
        ArrayList<TcalCalibration> calibrations = new ArrayList<>();
        try(Connection connection = DatabaseWriter.openConnection())
        {
            try(PreparedStatement statement = connection.prepareStatement(searchStatement))
            {
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        // immersion details
                        TcalImmersion immersion = new TcalImmersion();
                        immersion.setId(rs.getInt("immersionID"));
                        immersion.setLoggerID(rs.getInt("loggerID"));
                        immersion.setChannelIndex(rs.getInt("channelIndex"));
                        immersion.setBathID(rs.getInt("bathID"));
                        immersion.setSprtID(rs.getInt("sprtID"));
                        immersion.setStartTime(rs.getTimestamp("immersionStartTime").getTime());
                        immersion.setEndTime(rs.getTimestamp("immersionEndTime").getTime());
                        immersion.setLoggerSerialNumber(rs.getInt("loggerSerialNumber"));
                        immersion.setLoggerModel(rs.getString("loggerName"));
                        immersion.setChannelType(rs.getString("channelType"));
                        immersion.setBathName(rs.getString("bathName"));

                        // coefficients
                        Double[] coefficients = new Double[4];
                        coefficients[0] = rs.getDouble("c1");
                        coefficients[1] = rs.getDouble("c2");
                        coefficients[2] = rs.getDouble("c3");
                        coefficients[3] = rs.getDouble("c4");

                        // calibration
                        TcalCalibration calibration = new TcalCalibration();
                        calibration.setID(rs.getInt("calibrationID"));
                        // The calibration time is the stored Timestamp converted to epoch
                        // milliseconds without any zone conversion.
                        calibration.setTstamp(rs.getTimestamp("calibrationTime").getTime());
                        calibration.setCoefficients(coefficients);
                        calibration.setImmersion(immersion);
                        // Markers come from a separate query keyed on the ID just read, so the
                        // calibration carries all its referenced markers, not just the m1 marker
                        // used for the join.
                        calibration.setMarkers(getCalibrationMarkerDetails(calibration.getID()));

                        // add to the list
                        calibrations.add(calibration);
                    }
                }
            }
        }
        catch (SQLException e) {
            // Only the message is logged, and the calibrations built before the failure are still
            // returned.
            LOG.error(e.getMessage());
        }
        return calibrations;
    }

    public Integer getChannelIDfromDB(String name) {
        // Looks up the "channels" table by its name column and returns the first column of the
        // first match, or null.
        return getIDfromName("channels", name);
    }

    /**
     * Returns the channel index of one immersion. It returns null when there is no row, when there
     * are several (which is also logged), or when the query fails.
     */
    public Integer getChannelIndex(Integer immersionID) {
        List<Integer> channelIndexes = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM `immersion` where immersionID=?")) {
                statement.setInt(1, immersionID);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        channelIndexes.add(rs.getInt("channelIndex"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        if (channelIndexes.size() > 1) {
            LOG.error("Multiple channel indices can be identified with immersionID = " + immersionID);
        }
        return channelIndexes.size() == 1 ? channelIndexes.get(0) : null;
    }

    /**
     * Reads all channel rows of the logger and keeps, in Java, the indices whose type equals the
     * given key, in row order. The comparison is exact and case-sensitive.
     */
    public Integer[] getChannelIndex(String type, Integer loggerID) {
        List<Integer> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM `channel` where loggerID=?")) {
                statement.setInt(1, loggerID);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        String t = rs.getString("channelType");
                        if (t.equals(type)) {
                            list.add(rs.getInt("channelIndex"));
                        }
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return list.toArray(new Integer[0]);
    }

    /**
     * Returns a flat array of timeStamp, c1, c2, c3 and c4 for each matching row, so one match
     * gives five elements and no match gives an empty array.
     */
    public Object[] getCoefficients(Integer calibrationID) {
        List<Object> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM `calibration` where calibrationID=?")) {
                statement.setInt(1, calibrationID);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getTimestamp("timeStamp"));
                        list.add(rs.getDouble("c1"));
                        list.add(rs.getDouble("c2"));
                        list.add(rs.getDouble("c3"));
                        list.add(rs.getDouble("c4"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return list.toArray(new Object[0]);
    }

    /**
     * Returns the m1 slot of the first matching calibration, or null when none matches. A
     * calibration stored with no markers has 0 in m1.
     */
    public Integer getFirstMarkerID(Integer calibrationID) {
        List<Integer> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM `calibration` where calibrationID=?")) {
                statement.setInt(1, calibrationID);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getInt("m1"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return list.size() >= 1 ? list.get(0) : null;
    }

    /**
     * Table and column names are formatted into the SQL inside backticks; only the value is bound.
     * The first column of the first row is returned, so the table's ID column must come first;
     * null means no row or a failed query.
     */
    private Integer getID(String table, String column, String name) {
        List<Integer> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            String SQL = String.format("SELECT * FROM `%s` WHERE `%s`=?", table, column);
            try(PreparedStatement statement = connection.prepareStatement(SQL)) {
                statement.setString(1, name);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getInt(1));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return list.isEmpty() ? null : list.get(0);
    }

    private Integer getIDfromName(String table, String name) {
        // Looks up by the name column.
        return getID(table, "name", name);
    }

    private Integer getIDfromSerial(String table, int serial) {
        // Looks up by the serialNumber column, binding the serial as text, the form addLoggerToDB
        // writes.
        return getID(table, "serialNumber", Integer.toString(serial));
    }

    @Override
    public List<TcalImmersion> getImmersionDetails(Integer calibrationID, Integer loggerSerialNumber, String bathName, Long dateInMillis) {
        List<TcalImmersion> immersions = new ArrayList<>();

        String whereClause = getImersionWhereClause(calibrationID, loggerSerialNumber, bathName, dateInMillis);
        String sqlStatement = getImersionSelectClause(calibrationID, whereClause);
        try (Connection connection = DatabaseWriter.openConnection();
             PreparedStatement statement = connection.prepareStatement(sqlStatement)) {
            // the bath name is the only bound parameter of the where clause
            if (bathName != null && !bathName.isEmpty()) {
                statement.setString(1, bathName);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    TcalImmersion immersion = new TcalImmersion();
                    immersion.setId(rs.getInt("immersionID"));
                    immersion.setLoggerSerialNumber(rs.getInt("loggerSerialNumber"));
                    immersion.setLoggerModel(rs.getString("loggerName"));
                    immersion.setChannelType(rs.getString("channelType"));
                    immersion.setChannelIndex(rs.getInt("channelIndex"));
                    immersion.setBathName(rs.getString("bathName"));
                    immersion.setStartTime(rs.getTimestamp("immersionStartTime").getTime());
                    immersion.setEndTime(rs.getTimestamp("immersionEndTime").getTime());
                    immersions.add(immersion);
                }
            }
        }
        catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return immersions;
    }

    /**
     * Joins marker and calibration only when a calibrationID is given, because only then does the
     * where clause refer to calibration.calibrationID. That join goes through m1, so only the
     * immersion holding the calibration's first marker matches. Channel is an inner join here,
     * unlike in getCalibrations, so immersions without a channel row are left out.
     */
    private String getImersionSelectClause(Integer calibrationID, String whereClause) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(" immersion.immersionID AS immersionID").append(",");
        sql.append(" logger.serialNumber AS loggerSerialNumber").append(",");
        sql.append(" logger.name AS loggerName").append(",");
        sql.append(" channel.channelType AS channelType").append(",");
        sql.append(" channel.channelIndex AS channelIndex").append(",");
        sql.append(" baths.name AS bathName").append(",");
        sql.append(" immersion.startTime AS immersionStartTime").append(",");
        sql.append(" immersion.endTime AS immersionEndTime");
        sql.append(" FROM ");
        sql.append(" immersion ");
        if (calibrationID != null) {
            sql.append(" INNER JOIN marker ON immersion.immersionID=marker.immersionID ");
            sql.append(" INNER JOIN calibration ON marker.markerID=calibration.m1 ");
        }
        sql.append(" INNER JOIN channel ON immersion.channelIndex=channel.channelIndex AND immersion.loggerID=channel.loggerID ");
        sql.append(" INNER JOIN baths ON immersion.bathID=baths.bathID ");
        sql.append(" INNER JOIN logger ON immersion.loggerID=logger.loggerID");
        sql.append(" WHERE ").append(whereClause);
        sql.append(" ORDER BY immersion.immersionID DESC");
        return sql.toString();
    }

    /**
     * Writes calibrationID and serial into the text as numbers, uses a placeholder for the bath
     * name and ANDs the parts together. For example, calibrationID 12 with serial 55 gives "
     * calibration.calibrationID = 12 AND  logger.serialNumber=55".
     */
    private String getImersionWhereClause(Integer calibrationID,
                                          Integer loggerSerialNumber,
                                          String bathName,
                                          Long dateInMillis) {
        StringBuilder sql = new StringBuilder();
        if (calibrationID != null) {
            sql.append(" calibration.calibrationID = ").append(calibrationID);
        }
        if (loggerSerialNumber != null) {
            sql.append(sql.length() > 0 ? " AND " : "");
            sql.append(" logger.serialNumber=").append(loggerSerialNumber);
        }
        // An empty bath name is treated like null, matching the check before setString in
        // getImmersionDetails, so the placeholder and its binding stay in step.
        if (bathName != null && !bathName.isEmpty()) {
            sql.append(sql.length() > 0 ? " AND " : "");
            sql.append(" baths.name=").append("?");
        }
        if ( dateInMillis != null ) {
            Timestamp startDayDateStamp = new Timestamp(dateInMillis);
            Timestamp endDayDateStamp = new Timestamp(dateInMillis);
            endDayDateStamp.setHours(23);
            endDayDateStamp.setMinutes(59);
            endDayDateStamp.setSeconds(59);
            sql.append(sql.length() > 0 ? " AND " : "");
            // Unlike the overlap test in getCalibrations, this keeps only immersions whose start
            // falls between dateInMillis and 23:59:59 of that day, both ends included.
            sql.append(" immersion.startTime BETWEEN ").append("'").append(startDayDateStamp).append("'").append(" AND ").append("'").append(endDayDateStamp).append("'");
        }
        return sql.toString();
    }

    @Override
    public List<TcalImmersion> getImmersionDetailsForBatchCalibration(String bathName, long dateInMillis) {
        // Filters by bath and day only; no calibration or logger filter is applied.
        return getImmersionDetails(null, null, bathName, dateInMillis);
    }

    /**
     * Returns the immersion a marker belongs to; null when there is no row, several rows or a
     * failed query.
     */
    public Integer getImmersionID(Integer markerID) {
        List<Integer> immersionID = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM `marker` where markerID=?")) {
                statement.setInt(1, markerID);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        immersionID.add(rs.getInt("immersionID"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        if (immersionID.size() > 1) {
            LOG.error("Multiple calibrations can be identified with markerID = " + markerID);
        }
        return immersionID.size() == 1 ? immersionID.get(0) : null;
    }

    /**
     * Finds the immersion by logger, channel and exact start and end, comparing the times against
     * Timestamp text. It returns null unless exactly one row matches.
     */
    public Integer getImmersionID(Integer loggerID, Integer channelIndex, Long startTimeMillis, Long endTimeMillis) {
        List<Integer> list = new ArrayList<>();
        Timestamp starttimeStamp = new Timestamp(startTimeMillis);
        Timestamp endtimeStamp = new Timestamp(endTimeMillis);
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM `immersion` WHERE loggerID=? AND channelIndex=? AND startTime=? AND endTime=?")) {
                statement.setInt(1, loggerID);
                statement.setInt(2, channelIndex);
                statement.setString(3, starttimeStamp.toString());
                statement.setString(4, endtimeStamp.toString());
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getInt("immersionID"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        if (list.size() > 1) {
            LOG.error("Multiple immersions can be identified with loggerID = " + loggerID + " channelIndex = " +
                      channelIndex + " start = " + startTimeMillis +
                      " end = " + endTimeMillis);
        }
        return list.size() == 1 ? list.get(0) : null;
    }

    @Override
    public Double getLoggerFirmwareVersion(int serial) {
        List<Double> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT logger.firmware AS firmware FROM `logger` where serialNumber=?")) {
                statement.setInt(1, serial);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getDouble("firmware"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        if (list.size() > 1) {
            LOG.error("Multiple loggers can be identified with serial number = " + serial);
        }
        return list.size() == 1 ? list.get(0) : null;
    }

    /**
     * Reads firmware by database ID and turns it into a FirmwareVersion; null unless exactly one
     * logger matches.
     */
    protected FirmwareVersion getLoggerFWfromDB(Integer loggerID) {
        List<Double> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT logger.firmware AS firmware FROM `logger` where loggerID=?")) {
                statement.setInt(1, loggerID);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getDouble("firmware"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        if (list.size() > 1) {
            LOG.error("Multiple loggers can be identified with id = " + loggerID);
        }
        // Formats the double with three decimals under Locale.ROOT, so the separator is always
        // '.', before parsing. A stored 1.1 becomes "1.100".
        return list.size() == 1 ? FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", list.get(0))) : null;
    }

    public Integer getLoggerIDfromDB(Integer serial) {
        // Returns null when the serial is not in the logger table.
        return getIDfromSerial("logger", serial);
    }

    /**
     * The name column holds the logger model, as written by addLoggerToDB.
     */
    protected String getLoggerModelfromDB(Integer loggerID) {
        List<String> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT logger.name AS name FROM `logger` where loggerID=?")) {
                statement.setInt(1, loggerID);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getString("name"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        if (list.size() > 1) {
            LOG.error("Multiple loggers can be identified with id = " + loggerID);
        }
        return list.size() == 1 ? list.get(0) : null;
    }


    @Override
    public String getLoggerType(int serial) {
        List<String> list = new ArrayList<>();
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement("SELECT logger.name AS name FROM `logger` where serialNumber=?")) {
                statement.setInt(1, serial);
                try(ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        list.add(rs.getString("name"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        if (list.size() > 1) {
            LOG.error("Multiple loggers can be identified with serial number = " + serial);
        }
        return list.size() == 1 ? list.get(0) : null;
    }

    @Override
    public int getMarkerID(int immersionID, long start, long duration) {
        int markerID = -1;
        Timestamp starttimeStamp = new Timestamp(start);

        // All three values are written into the text; Locale.ROOT keeps the number formatting
        // independent of the default locale. The start uses Timestamp text, the same form
        // createMarker binds.
        String tempStatement = String.format(Locale.ROOT, "SELECT * FROM `marker` where immersionID='%d' AND start='%s' AND " +
                                             "duration='%s' order by markerID desc limit 1",
                                             immersionID,
                                             starttimeStamp.toString(),
                                             duration);

        try(Connection connection = openConnection())
        {
            try(PreparedStatement statement = connection.prepareStatement(tempStatement)) {
                try(ResultSet rs = statement.executeQuery()) {
                    if (rs.last()) {
                        // Logs the stored start text so it can be compared with the value searched
                        // for.
                        LOG.info(String.format("Read timestamp: %s", rs.getString("start")));
                        markerID = rs.getInt("markerID");
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        if (markerID == -1)
        {
            LOG.error("Failed to find marker");
        }
        return markerID;
    }

    /**
     * Returns the thermometer of one sample of this bath inside [startTime, endTime], both ends
     * included. With LIMIT 1 and no ORDER BY, which sample is used is left to the server. It
     * returns null when there is no sample or the query fails.
     */
    public static Integer getSprtIDfromBathID(int bathID, long startTime, long endTime) {
        Integer sprtID = null;
        try(Connection connection = DatabaseWriter.openConnection())
        {
            String SQL = "SELECT sprtID FROM `temperatures` WHERE bathID=? AND time BETWEEN ? AND ? LIMIT 1";
            try(PreparedStatement statement = connection.prepareStatement(SQL))
            {
                statement.setInt(1, bathID);
                statement.setTimestamp(2, new Timestamp(startTime));
                statement.setTimestamp(3, new Timestamp(endTime));
                try(ResultSet rs = statement.executeQuery()){
                    if (rs.last()) {
                        sprtID = rs.getInt("sprtID");
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return sprtID;
    }

    public double getUploadProgress() {
        // Read from a volatile field, so a thread other than the uploader sees the latest value.
        return uploadProgress;
    }

    public int getUploadTimeRemaining() {
        return uploadTimeRemaining;
    }

    @SuppressWarnings("deprecation")
    protected static Connection openConnection() throws SQLException {
        try {
            // The endpoint is read from preferences on every call, so a changed preference takes
            // effect on the next connection.
            String server = String.format("jdbc:mysql://%s/", RBRPreferences.getTcalDbEndpoint());
            TcalCredentials credentials = new TcalCredentials(server);
            // Every call opens a new connection. The connect timeout is 1,000 ms and the socket
            // timeout is 10,000 ms. rewriteBatchedStatements lets executeBatch send the batched
            // inserts as multi-row statements. Server-side prepared statements keep a Timestamp's
            // milliseconds on MariaDB, which the driver's client-side statements drop.
            String url = credentials.getServer() + credentials.getDb() +
                         "?connectTimeout="         + TIMEOUT_IN_MS +
                         "&socketTimeout="          + SOCKET_TIMEOUT_IN_MS +
                         "&rewriteBatchedStatements=true" +
                         "&useServerPrepStmts=true" +
                         "&allowMultiQueries=true"  + 
                         "&useSSL=true"             + 
                         "&allowPublicKeyRetrieval=true";
            // Loading the class registers the MySQL driver with DriverManager before the
            // connection is requested.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            return DriverManager.getConnection(url, credentials.getUser(), credentials.getPass());
        }
        catch ( InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            LOG.error(e.getMessage(), e);
            throw new SQLException(e);
        }
    }

    @Override
    public IDataset retrieveBathData(long startTime, long endTime, String bathID) {
        TCalRuskinDataset dataset = new TCalRuskinDataset();
        RuskinChannel sprtChannelraw = RuskinChannel.createChannel(ChannelKeyEnum.TEMPERATURE.getKey());
        MeasuredChannel sprtChannel = (MeasuredChannel) sprtChannelraw;
        sprtChannel.setDescription("sprt data");
        Timestamp start = new Timestamp(startTime);
        Timestamp end = new Timestamp(endTime);

        // add a dummy calibration
        double[] cals = new double[4];
        // All four coefficients are NaN.
        Arrays.fill(cals, Double.NaN);
        TemperatureCalibration tempCal = new TemperatureCalibration(cals);
        sprtChannel.setCalibration(tempCal);

        int bathId = DatabaseWriter.getBathId(bathID);
        // The ID and both times are written into the text; BETWEEN includes both ends of the
        // window.
        String tempStatement = String.format("SELECT * FROM `%s` WHERE bathID='%s' AND time BETWEEN '%s' AND '%s' ORDER BY time",
                                                      "temperatures", bathId, start, end);

        try(Connection connection = openConnection())
        {
            try(PreparedStatement statement = connection.prepareStatement(tempStatement)) {
                try(ResultSet rs = statement.executeQuery())
                {
                    rs.beforeFirst();
                    while(rs.next()) {
                        // Times go in as the stored Timestamp's epoch milliseconds without the
                        // loggerToEpoch conversion used for logger data.
                        sprtChannel.add(rs.getTimestamp("time").getTime(), rs.getDouble("sprtTemperature"));
                    }
                }
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        dataset.addChannel(sprtChannel);
        return dataset;
    }

    @Override
    public ITCalDataset retrieveLoggerData(int serialNumber, int channelIndex, long startTime, long endTime) {
        Integer loggerId = getLoggerIDfromDB(serialNumber);
        if (loggerId == null) {
            LOG.info("Logger " + serialNumber + " doesn't exist in the database");
            return null;
        }
        FirmwareVersion fw = getLoggerFWfromDB(loggerId);

        Timestamp start = new Timestamp(startTime);
        Timestamp end = new Timestamp(endTime);

        TCalRuskinDataset dataset = new TCalRuskinDataset();
        // The sample period is fixed at 10,000 ms regardless of the actual spacing of the rows.
        dataset.setSamplePeriod(10_000L);
        dataset.setLoggerSerial(serialNumber);

        RuskinChannel channel = RuskinChannel.createChannel(ChannelKeyEnum.RAW.getKey());
        // The database channelID column is matched against the 1-based channel index that
        // writeLoggerReadings stores.
        String tempStatement = String.format("SELECT distinct * FROM `%s` where loggerID='%s' AND channelID='%s' AND time BETWEEN '%s' AND '%s' ORDER BY time",
                                             "loggerReadings", loggerId, channelIndex, start, end);

        try(Connection connection = openConnection())
        {
            try(PreparedStatement statement = connection.prepareStatement(tempStatement)) {
                try(ResultSet rs = statement.executeQuery())
                {
                    rs.beforeFirst();
                    while(rs.next()) {
                        channel.add(rs.getTimestamp("time").getTime(), rs.getDouble("sensorReading"));
                    }
                }

            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        dataset.addChannel(channel);
        // The sample count is the number of rows actually read.
        dataset.setNSamples(channel.getItemCount());
        dataset.setLoggerFirmware(fw);

        // Logging start and end come from the first and last rows, which the ORDER BY puts in time
        // order. With no rows they are left unset.
        if (channel.getItemCount() > 0) {
            dataset.setLoggingStart(channel.getDataItem(0).getX().longValue());
            dataset.setLoggingEnd(channel.getDataItem(channel.getItemCount()-1).getX().longValue());
        }
        dataset.setLoggerModel(getLoggerModelfromDB(loggerId));

        LOG.debug(String.format("Retrieved %d row(s) from the loggerReadings table", channel.getItemCount()));
        return dataset;
    }

    /**
     * The flag is set before the thread starts, so the upload loop never sees a stale false at its
     * first check. Each call starts a new thread.
     */
    public void startLoggerDataUpload(RuskinDataset dataset) {
        LOG.info("Starting data upload");
        this.upload = true;
        UploadThread uploadThread = new UploadThread(dataset);
        uploadThread.start();
    }

    /**
     * Stopping is cooperative: the upload loop checks the flag before each item. Rows already
     * added to the batch are still executed and committed, and progress then ends at 0.
     */
    public void stopUpload() {
        this.upload = false;
    }

    /**
     * Each element is {Long time in ms, Double set point, Double thermometer temperature, Double
     * bath temperature}; other types throw ClassCastException, which is not caught. Unknown bath
     * or thermometer names throw IllegalArgumentException before any connection is opened. Returns
     * true only after the batch has been committed.
     */
    public boolean writeBathReading(String bathName, String sprtName, List<Object[]> temperatures) {
        boolean success = false;
        int bathID = DatabaseWriter.getBathId(bathName);
        int sprtID = DatabaseWriter.getSprtId(sprtName);

        try(Connection connection = openConnection())
        {
            try(PreparedStatement statement = connection.prepareStatement(SQL_BATH_SAMPLE_INSERT))
            {
                // Auto-commit is off so the whole list is written in one transaction and becomes
                // visible only at commit; a failure before commit means the method returns false.
                connection.setAutoCommit(false);
                for (Object[] temperature : temperatures) {
                    statement.setTimestamp(1, new Timestamp((Long) temperature[0]));
                    statement.setInt(2, bathID);
                    statement.setInt(3, sprtID);
                    statement.setDouble(4, (Double) temperature[1]);
                    statement.setDouble(5, (Double) temperature[2]);
                    statement.setDouble(6, (Double) temperature[3]);
                    statement.addBatch();
                }
                statement.executeBatch();
                connection.commit();
                success = true;
            }
        }
        catch(SQLException e) {
            LOG.error(String.format("Failed to write to db: %s", e.getMessage()));
            success = false;
        }
        return success;
    }

    /**
     * Rejects a sample whose set point, thermometer temperature or bath temperature is NaN or
     * infinite, without touching the database. Returns true once the single insert has run.
     */
    public static boolean writeBathReadingToReferenceTemperatureTable(ReferenceSample sample) {
        if (!Double.isFinite(sample.getBathSetpoint()) || !Double.isFinite(sample.getThermometerTemperature()) ||
            !Double.isFinite(sample.getBathTemperature())) {
            LOG.error(String.format("Not writing to db - something doesn't seem right: %s", sample.toString()));
            return false;
        }
        try(Connection connection = openConnection()) 
        {
            try(PreparedStatement statement = connection.prepareStatement(SQL_REFERENCE_TEMPERATURE_SAMPLE_INSERT)) 
            {
                // The time is bound as a raw millisecond number, not as a Timestamp as in
                // writeBathReading.
                statement.setLong(1, sample.getTime());
                statement.setInt(2, sample.getBathId());
                statement.setInt(3, sample.getThermometerId());
                statement.setDouble(4, sample.getBathSetpoint());
                statement.setDouble(5, sample.getThermometerTemperature());
                statement.setDouble(6, sample.getBathTemperature());
                statement.executeUpdate();
                LOG.debug(String.format("Sample inserted: %s", sample.toString()));
                return true;
            }
        }
        catch (SQLException e) {
            LOG.error(String.format("Failed to write to db: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Writes one sample to the temperatures table after the same finiteness check, opening a new
     * connection for each call.
     */
    public static boolean writeBathReading(ReferenceSample sample) {
        if (!Double.isFinite(sample.getBathSetpoint()) || !Double.isFinite(sample.getThermometerTemperature()) ||
            !Double.isFinite(sample.getBathTemperature())) {
            LOG.error(String.format("Not writing to db - something doesn't seem right: %s", sample.toString()));
            return false;
        }
        try(Connection connection = openConnection()) {
            try(PreparedStatement statement = connection.prepareStatement(SQL_BATH_SAMPLE_INSERT)) {
                statement.setTimestamp(1, new Timestamp(sample.getTime()));
                statement.setInt(2, sample.getBathId());
                statement.setInt(3, sample.getThermometerId());
                statement.setDouble(4, sample.getBathSetpoint());
                statement.setDouble(5, sample.getThermometerTemperature());
                statement.setDouble(6, sample.getBathTemperature());
                statement.executeUpdate();
                LOG.debug(String.format("Sample inserted: %s", sample.toString()));
                return true;
            }
        }
        catch (SQLException e) {
            LOG.error(String.format("Failed to write to db: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * The first four entries of calibrationEpisode are read as Double coefficients before the null
     * checks, so an array shorter than four throws. A null episode, logger or channel ID is logged
     * and nothing is written.
     */
    public void writeCalibration(Integer episodeID, Integer loggerID, Integer channelID, long datetime, Object[] calibrationEpisode) {
        Object[] calEpisode = calibrationEpisode;
        long time = datetime;
        Double[] coefficients = new Double[] { (Double) calEpisode[0] , (Double) calEpisode[1] ,
                                               (Double) calEpisode[2] , (Double) calEpisode[3] };
        Timestamp timeStamp = new Timestamp(time);
        if (channelID == null) {
            LOG.error("Channel does not exist in database. Can't write calibration info");
            return;
        }
        if (loggerID == null) {
            LOG.error("Logger does not exist in database. Can't write calibration info");
            return;
        }
        if (episodeID == null) {
            LOG.error("Episode does not exist in database. Can't write calibration info");
            return;
        }
        try(Connection connection = openConnection()) {
            try(PreparedStatement prepStmt = connection.prepareStatement(SQL_CALIBRATION_INSERT)) {
                prepStmt.setString(1, episodeID.toString());
                prepStmt.setString(2, loggerID.toString());
                prepStmt.setString(3, channelID.toString());
                // Every value, including the timestamp and coefficients, is sent as text.
                prepStmt.setString(4, timeStamp.toString());
                prepStmt.setString(5, coefficients[0].toString());
                prepStmt.setString(6, coefficients[1].toString());
                prepStmt.setString(7, coefficients[2].toString());
                prepStmt.setString(8, coefficients[3].toString());
                prepStmt.executeUpdate();
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Ensures the logger and its channel rows exist, inserting them if needed, then batches every
     * finite reading of each temperature channel into loggerReadings in one transaction. The
     * database channel index is 1-based, so index k reads dataset raw channel k-1. Progress is
     * measured against channel count times the item count of the first temperature channel.
     */
    public void writeLoggerReadings(RuskinDataset dataset) {
        Integer serialNo = dataset.getLoggerSerial();
        Integer loggerID = getLoggerIDfromDB(serialNo);
        // Resets progress for this run; it rises as rows are batched.
        uploadProgress = 1;

        if (loggerID == null) {
            // Inserts the logger and its channels, then looks up the ID again because
            // addLoggerToDB does not return it.
            addLoggerToDB(dataset);
            loggerID = getLoggerIDfromDB(serialNo);
        }
        else {
            LOG.debug(dataset.getLoggerSerial() + " is already in the database");
        }

        Integer[] channelIndices = getChannelIndex(ChannelKeyEnum.TEMPERATURE.getKey(), loggerID);

        // exit if there are no temperature channels on the logger
        if (channelIndices == null || channelIndices.length == 0) {
            return;
        }
        IRuskinChannel temperatureChannel = null;
        // For example, two temperature channels whose first channel has 500 items give an expected
        // 1000 rows.
        int expectedNumberOfLinesToEnter =  channelIndices.length *
                dataset.getRawChannel(channelIndices[0]-1).getItemCount();
        int insertedItemCount = 0;

        try(Connection connection = openConnection()) {
            // Auto-commit is off so all channels are committed together.
            connection.setAutoCommit(false);
            // The values are positional: time, loggerID, channel index and reading, in the table's
            // column order.
            String SQL = "INSERT INTO loggerReadings VALUES (?,?,?,?)";

            try(PreparedStatement statement = connection.prepareStatement(SQL)) {
                int n;
                for (int i = 0 ; i < channelIndices.length ; i++) {

                    temperatureChannel = dataset.getRawChannel(channelIndices[i]-1);

                    for (n = 0; n < temperatureChannel.getItemCount(); n++) {

                        // quit the upload
                        if (!upload) {
                            uploadProgress = 0;
                            break;
                        }

                        // Null, NaN and infinite readings are skipped and do not count toward
                        // progress.
                        if (temperatureChannel.getY(n) != null && Double.isFinite(temperatureChannel.getY(n).doubleValue())) {
                            double reading = temperatureChannel.getY(n).doubleValue();
                            // The x value goes through loggerToEpoch, which subtracts the zone
                            // offset, before it is stored.
                            Timestamp t = new Timestamp(loggerToEpoch(temperatureChannel.getX(n).longValue()));
                            statement.setTimestamp(1, t);
                            statement.setInt(2, loggerID);
                            statement.setInt(3, channelIndices[i]);
                            statement.setDouble(4, reading);
                            statement.addBatch();

                            // calculate the progress and time remaining
                            insertedItemCount++;

                            // Progress is the fraction of expected rows batched so far; 250 of
                            // 1000 gives 0.25. Math.min caps the value at 100.
                            uploadProgress = Math.min(100, (double) insertedItemCount / (double) expectedNumberOfLinesToEnter);
                            double timeelapsed = ((double) System.currentTimeMillis() - uploadStartTime) / 1000d;
                            double dtr = (1d - uploadProgress / 100d) / ( (uploadProgress / 100d) / timeelapsed);
                            uploadTimeRemaining = (int) dtr;
                        }
                    }
                }
                // One executeBatch for all channels; with rewriteBatchedStatements the driver can
                // send them as multi-row inserts.
                statement.executeBatch();
                // Auto-commit was turned off above, so this commits the batch; auto-commit is
                // restored before the connection is closed.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                connection.setAutoCommit(true);
                // Ends at 100 after a full upload and at 0 if it was cancelled.
                uploadProgress = upload ? 100 : 0;
            }
            catch (SQLException e) {
                LOG.error(e.getMessage(), e);
                uploadProgress = 0;
            }
        }
        catch(SQLException e) {
            LOG.error(e.getMessage(), e);
            uploadProgress = 0;
        }
        // The count is rows added to the batch, logged even when the batch or commit failed.
        LOG.debug("Database Writer: " + insertedItemCount + " row(s) were inserted to the loggerReadings table");
    }


    /**
     * Converts a logger timestamp to epoch time by removing the time zone offset
     * 
     * @param time logger timestamp
     * @return epoch time
     */
    protected static long loggerToEpoch(long time) {
        // Subtracts the offset that TimeUtils reports for that instant. With an offset of
        // -28,800,000 ms, an input of 1,000,000,000 gives 1,028,800,000.
        return time - TimeUtils.getTimeZoneOffsetInMillis(time);
    }

    /**
     * Converts an epoch time to a logger timestamp by adding the time zone offset
     * 
     * @param time epoch time
     * @return logger timestamp
     */
    protected static long epochToLogger(long time) {
        // Adds the offset for the given instant, so it undoes loggerToEpoch except near an offset
        // change, where the offset looked up at the two instants can differ.
        return time + TimeUtils.getTimeZoneOffsetInMillis(time);
    }

}
