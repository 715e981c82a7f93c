/*
 * Manages the regionGeoData table, which stores a latitude, longitude and source for a row of
 * REGION. retrieveRegions joins it with REGION for one dataset and time window and builds
 * GpsRegion or CellGpsRegion objects. insert and update write the coordinates keyed on the
 * region's id, and exportToAttachedDb copies the rows into the database attached as targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CellGpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.List;
import java.util.Locale;

public class RegionGeoDataDao extends RskDao {

	public RegionGeoDataDao(final ConnectionProvider connectionProvider) {
		super(connectionProvider);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void createTable()
	{
		final String sql = "CREATE TABLE regionGeoData ( id INTEGER,\n" +
				"    regionId INTEGER,\n" +
				"    latitude DOUBLE,\n" +
				"    longitude DOUBLE,\n" +
				"    source TEXT,\n" +
				"    FOREIGN KEY(regionId) REFERENCES REGION(id) ON DELETE CASCADE )\n";
		executeSql(sql);
	}

	public int exportToAttachedDb(final int regionId)
	{
		// This needs targetDb to be attached first, and it copies columns by position because the
		// statement gives no column list.
		final String sql = String.format(Locale.ENGLISH, "INSERT INTO targetDb.regionGeoData SELECT * FROM regionGeoData WHERE regionId = %d", regionId);
		return executeSql(sql);
	}

	public List<Region> retrieveRegions(final int datasetId, final long tsStart, final long tsEnd)
	{
		final RowMapper<Region> converter = rs -> {
			// The type column decides which subclass to build. For example, "GPS" gives a
			// GpsRegion and "CELL_GPS" gives a CellGpsRegion.
			final RegionType regionType = RegionType.getRegionType(rs.getString("type"));
			GpsRegion regionItem = null;

			switch(regionType) {
				case GPS:
					regionItem = new GpsRegion(
							rs.getInt("id"),
							loggerToEpoch(rs.getLong("tstamp1")),
							loggerToEpoch(rs.getLong("tstamp2")),
							rs.getString("label"),
							rs.getString("description")
					);
					break;
				case CELL_GPS:
					regionItem = new CellGpsRegion(
							rs.getInt("id"),
							loggerToEpoch(rs.getLong("tstamp1")),
							loggerToEpoch(rs.getLong("tstamp2")),
							rs.getString("label"),
							rs.getString("description")
					);
					break;
				// Any other region type leaves regionItem null, so that row reaches the fetched
				// list as null and none of the setters below run.
				default:
					break;
			}

			if(regionItem != null) {
				regionItem.setLatitude(rs.getDouble("latitude"));
				regionItem.setLongitude(rs.getDouble("longitude"));
				regionItem.setSource(rs.getString("source"));
				// This uses RegionType.valueOf, which needs the stored string to match a constant
				// name exactly and throws IllegalArgumentException if it does not.
				regionItem.setRegionType(RegionType.valueOf(rs.getString("type")));
			}
			return regionItem;
		};

		// Only regions that lie wholly inside the window are returned: they start at or after
		// tsStart and end at or before tsEnd. Both bounds are converted with epochToLogger so they
		// compare in the same units as tstamp1 and tstamp2.
		final String sql = "SELECT region.id as id, datasetId, tstamp1, tstamp2, label, description, latitude, longitude, source, type from regionGeoData JOIN region ON region.id = regionGeoData.regionID WHERE datasetId = ? AND tstamp1 >=  ?  AND tstamp2 <= ?  ORDER BY tstamp1";
		return getQueryRunner().fetch(converter, sql, datasetId, epochToLogger(tsStart), epochToLogger(tsEnd));
	}

	public int insert(final GpsRegion gpsRegion)
	{
		final String[] keys = { "regionId", "latitude", "longitude", "source"};
		// The region's id goes into regionId, which links this row to its REGION row.
		final Object[] values = { gpsRegion.getId(), gpsRegion.getLatitude(), gpsRegion.getLongitude(), gpsRegion.getSource() };
		return insertIntoTable("regionGeoData", keys, values);
	}

	public void update(GpsRegion gpsRegion) {
		final String sql = "UPDATE regionGeoData set source = ?, latitude = ?, longitude = ? where  regionID = ? ";
		// Every geo row with this regionID is updated with the same source and coordinates.
		getQueryRunner().execute(sql, gpsRegion.getSource(), gpsRegion.getLatitude(), gpsRegion.getLongitude(), gpsRegion.getId());
	}
}
