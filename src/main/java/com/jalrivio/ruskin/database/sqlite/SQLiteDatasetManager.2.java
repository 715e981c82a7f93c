package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.AnnotationDao;
import com.jalrivio.ruskin.data.model.database.CalibrationDao;
import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.data.model.database.IAnnotationDao;
import com.jalrivio.ruskin.data.model.database.ICalibrationDao;
import com.jalrivio.ruskin.database.sqlite.dao.BarometerDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.sqlite.SQLiteException;

/**
 * Class which is responsible for managing an SQLite dataset file. This class
 * provides the methods that can be used to create regions, cast region, profile
 * regions, retrieve regions and their comments.
 *
 */
public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

    // Lookup table used to switch on SQLite result codes
    private static volatile int[] $SWITCH_TABLE$org$sqlite$SQLiteErrorCode;

    public void createMissingTables(int[] channelIndices) {
        try (Connection connection = getConnection();
            Statement stmt = connection.createStatement()) {
            stmt.execute(DbInfoDao.createDBInfoTableString());
            stmt.execute(createDownloadsTableString());
            stmt.execute(createDatasetsTableString());
            stmt.execute(createDeploymentsTableString());
            stmt.execute(createDatasetDeploymentsTableString());
            stmt.execute(createDataTableString(channelIndices));
            stmt.execute(createBurstDataTableString(channelIndices));
            stmt.execute(createEventsTableString());
            stmt.execute(createErrorsTableString());
            stmt.execute(createInstrumentsTableString());
            stmt.execute(createInstrumentChannelsTableString());
            stmt.execute(createInstrumentSensorsTableString());
            stmt.execute(createChannelsTableString());
            stmt.execute(createEpochsTableString());
            stmt.execute(createSchedulesTableString());
            stmt.execute(createCalibrationsTableString());
            stmt.execute(createDeploymentCalibrationsTableString());
            stmt.execute(createAppSettingsTableString());
            stmt.execute(createDeriveDefaultsTableString());
            stmt.execute(createDeriveConductivityTableString());
            stmt.execute(createDeriveSosTableString());
            stmt.execute(createDeriveDOTableString());
            stmt.execute(createDeriveDepthTableString());
            stmt.execute(createRangingTableString());
            stmt.execute(createThresholdsTableString());
            stmt.execute(createParosCalibrationTableString());
            // Every statement is run on one connection; the first SQLException is logged and stops
            // the remaining table creation without rethrowing.
            checkAndCreateRegionTable();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void createMissingTables(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {
    }

    @Override
    public void createProfileAnnotations(int downloadId, List<Event> downloadEvents) {
        // A wrong number of events is only logged. With fewer than four, get(3) below throws
        // IndexOutOfBoundsException; events after the fourth are ignored.
        if (downloadEvents.size() != 4) {
            LOG.error("Profile does not contain the correct number of events");
        }

        Event Event1 = downloadEvents.get(0);
        Event Event2 = downloadEvents.get(1);
        Event Event3 = downloadEvents.get(2);
        Event Event4 = downloadEvents.get(3);

        // The profile runs from the first event to the fourth. The first cast covers events 1 to 2
        // and the second cast covers events 3 to 4.
        ProfileRegion profile = new ProfileRegion(-1, Event1.getTimestamp(),
                Event4.getTimestamp(), "", "Instrument-generated profile.");

        CastRegion cast1 = new CastRegion(-1, Event1.getTimestamp(),
                Event2.getTimestamp(), "", "Instrument-generated cast.");
        // Event type 34 marks a down cast; any other type gives an up cast.
        cast1.setCastType(Event1.getType() == 34 ? "DOWN" : "UP");

        CastRegion cast2 = new CastRegion(-1, Event3.getTimestamp(),
                Event4.getTimestamp(), "", "Instrument-generated cast.");
        cast2.setCastType(Event3.getType() == 34 ? "DOWN" : "UP");

        // When both casts have the same direction, the same cast fills both the down and up slots
        // of the profile.
        profile.setDownCast(cast1.isDownCast() ? cast1 : cast2);
        profile.setUpCast(cast1.isUpCast() ? cast1 : cast2);

        cast1.setProfile(profile);
        cast2.setProfile(profile);

        // Only the profile is inserted; the casts reach the database through their links to it. Id
        // -1 marks a region that has no stored id yet.
        insertRegion(downloadId, profile);
    }

    public void deleteRegion(Region region) {
        String[] queries = {
                "delete from region where regionID = ?",
                "delete from regionComment where regionID = ?",
                "delete from regionGeoData where regionID = ?"
        };
        // Each delete runs on its own connection and commits on its own, so a failure in one table
        // is logged and the other deletes still run.
        for (String query : queries) {
            try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, region.getId());
                statement.execute();
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            } catch (SQLException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void deleteRegions(List<Region> regions) {
        regions.forEach(this::deleteRegion);
    }

    @Override
    public int[] determineChannelsInDataTable() {
        String query = "PRAGMA table_info(data)";
        try {
            while (true) {
                try (Connection con = getConnection();
                    PreparedStatement statement = con.prepareStatement(query);
                    ResultSet rs = statement.executeQuery()) {
                    List<Integer> channels = new ArrayList<>();
                    while (rs.next()) {
                        String s = rs.getString("name");
                        // Columns named "channel" followed by a number give that number; for
                        // example channel03 gives 3. Any other suffix makes parseInt throw
                        // NumberFormatException, which is not caught here.
                        if (s.startsWith("channel")) {
                            channels.add(Integer.parseInt(s.substring("channel".length())));
                        }
                    }
                    return channels.stream().mapToInt(i -> i).toArray();
                } catch (SQLiteException ex) {
                    // The switch table maps each SQLite result code's ordinal to the case labels
                    // below. The matching codes are retried after a 1 ms pause with no retry
                    // limit, so the loop ends only on success, another error or an interrupt.
                    switch ($SWITCH_TABLE$org$sqlite$SQLiteErrorCode()[ex.getResultCode().ordinal()]) {
                        case 7:
                        case 8:
                        case 95:
                            // Pause briefly and retry the query for these result codes
                            Thread.sleep(1L);
                            continue;
                        default:
                            throw ex;
                    }
                }
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is set again so callers can still see it; the method then returns
            // an empty array.
            Thread.currentThread().interrupt();
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }
        // Both on error and on interrupt the caller gets an empty array, never null.
        return new int[0];
    }

    public boolean doesTableHaveColumn(String tableName, String columnName){
        return tableHasColumn(tableName, columnName);
    }

    @Override
    public void dropCalibrationTables(int downloadId) {
            // Child region tables are dropped before region. downloadId is not used.
            dropTable("regionPlateau");
            dropTable("regionCal");
            dropTable("region");
            dropTable("caldata");
            dropTable("calsource");
            dropTable("pcalKwReference");
    }

    @Override
    public void ensureBarometerSchema() {
        new BarometerDao(getConnectionProvider()).createTable();
    }

    /**
     * Export the dataset file to the specified file path
     *
     * @param targetDatasetFile
     * @throws SQLException
     */
    @Override
    public void export(String targetDatasetFile, int downloadId, long startTime, long endTime, boolean copyDownloads) throws SQLException {
        // These tables get their schema copied empty and are then filled with only the rows inside
        // the time window. Every other table is copied in full.
        List<String> filterTables = new ArrayList<String>(Arrays.asList("data","downloads", "events", "errors", "region"));

        QueryRunner runner = getQueryRunner();
        try (Connection con = this.getConnection()) {

            // ATTACH takes the target path inside double quotes rather than as a bound parameter,
            // so a path containing a double quote ends the literal early and the statement fails
            // or changes meaning.
            runner.executeDirect(con, "ATTACH DATABASE \"" + targetDatasetFile + "\" AS targetDb;");

            // get schema's table
            List<String> listTbls = getSchemaTables(con);

            // Statistics, sequence, downsample and thumbnail tables are never copied; only the
            // tables that remain are created in the target.
            for (final String tblName : listTbls) {
                // filter out the unwanted table
                if ("sqlite_stat1".equals(tblName)) {
                    continue;
                }
                if (tblName.startsWith("downsample")) {
                    continue;
                }
                if (tblName.equals("thumbnailData")) {
                    continue;
                }
                if (tblName.equals("sqlite_sequence")) {
                    continue;
                }
                // A result of -1 from BEGIN is handled as a transaction that is already open; it
                // is ended and a new one begun so each table is copied in its own transaction.
                int resultCode = runner.executeDirect(con, "BEGIN transaction");
                if (resultCode == -1) {
                    runner.executeDirect(con, "END transaction");
                    runner.executeDirect(con, "BEGIN transaction");
                }
                String sql;
                if(filterTables.contains(tblName)){
                    sql = exportTableSchema(con, tblName);
                    // The stored schema reads "CREATE TABLE name", so replacing the first "TABLE "
                    // moves the new table into the attached database with the same columns and no
                    // rows. The rows are filled in below, limited to the time window.
                    sql = sql.replaceFirst("TABLE ", "TABLE targetDB.");
                } else {
                    // Every table not in filterTables is copied whole, with no time filter. CREATE
                    // TABLE AS SELECT keeps column names and rows but not keys, constraints or
                    // indexes.
                    sql = "CREATE TABLE targetDb." + tblName + " as SELECT * FROM " + tblName + ";";
                }
                runner.executeDirect(con, sql);
                runner.executeDirect(con, "END transaction");
            }
            if (listTbls.contains("data")) {
                runner.executeDirect(con, "BEGIN transaction");
                // The window is inclusive at both ends: rows with tstamp equal to startTime or
                // endTime are kept.
                runner.executeDirect(con, "INSERT INTO targetDb.data SELECT * FROM data WHERE tstamp >= ? AND tstamp <= ?", startTime, endTime);
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("downloads") && copyDownloads) {
                runner.executeDirect(con, "BEGIN transaction");
                // startTime and endTime are passed here, but this statement has no placeholders,
                // so the whole downloads table is copied.
                runner.executeDirect(con, "INSERT INTO targetDb.downloads SELECT * FROM downloads", startTime, endTime);
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("events")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "INSERT INTO targetDb.events SELECT * FROM events WHERE tstamp >= ? AND tstamp <= ?", startTime, endTime);
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("errors")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "INSERT INTO targetDb.errors SELECT * FROM errors WHERE tstamp >= ? AND tstamp <= ?", startTime, endTime);
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("region")) {
                runner.executeDirect(con, "BEGIN transaction");
                // A region is copied only when both its start and its end lie inside the window; a
                // region that overlaps either edge is left out.
                runner.executeDirect(con, "INSERT INTO targetDb.region SELECT * FROM region WHERE (tstamp1 >= ? AND tstamp1 <= ?) AND (tstamp2 >= ? AND tstamp2 <=?)", startTime, endTime, startTime, endTime);

                //Get any profile regions with casts included within the time region.
                runner.executeDirect(con, "INSERT INTO targetDb.region SELECT * FROM region WHERE regionID IN\n" +
                        "    (SELECT regionProfileID FROM regionCast INNER JOIN targetDb.region ON regionCast.regionID = targetDb.region.regionID\n" +
                        "                WHERE regionProfileID NOT IN (SELECT regionID from targetDb.region))\n");
                runner.executeDirect(con, "END transaction");
            }

            // create index
            for (final String tblName : listTbls) {
                // Only the first index found for each table is recreated; tables with no index
                // with stored SQL give null and are skipped.
                String sql = exportTableIdxSchema(con, tblName);
                if (sql != null) {
                    runner.executeDirect(con, "BEGIN transaction");
                    sql = sql.replaceFirst("INDEX ", "INDEX targetDB.");
                    runner.executeDirect(con, sql);
                    runner.executeDirect(con, "END transaction");
                }
            }

            // The target stays attached until every copy and index step above has run. An
            // SQLException part way through skips the DETACH and leaves the connection's close to
            // release it.
            runner.executeDirect(con, "DETACH targetDb;");
        }
    }

    @Override
    public void exportSkinny(String targetDatasetFile) throws SQLException {
        QueryRunner runner = getQueryRunner();
        try (Connection con = this.getConnection()) {

            // Unlike export, this path only inserts into downloads, downloadsheader and
            // downloadsevents, so those tables must already exist in the target file.
            runner.executeDirect(con, "ATTACH DATABASE \"" + targetDatasetFile + "\" AS targetDb;");

            // get schema's table
            List<String> listTbls = getSchemaTables(con);

            if (listTbls.contains("downloads")) {
                int resultCode = runner.executeDirect(con, "BEGIN transaction");
                if (resultCode == -1) {
                    runner.executeDirect(con, "END transaction");
                    runner.executeDirect(con, "BEGIN transaction");
                }
                runner.executeDirect(con, "INSERT INTO targetDb.downloads SELECT * FROM downloads");

                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("downloadsheader")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "INSERT INTO targetDb.downloadsheader SELECT * FROM downloadsheader");
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("downloadsevents")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "INSERT INTO targetDb.downloadsevents SELECT * FROM downloadsevents");
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("pcalsource")) {
                runner.executeDirect(con, "BEGIN transaction");
                // pcalsource and irradianceCalibrationProperties are created here when missing,
                // which lets the copy run against a target that lacks them.
                runner.executeDirect(con, "CREATE TABLE IF NOT EXISTS targetDb.pcalsource (sourceID INTEGER PRIMARY KEY, name TEXT)");
                runner.executeDirect(con, "INSERT INTO targetDb.pcalsource SELECT * FROM pcalsource");
                runner.executeDirect(con, "END transaction");
            }

            if (listTbls.contains("irradianceCalibrationProperties")) {
                runner.executeDirect(con, "BEGIN transaction");
                runner.executeDirect(con, "CREATE TABLE IF NOT EXISTS targetDb.irradianceCalibrationProperties (key TEXT PRIMARY KEY, value TEXT)");
                runner.executeDirect(con, "INSERT INTO targetDb.irradianceCalibrationProperties SELECT * FROM irradianceCalibrationProperties");
                runner.executeDirect(con, "END transaction");
            }
            runner.executeDirect(con, "DETACH targetDb;");
        }
    }

    public String exportTableIdxSchema(Connection con, String tableName) throws SQLException {
        // Use prepared statement to escape table name
        String sql = "SELECT sql FROM sqlite_master WHERE type='index' AND tbl_name=? and sql is not null";
        String result = null;
        try (PreparedStatement prepStatement = con.prepareStatement(sql)) {
            prepStatement.setString(1, tableName);
            try (ResultSet rs = prepStatement.executeQuery()) {
                if (rs.next()) {
                    result = rs.getString(1);
                }
            }
        }
        return result;
    }

    public String exportTableSchema(Connection con, String tableName) throws SQLException {
        // Use prepared statement to escape table name
        String sql = "SELECT sql FROM sqlite_master WHERE type='table' AND name=?";
        String result = null;
        try (PreparedStatement prepStatement = con.prepareStatement(sql)) {
            prepStatement.setString(1, tableName);
            try (ResultSet rs = prepStatement.executeQuery()) {
                if (rs.next()) {
                    result = rs.getString(1);
                }
            }
        }
        return result;
    }

    public void fixErrorsIndexOffByOneProblem() {
    }

    @Override
    public void fixEventsIndexOffByOneProblem(int downloadId) {
    }

    @Override
    public IAnnotationDao getAnnotationManager() {
        return new AnnotationDao(getConnectionProvider());
    }

    @Override
    public Map<Long, Double> getBarometerLookup() {
        return new BarometerDao(getConnectionProvider()).selectAllBarometerData();
    }

    @Override
    public double[] getBarometerPressures(int barometerId) {
        return new BarometerDao(getConnectionProvider()).selectPressures(barometerId);
    }

    @Override
    public String getBarometerSourceFile() {
        return new BarometerDao(getConnectionProvider()).selectSourceFile();
    }

    @Override
    public long[] getBarometerTimestamps(int barometerId) {
        return new BarometerDao(getConnectionProvider()).selectTimestamps(barometerId);
    }

    @Override
    public ICalibrationDao getCalibrationDao() {
        return new CalibrationDao(getConnectionProvider());
    }

    @Override
    public CalibrationFileManager getCalibrationFileManager(){
        return this;
    }

    @Override
    public List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, int polyId, long startTime, long endTime){
        // Source name and channel id are formatted straight into the SQL. The channelId filter is
        // added only when calsource has that column, which keeps older files without it working.
        // The time bounds are converted with epochToLogger and BETWEEN includes both ends.
        String query = String.format("SELECT * from caldata " +
                "where sourceID = (SELECT sourceID from calsource where name = '%s' %s LIMIT 1) " +
                "AND tstamp BETWEEN %s AND %s",
                source.name().toLowerCase(Locale.ROOT), doesTableHaveColumn("calsource", "channelId") ? String.format(" AND channelId = '%d'", polyId) : "",
                epochToLogger(startTime), epochToLogger(endTime));
        return getCalibrationReferenceDataForSql(query);
    }

}
