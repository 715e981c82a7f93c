/*
 * Reads and writes a PCal reference database holding calibration readings (caldata), time regions
 * (calregions) and reference sources (calsources), on SQLite or MySQL depending on a preference
 * read when the instance is built. Every query goes through connection(), which reuses the cached
 * connection while it validates and reopens it otherwise; most readers return an empty list or
 * null when no connection can be had. Callers pass and receive epoch milliseconds, while the
 * tables hold those values shifted by the local time-zone offset through epochToLogger and
 * loggerToEpoch. The typed region getters fetch every region in a window through getRegions and
 * filter by type in memory. SQL errors are logged and swallowed, so callers get partial or empty
 * results instead of exceptions.
 */
package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.credentials.PcalCredentials;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.pcal.IMensorManager;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegion;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorSQLiteConnection;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class MensorDatabaseManager implements IMensorManager {

    private static final Logger LOG = Logger.getLogger(MensorDatabaseManager.class);
    /**
     * Passed to the MySQL driver as the connectTimeout option of the connection string.
     */
    private static final int TIMEOUT_IN_MS = 1000;
    /**
     * Seconds that Connection.isValid may wait before the cached connection is treated as lost.
     */
    private static final int VALIDATION_TIMEOUT_SECONDS = 5;

    private Connection connection;
    /**
     * Fixed for the life of the instance, so a later change to the preference does not switch the
     * backend used by the shared instance.
     */
    private final boolean useSqlite = RBRPreferences.getUseSqlitePcalDb();

    private static MensorDatabaseManager instance;

    /**
     * Creates the shared instance on the first call and returns it afterwards, so every caller
     * shares one cached connection.
     */
    public static MensorDatabaseManager get() {
        if(instance == null) {
            instance = new MensorDatabaseManager();
        }

        return instance;
    }

    private MensorDatabaseManager(){ }

    /**
     * Returns a live connection to the reference database, reopening it if the
     * existing connection is no longer valid.
     *
     * @return an open connection, or null when it cannot be (re)established
     */
    private synchronized Connection connection() {
        if(connection != null) {
            try {
                // A connection that answers within the timeout is reused as is; otherwise control
                // falls through to reopening.
                if(connection.isValid(VALIDATION_TIMEOUT_SECONDS)) {
                    return connection;
                }
            } catch (SQLException e) {
                // A connection that cannot be validated is reopened below.
                LOG.warn("Could not check the PCal reference database connection: " + e.getMessage());
            }
            LOG.warn("PCal reference database connection lost; reconnecting");
            // The old handle is closed before being replaced; a failure here is only logged
            // because that connection is discarded either way.
            try {
                connection.close();
            } catch (SQLException e) {
                LOG.debug("Closing the lost PCal reference database connection failed: " + e.getMessage());
            }
        }
        // Either opener may return null, which is cached, so the next call tries to open a
        // connection again from scratch.
        connection = useSqlite ?
                MensorSQLiteConnection.openSQLiteConnection() :
                openMySQLConnection();
        return connection;
    }

    public List<MensorRegion> getControlRegions(long regionStartTime, long regionEndTime, int sourceID){
        return getRegionsOfType(MensorRegionType.CONTROL,regionStartTime,regionEndTime,sourceID);
    }

    @Override
    public List<ReferenceData> getData(long startTime, long endTime, int sourceID) {
        List<ReferenceData> data = new ArrayList<>();

        // A sourceID of -1 drops the source filter so every source matches, e.g. 3 gives "sourceID
        // = 3 AND timestamp >= ..." while -1 gives "timestamp >= ...". The window is half-open:
        // start inclusive, end exclusive.
        String query = String.format("SELECT distinct * FROM caldata WHERE %s timestamp >= %s and timestamp < %s",
                sourceID==-1?"":"sourceID = "+sourceID+" AND ",epochToLogger(startTime),epochToLogger(endTime));
        Connection conn = connection();
        if(conn == null) {
            return data;
        }
        try (PreparedStatement statement = conn.prepareStatement(query);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // Each row becomes a ReferenceData holding a single reading, with its stored
                // timestamp converted back to epoch time.
                long tstamp = loggerToEpoch(rs.getLong("timestamp"));
                ReferenceData dataPoint = new ReferenceData(tstamp);
                dataPoint.addValue(rs.getDouble("reading"));
                data.add(dataPoint);
            }
        } catch (SQLException se) {
            LOG.error(se.getMessage());
        }
        return data;
    }

    /**
     * Returns the latest-starting region of the given type that lies inside
     * the given window, or null when there is none.
     */
    public MensorRegion getLatestProgramHelperRegion(long startTime, long endTime, MensorRegionType type, List<Integer> sourceID) {
        // The region must start at or after startTime and end strictly before endTime; DESC with
        // LIMIT 1 keeps the latest start. Under SQL comparison rules a row whose tstamp2 is NULL
        // fails "tstamp2 < x", so only regions with a recorded end can match here.
        String query = String.format(
                "SELECT * FROM calregions WHERE type = '%s' AND tstamp1 >= %s AND tstamp2 < %s %s ORDER BY tstamp1 DESC LIMIT 1",
                type.name(), epochToLogger(startTime), epochToLogger(endTime), getSourceFilter(sourceID));
        return queryProgramHelperRegion(query);
    }

    /**
     * Returns the first region of the given type starting after the given
     * time, regardless of how far after, or null when there is none.
     */
    public MensorRegion getProgramHelperRegion(long startTime, MensorRegionType type, List<Integer> sourceID) {
        // There is no upper bound, and the start must be strictly later, so a region starting
        // exactly at startTime is not returned.
        String query = String.format(
                "SELECT * FROM calregions WHERE type = '%s' AND tstamp1 > %s %s ORDER BY tstamp1 ASC LIMIT 1",
                type.name(), epochToLogger(startTime), getSourceFilter(sourceID));
        return queryProgramHelperRegion(query);
    }

    public List<MensorRegion> getProgramHelperRegions(long startTime, long endTime, int sourceID) {
        return getRegions(startTime,endTime,sourceID);
    }

    public List<MensorRegion> getProgramRegions(long startTime, long endTime) {
        return getRegionsOfType(MensorRegionType.PROGRAM,startTime,endTime,-1);
    }

    public List<MensorRegion> getRegions(long startTime, long endTime, int sourceID){
        List<MensorRegion> regions = new ArrayList<>();

        // Unlike getData, both ends are inclusive here: a region must start at or after the start
        // and end at or before the end. Rows are ordered by start time, and a NULL tstamp2 never
        // satisfies the end condition.
        String query = String.format("SELECT * FROM calregions WHERE tstamp1 >= %s AND tstamp2 <= %s %s ORDER BY tstamp1 ASC",
                epochToLogger(startTime), epochToLogger(endTime),(sourceID==-1?"":"AND sourceID = "+sourceID));
        Connection conn = connection();
        if(conn == null) {
            return regions;
        }
        try (PreparedStatement statement = conn.prepareStatement(query);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                MensorRegion region = new MensorRegion();
                region.setTime1(loggerToEpoch(rs.getLong("tstamp1")));
                region.setTime2(loggerToEpoch(rs.getLong("tstamp2")));
                region.setSourceID(rs.getInt("sourceID"));
                // The stored type text is mapped back to the enum through
                // MensorRegionType.getType.
                region.setType(MensorRegionType.getType(rs.getString("type")));
                regions.add(region);
            }
        } catch (SQLException se) {
            LOG.error(se.getMessage());
        }
        return regions;
    }

    /**
     * The SQL knows nothing of the type; every region in the window is fetched and those of other
     * types are dropped here, keeping the ascending start order.
     */
    private List<MensorRegion> getRegionsOfType(MensorRegionType regionType, long regionStartTime, long regionEndTime, int sourceID){
        return getRegions(regionStartTime, regionEndTime, sourceID)
                .stream()
                .filter(region -> region.getType() == regionType)
                .collect(Collectors.toList());
    }

    public PcalSource getSource(int sourceID){
        // The id goes into the query text directly; the loop below returns on the first row, so it
        // acts as a single-row read, giving null when there is no row or the query fails.
        String query = String.format("SELECT * FROM calsources where sourceID = %s", sourceID);
        try (PreparedStatement statement = connection().prepareStatement(query);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                return new PcalSource(
                        rs.getInt("sourceID"),
                        rs.getString("name"),
                        rs.getString("model"),
                        rs.getBoolean("isReferenceBarometer")
                );
            }
        } catch (SQLException se) {
            LOG.error(se.getMessage());
        }
        return null;
    }

    /**
     * Returns the database id of the reference source with the given name,
     * {@code -1} when there is none.
     */
    public int getSourceID(String name){
        int sourceID = -1;

        // The name is bound as a parameter; when several rows share a name, only the first one
        // returned is used.
        String query = "SELECT sourceID FROM calsources WHERE name = ?";
        try (PreparedStatement statement = connection().prepareStatement(query)) {
            statement.setString(1, name);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    sourceID = rs.getInt("sourceID");
                }
            }
        } catch (SQLException ex) {
            LOG.error(ex.getMessage());
        }
        return sourceID;
    }

    /**
     * Gives the same rows as getReferences, including sources whose isReferenceBarometer flag is
     * false, since that query has no filter.
     */
    public List<PcalSource> getSources() {
        if(connection() == null) {
            return Collections.emptyList();
        }
        return getReferences();
    }

    public List<PcalSource> getReferences() {
        List<PcalSource> sources = new ArrayList<>();
        if(connection() == null) {
            return Collections.emptyList();
        }

        String query = "SELECT * FROM calsources";
        try (PreparedStatement statement = connection().prepareStatement(query);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                sources.add(new PcalSource(
                                rs.getInt("sourceID"),
                                rs.getString("name"),
                                rs.getString("model"),
                                rs.getBoolean("isReferenceBarometer")
                        )
                );
            }
        } catch (SQLException ex) {
            LOG.error(ex.getMessage());
        }
        return sources;
    }

    @Override
    public List<MensorRegion> getStableRegions(long startTime, long endTime, int sourceID){
        // pad the end time by 10 seconds
        endTime = endTime + TimeUnit.SECONDS.toMillis(10);
        // With the padding, an end of 12:00:00 becomes 12:00:10, so a stable region ending up to
        // ten seconds after the requested end still passes the inclusive end test in getRegions.
        return getRegionsOfType(MensorRegionType.STABLE, startTime, endTime, sourceID);
    }

    public List<MensorRegion> getVentRegions(long startTime, long endTime, int sourceID){
        return getRegionsOfType(MensorRegionType.VENT, startTime, endTime, sourceID);
    }

    @Override
    public boolean isConnectionOpen() {
        // Calling connection() may open a new connection as a side effect, so this check can also
        // reconnect.
        if(connection() != null) {
            return true;
        }

        return false;
    }

    private Connection openMySQLConnection() {
        String dbURL = String.format("jdbc:mysql://%s/",RBRPreferences.getPcalDbEndpoint());
        PcalCredentials credentials = new PcalCredentials(dbURL);
        // Server and database come from the credentials built on the endpoint preference; the
        // options follow as URL query parameters.
        String connectionString =  credentials.getServer() + credentials.getDb() + "?connectTimeout=" + TIMEOUT_IN_MS + "&rewriteBatchedStatements=true&allowMultiQueries=true&useSSL=true";
        try {
            // Loads the driver by class name; a missing driver lands in the generic catch below,
            // and every failure path returns null.
            Class.forName("com.mysql.jdbc.Driver");
            return DriverManager.getConnection(connectionString, credentials.getUser(), credentials.getPass());
        } catch (SQLException ex) {
            LOG.error("SQLException: " + ex.getMessage());
            LOG.error("SQLState: " + ex.getSQLState());
            LOG.error("VendorError: " + ex.getErrorCode());
        } catch (Exception e) {
            LOG.error("\nFatal Error: "+ e.getMessage());
        }
        return null;
    }

    /**
     * Stores one channel of the samples as rows for sourceID. The asserts only run when assertions
     * are enabled, and the method returns the given sourceID whether or not the insert succeeded.
     */
    public Integer uploadReferenceData(List<Sample> data, Integer sourceID, Integer channel){
        assert data != null && !data.isEmpty();
        assert sourceID != null;
        assert channel != null;

        if(useSqlite) {
            // Only the SQLite backend creates caldata on demand; the MySQL path creates nothing.
            createSqliteSchema();
        }

        String query = "INSERT INTO caldata(timestamp,sourceID,reading) VALUES(?,?,?)";

        Connection conn = connection();

        if(conn==null){
            LOG.error("No PCal reference database connection; reference data not uploaded");
            return sourceID;
        }

        try {
            // With autocommit off the whole batch is committed or rolled back as one unit.
            conn.setAutoCommit(false);

            try (PreparedStatement statement = conn.prepareStatement(query)) {
                for (Sample sample : data) {
                    // Non-finite readings (NaN or infinite) are skipped, so 100 samples with 3 NaN
                    // readings insert 97 rows.
                    if (Double.isFinite(sample.getReading(channel))) {
                        statement.clearParameters();
                        statement.setLong(1, epochToLogger(sample.getTimestamp()));
                        statement.setInt(2, sourceID);
                        statement.setDouble(3, sample.getReading(channel));
                        statement.addBatch();
                    }
                }
                statement.executeBatch();
            }

            if(!conn.getAutoCommit()) {
                conn.commit();
            }
        }catch(SQLException se){
            LOG.error(se.getMessage());
            try{
                // Undoes any rows the batch had already written before the failure.
                conn.rollback();
            }catch(SQLException ex) { LOG.error(ex.getMessage()); }
        } finally {
            try{
                // Restores autocommit on the shared connection so later statements on it commit
                // immediately, whether the upload succeeded or failed.
                conn.setAutoCommit(true);
            }catch(Exception ex) { LOG.error(ex.getMessage()); }
        }
        return sourceID;
    }

    private void createSqliteSchema() {
        String query = "CREATE TABLE IF NOT EXISTS caldata (timestamp long, sourceID int, reading double)";

        try (PreparedStatement statement = connection().prepareStatement(query)) {
            statement.execute();
        } catch (SQLException ex) {
            LOG.error(ex.getMessage());
        }
    }

    /**
     * Renders the SQL fragment that restricts a query to the given reference
     * source ids, or an empty string when they should all match.
     */
    private static String getSourceFilter(List<Integer> sourceIDs) {
        // For ids [2, 5] this yields "AND sourceID IN (2, 5)"; null or empty yields "", leaving
        // the query unfiltered by source.
        return sourceIDs == null || sourceIDs.isEmpty()
                ? ""
                : String.format("AND sourceID IN (%s)",
                        sourceIDs.stream().map(String::valueOf).collect(Collectors.joining(", ")));
    }

    /**
     * Reads the first row of a calregions query into a region, or returns
     * null when there is none. The end of the region may be SQL NULL.
     */
    private MensorRegion queryProgramHelperRegion(String query) {
        MensorRegion region = null;
        try (PreparedStatement statement = connection().prepareStatement(query);
             ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
                region = new MensorRegion();
                region.setTime1(loggerToEpoch(rs.getLong("tstamp1")));
                // getLong gives 0 for SQL NULL, so wasNull must be checked right after this read,
                // before another column is read, to tell a missing end from a real value.
                long end = rs.getLong("tstamp2");
                region.setHelperRegionEnd(rs.wasNull() ? null : loggerToEpoch(end));
                region.setSourceID(rs.getInt("sourceID"));
                region.setType(MensorRegionType.getType(rs.getString("type")));

                // The warning is logged only when the built region reports its end as assumed,
                // which follows from how its end was set above.
                if (region.isEndAssumed()) {
                    LOG.warn(String.format("The %s region starting %s on source %d has no end in the PCal reference database; using %d s from its start",
                            rs.getString("type"),
                            TimeUtils.formatInstantForISO(region.getTime1()),
                            region.getSourceID(),
                            30L));
                }
            }
        } catch (SQLException se) {
            LOG.error(se.getMessage());
        }
        return region;
    }

    /**
     * Adds the offset that TimeUtils gives for the instant, e.g. an offset of 3,600,000 ms turns
     * 1,000,000,000 into 1,003,600,000.
     */
    protected long epochToLogger(long epoch){
        return epoch + TimeUtils.getTimeZoneOffsetInMillis(epoch);
    }

    /**
     * Subtracts the offset looked up at the stored value rather than at the true instant, so it
     * mirrors epochToLogger whenever both values fall under the same offset.
     */
    protected long loggerToEpoch(long logger){
        return logger - TimeUtils.getTimeZoneOffsetInMillis(logger);
    }

    /**
     * Fetches the source stored under id 4 via getSource, so it returns null when that row is
     * missing.
     */
    public PcalSource getParosSource(){
        return getSource(4);
    }
}
