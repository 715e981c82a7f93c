/*
 * Manages the regionExclude table, which adds an enable flag and a type string to a row of REGION
 * through regionId. Rows are written by insert and update, both keyed on the region's id, read
 * back by joining with REGION, and copied into the database attached as targetDb by
 * exportToAttachedDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ExcludeRegion;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class RegionExcludeDao extends RskDao {

	public RegionExcludeDao(final ConnectionProvider connectionProvider) {
		super(connectionProvider);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void createTable()
	{
		// ON DELETE CASCADE removes a region's exclusion rows when that REGION row is deleted, as
		// long as SQLite foreign key enforcement is on for the connection.
		String sql = "CREATE TABLE regionExclude ( id INTEGER,\n" +
				"    regionId INTEGER,\n" +
				"    enable BOOLEAN,\n" +
				"    type STRING,\n" +
				"    FOREIGN KEY(regionId) REFERENCES REGION(id) ON DELETE CASCADE )\n";
		executeSql(sql);
	}

	public int exportToAttachedDb(final int regionId)
	{
		// A database must already be attached as targetDb. SELECT * has no column list, so the
		// target table needs the same columns in the same order.
		final String sql = String.format(Locale.ENGLISH, "INSERT INTO targetDb.regionExclude SELECT * FROM regionExclude WHERE regionId = %d", regionId);
		return executeSql(sql);
	}

	public List<ExcludeRegion> retrieveRegions(final int datasetId, final long tsStart, final long tsEnd)
	{
		final RowMapper<ExcludeRegion> converter = rs -> {
			ExcludeRegion re = new ExcludeRegion(
					rs.getInt("id"),
					loggerToEpoch(rs.getLong("tstamp1")),
					loggerToEpoch(rs.getLong("tstamp2")),
					rs.getString("label"),
					rs.getString("description")
			);
			re.setEnabled(rs.getBoolean("enable"));
			re.setExcludeType(rs.getString("type"));
			return re;
		};
		// Rows are joined on regionID, filtered by datasetID and ordered by tstamp1; the id
		// returned is the REGION id.
		final String sql = "select REGION.id, tstamp1, tstamp2, label, description, enable, regionExclude.type as type from REGION, regionExclude where REGION.regionID = regionExclude.regionID AND datasetID = ? ORDER BY tstamp1";
		return getQueryRunner().fetch(converter, sql, datasetId);
	}

	public int insert(final ExcludeRegion excludeRegion)
	{
		final String[] keys = { "regionId", "enable", "type" };
		// The region's own id is stored as regionId, and the row's id column is left unset.
		final Object[] values = { excludeRegion.getId(), excludeRegion.isEnabled(), excludeRegion.getExcludeType() };
		return insertIntoTable("regionExclude", keys, values);
	}

	public void update(ExcludeRegion excludeRegion) {
		// Every exclusion row with this regionID gets the same enable and type values.
		final String sql = "UPDATE regionExclude set enable = ?,  type = ?  where  regionID = ? ";
		try(final Connection connection = getConnection();
			final PreparedStatement ps = connection.prepareStatement(sql)) {

			ps.setBoolean(1, excludeRegion.isEnabled());
			ps.setString(2, excludeRegion.getExcludeType());
			ps.setInt(3, excludeRegion.getId());

			ps.execute();
		} catch (final SQLException ex) {
			// The caller sees SQL failures as RskFileException, which is unchecked because the
			// method declares no throws.
			throw new RskFileException(ex);
		}
	}
}
