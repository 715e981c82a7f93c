/*
 * Links regions of type CAST to a profile and a cast type through the regionCast table. insert
 * adds one row per region, and update rewrites the profile and cast type by regionId. The two
 * retrieveCastRegions overloads share one SELECT template and the castRegionConverter mapper, and
 * differ only in the WHERE fragment spliced in with String.format. exportToAttachedDb copies a
 * region's rows into an attached targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class RegionCastDao extends RskDao {

    public RegionCastDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {

        // id is an INTEGER PRIMARY KEY, so SQLite assigns it when insert leaves it out. Without IF
        // NOT EXISTS, a second call fails.
        executeSql("CREATE TABLE regionCast ( " +
                "id INTEGER PRIMARY KEY,\n" +
                "    regionId INTEGER,\n" +
                "    regionProfileId INTEGER,\n" +
                "    type STRING,\n" +
                "    FOREIGN KEY(regionId) REFERENCES REGION(id) ON DELETE CASCADE " +
                ")\n");

    }

    public int exportToAttachedDb(int regionId) {
        // Needs a database attached as targetDb whose regionCast has matching columns in the same
        // order.
        return executeSql(String.format(Locale.ENGLISH, "INSERT INTO targetDb.regionCast " +
                "SELECT * FROM regionCast WHERE regionId = %d", regionId));

    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Returns the affected-row count from executeUpdate, 1 when the row is added.
     */
    public int insert(int datasetId, CastRegion castRegion) {

        String insertStmt = "INSERT INTO regionCast(regionId, regionProfileId, type) VALUES(?, ?, ?)";

        try(
                Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement(insertStmt)
        ){

            stmt.setObject(1, castRegion.getId());
            stmt.setObject(2, castRegion.getProfileId());
            stmt.setString(3, castRegion.getCastType());
            return stmt.executeUpdate();

        } catch (SQLException e) {
            throw new RskFileException(e);
        }

    }

    public List<CastRegion> retrieveCastRegions(int datasetId, long start, long end) {

        // Both tables have a type column, so the aliases keep region.type and regionCast.type
        // apart. %s receives the WHERE fragment, and the order of the ? marks must match the fetch
        // arguments, with the region type first.
        String select = "SELECT region.id, region.type as type, tstamp1, tstamp2, label,\n" +
                "   regionProfileID, regionCast.type as castType\n" +
                "   FROM region, regionCast\n" +
                "   WHERE region.id = regionCast.regionId AND region.type = ? AND\n" +
                "   %s\n" +
                "   ORDER BY tstamp1\n"; //insert where clause here

        // Keeps regions wholly inside the window: converted bounds 100 and 200 admit a region from
        // 100 to 200 but not one from 150 to 210.
        String whereStr = "datasetId = ? AND tstamp1 >=  ?  AND tstamp2 <= ?";
        String query = String.format(select,whereStr);

        return getQueryRunner().fetch(castRegionConverter, query, RegionType.CAST.name(), datasetId,
                epochToLogger(start), epochToLogger(end));

    }

    public List<CastRegion> retrieveCastRegions(int regionProfileId) {

        String select = "SELECT region.id, region.type as type, tstamp1, tstamp2, label,\n" +
                "   regionProfileID, regionCast.type as castType\n" +
                "   FROM region, regionCast\n" +
                "   WHERE region.id = regionCast.regionId AND region.type = ? AND\n" +
                "   %s\n" +
                "   ORDER BY tstamp1\n"; //insert where clause here

        // No dataset or time filter here, so casts from every dataset tied to the profile are
        // returned.
        String whereStr = "regionProfileId = ?";
        String query = String.format(select,whereStr);
        return getQueryRunner().fetch(castRegionConverter, query, RegionType.CAST.name(), regionProfileId);
    }

    /**
     * Label and description are set to empty strings rather than read, even though label is
     * selected. As an instance field it is built at construction, before any retrieve call runs.
     */
    private final RowMapper<CastRegion> castRegionConverter = rs -> {
        CastRegion region = new CastRegion(rs.getInt("id"), loggerToEpoch(rs.getLong("tstamp1")),
                loggerToEpoch(rs.getLong("tstamp2")), "", "");
        region.setCastType(rs.getString("castType"));
        region.setProfileId(rs.getInt("regionProfileID"));
        return region;
    };


    //update all attributes of a specific cast region
    public void update(CastRegion region){

        try(
                Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement(
                        "UPDATE regionCast set regionProfileId = ?, type = ? WHERE regionId = ? ")
        ){

            // The profile id is taken from the attached profile object, so getProfile() must be
            // non-null here. Rows are matched by regionId.
            stmt.setInt(1, region.getProfile().getId());
            stmt.setString(2, region.getCastType());
            stmt.setInt(3, region.getId());
            stmt.execute();

        } catch (SQLException e) {
            throw new RskFileException(e);
        }

    }

}
