/*
 * Manages the regionPlateau table, which links a REGION row to a calibration row through
 * regionCalId and can store a reference value. insert and updateCalibrationInfoRegion take any
 * CalibrationInfoRegion but write refValue only for a PlateauRegion. retrieveRegions reads back
 * plateau-type regions of one dataset within a time window, and exportToAttachedDb copies the rows
 * into the database attached as targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationInfoRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class RegionPlateauDao extends RskDao {

	public RegionPlateauDao(final ConnectionProvider connectionProvider) {
		super(connectionProvider);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void createTable()
	{
		// There are two cascading foreign keys. A row goes away when its region or its regionCal
		// row is deleted, and it follows changes to those keys. Both regionId and regionCalId must
		// be non-null.
		final String sql = "CREATE TABLE regionPlateau ( id INTEGER,\n" +
				"    regionId INTEGER NOT NULL,\n" +
				"    regionCalId INTEGER NOT NULL,\n" +
				"    refValue DOUBLE,\n" +
				"    refUnit VARCHAR(512),\n" +
				"    FOREIGN KEY (regionId) REFERENCES region(id) ON DELETE CASCADE ON UPDATE CASCADE " +
				"FOREIGN KEY (regionCalId) REFERENCES regionCal(regionId) ON DELETE CASCADE ON UPDATE CASCADE )\n";
		executeSql(sql);
	}

	public int exportToAttachedDb(final int regionId)
	{
		final String sql = String.format(Locale.ENGLISH, "INSERT INTO targetDb.regionPlateau SELECT * FROM regionPlateau WHERE regionId = %d", regionId);
		return executeSql(sql);
	}

	public int insert(final CalibrationInfoRegion calibrationInfoRegion)
	{
		// By default only the region and calibration ids are inserted, and refValue and refUnit
		// stay NULL.
		String [] keys = {"regionId", "regionCalId"};
		Object [] values = { calibrationInfoRegion.getId(), calibrationInfoRegion.getCalibrationId() };

		// A PlateauRegion also stores its reference value. Any other CalibrationInfoRegion keeps
		// the two-column insert.
		if (calibrationInfoRegion instanceof PlateauRegion) {
			keys = new String[] {"regionId", "regionCalId", "refValue"};
			values = new Object[] { calibrationInfoRegion.getId(), calibrationInfoRegion.getCalibrationId(),
					((PlateauRegion) calibrationInfoRegion).getReferenceValue() };
		}

		return insertIntoTable("regionPlateau", keys, values);
	}

	public List<PlateauRegion> retrieveRegions(final int datasetId, final long tsStart, final long tsEnd)
	{
		final RowMapper<PlateauRegion> converter = rs -> {
			// Label and description are set to empty strings, because the query does not need them
			// for plateau rows.
			final PlateauRegion regionItem = new PlateauRegion(
					rs.getInt("id"),
					loggerToEpoch(rs.getLong("tstamp1")),
					loggerToEpoch(rs.getLong("tstamp2")),
					"",
					""
			);
			// getDouble returns 0.0 when refValue is NULL, so a missing reference value reads back
			// as 0.
			regionItem.setReferenceValue(rs.getDouble("refValue"));
			regionItem.setCalibrationId(rs.getInt("regionCalId"));
			return regionItem;
		};

		// The query keeps rows whose REGION type is PLATEAU and that lie wholly inside the
		// converted time window, ordered by start time.
		final String sql = "SELECT REGION.id as id, datasetId, type, tstamp1, tstamp2, label, regionCalId, refValue FROM region, regionPlateau WHERE datasetId = ? AND region.id = regionPlateau.regionId AND type = ? AND tstamp1 >=  ?  AND tstamp2 <= ?  ORDER BY tstamp1";
		return getQueryRunner().fetch(converter, sql, datasetId, RegionType.PLATEAU.name(),epochToLogger(tsStart), epochToLogger(tsEnd));
	}

	public void updateCalibrationInfoRegion(final CalibrationInfoRegion calibrationInfoRegion) {
		// For any region that is not a PlateauRegion, this method does nothing and writes nothing.
		if(calibrationInfoRegion instanceof PlateauRegion) {
			final String sql = "UPDATE regionPlateau set regionCalId = ?, refValue = ? WHERE regionId = ? ";
			try (final Connection connection = getConnection();
				 final PreparedStatement ps = connection.prepareStatement(sql)) {

				ps.setInt(1, calibrationInfoRegion.getCalibrationId());
				ps.setDouble(2, ((PlateauRegion) calibrationInfoRegion).getReferenceValue());
				// The match is on regionId, so every plateau row of that region gets the new
				// calibration id and reference value.
				ps.setInt(3, calibrationInfoRegion.getId());

				ps.execute();
			} catch (final SQLException ex) {
				throw new RskFileException(ex);
			}
		}
	}

}
