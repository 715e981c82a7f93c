/*
 * Stores free-text comments for regions of type COMMENT in the regionComment table, keyed by
 * regionId. insert writes the description as content and update rewrites it. The two
 * retrieveRegions overloads join with the region table through the shared converter, one across
 * all datasets and one limited to a single dataset. The converter reads label and description from
 * the region table, not the content column.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class RegionCommentDao extends RskDao {

    public RegionCommentDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {

        // No IF NOT EXISTS and no primary key, so a repeated call fails and repeated inserts for
        // one region leave duplicate rows.
        executeSql("CREATE TABLE regionComment ( " +
                "id INTEGER,\n" +
                "    regionId INTEGER,\n" +
                "    content VARCHAR(1024),\n" +
                "    FOREIGN KEY(regionId) REFERENCES REGION(id) ON DELETE CASCADE " +
                ")\n");
    }

    public int exportToAttachedDb(int regionId) {
        // Needs an attached targetDb whose regionComment has matching columns in the same order.
        return executeSql(String.format(Locale.ENGLISH, "INSERT INTO targetDb.regionComment " +
                "SELECT * FROM regionComment WHERE regionId = %d", regionId));

    }

    public int insert(CommentRegion comment) {
        String[] columns = new String[]{"regionId", "content"};
        Object[] values = new Object[]{comment.getId(), comment.getDescription()};

        return insertIntoTable("regionComment", columns, values);

    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Has no dataset filter, so matching comments from every dataset are returned; the window rule
     * is the same as in the dataset overload.
     */
    public List<CommentRegion> retrieveRegions(long start, long end) {

        String query = "SELECT region.id, tstamp1, tstamp2, label, description\n" +
                "FROM region, regionComment\n" +
                "WHERE REGION.id = regionComment.regionId\n" +
                "    AND type = ?\n" +
                "    AND tstamp1 >= ?\n" +
                "    AND tstamp2 <= ?\n" +
                "ORDER BY tstamp1\n";

        return getQueryRunner().fetch(converter, query, RegionType.COMMENT.name(),
                epochToLogger(start), epochToLogger(end));

    }

    public List<CommentRegion> retrieveRegions(int datasetId, long start, long end) {

        // Only regions wholly inside the window come back: with converted bounds 100 and 200, one
        // spanning 50 to 150 is skipped.
        String query = "SELECT region.id, tstamp1, tstamp2, label, description, datasetId\n" +
                "FROM region, regionComment\n" +
                "WHERE REGION.id = regionComment.regionId\n" +
                "    AND datasetId = ?\n" +
                "    AND type = ?\n" +
                "    AND tstamp1 >= ?\n" +
                "    AND tstamp2 <= ?\n" +
                "ORDER BY tstamp1\n";

        return getQueryRunner().fetch(converter, query, datasetId, RegionType.COMMENT.name(),
                epochToLogger(start), epochToLogger(end));

    }

    /**
     * Shared by both retrieveRegions overloads; datasetId is selected in one of them but is not
     * mapped.
     */
    private RowMapper<CommentRegion> converter = rs -> {

        CommentRegion region = new CommentRegion(rs.getInt("id"),
                loggerToEpoch(rs.getLong("tstamp1")),
                loggerToEpoch(rs.getLong("tstamp2")),
                rs.getString("label"), rs.getString("description"));
        return region;

    };


    //update all attributes of a specific comment region
    public void update(CommentRegion region){

        try(
                Connection connection = getConnection();
                PreparedStatement stmt = connection.prepareStatement(
                        "UPDATE regionComment set content = ? WHERE regionId = ? ")
        ){

            // Every row carrying this regionId is updated; if none exists, nothing changes and no
            // error is raised.
            stmt.setString(1, region.getDescription());
            stmt.setInt(2, region.getId());
            stmt.execute();


        } catch (SQLException e) {
            throw new RskFileException(e);
        }

    }

}
