/*
 * Checked exception for an uncalibrated instrument, with one fixed message text.
 */
package com.jalrivio.ruskin.server.common.exceptions;

public class InstrNotCalibratedException extends Exception {

	private static final long serialVersionUID = -2821441929323851100L;

	public InstrNotCalibratedException() {
		super("Instrument not calibrated");
	}
}
