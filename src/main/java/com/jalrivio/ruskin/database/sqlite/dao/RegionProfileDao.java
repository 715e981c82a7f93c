/*
 * Manages the regionProfile table, which marks a REGION row as a profile, and reads those regions
 * back for a dataset and time window. It creates the table, copies a region's rows into the
 * attached targetDb, and builds ProfileRegion objects from the join with REGION.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.List;
import java.util.Locale;

public class RegionProfileDao extends RskDao {

	public RegionProfileDao(final ConnectionProvider connectionProvider) {
		super(connectionProvider);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void createTable()
	{
		// In SQLite, id INTEGER PRIMARY KEY is an alias for the rowid, so the database fills it in
		// when it is not given.
		String sql = "CREATE TABLE regionProfile ( id INTEGER PRIMARY KEY,\n" +
				"    regionId INTEGER,\n" +
				"    FOREIGN KEY(regionId) REFERENCES REGION(id) ON DELETE CASCADE )\n";
		executeSql(sql);
	}

	public int exportToAttachedDb(final int regionId)
	{
		// targetDb must be attached first, and SELECT * copies the id and regionId columns by
		// position.
		final String sql = String.format(Locale.ENGLISH, "INSERT INTO targetDb.regionProfile SELECT * FROM regionProfile WHERE regionId = %d", regionId);
		return executeSql(sql);
	}

	public List<ProfileRegion> retrieveProfileRegions(final int datasetId, final long tsStart, final long tsEnd) {
		final RowMapper<ProfileRegion> converter = rs -> new  ProfileRegion(
				rs.getInt("id"),
				loggerToEpoch(rs.getLong("tstamp1")),
				loggerToEpoch(rs.getLong("tstamp2")),
				rs.getString("label"),
				rs.getString("description")
		);

		// Rows need both a regionProfile entry and REGION type PROFILE, and they must start at or
		// after tsStart and end at or before tsEnd. Both bounds are converted with epochToLogger
		// before the comparison.
		final String sql =
			"SELECT region.id, datasetId, tstamp1, tstamp2, label, description\n" +
			"FROM region, regionProfile\n" +
			"WHERE region.id = regionProfile.regionId\n" +
			"    AND datasetId = ?\n" +
			"    AND type = ?\n" +
			"    AND tstamp1 >=  ?\n" +
			"    AND tstamp2 <= ?\n" +
			"    ORDER BY tstamp1\n";

		return getQueryRunner().fetch(converter, sql, datasetId, RegionType.PROFILE.name(),epochToLogger(tsStart), epochToLogger(tsEnd));
	}
}
