/*
 * Links a calibration-info region to at most one calibration region, and the two static helpers
 * keep the calibration's set of info regions and this back-reference in step.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

public class CalibrationInfoRegion extends Region {

	public static void linkPlateauToCalibration(CalibrationInfoRegion plateau,
			CalibrationRegion calibration) {
		// Detaches the plateau from its current calibration first, so relinking never leaves it in
		// two sets; passing a null calibration only unlinks it.
		if (plateau != null) {
			unlinkPlateauFromCalibration(plateau, plateau.getCalibration());
			plateau.setCalibration(calibration);
		}

		if (calibration != null && plateau != null) {
			calibration.getInfoRegions().add(plateau);
		}
	}

	public static void unlinkPlateauFromCalibration(CalibrationInfoRegion plateau,
			CalibrationRegion calibration) {
		if (calibration != null && plateau != null) {
			plateau.setCalibration(null);
			calibration.getInfoRegions().remove(plateau);
		}
	}

	/**
	 * Stored id of the owning calibration, -1 until set; it is set apart from the object link.
	 */
	private int calibrationId = -1;

	private CalibrationRegion calibration = null;

	public CalibrationInfoRegion(int id, Long start, Long end, String name, String description) {
		super(id, start, end, name, description);
		setRegionType(RegionType.CALINFO);
	}

	public final CalibrationRegion getCalibration() {
		return this.calibration;
	}

	public final int getCalibrationId() {
		return this.calibrationId;
	}

	protected final void setCalibration(CalibrationRegion value) {
		this.calibration = value;
	}

	public final void setCalibrationId(int value) {
		this.calibrationId = value;
	}

}
