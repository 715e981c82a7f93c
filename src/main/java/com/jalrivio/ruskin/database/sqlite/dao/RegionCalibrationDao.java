/*
 * Persists calibration details for regions of type CAL in the regionCal table and writes
 * calibration info rows into regionPlateau. Sources are stored as ids but handled by name in the
 * region objects. insert and update turn a name into an id with getCalibrationSourceId, and
 * retrieveRegions turns each id back into a name with getCalibrationSourceName, one extra query
 * per mapped row. Each helper takes and closes its own connection from getConnection, and
 * SQLException is rethrown as the unchecked RskFileException.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationInfoRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class RegionCalibrationDao extends RskDao {

    public RegionCalibrationDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {

        // IF NOT EXISTS makes repeated calls harmless. The three cascades remove or renumber rows
        // when their region, channel or source row is deleted or its key changes, provided SQLite
        // foreign-key enforcement is on.
        executeSql("CREATE TABLE IF NOT EXISTS regionCal( " +
                "id INTEGER,\n" +
                "    regionId INTEGER NOT NULL,\n" +
                "    plateauSize INTEGER,\n" +
                "    channelId INTEGER,\n" +
                "    sourceId INTEGER,\n" +
                "    FOREIGN KEY(regionId) REFERENCES region(id) ON DELETE CASCADE ON UPDATE CASCADE " +
                "FOREIGN KEY(channelId) REFERENCES channels(channelId) ON DELETE CASCADE ON UPDATE CASCADE " +
                "FOREIGN KEY(sourceId) REFERENCES calsource(sourceId) ON DELETE CASCADE ON UPDATE CASCADE " +
                ")\n");


    }

    public int exportToAttachedDb(int regionId) {
        // Copies by column position into targetDb.regionCal, so a database must be attached as
        // targetDb with the same column layout.
        return executeSql(String.format(Locale.ENGLISH, "INSERT INTO targetDb.regionCal " +
                "SELECT * FROM regionCal WHERE regionId = %d", regionId));

    }

    @Override
    public boolean isValid() {
        return true;
    }

    public List<CalibrationRegion> retrieveRegions( int datasetId, long start, long end) {

        // Returns only regions wholly inside the window, ordered by start: with converted bounds
        // 100 and 200, a region from 90 to 150 is excluded because tstamp1 is below 100.
        String query = "select REGION.id, tstamp1, tstamp2, label, description, " +
                "plateauSize, regionCal.channelId, regionCal.sourceId " +
                "from region, regionCal where region.datasetId = ? AND REGION.id = regionCal.regionId " +
                "AND type = ? AND tstamp1 >= ? AND tstamp2 <= ? ORDER BY tstamp1";

        RowMapper<CalibrationRegion> converter = rs -> {

            CalibrationRegion region = new CalibrationRegion(rs.getInt("ID"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"), rs.getString("description"));

            //region specific attributes
            region.setPlateauSize(rs.getInt("plateauSize"));
            region.setChannel(rs.getInt("channelId"));
            // A sourceId with no matching calibrationReference row leaves the region's source
            // null.
            region.setSource(getCalibrationSourceName(rs.getInt("sourceId")));

            return region;

        };

        return getQueryRunner().fetch(converter, query, datasetId, RegionType.CAL.name(), epochToLogger(start), epochToLogger(end));

    }

    /**
     * Writes into regionPlateau, not regionCal: the region id goes to regionId and the calibration
     * id to id. A PlateauRegion also gets its reference value in refValue.
     */
    public int insert(CalibrationInfoRegion region) {

        String[] columns = new String[]{"regionId", "id"};
        Object[] values = new Object[]{region.getId(), region.getCalibrationId()};

        if (region instanceof PlateauRegion) {
            columns = new String[]{"regionId", "id", "refValue"};
            values = new Object[]{region.getId(), region.getCalibrationId(), ((PlateauRegion) region).getReferenceValue()};
        }

        return insertIntoTable("regionPlateau", columns, values);
    }

    private String getCalibrationSourceName(int sourceId) {

        // Returns the first matching name, or null when no row matches.
        String query = String.format("SELECT name FROM calibrationReference WHERE id = '%s'", sourceId);

        try (
                Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement(query)
        ){

            try(ResultSet rs = stmt.executeQuery()){

                if (rs.next())
                    return rs.getString("name");
                return null;
            }

        } catch (SQLException e) {
            throw new RskFileException(e);
        }

    }

    public int insert(CalibrationRegion region) {

        String[] columns = new String[]{"regionId", "plateauSize", "channelId", "sourceId"};
        // An unknown source name yields -1, which is then stored as the sourceId.
        int sourcelId = getCalibrationSourceId(region.getSource());
        int channelId = region.getChannel(); //the channel that was calibrated
        Object[] values = new Object[]{region.getId(), region.getPlateauSize(), channelId, sourcelId};
        return insertIntoTable("regionCal", columns, values);

    }

    private int getCalibrationSourceId(String source) {

        // In SQLite, LIKE compares ASCII letters without regard to case and treats % and _ in the
        // name as wildcards. A null name matches nothing, so the result is then -1.
        String query = "SELECT id FROM calibrationReference WHERE name like ?";

        try (
                Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement(query)
        ){

            stmt.setString(1, source);

            try(ResultSet rs = stmt.executeQuery()){

                if (rs.next())
                    return rs.getInt("id");
                return -1;
            }

        } catch (SQLException e) {
            throw new RskFileException(e);
        }

    }

    //update all attributes of a specific calibration region
    public void update(CalibrationRegion region){

        try(
                Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement(
                        "UPDATE regionCal set plateauSize = ?, channelId = ?, sourceId = ? " +
                        "WHERE regionId = ? ")
        ){

            // plateauSize is narrowed to int before binding. The source name is resolved to an id
            // first, so an unknown name writes -1.
            stmt.setInt(1, (int) region.getPlateauSize());
            stmt.setInt(2, region.getChannel());
            stmt.setInt(3, getCalibrationSourceId(region.getSource()));
            stmt.setInt(4, region.getId());
            stmt.execute();


        } catch (SQLException e) {
            throw new RskFileException(e);
        }

    }
}
