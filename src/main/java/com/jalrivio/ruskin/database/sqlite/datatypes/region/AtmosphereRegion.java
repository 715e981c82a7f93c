/*
 * Holds a pressure reading and its unit for a span of time, tagged as an atmosphere region; the
 * setters mark the region dirty only when the stored value actually changes, and a dirty flag once
 * set stays set.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

public class AtmosphereRegion extends Region {

	private double pressure = 0.0;
	private String unit = "";

	public AtmosphereRegion(int id, long start, long end, String name, String description) {
		this(id, start, end, name, description, 0.0, "");
	}

	public AtmosphereRegion(int id, long start, long end, String name, String description,
			double pressure, String units) {
		super(id, start, end, name, description);
		setRegionType(RegionType.ATMOSPHERE);

		if (RuntimeOptions.isDeveloper()) {
			setCollapsed(true);
		}

		this.pressure = pressure;
		this.unit = units;
	}

	public double getPressure() {
		return pressure;
	}

	public String getUnit() {
		return unit == null ? "" : unit;
	}

	public void setPressure(double pressure) {
		setDirty(isDirty() || this.pressure != pressure);
		this.pressure = pressure;
	}

	public void setUnit(String unit) {
		// Null and empty compare as equal, so setting null over an empty unit does not mark the
		// region dirty.
		setDirty(isDirty() || !getUnit().equals(unit == null ? "" : unit));
		this.unit = unit == null ? "" : unit;
	}

}
