/*
 * A GPS region tagged with the cell GPS type instead of plain GPS; everything else comes from
 * GpsRegion.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

public class CellGpsRegion extends GpsRegion {

	public CellGpsRegion(int id, long start, long end, String name, String description) {
		super(id, start, end, name, description);
		setRegionType(RegionType.CELL_GPS);
	}
}
