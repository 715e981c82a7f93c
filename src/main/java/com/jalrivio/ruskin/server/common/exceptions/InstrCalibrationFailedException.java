/*
 * Checked exception for a failed calibration, always carrying one fixed message.
 */
package com.jalrivio.ruskin.server.common.exceptions;

public class InstrCalibrationFailedException extends Exception {

	private static final long serialVersionUID = -2821441929323851100L;

	public InstrCalibrationFailedException() {
		super("Calibration failed");
	}
}
