/*
 * A region tagged with a latitude/longitude fix and a source string; the coordinate setters flag
 * the region dirty on change, while setSource does not.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

public class GpsRegion extends Region {

	private double latitude = 0.0;
	private double longitude = 0.0;
	private String source = "";

	public GpsRegion(int id, long start, long end, String name, String description) {
		super(id, start, end, name, description);
		setRegionType(RegionType.GPS);
	}

	/**
	 * Sets the fix and source at creation by direct assignment, without going through the
	 * dirty-tracking setters.
	 */
	public GpsRegion(int id, String source, long start, long end, String name, String description,
			double lat, double lon) {
		super(id, start, end, name, description);
		setRegionType(RegionType.GPS);

		this.latitude = lat;
		this.longitude = lon;
		this.source = source;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * Unlike the other string getters in these region classes, this one returns null if null was
	 * stored.
	 */
	public String getSource() {
		return this.source;
	}

	public void setLatitude(double value) {
		setDirty(isDirty() || this.latitude != value);
		this.latitude = value;
	}

	public void setLongitude(double value) {
		setDirty(isDirty() || this.longitude != value);
		this.longitude = value;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String toString() {
		// Start and end are printed back to back with no separator, e.g. 100 and 250 appear as
		// 100250.
		return String.format("[%d:%s:%f:%f-%d%d-%s-%s]", getId(), getSource(), this.latitude,
				this.longitude, getStart(), getEnd(), getName(), getDescription());
	}
}
