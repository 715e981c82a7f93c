/*
 * A calibration-info region tagged as a plateau that also carries a reference value, default 0.0;
 * it links to a calibration through CalibrationInfoRegion.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

public class PlateauRegion extends CalibrationInfoRegion {

	private double referenceValue = 0.0;

	public PlateauRegion(int id, long start, long end, String name, String description) {
		super(id, start, end, name, description);
		setRegionType(RegionType.PLATEAU);
	}

	public final double getReferenceValue() {
		return this.referenceValue;
	}

	public final void setReferenceValue(double value) {
		this.referenceValue = value;
	}

}
