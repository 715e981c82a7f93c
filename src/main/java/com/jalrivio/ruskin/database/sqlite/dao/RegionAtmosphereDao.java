/*
 * Stores and reads the atmospheric pressure and unit attached to regions of type ATMOSPHERE, one
 * regionAtmosphere row per region, keyed by regionId. retrieveRegions joins this table with region
 * to rebuild AtmosphereRegion objects for a time window. update rewrites pressure and unit, and
 * exportToAttachedDb copies a region's rows into the attached targetDb. Times pass through
 * epochToLogger and loggerToEpoch, so callers work in epoch time.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.AtmosphereRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class RegionAtmosphereDao extends RskDao {

    public RegionAtmosphereDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {

        // Plain CREATE TABLE with no IF NOT EXISTS, so a second call on the same database fails
        // inside executeSql. The cascade drops rows with their region only when SQLite foreign-key
        // enforcement is on.
        executeSql("CREATE TABLE regionAtmosphere ( " +
                "id INTEGER,\n" +
                "    regionId INTEGER,\n" +
                "    pressure DOUBLE,\n" +
                "    unit STRING,\n" +
                "    FOREIGN KEY(regionId) REFERENCES REGION(id) ON DELETE CASCADE " +
                ")\n");

    }

    public int exportToAttachedDb(int regionId) {
        // Needs a database attached under the name targetDb whose regionAtmosphere has the same
        // column order, since SELECT * copies columns by position.
        return executeSql(String.format(Locale.ENGLISH, "INSERT INTO targetDb.regionAtmosphere " +
                "SELECT * FROM regionAtmosphere WHERE regionId = %d", regionId));

    }

    @Override
    public boolean isValid() {
        return true;
    }

    public List<AtmosphereRegion> retrieveRegions(int datasetId, long start, long end) {

        // Keeps only regions lying wholly inside the window: with converted start 100 and end 200,
        // a region spanning 120 to 250 is dropped because tstamp2 exceeds 200.
        String query = "SELECT region.id, datasetId, tstamp1, tstamp2, label, description, pressure, unit\n" +
                "FROM region, regionAtmosphere\n" +
                "WHERE datasetId = ?\n" +
                "    AND region.id = regionAtmosphere.regionId\n" +
                "    AND type = ? AND tstamp1 >=  ? AND tstamp2 <= ? " +
                " ORDER BY tstamp1\n";

        //inline lambda to convert cursor row to atm region object
        RowMapper<AtmosphereRegion> converter = rs -> {

            AtmosphereRegion region = new AtmosphereRegion(rs.getInt("id"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"), rs.getString("description"));

            //region specific attributes
            region.setPressure(rs.getDouble("pressure"));
            region.setUnit(rs.getString("unit"));

            return region;
        };


        return getQueryRunner().fetch(converter, query, datasetId, RegionType.ATMOSPHERE.name(),
                epochToLogger(start), epochToLogger(end));

    }


    //update all attributes of a specific atmosphere region
    public void update(AtmosphereRegion region){

        try(
                Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement(
                        "UPDATE regionAtmosphere set pressure = ?, unit = ?  where  regionID = ? ")
        ){

            // Matching is by regionId, so every row for that region changes, and a missing row
            // changes nothing without raising an error.
            stmt.setDouble(1, region.getPressure());
            stmt.setString(2, region.getUnit());
            stmt.setInt(3, region.getId());
            stmt.execute();


        } catch (SQLException e) {
            throw new RskFileException(e);
        }

    }
}
